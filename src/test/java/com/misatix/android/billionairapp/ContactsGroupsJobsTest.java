/*
 * Robolectric tests that drive the contact picker, the group screens and contact sync against a
 * live XMPP account, with XmppPeer partners on the other end. PhoneBook answers the system
 * contacts authority from in-memory rows. setUp must run in order: it clears the statics, creates
 * the account, connects and waits for the connection, then grants the contact permissions and
 * installs the provider. tearDown waits until no app thread is still running before it resets the
 * statics and removes the account. Tests share the picker's static search, filter and invite lists
 * and PhoneBook's static email map, and both are reset between tests.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.ChatExtrasJobsTest.dialog;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.editTexts;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.menuEntry;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.nos;
import static com.misatix.android.billionairapp.XmppPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The contact picker's own jobs, invitations, contact sync, group settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsJobsTest {
    /**
     * The app account's own XMPP user id, read once setUp has created the account; the leave step
     * expects it as the 'sub' that each remaining member receives.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // statics a new process starts without: the observer (bound to an earlier test's resolver)
        // and the picker's shared filters
        App.XMPPGlobals.mXMPPContactsObserver = null;
        // Also cleared here before the account exists, because these statics could still hold an
        // earlier test's search text, app-user filter or invite lists.
        resetPicker();
        XmppPeer.setUpAppAccount();
        me = App.XMPPGlobals.getMyXmppUserid();
        // The waitFor after this blocks until the connection reports itself connected, so every
        // test starts online.
        XMPPTransfer.StartXmpp(false);
        waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
        // The picker and contact sync read and write the phone's contacts, so both permissions are
        // granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // Polls until no thread but this one has a frame in an app class (the app's package
        // prefix, excluding class names containing Test), so background syncs or uploads end
        // before the account is torn down and can't leak into the next test.
        waitFor("the app's threads", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(App.class.getPackage().getName() + ".") && !f.getClassName().contains("Test"))));
        resetPicker();
        XmppPeer.tearDownAppAccount();
    }

    private static void resetPicker() {
        ContactPickerActivity.searchText = "";
        ContactPickerActivity.onlyShowAppUsers = false;
        ContactPickerActivity.phoneContacts = null;
        ContactPickerActivity.emailContacts = null;
    }

    /** ChatExtrasJobsTest's phone contacts, with email addresses and queries by raw contact id. */
    public static class PhoneBook extends ChatExtrasJobsTest.PhoneContacts {
        /**
         * Email addresses keyed by raw contact id. The map is static, so tests fill it directly,
         * and onCreate empties it for each new provider instance.
         */
        static final Map<Long, String> emails = new HashMap<>();

        @Override public boolean onCreate() { emails.clear(); return super.onCreate(); }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Email rows are built from the phone rows, so a raw contact appears in an emails
            // query only if this map holds an address for it.
            boolean mails = uri.getPath().startsWith("/data/emails");
            // A query with no selection that is not for emails goes to the parent unchanged; only
            // selections by raw contact id and the email path are answered here.
            if (!mails && selection == null)
                return super.query(uri, projection, selection, args, sort);
            MatrixCursor c = new MatrixCursor(projection);
            if (mails || uri.getPath().startsWith("/data/phones"))
                for (Map<String, Object> p : phones) {
                    Object raw = p.get(ContactsContract.Data.RAW_CONTACT_ID);
                    // With args, only the row whose raw contact id matches args[0] is kept; for
                    // emails, rows with no stored address are skipped. In the invite test, Eve
                    // (raw id 5) is kept and Fay (6) is not.
                    if ((args != null && !String.valueOf(raw).equals(args[0])) || (mails && !emails.containsKey(raw)))
                        continue;
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++)
                        row[i] = mails && projection[i].equals(ContactsContract.CommonDataKinds.Email.ADDRESS) ? emails.get(raw) : p.get(projection[i]);
                    c.addRow(row);
                }
            return c;
        }
    }

    private static List<String> names(ListView list) {
        // Runs the pending main-looper work first, so the adapter reflects the latest filter or
        // data change before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Contact) list.getAdapter().getItem(i)).displayName);
        return names;
    }

    private static void longPress(ListView list, int pos) {
        // The listener is given a freshly built view for that row and the position, with 0 as the
        // id.
        View row = list.getAdapter().getView(pos, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, 0);
    }

    /** A picker as ChatPicker starts it, with its delayed first full list built. */
    private static ContactPickerActivity picker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactPickerActivity.class).putExtra("allow_groups", true);
        ActivityController<ContactPickerActivity> controller = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup();
        // Advances the main looper's clock 300 ms so the picker's delayed first full list is in
        // place before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller.get();
    }

    private static void listed(ListView list, String... who) {
        // Polled because the list fills from background work; containsAll lets other contacts be
        // listed as well.
        waitFor("listed: " + Arrays.toString(who), () -> names(list).containsAll(Arrays.asList(who)));
    }

    // In the private address book, contacts are added in the picker (the app user among
    // them is found on the server), searched by name and number, filtered to app users, edited and
    // deleted; a blocked app user can't be picked until unblocked.
    @Test
    public void pickerAddsSearchesFiltersEditsDeletesAndBlocks() throws Exception {
        try (XmppPeer ann = new XmppPeer("Ann")) {
            ContactPickerActivity picker = picker();
            picker.onOptionsItemSelected(new RoboMenuItem(R.id.addressbook_private));
            // Choosing the private address book entry sets this cached preference flag.
            assertTrue(XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook"));
            for (String[] entry : new String[][] { { "Ann", ann.number }, { "Dora", "0171 7654321" } }) {
                picker.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_add));
                AlertDialog add = dialog();
                List<EditText> in = editTexts(add.getWindow().getDecorView(), new ArrayList<>());
                Button ok = add.getButton(AlertDialog.BUTTON_POSITIVE);
                // OK stays disabled until both fields are valid; "12345" has 5 digits, one short
                // of the 6 the assertion message names.
                assertFalse(ok.isEnabled());
                in.get(0).setText(entry[0]);
                in.get(1).setText("12345");
                assertFalse("a number has at least 6 digits", ok.isEnabled());
                in.get(1).setText(entry[1]);
                assertTrue(ok.isEnabled());
                ok.performClick();
            }
            ListView list = picker.findViewById(R.id.list);
            // Ann counts as found once her row carries her server user id and the contact database
            // holds a non-empty value at index 2 for her; both arrive after the server lookup, so
            // this is polled.
            waitFor("Ann listed as app user", () -> {
                int pos = names(list).indexOf("Ann");
                return pos >= 0 && ann.userid.equals(((Contact) list.getAdapter().getItem(pos)).userId) && !XMPPTransfer.getStringFromContactDBbyUserid(ann.userid, 2).isEmpty();
            });
            listed(list, "Dora");

            EditText search = picker.findViewById(R.id.searchInput);
            // The search matches names without regard to case ("dOR" finds Dora) and also digits
            // inside a number ("7654" is in 0171 7654321).
            search.setText("dOR");
            assertEquals(Arrays.asList("Dora"), names(list));
            search.setText("7654");
            assertEquals(Arrays.asList("Dora"), names(list));
            search.setText("");
            // The app-user entry toggles: the first choice hides Dora, who has no account, and the
            // second shows both again; the result is compared as a set so the order is not tested.
            picker.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_appUser));
            assertEquals(Arrays.asList("Ann"), names(list));
            picker.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_appUser));
            assertEquals(new HashSet<>(Arrays.asList("Ann", "Dora")), new HashSet<>(names(list)));

            // blocked: a tap only warns; unblocked: picked
            longPress(list, names(list).indexOf("Ann"));
            // This long-press entry sets the flag read at index 10. After that a tap only shows
            // the contactBlocked toast and the picker keeps running.
            menuEntry(2375001);
            assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(ann.userid, 10));
            list.performItemClick(null, names(list).indexOf("Ann"), 0);
            assertEquals(picker.getString(R.string.contactBlocked), ShadowToast.getTextOfLatestToast());
            assertFalse(picker.isFinishing());
            longPress(list, names(list).indexOf("Ann"));
            // The other entry clears the same flag again.
            menuEntry(2375002);
            assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(ann.userid, 10));

            // edited in the in-app dialog (no phone contact behind it), then deleted
            Contact dora = (Contact) list.getAdapter().getItem(names(list).indexOf("Dora"));
            longPress(list, names(list).indexOf("Dora"));
            menuEntry(2375004);
            AlertDialog edit = dialog();
            List<EditText> in = editTexts(edit.getWindow().getDecorView(), new ArrayList<>());
            assertEquals("Dora", in.get(0).getText().toString());
            in.get(0).setText("Dora Berg");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Saving the rename happens after the click, so the looper is drained before the
            // stored value is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Dora Berg", XMPPTransfer.getStringFromContactDBbyUserid(dora.userId, 2));
            listed(list, "Dora Berg");
            longPress(list, names(list).indexOf("Dora Berg"));
            menuEntry(2375003);
            // After the delete entry only Ann is listed, and the database lookup for Dora's user
            // id gives null.
            assertEquals(Arrays.asList("Ann"), names(list));
            assertEquals(null, XMPPTransfer.getXMPPContactFromDB(dora.userId, 1));
        }
    }

    /**
     * Registers an activity for the package so intent resolution finds it; the filters decide
     * which send intents it is offered.
     */
    private static void installApp(String pkg, IntentFilter... filters) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        for (IntentFilter filter : filters)
            pm.addIntentFilterForActivity(activity, filter);
    }

    /**
     * Adds the default category, which implicitly started activities must match; a type and a
     * scheme are added only when given.
     */
    private static IntentFilter filter(String action, String type, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null)
            filter.addDataType(type);
        if (scheme != null)
            filter.addDataScheme(scheme);
        return filter;
    }

    /** Confirms the dialog shown, after choosing this item if one is given. */
    private static void confirm(int item) {
        AlertDialog d = dialog();
        // A negative item keeps the dialog's preselected choice; otherwise that list item is
        // clicked before OK.
        if (item >= 0)
            shadowOf(d).clickOnItem(item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drained so that whatever OK triggers, such as the next dialog or a started activity, is
        // ready for the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A tap on a contact who is no app user offers the invitation in the share chooser (an
    // SMS to the number, a mail to the address); the menu's bulk invitation sends one SMS to all
    // chosen numbers and one mail to all chosen addresses, each with the invitation text.
    @Test
    public void inviteOneContactAndBulkInviteBySmsAndMail() throws Exception {
        // Both packages take plain-text sends and each owns one scheme, smsto or mailto, so the
        // chooser has exactly two targets.
        installApp("com.android.mms", filter(Intent.ACTION_SEND, "text/plain", null), filter(Intent.ACTION_SENDTO, null, "smsto"));
        installApp("com.google.android.gm", filter(Intent.ACTION_SEND, "text/plain", null), filter(Intent.ACTION_SENDTO, null, "mailto"));
        try (XmppPeer ann = new XmppPeer("Ann")) {
            // Ann has an account and Eve and Fay don't; only Eve (raw id 5) gets an email address,
            // so SMS and mail reach different people.
            PhoneBook.add(ann.number, "Ann", 1);
            PhoneBook.add("0170 1234567", "Eve", 5);
            PhoneBook.emails.put(5L, "eve@mail.example");
            PhoneBook.add("+49 151 2345678", "Fay", 6);
            XMPPTransfer.SyncContacts(true, false);
            // Waits until Ann's number maps to her user id and the sync flag is clear, so the
            // picker opens on finished data.
            waitFor("contacts synced", () -> ann.userid.equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(ann.number, 1)) && !App.XMPPGlobals.mSyncContactsIsRunning);
            ContactPickerActivity picker = picker();
            ListView list = picker.findViewById(R.id.list);
            listed(list, "Eve", "Fay");
            String myNumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");

            list.performItemClick(null, names(list).indexOf("Eve"), 0);
            Intent chooser = shadowOf(picker).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser holds one intent in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS,
            // which may be absent, so both are gathered before the count of two is checked.
            List<Intent> offered = new ArrayList<>(Arrays.asList((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
            Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            for (Parcelable p : more == null ? new Parcelable[0] : more)
                offered.add((Intent) p);
            assertEquals(2, offered.size());
            for (Intent i : offered)
                if (i.getComponent().getPackageName().equals("com.android.mms")) {
                    assertEquals(Intent.ACTION_SENDTO, i.getAction());
                    assertEquals("smsto:0170 1234567", i.getDataString());
                    assertTrue(i.getStringExtra("sms_body").startsWith(picker.getString(R.string.inviteTextSMSg2c) + " http://goo.gl/jWVkYL"));
                    assertTrue(i.getStringExtra("sms_body").contains(myNumber));
                } else {
                    assertArrayEquals(new String[] { "eve@mail.example" }, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
                    assertTrue(i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://invite.example/app"));
                }

            // bulk: the menu's contact lists are read in the background when the menu is made
            waitFor("invite lists read", () -> ContactPickerActivity.emailContacts != null && Thread.getAllStackTraces().values().stream()
                    .noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("getEmailContacts") || f.getMethodName().equals("getPhoneContacts"))));
            picker.onOptionsItemSelected(new RoboMenuItem(1803));
            confirm(-1);   // SMS, the first choice
            confirm(-1);   // all chosen
            Intent sms = shadowOf(picker).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            // Both numbers without an account go into one smsto address, joined by "; "; Ann, an
            // app user, is left out.
            assertEquals("smsto:0170 1234567; +49 151 2345678", sms.getDataString());
            assertTrue(sms.getStringExtra("sms_body").contains("http://goo.gl/jWVkYL"));
            picker.onOptionsItemSelected(new RoboMenuItem(1803));
            confirm(1);    // Email
            confirm(-1);
            Intent mail = shadowOf(picker).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // Only Eve has an address, so the mail goes to her alone.
            assertEquals("mailto:eve@mail.example", mail.getDataString());
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(picker.getString(R.string.inviteTextEmailg2c)));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://invite.example/app"));
        }
    }

    // Contacts synced from the chat list's menu; then the phone's contacts change (the
    // provider notifies as the system does) and the new number is looked up with no tap; a change
    // the app made itself is not taken for one.
    @Test
    public void contactsSyncedFromMenuAndWhenPhoneContactsChange() throws Exception {
        try (XmppPeer ann = new XmppPeer("Ann"); XmppPeer ben = new XmppPeer("Ben")) {
            PhoneBook.add(ann.number, "Ann", 1);
            ChatPickerActivity chats = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
            // This chat list menu entry starts the sync; the wait then polls until Ann's number
            // maps to her user id and the running flag clears.
            chats.onOptionsItemSelected(new RoboMenuItem(1802));
            waitFor("Ann found", () -> ann.userid.equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(ann.number, 1)) && !App.XMPPGlobals.mSyncContactsIsRunning);
            assertEquals("Ann", XMPPTransfer.getStringFromContactDBbyUserid(ann.userid, 2));

            // -1 means no change seen yet. Setting mContactsSelfChanged makes the next
            // notification count as the app's own, so the timestamp must stay -1.
            App.mLastExternSystemContactChange = -1;
            App.XMPPGlobals.mContactsSelfChanged = true;
            // the contacts provider notifies its authority, which reaches observers of the paths below
            // it; Robolectric only delivers to observers of the notified path or above it
            ContentResolver contacts = App.getContext().getContentResolver();
            contacts.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("own change ignored", -1, App.mLastExternSystemContactChange);

            // This second notification counts as an external change, so the timestamp moves off
            // -1.
            PhoneBook.add(ben.number, "Ben", 2);
            contacts.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals("change seen", -1, App.mLastExternSystemContactChange);
            // Advances the clock 3 s so delayed work queued by the change can run, then Ben is
            // polled for as Ann was.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor("Ben found", () -> ben.userid.equals(XMPPTransfer.getStringFromContactDBbyPhonenumber(ben.number, 1)) && !App.XMPPGlobals.mSyncContactsIsRunning);
            assertEquals("Ben", XMPPTransfer.getStringFromContactDBbyUserid(ben.userid, 2));
        }
    }

    /**
     * The 'grp' field holds the group id and then the member ids, joined by ":", in the same form
     * the test passes to updateChatGroupUsers.
     */
    private static List<String> grp(JSONObject told) throws Exception {
        return Arrays.asList(told.getString("grp").split(":"));
    }

    // A group's settings from the picker's edit entry: a member added (all members get the
    // new list), one removed (left out of what follows), the picture (square, stored, uploaded to
    // the NOS store, members told), the flags (keep private: a rename is not sent), leaving.
    @Test
    public void groupMembersPictureFlagsAndLeave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        try (XmppPeer ann = new XmppPeer("Ann"); XmppPeer ben = new XmppPeer("Ben"); XmppPeer cid = new XmppPeer("Cid")) {
            for (XmppPeer p : new XmppPeer[] { ann, ben, cid })
                XMPPTransfer.SyncContact(true, true, true, p.number);
            // a group of Ann and Ben, as ChatPicker makes one
            String group = FileTransferActivity.md5(("team" + System.nanoTime()).getBytes());
            XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(null, null, group, "Team", null, "android", "", false, "", "", "", true, 0));
            XMPPTransfer.updateChatGroupUsers(group + ":" + ann.userid + ":" + ben.userid, false);
            // Each founding member is awaited for its group message before the group is edited.
            ann.await("group");
            ben.await("group");

            ContactPickerActivity picker = picker();
            ListView list = picker.findViewById(R.id.list);
            listed(list, "Team");
            longPress(list, names(list).indexOf("Team"));
            menuEntry(2375004);
            ShadowActivity.IntentForResult toPrefs = shadowOf(picker).getNextStartedActivityForResult();
            // The edit entry opens group preferences for a result with request code 2212; the test
            // builds that activity itself from the captured intent.
            assertEquals(2212, toPrefs.requestCode);
            GroupPreferencesActivity prefs = Robolectric.buildActivity(GroupPreferencesActivity.class, toPrefs.intent).setup().get();
            assertEquals("Team", ((EditText) prefs.findViewById(R.id.groupName)).getText().toString());

            // members: Cid added through "add further" (only he is offered), Ben removed
            prefs.onEditMembers(null);
            GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, shadowOf(prefs).getNextStartedActivityForResult().intent).setup().get();
            ListView memberList = members.getListView();
            // "Add further" is the last row; the chooser then offers a single entry, Cid, the one
            // known contact who is not yet a member.
            int addFurther = memberList.getAdapter().getCount() - 1;
            memberList.performItemClick(null, addFurther, addFurther);
            AlertDialog choose = dialog();
            assertEquals(1, choose.getListView().getAdapter().getCount());
            confirm(0);
            List<String> all = Arrays.asList(group, ann.userid, ben.userid, cid.userid);
            // All three members, Cid included, get a 'members' message listing the group plus all
            // three ids; the lists are compared as sets, so order is not tested.
            for (XmppPeer member : new XmppPeer[] { ann, ben, cid }) {
                JSONObject told = member.await("group");
                assertEquals("members", told.getString("sub"));
                assertEquals(new HashSet<>(all), new HashSet<>(grp(told)));
            }
            int benRow = -1;
            for (int i = 0; i < memberList.getAdapter().getCount(); i++)
                if (ben.userid.equals(((XMPPTransfer.GroupMember) memberList.getAdapter().getItem(i)).userid))
                    benRow = i;
            AdapterView.OnItemLongClickListener longClick = memberList.getOnItemLongClickListener();
            // The long press is called directly with a freshly built view for Ben's row; the
            // chosen entry removes him, leaving three rows and two stored user ids.
            longClick.onItemLongClick(memberList, memberList.getAdapter().getView(benRow, null, memberList), benRow, 0);
            menuEntry(2379001);
            assertEquals(3, memberList.getAdapter().getCount());
            assertEquals(2, XMPPTransfer.getChatGroupUsers(group).length);
            members.finish();

            // the picture from the gallery
            prefs.onProfilePic(null);
            menuEntry(2392002);
            ShadowActivity.IntentForResult pick = shadowOf(prefs).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            File png = new File(prefs.getCacheDir(), "picked.png");
            // 120 by 80 pixels, wider than tall, so the equal width and height checked after
            // saving show the picture was made square.
            Bitmap bm = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Returning the file URI as the pick result runs the picture handling: the group's
            // value at index 9 becomes the group id plus ".jpg", and that file lands in the app's
            // files dir.
            shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            assertEquals(group + ".jpg", XMPPTransfer.getStringFromContactDBbyUserid(group, 9));
            File saved = new File(prefs.getFilesDir(), group + ".jpg");
            Bitmap square = android.graphics.BitmapFactory.decodeFile(saved.getPath());
            assertEquals(square.getWidth(), square.getHeight());
            // Only Ann and Cid are told now, and the member list they receive no longer has Ben.
            for (XmppPeer member : new XmppPeer[] { ann, cid }) {
                JSONObject told = member.await("group");
                assertEquals("imageChanged", told.getString("sub"));
                assertEquals(new HashSet<>(Arrays.asList(group, ann.userid, cid.userid)), new HashSet<>(grp(told)));
            }
            // The copy in the NOS store, named with a "group_" prefix, must match the saved file
            // byte for byte.
            assertArrayEquals(Files.readAllBytes(saved.toPath()), nos("group_" + group + ".jpg"));

            // flags; with "keep private" a rename stays local
            long flags = XMPPTransfer.getIntFromContactDBbyUserid(group, 19);
            ((CheckBox) prefs.findViewById(R.id.hideSendOptions)).performClick();
            // hideSendOptions sets the bit worth 2 and keepPrivate adds 4, so from flags 0 the
            // value becomes 2 and then 6; the OR keeps any bits already set.
            assertEquals(flags | 2, XMPPTransfer.getIntFromContactDBbyUserid(group, 19));
            ((CheckBox) prefs.findViewById(R.id.keepPrivate)).performClick();
            assertEquals(flags | 6, XMPPTransfer.getIntFromContactDBbyUserid(group, 19));
            ((EditText) prefs.findViewById(R.id.groupName)).setText("Secret team");
            // Back commits the name, which is stored locally as "Secret team"; with keep private
            // on, no rename message is sent.
            prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals("Secret team", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));

            // leaving: the members are told (the next group message, so no rename went before it)
            prefs.onLeaveGroup(null);
            assertEquals(prefs.getString(R.string.groupLeft), ShadowToast.getTextOfLatestToast());
            for (XmppPeer member : new XmppPeer[] { ann, cid })
                assertEquals(me, member.await("group").getString("sub"));
            // Gives stray messages half a second to arrive before Ben's inbox is checked for any
            // group message at all.
            Thread.sleep(500);
            assertTrue("Ben, removed, is told nothing", ben.inbox.stream().noneMatch(m -> "group".equals(m.optString("k"))));
        }
    }
}
