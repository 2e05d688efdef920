package com.misatix.android.billionairapp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer
{
private boolean mIsFileTransfer        = false;
private int     mSelectedProfile       = -1;
private int     mSelectedCloud         = -1;
private int     mSelectedCloudFiletransferUpload = -1;
private int     mStatusCode            = 0;
private String  mAccessToken           = "";
private String  mRefreshToken          = "";
private String  mUsername             = "";
private String  mPassword             = "";
private String  mUserID               = "";
private String  mBucketID             = "";
private boolean mShowSyncProgress      = false;
public boolean  mClearExpiredCloud     = false;
public static boolean mQuotaReceived   = false;
public static double  mQuota           = 0.0;
public static double  mAvailable       = 0.0;
public static int     mQuotaProfile    = 0;

private static byte[] mEncryptCloudBufSalt = null;
private static byte[] mEncryptCloudBufKey  = null;
private static String mEncryptCloudBufPW   = null;
private static byte[] mDecryptCloudBufSalt = null;
private static byte[] mDecryptCloudBufKey  = null;
private static String mDecryptCloudBufPW   = null;

public static HttpsURLConnection mHttpsConnection = null;

private static int GP_PUT = 2;

    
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

    
	///////////////////////////////////////////////////////////////////////
	///////////////////////////   private class ///////////////////////////
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
    
    private class FileTransferThread
    {
        private int           m_HttpMethod        = 0;
        private List<Uri>     m_UrisToUpload      = null;
        private String        m_FileNameInCloud   = "";
        private String        m_SrcFileNames      = "";
        private String        m_SrcFileSizes      = "";
        private String        m_DestFileNames     = "";
        private String        m_DestFileSizes     = ""; 
        private CFSEntry      m_FileEntry         = null;
        private long          m_Timestamp         = 0;
        private int           m_FinishedChunks    = 0;
        private long          m_Uncompsize        = 0;
        private long          m_Compsize          = 0;
        private long          m_UncompsizeWritten = 0;
        private long          m_CompsizeWritten   = 0;
        private long          m_UncompsizeRead    = 0;
        private long          m_CompsizeRead      = 0;
        private String        m_DecryptPW         = "";
        private String        m_EncryptPW         = "";
        private int           m_Error             = 0;
        private boolean       m_IsLocalError      = false;
        private boolean       m_IsRunning         = false;
    }

}
