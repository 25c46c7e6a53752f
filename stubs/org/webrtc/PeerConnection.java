package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's PeerConnection (WebRTC is a native camera, codec and renderer engine). No
 * media or network traffic: createOffer and createAnswer answer with a session description at once;
 * setting the local description reports one local ICE candidate; setting the remote one brings
 * the far end's stream (onAddStream); once both are set, ICE reports connected and the far end's
 * video starts, so a renderer on its track gets its first frame (640x480, what the app captures).
 * Observers are called back on the caller's thread, before the call returns.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState {
        CONNECTED, DISCONNECTED, FAILED
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n";

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final VideoSource remoteVideo = new VideoSource();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteStreamAdded;
    private boolean connected;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, SDP));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, SDP));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        if (!remoteStreamAdded) {
            remoteStreamAdded = true;
            MediaStream stream = new MediaStream();
            stream.addTrack(new VideoTrack(remoteVideo));
            stream.addTrack(new AudioTrack());
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        remoteVideo.setFrame(new VideoFrame(640, 480));
    }

    /** False until the remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    public boolean addStream(MediaStream stream) {
        for (AudioTrack track : stream.audioTracks) senders.add(new RtpSender(track));
        for (VideoTrack track : stream.videoTracks) senders.add(new RtpSender(track));
        return true;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<RtpSender>(senders);
    }

    /** Closes the connection: the far end's video stops. */
    public void dispose() {
        remoteVideo.dispose();
        senders.clear();
    }
}
