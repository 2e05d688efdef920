package com.misatix.android.billionairapp;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {
  private long m_BytesComplete;
  private long m_BytesCompleteForCurrentFile;
  private long m_BytesRead;
  private boolean mFiletransferDownloadIsRunning = false;
  private int mSelectedProfile = -1;
  private int mStatusCode = 0;
  private int mRefreshAuthCounter = 0;
  private int mRetryCounter = 0;
  private String mAccessToken = "";
  private String mBucketID = "";
  private boolean mShowTransferProgress = false;
  private boolean mShowSyncProgress = false;
  private long mAllFilesSize = 0;
  private long mCurrentFileSize = 0;
  public static HttpsURLConnection mHttpsConnection;
  public TransferJob mTransferJob;
  private byte[] mReadBuf = null;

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

}
