/*
 * Keeps one socket connection to the chat backend and translates between app actions and server
 * events. The constructor pairs each server event name with a listener field. A connect leads to
 * the "connect" event, which sends a handshake. The handshake reply stores the session identifiers
 * and profile, opens the home screen and starts a repeating idle-and-heartbeat loop on the main
 * thread. Outgoing send methods build JSON payloads and route them through emit, which drops
 * anything while disconnected. Incoming listeners run off the main thread and post UI work to
 * activities or a main-looper Handler. ConnectionState, heartbeatsMissed, lastActivityTime and the
 * session identifiers are shared between the listeners, the send methods and the delayed
 * runnables.
 */
package com.galvilio.strangers.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.BaseActivity;
import com.galvilio.strangers.activities.LaunchActivity;
import com.galvilio.strangers.matching.Filters;
import com.galvilio.strangers.matching.Match;
import com.galvilio.strangers.matching.Message;
import com.galvilio.strangers.rtc.VideoCallController;
import com.galvilio.strangers.ui.ChatEventHandler;
import com.galvilio.strangers.ui.ProfileState;
import com.galvilio.strangers.util.CommonUtils;
import com.lovepiyuapps.livechat.R;

import logging.core.AppLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all network traffic and events between the device and server.
 */
public class ChatSocket {

