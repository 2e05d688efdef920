package com.misatix.android.billionairapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer
{
	public TransferJob mTransferJob;
	private boolean mIsFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;

	private int mSelectedProfile = -1;
	private int mSelectedCloud = -1;
	private int mStatusCode = 0;
	private int mRefreshAuthCounter = 0;
	private String mAccessToken = "";
	private String mRefreshToken = "";
	private String mBucketID = "";

	public static HttpsURLConnection mHttpsConnection = null;
	public static boolean mQuotaReceived = false;
	public static double mQuota = 0.0;
	public static double mAvailable = 0.0;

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

}
