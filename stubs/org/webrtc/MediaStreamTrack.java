package org.webrtc;

/**
 * Stand-in for WebRTC's MediaStreamTrack (WebRTC is a native camera, codec and renderer engine):
 * an audio or video track, told apart by its kind.
 */
public abstract class MediaStreamTrack {
    private final String kind;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    /** "audio" or "video". */
    public String kind() {
        return kind;
    }
}