    /**
     * Tracked by this class alongside the socket's own connected flag. CONNECTING is the only
     * state from which errorListener schedules a retry. RECONNECTING marks a pending retry, which
     * is dropped if anything else changes the state before it fires.
     */
    private enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING;
    }

    /** Whether the handshake completed and the socket is ready for use */
    public boolean ready = false;

    /** Who owns this socket */
    public App app;

    /** Our location or null if we can't find out */
    private Location location;
    /**
     * Set on the first call to startLocationUpdates and never cleared, so later calls do nothing,
     * even when the first call found no permission or no network provider.
     */
    public boolean locationRequested;

    /** The last known unique identifier stored on the server for this device */
    private String userIdentifier;

    /** Whether the profile was linked to a new userIdentifier */
    public boolean userIdentifierChanged;

    /** The unique identifiers for this session */
    private String sessionIdentifier, sessionPublicIdentifier;

    /** The user's profile */
    public JSONObject profile = new JSONObject();

    /** Whether the user is authenticated through Facebook */
    public boolean isAuthenticated = false;

    /** How many sessions are online */
    private int onlineSessions = 0;

    /** Handler of the main thread for delayed commands */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Web socket object */
    private Socket socket;

    /** State of the socket connection */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Guards against starting a second idle/heartbeat loop on repeated handshakes. connectListener
     * clears it on every new connection, so the handshake that follows can start a fresh loop
     * after the old one has stopped.
     */
    private boolean idleCheckRunning = false;

    /**
     * Incremented once per handshake that reaches a live launch activity.
     */
    private int startCount = 0;

    /**
     * Field initializers, including every listener below and lastActivityTime, run before this
     * body, so the listener references handed to the socket are never null here.
     */
    public ChatSocket(App app) {

        // Prepare web socket
        this.app = app;
        IO.Options options = new IO.Options();
        options.reconnection = false;
        // If the address cannot be parsed, socket stays null. emit and isConnected check for that,
        // and the else branch below only logs.
        try {
            socket = IO.socket(System.getProperty("chat.server", "https://chat.backend.example"), options);
        } catch (URISyntaxException e) {
            AppLog.log(e);
        }

        // Each server event name is paired with the listener field that handles it. Several error
        // events share errorListener.
        if (socket != null) {
            AppLog.debug("Socket initialized");
            socket.on("connect_error", errorListener);
            socket.on("connect_timeout", errorListener);
            socket.on("error", errorListener);
            socket.on("connect", connectListener);
            socket.on("handshake", handshakeListener);
            socket.on("discoverQueued", queuedListener);
            socket.on("chatStart", chatStartListener);
            socket.on("chatMessage", chatMessageListener);
            socket.on("chatStop", chatStopListener);
            socket.on("chatRTC", rtcListener);
            socket.on("heartbeat", heartbeatListener);
            socket.on("discoverStatistics", discoverStatisticsListener);
            socket.on("alert", alertListener);
            socket.on("matches", matchesListener);
            socket.on("matchMessages", matchMessagesListener);
            socket.on("matchRemove", matchRemoveListener);
            socket.on("matchMessageStatus", matchMessageStatusListener);
            AppLog.debug("Socket ready");
        } else {
            AppLog.error("Socket failed to initialize");
        }

    }

    /* Methods */

    public void clearSessionIdentifier() {
        // An empty identifier is treated like an unknown one by emit, which then stops filling it
        // into outgoing messages.
        sessionIdentifier = "";
    }

    public void incrementStartCount() {
        startCount += 1;
    }

    /**
     * Returns true only when the event was handed to the socket. With no socket or no connection,
     * the message is dropped with a warning and nothing is queued for later.
     */
    public boolean emit(String event, JSONObject message) {
        boolean emitted = false;
        if (socket == null) {
            AppLog.warn("Failed to emit " + event + ". mSocket not available.");
        } else if (!isConnected()) {
            AppLog.warn("Failed to emit " + event + ". Currently not connected.");
        } else {
            // Automatically set the session identifier if this isn't defined, yet this socket knows it
            if (message.isNull("sessionIdentifier") && sessionIdentifier != null && !sessionIdentifier.isEmpty()) {
                // Only fills the key when the caller left it missing or JSON null. For example,
                // requestMatches sends {"currentMatches": ...} and it goes out with the stored
                // sessionIdentifier added.
                try {
                    message.put("sessionIdentifier", sessionIdentifier);
                } catch (Exception e) {
                    AppLog.log(e);
                }
            }
            // The message object is modified in place, so a caller reusing it will see the added
            // sessionIdentifier.
            socket.emit(event, message);
            AppLog.debug("Sent event: " + event);
            emitted = true;
        }
        return emitted;
    }

    public JSONObject getProfile() {
        return profile;
    }

    /**
     * Returns false without touching the socket when already connected or a connect is in
     * progress. State RECONNECTING passes this check, which lets the delayed retry in
     * errorListener call back in here.
     */
    public boolean connect() {
        boolean connected = false;
        if (isConnected() || isConnecting()) {
            // Already connecting or connected
        } else {
            AppLog.info("Connecting...");
            state = ConnectionState.CONNECTING;
            // Resetting here keeps misses from a previous connection from counting against the new
            // one.
            heartbeatsMissed = 0;
            socket.connect();
            connected = true;
        }
        return connected;
    }

    /**
     * Reflects only this class's own state flag, not the socket's.
     */
    private boolean isConnecting() {
        return state == ConnectionState.CONNECTING;
    }

    /**
     * Asks the socket itself, so it can be true while state still says CONNECTING, until
     * connectListener runs.
     */
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * A non-empty token is sent for login. A null or empty token sends a log-out flag instead.
     * Both go out as the same "authenticate" event.
     */
    public void authenticate(String accessToken) {

        // Session identifier plus either the access token or the log-out flag
        JSONObject m = new JSONObject();
        try {
            m.put("sessionIdentifier", sessionIdentifier);
            // Only one of the two keys is ever present in the message.
            if (accessToken != null && !accessToken.isEmpty()) {
                m.put("facebookAccessToken", accessToken);
            } else {
                m.put("facebookLogOut", true);
            }
        } catch (JSONException e) {
            AppLog.error(e.getMessage());
            return;
        }
        emit("authenticate", m);
    }

    /**
     * Counts heartbeats sent without a server reply. sendHeartbeat raises it and heartbeatListener
     * resets it to 0.
     */
    private int heartbeatsMissed = 0;

    /**
     * Runs on a background thread from the idle loop every 4000 ms. It sends a heartbeat and
     * counts it as missed until heartbeatListener answers.
     */
    private void sendHeartbeat() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AppLog.debug("sendHeartbeat is called");
                // With four unanswered beats at 4000 ms apart, roughly 16 seconds pass without a
                // reply before the chat is stopped and the chat socket disconnects. Nothing is
                // sent on that call.
                if (heartbeatsMissed >= 4) {
                    // Terminate the current chat
                    app.getChatSession().stopQuietly();

                    app.getChatSocket().disconnect(true);
                } else {
                    JSONObject m = new JSONObject();
                    try {
                        m.put("sessionIdentifier", sessionIdentifier);
                    } catch (JSONException e) {
                        AppLog.log(e);
                        return;
                    }
                    emit("heartbeat", m);
                    // Counted even when emit returned false because the socket was down, so an
                    // offline socket still reaches the limit.
                    heartbeatsMissed += 1;
                }
            }
        });
    }

    /**
     * Only gender and the three birth fields are copied out of the stored profile. A missing
     * gender becomes "unknown" and missing birth fields become 0.
     */
    public void sendProfileUpdate() {
        AppLog.debug("sendProfile is called");
        JSONObject profileFields = new JSONObject();
        try {
            profileFields.put("gender", profile.optString("gender", "unknown"));
            profileFields.put("birthDay", profile.optInt("birthDay"));
            profileFields.put("birthMonth", profile.optInt("birthMonth"));
            profileFields.put("birthYear", profile.optInt("birthYear"));
        } catch (JSONException e) {
            AppLog.log(e);
            return;
        }
        JSONObject m = new JSONObject();
        try {
            m.put("sessionIdentifier", sessionIdentifier);
            m.put("profile", profileFields);
        } catch (JSONException e) {
            AppLog.log(e);
            return;
        }
        emit("updateProfile", m);
    }

    public void sendRtcData(String publicIdentifier, JSONObject rtcData) {
        JSONObject m = new JSONObject();
        try {
            m.put("sessionIdentifier", sessionIdentifier);
            m.put("targetPublicIdentifier", publicIdentifier);
            m.put("rtcData", rtcData);
        } catch (JSONException e) {
            AppLog.log(e);
            return;
        }
        emit("chatRTC", m);
    }

    /** Request matches from server and synchronize with current matches data */
    public void requestMatches(JSONObject currentMatchesJson) {
        // A null currentMatchesJson sends an empty request. No sessionIdentifier is put here, so
        // emit adds it when known.
        JSONObject m = new JSONObject();
        if (currentMatchesJson != null) {
            try {
                m.put("currentMatches", currentMatchesJson);
            } catch (JSONException e) {
                AppLog.log(e);
                return;
            }
        }
        emit("getMatches", m);
    }

    /**
     * Refuses unless the chat session is in SEARCH, so a search cannot be sent from any other
     * session state.
     */
    public void sendSearch() {
        AppLog.debug("Called sendSearch");
        if (app.getChatSession().getState() != ChatSessionManager.SessionState.SEARCH) {
            AppLog.warn("Called sendSearch but chat state isn't in search");
        } else {
            JSONObject m = new JSONObject();
            try {
                m.put("sessionIdentifier", sessionIdentifier);
                Filters filters = app.getAvatarManager().getFilters();

                // Can end up empty when both video and text chat are disabled in the filters. It
                // is sent as an empty array all the same.
                JSONArray modes = new JSONArray();

                if (filters.isVideoChatEnabled()) {
                    modes.put("video");
                }
                if (filters.isTextChatEnabled()) {
                    modes.put("text");
                }
                // The distance and age limits are copied from the filters unchanged, with ages
                // sent as a {min, max} object.
                m.put("chatTypes", modes);
                m.put("distance", filters.getDistance());

                JSONObject ages = new JSONObject();
                ages.put("min", filters.getMinAge());
                ages.put("max", filters.getMaxAge());
                m.put("ages", ages);
            } catch (JSONException e) {
                AppLog.log(e);
                return;
            }
            emit("discoverSearch", m);
        }
    }

    /** If there's an active chat, send the stop command to remove it from the system */
    public void stopChat() {
        AppLog.debug("stopChat called");
        // Does nothing when disconnected. A JSON failure only logs, and the message is still
        // emitted.
        if (isConnected()) {
            JSONObject m = new JSONObject();
            try {
                m.put("sessionIdentifier", sessionIdentifier);
            } catch (JSONException e) {
                AppLog.error(e.getMessage());
            }
            emit("stop", m);
        }
    }


    /** Open the Launchactivity to connect again */
    public void openLaunchActivity() {

        // Only open if an activity is current and it is not the launch activity
        if (app.getCurrentActivity() != null && app.getCurrentActivity() != app.launchActivity) {
            // Reached only when some activity is current and it is not the launch activity, which
            // may still be in memory below it.
            Context context;
            Intent intent;
            // Starting from an active activity reuses its task. CLEAR_TOP with SINGLE_TOP brings
            // an existing launch activity to the front instead of stacking a new one.
            if (app.getActiveActivity() != null) {
                context = app.getActiveActivity();
                intent = new Intent(context, LaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK
                // on Android, hence the extra flag on this path.
                context = app.getApplicationContext();
                intent = new Intent(context, LaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when there was a connection or attempt to end. Either way the state ends
     * as DISCONNECTED, which also cancels a pending retry, because that retry only runs while the
     * state is RECONNECTING.
     */
    public boolean disconnect(Boolean showError) {
        boolean disconnected = false;
        if (isConnected() || isConnecting()) {
            // Setting DISCONNECTED before calling errorListener means errorListener will not
            // schedule a reconnect, since it only retries from CONNECTING.
            state = ConnectionState.DISCONNECTED;
            socket.disconnect();
            heartbeatsMissed = 0;
            AppLog.log("Disconnected");

            // With showError the shared error path stops the chat, opens the launch activity and
            // clears ready. Otherwise only the launch activity is opened.
            if (showError) {
                // Run normal error handler to process state and show reconnection dialog
                errorListener.call();
            } else {
                // Open launch activity
                openLaunchActivity();
            }
            disconnected = true;
        } else {
            AppLog.info("Tried to disconnect while not being connected or not connecting");
            // Forced even here, so an attempt to disconnect during RECONNECTING still stops the
            // delayed retry.
            state = ConnectionState.DISCONNECTED;
        }
        return disconnected;
    }

    /**
     * Called on outgoing user actions and some server events. The idle loop disconnects when this
     * stamp is more than 120 seconds old and nothing is visible.
     */
    public void updateLastActivity() {
        lastActivityTime = CommonUtils.currentTimeSeconds();
    }

    /**
     * Skips silently while disconnected or before any fix. The handshake calls it again, so a
     * location found before connecting is sent once the session exists.
     */
    private void sendLocationUpdate() {
        if (isConnected() && location != null) {
            updateLastActivity();
            JSONObject coordinates = new JSONObject();
            try {
                coordinates.put("sessionIdentifier", sessionIdentifier);
                coordinates.put("latitude", location.getLatitude());
                coordinates.put("longitude", location.getLongitude());
                coordinates.put("provider", location.getProvider());
                // isFromMockProvider exists only from API 18. Older devices send the message
                // without the isMocked key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    coordinates.put("isMocked", location.isFromMockProvider());
                }
            } catch (JSONException e) {
                AppLog.log(e);
                return;
            }
            emit("locationUpdate", coordinates);
        }
    }

    /**
     * Checks the connection before stamping activity, so messages typed while offline neither
     * reset the idle timer nor get sent.
     */
    public void sendChatMessage(String content) {
        if (isConnected()) {
            updateLastActivity();
            JSONObject m = new JSONObject();
            try {
                m.put("sessionIdentifier", sessionIdentifier);
                m.put("message", content);
            } catch (JSONException e) {
                AppLog.log(e);
                return;
            }
            emit("chatMessage", m);
        }
    }

    /**
     * No connection check here. The activity stamp is always updated, and emit drops the like when
     * disconnected.
     */
    public void sendChatLike() {
        updateLastActivity();
        JSONObject m = new JSONObject();
        try {
            m.put("sessionIdentifier", sessionIdentifier);
        } catch (JSONException e) {
            AppLog.log(e);
            return;
        }
        emit("chatLike", m);
    }

    /**
     * Identifies the match by matchId only. The session identifier is added by emit.
     */
    public void sendMatchRemove(Match match) {
        JSONObject m = new JSONObject();
        try {
            m.put("matchId", match.getMatchId());
        } catch (JSONException e) {
            AppLog.log(e);
            return;
        }
        emit("matchRemove", m);
    }

    /**
     * Only the message text is sent. Other fields of Message are not included.
     */
    public void sendMatchMessage(Match match, Message message) {
        JSONObject m = new JSONObject();
        try {
            m.put("matchId", match.getMatchId());
            m.put("text", message.getText());
        } catch (JSONException e) {
            AppLog.log(e);
            return;
        }
        emit("matchMessage", m);
    }

    /**
     * Notify backend of reporting the user.
     */
    public void reportChat(String screenshot) {
        // reasonCode is always 0 from this method. The screenshot key is present only when a
        // screenshot string was given.
        if (isConnected()) {
            updateLastActivity();
            JSONObject m = new JSONObject();
            try {
                m.put("sessionIdentifier", sessionIdentifier);
                m.put("reasonCode", 0);
                if (screenshot != null) {
                    m.put("screenshot", screenshot);
                }
            } catch (JSONException e) {
                AppLog.log(e);
                return;
            }
            emit("chatReport", m);
            // Set only after a report is emitted while connected.
            app.chatReported = true;
        }
    }

    /**
     * Returns the location of the user, or null if none was received.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Only a change in latitude or longitude counts. A new fix at the same coordinates from
     * another provider is ignored and not resent.
     */
    private void handleLocation(Location newLocation) {
        if (location == null || newLocation.getLatitude() != location.getLatitude() || newLocation.getLongitude() != location.getLongitude()) {
            location = newLocation;
            AppLog.debug(String.format("Received new %s location: %s", location.getProvider(), location.toString()));
            sendLocationUpdate();
            // The ad request is rebuilt on each accepted location change, after the server update
            // has been attempted.
            app.buildAdRequest();
        }
    }

    /**
     * Requests network-provider updates once per ChatSocket, with 0 ms and 0 m thresholds, so
     * every fix the provider reports reaches handleLocation.
     */
    public void startLocationUpdates() {
        if (!locationRequested) {
            // Set before the permission check, so a call without coarse-location permission uses
            // up the only attempt.
            locationRequested = true;

            LocationManager locationManager = (LocationManager) app.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        handleLocation(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    AppLog.debug(String.format(Locale.getDefault(), "Location status changed: %s %d", provider, status));
                }

                @Override
                public void onProviderEnabled(String provider) {
                    AppLog.info("Location receiving is enabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    AppLog.info("Location receiving is disabled");
                }
            };

            // Only coarse location is checked, which matches the network provider used below.
            // Without it, the listener is built but never registered.
            if (ActivityCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                } else {
                    AppLog.warn("Location Listener: Requested Network Provider doesn't exist.");
                }
            } else {
                AppLog.warn("No location permission while we did expect it here.");
            }
        }
    }

    /* Event Listeners */

    private Emitter.Listener chatMessageListener = new Emitter.Listener() {
        // Ignored unless the session is in CHAT. The message text is read here, and the UI add is
        // posted to the chat activity's thread.
        @Override
        public void call(Object... args) {
            AppLog.debug("onChatMessage");
            if (app.getChatSession().getState() != ChatSessionManager.SessionState.CHAT) {
                return;
            }
            if (app.chatActivity != null) {
                // optString returns an empty string when "message" is absent, so an empty bubble
                // is added in that case.
                final JSONObject data = (JSONObject) args[0];
                final String message = data.optString("message");
                app.chatActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked on the UI thread because the chat activity or its view may
                        // have gone away since the post.
                        if (app.chatActivity != null && app.chatActivity.messagesFragment != null) {
                            app.chatActivity.messagesFragment.addMessage(message, false);
                        }
                    }
                });
            }
        }
    };

    /**
     * The "matches" array, or null when absent, is passed straight to the match manager for
     * parsing.
     */
    private Emitter.Listener matchMessagesListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onMatchMessages");
            JSONObject data = (JSONObject) args[0];
            JSONArray matches = data.optJSONArray("matches");
            app.getMatchManager().parseMatchMessages(matches);
        }
    };

    /**
     * Only logs the status payload. No state changes.
     */
    private Emitter.Listener matchMessageStatusListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.log("onMatchMessageStatus: " + ((JSONObject) args[0]).toString());
        }
    };

    /**
     * Removes locally only when the server confirms removal. A missing matchId reads as 0 and is
     * skipped, as is isRemoved false.
     */
    private Emitter.Listener matchRemoveListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onMatchRemove");
            JSONObject data = (JSONObject) args[0];
            long matchId = data.optLong("matchId");
            boolean isSuccess = data.optBoolean("isRemoved");
            if (matchId > 0 && isSuccess) {
                app.getMatchManager().removeMatchById(matchId);
            }
        }
    };

    /** Timestamp of last conversation or server activity */
    private long lastActivityTime = CommonUtils.currentTimeSeconds();

    /**
     * Accepted only while searching with a search activity present. Otherwise the session is
     * stopped. A fresh ProfileState is attached to the session before the chat handler starts so the
     * partner details fill into it.
     */
    private Emitter.Listener chatStartListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            AppLog.debug("onChatStart");
            updateLastActivity();
            final JSONObject data = (JSONObject) args[0];
            final ChatSessionManager chatSession = app.getChatSession();

            // Check if the chat can start
            if (chatSession.getState() == ChatSessionManager.SessionState.SEARCH && app.searchActivity != null) {
                final ProfileState config = new ProfileState();
                chatSession.chatConfig = config;

                // Determine type and spawn correct webrtc
                String dataType = data.optString("type", "unknown");
                // The type maps to a byte code: "video" gives 1, "text" gives 2, anything else
                // gives 0. getChatType below reads the code back to pick the chat handler.
                config.setChatType(dataType.equals("video") ? (byte) 1 : dataType.equals("text") ? (byte) 2 : (byte) 0);
                config.canSendLike = data.optBoolean("canSendLike", false);

                // Only code 1 starts the VideoCallController chat handler. Text and unknown types
                // both use ConnectionType.NONE.
                if (config.getChatType() == 1) {
                    // startChatConnect runs inside the ready callback. This way the ICE servers
                    // and the initiator flag are set on the controller before connecting begins.
                    chatSession.initChatHandler(ChatSessionManager.ConnectionType.GINGERBOX, new Runnable() {
                        @Override
                        public void run() {
                            ((VideoCallController) chatSession.getChatHandler()).parseIceServers(data.optJSONObject("iceServers"));
                            ((VideoCallController) chatSession.getChatHandler()).initiator = data.optBoolean("shouldInitiate");
                            // Call this from within this runnable to let it start after the chat handler is ready
                            chatSession.startChatConnect();
                        }
                    });
                } else {
                    chatSession.initChatHandler(ChatSessionManager.ConnectionType.NONE, new Runnable() {
                        @Override
                        public void run() {
                            chatSession.startChatConnect();
                        }
                    });
                }

                // The server's "distance" value is kept in distance, with -1 when absent, and
                // passed on as such to the search activity calls below.
                config.distance = data.optInt("distance", -1);

                // Process partner details
                JSONObject partner = data.optJSONObject("partner");
                // With no "partner" object the chat still starts, just without partner gender, age
                // or location shown.
                if (partner != null) {
                    config.details.gender = partner.optString("gender");
                    config.details.age = partner.optInt("age");
                    app.searchActivity.setPartner(config.details.gender, config.details.age);

                    JSONObject geo = partner.optJSONObject("geo");
                    // Coordinates are forwarded only when both latitude and longitude keys exist,
                    // so a payload with just one of them shows no map position.
                    if (geo != null) {
                        config.details.countryCode = geo.optString("countryCode");
                        config.details.city = geo.optString("city");
                        if (config.details.countryCode != null) {
                            app.searchActivity.setPartnerLocation(config.distance, config.details.countryCode, config.details.city);
                        }
                        if (geo.has("latitude") && geo.has("longitude")) {
                            app.searchActivity.setPartnerCoordinates(geo.optDouble("latitude"), geo.optDouble("longitude"), config.distance);
                        }
                    }
                }

            } else {
                // Also covers a chatStart that arrives after the user left search, or when the
                // search activity is gone.
                chatSession.stop();
            }
        }
    };

    /**
     * Acts only in SEARCH, CONNECT or CHAT. A stop in any other state is ignored. All three flags
     * default to false when missing.
     */
    private Emitter.Listener chatStopListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onChatStop");
            JSONObject data = (JSONObject) args[0];
            final boolean wasRequested = data.optBoolean("wasRequested", false);
            final boolean preventSearch = data.optBoolean("preventSearch", false);
            final boolean isSilent = data.optBoolean("isSilent", false);

            ChatSessionManager chatSession = app.getChatSession();
            ChatSessionManager.SessionState state = chatSession.getState();
            if (state == ChatSessionManager.SessionState.SEARCH || state == ChatSessionManager.SessionState.CONNECT || state == ChatSessionManager.SessionState.CHAT) {
                // A stop the user did not ask for is handled on the main thread. It may toast the
                // partner's departure, and it restarts searching unless preventSearch is set.
                if (!wasRequested) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSilent && app.getActiveActivity() != null) {
                                Toast.makeText(app.getActiveActivity(), R.string.alert_left_conversation, Toast.LENGTH_LONG).show();
                            }
                            app.getChatSession().stopIfActive(!preventSearch);
                        }
                    });
                } else {
                    // A requested stop is handled directly on the socket's thread without a toast
                    // or a new search.
                    app.getChatSession().stop();
                }
            }
        }
    };

    /**
     * Drops signalling data unless it has both rtcData and a session with a non-empty
     * publicIdentifier, and the chat is connecting or active.
     */
    private Emitter.Listener rtcListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            final JSONObject rtcData = data.optJSONObject("rtcData");
            final JSONObject session = data.optJSONObject("session");
            if (session != null && rtcData != null) {
                final String publicIdentifier = session.optString("publicIdentifier");
                if (publicIdentifier != null && !publicIdentifier.isEmpty()) {
                    // Only pass the data on while connecting or chatting
                    ChatSessionManager.SessionState state = app.getChatSession().getState();
                    if (state == ChatSessionManager.SessionState.CONNECT || state == ChatSessionManager.SessionState.CHAT) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The chat handler is looked up when the post runs, not when the
                                // event arrived, so data goes to whichever handler is current then
                                // and is dropped if there is none.
                                ChatEventHandler chatHandler = app.getChatSession().getChatHandler();
                                if (chatHandler != null) {
                                    chatHandler.onEvent(publicIdentifier, rtcData);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Processes the server's handshake reply. The sequence is: store identifiers and profile,
     * apply filters, send location, then mark ready and open home.
     */
    private Emitter.Listener handshakeListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            AppLog.debug("Handshake received");

            // Get handshake data from arguments
            JSONObject data = (JSONObject) args[0];

            // Get and store key data from handshake
            try {
                // getString throws when sessionIdentifier is missing, which aborts the whole
                // handshake. Nothing below runs and ready stays false.
                sessionIdentifier = data.getString("sessionIdentifier");
                sessionPublicIdentifier = data.optString("sessionPublicIdentifier", "");
            } catch (JSONException e) {
                AppLog.error(e.getMessage());
                return;
            }

            // A missing profile is replaced by an empty object, so isAuthenticated then reads
            // false and getProfile never returns null afterwards.
            profile = data.optJSONObject("profile");
            if (profile == null) {
                profile = new JSONObject();
            }
            isAuthenticated = profile.optBoolean("isAuthenticated", false);

            // Compared with the value connectListener loaded from preferences. For example, stored
            // "" and server "abc" sets the flag and saves "abc". A matching value leaves the flag
            // false and skips the write.
            String id = data.optString("userIdentifier");
            userIdentifierChanged = false;
            if (!id.equals(userIdentifier)) {
                userIdentifier = id;
                userIdentifierChanged = true;

                // Store the userIdentifier
                PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext())
                        .edit()
                        .putString("userIdentifier", userIdentifier)
                        .apply();
                AppLog.log("Stored userIdentifier");
            }

            // Set discover filters
            JSONArray discoverFilters = data.optJSONArray("discoverFilters");
            // Filters are applied only when both the filter manager and the array exist.
            if (app.getFilterManager() != null && discoverFilters != null) {
                app.getFilterManager().parseFilters(discoverFilters);
            }

            // Send location update
            sendLocationUpdate();

            // Without a launch activity in memory the handshake is not completed: ready stays
            // false and the connection is dropped through disconnect(false).
            if (app.launchActivity != null) {
                // Mark as ready for use
                ready = true;
                incrementStartCount();

                // Set data in server statistics
                try {
                    // getInt throws when statistics lacks onlineSessions. That is only logged, and
                    // the old count is kept.
                    JSONObject statistics = data.optJSONObject("statistics");
                    if (statistics != null) {
                        onlineSessions = statistics.getInt("onlineSessions");
                    }
                } catch (JSONException e) {
                    AppLog.warn(e.getMessage());
                }

                // Open home from the launch activity
                app.launchActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the launch activity may be
                        // released between the post and the run.
                        if (app.launchActivity != null) {
                            app.launchActivity.launchHome(userIdentifierChanged, isAuthenticated);
                        }
                    }
                });

                // Fire matches retrieval
                if (app.getMatchManager() != null) {
                    // Matches are synced and pending push token uploads retried after each
                    // successful handshake, whenever those managers exist.
                    app.getMatchManager().syncMatches();
                }

                if (app.getPushTokenManager() != null) {
                    app.getPushTokenManager().retryPendingUpload();
                }

                // Start checking for idle mode
                if (!idleCheckRunning) {
                    // First run is 4000 ms later, then every 4000 ms. The loop stops rescheduling
                    // when the socket is no longer connected, or after an idle disconnect.
                    idleCheckRunning = true;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isConnected()) {
                                // Idle means no activity stamp for more than 120 seconds. For
                                // example, a last stamp at t=1000 is idle from t=1121 on.
                                if (lastActivityTime < CommonUtils.currentTimeSeconds() - 120) {
                                    // Check for idleness
                                    ChatSessionManager.SessionState state = app.getChatSession() != null ? app.getChatSession().getState() : ChatSessionManager.SessionState.IDLE;
                                    // A current activity or any non-IDLE chat state counts as
                                    // visible use. A missing chat session is treated as IDLE.
                                    boolean hasVisibleActivity = app.getCurrentActivity() != null || state != ChatSessionManager.SessionState.IDLE;
                                    if (!hasVisibleActivity) {
                                        AppLog.info("Disconnecting due to inactivity...");
                                        // Returning here skips both the heartbeat and the
                                        // reschedule, which ends the loop. idleCheckRunning stays
                                        // true until connectListener clears it.
                                        disconnect(false);
                                        return;
                                    } else {
                                        updateLastActivity();
                                    }
                                }
                                // When idle but still visible, the stamp is refreshed so the next
                                // check waits another 120 seconds.
                                sendHeartbeat();
                                mainHandler.postDelayed(this, 4000);
                            }
                        }
                    }, 4000);
                }
            } else {
                // If the start activity is no longer in memory, kill the connection
                disconnect(false);
            }
        }

    };

    /**
     * Any server heartbeat clears the missed count, whatever its payload. onlineSessions is
     * updated only when statistics are present, and reads 0 if that key is missing.
     */
    private Emitter.Listener heartbeatListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onHeartbeat is called");
            heartbeatsMissed = 0;

            // Update the online session count
            JSONObject data = (JSONObject) args[0];
            JSONObject statistics = data.optJSONObject("statistics");
            if (statistics != null) {
                onlineSessions = statistics.optInt("onlineSessions");
            }
        }
    };

    /**
     * Avatars are updated only when the array and the avatar manager both exist. A missing
     * sessionsCount is passed as 0.
     */
    private Emitter.Listener discoverStatisticsListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onDiscoverStatistics is called");
            JSONObject data = (JSONObject) args[0];
            JSONArray avatars = data.optJSONArray("avatars");
            if (avatars != null && app.getAvatarManager() != null) {
                app.getAvatarManager().parseAvatars(data.optInt("sessionsCount"), avatars);
            }
        }
    };

    /**
     * Shared by connect_error, connect_timeout and error events, and by disconnect(true). It calls
     * the socket's disconnect method, stops any chat quietly, returns to the launch activity and clears
     * ready.
     */
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            // Called with no arguments from disconnect, so the args length check keeps the cast
            // from running on an empty array.
            if (args.length > 0 && args[0] instanceof Exception) {
                AppLog.debug((Exception) args[0], "Connection error occured");
            } else {
                AppLog.info("Unknown connection error occured");
            }
            socket.disconnect();
            if (app.getChatSession() != null) {
                app.getChatSession().stopQuietly();
            }
            openLaunchActivity();
            // The previous ready value is captured before clearing, so the launch activity can
            // tell a dropped session (true) from a failed first connect (false).
            boolean wasReady = ready;
            ready = false;

            // Try reconnect
            if (state == ConnectionState.CONNECTING) {
                // Retries only when the failure hit during CONNECTING. Each retry calls connect,
                // which sets CONNECTING again, so repeated failures retry every 5000 ms until a
                // connection succeeds or the state is changed elsewhere.
                state = ConnectionState.RECONNECTING;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the retry when disconnect or a successful connect has changed the
                        // state in the meantime.
                        if (state == ConnectionState.RECONNECTING && !isConnected()) {
                            AppLog.info("Attempting reconnection...");
                            connect();
                        }
                    }
                }, 5000);

                // Display UI update
                if (app.launchActivity != null) {
                    // The error is shown only when a retry was scheduled, not for errors on an
                    // established or deliberately closed connection.
                    app.launchActivity.showConnectionError(wasReady);
                }
            }
        }
    };

    /**
     * Runs when the socket connects. It marks CONNECTED, clears the idle loop flag so the coming
     * handshake can start a new loop, and sends the handshake.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.info("Connected");
            state = ConnectionState.CONNECTED;
            idleCheckRunning = false;
            JSONObject m = new JSONObject();

            Context context = app.getApplicationContext();

            // Load userIdentifier from shared preferences
            userIdentifier = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("userIdentifier", "");
            // The stored identifier is read fresh on every connect. It is "" on first use, and is
            // later compared against the server's value in handshakeListener.
            if (userIdentifier.isEmpty()) {
                AppLog.info("No userIdentifier available to load");
            } else {
                AppLog.info("Loaded userIdentifier");
            }

            // sessionIdentifier here is from the previous handshake, or null or "" on a first
            // connect. This lets the server recognise a returning session.
            try {
                m.put("sessionIdentifier", sessionIdentifier);
                m.put("userIdentifier", userIdentifier);
                m.put("platform", "app-android");
                m.put("platformVersionName", "1.4.4");
                m.put("platformVersionCode", 60);
                m.put("platformAPI", Build.VERSION.SDK_INT);
                m.put("platformDetails", "Android " + Build.VERSION.RELEASE + " " + "(API " + Build.VERSION.SDK_INT + ") " + Build.VERSION.CODENAME + " " + Build.VERSION.INCREMENTAL);
                m.put("platformLocale", Locale.getDefault().toString());
                m.put("streamVersion", 2);
                m.put("locale", context.getResources().getString(R.string.locale));
                m.put("version", "production");
                m.put("serviceIdentifier", "chatahoy_app_android");
            } catch (JSONException e) {
                AppLog.log(e);
                return;
            }

            // The handshake goes through emit, which requires isConnected. A socket that drops
            // right after connecting will not send it.
            emit("handshake", m);
        }
    };

    /**
     * Reply to a search. Only an error code of 1 is acted on, and it shows the ban dialog. Any
     * other code just logs that the search is queued.
     */
    private Emitter.Listener queuedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            int errorCode;
            final JSONObject json = (JSONObject) args[0];
            try {
                // getInt throws when "error" is absent or not numeric. That falls back to 1, so a
                // reply without an error code is treated as no access.
                errorCode = json.getInt("error");
            } catch (JSONException e) {
                errorCode = 1;
                AppLog.info("onQueued error: " + e.toString());
            }

            // Stamped before the branch, so both the no-access path and the queued path reset the
            // idle timer.
            updateLastActivity();
            if (errorCode == 1) {
                // Check for bans
                AppLog.log("No access to search");
                // The activity is read on the main thread, so a screen change under way (such as
                // the search screen brought back before its onResume) has finished first.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = app.getActiveActivity();
                        // With no activity to host the dialog, the connection is closed instead.
                        if (activity == null) {
                            disconnect(false);
                            return;
                        }

                        // Parse ban data
                        String banReason = "Unknown";
                        // Defaults stand in when the ban object is missing. expirationTime 0 then
                        // means the expiry shows the "never" string.
                        long expirationTime = 0;
                        String identifier = "N/A";
                        try {
                            JSONObject ban = json.getJSONObject("ban");
                            banReason = ban.optString("reason", "Unknown");
                            expirationTime = ban.optLong("expirationTime", 0);
                            identifier = ban.optString("identifier", "N/A");
                        } catch (JSONException e) {
                            AppLog.error(String.format("Failed to parse ban: %s", e.getMessage()));
                        }

                        Resources res = activity.getResources();

                        String banDate;
                        if (expirationTime > 0) {
                            // expirationTime is read as seconds from now. For example, 3600 gives
                            // a date one hour after the current time, formatted in the device's
                            // locale.
                            long expiry = System.currentTimeMillis() / 1000 + expirationTime;
                            Date expiryDate = new Date(expiry * 1000);
                            banDate = DateFormat.getDateTimeInstance().format(expiryDate);
                        } else {
                            banDate = res.getString(R.string.error_banned_expiry_never);
                        }

                        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

                        dialog.setMessage(String.format(
                                res.getString(R.string.error_banned),
                                banDate, banReason, identifier
                        ));
                        // Cancelling, pressing the back button or choosing the guidelines button
                        // all stop the chat session quietly. The guidelines button also opens the
                        // disclaimer when the home activity exists.
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                app.getChatSession().stopQuietly();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.goback), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                                app.getChatSession().stopQuietly();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.action_community_guidelines), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                                app.getChatSession().stopQuietly();
                                if (app.homeActivity != null) {
                                    app.homeActivity.viewDisclaimer(null);
                                }
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                AppLog.debug("Queued for a chat");
            }
        }
    };

    /**
     * Ignored entirely when the match manager is missing.
     */
    private Emitter.Listener matchesListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onMatches");

            if (app.getMatchManager() == null) {
                AppLog.error("Received matches without having matches initialized");
                return;
            }

            JSONObject data = (JSONObject) args[0];

            // Clear all matches if instructed by server
            if (data.optBoolean("clear", false)) {
                // Clearing runs before the update, so a payload with clear and matches replaces
                // the local list rather than merging into it.
                app.getMatchManager().clearMatches();
                AppLog.debug("Cleared matches (source: network)");
            }

            JSONArray matches = data.optJSONArray("matches");
            if (matches != null) {
                app.getMatchManager().updateMatchesFromJson(matches);
            }
        }
    };

    /**
     * Shows a server alert on the active activity's UI thread. It is dropped when no activity is
     * active.
     */
    private Emitter.Listener alertListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.debug("onAlert");
            final JSONObject data = (JSONObject) args[0];
            final Activity activity = app.getActiveActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // displayType 0 shows a toast and 1 shows a dialog. Other values show
                        // nothing.
                        int display = data.optInt("displayType", 0);
                        int messageCode = data.optInt("messageCode", 0);
                        String text = data.optString("messageText");

                        // Parse specific message codes
                        boolean isReportWarning = false;
                        // messageCode 0 uses the server's own text. Code 1 uses the report warning
                        // and adds the guidelines button. Any other code falls back to the
                        // unknown-alert string.
                        int resId = R.string.alert_unknown;
                        if (messageCode == 1) {
                            isReportWarning = true;
                            resId = R.string.alert_report_warning;
                        }

                        if (display == 0) {
                            // Show toast
                            if (messageCode == 0) {
                                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
                            }
                        } else if (display == 1) {
                            // Show unmoderated dialog
                            Resources res = activity.getResources();

                            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            // Code 1 gets the unmoderated title. Every other code uses the about
                            // title.
                            dialog.setTitle(isReportWarning ? R.string.dialog_unmoderated_title : R.string.action_about);

                            if (messageCode == 0) {
                                dialog.setMessage(text);
                            } else {
                                dialog.setMessage(activity.getResources().getString(resId));
                            }

                            // Not cancelable, so the dialog closes only through its buttons.
                            dialog.setCancelable(false);
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.gocontinue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // The guidelines button is added only for code 1. It casts the active
                            // activity to BaseActivity when it opens the disclaimer.
                            if (isReportWarning) {
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.action_community_guidelines), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialog.dismiss();
                                        if (app.getActiveActivity() != null) {
                                            ((BaseActivity) app.getActiveActivity()).viewDisclaimer();
                                        }
                                    }
                                });
                            }
                            dialog.show();
                        }
                    }
                });
            }
        }
    };
}
