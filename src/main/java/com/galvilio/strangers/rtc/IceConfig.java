package com.galvilio.strangers.rtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Holds the ICE servers for a peer connection together with whether this side initiates the call.
 */
class IceConfig {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean initiator;

    public IceConfig(List<PeerConnection.IceServer> iceServers, boolean initiator) {
        this.iceServers = iceServers;
        this.initiator = initiator;
    }
}
