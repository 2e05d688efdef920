/*
 * Drives one chat screen. It builds the action bar title, subtitle and avatar from contact data
 * looked up by the partner's userid in mChatWith. It can require a four-digit PIN before switching
 * to another chat, re-enables the input row once a contact becomes reachable, and grows the note
 * list in steps of 40. Switching chats saves the new userid under "currentChatWith" in the default
 * shared preferences, finishes this instance and starts a fresh one carrying EXTRA_CHAT_WITH.
 * Static fields such as the cached title layer are shared by every instance.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.misatix.android.billionairapp.job.TransferJob;
import com.misatix.android.billionairapp.webrtc.CallActivity;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Activity that shows the chat with a single contact or a group.
 */
public class ChatViewActivity extends AppCompatActivity {

	enum EncPwAlertMode {
		CHANGE,
		DELETE,
		SHOW
	}

    /**
     * Replaced in onResume only when it is null or FINISHED; onPause nulls the reference without
     * cancelling it, so every resume starts a fresh task.
     *
     * Also the loop's run condition: the background loop keeps ticking while this field refers
     * to that task, so setting it to null or to a new task ends it after its current sleep.
     */
	private CountdownDeleteTask mCountdownDeleteTask = null;
	private String mComment;
	/**
	 * User id of the peer or group; it is the key for every contact DB lookup and the prefix
	 * matched against msgGroup in note queries.
	 *
     * Id of the chat partner or group; it becomes the upload receiver, the recipient and group of
     * notes made from extra gallery pictures, and the group looked up for the send icon.
	 *
     * User id of the chat partner, used as the key for every XMPPTransfer contact lookup here and
     * as both recipient and group of a new note; it can be null.
	 *
	 * User id of the chat partner. An empty value makes the private-password actions do nothing.
	 *
	 * User id of the open chat; every contact-database lookup, group check and outgoing intent in
	 * this class is keyed on it.
	 */
	private String mChatWith;
	/**
	 * List index of the null separator just above the sendState 6 block, or -1 when that block is
	 * empty.
	 */
	private int mUnseenNoteSeparatorPos = -1;
    /**
     * True from onResume until onPause, and static, so other code can read it without holding an
     * instance.
     */
	public static boolean isActive = false;
    /**
     * Epoch milliseconds in server time, written in onPause as local time plus the server offset
     * in seconds times 1000; for example, an offset of 3 adds 3000 ms.
     */
	public static long lastActiveTime=0;
	/**
	 * Static, so one handler is shared by all instances of this activity.
	 *
	 * Shared static handler that carries the playback progress loop, the stopRunning timer and the
	 * delayed microphone icon reset.
	 *
	 * Static, so every instance shares it; used only to run the hiding of insertEmo and micro on a
	 * later pass of the message loop, after the current layout work.
	 */
	public static Handler myHandler = new Handler() ;
    /**
     * Last text typed into the two password fields, kept between openings of the password dialog;
     * both are set to null after a save or a cancel.
     *
     * Static, so the last pair of entries checked by CheckPasswordMatch stays readable from
     * outside any one activity instance.
     */
	public static String encPWFromUser1 = null;
	public static String encPWFromUser2 = null;
    /**
     * Cleared whenever a file or content pick returns, whatever its result code.
     *
	 * Set before a picker is launched; while it is true, a further grant for 4565 starts no second
	 * picker.
     *
	 * Set just before the document chooser starts, so a repeated file-transfer tap returns early
	 * instead of opening a second picker.
     */
	private boolean subActivityStarted = false;
	/**
	 * Static, so the highlighted countdown label and its note id (0 means none) carry over between
	 * clicks and activity instances.
	 *
     * The countdown is written into this label only for the note whose id equals
     * poppedUpCountdownId, and both are reset when a deletion is posted; an id of zero matches no
     * tracked note.
	 */
	static TextView poppedUpRemainingTime;
	static long poppedUpCountdownId = 0;
	/**
	 * Upper bound on notes to display; loadMoreListItems raises it by 40 each time, so 40 becomes
	 * 80, then 120.
	 *
	 * Cap on notes loaded per fillData call, counted across both the sendState 6 and the other
	 * notes.
	 *
	 * Grows by 40 each time the placeholder row (note id 0) is tapped, e.g. 40 to 80, before
	 * fillData reloads.
	 */
	int maxNotesToShow = 40;
	/**
	 * View faded and hidden by returnRes, then reset to null.
	 */
	View mMoreView=null;
	/**
	 * Cached once by updateTitle and then modified in place, so every instance shares the same
	 * avatar layer.
	 *
     * Its titleBackground layer is recolored in onResume, so it must be assigned before the first
     * resume.
	 */
	public static LayerDrawable layer;
    /**
     * One-shot flag: the next onResume shows the "saved" toast and then clears it.
     */
	public static boolean showSavedMessageAfterNoteCopy = false;
    /**
     * Starts false, and the scroll listener starts no load while it is false.
     */
	boolean thereIsMoreToLoad = false;
	/**
	 * Static, so it is shared by every instance and outlives the activity; fillData compares it
	 * with the new count to shift the scroll index, then overwrites it.
	 */
	static int lastNoteCount = 40;
	boolean loadingMore =false;
	public static AlertDialog alertPrivPW = null;
    // keep-it-sheetless choice; not persisted in the database
	static boolean mKeepItSheetless = false;
	// Audio recording and playback:
	/**
	 * Static path of the voice recording, recomputed in every onCreate as audionote.3gp in the
	 * app's internal files directory.
	 */
	private static String mFileName = null;
	/**
	 * Static, so it is shared by every instance; onCreate sets it to true through this each time
	 * the activity is created.
	 */
	private static boolean allowAskingForStoragePermission;
	/**
	 * Static template job; downloadTransferFromUri fills it, hands it over, then swaps in a new
	 * instance.
	 *
     * Static, so one job object outlives activity instances and is reset field by field at the
     * start of each file pick, not rebuilt. It is replaced by a new object once a job has been
     * queued.
	 */
	private static TransferJob mTransferJob;
	/**
	 * Static and starting at CHANGE, so the last chosen mode carries over to later instances.
	 *
     * Static, so it is reset to CHANGE each time the menu opens to match the preselected first
     * item.
	 */
	static EncPwAlertMode encPwAlertMode = EncPwAlertMode.CHANGE;
	AlertDialog alert;
    /**
     * When true, a single photo from camera or gallery goes on to PhotoNoteActivity under request
     * code 0, whose return is handled in the first case.
     *
     * Set by tryToShootPicture and tryToSelectImage before their permission checks, so the value
     * is already recorded even when the call returns early to show a permission prompt.
     *
	 * Passed again to tryToSelectImage or tryToShootPicture when their permission is granted, so
	 * the flag must be set before the permission is requested.
     */
	boolean forBotherMeNote;
    /**
     * Holds the parsed event between handleEventNote and handleEventNoteCore, so the core step can
     * still use it if it runs after a permission prompt.
     *
     * Event handed to CalendarEventActivity.createCalendarEvent when the calendar permission
     * result arrives.
     */
	ICalendarEvent mEvent;
	/**
	 * Current draft note; the text watcher reads it to decide send visibility, and the reply
	 * action reads its id after ensureExistingNote.
	 *
	 * The note being edited: replaced by updateCurrentNote, then read and written back by
	 * SkipCropping.
	 *
     * The note being edited; camera, gallery and group send results all write into or read from
     * it, and request 2213 drops it.
	 *
     * Draft note for this chat; it stays null until ensureExistingNote creates and stores it in
     * the database.
	 *
	 * Note the chat actions work on; many handlers dereference it without a null check and rely on
	 * ensureExistingNote.
	 *
     * The note currently shown in the editing bubble; null when nothing is being edited.
	 *
	 * Note being composed, or null when there is none; each check treats null like a note with no
	 * media, so entries that need a media-free note still appear.
	 */
	DataAdapter.BotherMeNoteInfo mInfo;
	private ListView mListView;
	/**
	 * Reply state filled by the reply menu item: the quoted text, the resolved sender name and the
	 * note being answered.
	 */
	DataAdapter.BotherMeNoteInfo mReplyRef;
	/**
	 * When mReplySender is non-empty, the reply banner is built from these fields, and mReplyRef
	 * must then be non-null.
	 */
	String mReplySender;
	String mReplyText;
	/**
	 * The current note as it was just before stopRecording replaced mInfo; its times are copied
	 * into the new audio note.
	 *
     * A note set aside while another is edited; ResetEditingBubble brings it back as mInfo.
	 */
	DataAdapter.BotherMeNoteInfo mSupplantedInfo;
    /**
     * When true, the next onResume passes false to fillData, then resets the flag, so it affects
     * one resume only.
     */
	private boolean stayAtCurrentPos;
	/**
	 * Created on the first text-to-speech request and set back to null if initialisation fails, so
	 * the next request tries again.
	 */
	private TextToSpeech tts;
	String useridForNewSelfie;
	/**
	 * True only when onCreate added FLAG_SECURE to the window.
	 */
    private boolean isUsingSecureFlag=false;
	/**
	 * True while a voice recording runs; it hides the attachment-style bubble entries and makes
	 * onMicro stop the recording instead of showing the hint.
	 */
    private boolean mWeAreRecording=false;
	/**
	 * Created lazily by startRecording and reused; mWeAreRecording keeps a second long press from
	 * starting it again.
	 */
    private MediaRecorder mRecorder=null;
	/**
	 * True while audio playback runs; onEditNote uses it to choose between starting and pausing.
	 */
    private boolean mWeArePlaying=false;
	/**
	 * Compared by reference in onListItemClick: tapping a different note object stops the current
	 * playback first.
	 */
	private DataAdapter.BotherMeNoteInfo mPlayingNote=null;
	private MediaPlayer mPlayer=null;
	private SeekBar mSeekBar=null,mBadBar=null;
	long mRowSwitchTime=0;
	private TextView mPlayText=null;
	/**
	 * The view that started playback; only a tap on this same view pauses it.
	 */
	private ImageView mPlayButton=null;
	/**
	 * Note picked for forwarding, stored before the contact picker opens.
	 *
     * Note to be copied to another contact under request 2214; it is set to null when that copy is
     * refused or cancelled.
	 */
	DataAdapter.BotherMeNoteInfo origInfo=null;
	ArrayList<ChatGroup> groupTitles = new ArrayList<ChatGroup>();

    // raises the number of shown notes by 40 and refreshes the list on the UI thread
	/**
	 * Raises the display limit, then hands the refill to returnRes on the UI thread, where
	 * fillData reads the new limit.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			maxNotesToShow += 40;
            // The increment happens on the worker thread started in onScroll; only returnRes runs
            // on the UI thread.
			runOnUiThread(returnRes);
		}
	};

	private Runnable returnRes = new Runnable() {
		@Override
		@SuppressLint("NewApi")
		public void run() {
			fillData(false);
			// Cleared only after fillData returns, so another load request made during the refill
			// can be told apart.
			loadingMore = false;
			if (mMoreView != null)
			{
				final View moreView = mMoreView;
				mMoreView = null;
				// fade out the "load more" view after 150 ms, over about one second
				moreView.animate().alpha(0f).setStartDelay(150).setDuration(1000).withEndAction(new Runnable() {
					@Override
					public void run() {
						moreView.setVisibility(View.GONE);
						// Alpha goes back to 1 so the view is fully opaque if it is shown again later.
						moreView.setAlpha(1.0f);
					}
				});
			}
		}
	};

	boolean buttonHandlingRunning = false;
	private Uri mOpenUri = null;
	/**
	 * Set only when the storage permission must be requested, so the pending note id survives the
	 * request.
	 *
	 * Note id kept across the storage permission request so downloadTransferFromUri can run once
	 * request 5713 is granted.
	 */
	long mNoteIdToUpdate = 0;
	/**
	 * Note id kept while the camera permission request is pending.
	 *
	 * Note id that request 91246238 passes to NotificationService once the camera permission is
	 * granted.
	 */
	long idForShowSelfie = 0;

	/**
	 * Lets stopPlaying be posted to a handler instead of being called directly.
	 *
	 * Timed fallback stop, posted at the clip duration plus 200 ms; pausePlaying removes it so a
	 * paused clip is not stopped.
	 *
	 * Posted on myHandler elsewhere; a user seek removes it so playback is not stopped mid-seek.
	 */
	private Runnable stopRunning = new Runnable() {
		@Override
		public void run() {
			stopPlaying();
		}
	};

	/**
	 * The result arrives in onActivityResult under requestCode; allow_groups tells the picker
	 * whether groups may be offered.
	 */
	void pickContact(int requestCode, boolean ableToStartChat) {
		 Intent intent = new Intent(this, ContactPickerActivity.class);
		 intent.putExtra("allow_groups", ableToStartChat);
		 startActivityForResult(intent, requestCode);
	}
	
	@SuppressLint("InlinedApi")
	void startChatWith(final String userid) {
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ChatViewActivity.this);
		final Intent intent = new Intent(this, ChatViewActivity.class);
		intent.putExtra("EXTRA_CHAT_WITH", userid);
		final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
		if (correctPIN== null || correctPIN.length()==0)
		{
			sp.edit().putString("currentChatWith", userid).apply();
			finish();
			startActivity(intent);
		}
		else {
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 20 dp margins are converted to pixels with the system density, e.g. density 2.0
			// gives 40 px per side.
			lp.setMargins((int)(20 * Resources.getSystem().getDisplayMetrics().density),0,(int)(20 * Resources.getSystem().getDisplayMetrics().density),0);
			input.setLayoutParams(lp);
			// wrapper layout so the margins of the EditText take effect
			RelativeLayout boxforpadding = new RelativeLayout(this);				
			android.widget.RelativeLayout.LayoutParams rLp = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			boxforpadding.setLayoutParams(rLp);
					
			boxforpadding.addView(input);
			
			final AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.enterPinTitle).setMessage(
					R.string.enterPinMessage).setNegativeButton(android.R.string.cancel, null).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						// Checked again here because the OK button is enabled when the dialog
						// first appears, before any text change runs the watcher below.
						if (value.length()==4 && value.equals(correctPIN)) {
							sp.edit().putString("currentChatWith", userid).apply();
							finish();
							startActivity(intent);
						}
						else
							XMPPAlertActivity.ShowToast ( getString (R.string.wrongPINRetry) );
						dialog.dismiss();
					}
			});
			input.setInputType(InputType.TYPE_CLASS_NUMBER | (Build.VERSION.SDK_INT>=11 ?InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0) );  
			alert.setView(boxforpadding);
			final AlertDialog alert2 = alert.create();
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					String value = input.getText().toString();
					Button okButton = alert2.getButton(AlertDialog.BUTTON_POSITIVE);
					// correctPIN is never empty on this path, so the button is enabled only for an
					// exact four-character match.
					okButton.setEnabled(value.equals(correctPIN) && (value.length()==4 || value.length()==0));
					}

				@Override
				public void beforeTextChanged(CharSequence charsequence, int i, int j,
						int k) {
				}

				@Override
				public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
				}
			});
        	alert2.show();
        	// Called after show() because the dialog's views exist only once it has been shown.
        	App.fixDlgStyle(alert2);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") void updateTitle(String status) {
		
		if (status==null || status.equals(""))
			status = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 2);
		if (status == null || status.equals(""))
			setTitle(XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3));
		else
			setTitle(status);
		if (Build.VERSION.SDK_INT >= 11)
		{
			boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 10);
			if ( layer == null )
				layer = (LayerDrawable) getDrawable(R.drawable.fit_title);
			Uri imageURI = XMPPTransfer.getContactImageURIbyUserid(mChatWith);
			try {
					Bitmap bmp;
					// A blocked contact always gets the blocked image, even when it has a custom
					// picture.
					if (blocked)
						bmp = BitmapFactory.decodeResource(getResources(), R.drawable.user_profile_blocked);
					else 
						if ( imageURI ==null || imageURI.equals(Uri.EMPTY))
						{
							// if it's a group, show another temp image
							boolean isChat = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
							bmp = BitmapFactory.decodeResource(getResources(),
											isChat ? R.drawable.user_group : R.drawable.user_profile);
						}
						else
							bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageURI));
					// Corner radius is in pixels, not dp.
					RoundedBitmapDrawable roundImage = RoundedBitmapDrawableFactory.create(getResources(),bmp);
					roundImage.setCornerRadius(8.0f);
					layer.setDrawableByLayerId(R.id.titleImage, roundImage);
					getSupportActionBar().setBackgroundDrawable(layer);
				} catch (FileNotFoundException e) {
				}
			
			XMPPTransfer.GroupMember []groupUsers = XMPPTransfer.getChatGroupUsers(mChatWith);
			if ( groupUsers != null && groupUsers.length > 0 )
			{
				String subtitle="";
				// Each member's name comes from index 2, then index 3, with "?" when both are
				// empty; members named A, none, B give "A, ?, B".
				for (int i=0; i< groupUsers.length; i++)
				{
					String nick = XMPPTransfer.getStringFromContactDBbyUserid(groupUsers[i].userid, 2);
					if ( nick == null || nick.equals(""))
						nick = XMPPTransfer.getStringFromContactDBbyUserid(groupUsers[i].userid, 3);
					if ( i > 0 )
						subtitle += ", ";
					if ( nick != null && nick.length()>0)
						subtitle += nick;
					else
						subtitle += "?";
				}
				getSupportActionBar().setSubtitle(subtitle);
			}
			else
			{
				long lastSeen = XMPPTransfer.getIntFromContactDBbyUserid(mChatWith, 24);
				if ( lastSeen > 0)
				{
					// Times are seconds; local time is shifted by the server offset before
					// comparing with lastSeen.
					long now = System.currentTimeMillis()/1000+App.mDiffNosServerTimeVsLocalTime;
					Date itsDate = new Date(lastSeen*1000);
					// The names are crossed: itsDateString holds today's date and nowDateString
					// holds the last-seen date, so the fallback below shows the last-seen date.
					String itsDateString = DateFormat.getDateFormat(this).format(new Date(now*1000));
					String nowDateString = DateFormat.getDateFormat(this).format(itsDate);
					// A gap of 59 s shows "just now", while a last-seen time earlier today, say an
					// hour ago, shows HH:mm.
					if ( (now - lastSeen) < 60 )
						getSupportActionBar().setSubtitle(getString(R.string.lastSeen)+" "+getString(R.string.justNow));
					else if ( itsDateString.equals(nowDateString) )
					{
						// same day, show only time
						SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm", getResources().getConfiguration().locale ) ;
						getSupportActionBar().setSubtitle(getString(R.string.lastSeen)+" "+sdf.format(itsDate));
					}
					else
						getSupportActionBar().setSubtitle(getString(R.string.lastSeen)+" "+nowDateString);
				}
				else
					getSupportActionBar().setSubtitle(null);
			}
		}
	}

	/**
	 * Acts only while the hint still reads as the unavailable text. Input, bubble, microphone and
	 * emoji controls are re-enabled when the contact has a non-empty value at index 6 or is a
	 * group.
	 */
	void updateContactUnavailableEditText() {
		EditText editText = (EditText) findViewById(R.id.edit_text);
		String hint = (String)editText.getHint();
		
		if ( hint.equals(getString(R.string.contactUnavailable))) {
			String status = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 6);
			new XMPPTransfer(true);
			XMPPTransfer.GroupMember[] currentlyInChat = XMPPTransfer.getChatGroupUsers(mChatWith);
			ImageView currentBubble = (ImageView) findViewById(R.id.bubbleOptions);
			ImageView micro = (ImageView) findViewById(R.id.micro);
			ImageView smileys = (ImageView) findViewById(R.id.insertEmo);
			boolean isChat = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
			if ( (status != null && status.length() != 0) || 
					isChat
					||
					(isChat && currentlyInChat.length == 0)) {
				// release
				editText.setEnabled(true);
				editText.setHint(getString(R.string.newTextHint));
				editText.setBackgroundColor(Color.TRANSPARENT);
				currentBubble.setEnabled(true);
				micro.setEnabled(true);
				smileys.setEnabled(true);
			}
		}
	}
	
	/**
	 * The list is looked up and its click listener attached only once; later calls return the
	 * cached view. Clicks are forwarded to onListItemClick.
	 */
	protected ListView getListView() {

        if (mListView == null) {

        	mListView = (ListView) findViewById(R.id.list);
        	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ChatViewActivity.this.onListItemClick((ListView) parent, view, position, id);
					}
				}
        	);
	    }

        return mListView;

    }
	
    /**
     * Returns whatever adapter is set on the list, or null before one is set.
     */
    protected ListAdapter getListAdapter()
    {
        return getListView().getAdapter();
    }

