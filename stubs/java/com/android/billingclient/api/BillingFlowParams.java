/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing 4.x): not
 * served by any registry; the BillingClient stand-in launches no purchase flow, so the product
 * given is not kept.
 */
package com.android.billingclient.api;

public class BillingFlowParams
{
	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			return this;
		}

		public BillingFlowParams build()
		{
			return new BillingFlowParams();
		}
	}
}
