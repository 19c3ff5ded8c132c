// Stand-in for the WebRTC Android library's EglBase, written for this project (the real one needs native code).
package org.webrtc;

/** No EGL here: the context is only a shared token handed to renderers and codec factories. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        // Nothing to free: no GL surface or context was created.
    }
}
