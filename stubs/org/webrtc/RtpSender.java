// Stand-in for the WebRTC Android library's RtpSender, written for this project (the real one needs native code).
package org.webrtc;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

/**
 * Besides the API, keeps the send-side counters the stats report reads. Nothing is encoded or
 * put on a wire: audio is counted as opus at 32 kbit/s in 20 ms packets for as long as the
 * sender is negotiated and connected, video as one encoded frame (about 0.05 bit per pixel) per
 * frame its track actually delivers while sending.
 */
public class RtpSender {
    private static final long AUDIO_BYTES_PER_SECOND = 4000;
    private static final long AUDIO_PACKET_NS = 20_000_000L;
    private static final int MAX_PACKET_PAYLOAD = 1200;

    private final String id;
    final MediaStreamTrack track;
    final List<String> streamIds;
    final long ssrc;
    private volatile RtpParameters.DegradationPreference degradationPreference =
            RtpParameters.DegradationPreference.BALANCED;

    private boolean sending;
    private long sendingSinceNs;
    private long sentNs;
    private long framesSent;
    private long videoBytesSent;
    private long videoPacketsSent;
    private long framesSeen;
    private int frameWidth;
    private int frameHeight;
    private final ArrayDeque<Long> recentFrameTimes = new ArrayDeque<>();

    RtpSender(String id, MediaStreamTrack track, List<String> streamIds, long ssrc) {
        this.id = id;
        this.track = track;
        this.streamIds = streamIds;
        this.ssrc = ssrc;
    }

    public String id() {
        return id;
    }

    /**
     * Only degradationPreference is carried, and each call returns a new object. The library's
     * parameters also hold encodings, codecs and header extensions read from the native sender.
     */
    public RtpParameters getParameters() {
        return new RtpParameters(degradationPreference);
    }

    /**
     * Any non-null parameters are accepted here, whereas the library hands them to the native
     * sender, which can refuse them and return false.
     */
    public boolean setParameters(RtpParameters parameters) {
        if (parameters == null) {
            return false;
        }
        degradationPreference = parameters.degradationPreference;
        return true;
    }

    boolean isVideo() {
        return track instanceof VideoTrack;
    }

    synchronized void setSending(boolean on, long nowNs) {
        if (on == sending) {
            return;
        }
        if (on) {
            sendingSinceNs = nowNs;
        } else {
            sentNs += nowNs - sendingSinceNs;
        }
        sending = on;
    }

    synchronized boolean isSending() {
        return sending;
    }

    synchronized void onVideoFrame(VideoFrame frame) {
        long now = System.nanoTime();
        framesSeen++;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        recentFrameTimes.addLast(now);
        pruneFrameTimes(now);
        if (sending) {
            long bytes = encodedFrameBytes();
            framesSent++;
            videoBytesSent += bytes;
            videoPacketsSent += (bytes + MAX_PACKET_PAYLOAD - 1) / MAX_PACKET_PAYLOAD;
        }
    }

    /** Current send rate in bit/s, used for the bandwidth estimate. */
    synchronized double currentBitrate(long nowNs) {
        if (!sending) {
            return 0;
        }
        if (!isVideo()) {
            return AUDIO_BYTES_PER_SECOND * 8.0;
        }
        pruneFrameTimes(nowNs);
        return recentFrameTimes.size() * encodedFrameBytes() * 8.0;
    }

    synchronized long bytesSent(long nowNs) {
        return isVideo() ? videoBytesSent : activeNs(nowNs) * AUDIO_BYTES_PER_SECOND / 1_000_000_000L;
    }

    synchronized long packetsSent(long nowNs) {
        return isVideo() ? videoPacketsSent : activeNs(nowNs) / AUDIO_PACKET_NS;
    }

    /** Members of this sender's "outbound-rtp" entry. */
    synchronized void putOutboundStats(Map<String, Object> m, long nowNs, String codecName) {
        m.put("ssrc", ssrc);
        m.put("kind", track.trackKind);
        m.put("bytesSent", bytesSent(nowNs));
        m.put("packetsSent", packetsSent(nowNs));
        m.put("active", sending);
        if (isVideo()) {
            pruneFrameTimes(nowNs);
            m.put("framesSent", framesSent);
            if (frameWidth > 0) {
                m.put("frameWidth", (long) frameWidth);
                m.put("frameHeight", (long) frameHeight);
            }
            m.put("framesPerSecond", sending ? (double) recentFrameTimes.size() : 0.0);
            m.put("encoderImplementation", "stand-in " + (codecName == null ? "(none)" : codecName));
            // Fixed values here, whereas the library reports the encoder's actual power efficiency
            // and any CPU or bandwidth limitation.
            m.put("powerEfficientEncoder", false);
            m.put("qualityLimitationReason", "none");
        }
    }

    /** Members of this sender's track's "media-source" entry. */
    synchronized void putSourceStats(Map<String, Object> m, long nowNs) {
        m.put("kind", track.trackKind);
        m.put("trackIdentifier", track.trackId);
        if (isVideo()) {
            pruneFrameTimes(nowNs);
            m.put("frames", framesSeen);
            m.put("framesPerSecond", (double) recentFrameTimes.size());
            if (frameWidth > 0) {
                m.put("width", (long) frameWidth);
                m.put("height", (long) frameHeight);
            }
        } else {
            // No microphone behind the stand-in: the level is silence.
            m.put("audioLevel", 0.0);
            m.put("totalAudioEnergy", 0.0);
        }
    }

    private long activeNs(long nowNs) {
        return sentNs + (sending ? nowNs - sendingSinceNs : 0);
    }

    private long encodedFrameBytes() {
        return Math.max(200L, (long) frameWidth * frameHeight / 160);
    }

    private void pruneFrameTimes(long nowNs) {
        while (!recentFrameTimes.isEmpty() && nowNs - recentFrameTimes.peekFirst() > 1_000_000_000L) {
            recentFrameTimes.removeFirst();
        }
    }
}
