package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for WebRTC's SurfaceViewRenderer (WebRTC is a native camera, codec and renderer engine):
 * a real SurfaceView that draws nothing. It reports the video size when it changes and the first
 * frame it renders to its RendererEvents, drops frames while paused, and hands each frame listener
 * one blank bitmap of the video size (times the listener's scale) as soon as it has video to show.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new LinkedHashMap<EglRenderer.FrameListener, Float>();
    private int frameWidth;
    private int frameHeight;
    private boolean firstFrameRendered;
    private boolean paused;
    private boolean released;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** The events may be null. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
    }

    /** Nothing to scale: the stand-in draws no pixels. */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void pauseVideo() {
        paused = true;
    }

    public void disableFpsReduction() {
        paused = false;
        serveFrameListeners();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
        serveFrameListeners();
    }

    public void release() {
        released = true;
        rendererEvents = null;
        frameListeners.clear();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released || paused) return;
        if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            if (rendererEvents != null) rendererEvents.onFrameResolutionChanged(frameWidth, frameHeight, 0);
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (rendererEvents != null) rendererEvents.onFirstFrameRendered();
        }
        serveFrameListeners();
    }

    private void serveFrameListeners() {
        if (released || paused || frameWidth == 0 || frameListeners.isEmpty()) return;
        Map<EglRenderer.FrameListener, Float> listeners = new LinkedHashMap<EglRenderer.FrameListener, Float>(frameListeners);
        frameListeners.clear();
        for (Map.Entry<EglRenderer.FrameListener, Float> entry : listeners.entrySet()) {
            entry.getKey().onFrame(Bitmap.createBitmap(Math.max(1, (int) (frameWidth * entry.getValue())),
                    Math.max(1, (int) (frameHeight * entry.getValue())), Bitmap.Config.ARGB_8888));
        }
    }
}
