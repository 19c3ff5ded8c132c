// Stand-in for the WebRTC Android library's DefaultVideoEncoderFactory, written for this project (the real one needs native code).
package org.webrtc;

import java.util.List;

/** Decides which video codecs an offer lists for sending; nothing is encoded. */
public class DefaultVideoEncoderFactory {
    /** "VP8", or "H264:" plus profile-level-id. */
    final List<String> codecs;

    /**
     * enableIntelVp8Encoder and the EGL context are ignored; only enableH264HighProfile changes
     * the list.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        codecs = enableH264HighProfile
                ? List.of("VP8", "H264:640c1f", "H264:42e01f")
                : List.of("VP8", "H264:42e01f");
    }
}
