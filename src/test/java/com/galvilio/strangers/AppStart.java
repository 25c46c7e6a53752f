package com.galvilio.strangers;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

/**
 * The README's start command: the chat server stand-in, then the app as Android starts it (App
 * from the manifest, then LaunchActivity); prints the screen it reaches once the app settles.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ChatServer server = ChatServer.start(URI.create(System.getProperty("chat.server")).getPort());
        AppDriver driver = new AppDriver();
        driver.launch();
        String screen = AppDriver.describe(driver.top());
        long settled = System.currentTimeMillis();
        while (System.currentTimeMillis() - settled < 3000) {
            driver.run(250);
            String now = AppDriver.describe(driver.top());
            if (!now.equals(screen)) {
                screen = now;
                settled = System.currentTimeMillis();
            }
        }
        System.out.println("Screen: " + screen);
        driver.finishAll();
        server.stop();
    }
}
