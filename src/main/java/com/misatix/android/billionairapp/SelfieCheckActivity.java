package com.misatix.android.billionairapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Selfie check. A received note that asks for one (EXTRA_INCOMING_NOTE with EXTRA_ID) shows its
 * content only after the receiver has taken a selfie, and that selfie goes back into the chat with
 * the sender when this screen is left. Opened for a chat (EXTRA_CHAT_WITH), the selfie is sent to
 * that chat at once. The picture is handed on as content shared into the app: App.urisForNewMessage,
 * then ChatPickerActivity sends it to the chat saved as currentChatWith and opens that chat.
 */
public class SelfieCheckActivity extends AppCompatActivity
{
	private static final int REQUEST_SELFIE = 1;

	private String mChatWith;
	private DataAdapter.BotherMeNoteInfo mNote;
	private File mSelfieFile;
	private boolean mSelfieTaken = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mChatWith = intent.getStringExtra("EXTRA_CHAT_WITH");
		if (intent.getBooleanExtra("EXTRA_INCOMING_NOTE", false))
		{
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			mNote = dataAdapter.fetchBotherMeNote(intent.getLongExtra("EXTRA_ID", -1));
			dataAdapter.close();
			// The first 32 characters of the message group name the chat, as in the notifications.
			if (mNote != null && mNote.getMsgGroup() != null)
				mChatWith = mNote.getMsgGroup().length() > 32 ? mNote.getMsgGroup().substring(0, 32) : mNote.getMsgGroup();
		}
		if (mChatWith == null)
		{
			finish();
			return;
		}

		mSelfieFile = new File(getCacheDir(), "selfie.jpg");
		if (savedInstanceState == null)
		{
			takeSelfie();
		}
		else if (savedInstanceState.getBoolean("selfieTaken"))
		{
			mSelfieTaken = true;
			if (mNote != null)
				showNote();
		}
	}

	void takeSelfie()
	{
		mSelfieFile.delete();
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mSelfieFile));
		// Camera apps that know this extra open with the front camera.
		camera.putExtra("android.intent.extras.CAMERA_FACING", 1);
		camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try
		{
			startActivityForResult(camera, REQUEST_SELFIE);
		}
		catch (ActivityNotFoundException e)
		{
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SELFIE)
			return;
		// Without a selfie the note stays hidden.
		if (resultCode != RESULT_OK || mSelfieFile.length() == 0)
		{
			finish();
			return;
		}
		mSelfieTaken = true;
		if (mNote != null)
		{
			showNote();
		}
		else
		{
			handOnSelfie();
			finish();
		}
	}

	void showNote()
	{
		long id = mNote.getId();
		String imageName = mNote.hasVideo() ? DataAdapter.getPreviewFileName(id) : (mNote.hasPhoto() ? DataAdapter.getPhotoFileName(id) : DataAdapter.getResultFileName(id));
		File imageFile = new DataAdapter().getFileStreamPath(imageName);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (imageFile.exists())
		{
			ImageView image = new ImageView(this);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(App.decodeFile(imageFile.getPath(), 640));
			layout.addView(image);
		}
		TextView text = new TextView(this);
		text.setText(mNote.getText());
		layout.addView(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("selfieTaken", mSelfieTaken);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (isFinishing())
			handOnSelfie();
	}

	void handOnSelfie()
	{
		if (mSelfieTaken)
		{
			mSelfieTaken = false;
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", mChatWith).apply();
			App.urisForNewMessage = new ArrayList<Uri>(Collections.singletonList(Uri.fromFile(mSelfieFile)));
			Intent messenger = new Intent(this, ChatPickerActivity.class);
			messenger.putExtra("EXTRA_FORCE_ENTERING_CHAT", true);
			startActivity(messenger);
		}
	}
}
