/*
 * Runs the app's video chat against a ChatServer started in setUp and a second user driven by
 * Peer, a socket.io client that records the types of the chatRTC messages the app sends and
 * answers each offer while answers is true. Which side offers depends on who queues first:
 * Peer.search before the app's start makes the app answer, and Peer.searchAfterApp makes the app
 * offer. The tests follow the activities, read VideoCallController's private fields by reflection,
 * check the server's report records, the log lines for SDP of the wrong kind, and the 30 s connect
 * timeout, moving the looper clock with skipTo. The ICE server test uses a controller on its own
 * without any session.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.VideoChatActivity;
import com.galvilio.strangers.managers.ChatSessionManager.SessionState;
import com.galvilio.strangers.rtc.VideoCallController;
import com.lovepiyuapps.livechat.R;

import chatserver.ChatServer;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Video chat (issue 8): from Discover's start button through the search screen and the signalling
 * with a second peer to the video screen and its controls; and the signalling rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {

    /**
     * Used both for the server's port in setUp and for Peer's connection, so the two meet on the
     * same server.
     */
    private static final String SERVER = System.getProperty("chat.server");

    private final AppDriver driver = new AppDriver();
    private ChatServer server;
    /**
     * Null in tests that never call home, hence the check in tearDown.
     */
    private Peer peer;

    @Before
    public void setUp() {
        server = ChatServer.start(URI.create(SERVER).getPort());
    }

    @After
    public void tearDown() {
        driver.finishAll();
        if (peer != null) peer.socket.close();
        server.stop();
    }

    @Test
    public void videoChatFromDiscoverToNextAndLeave() throws Exception {
        home();
        peer.search(); // queued first: the peer initiates, the app answers
        clickStart();
        driver.runUntilTop(SearchActivity.class, 10000);
        // Waits until the app is matched before the peer sends its offer.
        assertTrue(driver.runUntil(10000, () -> state() == SessionState.CONNECT));
        peer.rtc("offer");
        VideoChatActivity chat = driver.runUntilTop(VideoChatActivity.class, 15000);
        // The app sent back an answer and at least one candidate.
        assertTrue(peer.sentByApp().containsAll(List.of("answer", "candidate")));
        VideoCallController call = (VideoCallController) chat.chatHandler;
        // publicId was set by the last handshake, the one in home that made peer.userId, so the
        // app sees the peer's public identifier.
        assertEquals(peer.publicId, call.remoteUserId);
        assertTrue(((ViewGroup) chat.findViewById(R.id.subscriberContainer)).getChildAt(0) instanceof SurfaceViewRenderer);
        assertTrue(((ViewGroup) chat.findViewById(R.id.publisherContainer)).getChildAt(0) instanceof SurfaceViewRenderer);

        chat.findViewById(R.id.cycleCameraButton).performClick();
        // The camera flag is private, so it is read by reflection.
        Field switched = VideoCallController.class.getDeclaredField("cameraSwitched");
        switched.setAccessible(true);
        assertTrue(switched.getBoolean(call));
        ImageButton mic = (ImageButton) chat.findViewById(R.id.mutePublisherButton);
        // Cleared first so the check below sees the drawable the click set, not the one from the
        // layout.
        mic.setImageDrawable(null);
        mic.performClick();
        assertEquals(R.drawable.icon_microphone, shadowOf(mic.getDrawable()).getCreatedFromResId());

        chat.findViewById(R.id.reportSubscriberButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report is filed against the peer's user and must carry a screenshot.
        List<Map<String, Object>> reports = server.user(peer.userId).reports;
        assertTrue(driver.runUntil(10000, () -> !reports.isEmpty()));
        assertFalse(((String) reports.get(0).get("screenshot")).isEmpty());

        // With the peer's like sent first, the app's like lets the server send a match, and next
        // fails if none reaches the peer within 10 s.
        peer.socket.emit("chatLike", new JSONObject());
        chat.findViewById(R.id.likeButton).performClick();
        peer.next("matches");

        // Next: the search button held until its circle is full
        chat.findViewById(R.id.searchButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        peer.next("chatStop");
        driver.runUntilTop(SearchActivity.class, 10000);
        // The old call is torn down: the peer is marked inactive and the local stream released.
        assertTrue(driver.runUntil(10000, () -> call.isPeerInactive() && !call.hasLocalStream()));
        peer.searchAfterApp(); // the app is queued first now: it offers
        chat = driver.runUntilTop(VideoChatActivity.class, 15000);
        assertTrue(peer.sentByApp().contains("offer"));

        // Leave: back, confirmed
        chat.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the back press leaves for Home, and the server tells the peer the chat
        // stopped.
        driver.runUntilTop(HomeActivity.class, 10000);
        peer.next("chatStop");
        VideoCallController second = (VideoCallController) chat.chatHandler;
        assertTrue(driver.runUntil(10000, second::isPeerInactive));
        // After leaving, the session is idle rather than searching again.
        assertEquals(SessionState.IDLE, driver.app().getChatSession().getState());
    }

    @Test
    public void misroutedSdpIsDropped() throws Exception {
        home();
        // The peer stays silent on offers, so only the SDP it sends by hand reaches the app.
        peer.answers = false;
        peer.search();
        clickStart();
        assertTrue(driver.runUntil(10000, () -> state() == SessionState.CONNECT));
        peer.rtc("answer"); // to the app, which answers
        // An answer sent to the app while it answers is only logged; the app stays in CONNECT.
        assertTrue(driver.runUntil(10000, () -> logged("Received answer for call initiator")));
        assertEquals(SessionState.CONNECT, state());

        peer.socket.emit("stop", new JSONObject()); // the app searches again, the peer after it
        peer.searchAfterApp();
        // Waits for the app to offer, which shows it is the initiator this time.
        assertTrue(driver.runUntil(10000, () -> peer.sentByApp().contains("offer")));
        peer.rtc("offer"); // to the app, which offers
        // An offer sent to the app while it offers is likewise only logged and ignored.
        assertTrue(driver.runUntil(10000, () -> logged("Received offer for call receiver")));
        assertEquals(SessionState.CONNECT, state());
    }

    @Test
    public void iceServersFallBackToDefaultsOnBadPayload() throws Exception {
        VideoCallController call = new VideoCallController(driver.app());
        // A well-formed payload with a STUN entry and a TURN entry with credentials gives both
        // URLs in order.
        call.parseIceServers(new JSONObject("{d:{iceServers:[{url:'stun:a'},{url:'turn:b',username:'u',credential:'c'}]}}"));
        assertEquals(List.of("stun:a", "turn:b"), iceServers(call));
        List<String> defaults = List.of("stun:stun.l.google.com:19302", "stun:stun.services.mozilla.com",
                "turn:turn.bistri.com:80", "turn:turn.anyfirewall.com:443?transport=tcp");
        // Payloads that must give the built-in list: none at all, one with an error field, one
        // with no data, and one whose TURN entry lacks a credential.
        for (String bad : new String[]{null, "{e:'down',d:{iceServers:[{url:'stun:a'}]}}", "{}",
                "{d:{iceServers:[{url:'stun:a'},{url:'turn:b',username:'u'}]}}"}) {
            call.parseIceServers(bad == null ? null : new JSONObject(bad));
            // The payload string is the failure message, so a failing case is named.
            assertEquals(bad, defaults, iceServers(call));
        }
    }

    @Test
    public void missedConnectTimesOutAfter30Seconds() throws Exception {
        home();
        peer.answers = false;
        peer.search();
        clickStart();
        assertTrue(driver.runUntil(10000, () -> state() == SessionState.CONNECT));
        // The timeout is measured from the moment the app reached CONNECT.
        long start = SystemClock.uptimeMillis();
        // At 29.5 s the session is still waiting to connect.
        skipTo(start + 29500);
        assertEquals(SessionState.CONNECT, state());
        // By 30.5 s the timeout toast has been shown.
        skipTo(start + 30500);
        assertEquals(driver.app().getString(R.string.alert_stream_timeout), ShadowToast.getTextOfLatestToast());
        peer.next("chatStop");
        // After the timeout the app searches again with no chat handler left.
        assertTrue(driver.runUntil(10000, () -> state() == SessionState.SEARCH
                && driver.app().getChatSession().getChatHandler() == null));
    }

    /** A user for the app and one for the peer (both of age), permissions granted, the app at Home. */
    private void home() throws Exception {
        // One socket makes both users: after two handshakes it is the second, and the first is
        // stored for the app.
        peer = new Peer();
        String appUser = peer.newUser();
        peer.userId = peer.newUser();
        PreferenceManager.getDefaultSharedPreferences(driver.app()).edit().putString("userIdentifier", appUser).commit();
        // Camera and microphone are granted up front so the video screen can open without a
        // permission prompt.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        driver.launch();
        // Given 15 s, as the app has to handshake as a known user before Home appears.
        driver.runUntilTop(HomeActivity.class, 15000);
    }

    private void clickStart() {
        // The start chat button on the activity now on top, which must be Home.
        driver.top().findViewById(R.id.buttonStartChat).performClick();
    }

    private SessionState state() {
        return driver.app().getChatSession().getState();
    }

    /** Moves the looper clock in steps of 4 s, so that the app's heartbeats get their replies. */
    private void skipTo(long uptime) {
        // Uptime is reread on each round, so time moved by run is counted too; example: 1500 ms
        // short of the target, the last step is 1500 ms rather than 4000.
        while (SystemClock.uptimeMillis() < uptime) {
            driver.skip(Duration.ofMillis(Math.min(4000, uptime - SystemClock.uptimeMillis())));
            driver.run(100);
        }
    }

    private static boolean logged(String message) {
        // Matches the end of a message under any tag, since log lines may carry a prefix.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith(message));
    }

    @SuppressWarnings("unchecked")
    private static List<String> iceServers(VideoCallController call) throws Exception {
        Field field = VideoCallController.class.getDeclaredField("iceServers");
        field.setAccessible(true);
        List<String> uris = new ArrayList<>();
        // Only each server's uri is compared, not its user name or password.
        for (PeerConnection.IceServer server : (List<PeerConnection.IceServer>) field.get(call)) uris.add(server.uri);
        return uris;
    }

    /** The second peer: a plain socket.io client doing what ChatSocket does, answering the app's signalling. */
    private class Peer {
        final Socket socket;
        /**
         * Listeners run on socket.io's thread while the test reads, so the map and queues are
         * concurrent; each event name gets its own queue.
         */
        final Map<String, LinkedBlockingQueue<JSONObject>> events = new ConcurrentHashMap<>();
        /**
         * Written on the socket thread and read by the test, so all access is guarded by
         * synchronizing on the list.
         */
        final List<String> rtcFromApp = new ArrayList<>();
        /**
         * volatile because the test sets it while the socket thread reads it.
         */
        volatile boolean answers = true;
        /**
         * userId is the peer's own user for later handshakes; publicId is updated by every
         * handshake.
         */
        String userId, publicId;

        Peer() throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(SERVER, options);
            // Only these events are queued; anything else the server sends is not recorded.
            for (String event : new String[]{"handshake", "discoverQueued", "chatStart", "chatRTC", "chatStop", "matches"}) {
                socket.on(event, args -> received(event, (JSONObject) args[0]));
            }
            socket.connect();
        }

        private void received(String event, JSONObject data) {
            if (event.equals("chatRTC")) {
                // Assumes every chatRTC carries an rtcData object; its type is recorded before any
                // reply.
                String type = data.optJSONObject("rtcData").optString("type");
                synchronized (rtcFromApp) {
                    rtcFromApp.add(type);
                }
                // The answer goes out from the socket thread, before the offer is queued below.
                if (answers && type.equals("offer")) rtc("answer");
            }
            events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>()).add(data);
        }

        /** The next event of that name, while the app runs. */
        JSONObject next(String event) {
            // Creates the queue if absent, so waiting works even before the first event of that
            // name.
            LinkedBlockingQueue<JSONObject> queue = events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>());
            assertTrue("no " + event, driver.runUntil(10000, () -> !queue.isEmpty()));
            // Removes just one event, so each later call waits for the next.
            return queue.poll();
        }

        List<String> sentByApp() {
            synchronized (rtcFromApp) {
                // A copy, so callers can check it without holding the lock.
                return new ArrayList<>(rtcFromApp);
            }
        }

        /** Handshakes (a new user when null) and waits for the answer, without running the app. */
        JSONObject handshake(String userIdentifier) throws Exception {
            socket.emit("handshake", new JSONObject().put("userIdentifier", userIdentifier == null ? "" : userIdentifier));
            // Blocks the test thread up to 10 s without running the app's looper, which is fine
            // because the handshake reply does not need the app.
            JSONObject answer = events.computeIfAbsent("handshake", e -> new LinkedBlockingQueue<>()).poll(10, TimeUnit.SECONDS);
            assertNotNull("no handshake", answer);
            // Every handshake moves publicId to the session of the user just handshaken.
            publicId = answer.getString("sessionPublicIdentifier");
            return answer;
        }

        /** A new user with a birth date; this socket is that user until the next handshake. */
        String newUser() throws Exception {
            String id = handshake(null).getString("userIdentifier");
            // The profile update is sent without waiting for a reply; a birth date from 1990 keeps
            // the user within the age range searched.
            socket.emit("updateProfile", new JSONObject().put("profile", new JSONObject()
                    .put("gender", "female").put("birthDay", 1).put("birthMonth", 1).put("birthYear", 1990)));
            return id;
        }

        void search() throws Exception {
            // Searches only video chats, at distance 0, for ages 16 to 99.
            socket.emit("discoverSearch", new JSONObject().put("chatTypes", new JSONArray().put("video"))
                    .put("distance", 0).put("ages", new JSONObject().put("min", 16).put("max", 99)));
            // The server must confirm the queueing with error 0.
            assertEquals(0, next("discoverQueued").getInt("error"));
        }

        /** Searches once the server counts the app among the video searchers, so that the app initiates. */
        void searchAfterApp() throws Exception {
            assertTrue(driver.runUntil(10000, () -> {
                // Handshakes again as the peer's own user on every round, as each reply lists the
                // current discover filters.
                JSONArray filters = handshake(userId).getJSONArray("discoverFilters");
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filter = filters.getJSONObject(i);
                    // Ready once the video filter counts at least one participant online, meaning
                    // the app is already queued.
                    if (filter.getString("chatType").equals("video")) return filter.getInt("onlineParticipants") > 0;
                }
                return false;
            }));
            search();
        }

        void rtc(String type) {
            try {
                JSONObject candidate = new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.2 9 typ host");
                // A minimal SDP text is enough for these checks; the candidate is sent right after
                // it.
                socket.emit("chatRTC", new JSONObject().put("rtcData", new JSONObject().put("type", type).put("sdp", "v=0\r\n")));
                socket.emit("chatRTC", new JSONObject().put("rtcData", candidate));
            } catch (Exception e) {
                // JSONObject.put throws a checked exception, so it is wrapped here and rtc can be
                // called from a listener as well as from a test.
                throw new RuntimeException(e);
            }
        }
    }
}
