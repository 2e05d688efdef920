/*
 * Gives the system's account manager a binder from an authenticator that the service builds in
 * onCreate. Only two requests get an answer. addAccount returns an intent that the system starts,
 * and hasFeatures reports whether the caller asked for no features. Every other account operation
 * throws.
 */
package com.misatix.android.billionairapp;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The system's way to the app's account (type @string/bothermeAccountType): adding one opens
 * XMPPAddAccountActivity, which creates it. The account holds no password or token of its own, so
 * the other account operations are not supported.
 */
public class XMPPAuthenticatorService extends Service {
	private XMPPAccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate always runs before onBind, so the binder handed out is never null.
		mAuthenticator = new XMPPAccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

	static class XMPPAccountAuthenticator extends AbstractAccountAuthenticator {
		private final Context mContext;

		XMPPAccountAuthenticator(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
			Intent intent = new Intent(mContext, XMPPAddAccountActivity.class);
			// The response travels with the intent, so the started activity can report the created
			// account back to the account manager.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle result = new Bundle();
			// An empty feature list yields true; any named feature yields false, since the account
			// declares none.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.length == 0);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// The account manager passes this to the calling app as an unsupported-operation
			// error. The same holds for the credential and token requests below.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}
	}
}
