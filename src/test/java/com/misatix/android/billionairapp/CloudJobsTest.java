/*
 * Tests cloud profile setup, sign-in through the auth class, and the write, read, rename and
 * delete calls of FileTransfer against local SFTP, Nextcloud and Dropbox endpoints. Profiles are
 * either written straight into preferences under keys ending in the profile index, or added
 * through CloudPickerActivity and CloudSettingsActivity. Sign-in runs off the main thread, so
 * waitFor polls a condition while idling the main looper; CloudBrowserMoreTest reuses waitFor and
 * prefInt. Failure cases check that the status out-parameter gets 401 and App.mFiletransferErrCode
 * becomes 2.
 */
package com.misatix.android.billionairapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud profiles, sign-in (auth) and the FileTransfer calls CloudFS makes, against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	/**
	 * Suffixed to file names, server paths and the encryption password, so names from one run stay
	 * apart from those earlier runs left on the same servers.
	 */
	static final String RUN = Long.toHexString(System.nanoTime());

	/**
	 * Checks the condition first, so a condition already true returns without idling; otherwise it
	 * idles, sleeps 50 ms and retries, failing after about 20 seconds (roughly 400 polls).
	 */
	static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			// Idling before each recheck lets callbacks that background sign-in or sync threads
			// posted to the main looper run and change what the condition sees.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/**
	 * Both read the preference store through FileTransferActivity's static helpers.
	 */
	static String pref(String key) { return FileTransferActivity.getSharedPreferencesString(key); }
	static int prefInt(String key) { return FileTransferActivity.getSharedPreferencesInt(key); }

	/**
	 * Every key ends in idx, so profile 0 gets "username0", "sftphost0" and so on; all profiles
	 * share the per-run encryption password and the "priv" purpose.
	 */
	static void profile(int idx, int provider, String user, String pw, String host) {
		FileTransferActivity.putSharedPreferencesInt("cloudProvider" + idx, provider);
		FileTransferActivity.putSharedPreferencesString("username" + idx, user);
		FileTransferActivity.putSharedPreferencesString("password" + idx, pw);
		FileTransferActivity.putSharedPreferencesString("sftphost" + idx, host);
		FileTransferActivity.putSharedPreferencesString("encpw" + idx, "secret-" + RUN);
		FileTransferActivity.putSharedPreferencesString("syncPurpose" + idx, "priv");
	}

	/**
	 * Provider 1 with port 2222 and a per-run remote path, as profile 0.
	 */
	static void sftpProfile(String pw) {
		profile(0, 1, "sftpuser", pw, "127.0.0.1");
		FileTransferActivity.putSharedPreferencesInt("sftpport0", 2222);
		FileTransferActivity.putSharedPreferencesString("sftppath0", "clouds" + RUN);
	}

	/** write, read back byte for byte, rename, read under the new name, delete: the calls CloudFS makes. */
	static void roundTrip(int idx) {
		// Seeded by idx, so the same profile always gets the same 70000 bytes.
		byte[] data = new byte[70000];
		new Random(idx).nextBytes(data);
		String name = "rt" + RUN + idx, renamed = name + "x";
		int[] st = new int[1];
		// A result above 0 means success; st receives the transfer's status code, which the error
		// tests read as 401.
		assertTrue(new FileTransfer(idx).WriteFileToCloud(name, data, st) > 0);
		assertEquals(0, App.mFiletransferErrCode);
		assertArrayEquals(data, new FileTransfer(idx).ReadFileFromCloud(name, st));
		assertTrue(new FileTransfer(idx).RenameFileInCloud(name, renamed, st));
		// Null under the old name shows the rename moved the object instead of copying it.
		assertNull(new FileTransfer(idx).ReadFileFromCloud(name, st));
		assertArrayEquals(data, new FileTransfer(idx).ReadFileFromCloud(renamed, st));
		assertTrue(new FileTransfer(idx).DeleteFileFromCloud(renamed, st));
		assertNull(new FileTransfer(idx).ReadFileFromCloud(renamed, st));
	}

	/** CloudPickerActivity: tap the "add <provider>" row; returns the settings screen it opens. */
	static CloudSettingsActivity addCloud(int provider) {
		// A bucket ID for profile -1 marks the built-in storage as configured before the picker
		// opens.
		FileTransferActivity.putSharedPreferencesString("bucketID-1", "b" + RUN);   // built-in storage already set up
		CloudPickerActivity picker = Robolectric.buildActivity(CloudPickerActivity.class).setup().get();
		// Picker rows from 7 on map to CloudTypeChoices in order: if provider were
		// CloudTypeChoices[2], the loop ends at row 9.
		int row = 7;
		while (FileTransferActivity.CloudTypeChoices[row - 7] != provider)
			row++;
		ListView list = picker.findViewById(R.id.list);
		shadowOf(list).performItemClick(row);
		// Tapping a row stores the provider in profile 0 and starts the settings screen, which is
		// then built from that intent.
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(CloudSettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("selectedProfile", -1));
		assertEquals(provider, prefInt("cloudProvider0"));
		assertEquals(0, prefInt("cloudProfile"));   // first cloud: the transfer target
		return Robolectric.buildActivity(CloudSettingsActivity.class, next).setup().get();
	}

	static void type(CloudSettingsActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void sftpProfileSetUpAndSignIn() {
		CloudSettingsActivity settings = addCloud(1);
		type(settings, R.id.username, "sftpuser");
		type(settings, R.id.password, "wrongpass");
		type(settings, R.id.sftphost, "127.0.0.1");
		type(settings, R.id.sftpport, "2222");
		type(settings, R.id.encpw, "secret-" + RUN);
		// The first attempt uses the wrong password; sign-in finishes on its own thread, so the
		// test waits for the profile to read -2 again.
		settings.onOK(null, true);
		// wrong password: refused, the profile stays signed out
		waitFor("refused sign-in", () -> auth.mCurrentAuthProfile == -2);
		assertEquals(0, prefInt("authDataOK0"));
		// The "_v" keys stay empty after a refused sign-in and hold the credentials after an
		// accepted one.
		assertEquals("", pref("username_v0"));

		type(settings, R.id.password, "sftppass");
		settings.onDone(null);
		assertTrue(settings.isFinishing());
		waitFor("sign-in", () -> prefInt("authDataOK0") == 1);
		assertEquals("sftppass", pref("password_v0"));
		// The path field was left empty, and the saved profile reads "./".
		assertEquals("./", pref("sftppath0"));
		assertEquals(2222, prefInt("sftpport0"));
		assertEquals(0, prefInt("cloudProfile"));
	}

	/** the Nextcloud account as the settings screen adds it */
	static CloudSettingsActivity nextcloud(String pw) {
		// Provider 10 is the Nextcloud account at the host the local Nextcloud endpoint answers
		// for.
		CloudSettingsActivity settings = addCloud(10);
		type(settings, R.id.username, "ncuser");
		type(settings, R.id.password, pw);
		type(settings, R.id.sftphost, "nextcloud.example");
		type(settings, R.id.encpw, "secret-" + RUN);
		settings.onDone(null);
		assertTrue(settings.isFinishing());
		return settings;
	}

	// The Nextcloud account added from the settings signs in
	@Test
	public void nextcloudAccountSignsIn() {
		nextcloud("ncpass");
		waitFor("sign-in", () -> prefInt("authDataOK0") == 1);
		assertEquals("ncpass", pref("password_v0"));
	}

	// A refused sign-in says so
	@Test
	public void refusedSignInSaysSo() {
		CloudSettingsActivity settings = nextcloud("wrongpass");
		waitFor("refused sign-in", () -> auth.mCurrentAuthProfile == -2);
		assertEquals(0, prefInt("authDataOK0"));
		// The refusal is shown through ToastActivity with the authorizationFailed text as its
		// message.
		assertEquals(settings.getString(R.string.authorizationFailed), SettingsSupport.started(ToastActivity.class).getStringExtra("MSG"));
	}

	@Test
	public void sftpRoundTrip() {
		sftpProfile("sftppass");
		roundTrip(0);
	}

	@Test
	public void nextcloudRoundTrip() {
		profile(0, 10, "ncuser", "ncpass", "nextcloud.example");
		roundTrip(0);
	}

	@Test
	public void wrongPasswordTakesErrorPath() {
		int[] st = new int[1];
		sftpProfile("wrongpass");
		// StartAuth returns false for the refused SFTP password and leaves authDataOK0 at 0.
		assertFalse(auth.StartAuth(0, false, true, false));
		assertEquals(0, prefInt("authDataOK0"));
		assertEquals(0, new FileTransfer(0).WriteFileToCloud("wp" + RUN, new byte[] {1, 2, 3}, st));
		assertEquals(401, st[0]);
		assertEquals(2, App.mFiletransferErrCode);

		profile(0, 10, "ncuser", "wrongpass", "nextcloud.example");
		// Set to -1 first, so the 0 read afterwards shows this StartAuth wrote it rather than the
		// SFTP attempt above.
		FileTransferActivity.putSharedPreferencesInt("authDataOK0", -1);
		assertFalse(auth.StartAuth(0, false, true, false));
		assertEquals(0, prefInt("authDataOK0"));
		assertNull(new FileTransfer(0).ReadFileFromCloud("wp" + RUN, st));
		assertEquals(401, st[0]);
		assertEquals(2, App.mFiletransferErrCode);
	}

	/** Dropbox: sign-in through the browser (the stand-in's authorize page redirects to auth's loopback socket). */
	@Test
	public void dropboxSignInRoundTripAndExpiredToken() throws Exception {
		CloudSettingsActivity settings = addCloud(6);
		// onCreate started the sign-in: the browser is asked to open Dropbox's authorize page
		Intent[] browser = new Intent[1];
		// Drains every started activity, keeping the last ACTION_VIEW intent, since other
		// activities may be started first.
		waitFor("browser intent", () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (Intent.ACTION_VIEW.equals(i.getAction()))
					browser[0] = i;
			return browser[0] != null;
		});
		String authorize = browser[0].getDataString();
		assertTrue(authorize, authorize.startsWith("https://www.dropbox.com/oauth2/authorize?"));
		HttpURLConnection c = (HttpURLConnection) new URL(authorize).openConnection();
		// Redirects are not followed, so the 302 and its Location header pointing at the loopback
		// address can be checked.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String back = c.getHeaderField("Location");
		assertTrue(back, back.startsWith("http://127.0.0.1:"));
		// Opening the loopback URL hands the authorization code to auth, which then stores the
		// tokens in the background.
		HttpURLConnection r = (HttpURLConnection) new URL(back).openConnection();
		assertEquals(200, r.getResponseCode());
		try (InputStream in = r.getInputStream()) { in.readAllBytes(); }
		waitFor("tokens", () -> prefInt("authDataOK0") == 1);
		assertTrue(pref("accessToken0").startsWith("at.dropbox."));
		assertFalse(pref("refreshToken0").isEmpty());
		type(settings, R.id.encpw, "secret-" + RUN);
		settings.finish();
		roundTrip(0);

		// an access token the server no longer takes (expired): 401, refreshed with the refresh token, retried
		byte[] data = {7, 8, 9};
		int[] st = new int[1];
		// An access token the server no longer accepts forces the 401, refresh and retry path on
		// the next write.
		FileTransferActivity.putSharedPreferencesString("accessToken0", "at.dropbox.expired" + RUN);
		assertTrue(new FileTransfer(0).WriteFileToCloud("ex" + RUN, data, st) > 0);
		assertTrue(pref("accessToken0").startsWith("at.dropbox.") && !pref("accessToken0").contains("expired"));
		assertArrayEquals(data, new FileTransfer(0).ReadFileFromCloud("ex" + RUN, st));
		// expired and nothing to refresh with: the error path drops the token and signs the profile out
		FileTransferActivity.putSharedPreferencesString("accessToken0", "at.dropbox.expired" + RUN);
		// With no refresh token left, the 401 cannot be recovered: the token is cleared and
		// authDataOK0 drops to 0.
		FileTransferActivity.removeSharedPreferences("refreshToken0");
		assertNull(new FileTransfer(0).ReadFileFromCloud("ex" + RUN, st));
		assertEquals(401, st[0]);
		assertEquals(2, App.mFiletransferErrCode);
		assertEquals("", pref("accessToken0"));
		assertEquals(0, prefInt("authDataOK0"));
	}
}