/*
 * Builds the chat screen for one contact or group and wires the input tools around it. onCreate
 * first works out who the chat is with, either from a contact URI in the intent data or from the
 * EXTRA_CHAT_WITH extra, then finds a display name through several fallbacks. It then marks an
 * opened note as seen, adds FLAG_SECURE when the chat holds auto-deleting notes, and enables the
 * input only if the peer can be reached. Listeners set up here handle text changes, long presses
 * on notes, taps on the action bar title and long presses on the microphone, which lead to
 * startRecording.
 */

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.allowAskingForStoragePermission = true;

		stayAtCurrentPos = false;

		App.setChatViewActivityStarted(true);


		if (App.mUseDirectCommunication) {
			App.XMPPGlobals.restartPhonenumberVerificationViaSMS(this);

			// Because && binds tighter than ||, this is (stored phone number not empty and XMPP
			// not connected) or the sent-phone-numbers timestamp is old; either case re-reads the
			// number and restarts contact sync and XMPP.
			if (!XMPPPhonenumber.ReadPhonenumber().isEmpty() && !App.XMPPGlobals.xmppIsConnected() || XMPPTransfer.phonenumbersSentTimestampIsOld()) {
				XMPPPhonenumber.ReadPhonenumberOrAskUser(true, false);
				XMPPTransfer.writeMsgStatToLogFile("ChatViewActivity.onCreate SyncContactsAndStartXmpp\n");

				XMPPTransfer.SyncContactsAndStartXmpp(false, false);
			}
		}

		String contactName = "";


		// The contact URI is used only when no EXTRA_CHAT_WITH is present, so an explicit extra
		// always wins.
		if ((getIntent().getData() != null) && (getIntent().getStringExtra("EXTRA_CHAT_WITH") == null)) {
			Uri contactData = getIntent().getData();

			Cursor c = getContentResolver().query(contactData, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						// Reads the DATA2 column of the first row as the phone number and
						// normalizes it so the lookups below match the stored form.
						String inPhoneNumber = c.getString(c.getColumnIndex("DATA2"));

						inPhoneNumber = XMPPTransfer.NormalizePhonenumber(inPhoneNumber);


						// Lookup 2 gives the shown name and falls back to the normalized number
						// itself; lookup 1 gives mChatWith. An exception leaves both at whatever
						// was resolved so far, mChatWith possibly null.
						contactName = XMPPTransfer.getStringFromContactDBbyPhonenumber(inPhoneNumber, 2);
						if (contactName == null || contactName.length() == 0) {
							contactName = inPhoneNumber;
						}


						mChatWith = XMPPTransfer.getStringFromContactDBbyPhonenumber(inPhoneNumber, 1);
					} catch (Exception e) {
						// ignore, the contact name stays as far as it was resolved
					}
				}
				c.close();
			}
		} else {
			mChatWith = getIntent().getStringExtra("EXTRA_CHAT_WITH");

			contactName = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 2);

			if (contactName == null || contactName.equals("")) {
				// The value read with index 19 is treated as the group marker here and again
				// further down.
				boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
				if (isGroup) {
					contactName = getString(R.string.livingGroup) + "X";
				} else {
					// For a non-group peer with no stored name, walks this chat's notes from the
					// newest sentTime backwards until one carries a sender name. Example: notes at
					// 10 with name A and at 20 with none start at 20, step back to 10 and give A.
					// If none has a name, the loop ends once the cursor passes the first row.
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					// Double quotes in the id are doubled so they stay inside the LIKE literal;
					// the trailing % matches any msgGroup starting with the id.
					Cursor cursor = dataAdapter.fetchAllBotherMeNotes("msgGroup LIKE \"" + String.valueOf(mChatWith).replace("\"", "\"\"") + "%\"", "sentTime");
					if (cursor != null) {
						if (cursor.moveToLast()) {
							while (!cursor.isBeforeFirst()) {
								DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
								if (info != null && info.getMsgSenderName() != null && !info.getMsgSenderName().equals("")) {
									contactName = info.getMsgSenderName();
									break;
								} else {
									cursor.moveToPrevious();
								}
							}
						}
						cursor.close();
					}
					dataAdapter.close();
				}
			}
		}
		// Last fallback when every earlier source gave no name.
		if (contactName == null || contactName.equals("")) {
			contactName = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3);
		}

		if (Build.VERSION.SDK_INT >= 26) {
			Intent i = new Intent("com.misatix.android.billionairapp.ACTION_STOP_FOREGROUND", null, App.getContext(), NotificationServiceNew.class);
			App.getContext().startService(i);
		}

		// find selected note and mark it as seen
		int bmNoteId = getIntent().getIntExtra("EXTRA_ID", 0);
		// EXTRA_ID defaults to 0, so without it nothing is marked. A note in send state 6 is set
		// to 0 and acknowledged once to its sender; later opens find state 0 and send nothing
		// again.
		if (bmNoteId > 0) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo bmNoteInfo = dataAdapter.fetchBotherMeNote(bmNoteId);
			if (bmNoteInfo != null && bmNoteInfo.getSendState() == 6) {
				bmNoteInfo.setSendState(0);
				dataAdapter.updateBotherMeNote(bmNoteInfo);

				XMPPTransfer xmppTransfer = new XMPPTransfer(true);
				XMPPTransfer.writeToLogFile("ChatViewActivity: onClick(): send \"seen\" acknowledgment, getIdent()=" + bmNoteInfo.getIdent() + "\n");
				xmppTransfer.SendAdminXMPPMsg(bmNoteInfo.getMsgSenderJid(), "The note has been seen by the receiver.", bmNoteInfo.getIdent(), false);
			}
			dataAdapter.close();
		}

		// activate secure flag
		isUsingSecureFlag = false;
		// Any received note in this chat with a nonzero autoDeleteTime secures the whole window,
		// which blocks screenshots; this runs before setContentView.
		if (Build.VERSION.SDK_INT >= 11) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			Cursor cursor = dataAdapter.fetchAllBotherMeNotesWhere("msgGroup LIKE \"" + String.valueOf(mChatWith).replace("\"", "\"\"") + "%\"" + " AND autoDeleteTime !=0 AND receiveTime !=0 ");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isUsingSecureFlag = true;
					this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
				cursor.close();
			}
			dataAdapter.close();
		}

		setContentView(R.layout.chat_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		updateTitle(contactName);

		PreferenceManager.getDefaultSharedPreferences(this);

		// Restores the draft id saved under NoteId; only positive ids are applied.
		if (savedInstanceState != null) {
			long id = savedInstanceState.getLong("NoteId");
			if (id > 0) {
				updateCurrentNote(id);
			}
		}

		boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
		String currentXmppid = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 6);
		EditText edit_text = (EditText) findViewById(R.id.edit_text);
		XMPPTransfer xmppTransfer = new XMPPTransfer(true);
		XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(mChatWith);
		ImageView bubbleBtn = (ImageView) findViewById(R.id.bubbleOptions);
		ImageView microBtn = (ImageView) findViewById(R.id.micro);
		ImageView emoBtn = (ImageView) findViewById(R.id.insertEmo);

		// With && before ||, input is disabled when a single peer has no XMPP id (lookup 6) or a
		// group has no members.
		if ((currentXmppid == null || currentXmppid.length() == 0) && !isGroup || isGroup && groupMembers.length == 0) {
			edit_text.setText("");
			edit_text.setEnabled(false);
			String oldHint = (String) edit_text.getHint();
			edit_text.setHint(getString(R.string.contactUnavailable));
			edit_text.setBackgroundColor(Color.argb(50, 255, 0, 0));
			// disable tools for interacting with an unreachable peer
			bubbleBtn.setEnabled(false);
			microBtn.setEnabled(false);
			emoBtn.setEnabled(false);
			// The hint is read before it is replaced, so a contact sync starts only when the field
			// was not already showing the unavailable text.
			if (!oldHint.equals(getString(R.string.contactUnavailable))) {
				// resync the contacts to look for the peer's XMPP identity
				XMPPTransfer.SyncContacts(true, true);
			}
		} else {
			edit_text.setEnabled(true);
			edit_text.setHint(getString(R.string.newTextHint));
			edit_text.setBackgroundColor(Color.alpha(0));
			// enable all tools for interacting with the peer
			bubbleBtn.setEnabled(true);
			microBtn.setEnabled(true);
			emoBtn.setEnabled(true);
		}

		// Final copy so the anonymous watcher can capture it; it keeps the value from onCreate,
		// while group state is re-read on every change.
		final String currentXMPPid = currentXmppid;

		edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Uses the trimmed length, so text made only of spaces counts as empty and keeps
				// the microphone and emoji buttons visible.
				int l = s.toString().trim().length();
				findViewById(R.id.micro).setVisibility(l > 0 ? View.GONE : View.VISIBLE);
				findViewById(R.id.insertEmo).setVisibility(l > 0 ? View.GONE : View.VISIBLE);

				ImageView sendBtn = (ImageView) findViewById(R.id.sendNote);
				boolean currentIsGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
				XMPPTransfer.GroupMember[] currentGroupMembers = XMPPTransfer.getChatGroupUsers(mChatWith);
				if (currentXMPPid != null && currentXMPPid.length() > 0 || (currentIsGroup && currentGroupMembers.length > 0)) {
					// Send is shown when the draft carries a sheet, photo, audio, video, event or
					// attachment, or the trimmed text is not empty. Example: text of two spaces
					// with mInfo null hides it.
					sendBtn.setVisibility(mInfo != null && (mInfo.getSheetType() >= 0 || mInfo.hasPhoto() || mInfo.hasAudio() || mInfo.hasVideo() || mInfo.hasEvent() || mInfo.hasAttachment()) || s.toString().trim().length() > 0 ? View.VISIBLE : View.GONE);
				} else {
					sendBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		// A long press on send is wired only for groups.
		if (isGroup) {
			ImageView sendBtn = (ImageView) findViewById(R.id.sendNote);

			sendBtn.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					onLongPressSendButton();
					return true;
				}

			});
		}

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final DataAdapter.BotherMeNoteInfo info = (DataAdapter.BotherMeNoteInfo) parent.getItemAtPosition(position);
				// Items with id 0 open no menu but still consume the long press, since true is
				// returned.
				if (info != null && info.getId() != 0) {
					// Note that we pass the current Activity as the Context
					IconContextMenu cm = new IconContextMenu(ChatViewActivity.this);

					// File transfers cannot be forwarded; copy and speak below are offered only
					// for plain text notes.
					boolean showForward = !info.isFileTransfer();

					// Build the menu items for this note
					cm.addItem(R.string.reply, R.drawable.reply, 2384999, false);
					if (showForward) {
						cm.addItem(R.string.forward, R.drawable.forward, 2385000, false);
					}
					cm.addItem(R.string.delete, R.drawable.delete, 2385001, false);
					if (info.getText().length() > 0 && !info.isPayment() && !info.hasEvent() && !info.isFileTransfer() && !info.isFileOffer() && !info.isFileOrder()) {
						cm.addItem(R.string.copyText, R.drawable.copy, 2385002, false);
						cm.addItem(R.string.textToSpeech, R.drawable.text2speech, 2385004, false);
					}
					cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
						@Override
						public void onClick(int menuId) {
							switch (menuId) {
								// Sender name fallback: lookup 2, then lookup 3, then, if the note
								// came from our own XMPP id, our own name and then the cached
								// XmppPhoneNr preference; for others it may stay empty.
								case 2384999: {
									mReplySender = XMPPTransfer.getStringFromContactDBbyUserid(info.getMsgFrom(), 2);
									if (mReplySender == null || mReplySender.length() == 0) {
										mReplySender = XMPPTransfer.getStringFromContactDBbyUserid(info.getMsgFrom(), 3);
										if (mReplySender == null || mReplySender.length() == 0) {
											String xmppId = App.XMPPGlobals.getMyXmppUserid();
											if (xmppId.equals(info.getMsgFrom())) {
												mReplySender = XMPPTransfer.getMyName(false, null, mChatWith);
												if (mReplySender == null || mReplySender.length() == 0) {
													mReplySender =
															XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
												}
											}
										}
									}
									mReplyText = App.textFromNote(info);
									// Keeps only the text after the last <rs/> marker, 5 being its
									// length. Example: q<rs/>a<rs/>b becomes b.
									if (mReplyText.contains("<rs/>")) {
										mReplyText = mReplyText.substring(mReplyText.lastIndexOf("<rs/>") + 5);
									}
									mReplyRef = info;
									// ensureExistingNote has to run first so that mInfo exists
									// before its id is read.
									ensureExistingNote(findViewById(R.id.edit_text));
									updateCurrentNote(mInfo.getId());
									((EditText) findViewById(R.id.edit_text)).requestFocus();
									final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
									break;
								}
								case 2385000: { // forward
									origInfo = info;
									pickContact(2214, true);
									break;
								}
								case 2385001: { // delete
									DataAdapter.DeleteNote(info.getId());
									// The list is refilled so the deleted note disappears at once.
									fillData(true);
									break;
								}
								case 2385002: { // copy text
									ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText(null, info.getText());
									clipboard.setPrimaryClip(clip);
									Toast.makeText(ChatViewActivity.this, getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
									break;
								}
								case 2385004: { // text to speech
									if (tts == null) {
										// The engine starts asynchronously, so the first request
										// speaks inside onInit; later requests speak at once, and
										// QUEUE_FLUSH cuts off anything still playing.
										tts = new TextToSpeech(ChatViewActivity.this, new TextToSpeech.OnInitListener() {
											@Override
											public void onInit(int status) {
												if (status == TextToSpeech.SUCCESS) {
													tts.setLanguage(Locale.getDefault());
													tts.setPitch 				(0.8f);
													tts.speak(info.getText(), TextToSpeech.QUEUE_FLUSH, null);
												} else {
													tts = null;
												}
											}
										});
									} else {
										tts.speak(info.getText(), TextToSpeech.QUEUE_FLUSH, null);
									}
									break;
								}
							}
						}
					});
					Dialog d = cm.createMenu("", 0);
					d.show();
					// The style fix is applied after show, once the dialog exists on screen.
					App.fixDlgStyle(d);
				}
				return true;
			}

		});

		try {
			View v = (View) getWindow().getDecorView();
			// The title view is looked up by resource name at runtime, falling back to the whole
			// action bar; any failure is swallowed and the title just stays inert.
			View ActionBarTitle = v.findViewById(this.getResources().getIdentifier("action_bar_title", "id",this.getPackageName()));
			if (ActionBarTitle == null)
				ActionBarTitle = v.findViewById(this.getResources().getIdentifier("action_bar", "id",this.getPackageName()));
			if (ActionBarTitle != null)
				ActionBarTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// During an active video chat, tapping the title rejoins App.mLastRoomName
						// as initiator, with video and Camera2 both following App.mWithVideo.
						if (App.mVideoChatIsActive == true) {
							Uri uri = Uri.parse("https://calls.example:8081");
							Intent intent = new Intent(ChatViewActivity.this, CallActivity.class);
							intent.setData(uri);
							intent.putExtra("ROOMID", App.mLastRoomName);
							intent.putExtra("IS_INITIATOR", true);
							intent.putExtra("SENDERID", mChatWith);
							intent.putExtra("LOOPBACK", false);
							intent.putExtra("VIDEO_CALL", App.mWithVideo);
							intent.putExtra("CAMERA2", App.mWithVideo);
							intent.putExtra("VIDEOCODEC", "VP8");
							intent.putExtra("HWCODEC", true);
							intent.putExtra("CAPTURETOTEXTURE", true);
							intent.putExtra("AUDIOCODEC", "OPUS");

							ChatViewActivity.this.startActivity(intent);
						} else {
							boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
							if (isGroup) {
								Intent preferenceIntent = new Intent(ChatViewActivity.this, GroupPreferencesActivity.class);
								preferenceIntent.putExtra("groupId", mChatWith);
								ChatViewActivity.this.startActivityForResult(preferenceIntent, 2212);
							} else {
								XMPPTransfer.XMPPContact result = XMPPTransfer.getXMPPContactFromDB(mChatWith, 1);
								long rawContactId = 0;
								if (result != null) {
									rawContactId = result.rawContactID;
								}
								Uri defaultContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
								// No DB entry leaves rawContactId at 0, which opens insert-or-edit
								// prefilled with the number (lookup 3) and name (lookup 2);
								// otherwise the existing raw contact is edited.
								if (rawContactId == 0) {
									Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

									intent.putExtra(ContactsContract.Intents.Insert.PHONE, XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3));
									intent.putExtra(ContactsContract.Intents.Insert.NAME, XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 2));

									intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
									ChatViewActivity.this.startActivityForResult(intent, 63926);
								} else {
									Intent intent = new Intent(Intent.ACTION_EDIT);
									intent.setDataAndType(defaultContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
									if (Build.VERSION.SDK_INT >= 15) {
										// On API 15 and later the editor is asked to close after
										// saving, returning here.
										intent.putExtra("finishActivityOnSaveCompleted", true);
									}
									ChatViewActivity.this.startActivityForResult(intent, 48234);
								}
							}
						}
					}
				});
		} catch (Exception e) {
			// the action bar title is optional, ignore failures
		}

		mFileName = App.getContext().getFilesDir().getPath() + File.separator + "audionote.3gp";

		// Only a long press starts recording; stopping it is not handled in this listener.
		microBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				startRecording();
				return true;
			}

		});
	}

	@SuppressLint("InlinedApi")
	private void startRecording() {
		// Each missing permission triggers a request and a return, so after granting the user must
		// long-press again; nothing resumes the recording by itself. Both requests use the same
		// request code.
		if (Build.VERSION.SDK_INT>=23){
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
						91246235);
				return;
			}
		}
		if (Build.VERSION.SDK_INT>=23){
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						91246235);
				return;
			}
		}
		if (!mWeAreRecording) {
			// Configured only once. Per MediaRecorder's state rules the source precedes the output
			// format, and the encoder and output file are set after it and before prepare: 16 kHz
			// mono MPEG-4, AAC from API 10.
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioSamplingRate(16000);
				mRecorder.setAudioChannels(1);
				mRecorder.setOutputFile(mFileName);
				if (Build.VERSION.SDK_INT>=10)
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				else
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			}
			// On failure only a log line is written; mWeAreRecording stays false and the screen is
			// left unchanged.
			try {
				mRecorder.prepare();
				mRecorder.start();
				ImageView img = (ImageView) findViewById(R.id.micro);
				// On success, the flag is set, the icon switches to an animation, and the text
				// field, keyboard and emoji button are hidden while recording.
				mWeAreRecording = true;
				img.setImageResource(R.drawable.micro_wave);
				((AnimationDrawable) img.getDrawable()).start();
				Toast.makeText(ChatViewActivity.this, getString(R.string.recording), Toast.LENGTH_SHORT).show();
				EditText edit_text = (EditText) findViewById(R.id.edit_text);
				edit_text.setVisibility(View.GONE);
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);
				findViewById(R.id.insertEmo).setVisibility(View.GONE);
			} catch (Exception e) {
				Log.e("ChatViewActivity", "startRecording() failed");
			}
		}
	}

/*
 * Shows one chat's notes in a list, turns a finished audio recording into a stored note, and plays
 * note audio. fillData reads notes through DataAdapter in three passes and builds an oldest-first
 * list, with null entries as separators. It also picks up an unsent draft as the current note.
 * stopRecording keeps any typed text in its own note, creates a new audio note, and copies the
 * recorded file into it. Playback runs on the shared myHandler: a 500 ms progress loop and the
 * stopRunning timer, while the mWeArePlaying flag lets stopPlaying act once per playback.
 */

	/**
	 * With sendNote true the new audio note is sent at once; otherwise it is loaded as the current
	 * note. mRecorder must be non-null, because release is called on it unconditionally.
	 */
	private void stopRecording( boolean sendNote ) {
		final ImageView micro = findViewById(R.id.micro);
		// The button stays disabled after this method; the delayed runnable below only restores
		// its image.
		micro.setImageResource(R.drawable.micro_off);
		micro.setEnabled(false);

		try {
			// stop recording
			mRecorder.stop();
		} catch( Exception e ) {
			new StringBuilder().append("stopRecording(): ").append(e);
		}
		mRecorder.release();
		mRecorder = null;

		EditText note = findViewById(R.id.edit_text);

		// make sure first that already typed text is added to a Note:
		if( note.getText().length() > 0 ) {
			// Typed text goes into a note before mInfo is replaced, so it is not lost when the
			// audio note takes its place.
			ensureExistingNote(note);
		}

		mSupplantedInfo = mInfo;

		if( mChatWith != null ) {

			DataAdapter dbHelper = new DataAdapter();
			int autoDeleteDays = 7;
			Calendar cal = Calendar.getInstance();
			// add carries into the larger fields (the year)
			cal.add(Calendar.DAY_OF_YEAR, autoDeleteDays);
			// The server offset is in seconds, hence the multiplication by 1000; an offset of 3
			// adds 3000 ms to both times.
			long autoDeleteTime = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
			long nowTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
			mInfo = new DataAdapter.BotherMeNoteInfo(4,
								nowTime,
								autoDeleteTime,
								-1);
			mInfo.setMsgTo(mChatWith);
			mInfo.setMsgGroup(mChatWith);
			mInfo.setBugMeMode(2);

			// An audio note that replaces an existing note takes over that note's auto-delete and
			// sent times instead of the fresh ones.
			if( mSupplantedInfo != null ) {
				mInfo.setAutoDeleteTime(mSupplantedInfo.getAutoDeleteTime());
				mInfo.setSentTime(mSupplantedInfo.getSentTime());
			}

			dbHelper.open(false);
			// createBotherMeNote must run before the copy, since the audio file name is built from
			// mInfo.getId().
			dbHelper.createBotherMeNote(mInfo);

			/* Copy the recorded audio into the note's audio file: */
			try {
				InputStream in=new FileInputStream(mFileName);
				OutputStream out=dbHelper.openFileOutput(DataAdapter.getAudioFileName(mInfo.getId()));

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies the recording from mFileName in 1 KB chunks until read returns -1 at end
				// of file.
				while( (len = in.read(buf)) > 0 ) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
			catch(Exception e) {
				new StringBuilder().append("stopRecording(): ").append(e);
			}

			dbHelper.close();

			SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences( this );
			int noteCreationCount = sharedPreferences.getInt("noteCreationCount", 0);
			// Counts every audio note created, across sessions, in the default shared preferences.
			sharedPreferences.edit().putInt("noteCreationCount",noteCreationCount+1).apply();

			if( sendNote ) {
				onSendNote(findViewById(R.id.edit_text));
			} else {
				updateCurrentNote(mInfo.getId());
			}
		}

		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				micro.setImageResource(R.drawable.micro);
			}
		}, 300);

		mWeAreRecording = false;
	}

	/**
	 * The seek bar's maximum and the start of playback are set only in the prepared callback; if
	 * any step throws, stopPlaying resets the button and seek bar.
	 */
	private void startPlaying(String filename) {
		mPlayButton.setImageResource(R.drawable.pause);
		mWeArePlaying = true;
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = new MediaPlayer();
		if( mSeekBar != null ) {
			mSeekBar.setProgress(0);
			mSeekBar.setEnabled(true);
		}
		try {
			String str = filename;
			FileInputStream fis = new FileInputStream(new File(str));
			try {
				FileDescriptor fd = fis.getFD();
				mPlayer.setDataSource(fd);
			} finally {
				fis.close();
			}

			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopPlaying();
				}
			});
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					if( mSeekBar != null ) {
						// Seek bar units are milliseconds, matching getCurrentPosition, so a 4200
						// ms clip gives max 4200.
						mSeekBar.setMax(mPlayer.getDuration());
					}
					mPlayer.start();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if( mPlayer != null ) {
								int position = mPlayer.getCurrentPosition();
								if (mPlayer.isPlaying()) {
									if( mSeekBar != null ) {
										mSeekBar.setProgress(position);
									}
									if( mPlayText != null ) {
										mPlayText.setText(String.format("%.1f/%.1fs                  ", (position * .001), (mPlayer.getDuration() * .001)));
									}
									// Reposts itself every 500 ms only while playing, so the loop
									// ends by itself after a pause or stop.
									myHandler.postDelayed(this, 500);
								}
							}
						}
					});

					// Second stop path besides the completion listener; the mWeArePlaying guard
					// keeps the later of the two from acting again.
					myHandler.postDelayed(stopRunning, mPlayer.getDuration()+200);
				}
			});
			mPlayer.prepare();
		} catch( Exception e ) {
			Log.e("ChatViewActivity", "startPlaying() failed");
			stopPlaying();
		}
	}

	void pausePlaying() {
		if( mPlayer != null ) {
			mPlayer.pause();
		}
		if( mPlayButton != null ) {
			mPlayButton.setImageResource(R.drawable.play);
		}
		// Removing the timer keeps a paused clip from being stopped when the original duration
		// runs out.
		myHandler.removeCallbacks(stopRunning);
	}

	void resumePlaying() {
		if( mPlayButton != null ) {
			mPlayButton.setImageResource(R.drawable.pause);
		}
		// mPlayer must still be non-null here; stopPlaying stops the player but does not clear
		// this field.
		mPlayer.start();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mPlayer != null && mPlayer.isPlaying() ) {
					int position = mPlayer.getCurrentPosition();
					if( mSeekBar != null ) {
						mSeekBar.setProgress(position);
					}
					if( mPlayText != null ) {
						mPlayText.setText(String.format("%.1f/%.1fs                  ", (position * .001), (mPlayer.getDuration() * .001)));
					}
					myHandler.postDelayed(this, 500);
				}
			}
		});

		// Scheduled again from the resume moment for the whole duration plus 200 ms.
		myHandler.postDelayed(stopRunning, mPlayer.getDuration()+200);
	}

	void stopPlaying() {
		if( mWeArePlaying ) {
			myHandler.removeCallbacks(stopRunning);
			if( mPlayer != null ) {
				mPlayer.stop();
			}
			if( mPlayButton != null ) {
				mPlayButton.setImageResource(R.drawable.play);
				// Clearing the button reference means later pause or resume calls leave its image
				// unchanged until a new button is assigned.
				mPlayButton = null;
			}
			if( mSeekBar != null ) {
				mSeekBar.setProgress(0);
				mSeekBar.setEnabled(false);
			}
			if( mPlayText != null ) {
				mPlayText.setText("                                ");
			}
		}
		mWeArePlaying = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// !!! mInfo may NOT have been initialized yet !!!
		EditText view = findViewById(R.id.edit_text);
		// When only text exists, the id read below depends on ensureExistingNote having set mInfo.
		if( mInfo != null || view.getText().length()>0 ) {
			ensureExistingNote(findViewById(R.id.edit_text));
			outState.putLong("NoteId", mInfo.getId());
		}
	}

	/**
	 * Walking each cursor from its last row back and inserting at index 0 leaves the list oldest
	 * first. The sendState 6 notes end up below every other note, behind a null separator.
	 */
	private void fillData(boolean bScrollToBottom) {
		mUnseenNoteSeparatorPos = -1;

		thereIsMoreToLoad = false;

		DataAdapter dbHelper = new DataAdapter();
		dbHelper.open(true);

		ArrayAdapter<DataAdapter.BotherMeNoteInfo> adapter = new ChatAdapter( this, R.layout.chat_row );

		int noteCount = 0;
		int totalNoteCount = 0;
		long lastDate = 0;

		// Step 1: Load notes with send state 6 - newest first:
		Cursor notesCursor = dbHelper.fetchAllBotherMeNotes(
				"sendState = 6"
				,"CASE WHEN receiveTime=0 THEN sentTime ELSE receiveTime END");
		if( notesCursor.moveToLast() ) {
			while( !notesCursor.isBeforeFirst() ) {
				DataAdapter.BotherMeNoteInfo nextInfo = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);

				// A received note that is not in send state 1 to 4 counts as unseen:
				boolean fNextInfo_IsUnseen = (nextInfo.getReceiveTime() > 0)
							&& (nextInfo.getSendState() != 4)
							&& (nextInfo.getSendState() != 1)
							&& (nextInfo.getSendState() != 2)
							&& (nextInfo.getSendState() != 3);

				if( mChatWith != null ) {
					// Only notes whose group starts with mChatWith count, and they need a sent
					// time or must be unseen, so drafts without a sent time are left out here.
					if( nextInfo.getMsgGroup() != null
						&& nextInfo.getMsgGroup().startsWith(mChatWith)
						&& (nextInfo.getSentTime() > 0 || fNextInfo_IsUnseen) ) {
						Calendar noteCal = Calendar.getInstance();
						noteCal.setTimeInMillis(nextInfo.getSentTime());
						noteCal.set(Calendar.HOUR_OF_DAY, 0);
						noteCal.set(Calendar.MINUTE, 0);
						noteCal.set(Calendar.SECOND, 0);
						noteCal.set(Calendar.MILLISECOND, 0);

						adapter.insert(nextInfo, 0);
						noteCount++;
						totalNoteCount++;

						if( totalNoteCount >= maxNotesToShow ) {
							break;
						}
					}
				}

				notesCursor.moveToPrevious();

			}
			// Separator placed above the sendState 6 block; mUnseenNoteSeparatorPos later points
			// at it.
			if( noteCount > 0 ) {
				adapter.insert(null, 0);
			}

			// A break on reaching maxNotesToShow leaves the cursor on a row, which marks that
			// older notes remain.
			if( !notesCursor.isBeforeFirst() ) { // isBeforeFirst() - check if we have processed the first note!
				thereIsMoreToLoad = true;
			}
		}
		notesCursor.close();

		// Step 2: Load the normal ones here:
		notesCursor = dbHelper.fetchAllBotherMeNotes(
				"sendState != 6"
				,"CASE WHEN receiveTime=0 THEN sentTime ELSE receiveTime END");
		if( notesCursor.moveToLast() ) {
			int normalNoteCount = 0;
			while( !notesCursor.isBeforeFirst() ) {
				DataAdapter.BotherMeNoteInfo nextInfo = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);

				// A received note that is not in send state 1 to 4 counts as unseen:
				boolean fNextInfo_IsUnseen = (nextInfo.getReceiveTime() > 0)
						&& (nextInfo.getSendState() != 4)
						&& (nextInfo.getSendState() != 1)
						&& (nextInfo.getSendState() != 2)
						&& (nextInfo.getSendState() != 3);

				if( mChatWith != null ) {
					if( nextInfo.getMsgGroup() != null
							&& nextInfo.getMsgGroup().startsWith(mChatWith)
							&& (nextInfo.getSentTime() > 0 || fNextInfo_IsUnseen) ) {
						Calendar noteCal = Calendar.getInstance();
						noteCal.setTimeInMillis(nextInfo.getSentTime());
						noteCal.set(Calendar.HOUR_OF_DAY, 0);
						noteCal.set(Calendar.MINUTE, 0);
						noteCal.set(Calendar.SECOND, 0);
						noteCal.set(Calendar.MILLISECOND, 0);

						// Notes arrive newest first, so a null inserted here lands between two
						// days. A note from Tuesday followed by one from Monday gets a separator
						// between them.
						if( lastDate != 0 ) {
							if( lastDate != noteCal.getTimeInMillis() ) {
								// Date has changed - add separator:
								adapter.insert(null, 0);
							}
						}

						adapter.insert(nextInfo, 0);
						normalNoteCount++;
						totalNoteCount++;

						if( totalNoteCount >= maxNotesToShow ) {
							break;
						}

						// Updated after the cap check, so the note that hits the cap never becomes
						// the comparison day.
						lastDate = noteCal.getTimeInMillis();
					}
				}

				notesCursor.moveToPrevious();

			}
			if( normalNoteCount > 0 ) {
				adapter.insert(null, 0);
			}
			if( !notesCursor.isBeforeFirst() ) { // isBeforeFirst() - check if we have processed the first note!
				thereIsMoreToLoad = true;
			}
			notesCursor.close();

			// Step 3: Load the newly created note that is neither sent nor received yet:
			notesCursor = dbHelper.fetchAllBotherMeNotes(
					"receiveTime=0 AND sentTime =0 "
					,null);
			if( notesCursor.moveToLast() ) {
				while( !notesCursor.isBeforeFirst() ) {
					DataAdapter.BotherMeNoteInfo nextInfo = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);

					boolean fNextInfo_IsUnseen = (nextInfo.getReceiveTime() > 0)
							&& (nextInfo.getSendState() != 4)
							&& (nextInfo.getSendState() != 1)
							&& (nextInfo.getSendState() != 2);

					// Only runs while there is no current note; the first matching draft (send
					// state 0, no times, not a video chat, file transfer or cloud share) becomes
					// mInfo, and the search stops.
					if( mInfo == null && mChatWith != null ) {
						if( nextInfo.getMsgGroup() != null
								&& nextInfo.getMsgGroup().startsWith(mChatWith)
								&& (nextInfo.getSendState() == 0)
								&& (nextInfo.getReceiveTime() <= 0) && (nextInfo.getSentTime() <= 0)
								&& (!nextInfo.isVideoChat() && !nextInfo.isFileTransfer() && !nextInfo.isShareCloud())) {
							mInfo = nextInfo;
							// load the current note into the edit view and go to it:
							updateCurrentNote( mInfo.getId() );
							break;
						}
					}

					notesCursor.moveToPrevious();

				}
			}
		}

		if( !thereIsMoreToLoad && mMoreView != null ) {
			// don't show the "click on more" view if there is nothing more to be loaded:
			mMoreView.setVisibility(View.GONE);
		}

		if( noteCount > 0 ) {
			// Example: 10 entries with 3 sendState 6 notes gives 10 - 3 - 1 = 6, the separator
			// just above those notes at indexes 7 to 9.
			mUnseenNoteSeparatorPos = adapter.getCount()-noteCount-1;
		}

		// Remember the top visible part of the listview
		int index = getListView().getFirstVisiblePosition();
		int top = 0;
		View v = getListView().getChildAt(0);
		if( v != null ) {
			top = v.getTop();
		}

		// Adjust the position to the changed number of notes:
		v = getListView().getChildAt(1);
		if( v != null && mMoreView != null && totalNoteCount != lastNoteCount ) {
			// The offset is relative to the first child - compensate if the second one is taller:
			View v0 = getListView().getChildAt(0);
			if( v0 != null ) {
				if( v.getHeight() > v0.getHeight() ) {
					top -= (v.getHeight()-v0.getHeight());
				}

				// Keeps the same rows in view after more notes are loaded: going from 40 to 80
				// notes moves the index down by 40.
				index += totalNoteCount-lastNoteCount;
			}
		}

		// Setting the adapter resets the list position:
		mListView.setAdapter(adapter);

		if( bScrollToBottom ) {
			getListView().setSelection(adapter.getCount()-1);
		} else {
			// Without this the new adapter would leave the list at the top.
			getListView().setSelectionFromTop(index, top); // restore position!
		}
		lastNoteCount = totalNoteCount;

		notesCursor.close();

		dbHelper.close();
	}


	public void onAttend(View view) {

		ListView av = getListView();
		int pos;
		pos = av.getPositionForView((View)view.getParent().getParent().getParent().getParent().getParent());
		DataAdapter.BotherMeNoteInfo bn = (DataAdapter.BotherMeNoteInfo)av.getItemAtPosition(pos);

		if (bn.hasEvent()) {
			ICalendarEvent e = ICalendarEvent.initFromText(bn.getText());
			e.setMyAttendStatus("ACCEPTED", bn.getId());

			// calendar access needs runtime permissions
			if (Build.VERSION.SDK_INT >= 23) {

				if (ChatViewActivity.this.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || ChatViewActivity.this.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
					// remember the event until the permission result arrives
					mEvent = e;
					// Request permission
					ChatViewActivity.this.requestPermissions(new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 91246240);
				}
				else {
					CalendarEventActivity.createCalendarEvent(e, 0);
					fillData(false);
				}
			}
			else {
				CalendarEventActivity.createCalendarEvent(e, 0);
				fillData(false);
			}
		}
		else if (bn.isFileOffer()) {

			if (buttonHandlingRunning) {
				return;
			}

			// needs a wallet
			if (App.wallet.pubKey == null) {

				App.wallet.ensureRegisteredWallet(false);
				return;
			}

			int typeOfPayed;
			long paymentamount = 0;

			int pos2 = bn.getText().indexOf(";pom=");
			if (pos2 >= 0) {
				int pos3 = pos2 + 5;
				pos3 = bn.getText().indexOf(';', pos3);
				paymentamount = Long.parseLong(bn.getText().substring(pos2 + 5, pos3));
			}

			int pos4 = bn.getText().indexOf(";cdo=");
			if (pos4 >= 0) {
				int pos5 = pos4 + 5;
				pos5 = bn.getText().indexOf(';', pos5);
				paymentamount = (long)((Long.parseLong(bn.getText().substring(pos4 + 5, pos5))) * 10000000000.0 / App.btcRate);
			}

			if (paymentamount > App.wallet.getTotal()) {

				Toast.makeText(this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
				return;
			}

			if (App.wallet.pending_type > 0) {
				Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
				return;
			}

			// payments are not supported for this chat
			if (bn.getMsgGroup().length() > 32 || bn.getMsgGroup().equals(App.XMPPGlobals.getMyXmppUserid())) {
				Toast.makeText(this, R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
				return;
			}

			buttonHandlingRunning = true; // prevent double executing

			int pos6 = bn.getText().indexOf("typ=");
			if (pos6 >= 0) {
				int pos7 = pos6 + 4;
				pos7 = bn.getText().indexOf(';', pos7);
				typeOfPayed = Integer.parseInt(bn.getText().substring(pos6 + 4, pos7));
			}
			else {
				typeOfPayed = 0;
			}

			if (typeOfPayed == 0) {

				XMPPTransfer xmpptransfer = new XMPPTransfer(true);
				xmpptransfer.SendAdminXMPPMsg(bn.getMsgSenderJid(), "offer accepted", bn.getIdent(), false);

				if (bn.getText().indexOf(";b=1") > 0) {

					DataAdapter myDataAdapter = new DataAdapter();
					myDataAdapter.open(false);

					long accDateNum = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
					bn.setText(bn.getText().replace(";b=1", String.format(";acc=%d", accDateNum)));

					myDataAdapter.updateBotherMeNote(bn);
					myDataAdapter.close();

					App.updateCurrentActivity();
				}

				buttonHandlingRunning = false;
				return;
			}

			if (App.wallet.pending_type > 0) {
				Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
				buttonHandlingRunning = false;
				return;
			}

			int dpos = bn.getText().indexOf(";d=");
			String description = bn.getText().substring(dpos + 3);

			SodiumAndroid mSodium = new SodiumAndroid();
			byte wallet[] = new byte[32 * 2 + 1];
			mSodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);
			String scriptname = "https://payments.example/coinage/pay.php?wallet=" + new String(wallet, 0, 64);

			// network access runs in a background thread
			final int p = typeOfPayed;
			final long pa = paymentamount;
			final DataAdapter.BotherMeNoteInfo bmni = bn;
			final ChatViewActivity that = this;
			new Thread(new Runnable() {

				public void run() {

					boolean fail = true;
					ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
					bb.order(ByteOrder.BIG_ENDIAN);
					bb.putLong(pa);

					byte ppwc4c[] = App.wallet.dataPlusWallet4Coinage(bb.array());

					try {
						URL url = new URL(scriptname);
						HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
						conn.setAllowUserInteraction(false);
						conn.setInstanceFollowRedirects(true);

						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestMethod("POST");

						OutputStream out = new BufferedOutputStream(conn.getOutputStream());

						out.write(ppwc4c);
						out.flush();
						out.close();

						// Make the request and wait for the receipt
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

							InputStream in = new BufferedInputStream(conn.getInputStream());
							int contentLength = conn.getContentLength();

							byte resultbuffer[] = contentLength < 0 ? App.readAll(in) : new byte[contentLength];
							if (contentLength < 0) contentLength = resultbuffer.length;

							// read all bytes
							int read = 0;
							while (read < contentLength) {

								int tryRead = in.read(resultbuffer, read, contentLength - read);
								if (tryRead < 0) {
									break;
								}
								read += tryRead;
							}

							in.close();

							// split data: 24 bytes nonce, then the box with a 16 byte mac
							if (contentLength > 40) {

								byte noncexmac[] = Arrays.copyOf(resultbuffer, 24);
								byte transferpacket[] = Arrays.copyOfRange(resultbuffer, 24, contentLength);
								byte decryptedinfo[] = new byte[transferpacket.length - 16];
								if (mSodium.crypto_box_open_easy(decryptedinfo, transferpacket, transferpacket.length, noncexmac, App.coinagePubkey, App.wallet.privKey) == 0) {

									// now we have verified that the server is available and is sending valid data
									byte tag[] = Arrays.copyOfRange(decryptedinfo, 0, 16);
									byte value[] = Arrays.copyOfRange(decryptedinfo, 16, 16 + Wallet.COINSIZE);

									long time1970 = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;


									ArrayList<byte[]> apapc4cl = new ArrayList<>();

									for (int launcher = 0; launcher < ((decryptedinfo.length - 16) - Wallet.COINSIZE) / Wallet.COINSIZE; launcher++) {

										apapc4cl.add(Arrays.copyOfRange(decryptedinfo, (launcher + 1) * Wallet.COINSIZE + 16, (launcher + 2) * Wallet.COINSIZE + 16));
									}

									// note expires in 7 days
									Calendar cal = Calendar.getInstance();
									cal.add(Calendar.DAY_OF_YEAR, 7);

									long timeStamp = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
									long expireDate = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;

									DataAdapter myDataAdapter = new DataAdapter();

									DataAdapter.BotherMeNoteInfo bernt = new DataAdapter.BotherMeNoteInfo(65536, timeStamp, expireDate, -1);
									bernt.setText(Base64.encodeToString(Arrays.copyOf(decryptedinfo, Wallet.COINSIZE + 16), Base64.NO_WRAP).trim() + ";b=1;d=" + description);
									bernt.setMsgTo(mChatWith);
									bernt.setMsgGroup(mChatWith);
									bernt.setBugMeMode(2);
									bernt.setSelfieCheck(false);

									bernt.setSendState(4);

									myDataAdapter.open(false);
									myDataAdapter.createBotherMeNote(bernt);
									myDataAdapter.close();

									App.updateCurrentActivity();

									if (App.wallet.transactionStarted(2, tag, null, apapc4cl, null, null, bernt, description)) {

										if (bmni.getText().indexOf(";b=1") > 0) {

											DataAdapter myDataAdapter2 = new DataAdapter();
											myDataAdapter2.open(false);

											bmni.setText(bmni.getText().replace(";b=1", String.format(";acc=%d", time1970)));
											myDataAdapter2.updateBotherMeNote(bmni);
											myDataAdapter2.close();
											App.updateCurrentActivity();
										}

										XMPPTransfer xmpptransfer = new XMPPTransfer(true);
										xmpptransfer.SendGroupNote(bernt, mChatWith, null);

										if (p == 1) {

											that.runOnUiThread(new Runnable() {

												@Override
												public void run() {

													Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(description));
													i.addCategory(Intent.CATEGORY_BROWSABLE);
													i.setComponent(null);
													i.setSelector(null);
													i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

													startActivity(i);
												}
											});
										}

										buttonHandlingRunning = false;
										App.wallet.tryFinishingTransaction();
										fail = false;
									}
									else {
										// transaction could not be started
										myDataAdapter.deleteBotherMeNote(bernt.getId());
									}
								}
							}
						}
					}
					catch (Exception e) {
					}

					if (fail) {
						that.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChatViewActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
							}
						});
						buttonHandlingRunning = false;
					}
				}
			}).start();
			// end thread
		}
		else if (bn.isFileOrder()) {

			int npos = bn.getText().indexOf(";");
			if (npos >= 0) {

				String ident = bn.getText().substring(0, npos);
				String from = bn.getText().substring(npos + 1);

				npos = from.indexOf(";");
				if (npos >= 0) {
					from = from.substring(0, npos);
				}

				// get all files from bn offer note
				DataAdapter myDataAdapter = new DataAdapter();
				myDataAdapter.open(true); // readOnly
				DataAdapter.BotherMeNoteInfo bn2 = myDataAdapter.fetchBotherMeNote("ident = '" + ident.replace("'", "''") + "'");
				myDataAdapter.close();

				String filesToUpload = null;
				int fpos = bn2.getText().indexOf(";f=");
				if (fpos >= 0) {
					filesToUpload = bn2.getText().substring(fpos + 3);
				}

				// mark message as read
				if (bn.getText().indexOf(";b=1") > 0) {
					bn.setText(bn.getText().replace(";b=1", ""));

					myDataAdapter.open(false);
					myDataAdapter.updateBotherMeNote(bn);
					myDataAdapter.close();

					App.updateCurrentActivity();
				}

				if (from.startsWith("accepted")) {

					if (filesToUpload != null) {
						if (from.equals("accepted,finished")) {
							ToastActivity.ShowToast(App.getContext().getString(R.string.filetransferFinished), Toast.LENGTH_SHORT, null);
						}
						else {

							if (App.mRunningTransfers > 0) {

								// another transfer is running
								ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), Toast.LENGTH_SHORT, null);
							}
							else {

								boolean autoUpload = false;
								if (bn2.getText().indexOf(";al=1") >= 0) {

									autoUpload = true;
								}

								TransferJob tj = new TransferJob();

								tj.mID = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime;
								tj.mTransferType = TransferJob.UPLOAD;

								tj.mSelectedProfile = -1;

								// get files to upload
								tj.mUrisToUpload = new ArrayList<>();

								String[] uris = filesToUpload.split(";");
								for (String uriStr : uris) {

									File file = new File(uriStr);
									if (file.isDirectory()) {

										FileTransferActivity.addFilesFromDir(Uri.fromFile(file).getLastPathSegment(), tj, file);
									}
									else {

										Uri u = Uri.fromFile(file);

										tj.mUrisToUpload.add(u);

										long actfilesize = file.length();
										if (actfilesize > 0) {

											if (tj.mSizesToUpload.length() > 0) {

												tj.mSizesToUpload += ";";
											}

											tj.mSizesToUpload += actfilesize;
											tj.mAllSizesToUpload += actfilesize;
										}

										if (tj.mNamesToUpload.length() > 0) {

											tj.mNamesToUpload += ";";
										}

										tj.mNamesToUpload += u.getLastPathSegment();
									}
								}

								// calc file name or nFiles
								String displayFile;
								String[] filelist = filesToUpload.split(";");
								if (filelist.length > 1) {

									String count = String.format("%d", filelist.length);
									displayFile = getString(R.string.nFiles).replace("%COUNT%", count);
								}
								else {

									displayFile = filelist[0].substring(filelist[0].lastIndexOf('/') + 1);
								}

								// add file size to comment
								int p = bn2.getText().indexOf(";s=");
								if (p >= 0) {
									int p2 = bn2.getText().indexOf(';', p + 3);
									displayFile += " (" + ToastActivity.humanReadableByteCount(Long.parseLong(bn2.getText().substring(p + 3, p2))) + ')';
								}

								tj.mReceiverId = bn2.getMsgGroup();
								tj.mReceiverName = "";
								tj.mComment = displayFile;
								tj.mRequestSelfie = false;
								tj.mUseMessenger = true;
								tj.mOpenUri = Uri.parse("");
								tj.mDownloadIdHash = bn2.getIdent();
								// fileorder message needs an update after fileorder procedure
								tj.mNoteIdToUpdate = bn.getId();
								tj.mIsOmegaFiletransfer = true;
								tj.mAutoLoad = autoUpload;

								new FileTransfer(0).StartFiletransferUpload(tj);
							}
						}
					}
				}
			}
		}
		else if (bn.isPayment()) {

			boolean revokable = false;
			if (bn.getReceiveTime() > 0 && bn.getSendState() != 4) {

				if (bn.getSendState() != 1 && bn.getSendState() != 2 && bn.getSendState() != 3) {

					revokable = true;
				}
			}

			// received payments open the wallet, otherwise the payment is revoked
			if (revokable) {

				Intent wa = new Intent(this, OmegaActivity.class);
				startActivity(wa);
			}
			else {

				final DataAdapter.BotherMeNoteInfo bnf = bn;
				new Thread(new Runnable() {

					public void run() {

						int pos = bnf.getText().indexOf("=;");
						byte[] cmdbuf = Arrays.copyOf(Base64.decode(bnf.getText().substring(0, pos + 1), Base64.DEFAULT), 16);

						// this revokes the coin next after the last known
						byte cmdbuf2[] = App.wallet.dataPlusNextWallet4Coinage(cmdbuf);

						SodiumAndroid mSodium = new SodiumAndroid();

						byte wallet[] = new byte[32 * 2 + 1];
						mSodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);

						try {

							URL url = new URL("https://payments.example/coinage/transrevok.php?wallet=" + new String(wallet, 0, 64));
							HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
							conn.setAllowUserInteraction(false);
							conn.setInstanceFollowRedirects(true);
							conn.setDoInput(true);
							conn.setDoOutput(true);
							conn.setUseCaches(false);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Connection", "Keep-Alive");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

							OutputStream out = new BufferedOutputStream(conn.getOutputStream());
							out.write(cmdbuf2);
							out.flush();
							out.close();

							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

								InputStream in = new BufferedInputStream(conn.getInputStream());
								int contentLength = conn.getContentLength();

								byte resultbuffer[] = contentLength < 0 ? App.readAll(in) : new byte[contentLength];
								if (contentLength < 0) contentLength = resultbuffer.length;

								// read all bytes
								int read = 0;
								while (read < contentLength) {

									int tryRead = in.read(resultbuffer, read, contentLength - read);
									if (tryRead < 0) {
										break;
									}
									read += tryRead;
								}

								in.close();

								// split data: 24 bytes nonce, then the box with a 16 byte mac
								if (contentLength > 40) {

									byte noncexmac[] = Arrays.copyOf(resultbuffer, 24);
									byte transferpacket[] = Arrays.copyOfRange(resultbuffer, 24, contentLength);
									byte decryptedinfo[] = new byte[transferpacket.length - 16];
									if (mSodium.crypto_box_open_easy(decryptedinfo, transferpacket, transferpacket.length, noncexmac, App.coinagePubkey, App.wallet.privKey) == 0) {

										ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
										bb.order(ByteOrder.BIG_ENDIAN);
										bb.put(decryptedinfo, 0, Long.BYTES);
										bb.rewind();
										long revokeId = bb.getLong();

										if (decryptedinfo[Long.BYTES] == 1) {

											App.wallet.cancelNextCoins(revokeId);
											App.wallet.pending_type = 0;
											App.wallet.savePending();

											bn.setText(bn.getText().replace(";b=1", "") + "[canceled]");

											DataAdapter da = new DataAdapter();
											da.open(false);
											da.updateBotherMeNote(bn);
											da.close();

											runOnUiThread(new Runnable() {

												@Override
												public void run() {

													Toast.makeText(ChatViewActivity.this, getResources().getString(R.string.transactionRevoked), Toast.LENGTH_SHORT).show();

													App.updateCurrentActivity();
												}
											});
										}
									}
								}
							}
						}
						catch (Exception b) {
						}
					}


				}).start();
			}
		}
	}

