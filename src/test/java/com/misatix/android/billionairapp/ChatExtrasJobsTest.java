/*
 * Tests chat features against live peers: sending and receiving photos, a chat's private password,
 * phone contacts and groups, and video call signalling. setUp registers the app account, starts
 * XMPP and waits for the connection; tearDown removes the account. Each XmppPeer is a second
 * client whose await returns the next message of a given kind. The static helpers open chats, pick
 * IconContextMenu entries by tag, find edit fields and list rows, pop started activities and read
 * files from the NOS store. PhoneContacts is a content provider that answers the app's
 * phone-number queries from a static list the test fills.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.XmppPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.misatix.android.billionairapp.webrtc.CallActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Media in chats, the private password, contacts and groups, calls. */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasJobsTest {
    /**
     * The app's own user id, read after registration and used as the address in notes sent by
     * peers.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        XmppPeer.setUpAppAccount();
        me = App.XMPPGlobals.getMyXmppUserid();
        XMPPTransfer.StartXmpp(false);
        // Every test needs the app connected before any peer sends to it.
        waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
    }

    @After
    public void tearDown() throws Exception {
        XmppPeer.tearDownAppAccount();
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The next started activity of this class (others the app starts on the way are skipped). */
    static Intent started(Class<?> activity) {
        // Pops started intents until one matches; skipped intents are lost, and an empty queue
        // ends in an AssertionError.
        for (Intent next; (next = app().getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()))
                return next;
        throw new AssertionError("not started: " + activity.getSimpleName());
    }

    static ChatViewActivity openChat(String with) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", with);
        return Robolectric.buildActivity(ChatViewActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first so that a show() posted by a click has run before the latest
     * dialog is taken.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the entry with this action tag in the IconContextMenu just shown. */
    static void menuEntry(int tag) {
        AlertDialog menu = dialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (((IconContextMenu.IconContextMenuItem) menu.getListView().getAdapter().getItem(i)).actionTag == tag) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no menu entry " + tag);
    }

    /**
     * Depth-first in child order, so index 0 is the first edit field in the layout.
     */
    static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /**
     * Returns -1 when no item matches; the callers assert on that value themselves.
     */
    private static int row(ListView list, java.util.function.Predicate<Object> which) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (which.test(list.getAdapter().getItem(i)))
                return i;
        return -1;
    }

    /**
     * Parses the note carried in the message's x field.
     */
    private static DataAdapter.BotherMeNoteInfo x(JSONObject message) throws Exception {
        DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
        x.ReadFromX(message.getString("x"));
        return x;
    }

    /** A file of the NOS store (any login will do for the stand-in). */
    static byte[] nos(String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(XMPPTransfer.NOS_URL + name).openConnection();
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("peer:pw".getBytes()));
        assertEquals(name, 200, c.getResponseCode());
        return c.getInputStream().readAllBytes();
    }

    // A gallery photo attached in the chat goes to the contact (the file through the NOS
    // store, the note through XMPP); a photo note from the contact is fetched and shown.
    @Test
    public void photoSentFromChatArrivesAndReceivedPhotoIsShown() throws Exception {
        app().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (XmppPeer bob = new XmppPeer("Bob")) {
            // Syncing Bob's number makes him a known contact before the chat opens.
            XMPPTransfer.SyncContact(true, true, true, bob.number);
            ChatViewActivity chat = openChat(bob.userid);
            chat.findViewById(R.id.bubbleOptions).performClick();
            menuEntry(23494);   // media
            menuEntry(2374003); // choose an image
            ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            File png = new File(chat.getCacheDir(), "picked.png");
            // An 80 by 60 blue PNG gives the chat a real image file to attach.
            Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            // The send button is visible once the attachment is in place.
            assertEquals(View.VISIBLE, chat.findViewById(R.id.sendNote).getVisibility());
            chat.findViewById(R.id.sendNote).performClick();

            JSONObject got = bob.await("note");
            assertTrue("a photo note", x(got).hasPhoto());
            // The app's own copy of the sent note is found by the ident that the peer received.
            DataAdapter.BotherMeNoteInfo mine = XmppPeer.noteWhere("ident = '" + x(got).getIdent() + "'");
            byte[] photo = Files.readAllBytes(new DataAdapter().getFileStreamPath(DataAdapter.getPhotoFileName(mine.getId())).toPath());
            // The NOS key of the photo is built from the mk value of the message.
            assertArrayEquals("the photo is in the NOS store under the note's key", photo, nos("media_" + got.getString("mk") + "_photo"));

            // the same media come back to the app in a note of the contact (as the app would send it)
            JSONObject answer = bob.note("", me, 0);
            DataAdapter.BotherMeNoteInfo note = x(answer);
            // Reusing the mk of the sent photo makes the app fetch that same file from NOS.
            note.setHasPhoto(true, 64);
            bob.send(me, answer.put("x", note.WriteToX()).put("mk", got.getString("mk")));
            // The test waits until the downloaded file has the original length and no download is
            // running for that note.
            waitFor("received photo fetched", () -> {
                DataAdapter.BotherMeNoteInfo in = XmppPeer.noteWhere("ident = '" + note.getIdent() + "'");
                return in != null && new DataAdapter().getFileStreamPath(DataAdapter.getPhotoFileName(in.getId())).length() == photo.length
                        && !XMPPTransfer.imgIsDownloading(in.getId());
            });
            // update() and an idle refresh the list so that the new note appears as a row.
            chat.update();
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = chat.findViewById(R.id.list);
            int pos = row(list, o -> o instanceof DataAdapter.BotherMeNoteInfo && note.getIdent().equals(((DataAdapter.BotherMeNoteInfo) o).getIdent()));
            assertTrue("received photo note listed", pos >= 0);
            ImageView image = list.getAdapter().getView(pos, null, list).findViewById(R.id.note_image);
            assertTrue("a picture is shown", image.getDrawable() instanceof BitmapDrawable);
            // the shown picture is decoded from a file of the note that holds the photo
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // Scaled bitmaps record the bitmap they came from; the loop follows that chain back to
            // the one decoded from a file.
            while (shadowOf(shown).getCreatedFromPath() == null && shadowOf(shown).getCreatedFromBitmap() != null)
                shown = shadowOf(shown).getCreatedFromBitmap();
            File source = new File(String.valueOf(shadowOf(shown).getCreatedFromPath()));
            assertTrue("shown from " + source, source.exists() && Arrays.equals(photo, Files.readAllBytes(source.toPath())));
        }
    }

    // The private password of a chat, set from the chat list's e2e icon (at least 6
    // characters, confirmed), shown and deleted from the chat's options.
    @Test
    public void privatePasswordIsSetConfirmedShownAndDeleted() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            XMPPTransfer.SyncContact(true, true, true, bob.number);
            // A note from Bob gives the chat list a row for him.
            bob.send(me, bob.note("hi", me, 0));
            waitFor("note stored", () -> XmppPeer.noteWhere("text = 'hi'") != null);
            ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
            ListView list = picker.findViewById(R.id.list);
            int pos = row(list, o -> bob.userid.equals(((ChatGroup) o).partnerId));
            View rowView = list.getAdapter().getView(pos, null, list);
            rowView.findViewById(R.id.encPW).performClick();

            AlertDialog ask = dialog();
            List<EditText> inputs = editTexts(ask.getWindow().getDecorView(), new ArrayList<>());
            View ok = ask.getButton(AlertDialog.BUTTON_POSITIVE);
            // abc12 has only 5 characters, and secret1 does not match secret2, so OK stays
            // disabled in both cases.
            for (String[] pw : new String[][] { { "abc12", "abc12" }, { "secret1", "secret2" } }) {
                inputs.get(0).setText(pw[0]);
                inputs.get(1).setText(pw[1]);
                assertFalse("too short or not confirmed: " + Arrays.toString(pw), ok.isEnabled());
            }
            // Matching entries of 7 characters enable OK.
            inputs.get(1).setText("secret1");
            assertTrue(ok.isEnabled());
            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The stored password is read back from Bob's contact row.
            assertEquals("secret1", XMPPTransfer.getStringFromContactDBbyUserid(bob.userid, 16));

            ChatViewActivity chat = openChat(bob.userid);
            for (int choice : new int[] { 2, 1 }) {   // show, then delete
                // The options menu is opened again for each round because choosing an entry closes
                // it.
                chat.findViewById(R.id.bubbleOptions).performClick();
                menuEntry(23492);
                AlertDialog modes = dialog();
                shadowOf(modes).clickOnItem(choice);
                modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                if (choice == 2)
                    assertEquals("\"secret1\"", shadowOf(dialog()).getMessage().toString());
            }
            assertEquals("", XMPPTransfer.getStringFromContactDBbyUserid(bob.userid, 16));
        }
    }

    /** The phone's contacts (ContactsContract): phone rows by number, name and raw contact id. */
    public static class PhoneContacts extends ContentProvider {
        static final List<Map<String, Object>> phones = new ArrayList<>();

        static void add(String number, String name, long rawContactId) {
            Map<String, Object> row = new HashMap<>();
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
            row.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            row.put(ContactsContract.Data.IS_PRIMARY, 1);
            phones.add(row);
        }

        @Override public boolean onCreate() { phones.clear(); return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are returned only for paths under /data/phones with no selection; every other
            // query gets an empty cursor with the requested columns.
            MatrixCursor c = new MatrixCursor(projection == null ? new String[0] : projection);
            if (uri.getPath().startsWith("/data/phones") && selection == null)
                for (Map<String, Object> p : phones) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) row[i] = p.get(projection[i]);
                    c.addRow(row);
                }
            return c;
        }

        /**
         * Writes are accepted and do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    // The contact picker lists the phone's contacts after a sync (app users with their user
    // id) and a picked one opens its chat; a new group gets its members, who are told.
    @Test
    public void phoneContactsListedChatStartedAndGroupCreated() throws Exception {
        app().grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        try (XmppPeer ann = new XmppPeer("Ann"); XmppPeer ben = new XmppPeer("Ben")) {
            PhoneContacts.add(ann.number, "Ann", 1);
            PhoneContacts.add(ben.number, "Ben", 2);
            // Carl's number is 555 followed by up to nine digits from nanoTime; it differs between
            // runs and belongs to no peer, so Carl is not an app user.
            PhoneContacts.add("555" + System.nanoTime() % 1000000000L, "Carl", 3);
            ChatPickerActivity chats = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
            ListView chatList = chats.findViewById(R.id.list);
            // Row 0 of the chat list starts a new message.
            chatList.performItemClick(null, 0, 0);   // "new message"
            ShadowActivity.IntentForResult pick = shadowOf(chats).getNextStartedActivityForResult();
            assertEquals(ContactPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

            org.robolectric.android.controller.ActivityController<ContactPickerActivity> controller = Robolectric.buildActivity(ContactPickerActivity.class, pick.intent).setup();
            ContactPickerActivity picker = controller.get();
            picker.onOptionsItemSelected(new RoboMenuItem(1802));   // sync contacts
            // The wait needs both numbers mapped to their user ids and the sync flag cleared.
            waitFor("contacts synced", () -> ben.userid.equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(ben.number, 1))
                    && ann.userid.equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(ann.number, 1)) && !App.XMPPGlobals.mSyncContactsIsRunning);
            // Pausing and resuming reloads the list with the synced contacts.
            controller.pause().resume();
            ListView list = picker.findViewById(R.id.list);
            // Each poll idles 300 ms so that work posted to build the list can run.
            waitFor("contacts listed", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return row(list, o -> "Carl".equals(((Contact) o).displayName)) >= 0 && row(list, o -> "Ann".equals(((Contact) o).displayName)) >= 0;
            });
            int annRow = row(list, o -> "Ann".equals(((Contact) o).displayName));
            int carlRow = row(list, o -> "Carl".equals(((Contact) o).displayName));
            // App users carry a 32-character user id, which Carl must not have.
            assertFalse("Carl is no app user", String.valueOf(((Contact) list.getAdapter().getItem(carlRow)).userId).length() == 32);
            assertEquals(ann.userid, ((Contact) list.getAdapter().getItem(annRow)).userId);
            list.performItemClick(null, annRow, annRow);
            assertTrue(picker.isFinishing());
            // The picker's result is passed to the chat list as if the picker had returned it.
            shadowOf(chats).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertEquals(ann.userid, started(ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));

            // a new group: name, then its members through "add further"
            chats.onOptionsItemSelected(new RoboMenuItem(2378002));
            AlertDialog name = dialog();
            editTexts(name.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Friends");
            name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult toMembers = shadowOf(chats).getNextStartedActivityForResult();
            // The group-name dialog goes on to the member screen, which carries the new group id.
            assertEquals(1906, toMembers.requestCode);
            String group = toMembers.intent.getStringExtra("groupId");
            assertEquals("Friends", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));
            GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, toMembers.intent).setup().get();
            // The last row of the member list is add further.
            int addFurther = members.getListView().getAdapter().getCount() - 1;
            members.getListView().performItemClick(null, addFurther, addFurther);
            AlertDialog choose = dialog();
            // Clicking every entry selects every offered contact, Ann and Ben here.
            for (int i = 0; i < choose.getListView().getAdapter().getCount(); i++)
                shadowOf(choose).clickOnItem(i);
            choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (XmppPeer member : new XmppPeer[] { ann, ben }) {
                JSONObject told = member.await("group");
                assertEquals("Friends", told.getString("gname"));
                // grp holds colon-separated ids; it is compared as a set of the group id and both
                // members, so the order does not matter.
                assertEquals(new HashSet<>(Arrays.asList(group, ann.userid, ben.userid)), new HashSet<>(Arrays.asList(told.getString("grp").split(":"))));
            }
            members.finish();
            shadowOf(chats).receiveResult(toMembers.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
            ChatViewActivity chat = openChat(started(ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
            ((EditText) chat.findViewById(R.id.edit_text)).setText("hello friends");
            chat.findViewById(R.id.sendNote).performClick();
            for (XmppPeer member : new XmppPeer[] { ann, ben }) {
                JSONObject got = member.await("note");
                assertEquals("hello friends", x(got).getText());
                // A group note's grp starts with the group id and a colon.
                assertTrue(got.getString("grp").startsWith(group + ":"));
            }
            // renamed in the group's preferences (saved on Back): the members are told
            chat.onOptionsItemSelected(new RoboMenuItem(2114));
            ShadowActivity.IntentForResult toPrefs = shadowOf(chat).getNextStartedActivityForResult();
            GroupPreferencesActivity prefs = Robolectric.buildActivity(GroupPreferencesActivity.class, toPrefs.intent).setup().get();
            ((EditText) prefs.findViewById(R.id.groupName)).setText("Best friends");
            // Back saves the new name and tells the members.
            prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals("Best friends", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));
            for (XmppPeer member : new XmppPeer[] { ann, ben }) {
                JSONObject told = member.await("group");
                assertEquals("nameChanged", told.getString("sub"));
                assertEquals("Best friends", told.getString("body"));
            }
        }
    }

    // A call invite opens IncomingCallActivity, which tells the caller it rings;
    // declining sends code 4; accepting opens the call screen, which joins the room, and hanging
    // up there closes it and sends code 2.
    @Test
    public void incomingCallDeclinedThenAcceptedAndHungUp() throws Exception {
        app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // a call comes to a locked phone (Robolectric's keyguard answers the unlock request of an
        // unlocked one with a callback the app does not pass)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        try (XmppPeer bob = new XmppPeer("Bob")) {
            XMPPTransfer.SyncContact(true, true, true, bob.number);
            // Both room names are made unique with nanoTime, so each round's signals can be told
            // apart.
            for (String room : new String[] { "room-declined-" + System.nanoTime(), "room-accepted-" + System.nanoTime() }) {
                // Code 1 with a room name is the invite; audio false sets the invite's audio field
                // to false.
                bob.send(me, bob.message("video").put("code", 1).put("room", room).put("audio", false));
                Intent[] invite = new Intent[1];
                waitFor("incoming call screen started", () -> {
                    // Every queued intent is popped, and the last incoming-call intent is kept.
                    for (Intent next; (next = app().getNextStartedActivity()) != null; )
                        if (IncomingCallActivity.class.getName().equals(next.getComponent().getClassName()))
                            invite[0] = next;
                    return invite[0] != null;
                });
                assertEquals(room, invite[0].getStringExtra("roomName"));
                assertEquals(bob.userid, invite[0].getStringExtra("userId"));
                IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, invite[0]).setup().get();
                JSONObject signal = bob.await("video");
                // Opening the incoming call screen makes the app send code 6 for that room.
                assertEquals("ringing", 6, signal.getInt("code"));
                assertEquals(room, signal.getString("room"));
                if (room.startsWith("room-declined")) {
                    // Declining sends code 4 and leaves the video chat flag off; continue then
                    // skips the accept part.
                    ringing.onDecline(null);
                    assertTrue(ringing.isFinishing());
                    assertEquals("declined", 4, bob.await("video").getInt("code"));
                    assertFalse(App.mVideoChatIsActive);
                    continue;
                }
                ringing.onAccept(null);
                assertTrue(ringing.isFinishing());
                Intent call = started(CallActivity.class);
                assertEquals(room, call.getStringExtra("ROOMID"));
                org.robolectric.android.controller.ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, call).setup();
                // callStartTime is static and becomes greater than 0 once the room is joined.
                waitFor("joined the call room", () -> CallActivity.callStartTime > 0);
                assertTrue(App.mVideoChatIsActive);
                controller.get().findViewById(R.id.button_call_disconnect).performClick();
                assertTrue(controller.get().isFinishing());
                signal = bob.await("video");
                assertEquals("hung up", 2, signal.getInt("code"));
                assertEquals(room, signal.getString("room"));
                assertFalse(App.mVideoChatIsActive);
                // Hanging up clears the static client and the video chat flag.
                assertEquals(null, CallActivity.appRtcClient);
            }
        }
    }
}
