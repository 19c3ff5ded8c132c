// Stand-in for the WebRTC Android library's RendererCommon, written for this project (the real one needs native code).
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * Unlike the library's enum, this one has no SCALE_ASPECT_BALANCED.
     */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    private RendererCommon() {
    }
}
