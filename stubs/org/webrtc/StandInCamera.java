package org.webrtc;

/**
 * Part of the WebRTC stand-in (WebRTC is a native camera, codec and renderer engine): the device
 * has one back camera ("0") and one front camera ("1"); a capturer on either hands blank frames of
 * the size it captures at to the video source made from it, from startCapture until stopCapture.
 */
class StandInCamera implements CameraVideoCapturer {
    static final String BACK = "0";
    static final String FRONT = "1";

    private String deviceName;
    private VideoSource source;
    private VideoFrame frame;

    StandInCamera(String deviceName) {
        this.deviceName = deviceName;
    }

    static String[] deviceNames() {
        return new String[]{BACK, FRONT};
    }

    static boolean isFront(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** Called by PeerConnectionFactory.createVideoSource. */
    void attach(VideoSource source) {
        this.source = source;
        if (frame != null) source.setFrame(frame);
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        frame = new VideoFrame(width, height);
        if (source != null) source.setFrame(frame);
    }

    @Override
    public void stopCapture() {
        frame = null;
        if (source != null) source.setFrame(null);
    }

    @Override
    public void dispose() {
        source = null;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        deviceName = isFront(deviceName) ? BACK : FRONT;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(isFront(deviceName));
    }
}
