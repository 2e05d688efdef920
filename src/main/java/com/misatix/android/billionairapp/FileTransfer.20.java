package com.misatix.android.billionairapp;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class FileTransfer {
    private String mUsername = "";
    private String mPassword = "";
    private String mBucketID = "";
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mHostname = "";
    private String mHostWithPath = "";
    private String mServerPath = "";
    private String mSftpPath = "";
    private int mPort = -1;
    private int mStatusCode = 0;
    public static HttpsURLConnection mHttpsConnection = null;
    public TransferJob mTransferJob;
    private int mSelectedProfile = -1;
    private int mSelectedCloudFiletransferUpload = -1;

    private boolean Nextcloud_RenameFile(String oldFileName, String newFileName) {
        // rename file on Nextcloud
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }
        if ((mHostname.length() == 0 || mHostWithPath.length() == 0 || mServerPath.length() == 0) && Nextcloud_GetHostname() == false) {
            return false;
        }
        int cnt = 0;
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            String userName = mUsername;
            String password = mPassword;
            String folder = getCloudFolderName();
            String oldfilename = mServerPath + "/" + folder + "/" + oldFileName;
            String newfilename = "https://" + mHostWithPath + "/" + folder + "/" + newFileName;

            // handle auth
            String authString = userName + ":" + password;
            String authStringEnc = "Authorization: Basic " + new String(Base64.encode(authString.getBytes(), Base64.NO_WRAP));
            boolean retryNeeded;
            do {
                retryNeeded = false;
                Socket socket = factory.createSocket(mHostname, 443);
                // send request
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
                if (cnt > 0) {
                    oldfilename = mServerPath + "/" + folder + "/" + oldFileName + "_" + cnt;
                    newfilename = "https://" + mHostWithPath + "/" + folder + "/" + newFileName + "_" + cnt;
                }
                out.print("MOVE " + oldfilename + " HTTP/1.1\r\n");
                out.print("Host: " + mHostname + "\r\n");
                out.print(authStringEnc.trim() + "\r\n");
                out.print("Destination: " + newfilename + "\r\n");
                out.print("Overwrite: F" + "\r\n");
                out.print("\r\n");
                out.flush();
                // read response
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String s;
                while ((s = in.readLine()) != null && s.length() > 0)
                    sb.append(s);
                in.close();
                out.close();
                socket.close();
                //example: HTTP/1.1 207 Multi-Status
                String code = sb.toString();
                if (code.startsWith("HTTP/1.1 ")) code = code.substring(9, 12);
                mStatusCode = Integer.parseInt(code);
                switch (mStatusCode)
                {
                    case 201: // Created
                    case 204: // No Content
                        cnt++;
                        retryNeeded = true;
                        break;
                    case 200: // OK
                        break;
                    case 401: // Unauthorized
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, sb.toString());
                        break;
                    default:
                        if(!ProgressActivity.mProgressCanceled)
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                        break;
                }
            }
            while (retryNeeded);
        } catch (IOException e) {
            new StringBuilder().append("Nextcloud_RenameFile: ").append(e);
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        return cnt > 0;
    }

    private boolean Nextcloud_ClearCloud() {
        // clear Nextcloud
        return Nextcloud_DeleteFile(getCloudFolderName());
    }

    private boolean SendUploadInfo(String files_fqn, String receivername, long payload_length, long rand_val,
                                   String password_receiver, boolean emoticon, boolean isXmpp, String filetransferpw) {
        String header = "";
        String payload = "";
        byte[] encBytes = null;
        IOException mException = null;
        if (mSelectedCloudFiletransferUpload == 7 || mSelectedCloudFiletransferUpload == 2 || mSelectedCloudFiletransferUpload == 1 || mSelectedCloudFiletransferUpload == 4 || mSelectedCloudFiletransferUpload == 6 || mSelectedCloudFiletransferUpload == 10) {
            if(mTransferJob.mUseAdditionalSubdir)
                header += "<nas>" + mTransferJob.mDownloadIdHash + "/" + receivername + "</nas>";
            else
                header += "<nas>" + receivername + "</nas>";
        }
        else if (mSelectedCloudFiletransferUpload == 8)
            header += "<nas>" + "bu_" + mBucketID + "_t/" + receivername + "</nas>";
        else
            header += "<nas>" + receivername + "</nas>";                                                        // Teil 1/5
        header += "<afn>" + files_fqn + "</afn>";                        // Teil 2/5
        header += "<afs>" + filetransferpw + "</afs>";                   // Teil 3/5
        header += "<fis>" + payload_length + "</fis>";                   // Teil 4/5
        header += "<cos>" + rand_val + "</cos>";                         // Teil 5/5
        header += "<cty>" + mSelectedCloudFiletransferUpload + "</cty>"; // Anhang 1: empfänger-ziel
        header += "<epw>" + password_receiver + "</epw>";                // Anhang 2: einmal-password
        // cloud credentials depending on the upload type
        if (mSelectedCloudFiletransferUpload == 2 || mSelectedCloudFiletransferUpload == 4 || mSelectedCloudFiletransferUpload == 6 || mSelectedCloudFiletransferUpload == 7 || mSelectedCloudFiletransferUpload == 8 || mSelectedCloudFiletransferUpload == 9) {
            header += "<ato>" + mAccessToken + "</ato>";
            if (mSelectedCloudFiletransferUpload != 8 && mSelectedCloudFiletransferUpload != 9)
                header += "<rto>" + mRefreshToken + "</rto>";
        } else if (mSelectedCloudFiletransferUpload == 1) {
            header += "<cac>" + mUsername + "</cac>";
            header += "<cpa>" + mPassword + "</cpa>";
            header += "<sho>" + mHostname + "</sho>";
            header += "<spa>" + mSftpPath + "</spa>";
            header += "<spo>" + mPort + "</spo>";
        } else if (mSelectedCloudFiletransferUpload == 3) {
            header += "<cac>" + mUsername + "</cac>";
            header += "<cpa>" + mPassword + "</cpa>";
        } else if (mSelectedCloudFiletransferUpload == 10) {
            header += "<cac>" + mUsername + "</cac>";
            header += "<cpa>" + mPassword + "</cpa>";
            header += "<sho>" + mHostname + "</sho>";
        }
        payload += "YOUR_32_CHAR_TRANSFER_PREFIX_000" + "+=xml=";
        byte[] headerBytes = header.getBytes();
        // one trailing zero byte after the header
        byte[] payloadbuf = new byte[headerBytes.length + 1];
        System.arraycopy(headerBytes, 0, payloadbuf, 0, headerBytes.length);
        payloadbuf = XMPPTransfer.compress(payloadbuf);
        try {
            if (App.mCloudTransUrlSalt == null || App.mCloudTransUrlKey == null) {
                App.mCloudTransUrlSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                App.mCloudTransUrlKey = XMPPTransfer.generateKey(App.CLOUD_TRANS_URL_ENCPW, App.mCloudTransUrlSalt);
            }
            encBytes = XMPPTransfer.encodeBuffer(App.mCloudTransUrlKey, App.mCloudTransUrlSalt, payloadbuf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (encBytes == null) {
            ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
            return false;
        }
        payload += Base64.encodeToString(encBytes, Base64.NO_WRAP);
        if (mTransferJob == null)
            return false;
        String downloadlink = "transfer.filehub.example/uadtvc" + mTransferJob.mDownloadIdHash;
        String inputStr = App.getContext().getString(R.string.mail_body).replaceAll("\\n", "<br>").replaceAll("%PRG%", "get(R)2Clouds");
        String senderEmailHtml = TextUtils.htmlEncode(String.valueOf(mTransferJob.mSenderEmail));
        String receiverEmailHtml = TextUtils.htmlEncode(String.valueOf(mTransferJob.mReceiverEmail));
        inputStr = inputStr.replaceAll("%SENDERNAME%", Matcher.quoteReplacement(TextUtils.htmlEncode(mTransferJob.mSenderName)));
        inputStr = inputStr.replaceAll("%SENDEREMAIL%", Matcher.quoteReplacement("<a href=\"mailto:" + senderEmailHtml + "\">&lt;" + senderEmailHtml + "&gt;</a>"));
        inputStr = inputStr.replaceAll("%RECEIVERNAME%", Matcher.quoteReplacement(TextUtils.htmlEncode(mTransferJob.mReceiverName)));
        inputStr = inputStr.replaceAll("%RECEIVEREMAIL%", Matcher.quoteReplacement("<a href=\"mailto:" + receiverEmailHtml + "\">&lt;" + receiverEmailHtml + "&gt;</a>"));
        inputStr = inputStr.replaceAll("%COMMENT%", Matcher.quoteReplacement("&emsp;<b>" + TextUtils.htmlEncode(String.valueOf(mTransferJob.mComment)) + "</b>&emsp;."));
        inputStr = inputStr.replaceAll("%TRANSFERLINK%", "<a href=\"https://" + downloadlink + "\">" + downloadlink + "</a>");
        inputStr = inputStr.replaceAll("%WEBLINK%", "<a href=\"https://" + "www.vendor-site.example" + "\">" + "www.vendor-site.example" + "</a>");
        inputStr = inputStr.replaceAll("%ANDLINK%", "<a href=\"https://" + "www.vendor-site.example/appforyou" + "\">" + "www.vendor-site.example/appforyou" + "</a>");
        inputStr = inputStr.replaceAll("%G2CMAIL%", "<a href=\"mailto:info@vendor-site.example\">info@vendor-site.example</a>");
        inputStr = inputStr.replaceAll("%G2CLINK%", "<a href=\"https://www.vendor-site.example\">www.vendor-site.example</a>");
        inputStr = inputStr.replaceAll("%YEAR%", App.getContext().getString(R.string.thisYear));
        // length of the encrypted part without the 32 character prefix
        String stpe = "&enclen=" + (payload.length() - 32);
        try {
            URL url;
            String optionalParameter = "";
            if (isXmpp == false)
                optionalParameter = "&sender=" + URLEncoder.encode(String.valueOf(mTransferJob.mSenderEmail), "UTF-8")
                        + "&receiver=" + URLEncoder.encode(String.valueOf(mTransferJob.mReceiverEmail), "UTF-8");
            boolean mPrio = false;
            if (isXmpp == true) {
                mPrio = XMPPTransfer.getBoolFromContactDBbyUserid(mTransferJob.mReceiverId, 19);
                new XMPPTransfer(false);
                XMPPTransfer.GroupMember[] groupUsers = XMPPTransfer.getChatGroupUsers(mTransferJob.mReceiverId);
                optionalParameter = "&receiverIds=";
                for (XMPPTransfer.GroupMember groupMember : groupUsers) {
                    if (optionalParameter.length() > 32) {
                        optionalParameter += ",";
                    }
                    optionalParameter += groupMember.userid;
                }
            }

            url = new URL("https://www.backend-host.example/filehub_filetransfer/getfiletransferencstr2.php?downloadid=" + mTransferJob.mDownloadIdHash + "&type=put_send" + stpe + optionalParameter);

            mHttpsConnection = (HttpsURLConnection) url.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setDoInput(true);
            mHttpsConnection.setDoOutput(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("POST");
            String user_cred = "filehub2:" + App.GET2CLOUDS_PASSWORD;
            String basicAuth = "Basic "
                    + android.util.Base64.encodeToString(user_cred.getBytes(), android.util.Base64.NO_WRAP).trim();
            mHttpsConnection.setRequestProperty("Authorization", basicAuth);
            mHttpsConnection.connect();

            DataOutputStream out = new DataOutputStream(mHttpsConnection.getOutputStream());
            ByteBuffer byteBuffer = ByteBuffer.wrap(payload.getBytes());
            out.write(byteBuffer.array(), 0, byteBuffer.capacity());
            byteBuffer = ByteBuffer.wrap(inputStr.getBytes());
            out.write(byteBuffer.array(), 0, byteBuffer.capacity());
            out.flush();
            out.close();
            BufferedReader buf_reader;
            mStatusCode = mHttpsConnection.getResponseCode();
            if (mStatusCode >= 400)
                buf_reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
            else // 200
                buf_reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buf_reader.readLine()) != null) {
                sb.append(line);
            }
            buf_reader.close();
            if (isXmpp == true && mStatusCode == 200 && mTransferJob.mReceiverId != null && mTransferJob.mReceiverId.length() == 32) {
                DataAdapter mDataAdapter = new DataAdapter();
                Calendar c = Calendar.getInstance();
                c.roll(Calendar.DAY_OF_YEAR, 7); // next week same time...
                long msgStartTime = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
                long msgStopTime = c.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
                DataAdapter.BotherMeNoteInfo mNoteInfo = new DataAdapter.BotherMeNoteInfo(512, msgStartTime, msgStopTime, -1);
                int max_length = 1000;
                String add_str = "";
                if (mTransferJob.mIsOmegaFiletransfer) {
                    add_str += "\n";
                    if (mTransferJob.mAutoLoad) {
                        add_str += "<autoload>";
                    }
                    add_str += "<omega>";
                    max_length -= add_str.length();
                }
                if (inputStr.length() > max_length) {
                    inputStr = inputStr.substring(0, max_length);
                }
                inputStr += add_str;

                mNoteInfo.setText(inputStr);
                XMPPTransfer transfer = new XMPPTransfer(true);
                mNoteInfo.setMsgTo(mTransferJob.mReceiverId);
                mNoteInfo.setMsgGroup(mTransferJob.mReceiverId);
                mNoteInfo.setBugMeMode(2);
                mNoteInfo.setSelfieCheck(emoticon);
                if (mTransferJob.mUrisToUpload != null && mTransferJob.mUrisToUpload.size() > 0 && mTransferJob.mUrisToUpload.get(0).getScheme().equals("file")) {
                    mNoteInfo.localPath = mTransferJob.mUrisToUpload.get(0).getPath();
                }
                mNoteInfo.setSendState(4);
                mDataAdapter.open(false);
                mDataAdapter.createBotherMeNote(mNoteInfo);
                mDataAdapter.close();
                if (mPrio == true) {
                    XMPPTransfer.GroupMember[] groupUsers = XMPPTransfer.getChatGroupUsers(mTransferJob.mReceiverId);
                    ArrayList<String> list = new ArrayList<String>();
                    for (XMPPTransfer.GroupMember groupMember : groupUsers) {
                        list.add(groupMember.userid);
                    }
                    String[] uids = list.toArray(new String[list.size()]);
                    transfer.SendGroupNote(mNoteInfo, mTransferJob.mReceiverId, uids);
                } else {
                    transfer.SendNote(mNoteInfo, mTransferJob.mReceiverId);
                }
            }
            if (mStatusCode == 200) {
                if(!mTransferJob.mIsOmegaFiletransfer)
                    ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_success));
            } else {
                if(!ProgressActivity.mProgressCanceled) {
                    if(mTransferJob.mIsOmegaFiletransfer)
                        ProgressActivity.mProgressCanceled = true;
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                }
                return false;
            }
            return true;
        }
        catch (IOException e) {
            mException = e;
        }
        new StringBuilder().append("SendUploadInfo: ").append(mException);
        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        return false;
    }

    public static String getFreeFilename(String filename) {
        // if file exists, create free filename
        boolean success = false;
        int cnt = 1;
        String freeFile = filename;
        do {
            File file = new File(freeFile);
            if (!file.exists() || file.length() <= 0) {
                success = true;
                break;
            }
            String extension = "";
            int pos = filename.lastIndexOf(".");
            if (pos == -1) {
                // create free filename
                freeFile = filename + "_" + cnt;
                cnt++;
            } else {
                extension = filename.substring(pos + 1, filename.length());
                String baseName = filename.substring(0, pos);
                freeFile = baseName + "_" + cnt + "." + extension;
                cnt++;
            }
        }
        while(!success);
        return freeFile;
    }

    public boolean createFiletransferNote(String filenames) {
        if (mTransferJob.mUseMessenger == false || mTransferJob.mIsOmegaFiletransfer)
            return false;
        // create an informational chat message
        String intro = App.getContext().getString(mTransferJob.mTransferType == TransferJob.UPLOAD ? R.string.newFiletransferUpload : R.string.newFiletransferDownload) + "\n\"";
        if(mTransferJob.mTransferType != TransferJob.UPLOAD)
            intro += mTransferJob.mComment;                                  // filetransfer receipient
        else                                                                 // filetransfer sender
            intro += mTransferJob.mNamesToUpload;
        intro += "\"\n";
        long now = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        String dateTime = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
        String chatText = intro + dateTime + ": " + filenames;
        Calendar c = Calendar.getInstance();
        // next week same time...
        c.roll(Calendar.DAY_OF_YEAR, 7);
        long msgStopTime = c.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        long msgStartTime = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);
        DataAdapter.BotherMeNoteInfo mNoteInfo = new DataAdapter.BotherMeNoteInfo(512, msgStartTime, msgStopTime, -1, mTransferJob.mDownloadIdHash);
        mNoteInfo.setText(chatText);
        mNoteInfo.setMsgGroup(mTransferJob.mTransferType == TransferJob.UPLOAD ? mTransferJob.mReceiverId : mTransferJob.mSenderId);
        mNoteInfo.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
        mNoteInfo.setMsgTo(mTransferJob.mTransferType == TransferJob.UPLOAD ? mTransferJob.mReceiverId : mTransferJob.mSenderId);
        mNoteInfo.setBugMeMode(2);
        mNoteInfo.setSelfieCheck(false);
        mNoteInfo.setSendState(0);
        mNoteInfo.setSentTime(System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L));
        mNoteInfo.setReceiveTime(0L);
        DataAdapter dbAdapter = new DataAdapter();
        dbAdapter.open(false);
        boolean ret = dbAdapter.createBotherMeNote(mNoteInfo) != -1;
        dbAdapter.close();
        // check if the chatviewactivity for this contact is active and if so start again to recreate the chats
        String currentChatWith = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("currentChatWith", "");
        String sentToActiveContact = mNoteInfo.getMsgGroup();
        if (sentToActiveContact != null && sentToActiveContact.startsWith(currentChatWith)) {
            if(App.getChatViewActivityStarted() && ChatViewActivity.isActive == true) {
                Intent chatviewIntent = new Intent(App.getContext(), ChatViewActivity.class);
                chatviewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                chatviewIntent.putExtra("EXTRA_CHAT_WITH", mNoteInfo.getMsgGroup().substring(0, 32));
                App.getContext().startActivity(chatviewIntent);
            }
        }
        return ret;
    }

    public boolean updateFiletransferNote(String updatetext) {
        return updateFiletransferNote(updatetext, false, 0, null);
    }
    public boolean updateFiletransferNote(String updatetext, boolean isTrustEnabled) {
        return updateFiletransferNote(updatetext, isTrustEnabled, 0, null);
    }
    public boolean updateFiletransferNote(String updatetext, String messageID) {
        return updateFiletransferNote(updatetext, false, 0, messageID);
    }
    public boolean updateFiletransferNote(String updatetext, boolean isTrustEnabled, long sentTime) {
        return updateFiletransferNote(updatetext, isTrustEnabled, sentTime, null);
    }
}
