/*
 * Edits the messenger display name in a dialog and stores it under a key that depends on whether
 * the secondary profile is active. readName supplies both the summary and the starting text of the
 * field. For the main profile, an empty stored name falls back to "MyName". On OK the trimmed text
 * is saved only when it differs from readName; the settings flag is then set and the preference
 * refreshes.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Dialog preference for the user's display name ("MyXmppName", "MyXmppNameAdd" in the
 * secondary profile), the name the messenger shows to contacts.
 */
public class XMPPEnterNamePref extends DialogPreference {

	private Context mContext;
	private EditText mNameEditText;

	public XMPPEnterNamePref(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		// Without a dialogTitle attribute, the dialog reuses the preference's title.
		if (getDialogTitle() == null)
			setDialogTitle(getTitle());
		setDialogIcon(null);
	}

	private static String getNameKey() {
		return MessSettingsActivity.mIsSecondaryProfile ? "MyXmppNameAdd" : "MyXmppName";
	}

	private static String readName() {
		String name = XMPPTransfer.getSharedPreferencesString_Cached(getNameKey());
		// Only the main profile falls back; an empty secondary name stays "".
		if ((name == null || name.isEmpty()) && !MessSettingsActivity.mIsSecondaryProfile)
			name = XMPPTransfer.getSharedPreferencesString_Cached("MyName");
		return name == null ? "" : name;
	}

	@Override
	public CharSequence getSummary() {
		// The summary shows the stored name, or the summary of the preference XML while none is set.
		String name = readName();
		if (!name.isEmpty())
			return name;
		return super.getSummary();
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		App.fixDlgStyle(getDialog());
	}

	@Override
	protected View onCreateDialogView() {
		// Uses the theme's dialog padding, the same layout the number dialogs use.
		LinearLayout layout = XMPPPhonenumber.createDialogLayout(mContext);

		mNameEditText = new EditText(mContext);
		mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		mNameEditText.setSingleLine(true);
		// Names are capped at 40 characters.
		mNameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
		mNameEditText.setHint(R.string.name);
		layout.addView(mNameEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		String name = readName();
		mNameEditText.setText(name);
		// Puts the cursor after the last character.
		mNameEditText.setSelection(name.length());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The field is still null if the dialog view was never created.
		if (!positiveResult || mNameEditText == null)
			return;

		String name = mNameEditText.getText().toString().trim();
		// Example: main profile with an empty "MyXmppName" and "MyName" = "Ann"; pressing OK on
		// "Ann" writes nothing.
		if (name.equals(readName()))
			return;

		XMPPTransfer.putSharedPreferencesString_Cached(getNameKey(), name);
		// MessSettingsActivity rebuilds its screen when it sees this flag.
		MessSettingsActivity.mNameChanged = true;
		notifyChanged();
	}

}
