package com.misatix.android.billionairapp;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {
    
    public TransferJob mTransferJob;
    private boolean mIsFileTransfer = false;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;
    
        private int mStatusCode = 0;
        private int mRefreshAuthCounter = 0;
        private int mRetryCounter = 0;
        private String mAccessToken = "";
        private String mRefreshToken = "";
        private boolean mShowTransferProgress = false;
        private boolean mShowSyncProgress = false;

    public static HttpsURLConnection mHttpsConnection = null;
    public static boolean mQuotaReceived = false;
    public static double mQuota = 0;
    public static double mAvailable = 0;
    
    private long m_BytesWritten = 0;
    private long m_BytesRead = 0;
    private long m_BytesComplete = 0;
    private long m_BytesCompleteForCurrentFile = 0;
    private double m_BytesWrittenProgressFactor = 0;
    private long mAllFilesSize = 0;
    private long mCurrentFileSize = 0;
    private int mWriteBufSize = 0;
    private byte[] mWriteBuf = null;
    private byte[] mReadBuf = null;
    
    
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


}
