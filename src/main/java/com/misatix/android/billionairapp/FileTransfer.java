package com.misatix.android.billionairapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer extends Object {
	private static int GP_GET = 1;
	private static int GP_PUT = 2;

	public static HttpsURLConnection mHttpsConnection = null;

	public static double mAllCompsizeInCloud;
	public static double mAvailable = 0;
	public static double mQuota = 0;
	public static int mQuotaProfile = 0;
	public static boolean mQuotaReceived = false;
	public static boolean mLoadFileFailed = false;

	private static byte[] mDecryptCloudBufKey;
	private static String mDecryptCloudBufPW;
	private static byte[] mDecryptCloudBufSalt;
	private static byte[] mEncryptCloudBufKey;
	private static String mEncryptCloudBufPW;
	private static byte[] mEncryptCloudBufSalt;

	public TransferJob mTransferJob;
	private long m_BytesComplete;
	private long m_BytesCompleteForCurrentFile;
	private long m_BytesRead;
	private long m_BytesWritten;

	private boolean mIsFileTransfer = false;
	private boolean mIsMultiFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;
	private int mSelectedProfile = -1;
	private int mSelectedCloud = -1;
	private int mSelectedCloudFiletransferUpload = -1;
	private int mSelectedCloudFiletransferDownload = -1;
	private int mStatusCode = 0;
	private int mRefreshAuthCounter = 0;
	private int mRetryCounter = 0;
	private String mAccessToken = "";
	private String mRefreshToken = "";
	private String mUsername = "";
	private String mPassword = "";
	private String mHostname = "";
	private String mHostWithPath = "";
	private String mServerPath = "";
	private int mPort = -1;
	private String mSftpPath = "";
	private String mUserID = "";
	private String mBucketID = "";

	private double m_BytesWrittenProgressFactor = 0;
	private boolean mShowTransferProgress = false;
	private boolean mShowSyncProgress = false;
	private long mAllFilesSize = 0L;
	private long mCurrentFileSize = 0L;
	private int mWriteBufSize = 0;
	private byte[] mWriteBuf = null;
	private byte[] mReadBuf = null;

	public boolean mClearExpiredCloud = false;

	public FileTransfer (int mSelectedProfile) {
		this.mSelectedProfile = mSelectedProfile;
	}

	public static void DisconnectHttpsConnection () {
		
		if(mHttpsConnection != null) {
			mHttpsConnection.disconnect();
			mHttpsConnection = null;
		}
	}

	public void saveTransferIntoDB (
	
		String files,
		String partner,
		boolean sent
	) {
		SQLiteDatabase db = App.getTransferDatabaseHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		// Stores the time shifted onto server time; App.mDiffNosServerTimeVsLocalTime is in
		// seconds, e.g. 3 gives local millis plus 3000.
		values.put("timestamp", System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
		values.put("files", files);
		values.put("partner", partner);
		values.put("sent", sent);
		db.insert("transfers", null, values);
		db.close();
	}

	public static ArrayList<TransferEntry> loadTransfersFromDB (boolean sent) {
		ArrayList<TransferEntry> transfers = new ArrayList<TransferEntry>();
		SQLiteOpenHelper helper = App.getTransferDatabaseHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor;

		try {
			db = helper.getReadableDatabase();
			// Returns only the five newest entries, newest first.
			cursor = db.rawQuery("SELECT * FROM transfers WHERE sent=" + (sent ? "1" : "0") + " ORDER BY " + "timestamp" + " DESC LIMIT 5", null);
			
			if(cursor.moveToFirst()) {
				
				do {
					TransferEntry transferEntry = new TransferEntry();
					// Reads by column position, so it assumes the transfers table columns start in
					// the order timestamp, files, partner.
					transferEntry.timestamp = cursor.getLong(0);
					transferEntry.files = cursor.getString(1);
					transferEntry.partner = cursor.getString(2);
					transfers.add(transferEntry);
				} while(cursor.moveToNext());
			}
			
			// On an SQLiteException the cursor and database are left open and the entries read so
			// far are returned.
			cursor.close();
			db.close();
		} catch(SQLiteException e) {
			Log.e("FileTransfer", "" + e);
		}

		return transfers;
	}

	private void ResetGlobalCloudData (int selectedProfile, int cloudProvider, boolean force) {
		// Per-provider cache is cleared only when the profile changes, unless force is set.
		if(force || selectedProfile != App.FtGlobals.mSelectedProfile) {
			// Provider 0 means "not given" and is looked up from the profile's preferences.
			if(cloudProvider == 0) cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + selectedProfile);
			if(cloudProvider == 7) { // Google Drive
				App.FtGlobals.mGoogleDrive_MainfolderContent = "";
				App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID = "";
				App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = false;
			}
			if(cloudProvider == 4) { // Box
				App.FtGlobals.mBox_Get2Clouds_FolderID = "";
				App.FtGlobals.mBox_MainfolderContent = "";
				App.FtGlobals.mBox_MainfolderContentIsOutdated = false;
			}
			if(cloudProvider == 3) { // SugarSync
				App.FtGlobals.mSugarsync_Get2Clouds_FolderID = "";
				App.FtGlobals.mSugarsync_MainfolderContent = "";
				App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = false;
			}
			App.FtGlobals.mSelectedProfile = selectedProfile;
		}
	}

	private void UpdateAuthData () {
		// While a download runs, credentials come from fixed keys instead of the per-profile keys.
		if(mFiletransferDownloadIsRunning) {
			mAccessToken = FileTransferActivity.getSharedPreferencesString("acstok");
			mRefreshToken = FileTransferActivity.getSharedPreferencesString("rectok");
			mUserID = FileTransferActivity.getSharedPreferencesString("userid");
			mUsername = FileTransferActivity.getSharedPreferencesString("cacco");
			mPassword = FileTransferActivity.getSharedPreferencesString("cpass");
		}
		else {
			mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
			mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
			mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
			mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
		}
	}

	private void openDownloadFolder (String highlight_filename) {
		Uri uri = Uri.parse(App.mDownloadFolder + "/");
		
		Intent intent = new Intent(App.getContext(), FileManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("folder", uri.getPath());
		
		if(highlight_filename != null) {
			intent.putExtra("highlight", highlight_filename);
		}

		App.getContext().startActivity(intent);
	}

	private String getCloudFolderName () {
		String cloudFolderName = "";

		if(mIsFileTransfer) {
			cloudFolderName = "get2Clouds_transfer";
		}
		else {
			// An unknown syncPurpose or sharePurpose leaves the folder name empty.
			String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
			
			if(syncPurpose.equals("priv")) {
				cloudFolderName = "get2Clouds_files";
			}
			else
			if(syncPurpose.equals("corp")) {
				cloudFolderName = "get2Clouds_files_2";
			}
			else
			if(syncPurpose.equals("shar")) {
				String sharePurpose = FileTransferActivity.getSharedPreferencesString("sharePurpose" + mSelectedProfile);
				
				if(sharePurpose.equals("priv")) {
					cloudFolderName = "get2Clouds_files";
				}
				else
				if(sharePurpose.equals("corp")) {
					cloudFolderName = "get2Clouds_files_2";
				}
			}
		}

		if(cloudFolderName.isEmpty()) {
			return "";
		}
		else {
			return cloudFolderName;
		}
	}

	// Read only.
	private String GoogleDrive_GetID (String httpResult, String folderName) {
		
		String res = "";
		// Matches the name only when it appears as a quoted JSON string, so a name that is merely
		// a prefix of a longer title is not taken, but the first quoted match anywhere in the
		// response wins.
		int pos = httpResult.indexOf("\"" + folderName + "\"");
		
		if(pos != -1) {
			String substr = httpResult.substring(0, pos);
			int pLeft;
			
			// Walk back to the innermost still-open JSON object enclosing the name.
			do {
				pLeft = substr.lastIndexOf('{');
				
				if(pLeft == -1) {
					break;
				}
				
				// A '}' after this '{' means that object closed before the name, so it cannot
				// enclose it; cut it off and keep walking left.
				int pMid = substr.substring(pLeft).indexOf('}');
				
				if(pMid != -1) {
					substr = substr.substring(0, pLeft);
				}
				else {
					break;
				}
			} while(true);
			
			if(pLeft != -1) {
				substr = substr.substring(pLeft);
				int pIdName = substr.indexOf("\"id\"");
				
				if(pIdName != -1) {
					substr = substr.substring(pIdName + "\"id\"".length());
					
					// Skips the colon, spaces and opening quote after "id"; if the response ends
					// right after "id", charAt(0) throws StringIndexOutOfBoundsException.
					while(substr.charAt(0) == ':' || substr.charAt(0) == ' ' || substr.charAt(0) == '\"') {
						substr = substr.substring(1);
					}
					
					// Without a closing quote the whole remaining text is returned as the ID.
					int pEndID = substr.indexOf('\"');
					
					if(pEndID != -1) {
						substr = substr.substring(0, pEndID);
					}

					res = substr; 
				}
			}
		}
		
		return res;
	}

	private String GoogleDrive_GetMainfolderContent () {
		
		String mainfolderContent = "";

		try {
			// An empty cached folder ID triggers a lookup; an empty result aborts with "" so the
			// files query below is never sent with an empty parent.
			if(App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID.length() == 0) {
				
				App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID = GoogleDrive_GetFolderID(getCloudFolderName());

				if(App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID.length() == 0) {
					return "";
				}
			}
			
			// Lists at most 1000 children of the cached folder in one request.
			URL httpsurl = new URL("https://www.googleapis.com/drive/v2/files?access_token=" + mAccessToken + "&maxResults=1000&q='" + App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID + "'+in+parents");
			// Stored in the static field so DisconnectHttpsConnection can abort this request from
			// elsewhere; only one connection is tracked at a time.
			mHttpsConnection = (HttpsURLConnection)httpsurl.openConnection();
			HttpsURLConnection httpsConnection = mHttpsConnection;
			httpsConnection.setAllowUserInteraction(false);
			httpsConnection.setInstanceFollowRedirects(true);
			httpsConnection.setUseCaches(false);
			httpsConnection.setRequestMethod("GET");
			httpsConnection.connect();
			BufferedReader br = null;
			mStatusCode = httpsConnection.getResponseCode();

			// For status 400 and above the body is read from the error stream, because
			// getInputStream throws for error responses.
			if(mStatusCode >= 400) {
				br = new BufferedReader(new InputStreamReader((httpsConnection.getErrorStream())));
			}
			else {
				br = new BufferedReader(new InputStreamReader((httpsConnection.getInputStream())));
			}

			StringBuilder sb = new StringBuilder();
			String lines;
			
			while((lines = br.readLine()) != null) {
				sb.append(lines);
			}

			br.close();

			// A canceled progress dialog discards even a successful response.
			if((mStatusCode == 200 || mStatusCode == 201) && !ProgressActivity.mProgressCanceled) {

				mainfolderContent = sb.toString();
				App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = false;
			}
			else
			if((mStatusCode == 400 || mStatusCode == 401) && !ProgressActivity.mProgressCanceled) {
				String httpResult = sb.toString();

				if(httpResult.contains("Invalid Credentials") || httpResult.contains("authError") || httpResult.contains("Login Required") || httpResult.contains("invalid_grant")) {

					// Caps token refreshes at 10 per instance; the counter is never reset here, so
					// later calls on the same instance refresh at most 10 times in total.
					if(mRefreshAuthCounter < 10) {
						mRefreshAuthCounter++;
						auth.mSelectedProfile = mSelectedProfile;
						auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
						// Reloads the tokens from preferences so the retry below uses the
						// refreshed access token.
						UpdateAuthData();
					}
					else {
						ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
						return mainfolderContent; // Avoid endless loop, if refreshing tokens fails.
					}
				}
				else {
					return mainfolderContent;
				}

				// Retries recursively with the new token; an empty token after refreshing ends the
				// recursion.
				if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
					mainfolderContent = GoogleDrive_GetMainfolderContent();
				}
			}
			else
			if(!ProgressActivity.mProgressCanceled) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
			}
		}
		catch(IOException e) {
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return mainfolderContent;
	}

}
