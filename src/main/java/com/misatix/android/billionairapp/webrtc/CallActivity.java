package com.misatix.android.billionairapp.webrtc;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import com.misatix.android.billionairapp.App;
import com.misatix.android.billionairapp.R;
import com.misatix.android.billionairapp.XMPPTransfer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The call screen: hosts CallFragment and joins its controls to the call. The call itself lives in
 * the statics appRtcClient (the room at the call-signalling server: the starting intent's data URI,
 * room ROOMID) and peerConnectionClient (the media side: camera, microphone, speaker), so it goes on
 * when the screen is left ("detach" or Back), and a later start with the same ROOMID shows it
 * again. The media side is the org.webrtc stand-in: it keeps the camera choice and the capture
 * format but sends no media.
 * Starting extras: ROOMID, SENDERID (the contact), VIDEO_CALL, CAMERA2, CAPTURETOTEXTURE; all of
 * them are also CallFragment's arguments.
 */
@SuppressWarnings("deprecation")
public class CallActivity extends Activity implements CallFragment.OnCallEvents {
    public static AppRTCClient appRtcClient;
    public static PeerConnectionClient peerConnectionClient;
    /** When the call was started, 0 when there is no call. */
    public static long callStartedTimeMs;
    /** When the call joined its room, 0 until then. */
    public static long callStartTime;
    // IncomingCallActivity's lock-screen notification, whose full-screen intent starts this screen
    private static final int LOCKSCREEN_NOTIFICATION_ID = 23846;
    // The screen showing the call, if any; it is closed when the call ends from elsewhere.
    private static CallActivity shownActivity;

    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(LOCKSCREEN_NOTIFICATION_ID);

        Intent intent = getIntent();
        String roomId = intent.getStringExtra("ROOMID");
        if (roomId == null || roomId.isEmpty() || intent.getData() == null) {
            finish();
            return;
        }
        if (appRtcClient == null || !appRtcClient.roomId.equals(roomId)) {
            // A new call. What is left of a call in another room is closed without a message,
            // since App's call state already names the new call.
            if (appRtcClient != null)
                appRtcClient.disconnectFromRoom();
            if (peerConnectionClient != null)
                peerConnectionClient.close();
            boolean videoCall = intent.getBooleanExtra("VIDEO_CALL", true);
            App.mVideoChatIsActive = true;
            App.mLastRoomName = roomId;
            App.mVideoChatWith = intent.getStringExtra("SENDERID");
            App.mWithVideo = videoCall;
            callStartedTimeMs = System.currentTimeMillis();
            callStartTime = 0;
            peerConnectionClient = new PeerConnectionClient(videoCall,
                    intent.getBooleanExtra("CAMERA2", false), intent.getBooleanExtra("CAPTURETOTEXTURE", false));
            appRtcClient = new AppRTCClient(intent.getData().toString(), roomId);
            appRtcClient.connectToRoom();
        }
        shownActivity = this;

        // After a restart (rotation) the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            CallFragment callFragment = new CallFragment();
            callFragment.setArguments(intent.getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, callFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (shownActivity == this)
            shownActivity = null;
        super.onDestroy();
    }

