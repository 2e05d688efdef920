/*
 * Runs a messenger transfer end to end and the cloud sync's internals under Robolectric. The first
 * test sends a file to a peer contact from the transfer screen. It checks the note the peer gets
 * and the descriptor at the backend, then plays the receiving side: the same note comes back into
 * the app's chat, and tapping it makes a job download the file again. The other tests call CloudFS
 * directly: the directory index and its write lock across two device ids, and PreSync's per-file
 * states from three timestamp trees. entry and root build the CFSEntry trees, and device switches
 * the ANDROID_ID and the per-process lock flag so one process acts as two devices.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.XmppPeer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A transfer to a messenger contact, and the cloud sync's index, lock and decisions. */
@RunWith(RobolectricTestRunner.class)
public class TransferToContactTest {
	static final String RUN = Long.toHexString(System.nanoTime());
	/**
	 * Must equal the id TestApp writes, so the lock file names this device as the owner.
	 */
	static final String DEVICE = "9774d56d682e549c";   // TestApp's ANDROID_ID

	@After
	public void tearDown() throws Exception {
		// Waits until no transfer runs before the account is torn down.
		waitFor("transfers idle", TransferScreensTest::idleTransfers);
		XmppPeer.tearDownAppAccount();
	}

	// Files sent to a messenger contact; the contact's note, delivered to the app, downloads them
	@Test
	public void transferToContactNoteDownloadsTheFile() throws Exception {
		// Set up first; the app's own userid is read from this account on the next line.
		XmppPeer.setUpAppAccount();
		String me = App.XMPPGlobals.getMyXmppUserid();
		XMPPTransfer.StartXmpp(false);
		waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TransferScreensTest.sftpTransferTarget("contact" + RUN);
		org.robolectric.shadows.ShadowStatFs.registerStats(App.mDownloadFolder, 100000, 100000, 100000);   // a device with free space
		// 300000 bytes is less than one 2 MB chunk (0x200000 = 2097152), so the upload needs a
		// single chunk.
		byte[] data = new byte[300000];
		new Random(3).nextBytes(data);
		File file = new File(App.mDownloadFolder, "plan" + RUN + ".bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		try (XmppPeer bob = new XmppPeer("Bob")) {
			// Syncs Bob by his number, so the picker and the chat know him.
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			XMPPTransfer.updateXMPPContactInDBbyUserid(bob.userid, "Bob", 2);   // the name the picker lists

			// the transfer screen with the file; messenger; the contact picked
			Intent start = new Intent(RuntimeEnvironment.getApplication(), FileTransferActivity.class).putExtra("initialPathList", file.getPath());
			FileTransferActivity fta = Robolectric.buildActivity(FileTransferActivity.class, start).setup().get();
			fta.onMessenger(null);
			fta.onReceiverContact(null);
			// Picking the contact starts ContactPickerActivity for a result; its request code and
			// target are checked.
			ShadowActivity.IntentForResult pick = shadowOf(fta).getNextStartedActivityForResult();
			assertEquals(4564, pick.requestCode);
			assertEquals(ContactPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
			// The picker's result is an array of userid, name, number and an empty fourth item.
			shadowOf(fta).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[] { bob.userid, "Bob", bob.number, "" }));
			assertEquals("Bob", ((EditText) fta.findViewById(R.id.et_enterReceiver)).getText().toString());
			((EditText) fta.findViewById(R.id.et_enterComment)).setText("the plan " + RUN);
			((CheckBox) fta.findViewById(R.id.autogenencpw)).setChecked(true);
			fta.onStartUpload(fta.findViewById(R.id.et_enterComment));
			assertEquals(1, App.mJobPool.getJobsSize());
			// The job's download id hash; the note text, the backend descriptor and Bob's later
			// "ft" reply are all matched against it.
			String hash = App.mJobPool.getJob(0).mDownloadIdHash;

			// the upload runs as a job; the descriptor is at the backend; the contact gets the note
			JSONObject got = bob.await("note");
			DataAdapter.BotherMeNoteInfo offer = new DataAdapter.BotherMeNoteInfo();
			// The note's "x" field is parsed back into a BotherMeNoteInfo to read its text.
			offer.ReadFromX(got.getString("x"));
			assertTrue(offer.isFileTransfer());
			assertTrue(offer.getText(), offer.getText().contains("uadtvc" + hash));
			assertTrue(offer.getText().contains("the plan " + RUN));
			// The descriptor is only read once the upload job has left the pool and no transfer
			// runs.
			waitFor("upload job done", () -> App.mJobPool.getJobsSize() == 0 && TransferScreensTest.idleTransfers());
			assertTrue(descriptor(hash).startsWith("+=xml="));
			fta.finish();
			// Deleted so that the later byte comparison proves the download wrote the file again.
			assertTrue(file.delete());   // the receiver's download folder has no such file

			// the receiver side: the same note text comes from Bob into the app's chat with him
			long now = System.currentTimeMillis();
			// Valid for a week (7 × 86400000 ms); the random ident keeps each run's note distinct,
			// and the stored-note lookup uses it.
			DataAdapter.BotherMeNoteInfo fwd = new DataAdapter.BotherMeNoteInfo(512, now, now + 7 * 86400000L, -1, "id" + Long.toHexString(new Random().nextLong()));
			fwd.setText(offer.getText());
			fwd.setSentTime(now);
			fwd.setBugMeMode(2);
			bob.send(me, bob.message("note").put("x", fwd.WriteToX()).put("grp", me));
			// Polls the notes table until the incoming note is stored under its ident.
			waitFor("offer stored", () -> XmppPeer.noteWhere("ident = '" + fwd.getIdent() + "'") != null);
			Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", bob.userid);
			ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, open).setup().get();
			ListView list = chat.findViewById(R.id.list);
			shadowOf(Looper.getMainLooper()).idle();
			int pos = -1;
			// Scans the chat list for the note with this ident; if more than one matched, the last
			// would be used.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof DataAdapter.BotherMeNoteInfo
						&& fwd.getIdent().equals(((DataAdapter.BotherMeNoteInfo) list.getAdapter().getItem(i)).getIdent()))
					pos = i;
			assertTrue("offer listed", pos >= 0);
			shadowOf(list).performItemClick(pos);
			long end = System.currentTimeMillis() + 60000;
			// Runs the main looper while waiting, so work posted to it can go on; after 60 s the
			// loop ends and the byte comparison decides.
			while ((App.mJobPool.getJobsSize() > 0 || !TransferScreensTest.idleTransfers()) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
			// Bob's "ft" message carries the download id hash under "dl".
			JSONObject told = bob.await("ft");   // the sender hears of the download
			assertEquals(hash, told.getString("dl"));
		}
	}

	static String descriptor(String hash) throws Exception {
		// A plain GET to the backend for the descriptor of this hash; any status but 200 fails the
		// test.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"https://api.transfer-backend.example/get2clouds_filetransfer/getfiletransferencstr2.php?downloadid=" + hash + "&type=get").openConnection();
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Name of the lock file in the cloud, as read by lockFile.
	 */
	static final String LOCK = "0C57348AF6724HED478923ADFE894894";

	static void device(String androidId, boolean hasLock) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		// The lock flag is a static of CloudFS, so it is reset along with the id to stand for
		// another device's process.
		XmppPeer.field(CloudFS.class, "mI_do_have_the_write_lock").set(null, hasLock);   // per device (process)
	}

	static String lockFile() throws Exception {
		// Reads the lock file through profile 0 and decodes it as UTF-8.
		return new String(new FileTransfer(0).ReadFileFromCloud(LOCK, new int[1]), "UTF-8");
	}

	/**
	 * Sorted, so toString gives a stable order to compare against.
	 */
	static java.util.TreeSet<String> names(CFSEntry e) { return new java.util.TreeSet<>(e.children.keySet()); }

	// Rules: the cloud's directory index round-trips (cloud and local cache); the lock taken for the
	// write keeps a second device from writing the index until released
	@Test
	public void cloudIndexRoundTripsAndTheLockKeepsOutASecondDevice() throws Exception {
		CloudJobsTest.sftpProfile("sftppass");
		FileTransferActivity.putSharedPreferencesString("sftppath0", "index" + RUN);
		ProgressActivity.mProgressCanceled = false;
		device(DEVICE, false);
		CFSEntry r = root();
		CFSEntry docs = entry(r, "docs", 16, 100);
		entry(docs, "a.txt", 0x80, 200);
		entry(r, "b.txt", 0x80, 300);
		r.modified = true;
		// Writing to the cloud takes the lock: the lock file then names DEVICE with a count of 1.
		assertTrue(CloudFS.PutCloudDirs(0, r, true));
		assertTrue(lockFile(), lockFile().contains("<fip>" + DEVICE + "</fip><cll>1</cll>"));
		// Two rounds: the index read back from the cloud, then the null entry writes and reads the
		// local cache.
		for (CFSEntry back : new CFSEntry[] { CloudFS.GetCloudDirs(0, "/", false, 0), null }) {
			if (back == null) {   // the local cache
				assertTrue(CloudFS.PutCloudDirs(0, r, false));
				back = CloudFS.GetCloudDirs(0, "/", true, 0);
			}
			assertEquals("[b.txt, docs]", names(back).toString());
			CFSEntry b = back.children.get("b.txt"), a = back.children.get("docs").children.get("a.txt");
			// b.txt has timestamp 300, so entry gave it sizes 1300 and 800; attributes 0x80 show
			// as 128.
			assertEquals("/b.txt 128 1300 800 300 true", b.path + " " + b.attributes + " " + b.uncompsize + " " + b.compsize + " " + b.timestamp + " " + b.transfer_finished);
			// a.txt has timestamp 200: sizes 1200 and 700.
			assertEquals("/docs/a.txt 1200 700 200", a.path + " " + a.uncompsize + " " + a.compsize + " " + a.timestamp);
			assertTrue(back.children.get("docs").isDirectory());
			assertEquals(100, back.children.get("docs").timestamp);
		}

		// a second device: asked to wait; cancelled, its index write is refused
		device("5ec0d0de71ce0002", false);
		entry(r, "c.txt", 0x80, 400);
		r.modified = true;
		Boolean[] wrote = new Boolean[1];
		// On its own thread, because the write blocks while the lock is held and asks the user to
		// wait.
		Thread second = new Thread(() -> wrote[0] = CloudFS.PutCloudDirs(0, r, true));
		second.start();
		Intent[] asked = new Intent[1];
		waitFor("please wait", () -> {
			// Drains the started activities until the please-wait box shows up.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if ("PLEASEWAITMSGBOX".equals(i.getStringExtra("MSG_TYPE")))
					asked[0] = i;
			return asked[0] != null;
		});
		assertTrue(asked[0].getStringExtra("MSG").contains(RuntimeEnvironment.getApplication().getString(R.string.isWriteLocked)));
		// The flag is set just after the box is started, so the test waits for it before building
		// ToastActivity.
		waitFor("box open", () -> ToastActivity.mMessageBoxIsOpen);   // (set right after the start)
		Robolectric.buildActivity(ToastActivity.class, asked[0]).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The box's negative button cancels; the blocked write then returns false.
		ToastActivity.mMsgBoxAlert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		second.join(20000);
		assertEquals(Boolean.FALSE, wrote[0]);
		// The cloud index still lacks c.txt.
		assertEquals("[b.txt, docs]", names(CloudFS.GetCloudDirs(0, "/", false, 0)).toString());

		// the first device releases the lock; now the second one writes and holds it
		device(DEVICE, true);
		// Only the holder releases: DEVICE is set back with the flag true, and the lock count
		// drops to 0.
		CloudFS.ReleaseGlobalCloudLock(0);
		assertTrue(lockFile().contains("<cll>0</cll>"));
		device("5ec0d0de71ce0002", false);
		r.modified = true;
		// Now the second device writes; it takes the lock itself and its index adds c.txt.
		assertTrue(CloudFS.PutCloudDirs(0, r, true));
		assertTrue(lockFile().contains("<fip>5ec0d0de71ce0002</fip><cll>1</cll>"));
		assertEquals("[b.txt, c.txt, docs]", names(CloudFS.GetCloudDirs(0, "/", false, 0)).toString());
		CloudFS.ReleaseGlobalCloudLock(0);
		// Restores TestApp's id for later tests.
		device(DEVICE, false);
	}

	/** the same names in the three trees PreSync compares; timestamps per tree (0: absent) */
	static void trio(CFSEntry prev, CFSEntry cloud, CFSEntry local, File dir, String name, int p, int c, int l) throws Exception {
		// A timestamp of 0 leaves the name out of that tree; a local name also gets a real file in
		// dir.
		if (p > 0) entry(prev, name, 0x80, p);
		if (c > 0) entry(cloud, name, 0x80, c);
		if (l > 0) {
			entry(local, name, 0x80, l);
			Files.write(new File(dir, name).toPath(), name.getBytes());
		}
	}

	static String states(CFSEntry local) {
		StringBuilder sb = new StringBuilder();
		for (String n : names(local))
			sb.append(n).append('=').append(local.children.get(n).state).append(' ');
		return sb.toString().trim();
	}

	// Rules: the sync decisions from the local, last-synced and cloud timestamps; conflicts resolved by "keep latest"
	@Test
	public void syncDecidesUploadDownloadAndConflictFromTimestamps() throws Exception {
		File dir = new File(App.getContext().getFilesDir(), "public/decide");
		assertTrue(dir.mkdirs());
		CFSEntry[] t = null;
		// The first round shows PreSync's raw states; the second, on fresh trees, resolves them by
		// overallDecision.
		for (boolean resolve : new boolean[] { false, true }) {
			t = new CFSEntry[] { root(), root(), root() };   // last synced, cloud, local
			trio(t[0], t[1], t[2], dir, "a", 100, 200, 100);   // changed in the cloud only
			trio(t[0], t[1], t[2], dir, "b", 100, 200, 150);   // changed on both sides, the cloud later
			trio(t[0], t[1], t[2], dir, "c", 100, 100, 100);   // unchanged
			trio(t[0], t[1], t[2], dir, "d", 100, 0, 100);     // deleted in the cloud
			trio(t[0], t[1], t[2], dir, "e", 0, 0, 120);       // new here
			trio(t[0], t[1], t[2], dir, "f", 100, 100, 300);   // changed here only
			trio(t[0], t[1], t[2], dir, "g", 100, 200, 250);   // changed on both sides, here later
			trio(t[0], t[1], t[2], dir, "n", 0, 150, 0);       // new in the cloud
			CloudFS.overallDecision = 2;   // keep latest
			CloudFS.offerKeepBoth = CloudFS.offerKeepNone = false;
			assertTrue(CloudFS.PreSync(0, t[2], t[0], t[1], dir.getPath(), resolve, true));
			if (!resolve) {
				// Example b: last synced 100, cloud 200, local 150, changed on both sides, so
				// Conflict; d is gone from the cloud but still here, also Conflict.
				assertEquals("a=NeedsDownload b=Conflict c=Uptodate d=Conflict e=NeedsUpload f=NeedsUpload g=Conflict n=NeedsDownload", states(t[2]));
				assertTrue(CloudFS.offerKeepBoth && CloudFS.offerKeepNone);
			}
		}
		// With keep latest, b's cloud 200 beats local 150 (download), g's local 250 beats cloud
		// 200 (upload), and d is uploaded again.
		assertEquals("a=NeedsDownload b=NeedsDownload c=Uptodate d=NeedsUpload e=NeedsUpload f=NeedsUpload g=NeedsUpload n=NeedsDownload", states(t[2]));
	}

	static CFSEntry entry(CFSEntry parent, String name, int attributes, int timestamp) {
		CFSEntry e = new CFSEntry();
		e.name = name;
		// Paths join on the parent's path: "/" gives "/docs", then "/docs/a.txt".
		e.path = (parent == null ? "" : parent.path.equals("/") ? "/" : parent.path + "/") + name;
		e.parent = parent;
		e.attributes = attributes;
		e.timestamp = timestamp;
		// Sizes follow the timestamp, so each entry's round-tripped numbers differ.
		e.uncompsize = 1000 + timestamp;
		e.compsize = 500 + timestamp;
		e.transfer_finished = true;
		e.children = new HashMap<>();
		if (parent != null)
			parent.children.put(name, e);
		return e;
	}

	/**
	 * A directory (attributes 16) named "/" with path "/", which entry's path rule treats as the
	 * root so children get "/name".
	 */
	static CFSEntry root() {
		CFSEntry r = entry(null, "/", 16, 0);
		r.path = "/";
		return r;
	}
}
