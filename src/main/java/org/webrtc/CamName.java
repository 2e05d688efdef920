/*
 * Looks up camera names and facing for a WebRTC capturer by checking whether it is a Camera1 or
 * Camera2 capturer and asking that camera API's enumerator; any other capturer type gets a fixed
 * fallback value.
 */
package org.webrtc;

import com.misatix.android.billionairapp.App;

public class CamName {

    public static String getName( final CameraVideoCapturer capturer ) {
        if (capturer instanceof Camera1Capturer)
            return ((Camera1Capturer) capturer).getCameraName();
        if (capturer instanceof Camera2Capturer)
            return ((Camera2Capturer) capturer).getCameraName();
        return "?";
    }

    /**
     * Builds a fresh enumerator on each call, and the Camera2 one needs the application context;
     * unrecognized capturers get an empty array.
     */
    public static String[] getAllNames(final CameraVideoCapturer capturer) {
        if (capturer instanceof Camera1Capturer)
            return new Camera1Enumerator(false).getDeviceNames();
        if (capturer instanceof Camera2Capturer)
            return new Camera2Enumerator(App.getContext()).getDeviceNames();
        return new String[0];
    }

    public static boolean
    isFrontFacing(final CameraVideoCapturer capturer, final String deviceName){
        if (capturer instanceof Camera1Capturer)
            return new Camera1Enumerator(false).isFrontFacing(deviceName);
        if (capturer instanceof Camera2Capturer)
            return new Camera2Enumerator(App.getContext()).isFrontFacing(deviceName);
        // Capturers of neither type count as front-facing.
        return true;
    }
}
