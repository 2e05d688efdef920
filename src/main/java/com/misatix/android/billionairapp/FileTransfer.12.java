package com.misatix.android.billionairapp;
import android.util.Log;

import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {
    public static HttpsURLConnection mHttpsConnection;
    private boolean mIsFileTransfer = false;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;
    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    public TransferJob mTransferJob = null;

    /**
     * Deletes the Box file for username. In additional-subdir mode it deletes the whole cloud
     * folder recursively and then any files named username_1, username_2 and so on. Returns true
     * if at least one delete succeeded.
     */
    private boolean Box_DeleteFile(String username) {
        // With no token, interactive auth runs once before any request. If the token is still
        // empty, the method stops here.
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Box_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } }

        int subdirCounter = 0;

        try {
            URL url;
            boolean isAdditionalSubdirAction;

            // Only a running download with the additional-subdir option deletes the folder instead
            // of the single file.
            if(mIsFileTransfer && mFiletransferDownloadIsRunning && mTransferJob.mUseAdditionalSubdir) {
                isAdditionalSubdirAction = true;
                // The folder ID is cached globally and looked up only while the cache is empty.
                if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() == 0)
                    App.FtGlobals.mBox_Get2Clouds_FolderID = Box_GetFolderID( getCloudFolderName() );
                if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled)
                    url = new URL("https://api.box.com/2.0/folders/" + App.FtGlobals.mBox_Get2Clouds_FolderID + "?recursive=true");
                else
                    return false;
            } else {
                isAdditionalSubdirAction = false;
                String file_id = Box_GetFileID(username);
                if(file_id.length() != 0 && !ProgressActivity.mProgressCanceled)
                    url = new URL("https://api.box.com/2.0/files/" + file_id);
                else
                    return false;
            }

            // Pass 0 uses the URL built above. Later passes look up suffixed names until a lookup
            // returns an empty ID or the progress is cancelled.
            while(true) {
                if(subdirCounter > 0) {
                    String file_id = Box_GetFileID(username + "_" + subdirCounter);
                    if(file_id.length() == 0 || ProgressActivity.mProgressCanceled)
                        break;
                    else
                        url = new URL("https://api.box.com/2.0/files/" + file_id);
                }

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("DELETE");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                BufferedReader reader;
                // From 400 upwards the body comes from the error stream. It is read into sb so it
                // can be shown in the error toast.
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                // A single-file delete stops after the first success. Folder mode keeps going to
                // the suffixed files.
                if(mStatusCode == HttpsURLConnection.HTTP_OK || mStatusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                    subdirCounter++;
                    App.FtGlobals.mBox_MainfolderContentIsOutdated = true;
                    // Because subdirCounter is already incremented, the next pass looks up
                    // username_1.
                    if(!isAdditionalSubdirAction)
                        break;
                } else if(mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND && subdirCounter == 0) {
                    //cached IDs may be stale: reset them and retry
                    ResetGlobalCloudData(mSelectedProfile, 0, true);
                    // The cached IDs are reset only on the very first request. After that, a 404
                    // ends the loop. The retry starts the whole method over with fresh lookups.
                    return Box_DeleteFile(username);
                } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    // The counter is an instance field and is not reset by any code shown here. It
                    // allows at most 10 refreshes across all calls that share it, which stops
                    // endless 401 loops.
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        // After a refresh, the method restarts from the beginning with the new
                        // token. If the refresh fails, the loop ends.
                        if (!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_DeleteFile(username);
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    break;
                } else {
                    if(!ProgressActivity.mProgressCanceled)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                    break;
                }
            } } catch(IOException e) {
                Log.e("Box_DeleteFile", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        // True if any delete succeeded, even when a later step failed.
        return subdirCounter > 0;
    }


//################################################################################################
    private boolean Box_RenameFile(String username, String newUsername) {
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Box_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } }

        int subdirCounter = 0;

        try {
            String file_id = Box_GetFileID(username);
            if(file_id.length() == 0 || ProgressActivity.mProgressCanceled)
                return false;
            URL url = new URL("https://api.box.com/2.0/files/" + file_id);

            //escape the name for the JSON body
            String jsonName = newUsername.replace("\\", "\\\\").replace("\"", "\\\"");
            String postData = "{\"name\":\"" + jsonName + "\"}";
            // The body is UTF-8 bytes. Because ByteBuffer.wrap is used, capacity() equals the byte
            // length written below.
            ByteBuffer bb = ByteBuffer.wrap(postData.getBytes("UTF-8"));

            while(true) {
                if(subdirCounter > 0) {
                    file_id = Box_GetFileID(username + "_" + subdirCounter);
                    // Unlike the delete loop, this lookup has no cancel check. The loop ends only
                    // when an ID comes back empty or a request fails.
                    if(file_id.length() == 0)
                        break;
                    else {
                        url = new URL("https://api.box.com/2.0/files/" + file_id);
                        // Each suffix is kept on the new name, so for example report_2 becomes
                        // renamed_2.
                        postData = "{\"name\":\"" + jsonName + "_" + subdirCounter + "\"}";
                        bb = ByteBuffer.wrap(postData.getBytes("UTF-8"));
                    } }

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("PUT");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                // The body must be written before getResponseCode, because reading the response
                // ends the request.
                DataOutputStream outStream = new DataOutputStream( mHttpsConnection.getOutputStream() );
                outStream.write(bb.array(), 0, bb.capacity());
                outStream.flush();
                outStream.close();

                BufferedReader reader;
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                // Only 200 counts as success here. A 204 falls through to the error toast.
                if(mStatusCode == HttpsURLConnection.HTTP_OK) {
                    subdirCounter++;
                    App.FtGlobals.mBox_MainfolderContentIsOutdated = true;
                } else if(mStatusCode == HttpsURLConnection.HTTP_NOT_FOUND && subdirCounter == 0) {
                    ResetGlobalCloudData(mSelectedProfile, 0, true);
                    return Box_RenameFile(username, newUsername);  //and repeat the last handling and its result
                } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_RenameFile(username, newUsername);  //and repeat the last handling and its result
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    break;
                } else {
                    if(!ProgressActivity.mProgressCanceled)
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
                    break;
                }
            } } catch(IOException e) {
                Log.e("Box_RenameFile", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        // True if any file was renamed, even if a later suffixed file failed.
        return subdirCounter > 0;
    }


//################################################################################################
    //store total available space
    public static boolean mQuotaReceived = false;
    /**
     * Both values are in gibibytes, since the byte counts are divided by 2^30.
     */
    public static double mQuota = 0, mAvailable = 0;  //G
//################################################################################################

    private boolean Box_GetQuotaInfo() {
        // No interactive auth is started here. Without a stored token the method returns false.
        if(mAccessToken.length() == 0) {
            UpdateAuthData();
            if(mAccessToken.length() == 0)
                return false; }

        try {
            URL url = new URL("https://api.box.com/2.0/users/me");
            mHttpsConnection = (HttpsURLConnection) url.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("GET");
            mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            mHttpsConnection.setChunkedStreamingMode(8192);
            mHttpsConnection.connect();

            int bytesRead;
            BufferedReader reader;
            if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
            else
                reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
            StringBuilder sb = new StringBuilder();
            String buffer;
            while((buffer = reader.readLine()) != null)
                sb.append(buffer);
            reader.close();

            if(mStatusCode == HttpsURLConnection.HTTP_OK) {
                buffer = sb.toString();
                String cropSearchString = "\"space_amount\":";
                // A value is parsed only if a comma follows it. A field that comes last in the
                // object is skipped.
                if((bytesRead = buffer.indexOf(cropSearchString)) != -1) {
                    String spaceEntry = buffer.substring(bytesRead + cropSearchString.length());
                    int entryEnd = spaceEntry.indexOf(",");
                    if(entryEnd != -1)
                        mQuota = Double.parseDouble(spaceEntry.substring(0, entryEnd)) / 1073741824;
                }
                cropSearchString = "\"space_used\":";
                if((bytesRead = buffer.indexOf(cropSearchString)) != -1) {
                    String spaceEntry = buffer.substring(bytesRead + cropSearchString.length());
                    int entryEnd = spaceEntry.indexOf(",");
                    if(entryEnd != -1) {
                        double used = Double.parseDouble(spaceEntry.substring(0, entryEnd)) / 1073741824;
                        // mAvailable is set, and the quota marked as received, only when
                        // space_amount was parsed first as a positive number. A used value of 0 or
                        // less leaves the whole quota available.
                        if(mQuota > 0) {
                            if(used > 0)
                                mAvailable = mQuota - used;
                            else
                                mAvailable = mQuota;
                            mQuotaReceived = true;
                        }
                    }
                }
            } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                if(!ProgressActivity.mProgressCanceled) {
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        // Unlike the other methods, the refresh here passes true as its last
                        // argument.
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, true);
                        UpdateAuthData();
                        if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_GetQuotaInfo();
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                } } } catch(IOException e) {
                    Log.e("Box_GetQuotaInfo", "" + e);
                }

        // mQuotaReceived is static and never cleared here, so an earlier success keeps this
        // returning true even after a failed request.
        if(mQuotaReceived)
            return true;
        else
            return false;
    }


