/*
 * Runs as a JobIntentService that keeps a broadcast receiver registered for alert, overlay,
 * screen-on and unlock broadcasts. It reacts by posting chat notifications for notes in send state
 * 6, or by launching SelfieCheckActivity for received notes that have a selfie check. A
 * PhoneStateListener keeps call state in static flags; alerts arriving while the phone rings or a
 * call is up are queued in delayedAlarms and rebroadcast by Handler runnables. alarmAlertNoteId
 * acts as a short launch lock that allowNextAlerts clears 2 or 5 seconds later. onCreate must run
 * first, since it creates and registers every receiver that onDestroy unregisters.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.misatix.android.billionairapp.DataAdapter.BotherMeNoteInfo;

import java.util.ArrayList;
import java.util.Random;

/**
 * Most state is static, so the receiver, the runnables and the phone listener share it across
 * service instances; service points at the latest created instance and is cleared in onDestroy.
 */
public class NotificationService extends JobIntentService {
	/**
	 * Created in onCreate and registered under four separate filters; onStartCommand can
	 * unregister and re-register it.
	 */
	private Receiver receiver;

	/**
	 * Built at class initialization, so it posts to the looper of the thread that first
	 * initializes this class.
	 */
	static Handler myHandler = new Handler();
	/**
	 * These three flags are written only by phoneStateListener; first5minOfCall is true from
	 * off-hook until ringForDelayedAlarms runs or the call state changes.
	 */
	static private boolean isRinging = false;
	static private boolean isCalling = false;
	static private boolean first5minOfCall = false;

	/**
	 * -1 means a launch is allowed; a note id (>= 0) or -2 for a bug-me launch blocks further
	 * launches until allowNextAlerts resets it.
	 */
	static private long alarmAlertNoteId = -1;

	/**
	 * Null while nothing is queued; onReceive creates it lazily and fireDelayedAlarms sets it back
	 * to null after rebroadcasting.
	 */
	static private ArrayList<Long> delayedAlarms; 

	static private WindowManager wm = null;
	static private int MINY = 25; // status bar height, updated in onCreate()

	/**
	 * Remembers the last seen connectivity so the sync in mNetworkStateReceiver runs only on a
	 * change from disconnected to connected.
	 */
	static boolean mIsConnected = false;

	private static class Receiver extends BroadcastReceiver implements View.OnTouchListener, View.OnClickListener {
				
		@SuppressLint({ "InlinedApi", "Wakelock", "NewApi" })
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compared with equals below, so every delivered intent is expected to carry an
			// action.
			final String action = intent.getAction();
			String.format("onReceive() - intent: %s", action);

			// Becomes 1 for screen-on and unlock broadcasts, or when the intent asks for bug-me
			// behaviour through EXTRA_LIKE_BUGME.
			int likeBugMeFlag = 0;
			boolean showActivity = false;

			// Retrieve alert id from intent
			long newAlarmAlertNoteId = -1;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			
			// Derives enableBugMe once, when it has never been stored. If either display pref is
			// on and both keys exist, it is stored as true; if both read false (for example unlock
			// stored false, screen-on missing), unlock is forced back to true and enableBugMe is
			// stored false.
			if (!prefs.contains("enableBugMe")) {
				if (prefs.getBoolean("showBotherMeNoteOnUnlock", true) || prefs.getBoolean("showBotherMeNoteOnScreenOn", false)) {
					if (prefs.contains("showBotherMeNoteOnUnlock") && prefs.contains("showBotherMeNoteOnScreenOn"))
						prefs.edit().putBoolean("enableBugMe", true).apply();
				} else
					prefs.edit().putBoolean("showBotherMeNoteOnUnlock", true).putBoolean("enableBugMe", false).apply();
			}
			// Unlock only counts when showBotherMeNoteOnUnlock is on; screen-on always enters this
			// scan.
			if (action.equals(Intent.ACTION_SCREEN_ON) || (action.equals(Intent.ACTION_USER_PRESENT) && prefs.getBoolean("showBotherMeNoteOnUnlock",  true))) {
					DataAdapter mDbHelper = new DataAdapter();
					mDbHelper.open(true);
					Cursor cur = mDbHelper.fetchAllBotherMeNotes();
					cur.moveToFirst();

					long nowbut = System.currentTimeMillis();
					// The server offset is in seconds, hence the factor 1000: an offset of 3 moves
					// nowbut 3000 ms ahead of the local clock.
					nowbut = nowbut + (App.mDiffNosServerTimeVsLocalTime * 1000);
					boolean isTimeToShow = false;
					
					while (!cur.isAfterLast()) {
						DataAdapter.BotherMeNoteInfo oInfo = DataAdapter.createBotherMeNoteInfoFromCursor(cur);
						// Unlock always qualifies, screen-on only with showBotherMeNoteOnScreenOn;
						// the value does not depend on the note, only on the broadcast and prefs.
						if (prefs.getBoolean("showBotherMeNoteOnScreenOn", false) || (action.equals(Intent.ACTION_USER_PRESENT)))
							isTimeToShow = true;
						else
							isTimeToShow = false;
						
						// Alarm types 1 and 2 set showActivity once their time is at or before the
						// server-adjusted now.
						if (oInfo != null && (oInfo.getAlarmType() == 1 || oInfo.getAlarmType() == 2)) {													
							long alarmT = oInfo.getAlarmTime();
							if (alarmT <= nowbut && isTimeToShow)
								showActivity = true;
						}
						
						if (oInfo != null && oInfo.getBugMeMode() == 1) {
							if (isTimeToShow)
								showActivity = true;
						}
						
						// notifications wanted?
						if (!prefs.getBoolean("disableNotifications", false) && oInfo != null) {
							// Each note in send state 6 gets its own notification, keyed by note
							// id in notificationFromInfo, so repeated screen-on events replace
							// rather than stack them.
							if (oInfo.getSendState() == 6) {
								NotificationService.notificationFromInfo(oInfo);
							}
						}
						cur.moveToNext();
					}
					cur.close();
					mDbHelper.close();
			}
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
			}

