/*
 * Turns the note being edited in a chat into a sent message and starts audio or video calls with
 * the chat partner. The edited note is held in mInfo. onSendNote and the long-press menu save it
 * with send state 4 and then hand it to XMPPTransfer, either to one user or to a list of group
 * members. sendNotesWithSameCreationTime then sends any unsent media notes that share its creation
 * time. ResetEditingBubble runs after each send to restore the previously supplanted note or clear
 * the editor. The reply fields mReplySender and mReplyText are read once by onSendNote and then
 * cleared.
 */
package com.misatix.android.billionairapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.misatix.android.billionairapp.webrtc.CallActivity;
import java.util.ArrayList;

public class ChatViewActivity extends AppCompatActivity {

    private String mChatWith;

    /**
     * Static, so the last pair of entries checked by CheckPasswordMatch stays readable from
     * outside any one activity instance.
     */
    static public String encPWFromUser1;
    static public String encPWFromUser2;

    String mReplySender;
    String mReplyText;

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

    /**
     * The note currently shown in the editing bubble; null when nothing is being edited.
     */
    DataAdapter.BotherMeNoteInfo mInfo;

    public void onDeleteNote(View v)
    {
        // Without a current note there is nothing to delete, so the call does nothing.
        if (mInfo != null) {
            DataAdapter.DeleteNote(mInfo.getId());
            ResetEditingBubble();
        }
    }

    /**
     * A note set aside while another is edited; ResetEditingBubble brings it back as mInfo.
     */
    DataAdapter.BotherMeNoteInfo mSupplantedInfo;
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
}
