/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient:billing
 * 4.x): not served by any registry; receives the product details the BillingClient stand-in holds.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
