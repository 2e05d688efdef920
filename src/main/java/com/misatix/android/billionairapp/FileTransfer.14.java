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

/**
 * Holds the state of one SugarSync transfer: tokens, retry counters, byte counters for the
 * progress display, and the upload/download buffers. mHttpsConnection is static, so it always
 * refers to the connection most recently opened by any instance.
 */
public class FileTransfer {
    public static HttpsURLConnection mHttpsConnection = null;
    public TransferJob mTransferJob;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;
    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private int mRetryCounter = 0;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mUsername = "";
    private String mPassword = "";
    private long m_BytesCompleteForCurrentFile;
    private long m_BytesRead; // total bytes read
    private long m_BytesComplete;
    private long m_BytesWritten;
    private double m_BytesWrittenProgressFactor = 0.0;
    private boolean mShowTransferProgress = false;
    private boolean mShowSyncProgress = false;
    private long mAllFilesSize = 0;
    private long mCurrentFileSize = 0;
    private int mWriteBufSize = 0;
    private byte[] mWriteBuf = null;
    private byte[] mReadBuf = null;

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
                        "< file>" +
                        "<displayName>" +localFileRelPath +countString +"</displayName>" +
                        "<mediaType>application/oktet-stream</mediaType>" +
                        "< /file>";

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
}
