/*
 * Robolectric tests of XMPPTransfer exchanging JSON messages with XmppPeer accounts over a live
 * chat server. Each test registers a fresh app account before it runs and drops it afterwards. The
 * tests cover a group note reaching every member and its acknowledgement, a note and call invite
 * queued while offline and sent after reconnecting, and notes from unknown or blocked senders not
 * being stored. Helpers write notes through DataAdapter, read back their send state, and compare
 * member lists regardless of order.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.XmppPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMPPTransfer's sending and receiving between the app's account and other accounts. */
@RunWith(RobolectricTestRunner.class)
public class XmppMessagingTest {
    /**
     * The app account's own user id, read after registration in setUp; peers address their
     * messages to it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        XmppPeer.setUpAppAccount();
        me = App.XMPPGlobals.getMyXmppUserid();
    }

    @After
    public void tearDown() throws Exception {
        XmppPeer.tearDownAppAccount();
    }

    /** The peer becomes a registered contact the way the contact sync finds one: by its number. */
    private static void addContact(XmppPeer peer) {
        // The contact sync is given only the number, so both lookups below check that it resolved
        // that number to the peer's user id.
        XMPPTransfer.SyncContact(true, true, true, peer.number);
        assertEquals(peer.userid, XMPPTransfer.getStringFromContactDBbyPhonenumber(peer.number, 1));
        assertEquals(peer.userid, XMPPTransfer.getStringFromContactDBbyUserid(peer.userid, 6));
    }

