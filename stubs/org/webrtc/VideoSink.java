// Stand-in for the WebRTC Android library's VideoSink, written for this project (the real one needs native code).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
