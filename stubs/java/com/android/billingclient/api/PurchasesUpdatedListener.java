/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing
 * 4.x): not served by any registry; the BillingClient stand-in never makes a purchase, so it is
 * never called but by a test.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
