// Stand-in for the WebRTC Android library's AudioTrack, written for this project (the real one needs native code).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_KIND);
    }

    /** Playout gain for a remote track, 0 to 10; kept for the track, there is no speaker output here. */
    public void setVolume(double volume) {
        checkNotDisposed();
        if (volume < 0 || volume > 10) {
            throw new IllegalArgumentException("Volume must be in [0, 10]: " + volume);
        }
        this.volume = volume;
    }
}
