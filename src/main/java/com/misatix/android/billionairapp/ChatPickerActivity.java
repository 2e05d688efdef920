/*
 * Lists the user's chats and routes each tap into a chat, a new group, the contact picker, or the
 * per-chat PIN and password dialogs. fillDrawer rebuilds groupTitles and the list adapter from the
 * note and contact databases on create, resume, new intent and after each change, and the click
 * handlers index groupTitles by list position, so both must stay in step. Content shared from
 * other apps waits in App.textForNewMessage and App.urisForNewMessage until a chat is picked
 * through request 1904. startChatWith then turns that content into notes or an upload job before
 * opening ChatViewActivity. Enabling direct communication first sends several
 * requestMisaTixSharedPreferences requests, counts the answers in mOpenRequests and decides once
 * all have arrived.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.billionairapp.job.TransferJob;
import com.misatix.android.billionairapp.webrtc.CallActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * One instance owns the chat list and its row models. The static fields hold dialog state that has
 * to survive while the private-password dialog is rebuilt.
 */
public class ChatPickerActivity extends AppCompatActivity
{
    /**
     * Choice made in the private-password action dialog. onPrivateEncrytPW resets it each time the
     * dialog opens, and the dialog's OK handler reads it.
     */
    static ChatViewActivity.EncPwAlertMode encPwAlertMode = ChatViewActivity.EncPwAlertMode.CHANGE;
    /**
     * Last text typed into the first and second private-password fields. AskUserForPrivateEncPW
     * prefills its fields from these, and both are set back to null on cancel or after a valid
     * password is saved.
     */
    public static String encPWFromUser1;
    public static String encPWFromUser2;
    /**
     * The private-password dialog currently built. CheckPasswordMatch enables or disables its OK
     * button, so it must be assigned before any of that dialog's watchers or show listener run.
     */
    public static AlertDialog alertPrivPW;
    /**
     * When true, the next onResume shows the "saved" toast once and then clears the flag.
     */
    public static boolean showSavedMessageAfterNoteCopy;
    public static Handler myHandler = new Handler();
    /**
     * List whose adapter fillDrawer replaces on every rebuild. Its adapter positions map one to
     * one onto groupTitles indices.
     */
    ListView mDrawerList;

    // Check XMPP request results
    private boolean mEnabledByOther = false;
    /**
     * The two flags are set when a non-empty answer for NOSAPPSXMPPEnabled or NOSAPPSXMPPStarted
     * arrives in onActivityResult. mOpenRequests counts the answers still awaited, and the enable
     * decision runs when it reaches zero.
     */
    private boolean mStartedByOther = false;
    private int mOpenRequests = 0;

    int maxNotesToShow = 20;
    View mMoreView = null;

    /**
     * Chat id that onSelfieCheckNew stores as currentChatWith and hands to SelfieCheckActivity.
     */
    String useridForNewSelfie;

    /**
     * True when fillDrawer put the activation row at position 0, which moves every other row down
     * by one. It is refreshed from the return value of each fillDrawer call, and both list click
     * handlers read it.
     */
    boolean mDrawerHasActivateItem = false;
    /**
     * Row models in display order. fillDrawer clears and refills this list, so an index taken
     * before a rebuild can point to a different chat afterwards.
     */
    ArrayList<ChatGroup> groupTitles = new ArrayList<ChatGroup>();

    /**
     * Blocks pickContact from starting a second picker. Only the request-1904 branch of
     * onActivityResult clears it.
     */
    private boolean subActivityStarted = false;

    /**
     * Enlarged contact picture currently overlaid in chatPickerLayout, or null when none is shown.
     */
    ImageView fullImage = null;

