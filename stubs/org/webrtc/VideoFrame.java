// Stand-in for the WebRTC Android library's VideoFrame, written for this project (the real one needs native code).
package org.webrtc;

/** A frame without pixels: only its size and rotation travel from capturer to sinks and senders. */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;

    /**
     * The library builds frames from a pixel buffer, a rotation and a timestamp instead.
     */
    public VideoFrame(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }
}
