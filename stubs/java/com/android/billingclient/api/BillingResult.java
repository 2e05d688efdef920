/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing 4.x): not
 * served by any registry; holds the response code of an answer of the BillingClient stand-in.
 */
package com.android.billingclient.api;

public class BillingResult
{
	private final int mResponseCode;

	BillingResult(int responseCode)
	{
		mResponseCode = responseCode;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}
}
