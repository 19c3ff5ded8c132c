// Stand-in for the WebRTC Android library's MediaStream, written for this project (the real one needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no removeTrack or dispose, unlike the library's stream, so tracks only ever accumulate.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        if (track == null || audioTracks.contains(track)) {
            return false;
        }
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        if (track == null || videoTracks.contains(track)) {
            return false;
        }
        return videoTracks.add(track);
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
