package org.webrtc;

/**
 * Stand-in for WebRTC's EglBase (WebRTC is a native camera, codec and renderer engine): the shared
 * GL context that renderers and codecs are given; the stand-in draws nothing with it.
 */
public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
