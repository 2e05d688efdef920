/*
 * Lets the user unregister the phone number of the active profile. When the dialog opens,
 * onBindDialogView reads the stored number for the primary or secondary profile, chosen by
 * MessSettingsActivity.mIsSecondaryProfile, formats it, and shows it under an explanatory text.
 * Confirming opens a second dialog that cannot be cancelled: its OK button unregisters the number
 * and its Cancel button deletes the node id.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class XMPPUnregisterPhonenumberPref extends DialogPreference {

	private Context mContext;

	public XMPPUnregisterPhonenumberPref(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		setDialogTitle(R.string.unregisterPhonenumber);
		setDialogLayoutResource(R.layout.unregister_phonenumber_pref);
	}

	@Override
	public CharSequence getSummary() {
		return App.getContext().getResources().getString(R.string.unregisterPhonenumberSummary);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		App.fixDlgStyle(getDialog());
	}	

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		String phonenumber;
		// The same static flag picks the profile here and in the OK handler, so the dialog shows
		// the number that OK would unregister.
		if (MessSettingsActivity.mIsSecondaryProfile) {
			phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
		} else {
			phonenumber = XMPPPhonenumber.ReadPhonenumber();
		}

		// separate the prefix from the rest of the phonenumber
		String username = phonenumber;
		String userCC = XMPPPhonenumber.ReadPhonenumberPrefix(username);

		// Splits the country prefix off with a space. For example, if userCC is "0049" and the
		// number is "0049123", username becomes "0049 123".
		if (XMPPTransfer.PhonenumberIncludesPrefix(username, userCC)) {
			username = XMPPTransfer.RemovePrefixFromPhonenumber(username, userCC);

			username = userCC + " " + username;
		}

		// make phonenumber readable
		if (username.startsWith("00")) {
			// A leading "00" becomes "+", so "0049 123" is shown as "+49 123".
			username = "+" + username.substring(2);
		} else if (username.startsWith("555")) {
			username = "555 " + username.substring(3);
		}

		TextView tv_unregImsServer = (TextView) view.findViewById(R.id.tv_unregisterPhonenumber);
		tv_unregImsServer.setText(App.getContext().getResources().getString(R.string.unregisterPhonenumberText) + "\n\n" + username);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Built on the preference's own context rather than App.getContext(), because an
			// AlertDialog needs an activity context to show its window.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.unregisterPhonenumber);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(App.getContext().getResources().getString(R.string.unregisterPhonenumberText2));
			// The dialog cannot be cancelled, so the back key or an outside touch won't close it
			// and the user must pick OK or Cancel.
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					
					// The check reads the number of the active profile, matching the profile flag
					// passed to the unregister call.
					if (!(MessSettingsActivity.mIsSecondaryProfile ? XMPPPhonenumber.ReadAdditionalPhonenumber() : XMPPPhonenumber.ReadPhonenumber()).equals("")) {
						new XMPPPhonenumber(mContext).UnregisterPhonenumber(MessSettingsActivity.mIsSecondaryProfile);	
					}
					
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					
					// Cancel still acts: it deletes the node id instead of leaving everything
					// unchanged.
					new XMPPPhonenumber(mContext).DeleteNodeId();
					
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

			// The style is fixed after show(), as in showDialog, where it runs only after
			// super.showDialog has displayed the dialog.
			App.fixDlgStyle(dialog);
		}
	}

}
