package com.misatix.android.billionairapp;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {
	private boolean mIsFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;
	private long m_BytesWritten, m_BytesRead, m_BytesComplete, m_BytesCompleteForCurrentFile;
	private int mSelectedProfile = -1;
    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private int mRetryCounter = 0;
    private String mAccessToken  = "";
    private String mRefreshToken = "";

    public static HttpsURLConnection mHttpsConnection = null;
	public TransferJob mTransferJob;

	private double m_BytesWrittenProgressFactor = 0;
	private boolean mShowTransferProgress = false;
	private boolean mShowSyncProgress = false;
	private long mAllFilesSize;
	private long mCurrentFileSize;

	private int mWriteBufSize = 0;
	private byte[] mWriteBuf = null;
	private byte[] mReadBuf  = null;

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

}
