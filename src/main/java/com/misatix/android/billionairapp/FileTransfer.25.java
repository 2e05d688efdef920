package com.misatix.android.billionairapp;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.StatFs;
import com.misatix.android.billionairapp.job.TransferJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("unused")
public class FileTransfer {

    private static int GP_GET = 1;
    private static int GP_PUT = 2;

    public TransferJob mTransferJob;
    private boolean mIsFileTransfer = false;
    private boolean mIsMultiFileTransfer = false;
    private boolean mFiletransferDownloadIsRunning = false;
    public static HttpsURLConnection mHttpsConnection;
    public static boolean mLoadFileFailed = false;
    public static boolean mQuotaReceived = false;
    public static double mAvailable = 0;
    private int mSelectedCloudFiletransferUpload = -1;
    private int mSelectedCloudFiletransferDownload = -1;
    private int mStatusCode = 0;
    private long m_BytesWritten;
    private long m_BytesRead;
    private long m_BytesComplete;
    private long m_BytesCompleteForCurrentFile;
    private double m_BytesWrittenProgressFactor = 0;
    private boolean mShowTransferProgress = false;
    private long mAllFilesSize = 0;
    private long mCurrentFileSize = 0;
    private int mWriteBufSize = 0;
    private byte mWriteBuf[] = null;
    private byte mReadBuf[] = null;

