/*
 * Checks that the manifest makes App the application class and LaunchActivity the launcher
 * activity, and that the launch screen shows the connecting status straight after start. No server
 * is started, so the status cannot have moved on.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.galvilio.strangers.activities.LaunchActivity;
import com.lovepiyuapps.livechat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it: App from the manifest, then the launcher's activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.finishAll();
    }

    @Test
    public void appThenLaunchActivityWithItsStatus() {
        // The application instance comes from the manifest, not from the test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        App app = driver.app();
        // Resolves the launcher intent as Android would, to check which activity it names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());

        LaunchActivity launch = driver.launch();
        TextView status = (TextView) launch.findViewById(R.id.progressStatus);
        assertTrue(status.isShown());
        // The first status shown before any connection is the connecting text.
        assertEquals(app.getString(R.string.status_connecting), status.getText().toString());
    }
}
