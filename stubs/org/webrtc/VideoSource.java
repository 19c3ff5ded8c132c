// Stand-in for the WebRTC Android library's VideoSource, written for this project (the real one needs native code).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Forwards the frames a capturer pushes into its observer to every track made from this source. */
public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;
    /**
     * Frames go straight to this source's tracks on the capturer's thread here, whereas the real
     * observer hands them to native code.
     */
    private final CapturerObserver capturerObserver = frame -> {
        if (disposed) {
            return;
        }
        for (VideoTrack track : tracks) {
            track.deliverFrame(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        if (!disposed) {
            tracks.add(track);
        }
    }
}