    /**
     * Rebuilds groupTitles in this order: an activation row when direct communication is off or no
     * phone number is stored, then the new-message row, then one row for each group id from
     * fetchAllGroups that is not null. Returns whether the activation row was added; callers must
     * store that in mDrawerHasActivateItem. Example: with the activation row, position 0 is
     * activation, 1 is new message and 2 onward are chats. Without it, 0 is new message and 1
     * onward are chats.
     */
    public boolean fillDrawer(Context context, ListView drawerList, ArrayList<ChatGroup> groupTitles)
    {
        groupTitles.clear();
        boolean firstItemIsActivate;
        String enteredPhonenumber = XMPPPhonenumber.ReadPhonenumber();
        boolean notInitialized = !App.mUseDirectCommunication || enteredPhonenumber.equals("");
        firstItemIsActivate = notInitialized;
        if(notInitialized)
        {
            groupTitles.add(new ChatGroup(App.getContext().getResources().getString(R.string.clickHere), null, null, null, null, 0, false, false));
        }
        groupTitles.add(new ChatGroup(App.getContext().getResources().getString(R.string.newMessage), null, null, null, null, 0, false, false));

        DataAdapter db = new DataAdapter();
        // One connection serves every per-group query below. It is closed only after the new
        // adapter has been set.
        db.open(true);
        Cursor cursor = db.fetchAllGroups();
        // On an empty cursor, isAfterLast is already true here, so the loop is skipped and only
        // the fixed rows remain.
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            // Process each row in turn
            String userid = cursor.getString(0);
            if(userid != null)
            {
                // The display name is looked up with only the part before the first ':'. The flag,
                // picture and PIN lookups use the full id. Example: "abc:1" looks up the name of
                // "abc".
                String name = XMPPTransfer.getStringFromContactDBbyUserid(userid.split(":")[0], 2);
                boolean isLivingGroup = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19);
                DataAdapter.BotherMeNoteInfo lastMsg = null;
                if(name == null || name.equals(""))
                {
                    // A living group with no stored name gets the living-group label followed by
                    // "X". Any other unnamed chat borrows a sender name from its notes.
                    if(isLivingGroup)
                    {
                        name = App.getContext().getString(R.string.livingGroup) + "X";
                    }
                    else
                    {
                        // Walks from the last row backwards and stops at the first note in this
                        // chat that carries a sender name.
                        final Cursor notesCursor = db.fetchAllBotherMeNotes(null, "sentTime");
                        if (notesCursor != null)
                        {
                            if (notesCursor.moveToLast())
                            {
                                while (!notesCursor.isBeforeFirst())
                                {
                                    DataAdapter.BotherMeNoteInfo row = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);
                                    if (row != null && row.getMsgSenderName() != null && !row.getMsgSenderName().equals("") && row.getMsgGroup() != null && row.getMsgGroup().startsWith(userid))
                                    {
                                        name = row.getMsgSenderName();
                                        break;
                                    }
                                    notesCursor.moveToPrevious();
                                }
                            }
                            notesCursor.close();
                        }
                    }
                }
                // The preview stays the default chat icon unless the latest note selects something
                // else.
                Uri imgUri = XMPPTransfer.getContactImageURIbyUserid(userid);
                Uri defaultUri = Uri.parse("android.resource://com.misatix.android.billionairapp/" + R.drawable.chat_default256);
                Uri previewUri = defaultUri;
                String livingGroupPW = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
                // Column 15 holds the chat PIN (startChatWith compares against it). For PIN-locked
                // chats the last-message lookup is skipped, so lastMsg stays null and the default
                // picture is kept.
                if(livingGroupPW == null || livingGroupPW.length() == 0)
                {
                    // sqlEscapeString quotes the pattern as an SQL literal, and the trailing %
                    // turns it into a prefix match on msgGroup. Only notes with a receive or sent
                    // time count.
                    Cursor notesCursor = db.fetchAllBotherMeNotesWhere("msgGroup LIKE " + DatabaseUtils.sqlEscapeString(userid + "%") + " AND (receiveTime>0 OR sentTime>0)");
                    if(notesCursor.moveToLast())
                    {
                        lastMsg = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);
                        // A received note with a selfie check shows a camera icon instead of its
                        // own preview.
                        if(lastMsg.getReceiveTime() != 0 && lastMsg.hasSelfieCheckSet())
                        {
                            previewUri = Uri.parse("android.resource://com.misatix.android.billionairapp/" + R.drawable.baseline_camera_alt_white_36);
                        }
                        else
                        {
                            // Notes with a sheet type, and received notes with a photo, use the
                            // preview file named after the note id. All other notes keep the
                            // default icon.
                            if(lastMsg.getSheetType() != -1 || (lastMsg.getReceiveTime() > 0 && lastMsg.hasPhoto()))
                            {
                                File previewFile = db.getFileStreamPath(DataAdapter.getPreviewFileName(lastMsg.getId()));
                                previewUri = Uri.fromFile(previewFile);
                            }
                            else
                            {
                                previewUri = defaultUri;
                            }
                        }
                    }
                    notesCursor.close();
                }

                // Rows of this chat with sendState 6 are counted as the row's unread number.
                Cursor cursor2 = db.fetchAllBotherMeNotesWhere("msgGroup LIKE " + DatabaseUtils.sqlEscapeString(userid + "%") + " AND sendState = 6");
                int unreadMessages = cursor2.getCount();
                cursor2.close();

                // Column 10 holds the blocked flag, which the block and unblock menu items also
                // write.
                boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 10);
                Spannable lastMsgPreview = EmojiSupport.getEmotifiedText(App.textFromNote(lastMsg), 24, true);
                groupTitles.add(new ChatGroup(name, userid, previewUri, lastMsgPreview, imgUri, unreadMessages, blocked, isLivingGroup));
            }
            cursor.moveToNext();
        }
        cursor.close();
        // A new adapter is made on each call, built over the same groupTitles list.
        ChatGroupAdapter browse_notes2Adapter = new ChatGroupAdapter(context, android.R.layout.simple_spinner_item, groupTitles, false);

        drawerList.setAdapter(browse_notes2Adapter);
        drawerList.setDividerHeight(1);

        db.close();
        return firstItemIsActivate;
    }

    /**
     * Removes the enlarged picture if one is shown. The overlay's own click listener also calls
     * this, so tapping the picture closes it.
     */
    public void onFullClick(View view)
    {
        if(fullImage != null)
        {
            LinearLayout parentLayout = findViewById(R.id.chatPickerLayout);
            parentLayout.removeView(fullImage);
            fullImage = null;
        }
    }

    /**
     * Toggles an enlarged contact picture. A tap while one is shown only closes it. The tapped
     * view's grandparent is the row, and the row's parent is the list.
     */
    public void onProfilePic(View view)
    {
        if(fullImage != null)
        {
            onFullClick(view);
            return;
        }
        LinearLayout chatGroupView = (LinearLayout) view.getParent().getParent();
        ListView drawerList = (ListView) chatGroupView.getParent();
        int listSize = drawerList.getChildCount();
        // Tapping the picture of the first row, or any picture when the list has a single child,
        // opens the contact picker instead of the enlarged image.
        // The row's adapter position is used as the index into groupTitles.
        int idx = drawerList.getPositionForView(chatGroupView);
        // idx is an adapter position, while listSize counts only the child views currently laid
        // out. Example: a tap on the picture at position 3 enlarges groupTitles.get(3).contactPic,
        // and a tap at position 0 opens the picker.
        if(listSize > 1 && idx > 0)
        {
            ChatGroup group = groupTitles.get(idx);
            Uri contactImageUri = group.contactPic;

            // An empty URI shows nothing. Otherwise the overlay is inserted at child index 1 of
            // chatPickerLayout, right after its first child.
            if (!Uri.EMPTY.equals(contactImageUri))
            {
                fullImage = new ImageView(this);
                fullImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                fullImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                fullImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onFullClick(view);
                    }
                });
                fullImage.setImageURI(contactImageUri);
                LinearLayout parentLayout = findViewById(R.id.chatPickerLayout);
                parentLayout.addView(fullImage, 1);
            }
        }
        else
        {
            // Uses the same request code as the new-message row, so the result is handled by the
            // 1904 branch.
            pickContact(1904, true);
        }
    }

    /**
     * Opens ContactPickerActivity for a result and sets the guard flag. Callers here always pass
     * 1904, the only request code whose result clears subActivityStarted.
     */
    void pickContact(int resultCode, boolean allowGroups)
    {
        if(subActivityStarted)
        {
            return;
        }
        subActivityStarted = true;

        Intent chatPickContactIntent = new Intent(this, ContactPickerActivity.class);
        chatPickContactIntent.putExtra("allow_groups", allowGroups);
        startActivityForResult(chatPickContactIntent, resultCode);
    }

    /**
     * Deletes every note whose msgGroup begins with partnerId and cancels each one's notification.
     * The list is rebuilt only if every deletion reported success, while the PIN in column 15 is
     * cleared in every case. Example: the notification id is the note id plus 13372344, so note 5
     * cancels id 13372349.
     */
    void deleteChat(String partnerId)
    {
        boolean ok = true;
        DataAdapter db = new DataAdapter();
        db.open(true);
        final Cursor notesCursor = db.fetchAllBotherMeNotes(null, "sentTime");
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notesCursor != null)
        {
            if (notesCursor.moveToLast())
            {
                while (!notesCursor.isBeforeFirst())
                {
                    DataAdapter.BotherMeNoteInfo row = DataAdapter.createBotherMeNoteInfoFromCursor(notesCursor);
                    // A null partnerId matches nothing, so nothing is deleted, ok stays true and
                    // the list is still rebuilt.
                    if (row != null && partnerId != null && row.getMsgGroup() != null && row.getMsgGroup().startsWith(partnerId))
                    {
                        // The &= keeps ok false once any single deletion fails, while the loop
                        // still tries the remaining notes.
                        ok &= DataAdapter.DeleteNote(row.getId());
                        mNotificationManager.cancel((int)row.getId() + 13372344);
                    }
                    notesCursor.moveToPrevious();
                }
            }
            notesCursor.close();
        }
        db.close();
        if(ok)
        {
            fillDrawer(this, mDrawerList, groupTitles);
        }

        // reset the chat PIN
        XMPPTransfer.updateXMPPContactInDBbyUserid(partnerId, "", 15);
    }

    /**
     * Writes the NOSAPPSXMPPEnabled marker and deletes NOSAPPSXMPPDisabled. Without a stored phone
     * number it only asks the user for one and leaves App.mUseDirectCommunication unchanged. With
     * a number it sets the flag and rebuilds the list, which then has no activation row. It also
     * starts a contact sync when XMPP is not connected or the last phone-number upload is old.
     */
    public void EnableDirectCommunication()
    {
        XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
        XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");

        String enteredPhonenumber = XMPPPhonenumber.ReadPhonenumber();
        if (enteredPhonenumber.equals(""))
        {
            XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
        }
        else
        {
            // enable communication
            App.mUseDirectCommunication = true;
            boolean noFirstEntry = fillDrawer(this, mDrawerList, groupTitles);
            mDrawerHasActivateItem = noFirstEntry;
            // sync contact list
            if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() && !App.XMPPGlobals.xmppIsConnected()) ||
                            XMPPTransfer.phonenumbersSentTimestampIsOld())
            {
                XMPPTransfer.writeToLogFile("ChatPickerActivity onCreate() -> SyncContactsAndStartXmpp\n");
                XMPPTransfer.writeMsgStatToLogFile("ChatPickerActivity.EnableDirectCommunication SyncContactsAndStartXmpp\n");
                XMPPTransfer.SyncContactsAndStartXmpp(false, false);
            }
        }
    }

    /**
     * Asks for a group name prefilled with the living-group label plus the next counter value. On
     * OK it adds a contact entry for the group under a fresh id, stores that id as currentChatWith
     * and opens GroupMemberActivity with request 1906. onActivityResult then opens the chat when
     * the result is OK.
     */
    void OnNewGroup ()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Example: a stored counter of 3 proposes the label followed by 4. The counter is written
        // back only on OK, and only if the name still starts with the label.
        int livingGroupCounter = sharedPref.getInt("livingGroupCounter", 0) + 1;
        final EditText input = new EditText(this);
        input.setMaxLines(1);
        input.setText(getString(R.string.livingGroup) + livingGroupCounter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // System display density times 20; a density of 2.0 gives 40 px margins on the left and
        // right.
        float pixelsPer20DP = Resources.getSystem().getDisplayMetrics().density * 20.0f;
        params.setMargins((int)pixelsPer20DP, 0, (int)pixelsPer20DP, 0);

        input.setLayoutParams(params);
        RelativeLayout container = new RelativeLayout(this);
        RelativeLayout.LayoutParams aux = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        container.setLayoutParams(aux);
        container.addView(input);

        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.enterGroupName)
                .setNegativeButton(android.R.string.no, null)
                .setView(container)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog1, int whichButton)
                    {
                        // Forbidden characters are removed first, then the name is cut to 64
                        // characters, so a 70-character name keeps its first 64.
                        String name = XMPPTransfer.removeForbiddenChars(input.getText().toString());
                        if(name.length() > 64)
                        {
                            name = name.substring(0, 64);
                        }

                        Random rnd = new Random();
                        // The group id is the md5 of the own phone number, the current time in
                        // milliseconds and a random number below 100000. Two groups made in the
                        // same millisecond therefore differ unless the random numbers collide.
                        String uniquePartner = FileTransferActivity.md5((XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + rnd.nextInt(100000)).getBytes());
                        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(null, null, uniquePartner, name, null, "android", "", false, "", "", "", true, 0));

                        if(name.startsWith(getString(R.string.livingGroup)))
                        {
                            // A name that no longer starts with the label does not use up a
                            // counter value.
                            sharedPref.edit().putInt("livingGroupCounter", livingGroupCounter).apply();
                        }
                        sharedPref.edit().putString("currentChatWith", uniquePartner).apply();
                        Intent intent;
                        intent = new Intent(ChatPickerActivity.this, GroupMemberActivity.class);
                        intent.putExtra("groupId", uniquePartner);
                        intent.putExtra("selectMembers", false);
                        // Any error from dismiss is ignored, so the group-member screen still
                        // starts.
                        try {dialog1.dismiss();} catch (Exception e) {}
                        ChatPickerActivity.this.startActivityForResult(intent, 1906);
                    }
                })
                .create();
        // The watcher is attached after setText, so the prefilled name does not reach getButton
        // before the dialog exists. Later edits disable OK when the name is blank or only spaces.
        input.addTextChangedListener(new TextWatcher()
          {
            public void afterTextChanged(Editable s)
            {
                String newString = s.toString();
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setEnabled(newString.trim().length() > 0);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        alert.show();
        App.fixDlgStyle(alert);
    }

    /**
     * Captures shared content, wires the list's click and long-click handlers, fills the list,
     * hooks the action-bar title, and can jump straight into the last chat.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_picker);

        // Content shared from another app (the manifest's SEND / SEND_MULTIPLE filter) waits in App
        // until onResume has a chat picked for it.
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            // Both fields are assigned even when they end up null. onResume opens the picker only
            // when at least one of them is non-null.
            App.textForNewMessage = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            // SEND carries one stream, which is wrapped in a one-element list; SEND_MULTIPLE
            // carries a list.
            Uri stream = Intent.ACTION_SEND.equals(action) ? getIntent().<Uri>getParcelableExtra(Intent.EXTRA_STREAM) : null;
            App.urisForNewMessage = stream != null ? new ArrayList<Uri>(Arrays.asList(stream)) : getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        mDrawerList = findViewById(R.id.list);
        mDrawerList.setLongClickable(true);
        // Returning true consumes the long click, so onItemClick does not also fire for it.
        mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long arg3)
            {
                // Rows after the new-message row get the delete, block or unblock menu, and "add to
                // contacts" for single chats without a raw contact id. Position 0 gets the
                // new-message menu.
                if (pos >= 1 + (mDrawerHasActivateItem ? 1 : 0))
                {
                    final IconContextMenu menu = new IconContextMenu(ChatPickerActivity.this);
                    menu.addItem(R.string.delete, R.drawable.delete, 2376001, false);
                    // chatGroup is the row object at the moment of the long click. The menu
                    // handlers below change that object even if the list is rebuilt meanwhile.
                    final ChatGroup chatGroup = groupTitles.get(pos);
                    if (chatGroup.partnerBlocked)
                    {
                        menu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2376003, false);
                    }
                    else
                    {
                        menu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2376002, false);
                    }
                    if(!chatGroup.isGroup)
                    {
                        // A missing contact or a raw contact id of 0 is taken to mean the partner
                        // is not in the address book, so the add item is offered.
                        XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(chatGroup.partnerId, 1);
                        long rawContactID = ( contact != null ? contact.rawContactID : 0);
                        if(rawContactID == 0)
                        {
                            menu.addItem(R.string.addToContacts, R.drawable.contact_book_add, 2376004, false);
                        }
                    }
                    menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
                    {
                        public void onClick(int menuId)
                        {
                            // Ids 2376001 to 2376004 are only compared inside this menu.
                            if (menuId == 2376001)
                            {
                                // Deletion asks for confirmation first. deleteChat rebuilds the
                                // list itself.
                                AlertDialog dlg = new AlertDialog.Builder(ChatPickerActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.delete_chat)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                ChatPickerActivity.this.deleteChat(chatGroup.partnerId);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .create();
                                dlg.show();
                                App.fixDlgStyle(dlg);
                            }
                            else if (menuId == 2376002)
                            {
                                // Updates the in-memory row and column 10, then rebuilds the list
                                // so the next long click offers the opposite item.
                                chatGroup.partnerBlocked = true;
                                XMPPTransfer.updateXMPPContactInDBbyUserid(chatGroup.partnerId, chatGroup.partnerBlocked, 10);
                                mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                            }
                            else if (menuId == 2376003)
                            {
                                chatGroup.partnerBlocked = false;
                                XMPPTransfer.updateXMPPContactInDBbyUserid(groupTitles.get(pos).partnerId, chatGroup.partnerBlocked, 10);
                                mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                            }
                            else if (menuId == 2376004)
                            {
                                Intent insertIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                // The column 3 value goes in as the phone number on the system
                                // insert-or-edit screen. The result for code 63926 reaches the
                                // default branch of onActivityResult.
                                insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 3));
                                insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, chatGroup.displayName);
                                insertIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                startActivityForResult(insertIntent, 63926);
                            }
                        }
                    });
                    Dialog dlg = menu.createMenu(groupTitles.get(pos).displayName, 0);
                    dlg.show();
                    App.fixDlgStyle(dlg);
                    return true;
                }

                if(pos == 0)
                {
                    // Offers an existing contact through the picker, or a new group through
                    // OnNewGroup.
                    final IconContextMenu menu = new IconContextMenu(ChatPickerActivity.this);
                    menu.addItem(R.string.existingUser, R.drawable.send_direct_b, 2378001, false);
                    menu.addItem(R.string.newGroup, R.drawable.send_multi, 2378002, false);

                    menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
                    {
                        public void onClick(int menuId)
                        {
                            if (menuId == 2378001)
                            {
                                pickContact(1904, true);
                            }
                            else if (menuId == 2378002)
                            {
                                OnNewGroup();
                            }
                        }
                    });
                    String title = App.getContext().getResources().getString(R.string.newMessage);
                    Dialog dlg = menu.createMenu(title, 0);
                    dlg.show();
                    App.fixDlgStyle(dlg);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // select contact
                XMPPPhonenumber.ReadPhonenumber();
                // 1 when the activation row occupies position 0, else 0.
                int notInitialized = (mDrawerHasActivateItem ? 1 : 0);

                // The activation row sends requests to other apps for their markers and any
                // missing phone data before direct communication is enabled.
                if (position == 0 && notInitialized == 1)
                {
                    // Requesting Fake Nr. saved by other apps
                    String myPhone = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
                    String myFakePhone = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW");
                    boolean needPhone =  (myPhone == null || myPhone.length() == 0);
                    boolean needFakePW = (myFakePhone == null || myFakePhone.length() == 0);

                    {
                        mEnabledByOther = false;
                        mStartedByOther = false;
                        // Two baseline answers (NOSAPPSXMPPEnabled and NOSAPPSXMPPStarted), plus
                        // one each for a missing phone number and a missing fake-number password.
                        // Both flags are reset so answers from an earlier tap do not count.
                        mOpenRequests = 2 + (needPhone ? 1 : 0) + (needFakePW ? 1 : 0);
                        // The first request is sent here, and its int return multiplies the count.
                        // A return of 0 makes the count 0, so the user is enabled at once and no
                        // further requests are sent. Example: phone missing, password stored,
                        // return 1 gives 3 awaited answers.
                        mOpenRequests = XMPPTransfer.requestMisaTixSharedPreferences(ChatPickerActivity.this, "NOSAPPSXMPPEnabled", false) * mOpenRequests;
                        if (mOpenRequests == 0)
                        {
                            EnableDirectCommunication();
                        }
                        else
                        {
                            XMPPTransfer.requestMisaTixSharedPreferences(ChatPickerActivity.this, "NOSAPPSXMPPStarted", false);
                            if (needPhone)
                            {
                                XMPPTransfer.requestMisaTixSharedPreferences(ChatPickerActivity.this, "NOSAPPSXMPPPhonenumber", false);
                            }
                            if (needFakePW)
                            {
                                XMPPTransfer.requestMisaTixSharedPreferences(ChatPickerActivity.this, "NOSAPPSXMPPFakenumPW", false);
                            }
                        }
                    }
                }
                else if(position == notInitialized + 1 - 1)
                {
                    pickContact(1904, true);
                }
                else
                {
                    // Any other row opens its chat, going through the PIN dialog if that chat has
                    // a PIN.
                    startChatWith(groupTitles.get(position).partnerId);
                }
            }
        });
        // Stored before any click can arrive, since both list handlers compute positions from it.
        mDrawerHasActivateItem = fillDrawer(this, mDrawerList, groupTitles);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View view = getWindow().getDecorView();
        // Looks up the title view by resource name in the decor view and falls back to the whole
        // action bar view. If neither is found, no title listener is installed.
        int resId = getResources().getIdentifier("action_bar_title", "id", getPackageName());
        View titleView = view.findViewById(resId);
        if (titleView == null)
        {
            resId = getResources().getIdentifier("action_bar", "id", this.getPackageName());
            titleView = view.findViewById(resId);
        }
        // title listener
        if (titleView != null)
        {
            titleView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // While a video call is active, a title tap reopens CallActivity for
                    // App.mLastRoomName with the stored partner and video setting. Otherwise the
                    // tap does nothing.
                    if(App.mVideoChatIsActive)
                    {
                        boolean loopback = false;
                        Uri uri = Uri.parse("https://video-server.example:8081");
                        Intent intent = new Intent(ChatPickerActivity.this, CallActivity.class);
                        intent.setData(uri);
                        intent.putExtra("ROOMID", App.mLastRoomName);
                        intent.putExtra("IS_INITIATOR", true);
                        intent.putExtra("SENDERID", App.mVideoChatWith);
                        intent.putExtra("LOOPBACK", loopback);
                        intent.putExtra("VIDEO_CALL", App.mWithVideo);
                        // Camera2 is requested only for calls with video.
                        boolean useCamera2 = App.mWithVideo;
                        intent.putExtra("CAMERA2", useCamera2);
                        intent.putExtra("VIDEOCODEC", "VP8");
                        intent.putExtra("HWCODEC", true);
                        intent.putExtra("CAPTURETOTEXTURE", true);
                        intent.putExtra("AUDIOCODEC", "OPUS");
                        startActivity(intent);
                    }
                }
            });
        }

        // Without a stored phone number the user is asked for one.
        if(XMPPPhonenumber.ReadPhonenumber().equals(""))
        {
            XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
        }
        {
            // With EXTRA_FORCE_ENTERING_CHAT the stored currentChatWith chat opens at once. If
            // none is stored, the extra is set to false on the activity's intent, so later
            // getIntent() reads see false.
            if(getIntent().getBooleanExtra("EXTRA_FORCE_ENTERING_CHAT", false))
            {
                String partnerId = sharedPref.getString("currentChatWith", null);
                if(partnerId == null)
                {
                    Intent intent = getIntent();
                    intent.putExtra("EXTRA_FORCE_ENTERING_CHAT", false);
                    setIntent(intent);
                }
                else
                {
                    startChatWith(partnerId);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Works in two stages. Shared content pending in App is copied and turned into notes for
     * partnerId, or into an upload job, and the shared fields are then cleared. After that the
     * chat opens: directly when it has no PIN, otherwise after a four-digit PIN dialog.
     */
    @SuppressLint("InlinedApi")
    void startChatWith(String partnerId)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final Intent intent = new Intent(this, ChatViewActivity.class);
        intent.putExtra("EXTRA_CHAT_WITH", partnerId);

        // The PIN is read up front. The shared content below is sent whether or not the PIN is
        // later entered correctly.
        String chatPW = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 15);
        if (App.textForNewMessage != null || App.urisForNewMessage != null)
        {
            // send text or file
            Uri uri;
            String filePath;
            long lengthOfAttachments = 0;
            int sheetType = -1;
            List<String> allSources = new ArrayList<String>();
            List<String> allTargets = new ArrayList<String>();
            // Each URI is resolved to a path and recorded in allSources (null for schemes other
            // than file and content). It is then copied into App.mDownloadFolder, and the copy's
            // name goes into allTargets.
            if (App.urisForNewMessage != null)
            {
                for (Iterator<Uri> iterator = App.urisForNewMessage.iterator(); iterator.hasNext(); )
                {
                    uri = iterator.next();
                    if (uri == null)
                    {
                        continue;
                    }
                    filePath = null;
                    if (uri.toString().startsWith("file://"))
                    {
                        filePath = uri.toString().substring(7);
                    }
                    else if (uri.toString().startsWith("content://"))
                    {
                        // The MediaStore DATA column gives a file path when the provider offers
                        // one. Otherwise the URI string itself becomes filePath, and only its last
                        // segment and extension matter below.
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                        if (cursor != null)
                        {
                            if (cursor.moveToFirst())
                            {
                                int column_index;
                                column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                if (column_index >= 0)
                                {
                                    filePath = cursor.getString(column_index);
                                }
                            }
                            cursor.close();
                        }

                        if (filePath == null)
                        {
                            filePath = uri.toString();
                        }
                    }
                    allSources.add(filePath);

                    if (filePath != null)
                    {
                        // Only non-media files count toward the 10 MB limit. File.length() returns
                        // 0 for a path that is not on disk, so content URIs without a real path
                        // add nothing.
                        if (!filePath.toLowerCase().endsWith(".png") &&
                                !filePath.toLowerCase().endsWith(".jpg") &&
                                !filePath.toLowerCase().endsWith(".gif") &&
                                !filePath.toLowerCase().endsWith(".mp4") &&
                                !filePath.toLowerCase().endsWith(".3gp"))
                        {
                            File infile = new File(filePath);
                            lengthOfAttachments += infile.length();
                        }

                        // copy file to the download folder under a free file name
                        try
                        {
                            // The copy reads the original URI through the content resolver, not
                            // filePath, so content URIs without a file path can still be copied.
                            InputStream in = App.getContext().getContentResolver().openInputStream(uri);

                            // The copy keeps the source's last path segment as its name, and
                            // getFreeFilename adjusts the name before it is used.
                            String targetFileName = App.mDownloadFolder + "/" + filePath.substring(filePath.lastIndexOf('/') + 1);
                            targetFileName = FileTransfer.getFreeFilename(targetFileName);
                            allTargets.add(targetFileName);

                            File f = new File(targetFileName);
                            FileOutputStream fos = new FileOutputStream(f);
                            byte[] buf = new byte[8192];
                            int len;
                            // Copied in 8 KB chunks. An exception skips the rest of this file with
                            // only a stack trace.
                            while ((len = in.read(buf)) != -1)
                            {
                                fos.write(buf, 0, len);
                            }
                            fos.close();
                            in.close();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

                // The route is chosen from the first source only: .png 82, .jpg 50, .gif 18, video
                // 8, any other file 8192 when the non-media total is under 10 MB, otherwise -1.
                // Example: a 12 MB .pdf alone stays -1 and goes to the upload job. The same file
                // shared with text becomes 0 below and is sent as a note.
                filePath = null;
                if (allSources.size() > 0)
                {
                    filePath = allSources.get(0);
                    if (filePath != null)
                    {
                        if (App.urisForNewMessage != null)
                        {
                            if (filePath.toLowerCase().endsWith(".png"))
                            {
                                sheetType = 82;
                            }
                            else if (filePath.toLowerCase().endsWith(".jpg"))
                            {
                                sheetType = 50;
                            }
                            else if (filePath.toLowerCase().endsWith(".gif"))
                            {
                                sheetType = 8 + 10;
                            }
                            else if (filePath.toLowerCase().endsWith(".mp4") || filePath.toLowerCase().endsWith(".3gp"))
                            {
                                sheetType = 8;
                            }
                            // other files are attached directly only below 10 MB
                            else if (lengthOfAttachments < 10485760L)
                            {
                                sheetType = 8192;
                            }
                        }
                    }
                }
            }
            // The URI list is no longer needed after this point. textForNewMessage is kept until
            // the end because the notes below copy it.
            App.urisForNewMessage = null;

            if (sheetType == -1 && App.textForNewMessage != null)
            {
                // plain text message
                sheetType = 0;
            }
            // 0 or above means local notes; -1 means an upload job.
            if (sheetType >= 0)
            {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 7 /* days */);
                String list = "";
                String fileList = "";

                // Both times are shifted by App.mDiffNosServerTimeVsLocalTime seconds, so a
                // difference of 3 adds 3000 ms. The schedule is seven calendar days ahead.
                long rightnow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                long sendSchedule = c.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                DataAdapter db = new DataAdapter();
                db.open(false);
                // The type is worked out again for each copy, so a mixed share is split: every
                // image or video becomes its own note, and other files are collected for one
                // shared note. 0b1010010 is 82 and 0b0110010 is 50, the same values as above.
                for (int fileNo = 0; fileNo < allTargets.size(); ++fileNo)
                {
                    String filename = allTargets.get(fileNo);
                    sheetType = 8192;
                    if (filename.toLowerCase().endsWith(".png"))
                    {
                        sheetType = 0b1010010;
                    }
                    else if (filename.toLowerCase().endsWith(".jpg"))
                    {
                        sheetType = 0b0110010;
                    }
                    else if (filename.toLowerCase().endsWith(".gif"))
                    {
                        sheetType = 8 + 10;
                    }
                    else if (filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".3gp"))
                    {
                        sheetType = 8;
                    }
                    if (sheetType == 8192)
                    {
                        File f = new File(filename);
                        fileList += "\"" + f.getName() + "\"\n";
                        list += f.getName() + ";";
                    }
                    else
                    {
                        // photos and videos
                        DataAdapter.BotherMeNoteInfo botherMeNote = new DataAdapter.BotherMeNoteInfo(sheetType, rightnow, sendSchedule, -1);

                        // add note to database and assign ID
                        botherMeNote.setMsgTo(partnerId);
                        botherMeNote.setMsgGroup(partnerId);
                        botherMeNote.setBugMeMode(2);
                        db.createBotherMeNote(botherMeNote);

                        // save photo
                        if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".gif"))
                        {
                        // save photo to database
                        Bitmap originalBitmap = App.decodeFile(Uri.fromFile(new File(filename)), 640);
                        // If the image cannot be decoded, the note row just created is deleted.
                        if (originalBitmap == null)
                        {
                            // delete note entry
                            db.deleteBotherMeNote(botherMeNote.getId());
                        }
                        else
                        {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            // Bit 0b1000000 (64) is set in 82 but not in 50 or 18, so only .png
                            // files are re-encoded as PNG. .jpg and .gif files become JPEG at
                            // quality 100.
                            if ((sheetType & 0b1000000) > 0)
                                originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            else
                                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                            // Write the bitmap to the photo file.
                            FileOutputStream fos = null;
                            try
                            {
                                // If writing fails the note is deleted. fos is closed in finally
                                // either way, and close errors are ignored.
                                fos = db.openPhotoFileOutput(botherMeNote.getId());
                                outputStream.writeTo(fos);
                            } catch (Throwable th)
                            {
                                // the note has to be deleted
                                db.deleteBotherMeNote(botherMeNote.getId());
                            } finally
                            {
                                if (fos != null)
                                {
                                    try
                                    {
                                        fos.close();
                                    } catch (IOException e)
                                    {
                                    }
                                }
                            }
                        }
                        }
                        else if (filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".3gp"))
                        {
                            try
                            {
                                //create FileInputStream which obtains input bytes from a file in a file system
                                InputStream inputStream = new FileInputStream(new File(filename));

                                // create FileOutputStream
                                File dst = db.getPhotoFile(botherMeNote.getId());
                                // Videos are copied byte for byte into the note's photo file. A
                                // failure only prints a stack trace.
                                FileOutputStream fos = new FileOutputStream(dst);
                                byte[] buf = new byte[8192];
                                int len;
                                while ((len = inputStream.read(buf)) != -1)
                                {
                                    fos.write(buf, 0, len);
                                }
                                fos.close();
                                inputStream.close();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        // Every media note carries the whole shared text, so text shared with
                        // three images appears three times. The preview is rendered before the
                        // final update.
                        botherMeNote.setText(App.textForNewMessage);
                        botherMeNote.setMsgTo(partnerId);
                        botherMeNote.setMsgGroup(partnerId);
                        botherMeNote.setBugMeMode(2);
                        DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), db, botherMeNote);
                        db.updateBotherMeNote(botherMeNote);
                    }
                }
                // All non-media files go into one note. The text holds any shared text, then each
                // quoted name on its own line, and localPath holds the names separated by ';'.
                if (fileList.length() > 0 && list.length() > 0)
                {
                    // Example: a.pdf and b.txt give the text "a.pdf" and "b.txt", each in quotes
                    // on its own line, and a localPath of "a.pdf;b.txt;".
                    DataAdapter.BotherMeNoteInfo botherMeNote = new DataAdapter.BotherMeNoteInfo(8192, rightnow, sendSchedule, -1);

                    // add note to database and assign ID
                    botherMeNote.setMsgTo(partnerId);
                    botherMeNote.setMsgGroup(partnerId);
                    botherMeNote.setBugMeMode(2);
                    // Created before its text is set, so it already has an id when the preview is
                    // rendered.
                    db.createBotherMeNote(botherMeNote);

                    // add attachments
                    botherMeNote.setText(App.textForNewMessage != null ? App.textForNewMessage + "\n" + fileList : fileList);
                    botherMeNote.localPath = list;

                    botherMeNote.setMsgTo(partnerId);
                    botherMeNote.setMsgGroup(partnerId);
                    botherMeNote.setBugMeMode(2);

                    // render preview and save note
                    DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), db, botherMeNote);
                    db.updateBotherMeNote(botherMeNote);
                }
                // shared text alone (no file) becomes a text note
                if (allTargets.isEmpty() && App.textForNewMessage != null)
                {
                    // sheetType is whatever the steps above left, which is 0 when only text was
                    // shared. This note is created but no preview is rendered for it.
                    DataAdapter.BotherMeNoteInfo botherMeNote = new DataAdapter.BotherMeNoteInfo(sheetType, rightnow, sendSchedule, -1);
                    botherMeNote.setMsgTo(partnerId);
                    botherMeNote.setMsgGroup(partnerId);
                    botherMeNote.setBugMeMode(2);
                    botherMeNote.setText(App.textForNewMessage);
                    db.createBotherMeNote(botherMeNote);
                }
                db.close();
            }
            else
            {
                // Reached when the first file is a non-media file and the non-media total is 10 MB
                // or more, with no shared text. The job carries the copies' URIs, plus their names
                // and sizes joined by ';'.
                TransferJob job = new TransferJob();
                job.mID = System.currentTimeMillis();
                job.mTransferType = TransferJob.UPLOAD;
                if (job.mUrisToUpload != null)
                {
                    job.mUrisToUpload.clear();
                }
                job.mSizesToUpload = "";
                job.mNamesToUpload = "";
                job.mPersistUris = false;
                job.mAllSizesToUpload = 0;
                job.mUseMessenger = true;

                // download id to identify the file
                String id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // The download id is the md5 of ANDROID_ID plus the current time in milliseconds.
                job.mDownloadIdHash = FileTransferActivity.md5((id + System.currentTimeMillis()).getBytes());

                List<Uri> uriToUpload = new ArrayList<Uri>();
                String sizesToUpload = "";
                String namesToUpload = "";
                try
                {
                    for (Iterator<String> iterator = allTargets.iterator(); iterator.hasNext(); )
                    {
                        String targetFileName = iterator.next();
                        File infile = new File(targetFileName);
                        long contentLength = infile.length();
                        // Empty copies are skipped with a toast and are not counted. Example:
                        // files of 1000 and 2500 bytes give sizes "1000;2500" and a total of 3500.
                        if (contentLength == 0)
                        {
                            ToastActivity.ShowToast(getString(R.string.unsupportedEmpty), 0, null);
                            continue;
                        }
                        if (sizesToUpload.length() > 0)
                        {
                            sizesToUpload += ";";
                        }
                        sizesToUpload += contentLength;
                        job.mAllSizesToUpload += contentLength;

                        String name = targetFileName.substring(targetFileName.lastIndexOf('/') + 1);
                        if (name != null && name.length() > 0)
                        {
                            if (namesToUpload.length() > 0)
                            {
                                namesToUpload += ";";
                            }
                            namesToUpload += name;
                        }
                        uriToUpload.add(Uri.fromFile(new File(targetFileName)));
                    }
                }
                catch (Exception e)
                {
                }

                job.mUrisToUpload = uriToUpload;
                job.mSizesToUpload = sizesToUpload;
                job.mNamesToUpload = namesToUpload;
                job.mPersistUris = true;
                job.mReceiverId = partnerId;
                job.mReceiverName = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 2);
                job.mSenderName = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName");
                job.mSenderEmail = "unused@messenger.example";
                job.mReceiverEmail = "unused@messenger.example";
                job.mComment = "";
                if (job.mComment.length() > 0)
                {
                    job.mComment += "\n";
                }
                // The comment is the list of names, cut to 300 characters plus "..." when longer,
                // followed by a line with the total size in readable form.
                job.mComment += job.mNamesToUpload;
                if (job.mComment.length() > 300)
                {
                    job.mComment = job.mComment.substring(0, 300) + "...";
                }
                job.mComment += "\n" + ToastActivity.humanReadableByteCount(job.mAllSizesToUpload);
                job.mAutoGenEncPW = true;

                // Use the selected cloud profile also in the messenger
                int profile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
                int provider = 0;
                if (profile >= 0)
                {
                    provider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);
                }
                if (profile < 0 || provider != 0)
                {
                    job.mSelectedProfile = profile;
                    job.mRequestSelfie = false;
                    job.mUseMessenger = true;
                    App.mJobPool.add(job);
                }
            }

            // Clearing these keeps onResume and the permission callback from sending the same
            // content again.
            App.textForNewMessage = null;
            App.urisForNewMessage = null;
            contactForNewMessage = null;
        }

        // Without a PIN the chat opens and this picker stays on the back stack. After a correct
        // PIN the picker finishes itself before the chat starts.
        if (chatPW == null || chatPW.length() == 0)
        {
            sharedPref.edit().putString("currentChatWith", partnerId).apply();
            startActivity(intent);
            return;
        }

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        float pixelsPer20DP = Resources.getSystem().getDisplayMetrics().density * 20.0f;
        params.setMargins((int)pixelsPer20DP, 0, (int)pixelsPer20DP, 0);

        input.setLayoutParams(params);
        RelativeLayout container = new RelativeLayout(this);
        RelativeLayout.LayoutParams aux = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        container.setLayoutParams(aux);
        container.addView(input);


        final String correctPIN = chatPW;
        final SharedPreferences finalSharedPref = sharedPref;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.enterPinTitle)
                .setMessage(R.string.enterPinMessage)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog1, int whichButton)
                    {
                        String providedPIN = input.getText().toString();
                        // Only exactly four characters equal to the stored PIN pass. Any other
                        // input shows a toast and the dialog closes, so the user taps the chat
                        // again to retry.
                        if (providedPIN.length() != 4 || !providedPIN.equals(correctPIN))
                        {
                            XMPPAlertActivity.ShowToast(ChatPickerActivity.this.getString(R.string.wrongPINRetry));
                        }
                        else
                        {
                            finalSharedPref.edit().putString("currentChatWith", partnerId).apply();
                            ChatPickerActivity.this.finish();
                            ChatPickerActivity.this.startActivity(intent);
                        }
                        try {dialog1.dismiss();} catch (Exception e) {}
                    }
                });
        // TYPE_NUMBER_VARIATION_PASSWORD exists from API 11 and hides digits as they are typed.
        // The length filter caps input at four characters.
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (Build.VERSION.SDK_INT >= 11)
            inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        input.setInputType(inputType);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(4);
        input.setFilters(FilterArray);
        alertBuilder.setView(container);
        final AlertDialog alert = alertBuilder.create();
        input.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                String textInput = input.getText().toString();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        alert.show();
        App.fixDlgStyle(alert);
    }

    /**
     * Shows the private encryption password from column 16 in quotes. Does nothing when none is
     * stored.
     */
    public void ShowPrivateEncPW (final String partnerId)
    {
        final String encPW = XMPPTransfer.getStringFromContactDBbyUserid(partnerId, 16);
        if(encPW == null || encPW.equals(""))
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("\"" + encPW + "\"");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // continue
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        App.fixDlgStyle(alert);
    }

    /**
     * Copies both inputs into the static fields so a rebuilt dialog can be prefilled. Returns the
     * marker shown between the fields and enables OK only when the first has at least 6 characters
     * and both match. Examples: "abc12"/"abc12" gives a red "=" with OK off; "abc123"/"abc124"
     * gives a red "≠"; "abc123"/"abc123" gives a green "=" with OK on. The dialog must already be
     * shown, since getButton returns null before that.
     */
    private CharSequence CheckPasswordMatch(String password, String confirm, AlertDialog alertPrivPW)
    {
        ChatPickerActivity.encPWFromUser1 = password;
        ChatPickerActivity.encPWFromUser2 = confirm;
        CharSequence hint;
        if(ChatPickerActivity.encPWFromUser1.length() < 6 || !ChatPickerActivity.encPWFromUser1.equals(ChatPickerActivity.encPWFromUser2))
        {
            if(ChatPickerActivity.encPWFromUser1.equals(ChatPickerActivity.encPWFromUser2))
            {
                hint = Html.fromHtml("<b><big><font color='red'>" + "&nbsp;=" + "</font></big></b>");
            }
            else
            {
                hint = Html.fromHtml("<b><big><font color='red'>" + "&nbsp;&ne;" + "</font></big></b>");
            }
            alertPrivPW.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        else
        {
            hint = Html.fromHtml("<b><big><font color='green'>" + "&nbsp;=" + "</font></big></b>");
            alertPrivPW.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
        return hint;
    }

    /**
     * Builds a non-cancelable dialog with a password field, the match marker, a confirmation field
     * and the minimum-length note. OK stores the password in column 16 and switches the row's lock
     * icon, while cancel clears the static state. Back and outside taps cannot close it, so the
     * two buttons are the only exits.
     */
    public void AskUserForPrivateEncPW (final View view, final String partnerId)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.pleaseSetEncryptionPW);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);

        final LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int[] attrs = new int[] {android.R.attr.dialogPreferredPadding};
        TypedValue typedValue = new TypedValue();
        // Reads the theme's preferred dialog padding, which is used as left and right padding for
        // the fields.
        TypedArray a = obtainStyledAttributes(typedValue.data, attrs);
        int dialogPreferredPadding = a.getDimensionPixelSize(0, -1);

        dialogLayout.setPadding(dialogPreferredPadding, 0, dialogPreferredPadding, 0);
        dialogLayout.setLayoutParams(lparams);

        final EditText input1  = new EditText(this);
        final EditText input2 = new EditText(this);

        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prefills from the last attempt, kept in the static fields by CheckPasswordMatch.
        if(encPWFromUser1 != null)
        {
            input1.setText(encPWFromUser1);
        }
        input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if(encPWFromUser2 != null)
        {
            input2.setText(encPWFromUser2);
        }
        else
        {
            input2.setHint(App.getContext().getResources().getString(R.string.confirmPassword));
        }
        final TextView hint = new TextView(this);
        final TextView lowEncryption = new TextView(this);
        lowEncryption.setText(App.getContext().getResources().getString(R.string.minChars));

        dialogLayout.addView(input1);
        dialogLayout.addView(hint);
        dialogLayout.addView(input2);
        dialogLayout.addView(lowEncryption);
        builder.setView(dialogLayout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                encPWFromUser1 = input1.getText().toString();
                encPWFromUser2 = input2.getText().toString();
                // Repeats the rule from CheckPasswordMatch, so only a pair of at least 6 matching
                // characters is stored.
                if (encPWFromUser1.length() >= 6 && encPWFromUser1.equals(encPWFromUser2))
                {
                    XMPPTransfer.updateXMPPContactInDBbyUserid(partnerId, encPWFromUser1, 16);
                    // view is the view passed in by onPrivateEncrytPW, and the encPW icon is
                    // searched within it.
                    ImageView chatAccess = view.findViewById(R.id.encPW);
                    chatAccess.setImageResource(R.drawable.e2e_on);
                    encPWFromUser1 = null;
                    encPWFromUser2 = null;
                    alertPrivPW = null;
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                encPWFromUser1 = null;
                encPWFromUser2 = null;
                alertPrivPW = null;
            }
        });

        // Assigned before the listeners below can run, since each of them passes alertPrivPW to
        // CheckPasswordMatch.
        alertPrivPW = builder.create();

        alertPrivPW.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Sets the first marker and OK state once the dialog is shown and its buttons
                // exist.
                hint.setText(CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), alertPrivPW));
            }
        });
        // Use a TextWatcher to check the input changed
        input1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Both fields run the same check, so an edit in either one updates the marker and
                // the OK state.
                hint.setText(ChatPickerActivity.this.CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), alertPrivPW));
            }
        });
        input2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                hint.setText(ChatPickerActivity.this.CheckPasswordMatch(input1.getText().toString(), input2.getText().toString(), alertPrivPW));
            }
        });
        alertPrivPW.show();
        App.fixDlgStyle(alertPrivPW);
    }

    /**
     * The row's ViewHolder is the tag of the clicked view's parent, and rows with an empty
     * partnerId are ignored. With no stored password it goes straight to entry; with one it offers
     * change, delete or show.
     */
    public void onPrivateEncrytPW(final View view)
    {
        final ChatGroupAdapter.ViewHolder viewHolder = (ChatGroupAdapter.ViewHolder) ((View) view.getParent()).getTag();
        if(viewHolder.partnerId.equals(""))
        {
            return;
        }

        String encPW = XMPPTransfer.getStringFromContactDBbyUserid(viewHolder.partnerId, 16);
        if(encPW == null || encPW.equals(""))
        {
            AskUserForPrivateEncPW(view, viewHolder.partnerId);
            return;
        }

        AlertDialog.Builder changeLivingGroupPW = new AlertDialog.Builder(this);
        changeLivingGroupPW.setTitle(R.string.app_name);
        changeLivingGroupPW.setIcon(R.mipmap.ic_launcher);
        CharSequence[] languagesText = {App.getContext().getResources().getString(R.string.changePrivateEncryptionPW), App.getContext().getResources().getString(R.string.deletePrivateEncryptionPW), App.getContext().getResources().getString(R.string.showPrivateEncryptionPW)};
        // Reset to CHANGE to match the preselected index 0. Without this, a choice left from an
        // earlier dialog would apply when OK is pressed without a selection.
        encPwAlertMode = ChatViewActivity.EncPwAlertMode.CHANGE;
        changeLivingGroupPW.setSingleChoiceItems(languagesText, 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    encPwAlertMode = ChatViewActivity.EncPwAlertMode.CHANGE;
                }
                else if (which == 1)
                {
                    encPwAlertMode = ChatViewActivity.EncPwAlertMode.DELETE;
                }
                else if (which == 2)
                {
                    encPwAlertMode = ChatViewActivity.EncPwAlertMode.SHOW;
                }
            }
        });

        changeLivingGroupPW.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (encPwAlertMode == ChatViewActivity.EncPwAlertMode.CHANGE)
                {
                    AskUserForPrivateEncPW(view, viewHolder.partnerId);
                }
                else if (encPwAlertMode == ChatViewActivity.EncPwAlertMode.DELETE)
                {
                    // Deleting writes "" to column 16 and switches the icon to e2e_off without
                    // asking for confirmation.
                    XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, "", 16);
                    ImageView chatAccess = view.findViewById(R.id.encPW);
                    chatAccess.setImageResource(R.drawable.e2e_off);
                }
                else if (encPwAlertMode == ChatViewActivity.EncPwAlertMode.SHOW)
                {
                    ShowPrivateEncPW(viewHolder.partnerId);
                }
            }
        });
        changeLivingGroupPW.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                /* User clicked cancel */
            }
        });

        AlertDialog alert = changeLivingGroupPW.create();
        alert.show();
        App.fixDlgStyle(alert);
    }

    /**
     * Saves useridForNewSelfie as currentChatWith and starts SelfieCheckActivity for it in a new
     * task.
     */
    void onSelfieCheckNew()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this);
        sharedPref.edit().putString("currentChatWith", useridForNewSelfie).apply();
        Intent intent = new Intent(this, SelfieCheckActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);
        startActivity(intent);
    }

    /**
     * 78946126 resumes sending to contactForNewMessage whether or not the storage permission was
     * granted. 91246237 starts the selfie check only when it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 78946126:
                startChatWith(contactForNewMessage);
                break;
            case 91246237:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onSelfieCheckNew();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Contact picked for pending shared content while the storage permission is requested. While
     * it is non-null, onResume does not open the picker again; startChatWith resets it.
     */
    String contactForNewMessage = null;

    /**
     * Dispatches on the request code: 1903 (settings) refreshes through onResume, 1906 is group
     * creation, 3127 counts down mOpenRequests, and 1904 is the contact picker. Any other code
     * goes to the superclass.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        new StringBuilder().append("onActivityResult(").append(requestCode).append(")");

        switch (requestCode)
        {
            case 0:
                if (intent != null)
                {
                    long noteId = intent.getLongExtra("EXTRA_ID", -1);
                    boolean alwaysOnTop = intent.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false);
                }
                break;

            case 1903:
                // Calling onResume directly rebuilds the list and the action bar colour after
                // settings change.
                onResume();
                break;

            case 1906:

                // On OK, the chat whose id OnNewGroup stored opens and this picker finishes. Any
                // other result continues into the 3127 handling.
                if(resultCode == RESULT_OK)
                {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ChatPickerActivity.this);
                    String currentChatWith = sharedPref.getString("currentChatWith", null);
                    final Intent chatView = new Intent(this, ChatViewActivity.class);
                    chatView.putExtra("EXTRA_CHAT_WITH", currentChatWith);

                    finish();
                    startActivity(chatView);
                    break;
                }
                // fall through

            case 3127:
                {
                    // Make sure the request was successful
                    if (resultCode == RESULT_OK && intent != null)
                    {
                        // Only the first read is used, up to 16384 bytes from the returned URI.
                        // Marker answers only need to be non-empty, while phone data is decrypted.
                        Uri androidParamUri = intent.getData();
                        byte[] buffer = new byte[16384];
                        int oldLen = 0;
                        InputStream filecontent = null;
                        try
                        {
                            filecontent = App.getContext().getContentResolver().openInputStream(androidParamUri);
                            if (filecontent != null)
                            {
                                oldLen = filecontent.read(buffer);
                                if (oldLen > 0)
                                {
                                    String myPhone = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
                                    String myFakePhone = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW");
                                    // An answer for NOSAPPSXMPPEnabled or NOSAPPSXMPPStarted needs
                                    // only one byte to set its flag.
                                    if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled"))
                                    {
                                        mEnabledByOther = true;
                                    }
                                    else if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted"))
                                    {
                                        mStartedByOther = true;
                                    }
                                    else if ((intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber") && (myPhone == null || myPhone.length() == 0)) ||
                                             (intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW") && (myFakePhone == null || myFakePhone.length() == 0)))
                                    {

                                        byte[] decryptedBuffer = null;
                                        try {
                                            // The first 16 bytes are the salt. The key is derived
                                            // again only when the salt differs from the cached one
                                            // or nothing is cached, and the whole buffer, salt
                                            // included, goes to decodeBuffer.
                                            byte[] readED = Arrays.copyOfRange(buffer, 0, 16);
                                            if (App.mSharedPrefsSalt == null || !Arrays.equals(readED, App.mSharedPrefsSalt) || App.mSharedPrefsKey == null) {
                                                App.mSharedPrefsSalt = Arrays.copyOfRange(buffer, 0, 16);
                                                App.mSharedPrefsKey = XMPPTransfer.generateKey(App.ENCRYPT_NOTE_PW, App.mSharedPrefsSalt);
                                            }
                                            // If decoding throws, decryptedBuffer stays null.
                                            decryptedBuffer = XMPPTransfer.decodeBuffer(App.mSharedPrefsKey, Arrays.copyOfRange(buffer, 0, oldLen));
                                        }
                                        catch (Exception ex)
                                        {
                                        }

                                        String strData = "";
                                        if (decryptedBuffer != null)
                                        {
                                            // Each byte becomes one char, and the text from the
                                            // last '#' onward is dropped, so "AB#CD" becomes "AB".
                                            for (byte b : decryptedBuffer)
                                            {
                                                strData += (char) b;
                                            }
                                            if (!strData.equals(""))
                                            {
                                                int pos = strData.lastIndexOf('#');
                                                if (pos != -1)
                                                {
                                                    strData = strData.substring(0, pos);
                                                }
                                            }
                                            else
                                            {
                                                strData = "";
                                            }
                                        }
                                        // The value is also stored when decryption failed, in
                                        // which case it is empty.
                                        if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber"))
                                        {
                                            XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", strData);
                                        }
                                        else if(intent.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW"))
                                        {
                                            XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrPW", strData);
                                        }
                                    }
                                    filecontent.close();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("ChatPickerActivity", e + "");
                        }
                        finally
                        {
                            if (filecontent != null)
                            {
                                try {filecontent.close();} catch (IOException ex) {}
                            }
                        }
                    }
                    // Every result in this branch counts as one answer, OK or not. Example: with
                    // three awaited answers, the third result makes the decision.
                    mOpenRequests--;
                    if(mOpenRequests == 0)
                    {
                        // If another related app is installed and reported enabled or started, the
                        // user is told to turn it off there, and direct communication stays off.
                        // Otherwise it is enabled here.
                        if (XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther))
                        {
                            XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.disableXMPPinOtherApps), false);
                        }
                        else
                        {
                            EnableDirectCommunication();
                        }
                    }
                }
                break;

            case 1904:
                // Cleared first so the picker can be opened again whatever the result.
                subActivityStarted = false;
                if(resultCode == RESULT_CANCELED)
                {
                    // Cancelling drops any pending shared content.
                    App.textForNewMessage = null;
                    App.urisForNewMessage = null;
                    return;
                }

                if(resultCode == RESULT_OK)
                {
                    contactForNewMessage = null;
                    String aux[] = intent.getStringArrayExtra("contact_data");
                    // Only an id of exactly 32 characters is accepted. Other results reach the
                    // break, and any shared content stays pending.
                    if(aux.length > 0 && aux[0] != null && aux[0].length() == 32)
                    {
                        contactForNewMessage = aux[0];
                        // On Android 6 and later without the read-storage permission, the id waits
                        // in contactForNewMessage and onRequestPermissionsResult continues with
                        // code 78946126.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 78946126);
                            return;
                        }

                        startChatWith(aux[0]);
                        return;
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Rebuilds the list when a new intent reaches this instance. setIntent is not called, so
     * getIntent still returns the earlier intent.
     */
    @Override
    protected void onNewIntent(Intent in)
    {
        super.onNewIntent(in);
        mDrawerHasActivateItem = fillDrawer(this, mDrawerList, groupTitles);
    }

    /**
     * Registers this activity with App as the current one.
     */
    @Override
    protected void onStart()
    {
        super.onStart();  // Always call the superclass method first
        App.setCurrentActivity(this);
    }

    /**
     * Rebuilds the list and handles the pending "saved" toast or pending shared content. The
     * action bar turns green while a video call is active.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(R.color.colorPrimary));
        if(App.mVideoChatIsActive)
        {
            colorDrawable = new ColorDrawable(Color.rgb(0, 144, 0));
        }
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        mDrawerHasActivateItem = fillDrawer(this, mDrawerList, groupTitles);

        if (showSavedMessageAfterNoteCopy)
        {
            Toast.makeText(this, this.getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
            showSavedMessageAfterNoteCopy = false;
        }
        else if (App.textForNewMessage != null || App.urisForNewMessage != null)
        {
            // Pending shared content with no chosen contact opens the picker. pickContact's guard
            // keeps repeated resumes from opening a second one.
            if(contactForNewMessage == null)
            {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());

                pickContact(1904, true);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Sets, changes or removes the four-digit chat PIN in column 15 for the clicked row and
     * switches the padlock icon. The OK listener is installed in onShow, replacing the button's
     * default dismiss, so invalid input keeps the dialog open and it closes only after a change is
     * saved.
     */
    @SuppressLint("InlinedApi")
    public void onChatAccess(final View view)
    {
        final ChatGroupAdapter.ViewHolder viewHolder = (ChatGroupAdapter.ViewHolder) ((View) view.getParent()).getTag();
        final String oldPIN = XMPPTransfer.getStringFromContactDBbyUserid(viewHolder.partnerId, 15);
        if(oldPIN == null || oldPIN.length() <= 0)
        {
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            float pixelsPer20DP = Resources.getSystem().getDisplayMetrics().density * 20.0f;
            params.setMargins((int)pixelsPer20DP, 0, (int)pixelsPer20DP, 0);

            input.setLayoutParams(params);
            RelativeLayout container = new RelativeLayout(this);
            RelativeLayout.LayoutParams aux = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );

            container.setLayoutParams(aux);
            container.addView(input);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.setPinTitle)
                    .setMessage(R.string.setPinMessage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null); // Set on click listener below
            int inputType = InputType.TYPE_CLASS_NUMBER;
            if (Build.VERSION.SDK_INT >= 11)
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            input.setInputType(inputType);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(4);
            input.setFilters(FilterArray);

            alertBuilder.setView(container);
            final AlertDialog alert = alertBuilder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            boolean processing = false;
                            String textInput = input.getText().toString();
                            // Four digits set the PIN, an empty field removes it, and 1 to 3
                            // digits keep the dialog open.
                            if (textInput.length() == 4)
                            {
                                viewHolder.chatAccess.setImageResource(R.drawable.padlock_closed);
                                XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, textInput, 15);
                            }
                            else if (textInput.length() == 0)
                            {
                                viewHolder.chatAccess.setImageResource(R.drawable.padlock_opened);
                                XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, "", 15);
                            }
                            else
                            {
                                processing = true;
                            }
                            if (!processing)
                            {
                                // Note that we recreate the list of notes and their previews to update privacy locks
                                mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                                try {alert.dismiss();} catch (Exception e) {}
                            }
                        }
                    });
                }
            });
            input.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    String textInput = input.getText().toString();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
            alert.show();
            App.fixDlgStyle(alert);
        }
        else
        {
            // With an existing PIN, the dialog asks for the old PIN and a new one in two stacked
            // fields.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText inputOld = new EditText(this);
            layout.addView(inputOld);
            final EditText inputNew = new EditText(this);
            layout.addView(inputNew);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.changePinTitle)
                    .setMessage(R.string.changePinMessage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null); // Set on click listener below
            int inputType = InputType.TYPE_CLASS_NUMBER;
            if (Build.VERSION.SDK_INT >= 11)
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            inputOld.setInputType(inputType);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(4);
            inputOld.setFilters(FilterArray);
            inputType = InputType.TYPE_CLASS_NUMBER;
            if (Build.VERSION.SDK_INT >= 11)
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            inputNew.setInputType(inputType);
            InputFilter[] FilterArray2 = new InputFilter[1];
            FilterArray2[0] = new InputFilter.LengthFilter(4);
            inputNew.setFilters(FilterArray2);

            alertBuilder.setView(layout);
            final AlertDialog alert = alertBuilder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            boolean processing = false;
                            String textInputNew = inputNew.getText().toString();
                            String textInputOld = inputOld.getText().toString();
                            // A wrong old PIN shows a toast and leaves the dialog open. A correct
                            // old PIN with an empty new field removes the PIN.
                            if (!textInputOld.equals(oldPIN))
                            {
                                XMPPAlertActivity.ShowToast(ChatPickerActivity.this.getString(R.string.wrongPINRetry));
                            }
                            else if (textInputNew.length() == 4)
                            {
                                viewHolder.chatAccess.setImageResource(R.drawable.padlock_closed);
                                XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, textInputNew, 15);
                            }
                            else if (textInputNew.length() == 0)
                            {
                                viewHolder.chatAccess.setImageResource(R.drawable.padlock_opened);
                                XMPPTransfer.updateXMPPContactInDBbyUserid(viewHolder.partnerId, "", 15);
                            }
                            else
                            {
                                processing = true;
                            }
                            if (!processing)
                            {
                                // Note that we recreate the list of notes and their previews to update privacy locks
                                mDrawerHasActivateItem = fillDrawer(ChatPickerActivity.this, mDrawerList, groupTitles);
                                try {alert.dismiss();} catch (Exception e) {}
                            }
                        }
                    });
                }
            });
            TextWatcher textWatcher = new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    String textInput = inputNew.getText().toString();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            };
            inputOld.addTextChangedListener(textWatcher);
            inputNew.addTextChangedListener(textWatcher);
            alert.show();
            App.fixDlgStyle(alert);
        }
    }

    /**
     * Adds the version and update item, the new-group item and the contact-sync item, then
     * inflates the settings menu. i starts at the menu size before the adds, so each getItem(i)
     * finds the item just added. If the package lookup fails, none of the three are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        PackageInfo pInfo = null;
        try
        {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String aboutTitle = pInfo.versionName;
            aboutTitle += " " + getResources().getString(R.string.update);
            int i = menu.size();
            menu.add(0, 1800, Menu.NONE, aboutTitle);
            menu.getItem(i++).setIcon(R.drawable.update);
            // Uses the same id as the new-group entry of the long-click menu, and
            // onOptionsItemSelected handles it.
            menu.add(0, 2378002, Menu.NONE, R.string.newGroup);
            menu.getItem(i++).setIcon(R.drawable.send_multi);
            menu.add(0, 1802, Menu.NONE, getResources().getString(R.string.syncContacts));
            menu.getItem(i).setIcon(R.drawable.sync);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        inflater.inflate(R.menu.messengersettings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_settings:
                startActivityForResult(new Intent(this, MessSettingsActivity.class), 1903);
                return true;

            case android.R.id.home:
                finish();
                return true;

            case 1800:
                // Opens the store page for this package. FLAG_INCLUDE_STOPPED_PACKAGES exists from
                // API 12, and a failure to start, such as no store app, is ignored.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.misatix.android.billionairapp"));
                if(Build.VERSION.SDK_INT >= 12)
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                else
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try
                {
                    startActivity(marketIntent);
                } catch (Exception e)
                {
                }
                return true;

            case 2378002:
                OnNewGroup();
                return true;

            case 1802:
                XMPPTransfer.writeToLogFile("ChatPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
                XMPPTransfer.SyncContacts(true, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
