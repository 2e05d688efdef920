package com.misatix.android.billionairapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misatix.android.billionairapp.job.TransferJob;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The transfer job list, the two-bar progress screen and the cloud browser. */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {
	static final String RUN = Long.toHexString(System.nanoTime());
	static final int MB2 = 0x200000;   // FileTransfer's chunk size

	/** a file the upload reads through the content resolver; reads stop at `hold` bytes until opened */
	static final class Gate extends InputStream {
		final CountDownLatch open = new CountDownLatch(1);
		final byte[] data;
		final int hold;
		int pos;
		Gate(byte[] data, int hold) { this.data = data; this.hold = hold; }
		@Override public int read() { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff; }
		@Override public int read(byte[] b, int off, int len) {
			if (pos >= data.length)
				return -1;
			if (pos >= hold)
				try { open.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { return -1; }
			int n = Math.min(len, (pos < hold ? hold : data.length) - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	final List<Gate> gates = new ArrayList<>();

	@After
	public void openGates() {
		for (Gate g : gates)
			g.open.countDown();
	}

	/** a big file of random bytes whose upload holds after two chunks (one sent, one read) */
	File gatedFile(String name) throws Exception {
		byte[] data = new byte[3 * MB2 + 1000];
		new Random(7).nextBytes(data);
		File f = new File(App.mDownloadFolder, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		Gate g = new Gate(data, 2 * MB2);
		gates.add(g);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(f), () -> g);
		return f;
	}

	static File small(String name) throws Exception {
		return FilesJobsTest.file(new File(App.mDownloadFolder), name, "text of " + name + RUN, System.currentTimeMillis());
	}

	/** the SFTP profile as the transfer target (set up and signed in as CloudJobsTest does) */
	static void sftpTransferTarget(String dir) {
		CloudJobsTest.sftpProfile("sftppass");
		FileTransferActivity.putSharedPreferencesString("profilename0", "nas");
		FileTransferActivity.putSharedPreferencesString("sftppath0", dir);
		FileTransferActivity.putSharedPreferencesInt("authDataOK0", 1);
		FileTransferActivity.putSharedPreferencesInt("cloudProfile", 0);
		FileTransferActivity.putSharedPreferencesInt("cloudCount", 1);
	}

	/** FileManagerActivity.onTransfer opens the transfer screen with the files; sent by e-mail */
	static ActivityController<FileTransferActivity> send(File... files) {
		StringBuilder paths = new StringBuilder();
		for (File f : files)
			paths.append(paths.length() > 0 ? ";" : "").append(f.getPath());
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileTransferActivity.class).putExtra("initialPathList", paths.toString());
		ActivityController<FileTransferActivity> c = Robolectric.buildActivity(FileTransferActivity.class, start).setup();
		FileTransferActivity fta = c.get();
		fta.onEmail(null);
		((EditText) fta.findViewById(R.id.et_enterSenderName)).setText("Sam Sender");
		((EditText) fta.findViewById(R.id.et_enterSenderEmail)).setText("sam@example.com");
		((EditText) fta.findViewById(R.id.et_enterReceiverName)).setText("Rita Receiver");
		((EditText) fta.findViewById(R.id.et_enterReceiverEmail)).setText("rita@example.com");
		((EditText) fta.findViewById(R.id.et_enterComment)).setText("files " + RUN);
		fta.onStartUpload(fta.findViewById(R.id.et_enterComment));
		return c;
	}

	static RecyclerView jobList(FileTransferActivity fta) {
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView rv = fta.findViewById(R.id.recyclerView);
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		return rv;
	}

	static View row(RecyclerView rv, int pos) {
		return rv.findViewHolderForAdapterPosition(pos).itemView;
	}

	static List<String> rows(FileTransferActivity fta) {
		RecyclerView rv = jobList(fta);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
			names.add(((TextView) row(rv, i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	/** the swiped row's DELETE button (SwipeController.onRightClicked) */
	static void swipeDelete(FileTransferActivity fta, int pos) {
		RecyclerView rv = jobList(fta);
		fta.new SwipeController((FileTransferActivity.JobAdapter) rv.getAdapter()).onRightClicked(pos);
	}

	static boolean idleTransfers() {
		return App.mRunningTransfers == 0 && !App.mFileTransferIsRunning;
	}

	/** waits for the transfer threads to change the job pool, without drawing the list meanwhile (the pool
	 * is changed off the main thread, so a layout pass at that moment would see it change under it) */
	static void settle(String what, java.util.function.BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a network that is down; counts down once the app has asked for it */
	static final class Offline extends NetworkInfo {
		final CountDownLatch asked = new CountDownLatch(1);
		Offline() { super(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)); }
		@Override public boolean isConnected() { asked.countDown(); return false; }
	}

	@Test
	public void jobListShowsProgressAndDeleteStartCancelTakeTheTappedJob() throws Exception {
		sftpTransferTarget("list" + RUN);
		File big = gatedFile("a" + RUN + ".bin");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();

		// offline: the first job cannot start and stays in the list, the others queue behind it
		Offline offline = new Offline();
		shadowOf(cm).setActiveNetworkInfo(offline);
		send(big).pause().stop().destroy();   // sent, then back to the file manager
		assertTrue(offline.asked.await(20, TimeUnit.SECONDS));
		send(small("b" + RUN + ".txt")).pause().stop().destroy();
		FileTransferActivity fta = send(small("c" + RUN + ".txt")).get();
		TransferJob a = App.mJobPool.getJob(0);
		assertEquals("[" + big.getName() + ", b" + RUN + ".txt, c" + RUN + ".txt]", rows(fta).toString());
		assertEquals(View.GONE, row(jobList(fta), 0).findViewById(R.id.progress).getVisibility());

		// DELETE on a waiting job removes it
		swipeDelete(fta, 2);
		assertEquals("[" + big.getName() + ", b" + RUN + ".txt]", rows(fta).toString());
		assertEquals(2, new com.misatix.android.billionairapp.job.JobPool() {{ load(); }}.getJobsSize());

		// online again, tap the second row: that job is sent and leaves the list; the first stays
		shadowOf(cm).setActiveNetworkInfo(online);
		row(jobList(fta), 1).performClick();
		settle("second job sent", () -> App.mJobPool.getJobsSize() < 2 && idleTransfers());
		assertSame(a, App.mJobPool.getJob(0));
		assertEquals("[" + big.getName() + "]", rows(fta).toString());

		// tap the first: it runs (held after its first chunk), its row shows the progress
		row(jobList(fta), 0).performClick();
		CloudJobsTest.waitFor("progress", () -> a.mProgress > 0);
		CloudJobsTest.waitFor("progress shown", () -> row(jobList(fta), 0).findViewById(R.id.progress).getVisibility() == View.VISIBLE);
		ProgressBar pb = row(jobList(fta), 0).findViewById(R.id.progress);
		assertEquals(big.length(), pb.getMax());
		assertTrue(pb.getProgress() > 0 && pb.getProgress() < pb.getMax());
		assertTrue(((TextView) row(jobList(fta), 0).findViewById(R.id.size)).getText().toString().contains(" / "));

		// DELETE on the running job cancels the transfer; the job leaves the list
		swipeDelete(fta, 0);
		assertTrue(ProgressActivity.mProgressCanceled);
		gates.get(0).open.countDown();
		settle("cancelled", () -> App.mJobPool.getJobsSize() == 0 && idleTransfers());
		assertEquals(0, rows(fta).size());
		assertEquals(0, new com.misatix.android.billionairapp.job.JobPool() {{ load(); }}.getJobsSize());
	}

	static List<ProgressBar> bars(View v, List<ProgressBar> into) {
		if (v instanceof ProgressBar)
			into.add((ProgressBar) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				bars(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void progressScreenShowsBothBarsPausesAndCancels() throws Exception {
		sftpTransferTarget("prog" + RUN);
		File big = gatedFile("p" + RUN + ".bin");
		File second = small("q" + RUN + ".txt");
		send(big, second);
		TransferJob job = App.mJobPool.getJob(0);

		// FileTransfer opens ProgressActivity (new task) whenever none is shown; each is run as the system would
		ActivityController<ProgressActivity>[] shown = new ActivityController[1];
		List<ProgressBar> two = new ArrayList<>();
		CloudJobsTest.waitFor("two bars", () -> {
			if (shown[0] != null && shown[0].get().isFinishing()) {
				shown[0].pause().stop().destroy();
				shown[0] = null;
			}
			for (Intent i; shown[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && ProgressActivity.class.getName().equals(i.getComponent().getClassName()))
					shown[0] = Robolectric.buildActivity(ProgressActivity.class, i).setup();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
			two.clear();
			if (shown[0] == null || dlg == null || !dlg.isShowing() || bars(dlg.getWindow().getDecorView(), two).size() != 2)
				return false;
			return two.get(1).getVisibility() == View.VISIBLE && two.get(0).getProgress() > 0 && two.get(1).getProgress() > 0;
		});
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// the current file (first bar) and all files (second bar)
		assertFalse(two.get(0).isIndeterminate());
		assertEquals(big.length(), two.get(0).getMax());
		assertEquals(big.length() + second.length(), two.get(1).getMax());
		assertTrue(two.get(0).getProgress() < two.get(0).getMax());
		assertTrue(shows(dlg.getWindow().getDecorView(), "(1/2): \"" + big.getName() + "\""));
		Button pause = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(ctx.getString(R.string.pause), pause.getText().toString());

		// pause: the transfer stops at its next step, the button offers resume
		pause.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ProgressActivity.mProgressPaused);
		gates.get(0).open.countDown();
		CloudJobsTest.waitFor("paused", () -> dlg.isShowing() && ctx.getString(R.string.resume).equals(dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString()));
		long held = job.mProgress;
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(held, job.mProgress);
		assertEquals(1, App.mRunningTransfers);

		// cancel: the screen closes, the transfer ends and the job leaves the queue
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ProgressActivity.mProgressCanceled);
		assertTrue(shown[0].get().isFinishing());
		shown[0].pause().stop().destroy();
		CloudJobsTest.waitFor("cancelled", () -> App.mJobPool.getJobsSize() == 0 && idleTransfers());
		assertTrue(job.mProgress < job.mProgressMax);
	}

	static List<String> listed(CloudFileManagerActivity cfm) {
		ListView list = cfm.findViewById(R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((CFSEntry) list.getAdapter().getItem(i)).name);
		java.util.Collections.sort(names);
		return names;
	}

	static int at(CloudFileManagerActivity cfm, String name) {
		ListView list = cfm.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CFSEntry) list.getAdapter().getItem(i)).name.equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	static void synced(CloudFileManagerActivity cfm) {
		cfm.onSync(null);
		assertTrue(App.mSyncIsRunning);
		CloudJobsTest.waitFor("sync", () -> !App.mSyncIsRunning);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cloudBrowserListsOpensDeletesAndDownloads() throws Exception {
		ShadowStatFs.registerStats(App.mDownloadFolder, 100000, 100000, 100000);   // a device with free space
		CloudJobsTest.sftpProfile("sftppass");
		FileTransferActivity.putSharedPreferencesString("profilename0", "nas");
		FileTransferActivity.putSharedPreferencesString("sftppath0", "cfm" + RUN);
		FileTransferActivity.putSharedPreferencesInt("cloudCount", 1);
		FileTransferActivity.putSharedPreferencesInt("privateProfile", 0);
		File first = new File(App.getContext().getFilesDir(), "public/first"), docs = new File(first, "docs");
		assertTrue(docs.mkdirs());
		FilesJobsTest.file(docs, "a.txt", "alpha " + RUN, System.currentTimeMillis() - 60000);
		FilesJobsTest.file(first, "b.txt", "beta " + RUN, System.currentTimeMillis() - 60000);
		FileTransferActivity.putSharedPreferencesString("folder0", first.getPath());

		// a device syncs its folder into the cloud (ButtonBarFragment opens the browser on tab "0")
		Intent clouds = new Intent(RuntimeEnvironment.getApplication(), CloudFileManagerActivity.class).setData(Uri.parse("0"));
		ActivityController<CloudFileManagerActivity> c = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup();
		CloudJobsTest.waitFor("cloud tree", () -> CloudFileManagerActivity.mCloudRoot != null);
		assertEquals("[b.txt, docs]", listed(c.get()).toString());
		synced(c.get());
		c.pause().stop().destroy();

		// another device with an empty folder: its sync brings the cloud's entries, which the browser lists
		File second = new File(App.getContext().getFilesDir(), "public/second");
		assertTrue(second.mkdirs());
		FileTransferActivity.putSharedPreferencesString("folder0", second.getPath());
		FileTransferActivity.removeSharedPreferences("cdent0");
		CloudFileManagerActivity.mCloudRoot = null;   // (a new process: nothing known of the cloud)
		CloudFS.mTimestampCloudDirsWrittenToCloud = 0;
		CloudFileManagerActivity cfm = Robolectric.buildActivity(CloudFileManagerActivity.class, clouds).setup().get();
		CloudJobsTest.waitFor("cloud tree", () -> CloudFileManagerActivity.mCloudRoot != null);
		assertEquals("[]", listed(cfm).toString());
		synced(cfm);
		CloudJobsTest.waitFor("cloud entries listed", () -> listed(cfm).toString().equals("[b.txt, docs]"));
		assertEquals("beta " + RUN, new String(Files.readAllBytes(new File(second, "b.txt").toPath()), "UTF-8"));
		assertEquals("alpha " + RUN, new String(Files.readAllBytes(new File(second, "docs/a.txt").toPath()), "UTF-8"));
		ListView list = cfm.findViewById(R.id.list);
		assertEquals(CFSEntry.State.Uptodate, ((CFSEntry) list.getAdapter().getItem(at(cfm, "b.txt"))).state);

		// tap the folder: its entries; back: the top again
		shadowOf(list).performItemClick(at(cfm, "docs"));
		assertEquals("[a.txt]", listed(cfm).toString());
		cfm.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("[b.txt, docs]", listed(cfm).toString());

		// long-press b.txt, delete, confirm: gone from the list, the folder and the cloud
		cfm.onItemLongClick(list, null, at(cfm, "b.txt"), 0);
		cfm.onDelete(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CloudJobsTest.waitFor("deleted", () -> listed(cfm).toString().equals("[docs]") && cfm.findViewById(R.id.syncButton).isEnabled());
		assertFalse(new File(second, "b.txt").exists());
		CFSEntry cloud = CloudFS.GetCloudDirs(0, "/", false, 0);
		assertEquals("[docs]", new java.util.TreeSet<>(cloud.children.keySet()).toString());
		assertEquals("[a.txt]", new java.util.TreeSet<>(cloud.children.get("docs").children.keySet()).toString());
	}

	// a messenger contact picked without a phone number: the form is complete, the upload is not refused
	@Test
	public void messengerContactWithoutNumberIsEnough() throws Exception {
		new File(App.mDownloadFolder).mkdirs();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileTransferActivity.class).putExtra("initialPathList", small("memo.txt").getPath());
		FileTransferActivity fta = Robolectric.buildActivity(FileTransferActivity.class, start).setup().get();
		fta.onMessenger(null);
		((EditText) fta.findViewById(R.id.et_enterReceiver)).setText("Bob");
		((EditText) fta.findViewById(R.id.et_enterComment)).setText("memo " + RUN);
		assertTrue(fta.checkRequiredData(true));
	}
}
