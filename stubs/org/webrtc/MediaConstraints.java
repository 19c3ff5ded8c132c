// Stand-in for the WebRTC Android library's MediaConstraints, written for this project (the real one needs native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Carried along for API shape; the stand-in has no audio processing or legacy offer options to apply them to. */
public class MediaConstraints {
    /**
     * Has no getKey or getValue, unlike the library's pair.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
}
