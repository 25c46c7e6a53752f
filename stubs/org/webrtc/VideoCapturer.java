package org.webrtc;

/**
 * Stand-in for WebRTC's VideoCapturer (WebRTC is a native camera, codec and renderer engine): a
 * source of video frames that starts and stops at a given size.
 */
public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
