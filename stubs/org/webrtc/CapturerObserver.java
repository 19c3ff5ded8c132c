// Stand-in for the WebRTC Android library's CapturerObserver, written for this project (the real one needs native code).
package org.webrtc;

/**
 * Has only onFrameCaptured; the library's interface also declares onCapturerStarted and
 * onCapturerStopped.
 */
public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
