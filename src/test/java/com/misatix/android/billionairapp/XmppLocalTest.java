/*
 * Runs XMPPTransfer's local operations under Robolectric with no network: cached preferences,
 * contact rows read by column number, the outgoing message queue, buffer compression and
 * encryption, phone number handling and the log file. The tests share static state: the in-memory
 * preferences cache (emptied by reflection before each test), the contacts database and the send
 * queue. Fresh random ids and digits keep each test's rows apart, and counts are checked as
 * differences from values read at the start. Group updates queue their messages on background
 * threads, so the tests join those threads before reading the queue.
 */
package com.misatix.android.billionairapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * XMPPTransfer's local side, called as the screens call it: cached settings, the contacts
 * database by the column numbers the callers use, the send queue without a connection, the
 * crypto and compression of the cloud buffers, phone numbers and the log file.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppLocalTest {

    /**
     * Random UUID with its dashes removed, giving 32 hex characters; used for user ids, group ids,
     * message ids and log tags so no two rows or lines collide.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");   // 32 hex characters, as the app's ids
    }

    private static String digits() {
        // Six zero-padded digits from 000000 to 999999 (42 gives "000042"), so generated phone
        // numbers keep a fixed length.
        return String.format("%06d", new SecureRandom().nextInt(1000000));
    }

    /** A new process: nothing cached in memory (the cache also outlives Robolectric's per-test app). */
    private static void coldCache() throws Exception {
        // Reads the private static cache by reflection; if the field is renamed, getDeclaredField
        // throws and every test fails in @Before.
        Field f = XMPPTransfer.class.getDeclaredField("mPreferencesCache");
        f.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) f.get(null);
        // Clears the map while holding the map's own monitor.
        synchronized (cache) {
            cache.clear();
        }
    }

    @Before
    public void freshState() throws Exception {
        coldCache();   // each test has fresh preferences
    }

    /**
     * Joins every live thread whose name matches exactly, waiting up to 20 seconds for each. A
     * thread that has already ended, or has not started yet, is not in the snapshot and is
     * skipped. A thread still running after the timeout is left behind and the test goes on.
     */
    private static void joinThreads(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (name.equals(t.getName()))
                t.join(20000);
    }

    /**
     * Returns the queued rows for one recipient in insert order (by _id), each formatted as
     * "body|sent=N|tries=N", for example "rateme1<userid>u</userid>|sent=0|tries=0".
     */
    private static List<String> queuedTo(String to) {
        List<String> bodies = new ArrayList<>();
        Cursor c = App.getContactsDatabaseHelper().getReadableDatabase().query("messagestosend",
                new String[] { "body", "sent", "tries" }, "toJid=?", new String[] { to }, null, null, "_id");
        try {
            while (c.moveToNext())
                bodies.add(c.getString(0) + "|sent=" + c.getInt(1) + "|tries=" + c.getInt(2));
        } finally {
            // Closes the cursor even when reading a row throws.
            c.close();
        }
        return bodies;
    }

    @Test
    public void cachedSettingsSurviveAColdCache() throws Exception {
        // ContactPicker's address-book toggle: read, invert, write
        assertFalse(XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook"));
        // The toggle reads false and writes !false, so true is stored.
        XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", !XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook"));
        XMPPTransfer.putSharedPreferencesString_Cached("MyXmppName", "Ann Lee");
        // A null string is accepted; after a cold cache it reads back as "" (checked below).
        XMPPTransfer.putSharedPreferencesString_Cached("MyName", null);
        XMPPTransfer.putSharedPreferencesLong_Cached("ProfileImageTime", 1712345678901L);
        assertTrue(XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook"));
        assertEquals("Ann Lee", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
        assertEquals(1712345678901L, XMPPTransfer.getSharedPreferencesLong_Cached("ProfileImageTime"));

        // With memory emptied, the following reads can only pass if each put reached the
        // preferences file.
        coldCache();
        assertTrue(XMPPTransfer.getSharedPreferencesBoolean_Cached("privateAddressBook"));
        assertEquals("Ann Lee", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
        assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("MyName"));
        assertEquals(1712345678901L, XMPPTransfer.getSharedPreferencesLong_Cached("ProfileImageTime"));
        // The stored MyXmppName is returned here, not the "Me" argument.
        assertEquals("Ann Lee", XMPPTransfer.getMyName(false, "Me", null));
        // never set: the defaults the callers test against
        assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd"));
        assertEquals(0L, XMPPTransfer.getSharedPreferencesLong_Cached("diffToServerTime"));
        assertFalse(XMPPTransfer.getSharedPreferencesBoolean_Cached("autoRegistrationFinished"));

        // the values are in the preferences file another reader (a new process) opens
        android.content.SharedPreferences file = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
        // A separate SharedPreferences handle with null, 0 and false as defaults can only return
        // these values if they were written to the file.
        assertEquals("Ann Lee", file.getString("MyXmppName", null));
        assertEquals(1712345678901L, file.getLong("ProfileImageTime", 0));
        assertTrue(file.getBoolean("privateAddressBook", false));
    }

    @Test
    public void contactRowsByTheCallersColumns() throws Exception {
        // Baselines, so the count checks below stay true whatever rows the database already holds.
        int registeredBefore = XMPPTransfer.getNumberOfRegisteredContacts();
        int allBefore = XMPPTransfer.getAllContactsFromDB(0).size();

        // ChatPicker "new group": a cleaned name, the group flag
        String group = newId();
        // A group row: the user id is the group id, there is no phone number, and the isGroup
        // argument is true. The cleaned name "Team: <A>" becomes "Team A".
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(null, null, group, XMPPTransfer.removeForbiddenChars("Team: <A>"), null, "android", "", false, "", "", "", true, 0));
        // ContactPicker "add contact": the typed number with the own prefix, no user id yet
        String typed = "0151 9" + digits();
        // The typed number "0151 9" plus six digits is normalized and then given the own prefix.
        // For example "0151 9000042" becomes "015190000042" and then "0049151900000042".
        String number = XMPPTransfer.AddPrefixToPhonenumber(XMPPTransfer.NormalizePhonenumber(typed), "+49");
        // Bob has a null user id, so he is stored only by number. He is still found by the typed
        // form below.
        new XMPPTransfer(false).saveUserDataInDB(new XMPPTransfer.XMPPContact(number, typed, null, "Bob", null, null, "", false, "", "", "", false, 0));
        // app users, as the server lookup names them
        String alice = newId(), carol = newId(), dave = newId();
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("0049170" + digits(), "0170", alice, "Alice", "xa" + alice, "android", "", false, "", "", "a@example.org", false, 0));
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("0049171" + digits(), "0171", carol, "Carol", "xc" + carol, "android", "", false, "", "", "", false, 0));
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("0049172" + digits(), "0172", dave, "Dave", "xd" + dave, "android", "", false, "", "", "", false, 0));

        // Column numbers as the callers use them: 1 user id, 2 name, 10 blocked, 15 PIN, 16
        // private password, 19 group flags, 25 rating.
        assertEquals("Team A", XMPPTransfer.getStringFromContactDBbyUserid(group, 2));
        assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(group, 19));
        assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(alice, 19));
        assertEquals("Bob", XMPPTransfer.getStringFromContactDBbyPhonenumber(typed, 2));
        assertEquals("", XMPPTransfer.getStringFromContactDBbyPhonenumber(typed, 1));   // no user id of an app user
        assertEquals("Alice", XMPPTransfer.getStringFromContactDBbyUserid(alice, 2));
        // An unknown user id gives null from the string getter and false from the bool getter,
        // while an unknown phone number gives "" (seen after the delete below).
        assertNull(XMPPTransfer.getStringFromContactDBbyUserid(newId(), 2));
        assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(newId(), 10));

        // the three update forms: block (10), chat PIN (15), private password (16), group flags (19), ratings (25)
        XMPPTransfer.updateXMPPContactInDBbyUserid(alice, true, 10);
        assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(alice, 10));
        XMPPTransfer.updateXMPPContactInDBbyUserid(alice, "4711", 15);
        XMPPTransfer.updateXMPPContactInDBbyUserid(alice, "encPW", 16);
        XMPPTransfer.updateXMPPContactInDBbyUserid(alice, 3, 25);
        assertEquals("4711", XMPPTransfer.getStringFromContactDBbyUserid(alice, 15));
        assertEquals("encPW", XMPPTransfer.getStringFromContactDBbyUserid(alice, 16));
        assertEquals(3L, XMPPTransfer.getIntFromContactDBbyUserid(alice, 25));
        // Worked value: starting from 1, 1|2|4 = 7, then 7 & 65533 clears the bit worth 2, leaving
        // 5. The assertion of 5 also shows that column 19 held 1 for the new group.
        int flags = (int) XMPPTransfer.getIntFromContactDBbyUserid(group, 19) | 2 | 4;   // GroupPreferences: hide, private
        XMPPTransfer.updateXMPPContactInDBbyUserid(group, flags, 19);
        flags &= 65533;
        XMPPTransfer.updateXMPPContactInDBbyUserid(group, flags, 19);
        assertEquals(5L, XMPPTransfer.getIntFromContactDBbyUserid(group, 19));
        // The bool getter is true for any nonzero value, here 5.
        assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(group, 19));

        // ContactPicker "edit contact": new name, PIN and password stay, still registered and blocked
        new XMPPTransfer(false).saveUserDataInDB(new XMPPTransfer.XMPPContact("0049170123", "0170123", alice, "Alice B", null, null, "", true, "", "", "a@example.org", false, 0));
        assertEquals("Alice B", XMPPTransfer.getStringFromContactDBbyUserid(alice, 2));
        assertEquals("4711", XMPPTransfer.getStringFromContactDBbyUserid(alice, 15));
        assertEquals("encPW", XMPPTransfer.getStringFromContactDBbyUserid(alice, 16));
        assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(alice, 10));
        XMPPTransfer.updateXMPPContactInDBbyUserid(alice, false, 10);
        XMPPTransfer.updateXMPPContactInDBbyUserid(alice, "", 15);   // PIN removed
        assertEquals("", XMPPTransfer.getStringFromContactDBbyUserid(alice, 15));
        assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(alice, 10));

        // lists and counts: groups and unregistered numbers are not registered contacts
        assertEquals(registeredBefore + 3, XMPPTransfer.getNumberOfRegisteredContacts());
        List<String> registered = new ArrayList<>();
        for (XMPPTransfer.XMPPContact c : XMPPTransfer.getAllRegisteredContactsFromDB())
            registered.add(c.userid);
        assertTrue(registered.containsAll(Arrays.asList(alice, carol, dave)));
        assertFalse(registered.contains(group) || registered.contains(number));
        // Plus 5: every row added above, including the group and Bob.
        assertEquals(allBefore + 5, XMPPTransfer.getAllContactsFromDB(0).size());
        XMPPTransfer.XMPPContact read = XMPPTransfer.getXMPPContactFromDB(alice, 1);
        assertEquals("xa" + alice, read.xmppId);
        assertEquals("a@example.org", read.email);
        assertTrue(XMPPTransfer.getXMPPContactFromDB(group, 1).isGroup != 0);

        // group members: replace, add, remove; the members are told the list (queued)
        XMPPTransfer.updateChatGroupUsers(group + ":" + alice + ":" + carol, true);
        // The member-list message is queued on threads with this name; joining first stops
        // queuedTo from reading before the row is written.
        joinThreads("XMPP_sendGroupMsg");
        XMPPTransfer.GroupMember[] members = XMPPTransfer.getChatGroupUsers(group);
        assertEquals(2, members.length);
        List<String> names = new ArrayList<>();
        for (XMPPTransfer.GroupMember m : members)
            names.add(m.name);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Alice B", "Carol")));
        // Exactly one message is queued to Alice's xmpp id, and its body names the group.
        assertEquals(1, queuedTo("xa" + alice).size());
        assertTrue(queuedTo("xa" + alice).get(0), queuedTo("xa" + alice).get(0).contains(group));
        XMPPTransfer.updateChatGroupUsers(group + ":" + dave, false);
        joinThreads("XMPP_sendGroupMsg");
        assertEquals(3, XMPPTransfer.getChatGroupUsers(group).length);
        XMPPTransfer.deleteChatGroupUser(group, carol);
        assertEquals(2, XMPPTransfer.getChatGroupUsers(group).length);
        XMPPTransfer.updateChatGroupUsers(group + ":" + alice, true);
        joinThreads("XMPP_sendGroupMsg");
        members = XMPPTransfer.getChatGroupUsers(group);
        assertEquals(1, members.length);
        assertEquals(alice, members[0].userid);
        // A user id that is not a group gives an empty array, not null.
        assertEquals(0, XMPPTransfer.getChatGroupUsers(alice).length);

        // shared clouds: offered (1), then accepted (2): one row with the last state
        XMPPTransfer.updateSharedCloudContact(carol, 1);
        XMPPTransfer.updateSharedCloudContact(carol, 2);
        int rows = 0;
        for (XMPPTransfer.SharedCloudContact s : XMPPTransfer.getSharedCloudContacts())
            if (carol.equals(s.userid)) {
                rows++;
                assertEquals(2, s.state);
            }
        assertEquals(1, rows);

        // ContactPicker "delete"
        XMPPTransfer.deleteContactFromDB(number);
        XMPPTransfer.deleteContactFromDB(dave);
        assertEquals("", XMPPTransfer.getStringFromContactDBbyPhonenumber(typed, 2));
        assertNull(XMPPTransfer.getXMPPContactFromDB(dave, 1));
        // Only Dave was registered, so the registered count drops by 1 while the count of all rows
        // drops by 2.
        assertEquals(registeredBefore + 2, XMPPTransfer.getNumberOfRegisteredContacts());
        assertEquals(allBefore + 3, XMPPTransfer.getAllContactsFromDB(0).size());
    }

    @Test
    public void queuedMessagesStayWithoutConnection() throws Exception {
        // The connection is restored in finally, so a failing assertion does not leave the shared
        // global null for other tests.
        org.jivesoftware.smack.tcp.XMPPTCPConnection connection = App.XMPPGlobals.mXmppConnection;
        App.XMPPGlobals.mXmppConnection = null;   // no connection
        try {
            queueWithoutConnection();
        } finally {
            App.XMPPGlobals.mXmppConnection = connection;
        }
    }

    private void queueWithoutConnection() {
        // A note with send state 4 is created so that the first queued message can refer to it by
        // id.
        DataAdapter notes = new DataAdapter().open(false);
        DataAdapter.BotherMeNoteInfo old = new DataAdapter.BotherMeNoteInfo(0, System.currentTimeMillis(), 0, 0);
        old.setSendState(4);
        long oldNote = notes.createBotherMeNote(old);
        notes.close();

        // queued as Wallet does
        String to = "w" + newId() + "@chat-server.example";
        // Seconds on the server's clock: local epoch seconds plus the stored difference.
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        // Messages are added while holding the queue lock.
        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
            // a note's message queued eight days ago, then the rating message
            XMPPTransfer.XMPPDBAddMessageToSend(new XMPPTransfer.XMPPMessageToSend(to, "", newId(), "{\"k\":\"note\"}", "", now - 8 * 24 * 3600, 1, 0, false, oldNote));
            XMPPTransfer.XMPPDBAddMessageToSend(new XMPPTransfer.XMPPMessageToSend(to, "pp", newId(), "rateme1<userid>u</userid>", "", now, 1, 0, false, 0L));
        }
        // With no connection, loading the queue must drop the expired entry and send nothing.
        XMPPTransfer.XMPPGetAllMessagesToSendFromDB();

        List<String> left = queuedTo(to);
        assertEquals(left.toString(), 1, left.size());
        assertEquals("rateme1<userid>u</userid>|sent=0|tries=0", left.get(0));
        notes = new DataAdapter().open(true);
        assertEquals(5, notes.fetchBotherMeNote(oldNote).getSendState());   // given up: not sent
        notes.close();
    }

    @Test
    public void cloudBufferCryptoAndCompression() {
        // FileTransfer: compress, then encrypt with a key from password and a random salt
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The 2000 repeated characters make the data compressible, so the packed form is shorter.
        // The trailing NUL byte must survive the round trip.
        byte[] plain = ("<cac>ncuser</cac><cpa>ncpass</cpa><sho>nextcloud.example</sho>" + "x".repeat(2000) + "\0").getBytes(StandardCharsets.UTF_8);
        // Runs the same round trip with the app's constant password and with a second password.
        for (String password : new String[] { App.CLOUD_TRANS_URL_ENCPW, "cloud-pw" }) {
            byte[] packed = XMPPTransfer.compress(plain);
            assertTrue(packed.length < plain.length);
            byte[] key = XMPPTransfer.generateKey(password, salt);
            // A 32-byte key, that is 256 bits, for both passwords.
            assertEquals(32, key.length);
            byte[] enc = XMPPTransfer.encodeBuffer(key, salt, packed);
            // the receiver: the salt is the first 16 bytes, the key is made again from it
            assertArrayEquals(salt, Arrays.copyOfRange(enc, 0, 16));
            // The key is rebuilt from the salt taken out of the buffer, as a receiver with only
            // the password would do.
            byte[] dec = XMPPTransfer.decodeBuffer(XMPPTransfer.generateKey(password, Arrays.copyOfRange(enc, 0, 16)), enc);
            assertArrayEquals(plain, XMPPTransfer.decompress(dec));
            // wrong password or damaged data: null, and decompress(null) stays null as the callers chain it
            assertNull(XMPPTransfer.decodeBuffer(XMPPTransfer.generateKey(password + "x", salt), enc));
            // Flipping the lowest bit of the last byte damages the data. This changes enc in
            // place, so it must come after the valid decode above.
            enc[enc.length - 1] ^= 1;
            assertNull(XMPPTransfer.decompress(XMPPTransfer.decodeBuffer(key, enc)));
        }
        // Bytes that are not deflate output give null rather than an exception.
        assertNull(XMPPTransfer.decompress("not deflated".getBytes(StandardCharsets.UTF_8)));
        // An empty input still round-trips to a non-null result.
        assertNotNull(XMPPTransfer.decompress(XMPPTransfer.compress(new byte[0])));
    }

    @Test
    public void phoneNumbersAndNames() {
        // Spaces, brackets, dashes and slashes are removed, and a leading "+" becomes "00".
        assertEquals("004915112345", XMPPTransfer.NormalizePhonenumber(" +49 (151) 123-45"));
        assertEquals("015112345", XMPPTransfer.NormalizePhonenumber("0151/123 45"));
        // ContactPicker: the own prefix makes typed national numbers international
        assertEquals("0049151123456", XMPPTransfer.AddPrefixToPhonenumber(XMPPTransfer.NormalizePhonenumber("0151 123456"), "+49"));
        // A number that already has a prefix keeps its own, and the "+1" argument is ignored.
        assertEquals("0049151123456", XMPPTransfer.AddPrefixToPhonenumber("+49 151 123456", "+1"));
        // A number starting with neither 0 nor + is returned unchanged. An empty prefix (next
        // line) leaves a national number as it is.
        assertEquals("555123456789", XMPPTransfer.AddPrefixToPhonenumber("555123456789", "+49"));
        assertEquals("0151123456", XMPPTransfer.AddPrefixToPhonenumber("0151123456", ""));
        // XMPPEnterPhonenumberPref: the prefix ReadPhonenumberPrefix finds is split off for display
        String prefix = XMPPPhonenumber.ReadPhonenumberPrefix("0049151123456");
        assertEquals("+49", prefix);
        assertTrue(XMPPTransfer.PhonenumberIncludesPrefix("0049151123456", prefix));
        assertEquals("151123456", XMPPTransfer.RemovePrefixFromPhonenumber("0049151123456", prefix));
        // The prefix "+1" is matched as the leading "001", leaving the national part.
        assertEquals("8765551234", XMPPTransfer.RemovePrefixFromPhonenumber("0018765551234", "+1"));
        assertFalse(XMPPTransfer.PhonenumberIncludesPrefix("0049151123456", "+1"));
        assertEquals("0049151123456", XMPPTransfer.RemovePrefixFromPhonenumber("0049151123456", "+1"));
        // For an unprefixed number, whatever ReadPhonenumberPrefix returns is not reported as
        // included.
        assertFalse(XMPPTransfer.PhonenumberIncludesPrefix("555123456789", XMPPPhonenumber.ReadPhonenumberPrefix("555123456789")));
        // the same number with and without prefix, and as the settings summary shows it
        assertTrue(XMPPTransfer.PhonenumbersMatch("0049151123456", "0151 123456"));
        assertTrue(XMPPTransfer.PhonenumbersMatch("0049151123456", "+49 151123456"));
        assertTrue(XMPPTransfer.PhonenumbersMatch("555123456789", "555 123456789"));
        assertFalse(XMPPTransfer.PhonenumbersMatch("0049151123456", "0049151123457"));
        assertFalse(XMPPTransfer.PhonenumbersMatch("0049151123456", "0043151123456"));
        assertFalse(XMPPTransfer.PhonenumbersMatch("0049151123456", ""));
        // names: the separators of member lists and messages go
        assertEquals("Team A", XMPPTransfer.removeForbiddenChars(" Team: <A>;#| "));
        // A null name gives "" rather than an exception.
        assertEquals("", XMPPTransfer.removeForbiddenChars(null));
    }

    @Test
    public void logFileOnlyWhileEnabled() throws Exception {
        // The file may already hold lines from earlier runs, so each run's lines carry a fresh
        // tag.
        File log = new File(App.getContext().getFilesDir(), "log.txt");
        String tag = newId();
        boolean was = XMPPTransfer.enableWriteToLogFile;
        try {
            XMPPTransfer.enableWriteToLogFile = false;
            XMPPTransfer.writeToLogFile("off " + tag);
            // Passes whether the file is missing or only lacks this line, because a disabled write
            // may not create it.
            assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("off " + tag));
            XMPPTransfer.enableWriteToLogFile = true;
            XMPPTransfer.writeToLogFile("on " + tag);
            XMPPTransfer.enableWriteToLogFile = false;
            // A second argument of true writes even while logging is off; false obeys the flag.
            XMPPTransfer.writeToLogFile("forced " + tag, true);   // App.onCreate's lines
            XMPPTransfer.writeToLogFile("off again " + tag, false);
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // Each enabled write ends its line with "\n".
            assertTrue(text, text.contains("on " + tag + "\n"));
            assertTrue(text, text.contains("forced " + tag));
            assertFalse(text, text.contains("off " + tag) || text.contains("off again " + tag));
        } finally {
            // Restores the static flag so later tests see the value they started with.
            XMPPTransfer.enableWriteToLogFile = was;
        }
    }
}
