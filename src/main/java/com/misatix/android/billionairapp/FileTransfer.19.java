package com.misatix.android.billionairapp;
import android.util.Base64;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class FileTransfer {

    public TransferJob mTransferJob = null;

    public static double mQuota = (double) 0;
    public static double mAvailable = (double) 0;
    public static boolean mQuotaReceived = false;

    private boolean mIsFileTransfer = false;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;
    private long m_BytesRead = 0;
    private long m_BytesWritten = 0;

    private long m_BytesComplete = 0;

    private int mStatusCode = 0;
    private String mUsername = "";
    private String mPassword = "";
    private String mHostname = "";
    private String mHostWithPath = "";
    private String mServerPath = "";

    private double m_BytesWrittenProgressFactor = 0.0;
    private boolean mShowTransferProgress = false;
    private boolean mShowSyncProgress = false;
    private long mAllFilesSize = 0L;
    private int mWriteBufSize = 0;
    private byte[] mWriteBuf = null;
    private byte[] mReadBuf = null;

    /**
     * Sends a raw PROPFIND over a TLS socket on port 443 and parses quota-available-bytes and
     * quota-used-bytes from the reply. Credentials and the host are loaded lazily from the
     * selected profile. Returns true only when at least one quota value is positive; the result
     * lands in the static mQuota and mAvailable, in GiB.
     */
    private boolean Nextcloud_GetQuotaInfo() {
        mQuotaReceived = false;

        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0 || mServerPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        try {

            SocketFactory socketFactory = SSLSocketFactory.getDefault();
            Socket socket = socketFactory.createSocket(mHostname, 443);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            PrintWriter pw = new PrintWriter(bw);
            pw.print("PROPFIND " + mServerPath + " HTTP/1.1" + "\r\n");
            pw.print("Host: " + mHostname + "\r\n");

            String authCredentials = mUsername + ":" + mPassword;
            String authHeader = "Basic " + new String(Base64.encode(authCredentials.getBytes(), Base64.NO_WRAP));
            pw.print(("Authorization: " + authHeader).trim() + "\r\n");

            final String content = "<?xml version=\"1.0\" ?> <D:propfind xmlns:D=\"DAV:\"> <D:prop> <D:quota-available-bytes/> <D:quota-used-bytes/> </D:prop> </D:propfind>";
            pw.print("Content-Length: " + content.length() + "\r\n");
            pw.print("Content-Type: text/xml" + "\r\n");
            pw.print("Depth: 1" + "\r\n");
            pw.print("\r\n");

            pw.print(content + "\r\n");
            pw.flush();

            InputStream is = socket.getInputStream();
            byte[] b = new byte[1024];
            int l;
            String reply = "";
            int quota_available_bytes_end = -1;
            int quota_used_bytes_end = -1;
            boolean allFound = false;
            // Reading stops as soon as both closing quota tags have arrived, so the connection is
            // never drained to its end; if the server omits either tag, the loop runs until the
            // server closes the socket.
            while( !allFound && (l = is.read(b)) != -1 ) {
                if( l > 0 ) {
                    // The reply is lowercased as it accumulates, so the status-line check and
                    // every tag search below must use lowercase literals such as "http/1.1 " and
                    // "<d:quota-used-bytes>".
                    reply += new String(b, 0, l).toLowerCase();
                    if( quota_available_bytes_end == -1 ) {
                        quota_available_bytes_end = reply.indexOf("</d:quota-available-bytes>");
                    }
                    if( quota_used_bytes_end == -1 ) {
                        quota_used_bytes_end = reply.indexOf("</d:quota-used-bytes>");
                    }
                    if( quota_available_bytes_end != -1 && quota_used_bytes_end != -1 ) {
                        allFound = true;  // got all traffic quota values, stop reading socket
                    }
                }
            }

            pw.close();
            is.close();
            socket.close();

            String status = "";
            if( reply.startsWith("http/1.1 ") ) {
                // Characters 9 to 11 of "http/1.1 207 multi-status" are the three status digits
                // "207". If the reply does not start with that prefix, status stays empty and
                // parseInt throws NumberFormatException, which the IOException handler does not
                // catch.
                status = reply.substring(9, 12);
            }
            mStatusCode = Integer.parseInt(status);
            if( mStatusCode != 200 && mStatusCode != 207 ) {
                return false;  // 200 ok, 207 multi status received
            }

            double quota_available_bytes = 0.0;
            double quota_used_bytes = 0.0;

            int ii = reply.indexOf("<d:quota-available-bytes>");
            if( ii != -1 ) {
                // 25 is the length of "<d:quota-available-bytes>", so end points at the first
                // character of the value.
                int end = ii + 25;
                String av = reply.substring(end);
                int iii = av.indexOf("</d:quota-available-bytes>");
                if( iii != -1 ) {
                    av = av.substring(0, iii);
                    quota_available_bytes = Double.parseDouble(av);
                }
            }

            ii = reply.indexOf("<d:quota-used-bytes>");
            if( ii != -1 ) {
                // 20 is the length of "<d:quota-used-bytes>", so end points at the first character
                // of the value.
                int end = ii + 20;
                String av = reply.substring(end);
                int iii = av.indexOf("</d:quota-used-bytes>");
                if( iii != -1 ) {
                    av = av.substring(0, iii);
                    quota_used_bytes = Double.parseDouble(av);
                }
            }

            // Quota fields stay unchanged, and the method returns false, when both values are zero
            // or absent.
            if( quota_available_bytes > 0.0 || quota_used_bytes > 0.0 ) {
                if( quota_available_bytes < 0.0 ) {  // if available bytes are unknown (negative), derive them from the used bytes
                    // With available bytes negative, the total is forced to zero GiB and available
                    // becomes minus the used amount. For example, 2 GiB used gives mQuota 0.0 and
                    // mAvailable -2.0.
                    quota_available_bytes = 0.0 - quota_used_bytes;
                }
                // For example, 1 GiB used plus 4 GiB available, i.e. 1073741824 + 4294967296
                // bytes, gives mQuota 5.0.
                mQuota = (quota_used_bytes + quota_available_bytes) / (1024.0 * 1024.0 * 1024.0);   // 1 GiB = 1024 * 1024 * 1024 Byte
                mAvailable = quota_available_bytes / (1024.0 * 1024.0 * 1024.0);
                mQuotaReceived = true;
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            return false;
        }
        return mQuotaReceived;
    }

    /**
     * Issues MKCOL for the top-level cloud folder. Status 201 (created), 301 and 405 (collection
     * already exists) all count as success and set the global flag, so later uploads skip this
     * request.
     */
    private boolean Nextcloud_CreateMaindir() {
        boolean isCreated = false;
        try {

            SocketFactory socketFactory = SSLSocketFactory.getDefault();
            Socket socket = socketFactory.createSocket(mHostname, 443);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            PrintWriter pw = new PrintWriter(bw);
            pw.print("MKCOL " + mServerPath + "/" + getCloudFolderName() + " HTTP/1.1" + "\r\n");
            pw.print("Host: " + mHostname + "\r\n");

            String authCredentials = mUsername + ":" + mPassword;
            String authHeader = "Basic " + new String(Base64.encode(authCredentials.getBytes(), Base64.NO_WRAP));
            pw.print(("Authorization: " + authHeader).trim() + "\r\n");
            pw.print("\r\n");
            pw.flush();
            // The writer is closed before the reply is read, and closing it closes the socket's
            // output stream.
            pw.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String aux = "";
            // Only the status line and headers are collected: reading stops at the first empty
            // line, which ends the header block, so the body is never read.
            while( (aux = reader.readLine()) != null && aux.length() > 0 ) {
                builder.append(aux);
            }
            String rsp = builder.toString();
            reader.close();
            socket.close();

            String status = rsp;
            // The original case is kept here, so the check is against uppercase "HTTP/1.1 ". Any
            // other prefix leaves the whole header text in status, and parseInt then throws.
            if( status.startsWith("HTTP/1.1 ") ) {
                status = status.substring(9, 12);
            }
            mStatusCode = Integer.parseInt(status);
            if( mStatusCode != 201 && mStatusCode != 301 && mStatusCode != 405 ) {
                return isCreated;
            }
            isCreated = true;
            App.FtGlobals.mNextcloudMaindirCreated = true;
        }
        catch( IOException e ) {
            e.printStackTrace();
            return false;
        }
        return isCreated;
    }

    /**
     * Uploads the whole of mWriteBuf (mWriteBufSize bytes) by PUT. When recurse is above 0, the
     * name gets "_" + recurse, so parts are stored as name, name_1, name_2 and so on. Fails and
     * returns false without a toast when the user cancels.
     */
    private boolean Nextcloud_UploadFile(String filename, int recurse) {
        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0 || mServerPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        try {

            if( !App.FtGlobals.mNextcloudMaindirCreated )
                if( Nextcloud_CreateMaindir() == false ) {
                    return false;
                }

            String folder = getCloudFolderName();
            // The per-download subdirectory is used only for upload-side file transfers with
            // mUseAdditionalSubdir set. mTransferJob must be non-null on this path.
            if( mIsFileTransfer && !mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir ) {
                folder += ("/" + mTransferJob.mDownloadIdHash);
                // MKCOL is skipped when the same hash was the last one created. A non-success
                // status leaves the cached hash unchanged, so the next upload retries the MKCOL.
                if( !App.FtGlobals.mNextcloudLastCreatedSubdir.equals(mTransferJob.mDownloadIdHash) ) {  // only create subdir if it was changed
                    try {

                        SocketFactory socketFactory = SSLSocketFactory.getDefault();
                        Socket socket = socketFactory.createSocket(mHostname, 443);
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        PrintWriter pw = new PrintWriter(bw);
                        pw.print("MKCOL " + mServerPath + "/" + folder + " HTTP/1.1" + "\r\n");
                        pw.print("Host: " + mHostname + "\r\n");

                        String authCredentials = mUsername + ":" + mPassword;
                        String authHeader = "Basic " + new String(Base64.encode(authCredentials.getBytes(), Base64.NO_WRAP));
                        pw.print(("Authorization: " + authHeader).trim() + "\r\n");
                        pw.print("\r\n");
                        pw.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        StringBuilder builder = new StringBuilder();
                        String aux = "";
                        while( (aux = reader.readLine()) != null && aux.length() > 0 ) {
                            builder.append(aux);
                        }
                        String rsp = builder.toString();
                        reader.close();
                        pw.close();
                        socket.close();

                        String status = rsp;
                        if( status.startsWith("HTTP/1.1 ") ) {
                            status = status.substring(9, 12);
                        }
                        mStatusCode = Integer.parseInt(status);
                        if( mStatusCode == 201 || mStatusCode == 301 || mStatusCode == 405 ) {
                            App.FtGlobals.mNextcloudLastCreatedSubdir = mTransferJob.mDownloadIdHash;
                        }
                    }
                    catch( IOException e ) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            String authCredentials = mUsername + ":" + mPassword;
            URL url = new URL("https://" + mHostWithPath + "/" + folder + "/" + filename + (recurse > 0 ? "_" + recurse : ""));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authCredentials.getBytes(), Base64.NO_WRAP).trim());
            // The fixed length must equal the bytes written below. If mWriteBuf is null while
            // mWriteBufSize is above 0, nothing is written, and the request fails when the stream
            // is closed.
            connection.setFixedLengthStreamingMode(mWriteBufSize);
            connection.connect();

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            int bytesWritten = 0;
            if( mWriteBuf != null ) {
                int maxBufferSize = 8192;
                while( bytesWritten < mWriteBufSize ) {
                    // Writes are done in chunks of at most 8192 bytes so progress and pause/cancel
                    // are checked between chunks. For example, 20000 bytes go out as 8192, 8192,
                    // then 3616.
                    int bytesToWrite = mWriteBufSize - bytesWritten > maxBufferSize ? maxBufferSize : mWriteBufSize - bytesWritten;
                    outputStream.write(Arrays.copyOfRange(mWriteBuf, bytesWritten, bytesWritten + bytesToWrite), 0, bytesToWrite);
                    bytesWritten += bytesToWrite;
                    if( mShowTransferProgress )
                        ProgressActivity.showProgress((long) ((m_BytesComplete + bytesWritten) * m_BytesWrittenProgressFactor), mAllFilesSize);
                    else if( mShowSyncProgress )
                        ProgressActivity.showProgress((long) ((m_BytesComplete + bytesWritten) * m_BytesWrittenProgressFactor), mAllFilesSize, App.mTotalEffort - App.mRemainingEffort, App.mTotalEffort);
                    // A return value of 1 means cancel: the upload aborts mid-stream with a
                    // partial body, and m_BytesWritten is not updated.
                    if( HandlePauseResumeCancel() == 1 )
                        return false;
                }
                m_BytesWritten = bytesWritten;
            }
            outputStream.flush();
            outputStream.close();

            BufferedReader reader;
            // HttpURLConnection gives the body of a 4xx or 5xx reply only through getErrorStream,
            // so the stream is chosen by status.
            if( (mStatusCode = connection.getResponseCode()) >= 400 ) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            StringBuilder builder = new StringBuilder();
            String aux;
            while( (aux = reader.readLine()) != null ) {
                builder.append(aux);
            }
            String response = builder.toString();
            reader.close();

            // A cancel that happens after a successful status still counts as failure, but no
            // toast is shown for it.
            if( mStatusCode != 200 && mStatusCode != 201 && mStatusCode != 204 || ProgressActivity.mProgressCanceled ) {
                if( !ProgressActivity.mProgressCanceled )
                    if( mStatusCode == 401 ) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, response);
                    }
                    else {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response);
                    }
                return false;
            }
        }
        catch( IOException e ) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            return false;
        }
        return true;
    }

    /**
     * Downloads the named file, with an optional "_" + recurse suffix, into mReadBuf. Returns true
     * only on status 200 with no cancel, in which case m_BytesRead holds the byte count. On any
     * other outcome mReadBuf is left null or partly filled.
     */
    private boolean Nextcloud_DownloadFile(String filename, int recurse) {
        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        mReadBuf = null;
        try {

            String authCredentials = mUsername + ":" + mPassword;
            URL url = new URL("https://" + mHostWithPath + "/" + getCloudFolderName() + "/" + filename + (recurse > 0 ? "_" + recurse : ""));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authCredentials.getBytes(), Base64.NO_WRAP).trim());
            connection.setChunkedStreamingMode(8192);
            connection.connect();

            mStatusCode = connection.getResponseCode();
            int contentLength = connection.getContentLength();   // -1 if unknown
            if( mStatusCode == 200 &&
                    !ProgressActivity.mProgressCanceled ) {
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int numRead = 0;
                // A known Content-Length sizes the buffer exactly; otherwise the buffer starts at
                // 8192 bytes and grows as data arrives.
                mReadBuf = new byte[contentLength > 0 ? contentLength : buffer.length];
                int bytesRead;
                while( (bytesRead = inputStream.read(buffer)) != -1 && !ProgressActivity.mProgressCanceled ) {
                    numRead += bytesRead;
                    // if the buffer malloced is too small to hold file contents, enlarge it
                    if( numRead > mReadBuf.length ) {
                        byte[] newBuf = new byte[numRead];
                        // Copies only the numRead - bytesRead bytes already received, because the
                        // new chunk is appended at that offset on the next line.
                        System.arraycopy(mReadBuf, 0, newBuf, 0, numRead - bytesRead);
                        mReadBuf = newBuf;
                    }
                    System.arraycopy(buffer, 0, mReadBuf, numRead - bytesRead, bytesRead);
                    if( mShowTransferProgress )
                        ProgressActivity.showProgress(m_BytesComplete + numRead, mAllFilesSize);
                    else if( mShowSyncProgress )
                        ProgressActivity.showProgress(m_BytesComplete + numRead, mAllFilesSize, App.mTotalEffort - App.mRemainingEffort, App.mTotalEffort);
                    if( HandlePauseResumeCancel() == 1 )
                        return false;
                }
                m_BytesRead = numRead;
                inputStream.close();
                return true;
            }
        }
        catch( IOException e ) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
            return false;
        }
        return false;
    }

    /**
     * Deletes a file and its numbered parts. When filename is the cloud folder itself, DELETE is
     * sent once on the folder URL. Otherwise filename, filename_1, filename_2 and so on are
     * deleted until a status other than 204 comes back, which is normally 404 after the last part.
     * Returns true if at least one DELETE returned 204.
     */
    private boolean Nextcloud_DeleteFile( String filename ) {
        if( mUsername.length() == 0 || mPassword.length() == 0 ) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
            if( mUsername.length() == 0 || mPassword.length() == 0 ) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null );
                return false;
            }
        }

        if( (mHostname.length() == 0 || mHostWithPath.length() == 0) &&
                !Nextcloud_GetHostname() ) {
            return false;
        }

        int recurse = 0;
        try {

            boolean deleteDir = false;
            String folder = getCloudFolderName();

            URL url;
            if( filename.equals(folder) ) {
                url = new URL("https://" + mHostWithPath + "/" + folder + "/");
                // Despite the flag's name, it is false for the folder, so the loop runs once; it
                // is true for files, so numbered parts are tried as well.
                deleteDir = false;
            }
            else {
                url = new URL("https://" + mHostWithPath + "/" + folder + "/" + filename);
                deleteDir = true;
            }

            String authCredentials = mUsername + ":" + mPassword;
            boolean doDelete;
            do {
                if( recurse > 0 ) {  // if there is a recursion, delete 'filename_1', then 'filename_2' ...
                    url = new URL("https://" + mHostWithPath + "/" + folder + "/" + filename + "_" + recurse);
                }
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authCredentials.getBytes(), Base64.NO_WRAP).trim());
                connection.setChunkedStreamingMode(8192);
                connection.connect();

                doDelete = false;
                BufferedReader reader;
                if( (mStatusCode = connection.getResponseCode()) >= 400 ) {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                }
                StringBuilder builder = new StringBuilder();
                String aux;
                while( (aux = reader.readLine()) != null ) {
                    builder.append(aux);
                }
                String response = builder.toString();
                reader.close();

                if( mStatusCode == 204 ) {
                    // deleted, try the next numbered part
                    recurse++;
                    doDelete = true;
                }
                else {
                    // A 200 is treated as a quiet stop without a toast, and it does not count
                    // toward the return value.
                    if( mStatusCode != 200 ) {
                        if( mStatusCode == 401 ) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, response);
                        }
                        else {
                            if( !ProgressActivity.mProgressCanceled ) {
                                ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, response);
                            }
                        }
                    }
                    doDelete = false;
                }
            } while( doDelete && deleteDir );
        }
        catch( IOException e ) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        return recurse > 0;
    }
}
