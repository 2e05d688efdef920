package com.misatix.android.billionairapp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;

/**
 * SugarSync file operations through HTTPS. Each request shares the auth state (tokens, refresh
 * counter) and the status code of the last request.
 */
public class FileTransfer {

    public static double mAvailable;
    public static HttpsURLConnection mHttpsConnection;
    public static double mQuota;
    public static boolean mQuotaReceived;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;
    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mUsername = "";
    private String mPassword = "";

    private boolean Sugarsync_DeleteFile(String filename, String refs) {
        boolean retval = false;
        String fileRef;

        // While a download is running, credentials are set and a new authorization starts before
        // the tokens are read back. Otherwise the stored tokens are read first and authorization
        // then starts in the other mode.
        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            if (mFiletransferDownloadIsRunning) {
                auth.SetUsernamePassword(mUsername, mPassword);

                auth.Sugarsync_StartAuth(true, true);
                UpdateAuthData();

                if (mAccessToken.length() == 0) {
                    ToastActivity.ShowToast(
                        App.getContext().getString(R.string.authorizationFailed), 0, null);

                    return false;
                }
            }
            else {
                UpdateAuthData();

                auth.Sugarsync_StartAuth(true, false);

                if (mAccessToken.length() == 0) {
                    ToastActivity.ShowToast(
                        App.getContext().getString(R.string.authorizationFailed), 0, null);

                    return false;
                }
            }
        }

