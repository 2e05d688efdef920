/*
 * Edits the settings of one numbered cloud profile and keeps them in shared preferences, using
 * keys formed from a field name plus the profile index from the "selectedProfile" extra. reInit
 * loads the stored values into the form and attaches listeners that write every edit back at once
 * and re-run checkRequiredData without red marks. The provider spinner decides which field blocks
 * are visible, and changing the provider clears the stored auth state. Leaving through back, home
 * or onDone goes through tryToLeave, which validates, saves through onOK and may start
 * auth.StartAuth, a folder picker or EncPWActivity. onPause also saves the visible form.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudSettingsActivity extends AppCompatActivity {
    /**
     * Only ever set to false in the provider listener; nothing in the code shown reads it.
     */
    private boolean				firstTime = true;
    /**
     * Profile index appended to every preference key. Negative values mean a storage entry, not a
     * real profile: fields are not loaded, and provider, encryption password and folder are not
     * required.
     */
    private int					mSelectedProfile = 0;
    /**
     * Set in onCreate so that the first onResume after it skips closing auth.mServer, then cleared
     * by that onResume.
     */
    private boolean				mAuthIsStartedByOnCreate = false;

    /**
     * Registers this activity with App on every start, so App always refers to the activity in the
     * foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_settings);

		// The home-as-up arrow gets handled in onOptionsItemSelected, which sends it through
		// tryToLeave like the back key.
		if (Build.VERSION.SDK_INT >= 11) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= 14)
				getSupportActionBar().setHomeButtonEnabled(true);
		}

		setTitle(R.string.cloudSettings);

        // If there is no intent or no extra, profile 0 is edited.
        Intent i = getIntent();
        if (i != null) {
            mSelectedProfile = i.getIntExtra("selectedProfile", 0);
        }

        // reInit must run before the auth check, because it builds the spinner and listeners the
        // rest of the screen relies on.
        reInit();
        if (mSelectedProfile >= 0) {
            // For the token-based types 7, 2, 4 and 6, auth.StartAuth is called on every create,
            // whether or not the profile is already authenticated. The flag is set only when
            // authDataOK is -1 or 0.
            int ct = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            // Providers authenticated via token
            if (ct == 7 || ct == 2 || ct == 4 || ct == 6) {
                int authState = FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile);
                if (authState == -1 || authState == 0) {
                    // Not yet authenticated
                    mAuthIsStartedByOnCreate = true;
                }
                auth.StartAuth(mSelectedProfile, false, false, true);
            }
        }
	}

 	/**
 	 * The clear button is updated on every resume, so it appears when returning from
 	 * authentication with authDataOK now 1.
 	 */
 	@Override
   	protected void onResume() {
		super.onResume();

        // The clear button is only shown for an authenticated profile
        int authState = FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile);
        ((Button) findViewById(R.id.clearCloud)).setVisibility((authState == 1) ? View.VISIBLE : View.GONE);

        // On the resume that directly follows onCreate the flag is consumed. Every later resume
        // closes a still-open auth server socket.
        if (mAuthIsStartedByOnCreate)
        {
            // StartAuth has just been called in onCreate(); ignore the result ...
            mAuthIsStartedByOnCreate = false;
        }
        else
        {
            // Close the authentication server socket if it is still open
            if (!auth.mServerClosed)
                if (auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound())
                    try
                    {
                        // The flag is set before close(), so if close() throws, the socket is
                        // marked closed anyway and is not retried on the next resume. The
                        // exception is swallowed.
                        auth.mServerClosed = true;
                        auth.mServer.close();
                        auth.mServer = null;
                    }
                    catch (IOException ex)
                    {
                        // IOException			if an I/O error occurs when closing the socket.
                        String str = "CloudSettingsActivity -> onResume -> mServer.close(): " + ex;
                    }
        }
    }

	/**
	 * Fills every form field from preferences and attaches the write-through listeners. It must
	 * run after setContentView, since it looks up all views by id.
	 */
	@SuppressWarnings("unchecked")
	public void reInit() {
        Spinner   		cloudprovider = (Spinner) findViewById(R.id.cloud_provider);
   		EditText   		username      = (EditText) findViewById(R.id.username);
   		EditText   		password      = (EditText) findViewById(R.id.password);
        EditText        sftphost      = (EditText) findViewById(R.id.sftphost);
        EditText        sftpport      = (EditText) findViewById(R.id.sftpport);
        EditText        sftppath      = (EditText) findViewById(R.id.sftppath);
        TextView        sftpportlabel = (TextView) findViewById(R.id.sftpportlabel);
        TextView        sftppathlabel = (TextView) findViewById(R.id.sftppathlabel);
        View            sftpportsep   = (View) findViewById(R.id.sftpportsep);
        View            sftppathsep   = (View) findViewById(R.id.sftppathsep);
		EditText   		encpw         = (EditText) findViewById(R.id.encpw);
  		EditText  		folder        = (EditText) findViewById(R.id.folder);

  		EditText profilename = findViewById(R.id.profile_name);
        // A negative profile always shows the fixed g2cStorage label instead of a stored name.
        profilename.setText(
            (mSelectedProfile < 0)
            ?
                getString(R.string.g2cStorage)
            :
                FileTransferActivity.getSharedPreferencesString("profilename" + mSelectedProfile)
        );
  		profilename.setBackgroundColor(0x88FFFFFF); // No conflict

  		// A negative profile always gets provider type 0, so the spinner shows the name of type 0
  		// and the username/password and SFTP blocks stay hidden.
  		int     ct = 0;
   		if (mSelectedProfile >= 0)
   			ct = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
        fillAndSetProviderSpinner(ct);

 		// Username and password are shown only for types 3, 1 and 10, and the SFTP block only for
 		// types 1 and 10. The same rules are repeated in the spinner listener and in
 		// checkRequiredData, so change all three together.
 		LinearLayout userpwblock = findViewById(R.id.userpwblock);
 		userpwblock.setVisibility(
 			(ct == 3 || ct == 1 || ct == 10)
 			?
 				View.VISIBLE
 			:
 				View.GONE
 		);
        LinearLayout sftpblock = findViewById(R.id.sftpblock);
        sftpblock.setVisibility(
            (ct == 1 || ct == 10)
                ?
                    View.VISIBLE
                :
                    View.GONE
        );

   		
   		if (mSelectedProfile >= 0)
   			username.setText(FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile));
   		// setText above runs before the watcher is added, so loading the stored value does not
   		// write it straight back. Each later keystroke saves the full untrimmed text.
   		username.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	FileTransferActivity.putSharedPreferencesString("username" + mSelectedProfile, s.toString());
                checkRequiredData(true, true);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	});
   		
   		if (mSelectedProfile >= 0)
   			password.setText(FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile));
   		password.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	FileTransferActivity.putSharedPreferencesString("password" + mSelectedProfile, s.toString());
            	checkRequiredData(true, true);

                // The hide timer is restarted only while a reveal is pending (pwHideBlock not
                // null). For example, reveal at 0 s, type at 2 s: both fields are masked again at
                // 5 s instead of 3 s.
                if (pwHideBlock != null) {
                    password.removeCallbacks(pwHideBlock);
                    pwHideBlock = new Runnable() {
                        @Override public void run() {
                            ((EditText) findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ((EditText) findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            pwHideBlock = null;
                        }
                    };
                    // Both password fields share one pwHideBlock, so a pending re-mask also hides
                    // encpw even though only the password was revealed.
                    password.postDelayed(pwHideBlock, 3000);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	});

        if (mSelectedProfile >= 0)
            sftphost.setText(FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile));
        sftphost.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                FileTransferActivity.putSharedPreferencesString("sftphost" + mSelectedProfile, s.toString().trim());
                checkRequiredData(true, true);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // A stored port of -1 is shown as an empty field rather than "-1".
        if (mSelectedProfile >= 0) {
            int sftpp = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
            if (sftpp == -1)
                sftpport.setText("");
            else
                sftpport.setText(sftpp + "");
        }
        // An empty port, or one longer than five characters, is stored as 22. For example, "" or
        // "123456" both give 22, while "2222" is parsed and stored as 2222.
        sftpport.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String sp = s.toString();
                if (sp.length() == 0 || sp.length() > 5 || sp.equals(R.string.sftpport))
                    sp = "22";
                FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, Integer.parseInt(sp));
                checkRequiredData(true, true);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        if (mSelectedProfile >= 0)
            sftppath.setText(FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile));
        sftppath.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                FileTransferActivity.putSharedPreferencesString("sftppath" + mSelectedProfile, s.toString());
                checkRequiredData(true, true);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

		// The logo is picked from the stored provider type, not from the spinner, so it can differ
		// until the listener below runs.
		ImageView cloudlogo = findViewById(R.id.cloudLogo);
		cloudlogo.setImageResource(FileTransferActivity.getCloudProviderImage(FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile)));

		// Android also calls this listener for the initial spinner selection, so it sets
		// visibility and enabled state on first show as well as on user changes.
		cloudprovider.setOnItemSelectedListener
 		(
				new AdapterView.OnItemSelectedListener()
				{
				    @Override
				    public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int pos, long id)
				    {
						// The type is found again from the shown provider name, which depends on
						// fillAndSetProviderSpinner using the same names as getCloudProviderType.
						int ct = FileTransferActivity.getCloudProviderType(arg0.getItemAtPosition(pos).toString());

                        // Only a real change of provider resets authDataOK to 0 and drops tokens
                        // and verified credentials. Re-selecting the same provider, including the
                        // initial callback, keeps the authentication.
                        if (ct != FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile)) {
                            FileTransferActivity.putSharedPreferencesInt("authDataOK"   + mSelectedProfile, 0);
                            FileTransferActivity.removeSharedPreferences("accessToken"  + mSelectedProfile);
                            FileTransferActivity.removeSharedPreferences("refreshToken" + mSelectedProfile);
                            FileTransferActivity.removeSharedPreferences("username_v"   + mSelectedProfile);
                            FileTransferActivity.removeSharedPreferences("password_v"   + mSelectedProfile);

                            FileTransferActivity.putSharedPreferencesInt("cloudProvider" + mSelectedProfile, ct);
                        }
						ImageView b = findViewById(R.id.cloudLogo);
						b.setImageResource(
							FileTransferActivity.getCloudProviderImage(ct)
						);
						
						// Editable fields follow the spinner's enabled state, so locking the
						// spinner also locks the credential fields.
						username.setEnabled(cloudprovider.isEnabled());
						password.setEnabled(cloudprovider.isEnabled());
						sftphost.setEnabled(cloudprovider.isEnabled());
						sftpport.setEnabled(cloudprovider.isEnabled());
						sftppath.setEnabled(cloudprovider.isEnabled());
						userpwblock.setVisibility(
							(ct == 3 || ct == 1 || ct == 10)
							?
								View.VISIBLE
							:
								View.GONE
						);
                        sftpblock.setVisibility(
                            (ct == 1 || ct == 10)
                            ?
                                View.VISIBLE
                            :
                                View.GONE
                        );
                        // Within the SFTP block, port, path, their labels and separators appear
                        // only for type 1. Type 10 shows the host field alone, with a different
                        // hint.
                        sftpport.setVisibility(ct == 1 ? View.VISIBLE : View.GONE);
                        sftppath.setVisibility(ct == 1 ? View.VISIBLE : View.GONE);
                        sftpportlabel.setVisibility(ct == 1 ? View.VISIBLE : View.GONE);
                        sftppathlabel.setVisibility(ct == 1 ? View.VISIBLE : View.GONE);
                        sftpportsep.setVisibility(ct == 1 ? View.VISIBLE : View.GONE);
                        sftppathsep.setVisibility(ct == 1 ? View.VISIBLE : View.GONE);
                        if (ct == 1)
                            sftphost.setHint("www.example.com");
                        else if (ct == 10)
                            sftphost.setHint("abc.example.cloud");

						if (firstTime) {
							firstTime = false;
						}

                        // refresh the field backgrounds without error marks
						checkRequiredData(true, true);
				    }

				    @Override
				    public void onNothingSelected(android.widget.AdapterView<?> arg0)
				    {
				    }
	        	}
        );
		
		// encpw is filled in the same way as the password, and its watcher shares pwHideBlock.
		if (mSelectedProfile >= 0)
			encpw.setText(FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile));
		encpw.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, s.toString());
            	checkRequiredData(true, true);

                if (pwHideBlock != null) {
                    encpw.removeCallbacks(pwHideBlock);
                    pwHideBlock = new Runnable() {
                        @Override public void run() {
                            ((EditText) findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ((EditText) findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            pwHideBlock = null;
                        }
                    };
                    encpw.postDelayed(pwHideBlock, 3000);
                }
        	}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
    	});

		LinearLayout     loc = (LinearLayout) findViewById(R.id.folderblock);
	
      	// An empty stored folder is replaced by a default under the app's files directory, for
      	// example ".../public/get2Clouds3" for profile 3, and created on disk. It is only shown
      	// here; onPause stores it.
      	if (mSelectedProfile >= 0) {
       		String f = FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
            if (f.length() == 0) {
                f = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + "get2Clouds" + mSelectedProfile;
                new File(f).mkdirs();
            }
            folder.setText(f);
      	}
        // The folder field and chooser are always disabled here, so the folder changes only
        // through onActivityResult.
        folder.setEnabled(false);

        (findViewById(R.id.folderChooser)).setEnabled(false);
	}

    /**
     * Tapping the logo opens the provider drop-down, unless the spinner is disabled.
     */
    public void onCloudLogo(View v) {
        Spinner cloudProvider = findViewById(R.id.cloud_provider);
        if (!cloudProvider.isEnabled())
            return;
        cloudProvider.performClick();
    }

	// noMarks: only reset the backgrounds of valid fields, don't mark invalid ones red
	boolean checkRequiredData(boolean  extraArgs, boolean  noMarks) {
        // Each rule sets its field's background: valid fields get the neutral colour, and invalid
        // ones are marked red only when noMarks is false. The result is the AND of all rules, and
        // with extraArgs it also checks encpw and folder.
        EditText   profile_name    = (EditText) findViewById(R.id.profile_name);
        boolean     profile_isGood = (profile_name.getText().toString().length() > 0);
        if (profile_isGood)
            profile_name.setBackgroundColor(0x88FFFFFF); // No conflict
        else if (!noMarks)
            profile_name.setBackgroundResource(R.drawable.mark_red);

 	    boolean     ct_isGood = true;
 	    Spinner   		cloudprovider  = (Spinner) findViewById(R.id.cloud_provider);
 	    String      cps = (String) cloudprovider.getSelectedItem();
 	    int         ct = (cps == null) ? 0 : FileTransferActivity.getCloudProviderType(cps);

 	    // Type 0 counts as no provider chosen and fails unless the profile is negative. A null
 	    // selected item also gives 0.
 	    ct_isGood = (ct > 0 || mSelectedProfile < 0);
 	    if (ct_isGood)
            cloudprovider.setBackgroundColor(0x88FFFFFF); // No conflict
 	    else if (!noMarks)
            cloudprovider.setBackgroundResource(R.drawable.mark_red);

        EditText   		username  = findViewById(R.id.username);
 	    // Username and password must have at least two characters only for types 3, 1 and 10. For
 	    // other providers these fields always pass, even when empty.
 	    boolean     us_isGood = ((ct != 3 && ct != 1 && ct != 10) || (username.getText().toString().length() >= 2));
 	    if (us_isGood)
            username.setBackgroundColor(0x88FFFFFF); // No conflict
 	    else if (!noMarks)
 	    	username.setBackgroundResource(R.drawable.mark_red);

 	    EditText   		password  = findViewById(R.id.password);
 	    boolean     pw_isGood = ((ct != 3 && ct != 1 && ct != 10) || (password.getText().toString().length() >= 2));
 	    if (pw_isGood)
            password.setBackgroundColor(0x88FFFFFF); // No conflict
 	    else if (!noMarks)
 	    	password.setBackgroundResource(R.drawable.mark_red);

        EditText        sftphost  = findViewById(R.id.sftphost);
        // The SFTP host needs two characters only for type 1. Type 10 shows the host field, but an
        // empty host still passes.
        boolean         sh_isGood = (ct != 1 || sftphost.getText().toString().length() >= 2);
        if (sh_isGood)
            sftphost.setBackgroundColor(0x88FFFFFF); // No conflict
        else if (!noMarks)
            sftphost.setBackgroundResource(R.drawable.mark_red);

 	    // The extra checks require an encryption password of at least two characters and a
 	    // non-empty folder, both skipped for a negative profile.
 	    if (extraArgs) {
 	    	EditText   		encpw  = (EditText) findViewById(R.id.encpw);
 	    	boolean     ep_isGood = (encpw.getText().length() >= 2 || mSelectedProfile < 0);
 	    	if (ep_isGood)
                encpw.setBackgroundColor(0x88FFFFFF); // No conflict
 	    	else if (!noMarks)
 	    		encpw.setBackgroundResource(R.drawable.mark_red);

            EditText   		folder = (EditText) findViewById(R.id.folder);
            boolean         lv_isGood = (folder.getText().length() > 0 || mSelectedProfile < 0);
            if (lv_isGood)
                folder.setBackgroundColor(0x88FFFFFF); // No conflict
            else if (!noMarks)
                folder.setBackgroundResource(R.drawable.mark_red);

            return (profile_isGood && ct_isGood && sh_isGood && pw_isGood && us_isGood && ep_isGood && lv_isGood) ? true : false;
 	    }
 		else
 		{
            return (profile_isGood && ct_isGood && sh_isGood && pw_isGood && us_isGood) ? true : false;
 		}
 	}



	/**
	 * Shared pending re-mask task for both password fields. It is non-null only between a reveal
	 * and its timeout, and the text watchers read this to decide whether to restart the timer.
	 */
	Runnable pwHideBlock;

	/**
	 * Toggles the password between masked and plain text. Revealing schedules a re-mask of both
	 * password fields after 3000 ms.
	 */
	public void onShowPassword(View w) {
		EditText    pw = (EditText) findViewById(R.id.password);
		// A zero PASSWORD variation bit means the text is currently visible, so this tap masks it
		// again. The already posted pwHideBlock stays queued.
		if ((pw.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0x0)
			pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else {
			pw.setInputType(InputType.TYPE_CLASS_TEXT);

            pwHideBlock = new Runnable() {
                @Override public void run() {
                    ((EditText) findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((EditText) findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwHideBlock = null;
                }
            };
            pw.postDelayed(pwHideBlock, 3000);
		}
	}


	/**
	 * Same toggle for the encryption password, sharing pwHideBlock with onShowPassword. A reveal
	 * here replaces any pending task reference.
	 */
	public void onShowEncPW(View w) {
		EditText    ep = (EditText) findViewById(R.id.encpw);
		if ((ep.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0x0)
			ep.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else {
			ep.setInputType(InputType.TYPE_CLASS_TEXT);

            pwHideBlock = new Runnable() {
                @Override public void run() {
                    ((EditText) findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((EditText) findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwHideBlock = null;
                }
            };
            ep.postDelayed(pwHideBlock, 3000);
		}
	}

	
 	/**
 	 * Validates with red marks and, on success, saves every field trimmed and locks it. If the
 	 * profile is still unauthenticated, it then calls auth.StartAuth, passing startauth as the
 	 * last argument.
 	 */
 	public void onOK(View w, boolean  startauth) {
 		// On failure nothing is saved, and the fields stay editable.
 		if (!checkRequiredData(true, false)) {
 			Toast.makeText(CloudSettingsActivity.this, getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
 			return;
 		}

        EditText tvp = findViewById(R.id.profile_name);
        FileTransferActivity.putSharedPreferencesString("profilename" + mSelectedProfile, tvp.getText().toString().trim());

        tvp = findViewById(R.id.username);
        FileTransferActivity.putSharedPreferencesString("username" + mSelectedProfile, tvp.getText().toString().trim());
        tvp.setEnabled(false);

        tvp = findViewById(R.id.password);
        FileTransferActivity.putSharedPreferencesString("password" + mSelectedProfile, tvp.getText().toString().trim());
        tvp.setEnabled(false);

        tvp = findViewById(R.id.sftphost);
        FileTransferActivity.putSharedPreferencesString("sftphost" + mSelectedProfile, tvp.getText().toString().trim());
        tvp.setEnabled(false);

        tvp = findViewById(R.id.sftpport);
        // Uses the same port fallback to 22 as the port watcher.
        String str_sftpport = tvp.getText().toString();
        if (str_sftpport.length() == 0 || str_sftpport.length() > 5 || str_sftpport.equals(R.string.sftpport))
            str_sftpport = "22";
        FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, Integer.parseInt(str_sftpport));
        tvp.setEnabled(false);

        tvp = findViewById(R.id.sftppath);
        // An empty path is replaced by "./" in the field itself before saving, so the user sees
        // the stored default.
        if (tvp.getText().toString().length() == 0)
            tvp.setText("./");
        FileTransferActivity.putSharedPreferencesString("sftppath" + mSelectedProfile, tvp.getText().toString().trim());
        tvp.setEnabled(false);

        tvp = findViewById(R.id.encpw);
        FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, tvp.getText().toString().trim());
        tvp.setEnabled(false);

  		tvp = findViewById(R.id.folder);
  		String  oldfp = FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
        String  newfp = tvp.getText().toString().trim();
  		// The folder is written only when a folder was stored before and it differs. A first-time
  		// folder is left to onPause and onActivityResult.
  		if (!oldfp.isEmpty() && !oldfp.equals(newfp)) {
            FileTransferActivity.putSharedPreferencesString("folder" + mSelectedProfile, newfp);
            new File(newfp).exists();
        }
        tvp.setEnabled(false);

        (findViewById(R.id.folderChooser)).setEnabled(false);

        // Only authDataOK -1 or 0 counts as not yet authenticated; any other value skips
        // StartAuth.
        if (mSelectedProfile >= 0) {
            int     authState = FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile);
            if (authState == -1 || authState == 0)
                // Not yet authenticated
                auth.StartAuth(mSelectedProfile, false, false, startauth);
        }
 	}


    // Deselects this profile for transfers if it is incomplete or not yet authenticated
    void checkUsabilityForTransfer() {
        // "cloudProfile" holds the profile chosen for transfers, and -1 means none. Only that
        // profile is checked here.
        int     ap = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        if (ap == mSelectedProfile) {
            int     ct = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            // && binds tighter than ||, so the profile is deselected when the basic fields fail,
            // or when a token-based type (7, 2, 4, 6) has authDataOK other than 1.
            if (!checkRequiredData(false, false)
                ||  (ct == 7 || ct == 2 || ct == 4 || ct == 6)
                    &&  FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile) != 1)
                FileTransferActivity.putSharedPreferencesInt("cloudProfile", -1);
        }
    }


 	/**
 	 * Asks for confirmation before anything is deleted; Cancel does nothing.
 	 */
 	public void onClearCloud (View w) {
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(getString(R.string.wantToDeleteAll)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A new FileTransfer for this profile is created for each confirmed clear.
                FileTransfer    ft = new FileTransfer(mSelectedProfile);
                ft.ClearCloud(false);
            }
        }).setNegativeButton(android.R.string.cancel, null).create();
        dlg.show();
        App.fixDlgStyle(dlg);
    }


 	/**
 	 * Saves the form on every pause while the profile name is visible, without validating it, so
 	 * unsaved edits survive leaving the screen.
 	 */
 	@Override
    public void onPause ()
    {
        super.onPause();

 		// keep current states
  		EditText tvp = findViewById(R.id.profile_name);
        if (tvp.getVisibility() == View.VISIBLE)
        {
            FileTransferActivity.putSharedPreferencesString("profilename" + mSelectedProfile, tvp.getText().toString().trim());

            Spinner cp = findViewById(R.id.cloud_provider);
            // The spinner position indexes CloudTypeChoices directly. This works because
            // fillAndSetProviderSpinner builds the list in that same order.
            FileTransferActivity.putSharedPreferencesInt("cloudProvider" + mSelectedProfile, FileTransferActivity.CloudTypeChoices[cp.getSelectedItemPosition()]);

            tvp = findViewById(R.id.username);
            FileTransferActivity.putSharedPreferencesString("username" + mSelectedProfile, tvp.getText().toString().trim());

            tvp = findViewById(R.id.password);
            FileTransferActivity.putSharedPreferencesString("password" + mSelectedProfile, tvp.getText().toString().trim());

            tvp = findViewById(R.id.sftphost);
            FileTransferActivity.putSharedPreferencesString("sftphost" + mSelectedProfile, tvp.getText().toString().trim());

            tvp = findViewById(R.id.sftpport);
            String str_sftpport = tvp.getText().toString();
            if (str_sftpport.length() == 0 || str_sftpport.length() > 5 || str_sftpport.equals(R.string.sftpport))
                str_sftpport = "22";
            FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, Integer.parseInt(str_sftpport));

            tvp = findViewById(R.id.sftppath);
            if (tvp.getText().toString().length() == 0)
                tvp.setText("./");
            FileTransferActivity.putSharedPreferencesString("sftppath" + mSelectedProfile, tvp.getText().toString().trim());

            tvp = findViewById(R.id.encpw);
            FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, tvp.getText().toString().trim());

            tvp = findViewById(R.id.folder);
            // Unlike onOK, the folder is always written here, which is how the default folder from
            // reInit gets stored.
            FileTransferActivity.putSharedPreferencesString("folder" + mSelectedProfile, tvp.getText().toString().trim());
        }
    }


    /**
     * Single exit path for back, home and onDone. Invalid data needs confirmation, after which the
     * profile may be deselected for transfers.
     */
    public void tryToLeave(final boolean  startauth) {
        // Confirming an incomplete leave calls onDone(null), which may still start authentication
        // or EncPWActivity, and then finishes.
        if (!checkRequiredData(true, false)) {
            AlertDialog dlg = new AlertDialog.Builder(this).setMessage(getString(R.string.leaveIncomplete)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkUsabilityForTransfer();
                    onDone(null);
                    CloudSettingsActivity.this.finish();
                }
            }).create();
            dlg.show();
            App.fixDlgStyle(dlg);
        } else {
            // Usability is checked before onOK, so it judges the values as entered, before they
            // are trimmed and saved.
            checkUsabilityForTransfer();
            onOK(null, startauth);
            finish();
        }
    }


    /**
     * Home is consumed and handled like back, with auth start disabled. Other items are left
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            tryToLeave(false);
            return true;
        }
        return false;
    }


    /**
     * Only the first back event is handled, so a held key does not stack leave dialogs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            tryToLeave(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


 	public enum Purpose
 	{
 		Transfer,
 		Private,
 		Corporate,
 		Unspecified
 	};
  	/**
  	 * Builds the provider list from CloudTypeChoices in array order, then selects by display name,
  	 * so each type needs a unique name.
  	 */
  	public void fillAndSetProviderSpinner(int selection) {
		Spinner cloudprovider = findViewById(R.id.cloud_provider);

		List<String> list = new ArrayList<String> ();
		for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; ++i) {
			list.add(FileTransferActivity.getCloudProviderName(this, FileTransferActivity.CloudTypeChoices[i]));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<> (this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		cloudprovider.setAdapter(dataAdapter);
 		// The given type is turned into its name and looked up in the adapter to find its
 		// position.
 		cloudprovider.setSelection(dataAdapter.getPosition(FileTransferActivity.getCloudProviderName(this, selection)));
 	}


    /**
     * Opens FileManagerActivity in folder-picking mode, starting from the current folder, or
     * App.mDownloadFolder when the folder is empty. A non-empty folder is created first so the
     * picker can open it.
     */
    public void onShowFolderChooser(View v) {
        String  locationPath = ((EditText) findViewById(R.id.folder)).getText().toString();
        if (locationPath.length() == 0)
            locationPath = App.mDownloadFolder;
        else
            new File(locationPath).mkdirs();

        Intent  intent = new Intent(this, FileManagerActivity.class);
        intent.putExtra("folder", locationPath);
        intent.putExtra("pickFolder", true);
        startActivityForResult(intent, 15051);
    }

  	/**
  	 * With valid data it leaves and saves with auth start enabled. With invalid data it tries to
  	 * supply what is missing, preferring authentication over the encryption password.
  	 */
  	public void onDone(View w) {
 		if (!checkRequiredData(true, false)) {
			EditText encpw = (EditText) findViewById(R.id.encpw);
 	 		Spinner cloudprovider  = (Spinner) findViewById(R.id.cloud_provider);
 	 		// The type comes from the spinner position, so a provider chosen but not yet saved is
 	 		// what gets checked.
 	 		int      ct = FileTransferActivity.CloudTypeChoices[cloudprovider.getSelectedItemPosition()];
 	 		// Token-based types without authDataOK 1 start authentication first; the encryption
 	 		// password is handled on a later call.
 	 		if ((ct == 7 || ct == 2 || ct == 4 || ct == 6)
 	 			&&  FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile) != 1)        // Not yet authenticated
 	 			auth.StartAuth(mSelectedProfile, false, false, true);
 			else
 			if (encpw.getText().toString().trim().length() < 6) {
                // Taken when the trimmed encryption password is shorter than six characters, for
                // example "abc" with length 3. It is saved first so EncPWActivity, which receives
                // the profile index, can work with the stored value. A password of six or more
                // characters with other invalid fields does nothing here.
                FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, encpw.getText().toString().trim());
                Intent i = new Intent(CloudSettingsActivity.this, EncPWActivity.class);
                i.putExtra("selectedProfile", mSelectedProfile);
                i.putExtra("syncPurpose", FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile));
                startActivityForResult(i, 15052);
            }
 		} else
   			tryToLeave(true);
 	}


	/**
	 * Handles the two requests started here: 15051 from the folder picker and 15052 from
	 * EncPWActivity.
	 */
	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or an empty folder result leaves the stored folder unchanged.
		if (requestCode == 15051) {
            if (resultCode == RESULT_OK)
            {
                String locationPath = data.getStringExtra("folder");
                if (locationPath != null  &&  locationPath.length() > 0)
                {
                    FileTransferActivity.putSharedPreferencesString("folder" + mSelectedProfile, locationPath);
                    ((EditText) findViewById(R.id.folder)).setText(locationPath);
                }
            }
        }
        else if (requestCode == 15052) {
            // Runs for any result code. The field is reloaded from preferences and revalidated
            // with red marks, so a still-missing encryption password is shown.
            String  ep = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);
            ((EditText) findViewById(R.id.encpw)).setText(ep);
            checkRequiredData(true, false);
        }
	}

}
