/*
 * Handles push messages: each message is logged and the XMPP connection is started. A data message
 * naming a known sender may trigger an online message to that contact, at most once per 30 seconds
 * for this service instance. New tokens are logged and stored in shared preferences.
 */
package com.misatix.android.billionairapp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getName();
    
	/**
	 * Corrected time, in seconds, of the last data message that passed the 30-second throttle; it
	 * starts at 0, so the first message passes.
	 */
	long lastFCMOnlineSendTime = 0;
	public void onMessageSent(String msgID) { // Called if the message is successfully sent to the server.
	}

    public void onMessageReceived(RemoteMessage message) {
		XMPPTransfer.writeFCMToLogFile("FCM_onMessageReceived_From: " + message.getFrom());
    	
    	XMPPTransfer.StartXmpp(false);

    	Map<String, String> data = message.getData();
        if (data.size() > 0) {
        	// Seconds from the local clock plus the server offset; for example, a message accepted
        	// at 1000 lets the next one through from 1030 on.
        	long currentTime = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
        	if ((lastFCMOnlineSendTime + 30L) <= currentTime) {
        		lastFCMOnlineSendTime = currentTime;
        		
        		String sender = data.get("sender");
	        	if (sender != null && sender.length() > 0) {
	        		XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(sender, 1);
	        		
	        		if (contact != null) {
	        			// Only send an online message if neither we nor the contact were active in the last 600 seconds
	        			if (((XMPPTransfer.mLastSendTime_OnlineMessages + 600L) <= currentTime) &&
			        		((contact.lastSeen + 600L) <= currentTime)) {
	        				XMPPTransfer.sendOnlineMsgToContact(contact);
	        			}
	        		}
	        	}
        	}
        }
    }

    public void onNewToken(String token) {
		XMPPTransfer.writeFCMToLogFile("FCM_onNewToken: " + token);
		// Stored under "firebaseToken", replacing any earlier token.
		FileTransferActivity.putSharedPreferencesString("firebaseToken", token);
    }
}