/*
 * Shows one chat as a list of notes and handles taps on the parts of each row: the bubble, the
 * send-state icon, the countdown label, the decline button and attached media. Each handler climbs
 * the view tree from the tapped child to its list row, asks the ListView for that row's position
 * and reads the DataAdapter.BotherMeNoteInfo there. onListItemClick checks that a note's media
 * still exists on disk and downloads it again if not. Otherwise it plays audio inline, opens a
 * gallery, file manager or notification service, or manages a queued file transfer. Audio playback
 * state lives in the m-prefixed fields, shared by the list click, the seek bar listener and
 * stopRunning.
 */

	public void onClickSendState(View view) {
		// The icon sits three levels below the list row; a layout change that alters this nesting
		// breaks the position lookup.
		View row = (View) view.getParent().getParent().getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);
		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) listView.getItemAtPosition(position);
		DataAdapter da = new DataAdapter();
		// State 6 shows the open-eye icon only if no selfie check is set and the note either has
		// no sheet (type -1) or its result file exists on disk.
		if (note.getSendState() == 6 && ! note.hasSelfieCheckSet()
				&& (note.getSheetType() == -1 || (da.getFileStreamPath(DataAdapter.getResultFileName(note.getId()))).exists()))
			((TextView)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.eye_open, 0, 0, 0);
		else if (note.getSendState() == 4){
			Toast.makeText(this, getResources().getString(R.string.sendDirect), Toast.LENGTH_SHORT).show();
			// State 4 triggers an immediate send of all pending messages rather than just this
			// note.
			XMPPTransfer xt = new XMPPTransfer(false);
			xt.sendMessagesToSend();
		}
		else if (note.getSendState() == 5) {// send failure
			// Informational only: the OK button does nothing and no retry is attempted.
			AlertDialog errDlg = new AlertDialog.Builder(ChatViewActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Note NOT sent.")
			.setMessage("Probably due to network problems. In the future we will offer to retry here...")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			}).create();
			errDlg.show();
			App.fixDlgStyle(errDlg);
		}
	}

	public void onClickRemainingTime(View view) {
		// Clears the previous highlight before anything else, so at most one label is highlighted
		// at a time.
		if (poppedUpCountdownId != 0){
			poppedUpRemainingTime.setText("");
			poppedUpRemainingTime.setBackgroundColor(0);
			poppedUpRemainingTime = null;
		}
		View row = (View) view.getParent().getParent().getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);
		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) listView.getItemAtPosition(position);
		boolean bShow = false;
		// Countdown may be highlighted only for received notes whose send state is not 1, 2, 3 or
		// 4.
		if (note.getReceiveTime() > 0 && note.getSendState() != 4
				&& note.getSendState() != 1
				&& note.getSendState() != 2
				&& note.getSendState() != 3) {
			bShow = true;
		}
		// Acts as a toggle: tapping note 12 twice sets the id to 12, then back to 0, leaving it
		// unhighlighted.
		if (note.getId() == poppedUpCountdownId || ! bShow) // clicked on the same or not allowed
			poppedUpCountdownId = 0;
		else{
			poppedUpRemainingTime = (TextView) view;
			poppedUpRemainingTime.setBackgroundResource(R.drawable.roundedred);
			poppedUpCountdownId = note.getId();
		}
	}

	public void onClickBubble(View view) {
		// The bubble is a direct child of the row, so one getParent reaches it.
		View row = (View) view.getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);

		onListItemClick(listView, row, position, 0);
	}

	public void onClickScrollSheet(View view) {
		View row = (View) view.getParent().getParent();
        ListView listView = getListView();
        if(listView != null) {
            if (row != null) {
                int pos = listView.getPositionForView(row);
                onListItemClick(listView, row, pos, 0);
            }
        }
	}

	public void onDecline(View view) {
		// The decline button sits five levels below the row.
		View row = (View) view.getParent().getParent().getParent().getParent().getParent();
		ListView listView = getListView();
		int position = listView.getPositionForView(row);
		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) listView.getItemAtPosition(position);
		if (note.hasEvent()) {
			// For calendar events the attend status is stored against this note id, then the list
			// is refreshed.
			ICalendarEvent cal = ICalendarEvent.initFromText(note.getText());
			cal.setMyAttendStatus("DECLINED", note.getId());

			fillData(false);
		} else if (note.isFileOffer()){
			// The ";b=1" flag marks an offer not yet downloaded; without it declining does
			// nothing.
			if (note.getText().indexOf(";b=1") >= 0){ // not download yet, else nothing to do
				long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
				// Replaces the flag with the decline time in server-adjusted seconds, e.g. ";b=1"
				// becomes ";dec=1000" when now is 1000.
				note.setText(note.getText().replace(";b=1", String.format(";dec=%d", now)));
				DataAdapter mDb = new DataAdapter();
				mDb.open(false);
				mDb.updateBotherMeNote(note);
				mDb.close();
				// update GUI list & notification
				App.updateCurrentActivity();

				// Tells the sender the offer was declined, keyed by the note's ident.
				XMPPTransfer xt = new XMPPTransfer(true);
				String di = note.getIdent();
				xt.SendAdminXMPPMsg(note.getMsgSenderJid(), "offer declined", di, false);
			}
		}
	}

	public void downloadTransferFromUri(long noteId){

		// Below API 23 the permission is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= 23) {

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				mNoteIdToUpdate = noteId;
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5713);
				return;
			}
		}

		// hash = the important part of the URL

		String hash = mOpenUri.toString();
		// Keeps only the text after the six-character marker, e.g. "…uadtvcXYZ" yields "XYZ";
		// without the marker the whole URI string is the hash.
		int pos = hash.indexOf("uadtvc");
		if (pos != -1)
			hash = hash.substring( pos + 6);

		// A URI already queued is not added again; its job is restarted as a user restart instead.
		if (App.mJobPool.isUriAlreadyInQueue(mOpenUri.toString())) {
			TransferJob job = App.mJobPool.getJobViaDownloadIdHash(hash);
			if (job != null) {
				job.mRestartedByUser = true;
				App.mJobPool.startJob(job);
			}
			return; // download already queued
		}
		DataAdapter da = new DataAdapter();
		da.open(true);
		DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(noteId);
		da.close();
		// Notes whose text ends with "<omega>" go straight to FileTransfer instead of the job
		// pool.
		boolean isOmegaInline = (note.getText().endsWith("<omega>"));
		// put download data into Joblist
		if(mTransferJob==null)
			mTransferJob = new TransferJob();
		// Current milliseconds serve as the job id.
		mTransferJob.mID = System.currentTimeMillis();
		mTransferJob.mTransferType = TransferJob.DOWNLOAD;
		mTransferJob.mSelectedProfile = 0;
		mTransferJob.mOpenUri = mOpenUri;
		mTransferJob.mComment = mComment;
		mTransferJob.mSenderId = mChatWith;
		mTransferJob.mUseMessenger = true;
		mTransferJob.mDownloadIdHash = hash;
		mTransferJob.mNoteIdToUpdate = noteId;
		if (isOmegaInline) {
			mTransferJob.mIsOmegaFiletransfer = true;
			FileTransfer ft = new FileTransfer(0);
			ft.StartFiletransferDownload(mTransferJob);
		} else
			App.mJobPool.add(mTransferJob);

		// The next call writes to a fresh instance built from this one, not to the job just handed
		// over.
		mTransferJob = new TransferJob(mTransferJob);
	}

	public void clickSpace(View v){
		EditText input = (EditText) findViewById(R.id.edit_text);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	@SuppressLint("NewApi")
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;
		EditText input = (EditText) findViewById(R.id.edit_text);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

		DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo)l.getItemAtPosition(position);
		if (note == null)
			return;

		if (mPlayingNote != null && mPlayingNote != note)
			stopPlaying();
		// Id 0 is the "show more" placeholder row, not a stored note.
		if (note.getId() == 0){
			maxNotesToShow += 40;
			fillData(false);
			return;
		}

		// Received notes with a selfie check are shown through NotificationService, after camera
		// permission if needed.
		if (note.getReceiveTime() != 0 && note.hasSelfieCheckSet()){
			if (Build.VERSION.SDK_INT >= 23
					&& App.getContext().checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.CAMERA },
						91246238);
				idForShowSelfie = note.getId();
				return;
			}
			intent = new Intent(	"com.misatix.android.billionairapp.ACTION_ALERT", null, ChatViewActivity.this, NotificationService.class);
			intent.putExtra("EXTRA_ID", note.getId());
			intent.putExtra("EXTRA_NO_SOUND", true);
			intent.putExtra("EXTRA_IS_FROM_CHAT", true);
			startService(intent);
			return;
		}

		// True when the note's audio, photo or video file, or any attachment file, is missing on
		// disk.
		Boolean lostContent = false;

		DataAdapter myDb = new DataAdapter();
		if (note.hasAudio()){
			File audioFile = myDb.getFileStreamPath(DataAdapter.getAudioFileName(note.getId()));
			if (audioFile == null || ! audioFile.exists())
				lostContent = true;
		}
		else if (note.hasVideo() || note.hasPhoto()){
			File photoFile = myDb.getFileStreamPath(DataAdapter.getPhotoFileName(note.getId()));
			if (photoFile == null || ! photoFile.exists()) {
				lostContent = true;
			}
		}
		else if (note.hasAttachment()){
			String[] fileNames = note.localPath != null ? note.localPath.split(";") : new String[0];
			if (note.localPath == null)
				lostContent = true;
			if (fileNames.length > 0){
				for (int i = 0; i < fileNames.length; i++){
					String fullPathFile = App.mDownloadFolder + "/" + fileNames[i];
					if ( ! new File (fullPathFile).exists()){
						lostContent = true;
						break;
					}
				}
			}
		}

		// Missing content is downloaded again, and the tap does nothing else.
		if (lostContent){ //"file removed" -> DL again
			XMPPTransfer xt = new XMPPTransfer(true);
			xt.startMediaDownload(note.getId());
			return;
		} else if (note.hasVideo()) {
			intent = new Intent(App.getContext(),
					GalleryActivity.class);
			intent.putExtra("chatWith", mChatWith);
			intent.putExtra("noteId", note.getId());
			startActivity(intent);
		} else if (note.hasAudio()) {

			ImageView buttonImage = (ImageView) v.findViewById(R.id.play_button);

			mPlayingNote = note;

			mPlayText = (TextView) v.findViewById(R.id.message_text);

			mSeekBar = (SeekBar) v.findViewById(R.id.seek_bar);

			// Records when playback was attached to this row.
			mRowSwitchTime = System.currentTimeMillis();

			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; programmatic setProgress calls arrive with fromUser
					// false and are ignored.
					if( mPlayer != null && fromUser ){
						myHandler.removeCallbacks(stopRunning);
						mPlayer.seekTo(progress);
						// Reschedules itself every 500 ms while the player is playing, keeping the
						// bar and label in step.
						runOnUiThread(new Runnable() {
							public void run() {
								if (mPlayer != null && mPlayer.isPlaying()) {
									int mCurrentPosition = mPlayer.getCurrentPosition(); // In milliseconds
									if (mSeekBar != null)
										mSeekBar.setProgress(mCurrentPosition);
									if (mPlayText != null){
										String secs;
										// E.g. position 12345 ms of 60000 ms shows "12.3/60.0s";
										// trailing spaces pad the label.
										secs = String.format("%.1f/%.1fs                  ",
												(double)(mCurrentPosition)*0.001,
												(double)mPlayer.getDuration() * 0.001);

										mPlayText.setText(secs);
									}

									myHandler.postDelayed(this, 500);
								}
							}
						});
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});


			if (buttonImage != null){
				mPlayButton = buttonImage;
				if (!mWeArePlaying)
					startPlaying(myDb.getFileStreamPath(DataAdapter.getAudioFileName(note.getId())).getAbsolutePath());
				else{
					// A second tap on the playing note toggles pause and resume instead of
					// restarting.
					if (mPlayer.isPlaying()) {
						pausePlaying();
					} else {
						resumePlaying();
					}
				}
			}
			return;
		} else if (note.hasEvent()) {
			handleEventNote(note, true);
			return;
		} else if (note.hasAttachment()) {
			// True only if every ";"-separated file exists; "a;b" with b missing gives false and
			// falls through.
			String[] fileNames = note.localPath.split(";");
			boolean sheetAlreadyExists = false;
			if (fileNames.length > 0){
				for (int i = 0; i < fileNames.length; i++){
					String fullPathFile = App.mDownloadFolder + "/" + fileNames[i];
					if ( ! new File (fullPathFile).exists()){
						sheetAlreadyExists = false;
						break;
					}
					sheetAlreadyExists = true;
				}
			}
			if (sheetAlreadyExists){
				final Uri uriFADesc = Uri.parse (App.mDownloadFolder + "/");
				Intent intentFM = new Intent(App.getContext(), FileManagerActivity.class);
				intentFM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentFM.putExtra("folder", uriFADesc.getPath());
				intentFM.putExtra("highlight", note.localPath);
				App.getContext().startActivity(intentFM);
				return;
			}
		}
		// Non-audio notes reaching this point clear the playing note.
		mPlayingNote = null;


		if (note.isFileTransfer()){
			if (note.localPath != null){ // downloaded yet?
				if (new File (note.localPath).exists()){
					// Keeps the folder part, e.g. "/x/y/f.txt" gives "/x/y", so the file manager
					// opens there with the file highlighted.
					String dirPath = note.localPath.substring(0, note.localPath.lastIndexOf("/")); // immediate folder only
					final Uri uriFADesc = Uri.parse (dirPath);
					Intent intentFM = new Intent(App.getContext(), FileManagerActivity.class);
					intentFM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentFM.putExtra("folder", uriFADesc.getPath());
					intentFM.putExtra("highlight", note.localPath);
					App.getContext().startActivity(intentFM);
					return;
				} else { // file is gone: clear the stored path
					// Re-reads the note before clearing localPath so the update writes the stored
					// record.
					myDb.open(false);
					note = myDb.fetchBotherMeNote(note.getId());
					note.localPath = null; // no file avail. anymore
					myDb.updateBotherMeNote(note);
					myDb.close();
				}
			}
			// Only sent notes with no local file and a transfer status text that is started or
			// queued, and not cancelled, finished or failed, are handled.
			if (note.localPath == null && note.getReceiveTime() == 0 ) {
				String msg = note.getText();
				if ((msg.contains(App.getContext().getString(R.string.newFiletransferUpload)) ||
						msg.contains(App.getContext().getString(R.string.newFiletransferDownload))) &&
						(msg.contains(App.getContext().getString(R.string.filetransferStarted)) ||
						msg.contains(App.getContext().getString(R.string.filetransferQueued))) &&
						! msg.contains(App.getContext().getString(R.string.filetransferCanceled)) &&
						! msg.contains(App.getContext().getString(R.string.filetransferFinished)) &&
						! msg.contains(App.getContext().getString(R.string.filetransferFailed))){
					// Whichever marker appears last wins: text "…interrupted … 45%" makes
					// posPercent larger, so the transfer counts as loading.
					long posRestart = msg.lastIndexOf(App.getContext().getString(R.string.filetransferInterrupted));
					long posPercent = msg.lastIndexOf("%");
					long posPaused  = msg.lastIndexOf(App.getContext().getString(R.string.filetransferPaused));
					boolean isLoading = false;
					if (posPercent != -1 && posPercent > posRestart)
						isLoading = true;
					boolean isInterrupted = false;
					if (posRestart != -1 && posRestart > posPercent)
						isInterrupted = true;
					boolean isPaused = false;
					if (posPaused != -1 && posPaused > posPercent)
						isPaused = true;
					boolean isQueued = false;
					if (msg.contains(App.getContext().getString(R.string.filetransferQueued)))
						isQueued = true;
					if (isInterrupted || isQueued || isLoading || isPaused){
						// While another transfer runs, interrupted or queued transfers only get a
						// message box.
						if ((isInterrupted || isQueued) && App.mRunningTransfers > 0)
							ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
						else{
							final boolean finalIsPaused = isPaused;
							final boolean finalIsQueued = isQueued;
							final boolean finalIsLoading = isLoading;
							final boolean finalIsInterrupted = isInterrupted;
							final String finalHash = note.getIdent();
							// The choice dialog and job pool calls run on a separate thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Builds the ";"-separated option list, e.g. "\n;" + resume
									// text + ";" + cancel text for an interrupted transfer.
									String data = "\n";
									if (finalIsInterrupted)
										data = "\n;" + getString(R.string.resumeFiletransfer);
									else if (finalIsLoading || finalIsPaused)
										data = "\n;" + getString(R.string.showFiletransfer);
									data += ";" + getString(R.string.cancelFiletransfer);
									int choice = ToastActivity.KeepChoiceMessageBox(data);

									// Choice 3 leaves everything unchanged; 2, or any choice on a
									// queued transfer, removes the job and marks the note
									// cancelled.
									if(choice == 3) return;
									else if (choice == 2 || finalIsQueued) { // delete
										TransferJob job = App.mJobPool.getJobViaDownloadIdHash(finalHash );
										if (job != null) {
											App.mJobPool.removeJob(job);
											FileTransfer ft = new FileTransfer(-1);
											ft.mTransferJob = job;
											ft.updateFiletransferNote(getString(R.string.filetransferCanceled));
										}
									}
									else if(choice == 1 && ! finalIsQueued){ // get again, show or resume
										if (finalIsInterrupted || App.mRunningTransfers == 0) {
											TransferJob job = App.mJobPool.getJobViaDownloadIdHash(finalHash);
											if (job != null) {
												job.mRestartedByUser = true;
												App.mJobPool.startJob(job);
											}
										} else
										if (finalIsLoading || finalIsPaused)
											ProgressActivity.reshowHiddenProgress();
									}
								}
							}).start();
						}
					}
				}
			}
			if (note.getReceiveTime() != 0){
				// Adding 28 skips the searched host marker (the sender's link host, FileTransfer.SendUploadInfo),
				// so urlBegin points at the object path, which ends at the next quote.
				int urlBegin = note.getText().indexOf("://transfer.filehub.example/")+28;
				int urlEnd = note.getText().indexOf("\"", urlBegin);
				mOpenUri = Uri.parse("get2clouds2transfer://--objecturl=" + note.getText().substring(urlBegin, urlEnd));

				// The text between <b> and </b> becomes the transfer comment; if either tag is
				// missing it stays empty.
				urlBegin = note.getText().indexOf("<b>");
				urlEnd = note.getText().indexOf("</b>");
				mComment = "";
				if (urlBegin != -1 && urlEnd != -1)
					mComment = note.getText().substring(urlBegin + 3, urlEnd);


				// mOpenUri and mComment must be set before this call, which reads both.
				downloadTransferFromUri(note.getId());
			}
		} else if (note.hasPhoto()) {
			// Keeps the list position when returning from the gallery.
			stayAtCurrentPos = true;

			intent = new Intent(App.getContext(),
					GalleryActivity.class);
			intent.putExtra("chatWith", mChatWith);
			intent.putExtra("noteId", note.getId());
			startActivity(intent);
			return;
		} else if (note.getSheetType() != -1) {
			intent = new Intent(	"com.misatix.android.billionairapp.ACTION_ALERT", null, ChatViewActivity.this, NotificationService.class);
			intent.putExtra("EXTRA_ID", note.getId());
			intent.putExtra("EXTRA_NO_SOUND", true);
			intent.putExtra("EXTRA_IS_FROM_CHAT", true);
			startService(intent);
		}
	}

