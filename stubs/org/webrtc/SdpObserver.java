package org.webrtc;

/**
 * Stand-in for WebRTC's SdpObserver (WebRTC is a native camera, codec and renderer engine): told
 * when a description is created or set.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
