/*
 * Drives the whole app through AppDriver against a ChatServer listening on the port of the
 * chat.server property, and checks the user identifier the app keeps in default shared preferences
 * against the server's record of that user. Each test starts the server, or starts it late to test
 * retrying, launches LaunchActivity and runs the looper until the expected activity is on top;
 * tearDown finishes the activities and then stops the server. A returning user is made by a
 * handshake of a separate socket.io client before the app starts, so the app's own handshake finds
 * a known identifier. The idle and heartbeat tests move the looper clock with driver.skip and
 * depend on the server answering heartbeats in between.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import chatserver.ChatServer;

import com.galvilio.strangers.activities.DisclaimerActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.LaunchActivity;
import com.galvilio.strangers.activities.ProfileActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lovepiyuapps.livechat.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The session with the chat server stand-in: launch and handshake, setup, Facebook sign-in, server
 * alerts, the idle and missed-heartbeat disconnects and the push token. CommonUtils runs on the
 * looper clock here, so that skipping time reaches the idle limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galvilio.strangers.util.CommonUtils")
public class SessionTest {

    /**
     * Read once per class; startServer uses only its port, while returningUser connects to the
     * whole URL, so both must name the same server.
     */
    private static final String URL = System.getProperty("chat.server");

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh driver.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Stays null until startServer runs, which is why tearDown checks it before stopping.
     */
    private ChatServer server;

    @After
    public void tearDown() {
        // Activities are finished before the server stops; the server is stopped only if the test
        // got as far as starting it.
        driver.finishAll();
        if (server != null) server.stop();
    }

    @Test
    public void newUserHandshakeToSetupThenPushTokenUpload() {
        startServer();
        driver.launch();
        driver.runUntilTop(SetupActivity.class, 10000);
        // The user record is looked up once, and the condition below rereads pushToken on that
        // same object each round, so the upload may arrive after setup is already on top.
        ChatServer.User user = server.user(storedUser());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(driver.runUntil(5000, () -> token != null && token.equals(user.pushToken)));
    }

    @Test
    public void returningUserHandshakeToHome() throws Exception {
        // An unauthenticated returning user still goes straight to Home, and the app must keep the
        // known identifier rather than be given a new one.
        String known = toHome(false);
        assertEquals(known, storedUser());
    }

    @Test
    public void retriesUntilTheServerStarts() {
        // No server yet, so the handshake cannot succeed and the status has to switch to the
        // retrying text.
        LaunchActivity launch = driver.launch();
        String retrying = driver.app().getString(R.string.status_retrying_connection);
        assertTrue(driver.runUntil(10000, () ->
                retrying.equals(((TextView) launch.findViewById(R.id.progressStatus)).getText().toString())));
        // Started only after the retry text was seen; reaching setup then shows that a later retry
        // got through.
        startServer();
        driver.runUntilTop(SetupActivity.class, 15000);
    }

    @Test
    public void setupStoresTheProfileAndOpensHome() {
        SetupActivity setup = toProfileStep();
        setup.findViewById(R.id.rButtonMale).performClick();
        setup.findViewById(R.id.dobEdit).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 here is May and the server is expected to store
        // birthMonth 5.
        picker.getDatePicker().updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero skip gives the looper a turn after the dialog's click before the next click.
        driver.skip(Duration.ZERO);
        setup.findViewById(R.id.buttonSkipLogin).performClick();
        driver.runUntilTop(HomeActivity.class, 5000);

        // The map is taken once; only gender is waited on, and the birth fields are then read from
        // the same map without waiting again.
        Map<String, Object> profile = server.user(storedUser()).profile;
        assertTrue(driver.runUntil(5000, () -> "male".equals(profile.get("gender"))));
        // Cast through Number so the check holds whichever numeric type the server kept the value
        // as.
        assertEquals(1990, ((Number) profile.get("birthYear")).intValue());
        assertEquals(5, ((Number) profile.get("birthMonth")).intValue());
        assertEquals(20, ((Number) profile.get("birthDay")).intValue());
    }

    @Test
    public void facebookLoginFromSetup() {
        SetupActivity setup = toProfileStep();
        setup.findViewById(R.id.buttonFacebookLogin).performClick();
        driver.runUntilTop(HomeActivity.class, 5000);
        ChatServer.User user = server.user(storedUser());
        // Sign-in must both mark the user authenticated and leave an access token on the server.
        assertTrue(driver.runUntil(5000, () -> user.isAuthenticated && user.facebookAccessToken != null));
    }

    @Test
    public void facebookLogoutFromProfile() throws Exception {
        // The user is marked authenticated on the server before launch, so the profile screen
        // offers logout instead of login.
        String known = toHome(true);
        HomeActivity home = (HomeActivity) driver.top();
        shadowOf(home).clickMenuItem(R.id.action_view_profile);
        ProfileActivity profile = driver.runUntilTop(ProfileActivity.class, 5000);
        Button login = (Button) profile.findViewById(R.id.buttonFacebookLogin);
        // The login button's label shows the user counts as signed in.
        assertEquals(profile.getString(R.string.profile_fb_logout), login.getText().toString());
        login.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Signed out on the server, and back to a new anonymous user's setup
        driver.runUntilTop(SetupActivity.class, 10000);
        // The server record of the old identifier no longer shows a sign-in or a token.
        assertFalse(server.user(known).isAuthenticated);
        assertEquals(null, server.user(known).facebookAccessToken);
        // A different identifier is stored, so the app started over as a new user.
        assertNotEquals(known, storedUser());
    }

    @Test
    public void serverAlertAsToastAndAsDialog() {
        startServer();
        driver.launch();
        driver.runUntilTop(SetupActivity.class, 10000);
        // displayType 0 shows the sent messageText as a toast.
        server.send(storedUser(), "alert", Map.of("displayType", 0, "messageCode", 0, "messageText", "Be nice"));
        assertTrue(driver.runUntil(5000, () -> "Be nice".equals(ShadowToast.getTextOfLatestToast())));

        // displayType 1 with messageCode 1 and no text shows a dialog whose message comes from the
        // app's own string resource.
        server.send(storedUser(), "alert", Map.of("displayType", 1, "messageCode", 1));
        assertTrue(driver.runUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(driver.app().getString(R.string.alert_report_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the report warning opens the disclaimer page.
        driver.runUntilTop(DisclaimerActivity.class, 5000);
    }

    @Test
    public void idleDisconnectOnlyWithNothingVisible() throws Exception {
        toHome(false);
        // Visible: the idle time is renewed and the connection kept
        skipIdle();
        assertTrue(driver.app().getChatSocket().isConnected());

        // The user leaves the app: disconnected; back in front, reconnected through the launch screen
        driver.task.get(driver.task.size() - 1).pause().stop();
        // With the last activity stopped, the same idle time as above now ends the connection.
        skipIdle();
        assertFalse(driver.app().getChatSocket().isConnected());
        driver.task.get(driver.task.size() - 1).start().resume();
        driver.runUntilTop(LaunchActivity.class, 5000);
        driver.runUntilTop(HomeActivity.class, 10000);
        assertTrue(driver.app().getChatSocket().isConnected());
    }

    @Test
    public void missedHeartbeatsDisconnectAndReconnect() throws Exception {
        toHome(false);
        // The server stops replying to heartbeats from here on.
        server.answerHeartbeats = false;
        // Four heartbeats go unanswered, the fifth round disconnects; the launch screen reconnects
        driver.skip(Duration.ofSeconds(20));
        driver.runUntilTop(LaunchActivity.class, 5000);
        driver.runUntilTop(HomeActivity.class, 10000);
        assertTrue(driver.app().getChatSocket().isConnected());
    }

    // Helpers

    private void startServer() {
        // Only the port of the configured URL is used.
        server = ChatServer.start(URI.create(URL).getPort());
    }

    private String storedUser() {
        // Gives the default when the app has stored no identifier yet.
        return PreferenceManager.getDefaultSharedPreferences(driver.app()).getString("userIdentifier", "");
    }

    private SetupActivity toProfileStep() {
        startServer();
        driver.launch();
        SetupActivity setup = driver.runUntilTop(SetupActivity.class, 10000);
        // The start button moves setup on to its profile step.
        setup.findViewById(R.id.buttonStart).performClick();
        // The result is not asserted; if the step never appears, the caller fails at its next
        // lookup instead.
        driver.runUntil(5000, () -> setup.findViewById(R.id.buttonSkipLogin) != null);
        return setup;
    }

    private String toHome(boolean authenticated) throws Exception {
        startServer();
        String known = returningUser();
        // Set on the server's record before the app's handshake, so the app sees this sign-in
        // state from its first connection.
        server.user(known).isAuthenticated = authenticated;
        // commit writes synchronously, so the identifier is in place before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(driver.app()).edit().putString("userIdentifier", known).commit();
        driver.launch();
        driver.runUntilTop(HomeActivity.class, 10000);
        return known;
    }

    /** Over 120 s pass in steps of the heartbeat, each answered (on loopback) before the next */
    private void skipIdle() {
        // Example: 32 steps of 4 s come to 128 s, past the 120 s idle limit; run(100) after each
        // step lets the heartbeat reply arrive before the clock moves on.
        for (int i = 0; i < 32; i++) {
            driver.skip(Duration.ofSeconds(4));
            driver.run(100);
        }
    }

    /** A user the server knows, made by a handshake of a plain socket.io client */
    private static String returningUser() throws Exception {
        IO.Options options = new IO.Options();
        // A separate manager, so this socket shares no connection with the app's socket.
        options.forceNew = true;
        // No reconnection, so after close the client stays down and does not handshake again.
        options.reconnection = false;
        Socket socket = IO.socket(URL, options);
        CompletableFuture<String> identifier = new CompletableFuture<>();
        // A handshake without an identifier makes the server create a new user and return its
        // identifier.
        socket.on("connect", args -> socket.emit("handshake", new JSONObject(Map.of("userIdentifier", ""))));
        socket.on("handshake", args -> identifier.complete(((JSONObject) args[0]).optString("userIdentifier")));
        socket.connect();
        try {
            // Throws if no answer comes within 10 s; the socket is closed either way.
            return identifier.get(10, TimeUnit.SECONDS);
        } finally {
            socket.close();
        }
    }
}
