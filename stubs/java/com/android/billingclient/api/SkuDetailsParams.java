/*
 * Stand-in for Google Play Billing's SkuDetailsParams (com.android.billingclient:billing 4.x): not
 * served by any registry; which products a details query asks the BillingClient stand-in for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
	private final List<String> mSkusList;
	private final String mSkuType;

	private SkuDetailsParams(List<String> skusList, String skuType)
	{
		mSkusList = skusList;
		mSkuType = skuType;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public List<String> getSkusList()
	{
		return mSkusList;
	}

	public String getSkuType()
	{
		return mSkuType;
	}

	public static class Builder
	{
		private List<String> mSkusList = new ArrayList<>();
		private String mSkuType = "";

		public Builder setSkusList(List<String> skusList)
		{
			mSkusList = new ArrayList<>(skusList);
			return this;
		}

		public Builder setType(String skuType)
		{
			mSkuType = skuType;
			return this;
		}

		public SkuDetailsParams build()
		{
			return new SkuDetailsParams(mSkusList, mSkuType);
		}
	}
}
