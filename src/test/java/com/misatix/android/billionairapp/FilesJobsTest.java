package com.misatix.android.billionairapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The file manager (browse, sort, copy/paste, rename, delete, new folder, pick) and the transfer job queue. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

	/**
	 * Writes the text as UTF-8, then sets the modification time, because the date sort orders
	 * entries by that time; for example now - 30000 sorts older than now - 10000.
	 */
	static File file(File dir, String name, String text, long modified) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
		f.setLastModified(modified);
		return f;
	}

	/** the names the list shows, once the background listing has reached the screen and matches */
	static List<String> shown(FileManagerActivity fm, String expected) {
		// Polls for up to 20 seconds because the listing is built off the main thread. Each round
		// idles the main looper so that posted adapter updates reach the ListView.
		long end = System.currentTimeMillis() + 20000;
		List<String> names = new ArrayList<>();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The adapter can still be null before the first listing arrives, and the loop guard
			// then yields "[]".
			ListAdapter a = ((ListView) fm.findViewById(R.id.list)).getAdapter();
			names.clear();
			for (int i = 0; a != null && i < a.getCount(); i++)
				names.add(((File) a.getItem(i)).getName());
			// Compares List.toString output, so the expected value has to be written as "[x, y]"
			// with comma-space separators, and order matters.
			if (names.toString().equals(expected))
				return names;
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// Once the time runs out, this fails with the last names seen, so the message shows the
		// actual order.
		assertEquals(expected, names.toString());
		return names;
	}

	static void longPress(FileManagerActivity fm, int pos) {
		ListView list = fm.findViewById(R.id.list);
		// Calls the activity's long-click handler directly, with a null view and id 0. In these
		// tests this selects the row at pos and enters selection mode.
		fm.onItemLongClick(list, null, pos, 0);
	}

	/** the text field of the dialog on screen, typed into, then OK */
	static void answer(String text) {
		// Uses the most recently shown dialog, so it has to be called right after the action that
		// opened it.
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = find(dlg.getWindow().getDecorView(), EditText.class);
		input.setText(text);
		// Asserts that OK is enabled before clicking it, so an entry the dialog refuses fails here
		// instead of being clicked silently.
		assertTrue(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the OK handler run before the caller reads the list or the disk.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first view of the given type, or null if none is found.
	 * This reaches a dialog's EditText without knowing its id.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void fileManagerBrowseSortCopyRenameDeleteNewFolder() throws Exception {
		// The tree root/sub is made under the download folder; asserting mkdirs requires that sub
		// does not exist yet.
		File root = new File(App.mDownloadFolder, "fm");
		File sub = new File(root, "sub");
		assertTrue(sub.mkdirs());
		long now = System.currentTimeMillis();
		// The times order the entries as a.txt oldest, sub in the middle and b.txt newest.
		file(root, "a.txt", "alpha", now - 30000);
		file(root, "b.txt", "beta", now - 10000);
		sub.setLastModified(now - 20000);

		// ButtonBarFragment's "file manager": the folder to show
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class).putExtra("folder", root.getPath());
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, start).setup().get();
		shown(fm, "[b.txt, sub, a.txt]");   // newest first
		((View) fm.findViewById(R.id.headName).getParent()).performClick();
		// The first click on the name header's parent sorts by name ascending, with the folder
		// placed among the files by name; the second click reverses the order.
		shown(fm, "[a.txt, b.txt, sub]");
		((View) fm.findViewById(R.id.headName).getParent()).performClick();
		shown(fm, "[sub, b.txt, a.txt]");
		// After two switches of the date sort, the order is ascending by date, the reverse of the
		// opening order.
		fm.onSortDate(null);
		fm.onSortDate(null);
		shown(fm, "[a.txt, sub, b.txt]");   // oldest first

		// copy a.txt into sub: select (long press), copy, open sub, paste
		longPress(fm, 0);
		// Row 0 is a.txt in this order. After onCopy, a tap on row 1, which is sub, opens that
		// folder, as the path label confirms.
		fm.onCopy(null);
		shadowOf((ListView) fm.findViewById(R.id.list)).performItemClick(1);
		assertEquals(sub.getPath(), ((TextView) fm.findViewById(R.id.folderpath)).getText().toString());
		shown(fm, "[]");
		// The paste bar stays visible across the folder change while a copied entry is held.
		assertEquals(View.VISIBLE, fm.findViewById(R.id.pasteStuff).getVisibility());
		fm.onPaste(null);
		shown(fm, "[a.txt]");
		assertEquals("alpha", new String(Files.readAllBytes(new File(sub, "a.txt").toPath()), "UTF-8"));
		// The source stays in place, so paste copies and does not move.
		assertTrue(new File(root, "a.txt").exists());

		// rename it, then make a folder (a name with '/' is refused), then delete the renamed file
		longPress(fm, 0);
		fm.onRename(null);
		// Rename works on the selected row 0; the new name comes from the dialog and the contents
		// are kept.
		answer("c.txt");
		shown(fm, "[c.txt]");
		assertEquals("alpha", new String(Files.readAllBytes(new File(sub, "c.txt").toPath()), "UTF-8"));
		fm.onAddFolder(null);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dlg.getWindow().getDecorView(), EditText.class).setText("x/y");
		// A name containing '/' keeps OK disabled, so the folder cannot be created.
		assertFalse(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		answer("newdir");
		assertTrue(new File(sub, "newdir").isDirectory());
		// The date order is still ascending, so newdir, made last, comes after c.txt.
		shown(fm, "[c.txt, newdir]");
		longPress(fm, 0);
		// Delete asks for confirmation first, and its positive button confirms it.
		fm.onDelete(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown(fm, "[newdir]");
		assertFalse(new File(sub, "c.txt").exists());

		// up again, then "home" at the start folder closes the screen and returns to the dashboard
		fm.findViewById(R.id.folderUpButton).performClick();
		// Back in the root folder the order is still oldest first. sub now sorts last because the
		// changes inside it updated its time.
		shown(fm, "[a.txt, b.txt, sub]");   // sub changed last
		fm.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Home at the start folder finishes the screen and starts FunctionChoiceActivity.
		assertTrue(fm.isFinishing());
		assertEquals(FunctionChoiceActivity.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fileManagerPicksFilesForTheTransferScreen() throws Exception {
		File dir = new File(App.mDownloadFolder);
		// The download folder itself is used, so mkdirs is not asserted here: it may already
		// exist.
		dir.mkdirs();
		File one = file(dir, "one.bin", "1", System.currentTimeMillis() - 5000);
		File two = file(dir, "two.bin", "22", System.currentTimeMillis());

		// FileTransferActivity's fallback picker (4565): folder + pickFile
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class)
				.putExtra("folder", App.mDownloadFolder).putExtra("pickFile", true);
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, pick).setup().get();
		shown(fm, "[two.bin, one.bin]");
		// Long-pressing row 0, two.bin, selects it and shows the pickOK button.
		longPress(fm, 0);
		assertEquals(View.VISIBLE, fm.findViewById(R.id.pickOK).getVisibility());
		shadowOf((ListView) fm.findViewById(R.id.list)).performItemClick(1);   // in select mode a tap adds to the selection
		fm.findViewById(R.id.pickOK).performClick();
		assertTrue(fm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		String picked = shadowOf(fm).getResultIntent().getStringExtra("file");
		// The picked paths are joined with ';' in selection order: two.bin first, then one.bin.
		assertEquals(two.getPath() + ";" + one.getPath(), picked);

		// a single tap picks one file at once
		fm = Robolectric.buildActivity(FileManagerActivity.class, pick).setup().get();
		shown(fm, "[two.bin, one.bin]");
		shadowOf((ListView) fm.findViewById(R.id.list)).performItemClick(1);
		assertTrue(fm.isFinishing());
		assertEquals(one.getPath(), shadowOf(fm).getResultIntent().getStringExtra("file"));
	}
	@Test
	public void transferJobIsQueuedSurvivesRestartAndUploads() throws Exception {
		// A per-run suffix from nanoTime keeps the remote folder and the encryption password
		// unique, so files from earlier runs do not count.
		String run = Long.toHexString(System.nanoTime());
		// Profile 0 is filled with the cloud provider value 1, the sftp* keys, a purpose and
		// authDataOK0; cloudProfile 0 then selects this profile.
		FileTransferActivity.putSharedPreferencesInt("cloudProvider0", 1);
		FileTransferActivity.putSharedPreferencesString("profilename0", "nas");
		FileTransferActivity.putSharedPreferencesString("username0", "sftpuser");
		FileTransferActivity.putSharedPreferencesString("password0", "sftppass");
		FileTransferActivity.putSharedPreferencesString("sftphost0", "127.0.0.1");
		FileTransferActivity.putSharedPreferencesInt("sftpport0", 2222);
		FileTransferActivity.putSharedPreferencesString("sftppath0", "jobs" + run);
		FileTransferActivity.putSharedPreferencesString("encpw0", "secret-" + run);
		FileTransferActivity.putSharedPreferencesString("syncPurpose0", "priv");
		FileTransferActivity.putSharedPreferencesInt("authDataOK0", 1);
		FileTransferActivity.putSharedPreferencesInt("cloudProfile", 0);
		File dir = new File(App.mDownloadFolder);
		dir.mkdirs();
		File one = file(dir, "one.txt", "first file " + run, System.currentTimeMillis());
		File two = file(dir, "two.txt", "second, longer file " + run, System.currentTimeMillis());

		// FileManagerActivity.onTransfer hands the selection over as initialPathList
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileTransferActivity.class)
				.putExtra("initialPathList", one.getPath() + ";" + two.getPath());
		FileTransferActivity fta = Robolectric.buildActivity(FileTransferActivity.class, start).setup().get();
		// The upload field shows only the file names, joined with ';' in the order of
		// initialPathList.
		assertEquals("one.txt;two.txt", ((TextView) fta.findViewById(R.id.et_enterUploadfile)).getText().toString());
		fta.onEmail(null);
		((EditText) fta.findViewById(R.id.et_enterSenderName)).setText("Sam Sender");
		((EditText) fta.findViewById(R.id.et_enterSenderEmail)).setText("sam@example.com");
		((EditText) fta.findViewById(R.id.et_enterReceiverName)).setText("Rita Receiver");
		((EditText) fta.findViewById(R.id.et_enterReceiverEmail)).setText("rita@example.com");
		((EditText) fta.findViewById(R.id.et_enterComment)).setText("the files " + run);
		// onStartUpload is given the comment field as its view. It queues one job, which the job
		// pool and the screen's RecyclerView both show.
		fta.onStartUpload(fta.findViewById(R.id.et_enterComment));

		// queued and saved: an app restart (App.onCreate loads the pool) gets the same job back
		assertEquals(1, App.mJobPool.getJobsSize());
		com.misatix.android.billionairapp.job.TransferJob queued = App.mJobPool.getJob(0);
		assertEquals(1, fta.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
		// A new JobPool reads the saved jobs, so these field comparisons check that the stored
		// form round-trips. For example, the sizes are saved as the ';'-joined file lengths in the
		// same order as the names.
		com.misatix.android.billionairapp.job.JobPool restarted = new com.misatix.android.billionairapp.job.JobPool();
		restarted.load();
		assertEquals(1, restarted.getJobsSize());
		com.misatix.android.billionairapp.job.TransferJob loaded = restarted.getJob(0);
		assertEquals(queued.mDownloadIdHash, loaded.mDownloadIdHash);
		assertEquals("one.txt;two.txt", loaded.mNamesToUpload);
		assertEquals(one.length() + ";" + two.length(), loaded.mSizesToUpload);
		assertEquals(queued.mUrisToUpload, loaded.mUrisToUpload);
		assertEquals("rita@example.com", loaded.mReceiverEmail);
		assertEquals(0, loaded.mSelectedProfile);
		assertEquals(queued.mUseMessenger, loaded.mUseMessenger);

		// the upload runs as the job: it ends and leaves the queue
		long end = System.currentTimeMillis() + 60000;
		while (App.mJobPool.getJobsSize() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(0, App.mJobPool.getJobsSize());
		// both files are in the transfer folder of the SFTP cloud (encrypted, under hashed names)
		com.jcraft.jsch.Session ssh = new com.jcraft.jsch.JSch().getSession("sftpuser", "127.0.0.1", 2222);
		ssh.setConfig("StrictHostKeyChecking", "no");
		ssh.setPassword("sftppass");
		ssh.connect(10000);
		try {
			com.jcraft.jsch.ChannelSftp sftp = (com.jcraft.jsch.ChannelSftp) ssh.openChannel("sftp");
			sftp.connect();
			// Counts only non-directory entries in get2Clouds_transfer under the run's folder. The
			// stored names differ from the local ones, so only a lower bound of two is checked.
			long files = sftp.ls("jobs" + run + "/get2Clouds_transfer").stream().filter(e -> !e.getAttrs().isDir()).count();
			assertTrue("files in the cloud: " + files, files >= 2);
		}
		finally {
			// Disconnecting in finally closes the session even when the assertion fails.
			ssh.disconnect();
		}
	}
}
