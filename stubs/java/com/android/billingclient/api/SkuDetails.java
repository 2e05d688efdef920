/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing 4.x): not served
 * by any registry; a product the store offers, made only by tests (BillingClient.skuDetails).
 */
package com.android.billingclient.api;

public class SkuDetails
{
	private final String mSku;
	private final String mType;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final String mSubscriptionPeriod;

	public SkuDetails(String sku, String type, String title, String description, String price, String subscriptionPeriod)
	{
		mSku = sku;
		mType = type;
		mTitle = title;
		mDescription = description;
		mPrice = price;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getSubscriptionPeriod()
	{
		return mSubscriptionPeriod;
	}
}
