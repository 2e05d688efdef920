/*
 * Shows the in-call control overlay: contact name and picture, plus buttons for hang-up, leaving
 * the call, choosing a camera, video scaling, mic and speaker. Most buttons forward to the host
 * activity through OnCallEvents, which onAttach stores and onDestroy clears. When no host is
 * attached, the hang-up button instead tears down the call state held in CallActivity and App
 * directly. The listener and the disconnect button are static, so hangUp can run that same hang-up
 * path from any thread. onCreateView wires the controls, and onStart later fills in contact
 * details and hides the video-only controls on audio calls.
 */
package com.misatix.android.billionairapp.webrtc;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misatix.android.billionairapp.App;
import com.misatix.android.billionairapp.IconContextMenu;
import com.misatix.android.billionairapp.R;
import com.misatix.android.billionairapp.XMPPTransfer;

import java.util.Arrays;

import org.webrtc.CamName;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;

/**
 * Fragment for in-progress call control.
 */
public class CallFragment extends Fragment {
    /**
     * Static so hangUp and the camera-switch worker can reach the host without an instance; while
     * it is null the disconnect button tears the call down itself.
     */
    private static OnCallEvents callEvents;
    /**
     * Static so hangUp can click it; hangUp clears it after one click, and the next onCreateView
     * sets it again.
     */
    private static ImageButton disconnectButton;
    private TextView contactView;
    private ImageView profilePic;
    private ImageButton cameraSwitchButton;
    private ImageButton detachCallButton;
    private ImageButton videoScalingButton;
    private ImageButton toggleMuteButton;
    private ImageButton toggleSpeakerButton;
    private TextView captureFormatText;
    private SeekBar captureFormatSlider;
    /**
     * Stays true unless the arguments carry "VIDEO_CALL" as false; with no arguments the video
     * controls remain visible.
     */
    private boolean videoCallEnabled = true;
    private RendererCommon.ScalingType scalingType;
    /**
     * cam is the camera-menu selection: -2 until the menu first opens, -1 after "none" was chosen,
     * otherwise an index into the capturer's camera names. lastCam is the index of the camera
     * active when the menu last opened, or -1 if its name is not in the list.
     */
    private int cam = -2, lastCam = 0;
    public static boolean hangupMsgReceived = false;