/*
 * Handles a chat note's input area and attaching an image to it. updateCurrentNote reloads the
 * note into mInfo and switches the input row between the text editor and a preview of the note's
 * photo, video, audio or event. SkipCropping takes a picked image URI, checks its first bytes,
 * decodes and rotates it, saves it as the note's photo and can then refresh the view. It relies on
 * mInfo, so updateCurrentNote must have loaded a note first. onSelfieCheckNew records the chat
 * partner and opens SelfieCheckActivity.
 */

	/**
	 * Reloads note noteId and rebuilds the reply banner and input row from it. If no note is
	 * found, mInfo becomes null and no widget changes, but the adapter is still closed.
	 */
	final void updateCurrentNote(long noteId) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		mInfo = dataAdapter.fetchBotherMeNote(noteId);
		if (mInfo != null) {
			LinearLayout replyStuff = (LinearLayout)findViewById(R.id.replyStuff);
			replyStuff.setVisibility(mReplySender != null && mReplySender.length() > 0 ? View.VISIBLE : View.GONE);
			if (mReplySender != null && mReplySender.length() > 0) {
				TextView tv = (TextView)findViewById(R.id.replyText);
				((TextView) findViewById(R.id.replySender)).setText(mReplySender);
				float sp = tv.getTextSize();
				tv.setText(EmojiSupport.getEmotifiedText(mReplyText, (int) sp, false));
				ImageView mediaType = (ImageView)findViewById(R.id.mediaType);
				if (mReplyRef.hasEvent() || mReplyRef.hasPhoto() || mReplyRef.hasVideo() || mReplyRef.hasAttachment() || mReplyRef.hasAudio())
					mediaType.setVisibility(View.VISIBLE);
				else
					mediaType.setVisibility(View.GONE);
				// Order gives priority: a note flagged as both event and photo shows the calendar
				// icon.
				if (mReplyRef.hasEvent())
					mediaType.setImageResource(R.drawable.reply_calendar);
				else if (mReplyRef.hasPhoto())
					mediaType.setImageResource(R.drawable.reply_image);
				else if (mReplyRef.hasVideo())
					mediaType.setImageResource(R.drawable.reply_video);
				else if (mReplyRef.hasAudio())
					mediaType.setImageResource(R.drawable.reply_mic);
			}
			final EditText editText = (EditText)findViewById(R.id.edit_text);
			if (editText != null) {
				if (mInfo.hasEvent())
					editText.setText("");
				else
					editText.setText(EmojiSupport.getEmotifiedText(mInfo.getText(),(int)editText.getTextSize(),false));
				File file = null;
				// A sheet type of -1 with no receive time uses the photo file, and only when
				// hasPhoto is set; any other note uses its result file. Video and audio then
				// override this with their own files.
				if (mInfo.getSheetType() == -1 && mInfo.getReceiveTime() <= 0)
					file = mInfo.hasPhoto() ? dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(mInfo.getId())) : null;
				else
					file = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(mInfo.getId()));
				if (mInfo.hasVideo())
					file = dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(mInfo.getId()));
				else if (mInfo.hasAudio())
					file = dataAdapter.getFileStreamPath(DataAdapter.getAudioFileName(mInfo.getId()));
				// Preview mode needs a non-empty media file, except for events, which need no
				// file.
				if ((file != null && file.exists() && file.length() > 0) || mInfo.hasEvent()){
					editText.setVisibility(View.GONE);
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							(findViewById(R.id.insertEmo)).setVisibility(View.GONE);
							(findViewById(R.id.micro)).setVisibility(View.GONE);
						}
					});
					((ImageView) findViewById(R.id.closeButton)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.vPlayOv)).setVisibility(mInfo.hasVideo() ? View.VISIBLE : View.GONE);
					ImageView edit_sheet_image = (ImageView) findViewById(R.id.edit_sheet_image);
					edit_sheet_image.setVisibility(View.VISIBLE);
					edit_sheet_image.setClipToOutline(true);
					// Scale from dpi, e.g. 480 dpi gives 3, so the audio and event boxes become
					// 690 by 180 pixels.
					float density = getResources().getDisplayMetrics().densityDpi / 160;
					if (mInfo.hasAudio()) {
						edit_sheet_image.setImageResource(R.drawable.play);
						edit_sheet_image.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(230 * density), Math.round(60 * density)));
					} else if (mInfo.hasEvent()) {
						edit_sheet_image.setImageResource(R.drawable.calendar);
						edit_sheet_image.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(230 * density), Math.round(60 * density)));
					} else {
						try {
							edit_sheet_image.setImageURI(Uri.parse(""));
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							if (bm != null) {
								edit_sheet_image.setImageBitmap(bm);
								// Keeps the aspect ratio at a fixed 217 height: a 1000 by 500
								// bitmap gives w = 434, or 1302 by 651 pixels at scale 3.
								int w = 217 * bm.getWidth() / bm.getHeight();
								edit_sheet_image.setLayoutParams(new RelativeLayout.LayoutParams(Math.round((float) w * density), Math.round(217 * density)));
							}
							DisplayMetrics dm = getResources().getDisplayMetrics();
							int minDim = Math.min(dm.heightPixels, dm.widthPixels);
							// The container is a quarter of the shorter screen side, but never
							// under 120 dp: 1080 pixels wide at density 3 gives max(270, 360) =
							// 360.
							int height = minDim / 4;
							RelativeLayout parent = (RelativeLayout) edit_sheet_image.getParent();
							parent.getLayoutParams().height = Math.max(height, (int) (120 * dm.density));
							edit_sheet_image.requestLayout();
						} catch (Exception e) {
						}
					}
				} else {
					editText.setVisibility(View.VISIBLE);
					(findViewById(R.id.insertEmo)).setVisibility(View.VISIBLE);
					(findViewById(R.id.edit_sheet_image)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.closeButton)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.vPlayOv)).setVisibility(View.GONE);
				}
			}
		}
		// Reached on every path, including when the note was not found.
		dataAdapter.close();
		((LinearLayout)findViewById(R.id.chatInput)).invalidate();
	}

	/**
	 * Saves the partner under "currentChatWith" and also passes it as EXTRA_CHAT_WITH before
	 * starting the selfie screen.
	 */
	void onSelfieCheckNew() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", useridForNewSelfie).apply();
		Intent intent = new Intent(this, SelfieCheckActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);
		startActivity(intent);
	}

    /**
     * Attaches the image at result to mInfo without cropping; when setImage is true it also
     * reloads the preview.
     */
    void SkipCropping(Uri result, boolean setImage) {
		int sheetType = 0;
		try {
			// detect the image format from its leading magic bytes
			DataInputStream in = new DataInputStream(getContentResolver().openInputStream(result));
			// Reads the first four bytes as one big-endian int. If the read fails, sheetType stays
			// 0, which later takes the JPEG path.
			int sheetBytes;
			try {
				sheetBytes = in.readInt();
			} finally {
				in.close();
			}
			if (sheetBytes == 0x89504E47)
				sheetType = 64;
			else if (sheetBytes == 0xFFD8FFE9)
				sheetType = 32;
			else if (sheetBytes == 0x47494638)
				sheetType = 4096;
		} catch (IOException e) { }
		// Decoded at most 640 pixels on a side, so a re-encoded file never keeps the full source
		// resolution.
		int maxDim = 640;
		Bitmap bitmap = App.decodeFile(result, maxDim);

		// EXIF rotation is applied only on API 24 and up.
		if (bitmap != null && Build.VERSION.SDK_INT >= 24) {
			try {
					InputStream exifIn = getContentResolver().openInputStream(result);
					ExifInterface exif;
					try {
						exif = new ExifInterface(exifIn);
					} finally {
						exifIn.close();
					}
					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							-1);
					// Orientations other than 6, 3 and 8, including -1 when the tag is absent,
					// leave the matrix at identity, so the bitmap is only copied.
					if (orientation != ExifInterface.ORIENTATION_NORMAL) {
						Matrix matrix = new Matrix();
						if (orientation == 6) {
							matrix.postRotate(90);
						} else if (orientation == 3) {
							matrix.postRotate(180);
						} else if (orientation == 8) {
							matrix.postRotate(270);
						}
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
					}
			} catch (IOException e) {
				// An EXIF read failure drops the image, so the toast below is shown and nothing is
				// stored.
				bitmap = null;
			}
		}

		if (bitmap == null) {
			Toast.makeText(App.getContext(), "image not available: " + result.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// The photo flag and type are stored before the file is written, and a failed write does
		// not roll them back.
		mInfo.setHasPhoto(true, sheetType);
		dataAdapter.updateBotherMeNote(mInfo);
		// Type 4096 is copied byte for byte from the source, so the decoded and rotated bitmap is
		// not used for it.
		if (sheetType == 0x1000) {
            try {
                InputStream is = getContentResolver().openInputStream(result);
                File f = dataAdapter.getPhotoFile(mInfo.getId());
                FileOutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Only type 64 has bit 0x40 set and is saved as PNG; types 0 and 32 are saved as JPEG
            // at quality 100.
            if ((sheetType & 0x40) > 0)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            FileOutputStream os = null;
            try {
                // Write errors are dropped, and the finally block still closes the stream if it
                // was opened.
                os = dataAdapter.openPhotoFileOutput(mInfo.getId());
                bos.writeTo(os);
            } catch (Throwable e) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) { }
                }
            }
        }
		dataAdapter.close();
		// The refresh reads the note back by id, so it shows the photo file just written.
		if (setImage) {
			updateCurrentNote(mInfo.getId());
			fillData(true);
		}
	}

/*
 * Turns the results of activities started from a chat screen into work for that chat. Picked
 * files, folders or content uris become an upload TransferJob for the chat partner, which is
 * queued in App.mJobPool or held while cloud settings are completed. Camera and gallery results
 * are stored into the current note, and a multi-picture pick spreads the pictures over fresh
 * notes. Other request codes copy a note to another contact, reopen the stored chat, send a note
 * to a group or refresh the title and list. Everything runs through one switch on the request
 * code, with mInfo, mChatWith and the static mTransferJob as the shared state.
 */
