package org.webrtc;

/**
 * Stand-in for WebRTC's IceCandidate (WebRTC is a native camera, codec and renderer engine): one
 * candidate line with the media it belongs to.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
