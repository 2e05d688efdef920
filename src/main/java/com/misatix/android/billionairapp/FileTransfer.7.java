package com.misatix.android.billionairapp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer
{
	private boolean mFiletransferDownloadIsRunning = false;

	private int mSelectedProfile = -1;
	private String mBucketID = "";

	public static HttpsURLConnection mHttpsConnection;
	public static boolean mQuotaReceived = false;
	public static double mQuota;
	public static double mAvailable;
	public static double mAllCompsizeInCloud;
	private int mRetryCounter = 0;

	private int mStatusCode = 0;

	private String mAccessToken = "";
	private String mRefreshToken = "";
	private int mRefreshAuthCounter = 0; //only allow refreshing auth 10 times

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
}
