package org.webrtc;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for WebRTC's Camera2Enumerator (WebRTC is a native camera, codec and renderer engine):
 * names the same back and front camera as the Camera1 stand-in; supported from Android 5.0
 * (camera2's first release).
 */
public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
