// Stand-in for the WebRTC Android library's Loggable, written for this project (the real one needs native code).
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
