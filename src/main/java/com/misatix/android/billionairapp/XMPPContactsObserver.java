package com.misatix.android.billionairapp;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

/**
 * Watches the phone's contacts. A change made outside the app is recorded in
 * App.mLastExternSystemContactChange and, a few seconds later (changes come in bursts), the
 * contacts are synced again; tryUpdate does a recorded but not yet done update at once.
 * The observer is kept in App.XMPPGlobals.mXMPPContactsObserver.
 */
public class XMPPContactsObserver extends ContentObserver {

	private static final long UPDATE_DELAY_MS = 3000;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static final Object mLock = new Object();
	private static boolean mUpdatePending = false;

	private static final Runnable mDelayedUpdate = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					tryUpdate();
				}
			}, "ContactsObserverUpdate").start();
		}
	};

	public XMPPContactsObserver(Handler handler) {
		super(handler);
	}

	/**
	 * Registers the observer once for the whole app.
	 */
	public static void register() {
		synchronized (mLock) {
			if (App.XMPPGlobals.mXMPPContactsObserver != null)
				return;
			Context context = App.getContext();
			if (context == null)
				return;
			XMPPContactsObserver observer = new XMPPContactsObserver(mHandler);
			try {
				context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
				App.XMPPGlobals.mXMPPContactsObserver = observer;
			} catch (Exception e) {
				XMPPTransfer.writeToLogFile("XMPPContactsObserver.register: " + e + "\n");
			}
		}
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		// a change the app made itself (it sets the flag before writing) needs no sync
		if (App.XMPPGlobals.mContactsSelfChanged) {
			App.XMPPGlobals.mContactsSelfChanged = false;
			return;
		}

		App.mLastExternSystemContactChange = System.currentTimeMillis();
		synchronized (mLock) {
			mUpdatePending = true;
		}
		mHandler.removeCallbacks(mDelayedUpdate);
		mHandler.postDelayed(mDelayedUpdate, UPDATE_DELAY_MS);
	}

	/**
	 * Brings the app's contacts up to date after a recorded change of the phone's contacts:
	 * with a registered number they are synced with the server, without one they are only read
	 * into the app's contacts database. While a contacts thread or sync runs, the update is
	 * tried again later. Runs the work on the calling thread (not the main thread).
	 */
	public static void tryUpdate() {
		register();

		synchronized (mLock) {
			if (!mUpdatePending)
				return;
			if (App.mSystemContactThreadCount > 0 || App.XMPPGlobals.mSyncContactsIsRunning) {
				mHandler.removeCallbacks(mDelayedUpdate);
				mHandler.postDelayed(mDelayedUpdate, UPDATE_DELAY_MS);
				return;
			}
			mUpdatePending = false;
		}
		mHandler.removeCallbacks(mDelayedUpdate);

		if (XMPPPhonenumber.ReadPhonenumber().isEmpty())
			XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);
		else
			XMPPTransfer.SyncContacts(false, false);
	}
}