    private static boolean isInsideFolder(String folder, File file)
    {
        try {
            String base = new File(folder).getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private class FileTransferThread
    {
        private int m_HttpMethod = 0;
        private List<Uri> m_UrisToUpload = null;
        private String m_FileNameInCloud = "";
        private String m_SrcFileNames = "";
        private String m_SrcFileSizes = "";
        private String m_DestFileNames = "";
        private String m_DestFileSizes = "";
        private CFSEntry m_FileEntry = null;
        private long m_Timestamp = 0;
        private int m_FinishedChunks = 0;
        private long m_Uncompsize = 0;
        private long m_Compsize = 0;
        private long m_UncompsizeWritten = 0;
        private long m_CompsizeWritten = 0;
        private long m_UncompsizeRead = 0;
        private long m_CompsizeRead = 0;
        private String m_DecryptPW = "";
        private String m_EncryptPW = "";
        private int m_Error = 0;
        private boolean m_IsLocalError = false;
        private boolean m_IsRunning = false;
        public void Run()
        {
            m_IsRunning = true;
            mLoadFileFailed = false;
            final FileTransferThread thread = this;
            int ping_to_send = 0;
            if (mIsFileTransfer)
            {
                if (!mFiletransferDownloadIsRunning && !App.mPingSent_UpTrans)
                    ping_to_send = 2;
                else if (mFiletransferDownloadIsRunning && !App.mPingSent_DownTrans)
                    ping_to_send = 3;
            }
            else if (!App.mPingSent_Connect)
                ping_to_send = 1;
            if (ping_to_send > 0)
                SendPingToNos(ping_to_send, (m_HttpMethod == GP_GET) ? mSelectedCloudFiletransferDownload : mSelectedCloudFiletransferUpload);
            if (mIsFileTransfer)
            {
                WriteFiletransferSettingsToRegistry();
            }
            if (mIsFileTransfer)
                updateFiletransferNote("", true, (long)0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PowerManager.WakeLock wakeLock = null;
                    if (mIsFileTransfer) {
                        PowerManager powerManager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileTransfer");
                        if (wakeLock != null)
                            wakeLock.acquire();
                    }
                    if (mIsFileTransfer)
                        ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                    boolean isSuccess = false;
                    while (!isSuccess && m_Error == 0)
                    {
                        m_BytesWritten = 0;
                        m_BytesRead = 0;
                        m_BytesComplete = (long) thread.m_FinishedChunks * 0x200000;
                        if (thread.m_HttpMethod == GP_GET)
                        {
                            String destFileNames[] = null;
                            long destFileSizes[] = null;
                            if (!mIsMultiFileTransfer)
                            {
                                destFileNames = new String[]{thread.m_DestFileNames};
                                destFileSizes = new long[]{thread.m_Uncompsize};
                            }
                            long expectedFileSize = thread.m_Uncompsize;
                            int multiFileIndex = 0;
                            long nextMultiFileSize = 0;
                            if (mIsFileTransfer)
                            {
                                if (mIsMultiFileTransfer) {
                                    destFileNames = thread.m_DestFileNames.split(";");
                                    String stringSizes[] = thread.m_DestFileSizes.split(";");
                                    destFileSizes = new long[stringSizes.length];
                                    expectedFileSize = 0;
                                    for (int i = 0; i < stringSizes.length; i++) {
                                        destFileSizes[i] = Long.parseLong(stringSizes[i]);
                                        expectedFileSize += destFileSizes[i];
                                    }
                                    if (thread.m_UncompsizeRead > 0) {
                                        for (int i = 0; i < destFileSizes.length; i++) {
                                            if (nextMultiFileSize + destFileSizes[i] <= thread.m_UncompsizeRead) {
                                                nextMultiFileSize += destFileSizes[i];
                                                multiFileIndex++;
                                            } else
                                                break;
                                        }
                                    }
                                }
                            }
                            int driFileSize = thread.m_FinishedChunks;
                            isSuccess = thread.m_UncompsizeRead == expectedFileSize;
                            if (isSuccess)
                                mStatusCode = 200;
                            StatFs stat = new StatFs(App.mDownloadFolder);
                            long bytesAvailableInt = (long)stat.getAvailableBlocks() *
                                    (long) stat.getBlockSize();
                            long bufferSize = 64 * 1024;
                            if (bytesAvailableInt < expectedFileSize - thread.m_UncompsizeRead + bufferSize)
                            {
                                long spaceMissing = thread.m_Uncompsize - bytesAvailableInt;
                                String message = "Not enough free space: " + ToastActivity.humanReadableByteCount(spaceMissing) + " missing in " + App.mDownloadFolder;
                                ToastActivity.YesNoMessageBox(message);
                                openDownloadFolder(null);
                                m_IsLocalError = true;
                                m_Error = 1;
                                isSuccess = false;
                                break;
                            }
                            while (thread.m_UncompsizeRead < expectedFileSize)
                            {
                                final long remainingSize = mIsFileTransfer ? destFileSizes[multiFileIndex] + nextMultiFileSize - thread.m_UncompsizeRead : thread.m_Uncompsize;
                                String destFileName = null;
                                if (mIsFileTransfer)
                                    destFileName = App.mDownloadFolder + "/" + destFileNames[multiFileIndex];
                                else
                                    destFileName = getFreeFilename(destFileNames[multiFileIndex]);
                                String displayName = destFileName;
                                int index = destFileName.lastIndexOf('/');
                                if (index != -1)
                                    displayName = destFileName.substring(index + 1);
                                String msg = App.getContext().getString(R.string.downloadFile) + " (" + (multiFileIndex + 1) + '/' + destFileNames.length + "): \"" + displayName + "\"";
                                if (mTransferJob == null || !mTransferJob.mIsOmegaFiletransfer)
                                {
                                    if (App.mJobPool != null)
                                    {
                                        int size = App.mJobPool.getJobsSize();
                                        msg += "\n" + App.getContext().getString(R.string.jobs) + size;
                                    }
                                }
                                mAllFilesSize = expectedFileSize;
                                mCurrentFileSize = destFileSizes[multiFileIndex];
                                m_BytesCompleteForCurrentFile = mCurrentFileSize - remainingSize;
                                ProgressActivity.setMessage(msg);
                                if (mIsFileTransfer)
                                {
                                    mTransferJob.mProgress = m_BytesComplete;
                                    mTransferJob.mProgressMax = mAllFilesSize;
                                    if (destFileSizes.length == 1)
                                        ProgressActivity.showProgress(m_BytesComplete, mAllFilesSize, 0, 0);
                                    else
                                        ProgressActivity.showProgress(m_BytesCompleteForCurrentFile, mCurrentFileSize, m_BytesComplete, mAllFilesSize);
                                } else
                                    ProgressActivity.showProgress((long)(App.mTotalEffort - App.mRemainingEffort), (long)App.mTotalEffort, m_BytesComplete, mAllFilesSize);
                                File fileLocation = new File(destFileName);
                                if (mIsFileTransfer && !isInsideFolder(App.mDownloadFolder, fileLocation)) {
                                    m_Error = 1;
                                    m_IsLocalError = true;
                                    break;
                                }
                                fileLocation.getParentFile().mkdirs();
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(fileLocation, true);
                                }
                                catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    m_Error = 1;
                                    m_IsLocalError = true;
                                    break;
                                }
                                long thisFileSize = 0;
                                do {
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (mIsFileTransfer)
                                            mShowTransferProgress = true;
                                        isSuccess = LoadFileFromCloud(m_FileNameInCloud, driFileSize);
                                        mLoadFileFailed = !isSuccess;
                                        m_BytesComplete += m_BytesRead;
                                        m_BytesCompleteForCurrentFile += m_BytesRead;
                                        if (isSuccess) {
                                            if (mIsFileTransfer) {
                                                int percent = (int) ((m_BytesComplete * 100) / mAllFilesSize);
                                                updateFiletransferNote("", true, percent);
                                            }
                                        }
                                    } else
                                        isSuccess = false;
                                    int chunkDataPos = 0;
                                    int realQuotaSize = 0;
                                    byte sendBuf[] = null;
                                    if (!ProgressActivity.mProgressCanceled && isSuccess) {
                                        if (mReadBuf != null) {
                                            driFileSize++;
                                            while (chunkDataPos < m_BytesRead && !ProgressActivity.mProgressCanceled) {
                                                byte messageLenBuf[] = new byte[4];
                                                System.arraycopy(mReadBuf, chunkDataPos, messageLenBuf, 0, messageLenBuf.length);
                                                int requestBufSize = byteArrayToInt(messageLenBuf);
                                                chunkDataPos += 4;
                                                if (requestBufSize + 4 > m_BytesRead) {
                                                    m_Error = 1;
                                                    isSuccess = false;
                                                    break;
                                                }
                                                // the buffer of the previous block is reused when it is large enough
                                                if (requestBufSize > realQuotaSize)
                                                    sendBuf = new byte[requestBufSize];
                                                System.arraycopy(mReadBuf, chunkDataPos, sendBuf, 0, requestBufSize);
                                                chunkDataPos += requestBufSize;
                                                m_CompsizeRead += requestBufSize;
                                                sendBuf = FileTransfer.this.DecompressAndDecryptCloudBuf(sendBuf, thread.m_DecryptPW);
                                                realQuotaSize = (sendBuf != null) ? sendBuf.length : 0;
                                                if (requestBufSize > 0 && realQuotaSize == 0) {
                                                    m_Error = 1;
                                                    isSuccess = false;
                                                    break;
                                                }
                                                try {
                                                    fos.write(sendBuf, 0, realQuotaSize);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    m_Error = 1;
                                                    isSuccess = false;
                                                    break;
                                                }
                                                m_UncompsizeRead += realQuotaSize;
                                                thisFileSize += realQuotaSize;
                                                //write registry for restart - start
                                                thread.m_FinishedChunks = driFileSize;
                                                if (mIsFileTransfer)
                                                    WriteFiletransferSettingsToRegistry();
                                                //write registry for restart - end
                                            }
                                            if (m_Error != 0)
                                                break;
                                            if (!mIsFileTransfer)
                                            {
                                                if (thread.m_FileEntry != null)
                                                {
                                                    thread.m_FileEntry.uncompsize = m_UncompsizeRead;
                                                    thread.m_FileEntry.compsize = m_CompsizeRead;
                                                }
                                            }
                                            m_BytesRead = 0;
                                        }
                                    }
                                } while (isSuccess && thisFileSize < remainingSize && !ProgressActivity.mProgressCanceled && m_Error == 0);
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (mIsFileTransfer)
                                {
                                    long destFileSize = fileLocation.length();
                                    long expectedFileSize2 = destFileSizes[multiFileIndex];
                                    if (isSuccess && destFileSize != expectedFileSize2) {
                                        m_Error = 1;
                                        ToastActivity.SendLogToNos("destFileSize=" + destFileSize + " != expectedFileSize=" + expectedFileSize2, 778);
                                        isSuccess = false;
                                    }
                                }
                                nextMultiFileSize += destFileSizes[multiFileIndex];
                                if (mIsFileTransfer && mIsMultiFileTransfer)
                                    multiFileIndex++;
                                if (m_Error == 0 && isSuccess) {
                                    if (!mIsFileTransfer) {
                                        long fileTime = thread.m_Timestamp * 1000;
                                        if (fileTime <= 0)
                                            fileTime = 0;
                                        File destFile = new File(thread.m_DestFileNames);
                                        destFile.setLastModified(fileTime);
                                        thread.m_FileEntry.systemTimestamp = (int) (destFile.lastModified() / 1000);
                                    }
                                } else {
                                    App.mFiletransferErrCode = 3;
                                    break;
                                }
                            }
                            if (thread.m_UncompsizeRead == thread.m_Uncompsize && isSuccess)
                            {
                                if (!mIsFileTransfer)
                                {
                                    if (thread.m_FileEntry != null)
                                        thread.m_FileEntry.transfer_finished = true;
                                }
                                if (mIsFileTransfer)
                                {
                                    updateFiletransferNote("", true, 100);
                                    if (DeleteEncString())
                                    {
                                        if (m_FileNameInCloud.contains(mTransferJob.mDownloadIdHash))
                                        {
                                            DeleteTransferFolderInCloud();
                                            ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                                        }
                                        else
                                        {
                                            ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                                            ProgressActivity.showProgress(0, 0, false);
                                            switch (mSelectedCloudFiletransferDownload) {
                                                case 1:
                                                    FileTransfer.this.Sftp_DeleteFile(m_FileNameInCloud);
                                                    Sftp_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 2:
                                                    FileTransfer.this.OneDrive_DeleteFile(m_FileNameInCloud);
                                                    OneDrive_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 3:
                                                    FileTransfer.this.Sugarsync_DeleteFile(m_FileNameInCloud, null);
                                                    Sugarsync_DeleteFile(m_FileNameInCloud + "_0C_G2CFT", null);
                                                    break;
                                                case 4:
                                                    FileTransfer.this.Box_DeleteFile(m_FileNameInCloud);
                                                    Box_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 6:
                                                    FileTransfer.this.Dropbox_DeleteFile(m_FileNameInCloud);
                                                    Dropbox_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                                case 7:
                                                    FileTransfer.this.GoogleDrive_DeleteFile(m_FileNameInCloud, null);
                                                    GoogleDrive_DeleteFile(m_FileNameInCloud + "_0C_G2CFT", null);
                                                    break;
                                                case 8:
                                                    FileTransfer.this.GoogleStorage_DeleteFile(m_FileNameInCloud);
                                                    GoogleStorage_DeleteFile(m_FileNameInCloud + "_0C_G2CFT");
                                                    break;
                                            }
                                            mHttpsConnection = null;
                                            ProgressActivity.stopProgress();
                                        }
                                    }
                                    if (mTransferJob == null || !mTransferJob.mIsOmegaFiletransfer || !mTransferJob.mAutoLoad)
                                    {
                                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_success));
                                    }
                                    String receiverTo = null;
                                    if (mTransferJob != null)
                                    {
                                        DataAdapter da = new DataAdapter();
                                        da.open(false);
                                        DataAdapter.BotherMeNoteInfo info = da.fetchBotherMeNote(mTransferJob.mNoteIdToUpdate);
                                        if (info != null)
                                        {
                                            info.localPath = App.mDownloadFolder + "/" + destFileNames[0];
                                            receiverTo = info.getMsgGroup().substring(0, 32);
                                            da.updateBotherMeNote(info);
                                        }
                                        da.close();
                                        FileTransfer.this.saveTransferIntoDB(thread.m_DestFileNames, receiverTo, (thread.m_HttpMethod == GP_PUT));
                                    }
                                    if (mTransferJob != null && mTransferJob.mIsOmegaFiletransfer && !mTransferJob.mAutoLoad || App.mJobPool.getJobsSize() == 1)
                                        FileTransfer.this.openDownloadFolder(thread.m_DestFileNames);
                                }
                                isSuccess = true;
                                break;
                            }
                            {
                                thread.m_Error = 1;
                                isSuccess = false;
                                break;
                            }
                        }
                        else if (thread.m_HttpMethod == GP_PUT)
                        {
                            String srcFileNames[] = thread.m_SrcFileNames.split(";");
                            long srcFileSizes[] = null;
                            int multiFileIndex = 0;
                            long expectedFileSize = thread.m_Uncompsize;
                            long nextMultiFileSize = 0;
                            if (mIsFileTransfer) {
                                String stringSizes[] = thread.m_SrcFileSizes.split(";");
                                srcFileSizes = new long[stringSizes.length];
                                expectedFileSize = 0;
                                for (int i = 0; i < stringSizes.length; i++) {
                                    if (stringSizes[i].length() > 0)
                                        srcFileSizes[i] = Long.parseLong(stringSizes[i]);
                                    else
                                        srcFileSizes[i] = 0;
                                    expectedFileSize += srcFileSizes[i];
                                }
                                if (thread.m_UncompsizeWritten > 0) {
                                    for (int i = 0; i < srcFileNames.length; i++) {
                                        if (nextMultiFileSize + srcFileSizes[i] <= thread.m_UncompsizeWritten) {
                                            nextMultiFileSize += srcFileSizes[i];
                                            multiFileIndex++;
                                        } else
                                            break;
                                    }
                                }
                            }
                            InputStream is = null;
                            int chunkNo = thread.m_FinishedChunks;
                            boolean fileSentSuccess = thread.m_UncompsizeWritten == expectedFileSize;
                            boolean chunkFinished = false;
                            long bytesRead = 0;
                            // totals over all files, used for the ratio of plain to compressed bytes
                            long sumOfCompressedBytes = 0;
                            long sumOfBytes = 0;
                            if (fileSentSuccess)
                                isSuccess = true;
                            else
                                while (!fileSentSuccess && multiFileIndex < srcFileNames.length && thread.m_Error == 0 && !isSuccess) {
                                    long offset = thread.m_UncompsizeWritten - nextMultiFileSize;
                                    try {
                                        if (thread.m_UrisToUpload != null && thread.m_UrisToUpload.size() > multiFileIndex)
                                            is = App.getContext().getContentResolver().openInputStream(thread.m_UrisToUpload.get(multiFileIndex));
                                        else if (mIsFileTransfer) {
                                            File file = new File(App.getContext().getFilesDir().getPath(), srcFileNames[multiFileIndex]);
                                            is = new FileInputStream(file);
                                        } else
                                            is = new FileInputStream(srcFileNames[multiFileIndex]);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        m_IsLocalError = true;
                                        m_Error = 1;
                                        continue;
                                    }
                                    if (is == null) {
                                        m_Error = 1;
                                        continue;
                                    }
                                    try {
                                        is.skip(offset);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        m_IsLocalError = true;
                                        m_Error = 1;
                                        continue;
                                    }

                                    String destFileName = srcFileNames[multiFileIndex];
                                    int index = destFileName.lastIndexOf('/');
                                    if (index != -1)
                                        destFileName = destFileName.substring(index + 1);
                                    String msg = App.getContext().getString(R.string.uploadFile) + " (" + (multiFileIndex + 1) + '/' + srcFileNames.length + "): \"" + destFileName + "\"";
                                    if (mTransferJob == null || !mTransferJob.mIsOmegaFiletransfer)
                                    {
                                        if (App.mJobPool != null)
                                        {
                                            int size = App.mJobPool.getJobsSize();
                                            msg += "\n" + App.getContext().getString(R.string.jobs) + size;
                                        }
                                    }
                                    mAllFilesSize = expectedFileSize;
                                    mCurrentFileSize = mIsFileTransfer ? srcFileSizes[multiFileIndex] : thread.m_Uncompsize;
                                    m_BytesCompleteForCurrentFile = offset;
                                    ProgressActivity.setMessage(msg);
                                    if (mIsFileTransfer)
                                    {
                                        mTransferJob.mProgress = m_BytesComplete;
                                        mTransferJob.mProgressMax = mAllFilesSize;
                                        if (srcFileSizes.length == 1)
                                            ProgressActivity.showProgress(m_BytesComplete, mAllFilesSize, 0, 0);
                                        else
                                            ProgressActivity.showProgress(m_BytesCompleteForCurrentFile, mCurrentFileSize, m_BytesComplete, mAllFilesSize);
                                    } else
                                        ProgressActivity.showProgress((long)(App.mTotalEffort - App.mRemainingEffort), (long)App.mTotalEffort, m_BytesComplete, mAllFilesSize);
                                    long fileSize = mIsFileTransfer ? srcFileSizes[multiFileIndex] : thread.m_Uncompsize;
                                    final int SENDBUFSIZEINT = 0x200000 + 4;
                                    byte sendBuf[] = new byte[SENDBUFSIZEINT];
                                    chunkFinished = false;
                                    m_BytesWritten = 0;
                                    if (!mIsFileTransfer)
                                        if (fileSize > 0 && mQuotaReceived && fileSize / ((double)1024 * 1024 * 1024) > mAvailable)
                                        {
                                            ToastActivity.ShowToast("Server error", 507, null);
                                            m_Error = 1;
                                            chunkFinished = false;
                                            break;
                                        }
                                    int sendBufSize = SENDBUFSIZEINT;
                                    int message_len = 0;
                                    // plain bytes held in sendBuf
                                    int bufferedBytes = 0;
                                    bytesRead = offset;

                                    while (m_Error == 0 && bytesRead < fileSize && !ProgressActivity.mProgressCanceled && !fileSentSuccess) {
                                        long size = fileSize - bytesRead;
                                        if (size >= 0x200000)
                                            size = 0x200000;
                                        int realChunkSize = (int) size;
                                        byte sendBuf2[] = new byte[realChunkSize];
                                        int readBytes = 0;
                                        try {
                                            readBytes = is.read(sendBuf2, 0, realChunkSize);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            m_IsLocalError = true;
                                            m_Error = 1;
                                            break;
                                        }
                                        if (readBytes >= 0) {
                                            bytesRead += readBytes;
                                            sendBuf2 = FileTransfer.this.CompressAndEncryptCloudBuf(sendBuf2, thread.m_EncryptPW);
                                            realChunkSize = (sendBuf2 != null) ? sendBuf2.length : 0;

                                            if (message_len + realChunkSize + 4 > sendBufSize) {
                                                if (message_len > 0) {
                                                    sumOfBytes += bufferedBytes;
                                                    sumOfCompressedBytes += message_len;
                                                    m_BytesWrittenProgressFactor = sumOfBytes / (double) sumOfCompressedBytes;
                                                    if (mIsFileTransfer)
                                                        mShowTransferProgress = true;
                                                    mWriteBufSize = message_len;
                                                    mWriteBuf = sendBuf;
                                                    chunkFinished = LoadFileToCloud(m_FileNameInCloud, chunkNo) && m_BytesWritten == message_len;
                                                    if (chunkFinished) {
                                                        chunkNo++;
                                                        thread.m_FinishedChunks = chunkNo;
                                                        m_UncompsizeWritten += bufferedBytes;
                                                        m_BytesComplete += m_BytesWritten;
                                                        m_BytesCompleteForCurrentFile += m_BytesWritten;
                                                        thread.m_Compsize = m_CompsizeWritten;
                                                        if (mIsFileTransfer) {
                                                            long percent = (long) (m_BytesComplete * m_BytesWrittenProgressFactor * 100) / mAllFilesSize;
                                                            if (percent > 100)
                                                                percent = 100;
                                                            updateFiletransferNote("", true, percent);
                                                        }
                                                        if (!mIsFileTransfer) {
                                                            if (thread.m_FileEntry != null) {
                                                                thread.m_FileEntry.uncompsize = m_UncompsizeWritten;
                                                            }
                                                        }
                                                        //write registry for restart - start
                                                        if (mIsFileTransfer)
                                                            WriteFiletransferSettingsToRegistry();
                                                        //write registry for restart - end
                                                    } else {
                                                        mLoadFileFailed = true;
                                                        m_Error = 1;
                                                        isSuccess = false;
                                                        break;
                                                    }
                                                    message_len = 0;
                                                    bufferedBytes = 0;
                                                }
                                                int requestBufSize = realChunkSize + 4;
                                                if (requestBufSize > sendBufSize) {
                                                    sendBuf = new byte[requestBufSize];
                                                    sendBufSize = requestBufSize;
                                                }
                                            }
                                            bufferedBytes += readBytes;
                                            byte messageLenBuf[] = intToByteArray(realChunkSize);
                                            System.arraycopy(messageLenBuf, 0, sendBuf, message_len, messageLenBuf.length);
                                            message_len += 4;
                                            if (sendBuf2 != null)
                                                System.arraycopy(sendBuf2, 0, sendBuf, message_len, realChunkSize);
                                            message_len += realChunkSize;
                                            m_CompsizeWritten += realChunkSize;
                                            if (thread.m_Error == 0)
                                            {
                                                if (!mIsFileTransfer)
                                                    if (thread.m_FileEntry != null)
                                                    {
                                                        thread.m_FileEntry.compsize = m_CompsizeWritten;
                                                    }
                                            }
                                        } else {
                                            m_IsLocalError = true;
                                            m_Error = 1;
                                            break;
                                        }
                                    }
                                    if (m_Error != 0) {
                                        isSuccess = false;
                                        break;
                                    }
                                    if (message_len > 0 && (chunkFinished || (bytesRead == fileSize && m_BytesWritten == 0))) {
                                        //write last chunk
                                        sumOfBytes += bufferedBytes;
                                        sumOfCompressedBytes += message_len;
                                        m_BytesWrittenProgressFactor = sumOfBytes / (double) sumOfCompressedBytes;
                                        if (mIsFileTransfer)
                                            mShowTransferProgress = true;
                                        mWriteBufSize = message_len;
                                        mWriteBuf = sendBuf;
                                        chunkFinished = LoadFileToCloud(m_FileNameInCloud, chunkNo) && m_BytesWritten == message_len;

                                        if (chunkFinished) {
                                            chunkNo++;
                                            m_UncompsizeWritten += bufferedBytes;
                                            thread.m_FinishedChunks = chunkNo;
                                            thread.m_Compsize = m_CompsizeWritten;
                                            m_BytesComplete += m_BytesWritten;
                                            m_BytesCompleteForCurrentFile += m_BytesWritten;
                                            m_BytesWritten = 0;
                                            if (mIsFileTransfer) {
                                                long percent = (long) (m_BytesComplete * m_BytesWrittenProgressFactor * 100) / mAllFilesSize;
                                                if (percent > 100)
                                                    percent = 100;
                                                updateFiletransferNote("", true, percent);
                                            }
                                            if (!mIsFileTransfer) {
                                                if (thread.m_FileEntry != null) {
                                                    thread.m_FileEntry.uncompsize = m_UncompsizeWritten;
                                                }
                                            }
                                            //write registry for restart - start
                                            if (mIsFileTransfer)
                                                WriteFiletransferSettingsToRegistry();
                                            //write registry for restart - end
                                        } else {
                                            mLoadFileFailed = true;
                                            m_Error = 1;
                                            isSuccess = false;
                                        }
                                    }
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (chunkFinished)
                                    {
                                        nextMultiFileSize += fileSize;
                                        multiFileIndex++;
                                    }
                                    if (chunkFinished && thread.m_UncompsizeWritten == expectedFileSize
                                            && m_Error == 0)
                                        isSuccess = true;
                                }
                            if (!chunkFinished || m_Error == 1)
                                App.mFiletransferErrCode = 3;
                            if (isSuccess)
                            {
                                if (!mIsFileTransfer && (isSuccess || fileSentSuccess))
                                {
                                    if (thread.m_FileEntry != null)
                                    {
                                        thread.m_FileEntry.transfer_finished = true;
                                        if (fileSentSuccess)
                                        {
                                            thread.m_FileEntry.compsize = thread.m_Compsize;
                                            thread.m_FileEntry.uncompsize = thread.m_Uncompsize;
                                        }
                                    }
                                }
                                if (mIsFileTransfer)
                                {
                                    updateFiletransferNote("", true, 100);
                                    ProgressActivity.waitUntilProgressIsEstablishedAndThenStopIt();
                                    if (mTransferJob != null && mTransferJob.mIsOmegaFiletransfer)
                                    {
                                        if (!mTransferJob.mAutoLoad)
                                        {
                                            if (mTransferJob.mNoteIdToUpdate != 0)
                                            {
                                                DataAdapter da = new DataAdapter();
                                                da.open(false);
                                                DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(mTransferJob.mNoteIdToUpdate);
                                                if (note != null)
                                                {
                                                    String noteText = note.getText().replace("accepted", "accepted,finished");
                                                    note.setText(noteText);
                                                    da.updateBotherMeNote(note);
                                                }
                                                da.close();
                                            }
                                        }
                                        if (!mTransferJob.mAutoLoad)
                                        {
                                            ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_success));
                                        }
                                    }
                                    else
                                    {
                                        ProgressActivity.showProgress(0, 0);
                                        FileTransfer.this.SendUploadInfo(thread.m_SrcFileNames, thread.m_FileNameInCloud, thread.m_Uncompsize, thread.m_Compsize, FileTransfer.this.mTransferJob.mAutoGenEncPW ? thread.m_EncryptPW : "", FileTransfer.this.mTransferJob.mRequestSelfie, FileTransfer.this.mTransferJob.mUseMessenger, thread.m_SrcFileSizes);
                                    }
                                    String receiverTo = FileTransfer.this.mTransferJob.mReceiverId != null ? FileTransfer.this.mTransferJob.mReceiverId : FileTransfer.this.mTransferJob.mReceiverEmail;
                                    FileTransfer.this.saveTransferIntoDB(thread.m_SrcFileNames, receiverTo, (thread.m_HttpMethod == GP_PUT));
                                    if (thread.m_UrisToUpload == null)
                                    {
                                        File file = new File(App.getContext().getFilesDir().getPath(), thread.m_SrcFileNames);
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                    mHttpsConnection = null;
                    if (thread.m_HttpMethod == GP_GET)
                        mFiletransferDownloadIsRunning = false;
                    if (mIsFileTransfer)
                    {
                        ProgressActivity.stopProgress();
                        App.mFileTransferIsRunning = false;
                        if (mTransferJob.mIsOmegaFiletransfer)
                            App.mOmegaFileTransferIsRunning = false;
                        App.mCurrentFiletransferDownloadID = "";
                    }
                    if (m_Error != 0 && mIsFileTransfer && !ProgressActivity.mProgressCanceled)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
                        if (mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND || m_IsLocalError)
                            updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                        else
                            updateFiletransferNote(App.getContext().getString(R.string.filetransferInterrupted));
                    }
                    else if (mIsFileTransfer && ProgressActivity.mProgressCanceled)
                    {
                        updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
                        if (mTransferJob.mIsOmegaFiletransfer)
                        {
                            Calendar calendar = Calendar.getInstance();
                            calendar.roll(Calendar.DAY_OF_YEAR, 7);
                            long msgts = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                            long msgto = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                            DataAdapter dataAdapter = new DataAdapter();
                            dataAdapter.open(false);
                            DataAdapter.BotherMeNoteInfo noteInfo = new DataAdapter.BotherMeNoteInfo(0, msgts, msgto, -1);
                            noteInfo.setText(App.getContext().getString(R.string.filetransferCanceled));
                            noteInfo.setMsgTo(mTransferJob.mReceiverId);
                            noteInfo.setMsgGroup(mTransferJob.mReceiverId);
                            noteInfo.setBugMeMode(2);
                            noteInfo.setSelfieCheck(false);
                            noteInfo.setSendState(4);
                            dataAdapter.createBotherMeNote(noteInfo);
                            dataAdapter.close();
                            XMPPTransfer xmppTransfer = new XMPPTransfer(true);
                            xmppTransfer.SendGroupNote(noteInfo, mTransferJob.mReceiverId, null);
                        }
                    }
                    App.mRunningTransfers--;
                    //Dateitransfer jobpool
                    if ((mIsFileTransfer && (isSuccess || ProgressActivity.mProgressCanceled || mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND)) || (m_Error != 0 && !mLoadFileFailed))
                    {
                        DeleteFiletransferSettingsFromRegistry();
                        TransferJob transferJob = mTransferJob;
                        if (!transferJob.mIsOmegaFiletransfer)
                            if (transferJob.mRestartedByUser)
                                App.mJobPool.removeJob(transferJob);
                            else
                                App.mJobPool.removeFirstAndStartNext();
                        if (isSuccess)
                        {
                            updateFiletransferNote(App.getContext().getString(R.string.filetransferFinished), true);
                            if (thread.m_HttpMethod == GP_GET) {
                                if (transferJob.mIsOmegaFiletransfer) {
                                    App.wallet.initiatePayment(transferJob.mDownloadIdHash);
                                } else {
                                    XMPPTransfer xmppTransfer = new XMPPTransfer(true);
                                    xmppTransfer.SendFiletransferXMPPMsg(transferJob.mSenderId, transferJob.mDownloadIdHash, "received");
                                }
                            }
                        }
                    }
                    if (mIsFileTransfer)
                        if (wakeLock != null)
                            wakeLock.release();
                    thread.m_IsRunning = false;
                }
            }).start();
        }

    }

}
