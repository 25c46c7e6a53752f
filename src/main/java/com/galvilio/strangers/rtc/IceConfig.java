package com.galvilio.strangers.rtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Holds the ICE servers for a peer connection together with whether only relayed candidates may be
 * used.
 */
class IceConfig {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean relayOnly;

    public IceConfig(List<PeerConnection.IceServer> iceServers, boolean relayOnly) {
        this.iceServers = iceServers;
        this.relayOnly = relayOnly;
    }
}
