package org.webrtc;

/**
 * Stand-in for WebRTC's CameraEnumerator (WebRTC is a native camera, codec and renderer engine):
 * names the device's cameras and opens a capturer on one.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
