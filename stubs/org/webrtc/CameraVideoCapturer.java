// Stand-in for the WebRTC Android library's CameraVideoCapturer, written for this project (the real one needs native code).
package org.webrtc;

import android.content.Context;

/**
 * Unlike the library's interface, this one does not extend VideoCapturer, so changeCaptureFormat
 * and isScreencast are not available.
 */
public interface CameraVideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    /** Blocks until the capture thread has stopped delivering frames. */
    void stopCapture() throws InterruptedException;

    /** Switches to the next camera of the enumerator. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /** Switches to the named camera, or to the next one when cameraName is null. */
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);

    void dispose();
}