//################################################################################################
    private boolean Box_ClearCloud() {
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled) {
            auth.Box_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            } }

        boolean deleted = false;

        try {
            if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() == 0)
                App.FtGlobals.mBox_Get2Clouds_FolderID = Box_GetFolderID( getCloudFolderName() );
            if(App.FtGlobals.mBox_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled) {
                URL url = new URL("https://api.box.com/2.0/folders/" + App.FtGlobals.mBox_Get2Clouds_FolderID + "?recursive=true");

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("DELETE");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer "+ mAccessToken);
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                BufferedReader reader;
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                // Both 200 and 204 count as success.
                if(mStatusCode == HttpsURLConnection.HTTP_OK || mStatusCode == HttpsURLConnection.HTTP_NO_CONTENT)  //204 delete is empty
                    deleted = true;
                else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    if(mRefreshAuthCounter < 10) {
                        mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();
                        if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                            return Box_ClearCloud();
                    } else
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                } else if(!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
            } } catch(IOException e) {
                Log.e("Box_ClearCloud", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        // The folder no longer exists, so the cached IDs are reset so that later calls look them
        // up again.
        if(deleted)
            ResetGlobalCloudData(mSelectedProfile, 0, true);
        return deleted;
    }


//################################################################################################
//##  S U G A R   S Y N C
//################################################################################################
    private String Sugarsync_GetMainfolderContent() {
        String mainfolderFileList = "";

        try {
            if(App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() == 0 && !ProgressActivity.mProgressCanceled)
                App.FtGlobals.mSugarsync_Get2Clouds_FolderID = Sugarsync_GetFolderID( getCloudFolderName() );
            if(App.FtGlobals.mSugarsync_Get2Clouds_FolderID.length() != 0 && !ProgressActivity.mProgressCanceled) {
                URL url = new URL("https://api.sugarsync.com/folder/" + App.FtGlobals.mSugarsync_Get2Clouds_FolderID + "/contents");

                mHttpsConnection = (HttpsURLConnection) url.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("GET");
                // The SugarSync Authorization header carries the full authorization URL built from
                // the token, not a Bearer token.
                mHttpsConnection.setRequestProperty("Authorization", "https://api.sugarsync.com/authorization/" + mAccessToken);
                mHttpsConnection.connect();

                BufferedReader reader;
                if((mStatusCode = mHttpsConnection.getResponseCode()) >= HttpsURLConnection.HTTP_BAD_REQUEST)
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getErrorStream() ) );
                else
                    reader = new BufferedReader( new InputStreamReader( mHttpsConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String buffer;
                while((buffer = reader.readLine()) != null)
                    sb.append(buffer);
                reader.close();

                if(mStatusCode == HttpsURLConnection.HTTP_OK && sb.length() > 0 && !ProgressActivity.mProgressCanceled) {
                    mainfolderFileList = sb.toString();
                    // Marks the cached folder listing as current only when a non-empty body was
                    // received.
                    App.FtGlobals.mSugarsync_MainfolderContentIsOutdated = false;
                } else if(mStatusCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !ProgressActivity.mProgressCanceled) {
                    buffer = sb.toString();
                    // A 401 triggers a refresh only when the body reports an expired or invalid
                    // token. Any other 401 returns the empty list without a toast.
                    if(buffer.contains("Auth token expired") || buffer.contains("invalid token")) {
                        if(mRefreshAuthCounter < 10) {
                            mRefreshAuthCounter++;
                            auth.mSelectedProfile = mSelectedProfile;
                            auth.Sugarsync_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                            UpdateAuthData();
                            // After a refresh, the listing restarts from the beginning with the
                            // new token. The counter limit of 10 is shared with the other methods
                            // on this instance.
                            if(!mAccessToken.isEmpty() && !ProgressActivity.mProgressCanceled)
                                return Sugarsync_GetMainfolderContent();
                        } else
                            ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    }
                } else if(!ProgressActivity.mProgressCanceled)
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), mStatusCode, sb.toString());
            } } catch(IOException e) {
                Log.e("Sugarsync_GetMainfolderContent", "" + e);
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
            }

        return mainfolderFileList;
    }


}
