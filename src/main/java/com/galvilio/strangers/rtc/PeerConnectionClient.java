package com.galvilio.strangers.rtc;

import android.content.Context;

import logging.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One peer connection of a video chat: the factory, the local camera and microphone stream, the
 * local and remote renderers, and the offer/answer and ICE exchange. Its events go to the
 * PeerConnectionEvents given to init (VideoCallController), which relays them through the chat
 * socket. Every call is made on the main thread, and the events come back on the thread of the
 * call that caused them.
 */
public class PeerConnectionClient {
    private static final String MEDIA_STREAM_ID = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private MediaConstraints sdpMediaConstraints;
    private VideoSink remoteRender;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private MediaStream mediaStream;
    private RtpSender localVideoSender;
    // Remote candidates that arrive before both descriptions are set wait here; null once drained.
    private List<IceCandidate> queuedRemoteCandidates;
    private boolean isInitiator;
    private boolean videoCapturerStopped;
    private boolean isError;

    /**
     * The settings of a call. Only the video ones are applied by this client; the loopback,
     * tracing, codec and audio processing settings are taken as given.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        /** In kbps; 0 leaves the bitrate uncapped. */
        public final int videoMaxBitrate;
        public final boolean videoCodecHwAcceleration;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                String videoCodec, boolean videoCodecHwAcceleration,
                boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC,
                boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean enableLevelControl) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        }
    }

    /**
     * What the peer connection reports to its owner.
     */
    public interface PeerConnectionEvents {
        /** A local offer or answer is set and should be sent to the other peer. */
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        /** Reported once; the client does nothing more after it. */
        void onPeerConnectionError(String description);
    }

    public static PeerConnectionClient create() {
        return new PeerConnectionClient();
    }

    /**
     * Creates the factory that createPeerConnection uses.
     */
    public void init(Context context, PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        isError = false;
        PeerConnectionFactory.initializeAndroidGlobals(context, peerConnectionParameters.videoCodecHwAcceleration);
        factory = new PeerConnectionFactory();
        AppLog.debug("Peer connection factory created.");
    }

    /**
     * Creates the peer connection with the config's ICE servers and sends the microphone and, for a video call with a camera, the capturer's video,
     * shown on localRender. The other peer's video is shown on remoteRender once its stream
     * arrives.
     */
    public void createPeerConnection(EglBase.Context renderEGLContext, VideoSink localRender, VideoSink remoteRender,
            VideoCapturer videoCapturer, IceConfig iceConfig) {
        this.remoteRender = remoteRender;
        this.videoCapturer = videoCapturer;
        queuedRemoteCandidates = new ArrayList<IceCandidate>();

        if (peerConnectionParameters.videoCodecHwAcceleration) {
            factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
        }

        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                Boolean.toString(peerConnectionParameters.videoCallEnabled)));

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceConfig.iceServers);
        peerConnection = factory.createPeerConnection(rtcConfig, new MediaConstraints(), pcObserver);
        AppLog.debug("Peer connection created.");

        mediaStream = factory.createLocalMediaStream(MEDIA_STREAM_ID);
        if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
            videoSource = factory.createVideoSource(videoCapturer);
            videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                    peerConnectionParameters.videoFps);
            videoCapturerStopped = false;
            VideoTrack localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            localVideoTrack.addSink(localRender);
            mediaStream.addTrack(localVideoTrack);
        }
        audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        mediaStream.addTrack(localAudioTrack);
        peerConnection.addStream(mediaStream);

        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null && sender.track().kind().equals("video")) {
                localVideoSender = sender;
            }
        }
    }

    public void createOffer() {
        if (peerConnection != null && !isError) {
            AppLog.debug("PC Create OFFER");
            isInitiator = true;
            peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
        }
    }

    public void createAnswer() {
        if (peerConnection != null && !isError) {
            AppLog.debug("PC create ANSWER");
            peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
        }
    }

    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection == null || isError) {
            return;
        }
        AppLog.debug("Set remote SDP.");
        peerConnection.setRemoteDescription(sdpObserver, sdp);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnection != null && !isError) {
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else {
                peerConnection.addIceCandidate(candidate);
            }
        }
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        if (peerConnection == null || isError) {
            return;
        }
        // Drain the queued remote candidates so that the removal applies to them as well.
        drainCandidates();
        peerConnection.removeIceCandidates(candidates);
    }

    /**
     * Caps the bitrate of the local video; maxBitrateKbps 0 removes the cap.
     */
    public void setVideoMaxBitrate(int maxBitrateKbps) {
        if (peerConnection == null || localVideoSender == null || isError) {
            return;
        }
        AppLog.debug("Requested max video bitrate: " + maxBitrateKbps);
        RtpParameters parameters = localVideoSender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = maxBitrateKbps > 0 ? maxBitrateKbps * 1000 : null;
        }
        if (!localVideoSender.setParameters(parameters)) {
            AppLog.error("RtpSender.setParameters failed.");
        }
    }

    /**
     * Turns to the device's other camera; nothing happens without a camera capturer.
     */
    public void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            if (!peerConnectionParameters.videoCallEnabled || isError) {
                return;
            }
            AppLog.debug("Switch camera");
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        } else {
            AppLog.debug("Will not switch camera, video capturer is not a camera");
        }
    }

    /** Stops capturing the local video (the call stays up). */
    public void stopVideoSource() {
        if (videoCapturer != null && !videoCapturerStopped) {
            AppLog.debug("Stop video source.");
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                AppLog.logException(e);
            }
            videoCapturerStopped = true;
        }
    }

    /** Captures the local video again after stopVideoSource. */
    public void startVideoSource() {
        if (videoCapturer != null && videoCapturerStopped) {
            AppLog.debug("Restart video source.");
            videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                    peerConnectionParameters.videoFps);
            videoCapturerStopped = false;
        }
    }

    /** The peer connection is up and has not failed. */
    public boolean isActive() {
        return peerConnection != null && !isError;
    }

    public boolean isInactive() {
        return !isActive();
    }

    /** The local stream is made and sent. */
    public boolean hasLocalStream() {
        return mediaStream != null;
    }

    /** No local stream, or its video is stopped. */
    public boolean isStreamStopped() {
        return mediaStream == null || videoCapturerStopped;
    }

    /**
     * Closes the peer connection and frees the camera, sources and factory; the renderers stay
     * with their owner.
     */
    public void close() {
        AppLog.debug("Closing peer connection.");
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            stopVideoSource();
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        mediaStream = null;
        localVideoSender = null;
        remoteRender = null;
        AppLog.debug("Closing peer connection done.");
        events.onPeerConnectionClosed();
    }

    private void reportError(final String errorMessage) {
        AppLog.error("Peerconnection error: " + errorMessage);
        if (!isError) {
            isError = true;
            events.onPeerConnectionError(errorMessage);
        }
    }

    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            AppLog.debug("Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    // Peer connection events.
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            AppLog.debug("IceConnectionState: " + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                reportError("ICE connection failed.");
            }
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            if (peerConnection == null || isError) {
                return;
            }
            if (stream.videoTracks.size() == 1) {
                stream.videoTracks.get(0).addSink(remoteRender);
            }
        }
    }

    // Creates and sets the local description, and sends it once it is set: the initiator's offer
    // at once, the receiver's answer after the remote offer.
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            if (peerConnection != null && !isError) {
                AppLog.debug("Set local SDP from " + sdp.type);
                peerConnection.setLocalDescription(sdpObserver, sdp);
            }
        }

        @Override
        public void onSetSuccess() {
            if (peerConnection == null || isError) {
                return;
            }
            if (isInitiator) {
                // For offering peer connection we first create offer and set
                // local SDP, then after receiving answer set remote SDP.
                if (peerConnection.getRemoteDescription() == null) {
                    AppLog.debug("Local SDP set successfully");
                    events.onLocalDescription(peerConnection.getLocalDescription());
                } else {
                    AppLog.debug("Remote SDP set successfully");
                    drainCandidates();
                }
            } else {
                // For answering peer connection we set remote SDP and then
                // create answer and set local SDP.
                if (peerConnection.getLocalDescription() != null) {
                    AppLog.debug("Local SDP set successfully");
                    events.onLocalDescription(peerConnection.getLocalDescription());
                    drainCandidates();
                } else {
                    AppLog.debug("Remote SDP set successfully");
                }
            }
        }

        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
