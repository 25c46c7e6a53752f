/*
 * Drives one peer-to-peer video call over WebRTC for a chat session. reset builds the renderers,
 * audio manager, peer connection and camera capturer on the main thread. If this side is the
 * initiator, reset then schedules the offer. Offers, answers and ICE candidates go out through the
 * app's chat socket as small JSON objects. onEvent parses incoming ones and passes them to the
 * peer connection. ICE and renderer callbacks move the session on: the first remote frame starts
 * the chat, and a disconnect or error stops it. release tears down what reset built. requestShot
 * takes one remote frame, encodes it and hands it to a report task.
 */
package com.galvilio.strangers.rtc;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.BaseChatActivity;
import com.galvilio.strangers.activities.VideoChatActivity;
import com.galvilio.strangers.managers.ChatSessionManager;
import com.galvilio.strangers.managers.ChatSocket;
import com.galvilio.strangers.ui.ChatEventHandler;
import logging.core.AppLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

public class VideoCallController extends ChatEventHandler
        implements PeerConnectionClient.PeerConnectionEvents, EglRenderer.FrameListener, RendererCommon.RendererEvents {

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private AudioManager audioManager;
    /**
     * new Handler() binds to the looper of the thread that builds this controller, so that thread
     * must have one. The delayed offer in reset runs on that looper.
     */
    private Handler handler = new Handler();
    private PeerConnectionClient peerConnectionClient;
    private EglBase eglBase;
    private List<PeerConnection.IceServer> iceServers;
    private IceConfig iceConfig;
    private PeerConnectionClient.PeerConnectionParameters peerParams;
    private ChatSocket signalingClient;
    public String remoteUserId;
    /**
     * A Boolean, so it stays null until the first reset sets it to false. onIceConnected and
     * onIceDisconnected then flip it.
     */
    private Boolean iceConnected;
    /**
     * Read when reset builds IceConfig and when onEvent decides whether an offer or an answer may
     * be accepted. It must be set before reset.
     */
    public boolean initiator;
    public ChatSessionManager.ConnectionType connectionType = ChatSessionManager.ConnectionType.GINGERBOX;
    private Toast toast;
    private VideoChatActivity.ReportTask shotCallback;
    /**
     * cameraSwitched outlives a reset, so a camera swap the user made carries over to the next
     * peer connection.
     */
    private boolean started = false, destroyed = false, cameraSwitched;
    public App app = null;

    public VideoCallController(App app) {
        AppLog.info("Initializing");
        this.app = app;
        // The socket is taken once here. All outgoing signalling in this class goes through this
        // one reference.
        this.signalingClient = app.getChatSocket();
        // The connection type is what the call controls read (ChatEventHandler.state).
        this.state = connectionType;
    }

    /**
     * JSONObject.put throws a checked exception. This helper turns it into a RuntimeException so
     * the builders below need no try block.
     */
    private static void putJsonValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same keys, label, id and candidate, that onIceCandidate sends and
     * jsonToIceCandidate reads.
     */
    private static JSONObject iceCandidateToJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        putJsonValue(json, "label", candidate.sdpMLineIndex);
        putJsonValue(json, "id", candidate.sdpMid);
        putJsonValue(json, "candidate", candidate.sdp);
        return json;
    }

    private static IceCandidate jsonToIceCandidate(JSONObject json) throws JSONException {
        // Throws JSONException if any of the three keys is missing or has the wrong type. onEvent
        // catches it and logs it.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    private void startAudioManager() {
        audioManager = AudioManager.create(app.getApplicationContext());
        AppLog.debug("Starting the audio manager...");
        // Device changes are only logged. The selection itself stays with AudioManager.
        audioManager.start(new AudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AudioManager.AudioDevice selectedAudioDevice, Set<AudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
            }
        });
    }

    private void onAudioManagerDevicesChanged(
            final AudioManager.AudioDevice device, final Set<AudioManager.AudioDevice> availableDevices) {
        AppLog.debug("onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    @Override
    public void reset() {
        // The parent class resets first. All of the setup below is posted to the main thread, so
        // when reset returns the peer connection does not exist yet.
        super.reset();

        AppLog.info("onConnect");
        this.iceConnected = false;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                localRenderer = new SurfaceViewRenderer(app.getApplicationContext());
                remoteRenderer = new SurfaceViewRenderer(app.getApplicationContext());

                // Built from whatever iceServers holds now, so parseIceServers should run before
                // reset. If it has not run, the list is still null.
                iceConfig = new IceConfig(iceServers, initiator);

                // Create video peerParams for PeerConnectionClient.
                peerParams = new PeerConnectionClient.PeerConnectionParameters(true, false, false, 640,
                        480, 15, 900,
                        "VP8", true,
                        false, 32, "OPUS",
                        false, false, false, false,
                        false, false, false);

                // Started anew on each reset. release stops it and clears the reference.
                startAudioManager();

                // The EGL context must exist before either renderer is initialised, because both
                // share its context. The peer connection below shares it too.
                eglBase = EglBase.create();

                localRenderer.init(eglBase.getEglBaseContext(), null);
                // Only the remote renderer gets this controller as its event listener.
                // onFirstFrameRendered therefore reports the first frame from the other side,
                // never the local preview.
                remoteRenderer.init(eglBase.getEglBaseContext(), VideoCallController.this);


                // Draws the local preview surface above the remote one, so it can sit as an
                // overlay on the remote video.
                localRenderer.setZOrderMediaOverlay(true);
                localRenderer.setEnableHardwareScaler(true);
                remoteRenderer.setEnableHardwareScaler(true);


                peerConnectionClient = PeerConnectionClient.create();
                peerConnectionClient.init(app.getApplicationContext(), peerParams, VideoCallController.this);

                // May be null when no camera can be opened. It is passed on as is.
                VideoCapturer videoCapturer = createVideoCapturer();
                peerConnectionClient.createPeerConnection(eglBase.getEglBaseContext(), localRenderer,
                        remoteRenderer, videoCapturer, iceConfig);

                // A new capturer starts from the front camera again, so an earlier user swap is
                // replayed here to keep the same side active.
                if (cameraSwitched) {
                    if (peerConnectionClient != null) {
                        peerConnectionClient.switchCamera();
                    }
                }

                // For the initiator, the offer is created after 750 ms. The session is stopped if the
                // connection is gone or the session has left CONNECT by then.
                if (iceConfig.initiator) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnectionClient == null || app.getChatSession().getState() != ChatSessionManager.SessionState.CONNECT) {
                                app.getChatSession().stop();
                            } else
                                peerConnectionClient.createOffer();
                        }
                    }, 750);
                }
            }
        });
    }

    /**
     * Logs the message and then shows it on the main thread. Cancelling the earlier toast makes a
     * burst of errors replace each other instead of queueing.
     */
    private void showToast(String message) {
        AppLog.debug(message);

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) toast.cancel();
                toast = Toast.makeText(app.getActiveActivity(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }

    /**
     * The fallback list: two STUN entries and two TURN entries with fixed credentials.
     * parseIceServers falls back to it whenever the reply is absent, reports an error or cannot be
     * parsed.
     */
    private List<PeerConnection.IceServer> defaultIceServers() {
        final List<PeerConnection.IceServer> servers = new ArrayList<PeerConnection.IceServer>();
        servers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        servers.add(new PeerConnection.IceServer("stun:stun.services.mozilla.com"));
        servers.add(new PeerConnection.IceServer("turn:turn.bistri.com:80", "TURN_USERNAME", "TURN_PASSWORD"));
        servers.add(new PeerConnection.IceServer("turn:turn.anyfirewall.com:443?transport=tcp", "TURN_USERNAME", "TURN_PASSWORD"));
        return servers;
    }

    /**
     * Expects a reply shaped like {"d": {"iceServers": [{"url": ..., "username": ...,
     * "credential": ...}, {"url": ...}]}}. An entry with a username becomes an authenticated
     * server, and any other entry becomes a URL-only one.
     */
    public void parseIceServers(JSONObject json) {
        try {
            iceServers = new ArrayList<>();

            // isNull is true for a missing key as well as an explicit null. So only a reply with
            // no "e" value, or a null one, is parsed. A non-null "e" selects the defaults.
            if (json == null || !json.isNull("e")) {
                iceServers = defaultIceServers();
                AppLog.info("Using default ICE servers");
            } else {
                JSONObject data = json.getJSONObject("d");
                JSONArray servers = data.getJSONArray("iceServers");
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    PeerConnection.IceServer ice;
                    // An entry that has username must also have credential. If credential is
                    // missing, getString throws, and the catch below replaces the whole list with
                    // the defaults, dropping servers already parsed.
                    if (server.has("username")) {
                        ice = new PeerConnection.IceServer(server.getString("url"), server.getString("username"), server.getString("credential"));
                    } else {
                        ice = new PeerConnection.IceServer(server.getString("url"));
                    }
                    iceServers.add(ice);
                    // Only the URL is logged; the server description carries the credentials.
                    AppLog.info("Added ICE server: " + server.getString("url"));
                }
            }
        } catch (JSONException e) {
            iceServers = defaultIceServers();
            AppLog.info("Using default ICE servers");
        }
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(app.getApplicationContext());
    }

    /**
     * Makes two passes over the same device list: the first tries front-facing cameras only, and
     * the second tries the rest. For each camera the first one whose capturer can be created wins.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        AppLog.debug("Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                AppLog.debug("Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        AppLog.debug("Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                AppLog.debug("Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Reached when there are no devices or every createCapturer call returned null.
        return null;
    }

    /**
     * Uses the Camera2 enumerator when the device supports it and the Camera1 enumerator
     * otherwise. A null result is logged and passed back to reset.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (isCamera2Supported()) {
            AppLog.debug("Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(app.getApplicationContext()));
        } else {
            AppLog.debug("Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
        }
        if (videoCapturer == null) {
            AppLog.error("Failed to open camera in createVideoCapturer");
            return null;
        }
        return videoCapturer;
    }

    // Listeners
    @Override
    public void onEvent(String senderId, JSONObject data) {
        super.onEvent(senderId, data);
        // The sender's public identifier (chatRTC's session) is the target of replies
        remoteUserId = senderId;

        AppLog.info("onRTCData");

        try {

            // optString returns an empty string when type is absent, so such a message falls
            // through to the unknown-data branch instead of throwing.
            String type = data.optString("type");
            if (type.equals("candidate")) {
                addRemoteIceCandidate(jsonToIceCandidate(data));
            } else if (type.equals("remove-candidates")) {
                JSONArray candidateArray = data.getJSONArray("candidates");
                IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
                for (int i = 0; i < candidateArray.length(); ++i) {
                    candidates[i] = jsonToIceCandidate(candidateArray.getJSONObject(i));
                }
                removeRemoteIceCandidates(candidates);
            } else if (type.equals("answer")) {
                // Only the initiator accepts an answer, since only it sent an offer. The peer that
                // does not initiate accepts only offers, below, and answers them in
                // setRemoteDescription.
                if (initiator) {
                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), data.getString("sdp"));
                    setRemoteDescription(sdp);
                } else {
                    AppLog.error("Received answer for call initiator");
                }
            } else if (type.equals("offer")) {
                if (!initiator) {
                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), data.getString("sdp"));
                    setRemoteDescription(sdp);
                } else {
                    AppLog.error("Received offer for call receiver");
                }
            } else {
                AppLog.error("Unknown data in onRTCData");
            }

        } catch (JSONException ex) {
            AppLog.error("JSONException in onRTCData: " + ex.toString());
        }

    }

    @Override
    public void startVideo(final BaseChatActivity activity) {
        // Each part is null-checked because startVideo can arrive before reset's posted setup has
        // run or after release.
        super.startVideo(activity);

        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }

        if (remoteRenderer != null)
            remoteRenderer.disableFpsReduction();

    }

    @Override
    public void release(final BaseChatActivity activity) {
        // This clears the default uncaught-exception handler for the whole process, not only for
        // this call.
        Thread.setDefaultUncaughtExceptionHandler(null);

        // Each resource is nulled after release. A second release then does nothing, and the null
        // checks elsewhere treat the call as gone.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }


        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }

        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }

        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // The parent class is released last, after every resource this class created.
        super.release(activity);
    }


    @Override
    public void stopVideo(final BaseChatActivity activity) {
        super.stopVideo(activity);

        // Stops capture and pauses remote drawing. The connection stays up, so startVideo can
        // resume it.
        if (peerConnectionClient != null)
            peerConnectionClient.stopVideoSource();

        if (remoteRenderer != null)
            remoteRenderer.pauseVideo();

    }

    @Override
    public void attachViews(final BaseChatActivity activity) {
        // The activity must be a VideoChatActivity, or the casts throw. The renderers attached are
        // those from the latest reset and are null before it.
        super.attachViews(activity);
        ((VideoChatActivity) activity).attachSubscriberView(remoteRenderer);
        ((VideoChatActivity) activity).attachPublisherView(localRenderer);
    }

    /**
     * Called with each local description the peer connection creates. It is sent to remoteUserId,
     * which is public and may also be set outside this class, not only by onEvent.
     */
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        AppLog.info("onLocalDescription: Sending " + sdp.type);

        JSONObject json = new JSONObject();


        try {
            json.put("sdp", sdp.description);
            // The type sent depends on initiator, not on sdp.type. The initiator creates offers,
            // so its descriptions are labelled offer.
            json.put("type", (iceConfig.initiator ? "offer" : "answer"));
        } catch (JSONException e) {
        }

        signalingClient.sendRtcData(remoteUserId, json);

        // The bitrate cap is applied after the description goes out, and only when the configured
        // maximum is positive.
        if (peerParams.videoMaxBitrate > 0) {
            AppLog.debug("Set video maximum bitrate: " + peerParams.videoMaxBitrate);
            peerConnectionClient.setVideoMaxBitrate(peerParams.videoMaxBitrate);
        }

    }

    /**
     * Sends each local candidate with the same fields jsonToIceCandidate reads on the other side,
     * plus type=candidate so onEvent picks the right branch.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {

        JSONObject json = new JSONObject();

        putJsonValue(json, "type", "candidate");
        putJsonValue(json, "label", candidate.sdpMLineIndex);
        putJsonValue(json, "id", candidate.sdpMid);
        putJsonValue(json, "candidate", candidate.sdp);

        signalingClient.sendRtcData(remoteUserId, json);

    }

    /**
     * Sends all removed candidates in one message. With two candidates the payload is
     * {"type":"remove-candidates","candidates":[{...},{...}]}, and onEvent rebuilds an array of
     * the same length.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        JSONObject json = new JSONObject();

        putJsonValue(json, "type", "remove-candidates");
        JSONArray jsonArray = new JSONArray();

        for (final IceCandidate candidate : candidates) {
            jsonArray.put(iceCandidateToJson(candidate));
        }
        putJsonValue(json, "candidates", jsonArray);

        signalingClient.sendRtcData(remoteUserId, json);

    }

    @Override
    public void onIceConnected() {
        AppLog.info("onIceConnected");
        this.iceConnected = true;
    }

    /**
     * Losing ICE ends the chat session through stopIfActive(true). No reconnection is tried.
     */
    @Override
    public void onIceDisconnected() {
        AppLog.info("onIceDisconnected");
        this.iceConnected = false;

        app.getChatSession().stopIfActive(true);

    }

    @Override
    public void onPeerConnectionClosed() {
    }

    /**
     * Any peer-connection error is shown to the user and stops the whole chat session.
     */
    @Override
    public void onPeerConnectionError(final String description) {
        showToast(description);
        app.getChatSession().stop();
    }

    /**
     * The peer that does not initiate answers every remote description it receives.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        if (peerConnectionClient == null) {
            AppLog.error("Received remote SDP for non-initialized peer connection.");
            return;
        }
        AppLog.info("onRemoteDescription: Received remote " + sdp.type);
        peerConnectionClient.setRemoteDescription(sdp);
        if (!iceConfig.initiator) {
            AppLog.info("onRemoteDescription: Creating ANSWER");
            peerConnectionClient.createAnswer();
        }
    }

    /**
     * Posted to the main thread, so a candidate that arrives after reset is queued behind reset's
     * posted setup. Whether the client exists is checked only when the runnable runs.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) {
                    peerConnectionClient.addRemoteIceCandidate(candidate);
                } else {
                    AppLog.error("Received ICE candidate for a non-initialized peer connection.");
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    AppLog.error("Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    /**
     * Each call creates a new main-looper Handler. Posts still run in the order they were made,
     * which the ordering after reset depends on.
     */
    private void runOnMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * The flag toggles only when a client exists, so it always matches what the live connection
     * has done. reset can then replay it.
     */
    public void switchCamera() {

        if (peerConnectionClient != null) {
            cameraSwitched = !cameraSwitched;
            peerConnectionClient.switchCamera();
        }

    }

    /**
     * isPeerActive and isPeerInactive are not simple opposites. With no client the first gives
     * false and the second gives true, but with a client both come from the client's own state.
     */
    public boolean isPeerActive() {
        return (peerConnectionClient != null && peerConnectionClient.isActive());
    }

    public boolean isPeerInactive() {
        return (peerConnectionClient == null || peerConnectionClient.isInactive());
    }

    public boolean hasLocalStream() {
        return (peerConnectionClient != null && peerConnectionClient.hasLocalStream());
    }

    public boolean isStreamStopped() {
        return (peerConnectionClient == null || peerConnectionClient.isStreamStopped());
    }

    /**
     * Fires once the remote renderer draws the other side's first frame. That moment starts the
     * chat session.
     */
    @Override
    public void onFirstFrameRendered() {
        app.getChatSession().startChat();
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    }

    /**
     * Without a remote renderer the task runs at once with no image. Otherwise the task is kept
     * until the next remote frame is delivered, at full scale.
     */
    public void requestShot(VideoChatActivity.ReportTask task) {
        AppLog.info("requestRemoteShot");
        if (remoteRenderer == null) {
            task.run();
            return;
        }
        shotCallback = task;
        remoteRenderer.addFrameListener(this, 1);
    }

    /**
     * The frame is compressed to JPEG at quality 50 and encoded with Base64.DEFAULT, which puts a
     * line break every 76 characters.
     */
    private void saveShot(Bitmap bitmap) {
        AppLog.info("saveShot");
        if (shotCallback == null) return;
        String screenshot = null;

        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            screenshot = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        }

        // A null bitmap leaves screenshot null. The task still runs so that the report goes ahead
        // without an image.
        shotCallback.screenshot = screenshot;
        shotCallback.run();
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        AppLog.info("onFrame");
        saveShot(bitmap);
    }

}
