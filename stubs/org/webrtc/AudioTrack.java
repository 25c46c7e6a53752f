package org.webrtc;

/**
 * Stand-in for WebRTC's AudioTrack (WebRTC is a native camera, codec and renderer engine): the
 * microphone's track; no sound passes through the stand-in.
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
        super("audio");
    }
}
