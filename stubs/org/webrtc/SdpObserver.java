// Stand-in for the WebRTC Android library's SdpObserver, written for this project (the real one needs native code).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
