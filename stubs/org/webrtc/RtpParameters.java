// Stand-in for the WebRTC Android library's RtpParameters, written for this project (the real one needs native code).
package org.webrtc;

public class RtpParameters {
    /**
     * The library's enum also has DISABLED and MAINTAIN_FRAMERATE.
     */
    public enum DegradationPreference { BALANCED, MAINTAIN_RESOLUTION }

    public DegradationPreference degradationPreference;

    RtpParameters(DegradationPreference degradationPreference) {
        this.degradationPreference = degradationPreference;
    }
}