/*
 * Chat screen activity; only its onActivityResult dispatch is shown, and it reads and replaces the
 * note and chat fields below.
 */

    /**
     * Dispatches on requestCode only; resultCode is checked per case, so cases 0, 1903, 2213,
     * 48234 and 2212 run even on a cancelled result. Codes not listed here, 4563 included, go to
     * the superclass.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            new StringBuilder("onActivityResult(").append(requestCode).append(")");

            switch (requestCode) {
                case 0: {
                    if (intent != null) {
                        // The id from the returned extra, or -1 when it is absent, selects the
                        // current note before the list is redrawn.
                        updateCurrentNote(intent.getLongExtra("EXTRA_ID", -1L));
                    }
                    fillData(true);
                }
                break;
                case 4565: {
                    // paths of files and folders, separated by ';'
                    subActivityStarted = false;
                    if (resultCode == RESULT_OK && intent != null) {
                        // The job is created once and then reused, so every field the upload
                        // relies on is reset below before any file is added.
                        if (mTransferJob == null) {
                            mTransferJob = new TransferJob();
                        }
                        // The current time in milliseconds serves as the job id, so two picks
                        // within the same millisecond would share an id.
                        mTransferJob.mID = System.currentTimeMillis();
                        mTransferJob.mTransferType = TransferJob.UPLOAD;
                        if (mTransferJob.mUrisToUpload != null) mTransferJob.mUrisToUpload.clear();
                        mTransferJob.mSizesToUpload = "";
                        mTransferJob.mNamesToUpload = "";
                        mTransferJob.mPersistUris = false;
                        mTransferJob.mAllSizesToUpload = 0L;
                        mTransferJob.mUseMessenger = true;
                        // The device's ANDROID_ID joined with the current time is hashed into
                        // mDownloadIdHash, so each pick yields a different value even on the same
                        // device.
                        String secretSauce = Settings.Secure.getString(App.getContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID) +
                                System.currentTimeMillis();
                        mTransferJob.mDownloadIdHash = FileTransferActivity.md5(secretSauce.getBytes());
                        mTransferJob.mUrisToUpload = new ArrayList<>();

                        String[] filePaths = intent.getStringExtra("file").split(";");
                        for (int i = 0; i < filePaths.length; i++) {
                            File f = new File(filePaths[i]);
                            // A folder is expanded by FileTransferActivity.addFilesFromDir under
                            // its own last path segment; a plain file is added right here.
                            if (f.isDirectory()) {
                                FileTransferActivity.addFilesFromDir(Uri.fromFile(f).getLastPathSegment(), mTransferJob, f);
                            } else {
                                Uri uri = Uri.fromFile(f);
                                mTransferJob.mUrisToUpload.add(uri);
                                // Zero-length files add a name but no size entry, so the two lists
                                // can differ in count. Example: a.txt with 10 bytes and b.txt with
                                // 0 bytes give sizes "10", names "a.txt;b.txt" and a total of 10.
                                if (f.length() > 0) {
                                    if (mTransferJob.mSizesToUpload.length() > 0)
                                        mTransferJob.mSizesToUpload += ";";
                                    mTransferJob.mSizesToUpload += f.length();
                                    mTransferJob.mAllSizesToUpload += f.length();
                                }
                                if (mTransferJob.mNamesToUpload.length() > 0) mTransferJob.mNamesToUpload += ";";
                                mTransferJob.mNamesToUpload += uri.getLastPathSegment();
                            }
                        }
                        mTransferJob.mPersistUris = true;


                        // The receiver is the current chat. Its display name comes from the
                        // contact lookup with argument 2, and the sender name comes from the
                        // cached "MyXmppName" preference.
                        mTransferJob.mReceiverId = mChatWith;
                        mTransferJob.mReceiverName = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2);
                        mTransferJob.mSenderName = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName");
                        mTransferJob.mSenderEmail = "unused@messenger.example";
                        mTransferJob.mReceiverEmail = "unused@messenger.example";

                        String comment = "";

                        if (comment.length() > 0) comment += "\n";
                        // The comment starts as the joined file names.
                        mTransferJob.mComment = "" + comment + mTransferJob.mNamesToUpload;
                        // Only the name part is cut. For example, 350 characters of names become
                        // the first 300 plus "...", 303 characters, and the size line is appended
                        // afterwards, so it is never lost.
                        if (mTransferJob.mComment.length() > 300) {
                            mTransferJob.mComment = mTransferJob.mComment.substring(0, 300) + "...";
                        }

                        mTransferJob.mComment += "\n" + ToastActivity.humanReadableByteCount(mTransferJob.mAllSizesToUpload);
                        mTransferJob.mAutoGenEncPW = true;
                        int mProvider = 0;
                        // A negative "cloudProfile" means no profile, and no provider is read.
                        // Otherwise the provider comes from the key "cloudProvider" plus the
                        // index, for example "cloudProvider2".
                        int userProfileToUse = FileTransferActivity.getSharedPreferencesInt("cloudProfile");

                        if (userProfileToUse >= 0) {

                            mProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + userProfileToUse);
                        }
                        // A profile whose provider is still 0 sends the user to
                        // CloudSettingsActivity, and the prepared job stays in the static field
                        // instead of being queued.
                        if (userProfileToUse >= 0 && mProvider == 0) {
                            intent = new Intent(App.getContext(), CloudSettingsActivity.class);
                            intent.putExtra("selectedProfile", userProfileToUse);
                            startActivityForResult(intent, 4563);
                        } else {
                            mTransferJob.mSelectedProfile = userProfileToUse;
                            mTransferJob.mRequestSelfie = false;
                            mTransferJob.mUseMessenger = true;
                            // Once the job is in the pool, the field gets a new object built from
                            // it, so the reset at the next pick works on an object other than the
                            // queued one.
                            App.mJobPool.add(mTransferJob);
                            mTransferJob = new TransferJob(mTransferJob);
                        }
                    }
                }
                break;
                case 4562: {
                    // content uris picked through the system picker
                    subActivityStarted = false;
                    if (resultCode == RESULT_OK && intent != null) {
                        if (mTransferJob == null) {
                            mTransferJob = new TransferJob();
                        }
                        mTransferJob.mID = System.currentTimeMillis();
                        mTransferJob.mTransferType = TransferJob.UPLOAD;
                        if (mTransferJob.mUrisToUpload != null) mTransferJob.mUrisToUpload.clear();
                        mTransferJob.mSizesToUpload = "";
                        mTransferJob.mNamesToUpload = "";
                        mTransferJob.mPersistUris = false;
                        mTransferJob.mAllSizesToUpload = 0L;
                        mTransferJob.mUseMessenger = true;
                        String secretSauce = Settings.Secure.getString(App.getContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID) +
                                System.currentTimeMillis();
                        mTransferJob.mDownloadIdHash = FileTransferActivity.md5(secretSauce.getBytes());

                        // A single result arrives in getData, several in ClipData (API 16 and up);
                        // below API 16 the data uri is added even when it is null.
                        List<Uri> uris = new ArrayList<>();
                        Uri data = intent.getData();
                        if (data == null && Build.VERSION.SDK_INT >= 16) {
                            ClipData clip = intent.getClipData();
                            if (clip != null) {
                                for (int i = 0; i < clip.getItemCount(); i++) {
                                    uris.add(clip.getItemAt(i).getUri());
                                }
                            }
                        } else {
                            uris.add(data);
                        }
                        // Only the read grant bit is kept, and a persistable grant is taken for
                        // each uri; if the provider refuses, the SecurityException is
                        // printed and processing goes on.
                        if (Build.VERSION.SDK_INT >= 19) {
                            try {
                                int takeFlags = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                                for (Uri u : uris)
                                    getContentResolver().takePersistableUriPermission(u, takeFlags);
                                mTransferJob.mPersistUris = true;
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }

                        // Sizes and names are gathered in locals and stored on the job only after
                        // every uri has passed the checks below. The running total, however, is
                        // added to the job directly.
                        String sizes = "";
                        String names = "";
                        for (int i = 0; i < uris.size(); i++) {
                            Uri uri = uris.get(i);
                            long size = 0L;
                            String name = null;
                            InputStream in = null;
                            try {
                                // The "_size" and "_display_name" columns are the standard
                                // OpenableColumns of a content provider. An empty size or name
                                // adds nothing to its list.
                                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    size = cursor.getLong(cursor.getColumnIndex("_size"));
                                    if (size > 0L) {
                                        if (sizes.length() > 0) sizes += ";";
                                        sizes += size;
                                        mTransferJob.mAllSizesToUpload += size;
                                    }
                                    name = cursor.getString(cursor.getColumnIndex("_display_name"));
                                    if (name != null && name.length() > 0) {
                                        if (names.length() > 0) names += ";";
                                        names += name;
                                    }
                                    cursor.close();
                                }
                                // only checks that the source can be opened
                                in = getContentResolver().openInputStream(uri);
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                                // reported below as an unsupported source
                            }
                            // A uri that cannot be opened, or that has no display name, aborts the
                            // whole selection with a toast, and nothing is queued. The same
                            // happens when a size is 0.
                            if (in == null || name == null) {
                                ToastActivity.ShowToast(getString(R.string.unsupportedSource), 0, null);
                                return;
                            }
                            if (size == 0L) {
                                ToastActivity.ShowToast(getString(R.string.unsupportedEmpty), 0, null);
                                return;
                            }
                        }
                        // All uris are valid at this point, so the job takes the list and the
                        // joined strings in one step.
                        mTransferJob.mUrisToUpload = uris;
                        mTransferJob.mSizesToUpload = sizes;
                        mTransferJob.mNamesToUpload = names;
                        mTransferJob.mPersistUris = true;


                        mTransferJob.mReceiverId = mChatWith;
                        mTransferJob.mReceiverName = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2);
                        mTransferJob.mSenderName = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName");
                        mTransferJob.mSenderEmail = "unused@messenger.example";
                        mTransferJob.mReceiverEmail = "unused@messenger.example";

                        String comment = "";

                        if (comment.length() > 0) comment += "\n";
                        mTransferJob.mComment = "" + comment + mTransferJob.mNamesToUpload;
                        if (mTransferJob.mComment.length() > 300) {
                            mTransferJob.mComment = mTransferJob.mComment.substring(0, 300) + "...";
                        }

                        mTransferJob.mComment += "\n" + ToastActivity.humanReadableByteCount(mTransferJob.mAllSizesToUpload);
                        mTransferJob.mAutoGenEncPW = true;
                        int mProvider = 0;
                        int userProfileToUse = FileTransferActivity.getSharedPreferencesInt("cloudProfile");

                        if (userProfileToUse >= 0) {

                            mProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + userProfileToUse);
                        }
                        if (userProfileToUse >= 0 && mProvider == 0) {
                            intent = new Intent(App.getContext(), CloudSettingsActivity.class);
                            intent.putExtra("selectedProfile", userProfileToUse);
                            startActivityForResult(intent, 4563);
                        } else {
                            mTransferJob.mSelectedProfile = userProfileToUse;
                            mTransferJob.mRequestSelfie = false;
                            mTransferJob.mUseMessenger = true;
                            // Only this content-uri path sets mIsOmegaFiletransfer, to false,
                            // before the job is queued.
                            mTransferJob.mIsOmegaFiletransfer = false;
                            App.mJobPool.add(mTransferJob);
                            mTransferJob = new TransferJob(mTransferJob);
                        }
                    }
                }
                break;
                case 1909: {
                    // video from the camera app, copied into the note's photo file
                    if (resultCode == RESULT_OK) {
                        // When App.mCameraTempUri holds no preset target, the uri returned by the
                        // camera app is used.
                        if (App.mCameraTempUri == null) {
                            App.mCameraTempUri = intent.getData();
                        }
                        if (App.mCameraTempUri != null) {
                            // The adapter is opened for the copy and the note update, then closed
                            // before rendering.
                            DataAdapter adapter = new DataAdapter();
                            adapter.open(false);
                            BufferedInputStream in = null;
                            BufferedOutputStream out = null;

                            try {
                                in = new BufferedInputStream(getContentResolver().openInputStream(App.mCameraTempUri));
                                out = new BufferedOutputStream(adapter.openPhotoFileOutput(mInfo.getId()));

                                // Copies in 8192-byte chunks until read returns -1; an exception
                                // stops the copy early, and both streams are still closed in
                                // finally.
                                byte[] buf = new byte[8192];

                                while (true) {

                                    int len = in.read(buf);
                                    if (len == -1) {
                                        break;
                                    }
                                    out.write(buf, 0, len);

                                }
                            } catch (Exception e) {
                                e.toString();
                            } finally {
                                try {
                                    if (in != null) {
                                        in.close();
                                    }
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                }
                            }
                            // The note is marked as having video, saved, rendered with its preview
                            // and reloaded as the current note.
                            mInfo.setHasVideo(true);
                            adapter.updateBotherMeNote(mInfo);
                            adapter.close();
                            DrawingHelpers.renderAndSaveNoteAndPreview(
                                    App.getContext(), adapter, mInfo
                            );
                            updateCurrentNote(mInfo.getId());
                        }
                    }
                }
                break;
                case 1902: {
                    // photo taken by the camera app
                    if (resultCode == RESULT_OK) {
                        Uri cameraUri = App.mCameraTempUri;
                        if (cameraUri != null) {
                            // The camera target uri is handed to SkipCropping with true, the same
                            // flag used for a single gallery pick.
                            SkipCropping(cameraUri, true);
                            if (forBotherMeNote) {
                                intent = new Intent(App.getContext(), PhotoNoteActivity.class);
                                intent.putExtra("EXTRA_ID", mInfo.getId());
                                intent.putExtra("EXTRA_IS_FROM_CHAT", true);
                                startActivityForResult(intent, 0);
                            }
                        }
                    }
                }
                break;
                case 1901: {
                    // one or more pictures picked from the gallery
                    if (resultCode == RESULT_OK) {
                        if (intent != null) {
                            if (intent.getClipData() != null) {
                                DataAdapter adapter = new DataAdapter();
                                adapter.open(false);
                                ClipData clip = intent.getClipData();
                                Uri uri;
                                DataAdapter.BotherMeNoteInfo originalInfo = mInfo;
                                // The first usable picture goes into the current note. After each
                                // one that is not last, a new note with the same type and times
                                // and sheet type -1 is created for the chat and becomes mInfo.
                                // Example: three pictures fill the original note, then note A,
                                // then note B. A null uri is skipped without creating a note, so
                                // the next picture goes into the note that is still open.
                                for (int index = 0; index < clip.getItemCount(); index++) {
                                    uri = clip.getItemAt(index).getUri();
                                    if (uri == null) continue;
                                    SkipCropping(uri, false);
                                    if (index + 1 < clip.getItemCount()) {
                                        // every further picture goes into a new note
                                        mInfo = new DataAdapter.BotherMeNoteInfo(
                                                mInfo.type, mInfo.getCreationTime(),
                                                mInfo.getExpirationTime(), -1
                                        );
                                        mInfo.setMsgTo(mChatWith);
                                        mInfo.setMsgGroup(mChatWith);
                                        adapter.createBotherMeNote(mInfo);
                                    }
                                }
                                adapter.close();
                                // Restores the note that was current before the loop, so the
                                // screen returns to it and not to the last note created.
                                mInfo = originalInfo;
                                updateCurrentNote(mInfo.getId());
                                fillData(true);
                            } else {
                                if (intent.getData() != null) {
                                    Uri uri = intent.getData();
                                    if (uri == null) break;
                                    SkipCropping(uri, true);
                                    if (forBotherMeNote) {
                                        intent = new Intent(App.getContext(), PhotoNoteActivity.class);
                                        intent.putExtra("EXTRA_ID", mInfo.getId());
                                        intent.putExtra("EXTRA_IS_FROM_CHAT", true);
                                        startActivityForResult(intent, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 1903:
                    // Calls the activity's own onResume directly to refresh the screen after that
                    // sub-activity returns.
                    onResume();
                    break;
                case 2213:
                    // The current note is dropped before the list is refilled.
                    mInfo = null;
                    fillData(true);
                    break;
                case 1906: {
                    // reopen the chat that is stored as current
                    if (resultCode == RESULT_OK) {
                        // The chat id is read from the "currentChatWith" preference and may be
                        // null. This activity finishes and starts a fresh instance for that chat.
                        String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("currentChatWith", null);
                        Intent chatIntent = new Intent(this, ChatViewActivity.class);
                        chatIntent.putExtra("EXTRA_CHAT_WITH", userId);
                        finish();
                        startActivity(chatIntent);
                    }
                }
                break;
                case 2214: {
                    // copy the original note to the selected contact
                    if (resultCode == RESULT_OK) {
                        String[] selectContactData = intent.getStringArrayExtra("contact_data");
                        // The copy needs a stored note and a first contact id of exactly 32
                        // characters; otherwise the stored note is cleared and a "no" toast is
                        // shown.
                        if (origInfo == null || selectContactData.length <= 0 ||
                                selectContactData[0] == null || selectContactData[0].length() != 32) {
                            origInfo = null;
                            Toast.makeText(this, getString(android.R.string.no), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        DataAdapter adapter = new DataAdapter();
                        adapter.open(false);
                        // Both times are shifted by App.mDiffNosServerTimeVsLocalTime, which is
                        // taken as seconds and scaled to milliseconds; a difference of 5 adds 5000
                        // ms. The end comes from a calendar advanced by 7 days.
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.DAY_OF_YEAR, 7);
                        long lstart = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                        long lend = c.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                        DataAdapter.BotherMeNoteInfo infoIM;
                        // The copy keeps the original type, sheet type and text, is addressed to
                        // the selected contact, and uses bug-me mode 2 with the selfie check off.
                        infoIM = new DataAdapter.BotherMeNoteInfo(origInfo.type, lstart, lend, origInfo.getSheetType());
                        infoIM.setMsgGroup(selectContactData[0]);
                        infoIM.setMsgTo(selectContactData[0]);
                        infoIM.setText(origInfo.getText());
                        infoIM.setBugMeMode(2);
                        infoIM.setSelfieCheck(false);

                        adapter.createBotherMeNote(infoIM);
                        adapter.close();

                        // Attachment files are copied only as far as the new note reports photo,
                        // video, drawing or audio. A missing source file is skipped quietly.
                        if (infoIM.hasPhoto() || infoIM.hasVideo()) {
                            try {
                                MessSettingsActivity.copyFile(
                                        adapter.openPhotoFileInput(origInfo.getId()),
                                        adapter.openPhotoFileOutput(infoIM.getId()));
                            } catch (FileNotFoundException e) {
                            }
                        }
                        if (infoIM.hasDrawing()) {
                            try {
                                MessSettingsActivity.copyFile(
                                        adapter.openDrawingFileInput(origInfo.getId()),
                                        adapter.openDrawingFileOutput(infoIM.getId()));
                            } catch (FileNotFoundException e) {
                            }
                        }
                        if (infoIM.hasAudio()) {
                            try {
                                MessSettingsActivity.copyFile(
                                        adapter.openAudioFileInput(origInfo.getId()),
                                        adapter.openAudioFileOutput(infoIM.getId()));
                            } catch (FileNotFoundException e) {
                            }
                        }
                        // The preview file is copied in every case, and a missing preview is
                        // ignored.
                        try {
                            MessSettingsActivity.copyFile(
                                    adapter.openPreviewFileInput(origInfo.getId()),
                                    adapter.openPreviewFileOutput(infoIM.getId()));
                        } catch (FileNotFoundException e) {
                        }
                        // Opens the chat with the contact that received the copy.
                        startChatWith(selectContactData[0]);
                    } else {
                        origInfo = null;
                        Toast.makeText(this, getString(android.R.string.no), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case 48234: {
                    // Clears the title and reloads the list after that sub-activity returns.
                    updateTitle("");
                    fillData(true);
                }
                break;
                case 2212: {
                    updateTitle("");
                    fillData(true);
                    // An XMPPTransfer is created with true before the chat's group members are
                    // read.
                    new XMPPTransfer(true);
                    XMPPTransfer.GroupMember[] gs = XMPPTransfer.getChatGroupUsers(mChatWith);
                    ImageView sendIcon = (ImageView) findViewById(R.id.sendNote);
                    // The send icon shows only when the chat has group members and the current
                    // note has content: a sheet type of 0 or more, a photo, audio, or text that is
                    // not blank.
                    int vis = (gs.length > 0 && mInfo != null &&
                            (mInfo.getSheetType() >= 0 || mInfo.hasPhoto()
                                    || mInfo.hasAudio() || mInfo.getText().trim().length() > 0)) ?
                            View.VISIBLE : View.GONE;
                    sendIcon.setVisibility(vis);
                }
                break;
                case 2211: {
                    if (resultCode == RESULT_OK && intent != null) {
                        // Group member ids come back in "userids"; a missing or empty list ends
                        // the case without sending.
                        ArrayList<String> gids = intent.getStringArrayListExtra("userids");
                        if (gids == null || gids.size() <= 0) {
                            break;
                        }
                        XMPPTransfer xmppTransfer = new XMPPTransfer(false);
                        // The current note is sent to the chat group for the chosen ids. The list
                        // is then refreshed and the editing bubble reset.
                        xmppTransfer.SendGroupNote(mInfo,
                                mChatWith,
                                gids.toArray(new String[gids.size()]));
                        fillData(true);
                        ResetEditingBubble();
                    }
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }
        } catch (Throwable thrown) {
            // Any throwable from the cases above goes through rethrow$, and its result is thrown.
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable unchecked ("sneaky throw"); it never returns normally.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

/*
 * Runs a chat screen for one contact or group kept in mChatWith, and keeps a single draft note
 * (mInfo) that later actions attach a sheet, photo, video or calendar event to. The partner comes
 * either from an intent extra or from a contacts-provider row. Lifecycle callbacks share static
 * state with the rest of the app (isActive, lastActiveTime, layer). onResume starts a background
 * delete task and installs a scroll listener that loads 40 more notes when the list reaches its
 * top, and onPause removes that listener. ensureExistingNote has to create mInfo before
 * choiceChosen or handleEventNote use it, since neither checks for null. Capture and pick actions
 * request any missing runtime permission and then return without launching anything.
 */

    /**
     * Without a data URI, the partner comes from the EXTRA_CHAT_WITH extra; with one, the row is
     * read and its DATA2 column is used as a phone number for two contact-DB lookups: field 2
     * gives the title text and field 1 gives the partner id.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        allowAskingForStoragePermission = true;
        String string = "";

        if (intent == null || intent.getData() == null) {
            mChatWith = intent.getStringExtra("EXTRA_CHAT_WITH");
        } else {
            Uri uri = intent.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Any failure here leaves the title string empty and mChatWith at its previous
                    // value.
                    try {
                        String phonenumber = cursor.getString(cursor.getColumnIndex("DATA2"));
                        string = XMPPTransfer.getStringFromContactDBbyPhonenumber(phonenumber, 2);
                        mChatWith = XMPPTransfer.getStringFromContactDBbyPhonenumber(phonenumber, 1);
                    } catch (Exception e) {
                        // ignored
                    }
                }
                cursor.close();
            }
        }

        // Title and input availability are refreshed before fillData reloads the list, using the
        // same argument that onResume passes when it is not told to keep its position.
        updateTitle(string);
        updateContactUnavailableEditText();

        fillData(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;

        // Green while a video chat is active, the primary color otherwise; the layer is set on the
        // action bar again so the change shows.
        if (App.mVideoChatIsActive)
            layer.setDrawableByLayerId(R.id.titleBackground, new ColorDrawable(Color.rgb(0, 144, 0)));
        else
            layer.setDrawableByLayerId(R.id.titleBackground, new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        getSupportActionBar().setBackgroundDrawable(layer);


        // The contact import runs again only when no contact thread is running and an external
        // contact change is no older than the last search start; for example, a change at 500 with
        // a start at 400 triggers it, while a change at 300 does not.
        if(App.mSystemContactThreadCount<1 && App.mLastExternSystemContactChange>=App.mLastSystemContactFindStart) XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);

        if (mCountdownDeleteTask == null || mCountdownDeleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCountdownDeleteTask = new CountdownDeleteTask();
            App.startAsyncTask(mCountdownDeleteTask);
        }

        PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("encryptNotes", true);

        String jid = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3);
        if (jid != null)
            jid.equals("55566727777877678");

        // Installed on every resume and removed in onPause, so no further loads start while the
        // screen is in the background.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // A load starts only when the top row is visible in a non-empty list, more data
                // exists and no load is running; setting loadingMore before the thread starts
                // keeps repeated onScroll calls from starting a second thread.
                if (firstVisibleItem == 0 && totalItemCount > 0 && thereIsMoreToLoad && !loadingMore && visibleItemCount > 0) {
                    mMoreView = (View) findViewById(R.id.moreBlock);
                    mMoreView.setVisibility(View.VISIBLE);
                    loadingMore = true;
                    // The worker thread only raises the note limit and hands the refresh back to
                    // the UI thread.
                    Thread thread = new Thread(null, loadMoreListItems);
                    thread.start();
                }
            }
        });

        fillData(!stayAtCurrentPos);
        updateTitle("");
        stayAtCurrentPos = false;

        if (showSavedMessageAfterNoteCopy) {
            Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
            showSavedMessageAfterNoteCopy = false;
        }
    }

    /**
     * Can be called from any thread: all list and title work is posted to the UI thread, and the
     * adapter is notified after fillData has reloaded the data.
     */
    public void update() {
        runOnUiThread(new Runnable() {
            public void run() {

                updateTitle("");

                ChatAdapter adapter = (ChatAdapter) getListAdapter();

                fillData(true);

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopPlaying();

        getListView().setOnScrollListener(null);

        // Stored in server time, in the same way as the timestamps on new notes.
        lastActiveTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        isActive = false;
        mCountdownDeleteTask = null;
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the stored current chat, saves the draft if a note exists or text was typed,
        // then finishes and opens the chat picker; super.onKeyDown still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentChatWith", null).apply();

            EditText editText = findViewById(R.id.edit_text);
            if (mInfo != null || editText.getText().length() > 0) {
                // will create/update the note
                ensureExistingNote(findViewById(R.id.edit_text));
            }

            finish();

            Intent intent = new Intent(this, ChatPickerActivity.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first call creates the draft note and sets up the input controls according to whether
     * the partner can be reached; later calls only copy the input text into the existing note.
     */
    public void ensureExistingNote(View v) {
        // ensures an id existing to associate the note taker result to the right note
        View container = (View) v.getParent().getParent().getParent();
        EditText mInput = (EditText) container.findViewById(R.id.edit_text);
        DataAdapter mDbHelper = new DataAdapter();

        if (mInfo == null) {

            Calendar date = Calendar.getInstance();
            // add moves 7 days ahead, carrying into the year field; mid-year,
            // day 100 becomes day 107.
            date.add(Calendar.DAY_OF_YEAR, 7);
            long expiryDate = date.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

            // create note
            long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            mInfo = new DataAdapter.BotherMeNoteInfo(0, now, expiryDate, -1);
            mInfo.setText(mInput.getText().toString());

            if (mChatWith != null) {
                String nosno = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 6);
                boolean isNosGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
                new XMPPTransfer(true);
                XMPPTransfer.GroupMember groupMembers[] = XMPPTransfer.getChatGroupUsers(mChatWith);

                ImageView sendNote = (ImageView) findViewById(R.id.sendNote);
                ImageView bubbleOptions = (ImageView) findViewById(R.id.bubbleOptions);
                ImageView microphone = (ImageView) findViewById(R.id.micro);
                ImageView insertEmo = (ImageView) findViewById(R.id.insertEmo);

                // && binds tighter than ||: the input is disabled for a non-group whose field-6
                // value is null or empty, or for a group with no members; for example, an empty
                // value on a non-group disables it.
                if (
                    (nosno == null || nosno.length() == 0) && !isNosGroup
                            ||
                    (isNosGroup && groupMembers.length == 0)
                   )
                {
                    mInput.setText("");
                    mInput.setEnabled(false);
                    String hint = (String) mInput.getHint();
                    mInput.setHint(getString(R.string.contactUnavailable));
                    mInput.setBackgroundColor(Color.argb(50, 255, 0, 0));
                    sendNote.setVisibility(View.GONE);
                    bubbleOptions.setEnabled(false);
                    microphone.setEnabled(false);
                    insertEmo.setEnabled(false);
                    // A contact sync starts only when the hint was not already the unavailable
                    // text, so calling this again in the disabled state starts no second sync.
                    if(!hint.equals(getString(R.string.contactUnavailable)))
                        XMPPTransfer.SyncContacts(true,true);
                } else {
                    mInput.setEnabled(true);
                    mInput.setHint(getString(R.string.newTextHint));
                    mInput.setBackgroundColor(Color.TRANSPARENT);
                    int vi;
                    // Send is shown when the note has a sheet (type 0 or above), media, an
                    // attachment or non-blank text; input of only spaces trims to length 0 and
                    // hides it.
                    if(mInfo.getSheetType()>=0 || mInfo.hasPhoto() || mInfo.hasAudio() || mInfo.hasVideo() || mInfo.hasAttachment() || mInput.getText().toString().trim().length()>0)
                        vi=View.VISIBLE;
                    else
                        vi=View.GONE;
                    sendNote.setVisibility(vi);
                    bubbleOptions.setEnabled(true);
                    microphone.setEnabled(true);
                    insertEmo.setEnabled(true);
                }
                // The same partner id is stored both as recipient and as group.
                mInfo.setMsgTo(mChatWith);
                mInfo.setMsgGroup(mChatWith);
            }

            mInfo.setBugMeMode(2);
            // Each database use is bracketed by open and close on its own helper instance.
            mDbHelper.open(false);
            mDbHelper.createBotherMeNote(mInfo);
            mDbHelper.close();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Counts created notes in preferences, starting from 0 and adding one for each note
            // created here.
            int antiSpamCount = prefs.getInt("noteCreationCount", 0);
            prefs.edit().putInt("noteCreationCount", antiSpamCount+1).apply();
        } else {
            // Notes that carry an event keep their stored text, which handleEventNote later parses
            // as an event.
            if(!mInfo.hasEvent()) {
                mInfo.setText(mInput.getText().toString());
                mDbHelper.open(false);
                mDbHelper.updateBotherMeNote(mInfo);
                mDbHelper.close();
            }
        }
    }

    public void tryToShootPicture(boolean withPhoto) {
        forBotherMeNote = withPhoto;

        // Camera and storage permissions are checked one at a time, both with the same request
        // code, so when both are missing each call asks only for the first one.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{CAMERA}, 78946123);
            return;
        }
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 78946123);
            return;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // An empty JPEG row is inserted in MediaStore as the capture target; its URI is kept
            // in App and also written to preferences.
            App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();

            // The grant flags let the camera app read and write the inserted URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (App.mCameraTempUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, 1902);
            }
        } catch (Exception e) {
            // ignored
        }


    }

    public void tryToCaptureVideo() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{CAMERA}, 78946132);
            return;
        }
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 78946132);
            return;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // Only from Android N on does the intent get a MediaStore output URI; on older systems
            // mCameraTempUri is cleared so no URI from an earlier capture remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                App.mCameraTempUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                // no output extra on older systems
                App.mCameraTempUri = null;
            }

            // In MediaStore, quality 0 requests low-quality video.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            startActivityForResult(intent, 1909);
        } catch (Exception e) {
            // ignored
        }

    }

    public void tryToSelectImage(boolean forBotherMeNote) {
        this.forBotherMeNote = forBotherMeNote;

        // Picking images needs only the storage permission, checked here with its own request
        // code.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 78946125);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        try {
            //noinspection deprecation
            startActivityForResult(intent, 1901);
        } catch ( Exception e) {
            // ignored
        }
    }

    /**
     * Opens the capture/selection flow or the editor activity for the chosen note type.
     */
    @SuppressLint("NewApi")
    public void choiceChosen(int choice, boolean insensitive) {

        // Set on every call, before any early return, so it applies to whichever flow the choice
        // leads to.
        mKeepItSheetless = insensitive;

        // Capture or pick flows run only while the note has no photo or video; 2374010 and 2374009
        // pass true as the forBotherMeNote flag. Once media exists, these codes fall through to
        // the editor, so 2374004 on a note with a photo opens PhotoNoteActivity.
        if ((choice == 2374004 || choice == 2374010) && !(mInfo.hasPhoto() || mInfo.hasVideo())) {
            tryToShootPicture(choice == 2374010);
            return;
        }

        if ((choice == 2374003 || choice == 2374009) && !(mInfo.hasPhoto() || mInfo.hasVideo())) {
            tryToSelectImage(choice == 2374009);
            return;
        }

        if ((choice == 2374005) && !(mInfo.hasPhoto() || mInfo.hasVideo())) {
            tryToCaptureVideo();
            return;
        }

        // A text choice on a note without a sheet (-1) takes the default sheet type from
        // preferences (0 if unset), saves it, then writes the rendered sheet as a PNG keyed by the
        // note id.
        if (choice == 2374001 && mInfo.getSheetType() == -1) {
            DataAdapter mDbHelper = new DataAdapter();
            mDbHelper.open(false);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            int sheetType = sharedPrefs.getInt("defaultSheetType", 0);
            mInfo.setSheetType(sheetType);
            mDbHelper.updateBotherMeNote(mInfo);
            mDbHelper.close();

            // write sheet bitmap to disk
            Bitmap sheetBitmap = TemplateManager.getSheetBitmap(this, sheetType);

            Bitmap maskBitmap = TemplateManager.getMaskBitmap(this, sheetType);
            // The sheet and mask are combined with the note's data, and the result replaces
            // sheetBitmap before it is written.
            sheetBitmap = DrawingHelpers.getSheetBitmap(mDbHelper, sheetBitmap, maskBitmap, mInfo);

            FileOutputStream fos = null;
            try {
                fos = mDbHelper.openSheetFileOutput(mInfo.getId());
                // PNG is lossless, so Android ignores the quality value of 100.
                sheetBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                // ignored
            } finally {
                // The stream is closed in finally whether or not the write succeeded; failures in
                // either place are swallowed.
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        // 2374001 opens the text editor, 2374002 the drawing editor, and every other code opens
        // the photo editor, all with request code 0.
        Intent intent = new Intent(App.getContext(),
                choice == 2374001 ? TextNoteActivity.class :
                        choice == 2374002 ? DrawNoteActivity.class :
                                PhotoNoteActivity.class);
        intent.putExtra("EXTRA_ID", mInfo.getId());
        intent.putExtra("EXTRA_IS_FROM_CHAT", true);
        startActivityForResult(intent, 0);
    }

    void handleEventNote(DataAdapter.BotherMeNoteInfo info, boolean withAdd) {
        // If the note's own text yields no event name, the notes in the list are searched for one
        // containing "UID:" plus the same UID, and the first of them that parses with a name is
        // used.
        mEvent = ICalendarEvent.initFromText(info.getText());

        if (mEvent.name == null) {
            ListAdapter adap = getListAdapter();
            for (int i = 0; i < adap.getCount(); i++) {
                DataAdapter.BotherMeNoteInfo in = (DataAdapter.BotherMeNoteInfo) (adap.getItem(i));
                if (in == null) continue;

                if (in.getText().contains("UID:" + mEvent.UID)) {
                    mEvent = ICalendarEvent.initFromText(in.getText());
                    if (mEvent.name != null)
                        break;
                }
            }
        }

        // With no named event found, nothing happens and no permission is requested.
        if (mEvent.name == null)
            return;

        // Both calendar permissions are needed; after requesting them the method returns, and
        // mEvent stays set for a later handleEventNoteCore.
        if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{READ_CALENDAR, WRITE_CALENDAR}, 91246239);
            return;
        }

        handleEventNoteCore();
    }

    void handleEventNoteCore() {
        long eventID = 0;
        int calID = CalendarEventActivity.getBestCalendar();

        // Looks for an event in the chosen calendar whose start matches the event's start to the
        // millisecond.
        Cursor cur = getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[]{"calendar_id", "_id", "title", "description",
                        "dtstart", "dtend", "eventLocation"}, "calendar_id=? AND dtstart=?",
                new String[]{"" + calID, mEvent.startDate.getTime() + ""}, null);

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Log.e("ChatViewActivity", cur.getString(0) + " - " + cur.getString(1) + " - "
                        + cur.getString(2) + " - " + cur.getString(3) + " - " + cur.getString(4));
                // Column 1 is _id; a match passes its id on, otherwise eventID stays 0.
                eventID = cur.getInt(1);
            }
            cur.close();
        }

        long id = (CalendarEventActivity.createCalendarEvent(mEvent, eventID));

        // A non-zero id opens that event; otherwise the calendar app opens at the event's start
        // time through a time/<milliseconds> URI.
        if (id != 0) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        } else {
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, mEvent.startDate.getTime());
            startActivity(new Intent(Intent.ACTION_VIEW).setData(builder.build()));
        }
    }

