package com.misatix.android.billionairapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Calendar;
import java.util.List;

/**
 * The launcher and home screen: its choices are those of ButtonBarFragment (messenger, clouds,
 * files, settings). Notifications open it with EXTRA_CHAT_WITH and EXTRA_ID, which it hands on to
 * the chat once the app is unlocked. It holds the app-wide billing state: the billing client, whose
 * purchase history gives the subscription's run-out time, and the master-password lock.
 */
public class FunctionChoiceActivity extends AppCompatActivity
{
	static final String SUBSCRIPTION_SKU = "monthly_subscription_gold_service";

	public static BillingClient billingClient;
	/** Set by PurchaseActivity while it is open, so a finished purchase can close it. */
	public static PurchaseActivity purchaseActivity;
	/** The purchase-history query has been sent / has been answered. */
	public static boolean transactionsRequested = false;
	public static boolean transactionsReceived = false;
	/** Cleared by ToastActivity when the right master password is entered; it stays cleared for the
	 * rest of the process. Without a master password the app is not locked. */
	public static boolean mAppIsLocked = true;

	private static boolean mAskingForMasterPW = false;

	/**
	 * The subscription runs one month from its last purchase (pref lastSubscriptionTime, ms); 0
	 * without a purchase.
	 */
	public static long getRunoutTime()
	{
		long lastSubscriptionTime = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong("lastSubscriptionTime", 0);
		if (lastSubscriptionTime <= 0)
			return 0;
		Calendar runout = Calendar.getInstance();
		runout.setTimeInMillis(lastSubscriptionTime);
		runout.add(Calendar.MONTH, 1);
		return runout.getTimeInMillis();
	}

	/**
	 * Offers the built-in cloud (profile -1) for the purpose "priv" or "corp" to a contact over
	 * XMPP; the contact is recorded as offered (shared-cloud state 1) once the offer is sent. Blocks
	 * on the network: call it off the UI thread.
	 */
	public static void shareCloudCore(String userId, int profile, String purpose)
	{
		XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(userId, 1);
		// the built-in cloud's password for the purpose (corporate: "encpwc-1") and its bucket
		String encPW = FileTransferActivity.getSharedPreferencesString((profile < 0 && "corp".equals(purpose) ? "encpwc" : "encpw") + profile);
		String bucketId = FileTransferActivity.getSharedPreferencesString("bucketID" + profile);
		if (contact != null && XMPPTransfer.sendShareCloudMsgToContact(contact, profile, purpose, 1, encPW, bucketId, 0))
			XMPPTransfer.updateSharedCloudContact(contact.userid, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_choice);

		if (billingClient == null)
		{
			billingClient = BillingClient.newBuilder(App.getContext()).setListener(new PurchasesUpdatedListener()
			{
				public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
				{
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
						for (Purchase purchase : purchases)
							noteSubscription(purchase.getSkus(), purchase.getPurchaseTime());
					if (purchaseActivity != null && !subscriptionHasRunOut())
					{
						purchaseActivity.finish();
						purchaseActivity = null;
					}
				}
			}).enablePendingPurchases().build();
			billingClient.startConnection(new BillingClientStateListener()
			{
				public void onBillingSetupFinished(BillingResult result)
				{
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
						queryPurchaseHistory();
				}

				public void onBillingServiceDisconnected()
				{
				}
			});
		}

		// Until the tour has started: the tour, while the automatic registration of a number runs
		// (the tour's first step waits for it; it does nothing once a number is registered).
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tourStarted", false))
		{
			startActivity(new Intent(this, GuideActivity.class));
			final XMPPPhonenumber phonenumber = new XMPPPhonenumber(App.getContext());
			new Thread(new Runnable() { public void run() { phonenumber.autoRegister555Number(); } }, "autoRegister").start();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		App.setCurrentActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!mAppIsLocked || FileTransferActivity.getSharedPreferencesString("masterPassword").length() < 6)
		{
			if (mAppIsLocked)
			{
				mAppIsLocked = false;
				checkSubscription();
			}
			openChatOfIntent();
		}
		else if (!mAskingForMasterPW)
		{
			// ToastActivity blocks its caller until the dialog is answered, so it is asked from a
			// thread, again after each wrong password; cancelling closes the app.
			mAskingForMasterPW = true;
			new Thread(new Runnable()
			{
				public void run()
				{
					boolean retry = false;
					boolean canceled = false;
					while (mAppIsLocked && !canceled)
					{
						canceled = ToastActivity.AskForMasterLockPW(retry, true).equals("canceled");
						retry = true;
					}
					mAskingForMasterPW = false;
					final boolean close = canceled;
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (close)
							{
								finish();
							}
							else
							{
								checkSubscription();
								openChatOfIntent();
							}
						}
					});
				}
			}, "masterLock").start();
		}
	}

	/**
	 * Hands a notification's chat on once: straight to the chat, or through the messenger when the
	 * chat has a PIN, which the messenger asks for before it opens the chat.
	 */
	void openChatOfIntent()
	{
		Intent intent = getIntent();
		String chatWith = intent.getStringExtra("EXTRA_CHAT_WITH");
		if (chatWith == null)
			return;
		intent.removeExtra("EXTRA_CHAT_WITH");

		String chatPIN = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 15);
		if (chatPIN == null || chatPIN.isEmpty())
		{
			Intent chat = new Intent(this, ChatViewActivity.class);
			chat.putExtra("EXTRA_CHAT_WITH", chatWith);
			chat.putExtra("EXTRA_ID", intent.getIntExtra("EXTRA_ID", 0));
			startActivity(chat);
		}
		else
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", chatWith).apply();
			Intent messenger = new Intent(this, ChatPickerActivity.class);
			messenger.putExtra("EXTRA_FORCE_ENTERING_CHAT", true);
			startActivity(messenger);
		}
	}

	static void queryPurchaseHistory()
	{
		transactionsRequested = true;
		transactionsReceived = false;
		billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener()
		{
			public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records)
			{
				if (records != null)
					for (PurchaseHistoryRecord record : records)
						noteSubscription(record.getSkus(), record.getPurchaseTime());
				transactionsReceived = true;
				checkSubscription();
			}
		});
	}

	/**
	 * Keeps the latest purchase time of the subscription in pref lastSubscriptionTime, as
	 * PurchaseActivity's restore does.
	 */
	static void noteSubscription(List<String> skus, long purchaseTime)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		if (skus.contains(SUBSCRIPTION_SKU) && purchaseTime > prefs.getLong("lastSubscriptionTime", 0))
			prefs.edit().putLong("lastSubscriptionTime", purchaseTime).apply();
	}

	static boolean subscriptionHasRunOut()
	{
		return getRunoutTime() < System.currentTimeMillis() + 1000 * App.mDiffNosServerTimeVsLocalTime;
	}

	/**
	 * Once the app is unlocked and the purchase history is known, a run-out subscription opens
	 * PurchaseActivity. It is called when the history arrives and when the app gets unlocked, each
	 * once per process, so closing PurchaseActivity does not bring it back.
	 */
	static void checkSubscription()
	{
		if (!mAppIsLocked && transactionsReceived && purchaseActivity == null && subscriptionHasRunOut())
		{
			Intent intent = new Intent(App.getContext(), PurchaseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(intent);
		}
	}
}
