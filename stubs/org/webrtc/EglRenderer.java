package org.webrtc;

import android.graphics.Bitmap;

/**
 * Stand-in for WebRTC's EglRenderer (WebRTC is a native camera, codec and renderer engine): only
 * its FrameListener, which SurfaceViewRenderer.addFrameListener serves.
 */
public class EglRenderer {

    /** Gets one rendered frame as a bitmap, then is removed. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
