package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's VideoTrack (WebRTC is a native camera, codec and renderer engine): hands
 * its source's frames to the sinks added to it.
 */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new ArrayList<VideoSink>();

    VideoTrack(VideoSource source) {
        super("video");
        this.source = source;
        source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        VideoFrame frame = source.currentFrame();
        if (frame != null) sink.onFrame(frame);
    }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : new ArrayList<VideoSink>(sinks)) {
            sink.onFrame(frame);
        }
    }
}
