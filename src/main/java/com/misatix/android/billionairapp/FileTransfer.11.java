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
 * Wraps single Box file uploads and downloads. The request in progress is kept in the static
 * mHttpsConnection, so only one transfer can be in flight across all instances.
 */
public class FileTransfer
{
    public TransferJob mTransferJob;
    public static HttpsURLConnection mHttpsConnection;
    
    private boolean mIsFileTransfer = false;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;
    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    /**
     * Bytes already done by earlier files in the same job. Progress values are this number plus
     * the bytes of the current file.
     */
    private long m_BytesComplete;
    private long m_BytesRead;
    private long m_BytesWritten;
    /**
     * Scales bytes written into progress units. At 0, upload progress always shows 0.
     */
    private double m_BytesWrittenProgressFactor = 0;
    private long m_BytesCompleteForCurrentFile;
    private boolean mShowTransferProgress = false;
    private boolean mShowSyncProgress = false;
    private long mAllFilesSize = 0;
    private long mCurrentFileSize = 0;
    /**
     * Upload source. Only the first mWriteBufSize bytes are sent.
     */
    private byte[] mWriteBuf = null;
    private int mWriteBufSize = 0;
    /**
     * Download result. It is set to null before each download and trimmed or grown to exactly the
     * bytes received.
     */
    private byte[] mReadBuf = null;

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
}
