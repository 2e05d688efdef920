/*
 * Stand-in for Google Play Billing's PurchaseHistoryResponseListener
 * (com.android.billingclient:billing 4.x): not served by any registry; receives the purchase
 * history the BillingClient stand-in holds (empty unless a test added records).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener
{
	void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
