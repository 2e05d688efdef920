/*
 * Robolectric tests that drive the cloud picker, settings, encryption-password, file-hand-over and
 * cloud file manager screens through their menus and dialogs, then check the preferences, activity
 * results and cloud contents those actions leave behind. Static helpers at the top handle the
 * recurring steps: idling the main looper, fetching the latest AlertDialog, picking menu entries
 * by action tag, long-pressing and reading picker rows, and writing SFTP profile preferences.
 * Profile data lives in preferences keyed by a name plus the profile index (-1 for the built-in
 * storage), so each test writes those keys before it builds the activity that reads them. The two
 * sharing tests also run an XMPP peer that exchanges "cloud" messages with the app.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.CloudJobsTest.pref;
import static com.misatix.android.billionairapp.CloudJobsTest.prefInt;
import static com.misatix.android.billionairapp.CloudJobsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloud screens' jobs TransferScreensTest and CloudJobsTest leave out. */
@RunWith(RobolectricTestRunner.class)
public class CloudScreensMoreTest {
	/**
	 * A hex form of System.nanoTime, fixed once when the class loads, so every test in the class
	 * shares one suffix; it goes into names, paths and passwords so values from separate runs
	 * differ.
	 */
	static final String RUN = Long.toHexString(System.nanoTime());

