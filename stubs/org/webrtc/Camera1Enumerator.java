// Stand-in for the WebRTC Android library's Camera1Enumerator, written for this project (the real one needs native code).
package org.webrtc;

import android.hardware.Camera;

/** Lists the cameras of the old android.hardware.Camera API, named by index ("0", "1", ...). */
@SuppressWarnings("deprecation")
public class Camera1Enumerator extends CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
        // Frames carry no pixels here, so texture and byte-buffer capture are the same.
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // The library's enumerator names each camera by its index, facing and orientation
            // together, so its names never match the bare indexes used here.
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = info(deviceName);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Camera.CameraInfo info = info(deviceName);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private static Camera.CameraInfo info(String deviceName) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Integer.parseInt(deviceName), info);
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