    private static DataAdapter.BotherMeNoteInfo newNote(String text, String chatWith) {
        long now = System.currentTimeMillis();
        // The note stays valid for 86400000 ms, one day from now.
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 86400000L, -1);
        note.setText(text);
        note.setMsgTo(chatWith);
        note.setMsgGroup(chatWith);
        // State 4 is what the offline test expects while a note is still unsent; the tests wait
        // for 2 once it is acknowledged.
        note.setSendState(4);
        DataAdapter da = new DataAdapter();
        da.open(false);
        // The note is stored before sending so that sendState can later read its state back by id.
        da.createBotherMeNote(note);
        da.close();
        return note;
    }

    private static int sendState(long id) {
        DataAdapter da = new DataAdapter();
        da.open(true);
        try {
            return da.fetchBotherMeNote(id).getSendState();
        } finally {
            // The adapter is closed even when the fetch throws.
            da.close();
        }
    }

    private static String text(JSONObject message) throws Exception {
        DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
        // The note travels serialized in the message's "x" field; parsing it into a blank note
        // recovers the text.
        x.ReadFromX(message.getString("x"));
        return x.getText();
    }

    // "groupid:uid1:uid2..." with the members in any order
    private static java.util.List<Object> members(String... ids) {
        // A single argument is split on colons, so "g:a:b" becomes g, a, b; several arguments are
        // used as they are.
        String[] all = ids.length == 1 ? ids[0].split(":") : ids;
        // The result is the group id plus a set of the rest, so "g:a:b" and ("g", "b", "a")
        // compare equal.
        return Arrays.asList(all[0], new HashSet<>(Arrays.asList(all).subList(1, all.length)));
    }

    @Test
    public void groupNoteReachesEveryMember() throws Exception {
        try (XmppPeer ann = new XmppPeer("Ann"); XmppPeer ben = new XmppPeer("Ben")) {
            addContact(ann);
            addContact(ben);
            // Hashing "group" plus nanoTime gives each run its own group id.
            String group = FileTransferActivity.md5(("group" + System.nanoTime()).getBytes());
            XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(null, null, group, "Friends", null, "android", "", false, "", "", "", true, 0));
            XMPPTransfer.updateChatGroupUsers(group + ":" + ann.userid + ":" + ben.userid, false);
            assertEquals("members told", members(group, ann.userid, ben.userid), members(ann.await("group").getString("grp")));

            DataAdapter.BotherMeNoteInfo note = newNote("to all friends", group);
            // Ben's own "group" message is still in his inbox, but await takes only messages of
            // the kind asked for.
            new XMPPTransfer(false).SendGroupNote(note, group, null);
            for (XmppPeer member : new XmppPeer[] { ann, ben }) {
                JSONObject got = member.await("note");
                assertEquals("to all friends", text(got));
                assertEquals("Friends", got.getString("gname"));
                assertEquals(members(group, ann.userid, ben.userid), members(got.getString("grp")));
            }
            // Peers acknowledge every message that has a "mid", which lets the stored state move
            // to 2.
            waitFor("acknowledged by the members", () -> sendState(note.getId()) == 2);
            // The peers connect with security disabled; only the app's own connection is checked
            // for TLS.
            assertTrue("sent over TLS", App.XMPPGlobals.mXmppConnection.isSecureConnection());

            // a member's answer lands in the group chat with the group's other members
            ann.send(me, ann.note("thanks", group + ":" + me + ":" + ben.userid, 0));
            waitFor("answer stored", () -> XmppPeer.noteWhere("text = 'thanks'") != null);
            // Ann sends "group:me:ben"; the stored group replaces the app's id with the sender's,
            // giving group, Ann, Ben.
            assertEquals(members(group, ann.userid, ben.userid), members(XmppPeer.noteWhere("text = 'thanks'").getMsgGroup()));
        }
    }

    @Test
    public void noteQueuedWhileOfflineGoesOnceConnected() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            addContact(bob);
            // not logged in: no password yet, so no connection can be made
            String password = App.XMPPGlobals.getMyXmppPW();
            App.XMPPGlobals.setMyXmppPW("");
            XMPPTransfer.CloseConnection();
            waitFor("disconnected", () -> App.XMPPGlobals.mXmppConnection == null);
            DataAdapter.BotherMeNoteInfo note = newNote("sent later", bob.userid);
            new XMPPTransfer(false).SendNote(note, bob.userid);
            // Besides returning false, the invite is queued: it is the second of Bob's two rows
            // and reaches him after reconnecting.
            assertFalse("a call invite can't go without connection", XMPPTransfer.sendVideoChatMsgToContact(bob.userid, 1, "room1", true, true));
            waitFor("note queued", () -> XmppPeer.count("messagestosend") == 2);
            assertEquals(2, XmppPeer.count("messagestosend where toJid like '%" + bob.userid + "%'"));
            assertEquals("still sending", 4, sendState(note.getId()));
            assertTrue(bob.inbox.stream().noneMatch(m -> m.optString("k").equals("note")));

            App.XMPPGlobals.setMyXmppPW(password);
            // With the password back, the connection is made and the queue is sent.
            XMPPTransfer.StartXmpp(false);
            assertEquals("sent later", text(bob.await("note")));
            assertEquals("room1", bob.await("video").getString("room"));
            // both messages to Bob left the queue (rows an earlier test's lingering thread may add are not Bob's)
            waitFor("delivered and acknowledged", () -> sendState(note.getId()) == 2
                    && XmppPeer.count("messagestosend where toJid like '%" + bob.userid + "%'") == 0);
        }
    }

    @Test
    public void messagesFromUnknownOrBlockedSendersAreDropped() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            XMPPTransfer.StartXmpp(false);
            waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
            // a sender without a 32-character user id is no app user
            bob.send(me, bob.note("from nobody", me, 0).put("uid", "12345"));
            // a blocked contact's notes are not stored, but acknowledged
            addContact(bob);
            // Passing true blocks Bob; the same call with false lifts the block before his last
            // note.
            XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, true, 10);
            bob.send(me, bob.note("from blocked", me, 0));
            // Waiting for the acknowledgement means the blocked note was handled before Bob is
            // unblocked.
            bob.await("ack");
            XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, false, 10);
            bob.send(me, bob.note("from bob", me, 0));
            // Waiting for the last note also gives the two earlier ones time to be handled before
            // the checks that they were not stored.
            waitFor("the unblocked note is stored", () -> XmppPeer.noteWhere("text = 'from bob'") != null);
            assertNull(XmppPeer.noteWhere("text = 'from nobody'"));
            assertNull(XmppPeer.noteWhere("text = 'from blocked'"));
        }
    }
}