        try {

            int i = 0;
            URL url;
            HttpsURLConnection connection;
            BufferedReader reader;
            StringBuilder builder;
            String line;

            if (refs != null && refs.length() != 0) {
                url = new URL("https://api.sugarsync.com/file/" + refs);
                fileRef = refs;
            }
            else {
                // The app's cloud folder is deleted by folder ID, which is looked up once and
                // cached in App.FtGlobals. Any other name is resolved to a file reference.
                String cloudFolderName = getCloudFolderName();
                if (filename.equals(cloudFolderName)) {
                    if (App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 &&
                            !ProgressActivity.mProgressCanceled) {
                        App.FtGlobals.mSugarsync_Get2Clouds_FolderID =
                            Sugarsync_GetFolderID(cloudFolderName);
                    }

                    if (App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 ||
                        ProgressActivity
                            .mProgressCanceled) {
                        return false;
                    }

                    url = new URL("https://api.sugarsync.com/folder/" +
                        App.FtGlobals.mSugarsync_Get2Clouds_FolderID);

                    // A null fileRef marks a folder deletion, so the loop below stops after one
                    // pass.
                    fileRef = null;
                }
                else {
                    if (refs == null || refs.length() == 0) {
                        refs = Sugarsync_GetFileID(filename);
                    }

                    if (refs.length() == 0 || ProgressActivity.mProgressCanceled) {
                        return false;
                    }

                    url = new URL("https://api.sugarsync.com/file/" + refs);
                    fileRef = refs;
                }
            }

            // The first pass uses the reference resolved above. Later passes only look up
            // "filename_i" when refs is empty, and they stop on an empty lookup or a cancel.
            while (true) {
                if (i > 0) {
                    if (refs == null || refs.length() == 0) {
                        refs = Sugarsync_GetFileID(filename + "_" + i);
                    }

                    if (refs.length() == 0 || ProgressActivity.mProgressCanceled) {
                        return retval;
                    }

                    url = new URL("https://api.sugarsync.com/file/" + refs);
                }

                connection = (HttpsURLConnection) url.openConnection();
                // Kept in a static field, so it always holds the most recently opened connection
                // of any transfer.
                mHttpsConnection = connection;

                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("DELETE");
                // The header carries the authorization resource URL with the access token
                // appended.
                connection.setRequestProperty("Authorization",
                    "https://api.sugarsync.com/authorization/" + mAccessToken);
                connection.setChunkedStreamingMode(8192);
                connection.connect();

                mStatusCode = connection.getResponseCode();
                if (mStatusCode >= 400) {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                }

                builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                if (mStatusCode != 200 && mStatusCode != 204) {
                    // A 404 on the first request means the cached reference is probably stale:
                    // reset the cached cloud data and delete again recursively, passing the same
                    // refs.
                    if (mStatusCode == 404 && i == 0) {
                        ResetGlobalCloudData(mSelectedProfile, 0, true);

                        retval = Sugarsync_DeleteFile(filename, refs);
                    }
                    else if (mStatusCode == 401) {
                        if (!ProgressActivity.mProgressCanceled) {
                            String Message = builder.toString();

                            if (Message.contains("Auth token expired") ||
                                Message.contains("invalid token")) {

                                // Shared refresh limit: after 10 refreshes this instance only
                                // reports the failure.
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(
                                        App.getContext().getString(R.string.authorizationFailed),
                                        mStatusCode,
                                        null);
                                }
                                else {
                                    mRefreshAuthCounter++;

                                    auth.mSelectedProfile = mSelectedProfile;

                                    auth.Sugarsync_RefreshAuth(
                                        mFiletransferDownloadIsRunning, mRefreshToken, false);

                                    UpdateAuthData();

                                    if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
                                        retval = Sugarsync_DeleteFile(filename, refs);
                                    }
                                }
                            }
                            else {
                                ToastActivity.ShowToast(
                                    App.getContext().getString(R.string.authorizationFailed),
                                    mStatusCode,
                                    builder.toString());
                            }
                        }
                    }
                    else if (!ProgressActivity.mProgressCanceled) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error),
                            mStatusCode, builder.toString());
                    }

                    break;
                }

                i++;
                retval = true;
                App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = true;

                // Only file deletions are repeated, a folder is deleted once
                if (fileRef == null) {
                    break;
                }
            }
        }
        catch (IOException e) {
            String message = "Sugarsync_DeleteFile: " + e;

            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        return retval;
    }

    private boolean Sugarsync_RenameFile(String filename, String newFilename) {
        boolean retval = false;

        if (mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Sugarsync_StartAuth(true, false);
            UpdateAuthData();

            if (mAccessToken.length() == 0) {
                ToastActivity.ShowToast(
                    App.getContext().getString(R.string.authorizationFailed), 0, null);

                return false;
            }
        }
        int i = 0;

        String fileRef;
        URL url;

        try {
            fileRef = Sugarsync_GetFileID(filename);

            if (fileRef.length() == 0 || ProgressActivity.mProgressCanceled) {
                return false;
            }

            url = new URL("https://api.sugarsync.com/file/" + fileRef);

            // Escape the name so it cannot change the structure of the XML request
            String displayName = newFilename == null ? null
                : newFilename.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            // The display name sits inside element content, so escaping &, < and > is enough here;
            // quotes need no escaping.
            String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>< file>" +
                "<displayName>" + displayName + "</displayName>< /file>";

            ByteBuffer bb = ByteBuffer.wrap(XML.getBytes("UTF-8"));
            HttpsURLConnection connection;
            DataOutputStream outputStream;
            BufferedReader reader;
            StringBuilder builder;
            String line;

            // The first pass renames the file itself. Each later pass looks up "filename_i" and
            // renames it to "newName_i", e.g. "a_1" becomes "b_1". The loop ends when no such part
            // exists, on cancel, or on a non-success status.
            while (true) {
                if (i > 0) {
                    fileRef = Sugarsync_GetFileID(filename + "_" + i);
                    if (fileRef.length() == 0 || ProgressActivity.mProgressCanceled) {
                        return retval;
                    }

                    url = new URL("https://api.sugarsync.com/file/" + fileRef);

                    XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>< file>" +
                        "<displayName>" + displayName + "_" + i +
                        "</displayName>< /file>";

                    bb = ByteBuffer.wrap(XML.getBytes("UTF-8"));
                }

                connection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection = connection;

                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Authorization",
                    "https://api.sugarsync.com/authorization/" + mAccessToken);
                connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                connection.setChunkedStreamingMode(8192);
                connection.connect();

                outputStream = new DataOutputStream(connection.getOutputStream());
                // The buffer wraps the whole encoded array, so its capacity equals the UTF-8 byte
                // length of the XML.
                outputStream.write(bb.array(), 0, bb.capacity());
                outputStream.flush();
                outputStream.close();

                mStatusCode = connection.getResponseCode();
                // For status 400 and above the body is only available from the error stream;
                // getInputStream would throw instead.
                if (mStatusCode >= 400) {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                }
                else {
                    reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                }

                builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                // Only 200 and 204 count as success. Any other status leaves the loop and is
                // handled after it, with the body kept in builder.
                if (mStatusCode != 200 && mStatusCode != 204) {
                    break;
                }

                i++;
                retval = true;
                App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = true;
            }

            // A 404 on the first request means the cached reference is probably stale: reset the
            // cached cloud data and retry the whole rename once. A 404 on a later numbered part
            // only ends the loop.
            if (mStatusCode == 404 && i == 0) {
                ResetGlobalCloudData(mSelectedProfile, 0, true);

                retval = Sugarsync_RenameFile(filename, newFilename);
            }
            else if (mStatusCode == 401) {
                if (!ProgressActivity.mProgressCanceled) {
                    String Message = builder.toString();

                    // Only an expired or invalid token is worth a refresh. Any other 401 is shown
                    // to the user as an authorization failure.
                    if (Message.contains("Auth token expired") ||
                        Message.contains("invalid token")) {

                        // The counter is never reset in this class, so the limit of 10 covers
                        // every refresh made by this instance, not each call.
                        if (mRefreshAuthCounter >= 10) {
                            ToastActivity.ShowToast(
                                App.getContext().getString(R.string.authorizationFailed),
                                mStatusCode,
                                null);
                        }
                        else {
                            mRefreshAuthCounter++;

                            // The refresh works on the auth profile, so it must be pointed at this
                            // transfer's profile before refreshing.
                            auth.mSelectedProfile = mSelectedProfile;

                            auth.Sugarsync_RefreshAuth(
                                mFiletransferDownloadIsRunning, mRefreshToken, false);

                            // Re-read the tokens the refresh produced; the retry only runs when a
                            // new access token actually arrived.
                            UpdateAuthData();

                            if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
                                retval = Sugarsync_RenameFile(filename, newFilename);
                            }
                        }
                    }
                    else {
                        ToastActivity.ShowToast(
                            App.getContext().getString(R.string.authorizationFailed),
                            mStatusCode, builder.toString());
                    }
                }
            }
            else if (!ProgressActivity.mProgressCanceled) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error),
                    mStatusCode, builder.toString());
            }
        }
        catch (IOException e) {
            String message = "Sugarsync_RenameFile: " + e;

            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        return retval;
    }

    /**
     * Reads the quota and the available space of the cloud account
     *
     * @return Is true, if the quota was received, false otherwise
     */
    private boolean Sugarsync_GetQuotaInfo() {
        if (mAccessToken.length() == 0) {
            UpdateAuthData();

            if (mAccessToken.length() == 0) {
                return false;
            }
        }

        try {
            URL url = new URL("https://api.sugarsync.com/user");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            mHttpsConnection = connection;

            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization",
                "https://api.sugarsync.com/authorization/" + mAccessToken);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            connection.setChunkedStreamingMode(8192);
            connection.connect();

            BufferedReader reader;
            StringBuilder builder;
            String line;

            mStatusCode = connection.getResponseCode();
            if (mStatusCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();

            if (mStatusCode == 200) {
                String Response = builder.toString();
                int startPos = 0;
                int endPos = 0;

                startPos = Response.indexOf("<quota>");
                if (startPos != -1) {
                    // The offset 7 is the length of "<quota>"; the same holds for "<limit>" and
                    // "<usage>" below.
                    startPos += 7;
                    Response = Response.substring(startPos);
                    endPos = Response.indexOf("</quota>");

                    if (endPos != -1) {
                        String Quota = Response.substring(0, endPos);

                        startPos = Quota.indexOf("<limit>");
                        if (startPos != -1) {
                            startPos += 7;
                            Response = Quota.substring(startPos);
                            endPos = Response.indexOf("</limit>");

                            if (endPos != -1) {
                                Response = Response.substring(0, endPos);

                                // The value is converted from bytes to GiB: 5368709120 /
                                // 1073741824 = 5.0.
                                mQuota = Double.parseDouble(Response) / 1073741824.0;
                            }
                        }

                        // If no limit was found, mQuota keeps its previous value, so the available
                        // space is computed from that value.
                        startPos = Quota.indexOf("<usage>");
                        if (startPos != -1) {
                            startPos += 7;
                            Response = Quota.substring(startPos);
                            endPos = Response.indexOf("</usage>");

                            if (endPos != -1) {
                                Response = Response.substring(0, endPos);

                                double usage = Double.parseDouble(Response) / 1073741824.0;

                                // Example: a quota of 5.0 GiB with 1.5 GiB used gives 3.5 GiB
                                // available.
                                mAvailable = mQuota - usage;
                                mQuotaReceived = true;
                            }
                        }
                    }
                }
            }
            else if (mStatusCode == 401) {
                if (!ProgressActivity.mProgressCanceled) {
                    String Message = builder.toString();

                    if (Message.contains("Auth token expired") ||
                        Message.contains("invalid token")) {

                        if (mRefreshAuthCounter >= 10) {
                            ToastActivity.ShowToast(
                                App.getContext().getString(R.string.authorizationFailed),
                                mStatusCode,
                                null);
                        }
                        else {
                            mRefreshAuthCounter++;

                            auth.mSelectedProfile = mSelectedProfile;

                            // Unlike delete and rename, the quota request passes true as the last
                            // refresh argument.
                            auth.Sugarsync_RefreshAuth(
                                mFiletransferDownloadIsRunning, mRefreshToken, true);

                            UpdateAuthData();

                            if (!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty()) {
                                // Retried recursively with the refreshed token; the result of the
                                // retry is returned.
                                return Sugarsync_GetQuotaInfo();
                            }
                        }
                    }
                    else {
                        ToastActivity.ShowToast(
                            App.getContext().getString(R.string.authorizationFailed),
                            mStatusCode, builder.toString());
                    }
                }
            }
        }
        catch (IOException e) {
            String message = "Sugarsync_GetQuotaInfo: " + e;

            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }

        // The flag is static and never cleared here, so a quota received earlier keeps this
        // returning true even when this request failed.
        return mQuotaReceived;
    }

    private boolean Sugarsync_ClearCloud() {
        // When cancelled, the method still goes on without a token; the later requests then fail
        // as unauthorized.
        if (mAccessToken.length() == 0) {
            if (!ProgressActivity.mProgressCanceled) {
                auth.Sugarsync_StartAuth(true, false);
                UpdateAuthData();

                if (mAccessToken.length() == 0) {
                    ToastActivity.ShowToast(
                        App.getContext().getString(R.string.authorizationFailed), 0, null);

                    return false;
                }
            }
        }
        // The folder listing is fetched again when it is empty or marked outdated; deletions and
        // renames set that mark.
        if (App.FtGlobals.mSugarsync_MainfolderContent.length() == 0 ||
            App.FtGlobals.mSugarsync_MainfolderContentIsOutdated) {
            App.FtGlobals.mSugarsync_MainfolderContent = Sugarsync_GetMainfolderContent();
        }

        if (App.FtGlobals.mSugarsync_MainfolderContent.length() > 0) {
            String mainfolderContent = App.FtGlobals.mSugarsync_MainfolderContent;
            boolean moreRefs;

            do {
                String refs = "";

                // The offset 19 is the length of "</displayName><ref>", and 6 is the length of
                // both "</ref>" and "/file/".
                int startPos = mainfolderContent.indexOf("</displayName><ref>");
                if (startPos != -1) {
                    startPos += 19;
                    String ref = mainfolderContent.substring(startPos);
                    int endPos = ref.indexOf("</ref>");
                    if (endPos != -1) {
                        startPos = startPos + endPos + 6;
                        ref = ref.substring(0, endPos);

                        // Only file references are deleted one by one; folder references in the
                        // listing are skipped.
                        int filePos = ref.indexOf("/file/");

                        if (filePos != -1) {
                            refs = ref.substring(filePos + 6);
                        }
                    }

                    if (refs.length() > 0) {
                        Sugarsync_DeleteFile(null, refs);
                    }

                    // Continue after this entry's closing "</ref>", or after the opening tag if no
                    // closing tag was found, so every iteration moves forward.
                    mainfolderContent = mainfolderContent.substring(startPos);
                    moreRefs = true;
                }
                else {
                    moreRefs = false;
                }
            }
            while (moreRefs);
        }

        // The app folder itself is deleted last. The cached cloud data is reset only when that
        // succeeds.
        boolean retval = Sugarsync_DeleteFile(getCloudFolderName(), null);
        if (retval) {
            ResetGlobalCloudData(mSelectedProfile, 0, true);
        }

        return retval;
    }
}
