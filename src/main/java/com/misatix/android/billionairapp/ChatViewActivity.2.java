/*
 * Builds the chat screen for one contact or group and wires the input tools around it. onCreate
 * first works out who the chat is with, either from a contact URI in the intent data or from the
 * EXTRA_CHAT_WITH extra, then finds a display name through several fallbacks. It then marks an
 * opened note as seen, adds FLAG_SECURE when the chat holds auto-deleting notes, and enables the
 * input only if the peer can be reached. Listeners set up here handle text changes, long presses
 * on notes, taps on the action bar title and long presses on the microphone, which lead to
 * startRecording.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.misatix.android.billionairapp.webrtc.CallActivity;
import java.io.File;
import java.util.Locale;

/**
 * Activity that shows the chat with a single contact or a group.
 */
public class ChatViewActivity extends AppCompatActivity {
	/**
	 * Static, so it is shared by every instance; onCreate sets it to true through this each time
	 * the activity is created.
	 */
	static private boolean allowAskingForStoragePermission;


	/**
	 * Reply state filled by the reply menu item: the quoted text, the resolved sender name and the
	 * note being answered.
	 */
	String mReplyText;
	String mReplySender;
	DataAdapter.BotherMeNoteInfo mReplyRef;

	/**
	 * Static path of the voice recording, recomputed in every onCreate as audionote.3gp in the
	 * app's internal files directory.
	 */
	private static String mFileName = null;

	/**
	 * Created lazily by startRecording and reused; mWeAreRecording keeps a second long press from
	 * starting it again.
	 */
	private MediaRecorder mRecorder = null;
	private boolean mWeAreRecording = false;

	/**
	 * User id of the peer or group; it is the key for every contact DB lookup and the prefix
	 * matched against msgGroup in note queries.
	 */
	private String mChatWith;
	/**
	 * Current draft note; the text watcher reads it to decide send visibility, and the reply
	 * action reads its id after ensureExistingNote.
	 */
	DataAdapter.BotherMeNoteInfo mInfo;

	/**
	 * Note picked for forwarding, stored before the contact picker opens.
	 */
	DataAdapter.BotherMeNoteInfo origInfo = null;

	/**
	 * True only when onCreate added FLAG_SECURE to the window.
	 */
	private boolean isUsingSecureFlag;

	private boolean stayAtCurrentPos;

	/**
	 * Created on the first text-to-speech request and set back to null if initialisation fails, so
	 * the next request tries again.
	 */
	private TextToSpeech tts;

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
}
