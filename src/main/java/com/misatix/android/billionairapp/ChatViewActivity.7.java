/*
 * Turns the results of activities started from a chat screen into work for that chat. Picked
 * files, folders or content uris become an upload TransferJob for the chat partner, which is
 * queued in App.mJobPool or held while cloud settings are completed. Camera and gallery results
 * are stored into the current note, and a multi-picture pick spreads the pictures over fresh
 * notes. Other request codes copy a note to another contact, reopen the stored chat, send a note
 * to a group or refresh the title and list. Everything runs through one switch on the request
 * code, with mInfo, mChatWith and the static mTransferJob as the shared state.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Chat screen activity; only its onActivityResult dispatch is shown, and it reads and replaces the
 * note and chat fields below.
 */
public class ChatViewActivity extends AppCompatActivity {

    /**
     * Static, so one job object outlives activity instances and is reset field by field at the
     * start of each file pick, not rebuilt. It is replaced by a new object once a job has been
     * queued.
     */
    private static TransferJob mTransferJob;

    /**
     * When true, a single photo from camera or gallery goes on to PhotoNoteActivity under request
     * code 0, whose return is handled in the first case.
     */
    boolean forBotherMeNote;

    private String mComment;

    /**
     * Id of the chat partner or group; it becomes the upload receiver, the recipient and group of
     * notes made from extra gallery pictures, and the group looked up for the send icon.
     */
    private String mChatWith;

    /**
     * Cleared whenever a file or content pick returns, whatever its result code.
     */
    private boolean subActivityStarted = false;

    /**
     * Note to be copied to another contact under request 2214; it is set to null when that copy is
     * refused or cancelled.
     */
    DataAdapter.BotherMeNoteInfo origInfo = null;

    /**
     * The note being edited; camera, gallery and group send results all write into or read from
     * it, and request 2213 drops it.
     */
    DataAdapter.BotherMeNoteInfo mInfo;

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
                        // Only the read grant bit is kept, and a persistable grant is taken just
                        // for the first uri; if the provider refuses, the SecurityException is
                        // printed and processing goes on.
                        if (Build.VERSION.SDK_INT >= 19) {
                            try {
                                int takeFlags = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                                getContentResolver().takePersistableUriPermission(uris.get(0), takeFlags);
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
                        // ms. The end comes from a calendar rolled 7 on the day-of-year field.
                        Calendar c = Calendar.getInstance();
                        c.roll(Calendar.DAY_OF_YEAR, 7);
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
}