/*
 * Handles the chat screen's user actions: resuming work after a runtime permission is granted,
 * choosing what to do with the current note, inserting emoji, setting a note's auto-delete time,
 * and managing a per-contact private encryption password. Most handlers act on the shared note
 * mInfo. Those that change it call ensureExistingNote first and then dereference mInfo, and edits
 * are saved right away through a DataAdapter open/update/close sequence. Permission requests are
 * sent elsewhere with fixed request codes, and onRequestPermissionsResult uses the same codes to
 * pick the action to retry. Password dialog input is kept in static fields so a reopened dialog is
 * filled with the earlier text.
 */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults array, as on a cancelled request, counts as a denial, and only the
        // first result is checked. Only request 91246238 shows a toast when denied; other denials
        // are dropped silently.
        if (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	        if(requestCode == 91246238) {
		        Toast.makeText(this, "Camera permission denied.", Toast.LENGTH_SHORT).show();
	        }
        } else {
            switch (requestCode) {
                case 78946125:
                    tryToSelectImage(forBotherMeNote);
                    break;
                case 78946123:
                    tryToShootPicture(forBotherMeNote);
                    break;
                case 78946132:
	                tryToCaptureVideo();
                   break;
                case 91246235:
                    startRecording();
                    break;
                case 91246239:
                    handleEventNoteCore();
                    break;
                case 78946127:
	                onSelfieCheckNew();
                    break;
                case 5713:
                    downloadTransferFromUri(mNoteIdToUpdate);
                    break;
                case 91246238:
			        // Asks NotificationService to show the alert for idForShowSelfie again without
			        // sound and marked as coming from the chat.
			        Intent intent = new Intent("com.misatix.android.billionairapp.ACTION_ALERT", null,  ChatViewActivity.this, NotificationService.class);
			        intent.putExtra("EXTRA_ID", idForShowSelfie);
			        intent.putExtra("EXTRA_NO_SOUND", true);
			        intent.putExtra("EXTRA_IS_FROM_CHAT", true);
			        startService(intent);
                	break;
                case 4565:
                    {
                        // Multi-select document picker limited to image, audio, application, text
                        // and video types; its result comes back under request code 4562.
                        Intent intentFM = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intentFM.setType("*/*");
                        intentFM.addCategory(Intent.CATEGORY_OPENABLE);
                        intentFM.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentFM.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "audio/*", "application/*", "text/*", "video/*"});
                        intentFM.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (!subActivityStarted) {
                            subActivityStarted = true;
                            try {
                                startActivityForResult(Intent.createChooser(intentFM, "Select a File to Upload"), 4562);
                            } catch (ActivityNotFoundException ignored) {
                                // No document picker available: fall back to the built-in file manager
                                Intent i = new Intent(ChatViewActivity.this, FileManagerActivity.class);

                                i.putExtra("folder", App.mDownloadFolder);
                                i.putExtra("pickFile", true);


                                startActivityForResult(i, 4565);
                            }
                        }
                    }
                    break;
                case 91246240:
                {
                    // Creates the event with 0L as the second argument, then fillData(false)
                    // redraws the chat so the new entry shows.
                    CalendarEventActivity.createCalendarEvent(mEvent, 0L);
                    fillData(false);
                    break;
                }
                case 91246242:
                    newCall(true);
                    break;
                case 91246243:
                    newCall(false);
                    break;
                default:
                    break;
            }
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

	public void onImageEditNote(View view) {
		// Must come first because mInfo is dereferenced on the next line.
		ensureExistingNote(view);

		// A note that already has a photo skips the menu and goes straight to choice 2374004. The
		// second argument is true only for notes whose sheet type is -1.
		if(mInfo.hasPhoto() == true)
		{
			choiceChosen(2374004, mInfo.getSheetType() == -1);
		}
		else
		{
			IconContextMenu icm = new IconContextMenu(this);

			icm.addItem(R.string.createPhoto, R.drawable.camera, 2374004, false);
            icm.addItem(R.string.captureVideo, R.drawable.video, 2374005, false);
			icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2374003, false);

			icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					choiceChosen(menuId, mInfo.getSheetType() == -1);
				}
			});

			Dialog d = icm.createMenu("What would you like to send?", 0);
			d.show();
			App.fixDlgStyle(d);
		}
	}

	/**
	 * Chooses the action from the note's content in a fixed order: audio, video, attachment,
	 * event. Only when none of these applies, or the attachment files are missing, does it fall
	 * through to the edit menu at the end.
	 */
	public void onEditNote(View view) {
		if (mInfo != null && mInfo.hasAudio()) {
			if (mWeArePlaying == false) {
				mPlayButton = (ImageView)view;
				// Plays the note's audio file from the path DataAdapter derives from the note id.
				startPlaying(new DataAdapter().getFileStreamPath(DataAdapter.getAudioFileName(mInfo.getId())).getAbsolutePath());
			}
			else {
				if (view == mPlayButton) {
					pausePlaying();
					// The flag is cleared only when the playing view was tapped and playback
					// paused.
					mWeArePlaying = false;
				}
			}
			return;
		}
        else if (mInfo != null && mInfo.hasVideo()) {

            Intent target = new Intent(Intent.ACTION_VIEW);
            try {
                DataAdapter adapter = new DataAdapter();
                File file = adapter.getFileStreamPath(DataAdapter.getPhotoFileName(mInfo.getId()));
                Uri apkURI;
                // From Android M on, a FileProvider content URI with a read grant is passed to the
                // viewer, and older versions get a plain file URI.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    apkURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                    target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The stored file ends in .dat, so the MIME type is guessed from the name with
                    // .3gp in its place. For example "5.dat" is looked up as "5.3gp".
                    target.setDataAndType(apkURI, URLConnection.guessContentTypeFromName(file.getName().replace(".dat", ".3gp")));
                }
                else {
                    apkURI = Uri.fromFile(file);
                    target.setDataAndType(apkURI, URLConnection.guessContentTypeFromName(file.getName().replace(".dat", ".3gp")));
                }

                // Starts the viewer only if some activity can handle it. Any exception while
                // building the intent is swallowed and the method still returns.
                if(target.resolveActivityInfo(getPackageManager(), 0) != null)
                    startActivity(target);
            } catch (Exception e) {
            }
            return;
        }
		else if (mInfo != null && mInfo.hasAttachment()){
			boolean bExists = true;
			// localPath holds file names relative to the download folder, separated by semicolons.
			// "a.pdf;b.jpg" checks both files, and a path made only of semicolons splits into zero
			// names and counts as missing.
			String[] localFiles = mInfo.localPath.split(";");

			if(localFiles.length > 0) {
				for (String localFile : localFiles) {

					File f = new File(App.mDownloadFolder + "/" + localFile);
					if (!f.exists()) {
						bExists = false;
						break;
					}
				}
			}
			else
				bExists = false;

			// If every file exists, the file manager opens with all of them highlighted. If any is
			// missing there is no return here, so control reaches the edit menu below.
			if(bExists) {
				Uri apkURI;
				apkURI = Uri.parse(App.mDownloadFolder + "/");
				Intent i = new Intent(App.getContext(), FileManagerActivity.class);
				// The activity is started from the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("folder", apkURI.getPath());
				i.putExtra("highlight", mInfo.localPath);
				App.getContext().startActivity(i);
				return;
			}
		}
		else if (mInfo != null && mInfo.hasEvent()){
			// Event notes go to handleEventNote with false and skip the edit menu.
			handleEventNote(mInfo, false);
			return;
		}
		ensureExistingNote(view);

		IconContextMenu icm = new IconContextMenu(this);

		icm.addItem(R.string.createPhoto, R.drawable.camera, 2374010, false);
		// The choose-image item is offered only when the note has no photo yet, while taking a new
		// photo is always listed.
		if(mInfo == null || !mInfo.hasPhoto()) {
			icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2374009, false);
		}
		icm.addItem(R.string.createTextNote, R.drawable.type, 2374001, false);
		icm.addItem(R.string.createDrawing, R.drawable.draw,  2374002, false);

		icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				choiceChosen(menuId,  false);
			}
		});

		Dialog d = icm.createMenu(getString(R.string.whichNotePartEdit), R.drawable.type);
		d.show();
		App.fixDlgStyle(d);
	}

	public void onInsertEmo(View view) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflates the emoji grid. The GridView's adapter supplies the icons, and a tapped
        // position indexes EmojiSupport.mEmoDefaultStrings.
        View layout = inflater.inflate(R.layout.emo_chooser, (ViewGroup) findViewById(R.id.layout_root)); 
                
        GridView gridview = (GridView) layout.findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChatViewActivity.this);
        alertDialogBuilder.setView(layout);
		final AlertDialog alertEmoChooser = alertDialogBuilder.create(); 
		
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	EditText et = (EditText)findViewById(R.id.edit_text);
            	
                // The emoji span is sized to the edit field's text size so it matches the typed
                // text.
                Spannable spannable = EmojiSupport.getEmotifiedText(EmojiSupport.mEmoDefaultStrings[position], (int)et.getTextSize(), true);
            	// With the field focused and a valid cursor, a space goes in at the cursor and the
            	// emoji goes in at the selection start read again afterwards. Otherwise both are
            	// appended at the end.
            	if ( et.hasFocus() && et.getSelectionStart() >= 0 ){
            		et.getText().insert(et.getSelectionStart(), " ");
            		et.getText().insert(et.getSelectionStart(), spannable);
            	}
            	else{
            		et.getText().append(" ");
            		et.getText().append(spannable);
            	}            	
            	
				// The dialog is closed after one pick; any failure while dismissing is ignored.
				try {alertEmoChooser.dismiss();}catch(Exception e){}				
            }
        });

        alertEmoChooser.show();				
		
		App.fixDlgStyle(alertEmoChooser);
	}

	public void onChooseLifetime(View view) {
		ensureExistingNote(view);
		
		// Labels and itemsL are parallel arrays, and itemsL is in seconds. The last label pairs
		// with 0, the value saved for it.
		final CharSequence[] items = {	App.getContext().getResources().getString(R.string.time10s), 
                                        App.getContext().getResources().getString(R.string.time1min), 
                                        App.getContext().getResources().getString(R.string.time10min), 
                                        App.getContext().getResources().getString(R.string.time1h), 
                                        App.getContext().getResources().getString(R.string.time10h), 
                                        App.getContext().getResources().getString(R.string.timeEndless)};
		final long[] itemsL = new long[] { 10,
										   60, 
										   10 * 60, 
                                           60 * 60, 
										   10 * 60 * 60, 
                                           0};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enterAutoDeleteTime);
		int selectedIndex = 0;
		// Preselects the entry that matches the stored time: a stored 600 gives index 2. A value
		// matching no entry leaves the index at itemsL.length.
		while (selectedIndex < itemsL.length && itemsL[selectedIndex] != mInfo.getAutoDeleteTime())
			selectedIndex++;

		
		builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
                // A tap saves the chosen time at once through a DataAdapter update and closes the
                // dialog, with no separate OK step.
                mInfo.setAutoDeleteTime(itemsL[pos]);
				DataAdapter fda = new DataAdapter();
				
				fda.open(false);
				fda.updateBotherMeNote(mInfo);
				fda.close();	
				
				// alert is a field because this listener is created before builder.create()
				// returns the dialog.
				try {alert.dismiss();}catch(Exception e){}				
			}
		});
		
		alert = builder.create();
		alert.show();	
		App.fixDlgStyle(alert);
	}

    public void onPrivateEncrytPW(View view) {
        
    	if(mChatWith.equals(""))
    		return;
    	
    	// Contact slot 16 holds the private password. The same slot is read here, cleared by
    	// DELETE and written by AskUserForPrivateEncPW.
    	String privateEncPW = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 16);
    	// With no password stored, the user goes straight to the entry dialog and the
    	// change/delete/show menu is skipped.
    	if(privateEncPW == null || privateEncPW.equals("")) {
    		AskUserForPrivateEncPW();
    		return;
    	}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
     
        final CharSequence[] items = {App.getContext().getResources().getString(R.string.changePrivateEncryptionPW), 
                                      App.getContext().getResources().getString(R.string.deletePrivateEncryptionPW), 
                                      App.getContext().getResources().getString(R.string.showPrivateEncryptionPW)};
        
        encPwAlertMode = EncPwAlertMode.CHANGE;
        // Choosing an item only records the mode; nothing happens until OK is pressed.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int disp) { 
        		if(disp == 0) {
        			encPwAlertMode = EncPwAlertMode.CHANGE;
        		}
        		else
            	if(disp == 1) {
            		encPwAlertMode = EncPwAlertMode.DELETE;
            	}
        		else
                if(disp == 2) {
                	encPwAlertMode = EncPwAlertMode.SHOW;
                }
			}  
		});  
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				if(encPwAlertMode == EncPwAlertMode.CHANGE) {
					AskUserForPrivateEncPW();
				}
				else
				if(encPwAlertMode == EncPwAlertMode.DELETE) {
						// Delete writes an empty string, which the null-or-empty checks in this
						// class treat as no password.
						XMPPTransfer.updateXMPPContactInDBbyUserid(mChatWith, "", 16);
				}
				else if(encPwAlertMode == EncPwAlertMode.SHOW) {
					ShowPrivateEncPW();
				}
			}
		}); 
		

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}  
		});	 
	 
		AlertDialog alertD = builder.create();
		alertD.show();		
		App.fixDlgStyle(alertD);
    }

    public void ShowPrivateEncPW() {
        String privateEncPW = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 16);
		// Does nothing if the password was deleted in the meantime.
		if (privateEncPW == null || privateEncPW.equals(""))
			return;

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
     
	        // Quotes make leading or trailing spaces in the password visible.
	        builder.setMessage("\"" + privateEncPW + "\"");
				
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
	
	 
		AlertDialog alertD = builder.create();
		alertD.show();		
		App.fixDlgStyle(alertD);
    }

	// Switches the selfie check of the current note on or off
	// and stores the note
	private void toggleEyeCheck() {
		
		// The local variable shadows the field, and nothing happens when no note is loaded.
		DataAdapter.BotherMeNoteInfo mInfo;
		DataAdapter fda = new DataAdapter();

		if (this.mInfo != null) {
			mInfo = this.mInfo;
			mInfo.setSelfieCheck( !mInfo.hasSelfieCheckSet());  
			
			fda.open(false);
			fda.updateBotherMeNote(mInfo);			
			fda.close();				
		}
	}

	public void onEyeCheck(View view) {
		ensureExistingNote(view);

		// Turning the check off happens at once. Turning it on first shows an explanation, and the
		// toggle runs only after OK.
		if(mInfo.hasSelfieCheckSet()) {
			toggleEyeCheck();
		}
		else {
			AlertDialog selfieCheckInfo = new AlertDialog.Builder(this)
			.setMessage(R.string.selfieCheckSet)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					toggleEyeCheck();
				}
			})
			.create();
			selfieCheckInfo.show();		
			App.fixDlgStyle(selfieCheckInfo);
		}
	}

	@SuppressLint("NewApi")
	public void onSelfieCheck(View view) {
	    // On Android M and later, a missing camera permission triggers a request and a return, so
	    // SelfieCheckActivity opens only once the permission is held.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 91246236);
                return;
            }
        }
        Intent selfieCheckIntent = new Intent(ChatViewActivity.this, SelfieCheckActivity.class);
        // The new-task flag is added and the partner id is passed so the selfie screen knows which
        // chat it belongs to.
        selfieCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		selfieCheckIntent.putExtra("EXTRA_CHAT_WITH", mChatWith);
	 
	    startActivity(selfieCheckIntent);
	}

	public void AskUserForPrivateEncPW() {
    
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);  
   	 
   	 
   	 	builder.setTitle(R.string.app_name);

   	    builder.setMessage(R.string.pleaseSetEncryptionPW);
   	 
   	 	builder.setIcon(R.mipmap.ic_launcher);
   	 
   	 	// The dialog cannot be cancelled by back or an outside tap, so it closes only through OK
   	 	// or Cancel.
   	 	builder.setCancelable(false);
   	 
   	 	// Use an EditText view to get user input.  
   	 	LinearLayout layout = new LinearLayout(this);
   	 	layout.setOrientation(LinearLayout.VERTICAL);
   	 	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   	 	layout.setLayoutParams(params);

   	 	final EditText input1 = new EditText(this);
   	 	final EditText input2 = new EditText(this);

   	 	input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Fills the fields with text kept from an earlier opening; the confirm field shows a hint
		// only when nothing was kept.
		if(ChatViewActivity.encPWFromUser1!=null) {
			input1.setText(ChatViewActivity.encPWFromUser1);
		}

   	 	input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		if(ChatViewActivity.encPWFromUser2!=null) {
			input2.setText(ChatViewActivity.encPWFromUser2);
		}
		else {
			input2.setHint(App.getContext().getResources().getString(R.string.confirmPassword));
		}
   	 
   	 	final TextView tv1 = new TextView(this);
   	 	final TextView tv2 = new TextView(this);
   	 	TextView infoTV = new TextView(this);
   	 	final TextView spacerTV = new TextView(this);

   	 	tv1.setText("");
   	 	infoTV.setText(App.getContext().getResources().getString(R.string.minChars));
   	 	infoTV.setPadding(10,0,0,0);
   	 	spacerTV.setText("");

   	 	layout.addView(tv1);
   	 	layout.addView(input1);
   	 	layout.addView(tv2);
   	 	layout.addView(input2);
   	 	layout.addView(infoTV);
   	 	layout.addView(spacerTV);
   	 	builder.setView(layout);

   	 	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
   	 		public void onClick(DialogInterface dialog, int which) {  

   	 			ChatViewActivity.encPWFromUser1 = input1.getText().toString();
                ChatViewActivity.encPWFromUser2 = input2.getText().toString();
	    		// A password is saved only if it has at least 6 characters and both fields match.
	    		// "abc12" is rejected for length, and "abcdef"/"abcdeg" for mismatch. On rejection
	    		// the typed text stays in the static fields, so the next opening is filled with
	    		// it.
	    		if(ChatViewActivity.encPWFromUser1.length() < 6 || !ChatViewActivity.encPWFromUser1.equals(ChatViewActivity.encPWFromUser2)) 
	    			return;

				XMPPTransfer.updateXMPPContactInDBbyUserid(mChatWith, ChatViewActivity.encPWFromUser1, 16);
	    		// After a successful save, the kept input and the dialog reference are cleared so
	    		// the next opening starts empty.
	    		ChatViewActivity.encPWFromUser1 = null;
                ChatViewActivity.encPWFromUser2 = null;
	    		ChatViewActivity.alertPrivPW = null;
	    	}  
	    });

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) { 
				// Cancel discards the kept input in the same way.
				ChatViewActivity.encPWFromUser1 = null;
                ChatViewActivity.encPWFromUser2 = null;

	    		ChatViewActivity.alertPrivPW = null;
	    	}
		});

		ChatViewActivity.alertPrivPW = builder.create();
		// tv2 shows CheckPasswordMatch's status for the two fields. It is computed when the dialog
		// appears and again after every edit in either field.
		ChatViewActivity.alertPrivPW.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), ChatViewActivity.alertPrivPW));
			}
		});

		input1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), ChatViewActivity.alertPrivPW));
    	   }
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		input2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				tv2.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), ChatViewActivity.alertPrivPW));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

	    ChatViewActivity.alertPrivPW.show();
		App.fixDlgStyle(ChatViewActivity.alertPrivPW);
    }

/*
 * Turns the note being edited in a chat into a sent message and starts audio or video calls with
 * the chat partner. The edited note is held in mInfo. onSendNote and the long-press menu save it
 * with send state 4 and then hand it to XMPPTransfer, either to one user or to a list of group
 * members. sendNotesWithSameCreationTime then sends any unsent media notes that share its creation
 * time. ResetEditingBubble runs after each send to restore the previously supplanted note or clear
 * the editor. The reply fields mReplySender and mReplyText are read once by onSendNote and then
 * cleared.
 */

    /**
     * Copies both entries into the static fields and returns a bold symbol. The symbol is a green
     * "=" only when both match and have at least 6 characters, and that case also enables the
     * dialog's positive button. Example: "abc12" twice has length 5, so it gives a red "=" and the
     * button stays disabled. Two different strings give a red "≠". A null ep1 throws at length().
     */
    private CharSequence CheckPasswordMatch(String ep1, String ep2, final AlertDialog dialog) {
        Spanned retval;
        encPWFromUser1 = ep1;
        encPWFromUser2 = ep2;
        if ((encPWFromUser1.length() >= 6) && encPWFromUser1.equals(encPWFromUser2)) {
            retval = Html.fromHtml("<b><big><font color='green'>&nbsp;=</font></big></b>");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        else {
            if (encPWFromUser1.equals(encPWFromUser2))
                retval = Html.fromHtml("<b><big><font color='red'>&nbsp;=</font></big></b>");
            else
                retval = Html.fromHtml("<b><big><font color='red'>&nbsp;&ne;</font></big></b>");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        return retval;
    }

    public void onDeleteNote(View v)
    {
        // Without a current note there is nothing to delete, so the call does nothing.
        if (mInfo != null) {
            DataAdapter.DeleteNote(mInfo.getId());
            ResetEditingBubble();
        }
    }

    void ResetEditingBubble() {
        // reset to new bubble
        mInfo = mSupplantedInfo;
        // Cleared at once, so a second reset finds nothing to restore and clears the editor fully.
        mSupplantedInfo = null;
        // With a restored note, the bubble is refreshed from that note's id and none of the
        // widgets below are cleared.
        if (mInfo != null) {
            updateCurrentNote(mInfo.getId());
            return;
        }
        ((LinearLayout)findViewById(R.id.replyStuff)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.closeButton)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.vPlayOv)).setVisibility(View.GONE);
        ImageView iv = (ImageView) findViewById(R.id.edit_sheet_image);
        ((RelativeLayout) iv.getParent()).getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Clears the previously shown image before hiding the view.
        iv.setImageURI(Uri.parse(""));
        iv.setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.insertEmo)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.sendNote)).setVisibility(View.GONE);
        // The microphone is shown and enabled again, while the send button above is hidden.
        ImageView v = (ImageView) findViewById(R.id.micro);
        v.setVisibility(View.VISIBLE);
        v.setEnabled(true);
        EditText et;
        (et = (EditText) findViewById(R.id.edit_text)).setText("");
        et.setVisibility(View.VISIBLE);
        // Focus goes back to the emptied text field, ready for a new note.
        et.requestFocus();
    }

    public void onReplyClose(View v) {
        ((LinearLayout) findViewById(R.id.replyStuff)).setVisibility(View.GONE);
        // Clearing both fields keeps onSendNote from adding the quoted reply to the next note.
        mReplySender = null;
        mReplyText = null;
    }

    /**
     * Shows a menu with three ways to choose who gets the current note in a group chat. onSendNote
     * also calls it when the last note's receivers differ in count from the group.
     */
    void onLongPressSendButton() {
        ensureExistingNote(findViewById(R.id.sendNote));
        // May be null; each branch that reads from it checks for null and an empty list first.
        final ChatAdapter ca = (ChatAdapter) getListAdapter();
        final XMPPTransfer xt = new XMPPTransfer(false);
        // Every member id is collected up front so the "all" choice can send without another
        // lookup.
        final XMPPTransfer.GroupMember[] groupUsers = XMPPTransfer.getChatGroupUsers(mChatWith);
        final ArrayList<String> userIds = new ArrayList<String>();
        for (XMPPTransfer.GroupMember useridname:groupUsers) {
            userIds.add(useridname.userid);
        }

        IconContextMenu icc = new IconContextMenu(ChatViewActivity.this);
        // Local ids that tell the three menu items apart in the click listener.
        final int FORWARD_TO_LAST = 2377001;
        final int FORWARD_TO_ALL  = 2377002;
        final int FORWARD_TO_MANY = 2377003;
        
        icc.addItem(this.getString(R.string.sendoptionLast), R.drawable.send_last, FORWARD_TO_LAST);
        icc.addItem(this.getString(R.string.sendoptionAll), R.drawable.send_multi, FORWARD_TO_ALL);
        icc.addItem(this.getString(R.string.sendoptionChoose), R.drawable.send_direct_b, FORWARD_TO_MANY);

        icc.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onClick(int menuId) {
                if (menuId == FORWARD_TO_LAST) {
                    if (ca != null && ca.getCount() > 0) {
                        // This local mInfo is the last note in the list and hides the field, so
                        // the field is reached through ChatViewActivity.this.mInfo.
                        DataAdapter.BotherMeNoteInfo mInfo = (DataAdapter.BotherMeNoteInfo) ca.getItem(ca.getCount() - 1);
                        // Takes the receivers from the last note's group string by dropping
                        // everything up to the first colon and splitting the rest on colons.
                        // Example: "g1:u1:u2" gives ["u1","u2"]. With no colon, indexOf returns
                        // -1, so the whole string is split.
                        String m[] = mInfo.getMsgGroup().substring(mInfo.getMsgGroup().indexOf(":") + 1).split(":");
                        xt.SendGroupNote(ChatViewActivity.this.mInfo, mChatWith, m);
                        fillData(true);
                        ResetEditingBubble();
                    }
                }
                else if (menuId == FORWARD_TO_ALL) {
                    xt.SendGroupNote(ChatViewActivity.this.mInfo, mChatWith, userIds.toArray(new String[userIds.size()]));
                    fillData(true);
                    ResetEditingBubble();
                }
                else if (menuId == FORWARD_TO_MANY) {
                    // The note is saved with send state 4 before the picker opens, so it is stored
                    // under that state while the user chooses receivers.
                    ChatViewActivity.this.mInfo.setSendState(4);
                    DataAdapter da = new DataAdapter();
                    da.open(false);
                    da.updateBotherMeNote(ChatViewActivity.this.mInfo);
                    da.close();
                    Intent getUsersActivity = new Intent(ChatViewActivity.this, GroupMemberActivity.class);
                    getUsersActivity.putExtra("groupId", ChatViewActivity.this.mChatWith);
                    getUsersActivity.putExtra("selectMembers", true);
                    // find last message sender
                    if(ca != null && ca.getCount() > 0) {
                        DataAdapter.BotherMeNoteInfo mInfo = (DataAdapter.BotherMeNoteInfo) ca.getItem(ca.getCount() - 1);
                        // The last sender is passed only when the last note was received
                        // (receiveTime above 0) and its send state is none of 1 to 4.
                        if(mInfo.getReceiveTime() > 0 && mInfo.getSendState() != 4
                                && mInfo.getSendState() != 1
                                && mInfo.getSendState() != 2
                                && mInfo.getSendState() != 3)
                            getUsersActivity.putExtra("msgSender", mInfo.getMsgFrom());
                        getUsersActivity.putExtra("lastMsgUsers", mInfo.getMsgGroup().substring(mInfo.getMsgGroup().indexOf(":")+1).split(":"));
                    }

                    // Request code 2211 marks this picker's result when it returns to the
                    // activity.
                    ChatViewActivity.this.startActivityForResult(getUsersActivity, 2211);
                }
            }
        });
        // The menu has an empty title; its style is adjusted only after it is shown.
        Dialog d = icc.createMenu("", 0);
        d.show();
        App.fixDlgStyle(d);
    }

    /**
     * Sends the other unsent notes that share the current note's recipient and creation time. It
     * returns at once unless the current note itself has a photo, video or attachment.
     */
    public void sendNotesWithSameCreationTime(String[] msgTo, long creationTime) {
        if(!mInfo.hasPhoto() && !mInfo.hasVideo() && !mInfo.hasAttachment())
            return;
        DataAdapter da = new DataAdapter();
        da.open(false);
        // double quotes inside the quoted value are escaped by doubling them
        Cursor c = da.fetchAllBotherMeNotesWhere("msgTo = \"" + String.valueOf(mInfo.getMsgTo()).replace("\"", "\"\"") + "\" AND creationTime = " + creationTime +
                " AND sendState = 0");
        // Visits each matching row in turn. The cursor and database are closed only after every
        // row has been handled.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            DataAdapter.BotherMeNoteInfo msg = DataAdapter.createBotherMeNoteInfoFromCursor(c);
            // Rows without media are skipped; each media note is given a group if it lacks one,
            // saved with send state 4, then sent.
            if (msg.hasPhoto() || msg.hasVideo() || msg.hasAttachment()) {
                if (msg.getMsgGroup() == null)
                    msg.setMsgGroup(mChatWith);
                msg.setSendState(4);
                da.updateBotherMeNote(msg);
                XMPPTransfer xt = new XMPPTransfer(false);
                // A non-null msgTo sends to that list of group members; null sends to mChatWith
                // alone, as onSendNote does for a single contact.
                if (msgTo != null) {
                    XMPPTransfer.writeToLogFile("ChatViewActivity onSendNote -> sendNotesWithSameCreationTime: SendNoteToGroupMembers of " + mChatWith + "\n");
                    xt.SendGroupNote(msg, mChatWith, msgTo);
                } else {
                    XMPPTransfer.writeXmppMsgToLogFile("ChatViewActivity onSendNote -> sendNotesWithSameCreationTime: SendNoteToUserid " + mChatWith + ", text=" + msg.getText());
                    xt.SendNote(msg, mChatWith);
                }
            }
            c.moveToNext();
        }
        c.close();
        da.close();
    }

    /**
     * Saves the current note and sends it to a single contact or to group members, then resets the
     * editor. The note is made sure to exist first, since every later step reads mInfo.
     */
    public void onSendNote(View v) {
        ensureExistingNote(v);

        // When no phone number is stored yet, the note id and target user are recorded and nothing
        // is sent.
        if (XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false).equals("")) {
            XMPPPhonenumber.SetNodeId(mInfo.getId());
            App.XMPPGlobals.setSendToUserid(mChatWith);
        }
        else if (mInfo != null && (mInfo.getSheetType() != -1 || !(mInfo.getText().equals("")) ||
                        mInfo.hasPhoto() || mInfo.hasAudio() || mInfo.hasVideo() || mInfo.hasAttachment() ||
                        mInfo.hasEvent())) {
            // When the contact's flag 10 is set, the note is not sent. A dialog appears instead,
            // and its OK button clears that flag. The user then has to send again.
            if (XMPPTransfer.getBoolFromContactDBbyUserid(
                    mChatWith,
                    10)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.unblockUser)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                XMPPTransfer.updateXMPPContactInDBbyUserid(mChatWith, false, 10);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked Cancel */
                            }
                        })
                        .create();
                alertDialog.show();
                App.fixDlgStyle(alertDialog);
                return;
            }
            // A note without a group is tied to the current chat before saving.
            if (mInfo.getMsgGroup()==null)
                mInfo.setMsgGroup(mChatWith);
            // Read before the note is saved, so sendNotesWithSameCreationTime can find the notes
            // created at the same time.
            long creationTime = mInfo.getCreationTime();
            mInfo.setSendState(4);
            DataAdapter da = new DataAdapter();
            da.open(false);

            // connect forward info with the reply
            if (mReplyText != null && mReplyText.length()>0) {
                // The quoted reply goes in front of the note text, separated by "<rs/>". Example:
                // sender "Ann", reply "hi", text "ok" gives "Ann\nhi<rs/>ok".
                mInfo.setText(mReplySender+"\n"+mReplyText+"<rs/>"+mInfo.getText());
                mReplySender = null; mReplyText = null;
            }

            da.updateBotherMeNote(mInfo);
            da.close();

            XMPPTransfer xt = new XMPPTransfer(false);

            // Checks the state that was set to 4 just above and written to the database.
            if (mInfo.getSendState() == 4) {
                XMPPTransfer.GroupMember[] groupUsers = XMPPTransfer.getChatGroupUsers(mChatWith);
                ArrayList<String> userIds = new ArrayList<String>();
                for (XMPPTransfer.GroupMember useridname:groupUsers) {
                    userIds.add(useridname.userid);
                }
                // A value above 0 takes the group path; bit 2 of the same value allows sending
                // even when the receiver counts differ.
                int groupUserInfo = (int)XMPPTransfer.getIntFromContactDBbyUserid(
                        mChatWith,
                        19);

                if (groupUserInfo > 0) {
                    // GROUP
                    String m[];
                    XMPPTransfer.writeToLogFile("ChatViewActivity onSendNote: SendNoteToGroupMembers of " + mChatWith + "\n");
                    ChatAdapter ca = (ChatAdapter)getListAdapter();
                    if (ca != null && ca.getCount() > 0) {
                        // Again a local mInfo for the last list entry; this.mInfo at the send call
                        // below is the note being sent.
                        DataAdapter.BotherMeNoteInfo mInfo = (DataAdapter.BotherMeNoteInfo) ca.getItem(ca.getCount() - 1);
                        if (mInfo != null && mInfo.getMsgGroup() != null) {
                            m = mInfo.getMsgGroup().substring(mInfo.getMsgGroup().indexOf(":") + 1).split(":");
                            // Example: groupUserInfo 3 gives 3 & 2 = 2, so the note is sent even
                            // if the counts differ; with 1 the counts must be equal.
                            boolean sendWithFaultyInfo = ((groupUserInfo & 2) > 0);
                            if ((m.length == groupUsers.length) || sendWithFaultyInfo) {
                                xt.SendGroupNote(this.mInfo, mChatWith, m);
                                sendNotesWithSameCreationTime(m, creationTime);
                                fillData(true);
                                ResetEditingBubble();
                                return;
                            }
                        }
                        // receivers of the last note don't match the group: let the user choose
                        onLongPressSendButton();
                        return;
                    }
                    else {
                        // With an empty or null list adapter, the local mInfo above is out of
                        // scope, so the field is sent to every member.
                        xt.SendGroupNote(mInfo, mChatWith, userIds.toArray(new String[userIds.size()]));
                        sendNotesWithSameCreationTime(userIds.toArray(new String[userIds.size()]), creationTime);
                        fillData(true);
                        ResetEditingBubble();
                        return;
                    }
                } else {
                    XMPPTransfer.writeXmppMsgToLogFile("ChatViewActivity onSendNote: SendNoteToUserid " + mChatWith + ", text=" + mInfo.getText());
                    xt.SendNote(mInfo, mChatWith);
                    sendNotesWithSameCreationTime(null, creationTime);
                }
            }
            // Reached after a single-contact send, or when the state check above fails.
            fillData(true);
            ResetEditingBubble();
        }
    }

    /**
     * Checks that the contact can be called, asks for camera and microphone permission if needed,
     * and then invites the contact to a new room. A call screen opens only if the invite was sent.
     */
    void newCall(boolean videocall) {
        final String platforms[] = XMPPTransfer.getStringsFromContactDBbyUserid(
                mChatWith,
                7);
        final String versions[] = XMPPTransfer.getStringsFromContactDBbyUserid(
                mChatWith,
                18);
        boolean callable = false;
        if (platforms != null) {
            for (int j = 0; j < platforms.length; j++) {
                // Entries are read in order and the loop stops at the first null.
                if (platforms[j] == null)
                    break;
                if (platforms[j].equals("android") || platforms[j].equals("ios")) {
                    // skip too old versions
                    if (versions == null || versions.length <= j
                            || Integer.parseInt(versions[j]) >= 736) {
                        callable = true;
                        break;
                    }
                }
            }
        }
        if (!callable) {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.contactCantBeCalled));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED)
                    || (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED)) {
                // The two request codes tell video from audio when the permission result comes
                // back; this call returns without starting anything.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        videocall ? 91246242 : 91246243);
                return;
            }
        }

        // The room id is an md5 of the own phone number, the current time and 15 random
        // characters, so each call gets a fresh room.
        String rndstr = XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + XMPPPhonenumber.getRandomString(15);
        String roomId = FileTransferActivity.md5(rndstr.getBytes());

        // The call globals are set before the invite is sent and reset if sending fails.
        App.mVideoChatIsActive = true;
        App.mLastRoomName = roomId;
        App.mWithVideo = videocall;
        App.mVideoChatWith = mChatWith;
        if (XMPPTransfer.sendVideoChatMsgToContact(mChatWith, 1, roomId, !videocall/*audioOnly*/, false)) {
            Uri roomUri = Uri.parse("https://chat.example:8081");

            // Start AppRTCMobile activity.
            Intent intent = new Intent(this, CallActivity.class);
            // The intent carries the room, the initiator role, the partner id and the media
            // settings; the second camera API and video are turned on only for video calls.
            intent.setData(roomUri);
            intent.putExtra("ROOMID", roomId);
            intent.putExtra("IS_INITIATOR", true);
            intent.putExtra("SENDERID", mChatWith);
            intent.putExtra("LOOPBACK", false);
            intent.putExtra("VIDEO_CALL", videocall);
            intent.putExtra("CAMERA2", videocall);
            intent.putExtra("VIDEOCODEC", "VP8");
            intent.putExtra("HWCODEC", true);
            intent.putExtra("CAPTURETOTEXTURE", true);
            intent.putExtra("AUDIOCODEC", "OPUS");
            startActivity(intent);
        }
        else {
            // The invite could not be sent, so the active state, room name and partner are cleared
            // and a retry message is shown.
            App.mVideoChatIsActive = false;
            App.mLastRoomName = "";
            App.mVideoChatWith = "";
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
        }
    }

