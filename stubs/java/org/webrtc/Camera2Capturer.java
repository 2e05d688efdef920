package org.webrtc;

import android.content.Context;

/*
 * Stand-in for org.webrtc.Camera2Capturer of the Android WebRTC library (no registry serves an
 * Android WebRTC build): a capturer for a camera of the android.hardware.camera2 API, switching
 * between the cameras Camera2Enumerator lists. It opens no camera.
 */
public class Camera2Capturer extends CameraCapturer {
    private final Context context;

    public Camera2Capturer(Context context, String cameraName) {
        super(cameraName);
        this.context = context;
    }

    @Override
    String[] getDeviceNames() {
        return new Camera2Enumerator(context).getDeviceNames();
    }
}
