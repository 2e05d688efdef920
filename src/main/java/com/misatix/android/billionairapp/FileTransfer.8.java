package com.misatix.android.billionairapp;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

//**************************************************************************************************
//**************************************************************************************************
//**************************************************************************************************
public class FileTransfer
{
	private boolean mIsFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;

	private int mSelectedProfile = -1;

	private int mStatusCode = 0;
	private int mRefreshAuthCounter = 0;

	private String mAccessToken = "";
	private String mRefreshToken = "";

	private double m_BytesWrittenProgressFactor = 0;
	private boolean mShowTransferProgress = false;
	private boolean mShowSyncProgress = false;

	private long m_BytesRead;

	private long m_BytesWritten;

	private long mAllFilesSize = 0;
	private long mCurrentFileSize = 0;

	private long m_BytesComplete;

	private long m_BytesCompleteForCurrentFile;

	private int mWriteBufSize = 0;
	private byte[] mWriteBuf = null;

	private byte[] mReadBuf = null;

	public static HttpsURLConnection mHttpsConnection;

	public TransferJob mTransferJob;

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
			// The JSON body moves the item by setting its parent path to the new name;
			// Content-Length uses json.length(), which counts chars, so it matches the byte count
			// only while every char encodes to one byte.
			String json = "{\n\"parentReference\": {\n\"path\": \"/drive/root:/" + cloudfolder + "/" + FileID_New + ".g2c" + "\"}\n}";

			// Each pass renames the next numbered version, "_1", "_2" and so on; the loop ends at
			// the first version that is not renamed with 200, so with no versions the last request
			// simply fails and a toast may still show.
			do
			{
				if (Counter > 0)
				{
					buffer = "PATCH https://api.onedrive.com/v1.0/drive/root:/" + cloudfolder + "/" + FileID + "_" + Counter + ".g2c" + "?access_token=" + mAccessToken + " HTTP/1.1";

					json = "{\n\"parentReference\": {\n\"path\": \"/drive/root:/" + cloudfolder + "/" + FileID_New + "_" + Counter + ".g2c" + "\"}\n}";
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
}
