/*
 * Drives one chat screen. It builds the action bar title, subtitle and avatar from contact data
 * looked up by the partner's userid in mChatWith. It can require a four-digit PIN before switching
 * to another chat, re-enables the input row once a contact becomes reachable, and grows the note
 * list in steps of 40. Switching chats saves the new userid under "currentChatWith" in the default
 * shared preferences, finishes this instance and starts a fresh one carrying EXTRA_CHAT_WITH.
 * Static fields such as the cached title layer are shared by every instance.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.misatix.android.billionairapp.job.TransferJob;
import java.io.FileNotFoundException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChatViewActivity extends AppCompatActivity {

	enum EncPwAlertMode {
		CHANGE,
		DELETE,
		SHOW
	}

	private CountdownDeleteTask mCountdownDeleteTask = null;
	private String mComment;
	private String mChatWith;
	private int mUnseenNoteSeparatorPos = -1;
	public static boolean isActive = false;
	public static long lastActiveTime=0;
	/**
	 * Static, so one handler is shared by all instances of this activity.
	 */
	public static Handler myHandler = new Handler() ;
	public static String encPWFromUser1 = null;
	public static String encPWFromUser2 = null;
	private boolean subActivityStarted = false;
	static TextView poppedUpRemainingTime;
	static long poppedUpCountdownId = 0;
	/**
	 * Upper bound on notes to display; loadMoreListItems raises it by 40 each time, so 40 becomes
	 * 80, then 120.
	 */
	int maxNotesToShow = 40;
	/**
	 * View faded and hidden by returnRes, then reset to null.
	 */
	View mMoreView=null;
	/**
	 * Cached once by updateTitle and then modified in place, so every instance shares the same
	 * avatar layer.
	 */
	public static LayerDrawable layer;
	public static boolean showSavedMessageAfterNoteCopy = false;
	boolean thereIsMoreToLoad = false;
	static int lastNoteCount = 40;
	boolean loadingMore =false;
	public static AlertDialog alertPrivPW = null;
	static boolean mKeepItSheetless = false;
	private static String mFileName = null;
	private static boolean allowAskingForStoragePermission;
	private static TransferJob mTransferJob;
	/**
	 * Static and starting at CHANGE, so the last chosen mode carries over to later instances.
	 */
	static EncPwAlertMode encPwAlertMode = EncPwAlertMode.CHANGE;
	AlertDialog alert;
	boolean forBotherMeNote;
	ICalendarEvent mEvent;
	DataAdapter.BotherMeNoteInfo mInfo;
	private ListView mListView;
	DataAdapter.BotherMeNoteInfo mReplyRef;
	String mReplySender;
	String mReplyText;
	DataAdapter.BotherMeNoteInfo mSupplantedInfo;
	private boolean stayAtCurrentPos;
	private TextToSpeech tts;
	String useridForNewSelfie;
    private boolean isUsingSecureFlag=false;
    private boolean mWeAreRecording=false;
    private MediaRecorder mRecorder=null;
    private boolean mWeArePlaying=false;
	private DataAdapter.BotherMeNoteInfo mPlayingNote=null;
	private MediaPlayer mPlayer=null;
	private SeekBar mSeekBar=null,mBadBar=null;
	long mRowSwitchTime=0;
	private TextView mPlayText=null;
	private ImageView mPlayButton=null;
	DataAdapter.BotherMeNoteInfo origInfo=null;
	ArrayList<ChatGroup> groupTitles = new ArrayList<ChatGroup>();

	/**
	 * Raises the display limit, then hands the refill to returnRes on the UI thread, where
	 * fillData reads the new limit.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			maxNotesToShow += 40;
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
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {}
				// fade out the "load more" view
				if (Build.VERSION.SDK_INT >= 11)
				{
					// Alpha steps from 0.9 down to 0 in tenths with 100 ms pauses, about one
					// second in all.
					for (int i=9; i >= 0; i--)
					{
						mMoreView.setAlpha(i*0.1f);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
				}
				mMoreView.setVisibility(View.GONE);
				// Alpha goes back to 1 so the view is fully opaque if it is shown again later.
				if (Build.VERSION.SDK_INT >= 11)
					mMoreView.setAlpha(1.0f);
				mMoreView = null;
			}
		}
	};

	boolean buttonHandlingRunning = false;
	private Uri mOpenUri = null;
	long mNoteIdToUpdate = 0;
	long idForShowSelfie = 0;

	/**
	 * Lets stopPlaying be posted to a handler instead of being called directly.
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

}
