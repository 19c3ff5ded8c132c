// Stand-in for the WebRTC Android library's CameraEnumerator, written for this project (the real one needs native code).
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An abstract class here (an interface in the real library) so both enumerators share one
 * capturer: it opens no camera, it produces pixel-less frames of the requested size and rate on
 * the SurfaceTextureHelper's thread, where it also reports its events.
 */
public abstract class CameraEnumerator {
    CameraEnumerator() {
    }

    public abstract String[] getDeviceNames();

    public abstract boolean isFrontFacing(String deviceName);

    public abstract boolean isBackFacing(String deviceName);

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(this, deviceName, eventsHandler);
    }

    /**
     * Never calls onCameraDisconnected or onCameraFreezed, which the library's capturer reports
     * when the camera is lost or stops producing frames.
     */
    private static final class Capturer implements CameraVideoCapturer {
        private final CameraEnumerator enumerator;
        private final CameraEventsHandler events;
        private volatile String cameraName;
        private SurfaceTextureHelper helper;
        private CapturerObserver observer;
        private ScheduledFuture<?> frameTask;
        private int width;
        private int height;
        private boolean firstFrame;

        Capturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler events) {
            this.enumerator = enumerator;
            // The name is not checked here, so an unknown camera shows up only at startCapture as
            // onCameraError, whereas the library's capturer constructor throws
            // IllegalArgumentException for it.
            this.cameraName = cameraName;
            this.events = events;
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                            CapturerObserver capturerObserver) {
            helper = surfaceTextureHelper;
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (helper == null || observer == null) {
                throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            }
            if (frameTask != null) {
                return;
            }
            String name = cameraName;
            if (!Arrays.asList(enumerator.getDeviceNames()).contains(name)) {
                onHelperThread(() -> {
                    if (events != null) {
                        events.onCameraError("Camera " + name + " does not exist.");
                    }
                });
                return;
            }
            // Frames keep exactly the requested size, where the library's capturer picks the
            // closest format the camera supports.
            this.width = width;
            this.height = height;
            firstFrame = true;
            onHelperThread(() -> {
                if (events != null) {
                    events.onCameraOpening(name);
                }
            });
            long periodUs = 1_000_000L / Math.max(1, framerate);
            // A camera's first frame comes one frame interval after capture starts, not at once.
            frameTask = helper.executor().scheduleAtFixedRate(this::deliverFrame, periodUs, periodUs, TimeUnit.MICROSECONDS);
        }

        private void deliverFrame() {
            boolean first;
            VideoFrame frame;
            synchronized (this) {
                if (frameTask == null) {
                    return;
                }
                first = firstFrame;
                firstFrame = false;
                frame = new VideoFrame(width, height, 0);
            }
            if (first && events != null) {
                events.onFirstFrameAvailable();
            }
            observer.onFrameCaptured(frame);
        }

        @Override
        public void stopCapture() throws InterruptedException {
            synchronized (this) {
                if (frameTask == null) {
                    return;
                }
                frameTask.cancel(false);
                frameTask = null;
            }
            Runnable closed = () -> {
                if (events != null) {
                    events.onCameraClosed();
                }
            };
            if (helper.isCurrentThread()) {
                closed.run();
                return;
            }
            try {
                // Waits for a frame in flight to finish, then reports the close from the capture thread.
                helper.executor().submit(closed).get();
            } catch (RejectedExecutionException e) {
                closed.run();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            switchCamera(switchEventsHandler, null);
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler, String requestedName) {
            onHelperThread(() -> {
                String error = null;
                String target = null;
                String[] names = enumerator.getDeviceNames();
                synchronized (this) {
                    if (frameTask == null) {
                        error = "switchCamera: camera is not running.";
                    } else if (requestedName != null) {
                        if (Arrays.asList(names).contains(requestedName)) {
                            target = requestedName;
                        } else {
                            error = "Attempted to switch to unknown camera device " + requestedName;
                        }
                    } else if (names.length < 2) {
                        error = "No camera to switch to.";
                    } else {
                        target = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
                    }
                    if (target != null) {
                        cameraName = target;
                    }
                }
                if (error != null) {
                    if (handler != null) {
                        handler.onCameraSwitchError(error);
                    }
                    return;
                }
                if (events != null) {
                    events.onCameraOpening(target);
                }
                if (handler != null) {
                    handler.onCameraSwitchDone(enumerator.isFrontFacing(target));
                }
            });
        }

        @Override
        public void dispose() {
            try {
                stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void onHelperThread(Runnable task) {
            SurfaceTextureHelper h = helper;
            if (h == null || h.isCurrentThread()) {
                task.run();
                return;
            }
            try {
                h.executor().execute(task);
            } catch (RejectedExecutionException e) {
                task.run();
            }
        }
    }
}