/*
 * Drives the chat screen's secondary actions: an icon menu for the compose bubble and the
 * action-bar options menu. onBubbleOptions builds an IconContextMenu whose entries depend on the
 * current note (mInfo), the recording state and contact-database values, then sends the chosen
 * numeric id to note editors, call threads, a file picker, the calendar, emoji or a payment
 * submenu. The options menu adds entries by hand before inflating the chat menu, and
 * onOptionsItemSelected handles going back, settings, the store page, contact sync, making a group
 * from the current chat and group preferences. Every path keys its lookups and intents on
 * mChatWith.
 */

	/**
	 * Item ids passed to addItem are plain integers matched again in the click switch below, so an
	 * id changed in one place must change in the other. The extra boolean given to some entries is
	 * computed from current state: a selfie check on the note, a stored password, or an
	 * auto-delete time above 0.
	 */
	public void onBubbleOptions(View source)
	{
		SharedPreferences preferences     = PreferenceManager.getDefaultSharedPreferences(ChatViewActivity.this);
		// With no stored preference the encryption entry is offered by default.
		boolean           isEncryptedNote = preferences.getBoolean("encryptNotes", true);
		String            userId          = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3);

		// no encryption option for the special group contact
		if (userId != null && userId.equals("55566727777877678"))
			isEncryptedNote = false;
		IconContextMenu icm = new IconContextMenu(ChatViewActivity.this);
		icm.addItem(R.string.requestEyecheck, R.drawable.eye_check, 23493, (mInfo != null && mInfo.hasSelfieCheckSet()));
		if (isEncryptedNote)
		{
			// Column 16 of the contact row is read as a string, and a non-empty value sets the
			// encryption entry's flag.
			String PW = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 16);
			icm.addItem(R.string.encryption, R.drawable.chat_e2e_on, 23492, (PW != null && PW.length() > 0));
		}
		icm.addItem(R.string.timedDelete, R.drawable.timer_delete, 23491, (mInfo != null && mInfo.getAutoDeleteTime() > 0));
		// File transfer, appointment, media and edit entries only appear when the note holds no
		// photo, audio, video or attachment and nothing is being recorded.
		if ((mInfo == null ||
				(!mInfo.hasPhoto() && !mInfo.hasAudio() && !mInfo.hasVideo() && !mInfo.hasAttachment())
		) && !mWeAreRecording)
		{
			icm.addItem(R.string.fileTransfer, R.drawable.file_transfer, 23495, false);
			icm.addItem(getString(R.string.appointment), R.drawable.calendar, 23496);
			icm.addItem(getString(R.string.media), R.drawable.camera, 23494);
			icm.addItem(getString(R.string.editContact), R.drawable.note_edit, 2374002);
		}
		// Emoji stays available for notes with only text or an attachment, but not once audio,
		// video, photo or an event is attached; recording state is not checked here.
		if (mInfo == null ||
					(!mInfo.hasAudio() && !mInfo.hasVideo() && !mInfo.hasPhoto() && !mInfo.hasEvent()))
				icm.addItem(getString(R.string.emoji), R.drawable.emo_a_1_smile, 2374011);
		// Payment is only offered while XMPP log writing is enabled, and never for the user's own
		// chat or a group chat.
		if (XMPPTransfer.enableWriteXmppMsgsToLogFile)
		{
			boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
			String xmppUserid = XMPPTransfer.getSharedPreferencesString_Cached("myXmppUserid");
			if (!mChatWith.equals(xmppUserid) && !isGroup)
				icm.addItem(getString(R.string.payment), R.drawable.omega_payment, 2374012);
		}
		icm.addItem(getString(R.string.videoChat), R.drawable.video_chat, 2374006);
		icm.addItem(getString(R.string.voiceChat), R.drawable.voice_chat, 2374007);

		String jid = App.XMPPGlobals.getMyXmppJid();
		String pw  = App.XMPPGlobals.getMyXmppPW();
		// Cloud sharing needs both a stored jid and password; if either is null or empty the entry
		// is left out.
		if (jid != null && !jid.equals("") && pw != null && !pw.equals(""))
		{
			icm.addItem(getString(R.string.shareCloud), R.drawable.cloud_share, 2374008);
		}

		icm.setOnClickListener(
				new IconContextMenu.IconContextMenuOnClickListener()
				{
					public void onClick(int menuId)
					{
						switch (menuId)
						{
							case 2374002:
								onEditNote(findViewById(R.id.edit_text));
								break;
							case 2374006:
								// The phone-number read and newCall run on a new thread, off the
								// UI thread; the returned number is discarded and the call starts
								// either way.
								Runnable runnable = new Runnable()
								{
									public void run()
									{
										XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
										newCall(true);
									}
								};
								new Thread(runnable, "newCall_video").start();
								break;
							case 2374007:
								Runnable runnableVoice = new Runnable()
								{
									public void run()
									{
										XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
										newCall(false);
									}
								};
								new Thread(runnableVoice, "newCall_voice").start();
								break;
							case 2374008:
								Runnable runnableShare = new Runnable()
								{
									public void run()
									{
										// A negative privateProfile value selects the private
										// cloud, anything else, including 0, the corporate one.
										String  cloudType   = FileTransferActivity.getSharedPreferencesInt("privateProfile")<0?"priv":"corp";
										FunctionChoiceActivity.shareCloudCore(mChatWith, -1, cloudType);

										// After sharing, the chat is reopened through the
										// application context, which needs FLAG_ACTIVITY_NEW_TASK;
										// SINGLE_TOP lets an existing top instance receive it.
										Intent preferencesIntent = new Intent(App.getContext(), ChatViewActivity.class);
										preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										preferencesIntent.putExtra("EXTRA_CHAT_WITH", mChatWith);
										App.getContext().startActivity(preferencesIntent);
									}
								};
								new Thread(runnableShare, "shareCloud").start();
								break;
							case 23491:
								onChooseLifetime(findViewById(R.id.edit_text));
								break;
							case 23492:
								onPrivateEncrytPW(findViewById(R.id.edit_text));
								break;
							case 23493:
								onEyeCheck(findViewById(R.id.edit_text));
								break;
							case 23494:
								onImageEditNote(findViewById(R.id.edit_text));
								break;
							case 23495:
								// On API 23 and later a missing storage write permission only
								// triggers the request (code 4565); the picker is not opened in
								// this pass.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&& checkSelfPermission(
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED)
								{
									requestPermissions(new String[]{
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4565);
								}
								else
								{
									final String fromPhonenumber = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
									// An empty phone number aborts the transfer before any picker
									// opens.
									if (fromPhonenumber.isEmpty())
									{
										return;
									}
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
									intent.setType("*/*");
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
									String[] mimeTypes={"image/*","audio/*","application/*","text/*","video/*"};
									intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

									if (subActivityStarted)
										return;
									subActivityStarted = true;
									try
									{
										// Chooser results come back with request code 4562.
										startActivityForResult(
												Intent.createChooser(intent, "Select a File to Upload"), 4562);
									}
									catch (ActivityNotFoundException ex)
									{
										// no document picker available: fall back to the built-in file manager
										intent = new Intent(ChatViewActivity.this, FileManagerActivity.class);
										// The built-in file manager starts in the download folder
										// in pick mode.
										intent.putExtra("folder", App.mDownloadFolder);
										intent.putExtra("pickFile", true);
										startActivityForResult(intent, 4565);
									}
								}
								break;
							case 23496:
								Intent eventIntent=new Intent(ChatViewActivity.this, CalendarEventActivity.class);
								eventIntent.putExtra("receiverUserId",mChatWith);
								EditText editText = (EditText)findViewById(R.id.edit_text);
								// Any existing note or typed text is saved first; its id is passed
								// to the calendar only when that note holds no media, event or
								// attachment, otherwise the event screen gets just the receiver.
								if (mInfo != null || editText.getText().length() > 0)
									ensureExistingNote(findViewById(R.id.edit_text));
								if (mInfo!=null && !mInfo.hasAudio() && !mInfo.hasVideo() && !mInfo.hasEvent()
									&& !mInfo.hasPhoto() && !mInfo.hasAttachment()
								)
									eventIntent.putExtra("noteId", mInfo.getId());
								startActivityForResult(eventIntent, 2213);
								break;
							case 2374011:
								onInsertEmo(null);
								break;
							case 2374012:
								// Payment opens a second icon menu; both entries start
								// RequestPaymentActivity with the same chat id and differ only in
								// isRequest.
								IconContextMenu icmPayment = new IconContextMenu(ChatViewActivity.this);
								icmPayment.addItem(getString(R.string.paymentRequest), R.drawable.omega_payment_request, 2374013);
								icmPayment.addItem(getString(R.string.sendPayment), R.drawable.omega_payment_send, 2374014);
								icmPayment.setOnClickListener(
										new IconContextMenu.IconContextMenuOnClickListener()
										{
											public void onClick(int menu)
											{
												switch (menu)
												{
													case 2374013:
														Intent intentRequest = new Intent(ChatViewActivity.this, RequestPaymentActivity.class);
														intentRequest.putExtra("isRequest", true);
														intentRequest.putExtra("chatWith", mChatWith);
														startActivity(intentRequest);
														break;
													case 2374014:
														Intent intentSend = new Intent(ChatViewActivity.this, RequestPaymentActivity.class);
														intentSend.putExtra("isRequest", false);
														intentSend.putExtra("chatWith", mChatWith);
														startActivity(intentSend);
														break;
												}
											}
										}
								);
								Dialog dialog = icmPayment.createMenu("", 0);
								dialog.show();
								App.fixDlgStyle(dialog);
								break;
						}
					}
				}
		);
		// The menu is built with an empty title and 0, and fixDlgStyle is applied only after
		// show(), as with every dialog in this class.
		Dialog dialog = icm.createMenu("", 0);
		dialog.show();
		App.fixDlgStyle(dialog);
	}

	/**
	 * A tap only ends a recording already in progress; otherwise it shows a toast telling the user
	 * to hold the button.
	 */
	public void onMicro(View source)
	{
		if (mWeAreRecording)
		{
			stopRecording(false);
		}
		else
		{
			Toast.makeText(ChatViewActivity.this, getString(R.string.holdToRecord), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Items are added by hand and menuPos tracks their index so getItem reaches the one just
	 * added: from an empty menu, update is item 0, sync 1, new group 2, and group preferences 3,
	 * or 2 when the new-group entry is skipped. If the package lookup fails, the remaining
	 * hand-added items are skipped but the chat menu is still inflated, minus its new-note entry.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();

		try
		{
			// The update entry's label is the installed version name followed by the update text.
			String versionText = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " " + getResources().getString(
					R.string.update);
			int menuPos=menu.size();
			menu.add(0, 1800, 0, versionText);
			menu.getItem(menuPos).setIcon(R.drawable.update);
			++menuPos;

			String syncText = getResources().getString(R.string.syncContacts);
			menu.add(0, 1802, 0, syncText);
			menu.getItem(menuPos).setIcon(R.drawable.sync);
			++menuPos;

			String userId = XMPPTransfer.getStringFromContactDBbyUserid(mChatWith, 3);
			// Making a group from the current chat is not offered for the special contact id.
			if (userId == null || !userId.equals("55566727777877678"))
			{
				String groupFromCurrentText = getResources().getString(R.string.newGroupFromCurrent);
				menu.add(0, 2113, 0, groupFromCurrentText);
				menu.getItem(menuPos).setIcon(R.drawable.send_multi);
				++menuPos;
			}

			boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19);
			if (isGroup)
			{
				String currentChatText = getResources().getString(R.string.groupPreferences);
				menu.add(0, 2114, 0, currentChatText);
				menu.getItem(menuPos).setIcon(R.drawable.send_multi);
			}
		}
		catch (PackageManager.NameNotFoundException ignored){}

		inflater.inflate(R.menu.chat, menu);
		menu.removeItem(R.id.menu_newNote);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ids 1800, 1802, 2113 and 2114 are the hand-added items from onCreateOptionsMenu; anything
	 * unmatched goes to the superclass.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" }) @Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Back navigation clears currentChatWith, hides the keyboard and saves any note or
			// typed text before finishing.
			preferences.edit().putString("currentChatWith", null).apply();

			EditText et = (EditText)findViewById(R.id.edit_text);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

			if (mInfo != null || et.getText().length() > 0)
				ensureExistingNote(findViewById(R.id.edit_text));
			finish();
			return true;
		}
		else if (id == R.id.menu_settings)
		{
			Intent preferencesIntent = new Intent(this, MessSettingsActivity.class);
			startActivityForResult(preferencesIntent, 1903);
			return true;
		}
		else if (id == 1800)// open the app's store page
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=com.misatix.android.billionairapp"));
				// FLAG_INCLUDE_STOPPED_PACKAGES is only added from API 12 on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				else
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				return true;
			}
			catch (Exception e)
			{
				// Any failure to start the store intent, such as no app handling the link, reports
				// the item as not handled.
				return false;
			}
		}
		else if (id == 1802)// sync contacts
		{
			XMPPTransfer.writeToLogFile("ChatViewActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
			XMPPTransfer.SyncContacts(true, false);
			return true;
		}
		else if (id == 2113) // new group from current chat
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The suggested name uses one past the stored counter: with nothing stored it is the
			// livingGroup label followed by 1.
			final int unnamedGroupCount = preferences.getInt("livingGroupCounter", 0) + 1;
			final EditText input = new EditText(this);
			input.setMaxLines(1);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText(getString(R.string.livingGroup) + unnamedGroupCount);

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The 20 dp side margins are converted with the system density, e.g. 60 px at density
			// 3.
			float dpi = Resources.getSystem().getDisplayMetrics().density;
			layout.setMargins((int)(20 * dpi), 0, (int)(20 * dpi), 0);
			input.setLayoutParams(layout);
			RelativeLayout group = new RelativeLayout(this);
			group.setLayoutParams(
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			group.addView(input);
			final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.enterGroupName)
				.setNegativeButton(android.R.string.no, null)
				.setView(group)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The name is stripped of forbidden characters and cut to its first 64
						// characters.
						String name = input.getText().toString();
						name = XMPPTransfer.removeForbiddenChars(name);
						if (name.length() > 64)
							name = name.substring(0, 64);

						Random rand = new Random();
						String phonenumber = XMPPPhonenumber.ReadPhonenumber();
						long ms = System.currentTimeMillis();
						// The group id hashes the phone number, the current milliseconds and a
						// random number below 100000, so groups created in the same millisecond
						// still usually differ.
						String keyMd5Hex = FileTransferActivity.md5((phonenumber + "" + ms + rand.nextInt(100000)).getBytes());

						// group id followed by the member user ids, separated by ':'
						String U1=null;
						// The member string starts with the new id; a single chat adds just the
						// peer, while a group copies each cached member, e.g. members a and b give
						// id:a:b.
						if (!XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19))
						{
							U1=keyMd5Hex+":"+mChatWith;
						}
						else
						{
							XMPPTransfer.GroupMember[] cachedGroupMembers=XMPPTransfer.getChatGroupUsers(mChatWith);
							U1=keyMd5Hex;
							for(XMPPTransfer.GroupMember addMem:cachedGroupMembers)
							{
								U1=U1+":"+addMem.userid;
							}
						}
						XMPPTransfer.updateChatGroupUsers(U1, true);

						// The new group is stored as a contact under the generated id and the
						// chosen name.
						XMPPTransfer.XMPPContact cxg = new XMPPTransfer.XMPPContact(null, null,
							keyMd5Hex, name,
							null, "android", "",
							false, "", "", "", true, 0);
						XMPPTransfer.addXMPPContactToDB(cxg);

						// The counter only advances when the name still starts with the default
						// label, so a custom name leaves the next suggestion unchanged.
						if (name.startsWith(getString(R.string.livingGroup)))
							preferences.edit().putInt("livingGroupCounter", unnamedGroupCount).apply();
						// The new group becomes currentChatWith before GroupMemberActivity opens
						// with selectMembers false; its result returns as 1906.
						preferences.edit().putString("currentChatWith", keyMd5Hex).apply();

						Intent i = new Intent(ChatViewActivity.this, GroupMemberActivity.class);
						i.putExtra("groupId", keyMd5Hex);
						i.putExtra("selectMembers",false);
						dialog.dismiss();
						startActivityForResult(i, 1906);
					}
				})
				.create();
			// OK is disabled whenever the text is blank after trimming; the prefilled default name
			// keeps it enabled until the user edits.
			input.addTextChangedListener(new TextWatcher()
			{
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override public void afterTextChanged(Editable s)
				{
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
				}
			});
			dialog.show();
			App.fixDlgStyle(dialog);
			return true;
		}
		else if (id == 2114) // group preferences
		{
			// Group preferences open for the current chat id with request code 2212.
			Intent intent = new Intent(this, GroupPreferencesActivity.class);
			intent.putExtra("groupId",mChatWith);
			startActivityForResult(intent, 2212);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every context-menu item is reported as handled without any action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return true;
	}

