package org.webrtc;

/**
 * Stand-in for WebRTC's AudioSource (WebRTC is a native camera, codec and renderer engine): the
 * microphone; no sound is recorded by the stand-in.
 */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
