package org.webrtc;

import java.util.Locale;

/**
 * Stand-in for WebRTC's SessionDescription (WebRTC is a native camera, codec and renderer engine):
 * an offer or answer with its SDP text.
 */
public class SessionDescription {

    public enum Type {
        OFFER, ANSWER;

        /** "offer" or "answer", as the signalling messages name them. */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
