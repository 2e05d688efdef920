/*
 * Shows the incoming-call screen: it fills in the caller's name, number and picture from the
 * contact store, sends the caller a message, and rings the default ringtone on a background task
 * until the call is accepted, declined, hung up remotely or 40 seconds pass. The static flags
 * keepPlaying and hangupMsgReceived are shared between the UI thread and the MakeNoise loop, and
 * clearing keepPlaying is how accept and decline stop the ringing. Accepting first gets camera and
 * microphone permission. It then starts CallActivity directly or, on Android O and later while the
 * keyguard is locked, through a full-screen notification.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.billionairapp.webrtc.CallActivity;

import java.util.concurrent.TimeUnit;

public class IncomingCallActivity extends AppCompatActivity
{
    private String      roomName;
    private boolean     withVideo;
    /**
     * Public static, so one value is shared by all instances. The ringing loop reads it every 100
     * ms while the tone plays and again after each play. When it is true, the loop sends a type 2
     * message, clears the room name, shows a toast and closes the screen.
     */
    public static boolean hangupMsgReceived;
    /**
     * Loop condition of MakeNoise. It is set true in onCreate before the task starts and cleared
     * by accept, decline, a hangup or the timeout.
     */
    public static boolean keepPlaying;
    /**
     * Toggled by onMute. While it is true, the loop skips play() and the inner polling loop.
     */
    private boolean     muted;


    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        // Resets the flag on every start, so a value left from an earlier call cannot end this one
        // at once.
        hangupMsgReceived=false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the lock-screen channel that onAccept may have created for an earlier call.
            // onAccept recreates it when it finds it missing.
            notificationManager.deleteNotificationChannel("infrontOfLockscreen");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.incoming_call);

        roomName=getIntent().getStringExtra("roomName");
        // The call counts as a video call when the extra is absent.
        withVideo=getIntent().getBooleanExtra("withVideo",true);

        String userid=getIntent().getStringExtra("userId");
        TextView callingTxt=findViewById(R.id.caller);

        String name=XMPPTransfer.getStringFromContactDBbyUserid(userid,2);
        String number=XMPPTransfer.getStringFromContactDBbyUserid(userid,4);

        // With name "X" and number "555" the text becomes "X (555)". An empty or null name gives
        // "555". With no number the name is shown unchanged, even if it is null.
        if((number!=null && !number.isEmpty()))
        {
            if(name != null && !name.isEmpty())  name=name+" ("+number+")";
            else name=number;
        }

        callingTxt.setText(name);
        ImageView imageView=findViewById(R.id.profile_pic);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)imageView.setClipToOutline(true);
        imageView.setImageURI(XMPPTransfer.getContactImageURIbyUserid(userid));

        //inform CALLING guy !
        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith,6,App.mLastRoomName,!App.mWithVideo,false);
        keepPlaying=true;
        // keepPlaying must already be true here, or the task's loop would exit before ringing
        // once.
        App.startAsyncTask(new MakeNoise());
        // From API 27, activity methods do what the window flags do on older releases: show over
        // the lock screen, wake the display and ask to dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

    }

    private class MakeNoise extends AsyncTask<Void, Long, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(App.getContext(), notification);
            if(r!=null) {
                // The server offset is added on both sides of the timeout check, so it cancels
                // out. With an offset of 3 s, both sides gain 3000 ms, and the check reduces to at
                // most 40000 ms elapsed since this line.
                long startTime=System.currentTimeMillis()+1000L*App.mDiffNosServerTimeVsLocalTime;
                while (keepPlaying) {
                    // ring for at most 40 seconds, then report the call as unanswered
                    if (startTime+TimeUnit.SECONDS.toMillis(40)>=System.currentTimeMillis()+1000L*App.mDiffNosServerTimeVsLocalTime) { if (!muted) r.play(); }
                    else {
                        App.mVideoChatIsActive=false;
                        keepPlaying=false;
                        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith,5,App.mLastRoomName,!App.mWithVideo,false);
                        finish();
                    }
                    // Polls every 100 ms while the tone is audible, so a remote hangup ends the
                    // ringing without waiting for the tone to finish.
                    while (r.isPlaying() && keepPlaying && !muted) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {}
                        if (hangupMsgReceived){
                            keepPlaying=false;
                            App.mVideoChatIsActive=false;
                            XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith,2,App.mLastRoomName,!App.mWithVideo,false);
                            App.mLastRoomName=null;
                            ToastActivity.ShowToast(getString(R.string.hungUp),Toast.LENGTH_SHORT,null);
                            finish();
                        }
                    }
                    // Catches a hangup that arrived while muted or after the tone ended, cases in
                    // which the polling loop above does not run.
                    if (hangupMsgReceived && keepPlaying){
                        keepPlaying=false;
                        App.mVideoChatIsActive=false;
                        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith,2,App.mLastRoomName,!App.mWithVideo,false);
                        App.mLastRoomName=null;
                        ToastActivity.ShowToast(getString(R.string.hungUp),Toast.LENGTH_SHORT,null);
                        finish();
                    }
                    // Stops the current play before the pause. The next pass calls play() again if
                    // the 40-second window is still open.
                    r.stop();
                    try {
                        // A one-second pause between repetitions of the ringtone; keepPlaying is
                        // rechecked only after it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return true;
        }
    }


    public void onAccept(View v)
    {
        // Stops the ringing loop. It notices this at its next check, at most about one second
        // later.
        keepPlaying=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED|| checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED)
            {
                String [] permissions={Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // The answer arrives in onRequestPermissionsResult. That method calls onAccept
                // again only when every permission is granted.
                this.requestPermissions(permissions,9568924);
                return; //till granted
            }
        }
        Uri url=Uri.parse("https://signal.example:8081");
        Intent intentCall = new Intent(this, CallActivity.class);
        intentCall.setData(url);
        intentCall.putExtra("ROOMID", roomName);
        intentCall.putExtra("IS_INITIATOR",false);
        intentCall.putExtra("SENDERID", getIntent().getStringExtra("userId"));
        intentCall.putExtra("LOOPBACK",false);
        intentCall.putExtra("VIDEO_CALL", withVideo);
        intentCall.putExtra("CAMERA2", withVideo);
        intentCall.putExtra("VIDEOCODEC","VP8");
        intentCall.putExtra("HWCODEC",true);
        intentCall.putExtra("CAPTURETOTEXTURE", true);
        intentCall.putExtra("AUDIOCODEC", "OPUS");
        finish();
        KeyguardManager myKM = (KeyguardManager) App.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Only on Android O and later with the keyguard locked is the call started through a
        // notification. Otherwise CallActivity is started directly.
        if(myKM.inKeyguardRestrictedInputMode() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            final NotificationManager mManager =  (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel vChannel=mManager.getNotificationChannel("infrontOfLockscreen");
            if(vChannel==null)
            {
                vChannel = new NotificationChannel("infrontOfLockscreen",
                        "ALARMO!",
                        NotificationManager.IMPORTANCE_HIGH);
                vChannel.setSound(null,null);
                mManager.createNotificationChannel(vChannel);
            }
                String caller=XMPPTransfer.getStringFromContactDBbyUserid(getIntent().getStringExtra("userId"),2);
                // Falls back to field 3 of the contact record when field 2 is null or empty.
                if(caller == null || caller.length()==0) caller=XMPPTransfer.getStringFromContactDBbyUserid(getIntent().getStringExtra("userId"),3);

                Notification notification = new Notification.Builder(App.getContext(), "infrontOfLockscreen")
                    .setContentTitle(App.getContext().getString(R.string.app_name))
                    .setContentText("CALLING: "+caller)
                    .setSmallIcon(R.drawable.g2c_shapeable)
                    .setFullScreenIntent(PendingIntent.getActivity(App.getContext(), 0, intentCall, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .build();
            // Insistent makes the notification's alert repeat until it is cancelled or the user
            // responds.
            notification.flags |= Notification.FLAG_INSISTENT;
            try {
                // Uses the fixed id 23846, so a second accept replaces the earlier notification.
                // If notify throws, the exception is ignored and no call is started.
                mManager.notify(23846, notification);
            } catch (Exception e) {
            }
        }
        else startActivity(intentCall);
    }
    public void onMute(View v)
    {
        // Mute silences the ringtone; the running MakeNoise loop still watches for a hangup and
        // the 40-second window.
        muted=!muted;
        ImageButton button = findViewById(R.id.muteButton);
        // The icon shows the new state: speaker_off while muted.
        button.setImageResource(muted?R.drawable.speaker_off:R.drawable.speaker_on);
    }
    public void onDecline(View v)
    {
        App.mVideoChatIsActive=false;
        keepPlaying=false;
        // Also sets keepPlaying false so the ringing loop ends, then sends a type 4 message to the
        // caller.
        XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith,4,App.mLastRoomName,!App.mWithVideo,false);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        // No results at all is treated as a refusal, and the call is declined.
        if(grantResults.length==0 ){onDecline(null);return;}
        for (int i = 0; i < grantResults.length; i++)
        {
            // A single denied permission declines the whole call.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                onDecline(null);
                return;
            }
        }
        // The code must match the one passed to requestPermissions in onAccept, or a grant starts
        // nothing.
        if (requestCode == 9568924) onAccept(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as declining. super still handles the key event afterwards.
        if(keyCode==KeyEvent.KEYCODE_BACK) onDecline(null);
        return super.onKeyDown(keyCode, event);
    }
}
