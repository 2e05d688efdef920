package org.webrtc;

/*
 * Stand-in for org.webrtc.Camera1Capturer of the Android WebRTC library (no registry serves an
 * Android WebRTC build): a capturer for a camera of the old android.hardware.Camera API, switching
 * between the cameras Camera1Enumerator lists. It opens no camera.
 */
public class Camera1Capturer extends CameraCapturer {
    private final boolean captureToTexture;

    public Camera1Capturer(String cameraName, boolean captureToTexture) {
        super(cameraName);
        this.captureToTexture = captureToTexture;
    }

    @Override
    String[] getDeviceNames() {
        return new Camera1Enumerator(captureToTexture).getDeviceNames();
    }
}
