package org.webrtc;

/*
 * Stand-in for org.webrtc.CameraVideoCapturer of the Android WebRTC library: no registry serves an
 * Android WebRTC build, so this plain stand-in has only the members the app calls. It is a camera
 * capturer that knows which camera it uses and the capture format asked for; it opens no camera
 * and produces no frames.
 */
public interface CameraVideoCapturer {
    void startCapture(int width, int height, int framerate);

    void changeCaptureFormat(int width, int height, int framerate);

    void stopCapture();

    /** Moves on to the next camera of the capturer's enumerator. */
    void switchCamera();
}
