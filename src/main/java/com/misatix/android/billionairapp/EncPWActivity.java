/*
 * Shows and edits the encryption password for one profile, stored as a shared-preference string
 * under "encpw" plus the profile number, or "encpwc" plus the number when the profile is negative
 * and the purpose is "corp". If nothing is stored, a random 10-character password is proposed and
 * highlighted. Each edit is written back at once, and Accept and Back write it again. onShow
 * toggles plain-text display. While the text is visible, a posted Runnable in pwHideBlockE masks
 * it again after a delay, and each edit restarts that delay.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class EncPWActivity extends AppCompatActivity {
	
	/**
	 * Comes from the "syncPurpose" extra; only the value "corp" changes which preference key is
	 * used.
	 */
	public String mSyncPurpose;
	public long mSelectedProfile;
	Runnable pwHideBlockE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encpw);
		
		// A missing extra gives -1. Because the value is negative, with purpose "corp" it selects
		// the "encpwc-1" key.
		mSelectedProfile = getIntent().getIntExtra("selectedProfile", -1);
		mSyncPurpose = getIntent().getStringExtra("syncPurpose");

		final EditText encpw = findViewById(R.id.etEncPW);
		
		// The key is the prefix joined to the number, so profile 2 reads "encpw2".
		String pw = FileTransferActivity.getSharedPreferencesString("encpw"+mSelectedProfile);
		if (mSelectedProfile < 0 && mSyncPurpose.equals("corp"))
			pw = FileTransferActivity.getSharedPreferencesString("encpwc"+mSelectedProfile);
		// The proposed password is only displayed; it is stored only after an edit, Accept or
		// Back.
		if (pw == null || pw.length() == 0) {
			pw = XMPPPhonenumber.getRandomString(10);
			// A yellow tint at about a third opacity marks an unedited, generated password; the
			// first edit clears it.
			encpw.setBackgroundColor(Color.argb(85, 255, 255, 0));
		}
		// setText runs before the watcher is attached, so filling the field does not save or clear
		// the tint.
		encpw.setText(pw);
		encpw.addTextChangedListener(new TextWatcher() {
		    public void         afterTextChanged (Editable s) {}
		    public void         beforeTextChanged (CharSequence s, int start, int count, int after) {}
		    public void         onTextChanged (CharSequence s, int start, int before, int count) {
		    		encpw.setBackgroundColor(0);
		    		Button acceptPW = findViewById(R.id.acceptPW);
		    	    // Accept is enabled only when the trimmed text has at least 6 characters. For
		    	    // example, "  abcde " trims to 5 and disables it.
		    	    acceptPW.setEnabled(s.toString().trim().length()>=6);
					if (mSelectedProfile < 0 && mSyncPurpose.equals("corp"))
			    		FileTransferActivity.putSharedPreferencesString("encpwc"+mSelectedProfile, s.toString().trim());
					else
			    		FileTransferActivity.putSharedPreferencesString("encpw"+mSelectedProfile, s.toString().trim());
					// A Runnable exists only while the password is shown in plain text. Typing
					// then replaces it with a new one, so the text stays visible until 2 seconds
					// after the last keystroke.
					if (pwHideBlockE != null) {
						encpw.removeCallbacks(pwHideBlockE);
						pwHideBlockE = new Runnable() {
							public void run() {
								EditText create_anon_pw = findViewById(R.id.etEncPW);
								create_anon_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
								pwHideBlockE = null;
							}
						};
						encpw.postDelayed(pwHideBlockE, 2000);
					}
		    	}
		});
	}
	
    public void onDismissKeyboard(View view) {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
	
	public void onShow(View view) {
		EditText pin1 = findViewById(R.id.etEncPW);
		// Bit 0x80 is the value of TYPE_TEXT_VARIATION_PASSWORD. If it is clear, the text is
		// visible, so the field is masked and any pending auto-hide is cancelled.
		if ((pin1.getInputType() & 0x00000080) == 0) {
			pin1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pin1.removeCallbacks(pwHideBlockE);
			pwHideBlockE = null;
		} else {
			// Reveals the text and schedules it to be masked again after 3 seconds.
			pin1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			pwHideBlockE = new Runnable() {
				public void run() {
					EditText create_anon_pw = findViewById(R.id.etEncPW);
					create_anon_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwHideBlockE = null;
				}
			};
			pin1.postDelayed(pwHideBlockE, 3000);
		}
	}

	public void onAccept(View view) {
		final EditText encpw = findViewById(R.id.etEncPW);
		if (mSelectedProfile < 0 && mSyncPurpose.equals("corp"))
    		FileTransferActivity.putSharedPreferencesString("encpwc"+mSelectedProfile, encpw.getText().toString().trim());
		else
    		FileTransferActivity.putSharedPreferencesString("encpw"+mSelectedProfile, encpw.getText().toString().trim());

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	int repeatCount = event.getRepeatCount();

    	// Saves only on the first Back event and not on auto-repeats. The key is still passed to
    	// the superclass, which closes the screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
			final EditText encpw = findViewById(R.id.etEncPW);
			if (mSelectedProfile < 0 && mSyncPurpose.equals("corp"))
	    		FileTransferActivity.putSharedPreferencesString("encpwc"+mSelectedProfile, encpw.getText().toString().trim());
			else
	    		FileTransferActivity.putSharedPreferencesString("encpw"+mSelectedProfile, encpw.getText().toString().trim());
    	}

    	return super.onKeyDown(keyCode, event);
	}
}
