package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's RtpParameters (WebRTC is a native camera, codec and renderer engine): the
 * encodings of a sender, each with its bitrate cap.
 */
public class RtpParameters {

    public static class Encoding {
        /** Null: no cap. */
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<Encoding>();
}
