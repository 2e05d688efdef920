/*
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing
 * 4.x): not served by any registry; told when the BillingClient stand-in has connected.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
