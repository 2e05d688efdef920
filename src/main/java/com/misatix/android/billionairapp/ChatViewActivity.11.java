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
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Random;

public class ChatViewActivity extends AppCompatActivity
{
	/**
	 * User id of the open chat; every contact-database lookup, group check and outgoing intent in
	 * this class is keyed on it.
	 */
	private       String           mChatWith;
	/**
	 * Note being composed, or null when there is none; each check treats null like a note with no
	 * media, so entries that need a media-free note still appear.
	 */
	DataAdapter.BotherMeNoteInfo   mInfo;
	/**
	 * Set just before the document chooser starts, so a repeated file-transfer tap returns early
	 * instead of opening a second picker.
	 */
	private       boolean          subActivityStarted=false;
	/**
	 * True while a voice recording runs; it hides the attachment-style bubble entries and makes
	 * onMicro stop the recording instead of showing the hint.
	 */
	private       boolean          mWeAreRecording   = false;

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
}
