/*
 * Shows the settings screen for a phone-number-based chat identity, its profile picture and where
 * notes are stored, for either the primary or a secondary profile chosen by the "secondaryProfile"
 * intent extra. The static flag mIsSecondaryProfile decides whether the plain keys (such as
 * "ProfileImage" and "XmppPhoneNr") or the "Add" keys are read and written. Preference clicks
 * start the phone-number hint picker, the camera, the gallery or a second profile screen, and
 * onActivityResult dispatches each result by request code. A polling thread started in onResume
 * watches App.XMPPGlobals for name or number changes and restarts the activity when one appears.
 * MoveNotesTask copies notes from mOldDataAdapter into a new DataAdapter off the UI thread and
 * then replaces mOldDataAdapter with that new store.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Listens for changes to "storeDataOnSD" and "enableDirectCommunication", and receives the
 * GoogleApiClient callbacks for the client that the hint picker intent needs.
 */
@SuppressWarnings("deprecation")
public class MessSettingsActivity extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
	/**
	 * Static, so the primary and secondary screens share it. onCreate sets it from the intent
	 * extra, and onResume derives it again from the category title so that each screen gets its
	 * own value back when it returns to the front.
	 */
	static public boolean mIsSecondaryProfile = false;
	/**
	 * The settings poller reads this every 500 ms; when it is true, the poller clears it and
	 * restarts this activity with its current intent.
	 */
	public static boolean mNameChanged;
	/**
	 * Source store for note moves. It is opened only just before a move, and MoveNotesTask
	 * replaces it with the target store when it finishes.
	 */
	DataAdapter mOldDataAdapter;
	private Thread mUpdateSettingsThread = null;
	/**
	 * Loop flag of the poller; any restart path, or a pause, sets it to false so the loop breaks
	 * after its current pass.
	 */
	private boolean mRunUpdateSettingsThread = true;
	/**
	 * Set by onPause and cleared when the poller starts, so the poller stops once the screen is no
	 * longer in the foreground.
	 */
	private boolean mOnPauseCalled = false;
	static XMPPEnterPhonenumberPref mPhonenumberPref;
	/**
	 * Snapshot of the number preference's summary, taken when the poller starts; a global number
	 * that does not match it counts as a change.
	 */
	private String mPhonenumberPrefSummary = "";
	/**
	 * Set when the activity was launched with "enterPhoneNumber"; it changes what the poller does
	 * after a number change: finish only, or open the contact picker.
	 */
	private boolean wasOnlyStartedToEnterPhoneNumber = false;
	private boolean wasOnlyStartedToEnterPhoneNumberAndStartNewChat = false;
	private GoogleApiClient apiClient;
	private boolean mEnabledByOther = false;
	private boolean mStartedByOther = false;
	/**
	 * Number of cross-app state requests still unanswered. Each result with request code 3127
	 * decrements it, and EnableDirectCommunication runs when it reaches zero.
	 */
	private int mOpenRequests = 0;
	/**
	 * True while the hint picker is open, so repeated clicks on the number entry do nothing. It is
	 * reset by the picker's result and in onStop.
	 */
	public boolean resolveHintRunning = false;
	/**
	 * True means the next click on the number entry may open the hint picker instead of the number
	 * dialog. It is cleared whenever the dialog is shown directly.
	 */
	public static boolean inhibitNumberPref = false;

	/**
	 * Enables the picture and name entries only when the active profile has a stored number. The
	 * picture entry shows the stored image file from the app's files directory with 16-pixel
	 * rounded corners, or the user_profile icon when no file name is stored or decoding returns
	 * null. The checkbox state reflects whether a bitmap was decoded, not the user's click.
	 */
	@SuppressLint("NewApi")
	void updateIcons(){
		// Preference.setIcon needs API 11, so on older versions the whole refresh is skipped.
		if(Build.VERSION.SDK_INT >= 11){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			XMPPEnterNamePref enterNamePref = (XMPPEnterNamePref) findPreference("enter_name");
			CheckBoxPreference profilePicturePref = (CheckBoxPreference) findPreference("profile_pic");
			String myPhonenumber = "";
			String profileImage = "";
			if(mIsSecondaryProfile) {
				profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
				myPhonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
			}else{
				profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
				myPhonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
			}

			if(!myPhonenumber.isEmpty()) {
				profilePicturePref.setEnabled(true);
				enterNamePref.setEnabled(true);
			}else {
				profilePicturePref.setEnabled(false);
				enterNamePref.setEnabled(false);
			}

			Bitmap bitmap = null;
			if(profileImage.length()>0) {
				bitmap = BitmapFactory.decodeFile(App.getContext().getFilesDir().getPath()+File.separator+profileImage);
				RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
				d.setCornerRadius(16);
				if(bitmap!=null)
					profilePicturePref.setIcon(d);
			}
			if(bitmap==null)
				profilePicturePref.setIcon(R.drawable.user_profile);
			profilePicturePref.setChecked(bitmap!=null?true:false);
		}
	}

	/**
	 * Builds the list, enables the number-related entries according to the stored number and the
	 * SMS verification state, and then either opens the number dialog at once (launched with
	 * "enterPhoneNumber") or restores the verification fields saved by onSaveInstanceState.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsSecondaryProfile = getIntent().getBooleanExtra("secondaryProfile", false);

		addPreferencesFromResource(R.xml.messsettings);
		// A long click on a list row is passed to that row's item when the item implements
		// View.OnLongClickListener; any other item reports the long click as not handled.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = ((ListView) parent).getAdapter().getItem(position);
				if(o != null && o instanceof View.OnLongClickListener)
					return ((View.OnLongClickListener) o).onLongClick(view);
				else
					return false;
			}
		});

		mOldDataAdapter = new DataAdapter(); // not yet open

		CheckBoxPreference enableDirectCommunicationPref = (CheckBoxPreference) findPreference("enableDirectCommunication");
		mPhonenumberPref = (XMPPEnterPhonenumberPref) findPreference("enter_phonenumber");
		inhibitNumberPref = true;
		resolveHintRunning = false;
		XMPPUnregisterPhonenumberPref unregisterPhonenumberPref = (XMPPUnregisterPhonenumberPref) findPreference("unregister_phonenumber");
		XMPPPhonenumberPWPref telnrPWPref = (XMPPPhonenumberPWPref) findPreference("phonenumber_pw");
		XMPPEnterNamePref enterNamePref = (XMPPEnterNamePref) findPreference("enter_name");
		Preference loginWithSecondaryProfilePref = (Preference) findPreference("secondary_profile");
		findPreference("storeDataOnSD").setOnPreferenceChangeListener(this);

		// On the secondary screen the category title is changed to secondaryProfile, which
		// onResume later reads back. The link to another secondary profile is removed so screens
		// cannot nest. The primary screen hides that link until a primary number exists.
		if(mIsSecondaryProfile){
			PreferenceCategory dcPref = (PreferenceCategory) findPreference("directCommunication");
			dcPref.setTitle(R.string.secondaryProfile);
			((PreferenceGroup) findPreference("directCommunication")).removePreference(loginWithSecondaryProfilePref);
		} else {
			String phoneNumber = XMPPPhonenumber.ReadPhonenumber();
			if(phoneNumber.equals(""))
				((PreferenceGroup) findPreference("directCommunication")).removePreference(loginWithSecondaryProfilePref);
		}

		// Marks the feature as enabled each time the screen opens. The enableDirectCommunication
		// checkbox is then removed from the group, so the user cannot toggle it on this screen.
		XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
		XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");

		((PreferenceGroup) findPreference("directCommunication")).removePreference(enableDirectCommunicationPref);
		// Everything is enabled first and then narrowed down: with no stored number for the active
		// profile, the password, unregister and name entries are disabled, while the number entry
		// stays enabled.
		mPhonenumberPref.setEnabled(true);
		telnrPWPref.setEnabled(true);
		if(unregisterPhonenumberPref != null)
			unregisterPhonenumberPref.setEnabled(true);
		enterNamePref.setEnabled(true);
		String phonenumberSelf;
		if(mIsSecondaryProfile)
			phonenumberSelf = XMPPPhonenumber.ReadAdditionalPhonenumber();
		else
			phonenumberSelf = XMPPPhonenumber.ReadPhonenumber();
		if(!phonenumberSelf.equals(""))
			mPhonenumberPref.setEnabled(true);
		else {
			telnrPWPref.setEnabled(false);
			if (unregisterPhonenumberPref != null)
				unregisterPhonenumberPref.setEnabled(false);
			enterNamePref.setEnabled(false);
		}

		// The password entry stays enabled only for a stored number beginning with "555" and when
		// a non-empty "XmppPhoneNrPW" is stored; either check alone disables it.
		if(!phonenumberSelf.startsWith("555"))
			telnrPWPref.setEnabled(false);
		if(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW").equals(""))
			telnrPWPref.setEnabled(false);

		// While SMS verification runs, the number, password and unregister entries are disabled,
		// overriding the checks above.
		if(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning){
			mPhonenumberPref.setEnabled(false);
			telnrPWPref.setEnabled(false);
			if(unregisterPhonenumberPref != null)
				unregisterPhonenumberPref.setEnabled(false);
		}

		boolean useDirectCommunication = App.mUseDirectCommunication;
		Bundle bundle = getIntent().getExtras();
		wasOnlyStartedToEnterPhoneNumber = false;
		// The poller restarts the activity with getIntent(), so the extras are removed here to
		// keep a restart from reopening the dialog. The poller puts "enterPhoneNumber" back when
		// it does want the dialog.
		if(bundle != null && bundle.getBoolean("enterPhoneNumber", false)) {
			wasOnlyStartedToEnterPhoneNumber = true;
			getIntent().removeExtra("enterPhoneNumber");

			if(bundle.getBoolean("newChat", false)) {
				wasOnlyStartedToEnterPhoneNumberAndStartNewChat = true;
				// we want only one start here. Whether a new chat is started is determined
				// by evaluating the extra parameter "new chat" in the bundle
				// delete it to avoid re-using it.
				getIntent().removeExtra("newChat");
			}

			// Opened to enter a number, the dialog shows at once, without the hint picker.
			inhibitNumberPref = false;
			mPhonenumberPref.show();
		} else if(savedInstanceState != null) {
			new XMPPPhonenumber(this);
			XMPPPhonenumber.mMyPhonenumber  = savedInstanceState.getString("mMyPhonenumber");
			XMPPPhonenumber.mServerResponse = savedInstanceState.getString("mServerResponse");
			XMPPPhonenumber.authorizationPWFromUser1 = savedInstanceState.getString("authorizationPWFromUser1");
			XMPPPhonenumber.authorizationPWFromUser2 = savedInstanceState.getString("authorizationPWFromUser2");
		}
	}

	/**
	 * Builds the Credentials API client once per instance and connects it on every start; onStop
	 * disconnects it. The hint picker in onPreferenceTreeClick needs this client.
	 */
	@Override
	protected void onStart(){
		super.onStart();

		App.setCurrentActivity(this);
		if(apiClient == null){
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(Auth.CREDENTIALS_API)
					.addConnectionCallbacks( this)
					.addOnConnectionFailedListener(this)
					.build();
		}

		apiClient.connect();
	}

	/**
	 * The verification state is saved only when authorizationPWFromUser1 is set. The shared static
	 * alert is dismissed and cleared so that no dialog stays tied to the window being torn down;
	 * onResume shows the password dialog again from the saved fields.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			String responseFromServer = XMPPPhonenumber.mServerResponse;
			if(XMPPPhonenumber.authorizationPWFromUser1 != null) {
				outState.putString("mMyPhonenumber", XMPPPhonenumber.mMyPhonenumber);
				outState.putString("mServerResponse", XMPPPhonenumber.mServerResponse);
				outState.putString("authorizationPWFromUser1", XMPPPhonenumber.authorizationPWFromUser1);
				outState.putString("authorizationPWFromUser2", XMPPPhonenumber.authorizationPWFromUser2);
			}
			if(XMPPPhonenumber.mAlert != null) {
				XMPPPhonenumber.mAlert.dismiss();
				XMPPPhonenumber.mAlert = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both notification keys default to true, so the service is started unless both are explicitly
	 * false. It is stopped only when both are false and "disableNotifications" is true. Failures
	 * are ignored, and mOnPauseCalled then tells the poller to stop.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		final Intent notificationService = new Intent(this, NotificationService.class);
		try {
			if(sharedPreferences.getBoolean("enableBugMe", true) ||
					sharedPreferences.getBoolean("someSingleBugMe", true) ){
				startService(notificationService); // start it, if not already running
			}else if(sharedPreferences.getBoolean("disableNotifications", false)){
				stopService(notificationService);
			}
		} catch (Exception e) {
			// ignore failures starting or stopping the service
		}

		mOnPauseCalled = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Example: the primary screen opens a secondary screen, which sets the shared flag to
		// true. When the user comes back, the primary category title is not secondaryProfile, so
		// the flag returns to false before any preference key is chosen.
		PreferenceCategory dcPref = (PreferenceCategory) findPreference("directCommunication");
		if(dcPref.getTitle().toString().equals(App.getContext().getResources().getString(R.string.secondaryProfile)))
			mIsSecondaryProfile = true;
		else
			mIsSecondaryProfile = false;

		// A non-null authorizationPWFromUser1 means a verification was in progress, for example
		// one restored after recreation, so its password dialog is shown again.
		XMPPPhonenumber XMPPPhonenumberObject = new XMPPPhonenumber(this);
		if(XMPPPhonenumber.authorizationPWFromUser1 != null)
			XMPPPhonenumberObject.ShowPasswordDialogForSelfGeneratedNumber();

		// The poller runs only when direct communication is on; updateIcons runs on every resume
		// to pick up a changed picture or number.
		if(App.mUseDirectCommunication)
			updateSettingsThread();

		updateIcons();
	}

	@Override
	public void onStop(){
		super.onStop();
		apiClient.disconnect();
		resolveHintRunning = false;
	}

	/**
	 * The whole source is copied from position 0 and both channels are closed. An IOException
	 * returns false, so the caller keeps the source of an incomplete copy.
	 */
	public static boolean copyFile(FileInputStream fromFile, FileOutputStream toFile) {
		FileChannel fromChannel = fromFile.getChannel();
		FileChannel toChannel = toFile.getChannel();
		try {
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
			fromChannel.close();
			toChannel.close();
			return true;
		} catch (IOException e) {
			new StringBuilder().append("copyFile(): IOException: ").append(e);
			return false;
		}
	}

	/**
	 * Opens the gallery picker; the chosen image comes back under request code 1901. Any exception
	 * from launching, such as no app handling the intent, is swallowed.
	 */
	void actuallyPickImage(){
		Intent intent_upload = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent_upload.setType("image/*");
		try {
			startActivityForResult(intent_upload, 1901);
		} catch (Exception e) {
			new StringBuilder().append("onChooseImageButtonClick(): ").append(e);
		}
	}
	/**
	 * Inserts an empty JPEG entry into MediaStore to get a URI for the camera to write to. The URI
	 * is kept in App.mCameraTempUri and also stored as a string under "mCameraTempUri". If the
	 * insert returns null, no camera is started.
	 */
	void actuallyShootPicture(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(App.mCameraTempUri != null)
			sharedPreferences.edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
		// The grant flags let the camera app write into the content URI passed as EXTRA_OUTPUT;
		// the result arrives under request code 1905.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if(App.mCameraTempUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
			try {
				startActivityForResult(intent, 1905);
			}catch (Exception e){
				new StringBuilder().append("TAKE_PROFILE_PIC: ").append(e);
			}
		}
	}

	/**
	 * Handles three keys: "secondary_profile" opens another instance for the secondary profile,
	 * "profile_pic" opens the camera/gallery menu, and "enter_phonenumber" chooses between the
	 * hint picker and the number dialog. Every other key only refreshes the icons.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if(preference.getKey().equals("secondary_profile") == true){
			final Intent intentSecondProfile = new Intent(this, MessSettingsActivity.class);
			intentSecondProfile.putExtra("secondaryProfile", true);
			startActivity(intentSecondProfile);
			return(true);
		}

		else if(preference.getKey().equals("profile_pic") == true){
			// Menu id 2391001 means camera and 2391002 means gallery. On API 23 and later, missing
			// permissions are requested first with codes 78946123 or 78946125, and
			// onRequestPermissionsResult runs the same action once all of them are granted.
			IconContextMenu iconContextMenu = new IconContextMenu(this);
			iconContextMenu.addItem(R.string.createPhoto, R.drawable.camera, 2391001, false);
			iconContextMenu.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002, false);

			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) {
					if(menuId == 2391002) {

						if (Build.VERSION.SDK_INT >= 23) {
							if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
										78946125);
							} else {
								actuallyPickImage();
							}
						} else {
							actuallyPickImage();
						}
					}else if(menuId == 2391001) {
						if (Build.VERSION.SDK_INT >= 23) {
							if (   MessSettingsActivity.this.checkSelfPermission(Manifest.permission.CAMERA)
									!= PackageManager.PERMISSION_GRANTED
									||
									MessSettingsActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
											!= PackageManager.PERMISSION_GRANTED
							) {
								MessSettingsActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA,
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										78946123);
							} else {
								actuallyShootPicture();
							}
						} else {
							actuallyShootPicture();
						}
					}
				}
			});

			Dialog dialog = iconContextMenu.createMenu(getString(R.string.yourProfilePic), 0);
			dialog.show();
			App.fixDlgStyle(dialog);

			// Runs before any image has been chosen; the new picture is shown by the updateIcons
			// call at the end of handleNewProfileImage.
			updateIcons();
			return(false);
		}

		if(preference.getKey().equals("enter_phonenumber") == true){
			String numberLine1 = App.XMPPGlobals.getLine1Number();
			String myPhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
			String myPhoneNrAdd = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
			if(resolveHintRunning == true)
				return true;
			// Example: on a fresh open (flag true) with an empty line1 number and both stored
			// numbers empty, the picker starts with code 24603, and its result shows the dialog.
			// If XmppPhoneNr held a number not starting with "555", the else branch would clear
			// the flag and show the dialog directly.
			if(inhibitNumberPref == true &&
					numberLine1.length() == 0 &&
					(myPhoneNr.length() == 0 || myPhoneNr.startsWith("555")) &&
					(myPhoneNrAdd.length() == 0 || myPhoneNrAdd.startsWith("555"))
			) {
				resolveHintRunning = true;

				// let the user pick a phone number hint
				HintRequest hintRequest = new HintRequest.Builder()
						.setPhoneNumberIdentifierSupported(true)
						.build();

				// Needs the apiClient built in onStart. If starting the picker throws, the click
				// is reported as not handled.
				PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient,
						hintRequest);
				try {
					this.startIntentSenderForResult(intent.getIntentSender(), 24603, null, 0, 0, 0);
				} catch (Exception ignored) {
					Log.e("MessSettingsActivity", "startIntentSenderForResult");
					return false;
				}

			} else {
				if(inhibitNumberPref == true) {
					inhibitNumberPref = false;
					mPhonenumberPref.show();
				}
			}

			return true;
		} else {
			updateIcons();
		}

		return(false);
	}

	/**
	 * When another related app is installed and reported that it has the feature enabled or
	 * started, only an alert is shown. Otherwise the feature is marked enabled and the app's
	 * launch activity is started with CLEAR_TOP, returning to its root screen.
	 */
	void EnableDirectCommunication(){
		if(XMPPTransfer.otherNOSNotesAppIsInstalled()) {
			if(mEnabledByOther || mStartedByOther) {
				XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.disableXMPPinOtherApps), false);
				return;
			}
		}

		XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
		XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");

		final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName() );
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mStartActivity);
	}

	@SuppressLint("WorldReadableFiles")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("enableDirectCommunication")){
			if((Boolean)newValue == true){
				mEnabledByOther = false;
				mStartedByOther = false;

				// Two requests go out, and each answer comes back under code 3127. Example: if the
				// first call returns 1, mOpenRequests becomes 2, and two answers bring it to 0,
				// which runs EnableDirectCommunication. A return of 0 enables the feature at once.
				mOpenRequests = 2 * XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPEnabled", false);
				XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPStarted", false);
				if(mOpenRequests == 0) {
					EnableDirectCommunication();
					return(true);
				}
				// Returning false leaves the checkbox unchanged for now; the pending answers
				// decide later.
				return(false); // enabled later, once the pending requests have been answered
			}else{
				// The connection is closed on a separate thread so that the network work stays off
				// the UI thread. The enabled and started markers are then replaced by the disabled
				// marker.
				Thread thread = new Thread(){
					@Override
					public void run() {
						XMPPTransfer.CloseConnection();
					}
				};
				thread.start();
				App.mUseDirectCommunication = false;

				XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
				XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
				XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPStarted");

				XMPPEnterPhonenumberPref enterPhonenumberPref = (XMPPEnterPhonenumberPref) findPreference("enter_phonenumber");
				XMPPUnregisterPhonenumberPref unregisterPhonenumberPref = (XMPPUnregisterPhonenumberPref) findPreference("unregister_phonenumber");
				XMPPPhonenumberPWPref telnrPWPref = (XMPPPhonenumberPWPref) findPreference("phonenumber_pw");
				XMPPEnterNamePref enterNamePref = (XMPPEnterNamePref) findPreference("enter_name");
				enterPhonenumberPref.setEnabled(false);
				telnrPWPref.setEnabled(false);
				if(unregisterPhonenumberPref != null)
					unregisterPhonenumberPref.setEnabled(false);
				enterNamePref.setEnabled(false);

				// When another related app is running, the chat notes are exported:
				// MoveNotesTask(null) moves only the notes that have a message group.
				if(XMPPTransfer.otherNOSNotesAppIsRunning()) {
					mOldDataAdapter.open(false);
					App.startAsyncTask(new MoveNotesTask(null));
				}

				return(true);
			}
		}

		// storeDataOnSD
		mOldDataAdapter.open(false);
		preference.getEditor().putBoolean("storeDataOnSD", ((Boolean) newValue).booleanValue()).apply();
		new DataAdapter();
		if (DataAdapter.externalSdcard == null) {
			preference.getEditor().putBoolean("storeDataOnSD", false).apply();
			preference.setEnabled(false);
			mOldDataAdapter.close();
			return (false);
		}
		App.startAsyncTask(new MoveNotesTask(preference));

		return(true);
	}

	/**
	 * The connection callbacks only log; the client is used only as an argument to
	 * getHintPickerIntent.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("MessSettingsActivity", "onConnectionFailed");
	}
	@Override
	public void onConnected(Bundle bundle){
		Log.e("MessSettingsActivity", "onConnected");
	}
	@Override
	public void onConnectionSuspended(int i) {
		Log.e("MessSettingsActivity", "onConnectionSuspended");
	}

	/**
	 * Two modes, chosen by the constructor argument. With a preference, every note is moved to the
	 * new store. With null, only chat notes are exported, the "MISATIXNotesExported" marker is
	 * written, and the old database file is kept if any non-chat note exists. A non-cancelable
	 * progress dialog covers the work.
	 */
	private class MoveNotesTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog mProgressDialog;
		private Preference mPreference;
		private boolean mMoveToSD = false;
		private boolean mExportAndDeleteChatNotes = false;

		public MoveNotesTask(Preference preference) {
			mProgressDialog = new ProgressDialog(MessSettingsActivity.this);
			mPreference = preference;
			if (preference != null)
				mMoveToSD = true;
			else {
				mExportAndDeleteChatNotes = true;
				XMPPTransfer.writeMisaTixSharedPreferences("MISATIXNotesExported");
			}
		}

		@Override
		protected void onPreExecute() {

			mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			App.fixDlgStyle(mProgressDialog);

			// Disabling the triggering entry keeps a second toggle from starting another move
			// before onPostExecute enables it again.
			if (mPreference != null)
				mPreference.setEnabled(false);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// dismiss can throw once the activity window is gone, so the exception is ignored.
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				} catch (Exception e) {
				}
			}

			if (mPreference != null)
				mPreference.setEnabled(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MessSettingsActivity.this);

			DataAdapter dataAdapter = new DataAdapter(mExportAndDeleteChatNotes);
			try {
				dataAdapter.open(false);
			} catch (Exception e) {
				return (false);
			}

			Cursor cursorAllData = mOldDataAdapter.fetchAllBotherMeNotes();
			cursorAllData.moveToFirst();

			boolean deleteOldData = true;

			while (!cursorAllData.isAfterLast()) {
				DataAdapter.BotherMeNoteInfo botherMeNoteInfo = DataAdapter.createBotherMeNoteInfoFromCursor(cursorAllData);
				if (botherMeNoteInfo != null) {
					// A note counts as a chat note when its message group is non-null; one
					// non-chat note seen during export keeps the old database file.
					boolean isAChatNote = (botherMeNoteInfo.getMsgGroup() != null) ? true : false;
					if (mExportAndDeleteChatNotes && !isAChatNote)
						deleteOldData = false;

					if (mMoveToSD || ((mExportAndDeleteChatNotes && isAChatNote))) {
						long oldId = botherMeNoteInfo.getId();
						long newId;

						// In export mode, target notes with the same ident are deleted first, so
						// the export replaces them instead of adding duplicates.
						if (mExportAndDeleteChatNotes) {
							dataAdapter.deleteBotherMeNotesWithThisIdent(botherMeNoteInfo.getIdent());
						}

						newId = dataAdapter.createBotherMeNote(botherMeNoteInfo);
						// The old row is deleted before its files are copied. Files are named by
						// oldId, so they stay reachable and are deleted one by one after each
						// whole copy.
						mOldDataAdapter.deleteBotherMeNote(oldId, false);

						try {
							if (botherMeNoteInfo.hasDrawing()) {
								if (copyFile(mOldDataAdapter.openDrawingFileInput(oldId),
										dataAdapter.openDrawingFileOutput(newId)))
									mOldDataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(oldId)).delete();
							}
						} catch (FileNotFoundException e) {
							new StringBuilder().append("FileNotFoundException: ").append(e);
						}

						try {
							if (botherMeNoteInfo.hasPhoto()) {
								if (copyFile(mOldDataAdapter.openPhotoFileInput(oldId),
										dataAdapter.openPhotoFileOutput(newId)))
									mOldDataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(oldId)).delete();
							}
						} catch (FileNotFoundException e) {
							new StringBuilder().append("FileNotFoundException: ").append(e);
						}

						// Preview, sheet and result files are copied without a has-check; when an
						// open call throws FileNotFoundException, that file is simply skipped.
						try {
							if (copyFile(mOldDataAdapter.openPreviewFileInput(oldId),
									dataAdapter.openPreviewFileOutput(newId)))
								mOldDataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(oldId)).delete();
						} catch (FileNotFoundException e) {
							// do nothing
						}

						try {
							if (copyFile(mOldDataAdapter.openSheetFileInput(oldId),
									dataAdapter.openSheetFileOutput(newId)))
								mOldDataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(oldId)).delete();
						} catch (FileNotFoundException e) {
							// do nothing
						}

						try {
							if (copyFile(mOldDataAdapter.openResultFileInput(oldId),
									dataAdapter.openResultFileOutput(newId)))
								mOldDataAdapter.getFileStreamPath(DataAdapter.getResultFileName(oldId)).delete();
						} catch (FileNotFoundException e) {
							// do nothing
						}
					}
				}

				cursorAllData.moveToNext();
			}

			cursorAllData.close();
			dataAdapter.close();
			// Rows still in the old store, such as non-chat notes after an export, keep the old
			// database file in place.
			if (mOldDataAdapter.fetchAllBotherMeNotes().getCount() > 0)
				deleteOldData = false;

			// delete old db when everything has been moved
			DatabaseContext databaseContext = new DatabaseContext(MessSettingsActivity.this, mOldDataAdapter);
			mOldDataAdapter.close();
			if (deleteOldData)
				databaseContext.getDatabasePath("data.db").delete();

			// The target store, already closed at this point, becomes the source for the next
			// move; onPreferenceChange opens it again before starting another task.
			mOldDataAdapter = dataAdapter;
			return (true);
		}
	}

	/**
	 * Starts the poller. It first sets the rating title once, then checks every 500 ms for a
	 * pause, a name change, a changed number or a default number. Each case except a pause
	 * restarts or finishes the activity and ends the loop.
	 */
	private void updateSettingsThread(){
		mOnPauseCalled = false;
		mRunUpdateSettingsThread = true;
		final XMPPEnterPhonenumberPref phonenumberPref = (XMPPEnterPhonenumberPref) findPreference("enter_phonenumber");
		mPhonenumberPrefSummary = (String) phonenumberPref.getSummary();
		mUpdateSettingsThread = new Thread(){
			public void run(){
				final Preference ratingPref = findPreference("rating");
				long cnt = App.XMPPGlobals.getMyRatingCount();
				long sum = App.XMPPGlobals.getMyRatingSum();
				double avg;
				if(cnt == 0)
					avg = 0;
				else
					avg = ((double) sum) / cnt;
				// Star count is (int)(0.5 + avg), so the average is rounded. Example: sum 12 and
				// count 3 give avg 4.0, four stars and "4.0 (3 ratings)"; a count of 0 gives avg
				// 0, no stars and "0.0 (0 ratings)".
				final String ratingTitle = String.format("%s: %.1f (%d ratings)", "\u272f\u272f\u272f\u272f\u272f".substring(0, (int)(0.5+avg)), avg, cnt);
				// The title is set via runOnUiThread because preference views may only change on
				// the UI thread.
				runOnUiThread(new Runnable() { public void run() { ratingPref.setTitle(ratingTitle); } });

				final XMPPEnterNamePref enterNamePref = (XMPPEnterNamePref) findPreference("enter_name");

				while(mRunUpdateSettingsThread){
					// A pause ends the loop only after the rest of this pass, so a pending restart
					// can still happen once.
					if(mOnPauseCalled == true)
						mRunUpdateSettingsThread = false;
					if(mNameChanged == true){
						mNameChanged = false;
						mRunUpdateSettingsThread = false;

						final Intent mStartActivity = getIntent();
						finish();
						startActivity(mStartActivity);
					}

					// A non-empty global number that does not match the snapshot counts as a
					// change. "deleted" makes the dialog show the generic summary. When launched
					// with both extras, the activity is neither finished nor restarted and the
					// contact picker opens (1904); with only "enterPhoneNumber" it just finishes;
					// otherwise it finishes and restarts.
					String currentPhonenumber = App.XMPPGlobals.getPhonenumberForSettingsSummary();
					if(currentPhonenumber.equals("") == false &&
							XMPPTransfer.PhonenumbersMatch(currentPhonenumber, mPhonenumberPrefSummary) == false) {
						if(!currentPhonenumber.equals("deleted"))
							phonenumberPref.setDialogMessage(currentPhonenumber);
						else {
							phonenumberPref.setDialogMessage(App.getContext().getResources().getString(R.string.enterPhonenumberSummary));
						}
						App.XMPPGlobals.setPhonenumberForSettingsSummary("");

						mRunUpdateSettingsThread = false;
						final Intent mStartActivity = getIntent();
						if(wasOnlyStartedToEnterPhoneNumberAndStartNewChat == false)
							finish();
						if(wasOnlyStartedToEnterPhoneNumber == false)
							startActivity(mStartActivity);
						else {
							if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat == true && currentPhonenumber.equals("") == false){
								Intent intent = new Intent(MessSettingsActivity.this, ContactPickerActivity.class);
								startActivityForResult(intent, 1904);
							}
						}

					}

					// A pending default number is moved into DefaultPhonenumber2, and the activity
					// restarts with "enterPhoneNumber" (and "newChat" when it was set), so
					// onCreate opens the number dialog at once.
					currentPhonenumber = App.XMPPGlobals.getDefaultPhonenumber();
					if(currentPhonenumber.equals("") == false) {
						App.XMPPGlobals.setDefaultPhonenumber("");
						App.XMPPGlobals.setDefaultPhonenumber2(currentPhonenumber);
						mRunUpdateSettingsThread = false;
						// send intent again to the XMPP Enter phonenumber preference dialog

						final Intent intent = getIntent();
						intent.putExtra("enterPhoneNumber", true);
						if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat)
							intent.putExtra("newChat", true);
						finish();
						startActivity(intent);
					}

					if(mRunUpdateSettingsThread == false)
						break;

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Clears the shared field when the loop ends, whichever path ended it.
				if(mUpdateSettingsThread != null) {
					mUpdateSettingsThread.interrupt();
					mUpdateSettingsThread = null;
				}
			}
		};
		mUpdateSettingsThread.start();
	}

	/**
	 * Column 15 of the contact record holds a PIN. With no PIN, the chat opens at once. Otherwise
	 * a numeric password dialog must be confirmed with a 4-character PIN equal to the stored one;
	 * "currentChatWith" is saved just before the chat activity starts.
	 */
	@SuppressLint("InlinedApi")
	void startChatWith(final String userid){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final Intent intent = new Intent(this, ChatViewActivity.class);
		intent.putExtra("EXTRA_CHAT_WITH", userid);
		final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
		if(correctPIN == null || correctPIN.length() == 0) {
			sharedPreferences.edit().putString("currentChatWith", userid).apply();
			finish();
			startActivity(intent);
			return;
		}

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// Margins of 20 density-independent pixels, converted with the system display density.
		lp.setMargins((int) (Resources.getSystem().getDisplayMetrics().density * 20), 0, (int) (Resources.getSystem().getDisplayMetrics().density * 20), 0);
		input.setLayoutParams(lp);
		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(rlp);
		container.addView(input);

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(R.string.enterPinTitle)
				.setMessage(R.string.enterPinMessage)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pin = input.getText().toString();
						if(pin.length() == 4 && pin.equals(correctPIN)) {
							sharedPreferences.edit().putString("currentChatWith", userid).apply();
							finish();
							startActivity(intent);
						} else {
							XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
						}
						try{
							dialog.dismiss();
						} catch (Exception ignored){}
					}
				});

		int inputTypeVal = InputType.TYPE_CLASS_NUMBER;
		if(Build.VERSION.SDK_INT >= 11)
			inputTypeVal |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		input.setInputType(inputTypeVal);
		alert.setView(container);

        final AlertDialog alert_ = alert.create();
		// The OK button is enabled only while the typed text equals the stored PIN and is 4 or 0
		// characters long. Example: with "1234" stored, typing "123" disables it and "1234"
		// enables it.
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String pin = input.getText().toString();
				alert_.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
						pin.equals(correctPIN) && (pin.length() == 4 || pin.length() == 0)
				);
			}
		});
        alert_.show();

		App.fixDlgStyle(alert_);
	}

	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		new StringBuilder().append("onActivityResult(").append(requestCode).append(")");
		switch(requestCode){
			// On success, the normalized credential id becomes the line1 number. Whatever the
			// result, the flags are cleared and the number dialog opens, so a cancelled picker
			// still leads to manual entry.
			case 24603:
			{
				if(resultCode == RESULT_OK){
					Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);
					App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(credential.getId()));
				}

				inhibitNumberPref = false;
				resolveHintRunning = false;
				mPhonenumberPref.show();
			} break;
			// The checks run in order: a first element 32 characters long is taken as a user id
			// and its chat opens; more than 3 elements start an invite with elements 1 to 3;
			// otherwise the contact URI is queried and its normalized number looked up. Paths that
			// do not return end by finishing this screen.
			case 1904:
			{
				if(resultCode == RESULT_OK) {
					String[] selectedData = intent.getStringArrayExtra("contact_data");
					String normalizeddata = "";
					if (selectedData.length > 0 && selectedData[0].length() == 32) {
						startChatWith(selectedData[0]);
						return;
					}
					if (selectedData.length > 3) {
						// ask user to invite contact to secure chat
						ContactPickerActivity.InviteContact(this, selectedData[1], selectedData[2], selectedData[3]);
						return;
					}
					Uri contactUri = intent.getData(); // contains uri to the contact
					String NUMBER, DISPLAY_NAME, RAW_CONTACT_ID;
					Cursor cursor;
					NUMBER = "data1";
					DISPLAY_NAME = "display_name";
					RAW_CONTACT_ID = "raw_contact_id";

					cursor = getContentResolver().query(contactUri, new String[]{NUMBER, DISPLAY_NAME, RAW_CONTACT_ID}, null, null, null);
					if (cursor != null) {
						if (cursor.getCount() == 0)
							XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
						else {
							cursor.moveToFirst();
							normalizeddata = XMPPTransfer.NormalizePhonenumber(cursor.getString(cursor.getColumnIndex(NUMBER)));
							if (normalizeddata.equals("") == false) {
								String usIdByPhonenumber = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalizeddata, 1);
								// Only a 32-character result counts as a known user; anything
								// shorter falls through to inviting the contact.
								if (usIdByPhonenumber.length() == 32) {
									startChatWith(usIdByPhonenumber);
									return;
								}
							}
							// ask user to invite contact to secure chat
							String displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
							String newEmail = XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(cursor.getString(cursor.getColumnIndex(RAW_CONTACT_ID))));
							ContactPickerActivity.InviteContact(this, displayName, normalizeddata, newEmail);
						}

						cursor.close();
					}
				}
				finish();
			} break;
			// The photo the camera wrote to the temp URI is decoded with App.decodeFile. Its
			// rotation comes from the MediaStore ORIENTATION column; when that is 0, the EXIF tag
			// of the file path is used, mapped to 90, 180 or 270 degrees, with any other value
			// giving 0.
			case 1905:
				if(resultCode == RESULT_OK && App.mCameraTempUri != null) {
					Bitmap bitmap = App.decodeFile(App.mCameraTempUri, 720);
					if (bitmap != null) {
						// Orientation
						int rotation = 0;
						String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA};
						Cursor cur = getContentResolver().query(App.mCameraTempUri, orientationColumn, null, null, null);
						if (cur != null) {
							if (cur.moveToFirst()) {
								int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
								if (orientationColumnIndex >= 0)
									rotation = cur.getInt(orientationColumnIndex);
								if (rotation == 0) // the real orientation may then be stored in the EXIF data
								{
									try {
										int columnIndexData = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
										String absolutePath = cur.getString(columnIndexData);
										ExifInterface exif = new ExifInterface(absolutePath);
										rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
										if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
											rotation = 90;
										else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
											rotation = 180;
										else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
											rotation = 270;
										else
											rotation = 0;
									} catch (Exception e) {
									}
								}
							}
							cur.close();
						}
						// A rotation matrix with filtering produces an upright copy before
						// cropping.
						if (rotation != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotation);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}

						handleNewProfileImage(bitmap);
					}
				} break;
			// Gallery images use only the MediaStore orientation column, with no EXIF fallback.
			// handleNewProfileImage is called even with a null bitmap and then does nothing.
			case 1901:
			{
				if(resultCode == RESULT_OK && intent != null && intent.getData() != null) {
					final Uri photoUri = intent.getData();
					Bitmap bitmap = App.decodeFile(photoUri, 720);
					if(bitmap != null) {
						// Orientation
						int rotation = 0;
						String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
						Cursor cur = getContentResolver().query(photoUri, orientationColumn, null, null, null);
						if (cur != null) {
							if (cur.moveToFirst()) {
								int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
								if (orientationColumnIndex >= 0)
									rotation = cur.getInt(orientationColumnIndex);
							}
							cur.close();
						}

						if (rotation != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotation);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
					}

					handleNewProfileImage(bitmap);
				}
			}break;
			// Every answer, including a cancelled one, decrements the count, so it reaches zero
			// once all requests have returned. Reading at least one byte from the returned URI
			// sets the flag named by "REQUESTED_FILE", and EnableDirectCommunication then checks
			// those flags.
			case 3127:
				mOpenRequests--;
				if(resultCode == RESULT_OK && intent != null){
					final Uri uri = intent.getData();
					byte buffer[] = new byte[32];

					try {
						InputStream contentStream = App.getContext().getContentResolver().openInputStream(uri);
						if(contentStream != null) {
							int read = contentStream.read(buffer);
							if(read > 0) {
								if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled") == true)
									mEnabledByOther = true;
								else if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted") == true)
									mStartedByOther = true;
							}
							contentStream.close();
						}
					}catch (Exception e){

					}
				}
				if(mOpenRequests == 0)
					EnableDirectCommunication();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Center-crops the bitmap to a square on its shorter side. Example: 1280x720 gives x offset
	 * 640 - 360 = 280 and a 720x720 square; a portrait image is cut the same way along its height.
	 */
	public void handleNewProfileImage(Bitmap bitmap){
		if(bitmap != null) {
			if (bitmap.getWidth() > bitmap.getHeight())
				bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
			else if (bitmap.getWidth() < bitmap.getHeight())
				bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
		}
		if(bitmap != null) {
			String profileImageFullPath = App.getContext().getFilesDir().getPath();
			String oldProfileImage = "";
			if(mIsSecondaryProfile)
				oldProfileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
			else
				oldProfileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");

			profileImageFullPath = profileImageFullPath + File.separator + oldProfileImage;
			File file = null;
			// The previous image file for the active profile is deleted before the new one is
			// written. The new name is "me_" plus local seconds adjusted by
			// App.mDiffNosServerTimeVsLocalTime, plus ".jpg".
			if (oldProfileImage.length() > 0) {
				file = new File(profileImageFullPath);
				if (file.exists())
					file.delete();
			}
			String newFileName = "me_" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + ".jpg";
			profileImageFullPath = App.getContext().getFilesDir().getPath() + File.separator +
					newFileName;

			File file2 = new File(profileImageFullPath);
			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(file2);
				// The density is fixed to 240 before compressing to JPEG at quality 90. The
				// preference key is updated only after the file has been written and closed.
				bitmap.setDensity(240); // density reset to avoid unwanted scaling
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();

				if(mIsSecondaryProfile)
					XMPPTransfer.putSharedPreferencesString_Cached("ProfileImageAdd", newFileName);
				else
					XMPPTransfer.putSharedPreferencesString_Cached("ProfileImage", newFileName);

				String filenameCameraTemp = App.getContext().getFilesDir().getPath() + File.separator + "me_temp.jpg";
				File tempFile = new File(filenameCameraTemp);
				if(tempFile.exists())
					tempFile.delete();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The written file is read back into memory and sent on a new thread. If writing
			// failed and the file is empty, its length is 0 and nothing is sent.
			int size = (int) file2.length();
			if(size > 0) {
				byte[] bytes = new byte[size];
				try {
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file2));
					buf.read(bytes, 0, bytes.length);
					buf.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (size > 0) {
					final ByteBuffer toSend = ByteBuffer.wrap(bytes);
					if (toSend.capacity() > 0) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								XMPPTransfer.sendMyProfileImageToNOS(toSend, mIsSecondaryProfile);
							}
						});

						thread.start();
					}
				}
			}

			updateIcons();
		}
	}

	/**
	 * An empty result (a cancelled request) or any denied permission ends without action.
	 * Otherwise the request code picks the camera or gallery action that was waiting for the
	 * permission.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		if(grantResults.length == 0){
			return;
		}
		for(int granted : grantResults){
			if(granted != PackageManager.PERMISSION_GRANTED){
				return;
			}
		}
		// all permissions granted
		switch (requestCode) {
			case 78946123:
				actuallyShootPicture();
				break;
			case 78946125:
				actuallyPickImage();
				break;
			default:
				break;
		}
	}
}