    /**
     * Call control interface for container activity.
     */
    public interface OnCallEvents {
        public void onCallHangUp();
        public void onCameraSwitch();
        public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);
        public void onCaptureFormatChange(int width, int height, int framerate);
        public boolean onToggleMic();
        public boolean onToggleSpeaker();
        public void onLeaveCall();
    }

    /**
     * Safe to call off the main thread because the click is posted to the main looper, so the same
     * disconnect listener runs as for a tap. Nulling the button afterwards makes repeated calls do
     * nothing until a new view exists.
     */
    public static void hangUp() {
        hangupMsgReceived = true;
        new Handler(App.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (disconnectButton != null) disconnectButton.performClick();
                disconnectButton = null;
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hangupMsgReceived = false;
        View controlView = inflater.inflate(R.layout.fragment_call, container, false);

        // Create UI controls.
        contactView = (TextView) controlView.findViewById(R.id.contact_name_call);
        profilePic = (ImageView) controlView.findViewById(R.id.profile_pic);
        disconnectButton = (ImageButton) controlView.findViewById(R.id.button_call_disconnect);
        cameraSwitchButton = (ImageButton) controlView.findViewById(R.id.button_call_switch_camera);
        detachCallButton = (ImageButton) controlView.findViewById(R.id.button_call_detach);
        videoScalingButton = (ImageButton) controlView.findViewById(R.id.button_call_scaling_mode);
        toggleMuteButton = (ImageButton) controlView.findViewById(R.id.button_call_toggle_mic);
        toggleSpeakerButton = (ImageButton) controlView.findViewById(R.id.button_call_toggle_speaker);
        captureFormatText =
                (TextView) controlView.findViewById(R.id.capture_format_text_call);
        captureFormatSlider =
                (SeekBar) controlView.findViewById(R.id.capture_format_slider_call);

        // Add buttons click events.
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a host attached, teardown is left to it. Otherwise, for example after
                // onDestroy cleared callEvents, the listener sends the hang-up message itself. It
                // also releases the room and peer connection, nulling each static so that a second
                // click skips them.
                if (callEvents != null) {
                    callEvents.onCallHangUp();
                }
                else {
                    XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 2, App.mLastRoomName, App.mWithVideo, false);
                    App.mLastRoomName = null;
                    CallActivity.callStartedTimeMs = 0;
                    CallActivity.callStartTime = 0;
                    App.mVideoChatIsActive = false;
                    if (CallActivity.appRtcClient != null)
                    {
                        CallActivity.appRtcClient.disconnectFromRoom();
                        CallActivity.appRtcClient = null;
                    }
                    if (CallActivity.peerConnectionClient != null)
                    {
                        CallActivity.peerConnectionClient.close();
                        CallActivity.peerConnectionClient = null;
                    }
                }
            }
        });

        detachCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callEvents != null) {
                    callEvents.onLeaveCall();
                }
            }
        });

        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast holds because callEvents is the activity stored in onAttach.
                IconContextMenu icm = new IconContextMenu((Activity)callEvents);
                final CameraVideoCapturer capturer = (CameraVideoCapturer) CallActivity.peerConnectionClient.videoCapturer;
                if (capturer != null) {
                    final String[] cams = CamName.getAllNames(capturer);
                    final String curName = CamName.getName(capturer);
                    // Example: with cams {A, B} and B running, lastCam is 1. Only on the first
                    // opening does cam, still -2, take this value; later openings keep the user's
                    // previous choice, including -1.
                    lastCam = Arrays.asList(cams).indexOf(curName);
                    if (cam == -2) cam = lastCam;
                    // index always equals i, so each camera's menu id is its position in cams, and
                    // the item matching cam is shown checked.
                    int index = 0;
                    for (int i = 0; i < cams.length; i++, index++) {
                        boolean facing = CamName.isFrontFacing(capturer, cams[i]);
                        icm.addItem(facing ? R.string.front : R.string.back, facing ? R.drawable.camera_front : R.drawable.camera_back, index, cam == index);
                    }
                    // After the loop index equals cams.length, so "none" gets id cams.length + 1,
                    // e.g. 3 with two cameras. Any id of at least cams.length is handled as "none"
                    // below.
                    icm.addItem(R.string.none, R.drawable.camera_none, index + 1, cam == -1);

                    icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

                        @Override
                        public void onClick(final int menuItemId) {
                            if (menuItemId < cams.length) {
                                // Leaving the "none" state first restores a 1280x720 capture at 15
                                // fps.
                                if (cam == -1) {
                                    CallFragment.callEvents.onCaptureFormatChange(1280, 720, 15);
                                }
                                // Picking the camera that was active when the menu opened needs no
                                // switch and no thread.
                                if (lastCam != menuItemId) {
                                    // Runs off the UI thread because it sleeps while polling.
                                    // Switching repeats, at most once per camera, until the
                                    // capturer reports the chosen camera.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int currCam;
                                            // Locking on the fragment makes two quick menu choices
                                            // run their switch loops one after the other instead
                                            // of interleaving.
                                            synchronized (CallFragment.this) {
                                            cam = menuItemId;
                                            String name = CamName.getName(capturer);
                                            currCam = Arrays.asList(cams).indexOf(name);
                                            // Each onCameraSwitch moves to another camera, so
                                            // reaching the chosen one may take several steps. The
                                            // count caps this at one step per camera, e.g. three
                                            // with three cameras, and the loop stops if the host
                                            // detaches.
                                            for (int tries = 0; currCam != menuItemId && tries < cams.length; ++tries) {
                                                OnCallEvents events = CallFragment.callEvents;
                                                if (events == null) break;
                                                events.onCameraSwitch();
                                                // Wait until the capturer reports a different camera.
                                                final int prevCam = currCam;
                                                // The switch finishes asynchronously, so the
                                                // capturer name is polled up to 10 times, 100 ms
                                                // apart, about one second. If no change shows, the
                                                // outer loop switches again.
                                                for (int i = 0; currCam == prevCam && i < 10; ++i) {
                                                    name = CamName.getName(capturer);
                                                    currCam = Arrays.asList(cams).indexOf(name);
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException ignored) {
                                                    }
                                                }
                                                final boolean frontFacing = CamName.isFrontFacing(capturer, name);
                                                // Backgrounds may only be changed on the main
                                                // thread, so the icon for the camera now reported is
                                                // posted there after every step.
                                                new Handler(App.getContext().getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        cameraSwitchButton.setBackgroundResource(frontFacing ? R.drawable.camera_front : R.drawable.camera_back);
                                                    }
                                                });
                                            }
                                            }
                                        }
                                    }).start();
                                }
                                else {
                                    cam = menuItemId;
                                    boolean frontFacing = CamName.isFrontFacing(capturer, curName);
                                    cameraSwitchButton.setBackgroundResource(frontFacing?R.drawable.camera_front:R.drawable.camera_back);
                                }
                            } else {
                                // "None" drops capture to 256x144 at frame rate 0 and shows the
                                // no-camera icon; choosing a camera later restores the 1280x720
                                // format above.
                                cam = -1;
                                CallFragment.callEvents.onCaptureFormatChange(256, 144, 0);
                                cameraSwitchButton.setBackgroundResource(R.drawable.camera_none);
                            }
                        }
                    });
                    Dialog dlg = icm.createMenu(null, 0);
                    dlg.show();
                    // Passes whether the system UI is in night mode so the dialog style matches.
                    App.fixDlgStyle(dlg, (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
                }
            }
        });

        videoScalingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between fill and fit, updates the icon and reports the new type
                // to the host.
                if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
                    videoScalingButton.setBackgroundResource(R.drawable.ic_action_full_screen);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                } else {
                    videoScalingButton.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                }
                callEvents.onVideoScalingSwitch(scalingType);
            }
        });
        // Set after the listeners are wired, so the first tap switches to fit.
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        toggleMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host performs the toggle and returns the resulting state, so the icon
                // follows the host rather than a local flag.
                boolean enabled = callEvents.onToggleMic();
                toggleMuteButton.setBackgroundResource(enabled ? R.drawable.mic_on : R.drawable.mic_off);
            }
        });

        toggleSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enabled = callEvents.onToggleSpeaker();
                toggleSpeakerButton.setBackgroundResource(enabled ? R.drawable.speaker_on : R.drawable.speaker_off);
            }
        });

        return controlView;
    }

    @Override
    public void onDestroy() {
        // Clears the shared static state, so a hangUp posted after this takes the direct-teardown
        // branch of the disconnect listener.
        hangupMsgReceived = false;
        callEvents = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean captureSliderEnabled = false;
        Bundle args = getArguments();
        if (args != null) {
            String contactId = args.getString("SENDERID");
            // Fields 2 and 4 of the contact record are used as name and nickname. Name "Ann" with
            // nickname "Bo" gives "Ann (Bo)"; an empty name gives just "Bo".
            String contactName = XMPPTransfer.getStringFromContactDBbyUserid(contactId, 2);
            String nickName = XMPPTransfer.getStringFromContactDBbyUserid(contactId, 4);
            if (nickName != null && !nickName.isEmpty())
                contactName = contactName.isEmpty() ? nickName : (contactName + " (" + nickName + ')');
            contactView.setText(contactName);
            videoCallEnabled = args.getBoolean("VIDEO_CALL", true);
            // The picture is shown only on audio-only calls, where no video fills the view.
            profilePic.setVisibility(videoCallEnabled ? View.GONE : View.VISIBLE);
            // setClipToOutline exists from API 21, so older devices show the picture unclipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                profilePic.setClipToOutline(true);
            profilePic.setImageURI(XMPPTransfer.getContactImageURIbyUserid(contactId));
            // The quality slider needs both a video call and the slider flag; its listener reports
            // format changes to the host.
            captureSliderEnabled = videoCallEnabled
                    && args.getBoolean("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
        }
        if (!videoCallEnabled) {
            cameraSwitchButton.setVisibility(View.INVISIBLE);
            videoScalingButton.setVisibility(View.INVISIBLE);
        }
        if (captureSliderEnabled) {
            captureFormatSlider.setOnSeekBarChangeListener(
                    new CaptureQualityController(captureFormatText, callEvents));
        } else {
            captureFormatText.setVisibility(View.GONE);
            captureFormatSlider.setVisibility(View.GONE);
        }

        AudioManager audioManager = ((AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE));
        boolean enabled = audioManager.isSpeakerphoneOn();
        // The speaker icon starts from the system's current speakerphone state.
        toggleSpeakerButton.setBackgroundResource(enabled ? R.drawable.speaker_on : R.drawable.speaker_off);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnCallEvents.
        callEvents = (OnCallEvents) activity;
    }
}
