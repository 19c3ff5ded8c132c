// Stand-in for the WebRTC Android library's AudioDeviceModule, written for this project (the real one needs native code).
package org.webrtc.audio;

/**
 * Only release is declared here; the real interface also has the native module pointer and mute
 * controls.
 */
public interface AudioDeviceModule {
    void release();
}
