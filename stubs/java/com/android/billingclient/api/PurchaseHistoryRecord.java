/*
 * Stand-in for Google Play Billing's PurchaseHistoryRecord (com.android.billingclient:billing 4.x):
 * not served by any registry; a past purchase, made only by tests (BillingClient.purchaseHistory).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord
{
	private final List<String> mSkus;
	private final long mPurchaseTime;

	public PurchaseHistoryRecord(List<String> skus, long purchaseTime)
	{
		mSkus = new ArrayList<>(skus);
		mPurchaseTime = purchaseTime;
	}

	public List<String> getSkus()
	{
		return mSkus;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}
}