	static AlertDialog dialog() {
		// Idling first lets a dialog posted by the click just made actually appear; without it,
		// getLatestAlertDialog could still return the previous dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** picks the entry with this action tag in the IconContextMenu just shown */
	static void menuEntry(int tag) {
		// Entries are matched by actionTag rather than by position, because which entries the menu
		// holds depends on the row and on the profile state. If no entry carries the tag, the
		// AssertionError fails the test here instead of clicking the wrong row.
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (((IconContextMenu.IconContextMenuItem) menu.getListView().getAdapter().getItem(i)).actionTag == tag) {
				shadowOf(menu).clickOnItem(i);
				// Idling after the click makes sure the handler's follow-up work, such as a
				// started activity or a new dialog, has run before menuEntry returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu entry " + tag);
	}

	/**
	 * Runs the same scan as menuEntry without clicking, and returns false when no entry matches.
	 */
	static boolean hasEntry(int tag) {
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (((IconContextMenu.IconContextMenuItem) menu.getListView().getAdapter().getItem(i)).actionTag == tag)
				return true;
		return false;
	}

	static void longPress(CloudPickerActivity picker, int row) {
		ListView list = picker.findViewById(R.id.list);
		// The listener is called directly with a null view and an id equal to the position, so it
		// must work from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
	}

	static String rowText(CloudPickerActivity picker, int row) {
		ListView list = picker.findViewById(R.id.list);
		// Builds a fresh row view from the adapter and reads its R.id.name text, so the label
		// reflects the adapter's current data. In these tests row 1 is the transfer row, row 3 the
		// private cloud and row 5 the corporate cloud.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.name)).getText().toString();
	}

	/** the settings list (MoreSettingsActivity's cloud row opens it without data); the built-in storage is set up */
	static CloudPickerActivity picker() {
		// A non-empty bucketID-1 is written before the activity is built so the picker finds the
		// built-in storage (index -1) already set up.
		FileTransferActivity.putSharedPreferencesString("bucketID-1", "b" + RUN);
		return Robolectric.buildActivity(CloudPickerActivity.class).setup().get();
	}

	/** SFTP profile idx with its purpose, signed in */
	static void sftp(int idx, String purpose, String name) {
		// Each key gets the index appended: for idx 1 this writes "sftphost1", "sftpport1" = 2222
		// and "sftppath1" = "more" + RUN + "1". authDataOK is set to 1 so the profile counts as
		// signed in without a sign-in step. cloudCount is left to the caller.
		FileTransferActivity.putSharedPreferencesString("profilename" + idx, name);
		FileTransferActivity.putSharedPreferencesInt("cloudProvider" + idx, 1);
		FileTransferActivity.putSharedPreferencesString("username" + idx, "sftpuser");
		FileTransferActivity.putSharedPreferencesString("password" + idx, "sftppass");
		FileTransferActivity.putSharedPreferencesString("sftphost" + idx, "127.0.0.1");
		FileTransferActivity.putSharedPreferencesInt("sftpport" + idx, 2222);
		FileTransferActivity.putSharedPreferencesString("sftppath" + idx, "more" + RUN + idx);
		FileTransferActivity.putSharedPreferencesString("encpw" + idx, "secret-" + RUN);
		FileTransferActivity.putSharedPreferencesString("syncPurpose" + idx, purpose);
		FileTransferActivity.putSharedPreferencesInt("authDataOK" + idx, 1);
		// "priv" records idx as privateProfile; any other purpose records it as corporateProfile.
		FileTransferActivity.putSharedPreferencesInt(purpose.equals("priv") ? "privateProfile" : "corporateProfile", idx);
	}

	// A sibling app asks for a named app file; a path leaving filesDir is refused
	@Test
	public void handsNamedFileToSiblingApp() throws Exception {
		// The file sits directly in filesDir, and only its bare name is sent in REQUESTED_FILE.
		File f = new File(App.getContext().getFilesDir(), "shared_prefs_export" + RUN + ".xml");
		Files.write(f.toPath(), ("<map>" + RUN + "</map>").getBytes("UTF-8"));
		Intent ask = new Intent().putExtra("REQUESTED_FILE", f.getName());
		Activity a = Robolectric.buildActivity(SharedPrefActivity.class, ask).setup().get();
		// The activity answers and finishes during setup, so the result can be read straight away.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent back = shadowOf(a).getResultIntent();
		assertEquals("com.misatix.android.billionairapp.ACTION_RETURN_FILE", back.getAction());
		assertEquals(f.getName(), back.getStringExtra("REQUESTED_FILE"));
		// Without the read-grant flag, the receiving app could not open the content Uri it is
		// handed.
		assertTrue((back.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = back.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("com.misatix.android.billionairapp.fileprovider", uri.getAuthority());
		assertEquals("/files/" + f.getName(), uri.getPath());   // the files-path root of file_paths.xml

		// This file is written to the parent of filesDir and requested as "../" plus its name, so
		// the relative path leaves filesDir. The expected answer is RESULT_CANCELED with a result
		// intent that carries no data.
		File outside = new File(App.getContext().getFilesDir().getParentFile(), "outside" + RUN);
		Files.write(outside.toPath(), new byte[] {1});
		Activity refused = Robolectric.buildActivity(SharedPrefActivity.class, new Intent().putExtra("REQUESTED_FILE", "../" + outside.getName())).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		assertNull(shadowOf(refused).getResultIntent().getData());
	}

	// Edit and delete a cloud account; the built-in storage's encryption password
	@Test
	public void cloudAccountEditDeleteAndBuiltInEncryptionPassword() {
		// Two signed-in SFTP profiles, private at index 0 and corporate at index 1; cloudProfile 1
		// makes the corporate one the transfer target.
		sftp(0, "priv", "nas one");
		sftp(1, "corp", "nas two");
		FileTransferActivity.putSharedPreferencesInt("cloudCount", 2);
		FileTransferActivity.putSharedPreferencesInt("cloudProfile", 1);
		CloudPickerActivity picker = picker();
		assertEquals("nas one", rowText(picker, 3));
		assertEquals("nas two", rowText(picker, 5));

		// long-press the private row, edit: its settings screen; a new name, done
		longPress(picker, 3);
		menuEntry(647902);
		// The edit entry opens CloudSettingsActivity for a result, with selectedProfile set to the
		// pressed profile's index, 0.
		Intent edit = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(CloudSettingsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(0, edit.getIntExtra("selectedProfile", -1));
		CloudSettingsActivity settings = Robolectric.buildActivity(CloudSettingsActivity.class, edit).setup().get();
		assertEquals("sftpuser", ((EditText) settings.findViewById(R.id.username)).getText().toString());
		((EditText) settings.findViewById(R.id.profile_name)).setText("home nas");
		// onDone saves and starts a new sign-in, so the test waits until authDataOK0 is back to 1
		// and no transfer is running before it hands the picker its result.
		settings.onDone(null);
		assertTrue(settings.isFinishing());
		waitFor("sign-in", () -> prefInt("authDataOK0") == 1 && App.mRunningTransfers == 0);
		shadowOf(picker).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertEquals("home nas", pref("profilename0"));
		assertEquals("home nas", rowText(picker, 3));

		// long-press it again, delete: the corporate profile moves down to index 0, the private row is the built-in storage
		longPress(picker, 3);
		// Deleting index 0 shifts index 1's keys down: cloudCount goes from 2 to 1, sftppath0
		// becomes "more"+RUN+"1", profilename1 is emptied, corporateProfile and cloudProfile both
		// go from 1 to 0, and privateProfile becomes -1.
		menuEntry(637901);
		assertEquals(1, prefInt("cloudCount"));
		assertEquals(-1, prefInt("privateProfile"));
		assertEquals(0, prefInt("corporateProfile"));
		assertEquals(0, prefInt("cloudProfile"));
		assertEquals("nas two", pref("profilename0"));
		assertEquals("more" + RUN + "1", pref("sftppath0"));
		assertEquals("", pref("profilename1"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.g2cStorage), rowText(picker, 3));
		assertEquals("nas two", rowText(picker, 5));

		// the built-in private storage: set its encryption password
		longPress(picker, 3);
		// Once the private row is the built-in storage, the same entry opens EncPWActivity instead
		// of the settings screen.
		menuEntry(647902);
		Intent enc = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(EncPWActivity.class.getName(), enc.getComponent().getClassName());
		EncPWActivity pw = Robolectric.buildActivity(EncPWActivity.class, enc).setup().get();
		EditText field = pw.findViewById(R.id.etEncPW);
		assertEquals(10, field.getText().length());   // a proposal while none is stored
		field.setText("abc");
		// A 3-character password leaves the accept button disabled. The longer value is stored
		// trimmed, so " built-in X " is saved as "built-in X", and encpwc-1 stays empty.
		assertFalse(pw.findViewById(R.id.acceptPW).isEnabled());
		field.setText(" built-in " + RUN + " ");
		assertTrue(pw.findViewById(R.id.acceptPW).isEnabled());
		pw.onAccept(null);
		assertTrue(pw.isFinishing());
		assertEquals("built-in " + RUN, pref("encpw-1"));
		assertEquals("", pref("encpwc-1"));
	}

	// Choose the cloud used for transfers; clear a cloud's data
	@Test
	public void choosesTransferCloudAndClearsCloudData() {
		sftp(0, "priv", "nas");
		FileTransferActivity.putSharedPreferencesInt("cloudCount", 1);
		// cloudProfile -1 makes the built-in storage the transfer target, which is why row 1 first
		// shows its label.
		FileTransferActivity.putSharedPreferencesInt("cloudProfile", -1);
		CloudPickerActivity picker = picker();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.g2cStorage), rowText(picker, 1));

		// tap the transfer row, pick the private cloud
		shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(1);
		menuEntry(647904);
		// Picking the private cloud from the menu sets cloudProfile to its index, 0, and row 1
		// then shows its name.
		assertEquals(0, prefInt("cloudProfile"));
		assertEquals("nas", rowText(picker, 1));

		// long-press the private row, clear, confirm: its data leaves the cloud, its purpose stays
		int[] st = new int[1];
		byte[] data = {4, 5, 6};
		// A file is written straight through FileTransfer first, so the clear has something to
		// remove and the later null read proves it is gone.
		assertTrue(new FileTransfer(0).WriteFileToCloud("clr" + RUN, data, st) > 0);
		assertArrayEquals(data, new FileTransfer(0).ReadFileFromCloud("clr" + RUN, st));
		longPress(picker, 3);
		menuEntry(657904);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the confirm click the clear runs as one transfer; the test then waits for
		// the count to drop back to 0 before checking the cloud.
		assertEquals(1, App.mRunningTransfers);
		waitFor("cleared", () -> App.mRunningTransfers == 0);
		assertNull(new FileTransfer(0).ReadFileFromCloud("clr" + RUN, st));
		assertEquals("priv", pref("syncPurpose0"));
		assertEquals(1, prefInt("cloudCount"));
	}

	/**
	 * Looks up the shared-cloud contact by userid and returns its state, or -1 when it is not
	 * listed. The states seen here are 1 after the offer, 2 after acceptance and 4 after
	 * revocation.
	 */
	static int sharedState(String userid) {
		for (XMPPTransfer.SharedCloudContact c : XMPPTransfer.getSharedCloudContacts())
			if (c.userid.equals(userid))
				return c.state;
		return -1;
	}

	// Share the built-in cloud with a messenger contact, list the contacts, revoke
	@Test
	public void sharesBuiltInCloudListsAndRevokes() throws Exception {
		// The app account is set up outside the try block, and the finally block tears it down
		// even when an assertion fails.
		XmppPeer.setUpAppAccount();
		try (XmppPeer bob = new XmppPeer("Bob")) {
			String me = App.XMPPGlobals.getMyXmppUserid();
			XMPPTransfer.StartXmpp(false);
			XmppPeer.waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
			XMPPTransfer.SyncContact(true, true, true, bob.number);
			// The wait lasts until the contact is in the database and the contact sync has stopped
			// running, so the picker later finds it.
			XmppPeer.waitFor("contact", () -> XMPPTransfer.getXMPPContactFromDB(bob.userid, 1) != null && !App.XMPPGlobals.mSyncContactsIsRunning);
			// This is the contact_data array returned as if chosen in ContactPickerActivity:
			// userid, name, number and an empty last field.
			String[] bobRow = {bob.userid, "Bob", bob.number, ""};

			// long-press the built-in private row: share, pick Bob: he gets the offer
			CloudPickerActivity picker = picker();
			longPress(picker, 3);
			// Before any share, the menu offers no entry for listing shared-cloud contacts.
			assertFalse(hasEntry(657905));
			menuEntry(657903);
			// Choosing share creates a 10-character encpw-1 before the contact picker opens with
			// request code 1910.
			assertEquals(10, pref("encpw-1").length());   // a password for the shared storage
			org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
			assertEquals(ContactPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
			assertEquals(1910, pick.requestCode);
			shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("contact_data", bobRow));
			// The offer carries code 1, the purpose, the storage password and the bucket id that
			// picker() stored as "b" + RUN.
			JSONObject offer = bob.await("cloud");
			assertEquals(1, offer.getInt("code"));
			assertEquals("priv", offer.getString("data"));
			assertEquals(pref("encpw-1"), offer.getString("pw"));   // what the receiver needs to read the storage
			assertEquals("b" + RUN, offer.getString("bucket"));
			XmppPeer.waitFor("offered", () -> sharedState(bob.userid) == 1);

			// Bob accepts: the menu lists the shared-cloud contacts and offers the revoke
			bob.send(me, bob.message("cloud").put("code", 2));
			XmppPeer.waitFor("accepted", () -> sharedState(bob.userid) == 2);
			longPress(picker, 3);
			// With an accepted share, the menu opens the contact list under request code 1911 with
			// the shared_cloud extra set.
			menuEntry(657905);
			pick = shadowOf(picker).getNextStartedActivityForResult();
			assertEquals(1911, pick.requestCode);
			assertTrue(pick.intent.getBooleanExtra("shared_cloud", false));
			shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("contact_data", bobRow));

			// revoke: Bob is told, the share is marked cancelled
			longPress(picker, 3);
			// Revoking uses request code 1912 with the shared_cloud_accepted extra; returning the
			// contact sends code 3 to the peer and sets its state to 4.
			menuEntry(657906);
			pick = shadowOf(picker).getNextStartedActivityForResult();
			assertEquals(1912, pick.requestCode);
			assertTrue(pick.intent.getBooleanExtra("shared_cloud_accepted", false));
			shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("contact_data", bobRow));
			assertEquals(3, bob.await("cloud").getInt("code"));
			assertEquals(4, sharedState(bob.userid));
		} finally {
			XmppPeer.tearDownAppAccount();
		}
	}

	// A built-in cloud a contact shares reaches the receiver: accepted, its files
	// listed in the clouds screen's shared tab through the storage stand-in; gone when revoked
	@Test
	public void sharedBuiltInCloudReachesItsReceiver() throws Exception {
		XmppPeer.setUpAppAccount();
		try (XmppPeer alice = new XmppPeer("Alice")) {
			// Alice's built-in private cloud with a.txt synced into it (this device's browser plays her device)
			org.robolectric.shadows.ShadowStatFs.registerStats(App.mDownloadFolder, 100000, 100000, 100000);
			// a.txt is dated a minute in the past in the built-in private folder, and the first
			// sync below uploads it.
			File priv = new File(App.getContext().getFilesDir(), "public/" + CloudPickerActivity.PRIVATE_FOLDER);
			assertTrue(priv.mkdirs());
			FilesJobsTest.file(priv, "a.txt", "alpha " + RUN, System.currentTimeMillis() - 60000);
			FileTransferActivity.putSharedPreferencesString("encpw-1", "alice-" + RUN);
			Intent clouds = new Intent(RuntimeEnvironment.getApplication(), CloudFileManagerActivity.class).setData(Uri.parse("0"));
			CloudFileManagerActivity cfm = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup().get();
			waitFor("cloud tree", () -> CloudFileManagerActivity.mCloudRoot != null);
			TransferScreensTest.synced(cfm);
			String bucket = pref("bucketID-1");
			// After the upload, the bucket id is kept in a local variable and removed from
			// preferences together with encpw-1, so this device can reach the storage only through
			// the offer.
			FileTransferActivity.removeSharedPreferences("bucketID-1");
			FileTransferActivity.removeSharedPreferences("encpw-1");

			// her offer: this device makes its shared cloud and accepts
			String me = App.XMPPGlobals.getMyXmppUserid();
			XMPPTransfer.StartXmpp(false);
			XmppPeer.waitFor("app connected", App.XMPPGlobals::xmppIsConnected);
			alice.send(me, alice.message("cloud").put("code", 1).put("data", "priv").put("pw", "alice-" + RUN).put("bucket", bucket));
			// The app answers the offer with code 2, that is, it accepts.
			assertEquals(2, alice.await("cloud").getInt("code"));

			// launcher -> clouds, the shared tab, sync: Alice's file
			CloudFileManagerActivity.mCloudRoot = null;
			CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
			cfm = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup().get();
			// With the shared cloud set up, the screen opened with data "0" is titled as the
			// shared cloud.
			assertEquals(cfm.getString(R.string.sharedCloud), cfm.getTitle().toString());
			TransferScreensTest.synced(cfm);
			assertEquals("[a.txt]", TransferScreensTest.listed(cfm).toString());
			// The synced copy lands under SHARED_FOLDER with the content that was written on the
			// sending side.
			File shared = new File(App.getContext().getFilesDir(), "public/" + CloudPickerActivity.SHARED_FOLDER + "/a.txt");
			assertEquals("alpha " + RUN, new String(Files.readAllBytes(shared.toPath()), "UTF-8"));

			// she revokes: the shared cloud is gone
			alice.send(me, alice.message("cloud").put("code", 3));
			// Code 3 removes the shared cloud: sharedProfile becomes -1, bucketID0 is emptied and
			// cloudCount drops to 0.
			XmppPeer.waitFor("removed", () -> prefInt("sharedProfile") == -1 && pref("bucketID0").isEmpty());
			assertEquals(0, prefInt("cloudCount"));
		} finally {
			XmppPeer.tearDownAppAccount();
		}
	}

	/**
	 * Depth-first search through the view tree that returns the first EditText, or null when none
	 * exists.
	 */
	static EditText input(android.view.View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = input(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** types into the dialog just shown and presses OK */
	static void answer(String text) {
		AlertDialog d = dialog();
		// The dialog's EditText is found through its decor view, so the helper works for any text
		// dialog without knowing its layout ids.
		input(d.getWindow().getDecorView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static java.util.TreeSet<String> cloudNames(String... path) {
		// Reads profile 0's directory tree from "/" and steps down by child name; a name that is
		// not in the tree makes e null and throws on the next access.
		CFSEntry e = CloudFS.GetCloudDirs(0, "/", false, 0);
		for (String p : path)
			e = e.children.get(p);
		// A TreeSet sorts the names, so the string matches "[b.txt, docs]" whatever order the
		// children map holds.
		return new java.util.TreeSet<>(e.children.keySet());
	}

	static void idleBrowser(CloudFileManagerActivity cfm) {
		shadowOf(Looper.getMainLooper()).idle();
		// An enabled sync button is treated as the sign that the background work from the last
		// action has finished.
		waitFor("browser idle", () -> cfm.findViewById(R.id.syncButton).isEnabled());
	}

	/** a synced private SFTP cloud with b.txt and docs/a.txt, opened as ButtonBarFragment opens it */
	static CloudFileManagerActivity syncedBrowser(String dir) throws Exception {
		org.robolectric.shadows.ShadowStatFs.registerStats(App.mDownloadFolder, 100000, 100000, 100000);
		// sftpProfile sets up profile 0; the lines below then rename it and point its path at dir
		// + RUN.
		CloudJobsTest.sftpProfile("sftppass");
		FileTransferActivity.putSharedPreferencesString("profilename0", "nas");
		FileTransferActivity.putSharedPreferencesString("sftppath0", dir + RUN);
		FileTransferActivity.putSharedPreferencesInt("cloudCount", 1);
		FileTransferActivity.putSharedPreferencesInt("privateProfile", 0);
		// The local folder is public/<dir> with b.txt and docs/a.txt, both dated a minute back;
		// folder0 links the profile to it.
		File first = new File(App.getContext().getFilesDir(), "public/" + dir), docs = new File(first, "docs");
		assertTrue(docs.mkdirs());
		FilesJobsTest.file(docs, "a.txt", "alpha " + RUN, System.currentTimeMillis() - 60000);
		FilesJobsTest.file(first, "b.txt", "beta " + RUN, System.currentTimeMillis() - 60000);
		FileTransferActivity.putSharedPreferencesString("folder0", first.getPath());
		CloudFileManagerActivity.mCloudRoot = null;
		CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
		Intent clouds = new Intent(RuntimeEnvironment.getApplication(), CloudFileManagerActivity.class).setData(Uri.parse("0"));
		CloudFileManagerActivity cfm = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup().get();
		waitFor("cloud tree", () -> CloudFileManagerActivity.mCloudRoot != null);
		TransferScreensTest.synced(cfm);
		// The cloud index holds the root entries b.txt and docs before any editing begins.
		assertEquals("[b.txt, docs]", cloudNames().toString());
		return cfm;
	}

	// New folder, rename, cut and paste, each reaching the cloud's index
	@Test
	public void cloudBrowserNewFolderRenameCutPaste() throws Exception {
		CloudFileManagerActivity cfm = syncedBrowser("edit");
		File top = new File(App.getContext().getFilesDir(), "public/edit");
		ListView list = cfm.findViewById(R.id.list);

		// new folder
		cfm.onAddFolder(null);
		// onAddFolder shows a name dialog; answer types "new" and presses OK, which creates
		// public/edit/new.
		answer("new");
		assertTrue(new File(top, "new").isDirectory());
		assertEquals("[b.txt, docs, new]", TransferScreensTest.listed(cfm).toString());

		// rename b.txt to c.txt: renamed in the cloud, then in the folder
		cfm.onItemLongClick(list, null, TransferScreensTest.at(cfm, "b.txt"), 0);
		cfm.onRename(null);
		answer("c.txt");
		idleBrowser(cfm);
		assertEquals("beta " + RUN, new String(Files.readAllBytes(new File(top, "c.txt").toPath()), "UTF-8"));
		assertFalse(new File(top, "b.txt").exists());
		assertEquals("[c.txt, docs]", cloudNames().toString());

		// cut c.txt, open "new", paste: moved there, in the folder and in the cloud
		cfm.onItemLongClick(list, null, TransferScreensTest.at(cfm, "c.txt"), 0);
		cfm.onCut(null);
		// Tapping "new" opens that folder, so the paste moves c.txt into it.
		shadowOf(list).performItemClick(TransferScreensTest.at(cfm, "new"));
		cfm.onPaste(null);
		idleBrowser(cfm);
		assertTrue(new File(top, "new/c.txt").exists());
		assertFalse(new File(top, "c.txt").exists());
		assertEquals("[docs, new]", cloudNames().toString());
		// In the index, c.txt has moved out of the root and now sits under new.
		assertEquals("[c.txt]", cloudNames("new").toString());
	}

	// A file renamed in this session, then deleted, leaves the cloud too
	@Test
	public void renamedThenDeletedLeavesTheCloud() throws Exception {
		CloudFileManagerActivity cfm = syncedBrowser("rendel");
		ListView list = cfm.findViewById(R.id.list);
		cfm.onItemLongClick(list, null, TransferScreensTest.at(cfm, "b.txt"), 0);
		cfm.onRename(null);
		answer("c.txt");
		idleBrowser(cfm);
		cfm.onItemLongClick(list, null, TransferScreensTest.at(cfm, "c.txt"), 0);
		cfm.onDelete(null);
		// The delete asks for confirmation; pressing the positive button starts it.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleBrowser(cfm);
		assertFalse(new File(App.getContext().getFilesDir(), "public/rendel/c.txt").exists());
		// Only docs is left at the root, so the delete removed the renamed entry c.txt from the
		// cloud index and b.txt did not come back.
		assertEquals("[docs]", cloudNames().toString());
		assertEquals("[docs]", TransferScreensTest.listed(cfm).toString());
	}
}
