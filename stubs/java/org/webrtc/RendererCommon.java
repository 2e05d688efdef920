package org.webrtc;

/*
 * Stand-in for org.webrtc.RendererCommon of the Android WebRTC library (no registry serves an
 * Android WebRTC build): only the scaling types the call screen switches between.
 */
public class RendererCommon {
    /** How a video fills its view: all of it shown (FIT) or the view filled, cropping it (FILL). */
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }
}