			// The launch logic runs for unlock or screen-on when bug-me is enabled and the
			// matching display pref is on, for every ACTION_ALERT, or when the scan above found a
			// due note.
			if ((action.equals(Intent.ACTION_USER_PRESENT) && prefs.getBoolean("showBotherMeNoteOnUnlock", true) && prefs.getBoolean("enableBugMe", true)) || 
					(action.equals(Intent.ACTION_SCREEN_ON) && prefs.getBoolean("showBotherMeNoteOnScreenOn", false) && prefs.getBoolean("enableBugMe", true)) ||
					(action.equals(NotificationService.ACTION_ALERT)) || showActivity) {

				// Screen-on and unlock broadcasts carry no EXTRA_ID, so the id stays -1 for them.
				newAlarmAlertNoteId = intent.getLongExtra(EXTRA_ID, -1);

				// get AlertNote
				BotherMeNoteInfo oInfoAlarm = null;
				// Only alerts load a note; an alert for an id no longer in the database ends
				// handling here.
				if (action.equals(NotificationService.ACTION_ALERT)) {
					DataAdapter mDbHelper = new DataAdapter();
					mDbHelper.open(true);
					oInfoAlarm = mDbHelper.fetchBotherMeNote(newAlarmAlertNoteId);
					mDbHelper.close();
					if (oInfoAlarm == null)
						return;
				}

				String showTxt="";

				Intent i = null;
				// Without a receive time or selfie check, only a notification is possible and i
				// stays null. For screen-on and unlock oInfoAlarm is null too, so i stays null and
				// the launch block further down is skipped.
				if (oInfoAlarm == null || oInfoAlarm.getReceiveTime() == 0 || !oInfoAlarm.hasSelfieCheckSet()) {
					if (!prefs.getBoolean("disableNotifications", false) && oInfoAlarm != null && oInfoAlarm.getSendState() == 6) {
						NotificationService.notificationFromInfo(oInfoAlarm);
					}
				} else {
					// On API 23 and later the selfie check needs the camera, so handling stops
					// without that runtime permission.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						if (App.getContext().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
							// CAMERA permission not granted..
							return;
						}
					}
					DataAdapter mDbHelper = new DataAdapter();
					try {
						// The activity intent is built only if the note has no photo or video, or
						// its photo file already exists; an exception from getPhotoFile leaves i
						// null.
						if ((!oInfoAlarm.hasPhoto() && !oInfoAlarm.hasVideo()) || mDbHelper.getPhotoFile(oInfoAlarm.getId()).exists() == true) {
							i = new Intent(context.getApplicationContext(), SelfieCheckActivity.class);
						}
					}
					catch (Exception ev) {
					}
				}
				if (i != null)
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// start bugme - activity ?
				if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON) || intent.getBooleanExtra(EXTRA_LIKE_BUGME, false))
					likeBugMeFlag = 1;

				boolean noAlertSound = intent.getBooleanExtra(EXTRA_NO_SOUND, false);
				boolean enforceBugMe = intent.getBooleanExtra(EXTRA_ENFORCE_BUGME, false);
				boolean isFromChat = intent.getBooleanExtra(EXTRA_IS_FROM_CHAT, false);

				boolean hasSelfieCheck = intent.getBooleanExtra(EXTRA_INCOMING_NOTE, false);

				// Only plain alerts are held back during a call; bug-me style or enforced alerts
				// skip this block.
				if (action.equals(NotificationService.ACTION_ALERT) && likeBugMeFlag == 0 && !enforceBugMe) {
					// the timer is rising ALARM INFO during isRinging or isCalling
					if (isRinging || isCalling) {
						// Ids are appended without a duplicate check, so an id queued twice is
						// rebroadcast twice.
						if (newAlarmAlertNoteId != -1) {
							if (delayedAlarms == null)
								delayedAlarms = new ArrayList<Long>();
							delayedAlarms.add(newAlarmAlertNoteId);
						}
						// notifications wanted?
						if (!prefs.getBoolean("disableNotifications", false)) {
							showTxt = "alarm during ring/call: " + oInfoAlarm.getText();
							// All during-call notices share id 13372343, so each replaces the
							// previous one, and fireDelayedAlarms cancels it. substring(0, 32)
							// requires msgGroup to be at least 32 characters long.
							NotificationService.showNotification(oInfoAlarm.getMsgGroup().substring(0, 32), showTxt, 13372343);
						}
					}
					// While ringing the alert stops here after being queued; an active call stops
					// it at the isCalling check below.
					if (isRinging)
						return;
					if ((!noAlertSound) && isCalling) {
						if (!first5minOfCall)
							noAlertSound = true;
						else
							noAlertSound = false;
					}
					if (isCalling)
						return;
				}

				boolean showOneAlarmNote = false;

				// Every pass posts another reset; a silent alert frees the lock after 2 s, a
				// sounding one after 5 s.
				if (noAlertSound)
					myHandler.postDelayed(allowNextAlerts, 2000); // allows the next alert after 2 sec.
				else
					myHandler.postDelayed(allowNextAlerts, 5000); // allows the next alert after 5 sec.

				// get alarmInfo
				if (alarmAlertNoteId == -1 && !isCalling && !isRinging && i!=null) {
					alarmAlertNoteId = newAlarmAlertNoteId;
					if (alarmAlertNoteId != -1) {
						i.putExtra(EXTRA_ID, alarmAlertNoteId);
						i.putExtra(EXTRA_ALARM_TYPE, intent.getIntExtra(EXTRA_ALARM_TYPE, 0));
					}
										
					if (likeBugMeFlag != 0) {
						i.putExtra(EXTRA_LIKE_BUGME, true);
						// -2 keeps the lock held while making the id check below fail, so bug-me
						// launches go through the note scan.
						alarmAlertNoteId = -2;
					}
					
					if (enforceBugMe)
						i.putExtra(EXTRA_ENFORCE_BUGME, true);
					 
					if (isFromChat)
						i.putExtra(EXTRA_IS_FROM_CHAT, true);
					
					if (hasSelfieCheck)
						i.putExtra(EXTRA_INCOMING_NOTE, true);

					// A real note id launches directly; otherwise the scan decides whether
					// anything is worth showing.
					if (alarmAlertNoteId >= 0)
						showOneAlarmNote = true;

					if (!showOneAlarmNote) {
						boolean enableBugMe = prefs.getBoolean("enableBugMe", true);
						long nowbut = System.currentTimeMillis();
						// server switch:
						final long servertimeoffset = App.mDiffNosServerTimeVsLocalTime;
						// synch system time:
						nowbut = nowbut + (servertimeoffset * 1000);

						DataAdapter mDbHelper = new DataAdapter();
						mDbHelper.open(true);
						Cursor cur = mDbHelper.fetchAllBotherMeNotes();
						// Walks from the last row back to the first, so cur.isLast() below is true
						// only on the first row visited.
						cur.moveToLast();

						// show alarm alerts only if exist && show bugMe notes
						// only if
						// alarm
						// or bugMe note:

						while (!cur.isBeforeFirst()) {
							DataAdapter.BotherMeNoteInfo oInfoAlarm2 = DataAdapter.createBotherMeNoteInfoFromCursor(cur);
							int likeBugMeFlag2 = 0;
							long alarmT = 0;
							if (oInfoAlarm2 != null) {
								// bugMeMode: 0=undef, 1=bugme, 2=no-bugme
								likeBugMeFlag2 = oInfoAlarm2.getBugMeMode();
								// Mode 0 counts as bug-me when bug-me is enabled, so any such note
								// sets showOneAlarmNote.
								if (likeBugMeFlag2 == 0 && enableBugMe)
									likeBugMeFlag2 = 1;
								// look for past alarms or notes:
								if (oInfoAlarm2.getAlarmType() == 1) {
									alarmT = oInfoAlarm2.getAlarmTime();
									if (alarmT <= nowbut)
										showOneAlarmNote = true;
								}
								// Only the last row can set the flag this way, and only if its
								// mode is not 2.
								if (enableBugMe && cur.isLast() && oInfoAlarm2.getBugMeMode() != 2)
									showOneAlarmNote = true;
								if (likeBugMeFlag2 == 1)
									showOneAlarmNote = true;
							}
							cur.moveToPrevious();
						}
						cur.close();
						mDbHelper.close();
					}
					// If nothing qualifies, no activity starts and alarmAlertNoteId stays set
					// until allowNextAlerts clears it.
					if (showOneAlarmNote)
						context.startActivity(i);
				}

			}

			if (action.equals(NotificationService.ACTION_OVERLAY)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (Settings.canDrawOverlays(context)) {
						showActivity = true;
					}
				}
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Returning true consumes every touch event given to this listener.
			return true;
		}

		@Override
		public void onClick(View v) {

		}

	}

	/**
	 * Posted 5 s after the phone goes idle: it cancels the during-call notice, rebroadcasts each
	 * queued note as ACTION_ALERT to this package, where Receiver picks it up with the call flags
	 * cleared, and then empties the queue.
	 */
	private static Runnable fireDelayedAlarms = new Runnable() {
		public void run() {
			if (delayedAlarms != null) {
				NotificationManager mNtfMan =
						(NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				mNtfMan.cancel(13372343);

				DataAdapter mDbHelper = new DataAdapter();
				mDbHelper.open(true);
				for (int a=0; a<delayedAlarms.size(); a++) {

					// A note deleted since it was queued yields null and is skipped.
					BotherMeNoteInfo oInfoAlarm = mDbHelper.fetchBotherMeNote(delayedAlarms.get(a));
					if (oInfoAlarm == null)
						continue;

					Intent i = new Intent(ACTION_ALERT).setPackage(App.getContext().getPackageName());

					i.putExtra(EXTRA_ID, oInfoAlarm.getId());
					i.putExtra(EXTRA_ALARM_TYPE, oInfoAlarm.getAlarmType());
					// Sound is attached only when the low three bits equal 2: type 10 (binary
					// 1010) gives 2 and includes it, type 1 gives 1 and does not.
					if ((oInfoAlarm.getAlarmType() & 7) == 2) {
						if (oInfoAlarm.getAlarmSound() != null)
							i.putExtra(EXTRA_ALARM_SOUND, oInfoAlarm.getAlarmSound());
					}

					App.getContext().sendBroadcast(i);				

				}
				mDbHelper.close();
				// Clearing the queue makes later posts of this runnable do nothing.
				delayedAlarms = null;
			}
		}
	};
	
	/**
	 * Posted 5 minutes into a call: it rebroadcasts each queued note and posts a notice, but keeps
	 * delayedAlarms so fireDelayedAlarms still finds the ids when the call ends.
	 */
	private static Runnable ringForDelayedAlarms = new Runnable() {
		public void run() {
			if (delayedAlarms != null) {
				DataAdapter mDbHelper = new DataAdapter();
				mDbHelper.open(true);
				for (int a=0; a<delayedAlarms.size(); a++) {

					BotherMeNoteInfo oInfoAlarm = mDbHelper.fetchBotherMeNote(delayedAlarms.get(a));
					if (oInfoAlarm == null)
						continue;

					Intent i = new Intent(ACTION_ALERT).setPackage(App.getContext().getPackageName());

					i.putExtra(EXTRA_ID, oInfoAlarm.getId());
					i.putExtra(EXTRA_ALARM_TYPE, oInfoAlarm.getAlarmType());
					if ((oInfoAlarm.getAlarmType() & 7) == 2) {
						if (oInfoAlarm.getAlarmSound() != null)
							i.putExtra(EXTRA_ALARM_SOUND, oInfoAlarm.getAlarmSound());
					}

					App.getContext().sendBroadcast(i);
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
					// notifications wanted?
					if (!prefs.getBoolean("disableNotifications", false)) {

						String showTxt = "";

						showTxt = "alarm during ringing: " + oInfoAlarm.getText();

						NotificationService.showNotification(oInfoAlarm.getMsgGroup().substring(0, 32),
								showTxt, 13372343);
					}
				}
				mDbHelper.close();
			}
			// Runs even with an empty queue, which ends the first-five-minutes window of the call.
			first5minOfCall = false;
		}
	};

	private static Runnable allowNextAlerts = new Runnable() {
		public void run() {
			alarmAlertNoteId = -1;
		}
	};

	/**
	 * Registered in onCreate and removed in onDestroy; state values follow TelephonyManager's
	 * call-state constants.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		/**
		 * 0 => IDLE <br>
		 * 1 => RINGING <br>
		 * 2 => OFFHOOK <br>
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			String.format("onCallStateChanged(): state=%s, #=%s", state, incomingNumber);
			switch (state) {
			case 0:
				// was ringing:
				isRinging = false;
				isCalling = false;
				//set timer to delayed raise ALARM INFO 
				first5minOfCall = false;
				// Runnables already posted are never removed, so a timer from an earlier call can
				// still fire.
				if (delayedAlarms != null)
					myHandler.postDelayed(fireDelayedAlarms, 5000); 
				break;

			case 1:
				// phone ringing:
				isRinging = true;
				isCalling = false;
				first5minOfCall = false;
				// Ringing and off-hook both clear keepPlaying; nothing in this class sets it back
				// to true.
				keepPlaying = false;
				break;

			default:
				// phone is calling:
				isRinging = false;
				isCalling = true;
				first5minOfCall = true;
				keepPlaying = false;
				// announce delayed alarms again after 5 minutes of the call
				if (delayedAlarms != null)
					myHandler.postDelayed(ringForDelayedAlarms, 5*60*1000);
				break;
			}
		}
	};

	static public boolean keepPlaying = true;

	/**
	 * ACTION_ALERT serves both as the broadcast action Receiver listens for and as a start action
	 * handled by onStartCommand.
	 */
	public final static String ACTION_ALERT = "com.misatix.android.billionairapp.ACTION_ALERT";
	public final static String EXTRA_ALARM_SOUND = "EXTRA_ALARM_SOUND";
	public final static String EXTRA_ALARM_TYPE = "EXTRA_ALARM_TYPE";
	public final static String EXTRA_ID = "EXTRA_ID";
	public final static String EXTRA_LIKE_BUGME = "EXTRA_LIKE_BUGME";
	public final static String EXTRA_ENFORCE_BUGME = "EXTRA_ENFORCE_BUGME";
	public final static String EXTRA_NO_SOUND = "EXTRA_NO_SOUND";
	public final static String EXTRA_IS_FROM_CHAT = "EXTRA_IS_FROM_CHAT";

	public final static String ACTION_OVERLAY = "com.misatix.android.billionairapp.ACTION_OVERLAY";

	public final static String ACTION_UPDATE = "com.misatix.android.billionairapp.ACTION_UPDATE";
	public final static String EXTRA_TEXT = "EXTRA_TEXT";
	public final static String EXTRA_TICKER_TEXT = "EXTRA_TICKER_TEXT";

	public final static String EXTRA_INCOMING_NOTE = "EXTRA_INCOMING_NOTE";
	public final static String EXTRA_REREGISTER_RECEIVERS = "EXTRA_REREGISTER_RECEIVERS";

	private static NotificationService service = null;

	static private int counter = 0;
	
	static private Random rand;

	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Uses the outer service's getSystemService, so this receiver depends on the service
	        // instance that registered it.
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm != null) {
	            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	            if (activeNetwork != null && activeNetwork.isConnected() && !mIsConnected) {
	                mIsConnected = true;
	    			try {
	    				String tmpresp = XMPPPhonenumber.mServerResponse; // from
	    				// main
	    				// server..
	    				// 'mServerResponse'
	    				if (tmpresp == null) {
	    				}
	    			} catch (Throwable ex1) {
	    			}

	    			try {
	    				// wait 5 sec. before syncing, on a thread of its own, not the receiver's main thread
	    				new Thread(new Runnable() {
	    				public void run() {
	    				try {
	    					Thread.sleep(5000);
	    				} catch (InterruptedException e) {
	    				}
	    				try {
	    				// With no stored phone number, or with XMPP already connected, the sync
	    				// runs only if the sent-number timestamp is old; otherwise the thread ends
	    				// here.
	    				if (XMPPPhonenumber.ReadPhonenumber().isEmpty() || App.XMPPGlobals.xmppIsConnected()) {
		    				if (!XMPPTransfer.phonenumbersSentTimestampIsOld())
		    					return;
	    				}
	    				XMPPTransfer.writeToLogFile("NotificationService: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
						XMPPTransfer.writeMsgStatToLogFile("NotificationService.BroadcastReceiver SyncContactsAndStartXmpp\n");
						XMPPTransfer.SyncContactsAndStartXmpp(false, false);
	    				// A stored XMPP phone number together with a missing own user id or JID
	    				// starts the number sync thread.
	    				if (XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr") != null
	    						&& XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr").length() > 0 
	    						&& (App.XMPPGlobals.getMyXmppUserid() == null || App.XMPPGlobals.getMyXmppUserid().length() == 0
	    						|| App.XMPPGlobals.getMyXmppJid() == null || App.XMPPGlobals.getMyXmppJid().length() == 0)) {
	    						XMPPTransfer.StartSyncMyNumberThread();
	    				}
	    				// A failed file load makes the job pool start its first job again.
	    				if (FileTransfer.mLoadFileFailed)
	    					App.mJobPool.startFirst();
	    				} catch (Throwable ex2) {
	    				}
	    				}
	    				}).start();
	    			} catch (Throwable ex1) {
	    			}	    			
	            } else {
	                mIsConnected = false;
	            }
	        }
	    }
	};
	
	/**
	 * The same receiver is registered under four filters, all not exported; system broadcasts such
	 * as SCREEN_ON still reach it, and ACTION_ALERT from this package does too.
	 */
	void myRegisterReceiver() {
		IntentFilter filter;

		// Dynamically register for the SCREEN_ON, See context.registerReceiver
		// JavaDoc
		filter = new IntentFilter(ACTION_ALERT);	
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		filter = new IntentFilter(ACTION_OVERLAY);
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	public void onCreate() {
		super.onCreate();

		// Sets the shared state before registering receivers, since they may fire as soon as they
		// are registered.
		service = this;
		rand = new Random();

		receiver = new Receiver();
		myRegisterReceiver();

		IntentFilter statusIntentFilter = new IntentFilter();
		statusIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, statusIntentFilter);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Without the phone-state permission the SecurityException is swallowed and isRinging
			// and isCalling stay false, so alerts are never queued.
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
		}

		// Overrides the 25 px default with the platform status bar height when that resource
		// exists.
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			MINY = getResources().getDimensionPixelSize(id);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 13372342 is the id used for ACTION_UPDATE notifications; chat and during-call notices
		// are left in place.
		notificationManager.cancel(13372342); 

		unregisterReceiver(receiver);
		unregisterReceiver(mNetworkStateReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		service = null;
	}
	/**
	 * Called by JobIntentService for queued work, and also directly and synchronously from
	 * onStartCommand with a rebuilt intent.
	 */
	@Override
	protected void onHandleWork(Intent intent) {

		try {
			String tmpresp = XMPPPhonenumber.mServerResponse; // from main server.. 'mServerResponse'
			if (tmpresp == null) {
			}
		} catch (Throwable ex1) {
		}
		
		try {
			boolean doSync = true;
			// The same sync rule as the connectivity receiver: skip when no number is stored or
			// XMPP is connected, unless the sent-number timestamp is old.
			if (XMPPPhonenumber.ReadPhonenumber().isEmpty() || App.XMPPGlobals.xmppIsConnected()) {
				if (!XMPPTransfer.phonenumbersSentTimestampIsOld())
					doSync = false;
			}
			if (doSync) {
				XMPPTransfer.writeToLogFile("NotificationService: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
				XMPPTransfer.SyncContactsAndStartXmpp(false, false);
			}
		} catch (Throwable ex1) {
		}

		long newAlarmAlertNoteId = intent.getLongExtra(NotificationService.EXTRA_ID, -1);

		// detect incoming note and start SelfieCheckActivity:
		DataAdapter mDbHelper = new DataAdapter();
		mDbHelper.open(true);
		BotherMeNoteInfo oInfoAlarm = mDbHelper.fetchBotherMeNote(newAlarmAlertNoteId);
		mDbHelper.close();
		if (oInfoAlarm == null)
			return;

		// Only notes that were received and carry a selfie check open SelfieCheckActivity, marked
		// as an incoming note.
		if (oInfoAlarm.getReceiveTime() != 0 && oInfoAlarm.hasSelfieCheckSet()) {
			// still got a sent note:
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (App.getContext().checkSelfPermission(
						android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// permission not granted..
					return;
				}
			}
			Intent i2 = new Intent(App.getContext(), SelfieCheckActivity.class);
			i2.putExtra(NotificationService.EXTRA_INCOMING_NOTE, true);
			i2.putExtra(NotificationService.EXTRA_ID, oInfoAlarm.getId());
			i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// start pop up note activity:
			App.getContext().startActivity(i2);
			// no notification:
		} else {
			// no alarm:
			String msgTxt = App.getContext().getResources().getString(R.string.newMessage);
			int textLength = App.textFromNote(oInfoAlarm).length();
		}
	}

	/**
	 * START_STICKY lets the system restart the service with a null intent, which the null check
	 * below handles.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle intent and update alarm
		String action = null;
		if (intent != null)
			action = intent.getAction();

		String.format("onStartCommand() - intent: %s", action);

		if (action != null) {
			if (action.equals(ACTION_UPDATE)) {
				if (!PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("disableNotifications", false)) {
					String text = intent.getStringExtra(EXTRA_TEXT);
					String ticker = intent.getStringExtra(EXTRA_TICKER_TEXT);
					// Both extras are required, and an empty ticker is rejected too, before
					// notifying under the fixed id 13372342.
					if (text == null || ticker == null || ticker.equals("")) {
						Log.e("NotificationService", "One or more extras are missing.");
					} else {
						showNotification(text, ticker, 13372342);
					}
				}
			} else if (action.equals(ACTION_ALERT)) {
				// Re-registering lets the receiver pick up its filters again without restarting
				// the service.
				if (intent.getBooleanExtra(EXTRA_REREGISTER_RECEIVERS, false)) {
					unregisterReceiver(receiver);
					myRegisterReceiver();
				} else {
					// Copies only the known extras into a fresh explicit intent; missing ones take
					// the defaults shown.
					Intent i = new Intent(ACTION_ALERT, null, this, NotificationService.class);
					i.putExtra(NotificationService.EXTRA_ALARM_TYPE, intent.getIntExtra(EXTRA_ALARM_TYPE, 0));
					i.putExtra(NotificationService.EXTRA_ALARM_SOUND, intent.getStringExtra(EXTRA_ALARM_SOUND));
					i.putExtra(NotificationService.EXTRA_ID, intent.getLongExtra(EXTRA_ID, -1));
					i.putExtra(NotificationService.EXTRA_LIKE_BUGME, intent.getBooleanExtra(EXTRA_LIKE_BUGME, false));
					i.putExtra(NotificationService.EXTRA_ENFORCE_BUGME, intent.getBooleanExtra(EXTRA_ENFORCE_BUGME, false));
					i.putExtra(NotificationService.EXTRA_NO_SOUND, intent.getBooleanExtra(EXTRA_NO_SOUND, false));
					i.putExtra(NotificationService.EXTRA_IS_FROM_CHAT, intent.getBooleanExtra(EXTRA_IS_FROM_CHAT, false));
					i.putExtra(NotificationService.EXTRA_INCOMING_NOTE, intent.getBooleanExtra(EXTRA_INCOMING_NOTE, false));

					onHandleWork(i);
				}
			}
		}

		return START_STICKY;
	}

	private static void notificationFromInfo(BotherMeNoteInfo oInfoAlarm) {
		String con = XMPPTransfer.getStringFromContactDBbyUserid(oInfoAlarm.getMsgFrom(), 2); // get
		// XmppUserName
		// from
		// contact-db
		if (con == null || con.length() == 0)
			con = XMPPTransfer.getStringFromContactDBbyUserid(oInfoAlarm.getMsgFrom(), 3); // get
		// Number
		// from
		// contact-db
		String showTxt = String.format(App.getContext().getResources().getString(R.string.pushAlert), con);
		// The first 32 characters of msgGroup serve as the chat target; groups longer than 32
		// characters get the group name lookup below.
		String toPhonenumber = oInfoAlarm.getMsgGroup().substring(0, 32);

		String con2 = XMPPTransfer.getStringFromContactDBbyUserid(toPhonenumber, 16);
		String msgTxt = App.textFromNote(oInfoAlarm);
		String emoMsgTxt = EmojiSupport.getEmotifiedText(msgTxt, 24, true).toString();
		// If the field 16 lookup is empty and the emoji text is non-empty, the message replaces
		// the pushAlert text: on its own for long groups, otherwise as "sender: text".
		if ((con2 == null || con2.length() == 0) && emoMsgTxt.length() > 0) {
			if (oInfoAlarm.getMsgGroup().length() > 32)
				showTxt = emoMsgTxt;
			else
				showTxt = String.format("%s: %s", con, emoMsgTxt);
		}
		con2 = null;
		// For long groups the field 2 name goes on a first line, which showNotification turns into
		// the title.
		if (oInfoAlarm.getMsgGroup().length() > 32)
			con2 = XMPPTransfer.getStringFromContactDBbyUserid(toPhonenumber, 2);
		// The id is note id plus 13372344: note 5 gives 13372349, and showNotification subtracts
		// the base to pass 5 on. The cast to int truncates large ids.
		if (con2 != null && con2.length() > 0)
			NotificationService.showNotification(toPhonenumber, con2 + "\n" + showTxt,
					(((int) oInfoAlarm.getId()) + 13372344));
		else
			NotificationService.showNotification(toPhonenumber, showTxt, (((int) oInfoAlarm.getId()) + 13372344));
	}

	/**
	 * Ids below 13372344 (13372342 and 13372343) open FunctionChoiceActivity without chat extras;
	 * higher ids carry the chat target and the note id.
	 */
	public static void showNotification(String chatWith, String text, int id) {
		Intent i = new Intent(App.getContext(), FunctionChoiceActivity.class);
        if (id >= 13372344) {
			i.putExtra("EXTRA_CHAT_WITH", chatWith);
			i.putExtra("EXTRA_ID", id-13372344);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_MULTIPLE_TASK 	| Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Using the notification id as request code keeps each PendingIntent apart;
	    // FLAG_CANCEL_CURRENT replaces an older one with the same code.
	    PendingIntent activity = PendingIntent.getActivity(App.getContext(), id, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
	    Bitmap bm = null;
	    try {
			// The large icon is the first emoji in the text, if any, otherwise the default
			// drawable; any decode failure leaves bm null and no large icon is set.
			int emoID = EmojiSupport.getFirstEmoId(text);
			int iconID = R.drawable.g2c_shapeable;
			if (emoID != 0)
				iconID = emoID;
			bm = BitmapFactory.decodeResource(App.getContext().getResources(), iconID);
	    }
	    catch (Throwable ev) {}
	    
		// count of notes with send state 6, shown as notification number
		int noteCnt = 0;
		DataAdapter mDbHelper = new DataAdapter();
		mDbHelper.open(true);
		// The count of notes in send state 6 becomes the badge number on every notification.
		Cursor cur = mDbHelper.fetchAllBotherMeNotesWhere("sendState = 6");
		noteCnt = cur.getCount();
		cur.close();
		mDbHelper.close();

		// With two or more lines, the first becomes the title and the second the text; later lines
		// are dropped. A single line stays as the text.
		String[] splittstr = text.split("\n");
		NotificationManager mgr =
				(NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notify;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String appName = App.getContext().getResources().getString(R.string.app_name);
			String channelId = "Notes channel";
			NotificationChannel notificationChannel =
					new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel with an existing id updates it rather than adding a second one,
			// so calling this on every notification is harmless.
			mgr.createNotificationChannel(notificationChannel);
			
			Notification.Builder noteBuilder =
			new Notification.Builder(App.getContext(), notificationChannel.getId());
			noteBuilder.setContentIntent(activity).setSmallIcon(R.drawable.g2c_shapeable).setWhen(System.currentTimeMillis())
			.setAutoCancel(true) .setNumber(noteCnt).setContentText(text);
		   if (splittstr.length > 1)
			   noteBuilder.setContentTitle(splittstr[0]).setContentText(splittstr[1]);
			if (bm != null)
				noteBuilder.setLargeIcon(bm);
			notify = noteBuilder.build();
		}
		else {
			// Before API 26 there are no channels, so the channel-less compat builder gets the
			// same fields.
			NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder(App.getContext());
		    noteBuilder.setContentIntent(activity).setSmallIcon(R.drawable.g2c_shapeable).setWhen(System.currentTimeMillis())
		    .setAutoCancel(true) .setNumber(noteCnt).setContentText(text);
		   if (splittstr.length > 1)
			   noteBuilder.setContentTitle(splittstr[0]).setContentText(splittstr[1]);
			if (bm != null)
				noteBuilder.setLargeIcon(bm);
			notify = noteBuilder.build();
		}

		try {
			// A failing notify is caught, so callers in the receiver loops keep running.
			mgr.notify(id, notify);
		} catch (Exception ev) {
				String.format("showNotification(): %s", ev);
		}
	}
}
