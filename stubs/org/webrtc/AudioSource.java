// Stand-in for the WebRTC Android library's AudioSource, written for this project (the real one needs native code).
package org.webrtc;

/** There is no microphone capture behind it; it only exists to create audio tracks from. */
public class AudioSource {
    AudioSource() {
    }

    /**
     * Frees nothing, unlike the library's AudioSource, whose dispose releases a native source.
     */
    public void dispose() {
        // Nothing is held open.
    }
}
