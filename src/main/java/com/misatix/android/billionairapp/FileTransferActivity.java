/*
 * Runs a screen where the user picks files, fills in sender, receiver and comment details, and
 * queues an upload job into the shared App.mJobPool. A swipeable list on the same screen shows the
 * queued jobs and starts them. One static TransferJob holds the form state across activity
 * instances: onCreate fills it from stored preferences and the launch extra, and the picker
 * branches of onActivityResult fill its file lists. onStartUpload then validates it through
 * checkRequiredData, queues it and points the field at a new job. Strings persist through static
 * preference helpers that encrypt them under a salted key cached in static fields. The email or
 * messenger mode is read everywhere from the visibility of the messenger layout part.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misatix.android.billionairapp.job.TransferJob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileTransferActivity extends AppCompatActivity
{
	//File transfer
	private static TransferJob mTransferJob = null;
	/**
	 * Set when a picker is launched and cleared in onActivityResult or the permission callback, so
	 * a second tap cannot open a second picker while one is pending.
	 */
	private boolean pickerStarted = false;
	/**
	 * Each provider id listed here has a case in getCloudProviderName and in
	 * getCloudProviderImage.
	 */
	final static public int []CloudTypeChoices = {7,2,3,4,6,1,10};

	/**
	 * Ids -1 and 8 give the same storage label, and any id without a case falls back to the
	 * generic provider string read through the passed context.
	 */
	static public String getCloudProviderName(Context context, int currentProvider) {
		switch (currentProvider) {
			case -1:
				return App.getContext().getString(R.string.g2cStorage);

			case 6:
				return "Dropbox";

			case 2:
				return "Microsoft OneDrive";

			case 7:
				return "Google Drive";

			case 3:
				return "SugarSync";

			case 4:
				return "Box";

			case 8:
				return App.getContext().getString(R.string.g2cStorage);

			case 10:
				return "Nextcloud";

			case 9:
				return App.getContext().getString(R.string.sharedCloud);
			case 1:
				return "SFTP (NAS)";
			default:
				return context.getString(R.string.cloud_provider);
		}
	}

	/**
	 * Reverse of getCloudProviderName for the fixed labels; the storage label maps back to 8
	 * rather than -1, and any unmatched name yields 0.
	 */
	static public int getCloudProviderType(String providerName)
	{
		if (providerName.equals(App.getContext().getString(R.string.g2cStorage)))
			return 8;

		if (providerName.equals(App.getContext().getString(R.string.g2cStorage) + " shared"))
			return 9;

		if (providerName.equals("SFTP (NAS)"))
			return 1;

		if (providerName.equals("Microsoft OneDrive"))
			return 2;

		if (providerName.equals("SugarSync"))
			return 3;

		if (providerName.equals("Box"))
			return 4;

		if (providerName.equals("Dropbox"))
			return 6;

		if (providerName.equals("Google Drive"))
			return 7;

		if (providerName.equals("Nextcloud"))
			return 10;

		return 0;
	}

	/**
	 * Fills the sender name and email from the device owner's profile contact. Missing contact
	 * permissions are requested first with code 342508, and the method returns early.
	 * onRequestPermissionsResult calls it again once the permission is granted, so the actual read
	 * happens on that second call. It writes into mTransferJob, so it must run after onCreate has
	 * set that field.
	 */
	public void ReadFromMeProfile() {

		int permissionNeeded = 0;
		// From API 25 both read and write contact permissions are requested, and on API 23 and 24
		// only read. Below 23 no runtime request is made.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {

			if ((checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
					checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

				permissionNeeded = 2;
			}

		} else {

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

					permissionNeeded = 1;
				}
			}
		}

		// The default label falls through to case 0, so only 1 and 2 lead to a request and an
		// early return.
		switch (permissionNeeded) {

			default:
			case 0:
				break;
			case 1:
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
						342508);
				return;

			case 2:
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
						342508);
				return;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ContentResolver cr = getContentResolver();
			// Primary entries first
			String sortOrder = ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC";
			Cursor result = null;
			String[] PROJECTION;
			// The four selection arguments are the same four mimetypes as the clauses, in a
			// different order. The clauses are ORed equality tests on one column, so the order
			// does not change the rows returned.
			String sel = "";
			String[] helper = null;
			try {
				helper = new String[4];
				PROJECTION = new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Data.IS_PRIMARY};
				sel = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?" + " OR " +
						ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?" + " OR " +
						ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?" + " OR " +
						ContactsContract.CommonDataKinds.Photo.MIMETYPE + "=?";
				helper[0] = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
				helper[1] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
				helper[2] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
				helper[3] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
				result = cr.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
						ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
						PROJECTION,
						sel,
						helper,
						sortOrder);
			}
			catch (Exception e) { }
			// A query that threw or returned no cursor ends the method without touching the form.
			if (result == null)
				return;

			String myname = "";
			String mail = "";
			// Column indexes follow PROJECTION: 0 mimetype, 1 family name, 2 given name, 3 email
			// address, 4 primary flag.
			while (result.moveToNext()) {
				String mimetype = result.getString(0);
				if(mimetype != null) {

					// Only the first name row is used, written as the given name, a space, then
					// the family name.
					if ((myname == null || myname.equals("")) && mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
						myname = result.getString(2) + " " + result.getString(1);
					}
					else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
					{
						// Rows arrive primary first, so the first email row is kept; a later row
						// replaces it only when its primary flag is above zero.
						if (mail.equals("") || result.getInt(4) > 0)
							mail = result.getString(3);
					}
				}
			}
			result.close();

			// Each value found is saved to preferences and shown in its field; a value not found
			// leaves the existing one as it was.
			if (myname.length() > 0)
			{
				mTransferJob.mSenderName = myname;
				putSharedPreferencesString("senderName", mTransferJob.mSenderName);
				((EditText)findViewById(R.id.et_enterSenderName)).setText(mTransferJob.mSenderName);
			}

			if (mail.length() > 0) {
				mTransferJob.mSenderEmail = mail;
				putSharedPreferencesString("senderEmail", mTransferJob.mSenderEmail);
				((EditText)findViewById(R.id.et_enterSenderEmail)).setText(mTransferJob.mSenderEmail);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this screen as App's current activity, then closes a local auth server left
		// bound by an earlier sign-in flow.
		App.setCurrentActivity(this);

		//Clean after oAuth server just in case
		if (!auth.mServerClosed && auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound()) {
			try {
				// Marked closed before close(), so if close throws the flag is already set and the
				// next onStart does not try again.
				auth.mServerClosed = true;
				auth.mServer.close();
				auth.mServer = null;
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth);

		// The action bar calls need API 11 and 14; home presses are handled in
		// onOptionsItemSelected.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				getSupportActionBar().setHomeButtonEnabled(true);
		}

		setTitle(R.string.fileTransfer);

		// A job surviving from an earlier instance is reused with its file list intact, but gets a
		// new id and is reset to upload.
		if (mTransferJob == null)
			mTransferJob = new TransferJob();

		mTransferJob.mID = System.currentTimeMillis();
		mTransferJob.mTransferType = TransferJob.UPLOAD;

		// A missing key reads back as an empty string, so the length checks below never meet null.
		mTransferJob.mSenderName = getSharedPreferencesString("senderName");
		mTransferJob.mReceiverName = getSharedPreferencesString("receiverName");
		mTransferJob.mSenderEmail = getSharedPreferencesString("senderEmail");
		mTransferJob.mReceiverEmail = getSharedPreferencesString("receiverEmail");
		mTransferJob.mReceiverId = getSharedPreferencesString("receiverId");
		mTransferJob.mComment = getSharedPreferencesString("comment");

		// The profile lookup runs only when both sender fields are empty, so stored values the
		// user entered earlier are not overwritten.
		if (mTransferJob.mSenderName.length() == 0 && mTransferJob.mSenderEmail.length() == 0)
			ReadFromMeProfile();

		//Upload file field
		EditText t = (EditText)findViewById(R.id.et_enterUploadfile);
		// Disabled so the user cannot type into it: only the pickers and the launch extra fill it,
		// and its watcher re-runs the silent check.
		t.setEnabled(false);
		t.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// The silent check only turns valid fields back from red; it never marks new
				// errors while the user is typing.
				checkRequiredData(true);
			}
		});

		//Sender field
		t = (EditText)findViewById(R.id.et_enterSenderName);
		t.setText(mTransferJob.mSenderName);
		t.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				checkRequiredData(true);
			}
		});

		//Receiver field
		t = (EditText)findViewById(R.id.et_enterReceiverName);
		t.setText(mTransferJob.mReceiverName);
		t.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				checkRequiredData(true);
			}
		});

		//Sender email field
		t = (EditText)findViewById(R.id.et_enterSenderEmail);
		t.setText(mTransferJob.mSenderEmail);
		t.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				checkRequiredData(true);
			}
		});

		//Receiver email field
		t = (EditText)findViewById(R.id.et_enterReceiverEmail);
		t.setText(mTransferJob.mReceiverEmail);
		t.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				checkRequiredData(true);
			}
		});

		//Comment field
		t = (EditText)findViewById(R.id.et_enterComment);
		t.setText(mTransferJob.mComment);
		t.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				checkRequiredData(true);
			}
		});

		//Receiver telefon number
		final EditText et_enterRecvNumber = (EditText)findViewById(R.id.et_enterRecvNumber);
		et_enterRecvNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Editing the number drops the number last rejected by the lookup in
				// onStartUpload, so checkRequiredData can accept it again.
				mInvalidNumber = "";
				checkRequiredData(true);
			}
		});

		// Stored as an inverted flag: 1 turns auto-generation off, while a missing key (read as
		// -1) or 0 leaves it on.
		if (getSharedPreferencesInt("dontautogenencpw") == 1)
			mTransferJob.mAutoGenEncPW = false;
		else
			mTransferJob.mAutoGenEncPW = true;
		CheckBox checkBoxAutoGen = (CheckBox) findViewById(R.id.autogenencpw);
		checkBoxAutoGen.setChecked(mTransferJob.mAutoGenEncPW);

		// May open the cloud settings screen straight away when a profile is chosen but has no
		// provider.
		getSettings(true);

		Intent receivedIntent = getIntent();
		if (receivedIntent != null) {

			// A semicolon-separated list of file or folder paths from the launching intent; when
			// present it replaces any file list the static job had.
			String initialPathList = receivedIntent.getStringExtra("initialPathList");
			if (initialPathList != null) {
				mTransferJob.mUrisToUpload = new ArrayList<>();
				mTransferJob.mSizesToUpload = "";
				mTransferJob.mAllSizesToUpload = 0;
				mTransferJob.mNamesToUpload = "";
				String[] paths = initialPathList.split(";");
				for (int i=0; i<paths.length; i++) {
					File file = new File(paths[i]);
					// Folders are expanded recursively, with names kept relative to the folder.
					// For example, folder /sdcard/Photos holding trip/a.jpg adds the name
					// Photos/trip/a.jpg.
					if (file.isDirectory())
						addFilesFromDir(Uri.fromFile(file).getLastPathSegment(), mTransferJob, file);
					else {
						Uri uri = Uri.fromFile(file);
						mTransferJob.mUrisToUpload.add(uri);

						// A zero-length file still gets a URI and a name but no size entry, so the
						// size list can be shorter than the URI list.
						if (file.length() > 0) {
							if (mTransferJob.mSizesToUpload.length() > 0)
								mTransferJob.mSizesToUpload += ";";
							mTransferJob.mSizesToUpload += file.length();
							mTransferJob.mAllSizesToUpload += file.length();
						}

						if (mTransferJob.mNamesToUpload.length() > 0)
							mTransferJob.mNamesToUpload += ";";
						String name = uri.getLastPathSegment();
						mTransferJob.mNamesToUpload += name;
					}
				}
				// Set for plain file paths, as case 4565 also does; the document picker branch
				// sets it only after persistable permission was taken.
				mTransferJob.mPersistUris = true;
				t = (EditText)findViewById(R.id.et_enterUploadfile);
				t.setText(mTransferJob.mNamesToUpload);
			}
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		final JobAdapter adapter = new JobAdapter();

		recyclerView.setAdapter(adapter);
		// Swipes on a row reveal START and DELETE buttons handled by SwipeController. The
		// decoration's onDraw runs before the rows are drawn, so those buttons are painted behind
		// the row being swiped.
		SwipeController swipeController = new SwipeController(adapter);
		ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
		itemTouchhelper.attachToRecyclerView(recyclerView);

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				swipeController.onDraw(c);
			}
		});

		// Lets the job pool call updateJobPool on this screen; onDestroy removes the link.
		App.mJobPool.viewer = this;
	}

	private Handler myHandler = new Handler();

	/**
	 * Can be called from worker threads: the handler was created with this activity on the main
	 * thread, so the refresh runs there. The whole list is refreshed because the caller does not
	 * say which row changed.
	 */
	public void updateJobPool() {

		myHandler.post(new Runnable() {
			@Override
			public void run() {
				RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// Clears the link only if a newer instance has not already replaced it.
		if (App.mJobPool.viewer == this)
			App.mJobPool.viewer = null;
		super.onDestroy();
	}

	/**
	 * Receiver number that the background lookup in onStartUpload failed to match.
	 * checkRequiredData rejects that exact number until the field is edited.
	 */
	private String mInvalidNumber = "";
	/**
	 * Returns true when the current mode's receiver fields, the comment, the file field and the
	 * cloud provider all pass. Fields that pass are repainted white with alpha 0x88. Failing
	 * fields are marked red only when bSilent is false, so text watchers can clear marks without
	 * flagging fields the user has not reached yet.
	 */
	boolean checkRequiredData(boolean bSilent)
	{
		boolean requiredDataOK = true;
		// onMessenger and onEmail toggle this visibility, which decides the mode here and in
		// onStartUpload.
		boolean isMessenger = (findViewById(R.id.messenger_part).getVisibility() == View.VISIBLE);
		if (isMessenger) {
			//Receiver field
			EditText t = (EditText) findViewById(R.id.et_enterReceiver);
			String receiverId = t.getText().toString();

			if (receiverId.length() >= 1)
				t.setBackgroundColor(0x88ffffff);

			//Check telefon number
			t = (EditText) findViewById(R.id.et_enterRecvNumber);
			String recvNumber = t.getText().toString();

			if (recvNumber.length() >= 5)
				t.setBackgroundColor(0x88ffffff);

			// Messenger mode needs a picked contact or a number of at least five characters, and
			// the number must differ from the last rejected one. For example, 12345 fails after
			// the lookup rejected 12345, even when the receiver field is filled.
			if ((receiverId.length() >= 1 || recvNumber.length() >= 5) && (mInvalidNumber.isEmpty() || !mInvalidNumber.equals(recvNumber)))
				requiredDataOK = true;
			else {
				if (!bSilent) {
					t = (EditText) findViewById(R.id.et_enterReceiver);
					t.setBackgroundResource(R.drawable.mark_red);
					t = (EditText) findViewById(R.id.et_enterRecvNumber);
					t.setBackgroundResource(R.drawable.mark_red);
				}
				requiredDataOK = false;
			}
		}
		else {
			//Sender field
			EditText t = (EditText) findViewById(R.id.et_enterSenderName);
			String senderText = t.getText().toString();
			if (senderText.length() >= 1) {
				t.setBackgroundColor(0x88ffffff);
			} else {
				if (!bSilent) {
					t = (EditText) findViewById(R.id.et_enterSenderName);
					t.setBackgroundResource(R.drawable.mark_red);
				}
				requiredDataOK = false;
			}

			t = (EditText) findViewById(R.id.et_enterReceiverName);
			String receiverText = t.getText().toString();
			if (receiverText.length() >= 1)
				t.setBackgroundColor(0x88ffffff);
			else {
				if (!bSilent) {
					t = (EditText) findViewById(R.id.et_enterReceiverName);
					t.setBackgroundResource(R.drawable.mark_red);
				}
				requiredDataOK = false;
			}

			//Validate sender email
			final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
					"^[a-zA-Z0-9-_]+(?:\\.[a-zA-Z0-9-_]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");

			// Both email fields use the pattern above. It allows letters, digits, hyphen and
			// underscore in dot-separated local segments, then one or more domain labels and a
			// final label of 2 to 6 letters. A local part with a plus sign therefore fails.
			t = (EditText) findViewById(R.id.et_enterSenderEmail);
			String senderEmail = t.getText().toString();
			if (EMAIL_ADDRESS_PATTERN.matcher(senderEmail).matches())
				t.setBackgroundColor(0x88ffffff);
			else {
				if (!bSilent) {
					t = (EditText) findViewById(R.id.et_enterSenderEmail);
					t.setBackgroundResource(R.drawable.mark_red);
				}
				requiredDataOK = false;
			}

			t = (EditText) findViewById(R.id.et_enterReceiverEmail);
			String receiverEmail = t.getText().toString();
			if (EMAIL_ADDRESS_PATTERN.matcher(receiverEmail).matches())
				t.setBackgroundColor(0x88ffffff);
			else {
				if (!bSilent) {
					t = (EditText) findViewById(R.id.et_enterReceiverEmail);
					t.setBackgroundResource(R.drawable.mark_red);
				}
				requiredDataOK = false;
			}
		}

		//Comment field
		EditText t = (EditText)findViewById(R.id.et_enterComment);
		String senderCommentText = t.getText().toString();
		// The comment and file fields are required in both modes.
		if (senderCommentText.length() >= 1)
			t.setBackgroundColor(0x88ffffff);
		else
		{
			if (!bSilent)
			{
				t = (EditText) findViewById(R.id.et_enterComment);
				t.setBackgroundResource(R.drawable.mark_red);
			}
			requiredDataOK = false;
		}

		//Upload file field
		t = (EditText)findViewById(R.id.et_enterUploadfile);
		String senderFileText = t.getText().toString();
		if (senderFileText.length() >= 1)
			t.setBackgroundColor(0x88ffffff);
		else
		{
			if (!bSilent)
			{
				t = (EditText) findViewById(R.id.et_enterUploadfile);
				t.setBackgroundResource(R.drawable.mark_red);
			}
			requiredDataOK = false;
		}

		//Cloud provider
		ImageView tImage = (ImageView)findViewById(R.id.cloudLogo);
		// A profile index of -1, meaning no profile was chosen, skips the provider check and
		// passes. A chosen profile needs a provider id of 1 or more.
		int cloudProvider = 0;
		int cloudProfile = getSharedPreferencesInt("cloudProfile");
		if (cloudProfile >= 0)
			cloudProvider = getSharedPreferencesInt("cloudProvider" + cloudProfile);

		if (cloudProvider < 1 && cloudProfile >= 0) {
			if (!bSilent) {
				tImage.setBackgroundResource(R.drawable.mark_red);
			}
			requiredDataOK = false;
		} else
			tImage.setBackgroundColor(0x88ffffff);

		return requiredDataOK;
	}

	/**
	 * Shows the chosen profile's provider logo and name, or the built-in storage logo and label
	 * when no profile is chosen (index -1). If bChangeSettings is true and the chosen profile has
	 * no provider, it opens CloudSettingsActivity with request 4563 instead. That result calls
	 * back here with false, so the two cannot loop.
	 */
	void getSettings(boolean bChangeSettings) {
		int profileIdx = getSharedPreferencesInt("cloudProfile");
		int serverType = -1;
		if (profileIdx >= 0)
			serverType = getSharedPreferencesInt("cloudProvider"+profileIdx);

		if ((profileIdx >= 0) && (serverType <= 0) && bChangeSettings) {
			Intent transferIntent = new Intent(this, CloudSettingsActivity.class);
			transferIntent.putExtra("selectedProfile", profileIdx);
			startActivityForResult(transferIntent, 4563);
			return;
		}
		((ImageView)findViewById(R.id.cloudLogo)).setImageResource(getCloudProviderImage(serverType));
		((TextView)findViewById(R.id.profileName)).setText(serverType >= 0 ? getSharedPreferencesString("profilename"+profileIdx) : getString(R.string.g2cStorage));
	}

	/**
	 * Private preferences file holding every value written by the put helpers below.
	 */
	final static String PREFERENCES_NAME = "shared_preferences_get2clouds";
	/**
	 * The cached derived key and the salt it came from. Both are read and replaced only while
	 * holding the lock on the password constant.
	 */
	static private byte[] mSharedPrefsGet2CloudsEncKey = null;
	static private byte[] mSharedPrefsGet2CloudsSalt = null;
	/**
	 * Fixed password passed with the salt to XMPPTransfer.generateKey; this string object also
	 * serves as the lock for the cached key fields.
	 */
	final static String mSharedPrefsGet2CloudsPw = "cbhj578230HJ#bhadj567NGFC";

	/**
	 * Reads a Base64 blob whose first 16 bytes are the salt, and decrypts it with the key for that
	 * salt. Returns null when the key is missing, empty or fails to decode, so callers see a bad
	 * value the same way as an absent one.
	 */
	static public byte[] getSharedPreferences(String key)
	{
		String keyPrintable = App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(key, "");
		byte[] result = null;

		if (!keyPrintable.equals("")) {
			byte[] data = Base64.decode(keyPrintable, Base64.DEFAULT);
			try {
			byte[] encKey;
			synchronized (mSharedPrefsGet2CloudsPw) {
				byte[] salt = Arrays.copyOfRange(data, 0, 16);
				// The key is derived again only when nothing is cached or the blob carries another
				// salt. This happens, for example, for blobs written by an earlier process that
				// drew its own random salt.
				if (mSharedPrefsGet2CloudsEncKey == null || mSharedPrefsGet2CloudsSalt == null || !Arrays.equals(salt, mSharedPrefsGet2CloudsSalt)) {
					mSharedPrefsGet2CloudsSalt = Arrays.copyOfRange(data, 0, 16);
					mSharedPrefsGet2CloudsEncKey = XMPPTransfer.generateKey(mSharedPrefsGet2CloudsPw, mSharedPrefsGet2CloudsSalt);
				}
				encKey = mSharedPrefsGet2CloudsEncKey;
			}
			// Decoding runs outside the lock with the key taken while holding it. Any failure
			// leaves the result null, which callers see the same as a missing key.
			result = XMPPTransfer.decodeBuffer(encKey, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Decoded with the default charset, matching getBytes in putSharedPreferencesString; a missing
	 * or undecodable value gives an empty string.
	 */
	static public String getSharedPreferencesString(String key) {
		byte[] result = getSharedPreferences(key);
		return (result != null) ? new String(result) : "";
	}
	/**
	 * -1 marks a missing value. When the key is absent here, it is looked up in the app's default
	 * preferences and, if found, moved into the private file. A genuinely stored -1 cannot be told
	 * apart from a missing value.
	 */
	static public int getSharedPreferencesInt(String key) {
		int result = App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getInt(key, -1);
		if (result == -1) {//Migrate
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			result = prefs.getInt(key, -1);
			if (result != -1) {
				prefs.edit().remove(key).apply();
				putSharedPreferencesInt(key, result);
			}
		}
		return result;
	}
	/**
	 * Same lookup and migration as getSharedPreferencesInt, for long values.
	 */
	static public long getSharedPreferencesLong(String key) {
		long result = App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getLong(key, -1);
		if (result == -1) {//Migrate
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			result = prefs.getLong(key, -1);
			if (result != -1) {
				prefs.edit().remove(key).apply();
				putSharedPreferencesLong(key, result);
			}
		}
		return result;
	}

	/**
	 * Encrypts value with the cached key and stores it as Base64 without line breaks. With no
	 * cached key it draws a new random 16-byte salt. Every later write in this process then uses
	 * that salt, until a read of a blob with another salt replaces the cached pair. If encryption
	 * throws, an empty string is stored, which later reads back as missing.
	 */
	static public void putSharedPreferences(String key, byte[] value) {
		byte[] data = null;
		try {
			byte[] encKey;
			byte[] salt;
			synchronized (mSharedPrefsGet2CloudsPw) {
				if (mSharedPrefsGet2CloudsEncKey == null || mSharedPrefsGet2CloudsSalt == null) {
					SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
					mSharedPrefsGet2CloudsSalt = random.generateSeed(16);
					mSharedPrefsGet2CloudsEncKey = XMPPTransfer.generateKey(mSharedPrefsGet2CloudsPw, mSharedPrefsGet2CloudsSalt);
				}
				encKey = mSharedPrefsGet2CloudsEncKey;
				salt = mSharedPrefsGet2CloudsSalt;
			}
			data = XMPPTransfer.encodeBuffer(encKey, salt, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The Base64.DEFAULT decode in getSharedPreferences also accepts this NO_WRAP form.
		String keyPrintable = (data != null) ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
		App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putString(key, keyPrintable).apply();
	}
	static public void putSharedPreferencesString(String key, String value) {
		putSharedPreferences(key, value.getBytes());
	}
	/**
	 * Ints and longs are written unencrypted.
	 */
	static public void putSharedPreferencesInt(String key, int value) {
		App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putInt(key, value).apply();
	}
	static public void putSharedPreferencesLong(String key, long value) {
		App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putLong(key, value).apply();
	}

	/**
	 * Removes the key from both the private file and the default preferences, so the getters
	 * cannot migrate an old copy back.
	 */
	static public void removeSharedPreferences(String key) {
		App.getContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().remove(key).apply();
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().remove(key).apply();
	}

	/**
	 * Returns the digest as lowercase hex, two characters per byte, so 32 characters for MD5. The
	 * & 0xff turns a negative byte such as -1 into 255, printed as ff. Returns an empty string
	 * when the algorithm is unavailable.
	 */
	public static String md5(byte[] inByte)
	{
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(inByte);
			byte[] messageDigestMD5 = messageDigest.digest();
			StringBuilder stringBuffer = new StringBuilder();
			for (byte bytes : messageDigestMD5) {
				stringBuffer.append(String.format("%02x", bytes & 0xff));
			}
			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
		}
		return "";
	}
	/**
	 * Same hex encoding as md5, giving 64 characters.
	 */
	public static String sha256(byte[] inByte) {

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(inByte);
			byte[] messageDigestSHA = messageDigest.digest();
			StringBuilder stringBuffer = new StringBuilder();
			for (byte bytes : messageDigestSHA) {
				stringBuffer.append(String.format("%02x", bytes & 0xff));
			}
			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * Opens the contact picker with groups disallowed; the result comes back as request 4564.
	 */
	public void onReceiverContact(View v)
	{
		if (pickerStarted) return;
		pickerStarted = true;

		Intent transferIntent = new Intent(this, ContactPickerActivity.class);
		transferIntent.putExtra("allow_groups", false);
		startActivityForResult(transferIntent, 4564);
	}

	/**
	 * Validates the form, resolves a messenger receiver if needed, then queues the job in
	 * App.mJobPool and starts a new form. The button passes its view. The background lookup calls
	 * back with null, which skips clearing the fields at the end.
	 */
	public void onStartUpload(View v)
	{
		if (App.mSyncIsRunning)
		{
			Toast.makeText(FileTransferActivity.this, getString(R.string.syncRunning), Toast.LENGTH_SHORT).show();
			return;
		}

		// The non-silent check marks every missing field red before the toast appears.
		if (!checkRequiredData(false))
		{
			Toast.makeText(FileTransferActivity.this, getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
			return;
		}

		boolean isMessenger = (findViewById(R.id.messenger_part).getVisibility() == View.VISIBLE);
		EditText t = (EditText)findViewById(R.id.et_enterReceiver);
		t = (EditText)findViewById(R.id.et_enterSenderName);
		mTransferJob.mSenderName = t.getText().toString();
		t = (EditText)findViewById(R.id.et_enterReceiverName);
		mTransferJob.mReceiverName = t.getText().toString();
		t = (EditText)findViewById(R.id.et_enterSenderEmail);
		mTransferJob.mSenderEmail = t.getText().toString();
		t = (EditText)findViewById(R.id.et_enterReceiverEmail);
		mTransferJob.mReceiverEmail = t.getText().toString();
		t = (EditText)findViewById(R.id.et_enterRecvNumber);
		final String receiverNumber = t.getText().toString();
		t = (EditText)findViewById(R.id.et_enterComment);
		mTransferJob.mComment = t.getText().toString();

		// Messenger sending needs the user's own stored number. If none is stored, the user is
		// asked for it and this attempt ends; the user has to start the upload again.
		if (isMessenger && (mTransferJob.mReceiverId.length() > 0 || receiverNumber.length() > 0))
		{
			if (XMPPPhonenumber.ReadPhonenumber().equals(""))
			{
				XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
				return;
			}
		}

		// A number typed without picking a contact is resolved to a user id through the contact
		// DB.
		if (isMessenger && (receiverNumber.length() > 0))
		{
			mInvalidNumber = "";
			String userIdHash = XMPPTransfer.getStringFromContactDBbyPhonenumber(receiverNumber, 1);
			if (userIdHash == null || userIdHash.isEmpty())
			{
				// The number is not known locally. A background thread syncs this contact and
				// looks it up again. On success it re-enters onStartUpload on the UI thread, where
				// the lookup now finds the id. On failure it shows a toast and stores the number
				// in mInvalidNumber, so validation rejects it until it is edited. This call
				// returns without queuing.
				Thread GetUserIdByPhonenumber = new Thread
				(
					new Runnable()
					{
						public void run()
						{
							XMPPTransfer.SyncContact(true, false, true, receiverNumber);
							String userIdHash = XMPPTransfer.getStringFromContactDBbyPhonenumber(receiverNumber, 1);
							if (userIdHash != null && !userIdHash.isEmpty())
							{
								mTransferJob.mReceiverId = userIdHash;
								final String userName = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2);
								mTransferJob.mReceiverName = userName;
								// Views may only be touched on the UI thread
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										EditText t = (EditText) findViewById(R.id.et_enterReceiver);
										t.setText(userName);
										onStartUpload(null);
									}
								});
							}
							else
							{
								XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
								mInvalidNumber = receiverNumber;
							}
						}
					}
					, "XMPP_gr_img"
				);
				GetUserIdByPhonenumber.start();
				return;
			}
			else
			{
				mTransferJob.mReceiverId = userIdHash;
			}

			// The name stored for the resolved id replaces whatever name was typed.
			String userName = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2);
			mTransferJob.mReceiverName = userName;

			t = (EditText)findViewById(R.id.et_enterReceiver);
			t.setText(userName);
		}

		// Messenger jobs carry a composed text: the typed comment and a newline, then the file
		// names, cut to 300 characters plus "..." when longer, then a line with the total size.
		// For example, comment "hi" and 400 characters of names keep "hi", the newline and the
		// first 297 name characters.
		String comment = mTransferJob.mComment;
		if (isMessenger)
		{
			if (!comment.isEmpty())
				comment += "\n";

			comment += mTransferJob.mNamesToUpload;
			if (comment.length() > 300)
				comment = comment.substring(0, 300) + "...";
			comment += "\n" + ToastActivity.humanReadableByteCount(mTransferJob.mAllSizesToUpload);
		}

		CheckBox checkBoxAutoGen = (CheckBox)findViewById(R.id.autogenencpw);
		mTransferJob.mAutoGenEncPW = checkBoxAutoGen.isChecked();

		//Upload a file
		if (mTransferJob.mUrisToUpload == null || mTransferJob.mUrisToUpload.size() == 0 ||
				(!(
				(
				 mTransferJob.mReceiverId.length() > 0
				)
				||
				(
				mTransferJob.mSenderName.length() > 0 &&
				mTransferJob.mSenderEmail.length() > 0 &&
			    mTransferJob.mReceiverName.length() > 0 &&
			    mTransferJob.mReceiverEmail.length() > 0
				)
				))
				)
			return;

		// Reached only when files are chosen and either a receiver id is set or all four email
		// fields are filled; otherwise the method returned silently above.
		putSharedPreferencesString("senderName", mTransferJob.mSenderName);
		putSharedPreferencesString("senderEmail", mTransferJob.mSenderEmail);
		putSharedPreferencesString("receiverName", mTransferJob.mReceiverName);
		putSharedPreferencesString("receiverEmail", mTransferJob.mReceiverEmail);
		putSharedPreferencesString("receiverId", mTransferJob.mReceiverId);
		putSharedPreferencesString("comment", mTransferJob.mComment);
		putSharedPreferencesString("receiverNumber", receiverNumber);
		// The typed comment was saved to preferences just above, before mComment is replaced by
		// the composed text.
		mTransferJob.mComment = comment;
		putSharedPreferencesInt("dontautogenencpw", mTransferJob.mAutoGenEncPW ? 0 : 1);

		int profileIdx = getSharedPreferencesInt("cloudProfile");
		mTransferJob.mSelectedProfile = profileIdx;

		mTransferJob.mRequestSelfie = false;
		mTransferJob.mUseMessenger = isMessenger;

		//Create MD5 hash for url of file
		String url = Settings.Secure.getString(App.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The download id is the MD5 of the device's ANDROID_ID followed by the current time in
		// milliseconds: 32 hex characters, different for uploads started in different
		// milliseconds.
		url += System.currentTimeMillis();
		String downloadIdHash = md5(url.getBytes());
		mTransferJob.mDownloadIdHash = downloadIdHash;

		App.mJobPool.add(mTransferJob);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The job was appended, so the new row sits at the last index.
		adapter.notifyItemInserted(App.mJobPool.getJobsSize() - 1);

		// mTransferJob now refers to a new TransferJob object, so the assignments below change it
		// and not the object handed to the pool.
		mTransferJob = new TransferJob(mTransferJob);
		mTransferJob.mComment = "";
		putSharedPreferencesString("comment", mTransferJob.mComment);
		mTransferJob.mReceiverName = "";
		putSharedPreferencesString("receiverName", mTransferJob.mReceiverName);
		mTransferJob.mReceiverId = "";
		mTransferJob.mReceiverEmail = "";
		putSharedPreferencesString("receiverEmail", mTransferJob.mReceiverEmail);
		mTransferJob.mNamesToUpload = "";
		mInvalidNumber = "";

		//Clear fields
		if (v != null) {
			t = (EditText) findViewById(R.id.et_enterComment);
			t.setText("");
			t = (EditText) findViewById(R.id.et_enterReceiver);
			t.setText("");
			t = (EditText) findViewById(R.id.et_enterReceiverName);
			t.setText("");
			t = (EditText) findViewById(R.id.et_enterReceiverEmail);
			t.setText("");
			t = (EditText) findViewById(R.id.et_enterUploadfile);
			t.setText("");
			t = (EditText) findViewById(R.id.et_enterRecvNumber);
			t.setText("");
		}
	}

	/**
	 * Switches to email mode. Clearing mReceiverId matters because a non-empty id alone passes the
	 * final check in onStartUpload; without it, the four email fields must all be filled.
	 */
	public void onEmail(View v)
	{
		ImageView iv = (ImageView)findViewById(R.id.choiceEmail);
		iv.setImageResource(R.drawable.e_mail);
		iv = (ImageView)findViewById(R.id.choiceE2e);
		iv.setImageResource(R.drawable.e2e_message_off);
		LinearLayout mp = (LinearLayout)findViewById(R.id.messenger_part);
		mp.setVisibility(View.GONE);
		LinearLayout ep = (LinearLayout)findViewById(R.id.email_part);
		ep.setVisibility(View.VISIBLE);
		mTransferJob.mReceiverId = "";
	}

	/**
	 * Switches to messenger mode; mReceiverId is kept, so a contact picked earlier still counts.
	 */
	public void onMessenger(View v)
	{
		ImageView iv = (ImageView)findViewById(R.id.choiceE2e);
		iv.setImageResource(R.drawable.e2e_message);
		iv = (ImageView)findViewById(R.id.choiceEmail);
		iv.setImageResource(R.drawable.e_mail_off);
		LinearLayout mp = (LinearLayout)findViewById(R.id.messenger_part);
		mp.setVisibility(View.VISIBLE);
		LinearLayout ep = (LinearLayout)findViewById(R.id.email_part);
		ep.setVisibility(View.GONE);
	}


	/**
	 * Opens the system document picker for one or more files of the listed kinds, with result
	 * request 4562. If no app handles the intent, the built-in file manager opens on the download
	 * folder with request 4565 instead.
	 */
	public void onShowFileChooser(View view)
	{
		if (pickerStarted) return;
		pickerStarted = true;

		Intent target = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		target.setType("*/*");
		target.addCategory(Intent.CATEGORY_OPENABLE);
		target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		final String[] mimeTypes = {"image/*", "audio/*", "application/*", "text/*", "video/*"};
		target.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

		// Requests read and persistable grants; case 4562 then takes the persistable grant so the
		// chosen URIs stay readable after this screen closes.
		target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		Intent intent = Intent.createChooser(
				target, "Select a File to Upload");
		try {
			startActivityForResult(intent, 4562);
		} catch (ActivityNotFoundException e) {
			// No document picker available, fall back to the built-in file manager
			Intent filePickerIntent = new Intent(FileTransferActivity.this, FileManagerActivity.class);
			filePickerIntent.putExtra("folder", App.mDownloadFolder);
			filePickerIntent.putExtra("pickFile", true);
			startActivityForResult(filePickerIntent, 4565);
		}
	}

	/**
	 * Opens the cloud picker; its result (4563) refreshes the logo and name through
	 * getSettings(false).
	 */
	public void onCloudLogo(View v)
	{
		Intent transferIntent = new Intent(this, CloudPickerActivity.class);
		transferIntent.setData(Uri.parse("transfer"));
		startActivityForResult(transferIntent, 4563);
	}

	/**
	 * Adds each non-empty file under directory, recursing into subfolders, to the job's URI, size
	 * and name lists. A name starts at the first occurrence of folderName in the file's path,
	 * which keeps the folder structure. If folderName is not in the path, only the last path
	 * segment is used. The job's list and strings must already be non-null, and a folder whose
	 * listFiles returns null adds nothing.
	 */
	public static void addFilesFromDir(String folderName, TransferJob job, File directory) {

		File [] fileList = directory.listFiles();
		if (fileList == null)
			return;
		for (File file : fileList) {

			if (file.isDirectory())
				addFilesFromDir(folderName, job, file);
			else {
				if (file.length() > 0) {
					Uri uri = Uri.fromFile(file);
					String filePath = uri.getPath();
					if (filePath.length() > 0) {
						job.mUrisToUpload.add(uri);

						if (job.mSizesToUpload.length() > 0)
							job.mSizesToUpload += ";";
						job.mSizesToUpload += file.length();
						job.mAllSizesToUpload += file.length();

						if (job.mNamesToUpload.length() > 0)
							job.mNamesToUpload += ";";
						int folderPathPosition = filePath.indexOf(folderName);
						if (folderPathPosition != -1)
							job.mNamesToUpload += filePath.substring(folderPathPosition, filePath.length());
						else {
							String name = uri.getLastPathSegment();
							job.mNamesToUpload += name;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	EditText t;
    	// Dispatches on request code; every picker branch clears pickerStarted on each exit path.
    	switch(requestCode)
    	{
    		case 4563:
    			getSettings(false);
    			break;


			// Entries of contact_data used here: 0 a user id, taken as a messenger contact when
			// exactly 32 characters long; 1 name; 2 phone number; 3 email.
			case 4564: //RECEIVER

				if (resultCode == RESULT_OK && data != null)
				{
					String[] selectedInfo = data.getStringArrayExtra("contact_data");
					// These defaults reach the email fields only when entry 0 is not a
					// 32-character id and there are too few entries to send an invitation.
					String receiverEmail = "unused@messenger.example", receiverName = "Unknown";
					if (selectedInfo.length > 0 && selectedInfo[0] != null && selectedInfo[0].length() == 32)
					{
						receiverEmail = selectedInfo[3];
						receiverName = selectedInfo[1];
						if (receiverName.isEmpty())
							receiverName = selectedInfo[2];
						String receiverPhonenumber = selectedInfo[2];

						String GoogleToken = XMPPTransfer.getStringFromContactDBbyUserid(selectedInfo[0], 6);
						boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(selectedInfo[0], 19);
						XMPPTransfer.GroupMember [] groupMembers = XMPPTransfer.getChatGroupUsers(selectedInfo[0]);
						// && binds tighter than ||, so a contact is unavailable when it is a
						// non-group with no token, or a group with no members.
						if ((GoogleToken == null || GoogleToken.length() == 0) && !isGroup || isGroup && groupMembers.length == 0)
						{
							Toast.makeText(this, getString(R.string.contactUnavailable), Toast.LENGTH_SHORT).show();
						}
						else
						{
							mTransferJob.mReceiverId = selectedInfo[0];
							mTransferJob.mReceiverName = receiverName;

							t = (EditText)findViewById(R.id.et_enterReceiver);
							t.setText(receiverName);
							t = (EditText)findViewById(R.id.et_enterRecvNumber);
							t.setText(receiverPhonenumber);
						}
					}
					else
					{
						// A non-messenger contact with at least four entries gets an invitation,
						// and the break leaves the email fields untouched.
						if (selectedInfo.length > 3)
						{
							ContactPickerActivity.InviteContact(this, selectedInfo[1], selectedInfo[2], selectedInfo[3]);
							pickerStarted = false;
							break;
						}
					}
					// Reached for messenger contacts, available or not, and for short entries with
					// the defaults; either way the receiver name and email fields are filled.
					t = (EditText)findViewById(R.id.et_enterReceiverName);
					t.setText(receiverName);
					if (receiverEmail.length() > 0)
					{
						t = (EditText)findViewById(R.id.et_enterReceiverEmail);
						t.setText(receiverEmail);
					}
				}

				pickerStarted = false;
				break;

    		case 4562:

    			if (resultCode == RESULT_OK && data != null)
    			{
    				// The earlier selection is cleared before the new one is checked, so a
    				// rejected pick leaves no files chosen.
    				if (mTransferJob.mUrisToUpload != null)
    					mTransferJob.mUrisToUpload.clear();
    				mTransferJob.mSizesToUpload = "";
    				mTransferJob.mNamesToUpload = "";
    				mTransferJob.mPersistUris = false;
    				mTransferJob.mAllSizesToUpload = 0;

    				List<Uri> uris = new ArrayList<Uri>();
    				Uri uploadFileUri = data.getData();
    				// A single file arrives as getData and several arrive in the ClipData. Below
    				// API 16 there is no ClipData, so the single URI is taken even when it is
    				// null.
    				if (uploadFileUri != null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
    					uris.add(uploadFileUri);
					} else {
						ClipData mClipData = data.getClipData();
						if (mClipData != null) {
							for (int i=0; i < mClipData.getItemCount(); i++)
								uris.add(mClipData.getItemAt(i).getUri());
						}
					}

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
					{
						try
						{
							// Only the read grant is kept from the result flags for
							// takePersistableUriPermission.
							int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
							// Persistable permission is taken for every URI; failure just
							// leaves mPersistUris false.
							for (Uri uri : uris)
								getContentResolver().takePersistableUriPermission(uri, takeFlags);
							mTransferJob.mPersistUris = true;
						}
						catch (SecurityException se)
						{
							se.printStackTrace();
						}
					}

					String sizesToUpload = "";
					String namesToUpload = "";
					// For each URI the provider's size and display name are read, and an input
					// stream is opened and closed to prove the file is readable. For example,
					// a.pdf of 1200 bytes and b.png of 3400 bytes give sizes "1200;3400", names
					// "a.pdf;b.png" and a total of 4600.
					for (int i=0; i < uris.size(); i++)
					{
						uploadFileUri = uris.get(i);

						Cursor cursor = null;
						long size = 0;
						String name = null;
						InputStream is = null;
						try {
							// Meta Data ("SIZE") of this uri
							cursor = getContentResolver().query(uploadFileUri, null, null, null, null);

							if (cursor != null)
							{
								cursor.moveToFirst();

								int ds = cursor.getColumnIndex(OpenableColumns.SIZE);
								size = cursor.getLong(ds);
								if (size > 0) {
									if (sizesToUpload.length() > 0)
										sizesToUpload += ";";
									sizesToUpload += size;
									mTransferJob.mAllSizesToUpload += size;
								}

								int dn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								name = cursor.getString(dn);
								if (name != null && name.length() > 0) {
									if (namesToUpload.length() > 0)
										namesToUpload += ";";
									namesToUpload += name;
								}

								cursor.close();
							}

							is = getContentResolver().openInputStream(uploadFileUri);
						}
						catch (Exception e)
						{
							// Unreadable source, reported below
							if (cursor != null && !cursor.isClosed())
								cursor.close();
						}

						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (Exception e)
							{
							}
						}

						// Any source without a readable stream or a name rejects the whole
						// selection; the job keeps the empty lists set above.
						if (is == null || name == null)
						{
							ToastActivity.ShowToast(getString(R.string.unsupportedSource), 0, null);
							pickerStarted = false;
							return;
						}

						// A reported size of 0 also rejects the whole selection.
						if (size == 0)
						{
							ToastActivity.ShowToast(getString(R.string.unsupportedEmpty), 0, null);
							pickerStarted = false;
							return;
						}
					}

					// The lists are stored only after every URI has passed.
					mTransferJob.mUrisToUpload = uris;
					mTransferJob.mSizesToUpload = sizesToUpload;
					mTransferJob.mNamesToUpload = namesToUpload;

					t = (EditText)findViewById(R.id.et_enterUploadfile);
					t.setText(mTransferJob.mNamesToUpload);
    			}
				pickerStarted = false;
    			break;

			// Semicolon-separated paths from the built-in file manager, handled like the launch
			// extra in onCreate.
			case 4565:

				if (resultCode == RESULT_OK && data != null)
				{
					if (mTransferJob.mUrisToUpload != null)
						mTransferJob.mUrisToUpload.clear();
					mTransferJob.mSizesToUpload = "";
					mTransferJob.mNamesToUpload = "";
					mTransferJob.mPersistUris = false;
					mTransferJob.mAllSizesToUpload = 0;
					mTransferJob.mUrisToUpload = new ArrayList<Uri>();

					String path = data.getStringExtra("file");
					String[] paths = path.split(";");

					for (int i=0; i<paths.length; i++)
					{
						File file = new File(paths[i]);
						if (file.isDirectory())
						{
							String folderName = Uri.fromFile(file).getLastPathSegment();
							addFilesFromDir(folderName, mTransferJob, file);
						}
						else
						{
							Uri uri = Uri.fromFile(file);
							mTransferJob.mUrisToUpload.add(uri);

							if (file.length() > 0) {
								if (mTransferJob.mSizesToUpload.length() > 0)
									mTransferJob.mSizesToUpload += ";";
								mTransferJob.mSizesToUpload += file.length();
								mTransferJob.mAllSizesToUpload += file.length();
							}

							if (mTransferJob.mNamesToUpload.length() > 0)
								mTransferJob.mNamesToUpload += ";";
							String name = uri.getLastPathSegment();
							mTransferJob.mNamesToUpload += name;
						}
					}

					mTransferJob.mPersistUris = true;

					t = (EditText)findViewById(R.id.et_enterUploadfile);
					t.setText(mTransferJob.mNamesToUpload);
				}
				pickerStarted = false;
				break;
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }


	/**
	 * Only the first grant result is checked, so for code 342508 the read permission alone
	 * decides. Code 342507 clears the picker guard and reopens the file chooser.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			switch (requestCode) {

				case 342507:
					pickerStarted = false;
					onShowFileChooser(null);
					break;

				case 342508:
					ReadFromMeProfile();
					break;
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.cloudsettings, menu);
    	return true;
	}

	/**
	 * The settings item opens the cloud picker as onCloudLogo does; the home item closes the
	 * screen.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	int id = item.getItemId();

    	if (id == R.id.menu_settings)
    	{
	        Intent transferIntent = new Intent(this, CloudPickerActivity.class);
	        transferIntent.setData(Uri.parse("transfer"));
	        startActivityForResult(transferIntent, 4563);
	        return true;
    	}
    	else if (id == android.R.id.home)
		{
			finish();
			return true;
		}
    	return false;
    }

	/**
	 * Ids -1 and 8 share one logo, and ids without a case get cloud_none.
	 */
	public static int getCloudProviderImage(int cloudProvider) {
		switch (cloudProvider) {
			case 8:
			case -1:
				return R.drawable.cloud_g2c;
			case 2:
				return R.drawable.cloud_microsoft;
			case 7:
				return R.drawable.cloud_googledrive;
			case 3:
				return R.drawable.cloud_sugarsync;
			case 4:
				return R.drawable.cloud_boxcom;
			case 6:
				return R.drawable.cloud_dropbox;
			case 1:
				return R.drawable.cloud_sftp;
			case 9:
				return R.drawable.bill_logo;
			case 10:
				return R.drawable.cloud_nextcloud;
		}

		return R.drawable.cloud_none;
	}

	/**
	 * Rows come straight from App.mJobPool by position, and getItemCount reads the pool's current
	 * size. Any change to the pool must therefore be followed by a notify call.
	 */
	public class JobAdapter extends RecyclerView.Adapter<JobAdapter.MyViewHolder>
	{

		public class MyViewHolder extends RecyclerView.ViewHolder
		{
			public LinearLayout cellLayout;

			public MyViewHolder(LinearLayout lv)
			{
				super(lv);
				cellLayout = lv;
			}
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			LinearLayout lv = (LinearLayout)layoutInflater.inflate(R.layout.jobpool_row, parent, false);
			MyViewHolder holder = new MyViewHolder(lv);
			return holder;
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position)
		{
			TextView tv = (TextView)holder.cellLayout.findViewById(R.id.name);
			TransferJob job = App.mJobPool.getJob(position);
			if (job == null)
				return;

			// The label is the joined file names, or the first line of the comment when there are
			// none.
			String firstName = job.mNamesToUpload;
			if (firstName.isEmpty())
				firstName = job.mComment.split("\n")[0];
			tv.setText(firstName);

			ImageView iv = (ImageView)holder.cellLayout.findViewById(R.id.image);
			// More than one name gets the multi-file icon. Otherwise the icon follows the text
			// after the last dot: report.final.pdf gives pdf, and a name without a dot gives an
			// empty extension.
			String []names = firstName.split(";");
			if (names.length > 1)
				iv.setImageResource(R.drawable.file_multi);
			else
			{
				String ext = "";
				if (names[0].contains("."))
					ext = names[0].substring(names[0].lastIndexOf(".")+1);
				iv.setImageResource(App.imageFromFileExt(ext));
			}

			iv = (ImageView)holder.cellLayout.findViewById(R.id.updown);
			ProgressBar pb = (ProgressBar)holder.cellLayout.findViewById(R.id.progress);
			if (job.mTransferType == TransferJob.DOWNLOAD)
			{
				iv.setImageResource(R.drawable.state_downloading);
				pb.setProgressDrawable(getResources().getDrawable(R.drawable.jobdown_progress));
			}
			else
			{
				iv.setImageResource(R.drawable.state_uploading);
				pb.setProgressDrawable(getResources().getDrawable(R.drawable.jobup_progress));
			}
			// Progress values are shifted down until the total fits the bar's int range.
			int shift = 0;
			// For example, with a max of 5,000,000,000, one shift gives 2,500,000,000, still above
			// 2,147,483,647, and two shifts give 1,250,000,000, which fits. Progress is shifted by
			// the same amount, so the ratio is kept.
			while ((job.mProgressMax >> shift) > Integer.MAX_VALUE)
				shift++;
			pb.setMax((int)(job.mProgressMax >> shift));
			pb.setProgress((int)(job.mProgress >> shift));
			// The bar and the size text stay empty while the max is 0.
			pb.setVisibility(job.mProgressMax > 0 ? View.VISIBLE : View.GONE);

			tv = (TextView)holder.cellLayout.findViewById(R.id.size);
			tv.setText(job.mProgressMax > 0 ? ToastActivity.humanReadableByteCount(job.mProgress)+" / "+ToastActivity.humanReadableByteCount(job.mProgressMax) : "");

			holder.cellLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// While a transfer runs, tapping a row brings back the progress screen instead
					// of starting another job.
					if (App.mRunningTransfers > 0) {
						ProgressActivity.reshowHiddenProgress();
						return;
					}
					startItem(position);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return App.mJobPool.getJobsSize();
		}

		/**
		 * If the job is the transfer currently running, it stays in the pool and only the cancel
		 * flag is set. onRightClicked detects this case through the unchanged item count.
		 */
		public void deleteItem(int position) {

			TransferJob job = App.mJobPool.getJob(position);
			if (job != null) {

				if (App.mFileTransferIsRunning && job.mDownloadIdHash.equals(App.mCurrentFiletransferDownloadID)) {
					ProgressActivity.mProgressCanceled = true;
				} else
					App.mJobPool.removeJob(job);
			}
		}

		/**
		 * Flags the job as started by the user, then calls its run method on the caller's thread.
		 */
		public void startItem(final int position) {

			TransferJob job = App.mJobPool.getJob(position);
			if (job != null) {
				job.mRestartedByUser = true;   // when it ends, FileTransfer removes this job, not the head
				job.run();
			}
		}
	}

	/**
	 * Custom swipe handling for the job list. Releasing a swipe beyond buttonWidth locks open a
	 * START button (swipe right) or a DELETE button (swipe left) beside the row, and a tap on the
	 * locked button acts on that row. A real swipe-away never completes, because
	 * convertToAbsoluteDirection returns 0 after each release.
	 */
	public class SwipeController extends ItemTouchHelper.Callback
	{

		/**
		 * Set on finger release or cancel, and consumed by the next convertToAbsoluteDirection
		 * call.
		 */
		private boolean swipeBack = false;
		private ButtonsState buttonShowedState = ButtonsState.GONE;
		/**
		 * In pixels: both the distance a release must pass to lock a button and the offset a
		 * locked row keeps.
		 */
		private static final float buttonWidth = 300;
		/**
		 * Hit area of the locked button. It stays null while dragging, so taps count only on a
		 * locked button.
		 */
		private RectF buttonInstance = null;
		/**
		 * Row swiped last; onDraw paints its buttons, and a different row starting a swipe resets
		 * it.
		 */
		private RecyclerView.ViewHolder currentItemViewHolder = null;
		private JobAdapter mAdapter = null;
		private boolean clickStarted = false;
		/**
		 * Drawn offset of the current row, used as the button width while dragging.
		 */
		float lastDx;

		public SwipeController(JobAdapter adapter)
		{
			mAdapter = adapter;
		}

		public void onLeftClicked(int position)
		{
			// START: while a transfer runs, it only reshows the progress screen.
			if (App.mRunningTransfers > 0)
				ProgressActivity.reshowHiddenProgress();
			else
			{
				mAdapter.startItem(position);
				mAdapter.notifyItemRangeChanged(position, 1);
			}
		}

		public void onRightClicked(int position)
		{
			//Delete object from list etc.
			int countBefore = mAdapter.getItemCount();
			mAdapter.deleteItem(position);
			if (mAdapter.getItemCount() < countBefore) {
				mAdapter.notifyItemRemoved(position);
				mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
			} else
				mAdapter.notifyItemChanged(position);
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			// Horizontal swipes only, no drag to reorder.
			return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
		}

		@Override
		public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewHolder1)
		{
			return false;
		}

		@Override
		public int convertToAbsoluteDirection(int flags, int layoutDirection)
		{
			// Returning 0 once after release tells ItemTouchHelper there is no swipe direction, so
			// the row animates back and onSwiped is never reached.
			if (swipeBack)
			{
				swipeBack = false;
				return 0;
			}
			return super.convertToAbsoluteDirection(flags, layoutDirection);
		}

		@Override
		public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
		}

		private void setItemsClickable(RecyclerView recyclerView, boolean isClickable)
		{
			// Applied to every visible row: enabled when a tap starts on a button, disabled again
			// after the button acts.
			for (int i = 0; i < recyclerView.getChildCount(); ++i)
			{
				recyclerView.getChildAt(i).setClickable(isClickable);
			}
		}

		private void drawButtons(Canvas canvas, RecyclerView.ViewHolder viewHolder)
		{
			float corners = 8;

			View itemView = viewHolder.itemView;
			Paint p = new Paint();

			RectF leftButton = null, rightButton = null;
			buttonInstance = null;

			// The left button grows from the row's left edge by lastDx. It is drawn at alpha 192
			// while dragging and 255 once locked; only a locked button gets a hit area.
			if ((buttonShowedState == ButtonsState.LEFT_VISIBLE) || (lastDx > 0 && buttonShowedState == ButtonsState.GONE))
			{
				//left
				leftButton = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + lastDx, itemView.getBottom());
				p.setColor(Color.BLUE);
				p.setAlpha(buttonShowedState == ButtonsState.LEFT_VISIBLE ? 255 : 192);
				canvas.drawRoundRect(leftButton, corners, corners, p);
				drawText("START", canvas, leftButton, p);

				buttonInstance = null;
				if (buttonShowedState == ButtonsState.LEFT_VISIBLE)
				{
					buttonInstance = leftButton;
				}
			}
			else if ((buttonShowedState == ButtonsState.RIGHT_VISIBLE) || (lastDx < 0 && buttonShowedState == ButtonsState.GONE))
			{
				//right
				rightButton = new RectF(itemView.getRight() + lastDx, itemView.getTop(), itemView.getRight(), itemView.getBottom());
				p.setColor(Color.RED);
				p.setAlpha(buttonShowedState == ButtonsState.RIGHT_VISIBLE ? 255 : 192);
				canvas.drawRoundRect(rightButton, corners, corners, p);
				drawText("DELETE", canvas, rightButton, p);

				buttonInstance = null;
				if (buttonShowedState == ButtonsState.RIGHT_VISIBLE)
				{
					buttonInstance = rightButton;
				}
			}
		}

		private void drawText(String text, Canvas canvas, RectF button, Paint p)
		{
			float textSize = 60;
			p.setColor(Color.WHITE);
			p.setAntiAlias(true);
			p.setTextSize(textSize);

			float textWidth = p.measureText(text);
			// The baseline sits at centerY plus half the text size, which roughly centers the text
			// vertically.
			canvas.drawText(text, button.centerX() - (textWidth / 2), button.centerY() + (textSize / 2), p);
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
		{
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
			{
				// With a button locked, the drag is measured from the locked position. For
				// example, with START locked, dragging 50 px left gives dX -50, and the row is
				// drawn at 250.
				if (buttonShowedState != ButtonsState.GONE)
				{
					if (buttonShowedState == ButtonsState.LEFT_VISIBLE)
						dX += buttonWidth;
					if (buttonShowedState == ButtonsState.RIGHT_VISIBLE)
						dX -= buttonWidth;
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				}
				lastDx = dX;
				// The listener is replaced on each frame so it sees the current dX.
				setTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			if (buttonShowedState == ButtonsState.GONE)
			{
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
			RecyclerView.ViewHolder c0Vh = currentItemViewHolder;
			// Another row started swiping: the old row is drawn back at 0 and the locked state is
			// dropped.
			if (c0Vh != viewHolder && currentItemViewHolder != null)
			{
				super.onChildDraw(c, recyclerView, currentItemViewHolder, 0f, 0f, actionState, !isCurrentlyActive);
				buttonShowedState = ButtonsState.GONE;
			}
			currentItemViewHolder = viewHolder;
		}

		private void setTouchListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive)
		{
			recyclerView.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					swipeBack = (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP);

					if (swipeBack)
					{
						// Past -300, a locked START closes and otherwise DELETE locks; past 300
						// the mirror rule applies. A release between -300 and 300 keeps the state.
						// For example, a release at -320 with nothing locked locks DELETE.
						if (dX < -buttonWidth)
						{
							buttonShowedState = (buttonShowedState == ButtonsState.LEFT_VISIBLE) ? ButtonsState.GONE : ButtonsState.RIGHT_VISIBLE;
						}
						else if (dX > buttonWidth)
						{
							buttonShowedState = (buttonShowedState == ButtonsState.RIGHT_VISIBLE) ? ButtonsState.GONE : ButtonsState.LEFT_VISIBLE;
						}
					}

					if (buttonShowedState != ButtonsState.GONE)
					{
						// A tap counts only when it both starts and ends inside the locked button.
						if (event.getAction() == MotionEvent.ACTION_DOWN && buttonInstance != null && buttonInstance.contains(event.getX(), event.getY()))
						{
							setItemsClickable(recyclerView, true);
							clickStarted = true;
						}

						if (event.getAction() == MotionEvent.ACTION_UP && clickStarted)
						{
							clickStarted = false;
							if (buttonInstance != null && buttonInstance.contains(event.getX(), event.getY()))
							{
								// The row is drawn back at 0 before the button's action runs.
								SwipeController.super.onChildDraw(c, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);
								if (buttonShowedState == ButtonsState.LEFT_VISIBLE)
									SwipeController.this.onLeftClicked(viewHolder.getAdapterPosition());
								else
								if (buttonShowedState == ButtonsState.RIGHT_VISIBLE)
									SwipeController.this.onRightClicked(viewHolder.getAdapterPosition());

								buttonShowedState = ButtonsState.GONE;
								currentItemViewHolder = null;
								buttonInstance = null;
								setItemsClickable(recyclerView, false);
							}
						}
					}
					// Returning false lets RecyclerView and ItemTouchHelper still handle every
					// event.
					return false;
				}
			});
		}

		/**
		 * Called from the item decoration added in onCreate.
		 */
		public void onDraw(Canvas c)
		{
			if (currentItemViewHolder != null)
			{
				drawButtons(c, currentItemViewHolder);
			}
		}
	}

	/**
	 * Which swipe button, if any, is locked open.
	 */
	enum ButtonsState
	{
		GONE,
		LEFT_VISIBLE,
		RIGHT_VISIBLE
	}

}
