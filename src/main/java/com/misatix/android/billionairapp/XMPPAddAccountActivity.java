/*
 * Adds the app's Android account when the account manager asks for one, but only when no account
 * of this type exists yet; it is created with an empty password. If the account was created and
 * the request carries an authenticator response, the account's name and type are reported back
 * through it. When an account already exists, nothing is reported. The activity has no screen of
 * its own and always closes right away.
 */
package com.misatix.android.billionairapp;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.os.Bundle;

public class XMPPAddAccountActivity extends AccountAuthenticatorActivity {

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account myAccount = new Account(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.bothermeAccountType));
        AccountManager am = AccountManager.get(App.getContext());
        boolean _intent_singleTimeAccountCreation_bool = false;

        if (am.getAccountsByType(App.getContext().getResources().getString(R.string.bothermeAccountType)).length == 0)
            _intent_singleTimeAccountCreation_bool = (am.addAccountExplicitly(myAccount, "", null)); // create android account
        Bundle extras = getIntent().getExtras();

        if (extras != null && _intent_singleTimeAccountCreation_bool) {
            AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

            if (response != null) {
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, myAccount.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, myAccount.type);

                response.onResult(result);
            } // set result
        } // add Omega account

        finish(); // close the activity
    } // onCreate
} // class XMPPAddAccountActivity
