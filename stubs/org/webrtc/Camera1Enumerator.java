package org.webrtc;

/**
 * Stand-in for WebRTC's Camera1Enumerator (WebRTC is a native camera, codec and renderer engine):
 * names one back and one front camera.
 */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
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
