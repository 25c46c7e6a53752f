package org.webrtc;

/**
 * Stand-in for WebRTC's VideoSink (WebRTC is a native camera, codec and renderer engine): whatever
 * a video track hands its frames to, such as a renderer.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
