/*
 * Drives the app end to end against a chat server started for each test on the port in the
 * chat.server property, with socket.io Peer clients acting as other users. home() makes the app a
 * returning user: a Peer registers a profile, its identifier goes into preferences, and the app is
 * launched. A partner Peer then searches so the server can pair the two. Peers record the events
 * they receive, and the tests poll these counts through AppDriver.runUntil while the main looper
 * advances. tearDown disconnects the peers, finishes the activities and stops the server.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;

import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.TextChatActivity;
import com.galvilio.strangers.managers.ChatSessionManager;
import com.galvilio.strangers.services.ClearNotificationService;
import com.galvilio.strangers.ui.ChatMessage;
import com.lovepiyuapps.livechat.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text chat through the chat server stand-in: a returning user searches from Home's Discover
 * page and is paired with a second client (a plain socket.io client) into the text chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Also read in peer(), which checks the server's own record of a user's profile.
     */
    private ChatServer server;
    private final AppDriver driver = new AppDriver();
    /**
     * Every Peer made through peer(), including the one home() uses for the app's own identity, so
     * tearDown can disconnect them all.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * The Peer the app's user is paired with. It is set at the start of each test that chats.
     */
    private Peer partner;

    @Before
    public void setUp() {
        server = ChatServer.start(URI.create(System.getProperty("chat.server")).getPort());
    }

    @After
    public void tearDown() {
        // Each peer's socket is closed before the server stops. finishAll also uproots the Timber
        // trees and resets Glide's tag statics for the next test.
        for (Peer peer : peers) peer.socket.disconnect();
        driver.finishAll();
        server.stop();
    }

    /** Search, queue and pairing; partner leaves and next search again; every third search shows the ad */
    @Test
    public void searchPairsIntoTextChatAndSearchesAgain() throws Exception {
        // The partner registers, reports a position and queues for a text search before the app's
        // user exists, so the server already has it waiting when the app searches.
        partner = peer("female", 25, "de_DE");
        partner.emit("locationUpdate", "latitude", 52.52, "longitude", 13.40);
        partner.search();
        HomeActivity home = home();
        // A network fix is pushed into the shadow LocationManager. The wait below holds until
        // ChatSocket has taken it up, so the search carries the user's position.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(53.55);
        here.setLongitude(9.99);
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(here);
        assertTrue(driver.runUntil(5000, () -> driver.app().getChatSocket().getLocation() != null));
        SearchActivity search = startTextSearch(home);
        assertTrue(driver.runUntil(5000, () -> AppDriver.describe(search).contains("Found someone!")));
        String screen = AppDriver.describe(search);
        // The found screen lists lines built from the partner's profile, its locale and the two
        // positions sent above.
        assertTrue(screen, screen.contains("Female, 25 | 158 mi away | Germany | Position: 52.52, 13.40"));
        enterChat();

        // The partner leaves: a toast, then a new search (the second) that pairs again
        partner.emit("stop");
        // The stop event ends the chat from the partner's side, and the app falls back to
        // SearchActivity.
        driver.runUntilTop(SearchActivity.class, 5000);
        assertEquals("Your partner left the chat.", ShadowToast.getTextOfLatestToast());
        // The partner queues again; a second chatStart at the partner shows the server paired the
        // two a second time.
        partner.search();
        assertTrue(driver.runUntil(5000, () -> partner.count("chatStart") == 2));
        enterChat();
        // After two pairings, no ad-opening line may appear yet under the crash-reporting log tag.
        assertFalse(ShadowLog.getLogsForTag("FirebaseCrash").toString().contains("Opened interstitial ad"));

        // Next: holding the search button ends this chat and searches again, the third time behind an ad
        View button = driver.top().findViewById(R.id.searchButton);
        // Only ACTION_DOWN is sent, at 0,0 with equal down and event times. No UP follows, so the
        // button sees a press that is still held.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        driver.runUntilTop(SearchActivity.class, 5000);
        // Two chatStop events at the partner show that the server closed both chats it had paired.
        assertTrue(driver.runUntil(5000, () -> partner.count("chatStop") == 2));
        partner.search();
        assertTrue(driver.runUntil(5000, () -> partner.count("chatStart") == 3));
        // The third pairing is the one whose search logs the interstitial ad opening.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrash").toString().contains("Opened interstitial ad"));
    }

    /** Send and receive, report, like, leave */
    @Test
    public void textChat() throws Exception {
        partner = peer("female", 25, "de_DE");
        partner.search();
        startTextSearch(home());
        Activity chat = enterChat();

        ((EditText) chat.findViewById(R.id.messageEdit)).setText("Hello");
        chat.findViewById(R.id.sendButton).performClick();
        assertTrue(driver.runUntil(5000, () -> partner.count("chatMessage") == 1));
        assertEquals("Hello", partner.last("chatMessage").getString("message"));
        partner.emit("chatMessage", "message", "Hi there");
        // The list holds ChatMessage items in arrival order: position 0 is the sent line, marked
        // local, and position 1 is the partner's reply.
        ListView list = chat.findViewById(R.id.chatMessages);
        assertTrue(driver.runUntil(5000, () -> list.getCount() == 2));
        ChatMessage sent = (ChatMessage) list.getItemAtPosition(0), received = (ChatMessage) list.getItemAtPosition(1);
        assertTrue(sent.local && sent.text.equals("Hello") && !received.local && received.text.equals("Hi there"));

        // A confirmed report reaches the server, which warns the partner
        chat.findViewById(R.id.reportSubscriberButton).performClick();
        // The report asks for confirmation first. Only the positive button sends it, after which
        // the server forwards an alert to the partner.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.runUntil(5000, () -> partner.count("alert") == 1));

        // The like row shows 8 s into the chat; the partner liked too, so the like makes a match
        partner.emit("chatLike");
        // The partner's chatLike is sent first, so the app's like completes a mutual pair. skip
        // moves the looper clock 8 s, so the delayed like row appears without a real wait.
        driver.skip(Duration.ofSeconds(8));
        chat.findViewById(R.id.likeButton).performClick();
        // The match shows twice: a matches event at the partner and a toast in the app.
        assertTrue(driver.runUntil(5000, () -> partner.count("matches") == 1));
        assertTrue(ShadowToast.showedToast("You liked your partner!"));

        // Leave: confirmed back ends the chat and returns Home
        chat.onBackPressed();
        // Leaving asks for confirmation too; the positive button ends the chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.runUntilTop(HomeActivity.class, 5000);
        assertTrue(driver.runUntil(5000, () -> partner.count("chatStop") == 1));
    }

    /** Paused while the chat goes on, the chat posts its ongoing notification; resumed or left, none */
    @Test
    public void pausedChatShowsNotification() throws Exception {
        partner = peer("female", 25, "de_DE");
        partner.search();
        startTextSearch(home());
        Activity chat = enterChat();
        ShadowNotificationManager notifications = shadowOf(chat.getSystemService(NotificationManager.class));
        // Only the top controller is paused, as when another window covers the chat; the chat
        // stays in the task.
        driver.task.get(driver.task.size() - 1).pause();
        // run(100) gives the looper and the socket threads time to handle the pause before the
        // check.
        driver.run(100);
        // The lookup uses ClearNotificationService's id. FLAG_ONGOING_EVENT marks a notification
        // the user cannot swipe away.
        Notification shown = notifications.getNotification(ClearNotificationService.NOTIFICATION_ID);
        assertTrue(shown != null && (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        driver.task.get(driver.task.size() - 1).resume();
        driver.run(100);
        // After resume the manager holds no notifications at all, not just none under that id.
        assertEquals(0, notifications.size());

        chat.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.runUntilTop(HomeActivity.class, 5000);
        driver.run(100);
        // Checked again after leaving from the foreground, so ending the chat posts nothing
        // either.
        assertEquals(0, notifications.size());
    }

    /** Back on the search screen, or leaving it while it searches, ends the search */
    @Test
    public void leavingTheSearchScreenEndsTheSearch() throws Exception {
        HomeActivity home = home();
        // Back on a fresh search screen returns Home before any partner is queued.
        startTextSearch(home).onBackPressed();
        driver.runUntilTop(HomeActivity.class, 5000);
        // A new peer's handshake reply carries discoverFilters. The entry at index 1 is read as
        // the text filter, and zero online participants there shows that the app's search left the
        // queue.
        JSONObject text = peer("female", 25, "de_DE").last("handshake").getJSONArray("discoverFilters").getJSONObject(1);
        assertEquals("text:0", text.getString("chatType") + ":" + text.getInt("onlineParticipants"));

        SearchActivity search = startTextSearch(home);
        // Pausing the top SearchActivity while it searches makes it finish, and the session drops
        // to IDLE. Both are checked at once, without running the looper.
        driver.task.get(driver.task.size() - 1).pause();
        assertTrue(search.isFinishing());
        assertEquals(ChatSessionManager.SessionState.IDLE, driver.app().getChatSession().getState());
    }

    /** A user reported twice is refused the next search with the ban dialog */
    @Test
    public void banDialog() throws Exception {
        partner = peer("female", 25, "de_DE");
        partner.search();
        startTextSearch(home());
        enterChat();
        // The two chatReport emits are the two reports. stop then sends the app back to searching,
        // which is where the refusal shows.
        partner.emit("chatReport", "reasonCode", 0);
        partner.emit("chatReport", "reasonCode", 0);
        partner.emit("stop");
        driver.runUntilTop(SearchActivity.class, 5000);
        assertTrue(driver.runUntil(5000, () -> dialogText().startsWith("You are banned from chatting.")));
        // Only the identifier's BAN- prefix is matched.
        assertTrue(dialogText(), dialogText().contains("Reason: Reported by other users\nIdentifier: BAN-"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dialog's neutral button returns the app Home.
        driver.runUntilTop(HomeActivity.class, 5000);
    }

    /**
     * Returns an empty string when there is no dialog or no message view, so runUntil can poll
     * with startsWith before the dialog exists.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A returning user with a profile (and location permission) opens Home, and chooses text chat only */
    private HomeActivity home() throws Exception {
        // A Peer registers the app user's profile and then disconnects. The app picks up its
        // userIdentifier from preferences, so it starts as a returning user with a profile.
        Peer me = peer("male", 30, "en_GB");
        PreferenceManager.getDefaultSharedPreferences(driver.app()).edit()
                .putString("userIdentifier", me.userIdentifier).commit();
        me.socket.disconnect();
        // Granting coarse location up front lets Home read the position without asking.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        driver.launch();
        HomeActivity home = driver.runUntilTop(HomeActivity.class, 60000);
        home.findViewById(R.id.videoChatToggleButton).performClick();
        return home;
    }

    /** The Discover page's start button */
    private SearchActivity startTextSearch(HomeActivity home) {
        home.findViewById(R.id.buttonStartChat).performClick();
        return driver.runUntilTop(SearchActivity.class, 5000);
    }

    /** The partner found: the search screen connects for 4 s, then the text chat opens */
    private Activity enterChat() {
        assertTrue(driver.runUntil(5000, () -> AppDriver.describe(driver.top()).contains("Found someone!")));
        // The 4 s connecting phase passes on the looper clock instead of in real time.
        driver.skip(Duration.ofSeconds(4));
        return driver.runUntilTop(TextChatActivity.class, 5000);
    }

    /** A second client with a stored profile, once its handshake is done */
    private Peer peer(String gender, int age, String locale) throws Exception {
        // The Peer connects and handshakes on the socket client's own threads. The wait lasts
        // until the handshake reply arrives, which also fills userIdentifier.
        Peer peer = new Peer(locale);
        peers.add(peer);
        assertTrue(driver.runUntil(20000, () -> peer.count("handshake") == 1));
        // A birthday on 1 January of the current year minus age means the given age has been
        // reached on any day of this year.
        peer.emit("updateProfile", "profile", json("gender", gender, "birthDay", 1, "birthMonth", 1,
                "birthYear", LocalDate.now().getYear() - age));
        // The check reads the server's own record, so the profile is stored before the peer is
        // used.
        assertTrue(driver.runUntil(5000, () -> server.user(peer.userIdentifier).profile.containsKey("gender")));
        return peer;
    }

    static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject m = new JSONObject();
        // Arguments alternate between key and value. An odd count overruns the array at i + 1, and
        // a key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** A plain socket.io client doing what ChatSocket does, keeping the events it receives */
    static class Peer {
        /**
         * forceNew gives each Peer its own connection, and with reconnection off a dropped socket
         * stays down.
         */
        final Socket socket;
        /**
         * Listeners add to the map on the socket client's threads while the test reads it, so
         * every access locks the map itself.
         */
        final Map<String, List<JSONObject>> events = new HashMap<>();
        /**
         * Written by the handshake listener and read by the test thread, hence volatile.
         */
        volatile String userIdentifier;

        Peer(String locale) throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = false;
            socket = IO.socket(System.getProperty("chat.server"), options);
            // Only these six events are recorded. Each listener captures its own event name and
            // stores the first argument as a JSONObject.
            for (String event : new String[]{"handshake", "chatStart", "chatStop", "chatMessage", "alert", "matches"}) {
                socket.on(event, args -> {
                    if (event.equals("handshake")) userIdentifier = ((JSONObject) args[0]).optString("userIdentifier");
                    synchronized (events) {
                        events.computeIfAbsent(event, k -> new ArrayList<>()).add((JSONObject) args[0]);
                    }
                });
            }
            // The handshake is sent with an empty userIdentifier, and the identifier comes back in
            // the handshake reply captured above.
            socket.on(Socket.EVENT_CONNECT, args -> emit("handshake", "userIdentifier", "", "locale", locale));
            socket.connect();
        }

        void emit(String event, Object... keysAndValues) {
            try {
                // A failure while building the JSON is rethrown unchecked, so callers need not
                // declare it.
                socket.emit(event, json(keysAndValues));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        void search() {
            // The search is text only, with distance 0 and ages 16 to 99.
            emit("discoverSearch", "chatTypes", new JSONArray().put("text"), "distance", 0,
                    "ages", new JSONObject(Map.of("min", 16, "max", 99)));
        }

        int count(String event) {
            synchronized (events) {
                // An event never received counts as 0 instead of failing.
                return events.getOrDefault(event, new ArrayList<>()).size();
            }
        }

        JSONObject last(String event) {
            synchronized (events) {
                // An event never received leaves the list null, so a call here fails with
                // NullPointerException. Callers first wait on count or on the handshake.
                List<JSONObject> list = events.get(event);
                return list.get(list.size() - 1);
            }
        }
    }
}
