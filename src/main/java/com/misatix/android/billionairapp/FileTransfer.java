package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class FileTransfer extends Object {
	private static int GP_GET = 1;
	private static int GP_PUT = 2;

    /**
     * Static, so it holds the last listing connection of any FileTransfer instance, not just this
     * one.
     */
    /**
     * This is static, so the last opened connection is shared by every instance and overwritten by
     * each request.
     */
    /**
     * This is static, so it is shared by all instances. It holds only the most recent request and
     * is nulled after each public operation.
     */
	public static HttpsURLConnection mHttpsConnection = null;

	public static double mAllCompsizeInCloud;
    //store total available space
	//G
	// GB
    /**
     * Both values are in gibibytes, since the byte counts are divided by 2^30.
     */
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
	// from other cloud files, but not from current file
    /**
     * Bytes already done by earlier files in the same job. Progress values are this number plus
     * the bytes of the current file.
     */
	private long m_BytesComplete;
	private long m_BytesCompleteForCurrentFile;
	// total bytes read
	private long m_BytesRead;
	private long m_BytesWritten;

	private boolean mIsFileTransfer = false;
	private boolean mIsMultiFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;
    /**
     * Stays -1 until set; the value is only copied into auth before each token refresh.
     */
	private int mSelectedProfile = -1;
	private int mSelectedCloud = -1;
	private int mSelectedCloudFiletransferUpload = -1;
	private int mSelectedCloudFiletransferDownload = -1;
	private int mStatusCode = 0;
	// max. 10 refreshes
	//only allow refreshing auth 10 times
	/**
	 * Counts token refreshes across calls. At 10 or more no refresh is tried, and the failure is
	 * shown instead. This also bounds the retry recursion in Sugarsync_GetFolderID.
	 */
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

    /**
     * Scales bytes written into progress units. At 0, upload progress always shows 0.
     */
	private double m_BytesWrittenProgressFactor = 0;
	private boolean mShowTransferProgress = false;
	private boolean mShowSyncProgress = false;
	private long mAllFilesSize = 0L;
	private long mCurrentFileSize = 0L;
	private int mWriteBufSize = 0;
    /**
     * Upload source. Only the first mWriteBufSize bytes are sent.
     */
	private byte[] mWriteBuf = null;
    /**
     * Download result. It is set to null before each download and trimmed or grown to exactly the
     * bytes received.
     */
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

    private String GoogleDrive_GetFolderID(String Folder) {
        String Result = "";
        String Line = "";
        BufferedReader Reader;
        URL url;
        DataOutputStream Stream;
        HttpsURLConnection Connection;

        try {
            // get folder ID
            url = new URL("https://www.googleapis.com/drive/v2/files?access_token=" + mAccessToken + "&maxResults=1000&q=" + "'appdata'+in+parents");
            Connection = (HttpsURLConnection) url.openConnection();
            // Only the GET listing connections are published in the static field; the POST
            // connections that create folders are not.
            mHttpsConnection = Connection;
            Connection.setAllowUserInteraction(false);
            Connection.setInstanceFollowRedirects(true);
            Connection.setUseCaches(false);
            Connection.setRequestMethod("GET");
            Connection.connect();
            // check response
            if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
            } else {
                Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
            }
            // read API response
            StringBuilder JSonTemp = new StringBuilder();
            while ((Line = Reader.readLine()) != null) {
                JSonTemp.append(Line);
            }
            Reader.close();
            // Only 200 counts as success; any other status leaves Result empty unless a retry
            // replaces it.
            switch (mStatusCode) {
                case 200: {
                    // Every step checks the cancel flag, so a canceled progress dialog stops
                    // parsing, retries and toasts without raising an error.
                    if (!ProgressActivity.mProgressCanceled) {
                        Result = GoogleDrive_GetID(JSonTemp.toString(), Folder);
                    }
                    break;
                }
                case 400:
                case 401: {
                    if (!ProgressActivity.mProgressCanceled) {
                        // handle authorization error
                        String ErrorCode = JSonTemp.toString();
                        if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                            // mRefreshAuthCounter is per instance and is never reset here, so at
                            // most ten token refreshes happen over all lookups of this transfer.
                            // After that the failure is only reported.
                            if (mRefreshAuthCounter >= 10) {
                                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                            } else {
                                mRefreshAuthCounter++;
                                // The profile must be handed to auth before the refresh, and
                                // UpdateAuthData must run after it, so mAccessToken and
                                // mRefreshToken hold the new tokens before the retry.
                                auth.mSelectedProfile = mSelectedProfile;
                                auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                UpdateAuthData();
                                if (!ProgressActivity.mProgressCanceled) {
                                    // An empty access token after refreshing means the refresh
                                    // gave nothing usable, so the method falls through and returns
                                    // the current, usually empty, Result instead of recursing.
                                    if (!mAccessToken.isEmpty()) {
                                        // Retrying restarts the whole method, including the
                                        // listing and any folder creation, with the freshly
                                        // refreshed token.
                                        return (GoogleDrive_GetFolderID(Folder));
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 403: {
                    if (!ProgressActivity.mProgressCanceled) {
                        if (JSonTemp.toString().contains("Limit Exceeded")) {
                            if (mRetryCounter < 10) {
                                // increase wait time up to 10 seconds and try again
                                try {
                                    // The wait grows by one second per attempt, so ten retries
                                    // wait 1 s, 2 s, up to 10 s, about 55 s in total. The retry
                                    // counter is shared with the unauthenticated-use branch below,
                                    // so both draw on the same budget of ten.
                                    Thread.sleep((mRetryCounter + 1) * 1000);
                                } catch (InterruptedException e) {
                                }
                                mRetryCounter++;
                                return (GoogleDrive_GetFolderID(Folder));
                            }
                        }
                    }
                    // This is reached when the listing returned 403 but no "Limit Exceeded" retry
                    // was taken. This quota message is treated as a token problem, so it refreshes
                    // authorization instead of only waiting.
                    if (!ProgressActivity.mProgressCanceled
                            && JSonTemp.toString().contains("Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.")
                            && mRetryCounter < 10) {
                        // refresh authorization and try again
                        mRetryCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if (!ProgressActivity.mProgressCanceled) {
                            if (!mAccessToken.isEmpty()) {
                                return (GoogleDrive_GetFolderID(Folder));
                            }
                        }
                    } else if (!ProgressActivity.mProgressCanceled) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                    }
                    break;
                }
                default: {
                    if (!ProgressActivity.mProgressCanceled) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                    }
                    break;
                }
            }
            // if not found, then create cloud folder
            if (Result.length() == 0 && Folder.equals(getCloudFolderName()) && !ProgressActivity.mProgressCanceled) {
                // create folder JSon String
                JSonTemp = new StringBuilder();
                JSonTemp.append("{\n");
                JSonTemp.append("\"title\": \"" + getCloudFolderName() + "\",\n");
                // appdata makes the folder live in the application's hidden data area of the
                // Drive, not in the user's visible files.
                JSonTemp.append("\"parents\": [{\"id\":\"appdata\"}],\n");
                JSonTemp.append("\"mimeType\": \"application/vnd.google-apps.folder\"\n");
                JSonTemp.append("}");
                // The JSON is encoded as UTF-8, so a folder name with non-ASCII characters keeps
                // its bytes. The buffer wraps the array directly, so capacity equals the byte
                // count written.
                ByteBuffer bbuf = ByteBuffer.wrap(JSonTemp.toString().getBytes("UTF-8"));
                // Create cloud folder
                url = new URL("https://www.googleapis.com/drive/v2/files");
                Connection = (HttpsURLConnection) url.openConnection();
                Connection.setAllowUserInteraction(false);
                Connection.setInstanceFollowRedirects(true);
                Connection.setDoInput(true);
                Connection.setDoOutput(true);
                Connection.setUseCaches(false);
                Connection.setRequestMethod("POST");
                // The POST requests send the token in a Bearer header, while the listing GET
                // requests pass it as a query parameter.
                Connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                Connection.setRequestProperty("Content-Type", "application/json");
                Connection.connect();
                // prepare stream to Google
                Stream = new DataOutputStream(Connection.getOutputStream());
                // transfer JSon strings to Google
                Stream.write(bbuf.array(), 0, bbuf.capacity());
                Stream.flush();
                Stream.close();
                // check response
                if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
                } else {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                }
                // read API response
                JSonTemp = new StringBuilder();
                while ((Line = Reader.readLine()) != null) {
                    JSonTemp.append(Line);
                }
                Reader.close();
                switch (mStatusCode) {
                    case 200: {
                        if (!ProgressActivity.mProgressCanceled) {
                            Result = GoogleDrive_GetID(JSonTemp.toString(), Folder);
                        }
                        break;
                    }
                    case 400:
                    case 401: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // handle authorization error
                            String ErrorCode = JSonTemp.toString();
                            if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                } else {
                                    mRefreshAuthCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (!mAccessToken.isEmpty()) {
                                            return (GoogleDrive_GetFolderID(Folder));
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                }
            }
            // create sub folder (upload)
            if (mIsFileTransfer && !mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir && !ProgressActivity.mProgressCanceled) {
                String SubFolderName = mTransferJob.mDownloadIdHash;
                // create folder JSon String
                String JSonString = "{\n" + "\"title\": \"" + SubFolderName + "\",\n" + "\"parents\": [{\"id\":\"" + Result + "\"}],\n" + "\"mimeType\": \"application/vnd.google-apps.folder\"\n" + "}";
                ByteBuffer bbuf = ByteBuffer.wrap(JSonString.getBytes("UTF-8"));
                // Create cloud subfolder
                url = new URL("https://www.googleapis.com/drive/v2/files");
                Connection = (HttpsURLConnection) url.openConnection();
                Connection.setAllowUserInteraction(false);
                Connection.setInstanceFollowRedirects(true);
                Connection.setDoInput(true);
                Connection.setDoOutput(true);
                Connection.setUseCaches(false);
                Connection.setRequestMethod("POST");
                Connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                Connection.setRequestProperty("Content-Type", "application/json");
                Connection.connect();
                // prepare stream to Google
                Stream = new DataOutputStream(Connection.getOutputStream());
                // transfer JSon strings to Google
                Stream.write(bbuf.array(), 0, bbuf.capacity());
                Stream.flush();
                Stream.close();
                // check response
                if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
                } else {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                }
                // read API response
                JSonTemp = new StringBuilder();
                while ((Line = Reader.readLine()) != null) {
                    JSonTemp.append(Line);
                }
                Reader.close();
                switch (mStatusCode) {
                    case 200: {
                        if (!ProgressActivity.mProgressCanceled) {
                            Result = GoogleDrive_GetID(JSonTemp.toString(), SubFolderName);
                        }
                        break;
                    }
                    case 400:
                    case 401: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // handle authorization error
                            String ErrorCode = JSonTemp.toString();
                            if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                } else {
                                    mRefreshAuthCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (!mAccessToken.isEmpty()) {
                                            // Here the lookup is redone and its value assigned,
                                            // not returned, so the code after the switch still
                                            // runs with the new Result.
                                            Result = GoogleDrive_GetFolderID(Folder);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                }
            } else if (mIsFileTransfer && mFiletransferDownloadIsRunning && !ProgressActivity.mProgressCanceled && mTransferJob.mUseAdditionalSubdir) {
                // check for sub folder (download)
                String SubFolderName = mTransferJob.mDownloadIdHash;
                // read content of main folder
                url = new URL("https://www.googleapis.com/drive/v2/files?access_token=" + mAccessToken + "&maxResults=1000&q=" + "'" + Result + "'" + "+in+parents");
                Connection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection = Connection;
                Connection.setAllowUserInteraction(false);
                Connection.setInstanceFollowRedirects(true);
                Connection.setUseCaches(false);
                Connection.setRequestMethod("GET");
                Connection.connect();
                // check response
                if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
                } else {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                }
                // read API response
                JSonTemp = new StringBuilder();
                while ((Line = Reader.readLine()) != null) {
                    JSonTemp.append(Line);
                }
                Reader.close();
                switch (mStatusCode) {
                    case 200: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // On success Result becomes the subfolder ID, or empty if the
                            // subfolder is not in the listing. The main folder ID is then no
                            // longer returned.
                            Result = GoogleDrive_GetID(JSonTemp.toString(), SubFolderName);
                        }
                        break;
                    }
                    case 400:
                    case 401: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // handle authorization error
                            String ErrorCode = JSonTemp.toString();
                            if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                } else {
                                    mRefreshAuthCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (!mAccessToken.isEmpty()) {
                                            Result = GoogleDrive_GetFolderID(Folder);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 403: {
                        if (!ProgressActivity.mProgressCanceled) {
                            if (JSonTemp.toString().contains("Limit Exceeded")) {
                                if (mRetryCounter < 10) {
                                    // increase wait time up to 10 seconds and try again
                                    try {
                                        Thread.sleep((mRetryCounter + 1) * 1000);
                                    } catch (InterruptedException e) {
                                    }
                                    mRetryCounter++;
                                    return (GoogleDrive_GetFolderID(Folder));
                                }
                            }
                        }
                        if (!ProgressActivity.mProgressCanceled
                                && JSonTemp.toString().contains("Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.")
                                && mRetryCounter < 10) {
                            // refresh authorization and try again
                            mRetryCounter++;
                            auth.mSelectedProfile = mSelectedProfile;
                            auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                            UpdateAuthData();
                            if (!ProgressActivity.mProgressCanceled) {
                                if (!mAccessToken.isEmpty()) {
                                    Result = GoogleDrive_GetFolderID(Folder);
                                }
                            }
                        } else if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                    default: {
                        if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                }

            }
        } catch (IOException e) {
            new StringBuilder().append("GoogleDrive_GetFolderID: ").append(e);
            // A status of 0 in the toast marks a network or stream failure rather than an HTTP
            // error.
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        // An empty string means not found, failed or canceled; callers must check its length.
        return (Result);
    }

    // get file ID from GoogleDrive
    private String GoogleDrive_GetFileID(String FileTitle) {
        String FileID = "";
        boolean ContentWasCached = true;
        // The main folder listing is fetched lazily and kept in App.FtGlobals, so repeated file
        // lookups share one listing.
        if (App.FtGlobals.mGoogleDrive_MainfolderContent.length() == 0) {
            App.FtGlobals.mGoogleDrive_MainfolderContent = GoogleDrive_GetMainfolderContent();
            ContentWasCached = false;
        }
        // If fetching the listing gave nothing, no ID lookup is tried and FileID stays empty.
        if (App.FtGlobals.mGoogleDrive_MainfolderContent.length() > 0) {
            FileID = GoogleDrive_GetID(App.FtGlobals.mGoogleDrive_MainfolderContent, FileTitle);
        }
        if (FileID.length() == 0) {
            // A miss is retried once against a fresh listing when the listing came from the cache
            // or is flagged outdated. The retry sees ContentWasCached false and the flag cleared,
            // so it does not repeat again.
            if (App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated || ContentWasCached) {
                // cached content is outdated or lacks the file: reread main folder content
                App.FtGlobals.mGoogleDrive_MainfolderContent = "";
                App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = false;
                // reread file ID
                return (GoogleDrive_GetFileID(FileTitle));
            }
            // A status of 404 tells callers the file is absent even though no request returned it.
            mStatusCode = 404;
        }
        return (FileID);
    }

	// ** FILE TRANSFER METHODS ***************************************************************************************************************

	private boolean GoogleDrive_UploadFile(String inRemotePath, int inSyncRev){
		if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled){
			//we need authorization first
			if (mShowTransferProgress) ProgressActivity.stopProgress();
			auth.GoogleDrive_StartAuth(true);
			UpdateAuthData();
			if (mAccessToken.length() == 0){
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			} else {
				if (mShowTransferProgress) ProgressActivity.showProgress(0, 0);
			}
		}

		try{
			//stop on cancel
			if (ProgressActivity.mProgressCanceled) return false;

			//get Google Drive FolderID all files need to be uploaded to
			if (App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID.length() == 0)
				App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID = GoogleDrive_GetFolderID(getCloudFolderName());
			if (App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled) {
				
				// A positive sync revision is appended as a suffix, so revision 3 of "a.txt" is
				// stored remotely as "a.txt_3"; revision 0 or less uses the bare name.
				String fileIDmetadata = GoogleDrive_GetFileID(inRemotePath + (inSyncRev > 0 ? "_" + inSyncRev : ""));
				// An empty ID means no remote file exists yet: POST creates it, while PUT on the
				// file ID replaces its content.
				boolean createFile = fileIDmetadata.length() > 0 ? false : true;
				// The boundary "AaB03x" must match the one declared in the Content-Type header;
				// this trailing "--" form closes the multipart body.
				String boundaryString = "\r\n--" + "AaB03x" + "--";
				String requestMetadata = "--" + "AaB03x" + "\r\n" + "Content-Type: application/json; charset=UTF-8"+ 
										 "\r\n" + "\r\n" + "{" + "\r\n" + "  \"title\": \"" + inRemotePath + (inSyncRev > 0 ? "_" + inSyncRev : "") + "\"," +
										 "\r\n" + "  \"parents\": [{\"id\":\""+App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID+"\"}]" + "\r\n" + "}" +
										 "\r\n" + "\r\n" + "--" + "AaB03x" + "\r\n" + "Content-Type: application/octet-stream" + "\r\n" + "\r\n";

				ByteBuffer dataRequestMetadata = ByteBuffer.wrap(requestMetadata.getBytes("UTF-8"));
				ByteBuffer dataBoundaryString  = ByteBuffer.wrap(boundaryString.getBytes("UTF-8"));	

                URL url;                  
                if (createFile) url = new URL("https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart");
                else            url = new URL("https://www.googleapis.com/upload/drive/v2/files/" + fileIDmetadata + "?uploadType=multipart");
                mHttpsConnection = (HttpsURLConnection)url.openConnection();
                if (createFile) mHttpsConnection.setRequestMethod("POST");
                else            mHttpsConnection.setRequestMethod("PUT");
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                mHttpsConnection.setRequestProperty("Content-Type", "multipart/related; boundary=\"" + "AaB03x" + "\"");
                // Chunked streaming avoids buffering the whole body, since its total length is not
                // set in advance.
                mHttpsConnection.setChunkedStreamingMode(8192);
    			mHttpsConnection.connect();
    			
    			DataOutputStream outputStream = new DataOutputStream(mHttpsConnection.getOutputStream());
    			outputStream.write(dataRequestMetadata.array(), 0, dataRequestMetadata.capacity());
    			if (mWriteBuf != null){
	    			int bytesUploaded = 0;
	    			while (bytesUploaded < mWriteBufSize){
	    				int remainingBytes = mWriteBufSize - bytesUploaded;
	    				// Slices of at most 8192 bytes let progress and pause/resume/cancel be
	    				// checked between writes; a 20000-byte buffer goes out as 8192, 8192 and
	    				// 3616 bytes.
	    				int bytesToUpload  = remainingBytes > 8192 ? 8192 : remainingBytes;
	    				outputStream.write(Arrays.copyOfRange(mWriteBuf, bytesUploaded, bytesUploaded+bytesToUpload), 0, bytesToUpload);
	    				bytesUploaded += bytesToUpload;
	    				//update progress
						if (mShowTransferProgress){
							mTransferJob.mProgress = m_BytesComplete + bytesUploaded;
							// Progress is scaled by m_BytesWrittenProgressFactor and clamped to
							// mAllFilesSize, so a factor above 1 can never push the bar past its
							// maximum.
							mTransferJob.mProgress = (long)(mTransferJob.mProgress * m_BytesWrittenProgressFactor);
							if (mTransferJob.mProgress > mAllFilesSize) mTransferJob.mProgress = mAllFilesSize;
							mTransferJob.mProgressMax = mAllFilesSize;
							if (mCurrentFileSize == mAllFilesSize)
								ProgressActivity.showProgress((long)((m_BytesComplete+bytesUploaded)*m_BytesWrittenProgressFactor), mAllFilesSize);
							else
								ProgressActivity.showProgress((long)((m_BytesCompleteForCurrentFile+bytesUploaded)*m_BytesWrittenProgressFactor), mCurrentFileSize, (long)((m_BytesComplete+bytesUploaded)*m_BytesWrittenProgressFactor), mAllFilesSize);
						} else if (mShowSyncProgress){
							ProgressActivity.showProgress((long)((m_BytesComplete+bytesUploaded)*m_BytesWrittenProgressFactor), mAllFilesSize, (App.mTotalEffort-App.mRemainingEffort) + (long)((m_BytesComplete+bytesUploaded)*m_BytesWrittenProgressFactor), App.mTotalEffort);	
						}
						// A result of 1 ends the upload early; the closing boundary and response
						// handling are skipped and the request is left unfinished.
						if (HandlePauseResumeCancel() == 1)
							return false;
	    			}
	    			m_BytesWritten = bytesUploaded;
    			}
    			// Leaving out the closing boundary on cancel sends an unterminated multipart body,
    			// so the upload cannot complete as a valid file.
    			if (!ProgressActivity.mProgressCanceled)  // only close the multipart body if not cancelled
    				outputStream.write(dataBoundaryString.array(), 0, dataBoundaryString.capacity());
    			
                outputStream.flush();
                outputStream.close();
        		BufferedReader response;
				mStatusCode = mHttpsConnection.getResponseCode();
                // For codes of 400 and above the body is only available from the error stream, and
                // it is read so auth and quota messages can be matched.
                if (mStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                    response = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    response = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                String responseBody = "";
                StringBuilder sb = new StringBuilder();
                while( true ){
                    String line = response.readLine();
                    if( line != null )
                        sb.append( line );
                    else
                        break;
                }
                response.close();
                responseBody = sb.toString();
				if (mStatusCode == HttpURLConnection.HTTP_OK && !ProgressActivity.mProgressCanceled){
					// A new file changes the folder listing, so the cached main folder content is
					// flagged as outdated for later lookups.
					if (createFile) App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = true;
					return true;
				} else if ((mStatusCode == HttpURLConnection.HTTP_BAD_REQUEST || mStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) && !ProgressActivity.mProgressCanceled){
					//"HTTP/1.1 401 Unauthorized" or "HTTP/1.1 400 Bad Request" may indicate an expired access token: refresh it
					if (responseBody.contains("Invalid Credentials") || responseBody.contains("authError") || responseBody.contains("Login Required") || responseBody.contains("invalid_grant")){
						// Token refreshes are capped at 10 by mRefreshAuthCounter, which is never
						// reset here, so the cap applies across every retry of this object.
						if (mRefreshAuthCounter >= 10)
							ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
						else {
							mRefreshAuthCounter++;
							auth.mSelectedProfile = mSelectedProfile;
							auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
							UpdateAuthData();
							// The whole upload is rebuilt and resent with the new token; metadata
							// and file ID lookups are repeated as well.
							if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) return GoogleDrive_UploadFile(inRemotePath, inSyncRev);
						}
					}
					return false;
				} else if (mStatusCode == HttpURLConnection.HTTP_UNAVAILABLE || (mStatusCode == HttpURLConnection.HTTP_FORBIDDEN && responseBody.contains("Limit Exceeded"))){
					if (mRetryCounter < 10 && !ProgressActivity.mProgressCanceled){
						// Backoff grows linearly: 1 s, 2 s, up to 10 s, about 55 s in total once
						// all 10 retries are spent. mRetryCounter is shared with the quota-refresh
						// branch below.
						try {Thread.sleep(((mRetryCounter+1)*1000));} catch (InterruptedException e) {}
						mRetryCounter++;
						return GoogleDrive_UploadFile(inRemotePath, inSyncRev);
					}
				}
				// Reached when the 403 mentions the unauthenticated daily limit; a fresh token is
				// tried once per remaining retry instead of waiting.
				if (mStatusCode == HttpURLConnection.HTTP_FORBIDDEN && responseBody.contains("Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.") && !ProgressActivity.mProgressCanceled){
					if (mRetryCounter < 10){
						mRetryCounter++;
						auth.mSelectedProfile = mSelectedProfile;
						auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
						UpdateAuthData();
						if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) return GoogleDrive_UploadFile(inRemotePath, inSyncRev);
						return false;
					}
				}
				// A 404 on PUT means the cached file ID is stale. Resetting the cloud data clears
				// the cached IDs, so the next call looks the file up again and may create it.
				if (!createFile && mStatusCode == HttpURLConnection.HTTP_NOT_FOUND){ //if trying to change a file that has just been deleted
					ResetGlobalCloudData(mSelectedProfile, 0, true);
					return GoogleDrive_UploadFile(inRemotePath, inSyncRev);
				}
				//display error (access token refresh errors were already intercepted)
				if (!ProgressActivity.mProgressCanceled) {
					// A quota 403 is mapped to 507 so the toast reports insufficient storage
					// rather than a generic forbidden error.
					if (mStatusCode == HttpURLConnection.HTTP_FORBIDDEN && responseBody.contains("quotaExceeded")) mStatusCode = 507; //Insufficient Storage
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, responseBody);
				}
			} else if (!ProgressActivity.mProgressCanceled)
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		} catch (IOException exc) {
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}
		return false;
	}

    private boolean GoogleDrive_DownloadFile(String inRemotePath, int inSyncRev){
        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled){
            //we need authorization first
            if (mShowTransferProgress) ProgressActivity.stopProgress();
            auth.GoogleDrive_StartAuth(true);
			UpdateAuthData();
			if (mAccessToken.length() == 0){
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } else {
                if (mShowTransferProgress) ProgressActivity.showProgress(0, 0);
            }
        }

        mReadBuf = null;
        String result = "";
        // During a file-transfer download the remote path carries the download hash as its first
        // segment; only the part after the first slash names the Drive file.
        if (mIsFileTransfer && mFiletransferDownloadIsRunning && inRemotePath.startsWith(mTransferJob.mDownloadIdHash)){
            int posOfSlash = inRemotePath.indexOf('/');
            if (posOfSlash != -1) inRemotePath = inRemotePath.substring(posOfSlash+1);
        }

        try{
            String fileId = GoogleDrive_GetFileID(inRemotePath + (inSyncRev > 0 ? "_" + inSyncRev : ""));
            if (fileId.length() != 0 && !ProgressActivity.mProgressCanceled){

                // This first request fetches file metadata only; the content itself comes from the
                // downloadUrl it returns.
                URL obj = new URL("https://www.googleapis.com/drive/v2/files/" + fileId + "?access_token=" + mAccessToken);
                mHttpsConnection = (HttpsURLConnection)obj.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches (false);
                mHttpsConnection.setRequestMethod("GET");
                mHttpsConnection.connect();

                BufferedReader response;
                InputStream httpsInputStream;
				mStatusCode = mHttpsConnection.getResponseCode();
                if (mStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                    response = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    response = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                String responseBody = "";
                StringBuilder sb = new StringBuilder();
                while( true ){
                    String line = response.readLine();
                    if( line != null )
                        sb.append( line );
                    else
                        break;
                }
                response.close();
                responseBody = sb.toString();
				if ((mStatusCode == HttpURLConnection.HTTP_OK || mStatusCode == HttpURLConnection.HTTP_CREATED) && !ProgressActivity.mProgressCanceled) {
                    String downloadUrl = "";
                    long fileSize = 0;
					int nPos = responseBody.indexOf("\"downloadUrl\"");
					if (nPos != -1){
						// 13 is the length of "\"downloadUrl\"", so the substring starts right
						// after the key; the colon, spaces and quote are stripped next.
						downloadUrl = responseBody.substring(nPos + 13);
                        while (downloadUrl.charAt(0) == ':' || downloadUrl.charAt(0) == ' ' || downloadUrl.charAt(0) == '"')
                            downloadUrl = downloadUrl.substring(1);
                        nPos = downloadUrl.indexOf('"');
						if (nPos != -1) downloadUrl = downloadUrl.substring(0, nPos);
					}
                    // Here 13 is the length of "\"fileSize\": \"", which requires exactly one
                    // space after the colon; other spacing leaves fileSize at 0.
                    nPos = responseBody.indexOf("\"fileSize\": \"");
                    if (nPos != -1){
                        result = responseBody.substring(nPos + 13);
                        while (result.charAt(0) == ':' || result.charAt(0) == ' ' || result.charAt(0) == '"')
                            result = result.substring(1);
                        fileSize = Long.parseLong(result.substring(0, result.indexOf('"')));
                    }
                    // With no size in the metadata, the total size of all files is used as the
                    // initial buffer size; it can be larger than the file, and the buffer is never
                    // trimmed.
                    if (fileSize == 0 && mAllFilesSize > 0) fileSize = mAllFilesSize;

                    if (downloadUrl.length() > 0){
                        obj = new URL(downloadUrl);
                        while (mRetryCounter < 10 && !ProgressActivity.mProgressCanceled){
                            HttpsURLConnection downloadConnection = (HttpsURLConnection)obj.openConnection();
                            downloadConnection.setAllowUserInteraction(false);
                            downloadConnection.setInstanceFollowRedirects(true);
                            downloadConnection.setUseCaches (false);
                            downloadConnection.setRequestMethod("GET");
                            downloadConnection.setRequestProperty("Authorization", "Bearer "+mAccessToken);
                            downloadConnection.setChunkedStreamingMode(8192);
                            downloadConnection.connect();
                            mStatusCode = downloadConnection.getResponseCode();
                            if ((mStatusCode == HttpURLConnection.HTTP_OK || mStatusCode == HttpURLConnection.HTTP_CREATED) && !ProgressActivity.mProgressCanceled) {
                                httpsInputStream = downloadConnection.getInputStream();
                                byte[] byteChunk = new byte[8192]; //read in chunks of 8 KiB into mReadBuf, growing it if the file is larger than announced
                                int BytesRead = 0;
                                int ChunkBytesRead = 0;
                                // The buffer is presized from the announced size; a size of 0
                                // gives an empty array that grows on the first chunk.
                                mReadBuf = new byte[(int)fileSize];
                                while ((ChunkBytesRead = httpsInputStream.read(byteChunk)) != -1 && !ProgressActivity.mProgressCanceled) {
                                    BytesRead += ChunkBytesRead;
                                    // When more bytes arrive than announced, the buffer grows to
                                    // exactly BytesRead and only the bytes already held are copied
                                    // over, so each overflowing chunk costs a full copy.
                                    if (BytesRead > fileSize){ //resize mReadBuf
                                        byte[] newReadBuf = new byte[(int)BytesRead];
                                        System.arraycopy(mReadBuf, 0, newReadBuf, 0, BytesRead-ChunkBytesRead);
                                        mReadBuf = newReadBuf;
                                        fileSize = BytesRead;
                                    }
                                    // append byteChunk to mReadBuf
                                    System.arraycopy(byteChunk, 0, mReadBuf, BytesRead - ChunkBytesRead, ChunkBytesRead);
                                    //update progress
                                    if (mShowTransferProgress){
                                        mTransferJob.mProgress = m_BytesComplete + BytesRead;
                                        mTransferJob.mProgressMax = mAllFilesSize;
                                        if (mCurrentFileSize == mAllFilesSize)
                                            ProgressActivity.showProgress(mTransferJob.mProgress, mTransferJob.mProgressMax);
                                        else
                                            ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + BytesRead, mCurrentFileSize, m_BytesComplete + BytesRead, mAllFilesSize);
                                    } else if (mShowSyncProgress){
                                        ProgressActivity.showProgress(m_BytesComplete + (BytesRead), mAllFilesSize, (App.mTotalEffort-App.mRemainingEffort) + (m_BytesComplete) + (BytesRead), App.mTotalEffort);
                                    }
                                    if (HandlePauseResumeCancel() == 1)
                                        return false;
                                }
                                // m_BytesRead holds the true count received, which can be smaller
                                // than mReadBuf.length if the announced size was too large.
                                m_BytesRead = BytesRead;
                                httpsInputStream.close();
                                return true;
                            } else if ((mStatusCode == HttpURLConnection.HTTP_UNAVAILABLE || mStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR || (mStatusCode == HttpURLConnection.HTTP_FORBIDDEN && responseBody.contains("Limit Exceeded"))) && !ProgressActivity.mProgressCanceled){
                                if (mRetryCounter < 10){
                                    try {Thread.sleep(((mRetryCounter+1)*1000));} catch (InterruptedException e) {}
                                    mRetryCounter++;
                                    // The retry restarts from the metadata request, so a fresh
                                    // downloadUrl is fetched, not only the content request
                                    // repeated.
                                    return GoogleDrive_DownloadFile(inRemotePath, inSyncRev);
                                }
                            }
                            if (mStatusCode == HttpURLConnection.HTTP_FORBIDDEN && responseBody.contains("Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.") && !ProgressActivity.mProgressCanceled){
                                if (mRetryCounter < 10){
                                    mRetryCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                                        return GoogleDrive_DownloadFile(inRemotePath, inSyncRev);
                                    else continue;
                                }
                            }
                            //display error (access token refresh errors were already intercepted)
                            if (!ProgressActivity.mProgressCanceled)
                                ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, responseBody);
                            // Any other status ends the loop after one error toast.
                            break;
                        }
                    } else if (!ProgressActivity.mProgressCanceled) {
                        // Metadata without a downloadUrl is reported as 404, since there is no
                        // content to fetch.
                        mStatusCode = HttpURLConnection.HTTP_NOT_FOUND;
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, responseBody);
                    }
                } else if ((mStatusCode == HttpURLConnection.HTTP_BAD_REQUEST || mStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) && !ProgressActivity.mProgressCanceled){
                    //"HTTP/1.1 401 Unauthorized" or "HTTP/1.1 400 Bad Request" may indicate an expired access token: refresh it
                    if (responseBody.contains("Invalid Credentials") || responseBody.contains("authError") || responseBody.contains("Login Required") || responseBody.contains("invalid_grant")){
                        if (mRefreshAuthCounter >= 10)
                            ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                        else {
                            mRefreshAuthCounter++;
                            auth.mSelectedProfile = mSelectedProfile;
                            auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                            UpdateAuthData();
                            if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) return GoogleDrive_DownloadFile(inRemotePath, inSyncRev);
                        }
                    }
                } else if (mStatusCode == HttpURLConnection.HTTP_NOT_FOUND){
	            	// A 404 on the metadata request means the cached file ID is stale; the reset
	            	// forces a fresh lookup before retrying.
	            	ResetGlobalCloudData(mSelectedProfile, 0, true);
					return GoogleDrive_DownloadFile(inRemotePath, inSyncRev);
				} else {
                	if (!ProgressActivity.mProgressCanceled)
                    	ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, responseBody);
				}
			}
		} catch (IOException exc) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        return false;
	}

	private boolean GoogleDrive_DeleteFile(String filename, String fileID)
	{
		if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
		{
			auth.GoogleDrive_StartAuth(true);
			UpdateAuthData();

			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		boolean deleteSuccessful = false;
		try
		{
			if (ProgressActivity.mProgressCanceled)
				return false;

			// the cloud folder is deleted once, files also with their numbered copies "_1", "_2", ...
			boolean deleteNumberedCopies = true;
			if (fileID == null || fileID.length() == 0)
			{
				if (filename.equals(getCloudFolderName()) || mIsFileTransfer && mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir)
				{
					// The folder ID is cached in App.FtGlobals and looked up only when empty, so a
					// cached ID is reused across calls.
					if (App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID.length() == 0)
						App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID = FileTransfer.this.GoogleDrive_GetFolderID(filename);
					if (App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID.length() == 0 || ProgressActivity.mProgressCanceled)
						return false;

					fileID = App.FtGlobals.mGoogleDrive_Get2Clouds_FolderID;
					// The folder itself has no numbered copies, so only one DELETE is sent.
					deleteNumberedCopies = false;
				}
				else
				{
					fileID = FileTransfer.this.GoogleDrive_GetFileID(filename);
					if (fileID.length() == 0 || ProgressActivity.mProgressCanceled)
						return false;
				}
			}

			String deleteStatus = "";
			int deleteCount = 0;
			boolean retryDeleteFile = false;
			// Each 204 reply moves on to the next numbered copy, filename + "_1", "_2", ..., until
			// one is not found; for the cloud folder, or a call by ID with no filename, the loop
			// runs once.
			do
			{
				retryDeleteFile = false;
				if (deleteCount > 0)
				{
					// A null filename means the caller passed a file ID only, as the cloud
					// clearing does, so there are no numbered copies to look up.
					if (filename == null)
						break;

					fileID = FileTransfer.this.GoogleDrive_GetFileID(filename + "_" + deleteCount);
					if (fileID.length() == 0 || ProgressActivity.mProgressCanceled)
						break;
				}

				URL url = new URL("https://www.googleapis.com/drive/v2/files/" + fileID + "?access_token=" + FileTransfer.this.mAccessToken);
				mHttpsConnection = (HttpsURLConnection) url.openConnection();
				mHttpsConnection.setAllowUserInteraction(false);
				mHttpsConnection.setInstanceFollowRedirects(true);
				mHttpsConnection.setUseCaches(false);
				mHttpsConnection.setRequestMethod("DELETE");
				mHttpsConnection.connect();

				BufferedReader reader = null;
				mStatusCode = mHttpsConnection.getResponseCode();
				if (mStatusCode >= 400)
					reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
				else
					reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

				StringBuilder errorMsgBuilder = new StringBuilder();
				String line;
				while ((line=reader.readLine()) != null)
					errorMsgBuilder.append(line);

				reader.close();
				reader = null;

				if (mStatusCode == HttpsURLConnection.HTTP_NO_CONTENT)
				{
					++deleteCount;
					deleteSuccessful = true;
					retryDeleteFile = true;
					// Any successful delete marks the cached main folder listing as stale so the
					// next clear or lookup fetches it again.
					App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = true;
				}
				else if ((mStatusCode == HttpsURLConnection.HTTP_BAD_REQUEST || mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) && !ProgressActivity.mProgressCanceled)
				{
					deleteStatus = errorMsgBuilder.toString();
					if (deleteStatus.contains("Invalid Credentials") || deleteStatus.contains("authError") || deleteStatus.contains("Login Required") || deleteStatus.contains("invalid_grant"))
					{
						// mRefreshAuthCounter is never reset here, so after ten refreshes on this
						// object every later auth error only shows a toast.
						if (mRefreshAuthCounter >= 10)
							ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
						else
						{
							++mRefreshAuthCounter;
							auth.mSelectedProfile = mSelectedProfile;
							auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
							UpdateAuthData();

							// The retry reuses fileID, which was resolved before the loop or for
							// the last numbered copy; with deleteCount above zero that restarts
							// from the copy, not from the base file.
							if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
								return GoogleDrive_DeleteFile(filename, fileID);
						}
					}
				}
				else if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND && deleteCount == 0)
				{
					ResetGlobalCloudData(mSelectedProfile, 0, true);
					return GoogleDrive_DeleteFile(filename, fileID);
				}
				else if (!ProgressActivity.mProgressCanceled)
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, errorMsgBuilder.toString());
			}
			while (retryDeleteFile && deleteNumberedCopies);
		}
		catch (IOException e)
		{
			e.toString();
		}

		return deleteSuccessful;
	}

	private boolean GoogleDrive_RenameFile(String filename, String newFilename)
	{
		if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
		{
			auth.GoogleDrive_StartAuth(true);
			UpdateAuthData();

			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		boolean renameSuccessful = false;

		try
		{
			if (ProgressActivity.mProgressCanceled)
				return false;

			String boundaryStr = "AaB03x";
			String googleDrive_GetFileID = GoogleDrive_GetFileID(filename);
			if (googleDrive_GetFileID.length() == 0 || ProgressActivity.mProgressCanceled)
				return false;

			URL url = new URL("https://www.googleapis.com/upload/drive/v2/files/" + googleDrive_GetFileID + "?uploadType=multipart");
			// Multipart body with only a JSON metadata part carrying the new title; the boundary
			// must match the one in the Content-Type header. newFilename is inserted as-is, so a
			// quote in it breaks the JSON.
			ByteBuffer wrap = ByteBuffer.wrap(("--" + boundaryStr + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\r\n  \"title\": \"" + newFilename + "\"\r\n}\r\n\r\n--" + boundaryStr + "\r\n").getBytes("UTF-8"));

			String renameStatus = "";
			int renameCount = 0;
			boolean retryRenameFile = false;
			do
			{
				retryRenameFile = false;
				// Numbered copies are renamed to the new name with the same suffix, e.g. "a_2"
				// becomes "b_2"; the loop ends at the first missing copy.
				if (renameCount > 0)
				{
					googleDrive_GetFileID = GoogleDrive_GetFileID(filename + "_" + renameCount);
					if (googleDrive_GetFileID.length() == 0 || ProgressActivity.mProgressCanceled)
						break;

					url = new URL("https://www.googleapis.com/upload/drive/v2/files/" + googleDrive_GetFileID + "?uploadType=multipart");
					wrap = ByteBuffer.wrap(("--" + boundaryStr + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\r\n  \"title\": \"" + newFilename + "_" + renameCount + "\"\r\n}\r\n\r\n--" + boundaryStr + "\r\n").getBytes("UTF-8"));
				}

				mHttpsConnection = (HttpsURLConnection) url.openConnection();
				mHttpsConnection.setAllowUserInteraction(false);
				mHttpsConnection.setInstanceFollowRedirects(true);
				mHttpsConnection.setUseCaches(false);
				mHttpsConnection.setDoInput(true);
				mHttpsConnection.setDoOutput(true);
				mHttpsConnection.setRequestMethod("PUT");
				mHttpsConnection.setRequestProperty("Authorization", "Bearer " + FileTransfer.this.mAccessToken);
				mHttpsConnection.setRequestProperty("Content-Type", "multipart/related; boundary=\"" + boundaryStr + "\"");
				mHttpsConnection.connect();

				DataOutputStream renameConnectionOutputStream = new DataOutputStream(mHttpsConnection.getOutputStream());
				// The whole buffer is written; capacity equals the encoded body length because
				// wrap() covers the full array.
				renameConnectionOutputStream.write(wrap.array(), 0, wrap.capacity());

				BufferedReader reader = null;
				mStatusCode = mHttpsConnection.getResponseCode();
				if (mStatusCode >= 400)
					reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
				else
					reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

				StringBuilder errorMsgBuilder = new StringBuilder();
				String line;
				while ((line=reader.readLine()) != null)
					errorMsgBuilder.append(line);

				reader.close();
				reader = null;

				// Rename counts as success on 200, unlike delete, which expects 204.
				if (mStatusCode == HttpsURLConnection.HTTP_OK)
				{
					++renameCount;
					renameSuccessful = true;
					retryRenameFile = true;
					App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = true;
				}
				else if ((mStatusCode == HttpsURLConnection.HTTP_BAD_REQUEST || mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) && !ProgressActivity.mProgressCanceled)
				{
					renameStatus = errorMsgBuilder.toString();
					if (renameStatus.contains("Invalid Credentials") || renameStatus.contains("authError") || renameStatus.contains("Login Required") || renameStatus.contains("invalid_grant"))
					{
						if (mRefreshAuthCounter >= 10)
							ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
						else
						{
							++mRefreshAuthCounter;
							auth.mSelectedProfile = mSelectedProfile;
							auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
							UpdateAuthData();

							if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
								return GoogleDrive_RenameFile(filename, newFilename);
						}
					}
				}
				else if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND && renameCount == 0)
				{
					ResetGlobalCloudData(mSelectedProfile, 0, true);
					return GoogleDrive_RenameFile(filename, newFilename);
				}
				else if (!ProgressActivity.mProgressCanceled)
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, errorMsgBuilder.toString());
			}
			while (retryRenameFile);
		}
		catch (IOException e)
		{
			e.toString();
		}

		return renameSuccessful;
	}

	private boolean GoogleDrive_GetQuotaInfo()
	{
		// No interactive auth here, unlike delete and rename: if the stored token is empty the
		// quota query just fails.
		if (mAccessToken.length() == 0)
		{
			UpdateAuthData();

			if (mAccessToken.length() == 0)
				return false;
		}

		try
		{
			if (ProgressActivity.mProgressCanceled)
				return false;

			URL url = new URL("https://www.googleapis.com/drive/v2/about?access_token=" + FileTransfer.this.mAccessToken);
			mHttpsConnection = (HttpsURLConnection) url.openConnection();
			mHttpsConnection.setAllowUserInteraction(false);
			mHttpsConnection.setInstanceFollowRedirects(true);
			mHttpsConnection.setUseCaches(false);
			mHttpsConnection.setRequestMethod("GET");
			mHttpsConnection.connect();

			BufferedReader reader = null;
			mStatusCode = mHttpsConnection.getResponseCode();
			if (mStatusCode >= 400)
				reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
			else
				reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

			StringBuilder errorMsgBuilder = new StringBuilder();
			String line;
			while ((line=reader.readLine()) != null)
				errorMsgBuilder.append(line);

			reader.close();
			reader = null;

			if (mStatusCode == HttpsURLConnection.HTTP_OK)
			{
				String quotaStr = errorMsgBuilder.toString();
				int quotaPos = quotaStr.indexOf("\"quotaBytesTotal\"");
				if (quotaPos != -1)
				{
					int quota2nd = quotaPos + 17;
					String totalStr = quotaStr.substring(quota2nd);
					quota2nd = totalStr.indexOf(",");
					if (quota2nd != -1)
						totalStr = totalStr.substring(0, quota2nd);

					// The key is 17 characters long, so the substring starts right after it; the
					// ':', spaces and quotes are then stripped so a quoted or unquoted number
					// parses. Dividing by 1073741824 (2^30) gives GiB, e.g. 16106127360 bytes
					// becomes 15.0.
					mQuota = Double.parseDouble(totalStr.replace(":", "").replace(" ", "").replace("\"", "")) / 1073741824.0;
				}

				quotaPos = quotaStr.indexOf("\"quotaBytesUsed\"");
				if (quotaPos != -1)
				{
					// 16 is the length of "quotaBytesUsed" including its quotes.
					int quota2nd = quotaPos + 16;
					String usedStr = quotaStr.substring(quota2nd);
					quota2nd = usedStr.indexOf(",");
					if (quota2nd != -1)
						usedStr = usedStr.substring(0, quota2nd);

					// A used value of zero or below leaves mAvailable equal to the whole quota;
					// mQuotaReceived is only set when a positive total was parsed first, so a
					// reply lacking quotaBytesTotal returns whatever the flag held before.
					double usedBytes = Double.parseDouble(usedStr.replace(":", "").replace(" ", "").replace("\"", "")) / 1073741824.0;
					if (mQuota > 0.0d)
					{
						if (usedBytes > 0.0)
							mAvailable = mQuota - usedBytes;
						else
							mAvailable = mQuota;
						mQuotaReceived = true;
					}
				}
			}
			else if ((mStatusCode == HttpsURLConnection.HTTP_BAD_REQUEST || mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) && !ProgressActivity.mProgressCanceled)
			{
				String statusMsg = errorMsgBuilder.toString();
				if (statusMsg.contains("Invalid Credentials") || statusMsg.contains("authError") || statusMsg.contains("Login Required") || statusMsg.contains("invalid_grant"))
				{
					if (mRefreshAuthCounter >= 10)
						ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
					else
					{
						++mRefreshAuthCounter;
						auth.mSelectedProfile = mSelectedProfile;
						// The last argument is true here and false for delete and rename.
						auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, true);
						UpdateAuthData();

						if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
							return GoogleDrive_GetQuotaInfo();
					}
				}
			}
		}
		catch (IOException e)
		{
			e.toString();
		}

		return mQuotaReceived;
	}

	private boolean GoogleDrive_ClearCloud()
	{
		if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
		{
			auth.GoogleDrive_StartAuth(true);
			UpdateAuthData();

			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		// The main folder listing is refetched when empty or marked stale by an earlier delete or
		// rename.
		if (App.FtGlobals.mGoogleDrive_MainfolderContent.length() == 0 || App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated)
			App.FtGlobals.mGoogleDrive_MainfolderContent = FileTransfer.this.GoogleDrive_GetMainfolderContent();

		if (App.FtGlobals.mGoogleDrive_MainfolderContent.length() > 0)
		{
			String jsonStr = App.FtGlobals.mGoogleDrive_MainfolderContent;
			boolean deleteNextFile = false;
			do
			{
				deleteNextFile = false;
				// Each pass finds the next "drive#file" entry, takes the first "id" after it and
				// cuts the string past that ID, so every file in the listing is deleted once; the
				// loop stops when no entry is left.
				int itemPos = jsonStr.indexOf("\"drive#file\"");
				if (itemPos != -1)
				{
					deleteNextFile = true;
					String fileID = "";
					// 12 is the length of "drive#file" with its quotes; 4 below is the length of
					// "id" with quotes.
					itemPos += 12;
					int idPos = jsonStr.substring(itemPos).indexOf("\"id\"");
					if (idPos != -1)
					{
						idPos += 4;
						idPos += itemPos;
						fileID = jsonStr.substring(idPos);
						while (fileID.startsWith(":") || fileID.startsWith(" ") || fileID.startsWith("\""))
							fileID = fileID.substring(1);

						int quotePos = fileID.indexOf('\"');
						if (quotePos != -1)
							fileID = fileID.substring(0, quotePos);

						itemPos = idPos + fileID.length();
					}

					if (fileID.length() > 0)
						GoogleDrive_DeleteFile(null, fileID);

					jsonStr = jsonStr.substring(itemPos);
				}
			}
			while (deleteNextFile);
		}

		// The folder is deleted last; only if that succeeds is the cached cloud data reset.
		boolean clearSuccessful = GoogleDrive_DeleteFile(getCloudFolderName(), null);
		if (clearSuccessful)
			ResetGlobalCloudData(mSelectedProfile, 0, true);

		return clearSuccessful;
	}

	private boolean GoogleStorage_SharedProfileIsExpired()
	{
		long appExpirationDate = 0;
		// Cloud type 9 keeps its expiry per profile, others in one global preference; both are
		// seconds, compared with local time corrected by the server offset.
		if (mSelectedCloud == 9)
			appExpirationDate = FileTransferActivity.getSharedPreferencesLong("appExpirationDate" + mSelectedProfile);
		else
			appExpirationDate = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong("appExpirationDate", -1);

		long localTimeSec = System.currentTimeMillis() / 1000;
		localTimeSec += App.mDiffNosServerTimeVsLocalTime;

		// A missing or non-positive expiry counts as never expiring; while not expired the clear
		// flag is re-armed so the next expiry clears the cloud once.
		if (appExpirationDate <= 0 || appExpirationDate > localTimeSec)
		{
			PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("clearCloudIfExpired", true).apply();
			return false;
		}

		if (mSelectedCloud == 9)
		{
			int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
			if (sharedProfile != -1)
			{
				int cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
				// The count is decremented before the delete, so deleteCloudProfile receives the
				// new count.
				FileTransferActivity.putSharedPreferencesInt("cloudCount", --cloudCount);
				CloudPickerActivity.deleteCloudProfile(cloudCount, sharedProfile);
				if (App.getCurrentActivity().startsWith("ChatPicker"))
				{
					Intent cloudChooserIntent = new Intent(App.getContext(), ChatPickerActivity.class);
					cloudChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					App.getContext().startActivity(cloudChooserIntent);
				}

				if (App.getCurrentActivity().startsWith("FunctionChoice"))
				{
					Intent functionChoiceIntent = new Intent(App.getContext(), FunctionChoiceActivity.class);
					functionChoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					App.getContext().startActivity(functionChoiceIntent);
				}
			}
		}
		else
		{
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			if (defaultPreferences.getBoolean("clearCloudIfExpired", false))
			{
				// The flag is cleared only after a successful clear, so a failed clear is tried
				// again on the next check.
				if (GoogleStorage_ClearCloud())
					defaultPreferences.edit().putBoolean("clearCloudIfExpired", false).apply();
			}
		}

		return true;
	}

	public String GoogleStorage_GetBucketName()
	{
		String bucketName = "";
		// During a transfer download no bucket name is produced and an empty string is returned;
		// uploads use the job's download ID hash.
		if (mIsFileTransfer)
		{
			if (mFiletransferDownloadIsRunning)
				return bucketName;
			else
				bucketName = "bu_" + mTransferJob.mDownloadIdHash + "_t";
		}
		else
		{
			String profilePurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
			// An unknown purpose, or a shared profile whose share purpose is neither "corp" nor
			// "priv", yields an empty name.
			if (profilePurpose.equals("corp"))
				bucketName = "bu_" + mBucketID + "_c";
			else if (profilePurpose.equals("priv"))
				bucketName = "bu_" + mBucketID + "_p";
			else if (profilePurpose.equals("shar"))
			{
				profilePurpose = FileTransferActivity.getSharedPreferencesString("sharePurpose" + mSelectedProfile);
				if (profilePurpose.equals("corp"))
					bucketName = "bu_" + mBucketID + "_c";
				else if (profilePurpose.equals("priv"))
					bucketName = "bu_" + mBucketID + "_p";
			}
		}

		return bucketName;
	}

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean GoogleStorage_GetBucketID( boolean aCreateNew )
    {
        String responseString = "";
        // The bucket name comes from the transfer job only for file transfer uploads; in every
        // other case it stays empty and is left out of the URL.
        String bucketName = ( mIsFileTransfer && ! mFiletransferDownloadIsRunning ? mTransferJob.mDownloadIdHash : "" );
        String deviceid = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String userid = XMPPTransfer.getSharedPreferencesString_Cached("myXmppUserid");
        String phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");

        // Without a user id and phone number the server cannot identify the account, so no request
        // is made.
        if( userid == null || userid.isEmpty() ||
            phonenumber == null || phonenumber.isEmpty() )
            return false;

        try
        {
            InputStreamReader myInputStreamReader;
            BufferedReader myBufferedReader;

            // bucket name is only passed for file transfer downloads
            HttpsURLConnection connection = ( mIsFileTransfer && ! mFiletransferDownloadIsRunning ?
                    (HttpsURLConnection) ( new URL("https://transfer.example/xmpp/get_bucketid.php?deviceid=" + deviceid + "&userid=" + userid + "&phonenumber=" + phonenumber + "&createnew=" + ( aCreateNew ? "1" : "0" ) + "&bucketname=" + bucketName)).openConnection()
                    : (HttpsURLConnection) ( new URL("https://transfer.example/xmpp/get_bucketid.php?deviceid=" + deviceid + "&userid=" + userid + "&phonenumber=" + phonenumber + "&createnew=" + ( aCreateNew ? "1" : "0" ) )).openConnection() );

            connection.setAllowUserInteraction( false );
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("GET");

            // Basic auth for the bucket id service uses a fixed user name with the password from
            // App.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("service-user:"+App.XMPP_URLS_PASSWORD).getBytes(), Base64.NO_WRAP).trim() );
            connection.connect();

            myInputStreamReader = new InputStreamReader(connection.getInputStream());
            myBufferedReader = new BufferedReader(myInputStreamReader, 8192);

            String line = myBufferedReader.readLine();
            // Only the first line of the response is used as the bucket id; an empty line or empty
            // body counts as failure.
            if( line != null && line.length() > 0 )
                responseString = line;

            myInputStreamReader.close();
            myBufferedReader.close();
        }
        catch( IOException e )
        {
            return false;
        }

        if( responseString.length() == 0 )
            return false;

        mBucketID = responseString;
        // The bucket id is cached per profile so later uploads can reuse it without asking the
        // server again.
        FileTransferActivity.putSharedPreferencesString( "bucketID" + mSelectedProfile, mBucketID );
        return true;
    }

    private boolean GoogleStorage_UploadFile( String filename, int aPart )
    {
        // An expired shared profile fails immediately, before any authorization or network work.
        if( GoogleStorage_SharedProfileIsExpired() )
        {
            if( mShowTransferProgress )
                ProgressActivity.stopProgress();
            ToastActivity.ShowToast( App.getContext().getString( R.string.authorizationFailed ),0,"" );
            return false;
        }

        // A missing token starts interactive authorization; progress is hidden while it runs and
        // shown again at zero afterwards.
        if( mAccessToken.length() == 0 && ! ProgressActivity.mProgressCanceled )
        {
            if( mShowTransferProgress )
                ProgressActivity.stopProgress();

            auth.GoogleStorage_StartAuth( true );
            UpdateAuthData();

            if( mAccessToken.length() == 0 )
            {
                ToastActivity.ShowToast( App.getContext().getString( R.string.authorizationFailed ), 0 ,null );
                return false;
            }

            if( mShowTransferProgress )
                ProgressActivity.showProgress( 0, 0);
        }

        // Checked again after authorization, since the user may cancel while it runs.
        if( ProgressActivity.mProgressCanceled )
            return false;


        try
        {
            // The bucket id is looked up in memory first, then in the per-profile preferences, and
            // only then requested from the server.
            if( mBucketID == null || mBucketID.length() == 0 )
            {
                mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
                if( mBucketID == null || mBucketID.length() == 0 )
                {
                    if( ! GoogleStorage_GetBucketID( false ) )
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, "empty gsBucketID!");
                        return false;
                    }
                }
            }

            // Create bucket explicitly on first download
            if( mIsFileTransfer && mFiletransferDownloadIsRunning && filename.endsWith("_0C_G2CFT") )
                GoogleStorage_GetBucketID( true );


            final String bucketName = GoogleStorage_GetBucketName();
            // Parts after the first get a "_<part>" suffix; part 0 keeps the plain file name.
            final String partName = filename + (aPart > 0 ? "_" + aPart : "");
            HttpsURLConnection connection;
            URL url;
            url = new URL("https://www.googleapis.com/upload/storage/v1/b/" + bucketName + "/o?uploadType=media&name=" + getCloudFolderName() + "/" + partName);
            connection = (HttpsURLConnection) url.openConnection();
            // Stored in the static field so the connection is reachable from outside this method
            // while the upload runs.
            mHttpsConnection = connection;
            connection.setRequestMethod("POST");
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Chunked streaming sends the body without buffering it all in memory and without
            // knowing the length in advance.
            connection.setChunkedStreamingMode(8192);
            connection.connect();

            DataOutputStream myOutputStream;
            myOutputStream = new DataOutputStream( connection.getOutputStream() );
            if( mWriteBuf != null )
            {
                // write the buffer in chunks of 8192 bytes, updating the progress after each chunk
                long startOffset = 0;
                long endOffset = 0;
                while(startOffset < mWriteBufSize )
                {
                    long diff = mWriteBufSize - startOffset;
                    long copySize_max = 8192;
                    long copySize = ( diff > copySize_max ? copySize_max : diff );
                    endOffset = startOffset + copySize;

                    myOutputStream.write( Arrays.copyOfRange( mWriteBuf, (int) startOffset, (int) endOffset ),
                                            0, (int) copySize );
                    startOffset = endOffset;

                    if( mShowTransferProgress )
                    {
                        // Progress is scaled by m_BytesWrittenProgressFactor and capped at
                        // mAllFilesSize, so rounding or a large factor never reports more than the
                        // total.
                        mTransferJob.mProgress = (long) (( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor);
                        if( mTransferJob.mProgress > mAllFilesSize )
                            mTransferJob.mProgress = mAllFilesSize;
                        mTransferJob.mProgressMax = mAllFilesSize;

                        // With a single file the current-file and overall totals are equal, so
                        // only one progress pair is shown; otherwise both the per-file and overall
                        // values are reported.
                        if( mCurrentFileSize == mAllFilesSize )
                            ProgressActivity.showProgress( (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), mAllFilesSize );
                        else
                            ProgressActivity.showProgress( (long)( ( m_BytesCompleteForCurrentFile + endOffset ) * m_BytesWrittenProgressFactor ), mCurrentFileSize,
                                                           (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), mAllFilesSize );
                    }
                    else if( mShowSyncProgress )
                    {
                        ProgressActivity.showProgress( (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), mAllFilesSize,
                                App.mTotalEffort - App.mRemainingEffort + (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), App.mTotalEffort );
                    }

                    // handle pause/resume/cancel from the GUI
                    if( HandlePauseResumeCancel() == 1 ) // 1: cancel
                        return false;
                }

                // Only reached when the whole buffer was written; a cancel returns before this,
                // leaving m_BytesWritten unchanged.
                m_BytesWritten = endOffset;
            }

            myOutputStream.flush();
            myOutputStream.close();

            BufferedReader responseReader;
            mStatusCode = connection.getResponseCode();
            // For status 400 and above the body is read from the error stream, since the input
            // stream then throws instead of returning the error text.
            if( mStatusCode >= 400 )
                responseReader = new BufferedReader( new InputStreamReader( connection.getErrorStream() ) );
            else
                responseReader = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
            String sResponse;
            StringBuilder builder = new StringBuilder();
            while( ( sResponse = responseReader.readLine() ) != null )
                builder = builder.append(sResponse);
            responseReader.close();

            if( mStatusCode == 200 )
            {
                // A cancel that arrives after a successful upload still reports failure.
                if( ! ProgressActivity.mProgressCanceled )
                {
                    return true;
                }
                else
                    return false;
            }
            else if( ( mStatusCode == 400 || mStatusCode == 401 ) && ! ProgressActivity.mProgressCanceled )
            {
                final String message = builder.toString();
                // Only these credential-related messages trigger a token refresh; any other 400 or
                // 401 falls through and returns false without a toast.
                if( message.contains("Invalid Credentials") || message.contains("authError") || message.contains("Login Required") || message.contains("invalid_grant") )
                {
                    // mRefreshAuthCounter is never reset in this method, so across all calls at
                    // most 10 refreshes happen before failing.
                    if( mRefreshAuthCounter >= 10 ) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    } else {
                        ++mRefreshAuthCounter;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);
                        UpdateAuthData();
                        // Retries the same part only with a non-empty token; the recursion ends
                        // through the counter or a refresh that yields no token.
                        if( ! ProgressActivity.mProgressCanceled && ! mAccessToken.isEmpty() )
                            return GoogleStorage_UploadFile( filename, aPart );
                    }
                }
            }
            else if( mStatusCode == 404 && ! ProgressActivity.mProgressCanceled )
            {
                // try again with a new bucket id
                if( GoogleStorage_GetBucketID( true ) )
                    return GoogleStorage_UploadFile( filename, aPart );
                else
                    ToastActivity.ShowToast( App.getContext().getString(R.string.error ),mStatusCode,builder.toString() );
            }
            else if( ((mStatusCode >= 500) && (mStatusCode <= 504)) || (mStatusCode == 429)) // server error or rate limit: retry with backoff
            {
                // Up to 20 retries in total, and mRetryCounter is also never reset here, so it
                // limits all retries of this object.
                if( mRetryCounter >= 20 || ProgressActivity.mProgressCanceled )
                {
                    if( ! ProgressActivity.mProgressCanceled )
                        ToastActivity.ShowToast( App.getContext().getString(R.string.error ),mStatusCode,builder.toString() );
                }
                else
                {
                    try
                    {
                        Random RandomMilliseconds = new Random();
                        // more than 1 seconds!
                        int n = RandomMilliseconds.nextInt(1000) + 1; // n = 1..1000
                        // Linear backoff with jitter: the retry with mRetryCounter 0 waits
                        // 1001..2000 ms and the one with mRetryCounter 3 waits 4001..5000 ms.
                        Thread.sleep( ( 1 + mRetryCounter ) * 1000 + n );
                    }
                    catch (InterruptedException e1)
                    {
                        // nothing to do here
                    }

                    ++mRetryCounter;
                    return GoogleStorage_UploadFile( filename, aPart );
                }
            }
            else
            {
                if( ! ProgressActivity.mProgressCanceled )
                {
                    // A 403 with quotaExceeded is reported as 507 so the toast shows a
                    // storage-full code instead of a permission error.
                    if( mStatusCode == 403 && builder.toString().contains("quotaExceeded") )
                        mStatusCode = 507;
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error ), mStatusCode, builder.toString());
                }
            }
        }
        catch( IOException e )
        {
            // Any I/O error, including from the recursive retries above, ends in a generic error
            // toast and a false result.
            ToastActivity.ShowToast( App.getContext().getString(R.string.error),0,null );
        }

        return false;
    }

  private boolean GoogleStorage_DownloadFile(String filename, int downloadDuplictedFileIdx) {
    boolean ret = false;
    try {
      if(GoogleStorage_SharedProfileIsExpired() == true){
        if(mShowTransferProgress == true)
          ProgressActivity.stopProgress();
        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, "");
        return(false);
      }
      if(mAccessToken.length() == 0 && ProgressActivity.mProgressCanceled == false) {
        if(mShowTransferProgress == true)
          ProgressActivity.stopProgress();
        auth.GoogleStorage_StartAuth(true);
        UpdateAuthData();
        if(mAccessToken.length() == 0) {
          ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
          return false;
        }
        if(mShowTransferProgress == true)
          ProgressActivity.showProgress(0L, 0L);
      }

      String bucketID;
      String objectName;
      mReadBuf = null;

      if(mFiletransferDownloadIsRunning) {
        // During a running download the name has the form "bucket/object", and the bucket comes
        // from the name, not from the profile.
        String[] parts = filename.split("/");
        bucketID = parts[0];
        objectName = parts[1];
        if(downloadDuplictedFileIdx > 0)
          objectName += "_" + downloadDuplictedFileIdx;
      } else {
        // The bucket ID is looked up once per profile: first in shared preferences, then by asking
        // the service.
        if(mBucketID == null || mBucketID.length() == 0) {
          mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
          if(mBucketID == null || mBucketID.length() == 0)
            if(GoogleStorage_GetBucketID(false) == false) {
              ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, "empty gsBucketID!");
              return false;
            }
        }
        bucketID = GoogleStorage_GetBucketName();
        objectName = filename;
        if(downloadDuplictedFileIdx > 0)
          objectName += "_" + downloadDuplictedFileIdx;
      }

      // %2F is the encoded slash. It keeps the cloud folder and the file name together as one
      // object name in the URL path.
      URL url = new URL("https://www.googleapis.com/storage/v1/b/" + bucketID + "/o/" + getCloudFolderName() + "%2F" + objectName);
      reTryDownload:
      while(true) {
        mHttpsConnection = (HttpsURLConnection)url.openConnection();
        mHttpsConnection.setAllowUserInteraction(false);
        mHttpsConnection.setInstanceFollowRedirects(true);
        mHttpsConnection.setUseCaches(false);
        mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
        mHttpsConnection.setRequestMethod("GET");
        mHttpsConnection.connect();

        mStatusCode = mHttpsConnection.getResponseCode();

        BufferedReader responseReader;
        // For status 400 and above, the response body is only available from the error stream.
        if(mStatusCode >= 400)
          responseReader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
        else
          responseReader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
        String thisLine, jsonString = "";
        while((thisLine = responseReader.readLine()) != null)
          jsonString += thisLine;
        responseReader.close();

        // Only the mediaLink and size fields of the JSON metadata are used. They are found by
        // plain text search.
        if((mStatusCode == 200 || mStatusCode == 201) && ProgressActivity.mProgressCanceled == false) {
          String downloadURL = "";
          String keyword = "\"mediaLink\"";
          int indexStart = jsonString.indexOf(keyword);
          if(indexStart != -1) {
            // Skips the 11 characters of "mediaLink" with its quotes. What is left starts at the
            // separator, which the loop below strips.
            String subString = jsonString.substring(indexStart + 11);
            while(subString.charAt(0) == ':' || subString.charAt(0) == ' ' || subString.charAt(0) == '"') {
              subString = subString.substring(1);
            }
            int indexEnd = subString.indexOf('"');
            if(indexEnd != -1)
              subString = subString.substring(0, indexEnd);
            downloadURL = subString;
          }

          long filesize = 0;
          keyword = "\"size\": \"";
          indexStart = jsonString.indexOf(keyword);
          if(indexStart != -1) {
            String subString = jsonString.substring(indexStart + keyword.length());
            while(subString.charAt(0) == ':' || subString.charAt(0) == ' ' || subString.charAt(0) == '"') {
              subString = subString.substring(1);
            }
            // The size field is a quoted string, so the digits run up to the next quote. For
            // example, "size": "5120" gives 5120.
            filesize = Long.parseLong(subString.substring(0, subString.indexOf('"')));
          }
          // Falls back to the total of all files when the metadata reports no size. This covers a
          // single-file transfer where the caller already knows the length.
          if(filesize == 0 && mAllFilesSize > 0) {
            filesize = mAllFilesSize;
          }

          if(downloadURL.length() > 0) {
            url = new URL(downloadURL);
            // The media request is repeated only while mRetryCounter is below 10 and the progress
            // has not been cancelled.
            while(mRetryCounter < 10 && ProgressActivity.mProgressCanceled == false) {
              HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
              connection.setAllowUserInteraction(false);
              connection.setInstanceFollowRedirects(true);
              connection.setUseCaches(false);
              connection.setRequestMethod("GET");
              connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
              connection.setChunkedStreamingMode(8192);
              connection.connect();

              mStatusCode = connection.getResponseCode();
              if((mStatusCode == 200 || mStatusCode == 201) && ProgressActivity.mProgressCanceled == false) {
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[8192];
                // Preallocated to the reported size. The read loop below enlarges it if more bytes
                // arrive, so a size of 0 still works, just with a copy per chunk.
                mReadBuf = new byte[(int)filesize];
                int bytesRead = 0;
                int totalBytesRead = 0;
                while ((bytesRead = is.read(buffer)) != -1 && ProgressActivity.mProgressCanceled == false) {
                  totalBytesRead += bytesRead;
                  // grow the buffer when more data arrives than the reported size
                  if(totalBytesRead > filesize) {
                    byte[] newBuf = new byte[totalBytesRead];
                    // Copies only the bytes received before this chunk. The new chunk is copied in
                    // by the next statement at offset totalBytesRead - bytesRead.
                    System.arraycopy(mReadBuf, 0, newBuf, 0, totalBytesRead - bytesRead);
                    mReadBuf = newBuf;
                    filesize = totalBytesRead;
                  }
                  System.arraycopy(buffer, 0, mReadBuf, totalBytesRead - bytesRead, bytesRead);
                  if(mShowTransferProgress == true) {
                    mTransferJob.mProgress = m_BytesComplete + totalBytesRead;
                    mTransferJob.mProgressMax = mAllFilesSize;
                    // When this is the only file, one progress bar is enough. Otherwise both the
                    // per-file and the overall progress are shown.
                    if(mCurrentFileSize == mAllFilesSize)
                      ProgressActivity.showProgress(m_BytesComplete + totalBytesRead, mAllFilesSize);
                    else
                      ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + totalBytesRead, mCurrentFileSize, m_BytesComplete + totalBytesRead, mAllFilesSize);
                  } else if(mShowSyncProgress == true)
                    ProgressActivity.showProgress(m_BytesComplete + totalBytesRead, mAllFilesSize, (App.mTotalEffort - App.mRemainingEffort) + m_BytesComplete + totalBytesRead, App.mTotalEffort);
                  // A return value of 1 means the user cancelled. The partial data in mReadBuf is
                  // left as it is and the call reports failure.
                  if(HandlePauseResumeCancel() == 1)
                    return false;
                }

                // The caller reads the received length from m_BytesRead, because mReadBuf may be
                // larger than what was actually read.
                m_BytesRead = totalBytesRead;
                is.close();
                ret = true;
                break reTryDownload;
              } else if(((mStatusCode >= 500 && mStatusCode <= 504) || mStatusCode == 429) && (mRetryCounter < 20 && ProgressActivity.mProgressCanceled == false)) {
                try {
                  Random rand = new Random();
                  int milliSeconds = rand.nextInt(1000) + 1;
                  // Linear backoff plus 1 to 1000 ms of jitter. For example, with mRetryCounter at
                  // 2 the wait is 3001 to 4000 ms.
                  Thread.sleep(milliSeconds + (1000 * (mRetryCounter + 1)));
                } catch (InterruptedException ie) {
                }
                mRetryCounter++;
                // Restarts the whole download, including the metadata request. mRetryCounter is a
                // field, so the count carries over across these recursive calls.
                return(GoogleStorage_DownloadFile(filename, downloadDuplictedFileIdx));
              } else if(mStatusCode == 401 && ProgressActivity.mProgressCanceled == false) {
                // mRefreshAuthCounter persists across recursive calls, so at most ten token
                // refreshes are attempted before giving up.
                if(mRefreshAuthCounter < 10) {
                  mRefreshAuthCounter++;
                } else {
                  ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                  break reTryDownload;
                }
                auth.mSelectedProfile = mSelectedProfile;
                auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);
                UpdateAuthData();
                if(ProgressActivity.mProgressCanceled == false && !mAccessToken.isEmpty()) {
                  // Retries with the refreshed token by starting over. The metadata request is
                  // made again as well.
                  return(GoogleStorage_DownloadFile(filename, downloadDuplictedFileIdx));
                }
              } else if(ProgressActivity.mProgressCanceled == false) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, jsonString);
                break reTryDownload;
              }
            }
          } else if(ProgressActivity.mProgressCanceled == false) {
            // Metadata without a mediaLink is reported as 404.
            mStatusCode = 404;
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, jsonString);
          }
          break reTryDownload;
        } else if((mStatusCode == 400 || mStatusCode == 401) && ProgressActivity.mProgressCanceled == false) {
          // Only these error texts lead to a token refresh. Any other 400 or 401 ends the attempt
          // without a message.
          if(jsonString.contains("Invalid Credentials") || jsonString.contains("authError") || jsonString.contains("Login Required") || jsonString.contains("invalid_grant")) {
            if(mRefreshAuthCounter < 10) {
              mRefreshAuthCounter++;
            } else {
              ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
              break reTryDownload;
            }
            auth.mSelectedProfile = mSelectedProfile;
            auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);
            UpdateAuthData();
            if(ProgressActivity.mProgressCanceled == false && !mAccessToken.isEmpty()) {
              return(GoogleStorage_DownloadFile(filename, downloadDuplictedFileIdx));
            } else {
              break reTryDownload;
            }
          } else
            break reTryDownload;
        } else if(((mStatusCode >= 500 && mStatusCode <= 504) || mStatusCode == 429) && (mRetryCounter < 20 && ProgressActivity.mProgressCanceled == false)) {
          try {
            Random rand = new Random();
            int milliSeconds = rand.nextInt(1000) + 1;
            Thread.sleep(milliSeconds + (1000 * (mRetryCounter + 1)));
          } catch (InterruptedException ie) {
          }
          mRetryCounter++;
          return(GoogleStorage_DownloadFile(filename, downloadDuplictedFileIdx));
        } else if(ProgressActivity.mProgressCanceled == false) {
          // omega transfers wait for the file to appear on the cloud
          if(mStatusCode == 404 && mTransferJob != null && mTransferJob.mIsOmegaFiletransfer) {
            try {
              Thread.sleep(10000);
            } catch (InterruptedException ie) {
            }
            continue reTryDownload;
          }
          ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, jsonString);
          break reTryDownload;
        } else
          break reTryDownload;
      }
    } catch (IOException e) {
      // Any network error ends the download with a generic error and a false result.
      ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
    }
    return(ret);
  }

  private boolean GoogleStorage_DeleteFile(String filename) {
    long fileCounter = 0;
    boolean deleteOnlyFirstFile = false;
    // Without a token, interactive authorization runs first. The delete is abandoned if it still
    // yields no token.
    if(mAccessToken.length() == 0 && ProgressActivity.mProgressCanceled == false) {
      auth.GoogleStorage_StartAuth(true);
      UpdateAuthData();
      if(mAccessToken.length() == 0) {
        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
        return false;
      }
    }

    try {
      String bucketID;
      String objectName;
      if(ProgressActivity.mProgressCanceled == true)
        return false;

      // The same "bucket/object" naming as in the download applies here.
      if(mFiletransferDownloadIsRunning) {
        String[] parts = filename.split("/");
        bucketID = parts[0];
        objectName = parts[1];
      } else {
        if(mBucketID == null || mBucketID.length() == 0) {
          mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
          if(mBucketID == null || mBucketID.length() == 0)
            if(GoogleStorage_GetBucketID(false) == false) {
              ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, "empty gsBucketID!");
              return false;
            }
        }
        bucketID = GoogleStorage_GetBucketName();
        objectName = filename;
        // A full URL or the bucket itself names a single resource. There are no numbered
        // duplicates to follow, so only one delete is sent.
        if(filename.startsWith("https://") || filename.equals(bucketID))
          deleteOnlyFirstFile = true;
      }
      // duplicates are stored with the suffix "_1", "_2", ... and are deleted one after another
      while(true) {
        HttpsURLConnection connection;
        URL url;
        // Counter 0 targets the plain name. Counter 2 targets, for example, "photo_2".
        String target = fileCounter > 0 ? objectName + "_" + fileCounter : objectName;
        // A target equal to the bucket ID deletes the bucket itself, not an object inside it.
        if (target.startsWith("https://"))
          url = new URL(target);
        else if (target.equals(bucketID))
          url = new URL("https://www.googleapis.com/storage/v1/b/" + bucketID);
        else
          url = new URL("https://www.googleapis.com/storage/v1/b/" + bucketID + "/o/" + getCloudFolderName() + "%2F" + target);
        connection = (HttpsURLConnection) url.openConnection();
        mHttpsConnection = connection;
        mHttpsConnection.setAllowUserInteraction(false);
        mHttpsConnection.setInstanceFollowRedirects(true);
        mHttpsConnection.setUseCaches(false);
        mHttpsConnection.setRequestMethod("DELETE");
        mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
        mHttpsConnection.connect();

        mStatusCode = mHttpsConnection.getResponseCode();

        BufferedReader responseReader;
        if (mStatusCode >= 400)
          responseReader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
        else
          responseReader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
        String thisLine, jsonString = "";
        while ((thisLine = responseReader.readLine()) != null)
          jsonString += thisLine;
        responseReader.close();

        // 204 means deleted. The loop then moves on to the next suffix and stops at the first
        // status that is not 204.
        if (mStatusCode == 204) {
          fileCounter++;
          if (deleteOnlyFirstFile)
            break;
        } else if ((mStatusCode == 400 || mStatusCode == 401) && ProgressActivity.mProgressCanceled == false) {
          if (jsonString.contains("Invalid Credentials") || jsonString.contains("authError") || jsonString.contains("Login Required") || jsonString.contains("invalid_grant")) {
            if (mRefreshAuthCounter < 10) {
              mRefreshAuthCounter++;
            } else {
              ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
              break;
            }
            auth.mSelectedProfile = mSelectedProfile;
            auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);
            UpdateAuthData();
            if (ProgressActivity.mProgressCanceled == false && !mAccessToken.isEmpty()) {
              // Starting over resets fileCounter, so objects already deleted are requested again.
              // Those requests fail, which ends the loop.
              return(GoogleStorage_DeleteFile(filename));
            } else
              break;
          } else
            break;
        } else if (((mStatusCode >= 500 && mStatusCode <= 504) || mStatusCode == 429) && (mRetryCounter < 20 && ProgressActivity.mProgressCanceled == false)) {
          try {
            Random rand = new Random();
            int milliSeconds = rand.nextInt(1000) + 1;
            Thread.sleep(milliSeconds + (1000 * (mRetryCounter + 1)));
          } catch (InterruptedException ie) {
          }
          mRetryCounter++;
          return(GoogleStorage_DeleteFile(filename));
        } else if (ProgressActivity.mProgressCanceled == false) {
          ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, jsonString);
          break;
        } else
          break;
      }
    } catch (IOException e) {
      // the result only depends on whether a file was deleted before the error
    }
    // Success means at least one object was deleted, even if a later request failed or threw.
    return(fileCounter > 0 ? true : false);
  }

	private boolean GoogleStorage_RenameFile(String oldFileName, String newFileName)
	{
		if (GoogleStorage_SharedProfileIsExpired())
		{
			ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, "");
			return false;
		}

		if (mAccessToken.length() == 0 && (!ProgressActivity.mProgressCanceled))
		{
			auth.GoogleStorage_StartAuth(true);
			UpdateAuthData();
			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		int i = 0;
		try
		{
			if (!ProgressActivity.mProgressCanceled)
			{
				// The bucket ID is looked up in memory, then in the saved preferences for this
				// profile, and only then from the server.
				if (mBucketID == null || mBucketID.length() == 0)
				{
					mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID"+mSelectedProfile);

					if (mBucketID == null || mBucketID.length() == 0)
					{
						if (!GoogleStorage_GetBucketID(false))
						{
							ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, "empty gsBucketID!");
							return false;
						}
					}
				}

				String gsBucketName = GoogleStorage_GetBucketName();

				boolean FileFound = true;
				String Result;
				while (FileFound)
				{
					FileFound = false;

					String tempOldFileName = oldFileName + (i>0 ? "_"+i : "");
					String tempNewFileName = newFileName + (i>0 ? "_"+i : "");

					// A rename is a server-side copy (rewriteTo) to the new name followed by a
					// DELETE of the old object; each round handles one chunk, the first without a
					// suffix and later ones with "_1", "_2" and so on.
					mHttpsConnection = (HttpsURLConnection) new URL("https://www.googleapis.com/storage/v1/b/" + gsBucketName + "/o/" + getCloudFolderName() + "%2F" + tempOldFileName + "/rewriteTo/b/" + gsBucketName + "/o/" + getCloudFolderName() + "%2F" + tempNewFileName).openConnection();
					mHttpsConnection.setAllowUserInteraction(false);
					mHttpsConnection.setInstanceFollowRedirects(true);
					mHttpsConnection.setUseCaches(false);
					mHttpsConnection.setRequestMethod("POST");
					mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
					mHttpsConnection.connect();

					BufferedReader reader;
					mStatusCode = mHttpsConnection.getResponseCode();

					if (mStatusCode >= 400)
					{
						reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
					}
					else
					{
						reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
					}

					StringBuilder outputString = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null)
					{
						outputString.append(line);
					}

					reader.close();

					if (mStatusCode == 200)
					{
						mHttpsConnection = (HttpsURLConnection) new URL("https://www.googleapis.com/storage/v1/b/" + gsBucketName + "/o/" + getCloudFolderName() + "%2F" + tempOldFileName).openConnection();
						mHttpsConnection.setAllowUserInteraction(false);
						mHttpsConnection.setInstanceFollowRedirects(true);
						mHttpsConnection.setUseCaches(false);
						mHttpsConnection.setRequestMethod("DELETE");
						mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
						mHttpsConnection.connect();

						BufferedReader reader1;
						mStatusCode = mHttpsConnection.getResponseCode();

						if (mStatusCode >= 400)
						{
							reader1 = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
						}
						else
						{
							reader1 = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
						}

						while (reader1.readLine() != null)
						{
							// nothing to do
						}

						reader1.close();

						// Only a confirmed delete (204) moves on to the next numbered chunk; a
						// copy whose delete fails ends the loop, so the old object remains beside
						// the new one.
						if (mStatusCode == 204)
						{
							FileFound = true;
							i++;
						}
					}
					else if (mStatusCode == 400 || mStatusCode == 401) // FAILED to load
					{
						if (ProgressActivity.mProgressCanceled) {break;}

						Result = outputString.toString();
						if (Result.contains("Invalid Credentials") || Result.contains("authError") || Result.contains("Login Required") || Result.contains("invalid_grant"))
						{
							// mRefreshAuthCounter is an instance field that is never reset here,
							// so the limit of 10 refreshes covers every call on this object, not
							// just this request.
							if (mRefreshAuthCounter >= 10)
							{
								ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
								break;
							}
							mRefreshAuthCounter++;
							auth.mSelectedProfile = mSelectedProfile;
							auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);

							UpdateAuthData();

							if (ProgressActivity.mProgressCanceled || mAccessToken.isEmpty()) {break;}

							// The retry restarts from the unsuffixed name; chunks already renamed
							// answer as missing and end the loop there, so a refresh after the
							// first chunk can stop the rename early.
							return GoogleStorage_RenameFile(oldFileName, newFileName);
						}
						break;
					}
					else if (((mStatusCode >= 500 && mStatusCode <= 504) || mStatusCode == 429) && mRetryCounter < 20 && (!ProgressActivity.mProgressCanceled)) //retry with increasing delay on server errors and rate limiting
					{
						try
						{
							Random rand = new Random();
							int RandomWaitTime = rand.nextInt(1000) + 1;
							// Back-off grows by one second per earlier retry plus up to one second
							// of jitter: the third retry (mRetryCounter 2) waits between 3001 and
							// 4000 ms.
							Thread.sleep(RandomWaitTime + (1000 * (mRetryCounter + 1)));
						}
						catch (InterruptedException ignored) {}
						// mRetryCounter is never reset here either, so the 20 retries are shared
						// by all calls on this object; the recursive call also repeats the auth
						// and bucket checks.
						mRetryCounter++;
						return GoogleStorage_RenameFile(oldFileName, newFileName);
					}
					else // error
					{
						if ((!ProgressActivity.mProgressCanceled))
						{
							ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, outputString.toString());
						}
						break;
					}
				}
				// Success means at least one chunk was moved, so a failure on a later chunk still
				// returns true while earlier chunks already carry the new name.
				return i > 0;
			}
		}
		catch (IOException e)
		{
			String msg = "GoogleStorage_RenameFile: " + e;
		}

		return i > 0;
	}

	private boolean GoogleStorage_GetQuotaInfo()
	{
		mQuota = 30;
		// The quota is a fixed 30; mAllCompsizeInCloud is taken as bytes, so 5368709120 bytes
		// gives 5 GB used and 25 left.
		mAvailable = mQuota - ((double) mAllCompsizeInCloud / 1024 / 1024 / 1024);
		mQuotaReceived = true;
		return true;
	}

	private boolean GoogleStorage_ClearCloud()
	{
		if(mAccessToken.length() == 0 && (!ProgressActivity.mProgressCanceled))
		{
			auth.GoogleStorage_StartAuth(true);
			UpdateAuthData();
			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		try
		{
			if (!ProgressActivity.mProgressCanceled)
			{
				if (mBucketID == null || mBucketID.length() == 0)
				{
					mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID"+mSelectedProfile);

					if (mBucketID == null || mBucketID.length() == 0)
					{
						if (!GoogleStorage_GetBucketID(false))
						{
							ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, "empty gsBucketID!");
							return false;
						}
					}
				}

				String gsBucketName = GoogleStorage_GetBucketName();

				mHttpsConnection = (HttpsURLConnection)new URL("https://www.googleapis.com/storage/v1/b/" + gsBucketName + "/o").openConnection();
				mHttpsConnection.setAllowUserInteraction(false);
				mHttpsConnection.setInstanceFollowRedirects(true);
				mHttpsConnection.setUseCaches(false);
				mHttpsConnection.setRequestMethod("GET");
				mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
				mHttpsConnection.connect();

				BufferedReader reader;
				String Result = "";
				mStatusCode = mHttpsConnection.getResponseCode();

				if (mStatusCode >= 400)
				{
					reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
				}
				else
				{
					reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
				}

				StringBuilder outputString = new StringBuilder();
				String tempString;

				while ((tempString = reader.readLine()) != null)
				{
					outputString.append(tempString);
				}

				reader.close();

				if (mStatusCode == 200) // SUCCESSFUL
				{
					Result = outputString.toString();
				}
				else if (((mStatusCode >= 500 && mStatusCode <= 504) || mStatusCode == 429) && mRetryCounter < 20 && (!ProgressActivity.mProgressCanceled)) //retry with increasing delay on server errors and rate limiting
				{
					try
					{
						Random rand = new Random();
						int RandomWaitTime = rand.nextInt(1000) + 1;
						Thread.sleep(RandomWaitTime + (1000 * (mRetryCounter + 1)));
					}
					catch (InterruptedException ignored) {}
					mRetryCounter++;
					return GoogleStorage_ClearCloud();
				}
				else if ((mStatusCode == 400 || mStatusCode == 401) && (!ProgressActivity.mProgressCanceled)) // FAILED to load
				{
					String ErrorResult = outputString.toString();
					if (ErrorResult.contains("Invalid Credentials") || ErrorResult.contains("authError") || ErrorResult.contains("Login Required") || ErrorResult.contains("invalid_grant"))
					{
						if (mRefreshAuthCounter >= 10)
						{
							ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
						}
						else
						{
							mRefreshAuthCounter++;
							auth.mSelectedProfile = mSelectedProfile;
							auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);

							UpdateAuthData();

							if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
							{
								return GoogleStorage_ClearCloud();
							}
						}
					}
				}
				else // error
				{
					if ((!ProgressActivity.mProgressCanceled))
					{
						ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, outputString.toString());
					}
				}


				// The listing is scanned as plain text rather than parsed as JSON: each pass takes
				// the value after the next "selfLink" key and cuts Result past it, ending when no
				// key remains.
				if (Result.length() > 0)
				{
					boolean FileFound = true;
					while (FileFound)
					{
						FileFound = false;
						int tempSelfLinkIndex = Result.indexOf("\"selfLink\"");

						if(tempSelfLinkIndex != -1)
						{
							String SelfLink = Result.substring(tempSelfLinkIndex + 10);

							// Strips the colon, spaces and opening quote between the key and its
							// value, so both "selfLink":"x" and "selfLink": "x" give x.
							while (SelfLink.startsWith(":") || SelfLink.startsWith(" ") || SelfLink.startsWith("\""))
							{
								SelfLink = SelfLink.substring(1);
							}

							int tempChapterNameEndIndex = SelfLink.indexOf('"');
							if (tempChapterNameEndIndex != -1)
							{
								SelfLink = SelfLink.substring(0, tempChapterNameEndIndex);
							}

							// 10 is the length of "selfLink" with its quotes; the stripped
							// separator characters are not counted, so the next search starts a
							// few characters early, which is harmless because it still lies inside
							// the value just read.
							tempSelfLinkIndex += 10 + SelfLink.length();

							if (SelfLink.length() > 0)
							{
								// Only objects whose link contains this app's cloud folder are
								// deleted; other objects in the bucket are left alone.
								if (SelfLink.contains(getCloudFolderName()))
								{
									GoogleStorage_DeleteFile(SelfLink);
								}
							}

							Result = Result.substring(tempSelfLinkIndex);
							FileFound = true;
						}
					}
				}

				// The local cloud totals are reset even when the listing failed or some deletes
				// did not succeed.
				ResetGlobalCloudData(mSelectedProfile, 0, true);
				return true;
			}
		}
		catch (IOException e)
		{
			String msg = "GoogleStorage_ClearCloud: " + e;
		}

		return false;
	}

	private long OneDrive_GetFileSize(String Title, int i)
	{
		long FileSize = 0;

		try
		{
			// The OneDrive token goes in the query string instead of an Authorization header; i
			// selects the numbered chunk as in the Google rename.
			mHttpsConnection = (HttpsURLConnection)new URL("https://api.onedrive.com/v1.0/drive/root:/" + getCloudFolderName() + "/" + Title + (i>0 ? "_"+i : "") + ".g2c" + "?access_token="+mAccessToken).openConnection();
			mHttpsConnection.setAllowUserInteraction(false);
			mHttpsConnection.setInstanceFollowRedirects(true);
			mHttpsConnection.setUseCaches(false);
			mHttpsConnection.setRequestMethod("GET");
			mHttpsConnection.connect();

			DataInputStream reader;
			String Result = "";
			mStatusCode = mHttpsConnection.getResponseCode();

			if (mStatusCode >= 400) // FAILED to load
			{
				reader = new DataInputStream(mHttpsConnection.getErrorStream());
			}
			else // SUCCESSFUL
			{
				reader = new DataInputStream(mHttpsConnection.getInputStream());
			}

			StringBuilder outputString = new StringBuilder();
			String tempString;

			while ((tempString = reader.readLine()) != null)
			{
				outputString.append(tempString);
			}

			reader.close();

			if (mStatusCode == 200 || mStatusCode == 201) // SUCCESSFUL
			{
				Result = outputString.toString();
				// The size is the text from "size": up to the next comma, so a size that is the
				// last field of its object, followed by "}", would throw.
				int SizeStart = Result.indexOf("\"size\":");
				if (SizeStart != -1)
				{
					String Size = Result.substring(SizeStart + 7);
					Size = Size.substring(0, Size.indexOf(','));
					// A size that does not parse throws NumberFormatException, which the
					// IOException handler does not catch.
					FileSize = Long.parseLong(Size);
				}
			}
			else if (mStatusCode == 400 || mStatusCode == 401)
			{
				Result = outputString.toString();
				// These phrases mark an expired OneDrive token; other 400 or 401 bodies return 0
				// without a message.
				if (Result.contains("The code has expired") || Result.contains("request_token_expired") || Result.contains("unauthenticated"))  // access token expired
				{
					if (mRefreshAuthCounter >= 10)
					{
						ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
						return FileSize;
					}
					mRefreshAuthCounter++;
					auth.mSelectedProfile = mSelectedProfile;
					auth.OneDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
					UpdateAuthData();

					if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
					{
						return OneDrive_GetFileSize(Title, i);
					}
				}
			}
			else // error
			{
				if ((!ProgressActivity.mProgressCanceled))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, outputString.toString());
				}
			}
		}
		catch (IOException e)
		{
			String msg = "OneDrive_GetFileSize: " + e;
		}

		// 0 stands for both an empty file and every failure, so callers cannot tell them apart.
		return FileSize;
	}

//**************************************************************************************************
//**************************************************************************************************
//**************************************************************************************************

	//**********************************************************************************************
	//**********************************************************************************************
	//**********************************************************************************************
	private boolean OneDrive_UploadFile(String ID, int Counter)
	{
		boolean retval = false;

		try
		{
			// With no access token, a fresh authorization is started; the progress dialog is
			// stopped first and reopened only if a token was obtained.
			if ((mAccessToken.length() == 0) && (!ProgressActivity.mProgressCanceled))
			{
				if (mShowTransferProgress)
				{
					ProgressActivity.stopProgress();
				}

				auth.OneDrive_StartAuth(true);

				UpdateAuthData();

				if (mAccessToken.length() == 0)
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);

					return retval;
				}

				if (mShowTransferProgress)
				{
					ProgressActivity.showProgress(0, 0);
				}
			}

			HttpsURLConnection tmpConnection;

			// Uploads during a filetransfer that uses an extra subdir go into a folder named by
			// the download hash; downloads and other uploads use the cloud folder directly.
			if ((mIsFileTransfer) && (!mFiletransferDownloadIsRunning) && (mTransferJob.mUseAdditionalSubdir))
			{
				// put file to the filetransfer's subdir
				URL url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + getCloudFolderName() + "/" + mTransferJob.mDownloadIdHash + "/" + ID + (Counter > 0 ? "_" + Counter : "") + ".g2c" + ":/content?access_token=" + mAccessToken);
				tmpConnection = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				URL url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + getCloudFolderName() + "/" + ID + (Counter > 0 ? "_" + Counter : "") + ".g2c" + ":/content?access_token=" + mAccessToken);
				tmpConnection = (HttpsURLConnection) url.openConnection();
			}

			// The connection is kept in a static field so other code can reach the current
			// request; a later transfer on any instance replaces it.
			mHttpsConnection = tmpConnection;

			mHttpsConnection.setAllowUserInteraction(false);
			mHttpsConnection.setInstanceFollowRedirects(true);
			mHttpsConnection.setDoInput(true);
			mHttpsConnection.setDoOutput(true);
			mHttpsConnection.setUseCaches(false);

			mHttpsConnection.setRequestMethod("PUT");

			// Chunked streaming sends the body without a known length and without buffering it all
			// in memory first.
			mHttpsConnection.setChunkedStreamingMode(8192);

			mHttpsConnection.connect();

			DataOutputStream output = new DataOutputStream(mHttpsConnection.getOutputStream());

			int StartPos = 0;
			int BufSize;

			byte[] tempArray;

			if (mWriteBuf != null)
			{
				// write the buffer in chunks of at most 8192 bytes
				while (StartPos < mWriteBufSize)
				{
					// Chunk length is the smaller of 8192 and the bytes left, e.g. mWriteBufSize
					// 20000 gives chunks of 8192, 8192 and 3616.
					BufSize = (mWriteBufSize - StartPos) > 8192 ? 8192 : mWriteBufSize - StartPos;

					tempArray = Arrays.copyOfRange(mWriteBuf, StartPos, StartPos + BufSize);

					output.write(tempArray, 0, BufSize);

					StartPos = StartPos + BufSize;

					if (mShowTransferProgress)
					{
						// Progress is scaled by m_BytesWrittenProgressFactor and clamped to
						// mAllFilesSize so the bar cannot pass its maximum.
						mTransferJob.mProgress = (long) ((m_BytesComplete + StartPos) * m_BytesWrittenProgressFactor);

						if (mTransferJob.mProgress > mAllFilesSize)
						{
							mTransferJob.mProgress = mAllFilesSize;
						}

						mTransferJob.mProgressMax = mAllFilesSize;

						// When this file is the whole job only one bar is shown; otherwise the
						// per-file and overall bars are updated together.
						if (mCurrentFileSize == mAllFilesSize)
						{
							ProgressActivity.showProgress((long) ((m_BytesComplete + StartPos) * m_BytesWrittenProgressFactor), mAllFilesSize);
						}
						else
						{
							ProgressActivity.showProgress((long) ((m_BytesCompleteForCurrentFile + StartPos) * m_BytesWrittenProgressFactor), mCurrentFileSize, (long) ((m_BytesComplete + StartPos) * m_BytesWrittenProgressFactor), mAllFilesSize);
						}
					}
					else if (mShowSyncProgress)
					{
						ProgressActivity.showProgress((long) ((m_BytesComplete + StartPos) * m_BytesWrittenProgressFactor), mAllFilesSize, App.mTotalEffort - App.mRemainingEffort + (long) ((m_BytesComplete + StartPos) * m_BytesWrittenProgressFactor), App.mTotalEffort);
					}

					// A cancel returns false without closing the output stream, so the partial
					// upload is never completed.
					if (HandlePauseResumeCancel() == 1) // CANCEL
					{
						return retval;
					}
				}

				// m_BytesWritten is set only after the whole buffer was sent; a cancel leaves its
				// previous value.
				m_BytesWritten = StartPos;
			}

			output.flush();

			output.close();

			BufferedReader input;

			mStatusCode = mHttpsConnection.getResponseCode();

			// For 400 and above HttpsURLConnection throws on getInputStream, so the error body
			// must be read from getErrorStream.
			if (mStatusCode >= 400)
			{
				input = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
			}
			else
			{
				input = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
			}

			StringBuilder response = new StringBuilder();

			String line;

			while ((line = input.readLine()) != null)
			{
				response.append(line);
			}

			input.close();

			// A cancel during the request turns even a 200 or 201 reply into a failure.
			if (((mStatusCode == 200) || (mStatusCode == 201)) && (!ProgressActivity.mProgressCanceled))
			{
				retval = true;
			}
			else if (((mStatusCode == 400) || (mStatusCode == 401)) && (!ProgressActivity.mProgressCanceled))
			{
				String err_text = response.toString();

				// Only these token-expiry texts trigger a refresh; any other 400 or 401 reply
				// returns false with no toast.
				if (
					(err_text.contains("The code has expired"))
					||
					(err_text.contains("request_token_expired"))
					||
					(err_text.contains("unauthenticated"))
					)
				{
					// mRefreshAuthCounter is never reset here, so at most ten refresh-and-retry
					// rounds happen in total across all calls on this object, not ten per request.
					if (mRefreshAuthCounter < 10)
					{
						mRefreshAuthCounter++;

						auth.mSelectedProfile = mSelectedProfile;
						auth.OneDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);

						UpdateAuthData();

						if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
						{
							// The retry re-sends the whole buffer from the start with the
							// refreshed token; the recursion depth is bounded by the shared
							// refresh counter.
							retval = OneDrive_UploadFile(ID, Counter);
						}
					}
					else
					{
						ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
					}
				}
			}
			else
			{
				// Handle HTTP-Response
				if ((mStatusCode != 200) && (mStatusCode != 201))
				{
					if (!ProgressActivity.mProgressCanceled)
					{
						ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response.toString());
					}
				}
			}
		}

		catch (IOException e)
		{
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return retval;
	}

	//**********************************************************************************************
	//**********************************************************************************************
	//**********************************************************************************************
	private boolean OneDrive_DownloadFile(String ID, int Counter)
	{
		boolean retval = false;

		try
		{
			if ((mAccessToken.length() == 0) && (!ProgressActivity.mProgressCanceled))
			{
				if (mShowTransferProgress)
				{
					ProgressActivity.stopProgress();
				}

				auth.OneDrive_StartAuth(true);

				UpdateAuthData();

				if (mAccessToken.length() == 0)
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);

					return retval;
				}

				if (mShowTransferProgress)
				{
					ProgressActivity.showProgress(0, 0);
				}
			}

			// mReadBuf is cleared first so a failed or cancelled download never leaves the
			// previous file's data behind.
			mReadBuf = null;

			// The size is fetched before the download so the buffer can be allocated once; it is
			// narrowed to int, so files of 2 GB or more do not fit.
			long FileSize = OneDrive_GetFileSize(ID, Counter);

			URL url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + getCloudFolderName() + "/" + ID + (Counter > 0 ? "_" + Counter : "") + ".g2c" + ":/content?access_token=" + mAccessToken);
			HttpsURLConnection tmpConnection = (HttpsURLConnection) url.openConnection();

			mHttpsConnection = tmpConnection;

			mHttpsConnection.setAllowUserInteraction(false);
			mHttpsConnection.setInstanceFollowRedirects(true);
			mHttpsConnection.setUseCaches(false);

			mHttpsConnection.setRequestMethod("GET");

			mHttpsConnection.setChunkedStreamingMode(8192);

			mHttpsConnection.connect();

			mStatusCode = mHttpsConnection.getResponseCode();

			BufferedReader input;

			if (((mStatusCode == 200) || (mStatusCode == 201)) && (!ProgressActivity.mProgressCanceled))
			{
				InputStream InStream = mHttpsConnection.getInputStream();

				byte[] buffer = new byte[8192];
				int bytesRead;
				int BytesReadTotal = 0;
				int TempLen = 0;
				int FileSize_Int = (int) FileSize;

				mReadBuf = new byte[FileSize_Int];

				// A cancel ends the loop and still returns true with the partial data, unless
				// HandlePauseResumeCancel reports the cancel first.
				while (((bytesRead = InStream.read(buffer)) != -1) && (!ProgressActivity.mProgressCanceled))
				{
					TempLen = BytesReadTotal + bytesRead;

					// grow the buffer if more data arrives than the reported file size
					if (TempLen > FileSize_Int)
					{
						byte[] newReadBuf = new byte[TempLen];
						System.arraycopy(mReadBuf, 0, newReadBuf, 0, BytesReadTotal);
						mReadBuf = newReadBuf;
						FileSize_Int = TempLen;
					}

					// If fewer bytes arrive than reported, mReadBuf keeps its full length and the
					// tail stays zero; m_BytesRead holds the real count.
					System.arraycopy(buffer, 0, mReadBuf, BytesReadTotal, bytesRead);

					BytesReadTotal = TempLen;

					if (mShowTransferProgress)
					{
						mTransferJob.mProgress = m_BytesComplete + BytesReadTotal;
						mTransferJob.mProgressMax = mAllFilesSize;

						if (mCurrentFileSize == mAllFilesSize)
						{
							ProgressActivity.showProgress(m_BytesComplete + BytesReadTotal, mAllFilesSize);
						}
						else
						{
							ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + BytesReadTotal, mCurrentFileSize, m_BytesComplete + BytesReadTotal, mAllFilesSize);
						}
					}
					else if (mShowSyncProgress)
					{
						ProgressActivity.showProgress(m_BytesComplete + BytesReadTotal, mAllFilesSize, App.mTotalEffort - App.mRemainingEffort + m_BytesComplete + BytesReadTotal, App.mTotalEffort);
					}

					// Returning here leaves mReadBuf partly filled and m_BytesRead unchanged.
					if (HandlePauseResumeCancel() == 1) // CANCEL
					{
						return retval;
					}
				}

				m_BytesRead = BytesReadTotal;

				InStream.close();

				retval = true;
			}
			else
			{
				retval = false;

				if (mStatusCode >= 400)
				{
					input = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
				}
				else
				{
					input = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
				}

				StringBuilder response = new StringBuilder();
				String line;

				while ((line = input.readLine()) != null)
				{
					response.append(line);
				}

				input.close();

				if (
					((mStatusCode == 400)
					||
					(mStatusCode == 401))
					&&
					(!ProgressActivity.mProgressCanceled)
					)
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, response.toString());
				}
				else
				{
					if (!ProgressActivity.mProgressCanceled)
					{
						ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response.toString());
					}
				}
			}
		}
		catch (IOException e)
		{
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return retval;
	}

	//**********************************************************************************************
	//**********************************************************************************************
	//**********************************************************************************************
	private boolean OneDrive_DeleteFile(String ID)
	{
		boolean retval = false;

		if ((mAccessToken.length() == 0) && (!ProgressActivity.mProgressCanceled))
		{
			auth.OneDrive_StartAuth(true);

			UpdateAuthData();

			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);

				return retval;
			}
		}

		boolean deletion_done = false;

		int Counter = 0;

		try
		{
			// only single files have numbered versions ("_1", "_2", ...) to delete as well
			boolean DeleteVersions = false;

			URL url;

			String cloud_folder_name = getCloudFolderName();

			// A running filetransfer download whose ID is the download hash deletes the whole
			// subfolder; an ID equal to the cloud folder name deletes the folder itself; anything
			// else is a single ".g2c" file plus its numbered versions.
			if ((mIsFileTransfer) && (mFiletransferDownloadIsRunning) && (ID.equals(mTransferJob.mDownloadIdHash)))
			{
				// filetransfer subdir
				url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + cloud_folder_name + "/" + ID + "?access_token=" + mAccessToken);
			}
			else if (!ID.equals(cloud_folder_name))
			{
				DeleteVersions = true;

				url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + cloud_folder_name + "/" + ID + ".g2c?access_token=" + mAccessToken);
			}
			else
			{
				url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + cloud_folder_name + "?access_token=" + mAccessToken);
			}

			// For a single file the loop keeps deleting "_1", "_2", ... until a request returns
			// something other than 204, so the non-204 reply for the first missing version is how
			// the loop ends; retval stays true if at least one deletion succeeded.
			do
			{
				if (Counter > 0)
				{
					url = new URL("https://api.onedrive.com/v1.0/drive/root:/" + cloud_folder_name + "/" + ID + "_" + Counter + ".g2c" + "?access_token=" + mAccessToken);
				}

				HttpsURLConnection tmpConnection = (HttpsURLConnection) url.openConnection();
				mHttpsConnection = tmpConnection;

				mHttpsConnection.setAllowUserInteraction(false);
				mHttpsConnection.setInstanceFollowRedirects(true);
				mHttpsConnection.setUseCaches(false);

				mHttpsConnection.setRequestMethod("DELETE");

				mHttpsConnection.setChunkedStreamingMode(8192);

				mHttpsConnection.connect();

				BufferedReader input;

				mStatusCode = mHttpsConnection.getResponseCode();

				if (mStatusCode >= 400)
				{
					input = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
				}
				else
				{
					input = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
				}

				StringBuilder response = new StringBuilder();
				String line;

				while ((line = input.readLine()) != null)
				{
					response.append(line);
				}

				input.close();

				if (mStatusCode == 204)
				{
					retval = true;

					Counter++;

					deletion_done = true;
				}
				else
				{
					deletion_done = false;

					if (
						((mStatusCode == 400)
						||
						(mStatusCode == 401))
						&&
						(!ProgressActivity.mProgressCanceled)
						)
					{
						String err_text = response.toString();

						if (
							(err_text.contains("The code has expired"))
							||
							(err_text.contains("request_token_expired"))
							||
							(err_text.contains("unauthenticated"))
							)
						{
							if (mRefreshAuthCounter < 10)
							{
								mRefreshAuthCounter++;

								auth.mSelectedProfile = mSelectedProfile;
								// After refreshing, the whole delete restarts from the first name,
								// so versions already deleted return non-204 and can end the loop
								// early.
								auth.OneDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);

								UpdateAuthData();

								if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
								{
									return OneDrive_DeleteFile(ID);
								}
							}
							else
							{
								ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
							}
						}
					}
					else
					{
						if (!ProgressActivity.mProgressCanceled)
						{
							ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response.toString() + "\nURL: \"" + url + "\"");
						}
					}
				}

				if (!deletion_done)
				{
					break; // leave the while/do loop if deletion failed for some reasons
				}
			}
			while (DeleteVersions);
		}

		catch (IOException e)
		{
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return retval;
	}

	//**********************************************************************************************
	//**********************************************************************************************
	//**********************************************************************************************
	private boolean OneDrive_RenameFile(String FileID, String FileID_New)
	{
		boolean retval = false;

		if ((mAccessToken.length() == 0) && (!ProgressActivity.mProgressCanceled))
		{
			auth.OneDrive_StartAuth(true);

			UpdateAuthData();

			if (mAccessToken.length() == 0)
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);

				return retval;
			}
		}

		boolean rename_done = false;

		int Counter = 0;

		try
		{
			Socket socket;
			PrintWriter out;
			BufferedReader in;

			String cloudfolder = getCloudFolderName();

			// raw PATCH request, sent over an SSL socket
			String buffer = "PATCH https://api.onedrive.com/v1.0/drive/root:/" + cloudfolder + "/" + FileID + ".g2c" + "?access_token=" + mAccessToken + " HTTP/1.1";
			// The JSON body keeps the item in its folder and gives it the new name;
			// Content-Length uses json.length(), which counts chars, so it matches the byte count
			// only while every char encodes to one byte.
			String json = "{\n\"parentReference\": {\n\"path\": \"/drive/root:/" + cloudfolder + "\"},\n\"name\": \"" + FileID_New + ".g2c" + "\"\n}";

			// Each pass renames the next numbered version, "_1", "_2" and so on; the loop ends at
			// the first version that is not renamed with 200, so with no versions the last request
			// simply fails and a toast may still show.
			do
			{
				if (Counter > 0)
				{
					buffer = "PATCH https://api.onedrive.com/v1.0/drive/root:/" + cloudfolder + "/" + FileID + "_" + Counter + ".g2c" + "?access_token=" + mAccessToken + " HTTP/1.1";

					json = "{\n\"parentReference\": {\n\"path\": \"/drive/root:/" + cloudfolder + "\"},\n\"name\": \"" + FileID_New + "_" + Counter + ".g2c" + "\"\n}";
				}

				socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket("api.onedrive.com", 443);
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
				out.print(buffer + "\r\n");
				out.print("Host: api.onedrive.com\r\n");
				out.print("Content-Length: " + json.length() + "\r\n");
				out.print("Content-Type: application/json\r\n");
				out.print("\r\n");
				out.print(json + "\r\n");
				out.flush();
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String line;
				StringBuilder response = new StringBuilder();
				// The response is read until the server closes the socket, so this blocks as long
				// as the connection stays open; the status line and body are joined without line
				// breaks.
				while ((line = in.readLine()) != null)
				{
					response.append(line);
				}

				in.close();
				out.close();
				socket.close();

				String err_text = response.toString();

				if (err_text.startsWith("HTTP/1.1 "))
				{
					// The status is taken from the three characters after "HTTP/1.1 ", e.g.
					// "HTTP/1.1 200 OK" gives 200; any other reply start is parsed as a bare
					// number and throws NumberFormatException if it is not one, which the
					// IOException handler does not catch.
					mStatusCode = Integer.parseInt(err_text.substring(9, 12));
				}
				else
				{
					mStatusCode = Integer.parseInt(err_text);
				}

				if (mStatusCode == 200)
				{
					retval = true;

					Counter++;

					rename_done = true;
				}
				else
				{
					rename_done = false;

					if (
						((mStatusCode == 400)
						||
						(mStatusCode == 401))
						&&
						(!ProgressActivity.mProgressCanceled)
						)
					{
						if (
							(err_text.contains("The code has expired"))
							||
							(err_text.contains("request_token_expired"))
							||
							(err_text.contains("unauthenticated"))
							||
							(err_text.contains("Unauthorized"))
							)
						{
							if (mRefreshAuthCounter < 10)
							{
								mRefreshAuthCounter++;

								auth.mSelectedProfile = mSelectedProfile;
								auth.OneDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);

								UpdateAuthData();

								if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
								{
									// After refreshing, the rename restarts from the base name, so
									// versions already renamed are requested again under their old
									// names.
									return OneDrive_RenameFile(FileID, FileID_New);
								}
							}
							else
							{
								ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
							}
						}
					}

					else if (!ProgressActivity.mProgressCanceled)
					{
						ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response.toString());
					}
				}
			}
			while (rename_done);
		}

		catch (IOException e)
		{
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return retval;
	}

    private boolean OneDrive_GetQuotaInfo() {
        BufferedReader in = null;
        
        if (mAccessToken.length() == 0) {
            UpdateAuthData();
            if (mAccessToken.length() == 0) {
                return false;
            }
        }
        try {
            if (ProgressActivity.mProgressCanceled) return false;
            
            HttpsURLConnection connection = (HttpsURLConnection)new URL("https://api.onedrive.com/v1.0/drive?access_token=" + mAccessToken).openConnection();
            // Kept in a static field so other code can reach the connection that is currently
            // open.
            mHttpsConnection = connection;
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setChunkedStreamingMode(8192);
            connection.connect();
            
            mStatusCode = connection.getResponseCode();
            if (mStatusCode >= 400) {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            else {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            String inputLine;
            StringBuilder sb = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }
            in.close();

            // Byte counts become gigabytes: a total of 5368709120 bytes gives mQuota 5.0.
            final int s1gb = 1024 * 1024 * 1024;
            
            if (mStatusCode == 200) {
                String result = sb.toString();
                int j = 0, k = 0;
                String t = "";
                final String totalSearch = "\"total\":";
                j = result.indexOf(totalSearch);
                if (j != -1) {
                    t = result.substring(j + totalSearch.length());
                    // The number ends at the next comma, or at the end of the body when there is
                    // none.
                    k = t.indexOf(",");
                    if (k != -1)
                        t = t.substring(0, k);

                    // Assumes the number is the first value of "total" anywhere in the body; text
                    // that is not a number throws NumberFormatException, which the IOException
                    // handler does not catch.
                    mQuota = Double.parseDouble(t) / s1gb;
                }
            
                final String remainingSearch = "\"remaining\":";
                j = result.indexOf(remainingSearch);
                if (j != -1) {
                    t = result.substring(j + remainingSearch.length());
                    k = t.indexOf(",");
                    if (k != -1)
                        t = t.substring(0, k);

                    mAvailable = Double.parseDouble(t) / s1gb;
                    // mQuotaReceived is only set by finding "remaining"; as a static it stays true
                    // from an earlier call, so a later failed call can still return true.
                    mQuotaReceived = true;
                }
            }
            else if ((mStatusCode == 400 || mStatusCode == 401) && ProgressActivity.mProgressCanceled == false) {
                sb.trimToSize();
                String str = sb.toString();
                // Only these error texts start a token refresh; any other 400/401 falls through
                // and returns the current mQuotaReceived.
                if (str.contains("The code has expired") || str.contains("request_token_expired") || str.contains("unauthenticated")) {
                    if (mRefreshAuthCounter >= 10) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    }
                    else {
                        ++mRefreshAuthCounter;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.OneDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, true);
                        UpdateAuthData();
                        if (ProgressActivity.mProgressCanceled == false && mAccessToken.isEmpty() == false) {
                            // Recursion is bounded by mRefreshAuthCounter (at most 10 refreshes)
                            // and stops when the refresh gives no token.
                            return OneDrive_GetQuotaInfo();
                        }
                    }            
                }
            }
        }
        catch (IOException e) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        return mQuotaReceived;      
    }

    private boolean OneDrive_ClearCloud() {
        // Deletes the whole cloud folder through OneDrive_DeleteFile.
        return OneDrive_DeleteFile(getCloudFolderName());
    }

    private boolean Dropbox_UploadFile(String localFileName, int copyNr) {
        URL url;
        int respCode = 0;
        DataOutputStream outStream = null;
        BufferedReader in = null;
        String bearer = "";
        String content_body = "";
        boolean retryFlag = false;
        
        // With no token, interactive authorization runs first; the progress dialog is stopped
        // during it and reopened at 0 afterwards.
        if (mAccessToken.length() == 0 && ProgressActivity.mProgressCanceled == false) {
            if (mShowTransferProgress)
                ProgressActivity.stopProgress();
        
            auth.Dropbox_StartAuth(true);
            UpdateAuthData();
            if (mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
            else if (mShowTransferProgress)
                ProgressActivity.showProgress(0, 0);
        }
        
        try {
            String cloudPath = "/" + getCloudFolderName();
            // Uploads for a file transfer (not a running download) go into a subfolder named by
            // mDownloadIdHash when mUseAdditionalSubdir is set.
            if (mIsFileTransfer && mFiletransferDownloadIsRunning == false && mTransferJob.mUseAdditionalSubdir)
                cloudPath += "/" + mTransferJob.mDownloadIdHash;   

            url = new URL("https://content.dropboxapi.com/2/files/upload");

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            mHttpsConnection = connection;
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            bearer = "Bearer " + mAccessToken;
            
            connection.setRequestProperty("Authorization", bearer);
            // mode overwrite with autorename false replaces an existing file at the same path
            // instead of creating a renamed copy. A copyNr above 0 appends _copyNr to the name.
            content_body = "{\"path\": \"" + cloudPath + "/" + localFileName + ((copyNr > 0) ? "_" + copyNr : "") + "\",\"mode\": \"overwrite\",\"autorename\": false,\"mute\": true}";
            connection.setRequestProperty("Dropbox-API-Arg", content_body);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestMethod("POST");
            connection.setChunkedStreamingMode(8192);
            connection.connect();             
            outStream = new DataOutputStream(connection.getOutputStream());
            int bufStart = 0;
            int bufEnd = 0;
            int index = 0;
            if (mWriteBuf != null) {
                // Sends mWriteBuf in slices of at most 8192 bytes so progress and pause/cancel are
                // checked between slices; for 20000 bytes the slices are 8192, 8192 and 3616.
                while (bufEnd < mWriteBufSize) {
                    if (mWriteBufSize - bufEnd > 8192)
                        index = 8192;
                    else
                        index = mWriteBufSize - bufEnd;
                    bufStart = bufEnd;
                    bufEnd += index;
                    byte[] b = Arrays.copyOfRange(mWriteBuf, bufStart, bufEnd);
                    outStream.write(b, 0, index);

                    if (mShowTransferProgress) {
                        // Progress is scaled by m_BytesWrittenProgressFactor and capped at
                        // mAllFilesSize, so a factor above 1 can never show more than the total.
                        mTransferJob.mProgress = (long)((m_BytesComplete + bufEnd) * m_BytesWrittenProgressFactor);
                        if (mTransferJob.mProgress > mAllFilesSize) mTransferJob.mProgress = mAllFilesSize;
                        mTransferJob.mProgressMax = mAllFilesSize;

                        // One progress bar when this is the only file (its size equals the total),
                        // otherwise separate bars for the current file and for the whole transfer.
                        if (mCurrentFileSize == mAllFilesSize) {
                            ProgressActivity.showProgress((long)((m_BytesComplete + bufEnd) * m_BytesWrittenProgressFactor), mAllFilesSize);
                        }
                        else {
                            ProgressActivity.showProgress((long)((m_BytesCompleteForCurrentFile + bufEnd) * m_BytesWrittenProgressFactor), mCurrentFileSize, (long)((m_BytesComplete + bufEnd) * m_BytesWrittenProgressFactor), mAllFilesSize);
                        }
                    }
                    else if (mShowSyncProgress) {
                        ProgressActivity.showProgress((long)((m_BytesComplete + bufEnd) * m_BytesWrittenProgressFactor), mAllFilesSize,
                                App.mTotalEffort - App.mRemainingEffort + (long)((m_BytesComplete + bufEnd) * m_BytesWrittenProgressFactor), App.mTotalEffort);
                    }

                    if (HandlePauseResumeCancel() == 1)
                        return false;
                }
                // Only reached when every slice was written; a cancel inside the loop returns
                // before m_BytesWritten is set.
                m_BytesWritten = bufEnd;
            }
            outStream.flush();
            outStream.close();
            
            respCode = connection.getResponseCode();
            mStatusCode = respCode;
            if (respCode >= 400) {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            else {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            String inputLine;
            StringBuilder sb = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }
            in.close();

            if ((respCode == 200 || respCode == 201) && ProgressActivity.mProgressCanceled == false) {
                return true;
            }
            else {
                // Any 400 or 401 is treated as an expired token: refresh, reload the tokens, then
                // retry the same upload recursively with the new token.
                if ((respCode == 400 || respCode == 401) && ProgressActivity.mProgressCanceled == false) {
                    // mRefreshAuthCounter is also never reset here, so at most 10 token refreshes
                    // happen across all requests of this object; after that a 400/401 only shows a
                    // toast.
                    if (mRefreshAuthCounter >= 10) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    }
                    else {
                        ++mRefreshAuthCounter;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, retryFlag);
                        UpdateAuthData();                               
                        if (ProgressActivity.mProgressCanceled == false && mAccessToken.isEmpty() == false) {
                            return Dropbox_UploadFile(localFileName, copyNr);
                        }
                    }
                    return false;
                }
                else if ((respCode == 504 || respCode == 429) && mRetryCounter < 10) {
                    ++mRetryCounter;
                    // Linear backoff of 5 s per earlier retry, doubled for 429: the third 429
                    // waits 30 s. mRetryCounter is never reset here, so the 10 retries are shared
                    // by every call on this object.
                    long delay = mRetryCounter * 5;
                    if (respCode == 429)
                        delay *= 2;
                    try {
                        Thread.sleep((int)(delay * 1000));
                    } catch(InterruptedException ie) {
                       //do nothing
                    }
                    return Dropbox_UploadFile(localFileName, copyNr);
                }
    
                if (ProgressActivity.mProgressCanceled == false) {
                    // The insufficient_space case of a 409 is shown to the user as status 507.
                    if (respCode == 409) {
                        if (sb.toString().contains("insufficient_space"))
                            mStatusCode = 507;
                    }
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                }
                return false;
            }           
        }
        catch (IOException e) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            return false;
        }
    }

    private boolean Dropbox_DownloadFile(String remoteFileName, int copyNr) {
        URL url;
        int respCode = 0;
        InputStream inStream = null;
        BufferedReader in = null;
        String bearer = "";
        String content_body = "";
        int bytesRemaining = 0;
        boolean retryFlag = false;
        
        if (mAccessToken.length() == 0 && ProgressActivity.mProgressCanceled == false) {
            if (mShowTransferProgress)
                ProgressActivity.stopProgress();
        
            auth.Dropbox_StartAuth(true);
            UpdateAuthData();
            if (mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
            else if (mShowTransferProgress)
                ProgressActivity.showProgress(0, 0);
        }
        // Cleared first so a failed download never leaves data from an earlier file in mReadBuf.
        mReadBuf = null;
        
        try {
            url = new URL("https://content.dropboxapi.com/2/files/download");

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            mHttpsConnection = connection;
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            bearer = "Bearer " + mAccessToken;
            connection.setRequestProperty("Authorization", bearer);
            content_body = "{\"path\": \"/" + getCloudFolderName() + "/" + remoteFileName + ((copyNr > 0) ? "_" + copyNr : "") + "\"}";
            connection.setRequestProperty("Dropbox-API-Arg", content_body);
            connection.setChunkedStreamingMode(8192);
            connection.connect();
    
            respCode = connection.getResponseCode();
            mStatusCode = respCode;
            bytesRemaining = connection.getContentLength();
            
            // A cancel makes even a successful response take this path: the body is read to clear
            // the stream, then false is returned with no toast.
            if ((respCode != 200 && respCode != 201) || ProgressActivity.mProgressCanceled) {
                if (respCode >= 400) {
                    in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                }
                
                String inputLine;
                StringBuilder sb = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }
                in.close();
                
                if ((respCode == 400 || respCode == 401) && ProgressActivity.mProgressCanceled == false) {
                    if (mRefreshAuthCounter >= 10) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    }
                    else {
                        ++mRefreshAuthCounter;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, retryFlag);
                        UpdateAuthData();                               
                        if (ProgressActivity.mProgressCanceled == false && mAccessToken.isEmpty() == false) { 
                            return Dropbox_DownloadFile(remoteFileName, copyNr);
                        }
                    }
                }
                else if (ProgressActivity.mProgressCanceled == false) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                }
                return false;
            }           

            inStream = connection.getInputStream();

            byte[] data = new byte[8192];
            int count = 0;
            int offset = 0;
            // The content length is unknown (-1) for responses without a Content-Length header
            mReadBuf = new byte[Math.max(bytesRemaining, 0)];
            
            // The loop also ends as soon as cancel is set, and m_BytesRead then holds only the
            // bytes read before that, yet the method still returns true.
            while ((count = inStream.read(data)) != -1 && ProgressActivity.mProgressCanceled == false) {       //Read a chunk of bytes
                offset += count;
                // The body can be longer than the Content-Length (or the length was -1), so the
                // buffer grows to exactly the bytes read so far; with an unknown length this
                // copies the whole buffer on every chunk.
                if (offset > bytesRemaining) {
                    byte[] b = new byte[offset];
                    System.arraycopy(mReadBuf, 0, b, 0, offset - count);
                    mReadBuf = b;
                    b = null;
                    bytesRemaining = offset;
                }
                System.arraycopy(data, 0, mReadBuf, offset - count, count);
                
                if (mShowTransferProgress) {
                    mTransferJob.mProgress = m_BytesComplete + offset;
                    mTransferJob.mProgressMax = mAllFilesSize;
                    if (mCurrentFileSize == mAllFilesSize) {
                        ProgressActivity.showProgress(m_BytesComplete + offset, mAllFilesSize);
                    }
                    else {
                        ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + offset, mCurrentFileSize, m_BytesComplete + offset, mAllFilesSize);
                    }
                }
                else if (mShowSyncProgress) {
                    ProgressActivity.showProgress(m_BytesComplete + offset, mAllFilesSize,
                            App.mTotalEffort - App.mRemainingEffort + m_BytesComplete + offset, App.mTotalEffort);
                }
                    
                if (HandlePauseResumeCancel() == 1)
                    return false;
            }
            m_BytesRead = offset;
            inStream.close();
            return true;
        }
        catch (IOException e) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            return false;
        }
    }

    private boolean Dropbox_DeleteFile(String filename){
        URL url;
        int respCode;
        int deletedFilesCounter = 0;
        DataOutputStream outStream = null;
        BufferedReader in = null;
        ByteBuffer bb = null;
        String bearer = "";
        
        if (mAccessToken.length() == 0 && ProgressActivity.mProgressCanceled == false) {
            auth.Dropbox_StartAuth(true);
            UpdateAuthData();
            if (mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }
        
        try {
            url = new URL("https://api.dropboxapi.com/2/files/delete_v2");
            String transportLayerSecurity = "{\"path\": \"";
            String JSONparam = transportLayerSecurity + "/" + getCloudFolderName() + "/" + filename + "\"}";
            String currentFilePath = "";
            boolean deleteFile = false, copy = false;
            int startIndex = 0;

            // Deleting the cloud folder itself uses a path at the root instead of inside the
            // folder.
            if (filename.equals(getCloudFolderName())) {
                deleteFile = true;

                JSONparam = transportLayerSecurity + "/" + filename + "\"}";
            }
            else if (mIsFileTransfer && mFiletransferDownloadIsRunning == true && filename.equals(mTransferJob.mDownloadIdHash)) {
                deleteFile = true;

                JSONparam = transportLayerSecurity + "/" + getCloudFolderName() + "/" + filename + "\"}";
            }
            else {
                deleteFile = true;
                // Any other name is deleted together with its numbered copies name_1, name_2 and
                // so on.
                copy = true;

                JSONparam = transportLayerSecurity + "/" + getCloudFolderName() + "/" + filename + "\"}";
            }
            
            if (deleteFile) {
                // Copies are stored as <name>_<n>; keep deleting until one fails
                do {
                    // The first pass deletes the plain name; later passes append _1, _2 and so on.
                    if (startIndex > 0) {
                        JSONparam = transportLayerSecurity + "/" + getCloudFolderName() + "/" + filename + "_" + startIndex + "\"}";
                    }
                    
                    currentFilePath = JSONparam;
                    bb = ByteBuffer.wrap(currentFilePath.getBytes("UTF-8"));
    
                    HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                    mHttpsConnection = connection;
                    connection.setAllowUserInteraction(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    bearer = "Bearer " + mAccessToken;
                    connection.setRequestProperty("Authorization", bearer);
                    connection.setChunkedStreamingMode(8192);
                    connection.connect();
                    outStream = new DataOutputStream(connection.getOutputStream());
                    // bb wraps the whole UTF-8 array, so capacity equals the byte length of the
                    // JSON.
                    outStream.write(bb.array(), 0, bb.capacity());
                    outStream.flush();
                    outStream.close();
                    
                    respCode = connection.getResponseCode();
                    mStatusCode = respCode;
                    if (respCode >= 400) {
                        in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    }
                    else {
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    }
                    
                    String inputLine;
                    StringBuilder sb = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    in.close();
                    
                    if (respCode == 200) {
                        ++deletedFilesCounter;
                    }
                    else if ((respCode == 400 || respCode == 401) && ProgressActivity.mProgressCanceled == false) {
                        // Ends the copy loop; after 10 refreshes the break leaves at once.
                        deleteFile = false;
                        if (mRefreshAuthCounter >= 10) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                            break;
                        }
                        else {
                            ++mRefreshAuthCounter;
                            auth.mSelectedProfile = mSelectedProfile;
                            auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                            UpdateAuthData();                               
                            if (ProgressActivity.mProgressCanceled == false && mAccessToken.isEmpty() == false) {
                                // The recursive call restarts from the plain name, so copies
                                // deleted before the refresh are tried again.
                                return Dropbox_DeleteFile(filename);
                            }
                        }
                    }
                    else {
                        // A failing delete (typically a not-found for the next copy number) ends
                        // the loop, and this also shows an error toast unless the transfer was
                        // cancelled.
                        deleteFile = false;
                        if (ProgressActivity.mProgressCanceled == false)
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                    }
                    
                    ++startIndex;
                } while (deleteFile && copy);
            }
        }
        catch (IOException e) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        // True when at least one file was deleted, even when a later copy failed.
        return (deletedFilesCounter > 0);
    }

    private boolean Dropbox_RenameFile(String oldFilename, String newFilename)
    {
        // If there is no token and the progress is not canceled, authorize first. The method gives
        // up if authorization still leaves the token empty.
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
        {
            auth.Dropbox_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),0,null);
                return false;
            }
        }

        int fileCounter = 0;

        try
        {
            URL httpsUrl;
            OutputStream os;
            boolean success = false;

            httpsUrl = new URL("https://api.dropboxapi.com/2/files/move");
            String cloudFolderName = getCloudFolderName();
            // autorename is false, so an existing target name makes the move fail instead of
            // producing a renamed copy.
            ByteBuffer postData = ByteBuffer.wrap(("{\"from_path\": \"/" + cloudFolderName + "/" + oldFilename + "\", \"to_path\": \"/" + cloudFolderName + "/" + newFilename + "\", \"allow_shared_folder\": false,\"autorename\": false}").getBytes("UTF-8"));

            // rename the file and its numbered parts "_1", "_2", ... until one is missing
            do
            {
                // Pass 0 uses the plain names. Every later pass rebuilds the body with the "_N"
                // suffix on both paths.
                if(fileCounter > 0)
                {
                    postData = ByteBuffer.wrap(("{\"from_path\": \"/" + cloudFolderName + "/" +oldFilename + "_" + fileCounter + "\", \"to_path\": \"/" + cloudFolderName + "/" + newFilename + "_" + fileCounter + "\", \"allow_shared_folder\": false,\"autorename\": false}").getBytes("UTF-8"));
                }

                mHttpsConnection = (HttpsURLConnection)httpsUrl.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("POST");
                mHttpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                // Chunked mode streams the body without a Content-Length header.
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                os = mHttpsConnection.getOutputStream();
                DataOutputStream stream = new DataOutputStream(os);
                // capacity equals the encoded byte length, because wrap covers the whole array.
                stream.write(postData.array(), 0, postData.capacity());
                stream.flush();
                stream.close();

                BufferedReader reader;
                // read server responses
                if ((this.mStatusCode = mHttpsConnection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();

                // check server response for file/folder
                String line;
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();

                if (this.mStatusCode == 200)
                {
                    success = true;
                    // The counter only advances on 200, so each pass targets the next part: base,
                    // then "_1", "_2", and so on.
                    fileCounter++;
                }
                else if(!ProgressActivity.mProgressCanceled && (this.mStatusCode == 400 || this.mStatusCode == 401))
                {
                    // This caps token refreshes so that a server that keeps rejecting the token
                    // cannot cause endless recursion.
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                        success = false;
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            // A successful refresh restarts the whole rename from the base name
                            // with fileCounter back at 0. The counter is per instance, so at most
                            // 10 refreshes happen across all retries.
                            return Dropbox_RenameFile(oldFilename, newFilename);
                        }
                        else
                        {
                            success = false;
                        }
                    }
                }
                else if(!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,builder.toString());
                    success = false;
                }
                else
                {
                    success = false;
                }

            } while(success);

            // The result is true if at least the base file was moved. Later parts stop at the
            // first non-200 status, which is the normal way the loop ends.
            return fileCounter > 0;
        }
        catch (IOException e)
        {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error),0,null);
        }

        return fileCounter > 0;
    }

    private boolean Dropbox_GetQuotaInfo()
    {
        if(mAccessToken.length() == 0)
        {
            UpdateAuthData();
            if(mAccessToken.length() == 0)
            {
                return false;
            }
        }

        try
        {
            SSLSocketFactory ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
            // This uses a raw TLS socket, not HttpsURLConnection, so the status line and headers
            // come back inside the text read below.
            Socket socket = ssf.createSocket("api.dropboxapi.com", 443);
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));

            writer.print("POST https://api.dropboxapi.com/2/users/get_space_usage HTTP/1.1\r\n");
            writer.print("Host: api.dropboxapi.com\r\n");
            writer.print(("Authorization: Bearer " + mAccessToken).trim() + "\r\n");
            // The empty line ends the headers. No body and no Content-Length are sent.
            writer.print("\r\n");
            writer.flush();

            String line;
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // read server response for file/folder
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            writer.close();
            socket.close();

            line = builder.toString();
            if(line.startsWith("HTTP/1.1 "))
            {
                // The body was read with readLine, so it has no line breaks; in "HTTP/1.1 200
                // OK..." characters 9 to 11 are the status, "200". If the prefix is missing, the
                // whole text goes to parseInt.
                line = line.substring(9,12);
            }
            this.mStatusCode = Integer.parseInt(line);

            if(this.mStatusCode == 200)
            {
                double usedBytes = 0, allocatedBytes = 0;

                line = builder.toString();

                int startIndex = line.indexOf("\"used\": ");
                if(startIndex != -1)
                {
                    // 8 is the length of "\"used\": ", so the substring starts at the number. The
                    // number ends at the next ',' or, for the last field, at '}'.
                    startIndex += 8;

                    String usedStr = line.substring(startIndex);
                    int endIndex = usedStr.indexOf(",");
                    if(endIndex == -1)
                    {
                        endIndex = usedStr.indexOf("}");
                    }

                    if(endIndex != -1)
                    {
                        usedBytes = Double.parseDouble(usedStr.substring(0,endIndex));
                    }
                }

                startIndex = line.indexOf("\"allocated\": ");
                if(startIndex != -1)
                {
                    // 12 stops one character short of the length of "\"allocated\": ". The leading
                    // space this leaves is accepted, because Double.parseDouble trims whitespace.
                    startIndex += 12;
                    // line is overwritten here, so "used" must be parsed before this point. That
                    // is why the used parse works on its own copy, usedStr.
                    line = line.substring(startIndex);
                    int endIndex = line.indexOf(",");
                    if(endIndex == -1)
                    {
                        endIndex = line.indexOf("}");
                    }

                    if(endIndex != -1)
                    {
                        allocatedBytes = Double.parseDouble(line.substring(0,endIndex));
                    }
                }

                // 1073741824 is 2^30, so both values are in GiB. For example, allocated 2147483648
                // and used 536870912 give mQuota 2.0 and mAvailable 1.5.
                mQuota = allocatedBytes / 1073741824.0;
                mAvailable = mQuota - (usedBytes / 1073741824.0);
                mQuotaReceived = true;
            }
            else if(!ProgressActivity.mProgressCanceled && (this.mStatusCode == 400 || this.mStatusCode == 401))
            {
                if(this.mRefreshAuthCounter >= 10)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),mStatusCode,null);
                }
                else
                {
                    this.mRefreshAuthCounter++;
                    auth.mSelectedProfile = mSelectedProfile;
                    auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                    UpdateAuthData();

                    if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                    {
                        return Dropbox_GetQuotaInfo();
                    }
                }
            }
        }
        catch (IOException e)
        {
        }

        // mQuotaReceived is static and is not reset here. A failed call can therefore still return
        // true from an earlier success.
        return mQuotaReceived;
    }

    private boolean Dropbox_ClearCloud()
    {
        // This deletes the whole app folder, not single files inside it.
        return Dropbox_DeleteFile(this.getCloudFolderName());
    }

    /**
     * Walks the listing item by item and returns the id of the first item of the given type whose
     * "name" equals folderName exactly. It returns "" when no match is found.
     */
    private String Box_GetIDfromFolderContent(String content, String folderName, boolean isFolder)
    {
        String fileId = "";
        int startIndex=0;

        String type = isFolder ? "folder" : "file";

        do
        {
            String substr = content.substring(startIndex);

            // check file type
            int indexOfType = substr.indexOf("\"type\":\"" + type + "\"");
            if(indexOfType == -1)
            {
                fileId = "";
                break;
            }

            // crop content string to continue at the index of "type" leaving the previous items buffer-wise in the past
            startIndex += indexOfType;
            substr = content.substring(startIndex);

            // get end of item with the file name
            int indexOfNameLine = substr.indexOf("\"name\"");
            if(indexOfNameLine == -1)
            {
                fileId = "";
                break;
            }

            substr = substr.substring(indexOfNameLine);
            int indexOfSeparator = substr.indexOf("}");
            if(indexOfSeparator == -1)
            {
                fileId = "";
                break;
            }

            // The name line runs from the "type" key to the first '}' after "name". An id field is
            // only found if it lies in that span, for example
            // {"type":"folder","id":"12","name":"X"}.
            String nameline = content.substring(startIndex,startIndex+indexOfNameLine+indexOfSeparator);
            // The separator offset is always greater than 0, because substr begins with
            // "\"name\"". startIndex therefore moves forward on every pass and the loop ends.
            startIndex += indexOfSeparator;

			/* check if the name line contains the file name we are looking for
			   if the name line doesn't contain the specified file name we search again from the new startIndex  */
            if(nameline.indexOf("\"name\":\"" + folderName + "\"") != -1)
            {
                // get ID from name only line
                int idxStart = nameline.indexOf("\"id\":\"");
                if(idxStart!=-1)
                {
                    // 6 is the length of "\"id\":\"", so idxStart points at the first character of
                    // the id value.
                    idxStart += 6;
                    String idSubStr = nameline.substring(idxStart);
                    int idxEnd = idSubStr.indexOf("\"");
                    if(idxEnd!=-1)
                    {
                        fileId = idSubStr.substring(0,idxEnd);
                    }
                }
                // The search stops at the first name match even if no id was found, so a matching
                // item without an id yields "".
                break;
            }

        } while(true);

        return fileId;
    }

    /**
     * Resolves a Box folder id by name under the root. The app folder is created if it is missing.
     * When the job uses an additional subdir, the id of that subfolder inside the app folder is
     * returned instead. Any failure returns "".
     */
    private String Box_GetFolderID(String folderName)
    {
        String folderId = "";

        try
        {
            DataOutputStream stream;
            URL httpsUrl;
            OutputStream os;
            ByteBuffer postData;
            boolean createFolderOnCloud = false;

            // get ID of the folder from the root directory
            httpsUrl = new URL("https://api.box.com/2.0/folders/0");
            mHttpsConnection = (HttpsURLConnection)httpsUrl.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("GET");
            mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            mHttpsConnection.connect();

            BufferedReader reader;
            if ((this.mStatusCode = mHttpsConnection.getResponseCode()) >= 400)
                reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
            else
                reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

            StringBuilder builder = new StringBuilder();
            // check server response for file/folder
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line);
            reader.close();

            if (this.mStatusCode == 200)
            {
                // got the ID
                folderId = Box_GetIDfromFolderContent(builder.toString(), folderName, true);
            }
            else if(!ProgressActivity.mProgressCanceled && this.mStatusCode == 401)
            {
                if(this.mRefreshAuthCounter >= 10)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                }
                else
                {
                    this.mRefreshAuthCounter++;
                    auth.mSelectedProfile = mSelectedProfile;
                    auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                    UpdateAuthData();

                    if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                    {
                        return Box_GetFolderID(folderName);
                    }
                }
            }
            else if(!ProgressActivity.mProgressCanceled)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,builder.toString());
                return "";
            }

            // Only the app folder is created automatically. Any other missing name stays "".
            createFolderOnCloud = ((folderId.length() == 0) && folderName.equals(getCloudFolderName()));

            if(createFolderOnCloud && !ProgressActivity.mProgressCanceled)
            {
                // if the App folder doesn't exist on the Cloud drive yet, create it in the root directory
                httpsUrl = new URL("https://api.box.com/2.0/folders");
                // The parent id "0" creates the folder in the root.
                postData = ByteBuffer.wrap(("{\"name\":\"" + getCloudFolderName() + "\", \"parent\": {\"id\": \"0" + "\"}}").getBytes("UTF-8"));

                // create new folder
                HttpsURLConnection connection = (HttpsURLConnection)httpsUrl.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                connection.connect();

                os = connection.getOutputStream();
                stream = new DataOutputStream(os);
                stream.write(postData.array(), 0, postData.capacity());
                stream.flush();
                stream.close();

                // read server responses
                if ((this.mStatusCode = connection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                builder = new StringBuilder();
                // check server response for file/folder
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String txtVal = builder.toString();

                if((this.mStatusCode == 200) || (this.mStatusCode == 201) || (this.mStatusCode == 202))
                {
                    // App folder created on the Cloud drive
                    folderId = Box_GetIDfromFolderContent(txtVal, folderName, true);
                }
                else if(this.mStatusCode == 409 && !ProgressActivity.mProgressCanceled && txtVal.length() > 0)
                {
                    // App folder already exists on the Cloud drive, take the ID from the conflict response
                    int indexOfIDFromExistingFolder = txtVal.indexOf("\"id\":\"");
                    if (indexOfIDFromExistingFolder != -1)
                    {
                        indexOfIDFromExistingFolder += 6;
                        String idSubStr = txtVal.substring(indexOfIDFromExistingFolder);
                        int idxEnd = idSubStr.indexOf("\"");
                        if (idxEnd != -1)
                        {
                            folderId = idSubStr.substring(0, idxEnd);
                        }
                    }
                    else if(!ProgressActivity.mProgressCanceled)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                    }
                }
                else if((this.mStatusCode == 401) && !ProgressActivity.mProgressCanceled)
                {
                    // authorization failure
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            return Box_GetFolderID(folderName);
                        }
                    }
                }
                else if(!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                }
            }

            // For uploads, a subfolder named after the download hash is created inside folderId.
            // Its id replaces folderId, so files go into it.
            if(this.mIsFileTransfer && !this.mFiletransferDownloadIsRunning && this.mTransferJob.mUseAdditionalSubdir && !ProgressActivity.mProgressCanceled)
            {
                // create additional sub-folder to move files into
                String subFolderName = this.mTransferJob.mDownloadIdHash;

                httpsUrl = new URL("https://api.box.com/2.0/folders");
                // If the app folder lookup failed, folderId is "" here, and the server decides how
                // to handle the empty parent id.
                postData = ByteBuffer.wrap(("{\"name\":\"" + subFolderName + "\", \"parent\": {\"id\": \"" + folderId + "\"}}").getBytes("UTF-8"));

                // create new subdirectory to move files into
                HttpsURLConnection connection = (HttpsURLConnection)httpsUrl.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                connection.connect();

                os = connection.getOutputStream();
                stream = new DataOutputStream(os);
                stream.write(postData.array(), 0, postData.capacity());
                stream.flush();
                stream.close();

                // read server responses
                if ((this.mStatusCode = connection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                builder = new StringBuilder();
                // check server response for file/folder
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();
                String txtVal = builder.toString();

                if ((this.mStatusCode == 200) || (this.mStatusCode == 201) || (this.mStatusCode == 202))
                {
                    // new subfolder created on the Cloud drive
                    folderId = Box_GetIDfromFolderContent(txtVal, subFolderName, true);
                }
                else if (this.mStatusCode == 409 && !ProgressActivity.mProgressCanceled && txtVal.length() > 0)
                {
                    // subfolder already exists on the Cloud drive, take the ID from the conflict response
                    int indexOfIDFromExistingFolder = txtVal.indexOf("\"id\":\"");
                    if (indexOfIDFromExistingFolder != -1)
                    {
                        indexOfIDFromExistingFolder += 6;
                        String idSubStr = txtVal.substring(indexOfIDFromExistingFolder);
                        int idxEnd = idSubStr.indexOf("\"");
                        if (idxEnd != -1)
                        {
                            folderId = idSubStr.substring(0, idxEnd);
                        }
                    }
                    else if(!ProgressActivity.mProgressCanceled)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                    }
                }
                else if((this.mStatusCode == 401) && !ProgressActivity.mProgressCanceled)
                {
                    // authorization failure
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            // The retry starts from the root again, not from the subfolder step.
                            return Box_GetFolderID(folderName);
                        }
                    }
                }
                else if(!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                }
            }
            else if(this.mIsFileTransfer && this.mFiletransferDownloadIsRunning && !ProgressActivity.mProgressCanceled && this.mTransferJob.mUseAdditionalSubdir)
            {
                // use additional subdir to download from
                String subFolderName = this.mTransferJob.mDownloadIdHash;

                // This reads the app folder listing, so the subfolder is matched by name among its
                // items.
                httpsUrl = new URL("https://api.box.com/2.0/folders/" + folderId);
                mHttpsConnection = (HttpsURLConnection)httpsUrl.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("GET");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                mHttpsConnection.connect();

                // read server responses
                if ((this.mStatusCode = mHttpsConnection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

                builder = new StringBuilder();
                // check server response for file/folder
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();
                String txtVal = builder.toString();

                if (this.mStatusCode == 200)
                {
                    // got the folder content from Cloud drive
                    // get ID of subfolder from content
                    folderId = Box_GetIDfromFolderContent(txtVal, subFolderName, true);
                }
                else if (this.mStatusCode == 401 && !ProgressActivity.mProgressCanceled)
                {
                    // authorization problem
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            return Box_GetFolderID(folderName);
                        }
                    }
                }
                else if (!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,builder.toString());
                    return "";
                }
            }
        }
        catch (IOException e)
        {
            // After an I/O error, the method returns whatever id was resolved before the failure.
            // That may be the app folder id rather than the subfolder id.
            ToastActivity.ShowToast(App.getContext().getString(R.string.error),0,null);
        }

        return folderId;
    }

/**
 * Wraps single Box file uploads and downloads. The request in progress is kept in the static
 * mHttpsConnection, so only one transfer can be in flight across all instances.
 */

    // PRIVATE BOX FUNCTIONS

    private String Box_GetFileID(String relPath)
    {
        // True only when this call fetched the listing itself. That stops the refetch below from
        // recursing again after a fresh listing.
        boolean folderIsUpToDate = false;
        String content =     "";
        String fileID =      "";

        // The folder listing is cached in App.FtGlobals and fetched only when the cache is empty.
        if (App.FtGlobals.mBox_MainfolderContent.length()==0)
        {
            folderIsUpToDate = true;
            try
            {
                if (App.FtGlobals.mBox_Get2Clouds_FolderID.length()==0)
                    App.FtGlobals.mBox_Get2Clouds_FolderID = Box_GetFolderID(getCloudFolderName());
                if (App.FtGlobals.mBox_Get2Clouds_FolderID.length()==0)
                    return "";
                if (ProgressActivity.mProgressCanceled)
                    return "";
                // build host url
                StringBuilder sb = new StringBuilder();
                sb.append("https://api.box.com/2.0/folders/");
                // Only one page of up to 1000 items is requested, so a file past that count is not
                // found.
                sb.append(App.FtGlobals.mBox_Get2Clouds_FolderID).append("/items?fields=id,name&limit=1000");
                // create connection
                URL url = new URL(sb.toString());
                mHttpsConnection = (HttpsURLConnection)url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                // set request headers
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setRequestMethod("GET");
                mHttpsConnection.connect();                
                BufferedReader br = null;
                // get the status code of the response
                int statusCode = mHttpsConnection.getResponseCode();
                mStatusCode = statusCode;
                if (statusCode >= 400)
                    br = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    br = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                StringBuilder sb2 = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null)
                    sb2.append(line);
                br.close();
                // Only a successful response replaces the cache. Clearing the outdated flag marks
                // the new listing as current.
                if (statusCode == 200 || statusCode == 201)
                {
                    content = sb2.toString();
                    App.FtGlobals.mBox_MainfolderContent = content;
                    App.FtGlobals.mBox_MainfolderContentIsOutdated = false;
                }
                else if (statusCode == 401)
                {
                    // At most 10 token refreshes per instance, counted across all calls. The
                    // counter is never reset here, so after 10 refreshes every 401 only shows a
                    // toast.
                    if (mRefreshAuthCounter>=10)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    else
                    {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        // The refresh stores new tokens elsewhere. UpdateAuthData pulls them back
                        // into mAccessToken and mRefreshToken before the retry.
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                            return Box_GetFileID(relPath);
                    }
                }
                else if (!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb2.toString());
            }
            catch (IOException ex)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }
        }
        
        // On a failed fetch the cache stays empty and fileID stays "".
        if (App.FtGlobals.mBox_MainfolderContent.length()>0)
            fileID = Box_GetIDfromFolderContent(App.FtGlobals.mBox_MainfolderContent, relPath, false);
        // cached folder content may be stale: fetch it again
        if (fileID.length()==0 && (App.FtGlobals.mBox_MainfolderContentIsOutdated || !folderIsUpToDate))
        {
            App.FtGlobals.mBox_MainfolderContent = "";
            App.FtGlobals.mBox_MainfolderContentIsOutdated = false;
            return Box_GetFileID(relPath);
        }
        if (fileID.length()==0)
            mStatusCode = 404;

        return fileID;
    }

    /**
     * Uploads mWriteBuf as fileName, or as fileName_version when version > 0. Returns true on 200,
     * 201 or 202.
     */
    private boolean Box_UploadFile(String fileName, int version)
    {
        String newFile = "";

        try
        {            
            // With no token, the interactive Box login is shown. The progress display is hidden
            // during login and shown again afterwards.
            if (mAccessToken.length()==0 && !ProgressActivity.mProgressCanceled)
            {
                if (mShowTransferProgress)
                    ProgressActivity.stopProgress();
                // open Box auth
                auth.Box_StartAuth(true);
                UpdateAuthData();
                if (mAccessToken.length()==0)
                {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                        return false;
                }
                if (mShowTransferProgress)
                    ProgressActivity.showProgress(0, 0);                    
            }
            
            if (App.FtGlobals.mBox_Get2Clouds_FolderID.length()==0)
                App.FtGlobals.mBox_Get2Clouds_FolderID = Box_GetFolderID(getCloudFolderName());
            if (App.FtGlobals.mBox_Get2Clouds_FolderID.length()==0 || ProgressActivity.mProgressCanceled)
            {
                if (!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
                return false;
            }

            // A version suffix makes a separate file, e.g. "notes" with version 3 becomes
            // "notes_3".
            String fileID = Box_GetFileID(fileName + (version>0 ? "_"+version : ""));
            
            URL url;
            // An unknown id means a new file, posted to /files/content. A known id posts a new
            // version to /files/{id}/content. newFile records which case applies, for the cache
            // update and the 404 retry.
            if (fileID.length()==0)
            {
                newFile = "1";
                url = new URL("https://upload.box.com/api/2.0" + "/files/content");
            }
            else
                url = new URL("https://upload.box.com/api/2.0" + "/files/" + fileID + "/content");
            
            String boundary = "AaB03x";
            // The multipart body is the folder_id field first, then the file part. pre1 ends with
            // the blank line that opens the folder_id value.
            String pre1 = "--" + boundary + "\r\n" + "Content-Disposition: form-data; "
                            + "name=\"folder_id\"" + "\r\n" + "" + "\r\n";
            // pre2 starts with the folder_id value and its closing boundary. The file bytes come
            // right after its blank line, and post closes the body.
            String pre2 = App.FtGlobals.mBox_Get2Clouds_FolderID + "\r\n" + "--" + boundary + "\r\n" 
                            + "Content-Disposition: form-data; name=\"filename\";"
                            + " filename=\"" + fileName + (version>0 ? "_"+version : "") + "\"" + "\r\n"
                            + "Content-Type: application/octet-stream" + "\r\n"
                            + "Content-Transfer-Encoding: binary" + "\r\n" + "\r\n";
            String post = "\r\n" + "--" + boundary + "--";
            ByteBuffer headerByteBuffer = ByteBuffer.wrap((pre1+pre2).getBytes("UTF-8"));
            ByteBuffer postByteBuffer = ByteBuffer.wrap(post.getBytes("UTF-8"));
            // create connection
            mHttpsConnection = (HttpsURLConnection)url.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            // set request headers
            mHttpsConnection.setDoInput(true);
            mHttpsConnection.setDoOutput(true);
            mHttpsConnection.setRequestMethod("POST");
            mHttpsConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
            // Chunked streaming sends the body without a known length. Writes are also sliced to
            // 8192 bytes.
            mHttpsConnection.setChunkedStreamingMode(8192);
            mHttpsConnection.connect();    
            DataOutputStream out = new DataOutputStream(mHttpsConnection.getOutputStream());
            out.write(headerByteBuffer.array(), 0, headerByteBuffer.capacity());
            if (mWriteBuf != null)
            {
                int towrite = 0;
                int i = 0;
                for (i=0; i<mWriteBufSize; i+=towrite)
                {
                    // Writes in 8192-byte slices. For example, 20000 bytes go out as 8192, 8192
                    // and 3616, with progress updated after each slice.
                    if (mWriteBufSize-i > 8192)
                        towrite = 8192;
                    else
                        towrite = mWriteBufSize-i;
                    out.write(Arrays.copyOfRange(mWriteBuf, i, i+towrite), 0, towrite);
                    if (mShowTransferProgress)
                    {
                        // Progress is clamped to mAllFilesSize in case the factor pushes it past
                        // the total.
                        mTransferJob.mProgress = (long) ((m_BytesComplete + (i+towrite)) * m_BytesWrittenProgressFactor);
                        if (mTransferJob.mProgress > mAllFilesSize)
                            mTransferJob.mProgress = mAllFilesSize;
                        mTransferJob.mProgressMax = mAllFilesSize;
                        // When this file is the whole job, one bar is shown. Otherwise a per-file
                        // bar is shown plus an overall bar.
                        if (mCurrentFileSize == mAllFilesSize)
                            ProgressActivity.showProgress((long) ((m_BytesComplete + (i+towrite)) * m_BytesWrittenProgressFactor), mAllFilesSize);
                        else
                            ProgressActivity.showProgress((long) ((m_BytesCompleteForCurrentFile + (i+towrite)) * m_BytesWrittenProgressFactor), mCurrentFileSize,
                                                          (long) ((m_BytesComplete + (i+towrite)) * m_BytesWrittenProgressFactor), mAllFilesSize);
                    }
                    else if (mShowSyncProgress)
                        ProgressActivity.showProgress((long) ((m_BytesComplete + (i+towrite)) * m_BytesWrittenProgressFactor), mAllFilesSize,
                                                      App.mTotalEffort-App.mRemainingEffort + (long) ((m_BytesComplete + (i+towrite)) * m_BytesWrittenProgressFactor), App.mTotalEffort);
                    // A return value of 1 ends the upload. The output stream is not closed and no
                    // response is read.
                    if (HandlePauseResumeCancel()==1)
                        return false;
                }
                // After the loop, i equals mWriteBufSize.
                m_BytesWritten = i;
            }            
            // If the job was canceled, the closing boundary is not sent, which leaves the
            // multipart body unterminated.
            if (!ProgressActivity.mProgressCanceled)
                out.write(postByteBuffer.array(), 0, postByteBuffer.capacity());
            out.flush();
            out.close();
            BufferedReader br = null;
            // get the status code of the response
            int statusCode = mHttpsConnection.getResponseCode();
            mStatusCode = statusCode;
            if (statusCode >= 400)
                br = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
            else
                br = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
            StringBuilder sb2 = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb2.append(line);
            br.close();            
            if ((statusCode == 201 || statusCode == 202 || statusCode == 200) && !ProgressActivity.mProgressCanceled)
            {
                // A newly created file is not in the cached listing. Marking the cache outdated
                // forces the next lookup to refetch.
                if (newFile.length()>0)
                    App.FtGlobals.mBox_MainfolderContentIsOutdated = true;
                return true;
            }
            if (statusCode == 401 && !ProgressActivity.mProgressCanceled)
            {
                if (mRefreshAuthCounter>=10)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                else
                {
                    mRefreshAuthCounter++;
                    auth.mSelectedProfile = mSelectedProfile;
                    auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                    UpdateAuthData();
                    if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        return Box_UploadFile(fileName, version);
                }
            }
            else if (newFile.length()==0 && statusCode == 404)
            {
                ResetGlobalCloudData(mSelectedProfile, 0, true);                
                return Box_UploadFile(fileName, version);
            }
            else if (!ProgressActivity.mProgressCanceled)
            {
                // Box reports a full account as 403 with "storage_limit_exceeded". It is shown as
                // 507.
                if (statusCode == 403 && sb2.toString().contains("storage_limit_exceeded"))
                    mStatusCode = 507;
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb2.toString());
            }
        }
        catch (IOException ex)
        {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        
        return false;
    }

    /**
     * Downloads relPath, or relPath_version, into mReadBuf. Returns true only after the stream
     * ends without cancel.
     */
    private boolean Box_DownloadFile(String relPath, int version)
    {
        if (mAccessToken.length()==0 && !ProgressActivity.mProgressCanceled)
        {
            if (mShowTransferProgress)
                ProgressActivity.stopProgress();
            // open Box auth
            auth.Box_StartAuth(true);            
            UpdateAuthData();            
            if (mAccessToken.length()==0)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
            if (mShowTransferProgress)
                ProgressActivity.showProgress(0, 0);                    
        }
        mReadBuf = null;        
        // Paths of an active download job begin with the job's id hash and a slash. That first
        // segment is dropped before the name lookup, e.g. "hash/a/b" becomes "a/b".
        if (mIsFileTransfer && mFiletransferDownloadIsRunning
        &&  relPath.startsWith(mTransferJob.mDownloadIdHash) )
        {
            // adjust the filepath ...
            int pos = relPath.indexOf('/');
            if (pos!=-1)
                relPath = relPath.substring(pos+1);
        }
        try
        {
            String fileID = Box_GetFileID(relPath + (version>0 ? "_"+version : ""));
            if (fileID.length()==0 || ProgressActivity.mProgressCanceled)
            {
                // A lookup failure has already set mStatusCode. Only a failure code of 400 or
                // above gets this generic toast.
                if (!ProgressActivity.mProgressCanceled && mStatusCode >= 400)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
                return false;
            }            
            // build host url
            StringBuilder sb = new StringBuilder();
            sb.append("https://api.box.com/2.0/files/");
            sb.append(fileID).append("/content");
            // create connection
            URL url = new URL(sb.toString());
            mHttpsConnection = (HttpsURLConnection)url.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("GET");
            // set request headers
            mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
            mHttpsConnection.setChunkedStreamingMode(8192);
            mHttpsConnection.connect();
            mStatusCode = mHttpsConnection.getResponseCode();
            int contentLen = mHttpsConnection.getContentLength();
            // unknown content length: the buffer grows while reading
            if (contentLen < 0)
                contentLen = 0;
            if ((mStatusCode == 200 || mStatusCode == 201) && !ProgressActivity.mProgressCanceled)
            {                
                // Get Response    
                InputStream is = mHttpsConnection.getInputStream();
                byte buf[] = new byte[8192];
                // With a known length, the buffer is allocated once and never reallocated. With
                // length 0 or unknown, it is reallocated for each chunk read.
                mReadBuf = new byte[contentLen];                
                int len = 0;
                int bytesRead = 0;
                while ( (len = is.read(buf)) != -1 )
                {
                    if (ProgressActivity.mProgressCanceled)
                        break;
                    // Grows the buffer to exactly the bytes received so far, keeping the earlier
                    // bytes. contentLen follows the buffer size.
                    if (len+bytesRead > contentLen)
                    {
                        byte[] new_mReadBuf = new byte[len+bytesRead];
                        System.arraycopy(mReadBuf, 0, new_mReadBuf, 0, bytesRead);
                        mReadBuf = new_mReadBuf;
                        contentLen = len+bytesRead;
                    }
                    System.arraycopy(buf, 0, mReadBuf, bytesRead, len);
                    bytesRead += len;
                    if (mShowTransferProgress)
                    {
                        mTransferJob.mProgress = m_BytesComplete + bytesRead;
                        mTransferJob.mProgressMax = mAllFilesSize;
                        if (mCurrentFileSize == mAllFilesSize)
                            ProgressActivity.showProgress(m_BytesComplete + bytesRead, mAllFilesSize);
                        else
                            ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + bytesRead, mCurrentFileSize,
                                                          m_BytesComplete + bytesRead, mAllFilesSize);
                    }
                    else if (mShowSyncProgress)
                        ProgressActivity.showProgress(m_BytesComplete + bytesRead, mAllFilesSize,
                                                      App.mTotalEffort-App.mRemainingEffort + m_BytesComplete + bytesRead, App.mTotalEffort);
                    // A return value of 1 ends the download with a partial mReadBuf and the stream
                    // left open.
                    if (HandlePauseResumeCancel()==1)
                        return false;
                }
                // On cancel the loop breaks, and the method still returns true with the partial
                // byte count.
                m_BytesRead = bytesRead;
                is.close();                
                return true;
            }
            else if (!ProgressActivity.mProgressCanceled)
            {
                // Get Response
                BufferedReader br = null;
                int statusCode = mStatusCode;
                if (statusCode >= 400)
                    br = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    br = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                StringBuilder sb2 = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null)
	            sb2.append(line);
                br.close();
                if (statusCode == 401 && !ProgressActivity.mProgressCanceled)
                {
                    if (mRefreshAuthCounter>=10)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    else
                    {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                            return Box_DownloadFile(relPath, version);
                    }
                }
                else if (statusCode == 404)
                {
                    ResetGlobalCloudData(mSelectedProfile, 0, true);
                    return Box_DownloadFile(relPath, version);
                }
                else if (!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb2.toString());
            }            
        }
        catch (IOException ex)
        {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }        
        return false;
    }

    /**
     * Deletes the Box file for username. In additional-subdir mode it deletes the whole cloud
     * folder recursively and then any files named username_1, username_2 and so on. Returns true
     * if at least one delete succeeded.
     */
    private boolean Box_DeleteFile(String username) {
        // With no token, interactive auth runs once before any request. If the token is still
        // empty, the method stops here.
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Box_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } }

        int subdirCounter = 0;

        try {
            URL url;
            boolean isAdditionalSubdirAction;

            // Only a running download with the additional-subdir option deletes the folder instead
            // of the single file.
            if(mIsFileTransfer && mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir) {
                isAdditionalSubdirAction = true;
                // The folder ID is cached globally and looked up only while the cache is empty.
                if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() == 0)
                    App.FtGlobals.mBox_Get2Clouds_FolderID = Box_GetFolderID( getCloudFolderName() );
                if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled)
                    url = new URL("https://api.box.com/2.0/folders/" + App.FtGlobals.mBox_Get2Clouds_FolderID + "?recursive=true");
                else
                    return false;
            } else {
                isAdditionalSubdirAction = false;
                String file_id = Box_GetFileID(username);
                if(file_id.length() != 0 && !ProgressActivity.mProgressCanceled)
                    url = new URL("https://api.box.com/2.0/files/" + file_id);
                else
                    return false;
            }

            // Pass 0 uses the URL built above. Later passes look up suffixed names until a lookup
            // returns an empty ID or the progress is cancelled.
            while(true) {
                if(subdirCounter > 0) {
                    String file_id = Box_GetFileID(username + "_" + subdirCounter);
                    if(file_id.length() == 0 || ProgressActivity.mProgressCanceled)
                        break;
                    else
                        url = new URL("https://api.box.com/2.0/files/" + file_id);
                }

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("DELETE");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                BufferedReader reader;
                // From 400 upwards the body comes from the error stream. It is read into sb so it
                // can be shown in the error toast.
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                // A single-file delete stops after the first success. Folder mode keeps going to
                // the suffixed files.
                if(mStatusCode == HttpsURLConnection.HTTP_OK || mStatusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                    subdirCounter++;
                    App.FtGlobals.mBox_MainfolderContentIsOutdated = true;
                    // Because subdirCounter is already incremented, the next pass looks up
                    // username_1.
                    if(!isAdditionalSubdirAction)
                        break;
                } else if(mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND && subdirCounter == 0) {
                    //cached IDs may be stale: reset them and retry
                    ResetGlobalCloudData(mSelectedProfile, 0, true);
                    // The cached IDs are reset only on the very first request. After that, a 404
                    // ends the loop. The retry starts the whole method over with fresh lookups.
                    return Box_DeleteFile(username);
                } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    // The counter is an instance field and is not reset by any code shown here. It
                    // allows at most 10 refreshes across all calls that share it, which stops
                    // endless 401 loops.
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        // After a refresh, the method restarts from the beginning with the new
                        // token. If the refresh fails, the loop ends.
                        if (!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_DeleteFile(username);
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    break;
                } else {
                    if(!ProgressActivity.mProgressCanceled)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                    break;
                }
            } } catch(IOException e) {
                Log.e("Box_DeleteFile", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        // True if any delete succeeded, even when a later step failed.
        return subdirCounter > 0;
    }

//################################################################################################
    private boolean Box_RenameFile(String username, String newUsername) {
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Box_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } }

        int subdirCounter = 0;

        try {
            String file_id = Box_GetFileID(username);
            if(file_id.length() == 0 || ProgressActivity.mProgressCanceled)
                return false;
            URL url = new URL("https://api.box.com/2.0/files/" + file_id);

            //escape the name for the JSON body
            String jsonName = newUsername.replace("\\", "\\\\").replace("\"", "\\\"");
            String postData = "{\"name\":\"" + jsonName + "\"}";
            // The body is UTF-8 bytes. Because ByteBuffer.wrap is used, capacity() equals the byte
            // length written below.
            ByteBuffer bb = ByteBuffer.wrap(postData.getBytes("UTF-8"));

            while(true) {
                if(subdirCounter > 0) {
                    file_id = Box_GetFileID(username + "_" + subdirCounter);
                    // Unlike the delete loop, this lookup has no cancel check. The loop ends only
                    // when an ID comes back empty or a request fails.
                    if(file_id.length() == 0)
                        break;
                    else {
                        url = new URL("https://api.box.com/2.0/files/" + file_id);
                        // Each suffix is kept on the new name, so for example report_2 becomes
                        // renamed_2.
                        postData = "{\"name\":\"" + jsonName + "_" + subdirCounter + "\"}";
                        bb = ByteBuffer.wrap(postData.getBytes("UTF-8"));
                    } }

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("PUT");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                // The body must be written before getResponseCode, because reading the response
                // ends the request.
                DataOutputStream outStream = new DataOutputStream( mHttpsConnection.getOutputStream() );
                outStream.write(bb.array(), 0, bb.capacity());
                outStream.flush();
                outStream.close();

                BufferedReader reader;
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                // Only 200 counts as success here. A 204 falls through to the error toast.
                if(mStatusCode == HttpsURLConnection.HTTP_OK) {
                    subdirCounter++;
                    App.FtGlobals.mBox_MainfolderContentIsOutdated = true;
                } else if(mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND && subdirCounter == 0) {
                    ResetGlobalCloudData(mSelectedProfile, 0, true);
                    return Box_RenameFile(username, newUsername);  //and repeat the last handling and its result
                } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_RenameFile(username, newUsername);  //and repeat the last handling and its result
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    break;
                } else {
                    if(!ProgressActivity.mProgressCanceled)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                    break;
                }
            } } catch(IOException e) {
                Log.e("Box_RenameFile", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        // True if any file was renamed, even if a later suffixed file failed.
        return subdirCounter > 0;
    }

//################################################################################################

//################################################################################################

    private boolean Box_GetQuotaInfo() {
        // No interactive auth is started here. Without a stored token the method returns false.
        if(mAccessToken.length() == 0) {
            UpdateAuthData();
            if(mAccessToken.length() == 0)
                return false; }

        try {
            URL url = new URL("https://api.box.com/2.0/users/me");
            mHttpsConnection = (HttpsURLConnection) url.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("GET");
            mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            mHttpsConnection.setChunkedStreamingMode(8192);
            mHttpsConnection.connect();

            int bytesRead;
            BufferedReader reader;
            if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
            else
                reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
            StringBuilder sb = new StringBuilder();
            String buffer;
            while((buffer = reader.readLine()) != null)
                sb.append(buffer);
            reader.close();

            if(mStatusCode == HttpsURLConnection.HTTP_OK) {
                buffer = sb.toString();
                String cropSearchString = "\"space_amount\":";
                // A value is parsed only if a comma follows it. A field that comes last in the
                // object is skipped.
                if((bytesRead = buffer.indexOf(cropSearchString)) != -1) {
                    String spaceEntry = buffer.substring(bytesRead + cropSearchString.length());
                    int entryEnd = spaceEntry.indexOf(",");
                    if(entryEnd != -1)
                        mQuota = Double.parseDouble(spaceEntry.substring(0, entryEnd)) / 1073741824;
                }
                cropSearchString = "\"space_used\":";
                if((bytesRead = buffer.indexOf(cropSearchString)) != -1) {
                    String spaceEntry = buffer.substring(bytesRead + cropSearchString.length());
                    int entryEnd = spaceEntry.indexOf(",");
                    if(entryEnd != -1) {
                        double used = Double.parseDouble(spaceEntry.substring(0, entryEnd)) / 1073741824;
                        // mAvailable is set, and the quota marked as received, only when
                        // space_amount was parsed first as a positive number. A used value of 0 or
                        // less leaves the whole quota available.
                        if(mQuota > 0) {
                            if(used > 0)
                                mAvailable = mQuota - used;
                            else
                                mAvailable = mQuota;
                            mQuotaReceived = true;
                        }
                    }
                }
            } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                if(!ProgressActivity.mProgressCanceled) {
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        // Unlike the other methods, the refresh here passes true as its last
                        // argument.
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, true);
                        UpdateAuthData();
                        if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_GetQuotaInfo();
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                } } } catch(IOException e) {
                    Log.e("Box_GetQuotaInfo", "" + e);
                }

        // mQuotaReceived is static and never cleared here, so an earlier success keeps this
        // returning true even after a failed request.
        if(mQuotaReceived)
            return true;
        else
            return false;
    }

//################################################################################################
    private boolean Box_ClearCloud() {
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Box_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } }

        boolean deleted = false;

        try {
            if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() == 0)
                App.FtGlobals.mBox_Get2Clouds_FolderID = Box_GetFolderID( getCloudFolderName() );
            if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled) {
                URL url = new URL("https://api.box.com/2.0/folders/" + App.FtGlobals.mBox_Get2Clouds_FolderID + "?recursive=true");

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("DELETE");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                BufferedReader reader;
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                // Both 200 and 204 count as success.
                if(mStatusCode == HttpsURLConnection.HTTP_OK || mStatusCode == HttpsURLConnection.HTTP_NO_CONTENT)  //204 delete is empty
                    deleted = true;
                else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_ClearCloud();
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                } else if(!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
            } } catch(IOException e) {
                Log.e("Box_ClearCloud", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        // The folder no longer exists, so the cached IDs are reset so that later calls look them
        // up again.
        if(deleted)
            ResetGlobalCloudData(mSelectedProfile, 0, true);
        return deleted;
    }

//################################################################################################
//##  S U G A R   S Y N C
//################################################################################################
    private String Sugarsync_GetMainfolderContent() {
        String mainfolderFileList = "";

        try {
            if(App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 && !ProgressActivity.mProgressCanceled)
                App.FtGlobals.mSugarsync_Get2Clouds_FolderID = Sugarsync_GetFolderID( getCloudFolderName() );
            if(App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled) {
                URL url = new URL("https://api.sugarsync.com/folder/" + App.FtGlobals.mSugarsync_Get2Clouds_FolderID + "/contents");

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("GET");
                // The SugarSync Authorization header carries the full authorization URL built from
                // the token, not a Bearer token.
                mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/" + mAccessToken);
                mHttpsConnection.connect();

                BufferedReader reader;
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                if(mStatusCode == HttpsURLConnection.HTTP_OK && sb.length() > 0 && !ProgressActivity.mProgressCanceled) {
                    mainfolderFileList = sb.toString();
                    // Marks the cached folder listing as current only when a non-empty body was
                    // received.
                    App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = false;
                } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    buffer = sb.toString();
                    // A 401 triggers a refresh only when the body reports an expired or invalid
                    // token. Any other 401 returns the empty list without a toast.
                    if(buffer.contains("Auth token expired") || buffer.contains("invalid token")) {
                        if(mRefreshAuthCounter < 10) {
                            mRefreshAuthCounter++;
                            auth.mSelectedProfile = mSelectedProfile;
                            auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                            UpdateAuthData();
                            // After a refresh, the listing restarts from the beginning with the
                            // new token. The counter limit of 10 is shared with the other methods
                            // on this instance.
                            if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                                return Sugarsync_GetMainfolderContent();
                        } else
                            ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    }
                } else if(!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
            } } catch(IOException e) {
                Log.e("Sugarsync_GetMainfolderContent", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        return mainfolderFileList;
    }

/**
 * Talks to the SugarSync REST API. Every request sends the access token as a full authorization
 * URL in the Authorization header. The status of the last request is kept in mStatusCode.
 */

	// Look up the ID of the folder with the displayName inside the web archive;
	// the cloud folder is created there if it is missing.
	// if folder is not found, FolderID.length() == 0 is returned
	private String Sugarsync_GetFolderID(String displayName)
	{
		String FolderID = "";
		String ArchiveFolderID = "";
		String Prolocation = "";
		try
		{
			// The user ID is needed to build the user URL. Without a stored one, a single refresh
			// is tried to obtain it.
			if(mUserID.length() == 0)
			{
				mUserID = FileTransferActivity.getSharedPreferencesString("userID"+mSelectedProfile);
				if(mUserID.length() == 0)
				{
		        	if(mRefreshAuthCounter >= 10)
		        	{
				        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
	            	}	        							
					else
					{
						mRefreshAuthCounter++;
						auth.mSelectedProfile = mSelectedProfile;
						auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
						UpdateAuthData();
						mUserID = FileTransferActivity.getSharedPreferencesString("userID"+mSelectedProfile);
				        if(mUserID.length() == 0)
				        {
					        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
					        return "";
						}
					}
				}
			}
			
			URL url = new URL("https://api.sugarsync.com/user/" + mUserID);
			mHttpsConnection = (HttpsURLConnection) url.openConnection();
			mHttpsConnection.setAllowUserInteraction(false);
			mHttpsConnection.setInstanceFollowRedirects(true);
			mHttpsConnection.setUseCaches(false);
			mHttpsConnection.setRequestMethod("GET");
			mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/"+mAccessToken);
			mHttpsConnection.connect();

			BufferedReader br;
			mStatusCode = mHttpsConnection.getResponseCode();
			// Error bodies come from getErrorStream(). getInputStream() throws for 4xx and 5xx
			// statuses, so the body text used below would be lost.
			if(mStatusCode >= 400)
			{
				br = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
			}
			else
			{
				br = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
			}
			String text;
			StringBuilder sb = new StringBuilder();
			while((text = br.readLine()) != null)
			{
				 sb.append(text);
			}
			br.close();
			if((mStatusCode == 200)&&(sb.length() > 0)&&(ProgressActivity.mProgressCanceled == false))
			{
				text = sb.toString();
				// Keeps only the part after "/folder/" in the webArchive reference, so
				// ArchiveFolderID is the bare ID that goes into the folder URLs below.
				int startPos = text.indexOf("<webArchive>");
				if(startPos != -1)
				{
					startPos = startPos + "<webArchive>".length();
					text = text.substring(startPos);
					int endPos = text.indexOf("</webArchive>");
					if(endPos != -1)
					{
						text = text.substring(0, endPos);
						startPos = text.indexOf("/folder/");
						if(startPos != -1)
						{
							startPos = startPos + "/folder/".length();
							text = text.substring(startPos);
						}
					}
				}
				ArchiveFolderID = text;
			}
			else
			{
				if((mStatusCode == 401)&&(ProgressActivity.mProgressCanceled == false))
				{
					text = sb.toString();
					// Only these two 401 texts trigger a refresh. Any other 401 falls to the
					// generic error toast.
					if((text.contains("Auth token expired"))||(text.contains("invalid token")))
					{
			        	if(mRefreshAuthCounter >= 10)
			        	{
			        		ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
			            }	        							
			            else
			            {
			            	mRefreshAuthCounter++;
							auth.mSelectedProfile = mSelectedProfile;
							auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
							UpdateAuthData();
			                if(ProgressActivity.mProgressCanceled == false)
			                {
				                if(mAccessToken.isEmpty() == false)
				                {
				        			// after successfull refresh start from the beginning, check if the folder still exists
				        			return Sugarsync_GetFolderID(displayName);
				                }
			        		}
			            }
					}
				}
				else
				{
					if(ProgressActivity.mProgressCanceled == false)
					{
			    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
					}							
				}
				// Cleared so the folder listing and folder creation below are skipped.
				ArchiveFolderID = "";
			}

			if((ArchiveFolderID.length() > 0)&&(ProgressActivity.mProgressCanceled == false))
			{
				// "type=folder" limits the listing to subfolders, so a file with the same display
				// name cannot match.
				url = new URL("https://api.sugarsync.com/folder/" + ArchiveFolderID + "/contents?type=folder");
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/"+mAccessToken);
				connection.connect();

				mStatusCode = connection.getResponseCode();
				if(mStatusCode >= 400)
				{
					br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				}
				else
				{
					br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				}
				sb = new StringBuilder();
				while((text = br.readLine()) != null)
				{
					sb.append(text);
				}
				br.close();
				if((mStatusCode == 200)&&(sb.length() > 0)&&(ProgressActivity.mProgressCanceled == false))
				{
					text = sb.toString();
					String temp = "<displayName>" + displayName + "</displayName>";
					int startPos = text.indexOf(temp);
					if(startPos != -1)
					{
						int pos = startPos + temp.length();
						temp = text.substring(pos);
						startPos = temp.indexOf("<ref>");
						// The <ref> must follow </displayName> directly (index 0). Otherwise the
						// next <ref> in the text could belong to another entry.
						if(startPos == 0)
						{
							pos = pos + startPos + "<ref>".length();
							text = text.substring(pos);
							pos = text.indexOf("</ref>");
							if(pos != -1)
							{
								text = text.substring(0, pos);
								startPos = text.indexOf("/folder/");
								if(startPos != -1)
								{
									text = text.substring(startPos + "/folder/".length());
									FolderID = text;
								}
							}
						}
					}
				}
				else
				{
					if(ProgressActivity.mProgressCanceled == false)
					{
			    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
					}							
				}
			}
			else
			{
				if(ProgressActivity.mProgressCanceled == false)
				{
		    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
				}							
			}
				
			// Creation only happens when the lookup found nothing and the name asked for is the
			// cloud folder. The new folder goes inside the web archive folder.
			if((FolderID.length() == 0)&&(displayName.equals(getCloudFolderName()))&&(ProgressActivity.mProgressCanceled == false))
			{
				// create folder
				String message = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
								 "<folder>" +
								 "<displayName>"+ getCloudFolderName() + "</displayName>" +
								 "</folder>";
				// wrap() makes a buffer whose capacity is exactly the UTF-8 byte count, so writing
				// capacity() bytes sends the whole body.
				ByteBuffer bb = ByteBuffer.wrap(message.getBytes("UTF-8"));

				url = new URL("https://api.sugarsync.com/folder/"+ArchiveFolderID);
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				connection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/"+mAccessToken);
				connection.connect();
				new DataOutputStream(connection.getOutputStream()).write(bb.array(), 0, bb.capacity());

				// The new folder's ID is read from the Location header, as in ".../folder/<id>",
				// not from the body.
				Prolocation = connection.getHeaderField("Location");
				mStatusCode = connection.getResponseCode();
				if(mStatusCode >= 400)
				{
					br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				}
				else
				{
					br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				}
				sb = new StringBuilder();
				while((text = br.readLine()) != null)
				{
					 sb.append(text);
				}
				br.close();
				// Both 200 and 201 count as created.
				if(((mStatusCode == 200)||(mStatusCode == 201))&&(ProgressActivity.mProgressCanceled == false))
				{
					int startPos = Prolocation.indexOf("/folder/");
					if(startPos != -1)
					{
						startPos = startPos + "/folder/".length();
						FolderID = Prolocation.substring(startPos);
					}
				}
				else
				{
					if((mStatusCode == 401)&&(ProgressActivity.mProgressCanceled == false))
					{
						text = sb.toString();
						if((text.contains("Auth token expired"))||(text.contains("invalid token")))
						{
				        	if(mRefreshAuthCounter >= 10)
				        	{
				        		ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
				            }	        							
				            else
				            {
				            	mRefreshAuthCounter++;
								auth.mSelectedProfile = mSelectedProfile;
								auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
								UpdateAuthData();
				                if(ProgressActivity.mProgressCanceled == false)
				                {
					                if(mAccessToken.isEmpty() == false)
					                {
					        			// after successfull refresh start from the beginning, check if the folder still exists
							    		return Sugarsync_GetFolderID(displayName);
					                }
				        		}
				            }
						}
					}
					else
					{
						if(ProgressActivity.mProgressCanceled == false)
						{
				    		ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
						}							
					}
				}			
			}
		}
		catch(IOException e)
		{
			// The built text is not stored or logged; only the toast below reaches the user.
			new StringBuilder().append("Sugarsync_GetFolderID: ").append(e);
			ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
		}

		return FolderID;
	}

	/**
	 * Looks up asFileName in the cached main folder listing and returns the file ID after
	 * "/file/". Returns "" when the name is not there, and then sets mStatusCode to 404.
	 */
	private String Sugarsync_GetFileID(String asFileName)
	{
		boolean usedCachedContent;
    	if(App.FtGlobals.mSugarsync_MainfolderContent.length() == 0)
    	{
    		// no cached listing of the main folder yet, fetch it
    		App.FtGlobals.mSugarsync_MainfolderContent = Sugarsync_GetMainfolderContent();
    		usedCachedContent = false;
    	}
    	else
    	{
    		usedCachedContent = true;
    	}
		String fileRef = "";
		if(App.FtGlobals.mSugarsync_MainfolderContent.length() > 0)
		{
			String temp = App.FtGlobals.mSugarsync_MainfolderContent;
	        int startPos = 0;
			int endPos = 0;
			String tagPattern = "<displayName>"+ asFileName +"</displayName>";
			startPos = temp.indexOf(tagPattern);
			if(startPos != -1)
			{
				temp = temp.substring(startPos + tagPattern.length());
				startPos = temp.indexOf("<ref>");
				// As in the folder lookup, the <ref> must come directly after the matching
				// displayName.
				if(startPos == 0)
				{
					temp = temp.substring(startPos + "<ref>".length());
					endPos = temp.indexOf("</ref>");
					if(endPos != -1)
			        {
						temp = temp.substring(0, endPos);
						startPos = temp.indexOf("/file/");
						if(startPos != -1)
						{
							fileRef = temp.substring(startPos + "/file/".length());
						}
					}
				}
			}
		        
	    	// A miss on cached or outdated content forces one fresh fetch. The next call fetches a
	    	// new listing, and then usedCachedContent and the outdated flag are both false, so
	    	// there is at most one retry.
	    	if((fileRef.length() == 0)&&((App.FtGlobals.mSugarsync_MainfolderContentIsOutdated == true)||(usedCachedContent == true)))
	    	{
	    		// the cached listing may be outdated:
	    		// update the listing of the main folder and check again for asFileName
	    		App.FtGlobals.mSugarsync_MainfolderContent = "";
	    		// Reset before the retry so a file that is really missing does not cause endless
	    		// refetching.
	    		App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = false;
	    		return Sugarsync_GetFileID(asFileName);
	    	}

		    if(fileRef.length() == 0) mStatusCode = 404;
			return fileRef;
		}

		// Reached when even a fresh fetch gave an empty listing.
		return "";
	}

/**
 * Holds the state of one SugarSync transfer: tokens, retry counters, byte counters for the
 * progress display, and the upload/download buffers. mHttpsConnection is static, so it always
 * refers to the connection most recently opened by any instance.
 */

    /**
     * Uploads the bytes in mWriteBuf (the first mWriteBufSize bytes) to a cloud file named
     * localFileRelPath plus an optional "_<type>" suffix. It authorizes if no access token is
     * held, resolves the cloud folder ID, looks up the file ID, and creates the file when none
     * exists. It then PUTs the content. Returns true only on 200/204 while not canceled. Token
     * expiry, stale IDs (404) and 503 are handled by calling this method again.
     */
    private boolean Sugarsync_UploadFile(String localFileRelPath, int localFileType)
    {
        String requestResultMessage = "";
        String requestResultLocation = "";

        // An empty access token means no authorization has happened yet in this transfer. The
        // progress dialog is stopped first because authorization may show its own UI.
        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
        {
            if (mShowTransferProgress)
                ProgressActivity.stopProgress();

            // do authorization to get an access token
            auth.Sugarsync_StartAuth(true, false);
            UpdateAuthData();

            if (mAccessToken.length() == 0)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }

            if (mShowTransferProgress)
                ProgressActivity.showProgress(0L, 0L);
        }

        try {
            // The folder ID is cached in App.FtGlobals, so only the first upload pays for the
            // lookup. An empty result aborts the upload.
            if (App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 && !ProgressActivity.mProgressCanceled)
                App.FtGlobals.mSugarsync_Get2Clouds_FolderID = Sugarsync_GetFolderID(getCloudFolderName());

            if (App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 || ProgressActivity.mProgressCanceled)
            {
                if (!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);

                return false;
            }

            String currFileID = "";
            boolean createdNewFile = false;

            String countString = "";
            // The suffix keeps several entries of the same path apart in the cloud. Example:
            // "notes.txt" with type 3 becomes "notes.txt_3". Type 0 or negative adds nothing.
            if (localFileType > 0)
                countString = "_" +localFileType;

            currFileID = Sugarsync_GetFileID(localFileRelPath + countString);

            if (currFileID.length() == 0) // local file does not exist in the cloud -> create it
            {
                createdNewFile = true;

                // Create a new file (in the folder id)
                URL urlCreatefile = new URL("https://api.sugarsync.com/folder/" +App.FtGlobals.mSugarsync_Get2Clouds_FolderID);

                String requestBodyCreatefile = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                        "<file>" +
                        "<displayName>" +localFileRelPath +countString +"</displayName>" +
                        "<mediaType>application/oktet-stream</mediaType>" +
                        "</file>";

                ByteBuffer buffer = ByteBuffer.wrap(requestBodyCreatefile.getBytes("UTF-8"));

                mHttpsConnection = (HttpsURLConnection) urlCreatefile.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches (false);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setRequestMethod("POST");
                mHttpsConnection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/" +mAccessToken);

                mHttpsConnection.connect();

                DataOutputStream dstream = new DataOutputStream(mHttpsConnection.getOutputStream());

                dstream.write(buffer.array(), 0, buffer.capacity());

                // Reading a header sends the request and waits for the response. The Location
                // header is captured here because the new file ID is taken from it below.
                requestResultLocation = mHttpsConnection.getHeaderField("Location");
                mStatusCode = mHttpsConnection.getResponseCode();

                BufferedReader reader = null;
                if (mStatusCode >= 400) reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                boolean Firstline = true;
                while ((line = reader.readLine()) != null)
                {
                    if (Firstline)
                    {
                        // just copy the very first line
                        sb.append(line);
                        Firstline = false;
                        continue;
                    }

                    sb.append(line);
                }
                reader.close();
                reader = null;
                dstream.close();
                requestResultMessage = sb.toString();

                if (mStatusCode == 200 || mStatusCode == 201)
                {
                    if (!ProgressActivity.mProgressCanceled)
                    {
                        // Get the location header value - get the fileid parameter to send the file content to
                        int v = requestResultLocation.indexOf("/file/");
                        if (v != -1)
                            currFileID = requestResultLocation.substring(v +6);
                    }
                }
                else if (mStatusCode == 401) // 401: unauthorized
                {
                    if (!ProgressActivity.mProgressCanceled)
                    {
                        requestResultMessage = sb.toString();

                        // Only these two messages lead to a token refresh. Any other 401 falls
                        // through without a retry.
                        if (requestResultMessage.contains("Auth token expired") || requestResultMessage.contains("invalid token")) // token expired -> refresh it
                        {
                            // mRefreshAuthCounter is not reset in this method, so the limit of 10
                            // covers every refresh made through this instance. It is not per call.
                            if (mRefreshAuthCounter >= 10) // avoid endless loop
                            {
                                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                            }
                            else
                            {
                                // refresh authorization
                                mRefreshAuthCounter++;
                                auth.mSelectedProfile = mSelectedProfile;
                                auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                UpdateAuthData();

                                if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                                {
                                    // The retry repeats the whole upload, including the file ID
                                    // lookup, with the fresh token.
                                    boolean result = Sugarsync_UploadFile(localFileRelPath, localFileType);
                                    return result;
                                }
                            }
                        }
                    }
                }
                else // error
                {
                    if (!ProgressActivity.mProgressCanceled)
                    {
                        // A 413 whose body reports insufficient quota is reported as 507, so the
                        // toast shows a storage-full status instead of a request-size error.
                        if (mStatusCode == 413)
                        {
                            requestResultMessage = sb.toString();
                            if (requestResultMessage.contains("Insufficient quota"))
                                mStatusCode = 507;
                        }

                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                    }
                }
            }

            // When creation failed, currFileID is still empty, so no content is sent and the
            // method ends with false.
            if (currFileID.length() > 0 && !ProgressActivity.mProgressCanceled)
            {
                // file exists
                URL urlSendfile = new URL("https://api.sugarsync.com/file/" +currFileID +"/data");

                mHttpsConnection = (HttpsURLConnection) urlSendfile.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches (false);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setRequestMethod("PUT");
                mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/" + mAccessToken);
                // With chunked streaming, no Content-Length has to be known before the body is
                // written. The request body is also not buffered in memory.
                mHttpsConnection.setChunkedStreamingMode(8192);

                mHttpsConnection.connect();

                DataOutputStream dstream = new DataOutputStream(mHttpsConnection.getOutputStream());

                if (mWriteBuf != null)
                {
                    int totalWriteCount = 0;
                    int currBufCount = 0;

                    // The buffer is written in 8192-byte slices so progress updates and
                    // pause/cancel checks happen between slices. Example: mWriteBufSize 20000
                    // gives slices of 8192, 8192 and 3616 bytes. The last slice is short because i
                    // = 16384 > 20000 - 8192. A size of 0 writes nothing and sends an empty body.
                    for (int i=0; i<mWriteBufSize; i = i +8192)
                    {
                        currBufCount = 8192;
                        if (i > mWriteBufSize -8192)
                            currBufCount = mWriteBufSize -i;

                        byte[] currWriteBuf = mWriteBuf;
                        dstream.write(Arrays.copyOfRange(currWriteBuf, i, (i +currBufCount)), 0, currBufCount);
                        totalWriteCount = i +currBufCount;

                        if (mShowTransferProgress)
                        {
                            // Bytes are scaled by m_BytesWrittenProgressFactor and clamped so the
                            // job's progress never exceeds mAllFilesSize.
                            mTransferJob.mProgress = (long)((m_BytesComplete +totalWriteCount) *m_BytesWrittenProgressFactor);
                            if (mTransferJob.mProgress > mAllFilesSize)
                                mTransferJob.mProgress = mAllFilesSize;
                            mTransferJob.mProgressMax = mAllFilesSize;

                            // When this file is the whole transfer, one bar is shown. Otherwise a
                            // per-file bar and an overall bar are shown.
                            if (mCurrentFileSize == mAllFilesSize)
                                ProgressActivity.showProgress((long)((m_BytesComplete +totalWriteCount) * m_BytesWrittenProgressFactor), mAllFilesSize);
                            else
                                ProgressActivity.showProgress((long)((m_BytesCompleteForCurrentFile +totalWriteCount) * m_BytesWrittenProgressFactor), mCurrentFileSize,
                                        (long) ((m_BytesComplete +totalWriteCount) * m_BytesWrittenProgressFactor), mAllFilesSize);
                        }
                        else if (mShowSyncProgress)
                        {
                            long currSyncProgressFactor = (long) ((m_BytesComplete +totalWriteCount) * m_BytesWrittenProgressFactor);

                            // Sync progress adds this file's scaled bytes to the effort already
                            // finished (mTotalEffort - mRemainingEffort).
                            ProgressActivity.showProgress(
                                    (long)((m_BytesComplete +totalWriteCount) * m_BytesWrittenProgressFactor),
                                    mAllFilesSize, App.mTotalEffort -App.mRemainingEffort + currSyncProgressFactor, App.mTotalEffort);
                        }

                        // A result of 1 means cancel. The method returns before the response is
                        // read.
                        if (HandlePauseResumeCancel() == 1)
                            return false;
                    }
                    // m_BytesWritten is set only when there was a buffer to send.
                    m_BytesWritten = totalWriteCount;
                }

                dstream.flush();
                dstream.close();

                mStatusCode = mHttpsConnection.getResponseCode();

                BufferedReader reader = null;
                if (mStatusCode >= 400) reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                boolean Firstline = true;
                while ((line = reader.readLine()) != null)
                {
                    if (Firstline)
                    {
                        // just copy the very first line
                        sb.append(line);
                        Firstline = false;
                        continue;
                    }

                    sb.append(line);
                }
                reader.close();
                reader = null;

                if (mStatusCode == 200 || mStatusCode == 204) // 200: OK / ok     204: No content
                {
                    if (!ProgressActivity.mProgressCanceled)
                    {
                        if (!createdNewFile)
                            return true;
                        else
                        {
                            // A newly created file makes the cached main-folder listing stale, so
                            // it is marked for reloading.
                            App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = true;
                            return true;
                        }
                    }
                }
                else if (mStatusCode == 401) // 401: unauthorized
                {
                    if (!ProgressActivity.mProgressCanceled)
                    {
                        requestResultMessage = sb.toString();

                        if (requestResultMessage.contains("Auth token expired") || requestResultMessage.contains("invalid token")) // token expired -> refresh it
                        {
                            if (mRefreshAuthCounter >= 10) // avoid endless loop
                            {
                                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                return false;
                            }
                            else
                            {
                                // refresh authorization
                                mRefreshAuthCounter++;
                                auth.mSelectedProfile = mSelectedProfile;
                                auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                UpdateAuthData();

                                if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                                {
                                    boolean result = Sugarsync_UploadFile(localFileRelPath, localFileType);
                                    return result;
                                }
                            }
                        }

                        return false;
                    }
                }
                else if (!createdNewFile && mStatusCode == 404) // 404: file not found -> force full sync and retry
                {
                    ResetGlobalCloudData(mSelectedProfile, 0, true);
                    boolean result = Sugarsync_UploadFile(localFileRelPath, localFileType);
                    return result;
                }
                else if (mStatusCode == 503)
                {
                    if (mRetryCounter < 10) // retry up to ten times
                    {
                        // Linear backoff: 1 s, 2 s, up to 10 s, so at most 55 s of waiting in
                        // total. mRetryCounter is never reset here, so these retries are shared
                        // across calls on this instance.
                        try { Thread.sleep((1 + mRetryCounter) * 1000); }
                        catch (InterruptedException exept) {}

                        mRetryCounter++;
                        boolean result = Sugarsync_UploadFile(localFileRelPath, localFileType);
                        return result;
                    }
                }

                // any other error
                if (!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
            }
        }
        catch(IOException exept)
        {
            requestResultMessage = "Sugarsync_UploadFile: " +exept.toString();
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        return false;
    }

    /**
     * Downloads a cloud file named SourcefilePath plus an optional "_<count>" suffix into
     * mReadBuf. The byte count is stored in m_BytesRead. Returns true after the stream has been
     * read. Token expiry, 404 and 503 are handled by calling this method again.
     */
    private boolean Sugarsync_DownloadFile (String SourcefilePath, int SourcefileTypeCount)
    {
        String requestResultMessage = "";

        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
        {
            if (mShowTransferProgress)
                ProgressActivity.stopProgress();

            // do authorization to get an access token
            if (mFiletransferDownloadIsRunning)
            {
                // we are running a download -> set the username/password before authorizing
                auth.SetUsernamePassword(mUsername, mPassword);
                auth.Sugarsync_StartAuth(true, true);

                UpdateAuthData();

                if (mAccessToken.length() == 0)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                    return false;
                }
            }
            else //...else do the default authorization
            {
                auth.Sugarsync_StartAuth(true, false);
                UpdateAuthData();

                if (mAccessToken.length() == 0)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                    return false;
                }
            }

            if (mShowTransferProgress)
                ProgressActivity.showProgress(0L, 0L);
        }

        // Cleared first, so mReadBuf stays null whenever the download fails before data arrives.
        mReadBuf = null;

        try
        {
            String countString = "";
            if (SourcefileTypeCount > 0)
                countString = "_" +SourcefileTypeCount;

            String currFileID = Sugarsync_GetFileID(SourcefilePath +countString);

            if (currFileID.length() == 0 || ProgressActivity.mProgressCanceled)
            {
                // An empty ID with a status below 400 means the file is simply not in the cloud.
                // That case returns false without a toast.
                if (!ProgressActivity.mProgressCanceled && mStatusCode >= 400)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);

                return false;
            }

            URL urlCreatefile = new URL("https://api.sugarsync.com/file/" + currFileID + "/data");

            mHttpsConnection = (HttpsURLConnection) urlCreatefile.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("GET");
            mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/" + mAccessToken);
            mHttpsConnection.setChunkedStreamingMode(8192);

            mHttpsConnection.connect();

            mStatusCode = mHttpsConnection.getResponseCode();
            // getContentLength returns -1 when the server sends no length. The buffer then starts
            // empty and grows.
            long filesize2 = mHttpsConnection.getContentLength();

            if (mStatusCode == 200 || mStatusCode == 201)
            {
                if (!ProgressActivity.mProgressCanceled)
                {
                    InputStream istream = mHttpsConnection.getInputStream();
                    byte[] buffer = new byte[8192];
                    // A content length above Integer.MAX_VALUE does not fit in an int.
                    int maxcount = (int) filesize2;
                    // unknown content length: start empty and grow while reading
                    if (maxcount < 0)
                        maxcount = 0;
                    mReadBuf = new byte[maxcount];
                    int readBytes = 0;
                    int totalReadCount = 0;
                    int currBufCount = 0;

                    while ((readBytes = istream.read(buffer)) != -1 && !ProgressActivity.mProgressCanceled)
                    {
                        currBufCount = totalReadCount +readBytes;

                        // The buffer grows to exactly the bytes read so far. Example: announced
                        // 10000, with reads totalling 12000, the buffer ends at 12000 bytes. With
                        // an unknown length, every read reallocates and copies the whole buffer.
                        if (currBufCount > maxcount)
                        {
                            // more data than announced -> enlarge the read buffer
                            byte[] prevBuf = mReadBuf;
                            maxcount = currBufCount;
                            mReadBuf = new byte[maxcount];
                            System.arraycopy(prevBuf, 0, mReadBuf, 0, totalReadCount);
                        }

                        System.arraycopy(buffer, 0, mReadBuf, totalReadCount, readBytes);
                        totalReadCount += readBytes;

                        if (mShowTransferProgress)
                        {
                            // Download progress is counted in raw bytes, with no progress factor,
                            // unlike the upload.
                            mTransferJob.mProgress = m_BytesComplete +totalReadCount;
                            mTransferJob.mProgressMax = mAllFilesSize;

                            if (mCurrentFileSize == mAllFilesSize)
                                ProgressActivity.showProgress(m_BytesComplete +totalReadCount, mAllFilesSize);
                            else
                                ProgressActivity.showProgress(m_BytesCompleteForCurrentFile +totalReadCount, mCurrentFileSize,
                                        m_BytesComplete +totalReadCount, mAllFilesSize);
                        }
                        else if (mShowSyncProgress)
                        {
                            long currSyncProgressFactor = m_BytesComplete +totalReadCount;

                            ProgressActivity.showProgress(m_BytesComplete +totalReadCount, mAllFilesSize,
                                    App.mTotalEffort -App.mRemainingEffort +currSyncProgressFactor, App.mTotalEffort);
                        }

                        if (HandlePauseResumeCancel() == 1)
                            return false;
                    }

                    // Covers only bytes read before the loop ended, including when it ended
                    // through cancellation.
                    m_BytesRead = totalReadCount;
                    istream.close();

                    return true; // ok
                }
            }
            else if (mStatusCode == 503)
            {
                // Same linear backoff and shared counter as the upload's 503 handling.
                if (mRetryCounter < 10) // retry up to ten times
                {
                    try { Thread.sleep((1 +mRetryCounter) *1000); }
                    catch(InterruptedException exept) {}

                    mRetryCounter++;
                    boolean result = Sugarsync_DownloadFile(SourcefilePath, SourcefileTypeCount);
                    return result;
                }
            }

            // "normal" error/no 200/201:
            BufferedReader reader = null;
            // Error responses are read from the error stream, because getInputStream throws for
            // status codes of 400 and above.
            if (mStatusCode >= 400) reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
            else reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
            reader.close();
            reader = null;

            if (mStatusCode == 401 && !ProgressActivity.mProgressCanceled) // 401: unauthorized
            {
                requestResultMessage = sb.toString();

                if (requestResultMessage.contains("Auth token expired") || requestResultMessage.contains("invalid token")) // token expired -> refresh it
                {
                    if (mRefreshAuthCounter >= 10) // avoid endless loop
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    }
                    else
                    {
                        // refresh authorization
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            boolean result = Sugarsync_DownloadFile(SourcefilePath, SourcefileTypeCount);
                            return result;
                        }
                    }
                }
                else // other error
                {
                    // show toast...
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, sb.toString());
                }
            }
            else // any other error
            {
                // A stale file ID is cleared by resetting the cloud data. The retry then looks the
                // file up again.
                if (mStatusCode == 404) // 404: not found -> force full sync and download the file
                {
                    ResetGlobalCloudData(mSelectedProfile, 0, true); // cloud data outdated
                    boolean result = Sugarsync_DownloadFile(SourcefilePath, SourcefileTypeCount);
                    return result;
                }

                if (!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
            }
        }
        catch (IOException exept)
        {
            requestResultMessage = "Sugarsync_DownloadFile: " + exept.toString();
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            return false;
        }

        return false;
    }

/**
 * SugarSync file operations through HTTPS. Each request shares the auth state (tokens, refresh
 * counter) and the status code of the last request.
 */

    private boolean Sugarsync_DeleteFile(String filename, String refs) {
        boolean retval = false;
        String fileRef;

        // While a download is running, credentials are set and a new authorization starts before
        // the tokens are read back. Otherwise the stored tokens are read first and authorization
        // then starts in the other mode.
        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            if (mFiletransferDownloadIsRunning) {
                auth.SetUsernamePassword(mUsername, mPassword);

                auth.Sugarsync_StartAuth(true, true);
                UpdateAuthData();

                if (mAccessToken.length() == 0) {
                    ToastActivity.ShowToast(
                        App.getContext().getString(R.string.authorizationFailed), 0, null);

                    return false;
                }
            }
            else {
                UpdateAuthData();

                auth.Sugarsync_StartAuth(true, false);

                if (mAccessToken.length() == 0) {
                    ToastActivity.ShowToast(
                        App.getContext().getString(R.string.authorizationFailed), 0, null);

                    return false;
                }
            }
        }

        try {

            int i = 0;
            URL url;
            HttpsURLConnection connection;
            BufferedReader reader;
            StringBuilder builder;
            String line;

            if (refs != null && refs.length() != 0) {
                url = new URL("https://api.sugarsync.com/file/" + refs);
                fileRef = refs;
            }
            else {
                // The app's cloud folder is deleted by folder ID, which is looked up once and
                // cached in App.FtGlobals. Any other name is resolved to a file reference.
                String cloudFolderName = getCloudFolderName();
                if (filename.equals(cloudFolderName)) {
                    if (App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 &&
                            !ProgressActivity.mProgressCanceled) {
                        App.FtGlobals.mSugarsync_Get2Clouds_FolderID =
                            Sugarsync_GetFolderID(cloudFolderName);
                    }

                    if (App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 ||
                        ProgressActivity
                            .mProgressCanceled) {
                        return false;
                    }

                    url = new URL("https://api.sugarsync.com/folder/" +
                        App.FtGlobals.mSugarsync_Get2Clouds_FolderID);

                    // A null fileRef marks a folder deletion, so the loop below stops after one
                    // pass.
                    fileRef = null;
                }
                else {
                    if (refs == null || refs.length() == 0) {
                        refs = Sugarsync_GetFileID(filename);
                    }

                    if (refs.length() == 0 || ProgressActivity.mProgressCanceled) {
                        return false;
                    }

                    url = new URL("https://api.sugarsync.com/file/" + refs);
                    fileRef = refs;
                }
            }

            // The first pass uses the reference resolved above. Later passes only look up
            // "filename_i" when refs is empty, and they stop on an empty lookup or a cancel.
            while (true) {
                if (i > 0) {
                    if (refs == null || refs.length() == 0) {
                        refs = Sugarsync_GetFileID(filename + "_" + i);
                    }

                    if (refs.length() == 0 || ProgressActivity.mProgressCanceled) {
                        return retval;
                    }

                    url = new URL("https://api.sugarsync.com/file/" + refs);
                }

                connection = (HttpsURLConnection) url.openConnection();
                // Kept in a static field, so it always holds the most recently opened connection
                // of any transfer.
                mHttpsConnection = connection;

                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("DELETE");
                // The header carries the authorization resource URL with the access token
                // appended.
                connection.setRequestProperty("Authorization",
                    "https://api.sugarsync.com/authorization/" + mAccessToken);
                connection.setChunkedStreamingMode(8192);
                connection.connect();

                mStatusCode = connection.getResponseCode();
                if (mStatusCode >= 400) {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                }

                builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                if (mStatusCode != 200 && mStatusCode != 204) {
                    // A 404 on the first request means the cached reference is probably stale:
                    // reset the cached cloud data and delete again recursively, passing the same
                    // refs.
                    if (mStatusCode == 404 && i == 0) {
                        ResetGlobalCloudData(mSelectedProfile, 0, true);

                        retval = Sugarsync_DeleteFile(filename, refs);
                    }
                    else if (mStatusCode == 401) {
                        if (!ProgressActivity.mProgressCanceled) {
                            String Message = builder.toString();

                            if (Message.contains("Auth token expired") ||
                                Message.contains("invalid token")) {

                                // Shared refresh limit: after 10 refreshes this instance only
                                // reports the failure.
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(
                                        App.getContext().getString(R.string.authorizationFailed),
                                        mStatusCode,
                                        null);
                                }
                                else {
                                    mRefreshAuthCounter++;

                                    auth.mSelectedProfile = mSelectedProfile;

                                    auth.Sugarsync_RefreshAuth(
                                        mFiletransferDownloadIsRunning, mRefreshToken, false);

                                    UpdateAuthData();

                                    if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
                                        retval = Sugarsync_DeleteFile(filename, refs);
                                    }
                                }
                            }
                            else {
                                ToastActivity.ShowToast(
                                    App.getContext().getString(R.string.authorizationFailed),
                                    mStatusCode,
                                    builder.toString());
                            }
                        }
                    }
                    else if (!ProgressActivity.mProgressCanceled) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error),
                            mStatusCode, builder.toString());
                    }

                    break;
                }

                i++;
                retval = true;
                App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = true;

                // Only file deletions are repeated, a folder is deleted once
                if (fileRef == null) {
                    break;
                }
            }
        }
        catch (IOException e) {
            String message = "Sugarsync_DeleteFile: " + e;

            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        return retval;
    }

    private boolean Sugarsync_RenameFile(String filename, String newFilename) {
        boolean retval = false;

        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Sugarsync_StartAuth(true, false);
            UpdateAuthData();

            if (mAccessToken.length() == 0) {
                ToastActivity.ShowToast(
                    App.getContext().getString(R.string.authorizationFailed), 0, null);

                return false;
            }
        }
        int i = 0;

        String fileRef;
        URL url;

        try {
            fileRef = Sugarsync_GetFileID(filename);

            if (fileRef.length() == 0 || ProgressActivity.mProgressCanceled) {
                return false;
            }

            url = new URL("https://api.sugarsync.com/file/" + fileRef);

            // Escape the name so it cannot change the structure of the XML request
            String displayName = newFilename == null ? null
                : newFilename.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            // The display name sits inside element content, so escaping &, < and > is enough here;
            // quotes need no escaping.
            String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file>" +
                "<displayName>" + displayName + "</displayName></file>";

            ByteBuffer bb = ByteBuffer.wrap(XML.getBytes("UTF-8"));
            HttpsURLConnection connection;
            DataOutputStream outputStream;
            BufferedReader reader;
            StringBuilder builder;
            String line;

            // The first pass renames the file itself. Each later pass looks up "filename_i" and
            // renames it to "newName_i", e.g. "a_1" becomes "b_1". The loop ends when no such part
            // exists, on cancel, or on a non-success status.
            while (true) {
                if (i > 0) {
                    fileRef = Sugarsync_GetFileID(filename + "_" + i);
                    if (fileRef.length() == 0 || ProgressActivity.mProgressCanceled) {
                        return retval;
                    }

                    url = new URL("https://api.sugarsync.com/file/" + fileRef);

                    XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file>" +
                        "<displayName>" + displayName + "_" + i +
                        "</displayName></file>";

                    bb = ByteBuffer.wrap(XML.getBytes("UTF-8"));
                }

                connection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection = connection;

                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Authorization",
                    "https://api.sugarsync.com/authorization/" + mAccessToken);
                connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                connection.setChunkedStreamingMode(8192);
                connection.connect();

                outputStream = new DataOutputStream(connection.getOutputStream());
                // The buffer wraps the whole encoded array, so its capacity equals the UTF-8 byte
                // length of the XML.
                outputStream.write(bb.array(), 0, bb.capacity());
                outputStream.flush();
                outputStream.close();

                mStatusCode = connection.getResponseCode();
                // For status 400 and above the body is only available from the error stream;
                // getInputStream would throw instead.
                if (mStatusCode >= 400) {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                }

                builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                // Only 200 and 204 count as success. Any other status leaves the loop and is
                // handled after it, with the body kept in builder.
                if (mStatusCode != 200 && mStatusCode != 204) {
                    break;
                }

                i++;
                retval = true;
                App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = true;
            }

            // A 404 on the first request means the cached reference is probably stale: reset the
            // cached cloud data and retry the whole rename once. A 404 on a later numbered part
            // only ends the loop.
            if (mStatusCode == 404 && i == 0) {
                ResetGlobalCloudData(mSelectedProfile, 0, true);

                retval = Sugarsync_RenameFile(filename, newFilename);
            }
            else if (mStatusCode == 401) {
                if (!ProgressActivity.mProgressCanceled) {
                    String Message = builder.toString();

                    // Only an expired or invalid token is worth a refresh. Any other 401 is shown
                    // to the user as an authorization failure.
                    if (Message.contains("Auth token expired") ||
                        Message.contains("invalid token")) {

                        // The counter is never reset in this class, so the limit of 10 covers
                        // every refresh made by this instance, not each call.
                        if (mRefreshAuthCounter >= 10) {
                            ToastActivity.ShowToast(
                                App.getContext().getString(R.string.authorizationFailed),
                                mStatusCode,
                                null);
                        }
                        else {
                            mRefreshAuthCounter++;

                            // The refresh works on the auth profile, so it must be pointed at this
                            // transfer's profile before refreshing.
                            auth.mSelectedProfile = mSelectedProfile;

                            auth.Sugarsync_RefreshAuth(
                                mFiletransferDownloadIsRunning, mRefreshToken, false);

                            // Re-read the tokens the refresh produced; the retry only runs when a
                            // new access token actually arrived.
                            UpdateAuthData();

                            if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
                                retval = Sugarsync_RenameFile(filename, newFilename);
                            }
                        }
                    }
                    else {
                        ToastActivity.ShowToast(
                            App.getContext().getString(R.string.authorizationFailed),
                            mStatusCode, builder.toString());
                    }
                }
            }
            else if (!ProgressActivity.mProgressCanceled) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error),
                    mStatusCode, builder.toString());
            }
        }
        catch (IOException e) {
            String message = "Sugarsync_RenameFile: " + e;

            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        return retval;
    }

    /**
     * Reads the quota and the available space of the cloud account
     *
     * @return Is true, if the quota was received, false otherwise
     */
    private boolean Sugarsync_GetQuotaInfo() {
        if (mAccessToken.length() == 0) {
            UpdateAuthData();

            if (mAccessToken.length() == 0) {
                return false;
            }
        }

        try {
            URL url = new URL("https://api.sugarsync.com/user");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            mHttpsConnection = connection;

            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization",
                "https://api.sugarsync.com/authorization/" + mAccessToken);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            connection.setChunkedStreamingMode(8192);
            connection.connect();

            BufferedReader reader;
            StringBuilder builder;
            String line;

            mStatusCode = connection.getResponseCode();
            if (mStatusCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();

            if (mStatusCode == 200) {
                String Response = builder.toString();
                int startPos = 0;
                int endPos = 0;

                startPos = Response.indexOf("<quota>");
                if (startPos != -1) {
                    // The offset 7 is the length of "<quota>"; the same holds for "<limit>" and
                    // "<usage>" below.
                    startPos += 7;
                    Response = Response.substring(startPos);
                    endPos = Response.indexOf("</quota>");

                    if (endPos != -1) {
                        String Quota = Response.substring(0, endPos);

                        startPos = Quota.indexOf("<limit>");
                        if (startPos != -1) {
                            startPos += 7;
                            Response = Quota.substring(startPos);
                            endPos = Response.indexOf("</limit>");

                            if (endPos != -1) {
                                Response = Response.substring(0, endPos);

                                // The value is converted from bytes to GiB: 5368709120 /
                                // 1073741824 = 5.0.
                                mQuota = Double.parseDouble(Response) / 1073741824.0;
                            }
                        }

                        // If no limit was found, mQuota keeps its previous value, so the available
                        // space is computed from that value.
                        startPos = Quota.indexOf("<usage>");
                        if (startPos != -1) {
                            startPos += 7;
                            Response = Quota.substring(startPos);
                            endPos = Response.indexOf("</usage>");

                            if (endPos != -1) {
                                Response = Response.substring(0, endPos);

                                double usage = Double.parseDouble(Response) / 1073741824.0;

                                // Example: a quota of 5.0 GiB with 1.5 GiB used gives 3.5 GiB
                                // available.
                                mAvailable = mQuota - usage;
                                mQuotaReceived = true;
                            }
                        }
                    }
                }
            }
            else if (mStatusCode == 401) {
                if (!ProgressActivity.mProgressCanceled) {
                    String Message = builder.toString();

                    if (Message.contains("Auth token expired") ||
                        Message.contains("invalid token")) {

                        if (mRefreshAuthCounter >= 10) {
                            ToastActivity.ShowToast(
                                App.getContext().getString(R.string.authorizationFailed),
                                mStatusCode,
                                null);
                        }
                        else {
                            mRefreshAuthCounter++;

                            auth.mSelectedProfile = mSelectedProfile;

                            // Unlike delete and rename, the quota request passes true as the last
                            // refresh argument.
                            auth.Sugarsync_RefreshAuth(
                                mFiletransferDownloadIsRunning, mRefreshToken, true);

                            UpdateAuthData();

                            if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
                                // Retried recursively with the refreshed token; the result of the
                                // retry is returned.
                                return Sugarsync_GetQuotaInfo();
                            }
                        }
                    }
                    else {
                        ToastActivity.ShowToast(
                            App.getContext().getString(R.string.authorizationFailed),
                            mStatusCode, builder.toString());
                    }
                }
            }
        }
        catch (IOException e) {
            String message = "Sugarsync_GetQuotaInfo: " + e;

            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        // The flag is static and never cleared here, so a quota received earlier keeps this
        // returning true even when this request failed.
        return mQuotaReceived;
    }

    private boolean Sugarsync_ClearCloud() {
        // When cancelled, the method still goes on without a token; the later requests then fail
        // as unauthorized.
        if (mAccessToken.length() == 0) {
            if (!ProgressActivity.mProgressCanceled) {
                auth.Sugarsync_StartAuth(true, false);
                UpdateAuthData();

                if (mAccessToken.length() == 0) {
                    ToastActivity.ShowToast(
                        App.getContext().getString(R.string.authorizationFailed), 0, null);

                    return false;
                }
            }
        }
        // The folder listing is fetched again when it is empty or marked outdated; deletions and
        // renames set that mark.
        if (App.FtGlobals.mSugarsync_MainfolderContent.length() == 0 ||
            App.FtGlobals.mSugarsync_MainfolderContentIsOutdated) {
            App.FtGlobals.mSugarsync_MainfolderContent = Sugarsync_GetMainfolderContent();
        }

        if (App.FtGlobals.mSugarsync_MainfolderContent.length() > 0) {
            String mainfolderContent = App.FtGlobals.mSugarsync_MainfolderContent;
            boolean moreRefs;

            do {
                String refs = "";

                // The offset 19 is the length of "</displayName><ref>", and 6 is the length of
                // both "</ref>" and "/file/".
                int startPos = mainfolderContent.indexOf("</displayName><ref>");
                if (startPos != -1) {
                    startPos += 19;
                    String ref = mainfolderContent.substring(startPos);
                    int endPos = ref.indexOf("</ref>");
                    if (endPos != -1) {
                        startPos = startPos + endPos + 6;
                        ref = ref.substring(0, endPos);

                        // Only file references are deleted one by one; folder references in the
                        // listing are skipped.
                        int filePos = ref.indexOf("/file/");

                        if (filePos != -1) {
                            refs = ref.substring(filePos + 6);
                        }
                    }

                    if (refs.length() > 0) {
                        Sugarsync_DeleteFile(null, refs);
                    }

                    // Continue after this entry's closing "</ref>", or after the opening tag if no
                    // closing tag was found, so every iteration moves forward.
                    mainfolderContent = mainfolderContent.substring(startPos);
                    moreRefs = true;
                }
                else {
                    moreRefs = false;
                }
            }
            while (moreRefs);
        }

        // The app folder itself is deleted last. The cached cloud data is reset only when that
        // succeeds.
        boolean retval = Sugarsync_DeleteFile(getCloudFolderName(), null);
        if (retval) {
            ResetGlobalCloudData(mSelectedProfile, 0, true);
        }

        return retval;
    }

	private boolean Sftp_UploadFile(String f, int job) {
		JSch jsch = null;
		Session session = null;
		Channel _channel = null;
		boolean success = false;
		
		// ==========================================================================

		// check username and password
		if (mUsername.length() == 0 || mPassword.length() == 0) {
			mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
			if (mUsername.length() == 0 || mPassword.length() == 0) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}
		
		if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
			mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
			mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
				return false;
			}				
		}

		// ==========================================================================
		
		try {
			jsch = new JSch();
			session = jsch.getSession(mUsername, mHostname, mPort);
			java.util.Properties config = new java.util.Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(mPassword);			
			session.connect();
			_channel = session.openChannel("sftp");
			_channel.connect();
			ChannelSftp c = (ChannelSftp)_channel;
			String path = Sftp_GetFullpath(c);

			// check if we need to create folders with the sftp server
			if (mIsFileTransfer) {
				if (!mFiletransferDownloadIsRunning) { // upload only
					// add path (subfolder)
					if (mTransferJob.mUseAdditionalSubdir) {
						path += "/" + mTransferJob.mDownloadIdHash;
					}
				}
			}

			try {
				
				c.cd(path);
			}
			catch (SftpException e) {
				// other errors are ignored and the upload goes on in the current folder
				if (e.toString().contains("No such file")) {
					// create dir
					String[] folders = path.split("/");
					boolean p = true;
					for (int i = 0, len = folders.length; i < len; i++) {
						String f_ = folders[i];
	                    if (f_.length() > 0 && !f_.equals(".") && !f_.equals("..")) {
	                        if (p) {
	                        	p=false;
	                            f_ = "/" + f_;
	                        }
	                        try {
	                        	c.cd(f_);
							}
							catch (SftpException ex) {
								c.mkdir(f_);
								c.cd(f_);                            	
							}
	                    }
	                }
					c.cd(path);
				}
			}
			
			// trim buffer to the bytes to write
            byte[] buf = mWriteBuf;
			if (buf.length > mWriteBufSize) {
				byte[] bufNew = new byte[mWriteBufSize];
				System.arraycopy(buf, 0, bufNew, 0, mWriteBufSize);
				buf = bufNew;
			}
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			
			class ProgressMonitor implements SftpProgressMonitor {

				long writtenTotal = 0;
				
				@Override
				public void init(int op, String src, String dest, long max) {}

				@Override
				public boolean count(long count) {
					writtenTotal += count;
					if (mShowTransferProgress) {
						// progressDialog part 1 ==========================
						mTransferJob.mProgress = (long)(((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor));
						if (mTransferJob.mProgress > mAllFilesSize) mTransferJob.mProgress = mAllFilesSize;
						mTransferJob.mProgressMax = mAllFilesSize;
						if (mCurrentFileSize == mAllFilesSize) {
							ProgressActivity.showProgress((long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor), mAllFilesSize);
						}
						else {
							ProgressActivity.showProgress((long)((m_BytesCompleteForCurrentFile + writtenTotal) * m_BytesWrittenProgressFactor),
									mCurrentFileSize,
									(long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor), mAllFilesSize);
						}
					}
					else if (mShowSyncProgress) {
						ProgressActivity.showProgress((long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor),
	            				mAllFilesSize,
	            				(long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor) + (App.mTotalEffort - App.mRemainingEffort),
	            				App.mTotalEffort);
					}
					// progressDialog part 2 ==========================
					if (HandlePauseResumeCancel() == 1) {
						// false cancels the transfer
						return false;
					}
					return true;
				}

				@Override
				public void end() {}
			}
			
			ProgressMonitor monitor = new ProgressMonitor();
			if (job > 0) {
				f += "_" + job;
			}
			c.put(in, f, monitor, ChannelSftp.OVERWRITE);
			c.exit();
			
			m_BytesWritten = monitor.writtenTotal;
			if (m_BytesWritten == mWriteBufSize) mStatusCode = 200;							    		
				
    		int statusCodeSequence = mStatusCode;
    		
			
			if (statusCodeSequence == 200 && ProgressActivity.mProgressCanceled == false) {
				success = true;
			}			
		}
		catch (JSchException e) {
			if (e.toString().contains("Auth fail")) {
				mStatusCode = 401;
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
			}
			else {
				if (e.toString().contains("UnknownHostException")) {
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
				}
				else if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
				|| e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
				}
				else {
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
				}
				
				e.printStackTrace();
			}
		}
		catch (SftpException e) {
			if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
					|| e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
			}
			else {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
			}
			
			e.printStackTrace();
		}

		if (_channel != null) {
			_channel.disconnect();				
		}
		if (session != null) {
			session.disconnect();
		}
		return success;
	}

	private boolean Sftp_DownloadFile(String fileName, int replaceCount)
	{
		// check for login data
		if (  (mUsername.length() == 0)
		   || (mPassword.length() == 0)
		   )
		{
			mUsername  = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
			if ((mUsername.length() == 0) || (mPassword.length() == 0))
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		// check sftp settings
		if (  (mHostname.length() == 0)
		   || (mSftpPath.length() == 0)
		   || (mPort == (int)-1)
		   )
		{
			mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
			mPort  = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if (  (mHostname.length() == 0)
			   || (mSftpPath.length() == 0)
			   || (mPort == (int)-1)
			   )
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
				return false;
			}
		}
		
		JSch    jsch    = null;
		Session session = null;
		Channel channel = null;
		try
		{
			jsch = new JSch();
			
			session = jsch.getSession(mUsername, mHostname, mPort);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(mPassword);
			session.connect();
			
			channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftp = (ChannelSftp) channel;
			
			String path = Sftp_GetFullpath(sftp);
			if (mIsFileTransfer)
			{
				if (  mFiletransferDownloadIsRunning && fileName.startsWith(mTransferJob.mDownloadIdHash)
				)
				{
					// the file lies in the download's own subfolder: strip the folder from the name
					int slash = fileName.indexOf('/');
					if(slash != -1)
					{
						fileName = fileName.substring(slash+1);
					}
					path = path + "/" + mTransferJob.mDownloadIdHash;
				}
			}

			ByteArrayOutputStream streamToDummy = new ByteArrayOutputStream(); // outputStream
			
			class ProgressMonitor implements SftpProgressMonitor
			{
				private long readTotal = 0L;
				
				@Override
				public void init(int op, String src, String dest, long max)
				{
				}
				
				@Override
				public boolean count(long newReadBytes)
				{
					readTotal += newReadBytes;
					
					if (mShowTransferProgress)
					{
						// why: use these values to report the progress to the progress observer
						mTransferJob.mProgress    = m_BytesComplete + readTotal;
						mTransferJob.mProgressMax = mAllFilesSize; // = all bytes of all files

						if (mCurrentFileSize == mAllFilesSize)
						{
							ProgressActivity.showProgress((m_BytesComplete+readTotal), mAllFilesSize);
						}
						else
						{
							ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + readTotal, mCurrentFileSize,
								                          m_BytesComplete                + readTotal, mAllFilesSize);
						}
					}
					else if (mShowSyncProgress)
					{
						// why: user wants to see what's going on
						ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + readTotal, mCurrentFileSize,
												   App.mTotalEffort-App.mRemainingEffort + m_BytesComplete + readTotal, App.mTotalEffort);
					}
					
					if ( HandlePauseResumeCancel() == 1 )
					{
						// exit asap. 
						return false;
					}

					return true;
				}
				
				@Override
				public void end()
				{
				}
			};
			
			ProgressMonitor monitor = new ProgressMonitor();
			sftp.cd(path);
			sftp.get(fileName + (replaceCount>0 ? ("_"+replaceCount) : ""), streamToDummy, monitor);
			mReadBuf = new byte[(int) monitor.readTotal];
			System.arraycopy(streamToDummy.toByteArray(), 0, mReadBuf, 0, (int) monitor.readTotal);

			sftp.exit();
			
			m_BytesRead = monitor.readTotal;
			if (m_BytesRead>0)
			{
				mStatusCode = 200;
			}

			return ((mStatusCode == 200) && !ProgressActivity.mProgressCanceled);
		}
		catch (JSchException e)
		{
			if (e.toString().contains("Auth fail"))
			{
				mStatusCode = 401;
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401/*unauthorized*/, null);
			}
			else
			{
				if      (e.toString().contains("UnknownHostException"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601/*host not found*/, null);
				}
				else if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
				}
				else
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 602, e.toString());
				}
				e.printStackTrace();
			}
			
			return false;
		}
		catch (SftpException e)
		{
			if (e.toString().contains("No such file"))
			{
				mStatusCode = 404;
			}
			else
			{
				if    (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
				}
				else
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 603, e.toString());
				}
				e.printStackTrace();
			}
		}
		finally
		{
			if (channel != null)
			{
				channel.disconnect();
			}
			if (session != null)
			{
				session.disconnect();
			}
		}
		return false;
	}

	private boolean Sftp_DeleteFile(String fileName)
	{
		// check for login data
		if (  (mUsername.length() == 0)
		   || (mPassword.length() == 0)
		   )
		{
			mUsername  = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
			if ((mUsername.length() == 0) || (mPassword.length() == 0))
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		// check sftp settings
		if (  (mHostname.length() == 0)
		   || (mSftpPath.length() == 0)
		   || (mPort == (int)-1)
		   )
		{
			mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
			mPort  = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if (  (mHostname.length() == 0)
			   || (mSftpPath.length() == 0)
			   || (mPort == (int)-1)
			   )
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
				return false;
			}
		}

		JSch    jsch    = null;
		Session session = null;
		Channel channel = null;
		try
		{
			jsch = new JSch();
			
			session = jsch.getSession(mUsername, mHostname, mPort);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(mPassword);
			session.connect();
			
			channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftp = (ChannelSftp) channel;

			String path = Sftp_GetFullpath(sftp);

			// the cloud folder and the running download's folder have no numbered duplicates
			boolean deleteDuplicates;
			if (fileName.equals(getCloudFolderName()) || (mIsFileTransfer && mFiletransferDownloadIsRunning && fileName.equals(mTransferJob.mDownloadIdHash)))
			{
				deleteDuplicates = false;
			}
			else
			{
				deleteDuplicates = true;
			}

			// delete the file and then its duplicates "_1", "_2", ... until one is missing
			int deletedCount = 0;
			while (true)
			{
				try
				{
					String path2;
					if (deletedCount > 0)
					{
						path2 = path + "/" + fileName + "_" + deletedCount;
					}
					else
					{
						path2 = path + "/" + fileName;
					}
					mStatusCode = 204;  // 204 == deleted (no content to return). 404 == not found.
					sftp.rm(path2);
				}
				catch (SftpException e)
				{
					if (!e.toString().contains("No such file"))
					{
						mStatusCode = 600;
						ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600/*error*/, e.toString());
						e.printStackTrace();
					}
					else
					{
						mStatusCode = 404;
						// no action - as the file does not exists: nothing to do.
					}
				}
				
				if (mStatusCode == 204)
				{
					deletedCount++;
					if (deleteDuplicates)
					{
						continue;
					}
				}
				break;
			}

			return (deletedCount > 0);
		}
		catch (JSchException e)
		{
			if (e.toString().contains("Auth fail"))
			{
				mStatusCode = 401;
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401/*unauthorized*/, e.toString());
			}
			else
			{
				if    (e.toString().contains("UnknownHostException"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601/*host not found*/, null);
				}
				else if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
				}
				else
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600/*error*/, e.toString());
				}
				e.printStackTrace();
			}
			
			return false;
		}
		catch (SftpException e)
		{
			if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
			}
			else
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600/*error*/, e.toString());
			}
			e.printStackTrace();
		}
		finally
		{
			if (channel != null)
			{
				channel.disconnect();
			}
			if (session != null)
			{
				session.disconnect();
			}
		}
		return false;
	}

    private boolean Sftp_RenameFile(final String oldFilename, final String newFilename) {
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);

            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401, null);
                return false;
            }
        }

        if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
            mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
            mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);

            if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
                return false;
            }
        }

        boolean result;
        int index = 0;
        Session session = null;
        Channel channel = null;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(mUsername, mHostname, mPort);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(mPassword);
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;
            String fullPath = Sftp_GetFullpath(sftp);
            do {
                String oldCompletePath;
                String newCompletePath;
                if (index > 0) {
                    oldCompletePath = fullPath + "/" + oldFilename + "_" + index;
                    newCompletePath = fullPath + "/" + newFilename + "_" + index;
                } else {
                    oldCompletePath = fullPath + "/" + oldFilename;
                    newCompletePath = fullPath + "/" + newFilename;
                }

                try {
                    mStatusCode = 204;
                    sftp.rename(oldCompletePath, newCompletePath);
                } catch (SftpException e) {
                    if (e.toString().contains("No such file")) {
                        mStatusCode = 404;
                    } else {
                        mStatusCode = 600;
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, e.toString());
                        e.printStackTrace();
                    }
                }

                if (mStatusCode == 204) {
                    //renamed, so go on with the next numbered part
                    index++;
                    result = true;
                } else {
                    result = false;
                }

            } while (result);
        } catch (JSchException e) {
            if (e.toString().contains("UnknownHostException")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
            } else if (e.toString().contains("Auth fail")) {
                mStatusCode = 401;
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
            } else {
                if (e.toString().contains("refused") || e.toString().contains("timed out")
                        || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                        || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
                } else {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
                }
                e.printStackTrace();
            }
        } catch (SftpException e) {
            if (e.toString().contains("refused") || e.toString().contains("timed out")
                    || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                    || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
            } else {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
            }
            e.printStackTrace();
        }

        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }

        return index > 0;
    }

    private String Sftp_GetFullpath(ChannelSftp channelSftp) throws SftpException {
        mSftpPath = mSftpPath.replace("\\", "/");
        if (!mSftpPath.startsWith("/")) {
            mSftpPath = channelSftp.getHome() + "/" + mSftpPath;
        }
        return mSftpPath + "/" + getCloudFolderName();
    }

    private static void Sftp_DeleteRecursiveDirectory(ChannelSftp sftp, String fullPath) throws SftpException {
        SftpATTRS attrs = sftp.stat(fullPath);

        if (attrs.isDir()) {
            sftp.cd(fullPath);
            for (Object o : sftp.ls(".")) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                String filename = entry.getFilename();
                if (!filename.equals(".") && !filename.equals("..")) {
                    Sftp_DeleteRecursiveDirectory(sftp, filename);
                }
            }
            sftp.cd("..");
            sftp.rmdir(fullPath);
        } else {
            sftp.rm(fullPath);
        }
    }

    private boolean Sftp_ClearCloud() {
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);

            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }

        if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
            mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
            mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);

            if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
                return false;
            }
        }

        boolean result = false;
        Session session = null;
        Channel channel = null;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(mUsername, mHostname, mPort);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(mPassword);
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;

            String fullPath = Sftp_GetFullpath(sftp);
            Sftp_DeleteRecursiveDirectory(sftp, fullPath);
            result = true;
            sftp.exit();
        } catch (JSchException e) {
            if (e.toString().contains("UnknownHostException")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
            } else if (e.toString().contains("Auth fail")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401, null);
            } else {
                if (e.toString().contains("refused") || e.toString().contains("timed out")
                        || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                        || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
                } else {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
                    e.printStackTrace();
                }
            }
        } catch (SftpException e) {
            if (e.toString().contains("No such file")) {
                mStatusCode = 404;
            } else if (e.toString().contains("refused") || e.toString().contains("timed out")
                    || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                    || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
            } else {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
                e.printStackTrace();
            }
        }

        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }

        return result;
    }

    private boolean Sftp_GetQuotaInfo() {
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);

            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }

        if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
            mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
            mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);

            if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
                return false;
            }
        }

        Session session = null;
        Channel channel = null;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(mUsername, mHostname, mPort);
            session.setPassword(mPassword);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand("df -k " + mSftpPath);
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err);

            InputStream in = channel.getInputStream();
            channel.connect();

            StringBuilder stringBuilder = new StringBuilder();
            byte[] tmp = new byte[1024];
            while (true) {
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i < 0) break;
                    stringBuilder.append(new String(tmp, 0, i));
                }
                if (channel.isClosed()) {

                    if (in.available() > 0) {
                        continue;
                    }

                    int exitStatus = channel.getExitStatus();

                    //response from server to get the free disk space
                    String reply = stringBuilder.toString();

                    if (reply.length() > 0 && exitStatus == 0) {
                        String[] replyLines = reply.split("\n");
                        if (replyLines.length >= 2) {
                            String[] stringArray = replyLines[1].split(" ");

                            int posAvailable = 0;
                            int posUsed = 0;
                            int posQuota = 0;

                            for (int i = 0; i < stringArray.length; i++) {
                                if (stringArray[i] == null || stringArray[i].length() == 0
                                        || !stringArray[i].matches("\\d+")) {
                                    continue;
                                }
                                if (posQuota == 0) {
                                    posQuota = i;
                                } else if (posUsed == 0) {
                                    posUsed = i;
                                } else {
                                    posAvailable = i;
                                    break;
                                }
                            }
                            if (posQuota != 0 && posUsed != 0 && posAvailable != 0) {
                                double quota = Double.parseDouble(stringArray[posQuota]); //in k-bytes
                                double used = Double.parseDouble(stringArray[posUsed]); //in k-bytes
                                double available = Double.parseDouble(stringArray[posAvailable]); //in k-bytes
                                if ((used + available) <= quota) {
                                    mQuota = quota / 1048576d; //in Gbyte
                                    mAvailable = available / 1048576d; //in Gbyte
                                    mQuotaReceived = true;
                                }
                            }
                        }
                    }
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            }
        } catch (IOException e) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        } catch (JSchException e) {
            if (e.toString().contains("Auth fail")) {
                mStatusCode = 401;
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401, null);
            } else {
                if (e.toString().contains("UnknownHostException")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
                } else if (e.toString().contains("refused") || e.toString().contains("timed out")
                        || e.toString().contains("unreachable") || e.toString().contains("Connection reset")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
                } else {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 602, e.toString());
                }
                e.printStackTrace();
            }
        }

        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }

        return mQuotaReceived;
    }

    private boolean Nextcloud_GetHostname() {
        if (mHostname.length() == 0) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
        }
        if (mHostname.startsWith("https://")) {
            mHostname = mHostname.replace("https://", "");
        }
        int posSlash = mHostname.indexOf('/');
        if (posSlash != -1) {
            mHostWithPath = mHostname;
            if (mHostWithPath.endsWith("/")) {
                mHostWithPath = mHostWithPath.substring(0, mHostWithPath.length() - 1);
            }
            mServerPath = mHostname.substring(posSlash);
            mHostname = mHostname.substring(0, posSlash);
        } else {
            mHostWithPath = mHostname + "/remote.php/dav/files/" + mUsername;
            mServerPath = "/remote.php/dav/files/" + mUsername;
        }

        if (mHostname.length() == 0) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
            return false;
        }

        return true;
    }

    /**
     * Sends a raw PROPFIND over a TLS socket on port 443 and parses quota-available-bytes and
     * quota-used-bytes from the reply. Credentials and the host are loaded lazily from the
     * selected profile. Returns true only when at least one quota value is positive; the result
     * lands in the static mQuota and mAvailable, in GiB.
     */
    private boolean Nextcloud_GetQuotaInfo() {
        mQuotaReceived = false;

        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0 || mServerPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        try {

            SocketFactory socketFactory = SSLSocketFactory.getDefault();
            Socket socket = socketFactory.createSocket(mHostname, 443);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            PrintWriter pw = new PrintWriter(bw);
            pw.print("PROPFIND " + mServerPath + " HTTP/1.1" + "\r\n");
            pw.print("Host: " + mHostname + "\r\n");

            String authCredentials = mUsername + ":" + mPassword;
            String authHeader = "Basic " + new String(Base64.encode(authCredentials.getBytes(), Base64.NO_WRAP));
            pw.print(("Authorization: " + authHeader).trim() + "\r\n");

            final String content = "<?xml version=\"1.0\" ?> <D:propfind xmlns:D=\"DAV:\"> <D:prop> <D:quota-available-bytes/> <D:quota-used-bytes/> </D:prop> </D:propfind>";
            pw.print("Content-Length: " + content.length() + "\r\n");
            pw.print("Content-Type: text/xml" + "\r\n");
            pw.print("Depth: 1" + "\r\n");
            pw.print("\r\n");

            pw.print(content + "\r\n");
            pw.flush();

            InputStream is = socket.getInputStream();
            byte[] b = new byte[1024];
            int l;
            String reply = "";
            int quota_available_bytes_end = -1;
            int quota_used_bytes_end = -1;
            boolean allFound = false;
            // Reading stops as soon as both closing quota tags have arrived, so the connection is
            // never drained to its end; if the server omits either tag, the loop runs until the
            // server closes the socket.
            while( !allFound && (l = is.read(b)) != -1 ) {
                if( l > 0 ) {
                    // The reply is lowercased as it accumulates, so the status-line check and
                    // every tag search below must use lowercase literals such as "http/1.1 " and
                    // "<d:quota-used-bytes>".
                    reply += new String(b, 0, l).toLowerCase();
                    if( quota_available_bytes_end == -1 ) {
                        quota_available_bytes_end = reply.indexOf("</d:quota-available-bytes>");
                    }
                    if( quota_used_bytes_end == -1 ) {
                        quota_used_bytes_end = reply.indexOf("</d:quota-used-bytes>");
                    }
                    if( quota_available_bytes_end != -1 && quota_used_bytes_end != -1 ) {
                        allFound = true;  // got all traffic quota values, stop reading socket
                    }
                }
            }

            pw.close();
            is.close();
            socket.close();

            String status = "";
            if( reply.startsWith("http/1.1 ") ) {
                // Characters 9 to 11 of "http/1.1 207 multi-status" are the three status digits
                // "207". If the reply does not start with that prefix, status stays empty and
                // parseInt throws NumberFormatException, which the IOException handler does not
                // catch.
                status = reply.substring(9, 12);
            }
            mStatusCode = Integer.parseInt(status);
            if( mStatusCode != 200 && mStatusCode != 207 ) {
                return false;  // 200 ok, 207 multi status received
            }

            double quota_available_bytes = 0.0;
            double quota_used_bytes = 0.0;

            int ii = reply.indexOf("<d:quota-available-bytes>");
            if( ii != -1 ) {
                // 25 is the length of "<d:quota-available-bytes>", so end points at the first
                // character of the value.
                int end = ii + 25;
                String av = reply.substring(end);
                int iii = av.indexOf("</d:quota-available-bytes>");
                if( iii != -1 ) {
                    av = av.substring(0, iii);
                    quota_available_bytes = Double.parseDouble(av);
                }
            }

            ii = reply.indexOf("<d:quota-used-bytes>");
            if( ii != -1 ) {
                // 20 is the length of "<d:quota-used-bytes>", so end points at the first character
                // of the value.
                int end = ii + 20;
                String av = reply.substring(end);
                int iii = av.indexOf("</d:quota-used-bytes>");
                if( iii != -1 ) {
                    av = av.substring(0, iii);
                    quota_used_bytes = Double.parseDouble(av);
                }
            }

            // Quota fields stay unchanged, and the method returns false, when both values are zero
            // or absent.
            if( quota_available_bytes > 0.0 || quota_used_bytes > 0.0 ) {
                if( quota_available_bytes < 0.0 ) {  // if available bytes are unknown (negative), derive them from the used bytes
                    // With available bytes negative, the total is forced to zero GiB and available
                    // becomes minus the used amount. For example, 2 GiB used gives mQuota 0.0 and
                    // mAvailable -2.0.
                    quota_available_bytes = 0.0 - quota_used_bytes;
                }
                // For example, 1 GiB used plus 4 GiB available, i.e. 1073741824 + 4294967296
                // bytes, gives mQuota 5.0.
                mQuota = (quota_used_bytes + quota_available_bytes) / (1024.0 * 1024.0 * 1024.0);   // 1 GiB = 1024 * 1024 * 1024 Byte
                mAvailable = quota_available_bytes / (1024.0 * 1024.0 * 1024.0);
                mQuotaReceived = true;
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            return false;
        }
        return mQuotaReceived;
    }

    /**
     * Issues MKCOL for the top-level cloud folder. Status 201 (created), 301 and 405 (collection
     * already exists) all count as success and set the global flag, so later uploads skip this
     * request.
     */
    private boolean Nextcloud_CreateMaindir() {
        boolean isCreated = false;
        try {

            SocketFactory socketFactory = SSLSocketFactory.getDefault();
            Socket socket = socketFactory.createSocket(mHostname, 443);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            PrintWriter pw = new PrintWriter(bw);
            pw.print("MKCOL " + mServerPath + "/" + getCloudFolderName() + " HTTP/1.1" + "\r\n");
            pw.print("Host: " + mHostname + "\r\n");

            String authCredentials = mUsername + ":" + mPassword;
            String authHeader = "Basic " + new String(Base64.encode(authCredentials.getBytes(), Base64.NO_WRAP));
            pw.print(("Authorization: " + authHeader).trim() + "\r\n");
            pw.print("\r\n");
            pw.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String aux = "";
            // Only the status line and headers are collected: reading stops at the first empty
            // line, which ends the header block, so the body is never read.
            while( (aux = reader.readLine()) != null && aux.length() > 0 ) {
                builder.append(aux);
            }
            String rsp = builder.toString();
            reader.close();
            pw.close();
            socket.close();

            String status = rsp;
            // The original case is kept here, so the check is against uppercase "HTTP/1.1 ". Any
            // other prefix leaves the whole header text in status, and parseInt then throws.
            if( status.startsWith("HTTP/1.1 ") ) {
                status = status.substring(9, 12);
            }
            mStatusCode = Integer.parseInt(status);
            if( mStatusCode != 201 && mStatusCode != 301 && mStatusCode != 405 ) {
                return isCreated;
            }
            isCreated = true;
            App.FtGlobals.mNextcloudMaindirCreated = true;
        }
        catch( IOException e ) {
            e.printStackTrace();
            return false;
        }
        return isCreated;
    }

    /**
     * Uploads the whole of mWriteBuf (mWriteBufSize bytes) by PUT. When recurse is above 0, the
     * name gets "_" + recurse, so parts are stored as name, name_1, name_2 and so on. Fails and
     * returns false without a toast when the user cancels.
     */
    private boolean Nextcloud_UploadFile(String filename, int recurse) {
        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0 || mServerPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        try {

            if( !App.FtGlobals.mNextcloudMaindirCreated )
                if( Nextcloud_CreateMaindir() == false ) {
                    return false;
                }

            String folder = getCloudFolderName();
            // The per-download subdirectory is used only for upload-side file transfers with
            // mUseAdditionalSubdir set. mTransferJob must be non-null on this path.
            if( mIsFileTransfer && !mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir ) {
                folder += ("/" + mTransferJob.mDownloadIdHash);
                // MKCOL is skipped when the same hash was the last one created. A non-success
                // status leaves the cached hash unchanged, so the next upload retries the MKCOL.
                if( !App.FtGlobals.mNextcloudLastCreatedSubdir.equals(mTransferJob.mDownloadIdHash) ) {  // only create subdir if it was changed
                    try {

                        SocketFactory socketFactory = SSLSocketFactory.getDefault();
                        Socket socket = socketFactory.createSocket(mHostname, 443);
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        PrintWriter pw = new PrintWriter(bw);
                        pw.print("MKCOL " + mServerPath + "/" + folder + " HTTP/1.1" + "\r\n");
                        pw.print("Host: " + mHostname + "\r\n");

                        String authCredentials = mUsername + ":" + mPassword;
                        String authHeader = "Basic " + new String(Base64.encode(authCredentials.getBytes(), Base64.NO_WRAP));
                        pw.print(("Authorization: " + authHeader).trim() + "\r\n");
                        pw.print("\r\n");
                        pw.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        StringBuilder builder = new StringBuilder();
                        String aux = "";
                        while( (aux = reader.readLine()) != null && aux.length() > 0 ) {
                            builder.append(aux);
                        }
                        String rsp = builder.toString();
                        reader.close();
                        pw.close();
                        socket.close();

                        String status = rsp;
                        if( status.startsWith("HTTP/1.1 ") ) {
                            status = status.substring(9, 12);
                        }
                        mStatusCode = Integer.parseInt(status);
                        if( mStatusCode == 201 || mStatusCode == 301 || mStatusCode == 405 ) {
                            App.FtGlobals.mNextcloudLastCreatedSubdir = mTransferJob.mDownloadIdHash;
                        }
                    }
                    catch( IOException e ) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            String authCredentials = mUsername + ":" + mPassword;
            URL url = new URL("https://" + mHostWithPath + "/" + folder + "/" + filename + (recurse > 0 ? "_" + recurse : ""));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authCredentials.getBytes(), Base64.NO_WRAP).trim());
            // The fixed length must equal the bytes written below. If mWriteBuf is null while
            // mWriteBufSize is above 0, nothing is written, and the request fails when the stream
            // is closed.
            connection.setFixedLengthStreamingMode(mWriteBufSize);
            connection.connect();

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            int bytesWritten = 0;
            if( mWriteBuf != null ) {
                int maxBufferSize = 8192;
                while( bytesWritten < mWriteBufSize ) {
                    // Writes are done in chunks of at most 8192 bytes so progress and pause/cancel
                    // are checked between chunks. For example, 20000 bytes go out as 8192, 8192,
                    // then 3616.
                    int bytesToWrite = mWriteBufSize - bytesWritten > maxBufferSize ? maxBufferSize : mWriteBufSize - bytesWritten;
                    outputStream.write(Arrays.copyOfRange(mWriteBuf, bytesWritten, bytesWritten + bytesToWrite), 0, bytesToWrite);
                    bytesWritten += bytesToWrite;
                    if( mShowTransferProgress )
                        ProgressActivity.showProgress((long) ((m_BytesComplete + bytesWritten) * m_BytesWrittenProgressFactor), mAllFilesSize);
                    else if( mShowSyncProgress )
                        ProgressActivity.showProgress((long) ((m_BytesComplete + bytesWritten) * m_BytesWrittenProgressFactor), mAllFilesSize, App.mTotalEffort - App.mRemainingEffort, App.mTotalEffort);
                    // A return value of 1 means cancel: the upload aborts mid-stream with a
                    // partial body, and m_BytesWritten is not updated.
                    if( HandlePauseResumeCancel() == 1 )
                        return false;
                }
                m_BytesWritten = bytesWritten;
            }
            outputStream.flush();
            outputStream.close();

            BufferedReader reader;
            // HttpURLConnection gives the body of a 4xx or 5xx reply only through getErrorStream,
            // so the stream is chosen by status.
            if( (mStatusCode = connection.getResponseCode()) >= 400 ) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            StringBuilder builder = new StringBuilder();
            String aux;
            while( (aux = reader.readLine()) != null ) {
                builder.append(aux);
            }
            String response = builder.toString();
            reader.close();

            // A cancel that happens after a successful status still counts as failure, but no
            // toast is shown for it.
            if( mStatusCode != 200 && mStatusCode != 201 && mStatusCode != 204 || ProgressActivity.mProgressCanceled ) {
                if( !ProgressActivity.mProgressCanceled )
                    if( mStatusCode == 401 ) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, response);
                    }
                    else {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response);
                    }
                return false;
            }
        }
        catch( IOException e ) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            return false;
        }
        return true;
    }

    /**
     * Downloads the named file, with an optional "_" + recurse suffix, into mReadBuf. Returns true
     * only on status 200 with no cancel, in which case m_BytesRead holds the byte count. On any
     * other outcome mReadBuf is left null or partly filled.
     */
    private boolean Nextcloud_DownloadFile(String filename, int recurse) {
        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        mReadBuf = null;
        try {

            String authCredentials = mUsername + ":" + mPassword;
            URL url = new URL("https://" + mHostWithPath + "/" + getCloudFolderName() + "/" + filename + (recurse > 0 ? "_" + recurse : ""));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authCredentials.getBytes(), Base64.NO_WRAP).trim());
            connection.setChunkedStreamingMode(8192);
            connection.connect();

            mStatusCode = connection.getResponseCode();
            int contentLength = connection.getContentLength();   // -1 if unknown
            if( mStatusCode == 200 &&
                    !ProgressActivity.mProgressCanceled ) {
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int numRead = 0;
                // A known Content-Length sizes the buffer exactly; otherwise the buffer starts at
                // 8192 bytes and grows as data arrives.
                mReadBuf = new byte[contentLength > 0 ? contentLength : buffer.length];
                int bytesRead;
                while( (bytesRead = inputStream.read(buffer)) != -1 && !ProgressActivity.mProgressCanceled ) {
                    numRead += bytesRead;
                    // if the buffer malloced is too small to hold file contents, enlarge it
                    if( numRead > mReadBuf.length ) {
                        byte[] newBuf = new byte[numRead];
                        // Copies only the numRead - bytesRead bytes already received, because the
                        // new chunk is appended at that offset on the next line.
                        System.arraycopy(mReadBuf, 0, newBuf, 0, numRead - bytesRead);
                        mReadBuf = newBuf;
                    }
                    System.arraycopy(buffer, 0, mReadBuf, numRead - bytesRead, bytesRead);
                    if( mShowTransferProgress )
                        ProgressActivity.showProgress(m_BytesComplete + numRead, mAllFilesSize);
                    else if( mShowSyncProgress )
                        ProgressActivity.showProgress(m_BytesComplete + numRead, mAllFilesSize, App.mTotalEffort - App.mRemainingEffort, App.mTotalEffort);
                    if( HandlePauseResumeCancel() == 1 )
                        return false;
                }
                m_BytesRead = numRead;
                inputStream.close();
                return true;
            }
        }
        catch( IOException e ) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
            return false;
        }
        return false;
    }

    /**
     * Deletes a file and its numbered parts. When filename is the cloud folder itself, DELETE is
     * sent once on the folder URL. Otherwise filename, filename_1, filename_2 and so on are
     * deleted until a status other than 204 comes back, which is normally 404 after the last part.
     * Returns true if at least one DELETE returned 204.
     */
    private boolean Nextcloud_DeleteFile( String filename ) {
        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        int recurse = 0;
        try {

            boolean deleteDir = false;
            String folder = getCloudFolderName();

            URL url;
            if( filename.equals(folder) ) {
                url = new URL("https://" + mHostWithPath + "/" + folder + "/");
                // Despite the flag's name, it is false for the folder, so the loop runs once; it
                // is true for files, so numbered parts are tried as well.
                deleteDir = false;
            }
            else {
                url = new URL("https://" + mHostWithPath + "/" + folder + "/" + filename);
                deleteDir = true;
            }

            String authCredentials = mUsername + ":" + mPassword;
            boolean doDelete;
            do {
                if( recurse > 0 ) {  // if there is a recursion, delete 'filename_1', then 'filename_2' ...
                    url = new URL("https://" + mHostWithPath + "/" + folder + "/" + filename + "_" + recurse);
                }
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authCredentials.getBytes(), Base64.NO_WRAP).trim());
                connection.setChunkedStreamingMode(8192);
                connection.connect();

                doDelete = false;
                BufferedReader reader;
                if( (mStatusCode = connection.getResponseCode()) >= 400 ) {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                }
                StringBuilder builder = new StringBuilder();
                String aux;
                while( (aux = reader.readLine()) != null ) {
                    builder.append(aux);
                }
                String response = builder.toString();
                reader.close();

                if( mStatusCode == 204 ) {
                    // deleted, try the next numbered part
                    recurse++;
                    doDelete = true;
                }
                else {
                    // A 200 is treated as a quiet stop without a toast, and it does not count
                    // toward the return value.
                    if( mStatusCode != 200 ) {
                        if( mStatusCode == 401 ) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, response);
                        }
                        else {
                            if( !ProgressActivity.mProgressCanceled ) {
                                ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response);
                            }
                        }
                    }
                    doDelete = false;
                }
            } while( doDelete && deleteDir );
        }
        catch( IOException e ) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        return recurse > 0;
    }

    private boolean Nextcloud_RenameFile(String oldFileName, String newFileName) {
        // rename file on Nextcloud
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }
        if ((mHostname.length() == 0 || mHostWithPath.length() == 0 || mServerPath.length() == 0) && Nextcloud_GetHostname() == false) {
            return false;
        }
        int cnt = 0;
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            String userName = mUsername;
            String password = mPassword;
            String folder = getCloudFolderName();
            String oldfilename = mServerPath + "/" + folder + "/" + oldFileName;
            String newfilename = "https://" + mHostWithPath + "/" + folder + "/" + newFileName;

            // handle auth
            String authString = userName + ":" + password;
            String authStringEnc = "Authorization: Basic " + new String(Base64.encode(authString.getBytes(), Base64.NO_WRAP));
            boolean retryNeeded;
            do {
                retryNeeded = false;
                Socket socket = factory.createSocket(mHostname, 443);
                // send request
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
                if (cnt > 0) {
                    oldfilename = mServerPath + "/" + folder + "/" + oldFileName + "_" + cnt;
                    newfilename = "https://" + mHostWithPath + "/" + folder + "/" + newFileName + "_" + cnt;
                }
                out.print("MOVE " + oldfilename + " HTTP/1.1\r\n");
                out.print("Host: " + mHostname + "\r\n");
                out.print(authStringEnc.trim() + "\r\n");
                out.print("Destination: " + newfilename + "\r\n");
                out.print("Overwrite: F" + "\r\n");
                out.print("\r\n");
                out.flush();
                // read response
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String s;
                while ((s = in.readLine()) != null && s.length() > 0)
                    sb.append(s);
                in.close();
                out.close();
                socket.close();
                //example: HTTP/1.1 207 Multi-Status
                String code = sb.toString();
                if (code.startsWith("HTTP/1.1 ")) code = code.substring(9, 12);
                mStatusCode = Integer.parseInt(code);
                switch (mStatusCode)
                {
                    case 201: // Created
                    case 204: // No Content
                        cnt++;
                        retryNeeded = true;
                        break;
                    case 200: // OK
                        break;
                    case 401: // Unauthorized
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, sb.toString());
                        break;
                    default:
                        if(!ProgressActivity.mProgressCanceled)
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                        break;
                }
            }
            while (retryNeeded);
        } catch (IOException e) {
            new StringBuilder().append("Nextcloud_RenameFile: ").append(e);
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        return cnt > 0;
    }

    private boolean Nextcloud_ClearCloud() {
        // clear Nextcloud
        return Nextcloud_DeleteFile(getCloudFolderName());
    }

    private boolean SendUploadInfo(String files_fqn, String receivername, long payload_length, long rand_val,
                                   String password_receiver, boolean emoticon, boolean isXmpp, String filetransferpw) {
        String header = "";
        String payload = "";
        byte[] encBytes = null;
        IOException mException = null;
        if (mSelectedCloudFiletransferUpload == 7 || mSelectedCloudFiletransferUpload == 2 || mSelectedCloudFiletransferUpload == 1 || mSelectedCloudFiletransferUpload == 4 || mSelectedCloudFiletransferUpload == 6 || mSelectedCloudFiletransferUpload == 10) {
            if(mTransferJob.mUseAdditionalSubdir)
                header += "<nas>" + mTransferJob.mDownloadIdHash + "/" + receivername + "</nas>";
            else
                header += "<nas>" + receivername + "</nas>";
        }
        else if (mSelectedCloudFiletransferUpload == 8)
            header += "<nas>" + "bu_" + mBucketID + "_t/" + receivername + "</nas>";
        else
            header += "<nas>" + receivername + "</nas>";                                                        // Teil 1/5
        header += "<afn>" + files_fqn + "</afn>";                        // Teil 2/5
        header += "<afs>" + filetransferpw + "</afs>";                   // Teil 3/5
        header += "<fis>" + payload_length + "</fis>";                   // Teil 4/5
        header += "<cos>" + rand_val + "</cos>";                         // Teil 5/5
        header += "<cty>" + mSelectedCloudFiletransferUpload + "</cty>"; // Anhang 1: empfänger-ziel
        header += "<epw>" + password_receiver + "</epw>";                // Anhang 2: einmal-password
        // cloud credentials depending on the upload type
        if (mSelectedCloudFiletransferUpload == 2 || mSelectedCloudFiletransferUpload == 4 || mSelectedCloudFiletransferUpload == 6 || mSelectedCloudFiletransferUpload == 7 || mSelectedCloudFiletransferUpload == 8 || mSelectedCloudFiletransferUpload == 9) {
            header += "<ato>" + mAccessToken + "</ato>";
            if (mSelectedCloudFiletransferUpload != 8 && mSelectedCloudFiletransferUpload != 9)
                header += "<rto>" + mRefreshToken + "</rto>";
        } else if (mSelectedCloudFiletransferUpload == 1) {
            header += "<cac>" + mUsername + "</cac>";
            header += "<cpa>" + mPassword + "</cpa>";
            header += "<sho>" + mHostname + "</sho>";
            header += "<spa>" + mSftpPath + "</spa>";
            header += "<spo>" + mPort + "</spo>";
        } else if (mSelectedCloudFiletransferUpload == 3) {
            header += "<cac>" + mUsername + "</cac>";
            header += "<cpa>" + mPassword + "</cpa>";
        } else if (mSelectedCloudFiletransferUpload == 10) {
            header += "<cac>" + mUsername + "</cac>";
            header += "<cpa>" + mPassword + "</cpa>";
            header += "<sho>" + mHostname + "</sho>";
        }
        payload += "YOUR_32_CHAR_TRANSFER_PREFIX_000" + "+=xml=";
        byte[] headerBytes = header.getBytes();
        // one trailing zero byte after the header
        byte[] payloadbuf = new byte[headerBytes.length + 1];
        System.arraycopy(headerBytes, 0, payloadbuf, 0, headerBytes.length);
        payloadbuf = XMPPTransfer.compress(payloadbuf);
        try {
            if (App.mCloudTransUrlSalt == null || App.mCloudTransUrlKey == null) {
                App.mCloudTransUrlSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                App.mCloudTransUrlKey = XMPPTransfer.generateKey(App.CLOUD_TRANS_URL_ENCPW, App.mCloudTransUrlSalt);
            }
            encBytes = XMPPTransfer.encodeBuffer(App.mCloudTransUrlKey, App.mCloudTransUrlSalt, payloadbuf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (encBytes == null) {
            ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
            return false;
        }
        payload += Base64.encodeToString(encBytes, Base64.NO_WRAP);
        if (mTransferJob == null)
            return false;
        String downloadlink = "transfer.filehub.example/uadtvc" + mTransferJob.mDownloadIdHash;
        String inputStr = App.getContext().getString(R.string.mail_body).replaceAll("\\n", "<br>").replaceAll("%PRG%", "get(R)2Clouds");
        String senderEmailHtml = TextUtils.htmlEncode(String.valueOf(mTransferJob.mSenderEmail));
        String receiverEmailHtml = TextUtils.htmlEncode(String.valueOf(mTransferJob.mReceiverEmail));
        inputStr = inputStr.replaceAll("%SENDERNAME%", Matcher.quoteReplacement(TextUtils.htmlEncode(mTransferJob.mSenderName)));
        inputStr = inputStr.replaceAll("%SENDEREMAIL%", Matcher.quoteReplacement("<a href=\"mailto:" + senderEmailHtml + "\">&lt;" + senderEmailHtml + "&gt;</a>"));
        inputStr = inputStr.replaceAll("%RECEIVERNAME%", Matcher.quoteReplacement(TextUtils.htmlEncode(mTransferJob.mReceiverName)));
        inputStr = inputStr.replaceAll("%RECEIVEREMAIL%", Matcher.quoteReplacement("<a href=\"mailto:" + receiverEmailHtml + "\">&lt;" + receiverEmailHtml + "&gt;</a>"));
        inputStr = inputStr.replaceAll("%COMMENT%", Matcher.quoteReplacement("&emsp;<b>" + TextUtils.htmlEncode(String.valueOf(mTransferJob.mComment)) + "</b>&emsp;."));
        inputStr = inputStr.replaceAll("%TRANSFERLINK%", "<a href=\"https://" + downloadlink + "\">" + downloadlink + "</a>");
        inputStr = inputStr.replaceAll("%WEBLINK%", "<a href=\"https://" + "www.vendor-site.example" + "\">" + "www.vendor-site.example" + "</a>");
        inputStr = inputStr.replaceAll("%ANDLINK%", "<a href=\"https://" + "www.vendor-site.example/appforyou" + "\">" + "www.vendor-site.example/appforyou" + "</a>");
        inputStr = inputStr.replaceAll("%G2CMAIL%", "<a href=\"mailto:info@vendor-site.example\">info@vendor-site.example</a>");
        inputStr = inputStr.replaceAll("%G2CLINK%", "<a href=\"https://www.vendor-site.example\">www.vendor-site.example</a>");
        inputStr = inputStr.replaceAll("%YEAR%", App.getContext().getString(R.string.thisYear));
        // length of the encrypted part without the 32 character prefix
        String stpe = "&enclen=" + (payload.length() - 32);
        try {
            URL url;
            String optionalParameter = "";
            if (isXmpp == false)
                optionalParameter = "&sender=" + URLEncoder.encode(String.valueOf(mTransferJob.mSenderEmail), "UTF-8")
                        + "&receiver=" + URLEncoder.encode(String.valueOf(mTransferJob.mReceiverEmail), "UTF-8");
            boolean mPrio = false;
            if (isXmpp == true) {
                mPrio = XMPPTransfer.getBoolFromContactDBbyUserid(mTransferJob.mReceiverId, 19);
                new XMPPTransfer(false);
                XMPPTransfer.GroupMember[] groupUsers = XMPPTransfer.getChatGroupUsers(mTransferJob.mReceiverId);
                optionalParameter = "&receiverIds=";
                for (XMPPTransfer.GroupMember groupMember : groupUsers) {
                    if (optionalParameter.length() > 32) {
                        optionalParameter += ",";
                    }
                    optionalParameter += groupMember.userid;
                }
            }

            url = new URL("https://www.backend-host.example/filehub_filetransfer/getfiletransferencstr2.php?downloadid=" + mTransferJob.mDownloadIdHash + "&type=put_send" + stpe + optionalParameter);

            mHttpsConnection = (HttpsURLConnection) url.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setDoInput(true);
            mHttpsConnection.setDoOutput(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("POST");
            String user_cred = "filehub2:" + App.GET2CLOUDS_PASSWORD;
            String basicAuth = "Basic "
                    + android.util.Base64.encodeToString(user_cred.getBytes(), android.util.Base64.NO_WRAP).trim();
            mHttpsConnection.setRequestProperty("Authorization", basicAuth);
            mHttpsConnection.connect();

            DataOutputStream out = new DataOutputStream(mHttpsConnection.getOutputStream());
            ByteBuffer byteBuffer = ByteBuffer.wrap(payload.getBytes());
            out.write(byteBuffer.array(), 0, byteBuffer.capacity());
            byteBuffer = ByteBuffer.wrap(inputStr.getBytes());
            out.write(byteBuffer.array(), 0, byteBuffer.capacity());
            out.flush();
            out.close();
            BufferedReader buf_reader;
            mStatusCode = mHttpsConnection.getResponseCode();
            if (mStatusCode >= 400)
                buf_reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
            else // 200
                buf_reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buf_reader.readLine()) != null) {
                sb.append(line);
            }
            buf_reader.close();
            if (isXmpp == true && mStatusCode == 200 && mTransferJob.mReceiverId != null && mTransferJob.mReceiverId.length() == 32) {
                DataAdapter mDataAdapter = new DataAdapter();
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 7); // next week same time...
                long msgStartTime = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
                long msgStopTime = c.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
                DataAdapter.BotherMeNoteInfo mNoteInfo = new DataAdapter.BotherMeNoteInfo(512, msgStartTime, msgStopTime, -1);
                int max_length = 1000;
                String add_str = "";
                if (mTransferJob.mIsOmegaFiletransfer) {
                    add_str += "\n";
                    if (mTransferJob.mAutoLoad) {
                        add_str += "<autoload>";
                    }
                    add_str += "<omega>";
                    max_length -= add_str.length();
                }
                if (inputStr.length() > max_length) {
                    inputStr = inputStr.substring(0, max_length);
                }
                inputStr += add_str;

                mNoteInfo.setText(inputStr);
                XMPPTransfer transfer = new XMPPTransfer(true);
                mNoteInfo.setMsgTo(mTransferJob.mReceiverId);
                mNoteInfo.setMsgGroup(mTransferJob.mReceiverId);
                mNoteInfo.setBugMeMode(2);
                mNoteInfo.setSelfieCheck(emoticon);
                if (mTransferJob.mUrisToUpload != null && mTransferJob.mUrisToUpload.size() > 0 && mTransferJob.mUrisToUpload.get(0).getScheme().equals("file")) {
                    mNoteInfo.localPath = mTransferJob.mUrisToUpload.get(0).getPath();
                }
                mNoteInfo.setSendState(4);
                mDataAdapter.open(false);
                mDataAdapter.createBotherMeNote(mNoteInfo);
                mDataAdapter.close();
                if (mPrio == true) {
                    XMPPTransfer.GroupMember[] groupUsers = XMPPTransfer.getChatGroupUsers(mTransferJob.mReceiverId);
                    ArrayList<String> list = new ArrayList<String>();
                    for (XMPPTransfer.GroupMember groupMember : groupUsers) {
                        list.add(groupMember.userid);
                    }
                    String[] uids = list.toArray(new String[list.size()]);
                    transfer.SendGroupNote(mNoteInfo, mTransferJob.mReceiverId, uids);
                } else {
                    transfer.SendNote(mNoteInfo, mTransferJob.mReceiverId);
                }
            }
            if (mStatusCode == 200) {
                if(!mTransferJob.mIsOmegaFiletransfer)
                    ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_success));
            } else {
                if(!ProgressActivity.mProgressCanceled) {
                    if(mTransferJob.mIsOmegaFiletransfer)
                        ProgressActivity.mProgressCanceled = true;
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                }
                return false;
            }
            return true;
        }
        catch (IOException e) {
            mException = e;
        }
        new StringBuilder().append("SendUploadInfo: ").append(mException);
        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        return false;
    }

    public static String getFreeFilename(String filename) {
        // if file exists, create free filename
        boolean success = false;
        int cnt = 1;
        String freeFile = filename;
        do {
            File file = new File(freeFile);
            if (!file.exists() || file.length() <= 0) {
                success = true;
                break;
            }
            String extension = "";
            int pos = filename.lastIndexOf(".");
            if (pos == -1) {
                // create free filename
                freeFile = filename + "_" + cnt;
                cnt++;
            } else {
                extension = filename.substring(pos + 1, filename.length());
                String baseName = filename.substring(0, pos);
                freeFile = baseName + "_" + cnt + "." + extension;
                cnt++;
            }
        }
        while(!success);
        return freeFile;
    }

    public boolean createFiletransferNote(String filenames) {
        if (mTransferJob.mUseMessenger == false || mTransferJob.mIsOmegaFiletransfer)
            return false;
        // create an informational chat message
        String intro = App.getContext().getString(mTransferJob.mTransferType == TransferJob.UPLOAD ? R.string.newFiletransferUpload : R.string.newFiletransferDownload) + "\n\"";
        if(mTransferJob.mTransferType != TransferJob.UPLOAD)
            intro += mTransferJob.mComment;                                  // filetransfer receipient
        else                                                                 // filetransfer sender
            intro += mTransferJob.mNamesToUpload;
        intro += "\"\n";
        long now = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        String dateTime = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
        String chatText = intro + dateTime + ": " + filenames;
        Calendar c = Calendar.getInstance();
        // next week same time...
        c.add(Calendar.DAY_OF_YEAR, 7);
        long msgStopTime = c.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        long msgStartTime = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        DataAdapter.BotherMeNoteInfo mNoteInfo = new DataAdapter.BotherMeNoteInfo(512, msgStartTime, msgStopTime, -1, mTransferJob.mDownloadIdHash);
        mNoteInfo.setText(chatText);
        mNoteInfo.setMsgGroup(mTransferJob.mTransferType == TransferJob.UPLOAD ? mTransferJob.mReceiverId : mTransferJob.mSenderId);
        mNoteInfo.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
        mNoteInfo.setMsgTo(mTransferJob.mTransferType == TransferJob.UPLOAD ? mTransferJob.mReceiverId : mTransferJob.mSenderId);
        mNoteInfo.setBugMeMode(2);
        mNoteInfo.setSelfieCheck(false);
        mNoteInfo.setSendState(0);
        mNoteInfo.setSentTime(System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L));
        mNoteInfo.setReceiveTime(0L);
        DataAdapter dbAdapter = new DataAdapter();
        dbAdapter.open(false);
        boolean ret = dbAdapter.createBotherMeNote(mNoteInfo) != -1;
        dbAdapter.close();
        // check if the chatviewactivity for this contact is active and if so start again to recreate the chats
        String currentChatWith = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("currentChatWith", "");
        String sentToActiveContact = mNoteInfo.getMsgGroup();
        if (sentToActiveContact != null && sentToActiveContact.startsWith(currentChatWith)) {
            if(App.getChatViewActivityStarted() && ChatViewActivity.isActive == true) {
                Intent chatviewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                chatviewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                chatviewIntent.putExtra("EXTRA_CHAT_WITH", mNoteInfo.getMsgGroup().substring(0, 32));
                App.getContext().startActivity(chatviewIntent);
            }
        }
        return ret;
    }

    public boolean updateFiletransferNote(String updatetext) {
        return updateFiletransferNote(updatetext, false, 0, null);
    }

    public boolean updateFiletransferNote(String updatetext, boolean isTrustEnabled) {
        return updateFiletransferNote(updatetext, isTrustEnabled, 0, null);
    }

    public boolean updateFiletransferNote(String updatetext, String messageID) {
        return updateFiletransferNote(updatetext, false, 0, messageID);
    }

    public boolean updateFiletransferNote(String updatetext, boolean isTrustEnabled, long sentTime) {
        return updateFiletransferNote(updatetext, isTrustEnabled, sentTime, null);
    }

	public boolean updateFiletransferNote(String msg, boolean isProgress, long progress, String downloadIdHash) {
		
		// With an explicit hash the note is updated whatever the current job is. Without one, only
		// a messenger transfer that is not an Omega transfer has a note to update.
		if (downloadIdHash == null) {
			if (mTransferJob == null) {
				return false;
			}
			
			if (!mTransferJob.mUseMessenger || mTransferJob.mIsOmegaFiletransfer) {
				return false;
			}
		}
		
		DataAdapter dba = new DataAdapter();
		dba.open(false);
		
		boolean returnValue = false;
		boolean contactExists = false;
		// The ident is escaped with sqlEscapeString because it is put straight into the WHERE
		// clause. With a null downloadIdHash the running job's hash is used, which the checks
		// above guarantee is set.
		DataAdapter.BotherMeNoteInfo botherMeNoteInfo = dba.fetchBotherMeNote("ident = " + DatabaseUtils.sqlEscapeString(downloadIdHash == null ? mTransferJob.mDownloadIdHash : downloadIdHash));
			
		if (botherMeNoteInfo != null) {
			contactExists = true;
		}
		
		
		if (contactExists) {
			
			
			// The timestamp is shifted by the server-vs-local offset in seconds, so an offset of 5
			// moves 12:00:00 to 12:00:05.
			final String timeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L));
			
			String txt = botherMeNoteInfo.getText();
			
			if (!isProgress) {
				if (!txt.isEmpty()) {
					txt += "\n";
				}

				txt += timeStamp + ": " + msg;
			}
			else {
				// Progress is capped at 100, so a value of 130 shows as "100%".
				if (progress > 100) {
					progress = 100;
				}
				
				String percentText = msg;
				
				
				
				if (msg.isEmpty()) {
					percentText = progress + "%";
				}

				
				
				percentText = "\n" + timeStamp + ": " + percentText;
				
				
				// Progress lines are replaced in place: if the last '%' comes after the last
				// newline, the final line is a progress line and gets swapped for the new one.
				// Otherwise the new progress line is appended, so earlier messages are kept.
				int pos = txt.lastIndexOf("%");
				int posLn = txt.lastIndexOf("\n");
				
				if (pos > posLn) {
					//percent sign at last position
					
					txt = txt.substring(0, posLn) + percentText;
				}
				else {
					//message at last position -> add percent text in new line
				
					txt += percentText;
				}
			}
			
			
			
			
			botherMeNoteInfo.setText(txt);
			dba.updateBotherMeNote(botherMeNoteInfo);
			returnValue = true;
		}
		else {
			returnValue = false;
		}
		
		dba.close();
		
		
		if (returnValue) {
			final String currentChatWith = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("currentChatWith", "");
			
			final String msgGroup = botherMeNoteInfo.getMsgGroup();
			
			if (msgGroup != null) {
				
				// The open chat view is only re-launched with SINGLE_TOP when it shows this note's
				// group, so it refreshes instead of stacking a new activity. substring(0, 32)
				// assumes the message group is at least 32 characters.
				if (msgGroup.startsWith(currentChatWith) && App.getChatViewActivityStarted() && ChatViewActivity.isActive) {
					
					Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("EXTRA_CHAT_WITH", botherMeNoteInfo.getMsgGroup().substring(0, 32));
					App.getContext().startActivity(intent);
				}
			}
		}
		
		return returnValue;
	}

	/**
	 * Resumes a persisted transfer on a background thread. It returns false only when the stored
	 * HTTP method for this job is neither GP_GET nor GP_PUT. True means the thread was started,
	 * not that the transfer succeeded.
	 */
	public boolean StartFiletransferFromRegistry(TransferJob transferJob) {
		
		mTransferJob = transferJob;
		

		final int httpMethod = App.getContext().getSharedPreferences("get2clouds_ft_settings", Context.MODE_PRIVATE).getInt("httpmet" + mTransferJob.mID, 0);
		
		if (httpMethod == GP_GET || httpMethod == GP_PUT) {

		}
		else {
			return false;
		}
		
		new Thread(new Runnable() {

            @Override
			public void run() {
				ProgressActivity.reset();
				
				ToastActivity.ToastMessageBox(App.getContext().getString(R.string.resume_filetransfer));
				
				if (httpMethod == GP_GET) {
					mFiletransferDownloadIsRunning = true;
				}
				
				if (httpMethod == GP_PUT) {
					
					// An upload needs authentication first. On failure, a non-Omega job leaves the
					// pool: a user-restarted job is removed directly, otherwise the head job is
					// dropped and the next one starts.
					if (auth.StartAuth(mSelectedProfile, false, true, false) == false) {
						if (mTransferJob.mIsOmegaFiletransfer == false) {
							
							if (mTransferJob.mRestartedByUser) {
								App.mJobPool.removeJob(mTransferJob);
							}
							else {
								App.mJobPool.removeFirstAndStartNext();
							}
						}
						return;
					}
					
				}
				

				// These global flags and the counter mark a transfer as running. Every early exit
				// after this point must undo them, as the upload path does.
				App.mFileTransferIsRunning = true;

				if (mTransferJob.mIsOmegaFiletransfer) {
					App.mOmegaFileTransferIsRunning = true;
				}

				App.mCurrentFiletransferDownloadID = mTransferJob.mDownloadIdHash;
				App.mRunningTransfers++;
				mIsFileTransfer = true;		

				ProgressActivity.showProgress(0L, 0L);
				updateFiletransferNote(App.getContext().getString(R.string.filetransferRestarted));
				
				
				
				FileTransferThread fileTransferThread = new FileTransferThread();
				fileTransferThread.ReadFiletransferSettingsFromRegistry();
				
				if (httpMethod == GP_PUT) {
					mTransferJob.mUseAdditionalSubdir = true;
					
					// Provider 3 and contacts whose flag 19 is set never use the extra
					// subdirectory. Otherwise any listed client version below 1150 turns it off.
					// Integer.parseInt throws if a stored version is not numeric.
					if (mSelectedCloudFiletransferUpload != 3 && !XMPPTransfer.getBoolFromContactDBbyUserid(mTransferJob.mReceiverId, 19)) {
						final String[] clientVersion = XMPPTransfer.getStringsFromContactDBbyUserid(mTransferJob.mReceiverId, 18);
						
						if (clientVersion != null) {
							for (int i = 0; i < clientVersion.length && clientVersion[i] != null; i++) {
								if (Integer.parseInt(clientVersion[i]) < 1150) {
									//receivers with a client version below 1150 get no additional subdirectory
									mTransferJob.mUseAdditionalSubdir = false;
								}
							}
						}
					}
					else {
						mTransferJob.mUseAdditionalSubdir = false;
					}
				}
				
				fileTransferThread.Run();
				
			}

		}).start();
		
		return true;
		
		
		
	}

	/**
	 * Starts a new upload on a background thread. Only one transfer runs at a time: if any
	 * transfer is already counted, a toast is shown and nothing changes.
	 */
	public void StartFiletransferUpload(TransferJob transferJob) {
		
		mTransferJob = transferJob;
		
		new Thread(new Runnable() {

            @Override
			public void run() {
				
				if (App.mRunningTransfers > 0) {
					ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
					return;
				}
				
				if (!XMPPTransfer.isInternetReachable(false)) {
					return;
				}
				
				mSelectedProfile = mTransferJob.mSelectedProfile;
	
		
				if (auth.StartAuth(mSelectedProfile, false, true, false) == false) {
					if (mTransferJob.mIsOmegaFiletransfer == false) {
						if (mTransferJob.mRestartedByUser) {
							App.mJobPool.removeJob(mTransferJob);
						}
						else {
							App.mJobPool.removeFirstAndStartNext();
						}
					}
					return;
				}
				
				
				if (mTransferJob.mUseMessenger && mTransferJob.mReceiverId.length() > 0) {
					
					final String oldPhoneNr = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 21);
					final String currentPhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
					final String alternativePhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
					
					// The receiver's stored number is checked against this device's numbers. The
					// user is asked to choose only when an alternative number exists; otherwise
					// the current number is stored.
					if (oldPhoneNr == null || oldPhoneNr.length() == 0 || !oldPhoneNr.equals(currentPhoneNr) && (alternativePhoneNr != null && !oldPhoneNr.equals(alternativePhoneNr))) {
						
						if (alternativePhoneNr != null && alternativePhoneNr.length() > 0) {
							String choice_txt = App.getContext().getString(R.string.whichNumber) + "\n" + XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2) + " " + XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 5);
							choice_txt += ";" + currentPhoneNr;
							choice_txt += ";" + alternativePhoneNr;
							
							int choice = ToastActivity.KeepChoiceMessageBox(choice_txt);
							
							
							// Choice 3 cancels and releases the job the same way an auth failure
							// does. Nothing global has been marked as running yet, so there is
							// nothing to undo.
							if (choice == 3) {
								//cancel
								
								if (mTransferJob.mIsOmegaFiletransfer == false) {
									if (mTransferJob.mRestartedByUser) {
										App.mJobPool.removeJob(mTransferJob);
									}
									else {
										App.mJobPool.removeFirstAndStartNext();
									}
								}
								
								
								return;
							}
							
							if (choice == 2) {
								//alternative
								XMPPTransfer.updateXMPPContactInDBbyUserid(mTransferJob.mReceiverId, alternativePhoneNr, 21);
							}
							else {
								XMPPTransfer.updateXMPPContactInDBbyUserid(mTransferJob.mReceiverId, currentPhoneNr, 21);
							}
						}
						else {
							XMPPTransfer.updateXMPPContactInDBbyUserid(mTransferJob.mReceiverId, currentPhoneNr, 21);
						}
						
						
						
					}
				}
				
				
				App.mFileTransferIsRunning = true;

				if (mTransferJob.mIsOmegaFiletransfer) {
					App.mOmegaFileTransferIsRunning = true;
				}

				App.mCurrentFiletransferDownloadID = mTransferJob.mDownloadIdHash;
				App.mRunningTransfers++;
				mIsFileTransfer = true;
				
				
				ProgressActivity.reset();
				
				ResetGlobalCloudData(mSelectedProfile, 0, false);
				
				// A negative profile selects provider 8. Otherwise the credentials and settings
				// are read from keys suffixed with the profile number.
				mSelectedCloudFiletransferUpload = (mSelectedProfile < 0 ? 8 : FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile));
				mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
				mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
				mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
				mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
				mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
				mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
				
				FileTransferThread fileTransferThread = new FileTransferThread();
				
				fileTransferThread.m_HttpMethod = GP_PUT;
				fileTransferThread.m_SrcFileNames = mTransferJob.mNamesToUpload;
				fileTransferThread.m_SrcFileSizes = mTransferJob.mSizesToUpload;
				// The cloud name is an MD5 of the file names plus the current time, so uploading
				// the same files twice gives different names.
				fileTransferThread.m_FileNameInCloud = FileTransferActivity.md5((fileTransferThread.m_SrcFileNames + System.currentTimeMillis()).getBytes());
				fileTransferThread.m_Uncompsize = mTransferJob.mAllSizesToUpload;

				if (mTransferJob.mPersistUris) {
					fileTransferThread.m_UrisToUpload = mTransferJob.mUrisToUpload;
				}
				else {
				
					// Without persisted URIs, each URI's content is copied into private storage
					// under m_SrcFileNames. Every URI is written to that same path, so only the
					// last copy remains. If openInputStream fails, is stays null and the read loop
					// throws.
					fileTransferThread.m_UrisToUpload = null;
					
					//copy original content to app private storage
					for (int i = 0; i < mTransferJob.mUrisToUpload.size(); i++) {
					
					
						InputStream is = null;
			
						try {
							is = App.getContext().getContentResolver().openInputStream(mTransferJob.mUrisToUpload.get(i));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
			    
			    
			    
						try {
					    
							OutputStream os = new FileOutputStream(new File(App.getContext().getFilesDir().getPath(), fileTransferThread.m_SrcFileNames));
					    
					    
							try {
								try {
									byte[] buffer = new byte[8192];
									int length;
								    
									while ((length = is.read(buffer)) != -1) {
										os.write(buffer, 0, length);
									}
								    
									os.flush();
								} finally {
									os.close();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				
				
				fileTransferThread.m_UncompsizeWritten = 0;
				fileTransferThread.m_FinishedChunks = 0;
		
				
				if (mTransferJob.mAutoGenEncPW) {
					SecureRandom rnd = new SecureRandom();
					// 130 random bits in base 32 followed by the current millisecond time make up
					// the generated password.
					BigInteger i = new BigInteger(130, rnd);
					
					fileTransferThread.m_EncryptPW = i.toString(32) + System.currentTimeMillis();
				}
				else {
					fileTransferThread.m_EncryptPW = ToastActivity.AskForNewFiletransferEncPW();
				
					// An empty password means the user cancelled. The running flags and counter
					// set above are rolled back before the job is released.
					if (fileTransferThread.m_EncryptPW.length() == 0) {
						
						App.mFileTransferIsRunning = false;

						if (mTransferJob.mIsOmegaFiletransfer) {
							App.mOmegaFileTransferIsRunning = false;
						}
						
						App.mCurrentFiletransferDownloadID = "";
						App.mRunningTransfers--;
						
						
						
						if (mTransferJob.mIsOmegaFiletransfer == false) {
						
							if (mTransferJob.mRestartedByUser) {
								App.mJobPool.removeJob(mTransferJob);
							}
							else {
								App.mJobPool.removeFirstAndStartNext();
							}
						}
						
						
						
						if (updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled)) == false) {
							createFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
						}
						return;
					}
				}

				ProgressActivity.showProgress(0L, 0L);
			
			
				mTransferJob.mUseAdditionalSubdir = true;
				
				if (mSelectedCloudFiletransferUpload != 3 && !mTransferJob.mReceiverId.isEmpty() && !XMPPTransfer.getBoolFromContactDBbyUserid(mTransferJob.mReceiverId, 19)) {
					final String[] clientVersion = XMPPTransfer.getStringsFromContactDBbyUserid(mTransferJob.mReceiverId, 18);
					
					if (clientVersion != null) {
						for (int i = 0; i < clientVersion.length && clientVersion[i] != null; i++) {
							if (Integer.parseInt(clientVersion[i]) < 1150) {
								//receivers with a client version below 1150 get no additional subdirectory
								mTransferJob.mUseAdditionalSubdir = false;
							}
						}
					}
					else {
						mTransferJob.mUseAdditionalSubdir = false;
					}
				}
				else {
					mTransferJob.mUseAdditionalSubdir = false;
				}
				
				
				
				// This fixed marker is compressed, encrypted with the transfer password and
				// uploaded as the "_0C_G2CFT" info file. mWriteBuf must be set before
				// LoadFileToCloud reads it.
				String cloudBuf = "get2clouds2transfer";
				String mInfoFilename = fileTransferThread.m_FileNameInCloud;
				
				String mInfoFilenameInCloud = mInfoFilename + "_0C_G2CFT";

				
				byte[] cloudBufArray = CompressAndEncryptCloudBuf(cloudBuf.getBytes(), fileTransferThread.m_EncryptPW);

				mWriteBufSize = cloudBufArray.length;
				mWriteBuf = cloudBufArray;
				
				
				if (fileTransferThread.LoadFileToCloud(mInfoFilenameInCloud, 0) == false) {
					// A user cancel already gives feedback, so the error toast is shown only for
					// real failures.
					if (ProgressActivity.mProgressCanceled == false) {
						ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
					}
					ProgressActivity.stopProgress();
					
					
					App.mFileTransferIsRunning = false;

					if (mTransferJob.mIsOmegaFiletransfer) {
						App.mOmegaFileTransferIsRunning = false;
					}
					
					App.mCurrentFiletransferDownloadID = "";
					App.mRunningTransfers--;

					
					
					if (mTransferJob.mIsOmegaFiletransfer == false) {
						
						if (mTransferJob.mRestartedByUser) {
							App.mJobPool.removeJob(mTransferJob);
						}
						else {
							App.mJobPool.removeFirstAndStartNext();
						}
					}
					
					if (updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)) == false) {
						createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
					}
					return;
				}
				
				
				// If no note exists yet, a new "started" note is created; an existing note instead
				// gets the "restarted" line.
				if (updateFiletransferNote(App.getContext().getString(R.string.filetransferRestarted)) == false) {
					createFiletransferNote(App.getContext().getString(R.string.filetransferStarted));
				}
				
				
				
				if (mTransferJob.mIsOmegaFiletransfer) {
					
					// The password is sent along only when it was generated, since a user-entered
					// password is never shared.
					final String autoGenEncPW = (mTransferJob.mAutoGenEncPW ? fileTransferThread.m_EncryptPW : "");
					
					SendUploadInfo(fileTransferThread.m_SrcFileNames, fileTransferThread.m_FileNameInCloud, fileTransferThread.m_Uncompsize, fileTransferThread.m_Compsize, autoGenEncPW, mTransferJob.mRequestSelfie, mTransferJob.mUseMessenger, fileTransferThread.m_SrcFileSizes);
				}
				
				fileTransferThread.Run();
				
			}

		}).start();
	}

    public void StartFiletransferDownload(TransferJob transferJob) {
        mTransferJob = transferJob;
        new Thread(new Runnable() {
            public void run() {
                if (App.mRunningTransfers > 0) {
                    ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
                    return;
                }

                if (!XMPPTransfer.isInternetReachable(false))
                    return;

                App.mFileTransferIsRunning = true;
                if(mTransferJob.mIsOmegaFiletransfer)
                    App.mOmegaFileTransferIsRunning = true;
                App.mCurrentFiletransferDownloadID = mTransferJob.mDownloadIdHash;
                App.mRunningTransfers++;
                mIsFileTransfer = true;
                mFiletransferDownloadIsRunning = true;
                ProgressActivity.reset();
                ProgressActivity.showProgress(0, 0);
                String mhttpsDlSrc = "https://api.transfer-backend.example/get2clouds_filetransfer/" +
                        "getfiletransferencstr2.php?downloadid="
                        + mTransferJob.mDownloadIdHash
                        + "&type=get";
                String content = "";
                byte decodedBuf[] = null;
                boolean cancel = false;
                boolean downloadError = false;
                try {
                    URL url = new URL(mhttpsDlSrc);
                    mHttpsConnection = (HttpsURLConnection) url.openConnection();
                    mHttpsConnection.setAllowUserInteraction(false);
                    mHttpsConnection.setInstanceFollowRedirects(true);
                    mHttpsConnection.setUseCaches(false);
                    mHttpsConnection.setRequestMethod("GET");
                    mHttpsConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            ("transferclient:" + App.GET2CLOUDS_PASSWORD).getBytes(),
                            Base64.NO_WRAP).trim());

                    mHttpsConnection.connect();
                    mStatusCode = mHttpsConnection.getResponseCode();

                    BufferedReader reader;

                    if (mStatusCode >= 400)
                        reader = new BufferedReader(
                                new InputStreamReader(mHttpsConnection.getErrorStream()));
                    else
                        reader = new BufferedReader(
                                new InputStreamReader(mHttpsConnection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    reader.close();

                    if (mStatusCode == 200 && sb.length() > 1) {
                        content = sb.toString();
                        // Payload is base64 after the "+=xml=" marker; its first 16 bytes are the key nonce
                        if (content.startsWith("+=xml=")) {
                            try {
                                byte decodedbuf[] = Base64.decode(content.substring(6), Base64.DEFAULT);
                                byte nonce[] = Arrays.copyOfRange(decodedbuf, 0, 16);
                                decodedBuf = XMPPTransfer.decodeBuffer(
                                        XMPPTransfer.generateKey(App.CLOUD_TRANS_URL_ENCPW, nonce), decodedbuf);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                cancel = true;
                            }
                        } else
                            cancel = true;
                    } else if (mStatusCode == 200 && sb.length() == 1) {
                        ProgressActivity.stopProgress();
                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.oneTimeDownloadExpired));
                        cancel = true;
                        downloadError = true;
                    } else {
                        ProgressActivity.stopProgress();
                        if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)))
                            createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                        if(!ProgressActivity.mProgressCanceled)
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                        cancel = true;
                        downloadError = true;
                    }
                } catch (IOException ex) {
                    downloadError = true;
                    if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)))
                        createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                    ProgressActivity.stopProgress();
                    if (!ProgressActivity.mProgressCanceled)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
                }

                if(decodedBuf != null && !ProgressActivity.mProgressCanceled) {
                    byte decomp[] = XMPPTransfer.decompress(decodedBuf);
                    if (decomp != null) {
                        content = null;
                        try {
                            content = new String(decomp, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (content != null) {
                            int openingTag, closingTag;
                            boolean transferCanceled = false;
                            String cloudFileName = "";
                            String destFileName = "";
                            String destFileSizes = "";
                            long uncompsize = 0;
                            long compsize = 0;
                            String decryptCloudBufPW = "";
                            int cloudType = 0;
                            boolean filetransferStarted = false;

                            // Transfer parameters are sent as short tags, e.g. <nas>...</nas>
                            openingTag = content.indexOf("<nas>");
                            closingTag = content.indexOf("</nas>");
                            if (openingTag != -1 && closingTag != -1)
                                cloudFileName = content.substring(openingTag + 5, closingTag);

                            openingTag = content.indexOf("<afn>");
                            closingTag = content.indexOf("</afn>");
                            if (openingTag != -1 && closingTag != -1)
                                destFileName = content.substring(openingTag + 5, closingTag);

                            openingTag = content.indexOf("<fis>");
                            closingTag = content.indexOf("</fis>");
                            if (openingTag != -1 && closingTag != -1)
                                uncompsize = Long.parseLong(content.substring(openingTag + 5, closingTag));

                            openingTag = content.indexOf("<cos>");
                            closingTag = content.indexOf("</cos>");
                            if (openingTag != -1 && closingTag != -1)
                                compsize = Long.parseLong(content.substring(openingTag + 5, closingTag));

                            openingTag = content.indexOf("<cty>");
                            closingTag = content.indexOf("</cty>");
                            if (openingTag != -1 && closingTag != -1)
                                cloudType = Integer.parseInt(content.substring(openingTag + 5, closingTag));

                            openingTag = content.indexOf("<epw>");
                            closingTag = content.indexOf("</epw>");
                            if (openingTag != -1 && closingTag != -1)
                                decryptCloudBufPW = content.substring(openingTag + 5, closingTag);

                            openingTag = content.indexOf("<ato>");
                            closingTag = content.indexOf("</ato>");
                            if (openingTag != -1 && closingTag != -1)
                                mAccessToken = content.substring(openingTag + 5, closingTag);
                            else
                                mAccessToken = "";

                            openingTag = content.indexOf("<rto>");
                            closingTag = content.indexOf("</rto>");
                            if (openingTag != -1 && closingTag != -1)
                                mRefreshToken = content.substring(openingTag + 5, closingTag);
                            else
                                mRefreshToken = "";

                            openingTag = content.indexOf("<cac>");
                            closingTag = content.indexOf("</cac>");
                            if (openingTag != -1 && closingTag != -1)
                                mUsername = content.substring(openingTag + 5, closingTag);
                            else
                                mUsername = "";

                            openingTag = content.indexOf("<cpa>");
                            closingTag = content.indexOf("</cpa>");
                            if (openingTag != -1 && closingTag != -1)
                                mPassword = content.substring(openingTag + 5, closingTag);
                            else
                                mPassword = "";

                            openingTag = content.indexOf("<sho>");
                            closingTag = content.indexOf("</sho>");
                            if (openingTag != -1 && closingTag != -1)
                                mHostname = content.substring(openingTag + 5, closingTag);
                            else
                                mHostname = "";

                            openingTag = content.indexOf("<spa>");
                            closingTag = content.indexOf("</spa>");
                            if (openingTag != -1 && closingTag != -1)
                                mSftpPath = content.substring(openingTag + 5, closingTag);
                            else
                                mSftpPath = "";

                            openingTag = content.indexOf("<spo>");
                            closingTag = content.indexOf("</spo>");
                            if (openingTag != -1 && closingTag != -1)
                                mPort = Integer.parseInt(content.substring(openingTag + 5, closingTag));
                            else
                                mPort = -1;

                            openingTag = content.indexOf("<afs>");
                            closingTag = content.indexOf("</afs>");
                            if (openingTag != -1 && closingTag != -1)
                                destFileSizes = content.substring(openingTag + 5, closingTag);

                            if (cloudFileName.startsWith(mTransferJob.mDownloadIdHash))
                                mTransferJob.mUseAdditionalSubdir = true;
                            else
                                mTransferJob.mUseAdditionalSubdir = false;

                            if (cloudType > 0) {
                                mSelectedCloudFiletransferDownload = cloudType;
                                ResetGlobalCloudData(-2, mSelectedCloudFiletransferDownload, false);

                                mIsMultiFileTransfer = destFileName.contains(";");
                                String finalFileNames[] = destFileName.split(";");
                                String finalFileNamesStr = "";

                                for(int i = 0; i < finalFileNames.length; ++i)
                                {
                                    String finalDestFileName = getFreeFilename(App.mDownloadFolder + "/" + finalFileNames[i]);
                                    int slashindex = finalDestFileName.lastIndexOf('/');
                                    if(slashindex != -1)
                                        finalDestFileName = finalDestFileName.substring(slashindex + 1);

                                    if(finalFileNamesStr.length() > 0)
                                        finalFileNamesStr += ";";
                                    finalFileNamesStr += finalDestFileName;
                                }
                                FileTransferThread fileTransThread = new FileTransferThread();
                                fileTransThread.m_HttpMethod = GP_GET;
                                fileTransThread.m_FileNameInCloud = cloudFileName;
                                fileTransThread.m_DestFileNames = finalFileNamesStr;
                                fileTransThread.m_DestFileSizes = destFileSizes;
                                fileTransThread.m_Uncompsize = uncompsize;
                                fileTransThread.m_Compsize = compsize;
                                fileTransThread.m_UncompsizeRead = 0;
                                fileTransThread.m_CompsizeRead = 0;
                                fileTransThread.m_FinishedChunks = 0;
                                fileTransThread.m_DecryptPW = decryptCloudBufPW;
                                if (fileTransThread.m_DecryptPW.isEmpty()) {
                                    ProgressActivity.stopProgress();
                                    fileTransThread.m_DecryptPW = ToastActivity.AskForFiletransferEncPW(false);
                                    if (fileTransThread.m_DecryptPW.equals("canceled")) {
                                        if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled)))
                                            createFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
                                        transferCanceled = true;
                                    }
                                    if (!transferCanceled)
                                        ProgressActivity.showProgress(0, 0);
                                }
                                if (!transferCanceled && !ProgressActivity.mProgressCanceled) {
                                    // Load the first chunk to verify the decryption password
                                    if (fileTransThread.LoadFileFromCloud(fileTransThread.m_FileNameInCloud + "_0C_G2CFT", 0)) {
                                        if(mReadBuf != null && !ProgressActivity.mProgressCanceled) {
                                            byte buf1[] = new byte[(int) m_BytesRead];
                                            System.arraycopy(mReadBuf, 0, buf1, 0, ((int) m_BytesRead));
                                            byte encdata[] = DecompressAndDecryptCloudBuf(buf1, fileTransThread.m_DecryptPW);
                                            if (encdata == null) {
                                                if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)))
                                                    createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                                                ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
                                                transferCanceled = true;
                                                downloadError = true;
                                            } else {
                                                String transferEncData = new String(encdata);
                                                while (!transferEncData.startsWith("get2clouds2transfer") && transferCanceled == false) {
                                                    fileTransThread.m_DecryptPW = ToastActivity.AskForFiletransferEncPW(true);
                                                    if (fileTransThread.m_DecryptPW.equals("canceled")) {
                                                        if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled)))
                                                            createFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
                                                        transferCanceled = true;
                                                    } else {
                                                        encdata = DecompressAndDecryptCloudBuf(mReadBuf, fileTransThread.m_DecryptPW);
                                                        if (encdata != null)
                                                            transferEncData = new String(encdata);
                                                    }
                                                }
                                            }
                                            if (!transferCanceled && !ProgressActivity.mProgressCanceled) {
                                                if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferRestarted)))
                                                    createFiletransferNote(App.getContext().getString(R.string.filetransferStarted));
                                                filetransferStarted = true;
                                                fileTransThread.Run();
                                            }
                                        }
                                    }
                                }
                            }
                            if (!filetransferStarted)
                                cancel = true;
                        } else
                            cancel = true;
                    } else
                        cancel = true;
                } else
                    cancel = true;

                if (cancel) {
                    ProgressActivity.stopProgress();
                    mFiletransferDownloadIsRunning = false;
                    App.mCurrentFiletransferDownloadID = "";
                    App.mFileTransferIsRunning = false;
                    if(mTransferJob.mIsOmegaFiletransfer)
                        App.mOmegaFileTransferIsRunning = false;
                    App.mRunningTransfers--;
                    if(!downloadError && !ProgressActivity.mProgressCanceled)
                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.parameterMiss));

                    if(!mTransferJob.mIsOmegaFiletransfer) {
                        if(mTransferJob.mRestartedByUser)
                            App.mJobPool.removeJob(mTransferJob);
                        else
                            App.mJobPool.removeFirstAndStartNext();
                    }
                }
            }
        }).start();
    }

    private int byteArrayToInt(byte[] b) {
        return (b[0] & 0xFF) + ((b[1] & 0xFF) << 8)
                + ((b[2] & 0xFF) << 16) + ((b[3] & 0xFF) << 24);
    }

    @SuppressLint("TrulyRandom")
    public static void SendPingToNos(final int PingStatus, final int selectedCloud) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String line = "";
                    String response = "";
                    int cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
                    String regCloudsStr = "";
                    for(int i = 0; i < cloudCount; ++i)
                    {
                        int cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + i);

                        if(regCloudsStr.length() > 0)
                            regCloudsStr += ",";
                        regCloudsStr += FileTransferActivity.getCloudProviderName(App.getContext(), cloudProvider);
                    }
                    String packageName = App.getContext().getPackageName();
                    PackageInfo packageInfo;
                    String version = "";
                    try {
                        packageInfo = App.getContext().getPackageManager().getPackageInfo(packageName, 0);
                        version = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String action = "";
                    if(PingStatus == 1)
                        action = "connect";
                    else if(PingStatus == 2)
                        action = "uptrans";
                    else if(PingStatus == 3)
                        action = "downtrans";
                    String url = "https://api.transfer-backend.example/get2clouds_logs/receive_pings.php?status=" + PingStatus
                            + "&version=" + version
                            + "&action=" + action
                            + "&cloud=" + FileTransferActivity.getCloudProviderName(App.getContext(), selectedCloud)
                            + "&regclouds=" + regCloudsStr
                            + "&os=android";
                    url = url.replace(" ", "_");

                    URL url1 = new URL(url);
                    mHttpsConnection = (HttpsURLConnection)url1.openConnection();

                    if (mHttpsConnection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) mHttpsConnection;
                        httpsConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                                ("pingclient:" + App.GET2CLOUDS_LOGS_PASSWORD).getBytes(),
                                Base64.NO_WRAP).trim());
                        httpsConnection.setAllowUserInteraction(false);
                        httpsConnection.setInstanceFollowRedirects(true);
                        httpsConnection.setRequestMethod("GET");
                        httpsConnection.connect();
                        int responseCode = httpsConnection.getResponseCode();

                        if (responseCode == 200) {
                            InputStreamReader isr = new InputStreamReader(httpsConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(isr, 8192);
                            while ((line = reader.readLine()) != null && line.length() > 0) {
                                response += line + "\n";
                            }

                            // "0" means the ping was accepted
                            if (response.trim().equals("0") == true) {
                                if (PingStatus == 1)
                                    App.mPingSent_Connect = true;
                                else if (PingStatus == 2)
                                    App.mPingSent_UpTrans = true;
                                else if(PingStatus == 3)
                                    App.mPingSent_DownTrans = true;
                            }
                        }
                    } else
                        throw new IOException("Not an HTTPS connection");
                } catch (IOException e) {
                }
            }
        }).start();
    }

    private boolean DeleteEncString() {
        try {
            URL url = new URL("https://www.app-server.example/get2clouds_filetransfer/getfiletransferencstr2.php?downloadid="
                    + this.mTransferJob.mDownloadIdHash + "&type=delete&receiver=" + App.XMPPGlobals.getMyXmppUserid());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            mHttpsConnection = conn;
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("GET");
            String login = "transferuser:" + App.GET2CLOUDS_PASSWORD;
            // NO_WRAP keeps the Base64 text on one line, so the header value contains no line
            // break.
            String encoding = android.util.Base64.encodeToString(login.getBytes(), Base64.NO_WRAP).trim();
            conn.setRequestProperty("Authorization", "Basic " + encoding);
            conn.connect();

            mStatusCode = conn.getResponseCode();
            BufferedReader br;
            // For error statuses the body must be read from the error stream, because
            // getInputStream throws on 4xx and 5xx responses.
            if (mStatusCode >= 400) {
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            } else {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

            // the server answers with a result code, "0" means deleted
            if ((mStatusCode == 200) && (sb.length() > 0)) {
                // Succeeds only with HTTP 200 and a non-empty body that contains "0".
                return sb.toString().contains("0");
            }
            return false;
        } //try
        catch (IOException e) {
            // A network failure shows a toast and falls through to return false.
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        return false;
    }

    /**
     * The download id hash serves as the name of the item to delete on every provider.
     */
    private boolean DeleteTransferFolderInCloud() {
        if (mSelectedCloudFiletransferDownload == 7) {
            GoogleDrive_DeleteFile(this.mTransferJob.mDownloadIdHash, null);
        } else if (mSelectedCloudFiletransferDownload == 2) {
            OneDrive_DeleteFile(this.mTransferJob.mDownloadIdHash);
        } else if (mSelectedCloudFiletransferDownload == 1) {
            Sftp_DeleteFile(this.mTransferJob.mDownloadIdHash);
        } else if (mSelectedCloudFiletransferDownload == 4) {
            Box_DeleteFile(this.mTransferJob.mDownloadIdHash);
        } else if (mSelectedCloudFiletransferDownload == 6) {
            Dropbox_DeleteFile(this.mTransferJob.mDownloadIdHash);
        } else if (mSelectedCloudFiletransferDownload == 10) {
            Nextcloud_DeleteFile(this.mTransferJob.mDownloadIdHash);
        } else if ((mSelectedCloudFiletransferDownload == 8) || (mSelectedCloudFiletransferDownload == 9)) {
            try {
                // mark the transfer bucket for expiry on the server
                URL url = new URL("https://www.app-server.example/xmpp/update_bucket.php" + "?bucketname=bu" + "_" + this.mTransferJob.mDownloadIdHash + "_t" + "&bucketage=1");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                mHttpsConnection = conn;
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("GET");
                String login = "xmppuser:" + App.XMPP_URLS_PASSWORD;
                String encoding = android.util.Base64.encodeToString(login.getBytes(), Base64.NO_WRAP).trim();
                conn.setRequestProperty("Authorization", "Basic " + encoding);
                conn.connect();

                // Reading the response code forces the request to be sent. The code itself is not
                // checked, so any answer counts as success.
                conn.getResponseCode();
                return true;
            } //try
            catch (IOException e) {
                return false;
            }
        }

        // For every provider except 8 and 9 the provider delete result is not used, and the method
        // returns true.
        return true;
    }

    public long WriteFileToCloud(String cloudFileName, byte[] buffer, int[] statusCode) {
        long ret = 0;

        // Only one transfer may run at a time across the app. The counter is raised only after the
        // input checks, and every early return after that point must lower it again, or all later
        // transfers will be refused.
        if (App.mRunningTransfers > 0) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), 0, null);
            return ret;
        }

        if ((cloudFileName != null) && (cloudFileName.length() != 0) &&
                (buffer != null) && (buffer.length != 0)) {

            if (mIsFileTransfer == false) {
                if ((buffer != null) && (buffer.length > 0)) {
                    if (FileTransfer.mQuotaReceived == true) {
                        // Converts bytes to units of 1024^3 bytes so the size can be compared with
                        // mAvailable, which must be kept in the same unit. For example, 536870912
                        // bytes gives 0.5. This check uses the plaintext buffer size, before
                        // compression.
                        double filesize = (double) buffer.length / (1024 * 1024 * 1024);
                        if (filesize > FileTransfer.mAvailable) {
                            ToastActivity.ShowToast("Server error", 507, null);
                            return ret;
                        }
                    }
                }
            }

            // From here on, every exit path decrements App.mRunningTransfers, including the two
            // encryption failures below.
            App.mRunningTransfers = App.mRunningTransfers + 1;

            ProgressActivity.reset();
            App.mFiletransferErrCode = 0;
            mRetryCounter = 0;
            mStatusCode = 0;
            mRefreshAuthCounter = 0;

            // set current cloud type
            if (mSelectedProfile < 0) {
                mSelectedCloud = 8;
            } else {
                mSelectedCloud = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            }

            // reset all global cloud data
            ResetGlobalCloudData(mSelectedProfile, mSelectedCloud, false);

            // check encryption password
            String encryptPW = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);
            String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
            // A negative profile with the "corp" purpose reads its password from the "encpwc" key
            // instead. The key still carries the index, for example "encpwc-1".
            if ((mSelectedProfile < 0) && syncPurpose.equals("corp")) {
                encryptPW = FileTransferActivity.getSharedPreferencesString("encpwc" + mSelectedProfile);
            }
            // An empty password is treated as a failure (error code 1) rather than uploading
            // unencrypted data.
            if (encryptPW.length() != 0) {
                byte[] buffercompressed = null;
                buffercompressed = CompressAndEncryptCloudBuf(buffer, encryptPW);
                if (buffercompressed != null) {
                    // set file to write
                    mWriteBufSize = buffercompressed.length;
                    mWriteBuf = buffercompressed;
                } else {
                    App.mFiletransferErrCode = 1;
                    App.mRunningTransfers = App.mRunningTransfers - 1;
                    return ret;
                }
            } else {
                App.mFiletransferErrCode = 1;
                App.mRunningTransfers = App.mRunningTransfers - 1;
                return ret;
            }

            mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
            mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
            mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);

            // write file to cloud
            if (mSelectedCloud == 1) {
                Sftp_UploadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 7) {
                GoogleDrive_UploadFile(cloudFileName, 0);
            } else if ((mSelectedCloud == 8) || (mSelectedCloud == 9)) {
                GoogleStorage_UploadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 2) {
                OneDrive_UploadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 4) {
                Box_UploadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 3) {
                Sugarsync_UploadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 6) {
                Dropbox_UploadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 10) {
                Nextcloud_UploadFile(cloudFileName, 0);
            }

            // The shared static connection is cleared so no other code holds on to a finished
            // request.
            mHttpsConnection = null;
            App.mRunningTransfers = App.mRunningTransfers - 1;

            // Returns the byte count left in m_BytesWritten by the provider upload routine.
            ret = m_BytesWritten;
            if (statusCode != null) {
                statusCode[0] = mStatusCode;
            }

            // A 401 maps to error code 2. A 404, 409 or 405 leaves the error code unchanged, and
            // any other status of 400 or above maps to 3.
            if (mStatusCode >= 400) {
                if (mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED)
                    App.mFiletransferErrCode = 2;
                else if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND) ;
                else if (mStatusCode == HttpsURLConnection.HTTP_CONFLICT) ;
                else if (mStatusCode == HttpsURLConnection.HTTP_BAD_METHOD) ;
                else
                    App.mFiletransferErrCode = 3;
            }

            if ((mIsFileTransfer == false) && (mWriteBufSize > 0)) {
                if (FileTransfer.mQuotaReceived == true) {
                    // The quota is reduced by the bytes actually written, which are the compressed
                    // and encrypted bytes, not the original buffer length. The result is clamped
                    // at zero so later checks never compare against a negative quota.
                    double filesize = (double) m_BytesWritten / (1024 * 1024 * 1024);
                    FileTransfer.mAvailable -= filesize;

                    if (FileTransfer.mAvailable < 0)
                        FileTransfer.mAvailable = 0;
                }
            }
        } //if

        return ret;
    }

    /**
     * Returns the decrypted and decompressed content, or null when another transfer is running,
     * the name is empty, the password is missing, the download fails or decoding fails.
     */
    public byte[] ReadFileFromCloud(String cloudFileName, int[] statusCode) {
        byte[] ret = null;

        if (App.mRunningTransfers > 0) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), 0, null);
            return ret;
        }

        if ((cloudFileName != null) && (cloudFileName.length() != 0)) {
            App.mRunningTransfers = App.mRunningTransfers + 1;

            ProgressActivity.reset();
            App.mFiletransferErrCode = 0;
            mRetryCounter = 0;
            mStatusCode = 0;
            mRefreshAuthCounter = 0;


            // set current cloud type
            if (mSelectedProfile < 0) {
                mSelectedCloud = 8;
            } else {
                mSelectedCloud = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            }

            // reset all global cloud data
            ResetGlobalCloudData(mSelectedProfile, mSelectedCloud, false);
            // check encryption password
            String encryptPW = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);
            String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
            if ((mSelectedProfile < 0) && syncPurpose.equals("corp")) {
                encryptPW = FileTransferActivity.getSharedPreferencesString("encpwc" + mSelectedProfile);
            }
            // Without a password the download is not attempted, because the data could not be
            // decoded.
            if (encryptPW.length() == 0) {
                App.mFiletransferErrCode = 1;
                App.mRunningTransfers = App.mRunningTransfers - 1;
                return ret;
            }

            mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
            mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
            mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);

            boolean success = false;
            if (mSelectedCloud == 1) {
                success = Sftp_DownloadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 7) {
                success = GoogleDrive_DownloadFile(cloudFileName, 0);
            } else if ((mSelectedCloud == 8) || (mSelectedCloud == 9)) {
                success = GoogleStorage_DownloadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 2) {
                success = OneDrive_DownloadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 4) {
                success = Box_DownloadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 3) {
                success = Sugarsync_DownloadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 6) {
                success = Dropbox_DownloadFile(cloudFileName, 0);
            } else if (mSelectedCloud == 10) {
                success = Nextcloud_DownloadFile(cloudFileName, 0);
            }

            mHttpsConnection = null;
            App.mRunningTransfers = App.mRunningTransfers - 1;

            if (statusCode != null) {
                statusCode[0] = mStatusCode;
            }

            if (success == true) {
                byte[] read_uncompressed = null;
                // mReadBuf is filled by the provider download routine and is only read when that
                // routine reported success.
                read_uncompressed = DecompressAndDecryptCloudBuf(mReadBuf, encryptPW);
                if (read_uncompressed != null) {
                    ret = read_uncompressed;
                } else {
                    App.mFiletransferErrCode = 1;
                }
            } else {
                // This uses the same status-to-error mapping as the write path.
                if (mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    App.mFiletransferErrCode = 2;
                } else if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND) ;
                else if (mStatusCode == HttpsURLConnection.HTTP_CONFLICT) ;
                else if (mStatusCode == HttpsURLConnection.HTTP_BAD_METHOD) ;
                else {
                    App.mFiletransferErrCode = 3;
                }
            }
        } //if

        return ret;
    }

    /**
     * Unlike read and write, delete does not check or change App.mRunningTransfers, so it can run
     * while a transfer is in progress.
     */
    public boolean DeleteFileFromCloud(String cloudFileName, int[] statusCode) {
        boolean ret = false;

        if ((cloudFileName != null) && (cloudFileName.length() != 0)) {
            mRetryCounter = 0;
            mStatusCode = 0;
            mRefreshAuthCounter = 0;

            // set current cloud type
            if (mSelectedProfile < 0) {
                mSelectedCloud = 8;
            } else {
                mSelectedCloud = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            }

            // reset all global cloud data
            ResetGlobalCloudData(mSelectedProfile, mSelectedCloud, false);

            mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
            mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
            mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);

            // delete file from cloud
            if (mSelectedCloud == 1) {
                ret = Sftp_DeleteFile(cloudFileName);
            } else if (mSelectedCloud == 7) {
                ret = GoogleDrive_DeleteFile(cloudFileName, null);
            } else if ((mSelectedCloud == 8) || (mSelectedCloud == 9)) {
                ret = GoogleStorage_DeleteFile(cloudFileName);
            } else if (mSelectedCloud == 2) {
                ret = OneDrive_DeleteFile(cloudFileName);
            } else if (mSelectedCloud == 4) {
                ret = Box_DeleteFile(cloudFileName);
            } else if (mSelectedCloud == 3) {
                ret = Sugarsync_DeleteFile(cloudFileName, null);
            } else if (mSelectedCloud == 6) {
                ret = Dropbox_DeleteFile(cloudFileName);
            } else if (mSelectedCloud == 10) {
                ret = Nextcloud_DeleteFile(cloudFileName);
            }

            mHttpsConnection = null;
            if (statusCode != null) {
                statusCode[0] = mStatusCode;
            }
        } //if

        return ret;
    }

    /**
     * The rename also leaves App.mRunningTransfers untouched. Both names must be non-empty, or
     * nothing is sent and false is returned.
     */
    public boolean RenameFileInCloud(String cloudFileName, String newCloudFileName, int[] statusCode) {
        boolean ret = false;

        if ((cloudFileName != null) && (cloudFileName.length() != 0) &&
                (newCloudFileName != null) && (newCloudFileName.length() != 0)) {
            // set current cloud type
            if (mSelectedProfile < 0) {
                mSelectedCloud = 8;
            } else {
                mSelectedCloud = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            }

            // reset all global cloud data
            ResetGlobalCloudData(mSelectedProfile, mSelectedCloud, false);

            mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
            mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
            mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);

            // The counters are reset here after the credentials are loaded, but still before the
            // provider call, which is all that matters for the retry and refresh logic.
            mRetryCounter = 0;
            mStatusCode = 0;
            mRefreshAuthCounter = 0;
            // rename file in cloud
            if (mSelectedCloud == 1) {
                ret = Sftp_RenameFile(cloudFileName, newCloudFileName);
            } else if (mSelectedCloud == 7) {
                ret = GoogleDrive_RenameFile(cloudFileName, newCloudFileName);
            } else if ((mSelectedCloud == 8) || (mSelectedCloud == 9)) {
                ret = GoogleStorage_RenameFile(cloudFileName, newCloudFileName);
            } else if (mSelectedCloud == 2) {
                ret = OneDrive_RenameFile(cloudFileName, newCloudFileName);
            } else if (mSelectedCloud == 4) {
                ret = Box_RenameFile(cloudFileName, newCloudFileName);
            } else if (mSelectedCloud == 3) {
                ret = Sugarsync_RenameFile(cloudFileName, newCloudFileName);
            } else if (mSelectedCloud == 6) {
                ret = Dropbox_RenameFile(cloudFileName, newCloudFileName);
            } else if (mSelectedCloud == 10) {
                ret = Nextcloud_RenameFile(cloudFileName, newCloudFileName);
            }

            mHttpsConnection = null;
            if (statusCode != null) {
                statusCode[0] = mStatusCode;
            }
        } //if

        return ret;
    }

    /**
     * This blocks the caller until the worker finishes and returns whether the entry was marked as
     * fully transferred.
     */
    public boolean CreateReadFileFromCloudThread(String destLocalFileName, String cloudFileName, String localFolderName, CFSEntry destCFSEntry, int[] statusCode) {
        boolean ret = false;

        if ((destLocalFileName != null) && (destLocalFileName.length() != 0) &&
                (cloudFileName != null) && (cloudFileName.length() != 0) &&
                (destCFSEntry != null)) {
            // test if a thread is running
            if (App.mRunningTransfers > 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), 0, null);
                return ret;
            }

            App.mRunningTransfers = App.mRunningTransfers + 1;

            ProgressActivity.reset();
            App.mFiletransferErrCode = 0;

            // The cloud argument is 0 here, unlike the other entry points, because the download
            // cloud is stored separately in mSelectedCloudFiletransferDownload.
            ResetGlobalCloudData(mSelectedProfile, 0, false);

            this.mShowSyncProgress = true;

            // set current cloud type
            if (mSelectedProfile < 0) {
                mSelectedCloudFiletransferDownload = 8;
            } else {
                mSelectedCloudFiletransferDownload = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
            }

            // check encryption password
            String encryptPW = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);
            String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
            if ((mSelectedProfile < 0) && syncPurpose.equals("corp")) {
                encryptPW = FileTransferActivity.getSharedPreferencesString("encpwc" + mSelectedProfile);
            }
            // The same password that encrypted the file is used to decrypt it. An empty password
            // is not rejected on this path.
            String decryptPW = encryptPW;

            mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
            mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
            mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);


            FileTransferThread thread = new FileTransferThread();

            thread.m_HttpMethod = GP_GET;
            // The first character of the cloud name is dropped, so "/a.bin" becomes "a.bin". A
            // one-character name becomes an empty string.
            thread.m_FileNameInCloud = cloudFileName.substring(1);
            thread.m_DestFileNames = destLocalFileName;
            thread.m_FileEntry = destCFSEntry;
            // The original sizes and timestamp are copied to the thread before the entry's
            // uncompsize is cleared.
            thread.m_Uncompsize = thread.m_FileEntry.uncompsize;
            thread.m_Compsize = destCFSEntry.compsize;
            thread.m_Timestamp = destCFSEntry.timestamp;
            // Zeroing uncompsize lets it be rebuilt as the download progresses. The real size
            // survives only in m_Uncompsize.
            thread.m_FileEntry.uncompsize = 0; //get filesize for progress
            thread.m_FileEntry.transfer_finished = false;
            thread.m_FinishedChunks = 0;
            thread.m_DecryptPW = decryptPW;
            // m_IsRunning is set before Run so the wait loop below cannot finish before the worker
            // starts.
            thread.m_IsRunning = true;

            thread.Run();

            // This polls every 500 ms until the worker clears m_IsRunning. An interrupt is
            // swallowed and the wait goes on, so the loop ends only when the worker stops.
            while (thread.m_IsRunning == true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            if (statusCode != null) {
                statusCode[0] = mStatusCode;
            }

            // transfer_finished decides the result, and the status code is mapped to an error only
            // when the transfer did not finish.
            ret = thread.m_FileEntry.transfer_finished;
            if (ret == false) {
                if (mStatusCode >= 400) {
                    if (mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED)
                        App.mFiletransferErrCode = 2;
                    else if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND) ;
                    else if (mStatusCode == HttpsURLConnection.HTTP_CONFLICT) ;
                    else if (mStatusCode == HttpsURLConnection.HTTP_BAD_METHOD) ;
                    else {
                        App.mFiletransferErrCode = 3;
                    }
                }
            }

        } //if

        return ret;
    }

public boolean CreateWriteFileToCloudThread(String srcFileName, String destFileName,
String dateTimeStr, CFSEntry fileEntry, int[] retStatusCode)
{
    final String srcFileNames = srcFileName;
    final String destFileNames = destFileName;
    final CFSEntry fileEntryFinal = fileEntry;
    int[] statusCode = retStatusCode;
    boolean isFinished = false;
    if (srcFileNames == null || srcFileNames.length() == 0
    || destFileNames == null || destFileNames.length() == 0 
    || fileEntryFinal == null) {
        return false;
    }
    // Only one transfer may run at a time; the counter incremented below acts as that guard.
    if (App.mRunningTransfers > 0) {
        ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), 0, null);
        return false;
    }

    App.mRunningTransfers++;
    ProgressActivity.reset();
    App.mFiletransferErrCode = 0;
    // Provider 0 is passed here; the upload provider is chosen separately just below.
    ResetGlobalCloudData(mSelectedProfile, 0, false);
    mShowSyncProgress = true; 
    
    if (mSelectedProfile < 0) {
        // no profile selected
        mSelectedCloudFiletransferUpload = 8;
    }
    else {
        mSelectedCloudFiletransferUpload = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
    }
    String syncPassword = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);

    String syncPurpose  = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
    // The "encpwc" password is used only when no profile is selected, so the preference keys then
    // end in "-1".
    if (mSelectedProfile < 0 && syncPurpose.equals("corp")) {
        // no profile selected, corporate purpose: use its own password
        syncPassword = FileTransferActivity.getSharedPreferencesString("encpwc" + mSelectedProfile);
    }

    mAccessToken  = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
    mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
    mUserID       = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
    mUsername     = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
    mPassword     = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
    mBucketID     = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);

    FileTransferThread fileTransferThread = new FileTransferThread();
    fileTransferThread.m_HttpMethod       = GP_PUT;
    // The first character of the destination name is dropped, so the name needs at least one
    // leading character such as a separator; a one-character name yields an empty cloud name.
    fileTransferThread.m_FileNameInCloud  = destFileNames.substring(1);
    fileTransferThread.m_SrcFileNames     = srcFileNames;
    fileTransferThread.m_FileEntry        = fileEntryFinal;
    fileTransferThread.m_Uncompsize       = fileEntryFinal.uncompsize;
    fileTransferThread.m_Compsize         = fileEntryFinal.compsize;
    fileTransferThread.m_Timestamp        = fileEntryFinal.timestamp;
    
    // The original sizes and timestamp were copied into the thread object above, so the entry can
    // be reset to zero and unfinished before the transfer starts.
    fileEntryFinal.uncompsize           = 0;
    fileEntryFinal.transfer_finished    = false;
    fileTransferThread.m_FinishedChunks   = 0;
    fileTransferThread.m_EncryptPW        = syncPassword;
    fileTransferThread.m_IsRunning        = true;
    
    fileTransferThread.Run();
    // Run() is invoked directly on the calling thread, yet this still polls m_IsRunning every 500
    // ms; the call returns only once that flag has been cleared.
    while (fileTransferThread.m_IsRunning) {
        try {Thread.sleep(500);} catch (InterruptedException e) {}
    }	
    
    // The caller receives the raw HTTP status through element 0 of the array, if one was passed.
    if (statusCode != null) statusCode[0] = mStatusCode;
    isFinished = fileEntryFinal.transfer_finished;
    // Error codes are set only when the transfer did not finish; 404, 409 and 405 leave
    // App.mFiletransferErrCode at 0, 401 sets 2, and any other status of 400 or above sets 3.
    if (!isFinished) {
            if (mStatusCode >= 400) {
                if (mStatusCode == 401) { // Unauthorized
                    App.mFiletransferErrCode = 2;
                }
                else if (mStatusCode == 404       // 404 Not Found
                      || mStatusCode == 409       // 409 Conflict
                      || mStatusCode == 405) {    // 405 Method Not Allowed
                    // not treated as an error
                }
                else {
                    App.mFiletransferErrCode = 3;
                }
            }	
        }

    return isFinished;
}

    public void ClearCloud(boolean isObserverEnabled)
    {
        // When the observer is enabled, a clear request during a running transfer is dropped
        // silently instead of showing a toast.
        if (App.mRunningTransfers > 0) {
            if (!isObserverEnabled) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), 0, null);
            }
            return;
        }

        App.mRunningTransfers++;
        ProgressActivity.reset();
        final String syncPurpose  = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile);
        
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isFinished = false;
                mSelectedCloud = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
                ResetGlobalCloudData(mSelectedProfile, mSelectedCloud, false);
        
                mAccessToken  = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
                mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
                mUserID       = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
                mUsername     = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
                mPassword     = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
                mBucketID     = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);

                ProgressActivity.showProgress(0, 0); // reset display
                
                switch (mSelectedCloud) {
                    case 1: // SFTP
                        isFinished = Sftp_ClearCloud();
                        break;
                case 2: // Onedrive
                    isFinished = OneDrive_ClearCloud();
                    break;
                case 3: // SugarSync
                    isFinished = Sugarsync_ClearCloud();
                    break;
                case 4: // Box.com
                    isFinished = Box_ClearCloud();
                    break;
                case 6: // Dropbox
                    isFinished = Dropbox_ClearCloud();
                    break;
                case 7: // Google Drive
                    isFinished = GoogleDrive_ClearCloud();
                    break;
                case 8:
                case 9: // Google Storage
                    isFinished = GoogleStorage_ClearCloud();
                    // reset checkbox "clear cloud"
                    if (isFinished && mClearExpiredCloud) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                        sharedPreferences.edit().putBoolean("clearCloudIfExpired", false).apply();
                    }
                    break;
                case 10: // Nextcloud
                    isFinished = Nextcloud_ClearCloud();
                    break;
                default:
                    isFinished = false;
                    break;
            }

            // Cloud directory entries are removed from the registry, and the quota is refreshed,
            // only after the provider reports that the clear succeeded.
            if (isFinished) {
                CloudFS.DeleteCloudDirsFromRegistry(mSelectedProfile, syncPurpose);
                GetQuotaInfo(mSelectedCloud); // update values       
            }

            ProgressActivity.stopProgress();
            mHttpsConnection = null;
            // The transfer counter is released on the worker thread only after progress is stopped
            // and the shared connection is dropped, so a new transfer cannot start before cleanup
            // finishes.
            App.mRunningTransfers--;

            if (isFinished && !isObserverEnabled) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.cloudCleared), 0, null);                
            }
        }
        });

        newThread.start();

    }

    public boolean GetQuotaInfo(int cloudProv) {
        
        // update the common data of the selected profile
        mAccessToken  = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
        mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
        mUserID       = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
        mUsername     = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
        mPassword     = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
        mBucketID     = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
        // The quota values are zeroed first, so an unknown provider or a failed query leaves
        // mQuotaReceived false and nothing is stored.
        mQuotaReceived = false;
        mQuota         = 0;
        mAvailable     = 0;
        mSelectedCloud = cloudProv;
        
        // get the current data from the cloud provider
        switch (cloudProv) {
            case 1: // SFTP
                Sftp_GetQuotaInfo();
                break;
            case 2: // Onedrive
                OneDrive_GetQuotaInfo();
                break;
            case 3: // SugarSync
                Sugarsync_GetQuotaInfo();
                break;            
            case 4: // Box.com
                Box_GetQuotaInfo();
                break;
            case 6: // Dropbox
                Dropbox_GetQuotaInfo();
                break;
            case 7: // Google Drive
                GoogleDrive_GetQuotaInfo();
                break;
            case 8:
            case 9: // Google Storage
                GoogleStorage_GetQuotaInfo();
                break;
            case 10: // Nextcloud
                Nextcloud_GetQuotaInfo();
                break;
            default:
                break;
        }

        if (mQuotaReceived) {
            mQuotaProfile = mSelectedProfile;
            CloudFileManagerActivity.UpdateStatusAndQuotaInfo();
            // The timestamp is shifted by the server-versus-local offset in seconds, so it is
            // stored in server time.
            long now = System.currentTimeMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime;
            FileTransferActivity.putSharedPreferencesLong("q_now" + mSelectedProfile, now);
            // Quota values are stored as longs scaled by 1000 to keep three decimals; for example
            // 2.5 becomes 2500.
            FileTransferActivity.putSharedPreferencesLong("quota" + mSelectedProfile, (long)(1000.0 * mQuota));
            FileTransferActivity.putSharedPreferencesLong("avail" + mSelectedProfile, (long)(1000.0 * mAvailable));
        }
        
        return mQuotaReceived;
    }   

    private byte[] CompressAndEncryptCloudBuf(byte[] cloudBuf, String encryptCloudBufPW)
    {
        if (cloudBuf == null) return null;
        // Compression comes before encryption, so the decrypt side must decode first and
        // decompress last, in that order.
        cloudBuf = XMPPTransfer.compress(cloudBuf);
        byte[] encodedCloudBuf;
        try {
            String pwA = FileTransfer.mEncryptCloudBufPW;
            // The encryption salt and key are generated once per password and reused for every
            // later buffer with the same password; a new random 16-byte salt and a fresh key are
            // produced only when the password changes or nothing is cached yet.
            if (mEncryptCloudBufSalt == null || mEncryptCloudBufKey  == null
            ||  pwA == null || !pwA.equals(encryptCloudBufPW)) {
                FileTransfer.mEncryptCloudBufPW = encryptCloudBufPW;
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                mEncryptCloudBufSalt = random.generateSeed(16);
                mEncryptCloudBufKey  = XMPPTransfer.generateKey(FileTransfer.mEncryptCloudBufPW, mEncryptCloudBufSalt);
            }
            encodedCloudBuf = XMPPTransfer.encodeBuffer(mEncryptCloudBufKey, mEncryptCloudBufSalt, cloudBuf);
        } catch (Exception e) {
            // Errors are swallowed here and surface to the caller only as a null result.
            e.printStackTrace();
            encodedCloudBuf = null;
        }
        return encodedCloudBuf;
    }

    private byte[] DecompressAndDecryptCloudBuf(byte[] cloudBuf, String decryptCloudBufPW)
    {
        if (cloudBuf == null) return null;
        byte[] decodedCloudBuf;
        try {
            // The first 16 bytes of a downloaded buffer are the salt; a derived key is cached and
            // re-derived only when that salt or the password differs from the last call, since key
            // derivation is costly and consecutive buffers from one upload share a salt.
            byte[] saltA = Arrays.copyOfRange(cloudBuf, 0, 16);
            if (FileTransfer.mDecryptCloudBufSalt == null || !Arrays.equals(saltA, FileTransfer.mDecryptCloudBufSalt)
            ||  FileTransfer.mDecryptCloudBufKey == null 
            ||  FileTransfer.mDecryptCloudBufPW == null || !FileTransfer.mDecryptCloudBufPW.equals(decryptCloudBufPW)) {
                FileTransfer.mDecryptCloudBufPW   = decryptCloudBufPW;
                FileTransfer.mDecryptCloudBufSalt = Arrays.copyOfRange(cloudBuf, 0, 16); // salt
                FileTransfer.mDecryptCloudBufKey  = XMPPTransfer.generateKey(FileTransfer.mDecryptCloudBufPW, FileTransfer.mDecryptCloudBufSalt);
            }
            decodedCloudBuf = XMPPTransfer.decodeBuffer(FileTransfer.mDecryptCloudBufKey,  cloudBuf);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while deriving the key or decoding returns null without attempting
            // decompression.
            return null;
        }
        cloudBuf = XMPPTransfer.decompress(decodedCloudBuf);        
        return cloudBuf;
    }

    private int HandlePauseResumeCancel()
    {
        // Returns 1 on cancel and 0 to continue; while paused, this blocks in 500 ms steps until
        // resume or cancel.
        if (ProgressActivity.mProgressCanceled) {
            return 1;
        }
        else if (ProgressActivity.mProgressPaused) {
            if (mIsFileTransfer) {
                updateFiletransferNote(App.getContext().getString(R.string.filetransferPaused));
            } 
            while (!ProgressActivity.mProgressResumed && !ProgressActivity.mProgressCanceled) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
            // The pause flag is always cleared, and a resume is consumed here so it is not acted
            // on twice.
            ProgressActivity.mProgressPaused = false;
            if (ProgressActivity.mProgressResumed) {
                ProgressActivity.mProgressResumed = false;
                if (mIsFileTransfer) {
                    updateFiletransferNote(App.getContext().getString(R.string.filetransferResumed));
                }
            }
            else return 1; // cancel event
        }
        return 0;
    }

    /**
     * Little-endian encoding: for example 0x01020304 yields the bytes 04 03 02 01.
     */
    private byte[] intToByteArray(int val)
    {
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte) (val & 0xFF);
        byteArray[1] = (byte) ((val >> 8) & 0xFF);
        byteArray[2] = (byte) ((val >> 16) & 0xFF);
        byteArray[3] = (byte) ((val >> 24) & 0xFF);
        return byteArray;
    }

    private static boolean isInsideFolder(String folder, File file)
    {
        try {
            String base = new File(folder).getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

	///////////////////////////////////////////////////////////////////////
	///////////////////////////   private class ///////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

    private class FileTransferThread
    {
        private int m_HttpMethod = 0;
        private List<Uri> m_UrisToUpload = null;
        private String m_FileNameInCloud = "";
        private String m_SrcFileNames = "";
        private String m_SrcFileSizes = "";
        private String m_DestFileNames = "";
        private String m_DestFileSizes = "";
        private CFSEntry m_FileEntry = null;
        private long m_Timestamp = 0;
        private int m_FinishedChunks = 0;
        private long m_Uncompsize = 0;
        private long m_Compsize = 0;
        private long m_UncompsizeWritten = 0;
        private long m_CompsizeWritten = 0;
        private long m_UncompsizeRead = 0;
        private long m_CompsizeRead = 0;
        private String m_DecryptPW = "";
        private String m_EncryptPW = "";
        private int m_Error = 0;
        private boolean m_IsLocalError = false;
        private boolean m_IsRunning = false;
        public void Run()
        {
            m_IsRunning = true;
            mLoadFileFailed = false;
            final FileTransferThread thread = this;
            int ping_to_send = 0;
            if (mIsFileTransfer)
            {
                if (!mFiletransferDownloadIsRunning && !App.mPingSent_UpTrans)
                    ping_to_send = 2;
                else if (mFiletransferDownloadIsRunning && !App.mPingSent_DownTrans)
                    ping_to_send = 3;
            }
            else if (!App.mPingSent_Connect)
                ping_to_send = 1;
            if (ping_to_send > 0)
                SendPingToNos(ping_to_send, (m_HttpMethod == GP_GET) ? mSelectedCloudFiletransferDownload : mSelectedCloudFiletransferUpload);
            if (mIsFileTransfer)
            {
                WriteFiletransferSettingsToRegistry();
            }
            if (mIsFileTransfer)
                updateFiletransferNote("", true, (long)0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PowerManager.WakeLock wakeLock = null;
                    if (mIsFileTransfer) {
                        PowerManager powerManager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileTransfer");
                        if (wakeLock != null)
                            wakeLock.acquire();
                    }
                    if (mIsFileTransfer)
                        ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                    boolean isSuccess = false;
                    while (!isSuccess && m_Error == 0)
                    {
                        m_BytesWritten = 0;
                        m_BytesRead = 0;
                        m_BytesComplete = (long) thread.m_FinishedChunks * 0x200000;
                        if (thread.m_HttpMethod == GP_GET)
                        {
                            String destFileNames[] = null;
                            long destFileSizes[] = null;
                            if (!mIsMultiFileTransfer)
                            {
                                destFileNames = new String[]{thread.m_DestFileNames};
                                destFileSizes = new long[]{thread.m_Uncompsize};
                            }
                            long expectedFileSize = thread.m_Uncompsize;
                            int multiFileIndex = 0;
                            long nextMultiFileSize = 0;
                            if (mIsFileTransfer)
                            {
                                if (mIsMultiFileTransfer) {
                                    destFileNames = thread.m_DestFileNames.split(";");
                                    String stringSizes[] = thread.m_DestFileSizes.split(";");
                                    destFileSizes = new long[stringSizes.length];
                                    expectedFileSize = 0;
                                    for (int i = 0; i < stringSizes.length; i++) {
                                        destFileSizes[i] = Long.parseLong(stringSizes[i]);
                                        expectedFileSize += destFileSizes[i];
                                    }
                                    if (thread.m_UncompsizeRead > 0) {
                                        for (int i = 0; i < destFileSizes.length; i++) {
                                            if (nextMultiFileSize + destFileSizes[i] <= thread.m_UncompsizeRead) {
                                                nextMultiFileSize += destFileSizes[i];
                                                multiFileIndex++;
                                            } else
                                                break;
                                        }
                                    }
                                }
                            }
                            int driFileSize = thread.m_FinishedChunks;
                            isSuccess = thread.m_UncompsizeRead == expectedFileSize;
                            if (isSuccess)
                                mStatusCode = 200;
                            StatFs stat = new StatFs(App.mDownloadFolder);
                            long bytesAvailableInt = (long)stat.getAvailableBlocks() *
                                    (long) stat.getBlockSize();
                            long bufferSize = 64 * 1024;
                            if (bytesAvailableInt < expectedFileSize - thread.m_UncompsizeRead + bufferSize)
                            {
                                long spaceMissing = thread.m_Uncompsize - bytesAvailableInt;
                                String message = "Not enough free space: " + ToastActivity.humanReadableByteCount(spaceMissing) + " missing in " + App.mDownloadFolder;
                                ToastActivity.YesNoMessageBox(message);
                                openDownloadFolder(null);
                                m_IsLocalError = true;
                                m_Error = 1;
                                isSuccess = false;
                                break;
                            }
                            while (thread.m_UncompsizeRead < expectedFileSize)
                            {
                                final long remainingSize = mIsFileTransfer ? destFileSizes[multiFileIndex] + nextMultiFileSize - thread.m_UncompsizeRead : thread.m_Uncompsize;
                                String destFileName = null;
                                if (mIsFileTransfer)
                                    destFileName = App.mDownloadFolder + "/" + destFileNames[multiFileIndex];
                                else
                                    destFileName = getFreeFilename(destFileNames[multiFileIndex]);
                                String displayName = destFileName;
                                int index = destFileName.lastIndexOf('/');
                                if (index != -1)
                                    displayName = destFileName.substring(index + 1);
                                String msg = App.getContext().getString(R.string.downloadFile) + " (" + (multiFileIndex + 1) + '/' + destFileNames.length + "): \"" + displayName + "\"";
                                if (mTransferJob == null || !mTransferJob.mIsOmegaFiletransfer)
                                {
                                    if (App.mJobPool != null)
                                    {
                                        int size = App.mJobPool.getJobsSize();
                                        msg += "\n" + App.getContext().getString(R.string.jobs) + size;
                                    }
                                }
                                mAllFilesSize = expectedFileSize;
                                mCurrentFileSize = destFileSizes[multiFileIndex];
                                m_BytesCompleteForCurrentFile = mCurrentFileSize - remainingSize;
                                ProgressActivity.setMessage(msg);
                                if (mIsFileTransfer)
                                {
                                    mTransferJob.mProgress = m_BytesComplete;
                                    mTransferJob.mProgressMax = mAllFilesSize;
                                    if (destFileSizes.length == 1)
                                        ProgressActivity.showProgress(m_BytesComplete, mAllFilesSize, 0, 0);
                                    else
                                        ProgressActivity.showProgress(m_BytesCompleteForCurrentFile, mCurrentFileSize, m_BytesComplete, mAllFilesSize);
                                } else
                                    ProgressActivity.showProgress((long)(App.mTotalEffort - App.mRemainingEffort), (long)App.mTotalEffort, m_BytesComplete, mAllFilesSize);
                                File fileLocation = new File(destFileName);
                                if (mIsFileTransfer && !isInsideFolder(App.mDownloadFolder, fileLocation)) {
                                    m_Error = 1;
                                    m_IsLocalError = true;
                                    break;
                                }
                                fileLocation.getParentFile().mkdirs();
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(fileLocation, true);
                                }
                                catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    m_Error = 1;
                                    m_IsLocalError = true;
                                    break;
                                }
                                long thisFileSize = 0;
                                do {
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (mIsFileTransfer)
                                            mShowTransferProgress = true;
                                        isSuccess = LoadFileFromCloud(m_FileNameInCloud, driFileSize);
                                        mLoadFileFailed = !isSuccess;
                                        m_BytesComplete += m_BytesRead;
                                        m_BytesCompleteForCurrentFile += m_BytesRead;
                                        if (isSuccess) {
                                            if (mIsFileTransfer) {
                                                int percent = (int) ((m_BytesComplete * 100) / mAllFilesSize);
                                                updateFiletransferNote("", true, percent);
                                            }
                                        }
                                    } else
                                        isSuccess = false;
                                    int chunkDataPos = 0;
                                    int realQuotaSize = 0;
                                    byte sendBuf[] = null;
                                    if (!ProgressActivity.mProgressCanceled && isSuccess) {
                                        if (mReadBuf != null) {
                                            driFileSize++;
                                            while (chunkDataPos < m_BytesRead && !ProgressActivity.mProgressCanceled) {
                                                byte messageLenBuf[] = new byte[4];
                                                System.arraycopy(mReadBuf, chunkDataPos, messageLenBuf, 0, messageLenBuf.length);
                                                int requestBufSize = byteArrayToInt(messageLenBuf);
                                                chunkDataPos += 4;
                                                if (requestBufSize + 4 > m_BytesRead) {
                                                    m_Error = 1;
                                                    isSuccess = false;
                                                    break;
                                                }
                                                // the buffer of the previous block is reused when it is large enough
                                                if (requestBufSize > realQuotaSize)
                                                    sendBuf = new byte[requestBufSize];
                                                System.arraycopy(mReadBuf, chunkDataPos, sendBuf, 0, requestBufSize);
                                                chunkDataPos += requestBufSize;
                                                m_CompsizeRead += requestBufSize;
                                                sendBuf = FileTransfer.this.DecompressAndDecryptCloudBuf(sendBuf, thread.m_DecryptPW);
                                                realQuotaSize = (sendBuf != null) ? sendBuf.length : 0;
                                                if (requestBufSize > 0 && realQuotaSize == 0) {
                                                    m_Error = 1;
                                                    isSuccess = false;
                                                    break;
                                                }
                                                try {
                                                    fos.write(sendBuf, 0, realQuotaSize);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    m_Error = 1;
                                                    isSuccess = false;
                                                    break;
                                                }
                                                m_UncompsizeRead += realQuotaSize;
                                                thisFileSize += realQuotaSize;
                                                //write registry for restart - start
                                                thread.m_FinishedChunks = driFileSize;
                                                if (mIsFileTransfer)
                                                    WriteFiletransferSettingsToRegistry();
                                                //write registry for restart - end
                                            }
                                            if (m_Error != 0)
                                                break;
                                            if (!mIsFileTransfer)
                                            {
                                                if (thread.m_FileEntry != null)
                                                {
                                                    thread.m_FileEntry.uncompsize = m_UncompsizeRead;
                                                    thread.m_FileEntry.compsize = m_CompsizeRead;
                                                }
                                            }
                                            m_BytesRead = 0;
                                        }
                                    }
                                } while (isSuccess && thisFileSize < remainingSize && !ProgressActivity.mProgressCanceled && m_Error == 0);
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (mIsFileTransfer)
                                {
                                    long destFileSize = fileLocation.length();
                                    long expectedFileSize2 = destFileSizes[multiFileIndex];
                                    if (isSuccess && destFileSize != expectedFileSize2) {
                                        m_Error = 1;
                                        ToastActivity.SendLogToNos("destFileSize=" + destFileSize + " != expectedFileSize=" + expectedFileSize2, 778);
                                        isSuccess = false;
                                    }
                                }
                                nextMultiFileSize += destFileSizes[multiFileIndex];
                                if (mIsFileTransfer && mIsMultiFileTransfer)
                                    multiFileIndex++;
                                if (m_Error == 0 && isSuccess) {
                                    if (!mIsFileTransfer) {
                                        long fileTime = thread.m_Timestamp * 1000;
                                        if (fileTime <= 0)
                                            fileTime = 0;
                                        File destFile = new File(thread.m_DestFileNames);
                                        destFile.setLastModified(fileTime);
                                        thread.m_FileEntry.systemTimestamp = (int) (destFile.lastModified() / 1000);
                                    }
                                } else {
                                    App.mFiletransferErrCode = 3;
                                    break;
                                }
                            }
                            if (thread.m_UncompsizeRead == thread.m_Uncompsize && isSuccess)
                            {
                                if (!mIsFileTransfer)
                                {
                                    if (thread.m_FileEntry != null)
                                        thread.m_FileEntry.transfer_finished = true;
                                }
                                if (mIsFileTransfer)
                                {
                                    updateFiletransferNote("", true, 100);
                                    if (DeleteEncString())
                                    {
                                        if (m_FileNameInCloud.contains(mTransferJob.mDownloadIdHash))
                                        {
                                            DeleteTransferFolderInCloud();
                                            ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                                        }
                                        else
                                        {
                                            ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                                            ProgressActivity.showProgress(0, 0, false);
                                            switch (mSelectedCloudFiletransferDownload) {
                                                case 1:
                                                    FileTransfer.this.Sftp_DeleteFile(m_FileNameInCloud);
                                                    Sftp_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 2:
                                                    FileTransfer.this.OneDrive_DeleteFile(m_FileNameInCloud);
                                                    OneDrive_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 3:
                                                    FileTransfer.this.Sugarsync_DeleteFile(m_FileNameInCloud, null);
                                                    Sugarsync_DeleteFile(m_FileNameInCloud + "_0C_G2CFT", null);
                                                    break;
                                                case 4:
                                                    FileTransfer.this.Box_DeleteFile(m_FileNameInCloud);
                                                    Box_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 6:
                                                    FileTransfer.this.Dropbox_DeleteFile(m_FileNameInCloud);
                                                    Dropbox_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 7:
                                                    FileTransfer.this.GoogleDrive_DeleteFile(m_FileNameInCloud, null);
                                                    GoogleDrive_DeleteFile(m_FileNameInCloud + "_0C_G2CFT", null);
                                                    break;
                                                case 8:
                                                    FileTransfer.this.GoogleStorage_DeleteFile(m_FileNameInCloud);
                                                    GoogleStorage_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                            }
                                            mHttpsConnection = null;
                                            ProgressActivity.stopProgress();
                                        }
                                    }
                                    if (mTransferJob == null || !mTransferJob.mIsOmegaFiletransfer || !mTransferJob.mAutoLoad)
                                    {
                                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_success));
                                    }
                                    String receiverTo = null;
                                    if (mTransferJob != null)
                                    {
                                        DataAdapter da = new DataAdapter();
                                        da.open(false);
                                        DataAdapter.BotherMeNoteInfo info = da.fetchBotherMeNote(mTransferJob.mNoteIdToUpdate);
                                        if (info != null)
                                        {
                                            info.localPath = App.mDownloadFolder + "/" + destFileNames[0];
                                            receiverTo = info.getMsgGroup().substring(0, 32);
                                            da.updateBotherMeNote(info);
                                        }
                                        da.close();
                                        FileTransfer.this.saveTransferIntoDB(thread.m_DestFileNames, receiverTo, (thread.m_HttpMethod == GP_PUT));
                                    }
                                    if (mTransferJob != null && mTransferJob.mIsOmegaFiletransfer && !mTransferJob.mAutoLoad || App.mJobPool.getJobsSize() == 1)
                                        FileTransfer.this.openDownloadFolder(thread.m_DestFileNames);
                                }
                                isSuccess = true;
                                break;
                            }
                            {
                                thread.m_Error = 1;
                                isSuccess = false;
                                break;
                            }
                        }
                        else if (thread.m_HttpMethod == GP_PUT)
                        {
                            String srcFileNames[] = thread.m_SrcFileNames.split(";");
                            long srcFileSizes[] = null;
                            int multiFileIndex = 0;
                            long expectedFileSize = thread.m_Uncompsize;
                            long nextMultiFileSize = 0;
                            if (mIsFileTransfer) {
                                String stringSizes[] = thread.m_SrcFileSizes.split(";");
                                srcFileSizes = new long[stringSizes.length];
                                expectedFileSize = 0;
                                for (int i = 0; i < stringSizes.length; i++) {
                                    if (stringSizes[i].length() > 0)
                                        srcFileSizes[i] = Long.parseLong(stringSizes[i]);
                                    else
                                        srcFileSizes[i] = 0;
                                    expectedFileSize += srcFileSizes[i];
                                }
                                if (thread.m_UncompsizeWritten > 0) {
                                    for (int i = 0; i < srcFileNames.length; i++) {
                                        if (nextMultiFileSize + srcFileSizes[i] <= thread.m_UncompsizeWritten) {
                                            nextMultiFileSize += srcFileSizes[i];
                                            multiFileIndex++;
                                        } else
                                            break;
                                    }
                                }
                            }
                            InputStream is = null;
                            int chunkNo = thread.m_FinishedChunks;
                            boolean fileSentSuccess = thread.m_UncompsizeWritten == expectedFileSize;
                            boolean chunkFinished = false;
                            long bytesRead = 0;
                            // totals over all files, used for the ratio of plain to compressed bytes
                            long sumOfCompressedBytes = 0;
                            long sumOfBytes = 0;
                            if (fileSentSuccess)
                                isSuccess = true;
                            else
                                while (!fileSentSuccess && multiFileIndex < srcFileNames.length && thread.m_Error == 0 && !isSuccess) {
                                    long offset = thread.m_UncompsizeWritten - nextMultiFileSize;
                                    try {
                                        if (thread.m_UrisToUpload != null && thread.m_UrisToUpload.size() > multiFileIndex)
                                            is = App.getContext().getContentResolver().openInputStream(thread.m_UrisToUpload.get(multiFileIndex));
                                        else if (mIsFileTransfer) {
                                            File file = new File(App.getContext().getFilesDir().getPath(), srcFileNames[multiFileIndex]);
                                            is = new FileInputStream(file);
                                        } else
                                            is = new FileInputStream(srcFileNames[multiFileIndex]);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        m_IsLocalError = true;
                                        m_Error = 1;
                                        continue;
                                    }
                                    if (is == null) {
                                        m_Error = 1;
                                        continue;
                                    }
                                    try {
                                        is.skip(offset);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        m_IsLocalError = true;
                                        m_Error = 1;
                                        continue;
                                    }

                                    String destFileName = srcFileNames[multiFileIndex];
                                    int index = destFileName.lastIndexOf('/');
                                    if (index != -1)
                                        destFileName = destFileName.substring(index + 1);
                                    String msg = App.getContext().getString(R.string.uploadFile) + " (" + (multiFileIndex + 1) + '/' + srcFileNames.length + "): \"" + destFileName + "\"";
                                    if (mTransferJob == null || !mTransferJob.mIsOmegaFiletransfer)
                                    {
                                        if (App.mJobPool != null)
                                        {
                                            int size = App.mJobPool.getJobsSize();
                                            msg += "\n" + App.getContext().getString(R.string.jobs) + size;
                                        }
                                    }
                                    mAllFilesSize = expectedFileSize;
                                    mCurrentFileSize = mIsFileTransfer ? srcFileSizes[multiFileIndex] : thread.m_Uncompsize;
                                    m_BytesCompleteForCurrentFile = offset;
                                    ProgressActivity.setMessage(msg);
                                    if (mIsFileTransfer)
                                    {
                                        mTransferJob.mProgress = m_BytesComplete;
                                        mTransferJob.mProgressMax = mAllFilesSize;
                                        if (srcFileSizes.length == 1)
                                            ProgressActivity.showProgress(m_BytesComplete, mAllFilesSize, 0, 0);
                                        else
                                            ProgressActivity.showProgress(m_BytesCompleteForCurrentFile, mCurrentFileSize, m_BytesComplete, mAllFilesSize);
                                    } else
                                        ProgressActivity.showProgress((long)(App.mTotalEffort - App.mRemainingEffort), (long)App.mTotalEffort, m_BytesComplete, mAllFilesSize);
                                    long fileSize = mIsFileTransfer ? srcFileSizes[multiFileIndex] : thread.m_Uncompsize;
                                    final int SENDBUFSIZEINT = 0x200000 + 4;
                                    byte sendBuf[] = new byte[SENDBUFSIZEINT];
                                    chunkFinished = false;
                                    m_BytesWritten = 0;
                                    if (!mIsFileTransfer)
                                        if (fileSize > 0 && mQuotaReceived && fileSize / ((double)1024 * 1024 * 1024) > mAvailable)
                                        {
                                            ToastActivity.ShowToast("Server error", 507, null);
                                            m_Error = 1;
                                            chunkFinished = false;
                                            break;
                                        }
                                    int sendBufSize = SENDBUFSIZEINT;
                                    int message_len = 0;
                                    // plain bytes held in sendBuf
                                    int bufferedBytes = 0;
                                    bytesRead = offset;

                                    while (m_Error == 0 && bytesRead < fileSize && !ProgressActivity.mProgressCanceled && !fileSentSuccess) {
                                        long size = fileSize - bytesRead;
                                        if (size >= 0x200000)
                                            size = 0x200000;
                                        int realChunkSize = (int) size;
                                        byte sendBuf2[] = new byte[realChunkSize];
                                        int readBytes = 0;
                                        try {
                                            readBytes = is.read(sendBuf2, 0, realChunkSize);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            m_IsLocalError = true;
                                            m_Error = 1;
                                            break;
                                        }
                                        if (readBytes >= 0) {
                                            bytesRead += readBytes;
                                            sendBuf2 = FileTransfer.this.CompressAndEncryptCloudBuf(sendBuf2, thread.m_EncryptPW);
                                            realChunkSize = (sendBuf2 != null) ? sendBuf2.length : 0;

                                            if (message_len + realChunkSize + 4 > sendBufSize) {
                                                if (message_len > 0) {
                                                    sumOfBytes += bufferedBytes;
                                                    sumOfCompressedBytes += message_len;
                                                    m_BytesWrittenProgressFactor = sumOfBytes / (double) sumOfCompressedBytes;
                                                    if (mIsFileTransfer)
                                                        mShowTransferProgress = true;
                                                    mWriteBufSize = message_len;
                                                    mWriteBuf = sendBuf;
                                                    chunkFinished = LoadFileToCloud(m_FileNameInCloud, chunkNo) && m_BytesWritten == message_len;
                                                    if (chunkFinished) {
                                                        chunkNo++;
                                                        thread.m_FinishedChunks = chunkNo;
                                                        m_UncompsizeWritten += bufferedBytes;
                                                        m_BytesComplete += m_BytesWritten;
                                                        m_BytesCompleteForCurrentFile += m_BytesWritten;
                                                        thread.m_Compsize = m_CompsizeWritten;
                                                        if (mIsFileTransfer) {
                                                            long percent = (long) (m_BytesComplete * m_BytesWrittenProgressFactor * 100) / mAllFilesSize;
                                                            if (percent > 100)
                                                                percent = 100;
                                                            updateFiletransferNote("", true, percent);
                                                        }
                                                        if (!mIsFileTransfer) {
                                                            if (thread.m_FileEntry != null) {
                                                                thread.m_FileEntry.uncompsize = m_UncompsizeWritten;
                                                            }
                                                        }
                                                        //write registry for restart - start
                                                        if (mIsFileTransfer)
                                                            WriteFiletransferSettingsToRegistry();
                                                        //write registry for restart - end
                                                    } else {
                                                        mLoadFileFailed = true;
                                                        m_Error = 1;
                                                        isSuccess = false;
                                                        break;
                                                    }
                                                    message_len = 0;
                                                    bufferedBytes = 0;
                                                }
                                                int requestBufSize = realChunkSize + 4;
                                                if (requestBufSize > sendBufSize) {
                                                    sendBuf = new byte[requestBufSize];
                                                    sendBufSize = requestBufSize;
                                                }
                                            }
                                            bufferedBytes += readBytes;
                                            byte messageLenBuf[] = intToByteArray(realChunkSize);
                                            System.arraycopy(messageLenBuf, 0, sendBuf, message_len, messageLenBuf.length);
                                            message_len += 4;
                                            if (sendBuf2 != null)
                                                System.arraycopy(sendBuf2, 0, sendBuf, message_len, realChunkSize);
                                            message_len += realChunkSize;
                                            m_CompsizeWritten += realChunkSize;
                                            if (thread.m_Error == 0)
                                            {
                                                if (!mIsFileTransfer)
                                                    if (thread.m_FileEntry != null)
                                                    {
                                                        thread.m_FileEntry.compsize = m_CompsizeWritten;
                                                    }
                                            }
                                        } else {
                                            m_IsLocalError = true;
                                            m_Error = 1;
                                            break;
                                        }
                                    }
                                    if (m_Error != 0) {
                                        isSuccess = false;
                                        break;
                                    }
                                    if (message_len > 0 && (chunkFinished || (bytesRead == fileSize && m_BytesWritten == 0))) {
                                        //write last chunk
                                        sumOfBytes += bufferedBytes;
                                        sumOfCompressedBytes += message_len;
                                        m_BytesWrittenProgressFactor = sumOfBytes / (double) sumOfCompressedBytes;
                                        if (mIsFileTransfer)
                                            mShowTransferProgress = true;
                                        mWriteBufSize = message_len;
                                        mWriteBuf = sendBuf;
                                        chunkFinished = LoadFileToCloud(m_FileNameInCloud, chunkNo) && m_BytesWritten == message_len;

                                        if (chunkFinished) {
                                            chunkNo++;
                                            m_UncompsizeWritten += bufferedBytes;
                                            thread.m_FinishedChunks = chunkNo;
                                            thread.m_Compsize = m_CompsizeWritten;
                                            m_BytesComplete += m_BytesWritten;
                                            m_BytesCompleteForCurrentFile += m_BytesWritten;
                                            m_BytesWritten = 0;
                                            if (mIsFileTransfer) {
                                                long percent = (long) (m_BytesComplete * m_BytesWrittenProgressFactor * 100) / mAllFilesSize;
                                                if (percent > 100)
                                                    percent = 100;
                                                updateFiletransferNote("", true, percent);
                                            }
                                            if (!mIsFileTransfer) {
                                                if (thread.m_FileEntry != null) {
                                                    thread.m_FileEntry.uncompsize = m_UncompsizeWritten;
                                                }
                                            }
                                            //write registry for restart - start
                                            if (mIsFileTransfer)
                                                WriteFiletransferSettingsToRegistry();
                                            //write registry for restart - end
                                        } else {
                                            mLoadFileFailed = true;
                                            m_Error = 1;
                                            isSuccess = false;
                                        }
                                    }
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (chunkFinished)
                                    {
                                        nextMultiFileSize += fileSize;
                                        multiFileIndex++;
                                    }
                                    if (chunkFinished && thread.m_UncompsizeWritten == expectedFileSize
                                            && m_Error == 0)
                                        isSuccess = true;
                                }
                            if (!chunkFinished || m_Error == 1)
                                App.mFiletransferErrCode = 3;
                            if (isSuccess)
                            {
                                if (!mIsFileTransfer && (isSuccess || fileSentSuccess))
                                {
                                    if (thread.m_FileEntry != null)
                                    {
                                        thread.m_FileEntry.transfer_finished = true;
                                        if (fileSentSuccess)
                                        {
                                            thread.m_FileEntry.compsize = thread.m_Compsize;
                                            thread.m_FileEntry.uncompsize = thread.m_Uncompsize;
                                        }
                                    }
                                }
                                if (mIsFileTransfer)
                                {
                                    updateFiletransferNote("", true, 100);
                                    ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                                    if (mTransferJob != null && mTransferJob.mIsOmegaFiletransfer)
                                    {
                                        if (!mTransferJob.mAutoLoad)
                                        {
                                            if (mTransferJob.mNoteIdToUpdate != 0)
                                            {
                                                DataAdapter da = new DataAdapter();
                                                da.open(false);
                                                DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(mTransferJob.mNoteIdToUpdate);
                                                if (note != null)
                                                {
                                                    String noteText = note.getText().replace("accepted", "accepted,finished");
                                                    note.setText(noteText);
                                                    da.updateBotherMeNote(note);
                                                }
                                                da.close();
                                            }
                                        }
                                        if (!mTransferJob.mAutoLoad)
                                        {
                                            ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_success));
                                        }
                                    }
                                    else
                                    {
                                        ProgressActivity.showProgress(0, 0);
                                        FileTransfer.this.SendUploadInfo(thread.m_SrcFileNames, thread.m_FileNameInCloud, thread.m_Uncompsize, thread.m_Compsize, FileTransfer.this.mTransferJob.mAutoGenEncPW ? thread.m_EncryptPW : "", FileTransfer.this.mTransferJob.mRequestSelfie, FileTransfer.this.mTransferJob.mUseMessenger, thread.m_SrcFileSizes);
                                    }
                                    String receiverTo = FileTransfer.this.mTransferJob.mReceiverId != null ? FileTransfer.this.mTransferJob.mReceiverId : FileTransfer.this.mTransferJob.mReceiverEmail;
                                    FileTransfer.this.saveTransferIntoDB(thread.m_SrcFileNames, receiverTo, (thread.m_HttpMethod == GP_PUT));
                                    if (thread.m_UrisToUpload == null)
                                    {
                                        File file = new File(App.getContext().getFilesDir().getPath(), thread.m_SrcFileNames);
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                    mHttpsConnection = null;
                    if (thread.m_HttpMethod == GP_GET)
                        mFiletransferDownloadIsRunning = false;
                    if (mIsFileTransfer)
                    {
                        ProgressActivity.stopProgress();
                        App.mFileTransferIsRunning = false;
                        if (mTransferJob.mIsOmegaFiletransfer)
                            App.mOmegaFileTransferIsRunning = false;
                        App.mCurrentFiletransferDownloadID = "";
                    }
                    if (m_Error != 0 && mIsFileTransfer && !ProgressActivity.mProgressCanceled)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
                        if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND || m_IsLocalError)
                            updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                        else
                            updateFiletransferNote(App.getContext().getString(R.string.filetransferInterrupted));
                    }
                    else if (mIsFileTransfer && ProgressActivity.mProgressCanceled)
                    {
                        updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
                        if (mTransferJob.mIsOmegaFiletransfer)
                        {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DAY_OF_YEAR, 7);
                            long msgts = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                            long msgto = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                            DataAdapter dataAdapter = new DataAdapter();
                            dataAdapter.open(false);
                            DataAdapter.BotherMeNoteInfo noteInfo = new DataAdapter.BotherMeNoteInfo(0, msgts, msgto, -1);
                            noteInfo.setText(App.getContext().getString(R.string.filetransferCanceled));
                            noteInfo.setMsgTo(mTransferJob.mReceiverId);
                            noteInfo.setMsgGroup(mTransferJob.mReceiverId);
                            noteInfo.setBugMeMode(2);
                            noteInfo.setSelfieCheck(false);
                            noteInfo.setSendState(4);
                            dataAdapter.createBotherMeNote(noteInfo);
                            dataAdapter.close();
                            XMPPTransfer xmppTransfer = new XMPPTransfer(true);
                            xmppTransfer.SendGroupNote(noteInfo, mTransferJob.mReceiverId, null);
                        }
                    }
                    App.mRunningTransfers--;
                    //Dateitransfer jobpool
                    if ((mIsFileTransfer && (isSuccess || ProgressActivity.mProgressCanceled || mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND)) || (m_Error != 0 && !mLoadFileFailed))
                    {
                        DeleteFiletransferSettingsFromRegistry();
                        TransferJob transferJob = mTransferJob;
                        if (!transferJob.mIsOmegaFiletransfer)
                            if (transferJob.mRestartedByUser)
                                App.mJobPool.removeJob(transferJob);
                            else
                                App.mJobPool.removeFirstAndStartNext();
                        if (isSuccess)
                        {
                            updateFiletransferNote(App.getContext().getString(R.string.filetransferFinished), true);
                            if (thread.m_HttpMethod == GP_GET) {
                                if (transferJob.mIsOmegaFiletransfer) {
                                    App.wallet.initiatePayment(transferJob.mDownloadIdHash);
                                } else {
                                    XMPPTransfer xmppTransfer = new XMPPTransfer(true);
                                    xmppTransfer.SendFiletransferXMPPMsg(transferJob.mSenderId, transferJob.mDownloadIdHash, "received");
                                }
                            }
                        }
                    }
                    if (mIsFileTransfer)
                        if (wakeLock != null)
                            wakeLock.release();
                    thread.m_IsRunning = false;
                }
            }).start();
        }

		/**
		 * Uploads one file to the selected upload cloud and returns whether it succeeded. It also
		 * keeps the quota estimate in mAvailable, in GB, current.
		 */
		private boolean LoadFileToCloud(String fileName,int fnidx)
		{
			// reset the per-transfer counters
			mRetryCounter = 0;
			mStatusCode = 0;
			mRefreshAuthCounter = 0;

			// The quota check runs only for non-file-transfer uploads, and only once a quota has
			// been received and a write buffer size is known.
			if (!mIsFileTransfer)
			{
				if (mWriteBufSize > 0 && mQuotaReceived)
				{
					// Converts bytes to GB, e.g. a write buffer of 536870912 bytes gives 0.5,
					// which fails when 0.4 GB are left.
					double fsize = mWriteBufSize / (1024 * 1024 * 1024.0);
					if (fsize > mAvailable)
					{
						// Refused before any upload starts, so m_BytesWritten and mAvailable stay
						// unchanged.
						ToastActivity.ShowToast("Server error", 507, null);
						return false;
					}
				}
			}

			// Zeroed before dispatch because the quota update below subtracts whatever the upload
			// wrote.
			m_BytesWritten = 0;
			boolean uploadState = false;
			mSelectedCloud = mSelectedCloudFiletransferUpload;

			// Clouds 8 and 9 share one handler. Any other value, including -1 when no target is
			// set, falls to default and returns false.
			switch (mSelectedCloud)
			{
				case 1:
					uploadState = Sftp_UploadFile(fileName,fnidx);
					break;
				case 2:
					uploadState = OneDrive_UploadFile(fileName,fnidx);
					break;
				case 3:
					uploadState = Sugarsync_UploadFile(fileName,fnidx);
					break;
				case 4:
					uploadState = Box_UploadFile(fileName,fnidx);
					break;
				case 6:
					uploadState = Dropbox_UploadFile(fileName,fnidx);
					break;
				case 7:
					uploadState = GoogleDrive_UploadFile(fileName,fnidx);
					break;
				case 8:
				case 9:
					uploadState = GoogleStorage_UploadFile(fileName,fnidx);
					break;
				case 10:
					uploadState = Nextcloud_UploadFile(fileName,fnidx);
					break;
				default:
					break;
			}

			// Subtracts the bytes actually written, even on failure, and clamps at zero, e.g. 0.3
			// GB left minus 0.5 GB written becomes 0.0.
			if (!mIsFileTransfer) {
				if (mWriteBufSize > 0 && mQuotaReceived) {
					double fsize = (double) m_BytesWritten / (1024.0 * 1024.0 * 1024.0);
					mAvailable -= fsize;
					if(mAvailable<0.0)
					{
						mAvailable=0.0;
					}
				}
			}

			// The shared static connection is dropped after every upload, so it never outlives one
			// transfer.
			mHttpsConnection = null;
			return uploadState;
		}

		/**
		 * Downloads one file from the selected download cloud with the same dispatch as uploads
		 * and no quota check. Unknown cloud values return false.
		 */
		private boolean LoadFileFromCloud(String fileName,int fnidx)
		{
			boolean downloadState = false;

			// reset the per-transfer counters
			mRetryCounter = 0;
			mStatusCode = 0;
			mRefreshAuthCounter = 0;
			// Zeroed per file so the read count covers only this download.
			m_BytesRead = 0;

			mSelectedCloud = mSelectedCloudFiletransferDownload;
			switch (mSelectedCloud)
			{
				case 1:
					downloadState = Sftp_DownloadFile(fileName,fnidx);
					break;
				case 2:
					downloadState = OneDrive_DownloadFile(fileName,fnidx);
					break;
				case 3:
					downloadState = Sugarsync_DownloadFile(fileName,fnidx);
					break;
				case 4:
					downloadState = Box_DownloadFile(fileName,fnidx);
					break;
				case 6:
					downloadState = Dropbox_DownloadFile(fileName,fnidx);
					break;
				case 7:
					downloadState = GoogleDrive_DownloadFile(fileName,fnidx);
					break;
				case 8:
				case 9:
					downloadState = GoogleStorage_DownloadFile(fileName,fnidx);
					break;
				case 10:
					downloadState = Nextcloud_DownloadFile(fileName,fnidx);
					break;
				default:
					break;
			}

			mHttpsConnection = null;
			return downloadState;
		}

		/**
		 * Saves the job's transfer state under keys suffixed with the job ID, so each job has its
		 * own entries. Plain counters and names go to the shared settings file; passwords, tokens
		 * and connection details go through FileTransferActivity instead.
		 */
		private void WriteFiletransferSettingsToRegistry()
		{
			// The cloud saved is the upload target for PUT and the download target for any other
			// method.
			int curCld = (m_HttpMethod == GP_PUT) ? mSelectedCloudFiletransferUpload : mSelectedCloudFiletransferDownload;
			SharedPreferences.Editor editor = App.getContext().getSharedPreferences("get2clouds_ft_settings",Context.MODE_PRIVATE).edit();
			editor.putInt("clotype"+mTransferJob.mID, curCld);
			editor.putInt("httpmet"+mTransferJob.mID, m_HttpMethod);
			editor.putString("finaonsvr"+mTransferJob.mID, m_FileNameInCloud);

			// Stores the URIs joined by ";" so that the reader can split them again; this relies
			// on no URI string containing ";".
			if(m_UrisToUpload!=null)
			{
				String s = "";
				for (int j = 0; j < m_UrisToUpload.size(); j++) {
					if (s.length() > 0) {
						s += ";";
					}
					s += m_UrisToUpload.get(j).toString();
				}
				editor.putString("uritoup" + mTransferJob.mID, s);
			}

			// Both directions share the "archifina"/"archifisi" keys; which fields fill them
			// depends on the method, and the reader must branch the same way.
			if(m_HttpMethod==GP_GET)
			{
				editor.putString("archifina"+mTransferJob.mID, m_DestFileNames);
				editor.putString("archifisi"+mTransferJob.mID, m_DestFileSizes);
			}
			else if(m_HttpMethod==GP_PUT)
			{
				editor.putString("archifina"+mTransferJob.mID, m_SrcFileNames);
				editor.putString("archifisi"+mTransferJob.mID, m_SrcFileSizes);
			}
			editor.putBoolean("ismufitra"+mTransferJob.mID, mIsMultiFileTransfer);
			editor.putLong("dcsize"+mTransferJob.mID, m_Compsize);
			editor.putLong("dcsizer"+mTransferJob.mID, m_CompsizeRead);
			editor.putLong("ducsize"+mTransferJob.mID, m_Uncompsize);
			editor.putLong("ducsizer"+mTransferJob.mID, m_UncompsizeRead);
			editor.putLong("ducsizew"+mTransferJob.mID, m_UncompsizeWritten);
			editor.putInt("dfinisc"+mTransferJob.mID, m_FinishedChunks);
			editor.apply();
			FileTransferActivity.putSharedPreferencesString("encpw" + mTransferJob.mID, m_EncryptPW);
			FileTransferActivity.putSharedPreferencesString("decpw" + mTransferJob.mID, m_DecryptPW);
			FileTransferActivity.putSharedPreferencesString("acstok" + mTransferJob.mID, mAccessToken);
			FileTransferActivity.putSharedPreferencesString("rectok" + mTransferJob.mID, mRefreshToken);
			FileTransferActivity.putSharedPreferencesString("cacco" + mTransferJob.mID, mUsername);
			FileTransferActivity.putSharedPreferencesString("cpass" + mTransferJob.mID, mPassword);
			FileTransferActivity.putSharedPreferencesString("chost" + mTransferJob.mID, mHostname);
			FileTransferActivity.putSharedPreferencesString("cpath" + mTransferJob.mID, mSftpPath);
			FileTransferActivity.putSharedPreferencesInt("cport" + mTransferJob.mID, mPort);
		}

		private void ReadFiletransferSettingsFromRegistry()
		{
			SharedPreferences settings = App.getContext().getSharedPreferences("get2clouds_ft_settings", Context.MODE_PRIVATE);
			// A stored cloud type of 0 means no saved state for this job, so nothing else is read.
			int curCld=settings.getInt("clotype"+mTransferJob.mID,0);

			if(curCld==0)
			{
				// we have nothing to read here
				return;
			}

			// Resets the global cloud data before restoring, so fields not read back below keep
			// their reset values.
			ResetGlobalCloudData(-1,curCld,false);

			m_HttpMethod=settings.getInt("httpmet"+mTransferJob.mID,0);
			// Any method other than PUT restores the download target, matching how the writer
			// picks the cloud.
			if(m_HttpMethod==GP_PUT)
			{
				mSelectedCloudFiletransferUpload=curCld;
			}
			else
			{
				mSelectedCloudFiletransferDownload=curCld;
			}

			m_FileNameInCloud=settings.getString("finaonsvr"+mTransferJob.mID,"");
			if(m_HttpMethod==GP_GET)
			{
				// For downloads, a saved cloud file name starting with the job's download ID hash
				// marks a job that uses the extra subdirectory.
				if (m_FileNameInCloud.startsWith(mTransferJob.mDownloadIdHash))
				{
					mTransferJob.mUseAdditionalSubdir=true;
				}
				else
				{
					mTransferJob.mUseAdditionalSubdir=false;
				}
			}

			String s=settings.getString("uritoup"+mTransferJob.mID, "");
			// An empty stored string leaves the URI list null rather than empty, the same state
			// the writer skips saving.
			if((s!=null)&&(s.length()>0))
			{
				m_UrisToUpload = new ArrayList<>();
				String[] array = null;
				array = s.split(";");
				for (int j = 0; j < array.length; j++)
				{
					m_UrisToUpload.add(Uri.parse(array[j]));
				}
			}
			else
			{
				m_UrisToUpload=null;
			}

			if(m_HttpMethod==GP_GET)
			{
				m_DestFileNames = settings.getString("archifina" + mTransferJob.mID, "");
				m_DestFileSizes = settings.getString("archifisi" + mTransferJob.mID, "");
			}
			else if(m_HttpMethod==GP_PUT)
			{
				m_SrcFileNames = settings.getString("archifina" + mTransferJob.mID, "");
				m_SrcFileSizes = settings.getString("archifisi" + mTransferJob.mID, "");
			}

			mIsMultiFileTransfer=settings.getBoolean("ismufitra"+mTransferJob.mID, false);
			m_Compsize=settings.getLong("dcsize"+mTransferJob.mID,0);
			m_CompsizeRead=settings.getLong("dcsizer"+mTransferJob.mID,0);
			m_Uncompsize=settings.getLong("ducsize"+mTransferJob.mID,0);
			m_UncompsizeRead=settings.getLong("ducsizer"+mTransferJob.mID,0);
			m_UncompsizeWritten=settings.getLong("ducsizew"+mTransferJob.mID,0);
			m_FinishedChunks=settings.getInt("dfinisc"+mTransferJob.mID,0);

			m_EncryptPW = FileTransferActivity.getSharedPreferencesString("encpw" + mTransferJob.mID);
			m_DecryptPW = FileTransferActivity.getSharedPreferencesString("decpw" + mTransferJob.mID);
			mAccessToken = FileTransferActivity.getSharedPreferencesString("acstok" + mTransferJob.mID);
			mRefreshToken = FileTransferActivity.getSharedPreferencesString("rectok" + mTransferJob.mID);
			// "userid" is read and deleted here but never written by
			// WriteFiletransferSettingsToRegistry.
			mUserID = FileTransferActivity.getSharedPreferencesString("userid" + mTransferJob.mID);
			mUsername = FileTransferActivity.getSharedPreferencesString("cacco" + mTransferJob.mID);
			mPassword = FileTransferActivity.getSharedPreferencesString("cpass" + mTransferJob.mID);
			mHostname = FileTransferActivity.getSharedPreferencesString("chost" + mTransferJob.mID);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("cpath" + mTransferJob.mID);
			mPort = FileTransferActivity.getSharedPreferencesInt("cport" + mTransferJob.mID);
		}

		private void DeleteFiletransferSettingsFromRegistry()
		{
			// clear all file transfer settings
			SharedPreferences.Editor editor = App.getContext().getSharedPreferences("get2clouds_ft_settings",Context.MODE_PRIVATE).edit();
			// clear() drops every key in this settings file, including the entries of other job
			// IDs, not just this job's.
			editor.clear();
			editor.apply();

			// remove the per-job credentials and tokens
			FileTransferActivity.removeSharedPreferences("encpw" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("decpw" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("acstok" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("rectok" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("userid" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cacco" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cpass" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("chost" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cpath" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cport" + mTransferJob.mID);
		}
    }

	/**
	 * Stores transfer history in transfers.db at schema version 1.
	 */
	public static class TransferDatabaseHelper extends SQLiteOpenHelper {

		TransferDatabaseHelper(Context context) {
			super(context, "transfers.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists transfers (timestamp integer not null, files text, partner text, sent boolean)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change drops the table, losing all stored transfer rows, before
			// recreating it.
			db.execSQL("DROP TABLE IF EXISTS transfers");
			onCreate(db);
		}
	}

}
