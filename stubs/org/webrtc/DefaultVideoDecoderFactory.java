// Stand-in for the WebRTC Android library's DefaultVideoDecoderFactory, written for this project (the real one needs native code).
package org.webrtc;

import java.util.List;

/** Decides which video codecs an offer lists for receiving; nothing is decoded. */
public class DefaultVideoDecoderFactory {
    /** "VP8", or "H264:" plus profile-level-id. */
    final List<String> codecs = List.of("VP8", "H264:640c1f", "H264:42e01f");

    /**
     * The EGL context is ignored, and the codec list is the same with or without one.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
