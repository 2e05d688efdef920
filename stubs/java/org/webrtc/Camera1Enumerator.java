package org.webrtc;

import android.hardware.Camera;

/*
 * Stand-in for org.webrtc.Camera1Enumerator of the Android WebRTC library (no registry serves an
 * Android WebRTC build): lists the device's cameras through the old android.hardware.Camera API,
 * one name per camera index ("Camera 0, Facing front, Orientation 270"), and makes capturers for
 * them.
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++)
            names[i] = getDeviceName(i);
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (getDeviceName(i).equals(deviceName))
                return getCameraInfo(i).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return false;
    }

    public CameraVideoCapturer createCapturer(String deviceName) {
        return new Camera1Capturer(deviceName, captureToTexture);
    }

    private static Camera.CameraInfo getCameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }

    private static String getDeviceName(int index) {
        Camera.CameraInfo info = getCameraInfo(index);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }
}
