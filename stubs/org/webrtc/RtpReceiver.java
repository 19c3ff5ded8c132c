// Stand-in for the WebRTC Android library's RtpReceiver, written for this project (the real one needs native code).
package org.webrtc;

public class RtpReceiver {
    private volatile MediaStreamTrack track;

    RtpReceiver() {
    }

    /** The remote track, created when a remote description first says media is sent to us; null before. */
    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
