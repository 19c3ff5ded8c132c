// Stand-in for the WebRTC Android library's JavaAudioDeviceModule, written for this project (the real one needs native code).
package org.webrtc.audio;

import android.content.Context;

/** No AudioRecord/AudioTrack behind it; the factory only needs something to hold. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    /**
     * The context is ignored here, while the real builder uses it to reach the device's audio
     * services.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private JavaAudioDeviceModule() {
    }

    @Override
    public void release() {
        // Releasing the Java handle does not affect a factory built with it, as with the real module.
    }
}
