/*
 * Robolectric tests that drive the chat screen, the chat list and the call screen against a test
 * XMPP peer, then check what the peer receives, what lands in the notes database or what the NOS
 * server holds. Each test starts with a fresh app account that is already connected. Teardown
 * waits for any threads the test started to finish. Tests press views and pick context-menu
 * entries by their action tag. They feed activity results back by hand where the app would start
 * the camera, the document picker or the contact picker. Helpers imported from ChatExtrasJobsTest
 * supply the application shadow, the dialog currently shown, opening a chat and the activity
 * started last.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.ChatExtrasJobsTest.app;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.dialog;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.openChat;
import static com.misatix.android.billionairapp.ChatExtrasJobsTest.started;
import static com.misatix.android.billionairapp.XmppPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.misatix.android.billionairapp.webrtc.CallActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowTextToSpeech;

/** The chat screen's remaining jobs (emoji, media, read aloud, calls, sharing in, chat list). */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenJobsTest {
	/**
	 * The app's own XMPP userid, read once the account exists; the peer addresses its notes to it.
	 */
	private String me;
	/**
	 * Snapshot of the threads alive after connecting, so teardown waits only for threads this test
	 * started and not for the connection's own.
	 */
	private java.util.Set<Thread> threadsBefore;

	/**
	 * The account must exist before the userid is read and XMPP is started, and the connection
	 * must be up before the snapshot, or its threads would count as the test's.
	 */
	@Before
	public void setUp() throws Exception {
		XmppPeer.setUpAppAccount();
		me = App.XMPPGlobals.getMyXmppUserid();
		XMPPTransfer.StartXmpp(false);
		waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
		threadsBefore = Thread.getAllStackTraces().keySet();
	}

	/**
	 * Daemon threads, AsyncTask workers and the SharedPreferences thread are left out of the wait;
	 * any other new thread still running keeps teardown waiting.
	 */
	@After
	public void tearDown() throws Exception {
		// what the test started (sends, transfers, call room, reconnects) has ended before the next test
		waitFor("the test's background threads", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !t.isDaemon()
				&& !threadsBefore.contains(t) && !t.getName().startsWith("AsyncTask") && !t.getName().equals("SharedPreferences")));
		// Clears the static call flag, which the call test requires to be set, so a running call
		// does not carry into the next test.
		App.mVideoChatIsActive = false;
		XmppPeer.tearDownAppAccount();
	}

	/** Picks the entry with this action tag in the IconContextMenu just shown. */
	private static void menuEntry(int tag) {
		// Walks the shown dialog's adapter in order and clicks the first item whose actionTag
		// matches; an unmatched tag fails the test with AssertionError instead of clicking
		// nothing.
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (((IconContextMenu.IconContextMenuItem) menu.getListView().getAdapter().getItem(i)).actionTag == tag) {
				shadowOf(menu).clickOnItem(i);
				// Runs the work the click posted to the main looper, so the caller's next step
				// sees its effect, such as a submenu or a started activity.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu entry " + tag);
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * view of the type, or null when the tree has none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Parses the note payload kept as a string under "x" in a received message; a message without
	 * "x" throws JSONException.
	 */
	private static DataAdapter.BotherMeNoteInfo x(JSONObject message) throws Exception {
		DataAdapter.BotherMeNoteInfo x = new DataAdapter.BotherMeNoteInfo();
		x.ReadFromX(message.getString("x"));
		return x;
	}

	/**
	 * Fetches a stored object from the NOS server with basic auth for the peer's account, fails
	 * unless the status is 200 (the name is the assertion message) and returns the raw body.
	 */
	private static byte[] nos(String name) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(XMPPTransfer.NOS_URL + name).openConnection();
		c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("peer:pw".getBytes()));
		assertEquals(name, 200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}

	/**
	 * Linear scan by partnerId over the list's items, which must all be ChatGroup; returns -1 when
	 * the chat is absent, which the deletion test uses to prove the row is gone.
	 */
	private static int chatRow(ListView list, String partnerId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (partnerId.equals(((ChatGroup) list.getAdapter().getItem(i)).partnerId))
				return i;
		return -1;
	}

	/**
	 * Opens a chat that already holds one incoming note: the contact is synced first, the note is
	 * sent with this app's versionCode as "ver", and the chat opens only after the note is in the
	 * database.
	 */
	private static ChatViewActivity chatWithNote(XmppPeer bob, String text) throws Exception {
		XMPPTransfer.SyncContact(true, true, true, bob.number);
		int version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
		bob.send(App.XMPPGlobals.getMyXmppUserid(), bob.note(text, App.XMPPGlobals.getMyXmppUserid(), 0).put("ver", version));   // the same app version
		waitFor("note stored", () -> XmppPeer.noteWhere("text = '" + text + "'") != null);
		return openChat(bob.userid);
	}

	// An emoji picked in the chat's emoji grid goes into the typed text and arrives with it.
	@Test
	public void emojiPickedInChatArrivesWithTheNote() throws Exception {
		// Picks the emoji at grid position 1, then puts "so sorry" at offset 0 in front of it. The
		// peer must receive "so sorry " followed by EmojiSupport.mEmoDefaultStrings[1], so the
		// ImageSpan goes out as that default string.
		try (XmppPeer bob = new XmppPeer("Bob")) {
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			ChatViewActivity chat = openChat(bob.userid);
			EditText input = chat.findViewById(R.id.edit_text);
			chat.findViewById(R.id.insertEmo).performClick();
			GridView grid = find(dialog().getWindow().getDecorView(), GridView.class);
			grid.performItemClick(null, 1, 1);
			assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
			input.getText().insert(0, "so sorry");
			chat.findViewById(R.id.sendNote).performClick();
			assertEquals("so sorry " + EmojiSupport.mEmoDefaultStrings[1], x(bob.await("note")).getText());
		}
	}

	// A video taken with the camera app, a voice note recorded with the microphone and a
	// file picked with the document picker, each sent from the chat, reach the contact.
	@Test
	public void videoVoiceNoteAndFileSentFromChatArrive() throws Exception {
		// Permissions are granted up front so the capture, storage and recording paths run without
		// the permission prompt.
		app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		try (XmppPeer bob = new XmppPeer("Bob")) {
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			ChatViewActivity chat = openChat(bob.userid);

			chat.findViewById(R.id.bubbleOptions).performClick();
			menuEntry(23494);   // media
			menuEntry(2374005); // capture a video
			ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
			// nanoTime makes the content unique per run, so the byte comparison against the server
			// cannot match an earlier upload.
			byte[] video = ("video " + System.nanoTime()).getBytes();
			Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The app reads the captured video through the EXTRA_OUTPUT URI it chose itself, so
			// that URI is backed with the test's bytes before the result arrives.
			shadowOf(chat.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(video));
			shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
			chat.findViewById(R.id.sendNote).performClick();
			JSONObject got = bob.await("note");
			assertTrue("a video note", x(got).hasVideo());
			// The upload is looked up by the note's "mk" key; the exact bytes must come back from
			// the server.
			assertArrayEquals(video, nos("media_" + got.getString("mk") + "_photo"));

			View micro = chat.findViewById(R.id.micro);
			// A long press starts recording and the click after it stops. The file is written in
			// between so the app finds content at audionote.3gp in its files dir when it stops.
			micro.performLongClick();
			// the microphone's recording, as MediaRecorder would have written it
			byte[] voice = ("voice " + System.nanoTime()).getBytes();
			Files.write(new File(chat.getFilesDir(), "audionote.3gp").toPath(), voice);
			micro.performClick();   // stop
			shadowOf(Looper.getMainLooper()).idle();
			chat.findViewById(R.id.sendNote).performClick();
			got = bob.await("note");
			assertTrue("a voice note", x(got).hasAudio());
			assertArrayEquals(voice, nos("media_" + got.getString("mk") + "_audio"));

			// A hex run id keeps the transfer target and file name distinct between runs.
			String run = Long.toHexString(System.nanoTime());
			TransferScreensTest.sftpTransferTarget("chat" + run);
			// the contact's name in the contact DB (from the phone's contacts): SendUploadInfo throws without one
			XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, "Bob", 2);
			File file = FilesJobsTest.file(new File(App.mDownloadFolder), "report" + run + ".txt", "the report " + run, System.currentTimeMillis());
			chat.findViewById(R.id.bubbleOptions).performClick();
			menuEntry(23495);   // file transfer
			ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			// The result is delivered under the same request code the picker was started with, so
			// the activity's result handler matches it.
			assertEquals(4562, pick.requestCode);
			Uri picked = androidx.core.content.FileProvider.getUriForFile(chat, chat.getPackageName() + ".fileprovider", file);
			// the picked file's content (FileProvider's own stream can't be closed on this JVM without --add-opens java.base/java.io)
			byte[] content = Files.readAllBytes(file.toPath());
			shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(content));
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			// The file goes out as a transfer job, so the note telling the peer about it is
			// awaited only after the job pool is empty.
			waitFor("transfer job done", () -> App.mJobPool.getJobsSize() == 0);
			DataAdapter.BotherMeNoteInfo told = x(bob.await("note"));
			assertTrue(told.getText(), told.getText().contains(file.getName()));
		}
	}

	// "Read aloud" in a note's long-press menu speaks the note's text.
	@Test
	public void noteIsReadAloud() throws Exception {
		try (XmppPeer bob = new XmppPeer("Bob")) {
			ChatViewActivity chat = chatWithNote(bob, "the meeting is at nine");
			ListView list = chat.findViewById(R.id.list);
			// The loop does not break, so pos ends on the last note row, which is the note
			// chatWithNote stored.
			int pos = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof DataAdapter.BotherMeNoteInfo)
					pos = i;
			// The long-press listener is called directly with a null view; only the position
			// selects the note.
			list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
			menuEntry(2385004);
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			assertNotNull("speech engine started", tts);
			// If nothing has been spoken yet, the app is waiting for the engine's init callback,
			// so SUCCESS is delivered to make it speak the queued text.
			if (shadowOf(tts).getLastSpokenText() == null)   // the engine reports it is ready
				shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals("the meeting is at nine", shadowOf(tts).getLastSpokenText());
		}
	}

	// Deleting a chat from the chat list removes its notes and its row, and its PIN.
	@Test
	public void chatIsDeletedFromTheChatList() throws Exception {
		try (XmppPeer bob = new XmppPeer("Bob")) {
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			bob.send(me, bob.note("first", me, 0));
			bob.send(me, bob.note("second", me, 0));
			waitFor("notes stored", () -> XmppPeer.noteWhere("text = 'second'") != null && XmppPeer.noteWhere("text = 'first'") != null);
			// Sets contact field 15, the PIN per the test's comment, to "4711" so the last
			// assertion can show deletion emptied it.
			XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, "4711", 15);
			ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
			ListView list = picker.findViewById(R.id.list);
			int row = chatRow(list, bob.userid);
			// Besides proving the chat is listed, this requires the row to be at a position above
			// 0.
			assertTrue(row > 0);
			list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
			menuEntry(2376001);
			// Deletion asks for confirmation; the positive button performs it.
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// LIKE with a trailing % matches every note whose msgGroup starts with the peer's
			// userid.
			assertNull(XmppPeer.noteWhere("msgGroup like '" + bob.userid + "%'"));
			assertEquals(-1, chatRow(list, bob.userid));
			assertEquals("", XMPPTransfer.getStringFromContactDBbyUserid(bob.userid, 15));
		}
	}

	// Text and a file shared from another app (ACTION_SEND / SEND_MULTIPLE into the chat
	// list) become messages in the chat picked for them, which then opens.
	@Test
	public void sharedTextAndFilesBecomeMessagesInThePickedChat() throws Exception {
		app().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		try (XmppPeer bob = new XmppPeer("Bob")) {
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			File doc = FilesJobsTest.file(RuntimeEnvironment.getApplication().getCacheDir(), "shared.txt", "shared file", System.currentTimeMillis());
			File minutes = FilesJobsTest.file(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt", "minutes", System.currentTimeMillis());
			Intent[] shares = {
					new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this link"),
					new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(java.util.Collections.singletonList(Uri.fromFile(doc)))),
					// a text shared together with a file is kept, in the note with the file
					new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes of today").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(minutes)) };
			for (Intent share : shares) {
				// The share intent is aimed at the chat list explicitly so buildActivity launches
				// it with these extras, as another app's share would.
				share.setClass(RuntimeEnvironment.getApplication(), ChatPickerActivity.class);
				ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class, share).setup().get();
				// The chat list first asks for a target through ContactPickerActivity; the
				// result's contact_data array carries userid, name and number in that order.
				ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
				assertEquals(ContactPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
				shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[] { bob.userid, "Bob", bob.number, "" }));
				// Each share ends by opening the chosen chat, named by the EXTRA_CHAT_WITH extra.
				assertEquals(bob.userid, started(ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
			}
			assertEquals(bob.userid, XmppPeer.noteWhere("text = 'look at this link'").getMsgGroup());
			DataAdapter.BotherMeNoteInfo file = XmppPeer.noteWhere("localPath like 'shared%.txt;'");
			assertEquals(bob.userid, file.getMsgGroup());
			assertEquals("shared file", new String(Files.readAllBytes(new File(App.mDownloadFolder, file.localPath.replace(";", "")).toPath())));
			DataAdapter.BotherMeNoteInfo withText = XmppPeer.noteWhere("localPath like 'minutes%.txt;'");
			assertEquals(bob.userid, withText.getMsgGroup());
			assertTrue(withText.getText(), withText.getText().contains("minutes of today"));
			// After all three shares the pending text holder is empty, so no text is carried into
			// a later message.
			assertNull("nothing left to share", App.textForNewMessage);
		}
	}

	// A video call started from the chat invites the contact and opens the call screen;
	// mute there turns the microphone off; the chat list's title brings the running call back.
	@Test
	public void callStartedFromChatMutedAndReturnedToFromChatList() throws Exception {
		app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		try (XmppPeer bob = new XmppPeer("Bob")) {
			ChatViewActivity chat = chatWithNote(bob, "call me");
			chat.findViewById(R.id.bubbleOptions).performClick();
			menuEntry(2374006);   // video call
			JSONObject invite = bob.await("video");
			// Code 1 in the peer's "video" message is the invite; code 2 later is the hang-up.
			assertEquals(1, invite.getInt("code"));
			String room = invite.getString("room");
			Intent[] call = new Intent[1];
			// Drains the started activities, keeping the last CallActivity intent, and also waits
			// until no thread named newCall is alive, so the call setup has finished.
			waitFor("call screen started", () -> {
				for (Intent next; (next = app().getNextStartedActivity()) != null; )
					if (CallActivity.class.getName().equals(next.getComponent().getClassName()))
						call[0] = next;
				return call[0] != null && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("newCall"));
			});
			assertEquals(room, call[0].getStringExtra("ROOMID"));
			org.robolectric.android.controller.ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, call[0]).setup();
			// A nonzero callStartTime marks that the call screen joined the room.
			waitFor("joined the call room", () -> CallActivity.callStartTime > 0);
			ImageView mute = controller.get().findViewById(R.id.button_call_toggle_mic);
			mute.performClick();
			assertEquals(R.drawable.mic_off, shadowOf(mute.getBackground()).getCreatedFromResId());
			// Detach closes the call screen while the call keeps running, which the flag checked
			// next shows.
			controller.get().findViewById(R.id.button_call_detach).performClick();
			assertTrue(controller.get().isFinishing());
			assertTrue("the call goes on", App.mVideoChatIsActive);

			ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
			// Empties the started-activity queue so the CallActivity found next can only come from
			// tapping the title.
			while (app().getNextStartedActivity() != null) { }
			// Looks up the action bar title view by resource name; if that id is not in the tree,
			// the whole action bar is tapped instead.
			View title = picker.getWindow().getDecorView().findViewById(picker.getResources().getIdentifier("action_bar_title", "id", picker.getPackageName()));
			if (title == null)
				title = picker.getWindow().getDecorView().findViewById(picker.getResources().getIdentifier("action_bar", "id", picker.getPackageName()));
			title.performClick();
			Intent back = started(CallActivity.class);
			assertEquals(room, back.getStringExtra("ROOMID"));
			controller = Robolectric.buildActivity(CallActivity.class, back).setup();
			controller.get().findViewById(R.id.button_call_disconnect).performClick();
			assertEquals("hung up", 2, bob.await("video").getInt("code"));
		}
	}

	// The chat list's update entry opens the app's store page; tapping a contact's
	// picture shows it enlarged, and tapping it again closes it.
	@Test
	public void updateOpensStorePageAndProfilePictureIsEnlarged() throws Exception {
		try (XmppPeer bob = new XmppPeer("Bob")) {
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			bob.send(me, bob.note("see my picture", me, 0));
			waitFor("note stored", () -> XmppPeer.noteWhere("text = 'see my picture'") != null);
			ChatPickerActivity picker = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
			while (app().getNextStartedActivity() != null) { }
			// The menu item is built with id 1800 and passed to the handler directly, without
			// inflating the menu.
			picker.onOptionsItemSelected(new RoboMenuItem(1800));
			Intent store = app().getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + picker.getPackageName(), store.getDataString());

			ListView list = picker.findViewById(R.id.list);
			// Measuring and laying out the list at 1080x1920 makes it create row views; the row's
			// child index is its adapter position minus the first visible position.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			int row = chatRow(list, bob.userid);
			ChatGroup group = (ChatGroup) list.getAdapter().getItem(row);
			LinearLayout chatLayout = picker.findViewById(R.id.chatPickerLayout);
			int children = chatLayout.getChildCount();
			View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
			rowView.findViewById(R.id.contactpic).performClick();
			// The enlarged picture is added to the chat list layout as one extra child, at index
			// 1, scaled with FIT_CENTER; tapping it removes it again.
			assertEquals("enlarged picture shown", children + 1, chatLayout.getChildCount());
			ImageView full = (ImageView) chatLayout.getChildAt(1);
			assertEquals(ImageView.ScaleType.FIT_CENTER, full.getScaleType());
			full.performClick();
			assertEquals(children, chatLayout.getChildCount());
		}
	}

	// Error paths of sending: an empty note is not sent; a blocked contact gets nothing until
	// unblocked; without a connection the note waits in the queue and goes out once connected.
	@Test
	public void emptyBlockedAndOfflineNotesAreNotSentAtOnce() throws Exception {
		try (XmppPeer bob = new XmppPeer("Bob")) {
			ChatViewActivity chat = chatWithNote(bob, "hello");
			EditText input = chat.findViewById(R.id.edit_text);
			// Blank text hides the send button, so the empty case calls the send handler directly
			// on an empty field.
			input.setText("   ");
			assertEquals("no send button for blanks", View.GONE, chat.findViewById(R.id.sendNote).getVisibility());
			input.setText("");
			chat.onSendNote(chat.findViewById(R.id.sendNote));   // the send handler with an empty field
			shadowOf(Looper.getMainLooper()).idle();

			// Contact field 10 set true blocks the peer; sending then shows the unblock dialog,
			// and messagestosend still holding 0 rows shows neither the empty nor the blocked note
			// was queued.
			XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, true, 10);
			input.setText("are you blocked");
			chat.findViewById(R.id.sendNote).performClick();
			AlertDialog unblock = dialog();
			assertEquals(chat.getString(R.string.unblockUser), shadowOf(unblock).getTitle().toString());
			assertEquals("not sent to a blocked contact", 0, XmppPeer.count("messagestosend"));
			unblock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(bob.userid, 10));

			// The stored password is swapped by reflection for an empty one, so after the
			// disconnect the send thread cannot reconnect and must queue the note.
			java.lang.reflect.Field pw = XmppPeer.field(App.XMPPGlobals.class, "mMyXmppPW");
			String password = (String) pw.get(null);
			App.XMPPGlobals.mXmppConnection.disconnect();
			pw.set(null, "");   // no connection can be made
			chat.findViewById(R.id.sendNote).performClick();
			// The count is read only after every XMPP_send thread has ended, so the queue has
			// settled at exactly one row.
			waitFor("send thread done", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("XMPP_send")));
			assertEquals("queued", 1, XmppPeer.count("messagestosend"));
			pw.set(null, password);
			// With the password restored, restarting XMPP sends the queued note. Once it arrives,
			// the inbox holds no further note, so the note went out only once.
			XMPPTransfer.StartXmpp(false);
			assertEquals("are you blocked", x(bob.await("note")).getText());
			assertTrue("the only note bob got", bob.inbox.stream().noneMatch(m -> "note".equals(m.optString("k"))));
			waitFor("acknowledged", () -> XmppPeer.noteWhere("text = 'are you blocked'").getSendState() == 2);
		}
	}

	// The chat's selfie control opens the selfie screen for this chat.
	@Test
	public void selfieControlOpensTheSelfieScreenForTheChat() throws Exception {
		app().grantPermissions(Manifest.permission.CAMERA);
		// A fixed 32-hex-digit userid is enough here: no peer or contact sync is needed, since
		// only the extra passed to the selfie screen is checked.
		String with = "2468ace02468ace02468ace02468ace0";
		openChat(with).findViewById(R.id.selfieCheckButton).performClick();
		assertEquals(with, started(SelfieCheckActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
	}
}
