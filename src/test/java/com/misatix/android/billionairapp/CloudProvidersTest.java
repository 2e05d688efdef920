package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.CloudJobsTest.pref;
import static com.misatix.android.billionairapp.CloudJobsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud providers CloudJobsTest leaves out: each signs in through auth the way the
 * app starts it, then FileTransfer writes, reads back, renames and deletes a file against the
 * provider's stand-in (stubs/servers/appservers.py).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudProvidersTest {
	static final String RUN = Long.toHexString(System.nanoTime());

	/**
	 * CloudPickerActivity: tap the "add <provider>" row, build the settings screen it opens. A new
	 * cloud becomes the transfer target, except Box, which the picker keeps out of transfers.
	 */
	private static CloudSettingsActivity newCloud(int provider) {
		FileTransferActivity.putSharedPreferencesString("bucketID-1", "b" + RUN);   // built-in storage already set up
		CloudPickerActivity picker = Robolectric.buildActivity(CloudPickerActivity.class).setup().get();
		int row = 7;
		while (FileTransferActivity.CloudTypeChoices[row - 7] != provider)
			row++;
		shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(row);
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(CloudSettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("selectedProfile", -1));
		assertEquals(provider, CloudJobsTest.prefInt("cloudProvider0"));
		assertEquals(provider == 4 ? -1 : 0, CloudJobsTest.prefInt("cloudProfile"));
		return Robolectric.buildActivity(CloudSettingsActivity.class, next).setup().get();
	}

	/** The next ACTION_VIEW (browser) intent the app started. */
	private static String browserUrl() {
		String[] url = new String[1];
		waitFor("browser intent", () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (Intent.ACTION_VIEW.equals(i.getAction()))
					url[0] = i.getDataString();
			return url[0] != null;
		});
		return url[0];
	}

	/** Opens an authorize page as the browser would (own account per run); returns the redirect. */
	private static String authorize(String url, String prefix) throws Exception {
		assertTrue(url, url.startsWith(prefix));
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&login_hint=u" + RUN).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** A new cloud of a browser-signed-in provider: settings screen, authorize page, auth's loopback socket. */
	private static void browserSignIn(int provider, String prefix, String tokenPrefix) throws Exception {
		CloudSettingsActivity settings = newCloud(provider);
		String back = authorize(browserUrl(), prefix);
		assertTrue(back, back.startsWith("http://127.0.0.1:"));
		HttpURLConnection r = (HttpURLConnection) new URL(back).openConnection();
		assertEquals(200, r.getResponseCode());
		try (InputStream in = r.getInputStream()) { in.readAllBytes(); }
		signedIn(settings, tokenPrefix);
	}

	private static void signedIn(CloudSettingsActivity settings, String tokenPrefix) {
		waitFor("tokens", () -> CloudJobsTest.prefInt("authDataOK0") == 1);
		assertTrue(pref("accessToken0").startsWith(tokenPrefix));
		assertFalse(pref("refreshToken0").isEmpty());
		CloudJobsTest.type(settings, R.id.encpw, "secret-" + RUN);
		settings.finish();
	}

	/** write (two files, so a folder holds more than one), read back byte for byte, rename, delete. */
	private static void roundTrip(int idx) {
		byte[] data = new byte[70000], other = {1, 2, 3};
		new Random(idx).nextBytes(data);
		String name = "pr" + RUN + idx, renamed = name + "x";
		int[] st = new int[1];
		assertTrue(new FileTransfer(idx).WriteFileToCloud(name, data, st) > 0);
		assertEquals(0, App.mFiletransferErrCode);
		assertTrue(new FileTransfer(idx).WriteFileToCloud(name + "o", other, st) > 0);
		assertArrayEquals(data, new FileTransfer(idx).ReadFileFromCloud(name, st));
		assertArrayEquals(other, new FileTransfer(idx).ReadFileFromCloud(name + "o", st));
		assertTrue(new FileTransfer(idx).RenameFileInCloud(name, renamed, st));
		assertNull(new FileTransfer(idx).ReadFileFromCloud(name, st));
		assertArrayEquals(data, new FileTransfer(idx).ReadFileFromCloud(renamed, st));
		assertTrue(new FileTransfer(idx).DeleteFileFromCloud(renamed, st));
		assertNull(new FileTransfer(idx).ReadFileFromCloud(renamed, st));
		assertArrayEquals(other, new FileTransfer(idx).ReadFileFromCloud(name + "o", st));
		assertTrue(new FileTransfer(idx).DeleteFileFromCloud(name + "o", st));
	}

	@Test
	public void googleDriveSignInAndRoundTrip() throws Exception {
		browserSignIn(7, "https://accounts.google.com/o/oauth2/v2/auth?", "at.google.");
		roundTrip(0);
	}

	/** The built-in storage: CloudPickerActivity signs in with the app's account and names the bucket. */
	@Test
	public void builtInStorageRoundTrip() {
		XMPPTransfer.putSharedPreferencesString_Cached("myXmppUserid", "u" + RUN);
		XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "+1555" + RUN.substring(RUN.length() - 7));
		FileTransferActivity.putSharedPreferencesString("encpw-1", "secret-" + RUN);
		FileTransferActivity.putSharedPreferencesString("syncPurpose-1", "priv");
		Robolectric.buildActivity(CloudPickerActivity.class).setup();
		waitFor("bucket id", () -> !pref("bucketID-1").isEmpty() && App.mRunningTransfers == 0);
		assertTrue(pref("accessToken-1").startsWith("at.google."));
		roundTrip(-1);

		// its own refresh path: a refused access token is replaced with the app's grant, the read retried
		int[] st = new int[1];
		assertTrue(new FileTransfer(-1).WriteFileToCloud("ex" + RUN, new byte[] {7}, st) > 0);
		FileTransferActivity.putSharedPreferencesString("accessToken-1", "at.google.expired" + RUN);
		assertArrayEquals(new byte[] {7}, new FileTransfer(-1).ReadFileFromCloud("ex" + RUN, st));
		assertTrue(pref("accessToken-1").startsWith("at.google.") && !pref("accessToken-1").contains("expired"));
		assertTrue(new FileTransfer(-1).DeleteFileFromCloud("ex" + RUN, st));
	}

	@Test
	public void oneDriveSignInAndRoundTrip() throws Exception {
		browserSignIn(2, "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?", "at.onedrive.");
		roundTrip(0);
	}

	/** Box signs in inside WebViewerActivity, which hands the redirect address to auth. */
	@Test
	public void boxSignInAndRoundTrip() throws Exception {
		CloudSettingsActivity settings = newCloud(4);
		Intent[] page = new Intent[1];
		waitFor("sign-in page", () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && WebViewerActivity.class.getName().equals(i.getComponent().getClassName()))
					page[0] = i;
			return page[0] != null;
		});
		WebViewerActivity web = Robolectric.buildActivity(WebViewerActivity.class, page[0]).setup().get();
		WebView view = web.findViewById(R.id.webView);
		String back = authorize(shadowOf(view).getLastLoadedUrl(), "https://account.box.com/api/oauth2/authorize?");
		assertTrue(back, back.startsWith("https://www.oauth-redirect.example/empty.txt?code="));
		shadowOf(view).getWebViewClient().onPageFinished(view, back);
		assertTrue(web.isFinishing());
		signedIn(settings, "at.box.");
		roundTrip(0);
	}

	/** SugarSync: user name and password on the settings screen; a refused token signs in again. */
	@Test
	public void sugarSyncSignInRoundTripAndRefresh() {
		CloudSettingsActivity settings = newCloud(3);
		CloudJobsTest.type(settings, R.id.username, "ssuser");
		CloudJobsTest.type(settings, R.id.password, "wrongpass");
		CloudJobsTest.type(settings, R.id.encpw, "secret-" + RUN);
		settings.onOK(null, true);
		waitFor("refused sign-in", () -> auth.mCurrentAuthProfile == -2);
		assertEquals(0, CloudJobsTest.prefInt("authDataOK0"));
		assertEquals(settings.getString(R.string.authorizationFailed), SettingsSupport.started(ToastActivity.class).getStringExtra("MSG"));

		CloudJobsTest.type(settings, R.id.password, "sspass");
		settings.onDone(null);
		waitFor("sign-in", () -> CloudJobsTest.prefInt("authDataOK0") == 1);
		assertTrue(pref("refreshToken0").startsWith("https://api.sugarsync.com/app-authorization/"));
		assertTrue(pref("accessToken0").startsWith("at.sugarsync."));
		assertFalse(pref("userID0").isEmpty());
		roundTrip(0);

		// an access token the server refuses: refreshed with the refresh token, the write retried
		byte[] data = {4, 5, 6};
		int[] st = new int[1];
		FileTransferActivity.putSharedPreferencesString("accessToken0", "at.sugarsync.expired" + RUN);
		assertTrue(new FileTransfer(0).WriteFileToCloud("ex" + RUN, data, st) > 0);
		assertTrue(pref("accessToken0").startsWith("at.sugarsync.") && !pref("accessToken0").contains("expired"));
		// refresh token refused too: signed in again with user name and password
		String refresh = pref("refreshToken0");
		FileTransferActivity.putSharedPreferencesString("accessToken0", "at.sugarsync.expired" + RUN);
		FileTransferActivity.putSharedPreferencesString("refreshToken0", "https://api.sugarsync.com/app-authorization/gone" + RUN);
		assertArrayEquals(data, new FileTransfer(0).ReadFileFromCloud("ex" + RUN, st));
		assertTrue(pref("refreshToken0").startsWith("https://api.sugarsync.com/app-authorization/"));
		assertNotEquals(refresh, pref("refreshToken0"));
		assertFalse(pref("refreshToken0").contains("gone"));
		assertTrue(new FileTransfer(0).DeleteFileFromCloud("ex" + RUN, st));
	}
}
