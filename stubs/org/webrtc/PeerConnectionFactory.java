// Stand-in for the WebRTC Android library's PeerConnectionFactory, written for this project (the real one needs native code).
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Owns one "signaling_thread": every observer callback of the peer connections it makes
 * (SdpObserver, PeerConnection.Observer, stats callbacks) runs there, never on the caller's thread.
 */
public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    private static volatile InitializationOptions initializedWith;

    public static class InitializationOptions {
        final String fieldTrials;
        final Loggable loggable;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Builder b) {
            fieldTrials = b.fieldTrials;
            loggable = b.loggable;
            loggableSeverity = b.loggableSeverity;
        }

        /**
         * applicationContext is ignored here, whereas the library keeps it in the options for
         * initialize to use.
         */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private Loggable loggable;
            private Logging.Severity loggableSeverity;

            private Builder() {
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials == null ? "" : fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                // No native tracer to switch on.
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private DefaultVideoEncoderFactory encoderFactory;
        private DefaultVideoDecoderFactory decoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            // Only network filtering lives here, and the stand-in gathers a single host candidate.
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            InitializationOptions init = initializedWith;
            if (init == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this, init);
        }
    }

    /**
     * Only records the options and injects the logger, whereas the library also loads its native
     * code and applies the field trials process-wide. Here the field-trial string is read later,
     * once per factory, and only for the FlexFEC switch.
     */
    public static void initialize(InitializationOptions options) {
        initializedWith = options;
        Logging.inject(options.loggable, options.loggableSeverity);
        Logging.log(Logging.Severity.LS_INFO, TAG, "initialize, field trials: " + options.fieldTrials);
    }

    public static Builder builder() {
        return new Builder();
    }

    private final ExecutorService signalingExecutor;
    private volatile Thread signalingThread;
    private final List<String> sendVideoCodecs;
    private final List<String> receiveVideoCodecs;
    private final boolean flexfecAdvertised;
    private final AudioDeviceModule audioDeviceModule;
    private volatile boolean disposed;

    private PeerConnectionFactory(Builder b, InitializationOptions init) {
        audioDeviceModule = b.audioDeviceModule;
        // Without an encoder or decoder factory only VP8 is offered here, whereas the library
        // falls back to its built-in codecs.
        sendVideoCodecs = b.encoderFactory != null ? b.encoderFactory.codecs : List.of("VP8");
        receiveVideoCodecs = b.decoderFactory != null ? b.decoderFactory.codecs : List.of("VP8");
        flexfecAdvertised = init.fieldTrials.contains("WebRTC-FlexFEC-03-Advertised/Enabled/");
        signalingExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signaling_thread");
            t.setDaemon(true);
            signalingThread = t;
            return t;
        });
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        checkNotDisposed();
        if (rtcConfig == null || observer == null) {
            throw new IllegalArgumentException("RTCConfiguration and Observer are required");
        }
        Logging.log(Logging.Severity.LS_INFO, TAG, "createPeerConnection");
        return new PeerConnection(this, rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    /**
     * constraints are ignored here, whereas the library passes them to the native audio source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    /**
     * source is ignored here, so the track is not tied to it as it is in the library.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id);
    }

    /**
     * isScreencast is ignored here, whereas the library uses it to tune the source for screen
     * content.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    /** Lets already queued callbacks run, then ends the signaling thread. */
    public void dispose() {
        disposed = true;
        signalingExecutor.shutdown();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    /** Video codecs an m-section with this direction lists: "VP8", "H264:<profile-level-id>", "flexfec-03". */
    List<String> videoCodecs(RtpTransceiver.RtpTransceiverDirection direction) {
        List<String> codecs;
        switch (direction) {
            case SEND_ONLY:
                codecs = new ArrayList<>(sendVideoCodecs);
                break;
            case RECV_ONLY:
                codecs = new ArrayList<>(receiveVideoCodecs);
                break;
            default:
                codecs = new ArrayList<>(sendVideoCodecs);
                codecs.retainAll(receiveVideoCodecs);
                if (codecs.isEmpty()) {
                    codecs.addAll(sendVideoCodecs);
                }
        }
        if (flexfecAdvertised) {
            codecs.add("flexfec-03");
        }
        return codecs;
    }

    /** Queues a task on the signaling thread; dropped (and logged) once the factory is disposed. */
    void post(Runnable task) {
        try {
            signalingExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "factory disposed, signaling task dropped");
        }
    }

    /** Runs a task on the signaling thread and waits for it, as the real API's blocking calls do. */
    <T> T invoke(Callable<T> task) {
        if (Thread.currentThread() == signalingThread) {
            return callInline(task);
        }
        Future<T> future;
        try {
            future = signalingExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            return callInline(task);
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static <T> T callInline(Callable<T> task) {
        try {
            return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
