/*
 * Runs the messenger's user flows against a live XMPP connection, with a second account driven by
 * XmppPeer. setUp creates the app's account, starts XMPP and waits for the connection; tearDown
 * removes the account. In each test the peer sends messages whose "x" field carries a serialized
 * note. The screens are then opened with the intents the app itself uses, and the list adapters,
 * dialogs and stored notes are checked, along with the messages the peer receives. Each peer lives
 * in try-with-resources and is closed when its test ends.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.ChatExtrasJobsTest.app;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.started;
import static com.misatix.android.billionairapp.XmppPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The messenger's jobs as a user goes through them, against the local prosody and stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * The app's own XMPP userid, read after setUpAppAccount. It serves as the target and group of
     * the peer's notes and as the uid expected on replies.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        XmppPeer.setUpAppAccount();
        me = App.XMPPGlobals.getMyXmppUserid();
        XMPPTransfer.StartXmpp(false);
        // Tests start only once the app is connected, so the peer's first message can be received.
        waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
    }

    @After
    public void tearDown() throws Exception {
        XmppPeer.tearDownAppAccount();
    }

    private static DataAdapter.BotherMeNoteInfo note(String where) {
        // Opens a DataAdapter for a single query and closes it in finally, even if the fetch
        // throws. The where argument is an SQL condition, and callers check the result against
        // null to mean "not stored".
        DataAdapter da = new DataAdapter();
        da.open(true);
        try {
            return da.fetchBotherMeNote(where);
        } finally {
            da.close();
        }
    }

    /**
     * Collects only the list items that are notes; any other item type is skipped.
     */
    private static List<String> shownTexts(ChatViewActivity chat) {
        ListView list = chat.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DataAdapter.BotherMeNoteInfo)
                texts.add(((DataAdapter.BotherMeNoteInfo) item).getText());
        }
        return texts;
    }

    // A note from the other account shows as a
    // notification whose intent opens its chat through FunctionChoiceActivity; opening it sends
    // "seen"; a reply written there reaches the other account.
    @Test
    public void noteFromContactNotifiesOpensChatAndReplyArrives() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            bob.send(me, bob.note("hello from bob", me, 0));

            // A one-element array, because the lambda can only write through an effectively final
            // holder.
            Intent[] service = new Intent[1];
            waitFor("notification service started", () -> {
                // Drains the started services and keeps the intent for NotificationServiceNew.
                for (Intent next; (next = app().getNextStartedService()) != null; )
                    if (NotificationServiceNew.class.getName().equals(next.getComponent().getClassName()))
                        service[0] = next;
                return service[0] != null;
            });
            // Builds the service from that intent and sends it a start command, so that it posts
            // its foreground notification.
            NotificationServiceNew notifier = Robolectric.buildService(NotificationServiceNew.class, service[0]).create().startCommand(0, 1).get();
            Notification shown = shadowOf(notifier).getLastForegroundNotification();
            assertNotNull("a notification is shown", shown);
            assertTrue(String.valueOf(shown.extras), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("hello from bob"));

            // The PendingIntent's saved intent is what a tap delivers. The launcher forwards it to
            // ChatViewActivity for the sender's chat.
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            Robolectric.buildActivity(FunctionChoiceActivity.class, tap).setup();
            Intent open = started(ChatViewActivity.class);
            assertEquals(bob.userid, open.getStringExtra("EXTRA_CHAT_WITH"));
            ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, open).setup().get();
            assertTrue(shownTexts(chat).toString(), shownTexts(chat).contains("hello from bob"));

            DataAdapter.BotherMeNoteInfo received = note("text = 'hello from bob'");
            // Opening the chat sets the note's send state to 0 and sends the peer an "admin"
            // message that carries the note's ident.
            assertEquals("opened: no longer unseen", 0, received.getSendState());
            JSONObject seen = bob.await("admin");
            assertEquals(received.getIdent(), seen.getString("ident"));

            EditText input = chat.findViewById(R.id.edit_text);
            assertTrue("contact reachable", input.isEnabled());
            input.setText("hi bob");
            View send = chat.findViewById(R.id.sendNote);
            assertEquals(View.VISIBLE, send.getVisibility());
            send.performClick();
            // The reply reaches the peer as a "note" whose uid is the app's id. Its stored send
            // state becomes 2 once it is acknowledged.
            JSONObject reply = bob.await("note");
            DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
            x.ReadFromX(reply.getString("x"));
            assertEquals("hi bob", x.getText());
            assertEquals(me, reply.getString("uid"));
            waitFor("the reply is acknowledged (sendState 2)", () -> note("text = 'hi bob'").getSendState() == 2);
        }
    }

    // A note from a contact keeps the paper saturation it was sent with.
    @Test
    public void noteFromContactKeepsItsSaturation() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            long now = System.currentTimeMillis();
            // The second time value is seven days later: 7 × 86,400,000 ms = 604,800,000 ms. The
            // ident gets now as a suffix so that it is unique.
            DataAdapter.BotherMeNoteInfo sent = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1, "idsat" + now);
            sent.setText("pale paper");
            sent.setSentTime(now);
            sent.setTargetSaturation(60);
            // Sent as a raw "note" message with the serialized note and grp set to the app's id;
            // the saturation of 60 must survive the round trip.
            bob.send(me, bob.message("note").put("x", sent.WriteToX()).put("grp", me));
            waitFor("note stored", () -> note("text = 'pale paper'") != null);
            assertEquals(60, note("text = 'pale paper'").getTargetSaturation());
        }
    }

    /** The chat with peer as ChatPickerActivity opens it (EXTRA_CHAT_WITH). */
    private static org.robolectric.android.controller.ActivityController<ChatViewActivity> openChat(String with) {
        // Builds the same intent ChatPickerActivity uses, with only EXTRA_CHAT_WITH set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", with);
        return Robolectric.buildActivity(ChatViewActivity.class, intent).setup();
    }

    private static JSONObject typeAndSend(ChatViewActivity chat, String text, XmppPeer to) throws Exception {
        ((EditText) chat.findViewById(R.id.edit_text)).setText(text);
        chat.findViewById(R.id.sendNote).performClick();
        // Clicks send, then blocks until the peer receives the next "note" message and returns it.
        return to.await("note");
    }

    private static String textOf(JSONObject message) throws Exception {
        // Decodes the note serialized in the message's "x" field and returns its text.
        DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
        x.ReadFromX(message.getString("x"));
        return x.getText();
    }

    // The chat list shows the chat with its unread count; a chat with a 4-digit PIN opens
    // only after the right PIN.
    @Test
    public void chatListOpensChatBehindItsPin() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            bob.send(me, bob.note("are you there", me, 0));
            waitFor("note stored", () -> XmppPeer.noteWhere("text = 'are you there'") != null);
            // Writes the PIN "4711" into contact field 15 after the note has been stored.
            XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, "4711", 15);

            ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
            ListView list = picker.findViewById(R.id.list);
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (bob.userid.equals(((ChatGroup) list.getAdapter().getItem(i)).partnerId))
                    row = i;
            // Keeps the last row whose partnerId matches. The assertion also requires that row not
            // to be the first one.
            assertTrue("chat listed", row > 0);
            ChatGroup chat = (ChatGroup) list.getAdapter().getItem(row);
            assertEquals("Bob", chat.displayName);
            assertEquals(1, chat.unseenCount);
            // Drains earlier launches, so after each PIN the next started activity is the dialog's
            // result or null.
            while (app().getNextStartedActivity() != null) { }

            // A wrong PIN comes first, then the right one; each tap on the row opens a fresh PIN
            // dialog.
            for (String pin : new String[] { "1234", "4711" }) {
                list.performItemClick(null, row, row);
                android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                EditText input = findEditText(dialog.getWindow().getDecorView());
                input.setText(pin);
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Intent next = app().getNextStartedActivity();
                if (pin.equals("1234")) {
                    assertEquals("wrong PIN: no chat", null, next);
                } else {
                    assertEquals(ChatViewActivity.class.getName(), next.getComponent().getClassName());
                    assertEquals(bob.userid, next.getStringExtra("EXTRA_CHAT_WITH"));
                }
            }
        }
    }

    /**
     * A depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Long-presses the note in the chat's list and picks the menu entry (reply, forward, delete, copy). */
    private static void noteAction(ChatViewActivity chat, String text, int menuEntry) {
        ListView list = chat.findViewById(R.id.list);
        int pos = -1;
        // If several notes share the same text, the last matching row is used.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof DataAdapter.BotherMeNoteInfo && text.equals(((DataAdapter.BotherMeNoteInfo) list.getAdapter().getItem(i)).getText()))
                pos = i;
        assertTrue(text + " shown", pos >= 0);
        // Calls the long-click listener directly with a null view and id = pos, then clicks the
        // menu item at menuEntry. The callers use 0 for reply, 1 for forward, 2 for delete and 3
        // for copy.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuEntry);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // Read receipt (seen -> sendState 3), and the note actions reply, copy, forward, delete.
    @Test
    public void noteActionsAndReadReceipt() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            XMPPTransfer.SyncContact(true, true, true, bob.number);
            ChatViewActivity chat = openChat(bob.userid).get();
            JSONObject sent = typeAndSend(chat, "check this", bob);
            DataAdapter.BotherMeNoteInfo mine = XmppPeer.noteWhere("text = 'check this'");
            DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
            x.ReadFromX(sent.getString("x"));
            // A "seen" receipt is an "admin" message with this text and the note's ident, and it
            // moves the stored send state to 3.
            bob.send(me, bob.message("admin").put("text", "The note has been seen by the receiver.").put("ident", x.getIdent()));
            waitFor("seen", () -> XmppPeer.noteWhere("_id = " + mine.getId()).getSendState() == 3);

            noteAction(chat, "check this", 3);   // copy
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertEquals("check this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            noteAction(chat, "check this", 0);   // reply
            assertEquals("check this", ((android.widget.TextView) chat.findViewById(R.id.replyText)).getText().toString());
            String answer = textOf(typeAndSend(chat, "see above", bob));
            // The reply's text holds the quoted note, then "<rs/>" separators, and ends with the
            // new text.
            assertTrue(answer, answer.contains("check this<rs/>") && answer.endsWith("<rs/>see above"));

            // The forward target is an id made from the md5 of a unique string, so no earlier chat
            // uses it.
            String carol = FileTransferActivity.md5(("carol" + System.nanoTime()).getBytes());
            noteAction(chat, "check this", 1);   // forward: pick the contact, the copy opens in its chat
            Intent pick = started(ContactPickerActivity.class);
            // Returns the contact picker's result to the chat. The first element of contact_data
            // is the chosen userid.
            shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[] { carol, "Carol", "", "" }));
            assertEquals(carol, started(ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
            // The forwarded copy is stored in the target's group, with the target as msgTo.
            assertEquals(carol, XmppPeer.noteWhere("text = 'check this' and msgGroup = '" + carol + "'").getMsgTo());

            noteAction(chat, "check this", 2);   // delete
            assertEquals(null, XmppPeer.noteWhere("_id = " + mine.getId()));
            // Delete removes the note both from the database and from the shown list.
            assertTrue(shownTexts(chat).toString(), !shownTexts(chat).contains("check this"));
        }
    }

    // A received note with a countdown makes the chat's window secure and is deleted when
    // the countdown runs out.
    @Test
    public void selfDestructingNoteIsDeletedAndSecuresTheChat() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            // This note is sent with a countdown of 10.
            bob.send(me, bob.note("burn after reading", me, 10));
            waitFor("note stored", () -> XmppPeer.noteWhere("text = 'burn after reading'") != null);
            org.robolectric.android.controller.ActivityController<ChatViewActivity> controller = openChat(bob.userid);
            ChatViewActivity chat = controller.get();
            int secure = android.view.WindowManager.LayoutParams.FLAG_SECURE;
            // While the chat holds a note with a countdown, its window carries FLAG_SECURE.
            assertTrue("FLAG_SECURE", (chat.getWindow().getAttributes().flags & secure) != 0);
            assertTrue(shownTexts(chat).toString(), shownTexts(chat).contains("burn after reading"));
            // Waits until the note is gone from both the database and the list.
            waitFor("deleted after its countdown", () -> XmppPeer.noteWhere("text = 'burn after reading'") == null && !shownTexts(chat).contains("burn after reading"));
            // The activity is torn down before reopening, so the new window's flags come from a
            // fresh start.
            controller.pause().stop().destroy();

            bob.send(me, bob.note("plain note", me, 0));
            waitFor("note stored", () -> XmppPeer.noteWhere("text = 'plain note'") != null);
            controller = openChat(bob.userid);
            assertEquals("no countdown note left: not secure", 0, controller.get().getWindow().getAttributes().flags & secure);
            controller.pause().stop().destroy();
        }
    }

    // With the chat's private password (contact field 16) a note's text travels
    // encrypted (type bit 0x20000); the receiving chat shows it with the same password only.
    @Test
    public void privatePasswordEncryptsTheNote() throws Exception {
        try (XmppPeer bob = new XmppPeer("Bob")) {
            XMPPTransfer.SyncContact(true, true, true, bob.number);
            // Writes the chat's private password into contact field 16 before sending.
            XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, "Messg#77", 16);
            ChatViewActivity chat = openChat(bob.userid).get();
            JSONObject sent = typeAndSend(chat, "rendezvous", bob);
            // The plaintext must not appear anywhere in the JSON that was sent.
            assertFalse(sent.toString(), sent.toString().contains("rendezvous"));
            DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
            x.ReadFromX(sent.getString("x"));
            assertTrue(x.isEncryptedWithOwnPW());

            // Bob sends that encrypted text back in a note of his: read with the same password, not with another
            for (String pw : new String[] { "Messg#77", "Wrong#99" }) {
                XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, pw, 16);
                // A note template from the peer is decoded, given the sent ciphertext as its text
                // and bit 0x20000, and encoded again.
                JSONObject back = bob.note("", me, 0);
                DataAdapter.BotherMeNoteInfo y = new DataAdapter.BotherMeNoteInfo();
                y.ReadFromX(back.getString("x"));
                y.setText(x.getText());
                y.type |= 0x20000;
                bob.send(me, back.put("x", y.WriteToX()));
                waitFor("received", () -> XmppPeer.noteWhere("ident = '" + y.getIdent() + "'") != null);
                // Reloads the chat list and idles, so the newly received note is shown.
                chat.update();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // The count is 2 in both passes: the sent note and the note received under the
                // right password. The note received under the wrong password does not add a
                // readable copy.
                assertEquals(pw + ": " + shownTexts(chat), 2, java.util.Collections.frequency(shownTexts(chat), "rendezvous"));
            }
        }
    }
}
