// Stand-in for the WebRTC Android library's SurfaceTextureHelper, written for this project (the real one needs native code).
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** No SurfaceTexture: it is the named thread a camera capturer produces its frames and events on. */
public class SurfaceTextureHelper {
    private final ScheduledExecutorService executor;
    private volatile Thread thread;

    private SurfaceTextureHelper(String threadName) {
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    /**
     * sharedContext is ignored here, whereas the library creates an EGL context that shares it,
     * along with a SurfaceTexture on the new thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        executor.shutdownNow();
    }

    ScheduledExecutorService executor() {
        return executor;
    }

    boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }
}
