package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.CloudJobsTest.prefInt;
import static com.misatix.android.billionairapp.CloudJobsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cloud browser's jobs the other cloud tests leave out, and FileTransfer's chunks as a sync stores them. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowserMoreTest {
	static final String RUN = Long.toHexString(System.nanoTime());
	static final String DOCS = "com.example.docs" + RUN;

	/** the system document picker's provider: each document's DISPLAY_NAME is its last path segment's name */
	public static class Docs extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {uri.getLastPathSegment().equals("1") ? "notes.txt" : "../escaped.txt", 5});
			return c;
		}
		@Override public String getType(Uri uri) { return "text/plain"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void clearBrowserState() throws Exception {
		// the browser keeps its search, filter and order in statics (as a process would): a new test starts without them
		XmppPeer.field(CloudFileManagerActivity.class, "mSearchTerm").set(null, "");
		XmppPeer.field(CloudFileManagerActivity.class, "mRecursive").set(null, false);
		XmppPeer.field(CloudFileManagerActivity.class, "mSearchMode").set(null, false);
		XmppPeer.field(CloudFileManagerActivity.class, "mCurrentFolder").set(null, null);
	}

	static List<String> order(CloudFileManagerActivity cfm) {
		ListView list = cfm.findViewById(R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((CFSEntry) list.getAdapter().getItem(i)).name);
		return names;
	}

	static void shows(CloudFileManagerActivity cfm, String expected) {
		waitFor("listed " + expected, () -> TransferScreensTest.listed(cfm).toString().equals(expected));
	}

	/** the info toast (the browser's info control) once the tab's sign-in (on its own thread) has reported the connection */
	static void info(CloudFileManagerActivity cfm, String expected) {
		waitFor("status " + expected, () -> {
			cfm.findViewById(R.id.cloudInfoButton).performClick();
			return expected.equals(ShadowToast.getTextOfLatestToast());
		});
	}

	static void unknownStatus() throws Exception {
		XmppPeer.field(CloudFileManagerActivity.class, "mCloudStatusText").set(null, null);
	}

	static File folder(String name) {
		File f = new File(App.getContext().getFilesDir(), "public/" + name + RUN);
		assertTrue(f.mkdirs());
		return f;
	}

	// The private / corporate tabs, open a file, search, sort, import documents, status
	@Test
	public void tabsOpenSearchSortImportAndStatus() throws Exception {
		long now = System.currentTimeMillis();
		File priv = folder("tabsP"), docs = new File(priv, "docs"), corp = folder("tabsC");
		assertTrue(docs.mkdirs());
		FilesJobsTest.file(priv, "Zeta.txt", "zeta", now - 300000);
		FilesJobsTest.file(priv, "alpha.txt", "alpha " + RUN, now - 100000);
		FilesJobsTest.file(docs, "alpha2.txt", "alpha2", now - 50000);
		docs.setLastModified(now - 200000);
		FilesJobsTest.file(corp, "report.txt", "report", now);
		CloudScreensMoreTest.sftp(0, "priv", "home nas");
		CloudScreensMoreTest.sftp(1, "corp", "office nas");
		FileTransferActivity.putSharedPreferencesString("folder0", priv.getPath());
		FileTransferActivity.putSharedPreferencesString("folder1", corp.getPath());
		FileTransferActivity.putSharedPreferencesInt("cloudCount", 2);
		auth.mCurrentAuthProfile = -2;   // (a new process: no profile signed in, no quota known)
		FileTransfer.mQuotaReceived = false;
		CloudFileManagerActivity.mCloudRoot = null;
		unknownStatus();
		String connected = "\n" + RuntimeEnvironment.getApplication().getString(R.string.connected) + ": SFTP (NAS)\n";

		// the browser as ButtonBarFragment opens it on tab "0": the private profile's tree, newest first
		Intent clouds = new Intent(RuntimeEnvironment.getApplication(), CloudFileManagerActivity.class).setData(Uri.parse("0"));
		CloudFileManagerActivity cfm = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup().get();
		waitFor("private tree", () -> CloudFileManagerActivity.mCloudRoot != null && order(cfm).size() == 3);
		assertEquals("[alpha.txt, docs, Zeta.txt]", order(cfm).toString());
		assertEquals(cfm.getString(R.string.privateCloud), cfm.getTitle().toString());
		assertEquals(View.GONE, cfm.findViewById(R.id.cloud2Button).getVisibility());   // no shared profile
		info(cfm, "home nas <-> " + priv.getPath() + connected);

		// the corporate tab: its own tree; the info shows its pairing and the connection
		CloudFileManagerActivity.mCloudRoot = null;
		unknownStatus();
		cfm.onCloud1(null);
		waitFor("corporate tree", () -> CloudFileManagerActivity.mCloudRoot != null);
		shows(cfm, "[report.txt]");
		assertEquals(cfm.getString(R.string.corporateCloud), cfm.getTitle().toString());
		assertEquals(1, prefInt("defaultCloudIndex"));
		info(cfm, "office nas <-> " + corp.getPath() + connected);

		// back to the private tab
		CloudFileManagerActivity.mCloudRoot = null;
		unknownStatus();
		cfm.onCloud0(null);
		waitFor("private tree", () -> CloudFileManagerActivity.mCloudRoot != null);
		shows(cfm, "[Zeta.txt, alpha.txt, docs]");
		info(cfm, "home nas <-> " + priv.getPath() + connected);

		// sort: by name (capitals first), reversed; by date, newest first, then oldest first
		cfm.onSortName(null);
		assertEquals("[Zeta.txt, alpha.txt, docs]", order(cfm).toString());
		cfm.onSortName(null);
		assertEquals("[docs, alpha.txt, Zeta.txt]", order(cfm).toString());
		cfm.onSortDate(null);
		assertEquals("[alpha.txt, docs, Zeta.txt]", order(cfm).toString());
		cfm.onSortDate(null);
		assertEquals("[Zeta.txt, docs, alpha.txt]", order(cfm).toString());

		// search: folders stay listed; recursive: the matching files of the subfolders instead
		cfm.onSearch(null);
		assertEquals(View.VISIBLE, cfm.findViewById(R.id.searchStuff).getVisibility());
		((EditText) cfm.findViewById(R.id.search)).setText("ALPHA");
		assertEquals("[alpha.txt, docs]", TransferScreensTest.listed(cfm).toString());
		((CheckBox) cfm.findViewById(R.id.recursive)).setChecked(true);
		assertEquals("[alpha.txt, alpha2.txt]", TransferScreensTest.listed(cfm).toString());
		cfm.onCancelSearch(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Zeta.txt, alpha.txt, docs]", TransferScreensTest.listed(cfm).toString());
		assertEquals(View.GONE, cfm.findViewById(R.id.searchStuff).getVisibility());

		// open a file: no viewer app says so; with one, it gets the file through the FileProvider
		ListView list = cfm.findViewById(R.id.list);
		shadowOf(list).performItemClick(TransferScreensTest.at(cfm, "alpha.txt"));
		assertEquals(cfm.getString(R.string.unknownFileType), ShadowToast.getTextOfLatestToast());
		Uri uri = FileProvider.getUriForFile(cfm, "com.misatix.android.billionairapp.fileprovider", new File(priv, "alpha.txt"));
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(cfm.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain"), viewer);
		shadowOf(list).performItemClick(TransferScreensTest.at(cfm, "alpha.txt"));
		Intent view = shadowOf(cfm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("/files/public/tabsP" + RUN + "/alpha.txt", view.getData().getPath());
		assertEquals("text/plain", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = cfm.getContentResolver().openInputStream(view.getData())) {
			assertEquals("alpha " + RUN, new String(in.readAllBytes(), "UTF-8"));
		}

		// import into docs: the picker's two documents; the one whose name leads out of the folder is skipped
		shadowOf(list).performItemClick(TransferScreensTest.at(cfm, "docs"));
		cfm.onImport(null);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(cfm).getNextStartedActivityForResult();
		assertEquals(4562, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		Intent open = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Robolectric.setupContentProvider(Docs.class, DOCS);
		Uri one = Uri.parse("content://" + DOCS + "/1"), two = Uri.parse("content://" + DOCS + "/2");
		shadowOf(cfm.getContentResolver()).registerInputStreamSupplier(one, () -> new ByteArrayInputStream(("imported " + RUN).getBytes()));
		shadowOf(cfm.getContentResolver()).registerInputStreamSupplier(two, () -> new ByteArrayInputStream("out".getBytes()));
		ClipData picked = ClipData.newRawUri("docs", one);
		picked.addItem(new ClipData.Item(two));
		Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		result.setClipData(picked);
		shadowOf(cfm).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertEquals("imported " + RUN, new String(Files.readAllBytes(new File(docs, "notes.txt").toPath()), "UTF-8"));
		assertFalse(new File(priv, "escaped.txt").exists());
		assertEquals("[alpha2.txt, notes.txt]", TransferScreensTest.listed(cfm).toString());
		assertEquals(CFSEntry.State.NeedsUpload, ((CFSEntry) list.getAdapter().getItem(TransferScreensTest.at(cfm, "notes.txt"))).state);
	}

	/** the message box a sync worker opens (ToastActivity), shown as the system would */
	static Intent box(String type) {
		Intent[] got = new Intent[1];
		waitFor(type, () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (type.equals(i.getStringExtra("MSG_TYPE")))
					got[0] = i;
			return got[0] != null && ToastActivity.mMessageBoxIsOpen;
		});
		Robolectric.buildActivity(ToastActivity.class, got[0]).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	static void choose(int item) {
		AlertDialog d = ToastActivity.mMsgBoxAlert;
		if (item >= 0)
			shadowOf(d).clickOnItem(item);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** a new process on this device: the cloud as yet unknown, the folder and the cache as given */
	static CloudFileManagerActivity device(File folder, byte[] cache) {
		FileTransferActivity.putSharedPreferencesString("folder0", folder.getPath());
		if (cache == null)
			FileTransferActivity.removeSharedPreferences("cdent0");
		else
			FileTransferActivity.putSharedPreferences("cdent0", cache);
		CloudFileManagerActivity.mCloudRoot = null;
		CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
		Intent clouds = new Intent(RuntimeEnvironment.getApplication(), CloudFileManagerActivity.class).setData(Uri.parse("0"));
		CloudFileManagerActivity cfm = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup().get();
		waitFor("cloud tree", () -> CloudFileManagerActivity.mCloudRoot != null);
		shadowOf(Looper.getMainLooper()).idle();
		return cfm;
	}

	// Sync with a file changed on both sides: the overall and the per-file choice ("keep both"),
	// and the write lock another device holds (ignored), released at the end
	@Test
	public void syncConflictKeepsBothAndIgnoresAForeignLock() throws Exception {
		long now = System.currentTimeMillis();
		CloudScreensMoreTest.syncedBrowser("conf");   // b.txt, docs/a.txt synced into the cloud
		File top = new File(App.getContext().getFilesDir(), "public/conf");
		byte[] cache = FileTransferActivity.getSharedPreferences("cdent0");

		// a second device gets them, changes b.txt and syncs it up
		File other = folder("confB");
		CloudFileManagerActivity b = device(other, null);
		TransferScreensTest.synced(b);
		assertEquals("beta " + CloudScreensMoreTest.RUN, text(new File(other, "b.txt")));
		FilesJobsTest.file(other, "b.txt", "cloud edit " + RUN, now - 30000);
		TransferScreensTest.synced(b);

		// a third device takes the write lock and keeps it
		TransferToContactTest.device("5ec0d0de71ce0003", false);
		assertTrue(CloudFS.GetGlobalLock(0, false));
		TransferToContactTest.device(TransferToContactTest.DEVICE, false);

		// the first device changed b.txt too: its sync asks what to do
		FilesJobsTest.file(top, "b.txt", "local edit " + RUN, now - 10000);
		CloudFileManagerActivity a = device(top, cache);
		a.onSync(null);
		String overall = box("KEEPCHOICEMSGBOX").getStringExtra("MSG");
		assertEquals(a.getString(R.string.conflictsOverall) + ";" + a.getString(R.string.conflictKeepLatest) + ";"
				+ a.getString(R.string.conflictKeepBoth) + ";" + a.getString(R.string.conflictAskEach), overall);
		choose(2);   // ask for each file
		String[] each = box("KEEPCHOICEMSGBOX").getStringExtra("MSG").split(";");
		assertEquals(a.getString(R.string.conflictModified).replace("%@", "b.txt"), each[0]);
		assertTrue(each[1], each[1].startsWith(a.getString(R.string.cloud) + ": "));
		assertTrue(each[2], each[2].startsWith(a.getString(R.string.local) + ": "));
		assertEquals(a.getString(R.string.conflictKeepBoth) + ";" + a.getString(R.string.conflictSkip), each[3] + ";" + each[4]);
		choose(2);   // keep both

		// the uploads wait for the lock: the user ignores it
		assertTrue(box("PLEASEWAITMSGBOX").getStringExtra("MSG").endsWith(a.getString(R.string.ignoreWriteLock)));
		choose(-1);
		waitFor("sync", () -> !App.mSyncIsRunning);
		shadowOf(Looper.getMainLooper()).idle();

		// the cloud's version under the name, the local one beside it, both in the cloud; the lock is released by this device
		assertEquals("cloud edit " + RUN, text(new File(top, "b.txt")));
		assertEquals("local edit " + RUN, text(new File(top, "b_1.txt")));
		assertEquals("[b.txt, b_1.txt, docs]", CloudScreensMoreTest.cloudNames().toString());
		assertTrue(TransferToContactTest.lockFile(), TransferToContactTest.lockFile().startsWith("<fip>" + TransferToContactTest.DEVICE + "</fip><cll>0</cll>"));
		shows(a, "[b.txt, b_1.txt, docs]");
	}

	// Rule: FileTransfer stores a synced file larger than one chunk (2 MiB) as encrypted chunks; another device gets it back whole
	@Test
	public void bigFileIsStoredInEncryptedChunksAndSyncedBackWhole() throws Exception {
		CloudFileManagerActivity cfm = CloudScreensMoreTest.syncedBrowser("chunk");
		File top = new File(App.getContext().getFilesDir(), "public/chunk");
		byte[] data = new byte[TransferScreensTest.MB2 + 5000];
		new Random(11).nextBytes(data);
		Files.write(new File(top, "big.bin").toPath(), data);
		TransferScreensTest.synced(cfm);
		assertEquals("[b.txt, big.bin, docs]", CloudScreensMoreTest.cloudNames().toString());

		// in the SFTP folder: the object under the path's hash and its second chunk, neither holding the plain bytes
		String object = CloudFS.GetFilenameHash("/big.bin", true).substring(1);
		com.jcraft.jsch.Session ssh = new com.jcraft.jsch.JSch().getSession("sftpuser", "127.0.0.1", 2222);
		ssh.setConfig("StrictHostKeyChecking", "no");
		ssh.setPassword("sftppass");
		ssh.connect(10000);
		byte[][] chunks = new byte[2][];
		try {
			com.jcraft.jsch.ChannelSftp sftp = (com.jcraft.jsch.ChannelSftp) ssh.openChannel("sftp");
			sftp.connect();
			String dir = "chunk" + CloudScreensMoreTest.RUN + "/get2Clouds_files/";   // the sync's folder in the profile's path
			for (int i = 0; i < 2; i++)
				try (java.io.InputStream in = sftp.get(dir + object + (i > 0 ? "_" + i : ""))) {
					chunks[i] = in.readAllBytes();
				}
		}
		finally {
			ssh.disconnect();
		}
		assertTrue(chunks[0].length > TransferScreensTest.MB2 / 2 && chunks[1].length > 0);
		assertTrue(chunks[0].length + chunks[1].length > data.length);   // lengths, salt, tags: nothing left out
		for (byte[] c : chunks)
			for (int at = 0; at + 64 <= c.length; at++)
				assertFalse(Arrays.equals(c, at, at + 64, data, 0, 64) || Arrays.equals(c, at, at + 64, data, data.length - 64, data.length));

		// another device syncs it back, byte for byte
		File other = folder("chunkB");
		CloudFileManagerActivity b = device(other, null);
		TransferScreensTest.synced(b);
		assertArrayEquals(data, Files.readAllBytes(new File(other, "big.bin").toPath()));
	}

	// Rule: a file added in an already synced folder is uploaded; the cloud's index still holds the whole tree
	@Test
	public void uploadInSubfolderKeepsTheWholeCloudIndex() throws Exception {
		CloudFileManagerActivity cfm = CloudScreensMoreTest.syncedBrowser("subidx");
		File docs = new File(App.getContext().getFilesDir(), "public/subidx/docs");
		FilesJobsTest.file(docs, "c.txt", "gamma " + RUN, System.currentTimeMillis() - 30000);
		TransferScreensTest.synced(cfm);
		assertEquals("[b.txt, docs]", CloudScreensMoreTest.cloudNames().toString());
		assertEquals("[a.txt, c.txt]", CloudScreensMoreTest.cloudNames("docs").toString());
	}
}
