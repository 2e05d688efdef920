/*
 * Signs the cloud profiles in and keeps their tokens fresh. All state is static: FileTransfer and
 * the cloud screens set mSelectedProfile and call in from any thread.
 *
 * What a sign-in leaves behind is what FileTransfer.UpdateAuthData reads back: the per-profile keys
 * accessToken<n>, refreshToken<n>, userID<n> and authDataOK<n> (1 = signed in, 0 = not), or, while a
 * received transfer is being downloaded with the sender's account, the un-suffixed keys acstok,
 * rectok, userid, cacco and cpass.
 *
 * - Google Drive (7), OneDrive (2) and Dropbox (6) sign in through the browser: a listening socket on
 *   127.0.0.1 (mServer) is the redirect address, takes the code and hands it to the provider's token
 *   endpoint. The screens close mServer when they come back to the front, which ends a sign-in the
 *   user walked away from.
 * - Box (4) signs in through WebViewerActivity (OAuth type 3), which passes the redirect address to
 *   Box_GetAccessToken.
 * - The built-in storage (8) and the shared cloud (9) use the app's own Google Cloud Storage account:
 *   no user sign-in, only a refresh grant with the app's credentials.
 * - SugarSync (3) signs in with user name and password (app-authorization gives the refresh token,
 *   authorization the access token), SFTP (1) and Nextcloud (10) check user name and password with
 *   a log-in; the checked pair is kept as username_v<n> / password_v<n>.
 */
