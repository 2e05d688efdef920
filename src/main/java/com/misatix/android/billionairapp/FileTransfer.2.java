package com.misatix.android.billionairapp;

import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {

    /**
     * Static, so it holds the last listing connection of any FileTransfer instance, not just this
     * one.
     */
    public static HttpsURLConnection mHttpsConnection;

    public TransferJob mTransferJob = null;

    private boolean mIsFileTransfer = false;
    private boolean mFiletransferDownloadIsRunning = false;
    /**
     * Stays -1 until set; the value is only copied into auth before each token refresh.
     */
    private int mSelectedProfile = -1;

    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private int mRetryCounter = 0;

    private String mAccessToken = "";
    private String mRefreshToken = "";

    private String GoogleDrive_GetFolderID(String Folder) {
        String Result = "";
        String Line = "";
        BufferedReader Reader;
        URL url;
        DataOutputStream Stream;
        HttpsURLConnection Connection;

        try {
            // get folder ID
            url = new URL("https://www.googleapis.com/drive/v2/files?access_token=" + mAccessToken + "&maxResults=1000&q=" + "'appdata'+in+parents");
            Connection = (HttpsURLConnection) url.openConnection();
            // Only the GET listing connections are published in the static field; the POST
            // connections that create folders are not.
            mHttpsConnection = Connection;
            Connection.setAllowUserInteraction(false);
            Connection.setInstanceFollowRedirects(true);
            Connection.setUseCaches(false);
            Connection.setRequestMethod("GET");
            Connection.connect();
            // check response
            if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
            } else {
                Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
            }
            // read API response
            StringBuilder JSonTemp = new StringBuilder();
            while ((Line = Reader.readLine()) != null) {
                JSonTemp.append(Line);
            }
            Reader.close();
            // Only 200 counts as success; any other status leaves Result empty unless a retry
            // replaces it.
            switch (mStatusCode) {
                case 200: {
                    // Every step checks the cancel flag, so a canceled progress dialog stops
                    // parsing, retries and toasts without raising an error.
                    if (!ProgressActivity.mProgressCanceled) {
                        Result = GoogleDrive_GetID(JSonTemp.toString(), Folder);
                    }
                    break;
                }
                case 400:
                case 401: {
                    if (!ProgressActivity.mProgressCanceled) {
                        // handle authorization error
                        String ErrorCode = JSonTemp.toString();
                        if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                            // mRefreshAuthCounter is per instance and is never reset here, so at
                            // most ten token refreshes happen over all lookups of this transfer.
                            // After that the failure is only reported.
                            if (mRefreshAuthCounter >= 10) {
                                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                            } else {
                                mRefreshAuthCounter++;
                                // The profile must be handed to auth before the refresh, and
                                // UpdateAuthData must run after it, so mAccessToken and
                                // mRefreshToken hold the new tokens before the retry.
                                auth.mSelectedProfile = mSelectedProfile;
                                auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                UpdateAuthData();
                                if (!ProgressActivity.mProgressCanceled) {
                                    // An empty access token after refreshing means the refresh
                                    // gave nothing usable, so the method falls through and returns
                                    // the current, usually empty, Result instead of recursing.
                                    if (!mAccessToken.isEmpty()) {
                                        // Retrying restarts the whole method, including the
                                        // listing and any folder creation, with the freshly
                                        // refreshed token.
                                        return (GoogleDrive_GetFolderID(Folder));
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 403: {
                    if (!ProgressActivity.mProgressCanceled) {
                        if (JSonTemp.toString().contains("Limit Exceeded")) {
                            if (mRetryCounter < 10) {
                                // increase wait time up to 10 seconds and try again
                                try {
                                    // The wait grows by one second per attempt, so ten retries
                                    // wait 1 s, 2 s, up to 10 s, about 55 s in total. The retry
                                    // counter is shared with the unauthenticated-use branch below,
                                    // so both draw on the same budget of ten.
                                    Thread.sleep((mRetryCounter + 1) * 1000);
                                } catch (InterruptedException e) {
                                }
                                mRetryCounter++;
                                return (GoogleDrive_GetFolderID(Folder));
                            }
                        }
                    }
                    // This is reached when the listing returned 403 but no "Limit Exceeded" retry
                    // was taken. This quota message is treated as a token problem, so it refreshes
                    // authorization instead of only waiting.
                    if (!ProgressActivity.mProgressCanceled
                            && JSonTemp.toString().contains("Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.")
                            && mRetryCounter < 10) {
                        // refresh authorization and try again
                        mRetryCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if (!ProgressActivity.mProgressCanceled) {
                            if (!mAccessToken.isEmpty()) {
                                return (GoogleDrive_GetFolderID(Folder));
                            }
                        }
                    } else if (!ProgressActivity.mProgressCanceled) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                    }
                    break;
                }
                default: {
                    if (!ProgressActivity.mProgressCanceled) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                    }
                    break;
                }
            }
            // if not found, then create cloud folder
            if (Result.length() == 0 && Folder.equals(getCloudFolderName()) && !ProgressActivity.mProgressCanceled) {
                // create folder JSon String
                JSonTemp = new StringBuilder();
                JSonTemp.append("{\n");
                JSonTemp.append("\"title\": \"" + getCloudFolderName() + "\",\n");
                // appdata makes the folder live in the application's hidden data area of the
                // Drive, not in the user's visible files.
                JSonTemp.append("\"parents\": [{\"id\":\"appdata\"}],\n");
                JSonTemp.append("\"mimeType\": \"application/vnd.google-apps.folder\"\n");
                JSonTemp.append("}");
                // The JSON is encoded as UTF-8, so a folder name with non-ASCII characters keeps
                // its bytes. The buffer wraps the array directly, so capacity equals the byte
                // count written.
                ByteBuffer bbuf = ByteBuffer.wrap(JSonTemp.toString().getBytes("UTF-8"));
                // Create cloud folder
                url = new URL("https://www.googleapis.com/drive/v2/files");
                Connection = (HttpsURLConnection) url.openConnection();
                Connection.setAllowUserInteraction(false);
                Connection.setInstanceFollowRedirects(true);
                Connection.setDoInput(true);
                Connection.setDoOutput(true);
                Connection.setUseCaches(false);
                Connection.setRequestMethod("POST");
                // The POST requests send the token in a Bearer header, while the listing GET
                // requests pass it as a query parameter.
                Connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                Connection.setRequestProperty("Content-Type", "application/json");
                Connection.connect();
                // prepare stream to Google
                Stream = new DataOutputStream(Connection.getOutputStream());
                // transfer JSon strings to Google
                Stream.write(bbuf.array(), 0, bbuf.capacity());
                Stream.flush();
                Stream.close();
                // check response
                if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
                } else {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                }
                // read API response
                JSonTemp = new StringBuilder();
                while ((Line = Reader.readLine()) != null) {
                    JSonTemp.append(Line);
                }
                Reader.close();
                switch (mStatusCode) {
                    case 200: {
                        if (!ProgressActivity.mProgressCanceled) {
                            Result = GoogleDrive_GetID(JSonTemp.toString(), Folder);
                        }
                        break;
                    }
                    case 400:
                    case 401: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // handle authorization error
                            String ErrorCode = JSonTemp.toString();
                            if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                } else {
                                    mRefreshAuthCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (!mAccessToken.isEmpty()) {
                                            return (GoogleDrive_GetFolderID(Folder));
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                }
            }
            // create sub folder (upload)
            if (mIsFileTransfer && !mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir && !ProgressActivity.mProgressCanceled) {
                String SubFolderName = mTransferJob.mDownloadIdHash;
                // create folder JSon String
                String JSonString = "{\n" + "\"title\": \"" + SubFolderName + "\",\n" + "\"parents\": [{\"id\":\"" + Result + "\"}],\n" + "\"mimeType\": \"application/vnd.google-apps.folder\"\n" + "}";
                ByteBuffer bbuf = ByteBuffer.wrap(JSonString.getBytes("UTF-8"));
                // Create cloud subfolder
                url = new URL("https://www.googleapis.com/drive/v2/files");
                Connection = (HttpsURLConnection) url.openConnection();
                Connection.setAllowUserInteraction(false);
                Connection.setInstanceFollowRedirects(true);
                Connection.setDoInput(true);
                Connection.setDoOutput(true);
                Connection.setUseCaches(false);
                Connection.setRequestMethod("POST");
                Connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                Connection.setRequestProperty("Content-Type", "application/json");
                Connection.connect();
                // prepare stream to Google
                Stream = new DataOutputStream(Connection.getOutputStream());
                // transfer JSon strings to Google
                Stream.write(bbuf.array(), 0, bbuf.capacity());
                Stream.flush();
                Stream.close();
                // check response
                if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
                } else {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                }
                // read API response
                JSonTemp = new StringBuilder();
                while ((Line = Reader.readLine()) != null) {
                    JSonTemp.append(Line);
                }
                Reader.close();
                switch (mStatusCode) {
                    case 200: {
                        if (!ProgressActivity.mProgressCanceled) {
                            Result = GoogleDrive_GetID(JSonTemp.toString(), SubFolderName);
                        }
                        break;
                    }
                    case 400:
                    case 401: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // handle authorization error
                            String ErrorCode = JSonTemp.toString();
                            if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                } else {
                                    mRefreshAuthCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (!mAccessToken.isEmpty()) {
                                            // Here the lookup is redone and its value assigned,
                                            // not returned, so the code after the switch still
                                            // runs with the new Result.
                                            Result = GoogleDrive_GetFolderID(Folder);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                }
            } else if (mIsFileTransfer && mFiletransferDownloadIsRunning && !ProgressActivity.mProgressCanceled && mTransferJob.mUseAdditionalSubdir) {
                // check for sub folder (download)
                String SubFolderName = mTransferJob.mDownloadIdHash;
                // read content of main folder
                url = new URL("https://www.googleapis.com/drive/v2/files?access_token=" + mAccessToken + "&maxResults=1000&q=" + "'" + Result + "'" + "+in+parents");
                Connection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection = Connection;
                Connection.setAllowUserInteraction(false);
                Connection.setInstanceFollowRedirects(true);
                Connection.setUseCaches(false);
                Connection.setRequestMethod("GET");
                Connection.connect();
                // check response
                if ((mStatusCode = Connection.getResponseCode()) >= 400) {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getErrorStream()));
                } else {
                    Reader = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                }
                // read API response
                JSonTemp = new StringBuilder();
                while ((Line = Reader.readLine()) != null) {
                    JSonTemp.append(Line);
                }
                Reader.close();
                switch (mStatusCode) {
                    case 200: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // On success Result becomes the subfolder ID, or empty if the
                            // subfolder is not in the listing. The main folder ID is then no
                            // longer returned.
                            Result = GoogleDrive_GetID(JSonTemp.toString(), SubFolderName);
                        }
                        break;
                    }
                    case 400:
                    case 401: {
                        if (!ProgressActivity.mProgressCanceled) {
                            // handle authorization error
                            String ErrorCode = JSonTemp.toString();
                            if (ErrorCode.contains("Invalid Credentials") || ErrorCode.contains("authError") || ErrorCode.contains("Login Required") || ErrorCode.contains("invalid_grant")) {
                                if (mRefreshAuthCounter >= 10) {
                                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                                } else {
                                    mRefreshAuthCounter++;
                                    auth.mSelectedProfile = mSelectedProfile;
                                    auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                                    UpdateAuthData();
                                    if (!ProgressActivity.mProgressCanceled) {
                                        if (!mAccessToken.isEmpty()) {
                                            Result = GoogleDrive_GetFolderID(Folder);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 403: {
                        if (!ProgressActivity.mProgressCanceled) {
                            if (JSonTemp.toString().contains("Limit Exceeded")) {
                                if (mRetryCounter < 10) {
                                    // increase wait time up to 10 seconds and try again
                                    try {
                                        Thread.sleep((mRetryCounter + 1) * 1000);
                                    } catch (InterruptedException e) {
                                    }
                                    mRetryCounter++;
                                    return (GoogleDrive_GetFolderID(Folder));
                                }
                            }
                        }
                        if (!ProgressActivity.mProgressCanceled
                                && JSonTemp.toString().contains("Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.")
                                && mRetryCounter < 10) {
                            // refresh authorization and try again
                            mRetryCounter++;
                            auth.mSelectedProfile = mSelectedProfile;
                            auth.GoogleDrive_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                            UpdateAuthData();
                            if (!ProgressActivity.mProgressCanceled) {
                                if (!mAccessToken.isEmpty()) {
                                    Result = GoogleDrive_GetFolderID(Folder);
                                }
                            }
                        } else if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                    default: {
                        if (!ProgressActivity.mProgressCanceled) {
                            ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, JSonTemp.toString());
                        }
                        break;
                    }
                }

            }
        } catch (IOException e) {
            new StringBuilder().append("GoogleDrive_GetFolderID: ").append(e);
            // A status of 0 in the toast marks a network or stream failure rather than an HTTP
            // error.
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        }
        // An empty string means not found, failed or canceled; callers must check its length.
        return (Result);
    }

    // get file ID from GoogleDrive
    private String GoogleDrive_GetFileID(String FileTitle) {
        String FileID = "";
        boolean ContentWasCached = true;
        // The main folder listing is fetched lazily and kept in App.FtGlobals, so repeated file
        // lookups share one listing.
        if (App.FtGlobals.mGoogleDrive_MainfolderContent.length() == 0) {
            App.FtGlobals.mGoogleDrive_MainfolderContent = GoogleDrive_GetMainfolderContent();
            ContentWasCached = false;
        }
        // If fetching the listing gave nothing, no ID lookup is tried and FileID stays empty.
        if (App.FtGlobals.mGoogleDrive_MainfolderContent.length() > 0) {
            FileID = GoogleDrive_GetID(App.FtGlobals.mGoogleDrive_MainfolderContent, FileTitle);
        }
        if (FileID.length() == 0) {
            // A miss is retried once against a fresh listing when the listing came from the cache
            // or is flagged outdated. The retry sees ContentWasCached false and the flag cleared,
            // so it does not repeat again.
            if (App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated || ContentWasCached) {
                // cached content is outdated or lacks the file: reread main folder content
                App.FtGlobals.mGoogleDrive_MainfolderContent = "";
                App.FtGlobals.mGoogleDrive_MainfolderContentIsOutdated = false;
                // reread file ID
                return (GoogleDrive_GetFileID(FileTitle));
            }
            // A status of 404 tells callers the file is absent even though no request returned it.
            mStatusCode = 404;
        }
        return (FileID);
    }

}
