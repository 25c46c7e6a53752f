package org.webrtc;

/**
 * Stand-in for WebRTC's VideoFrame (WebRTC is a native camera, codec and renderer engine): a frame
 * carries only its size here, no pixels.
 */
public class VideoFrame {
    private final int width;
    private final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