package com.misatix.android.billionairapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class auth {
	// Client registrations of the app with the providers. They are not part of this copy and stay
	// blank; they are sent as they are.
	private static final String GOOGLE_CLIENT_ID = "";
	private static final String GOOGLE_CLIENT_SECRET = "";
	private static final String GOOGLESTORAGE_CLIENT_ID = "";
	private static final String GOOGLESTORAGE_CLIENT_SECRET = "";
	private static final String GOOGLESTORAGE_REFRESH_TOKEN = "";
	private static final String ONEDRIVE_CLIENT_ID = "";
	private static final String DROPBOX_CLIENT_ID = "";
	private static final String DROPBOX_CLIENT_SECRET = "";
	private static final String BOX_CLIENT_ID = "";
	private static final String BOX_CLIENT_SECRET = "";
	private static final String SUGARSYNC_APPLICATION = "";
	private static final String SUGARSYNC_ACCESSKEYID = "";
	private static final String SUGARSYNC_PRIVATEACCESSKEY = "";

	private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
	private static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";
	private static final String GOOGLE_DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
	private static final String ONEDRIVE_AUTH_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
	private static final String ONEDRIVE_TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
	private static final String ONEDRIVE_LOGOUT_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/logout";
	private static final String ONEDRIVE_SCOPE = "Files.ReadWrite offline_access";
	private static final String DROPBOX_AUTH_URL = "https://www.dropbox.com/oauth2/authorize";
	private static final String DROPBOX_TOKEN_URL = "https://api.dropboxapi.com/oauth2/token";
	private static final String BOX_AUTH_URL = "https://account.box.com/api/oauth2/authorize";
	private static final String BOX_TOKEN_URL = "https://api.box.com/oauth2/token";
	// the return address WebViewerActivity waits for
	private static final String BOX_REDIRECT_URI = "https://www.oauth-redirect.example/empty.txt";
	private static final String SUGARSYNC_APPAUTH_URL = "https://api.sugarsync.com/app-authorization";
	private static final String SUGARSYNC_AUTH_URL = "https://api.sugarsync.com/authorization";

	// A browser sign-in nobody finishes gives up after 10 minutes, so mAuthIsRunning cannot stay set.
	private static final int LOOPBACK_TIMEOUT = 600000;

	public static int mSelectedProfile = -1;
	// Profile of the last StartAuth; -2 = none (-1 is the built-in storage).
	public static int mCurrentAuthProfile = -2;
	// An interactive sign-in (browser or WebViewerActivity) is on screen.
	public static boolean mAuthIsRunning = false;
	// The profile shown by CloudFileManagerActivity is signed in.
	public static boolean gConnectedForFileSystem = false;
	// Redirect receiver of the browser sign-in.
	public static ServerSocket mServer = null;
	public static boolean mServerClosed = true;

	// The sender's SugarSync account while a received transfer is downloaded.
	private static String mUsername = "";
	private static String mPassword = "";
	// Profile whose Box sign-in WebViewerActivity is showing.
	private static int mBoxProfile = -1;

	private static class Reply {
		int status = 0;
		String body = "";
		String location = null;
	}

	/**
	 * Signs profile aProfile in as its provider needs. aForFileSystem: the result is the connected
	 * state CloudFileManagerActivity shows. aWait: run on the calling thread and return the result;
	 * otherwise the work runs on its own thread and true is returned at once. aStartAuth: the user
	 * may be sent to the provider's sign-in page when the stored tokens do not work.
	 */
	public static boolean StartAuth(final int aProfile, final boolean aForFileSystem, boolean aWait, final boolean aStartAuth) {
		mSelectedProfile = aProfile;
		mCurrentAuthProfile = aProfile;

		if (!aWait) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					DoAuth(aProfile, aForFileSystem, aStartAuth);
				}
			}).start();
			return true;
		}

		return DoAuth(aProfile, aForFileSystem, aStartAuth);
	}

	private static boolean DoAuth(int aProfile, boolean aForFileSystem, boolean aStartAuth) {
		boolean ok = false;
		int provider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + aProfile);

		switch (provider) {
			case 1:
			case 10:
				ok = CheckLogin(aProfile, provider);
				break;
			case 3: {
				String refreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + aProfile);
				ok = (!refreshToken.isEmpty() && Sugarsync_RequestToken(aProfile, false, refreshToken)) || Sugarsync_SignIn(aProfile, false);
				break;
			}
			case 2:
			case 4:
			case 6:
			case 7: {
				String refreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + aProfile);
				ok = !refreshToken.isEmpty() && RefreshTokens(provider, aProfile, false, refreshToken);
				if (!ok && aStartAuth)
					ok = OAuth_StartAuth(provider, aProfile, true);
				// A failed refresh for lack of network leaves the access token: let the caller try it.
				if (!ok)
					ok = HasAccessToken(aProfile);
				break;
			}
			case 8:
			case 9:
				ok = GoogleStorage_GetToken(aProfile, false);
				break;
		}

		if (!ok && mCurrentAuthProfile == aProfile)
			mCurrentAuthProfile = -2;

		if (aForFileSystem) {
			gConnectedForFileSystem = ok;
			CloudFileManagerActivity.UpdateStatusAndQuotaInfo();
		}

		return ok;
	}

	/**
	 * The sender's SugarSync account for the next Sugarsync_StartAuth(.., true) of a download; kept
	 * under the download keys UpdateAuthData reads too.
	 */
	public static void SetUsernamePassword(String aUsername, String aPassword) {
		mUsername = (aUsername != null) ? aUsername : "";
		mPassword = (aPassword != null) ? aPassword : "";
		FileTransferActivity.putSharedPreferencesString("cacco", mUsername);
		FileTransferActivity.putSharedPreferencesString("cpass", mPassword);
	}

	// ** GOOGLE DRIVE, ONEDRIVE, DROPBOX, BOX ************************************************************

	public static boolean GoogleDrive_StartAuth(boolean aWait) {
		return OAuth_StartAuth(7, mSelectedProfile, aWait);
	}

	public static boolean GoogleDrive_RefreshAuth(boolean aDownloadIsRunning, String aRefreshToken, boolean aForFileSystem) {
		return RefreshAuth(7, aDownloadIsRunning, aRefreshToken, aForFileSystem);
	}

	public static boolean OneDrive_StartAuth(boolean aWait) {
		return OAuth_StartAuth(2, mSelectedProfile, aWait);
	}

	public static boolean OneDrive_RefreshAuth(boolean aDownloadIsRunning, String aRefreshToken, boolean aForFileSystem) {
		return RefreshAuth(2, aDownloadIsRunning, aRefreshToken, aForFileSystem);
	}

	/**
	 * Ends the Microsoft sign-in session in the browser, so the next OneDrive sign-in asks for the
	 * account again (called before a OneDrive profile is deleted).
	 */
	public static void OneDrive_Logout() {
		gConnectedForFileSystem = false;
		mCurrentAuthProfile = -2;
		OpenInBrowser(ONEDRIVE_LOGOUT_URL);
	}

	public static boolean Dropbox_StartAuth(boolean aWait) {
		return OAuth_StartAuth(6, mSelectedProfile, aWait);
	}

	public static boolean Dropbox_RefreshAuth(boolean aDownloadIsRunning, String aRefreshToken, boolean aForFileSystem) {
		return RefreshAuth(6, aDownloadIsRunning, aRefreshToken, aForFileSystem);
	}

	public static boolean Box_StartAuth(boolean aWait) {
		return OAuth_StartAuth(4, mSelectedProfile, aWait);
	}

	public static boolean Box_RefreshAuth(boolean aDownloadIsRunning, String aRefreshToken, boolean aForFileSystem) {
		return RefreshAuth(4, aDownloadIsRunning, aRefreshToken, aForFileSystem);
	}

	/**
	 * Takes the code from the Box redirect address WebViewerActivity stopped at and exchanges it for
	 * the tokens of the profile whose sign-in was shown. Ends the running sign-in either way. Without
	 * aWait (the UI thread) the exchange runs on its own thread.
	 */
	public static boolean Box_GetAccessToken(final String aRedirectUrl, boolean aWait) {
		if (!aWait) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Box_GetAccessToken(aRedirectUrl, true);
				}
			}).start();
			return false;
		}

		try {
			String code = QueryValue(aRedirectUrl, "code");
			return !code.isEmpty() && ExchangeCode(4, mBoxProfile, code, BOX_REDIRECT_URI);
		}
		finally {
			mAuthIsRunning = false;
		}
	}

	private static boolean RefreshAuth(int aProvider, boolean aDownloadIsRunning, String aRefreshToken, boolean aForFileSystem) {
		boolean ok;
		if (aRefreshToken != null && !aRefreshToken.isEmpty()) {
			ok = RefreshTokens(aProvider, mSelectedProfile, aDownloadIsRunning, aRefreshToken);
		}
		else {
			// nothing to refresh with: the access token that failed is dropped
			DropAccessToken(mSelectedProfile, aDownloadIsRunning);
			ok = false;
		}

		if (aForFileSystem)
			gConnectedForFileSystem = ok;
		return ok;
	}

	private static boolean RefreshTokens(int aProvider, int aProfile, boolean aDownloadIsRunning, String aRefreshToken) {
		String form = "grant_type=refresh_token&refresh_token=" + Enc(aRefreshToken) + ClientParams(aProvider);
		return RequestTokens(aProfile, aDownloadIsRunning, TokenUrl(aProvider), form, aRefreshToken);
	}

	private static boolean ExchangeCode(int aProvider, int aProfile, String aCode, String aRedirectUri) {
		String form = "grant_type=authorization_code&code=" + Enc(aCode) + "&redirect_uri=" + Enc(aRedirectUri) + ClientParams(aProvider);
		return RequestTokens(aProfile, false, TokenUrl(aProvider), form, "");
	}

	/**
	 * Interactive sign-in of a token cloud. Box opens WebViewerActivity; the others open the
	 * provider's page in the browser with a redirect to mServer on 127.0.0.1. With aWait the call
	 * returns once the sign-in has ended (true = the profile has an access token); without it the
	 * sign-in runs on its own thread and false is returned at once.
	 */
	private static boolean OAuth_StartAuth(final int aProvider, final int aProfile, boolean aWait) {
		if (!aWait) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					OAuth_StartAuth(aProvider, aProfile, true);
				}
			}).start();
			return false;
		}

		if (!BeginAuth()) {
			// a sign-in is already on screen: wait for it instead of opening a second one
			WaitWhileAuthIsRunning();
			return HasAccessToken(aProfile);
		}

		if (aProvider == 4) {
			mBoxProfile = aProfile;
			try {
				Intent intent = new Intent(App.getContext(), WebViewerActivity.class);
				intent.putExtra("EXTRA_OAUTH_URL", AuthorizationUrl(4, BOX_REDIRECT_URI));
				intent.putExtra("EXTRA_OAUTH_TYPE", 3);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(intent);
			}
			catch (RuntimeException e) {
				// no WebViewerActivity shown: nothing would end the run
				mAuthIsRunning = false;
				return false;
			}
			// Box_GetAccessToken, or WebViewerActivity closed early, ends the run
			WaitWhileAuthIsRunning();
			return HasAccessToken(aProfile);
		}

		ServerSocket server = null;
		try {
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			server.setSoTimeout(LOOPBACK_TIMEOUT);
			mServer = server;
			mServerClosed = false;

			String redirectUri = "http://127.0.0.1:" + server.getLocalPort();
			String state = Long.toHexString(new SecureRandom().nextLong());
			if (!OpenInBrowser(AuthorizationUrl(aProvider, redirectUri) + "&state=" + state))
				return false;

			String code = ReceiveCode(server, state);
			return !code.isEmpty() && ExchangeCode(aProvider, aProfile, code, redirectUri);
		}
		catch (IOException e) {
			// closed by a screen coming back to the front, timed out, or no socket
			return false;
		}
		finally {
			if (server != null) {
				try {
					server.close();
				}
				catch (IOException e) {
				}
			}
			if (mServer == server) {
				mServer = null;
				mServerClosed = true;
			}
			mAuthIsRunning = false;
		}
	}

	/**
	 * Answers the requests reaching the redirect address until one carries this sign-in's state and
	 * code= or error=, and returns the code ("" for an error). Other requests (favicon, idle
	 * pre-connects, a code that another app sends) are skipped.
	 */
	private static String ReceiveCode(ServerSocket aServer, String aState) throws IOException {
		while (true) {
			Socket socket = aServer.accept();
			try {
				socket.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String requestLine = in.readLine();    // GET /?code=...&scope=... HTTP/1.1
				OutputStream out = socket.getOutputStream();

				if (requestLine != null && (requestLine.contains("code=") || requestLine.contains("error=")) && aState.equals(QueryValue(requestLine, "state"))) {
					String code = QueryValue(requestLine, "code");
					String page = "<html><body><p>" + (code.isEmpty() ? "Sign-in failed." : "Sign-in finished.") + " You can return to the app now.</p></body></html>";
					byte[] body = page.getBytes("UTF-8");
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
					out.write(body);
					out.flush();
					return code;
				}

				if (requestLine != null)
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			}
			catch (SocketTimeoutException e) {
				// a connection that never sent a request
			}
			finally {
				socket.close();
			}
		}
	}

	private static String AuthorizationUrl(int aProvider, String aRedirectUri) {
		String common = "?response_type=code&client_id=" + Enc(ClientId(aProvider)) + "&redirect_uri=" + Enc(aRedirectUri);
		switch (aProvider) {
			case 7:
				return GOOGLE_AUTH_URL + common + "&scope=" + Enc(GOOGLE_DRIVE_SCOPE) + "&access_type=offline&prompt=consent";
			case 2:
				return ONEDRIVE_AUTH_URL + common + "&scope=" + Enc(ONEDRIVE_SCOPE);
			case 6:
				return DROPBOX_AUTH_URL + common + "&token_access_type=offline";
			case 4:
				return BOX_AUTH_URL + common;
		}
		return "";
	}

	private static String TokenUrl(int aProvider) {
		switch (aProvider) {
			case 7:
				return GOOGLE_TOKEN_URL;
			case 2:
				return ONEDRIVE_TOKEN_URL;
			case 6:
				return DROPBOX_TOKEN_URL;
			case 4:
				return BOX_TOKEN_URL;
			case 8:
				return GOOGLE_TOKEN_URL;
		}
		return "";
	}

	private static String ClientId(int aProvider) {
		switch (aProvider) {
			case 7:
				return GOOGLE_CLIENT_ID;
			case 2:
				return ONEDRIVE_CLIENT_ID;
			case 6:
				return DROPBOX_CLIENT_ID;
			case 4:
				return BOX_CLIENT_ID;
			case 8:
				return GOOGLESTORAGE_CLIENT_ID;
		}
		return "";
	}

	// OneDrive is registered as a public client: it has no secret to send.
	private static String ClientParams(int aProvider) {
		String secret = null;
		switch (aProvider) {
			case 7:
				secret = GOOGLE_CLIENT_SECRET;
				break;
			case 6:
				secret = DROPBOX_CLIENT_SECRET;
				break;
			case 4:
				secret = BOX_CLIENT_SECRET;
				break;
			case 8:
				secret = GOOGLESTORAGE_CLIENT_SECRET;
				break;
		}
		return "&client_id=" + Enc(ClientId(aProvider)) + (secret != null ? "&client_secret=" + Enc(secret) : "");
	}

	// ** GOOGLE CLOUD STORAGE (built-in storage, shared cloud) ******************************************

	public static boolean GoogleStorage_StartAuth(boolean aWait) {
		final int profile = mSelectedProfile;
		if (!aWait) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					GoogleStorage_GetToken(profile, false);
				}
			}).start();
			return false;
		}
		return GoogleStorage_GetToken(profile, false);
	}

	public static boolean GoogleStorage_RefreshAuth(boolean aDownloadIsRunning, boolean aForFileSystem) {
		boolean ok = GoogleStorage_GetToken(mSelectedProfile, aDownloadIsRunning);
		if (aForFileSystem)
			gConnectedForFileSystem = ok;
		return ok;
	}

	// The storage belongs to the app: its access token comes from the app's own refresh token.
	private static boolean GoogleStorage_GetToken(int aProfile, boolean aDownloadIsRunning) {
		String form = "grant_type=refresh_token&refresh_token=" + Enc(GOOGLESTORAGE_REFRESH_TOKEN) + ClientParams(8);
		return RequestTokens(aProfile, aDownloadIsRunning, GOOGLE_TOKEN_URL, form, "");
	}

	// ** SUGARSYNC *******************************************************************************************

	/**
	 * Signs in with user name and password: the profile's, or with aDownloadIsRunning the sender's
	 * account given by SetUsernamePassword (the tokens then go to the download keys).
	 */
	public static boolean Sugarsync_StartAuth(boolean aWait, final boolean aDownloadIsRunning) {
		final int profile = mSelectedProfile;
		if (!aWait) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Sugarsync_SignIn(profile, aDownloadIsRunning);
				}
			}).start();
			return false;
		}
		return Sugarsync_SignIn(profile, aDownloadIsRunning);
	}

	/**
	 * Gets a new access token (and the user id) with the refresh token; when that is missing or
	 * refused, signs in again with user name and password.
	 */
	public static boolean Sugarsync_RefreshAuth(boolean aDownloadIsRunning, String aRefreshToken, boolean aForFileSystem) {
		boolean ok = aRefreshToken != null && !aRefreshToken.isEmpty() && Sugarsync_RequestToken(mSelectedProfile, aDownloadIsRunning, aRefreshToken);
		if (!ok)
			ok = Sugarsync_SignIn(mSelectedProfile, aDownloadIsRunning);

		if (aForFileSystem)
			gConnectedForFileSystem = ok;
		return ok;
	}

	private static boolean Sugarsync_SignIn(int aProfile, boolean aDownloadIsRunning) {
		String username = aDownloadIsRunning ? mUsername : FileTransferActivity.getSharedPreferencesString("username" + aProfile);
		String password = aDownloadIsRunning ? mPassword : FileTransferActivity.getSharedPreferencesString("password" + aProfile);
		if (username.isEmpty() || password.isEmpty())
			return false;

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<appAuthorization>"
				+ "<username>" + Xml(username) + "</username>"
				+ "<password>" + Xml(password) + "</password>"
				+ "<application>" + Xml(SUGARSYNC_APPLICATION) + "</application>"
				+ "<accessKeyId>" + Xml(SUGARSYNC_ACCESSKEYID) + "</accessKeyId>"
				+ "<privateAccessKey>" + Xml(SUGARSYNC_PRIVATEACCESSKEY) + "</privateAccessKey>"
				+ "</appAuthorization>";
		try {
			Reply reply = Post(SUGARSYNC_APPAUTH_URL, "application/xml; charset=UTF-8", xml);
			// 201 Created: the Location is the refresh token
			if (reply.status >= 200 && reply.status < 300 && reply.location != null && !reply.location.isEmpty())
				return Sugarsync_RequestToken(aProfile, aDownloadIsRunning, reply.location);
			if (reply.status == 400 || reply.status == 401 || reply.status == 403) {
				DropAccessToken(aProfile, aDownloadIsRunning);
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
			}
		}
		catch (IOException e) {
		}
		return false;
	}

	/**
	 * Access token request. The answer's Location is https://api.sugarsync.com/authorization/<token>
	 * and its body names the user as <user>https://api.sugarsync.com/user/<id></user>; FileTransfer
	 * wants only <token> and <id>.
	 */
	private static boolean Sugarsync_RequestToken(int aProfile, boolean aDownloadIsRunning, String aRefreshToken) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<tokenAuthRequest>"
				+ "<accessKeyId>" + Xml(SUGARSYNC_ACCESSKEYID) + "</accessKeyId>"
				+ "<privateAccessKey>" + Xml(SUGARSYNC_PRIVATEACCESSKEY) + "</privateAccessKey>"
				+ "<refreshToken>" + Xml(aRefreshToken) + "</refreshToken>"
				+ "</tokenAuthRequest>";
		try {
			Reply reply = Post(SUGARSYNC_AUTH_URL, "application/xml; charset=UTF-8", xml);
			if (reply.status >= 200 && reply.status < 300 && reply.location != null) {
				String accessToken = reply.location.substring(reply.location.lastIndexOf('/') + 1);
				String userID = "";
				int start = reply.body.indexOf("<user>");
				int end = reply.body.indexOf("</user>");
				if (start != -1 && end > start) {
					userID = reply.body.substring(start + "<user>".length(), end).trim();
					userID = userID.substring(userID.lastIndexOf('/') + 1);
				}
				if (!accessToken.isEmpty()) {
					StoreTokens(aProfile, aDownloadIsRunning, accessToken, aRefreshToken, userID);
					return true;
				}
			}
			if (reply.status == 400 || reply.status == 401 || reply.status == 403)
				DropAccessToken(aProfile, aDownloadIsRunning);
		}
		catch (IOException e) {
		}
		return false;
	}

	// ** SFTP, NEXTCLOUD ***************************************************************************************

	/**
	 * Logs in once with the profile's user name and password (SFTP over SSH, Nextcloud with a HEAD
	 * on its WebDAV folder) unless that pair was checked before.
	 */
	private static boolean CheckLogin(int aProfile, int aProvider) {
		String username = FileTransferActivity.getSharedPreferencesString("username" + aProfile);
		String password = FileTransferActivity.getSharedPreferencesString("password" + aProfile);
		String host = FileTransferActivity.getSharedPreferencesString("sftphost" + aProfile);
		if (username.isEmpty() || password.isEmpty() || host.isEmpty())
			return false;

		if (FileTransferActivity.getSharedPreferencesInt("authDataOK" + aProfile) == 1
				&& username.equals(FileTransferActivity.getSharedPreferencesString("username_v" + aProfile))
				&& password.equals(FileTransferActivity.getSharedPreferencesString("password_v" + aProfile)))
			return true;

		int result = (aProvider == 1) ? Sftp_Login(aProfile, username, password, host) : Nextcloud_Login(username, password, host);
		if (result == 1) {
			FileTransferActivity.putSharedPreferencesString("username_v" + aProfile, username);
			FileTransferActivity.putSharedPreferencesString("password_v" + aProfile, password);
			FileTransferActivity.putSharedPreferencesInt("authDataOK" + aProfile, 1);
		}
		else if (result == 0) {
			FileTransferActivity.putSharedPreferencesInt("authDataOK" + aProfile, 0);
			ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
		}
		return result == 1;
	}

	// 1 = logged in, 0 = refused, -1 = not reached
	private static int Sftp_Login(int aProfile, String aUsername, String aPassword, String aHost) {
		int port = FileTransferActivity.getSharedPreferencesInt("sftpport" + aProfile);
		if (port <= 0)
			port = 22;

		Session session = null;
		try {
			session = new JSch().getSession(aUsername, aHost, port);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(aPassword);
			session.connect(30000);
			return 1;
		}
		catch (JSchException e) {
			return (e.getMessage() != null && e.getMessage().contains("Auth fail")) ? 0 : -1;
		}
		finally {
			if (session != null)
				session.disconnect();
		}
	}

	// The host may carry the DAV path; without one it is /remote.php/dav/files/<user> (as FileTransfer).
	private static int Nextcloud_Login(String aUsername, String aPassword, String aHost) {
		String hostWithPath = aHost.startsWith("https://") ? aHost.substring("https://".length()) : aHost;
		if (hostWithPath.indexOf('/') != -1) {
			if (hostWithPath.endsWith("/"))
				hostWithPath = hostWithPath.substring(0, hostWithPath.length() - 1);
		}
		else {
			hostWithPath = hostWithPath + "/remote.php/dav/files/" + aUsername;
		}

		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL("https://" + hostWithPath + "/").openConnection();
			connection.setRequestMethod("HEAD");
			connection.setUseCaches(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((aUsername + ":" + aPassword).getBytes("UTF-8"), Base64.NO_WRAP));
			int status = connection.getResponseCode();
			if (status == 401 || status == 403)
				return 0;
			return (status < 400) ? 1 : -1;
		}
		catch (IOException e) {
			return -1;
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	// ** HELPERS *****************************************************************************************

	/**
	 * Posts a form to a token endpoint and stores the answer's access_token, refresh_token (the old
	 * one when the answer has none) and account id. A refused grant (400/401) drops the access token,
	 * so FileTransfer stops retrying with it and the next StartAuth signs in anew.
	 */
	private static boolean RequestTokens(int aProfile, boolean aDownloadIsRunning, String aTokenUrl, String aForm, String aOldRefreshToken) {
		try {
			Reply reply = Post(aTokenUrl, "application/x-www-form-urlencoded", aForm);
			if (reply.status == 200) {
				JSONObject json = new JSONObject(reply.body);
				String accessToken = json.optString("access_token", "");
				if (!accessToken.isEmpty()) {
					String refreshToken = json.optString("refresh_token", aOldRefreshToken);
					String userID = json.optString("account_id", json.optString("user_id", ""));
					StoreTokens(aProfile, aDownloadIsRunning, accessToken, refreshToken, userID);
					return true;
				}
			}
			else if (reply.status == 400 || reply.status == 401) {
				DropAccessToken(aProfile, aDownloadIsRunning);
			}
		}
		catch (IOException | JSONException e) {
		}
		return false;
	}

	private static void StoreTokens(int aProfile, boolean aDownloadIsRunning, String aAccessToken, String aRefreshToken, String aUserID) {
		if (aDownloadIsRunning) {
			FileTransferActivity.putSharedPreferencesString("acstok", aAccessToken);
			if (!aRefreshToken.isEmpty())
				FileTransferActivity.putSharedPreferencesString("rectok", aRefreshToken);
			if (!aUserID.isEmpty())
				FileTransferActivity.putSharedPreferencesString("userid", aUserID);
		}
		else {
			FileTransferActivity.putSharedPreferencesString("accessToken" + aProfile, aAccessToken);
			if (!aRefreshToken.isEmpty())
				FileTransferActivity.putSharedPreferencesString("refreshToken" + aProfile, aRefreshToken);
			if (!aUserID.isEmpty())
				FileTransferActivity.putSharedPreferencesString("userID" + aProfile, aUserID);
			FileTransferActivity.putSharedPreferencesInt("authDataOK" + aProfile, 1);
		}
	}

	private static void DropAccessToken(int aProfile, boolean aDownloadIsRunning) {
		if (aDownloadIsRunning) {
			FileTransferActivity.removeSharedPreferences("acstok");
		}
		else {
			FileTransferActivity.removeSharedPreferences("accessToken" + aProfile);
			FileTransferActivity.putSharedPreferencesInt("authDataOK" + aProfile, 0);
		}
	}

	private static boolean HasAccessToken(int aProfile) {
		return !FileTransferActivity.getSharedPreferencesString("accessToken" + aProfile).isEmpty();
	}

	private static synchronized boolean BeginAuth() {
		if (mAuthIsRunning)
			return false;
		mAuthIsRunning = true;
		return true;
	}

	private static void WaitWhileAuthIsRunning() {
		while (mAuthIsRunning) {
			try {
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean OpenInBrowser(String aUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			App.getContext().startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private static Reply Post(String aUrl, String aContentType, String aBody) throws IOException {
		Reply reply = new Reply();
		HttpsURLConnection connection = (HttpsURLConnection) new URL(aUrl).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", aContentType);
			connection.setRequestProperty("Accept", "application/json, application/xml");

			OutputStream out = connection.getOutputStream();
			out.write(aBody.getBytes("UTF-8"));
			out.close();

			reply.status = connection.getResponseCode();
			reply.location = connection.getHeaderField("Location");

			InputStream in = (reply.status >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null)
					sb.append(line).append('\n');
				br.close();
				reply.body = sb.toString();
			}
		}
		finally {
			connection.disconnect();
		}
		return reply;
	}

	// Value of a query parameter in a URL or request line ("" if absent).
	private static String QueryValue(String aText, String aName) {
		int pos = aText.indexOf("?" + aName + "=");
		if (pos == -1)
			pos = aText.indexOf("&" + aName + "=");
		if (pos == -1)
			return "";

		String value = aText.substring(pos + aName.length() + 2);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&' || c == ' ' || c == '#') {
				value = value.substring(0, i);
				break;
			}
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	private static String Enc(String aValue) {
		try {
			return URLEncoder.encode(aValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return aValue;
		}
	}

	private static String Xml(String aValue) {
		return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
