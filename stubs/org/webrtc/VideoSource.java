package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's VideoSource (WebRTC is a native camera, codec and renderer engine): the
 * video that a camera, or the far end of a peer connection, sends. While it runs it holds the
 * current frame, which its tracks hand to their sinks; a sink added later gets it at once, as it
 * would get the next frame of a live video.
 */
public class VideoSource {
    private final List<VideoTrack> tracks = new ArrayList<VideoTrack>();
    private VideoFrame frame;

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    VideoFrame currentFrame() {
        return frame;
    }

    /** A frame starts (or resizes) the video; null stops it. */
    void setFrame(VideoFrame frame) {
        this.frame = frame;
        if (frame == null) return;
        for (VideoTrack track : new ArrayList<VideoTrack>(tracks)) {
            track.deliver(frame);
        }
    }

    public void dispose() {
        frame = null;
        tracks.clear();
    }
}
