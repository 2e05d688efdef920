package com.misatix.android.billionairapp;
import android.util.Base64;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {
    private boolean mIsFileTransfer = false;
    private int mSelectedProfile = -1;
    private int mSelectedCloud = -1;
    private int mSelectedCloudFiletransferDownload = -1;

    private static int GP_GET = 1;

    public TransferJob mTransferJob;

    private int mStatusCode = 0;

    private int mRefreshAuthCounter = 0;

    private int mRetryCounter = 0;

    private String mAccessToken = "";
    private String mRefreshToken = "";

    private String mUsername = "";
    private String mPassword = "";

    private String mUserID = "";
    private String mBucketID = "";

    private boolean mShowSyncProgress = false;

    private long m_BytesWritten;

    private int mWriteBufSize = 0;
    private byte[] mWriteBuf = null;
    private byte[] mReadBuf = null;

    /**
     * This is static, so it is shared by all instances. It holds only the most recent request and
     * is nulled after each public operation.
     */
    public static HttpsURLConnection mHttpsConnection;
    public static double mAvailable;
    public static boolean mQuotaReceived;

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
}