/*
 * Shows a chat as a list of notes and runs a background loop that, once a second, removes notes
 * whose auto-delete time has passed. The same loop updates a countdown label for one popped-up
 * note. It reads the list adapter's items and deletes the expired note from storage. It then hands
 * that note to the UI thread through a shared field and a zero progress value. Nested adapters
 * build chat rows by view type and an emoji image grid, and an image getter fills placeholder
 * drawables with images loaded from local files for HTML text.
 */

    private class CountdownDeleteTask extends AsyncTask<Void, Long, Boolean> {

        /**
         * Set on the background thread when a note expires, then read and cleared on the UI thread
         * in onProgressUpdate.
         */
        DataAdapter.BotherMeNoteInfo noteToDelete = null;

        @Override
        protected Boolean doInBackground(Void... params) {

            while (mCountdownDeleteTask == this) {
                ChatAdapter cda = (ChatAdapter) (getListAdapter());
                if (cda != null) {
                    // Local clock shifted by the server offset, which is multiplied by 1000
                    // because the offset is held in seconds while times here are in milliseconds.
                    long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                    long expiresAtMillis = 0;
                    for (int i = 0; i < cda.getCount(); i++) {
                        DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) cda.getItem(i);
                        if (note != null) {
                            boolean hasAutoDelete = false;
                            // Only notes with a positive receive time and a send state outside 1
                            // to 4 take part in auto-delete; getItemViewType uses the same test.
                            if (note.getReceiveTime() > 0 && note.getSendState() != 4 && note.getSendState() != 1 && note.getSendState() != 2 && note.getSendState() != 3)
                                hasAutoDelete = true;
                            long noteUnix = note.getReceiveTime();
                            long deleteAfterSec = note.getAutoDeleteTime();
                            if (hasAutoDelete && deleteAfterSec > 0) {
                                // Receive time is in milliseconds and the delete delay in seconds;
                                // e.g. received at 1,000,000 with a delay of 30 gives expiry at
                                // 1,030,000.
                                expiresAtMillis = noteUnix + (deleteAfterSec * 1000);
                                // Expired: its notification, keyed by the note id plus a fixed
                                // offset, is cancelled before the note is deleted from storage.
                                if (expiresAtMillis <= now) {
                                    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) (note.getId() + 13372344));
                                    DataAdapter.DeleteNote(note.getId());
                                    noteToDelete = note;
                                    // Stops the scan at the first expiry, so at most one note is
                                    // removed per tick; other expired notes wait for later ticks.
                                    break;
                                } else if (note.getId() == poppedUpCountdownId) {
                                    publishProgress(expiresAtMillis - now);
                                }
                            }
                        }
                    }
                    boolean shouldClearTypingNote = isUsingSecureFlag;
                }

                // Zero signals the UI thread to drop noteToDelete from the adapter; the adapter
                // itself is only changed there, not on this background thread.
                if (noteToDelete != null) {
                    publishProgress(0L);
                }
                // One-second tick; an interrupt just cuts the sleep short and the loop goes on.
                try {
                    //noinspection BusyWait
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {

                }
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // A zero value means the deletion posted above; the adapter removal and refresh must
            // run here on the UI thread.
            if (progress[0] == 0) {
                ChatAdapter cda = (ChatAdapter) (getListAdapter());
                cda.remove(noteToDelete);
                noteToDelete = null;
                cda.notifyDataSetChanged();
            }

            if (poppedUpRemainingTime != null) {
                // Any deletion, not only of the popped-up note, blanks the label and resets the
                // tracked id.
                if (progress[0] == 0) {
                    poppedUpRemainingTime.setBackgroundColor(0);
                    poppedUpRemainingTime.setText("");
                    poppedUpRemainingTime = null;
                    poppedUpCountdownId = 0;
                } else if (progress[0] < 3600 * 1000) {
                    SimpleDateFormat sdf = new SimpleDateFormat(" m:ss ", getResources().getConfiguration().locale);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    poppedUpRemainingTime.setText(sdf.format(new Date(progress[0])));
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat(" H:mm:ss ", getResources().getConfiguration().locale);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    poppedUpRemainingTime.setText(sdf.format(new Date(progress[0])));
                }
            }
        }
    }

    /**
     * Supplies one square image per EmojiSupport.mEmoPics entry; items carry no data, so callers
     * work by position.
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(ChatViewActivity.this);
                // 48 density-independent pixels converted to pixels, e.g. 96 at density 2.0; the
                // padding below is in raw pixels.
                imageView.setLayoutParams(new AbsListView.LayoutParams((int) (48 * getResources().getDisplayMetrics().density), (int) (48 * getResources().getDisplayMetrics().density)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(EmojiSupport.mEmoPics[position]);
            return imageView;
        }

        public int getCount() {
            return EmojiSupport.mEmoPics.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * Row adapter for notes; the three view types from getItemViewType pick the layout that
     * getView inflates.
     */
    class ChatAdapter extends ArrayAdapter<DataAdapter.BotherMeNoteInfo> {
        public ChatAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getItemViewType(int position) {
            DataAdapter.BotherMeNoteInfo note = (DataAdapter.BotherMeNoteInfo) getItem(position);
            // A null item gets type 2, the date row layout.
            if (null == note) {
                return 2;
            }
            boolean hasAutoDelete = false;
            if (note.getReceiveTime() > 0 && note.getSendState() != 4 && note.getSendState() != 1 && note.getSendState() != 2 && note.getSendState() != 3)
                hasAutoDelete = true;

            // Type 1, the chat_row1 layout, is for plain notes with no sheet type, photo, video,
            // event, file offer or order, payment, or selfie check on an auto-delete note;
            // everything else is type 0.
            if (note.getSheetType() < 0 && !note.hasPhoto() && !note.hasVideo() && !note.hasEvent() && !note.isFileOffer() && !note.isFileOrder() && !note.isPayment() && !(note.hasSelfieCheckSet() && hasAutoDelete)) return 1;

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup par) {
            View v = convertView;

            // A recycled view is reused as is, so it must already have the layout of this
            // position's type; bindView fills it in either case.
            if (v == null) {
                int type = getItemViewType(position);

                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(type == 0 ? R.layout.chat_row :
                                type == 1 ? R.layout.chat_row1 : R.layout.chat_date,
                        par, false);
            }

            bindView(position, v);

            return v;
        }

        @SuppressLint({"NewApi", "RtlHardcoded"})
        private void bindView(final int pos, final View view ) {
            DataAdapter.BotherMeNoteInfo note = getItem(pos);
            if (note != null) {
                final DataAdapter dataAdapter = new DataAdapter();
                final boolean isIncoming = note.getReceiveTime() > 0 && note.getSendState() != 4 && note.getSendState() != 1 && note.getSendState() != 2 && note.getSendState() != 3;

                LinearLayout bubble = (LinearLayout) view.findViewById(R.id.bubble);
                if (bubble != null) {
                    bubble.setBackgroundResource(isIncoming ? R.drawable.speech_bubble_im_l : R.drawable.speech_bubble_im_r);
                    ((LinearLayout) bubble.getParent()).setGravity(isIncoming ? Gravity.LEFT : Gravity.RIGHT);
                }

                TextView sendState = (TextView) view.findViewById(R.id.sendState);
                int id = note.getSendState();
                int[] res = new int[]{0, R.drawable.msg_sent, R.drawable.msg_received, R.drawable.msg_seen, R.drawable.msg_attemptsend, R.drawable.msg_notsent, R.drawable.eye_closed, R.drawable.msg_delaysend};
                sendState.setCompoundDrawablesWithIntrinsicBounds(res[id], 0, 0, 0);

                LinearLayout nodge = (LinearLayout) view.findViewById(R.id.nodge);
                nodge.setBackgroundResource( isIncoming ? R.drawable.speech_nodge_l : R.drawable.speech_nodge_r );

                RelativeLayout backgr = (RelativeLayout) view.findViewById(R.id.backgr);
                if (backgr != null) {
                    backgr.setBackgroundResource(isIncoming ? R.drawable.round_left12 : R.drawable.round_right12);
                }
                TextView tv_autodel = (TextView)view.findViewById(R.id.remaining_time);
                if (note.getAutoDeleteTime() > 0L) {
                    if (Build.VERSION.SDK_INT >= 11 && !isUsingSecureFlag && isIncoming) {
                        isUsingSecureFlag = true;
                        finish();
                        startActivity(getIntent());
                    }
                    tv_autodel.setVisibility(View.VISIBLE);
                    if (!isIncoming) {
                        tv_autodel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_hourglass,0,0,0);
                    }
                } else {
                    tv_autodel.setVisibility(View.GONE);
                }

                Date sentDate = new Date(note.getSentTime());

                TextView tv_time = (TextView) view.findViewById(R.id.time);
                String timeText = "";
                if (mUnseenNoteSeparatorPos >= 0 && pos > mUnseenNoteSeparatorPos) {
                    timeText = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                }
                timeText += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                if (note.hasVideo()) {
                    try {
                        File f = dataAdapter.getPhotoFile(note.getId());
                        final long photoLength = f.length();
                        if (photoLength > 0L) {
                            timeText += ", " + ToastActivity.humanReadableByteCount(photoLength);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                tv_time.setText(" " + timeText);

                // Bilder müssen bei jedem Bildlauf neu gesetzt werden, da hier ein View recyclet wird.
                ImageView bannerImage = (ImageView) view.findViewById(R.id.bannerImage);
                if (bannerImage != null) bannerImage.setImageDrawable(null);
                TextView tv_banner = (TextView) view.findViewById(R.id.banner);
                if (tv_banner != null) tv_banner.setText("");

                TextView tv_msgText = ((TextView) view.findViewById(R.id.message_text));
                LinearLayout lv = (LinearLayout) view.findViewById(R.id.eventStuff);
                if (lv != null) {
                    lv.setVisibility(note.hasEvent() || note.isFileOffer() || note.isFileOrder() || note.isPayment() ? View.VISIBLE : View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nodge.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_BOTTOM,note.hasEvent() ? R.id.eventStuff : R.id.note_image);
                    nodge.setLayoutParams(params);
                }
                TextView tv_requestResult = (TextView)view.findViewById(R.id.requestResult);
                if ( tv_requestResult != null ) {
                    tv_requestResult.setText("");
                    tv_requestResult.setVisibility(View.GONE);
                }
                if (note.hasEvent()) {
                    TextView tv = (TextView) view.findViewById(R.id.eventText);
                    String stExtraInfo = "";
                    ICalendarEvent evt = ICalendarEvent.initFromText( note.getText() );
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                    boolean eventButtonsVisible = (note.getText().contains("METHOD:REQUEST") && evt.getMyAttendStatus()==null);
                    ll.setVisibility(eventButtonsVisible ? View.VISIBLE : View.GONE);

                    if (evt.name == null) {
                        if (evt.attendees != null && evt.attendees.size() > 0) {
                            stExtraInfo = evt.attendees.get(0).status + "\n\n";
                        }
                        dataAdapter.open(true);
                        // quotes are doubled so that values from the received event stay inside the SQL literals
                        DataAdapter.BotherMeNoteInfo cancelledNote = dataAdapter.fetchBotherMeNote("msgFrom = '" + String.valueOf(evt.creator).replace("'", "''") + "' AND text LIKE '%METHOD:REQUEST%UID:" + String.valueOf(evt.UID).replace("'", "''") + "%'");
                        dataAdapter.close();
                        if ( cancelledNote != null ) {
                            evt = ICalendarEvent.initFromText(cancelledNote.getText());
                            SimpleDateFormat df = new SimpleDateFormat();
                            stExtraInfo = evt.name + "\n" + df.format(evt.startDate) + "\n" + stExtraInfo;
                        }
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat();
                        stExtraInfo = evt.name + "\n" + df.format(evt.startDate);
                        if ( !evt.location.isEmpty() ) stExtraInfo += "\n" + evt.location;
                        if ( !evt.eventDescription.isEmpty() ) stExtraInfo += "\n" + evt.eventDescription;
                        if ( !eventButtonsVisible ) stExtraInfo += "\n\n";
                    }
                    SpannableStringBuilder stSpanBuilder = new SpannableStringBuilder(stExtraInfo);
                    if ( stExtraInfo.indexOf('\n')>0 ) {
                        stSpanBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, stExtraInfo.indexOf('\n'), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    tv.setText(stSpanBuilder);
                    tv.setMovementMethod(LinkMovementMethod
                            .getInstance());

                    ((LinearLayout) view.findViewById(R.id.bann)).setBackgroundResource(R.drawable.round_banner14);

                } else if (note.isFileOffer()) {
                    // parse data
                    String amount = "";
                    int ind1 = note.getText().indexOf(";pom=");
                    if (ind1 >= 0) {
                        String t = note.getText();
                        long x = Long.parseLong(note.getText().substring(ind1 + 5, t.indexOf(';', ind1 + 5)));
                        amount = String.format("%.8f \u20BF" + " (~%.2f $)", 0.000000000001 * x, 0.01f*(long)(App.btcRate *x/10000000000L));
                    }
                    ind1 = note.getText().indexOf(";cdo=");
                    if (ind1 >= 0) {
                        String t = note.getText();
                        long x = Long.parseLong(note.getText().substring(ind1 + 5, t.indexOf(';', ind1 + 5)));
                        amount = String.format("%.2f $" + " (~%.8f \u20BF)", 0.01f * x, 0.01f * x / App.btcRate);
                    }
                    int type = 0;
                    ind1 = note.getText().indexOf("typ=");
                    if (ind1 >= 0) {
                        String t = note.getText();
                        type = Integer.parseInt(note.getText().substring(ind1 + 4, t.indexOf(';', ind1 + 4)));
                    }
                    String description = "";
                    ind1 = note.getText().indexOf(";s=");
                    if ( ind1>=0 ) {
                        String t = note.getText();
                        long size = Long.parseLong(note.getText().substring(ind1 + 3, t.indexOf(';', ind1 + 3)));
                        int ind_f = note.getText().indexOf(";f=");

                        String[] f = note.getText().substring(ind_f + 3).split(";");
                        if ( f.length>1 ) {
                            description = getString(R.string.nFiles).replace("%COUNT%",String.format("%d",f.length));
                            bannerImage.setImageResource(R.drawable.file_multi);
                        } else {
                            description = f[0].substring(f[0].lastIndexOf('/') + 1);
                            bannerImage.setImageResource(App.imageFromFileExt(f[0].contains(".") ? f[0].substring(f[0].lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : ""));
                        }
                        description = description + " (" + ToastActivity.humanReadableByteCount(size) + ")";

                        description = getString(R.string.payFile).replace("%FILES%",description);
                    } else {
                        ind1 = note.getText().indexOf(";d=");
                        description = note.getText().substring(ind1 + 3);
                        if ( type==1 ) {
                            bannerImage.setImageResource(R.drawable.file_url);
                            if (isIncoming && note.getText().indexOf(";acc=") < 0) {
                                description = getString(R.string.hiddenURL);
                            }
                        }
                        description = getString(R.string.payRest).replace("%DESCRIPTION%",description);
                    }
                    description = description.replace("%AMOUNT%",amount);

                    String tv_msgtext = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                    tv_msgtext += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                    String senderName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 2);
                    if (senderName == null || senderName.length() == 0)
                        senderName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 3);
                    if (senderName == null && note.getMsgFrom().equals(App.XMPPGlobals.getMyXmppUserid()))
                        senderName = App.XMPPGlobals.mPrefMyXmppName;
                    if ( senderName==null || senderName.length()==0 ) senderName = "???";
                    description = description.replace("%DATE%", tv_msgtext);
                    description = description.replace("%SENDER%",senderName);
                    int ind_due = note.getText().indexOf(";due=");
                    int seconds = 0;

                    String due = "???";
                    if ( ind_due>=0 ) {
                        String t = note.getText();
                        seconds = Integer.parseInt(note.getText().substring(ind_due + 5, t.indexOf(';', ind_due + 5)));
                        switch (seconds) {
                            case 60:due = getString(R.string.time1min);break;
                            case 300:due = getString(R.string.time5min);break;
                            case 900:due = getString(R.string.time15min);break;
                            case 3600:due = getString(R.string.time1h);break;
                            case 43200:due = getString(R.string.time12h);break;
                            case 86400:due = getString(R.string.time1d);break;
                            case 604800:due = getString(R.string.time7d);break;
                            case 1209600:due = getString(R.string.time14d);break;
                        }
                    }
                    description = description.replace("%DUE%",due);

                    String title = getString(R.string.aFile);
                    description = description.replace("%TITLE%",title);

                    TextView tv = (TextView) view.findViewById(R.id.eventText);
                    tv.setText(description);

                    ind1 = note.getText().indexOf(";b=1");
                    if ( note.getText().indexOf(";b=1") > 0 ) {
                        // Wenn die Payment noch nicht bezahlt ist, soll der Bestellauftrag evtl. ablaufen
                        long strEndDate = (note.getSentTime() / 1000 + seconds);
                        long currentDate = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                        if (currentDate >= strEndDate && isIncoming ) {
                            note.setText(note.getText().replace(";b=1", String.format(";dec=%d", currentDate)));
                            dataAdapter.open(false);
                            dataAdapter.updateBotherMeNote(note);
                            dataAdapter.close();
                            XMPPTransfer xt = new XMPPTransfer(true);
                            xt.SendAdminXMPPMsg(note.getMsgSenderJid(), "offer declined", note.getIdent(), false);
                            ind1 = -1;
                        }
                    }
                    int acc = note.getText().indexOf(";acc=");
                    int dec = note.getText().indexOf(";dec=");
                    if ( acc>=0 || dec>=0 ) {
                        tv_requestResult.setVisibility(View.VISIBLE);
                        String dateString = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                        dateString += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                        if ( acc>=0 ) {
                            tv_requestResult.setTextColor(Color.rgb(34, 177, 76));
                            tv_requestResult.setBackgroundResource(R.drawable.accept_border);
                            tv_requestResult.setText(getString(R.string.accepted) + " " + dateString);
                        } else {
                            tv_requestResult.setTextColor(Color.rgb(237, 28, 36));
                            tv_requestResult.setBackgroundResource(R.drawable.decline_border);
                            tv_requestResult.setText(getString(R.string.declined) + " " + dateString);
                        }

                    }
                    String[] types = new String[]{getString(R.string.file), getString(R.string.url), getString(R.string.rent), getString(R.string.bill), getString(R.string.other)};
                    tv_banner.setText(getString(R.string.paymentRequest) + " - " + types[type]);
                    ((LinearLayout) view.findViewById(R.id.bann)).setBackgroundResource(R.drawable.round_banner14);
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                    ll.setVisibility( ind1>=0 && isIncoming ? View.VISIBLE : View.GONE);
                    if ( ind1>=0 && isIncoming ) {
                        Button b = (Button) view.findViewById(R.id.yesButton);
                        b.setText(R.string.accept);
                        b = (Button) view.findViewById(R.id.noButton);
                        b.setVisibility(View.VISIBLE);
                        b.setText(android.R.string.cancel);

                    }
                } else if (note.isFileOrder()) {
                    // Bestellauftrag
                    int indf = note.getText().indexOf(";");
                    if ( indf>=0 ) {
                        String ident = note.getText().substring(0,indf);
                        String status = note.getText().substring(indf+1);
                        {int ind1 = status.indexOf(";"); if (ind1 >= 0) status = status.substring(0, ind1); }
                        dataAdapter.open(true);
                        // quotes are doubled so that the received ident stays inside the SQL literal
                        DataAdapter.BotherMeNoteInfo fopRequest = dataAdapter.fetchBotherMeNote("ident = '" + ident.replace("'", "''") + "'");
                        dataAdapter.close();
                        String f_str = "???";
                        if (fopRequest != null) {
                            indf = fopRequest.getText().indexOf(";f=");
                            if (indf >= 0) {
                                String[] f = fopRequest.getText().substring(indf + 3).split(";");
                                if (f.length > 1) {
                                    bannerImage.setImageResource(R.drawable.file_multi);
                                    f_str = getString(R.string.nFiles).replace("%COUNT%",String.format("%d",f.length));
                                } else {
                                    bannerImage.setImageResource(App.imageFromFileExt(f[0].contains(".") ? f[0].substring(f[0].lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : ""));
                                    f_str = f[0].substring(f[0].lastIndexOf('/') + 1);
                                }
                            } else {
                                indf = fopRequest.getText().indexOf(";d=");
                                f_str = fopRequest.getText().substring(indf+3);
                            }
                        }

                        int ind1 = note.getText().indexOf(";b=1");
                        if ( ind1>=0 && isIncoming ) {
                            Button b = (Button) view.findViewById(R.id.yesButton);
                            b.setText( status.equals("accepted") ? R.string.send : android.R.string.ok);
                        }
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                        ll.setVisibility( ind1>0 && isIncoming ? View.VISIBLE : View.GONE);

                        if ( status.equals("accepted") ) {
                            f_str += "\n" + getString(R.string.offerAccepted);
                        } else if ( status.equals("accepted,finished") ) {
                            f_str += "\n" + getString(R.string.offerAccepted) + "\n" + getString(R.string.filetransferFinished);
                        }

                        TextView tv = (TextView) view.findViewById(R.id.eventText);
                        tv.setText(f_str);
                    }
                    tv_banner.setText(R.string.fileOrder);
                    ((LinearLayout)view.findViewById(R.id.bann)).setBackgroundResource(R.drawable.round_banner14);

                } else if (note.isPayment()) {
                    int indf = note.getText().indexOf("=;");
                    String trxData64;
                    byte[] trxData;
                    trxData64 = note.getText().substring(0,indf+1);
                    trxData = Base64.decode(trxData64, Base64.DEFAULT);

                    byte[] header = Arrays.copyOf(trxData, 16);
                    byte[] sig = Arrays.copyOfRange(trxData, 16, Wallet.COINSIZE + 16);
                    long amount = Wallet.getCoinValue( sig );

                    if (ByteBuffer.wrap(header).getLong() == 0) {
                        bannerImage.setImageResource(R.drawable.coin_o);
                    } else {
                        bannerImage.setImageResource(R.drawable.omega_coin);
                    }
                    tv_banner.setText(R.string.payment);

                    indf = note.getText().indexOf(";d=");
                    String title = "";
                    if ( indf>=0 ) {
                        title = note.getText().substring(indf+3);
                        indf = title.indexOf("[");
                        if (indf >= 0) title = title.substring(0, indf);
                    }

                    String stConversionText = String.format("%.8f \u20BF" + " (~%.2f $)", 0.000000000001 * amount, 0.000000000001 * amount * App.btcRate );

                    String msg = getString(isIncoming ? (title.length()>0 ? R.string.getPayTitle : R.string.getPay) : (title.length()>0 ? R.string.payStrTitle : R.string.payStr));
                    msg = msg.replace("%AMOUNT%",stConversionText);

                    String recipientName = isIncoming ? note.getMsgSenderName() : XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 2);
                    if ( recipientName == null || recipientName.length() == 0 ) {
                        recipientName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 3);
                    }
                    msg = msg.replace("%NAME%",recipientName);
                    msg = msg.replace("%TITLE%",title);

                    String dateTimeStr = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                    dateTimeStr += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                    msg = msg.replace("%DATE%",dateTimeStr);
                    // evt Bezahlt oder storniert-Hinweis
                    if ( note.getText().indexOf("[")<0 ) {
                        // Ersteinlesung beim Empfangenen der Transaktion
                        boolean changed = false;
                        if (ByteBuffer.wrap(header).getLong() != 0) {
                            if ( App.wallet.transactions.size()>0 ) {
                                Sodium s = new SodiumAndroid();

                                byte[] trxHash = new byte[33];
                                s.sodium_bin2hex(trxHash, 33, header, 16);
                                String trxIdent = new String(trxHash, 0, 32);

                                for (int i = 0; i < App.wallet.transactions.size(); ++i) {
                                    Transaction trx = App.wallet.transactions.get(i);
                                    if ( trx.transactionId.equals(trxIdent) ) {
                                        if (trx.state == 2L) {
                                            note.setText(note.getText() + "[done]");
                                            changed = true;
                                        } else if (trx.state == 1L) {
                                            note.setText(note.getText().replace(";b=1", "") + "[canceled]");
                                            changed = true;
                                        }
                                        break;
                                    }
                                }
                            }

                        } else if ( note.getReceiveTime() == 0 && note.getSendState() != 4) {
                            // erzeugte Empfangsnachricht
                            note.setText(note.getText() + "[done]");
                            changed = true;
                        }
                        // speichern der modifizierten Nachricht
                        if ( changed ) {
                            dataAdapter.open(false);
                            dataAdapter.updateBotherMeNote(note);
                            dataAdapter.close();
                        }
                    }
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.bann);
                    if ( note.getText().indexOf("[canceled]")>=0 ) {
                        msg = getString(R.string.paymentCanceled);
                        ll.setBackgroundResource(R.drawable.round_red14);
                    } else if ( note.getText().indexOf("[done]")>=0 ) {
                        ll.setBackgroundResource(R.drawable.round_green14);
                    } else {
                        ll.setBackgroundResource(R.drawable.round_yellow14);
                    }
                    TextView tv = (TextView) view.findViewById(R.id.eventText);
                    tv.setText(msg);

                    int ind1 = note.getText().indexOf(";b=1");
                    if ( ind1>=0 ) {
                        Button b = (Button) view.findViewById(R.id.yesButton);
                        String st = getString(R.string.openWallet);
                        if ( !isIncoming ) {
                            st = getString(R.string.revoke);
                            if (App.wallet.secondsLeft>0) {
                                st = st + String.format(" %d", App.wallet.secondsLeft);
                            } else {
                                note.setText(note.getText().replace(";b=1", ""));
                                dataAdapter.open(false);
                                dataAdapter.updateBotherMeNote(note);
                                dataAdapter.close();
                                ind1 = -1;
                            }
                        }
                        b.setText(st);
                        b = (Button) view.findViewById(R.id.noButton);
                        b.setVisibility(View.GONE);
                    }
                    ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                    ll.setVisibility( ind1>=0 ? View.VISIBLE : View.GONE);

                } else if (note.isFileTransfer()) {
                    String comment = "";
                    int ind = note.getText().indexOf("<b>");
                    int ind2 = note.getText().indexOf("</b>");
                    if ( ind!=-1 && ind2!=-1 ) comment = note.getText().substring(ind + 3, ind2);
                    if ( note.localPath != null) {
                        String msg = (isIncoming ? getString(R.string.fileTransfer) : getString(R.string.youSentAFile))
                                + "\n" + getString(R.string.comment) + " " + "\"" + comment + "\"." + "\n<FMB>";
                        SpannableString content = new SpannableString(msg);
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_fileman), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_msgText.setText(content);
                    } else if ( isIncoming ) {
                        String msg = getString(R.string.fileTransfer) + "\n" + getString(R.string.comment) + " " + "\"" + comment + "\"." + "\n" + getString(R.string.pleaseClickDownload) + "\n<DLB>";
                        SpannableString content = new SpannableString(msg);
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_download), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_msgText.setText(content);
                    } else {
                        if (note.getText().contains(App.getContext().getString(R.string.newFiletransferUpload)) || note.getText().contains(App.getContext().getString(R.string.newFiletransferDownload) )) {
                            tv_msgText.setText(note.getText());
                        } else {
                            tv_msgText.setText(getString(R.string.youSentAFile) + "\n" + getString(R.string.comment) + " " + "\"" + comment + "\".");
                        }
                    }

                } else if (note.hasAttachment()) {
                    String[] files = note.localPath != null ? note.localPath.split(";") : null;
                    boolean haveAllLocalFiles = files != null && files.length>0;
                    for (int i=0;haveAllLocalFiles && i<files.length;++i) {
                        String fileName = App.mDownloadFolder + "/" + files[i];
                        File testFile = new File(fileName);
                        haveAllLocalFiles = testFile.exists();
                    }
                    String msg = note.getText() + "\n";
                    SpannableString content = new SpannableString(msg + "<FMB>");
                    if (haveAllLocalFiles) {
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_fileman), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_download), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tv_msgText.setText(content);
                } else if (tv_msgText != null) {
                    if (note.hasAudio()) {
                        tv_msgText.setText("                                ");
                    } else {

                        if (note.getText().contains("<img src")) {
                            URLImageParser p = new URLImageParser(tv_msgText, App.getContext());
                            Spanned htmlSpan = Html.fromHtml(note.getText(), p, null);
                            tv_msgText.setText(htmlSpan, TextView.BufferType.SPANNABLE);
                        } else {
                            tv_msgText.setText(EmojiSupport.getEmotifiedText(note.getText(), (int) tv_msgText.getTextSize(), false));
                        }
                    }
                }

                // get screen size
                int height, width;
                if (Build.VERSION.SDK_INT >= 13) {
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    width = size.x;
                    height = size.y;
                } else {
                    width = getWindowManager().getDefaultDisplay().getWidth();
                    height = getWindowManager().getDefaultDisplay().getHeight();
                }

                boolean hasValidSender = false;
                TextView tv_sender = (TextView) view.findViewById(R.id.senderInGroup);
                if (XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19) && isIncoming && tv_sender != null) {
                    String sender = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 2);
                    if (sender == null || sender.length() == 0)
                        sender = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 3);
                    if (sender != null && sender.length() > 0) {
                        tv_sender.setText(sender + ":");
                        hasValidSender = true;
                    }
                }
                tv_sender.setVisibility(hasValidSender ? View.VISIBLE : View.GONE);
                ImageView playOv = (ImageView) view.findViewById(R.id.playOv);
                if (playOv != null) {
                    playOv.setVisibility(note.hasVideo() ? View.VISIBLE : View.GONE);
                }
                final LinearLayout rlAudio = (LinearLayout) view.findViewById(R.id.play_layout);

                if (rlAudio != null) {
                    rlAudio.setVisibility(note.hasAudio() ? View.VISIBLE : View.GONE);
                    final ImageView play = (ImageView) rlAudio.findViewById(R.id.play_button);
                    File noteFile = dataAdapter.getFileStreamPath(DataAdapter.getAudioFileName(note.getId()));
                    if (noteFile.exists()) {
                        play.setVisibility(View.VISIBLE);
                        play.setImageResource(R.drawable.play);
                    } else {
                        if (note.hasAudio() && XMPPTransfer.imgIsDownloading(note.getId())) {
                            play.setVisibility(View.VISIBLE);
                            play.setImageResource(R.drawable.loading_audio);
                            AnimationDrawable animationDrawable = (AnimationDrawable) play.getDrawable();
                            animationDrawable.start();
                        } else {
                            play.setVisibility(View.GONE);
                        }
                    }
                    final SeekBar seekBar = (SeekBar) rlAudio.findViewById(R.id.seek_bar);
                    if (seekBar != null) {
                        seekBar.setEnabled(note.hasAudio());
                    }
                    if (mPlayingNote == note) {
                        long now = System.currentTimeMillis();
                        if (mRowSwitchTime + 300 > now && mSeekBar != null) {
                            mBadBar = seekBar;
                    /*hack: Hier wird das Problem des korrekterweise bereits auf dem vorherigen Layout gesetzten
                    mPlayButton, das wieder recyclet wurde, bearbeitet. IMO sollten die Callbacks für mSeekBar aber korrekt stoppen, wenn das View recyclet wird.*/
                        } else if (seekBar == mBadBar && mSeekBar != null) {

                        } else {
                            mRowSwitchTime = now;
                            mBadBar = null;
                            mPlayButton = play;
                            mPlayText = (TextView) view.findViewById(R.id.message_text);
                            mSeekBar = seekBar;
                            mSeekBar.setMax(mPlayer.getDuration());
                        }
                    } else { // hack
                        if (mSeekBar == seekBar) {
                            mPlayButton = null;
                            mPlayText = null;
                            mSeekBar = null;
                        }
                    }
                }

                ImageView noteImage = ((ImageView) view.findViewById(R.id.note_image));
                if (noteImage != null) {
                    noteImage.setClipToOutline(true);
                    if ( isIncoming && note.hasSelfieCheckSet() ) {
                        noteImage.setImageResource(R.drawable.selfi_placeholder);
                    }
                    String imgName = null;
                    if ( note.hasVideo() ) {
                        imgName = DataAdapter.getPreviewFileName(note.getId());
                    } else {
                        if (note.getSheetType() == -1 && (note.getReceiveTime() <= 0L || !note.hasPhoto())) {
                            if (note.hasPhoto()) {
                                imgName = DataAdapter.getPreviewFileName(note.getId());
                                File imgFile = new File(dataAdapter.getDataPath() + File.separator + imgName);
                                if (!imgFile.exists() || imgFile.length() <= 0L) {
                                    imgName = DataAdapter.getPhotoFileName(note.getId());
                                }
                            }
                        } else {
                            imgName = DataAdapter.getPreviewFileName(note.getId());
                            File imgFile = new File(dataAdapter.getDataPath() + File.separator + imgName);
                            if (!imgFile.exists() || imgFile.length() <= 0L) {
                                imgName = DataAdapter.getResultFileName(note.getId());
                            }
                        }
                    }
                    if (imgName != null) {
                        Bitmap b = null;
                        try {
                            b = BitmapFactory.decodeFile(dataAdapter.getFileStreamPath(imgName).getAbsolutePath());
                        } catch (Throwable e) {
                            b = null;
                        }
                        if (b != null) {
                            int destWidth = width / 2 - 20; // Die Bildbreite wird auf die halbe Bildschirmbreite festgelegt
                            int destHeight = b.getHeight() * destWidth / b.getWidth();
                            int maxHeight = height / 2 - 20;
                            if ( destHeight > maxHeight ) {
                                destHeight = maxHeight; // falls bei hochformatigen Bildern die Bildhöhe unterschritten wäre, dann lieber eine mögliche paramentrierte Bildbreite verkleinern
                                destWidth = b.getWidth() * destHeight / b.getHeight();
                            }
                            try {
                                b = Bitmap.createScaledBitmap(b, destWidth, destHeight, true);
                            } catch (Throwable e) {
                                // keep the unscaled bitmap
                            }
                            if (!(isIncoming && note.hasSelfieCheckSet()))
                                noteImage.setImageBitmap(b);
                        } else {
                            if ( XMPPTransfer.imgIsDownloading(note.getId()) ) {
                                playOv.setVisibility(View.VISIBLE);
                                playOv.setImageResource(R.drawable.loading);
                                AnimationDrawable animationDrawable = (AnimationDrawable) playOv.getDrawable();
                                animationDrawable.start();
                            } else playOv.setVisibility(View.GONE);
                            noteImage.setImageDrawable(null);
                        }
                    } else {
                        if (!(isIncoming && note.hasSelfieCheckSet()))
                            noteImage.setImageDrawable(null);
                    }
                }

                // Versenden eines Empfangsquittung
                if ( note.getSendState() == 6 ) {
                    note.setSendState(0);
                    dataAdapter.open(false);
                    dataAdapter.updateBotherMeNote(note);
                    dataAdapter.close();

                    XMPPTransfer xmpp = new XMPPTransfer(true);

                    XMPPTransfer.writeToLogFile("ChatViewActivity: displayedInChat(): send \"seen\" acknowledgment, getIdent()=" + note.getIdent() + "\n");

                    xmpp.SendAdminXMPPMsg( note.getMsgSenderJid(), "The note has been seen by the receiver.", note.getIdent(), false);
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel((int) note.getId() + 13372344);
                }

            } else {
                if (mUnseenNoteSeparatorPos > -1 && pos == mUnseenNoteSeparatorPos) {
                    TextView tv_dateText = (TextView) view.findViewById(R.id.dateText);
                    tv_dateText.setText(getString(R.string.unreadMessages));
                } else if (pos + 1 < getCount()) {
                    TextView tv = (TextView) view.findViewById(R.id.dateText);
                    DataAdapter.BotherMeNoteInfo nextNote = getItem(pos + 1);
                    if (tv != null && nextNote != null) {
                        Date sentDate = new Date(nextNote.getSentTime());
                        tv.setText(DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate));
                    }
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
    }

    public class URLImageParser implements Html.ImageGetter {
        Context c;
        View container;

        public URLImageParser(View t, Context c) {
            this.c = c;
            this.container = t;
        }

        /**
         * Returns an empty placeholder at once; the background task fills it in and relays out the
         * container once the image has loaded.
         */
        public Drawable getDrawable(String source) {
            URLDrawable urlDrawable = new URLDrawable();

            // load the actual image in the background
            ImageGetterAsyncTask asyncTask =
                    new ImageGetterAsyncTask(urlDrawable);

            asyncTask.execute(source);

            // return reference to URLDrawable which is filled with the actual image
            // once it has been loaded
            return urlDrawable;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // A file that failed to load leaves the placeholder without a drawable, so it
                // draws nothing.
                if (result == null)
                    return;

                // set the correct bounds according to the loaded image
                urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0
                        + result.getIntrinsicHeight());

                // change the reference of the current drawable to the loaded image
                urlDrawable.drawable = result;

                // lay out the container again to show the image
                URLImageParser.this.container.requestLayout();
            }

            /***
             * Loads the Drawable from a local file path
             */
            public Drawable fetchDrawable(String urlString) {
                // The source string is treated as a local file path; any failure to open or decode
                // yields null.
                try {
                    InputStream is = new FileInputStream(new File(urlString));
                    Drawable drawable;
                    try {
                        drawable = Drawable.createFromStream(is, "src");
                    } finally {
                        is.close();
                    }
                    if (drawable == null)
                        return null;
                    drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0
                            + drawable.getIntrinsicHeight());
                    return drawable;
                } catch (Exception e) {
                    return null;
                }
            }

        }
    }

    /***
     * The Drawable that will be used by URLImageParser to replace the
     * <img> tag
     */
    public class URLDrawable extends BitmapDrawable {
        // placeholder shown until the actual image has been loaded
        protected Drawable drawable;

        /**
         * Draws nothing until onPostExecute has set the loaded drawable.
         */
        @Override
        public void draw(Canvas canvas) {
            // draw the loaded image, if any
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

}
