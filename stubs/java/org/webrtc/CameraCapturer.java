package org.webrtc;

import java.util.Arrays;

/*
 * Stand-in for the package-private org.webrtc.CameraCapturer of the Android WebRTC library (no
 * registry serves an Android WebRTC build): the part Camera1Capturer and Camera2Capturer share.
 * It remembers the camera in use and the capture format; it opens no camera. getCameraName() is
 * package-private, as org.webrtc.CamName expects.
 */
abstract class CameraCapturer implements CameraVideoCapturer {
    private volatile String cameraName;
    private boolean capturing;
    private int width, height, framerate;

    CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    /** The names of all cameras this capturer can switch between. */
    abstract String[] getDeviceNames();

    String getCameraName() {
        return cameraName;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        changeCaptureFormat(width, height, framerate);
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
    }

    @Override
    public void switchCamera() {
        String[] names = getDeviceNames();
        if (names.length < 2)
            return;
        // A camera that is no longer listed (index -1) switches to the first one.
        int index = Arrays.asList(names).indexOf(cameraName);
        cameraName = names[(index + 1) % names.length];
    }
}
