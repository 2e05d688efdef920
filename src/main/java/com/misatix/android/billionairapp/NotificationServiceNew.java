/*
 * Handles each start intent by loading one stored note, identified by the row id in "EXTRA_ID",
 * and then either launching the selfie-check screen or showing a notification for it. Before that,
 * it may start contact sync and XMPP. notificationFromInfo builds the notification text from
 * contact-database lookups on the sender and the group. It hands that text to showNotification,
 * which adds a tap intent, a badge count and an icon. showNotification then posts the result as
 * the foreground notification, falling back to a plain post. Every path returns START_NOT_STICKY.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

public class NotificationServiceNew extends Service
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }

    /**
     * Builds the notification text and id for one note. The sender name comes from lookup field 2,
     * falling back to field 3 when field 2 is null or empty.
     */
    private void notificationFromInfo(DataAdapter.BotherMeNoteInfo info)
            {
                long rowId = info.getId();
                String pre = "";
                {
                    String fromPhonenumber = info.getMsgFrom();
                    pre = XMPPTransfer.getStringFromContactDBbyUserid(fromPhonenumber, 2); // first use displayname from contact
                    if (null == pre || 0 == pre.length())
                        pre = XMPPTransfer.getStringFromContactDBbyUserid(fromPhonenumber, 3); // then use userName
                }
                String accumulated = String.format(App.getContext().getResources().getString(R.string.pushAlert), pre); // do it like this to force format-string
                // The group must be at least 32 characters long, or substring throws. Only the
                // first 32 characters key the title lookup and the notification.
                String nGroup = info.getMsgGroup().substring(0, 32);
                String someString = null;

                String gTitle = XMPPTransfer.getStringFromContactDBbyUserid(nGroup, 16);
                String message = EmojiSupport.getEmotifiedText(App.textFromNote(info), 24, true).toString();
                // With no group title and a non-empty message, the message replaces the push-alert
                // text. A group of exactly 32 characters gets "sender: message". A longer group
                // gets the bare message, because it is prefixed with the group's display name
                // below.
                if ( ((null == gTitle) || (0 == gTitle.length())) && 0 < message.length() ) {
                    accumulated = info.getMsgGroup().length() <= 32 ? String.format("%s: %s", pre, message) : message;
                }

            if (info.getMsgGroup().length() > 32)
                someString = XMPPTransfer.getStringFromContactDBbyUserid(nGroup, 2); // use displayname as group

            // A group display name becomes the first line, which showNotification turns into the
            // title.
            if (someString != null && someString.length() > 0)
                accumulated = someString + "\n" + accumulated;
            // The id is 13372344 + rowId, for example 13372349 for row 5. showNotification reads
            // any id at or above 13372344 as a push and subtracts that base to get the row back.
            showNotification(nGroup, accumulated, 13000000 + (int) rowId + 372344);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String.format("onStartCommand() - intent: %s", intent != null ? intent.getAction() : null);

        try {
            String test = XMPPPhonenumber.mServerResponse;
        } catch (Throwable t) {}

        try {
            // Syncs when a phone number is stored but XMPP is not connected, or when the
            // sent-numbers timestamp is old. Throwables are swallowed so that a sync failure
            // cannot stop the note from being handled.
            if ( (!XMPPPhonenumber.ReadPhonenumber().isEmpty() && !App.XMPPGlobals.xmppIsConnected()) || XMPPTransfer.phonenumbersSentTimestampIsOld() ) {
                XMPPTransfer.writeToLogFile("NotificationServiceNew: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
                XMPPTransfer.SyncContactsAndStartXmpp(false, false);
            }
        } catch (Throwable t) {}

        if ("com.misatix.android.billionairapp.ACTION_STOP_FOREGROUND".equals(intent.getAction())) {
            stopForeground(true);
            return Service.START_NOT_STICKY;
        }

        // An intent without the extra yields -1. When no note is found, the service returns
        // without notifying.
        long rowId = intent.getLongExtra("EXTRA_ID", -1);
        DataAdapter dA = new DataAdapter();
        dA.open(true);
        DataAdapter.BotherMeNoteInfo info = dA.fetchBotherMeNote(rowId);
        dA.close();
        if (null == info) {
            return Service.START_NOT_STICKY;
        }

        // check receiveTime, selfieCheckSet
        if ((0 != info.getReceiveTime()) && (info.hasSelfieCheckSet())) {

            // On Android M and later, a missing camera permission drops the note with neither the
            // activity nor a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (PackageManager.PERMISSION_GRANTED != App.getContext().checkSelfPermission(Manifest.permission.CAMERA)) {
                    return Service.START_NOT_STICKY;
                }

            Intent externalSelfie = new Intent(App.getContext(), SelfieCheckActivity.class);
            externalSelfie.putExtra("EXTRA_INCOMING_NOTE", true);
            externalSelfie.putExtra("EXTRA_ID", info.getId());
            // NEW_TASK is required to start an activity from a non-activity context.
            externalSelfie.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(externalSelfie);
        }
        else {
            notificationFromInfo(info);
        }

        return Service.START_NOT_STICKY;
    }



    /**
     * Uses the first emoji's drawable in the note, or g2c_shapeable when there is none. If the
     * emoji lookup throws, drawable stays 0. Any decode failure returns null, and the caller then
     * omits the large icon.
     */
    protected Bitmap getBitmapForNote (String note)
    {
        @DrawableRes int drawable = 0;
        try {
            int sharpChimpId = EmojiSupport.getFirstEmoId(note);
            if (sharpChimpId != 0) drawable = sharpChimpId;
            else                   drawable = R.drawable.g2c_shapeable;
        } catch(Throwable t) {}

        try {
            Resources res = App.getContext().getResources();
            return BitmapFactory.decodeResource(res, drawable);
        } catch(Throwable t) {
            return null;
        }
    }

    /**
     * Posts a notification under the id counter. Its tap opens FunctionChoiceActivity, and its
     * badge shows the count of notes with sendState 6.
     */
    public void showNotification(String group, String message, int counter)
    {
        Context ctx = App.getContext();
        Intent intentChatted = new Intent(ctx, FunctionChoiceActivity.class);
        // only on push add stuff for chatted user
        if (counter >= 13372344) {
            intentChatted.putExtra("EXTRA_CHAT_WITH", group);
            intentChatted.putExtra("EXTRA_ID", counter - 13372344);
        }
        intentChatted.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using counter as the request code keeps each note's PendingIntent separate. Without it,
        // FLAG_UPDATE_CURRENT would overwrite one note's extras with another's, because extras do
        // not make intents distinct.
        PendingIntent pendIntentChatted = PendingIntent.getActivity(ctx, counter, intentChatted, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;
        Bitmap m_bitmap = null;
        try {
            m_bitmap = getBitmapForNote(message);
        } catch(Throwable t) {}

        DataAdapter tempDb = new DataAdapter();
        tempDb.open(true);
        // The badge number counts notes with sendState 6; the database handle opened here is
        // closed once the count is read.
        Cursor unseenCursor = tempDb.fetchAllBotherMeNotesWhere("sendState = 6");
        int unseenCount = unseenCursor.getCount();
        unseenCursor.close();
        tempDb.close();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lines set the title and text. For example, "Team\nAlice: hi" gives the title "Team"
        // and the text "Alice: hi". Any lines after the second are not shown.
        String[] msgLines = message.split("\n");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Android O and later requires a channel. Creating an existing id again is allowed, so
            // doing it on every call is harmless.
            NotificationChannel channel = new NotificationChannel("Notes channel", name, importance);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(ctx, channel.getId());
            builder.setContentIntent(pendIntentChatted)
                    .setSmallIcon(R.drawable.g2c_shapeable)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(unseenCount)
                    .setContentText(message);
            if (msgLines.length > 1)
                builder.setContentTitle(msgLines[0]).setContentText(msgLines[1]);
            if (m_bitmap != null)
                builder.setLargeIcon(m_bitmap);
            notification = builder.build();
        }
        else {
            // Before O there are no channels, so the compat builder is used without one. The
            // settings match the branch above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

            builder.setContentIntent(pendIntentChatted)
                    .setSmallIcon(R.drawable.g2c_shapeable)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(unseenCount)
                    .setContentText(message);
            if (msgLines.length > 1)
                builder.setContentTitle(msgLines[0]).setContentText(msgLines[1]);
            if (m_bitmap != null)
                builder.setLargeIcon(m_bitmap);
            notification = builder.build();
        }
        try {
            // counter is at least 13000000 for any non-negative rowId, so the id is never the zero
            // that startForeground rejects. If startForeground throws, the error is logged and the
            // same notification is posted normally.
            startForeground(counter, notification);
        } catch (Exception e) {
            XMPPTransfer.writeToLogFile(String.format("showNotification(): %s\n", e));
            notificationManager.notify(counter, notification);
        }

    }

}
