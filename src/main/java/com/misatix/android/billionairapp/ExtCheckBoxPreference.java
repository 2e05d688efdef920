/*
 * Turns a long press on a profile-image checkbox preference into a delete confirmation. On
 * confirmation it picks the "ProfileImageAdd" or "ProfileImage" key depending on
 * MessSettingsActivity.mIsSecondaryProfile. It deletes that image file from the app's files
 * directory and clears the key. It then sends a null profile image on a background thread, resets
 * the icon and unchecks the box.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class ExtCheckBoxPreference extends CheckBoxPreference implements View.OnLongClickListener {
	Context mContext;
	
	public ExtCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Returns true so the long press is consumed and does not also toggle the checkbox.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onLongClick(View v) {
		final AlertDialog dlg = new AlertDialog.Builder(mContext)
        .setTitle(R.string.delete)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int whichButton) {
            	String fileName;
            	if (MessSettingsActivity.mIsSecondaryProfile)
            		fileName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
            	else
            		fileName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        		// An empty stored name means there is no image file, so deletion is skipped. The
        		// upload below still runs.
        		if (fileName.length() > 0) {
        			String path = App.getContext().getFilesDir().getPath() + File.separator + fileName;
        	        File file = new File(path);
        	        // The stored key is cleared only when the file existed and was actually
        	        // deleted.
        	        if (file.exists() && file.delete())
                		if (MessSettingsActivity.mIsSecondaryProfile)
                			XMPPTransfer.putSharedPreferencesString_Cached("ProfileImageAdd", "");
                		else
                			XMPPTransfer.putSharedPreferencesString_Cached("ProfileImage", "");
        		}
            	// The null upload runs off the UI thread whether or not a file was deleted.
            	new Thread(new Runnable() {
    		        public void run() {
    		    		XMPPTransfer.sendMyProfileImageToNOS(null, MessSettingsActivity.mIsSecondaryProfile);
    		        }
    			}).start();
        		if (Build.VERSION.SDK_INT >= 11)
        			setIcon(R.drawable.user_profile);
        		setChecked(false);
            }
        })
        .setNegativeButton(android.R.string.no, null)
        .create();
		dlg.show();
		// Called after show(), once the dialog's views exist.
		App.fixDlgStyle(dlg);
		return true;
	}
}
