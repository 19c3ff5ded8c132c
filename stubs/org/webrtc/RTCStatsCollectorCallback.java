// Stand-in for the WebRTC Android library's RTCStatsCollectorCallback, written for this project (the real one needs native code).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
