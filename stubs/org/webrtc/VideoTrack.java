// Stand-in for the WebRTC Android library's VideoTrack, written for this project (the real one needs native code).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    /** Senders of peer connections this track was added to; they count the frames they would send. */
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_KIND);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        checkNotDisposed();
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        checkNotDisposed();
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        senders.clear();
    }

    void addSender(RtpSender sender) {
        senders.add(sender);
    }

    void removeSender(RtpSender sender) {
        senders.remove(sender);
    }

    /** Called on the capturer's thread for every frame of this track's source. */
    void deliverFrame(VideoFrame frame) {
        // A disabled track delivers nothing here, whereas a disabled real track still sends its
        // sinks frames, blacked out.
        if (!isEnabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
        for (RtpSender sender : senders) {
            sender.onVideoFrame(frame);
        }
    }
}
