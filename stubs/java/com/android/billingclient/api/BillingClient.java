/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 4.x): not
 * served by any registry; only the members the app calls. There is no Play store behind it: it
 * answers unpaid. Connecting succeeds, the purchase history holds only what a test has put into
 * purchaseHistory (empty otherwise), the product details only what a test has put into skuDetails,
 * and a billing flow cannot be launched (BILLING_UNAVAILABLE). Answers come on the main thread, as
 * the library's do. The two static lists are for tests only.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	/** Test hook: the purchases the store "remembers"; starts empty, so the app stays unpaid. */
	public static final List<PurchaseHistoryRecord> purchaseHistory = new ArrayList<>();
	/** Test hook: the products the store offers; starts empty. */
	public static final List<SkuDetails> skuDetails = new ArrayList<>();

	public interface SkuType
	{
		String SUBS = "subs";
	}

	public interface BillingResponseCode
	{
		int OK = 0;
		int BILLING_UNAVAILABLE = 3;
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private BillingClient()
	{
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static class Builder
	{
		public Builder setListener(PurchasesUpdatedListener listener)
		{
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient();
		}
	}

	public void startConnection(final BillingClientStateListener listener)
	{
		mMainHandler.post(new Runnable() { public void run() { listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)); } });
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
	{
		final List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails details : skuDetails)
			if (params.getSkusList().contains(details.getSku()) && params.getSkuType().equals(details.getType()))
				found.add(details);
		mMainHandler.post(new Runnable() { public void run() { listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found); } });
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
	}

	public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener)
	{
		final List<PurchaseHistoryRecord> found = new ArrayList<>(purchaseHistory);
		mMainHandler.post(new Runnable() { public void run() { listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), found); } });
	}
}
