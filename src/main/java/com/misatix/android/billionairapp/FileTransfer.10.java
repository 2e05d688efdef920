package com.misatix.android.billionairapp;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class FileTransfer{

    public TransferJob mTransferJob;
    private boolean mIsFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;
	private int mSelectedProfile = -1;
    private int mStatusCode = 0;
    private int mRefreshAuthCounter = 0;
    private String mAccessToken = "";
    private String mRefreshToken = "";
    /**
     * This is static, so the last opened connection is shared by every instance and overwritten by
     * each request.
     */
    public static HttpsURLConnection mHttpsConnection;

    private boolean Dropbox_RenameFile(String oldFilename, String newFilename)
    {
        // If there is no token and the progress is not canceled, authorize first. The method gives
        // up if authorization still leaves the token empty.
        if(mAccessToken.length() == 0 && !ProgressActivity.mProgressCanceled)
        {
            auth.Dropbox_StartAuth(true);
            UpdateAuthData();
            if(mAccessToken.length() == 0)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),0,null);
                return false;
            }
        }

        int fileCounter = 0;

        try
        {
            URL httpsUrl;
            OutputStream os;
            boolean success = false;

            httpsUrl = new URL("https://api.dropboxapi.com/2/files/move");
            String cloudFolderName = getCloudFolderName();
            // autorename is false, so an existing target name makes the move fail instead of
            // producing a renamed copy.
            ByteBuffer postData = ByteBuffer.wrap(("{\"from_path\": \"/" + cloudFolderName + "/" + oldFilename + "\", \"to_path\": \"/" + cloudFolderName + "/" + newFilename + "\", \"allow_shared_folder\": false,\"autorename\": false}").getBytes("UTF-8"));

            // rename the file and its numbered parts "_1", "_2", ... until one is missing
            do
            {
                // Pass 0 uses the plain names. Every later pass rebuilds the body with the "_N"
                // suffix on both paths.
                if(fileCounter > 0)
                {
                    postData = ByteBuffer.wrap(("{\"from_path\": \"/" + cloudFolderName + "/" +oldFilename + "_" + fileCounter + "\", \"to_path\": \"/" + cloudFolderName + "/" + newFilename + "_" + fileCounter + "\", \"allow_shared_folder\": false,\"autorename\": false}").getBytes("UTF-8"));
                }

                mHttpsConnection = (HttpsURLConnection)httpsUrl.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setDoInput(true);
                mHttpsConnection.setDoOutput(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("POST");
                mHttpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                // Chunked mode streams the body without a Content-Length header.
                mHttpsConnection.setChunkedStreamingMode(8192);
                mHttpsConnection.connect();

                os = mHttpsConnection.getOutputStream();
                DataOutputStream stream = new DataOutputStream(os);
                // capacity equals the encoded byte length, because wrap covers the whole array.
                stream.write(postData.array(), 0, postData.capacity());
                stream.flush();
                stream.close();

                BufferedReader reader;
                // read server responses
                if ((this.mStatusCode = mHttpsConnection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();

                // check server response for file/folder
                String line;
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();

                if (this.mStatusCode == 200)
                {
                    success = true;
                    // The counter only advances on 200, so each pass targets the next part: base,
                    // then "_1", "_2", and so on.
                    fileCounter++;
                }
                else if(!ProgressActivity.mProgressCanceled && (this.mStatusCode == 400 || this.mStatusCode == 401))
                {
                    // This caps token refreshes so that a server that keeps rejecting the token
                    // cannot cause endless recursion.
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                        success = false;
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            // A successful refresh restarts the whole rename from the base name
                            // with fileCounter back at 0. The counter is per instance, so at most
                            // 10 refreshes happen across all retries.
                            return Dropbox_RenameFile(oldFilename, newFilename);
                        }
                        else
                        {
                            success = false;
                        }
                    }
                }
                else if(!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,builder.toString());
                    success = false;
                }
                else
                {
                    success = false;
                }

            } while(success);

            // The result is true if at least the base file was moved. Later parts stop at the
            // first non-200 status, which is the normal way the loop ends.
            return fileCounter > 0;
        }
        catch (IOException e)
        {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error),0,null);
        }

        return fileCounter > 0;
    }

    public static double mQuota;
    public static double mAvailable;
    public static boolean mQuotaReceived;

    private boolean Dropbox_GetQuotaInfo()
    {
        if(mAccessToken.length() == 0)
        {
            UpdateAuthData();
            if(mAccessToken.length() == 0)
            {
                return false;
            }
        }

        try
        {
            SSLSocketFactory ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
            // This uses a raw TLS socket, not HttpsURLConnection, so the status line and headers
            // come back inside the text read below.
            Socket socket = ssf.createSocket("api.dropboxapi.com", 443);
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));

            writer.print("POST https://api.dropboxapi.com/2/users/get_space_usage HTTP/1.1\r\n");
            writer.print("Host: api.dropboxapi.com\r\n");
            writer.print(("Authorization: Bearer " + mAccessToken).trim() + "\r\n");
            // The empty line ends the headers. No body and no Content-Length are sent.
            writer.print("\r\n");
            writer.flush();

            String line;
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // read server response for file/folder
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            writer.close();
            socket.close();

            line = builder.toString();
            if(line.startsWith("HTTP/1.1 "))
            {
                // The body was read with readLine, so it has no line breaks; in "HTTP/1.1 200
                // OK..." characters 9 to 11 are the status, "200". If the prefix is missing, the
                // whole text goes to parseInt.
                line = line.substring(9,12);
            }
            this.mStatusCode = Integer.parseInt(line);

            if(this.mStatusCode == 200)
            {
                double usedBytes = 0, allocatedBytes = 0;

                line = builder.toString();

                int startIndex = line.indexOf("\"used\": ");
                if(startIndex != -1)
                {
                    // 8 is the length of "\"used\": ", so the substring starts at the number. The
                    // number ends at the next ',' or, for the last field, at '}'.
                    startIndex += 8;

                    String usedStr = line.substring(startIndex);
                    int endIndex = usedStr.indexOf(",");
                    if(endIndex == -1)
                    {
                        endIndex = usedStr.indexOf("}");
                    }

                    if(endIndex != -1)
                    {
                        usedBytes = Double.parseDouble(usedStr.substring(0,endIndex));
                    }
                }

                startIndex = line.indexOf("\"allocated\": ");
                if(startIndex != -1)
                {
                    // 12 stops one character short of the length of "\"allocated\": ". The leading
                    // space this leaves is accepted, because Double.parseDouble trims whitespace.
                    startIndex += 12;
                    // line is overwritten here, so "used" must be parsed before this point. That
                    // is why the used parse works on its own copy, usedStr.
                    line = line.substring(startIndex);
                    int endIndex = line.indexOf(",");
                    if(endIndex == -1)
                    {
                        endIndex = line.indexOf("}");
                    }

                    if(endIndex != -1)
                    {
                        allocatedBytes = Double.parseDouble(line.substring(0,endIndex));
                    }
                }

                // 1073741824 is 2^30, so both values are in GiB. For example, allocated 2147483648
                // and used 536870912 give mQuota 2.0 and mAvailable 1.5.
                mQuota = allocatedBytes / 1073741824.0;
                mAvailable = mQuota - (usedBytes / 1073741824.0);
                mQuotaReceived = true;
            }
            else if(!ProgressActivity.mProgressCanceled && (this.mStatusCode == 400 || this.mStatusCode == 401))
            {
                if(this.mRefreshAuthCounter >= 10)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),mStatusCode,null);
                }
                else
                {
                    this.mRefreshAuthCounter++;
                    auth.mSelectedProfile = mSelectedProfile;
                    auth.Dropbox_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                    UpdateAuthData();

                    if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                    {
                        return Dropbox_GetQuotaInfo();
                    }
                }
            }
        }
        catch (IOException e)
        {
        }

        // mQuotaReceived is static and is not reset here. A failed call can therefore still return
        // true from an earlier success.
        return mQuotaReceived;
    }

    private boolean Dropbox_ClearCloud()
    {
        // This deletes the whole app folder, not single files inside it.
        return Dropbox_DeleteFile(this.getCloudFolderName());
    }

    /**
     * Walks the listing item by item and returns the id of the first item of the given type whose
     * "name" equals folderName exactly. It returns "" when no match is found.
     */
    private String Box_GetIDfromFolderContent(String content, String folderName, boolean isFolder)
    {
        String fileId = "";
        int startIndex=0;

        String type = isFolder ? "folder" : "file";

        do
        {
            String substr = content.substring(startIndex);

            // check file type
            int indexOfType = substr.indexOf("\"type\":\"" + type + "\"");
            if(indexOfType == -1)
            {
                fileId = "";
                break;
            }

            // crop content string to continue at the index of "type" leaving the previous items buffer-wise in the past
            startIndex += indexOfType;
            substr = content.substring(startIndex);

            // get end of item with the file name
            int indexOfNameLine = substr.indexOf("\"name\"");
            if(indexOfNameLine == -1)
            {
                fileId = "";
                break;
            }

            substr = substr.substring(indexOfNameLine);
            int indexOfSeparator = substr.indexOf("}");
            if(indexOfSeparator == -1)
            {
                fileId = "";
                break;
            }

            // The name line runs from the "type" key to the first '}' after "name". An id field is
            // only found if it lies in that span, for example
            // {"type":"folder","id":"12","name":"X"}.
            String nameline = content.substring(startIndex,startIndex+indexOfNameLine+indexOfSeparator);
            // The separator offset is always greater than 0, because substr begins with
            // "\"name\"". startIndex therefore moves forward on every pass and the loop ends.
            startIndex += indexOfSeparator;

			/* check if the name line contains the file name we are looking for
			   if the name line doesn't contain the specified file name we search again from the new startIndex  */
            if(nameline.indexOf("\"name\":\"" + folderName + "\"") != -1)
            {
                // get ID from name only line
                int idxStart = nameline.indexOf("\"id\":\"");
                if(idxStart!=-1)
                {
                    // 6 is the length of "\"id\":\"", so idxStart points at the first character of
                    // the id value.
                    idxStart += 6;
                    String idSubStr = nameline.substring(idxStart);
                    int idxEnd = idSubStr.indexOf("\"");
                    if(idxEnd!=-1)
                    {
                        fileId = idSubStr.substring(0,idxEnd);
                    }
                }
                // The search stops at the first name match even if no id was found, so a matching
                // item without an id yields "".
                break;
            }

        } while(true);

        return fileId;
    }

    /**
     * Resolves a Box folder id by name under the root. The app folder is created if it is missing.
     * When the job uses an additional subdir, the id of that subfolder inside the app folder is
     * returned instead. Any failure returns "".
     */
    private String Box_GetFolderID(String folderName)
    {
        String folderId = "";

        try
        {
            DataOutputStream stream;
            URL httpsUrl;
            OutputStream os;
            ByteBuffer postData;
            boolean createFolderOnCloud = false;

            // get ID of the folder from the root directory
            httpsUrl = new URL("https://api.box.com/2.0/folders/0");
            mHttpsConnection = (HttpsURLConnection)httpsUrl.openConnection();
            mHttpsConnection.setAllowUserInteraction(false);
            mHttpsConnection.setInstanceFollowRedirects(true);
            mHttpsConnection.setUseCaches(false);
            mHttpsConnection.setRequestMethod("GET");
            mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            mHttpsConnection.connect();

            BufferedReader reader;
            if ((this.mStatusCode = mHttpsConnection.getResponseCode()) >= 400)
                reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
            else
                reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

            StringBuilder builder = new StringBuilder();
            // check server response for file/folder
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line);
            reader.close();

            if (this.mStatusCode == 200)
            {
                // got the ID
                folderId = Box_GetIDfromFolderContent(builder.toString(), folderName, true);
            }
            else if(!ProgressActivity.mProgressCanceled && this.mStatusCode == 401)
            {
                if(this.mRefreshAuthCounter >= 10)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                }
                else
                {
                    this.mRefreshAuthCounter++;
                    auth.mSelectedProfile = mSelectedProfile;
                    auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                    UpdateAuthData();

                    if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                    {
                        return Box_GetFolderID(folderName);
                    }
                }
            }
            else if(!ProgressActivity.mProgressCanceled)
            {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,builder.toString());
                return "";
            }

            // Only the app folder is created automatically. Any other missing name stays "".
            createFolderOnCloud = ((folderId.length() == 0) && folderName.equals(getCloudFolderName()));

            if(createFolderOnCloud && !ProgressActivity.mProgressCanceled)
            {
                // if the App folder doesn't exist on the Cloud drive yet, create it in the root directory
                httpsUrl = new URL("https://api.box.com/2.0/folders");
                // The parent id "0" creates the folder in the root.
                postData = ByteBuffer.wrap(("{\"name\":\"" + getCloudFolderName() + "\", \"parent\": {\"id\": \"0" + "\"}}").getBytes("UTF-8"));

                // create new folder
                HttpsURLConnection connection = (HttpsURLConnection)httpsUrl.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                connection.connect();

                os = connection.getOutputStream();
                stream = new DataOutputStream(os);
                stream.write(postData.array(), 0, postData.capacity());
                stream.flush();
                stream.close();

                // read server responses
                if ((this.mStatusCode = connection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                builder = new StringBuilder();
                // check server response for file/folder
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String txtVal = builder.toString();

                if((this.mStatusCode == 200) || (this.mStatusCode == 201) || (this.mStatusCode == 202))
                {
                    // App folder created on the Cloud drive
                    folderId = Box_GetIDfromFolderContent(txtVal, folderName, true);
                }
                else if(this.mStatusCode == 409 && !ProgressActivity.mProgressCanceled && txtVal.length() > 0)
                {
                    // App folder already exists on the Cloud drive, take the ID from the conflict response
                    int indexOfIDFromExistingFolder = txtVal.indexOf("\"id\":\"");
                    if (indexOfIDFromExistingFolder != -1)
                    {
                        indexOfIDFromExistingFolder += 6;
                        String idSubStr = txtVal.substring(indexOfIDFromExistingFolder);
                        int idxEnd = idSubStr.indexOf("\"");
                        if (idxEnd != -1)
                        {
                            folderId = idSubStr.substring(0, idxEnd);
                        }
                    }
                    else if(!ProgressActivity.mProgressCanceled)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                    }
                }
                else if((this.mStatusCode == 401) && !ProgressActivity.mProgressCanceled)
                {
                    // authorization failure
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            return Box_GetFolderID(folderName);
                        }
                    }
                }
                else if(!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                }
            }

            // For uploads, a subfolder named after the download hash is created inside folderId.
            // Its id replaces folderId, so files go into it.
            if(this.mIsFileTransfer && !this.mFiletransferDownloadIsRunning && this.mTransferJob.mUseAdditionalSubdir && !ProgressActivity.mProgressCanceled)
            {
                // create additional sub-folder to move files into
                String subFolderName = this.mTransferJob.mDownloadIdHash;

                httpsUrl = new URL("https://api.box.com/2.0/folders");
                // If the app folder lookup failed, folderId is "" here, and the server decides how
                // to handle the empty parent id.
                postData = ByteBuffer.wrap(("{\"name\":\"" + subFolderName + "\", \"parent\": {\"id\": \"" + folderId + "\"}}").getBytes("UTF-8"));

                // create new subdirectory to move files into
                HttpsURLConnection connection = (HttpsURLConnection)httpsUrl.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                connection.connect();

                os = connection.getOutputStream();
                stream = new DataOutputStream(os);
                stream.write(postData.array(), 0, postData.capacity());
                stream.flush();
                stream.close();

                // read server responses
                if ((this.mStatusCode = connection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                builder = new StringBuilder();
                // check server response for file/folder
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();
                String txtVal = builder.toString();

                if ((this.mStatusCode == 200) || (this.mStatusCode == 201) || (this.mStatusCode == 202))
                {
                    // new subfolder created on the Cloud drive
                    folderId = Box_GetIDfromFolderContent(txtVal, subFolderName, true);
                }
                else if (this.mStatusCode == 409 && !ProgressActivity.mProgressCanceled && txtVal.length() > 0)
                {
                    // subfolder already exists on the Cloud drive, take the ID from the conflict response
                    int indexOfIDFromExistingFolder = txtVal.indexOf("\"id\":\"");
                    if (indexOfIDFromExistingFolder != -1)
                    {
                        indexOfIDFromExistingFolder += 6;
                        String idSubStr = txtVal.substring(indexOfIDFromExistingFolder);
                        int idxEnd = idSubStr.indexOf("\"");
                        if (idxEnd != -1)
                        {
                            folderId = idSubStr.substring(0, idxEnd);
                        }
                    }
                    else if(!ProgressActivity.mProgressCanceled)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                    }
                }
                else if((this.mStatusCode == 401) && !ProgressActivity.mProgressCanceled)
                {
                    // authorization failure
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            // The retry starts from the root again, not from the subfolder step.
                            return Box_GetFolderID(folderName);
                        }
                    }
                }
                else if(!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,txtVal);
                }
            }
            else if(this.mIsFileTransfer && this.mFiletransferDownloadIsRunning && !ProgressActivity.mProgressCanceled && this.mTransferJob.mUseAdditionalSubdir)
            {
                // use additional subdir to download from
                String subFolderName = this.mTransferJob.mDownloadIdHash;

                // This reads the app folder listing, so the subfolder is matched by name among its
                // items.
                httpsUrl = new URL("https://api.box.com/2.0/folders/" + folderId);
                mHttpsConnection = (HttpsURLConnection)httpsUrl.openConnection();
                mHttpsConnection.setAllowUserInteraction(false);
                mHttpsConnection.setInstanceFollowRedirects(true);
                mHttpsConnection.setUseCaches(false);
                mHttpsConnection.setRequestMethod("GET");
                mHttpsConnection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
                mHttpsConnection.connect();

                // read server responses
                if ((this.mStatusCode = mHttpsConnection.getResponseCode()) >= 400)
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getErrorStream()));
                else
                    reader = new BufferedReader(new InputStreamReader(mHttpsConnection.getInputStream()));

                builder = new StringBuilder();
                // check server response for file/folder
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();
                String txtVal = builder.toString();

                if (this.mStatusCode == 200)
                {
                    // got the folder content from Cloud drive
                    // get ID of subfolder from content
                    folderId = Box_GetIDfromFolderContent(txtVal, subFolderName, true);
                }
                else if (this.mStatusCode == 401 && !ProgressActivity.mProgressCanceled)
                {
                    // authorization problem
                    if(this.mRefreshAuthCounter >= 10)
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed),this.mStatusCode,null);
                    }
                    else
                    {
                        this.mRefreshAuthCounter++;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.Box_RefreshAuth(mFiletransferDownloadIsRunning, mRefreshToken, false);
                        UpdateAuthData();

                        if(!ProgressActivity.mProgressCanceled && !mAccessToken.isEmpty())
                        {
                            return Box_GetFolderID(folderName);
                        }
                    }
                }
                else if (!ProgressActivity.mProgressCanceled)
                {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error),this.mStatusCode,builder.toString());
                    return "";
                }
            }
        }
        catch (IOException e)
        {
            // After an I/O error, the method returns whatever id was resolved before the failure.
            // That may be the app folder id rather than the subfolder id.
            ToastActivity.ShowToast(App.getContext().getString(R.string.error),0,null);
        }

        return folderId;
    }

}
