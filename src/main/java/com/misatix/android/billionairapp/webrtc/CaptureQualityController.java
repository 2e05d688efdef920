package com.misatix.android.billionairapp.webrtc;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Listener of the call screen's capture-quality slider. The slider's range is spread over a list of
 * capture formats, lowest first; moving it shows the chosen format in the text view, and letting
 * go of it asks the call for that format.
 */
public class CaptureQualityController implements SeekBar.OnSeekBarChangeListener {
    // width, height, frames per second; 1280x720 at 15 fps is the call's usual format
    private static final int[][] FORMATS = {
            {320, 180, 15},
            {640, 360, 15},
            {640, 360, 30},
            {1280, 720, 15},
            {1280, 720, 30},
            {1920, 1080, 30},
    };

    private final TextView captureFormatText;
    private final CallFragment.OnCallEvents callEvents;
    private int[] format = FORMATS[3];

    public CaptureQualityController(TextView captureFormatText, CallFragment.OnCallEvents callEvents) {
        this.captureFormatText = captureFormatText;
        this.callEvents = callEvents;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int max = seekBar.getMax();
        // Example: with the default range 0..100, progress 50 gives round(2.5) = index 3, 1280x720 at 15 fps.
        int index = max > 0 ? Math.round(progress * (FORMATS.length - 1) / (float) max) : 0;
        format = FORMATS[Math.max(0, Math.min(FORMATS.length - 1, index))];
        captureFormatText.setText(format[0] + "x" + format[1] + " @ " + format[2] + " fps");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // the format is asked for when the slider is let go
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        callEvents.onCaptureFormatChange(format[0], format[1], format[2]);
    }
}
