/*
 * Dialog preference that shows the own number and the cached "XmppPhoneNrPW" password in an
 * editable field, and on OK hands old and new password to
 * XMPPPhonenumber.ChangePasswordForSelfGeneratedNumber. onCreateDialogView builds the views,
 * onBindDialogView fills them from the stored number and password each time the dialog opens, and
 * onDialogClosed checks the edited text before starting a background thread; its outcome is
 * reported as a toast.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog preference for the password of a self-generated "555" number ("XmppPhoneNrPW"): it
 * shows the password, so the user can note it to register the number again, and changes it on
 * the registration server.
 */
public class XMPPPhonenumberPWPref extends DialogPreference {

	private Context mContext;
	private TextView mNumberTextView;
	private EditText mPasswordEditText;

	public XMPPPhonenumberPWPref(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		// A dialog title given in the attributes is kept; only without one is the preference's
		// title used.
		if (getDialogTitle() == null)
			setDialogTitle(getTitle());
		setDialogIcon(null);
	}

	private static String readPassword() {
		String password = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW");
		// Never null, so setSelection and equals in the callers can use the result directly.
		return password == null ? "" : password;
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		App.fixDlgStyle(getDialog());
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = XMPPPhonenumber.createDialogLayout(mContext);

		mNumberTextView = new TextView(mContext);
		mPasswordEditText = new EditText(mContext);
		// The password is shown readable, so the user can write it down.
		mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mPasswordEditText.setSingleLine(true);
		TextView minChars = new TextView(mContext);
		minChars.setText(R.string.minChars);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mNumberTextView, params);
		layout.addView(mPasswordEditText, params);
		layout.addView(minChars, params);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		String phonenumber = XMPPPhonenumber.ReadPhonenumber();
		// "5551234" is shown as "555 1234".
		if (phonenumber.startsWith("555"))
			phonenumber = "555 " + phonenumber.substring(3);
		mNumberTextView.setText(phonenumber);

		String password = readPassword();
		mPasswordEditText.setText(password);
		// Puts the cursor after the last character.
		mPasswordEditText.setSelection(password.length());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The field is null when no dialog view was ever created.
		if (!positiveResult || mPasswordEditText == null)
			return;

		final String newPassword = mPasswordEditText.getText().toString();
		// The old password is read here, before the thread starts, and is sent along with the new
		// one.
		final String oldPassword = readPassword();
		final String phonenumber = XMPPPhonenumber.ReadPhonenumber();
		// An unchanged password or a missing own number sends nothing.
		if (newPassword.equals(oldPassword) || phonenumber.isEmpty())
			return;
		// "abc12" (5 characters) is refused with the minChars toast; six or more pass.
		if (newPassword.length() < 6) {
			XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.minChars));
			return;
		}

		// The change runs off the main thread; the toast tells whether it succeeded or failed
		// authorization.
		new Thread(new Runnable() {
			public void run() {
				if (XMPPPhonenumber.ChangePasswordForSelfGeneratedNumber(phonenumber, oldPassword, newPassword)) {
					XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.saved));
				} else {
					XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed));
				}
			}
		}, "ChangePhonenumberPW").start();
	}

}
