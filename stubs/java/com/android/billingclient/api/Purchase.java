/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing 4.x): not served
 * by any registry; a purchase reported to a PurchasesUpdatedListener, made only by tests.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
	private final List<String> mSkus;
	private final long mPurchaseTime;

	public Purchase(List<String> skus, long purchaseTime)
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
