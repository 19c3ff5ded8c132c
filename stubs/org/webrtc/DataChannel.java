// Stand-in for the WebRTC Android library's DataChannel, written for this project (the real one needs native code).
package org.webrtc;

/** Only a type in PeerConnection.Observer.onDataChannel; the stand-in never opens data channels. */
public class DataChannel {
    private DataChannel() {
    }
}
