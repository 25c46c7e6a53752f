package org.webrtc;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for WebRTC's Camera2Enumerator (WebRTC is a native camera, codec and renderer engine):
 * names one back and one front camera; supported from Android 5.0 (camera2's first release).
 */
public class Camera2Enumerator implements CameraEnumerator {

    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public String[] getDeviceNames() {
        return StandInCamera.deviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return StandInCamera.isFront(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new StandInCamera(deviceName);
    }
}
