// Stand-in for the WebRTC Android library's MediaStreamTrack, written for this project (the real one needs native code).
package org.webrtc;

/**
 * Has no state() method, where the library's track also reports LIVE or ENDED.
 */
public abstract class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    static final String AUDIO_KIND = "audio";
    static final String VIDEO_KIND = "video";

    /** Readable after dispose, for the stand-in's own bookkeeping. */
    final String trackId;
    final String trackKind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.trackId = id;
        this.trackKind = kind;
    }

    public String id() {
        checkNotDisposed();
        return trackId;
    }

    public String kind() {
        checkNotDisposed();
        return trackKind;
    }

    public boolean enabled() {
        checkNotDisposed();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
    }

    boolean isEnabled() {
        return enabled && !disposed;
    }

    boolean isDisposed() {
        return disposed;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
