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
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ChatViewActivity extends AppCompatActivity {

    /**
     * Set by tryToShootPicture and tryToSelectImage before their permission checks, so the value
     * is already recorded even when the call returns early to show a permission prompt.
     */
    boolean forBotherMeNote;
    /**
     * Epoch milliseconds in server time, written in onPause as local time plus the server offset
     * in seconds times 1000; for example, an offset of 3 adds 3000 ms.
     */
    public static long lastActiveTime = 0;
    /**
     * True from onResume until onPause, and static, so other code can read it without holding an
     * instance.
     */
    public static boolean isActive = false;

    /**
     * User id of the chat partner, used as the key for every XMPPTransfer contact lookup here and
     * as both recipient and group of a new note; it can be null.
     */
    private String mChatWith;
    /**
     * One-shot flag: the next onResume shows the "saved" toast and then clears it.
     */
    public static boolean showSavedMessageAfterNoteCopy = false;
    /**
     * When true, the next onResume passes false to fillData, then resets the flag, so it affects
     * one resume only.
     */
    private boolean stayAtCurrentPos;

    /**
     * Replaced in onResume only when it is null or FINISHED; onPause nulls the reference without
     * cancelling it, so every resume starts a fresh task.
     */
    private CountdownDeleteTask mCountdownDeleteTask = null;

    /**
     * Draft note for this chat; it stays null until ensureExistingNote creates and stores it in
     * the database.
     */
    DataAdapter.BotherMeNoteInfo mInfo;
    private TextToSpeech tts;
    /**
     * Holds the parsed event between handleEventNote and handleEventNoteCore, so the core step can
     * still use it if it runs after a permission prompt.
     */
    ICalendarEvent mEvent;
    private static boolean allowAskingForStoragePermission = false;
    /**
     * Its titleBackground layer is recolored in onResume, so it must be assigned before the first
     * resume.
     */
    public static LayerDrawable layer = null;
    // keep-it-sheetless choice; not persisted in the database
    static boolean mKeepItSheetless = false;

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
            // roll adds 7 to the day of the year without carrying into the year field; mid-year,
            // day 100 becomes day 107.
            date.roll(Calendar.DAY_OF_YEAR, 7);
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

    boolean loadingMore = false;
    /**
     * Starts false, and the scroll listener starts no load while it is false.
     */
    boolean thereIsMoreToLoad = false;
    View mMoreView = null;

    // raises the number of shown notes by 40 and refreshes the list on the UI thread
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            maxNotesToShow += 40;
            // The increment happens on the worker thread started in onScroll; only returnRes runs
            // on the UI thread.
            runOnUiThread(returnRes);
        }
    };
}
