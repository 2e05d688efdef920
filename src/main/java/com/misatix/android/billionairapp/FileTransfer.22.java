package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {

    private static int GP_GET = 1;

    private boolean mIsFileTransfer = false;
    private boolean mIsMultiFileTransfer = false;
    public TransferJob mTransferJob;

    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedCloudFiletransferDownload = -1;
    private int mStatusCode = 0;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mHostname = "";
    private int mPort = -1;
    private String mSftpPath = "";

    private long m_BytesRead;
    
    private byte mReadBuf[] = null;

    public static HttpsURLConnection mHttpsConnection = null;

    public void StartFiletransferDownload(TransferJob transferJob) {
        mTransferJob = transferJob;
        new Thread(new Runnable() {
            public void run() {
                if (App.mRunningTransfers > 0) {
                    ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
                    return;
                }

                if (!XMPPTransfer.isInternetReachable(false))
                    return;

                App.mFileTransferIsRunning = true;
                if(mTransferJob.mIsOmegaFiletransfer)
                    App.mOmegaFileTransferIsRunning = true;
                App.mCurrentFiletransferDownloadID = mTransferJob.mDownloadIdHash;
                App.mRunningTransfers++;
                mIsFileTransfer = true;
                mFiletransferDownloadIsRunning = true;
                ProgressActivity.reset();
                ProgressActivity.showProgress(0, 0);
                String mhttpsDlSrc = "https://api.transfer-backend.example/get2clouds_filetransfer/" +
                        "getfiletransferencstr2.php?downloadid="
                        + mTransferJob.mDownloadIdHash
                        + "&type=get";
                String content = "";
                byte decodedBuf[] = null;
                boolean cancel = false;
                boolean downloadError = false;
                try {
                    URL url = new URL(mhttpsDlSrc);
                    mHttpsConnection = (HttpsURLConnection) url.openConnection();
                    mHttpsConnection.setAllowUserInteraction(false);
                    mHttpsConnection.setInstanceFollowRedirects(true);
                    mHttpsConnection.setUseCaches(false);
                    mHttpsConnection.setRequestMethod("GET");
                    mHttpsConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            ("transferclient:" + App.GET2CLOUDS_PASSWORD).getBytes(),
                            Base64.NO_WRAP).trim());

                    mHttpsConnection.connect();
                    mStatusCode = mHttpsConnection.getResponseCode();

                    BufferedReader reader;

                    if (mStatusCode >= 400)
                        reader = new BufferedReader(
                                new InputStreamReader(mHttpsConnection.getErrorStream()));
                    else
                        reader = new BufferedReader(
                                new InputStreamReader(mHttpsConnection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    reader.close();

                    if (mStatusCode == 200 && sb.length() > 1) {
                        content = sb.toString();
                        // Payload is base64 after the "+=xml=" marker; its first 16 bytes are the key nonce
                        if (content.startsWith("+=xml=")) {
                            try {
                                byte decodedbuf[] = Base64.decode(content.substring(6), Base64.DEFAULT);
                                byte nonce[] = Arrays.copyOfRange(decodedbuf, 0, 16);
                                decodedBuf = XMPPTransfer.decodeBuffer(
                                        XMPPTransfer.generateKey(App.CLOUD_TRANS_URL_ENCPW, nonce), decodedbuf);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                cancel = true;
                            }
                        } else
                            cancel = true;
                    } else if (mStatusCode == 200 && sb.length() == 1) {
                        ProgressActivity.stopProgress();
                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.oneTimeDownloadExpired));
                        cancel = true;
                        downloadError = true;
                    } else {
                        ProgressActivity.stopProgress();
                        if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)))
                            createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                        if(!ProgressActivity.mProgressCanceled)
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                        cancel = true;
                        downloadError = true;
                    }
                } catch (IOException ex) {
                    downloadError = true;
                    if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)))
                        createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                    ProgressActivity.stopProgress();
                    if (!ProgressActivity.mProgressCanceled)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
                }

                if(decodedBuf != null && !ProgressActivity.mProgressCanceled) {
                    byte decomp[] = XMPPTransfer.decompress(decodedBuf);
                    if (decomp != null) {
                        content = null;
                        try {
                            content = new String(decomp, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (content != null) {
                            int openingTag, closingTag;
                            boolean transferCanceled = false;
                            String cloudFileName = "";
                            String destFileName = "";
                            String destFileSizes = "";
                            long uncompsize = 0;
                            long compsize = 0;
                            String decryptCloudBufPW = "";
                            int cloudType = 0;
                            boolean filetransferStarted = false;

                            // Transfer parameters are sent as short tags, e.g. <nas>...</nas>
                            openingTag = content.indexOf("<nas>");
                            closingTag = content.indexOf("</nas>");
                            if (openingTag != -1 && closingTag != -1)
                                cloudFileName = content.substring(openingTag + 5, closingTag);

                            openingTag = content.indexOf("<afn>");
                            closingTag = content.indexOf("</afn>");
                            if (openingTag != -1 && closingTag != -1)
                                destFileName = content.substring(openingTag + 5, closingTag);

                            openingTag = content.indexOf("<fis>");
                            closingTag = content.indexOf("</fis>");
                            if (openingTag != -1 && closingTag != -1)
                                uncompsize = Long.parseLong(content.substring(openingTag + 5, closingTag));

                            openingTag = content.indexOf("<cos>");
                            closingTag = content.indexOf("</cos>");
                            if (openingTag != -1 && closingTag != -1)
                                compsize = Long.parseLong(content.substring(openingTag + 5, closingTag));

                            openingTag = content.indexOf("<cty>");
                            closingTag = content.indexOf("</cty>");
                            if (openingTag != -1 && closingTag != -1)
                                cloudType = Integer.parseInt(content.substring(openingTag + 5, closingTag));

                            openingTag = content.indexOf("<epw>");
                            closingTag = content.indexOf("</epw>");
                            if (openingTag != -1 && closingTag != -1)
                                decryptCloudBufPW = content.substring(openingTag + 5, closingTag);

                            openingTag = content.indexOf("<ato>");
                            closingTag = content.indexOf("</ato>");
                            if (openingTag != -1 && closingTag != -1)
                                mAccessToken = content.substring(openingTag + 5, closingTag);
                            else
                                mAccessToken = "";

                            openingTag = content.indexOf("<rto>");
                            closingTag = content.indexOf("</rto>");
                            if (openingTag != -1 && closingTag != -1)
                                mRefreshToken = content.substring(openingTag + 5, closingTag);
                            else
                                mRefreshToken = "";

                            openingTag = content.indexOf("<cac>");
                            closingTag = content.indexOf("</cac>");
                            if (openingTag != -1 && closingTag != -1)
                                mUsername = content.substring(openingTag + 5, closingTag);
                            else
                                mUsername = "";

                            openingTag = content.indexOf("<cpa>");
                            closingTag = content.indexOf("</cpa>");
                            if (openingTag != -1 && closingTag != -1)
                                mPassword = content.substring(openingTag + 5, closingTag);
                            else
                                mPassword = "";

                            openingTag = content.indexOf("<sho>");
                            closingTag = content.indexOf("</sho>");
                            if (openingTag != -1 && closingTag != -1)
                                mHostname = content.substring(openingTag + 5, closingTag);
                            else
                                mHostname = "";

                            openingTag = content.indexOf("<spa>");
                            closingTag = content.indexOf("</spa>");
                            if (openingTag != -1 && closingTag != -1)
                                mSftpPath = content.substring(openingTag + 5, closingTag);
                            else
                                mSftpPath = "";

                            openingTag = content.indexOf("<spo>");
                            closingTag = content.indexOf("</spo>");
                            if (openingTag != -1 && closingTag != -1)
                                mPort = Integer.parseInt(content.substring(openingTag + 5, closingTag));
                            else
                                mPort = -1;

                            openingTag = content.indexOf("<afs>");
                            closingTag = content.indexOf("</afs>");
                            if (openingTag != -1 && closingTag != -1)
                                destFileSizes = content.substring(openingTag + 5, closingTag);

                            if (cloudFileName.startsWith(mTransferJob.mDownloadIdHash))
                                mTransferJob.mUseAdditionalSubdir = true;
                            else
                                mTransferJob.mUseAdditionalSubdir = false;

                            if (cloudType > 0) {
                                mSelectedCloudFiletransferDownload = cloudType;
                                ResetGlobalCloudData(-2, mSelectedCloudFiletransferDownload, false);

                                mIsMultiFileTransfer = destFileName.contains(";");
                                String finalFileNames[] = destFileName.split(";");
                                String finalFileNamesStr = "";

                                for(int i = 0; i < finalFileNames.length; ++i)
                                {
                                    String finalDestFileName = getFreeFilename(App.mDownloadFolder + "/" + finalFileNames[i]);
                                    int slashindex = finalDestFileName.lastIndexOf('/');
                                    if(slashindex != -1)
                                        finalDestFileName = finalDestFileName.substring(slashindex + 1);

                                    if(finalFileNamesStr.length() > 0)
                                        finalFileNamesStr += ";";
                                    finalFileNamesStr += finalDestFileName;
                                }
                                FileTransferThread fileTransThread = new FileTransferThread();
                                fileTransThread.m_HttpMethod = GP_GET;
                                fileTransThread.m_FileNameInCloud = cloudFileName;
                                fileTransThread.m_DestFileNames = finalFileNamesStr;
                                fileTransThread.m_DestFileSizes = destFileSizes;
                                fileTransThread.m_Uncompsize = uncompsize;
                                fileTransThread.m_Compsize = compsize;
                                fileTransThread.m_UncompsizeRead = 0;
                                fileTransThread.m_CompsizeRead = 0;
                                fileTransThread.m_FinishedChunks = 0;
                                fileTransThread.m_DecryptPW = decryptCloudBufPW;
                                if (fileTransThread.m_DecryptPW.isEmpty()) {
                                    ProgressActivity.stopProgress();
                                    fileTransThread.m_DecryptPW = ToastActivity.AskForFiletransferEncPW(false);
                                    if (fileTransThread.m_DecryptPW.equals("canceled")) {
                                        if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled)))
                                            createFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
                                        transferCanceled = true;
                                    }
                                    if (!transferCanceled)
                                        ProgressActivity.showProgress(0, 0);
                                }
                                if (!transferCanceled && !ProgressActivity.mProgressCanceled) {
                                    // Load the first chunk to verify the decryption password
                                    if (fileTransThread.LoadFileFromCloud(fileTransThread.m_FileNameInCloud + "_0C_G2CFT", 0)) {
                                        if(mReadBuf != null && !ProgressActivity.mProgressCanceled) {
                                            byte buf1[] = new byte[(int) m_BytesRead];
                                            System.arraycopy(mReadBuf, 0, buf1, 0, ((int) m_BytesRead));
                                            byte encdata[] = DecompressAndDecryptCloudBuf(buf1, fileTransThread.m_DecryptPW);
                                            if (encdata == null) {
                                                if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)))
                                                    createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
                                                ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
                                                transferCanceled = true;
                                                downloadError = true;
                                            } else {
                                                String transferEncData = new String(encdata);
                                                while (!transferEncData.startsWith("get2clouds2transfer") && transferCanceled == false) {
                                                    fileTransThread.m_DecryptPW = ToastActivity.AskForFiletransferEncPW(true);
                                                    if (fileTransThread.m_DecryptPW.equals("canceled")) {
                                                        if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled)))
                                                            createFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
                                                        transferCanceled = true;
                                                    } else {
                                                        encdata = DecompressAndDecryptCloudBuf(mReadBuf, fileTransThread.m_DecryptPW);
                                                        if (encdata != null)
                                                            transferEncData = new String(encdata);
                                                    }
                                                }
                                            }
                                            if (!transferCanceled && !ProgressActivity.mProgressCanceled) {
                                                if (!updateFiletransferNote(App.getContext().getString(R.string.filetransferRestarted)))
                                                    createFiletransferNote(App.getContext().getString(R.string.filetransferStarted));
                                                filetransferStarted = true;
                                                fileTransThread.Run();
                                            }
                                        }
                                    }
                                }
                            }
                            if (!filetransferStarted)
                                cancel = true;
                        } else
                            cancel = true;
                    } else
                        cancel = true;
                } else
                    cancel = true;

                if (cancel) {
                    ProgressActivity.stopProgress();
                    mFiletransferDownloadIsRunning = false;
                    App.mCurrentFiletransferDownloadID = "";
                    App.mFileTransferIsRunning = false;
                    if(mTransferJob.mIsOmegaFiletransfer)
                        App.mOmegaFileTransferIsRunning = false;
                    App.mRunningTransfers--;
                    if(!downloadError && !ProgressActivity.mProgressCanceled)
                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.parameterMiss));

                    if(!mTransferJob.mIsOmegaFiletransfer) {
                        if(mTransferJob.mRestartedByUser)
                            App.mJobPool.removeJob(mTransferJob);
                        else
                            App.mJobPool.removeFirstAndStartNext();
                    }
                }
            }
        }).start();
    }

    private int byteArrayToInt(byte[] b) {
        return (b[0] & 0xFF) + ((b[1] & 0xFF) << 8)
                + ((b[2] & 0xFF) << 16) + ((b[3] & 0xFF) << 24);
    }

    @SuppressLint("TrulyRandom")
    public static void SendPingToNos(final int PingStatus, final int selectedCloud) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String line = "";
                    String response = "";
                    int cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
                    String regCloudsStr = "";
                    for(int i = 0; i < cloudCount; ++i)
                    {
                        int cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + i);

                        if(regCloudsStr.length() > 0)
                            regCloudsStr += ",";
                        regCloudsStr += FileTransferActivity.getCloudProviderName(App.getContext(), cloudProvider);
                    }
                    String packageName = App.getContext().getPackageName();
                    PackageInfo packageInfo;
                    String version = "";
                    try {
                        packageInfo = App.getContext().getPackageManager().getPackageInfo(packageName, 0);
                        version = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String action = "";
                    if(PingStatus == 1)
                        action = "connect";
                    else if(PingStatus == 2)
                        action = "uptrans";
                    else if(PingStatus == 3)
                        action = "downtrans";
                    String url = "https://api.transfer-backend.example/get2clouds_logs/receive_pings.php?status=" + PingStatus
                            + "&version=" + version
                            + "&action=" + action
                            + "&cloud=" + FileTransferActivity.getCloudProviderName(App.getContext(), selectedCloud)
                            + "&regclouds=" + regCloudsStr
                            + "&os=android";
                    url = url.replace(" ", "_");

                    URL url1 = new URL(url);
                    mHttpsConnection = (HttpsURLConnection)url1.openConnection();

                    if (mHttpsConnection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) mHttpsConnection;
                        httpsConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                                ("pingclient:" + App.GET2CLOUDS_LOGS_PASSWORD).getBytes(),
                                Base64.NO_WRAP).trim());
                        httpsConnection.setAllowUserInteraction(false);
                        httpsConnection.setInstanceFollowRedirects(true);
                        httpsConnection.setRequestMethod("GET");
                        httpsConnection.connect();
                        int responseCode = httpsConnection.getResponseCode();

                        if (responseCode == 200) {
                            InputStreamReader isr = new InputStreamReader(httpsConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(isr, 8192);
                            while ((line = reader.readLine()) != null && line.length() > 0) {
                                response += line + "\n";
                            }

                            // "0" means the ping was accepted
                            if (response.trim().equals("0") == true) {
                                if (PingStatus == 1)
                                    App.mPingSent_Connect = true;
                                else if (PingStatus == 2)
                                    App.mPingSent_UpTrans = true;
                                else if(PingStatus == 3)
                                    App.mPingSent_DownTrans = true;
                            }
                        }
                    } else
                        throw new IOException("Not an HTTPS connection");
                } catch (IOException e) {
                }
            }
        }).start();
    }
}