    /**
     * Ends the call the same way CallFragment does without a screen: tells the contact (video-chat
     * message code 2), clears App's call state, leaves the room and closes the media side.
     */
    static void endCall() {
        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 2, App.mLastRoomName, App.mWithVideo, false);
        App.mLastRoomName = null;
        callStartedTimeMs = 0;
        callStartTime = 0;
        App.mVideoChatIsActive = false;
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
    }

    @Override
    public void onCallHangUp() {
        endCall();
        finish();
    }

    /** Leaves the screen; the call goes on. */
    @Override
    public void onLeaveCall() {
        finish();
    }

    @Override
    public void onCameraSwitch() {
        if (peerConnectionClient != null)
            peerConnectionClient.switchCamera();
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        if (peerConnectionClient != null)
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
    }

    /** Turns the microphone on or off; returns whether it is on now. */
    @Override
    public boolean onToggleMic() {
        if (peerConnectionClient == null)
            return false;
        peerConnectionClient.setAudioEnabled(!peerConnectionClient.audioEnabled);
        return peerConnectionClient.audioEnabled;
    }

    /** Switches the sound between speaker and earpiece; returns whether the speaker is on now. */
    @Override
    public boolean onToggleSpeaker() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean on = !audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(on);
        return on;
    }

    /**
     * The call's room at the call-signalling server: POST {roomUrl}/join/{roomId} answers JSON
     * {"result":"SUCCESS","params":{"client_id":…}}; POST {roomUrl}/leave/{roomId}/{client_id}
     * leaves it. Both run off the main thread; the join's outcome comes back on the main thread.
     */
    public static class AppRTCClient {
        final String roomUrl;
        final String roomId;
        private String clientId;
        private boolean left;

        AppRTCClient(String roomUrl, String roomId) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
        }

        void connectToRoom() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = null;
                    try {
                        JSONObject answer = new JSONObject(post(roomUrl + "/join/" + roomId));
                        if (!"SUCCESS".equals(answer.getString("result")))
                            throw new IOException("join: " + answer.getString("result"));
                        id = answer.getJSONObject("params").getString("client_id");
                    } catch (IOException | JSONException e) {
                        // id stays null: the room could not be joined
                    }
                    boolean leaveNow;
                    synchronized (AppRTCClient.this) {
                        clientId = id;
                        leaveNow = left;
                    }
                    // A hang-up that came while joining leaves the room at once.
                    if (leaveNow) {
                        leave();
                        return;
                    }
                    final boolean joined = id != null;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (appRtcClient != AppRTCClient.this)
                                return;
                            if (joined) {
                                callStartTime = System.currentTimeMillis();
                            } else {
                                Toast.makeText(App.getContext(), R.string.network_problem_retry, Toast.LENGTH_LONG).show();
                                if (shownActivity != null)
                                    shownActivity.onCallHangUp();
                                else
                                    endCall();
                            }
                        }
                    });
                }
            }).start();
        }

        public void disconnectFromRoom() {
            synchronized (this) {
                left = true;
                if (clientId == null)
                    return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    leave();
                }
            }).start();
        }

        private void leave() {
            String id;
            synchronized (this) {
                id = clientId;
            }
            if (id == null)
                return;
            try {
                post(roomUrl + "/leave/" + roomId + "/" + id);
            } catch (IOException e) {
                // the server drops the client by itself
            }
        }

        private static String post(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.getOutputStream().close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                in.close();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * The call's media side on the org.webrtc stand-in: the camera capturer for a video call (the
     * front camera if there is one), the microphone switch, and the audio routing for a call.
     */
    public static class PeerConnectionClient {
        public CameraVideoCapturer videoCapturer;
        boolean audioEnabled = true;

        PeerConnectionClient(boolean videoCallEnabled, boolean useCamera2, boolean captureToTexture) {
            if (videoCallEnabled) {
                String[] names;
                Camera1Enumerator camera1 = null;
                Camera2Enumerator camera2 = null;
                if (useCamera2) {
                    camera2 = new Camera2Enumerator(App.getContext());
                    names = camera2.getDeviceNames();
                } else {
                    camera1 = new Camera1Enumerator(captureToTexture);
                    names = camera1.getDeviceNames();
                }
                String chosen = names.length > 0 ? names[0] : null;
                for (String name : names) {
                    if (useCamera2 ? camera2.isFrontFacing(name) : camera1.isFrontFacing(name)) {
                        chosen = name;
                        break;
                    }
                }
                if (chosen != null) {
                    videoCapturer = useCamera2 ? camera2.createCapturer(chosen) : camera1.createCapturer(chosen);
                    videoCapturer.startCapture(1280, 720, 15);
                }
            }
            AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A video call starts on the speaker, an audio call on the earpiece.
            audioManager.setSpeakerphoneOn(videoCallEnabled);
        }

        void switchCamera() {
            if (videoCapturer != null)
                videoCapturer.switchCamera();
        }

        void changeCaptureFormat(int width, int height, int framerate) {
            if (videoCapturer != null)
                videoCapturer.changeCaptureFormat(width, height, framerate);
        }

        void setAudioEnabled(boolean enabled) {
            audioEnabled = enabled;
        }

        public void close() {
            if (videoCapturer != null)
                videoCapturer.stopCapture();
            AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
