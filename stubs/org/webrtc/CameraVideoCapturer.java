package org.webrtc;

/**
 * Stand-in for WebRTC's CameraVideoCapturer (WebRTC is a native camera, codec and renderer
 * engine): a capturer on a device camera that can switch to the device's other camera.
 */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Told of camera events; the stand-in's cameras have none to tell. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    /** The handler may be null. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
