package com.misatix.android.billionairapp;
import android.provider.Settings;
import android.util.Base64;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("WeakerAccess")
public class FileTransfer
{
    private boolean mIsFileTransfer          = false;
    private boolean mFiletransferDownloadIsRunning = false;
    private int mSelectedProfile = -1;

    private int  mStatusCode = 0;
    private int  mRefreshAuthCounter = 0; // max. 10 refreshes
    private int  mRetryCounter = 0;
    private String mAccessToken = "";
    private String mBucketID = "";

    private long m_BytesWritten;
    private long m_BytesComplete;
    private long m_BytesCompleteForCurrentFile;
    private double m_BytesWrittenProgressFactor = 0;

    private boolean mShowTransferProgress = false;
    private boolean mShowSyncProgress     = false;
    private long mAllFilesSize            = 0;
    private long mCurrentFileSize         = 0;

    private int   mWriteBufSize = 0;
    private byte[] mWriteBuf = null;

    public static HttpsURLConnection mHttpsConnection;

    public TransferJob mTransferJob;



    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean GoogleStorage_GetBucketID( boolean aCreateNew )
    {
        String responseString = "";
        // The bucket name comes from the transfer job only for file transfer uploads; in every
        // other case it stays empty and is left out of the URL.
        String bucketName = ( mIsFileTransfer && ! mFiletransferDownloadIsRunning ? mTransferJob.mDownloadIdHash : "" );
        String deviceid = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String userid = XMPPTransfer.getSharedPreferencesString_Cached("myXmppUserid");
        String phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");

        // Without a user id and phone number the server cannot identify the account, so no request
        // is made.
        if( userid == null || userid.isEmpty() ||
            phonenumber == null || phonenumber.isEmpty() )
            return false;

        try
        {
            InputStreamReader myInputStreamReader;
            BufferedReader myBufferedReader;

            // bucket name is only passed for file transfer downloads
            HttpsURLConnection connection = ( mIsFileTransfer && ! mFiletransferDownloadIsRunning ?
                    (HttpsURLConnection) ( new URL("https://transfer.example/xmpp/get_bucketid.php?deviceid=" + deviceid + "&userid=" + userid + "&phonenumber=" + phonenumber + "&createnew=" + ( aCreateNew ? "1" : "0" ) + "&bucketname=" + bucketName)).openConnection()
                    : (HttpsURLConnection) ( new URL("https://transfer.example/xmpp/get_bucketid.php?deviceid=" + deviceid + "&userid=" + userid + "&phonenumber=" + phonenumber + "&createnew=" + ( aCreateNew ? "1" : "0" ) )).openConnection() );

            connection.setAllowUserInteraction( false );
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("GET");

            // Basic auth for the bucket id service uses a fixed user name with the password from
            // App.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("service-user:"+App.XMPP_URLS_PASSWORD).getBytes(), Base64.NO_WRAP).trim() );
            connection.connect();

            myInputStreamReader = new InputStreamReader(connection.getInputStream());
            myBufferedReader = new BufferedReader(myInputStreamReader, 8192);

            String line = myBufferedReader.readLine();
            // Only the first line of the response is used as the bucket id; an empty line or empty
            // body counts as failure.
            if( line != null && line.length() > 0 )
                responseString = line;

            myInputStreamReader.close();
            myBufferedReader.close();
        }
        catch( IOException e )
        {
            return false;
        }

        if( responseString.length() == 0 )
            return false;

        mBucketID = responseString;
        // The bucket id is cached per profile so later uploads can reuse it without asking the
        // server again.
        FileTransferActivity.putSharedPreferencesString( "bucketID" + mSelectedProfile, mBucketID );
        return true;
    }

    private boolean GoogleStorage_UploadFile( String filename, int aPart )
    {
        // An expired shared profile fails immediately, before any authorization or network work.
        if( GoogleStorage_SharedProfileIsExpired() )
        {
            if( mShowTransferProgress )
                ProgressActivity.stopProgress();
            ToastActivity.ShowToast( App.getContext().getString( R.string.authorizationFailed ),0,"" );
            return false;
        }

        // A missing token starts interactive authorization; progress is hidden while it runs and
        // shown again at zero afterwards.
        if( mAccessToken.length() == 0 && ! ProgressActivity.mProgressCanceled )
        {
            if( mShowTransferProgress )
                ProgressActivity.stopProgress();

            auth.GoogleStorage_StartAuth( true );
            UpdateAuthData();

            if( mAccessToken.length() == 0 )
            {
                ToastActivity.ShowToast( App.getContext().getString( R.string.authorizationFailed ), 0 ,null );
                return false;
            }

            if( mShowTransferProgress )
                ProgressActivity.showProgress( 0, 0);
        }

        // Checked again after authorization, since the user may cancel while it runs.
        if( ProgressActivity.mProgressCanceled )
            return false;


        try
        {
            // The bucket id is looked up in memory first, then in the per-profile preferences, and
            // only then requested from the server.
            if( mBucketID == null || mBucketID.length() == 0 )
            {
                mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
                if( mBucketID == null || mBucketID.length() == 0 )
                {
                    if( ! GoogleStorage_GetBucketID( false ) )
                    {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, "empty gsBucketID!");
                        return false;
                    }
                }
            }

            // Create bucket explicitly on first download
            if( mIsFileTransfer && mFiletransferDownloadIsRunning && filename.endsWith("_0C_G2CFT") )
                GoogleStorage_GetBucketID( true );


            final String bucketName = GoogleStorage_GetBucketName();
            // Parts after the first get a "_<part>" suffix; part 0 keeps the plain file name.
            final String partName = filename + (aPart > 0 ? "_" + aPart : "");
            HttpsURLConnection connection;
            URL url;
            url = new URL("https://www.googleapis.com/upload/storage/v1/b/" + bucketName + "/o?uploadType=media&name=" + getCloudFolderName() + "/" + partName);
            connection = (HttpsURLConnection) url.openConnection();
            // Stored in the static field so the connection is reachable from outside this method
            // while the upload runs.
            mHttpsConnection = connection;
            connection.setRequestMethod("POST");
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Chunked streaming sends the body without buffering it all in memory and without
            // knowing the length in advance.
            connection.setChunkedStreamingMode(8192);
            connection.connect();

            DataOutputStream myOutputStream;
            myOutputStream = new DataOutputStream( connection.getOutputStream() );
            if( mWriteBuf != null )
            {
                // write the buffer in chunks of 8192 bytes, updating the progress after each chunk
                long startOffset = 0;
                long endOffset = 0;
                while(startOffset < mWriteBufSize )
                {
                    long diff = mWriteBufSize - startOffset;
                    long copySize_max = 8192;
                    long copySize = ( diff > copySize_max ? copySize_max : diff );
                    endOffset = startOffset + copySize;

                    myOutputStream.write( Arrays.copyOfRange( mWriteBuf, (int) startOffset, (int) endOffset ),
                                            0, (int) copySize );
                    startOffset = endOffset;

                    if( mShowTransferProgress )
                    {
                        // Progress is scaled by m_BytesWrittenProgressFactor and capped at
                        // mAllFilesSize, so rounding or a large factor never reports more than the
                        // total.
                        mTransferJob.mProgress = (long) (( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor);
                        if( mTransferJob.mProgress > mAllFilesSize )
                            mTransferJob.mProgress = mAllFilesSize;
                        mTransferJob.mProgressMax = mAllFilesSize;

                        // With a single file the current-file and overall totals are equal, so
                        // only one progress pair is shown; otherwise both the per-file and overall
                        // values are reported.
                        if( mCurrentFileSize == mAllFilesSize )
                            ProgressActivity.showProgress( (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), mAllFilesSize );
                        else
                            ProgressActivity.showProgress( (long)( ( m_BytesCompleteForCurrentFile + endOffset ) * m_BytesWrittenProgressFactor ), mCurrentFileSize,
                                                           (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), mAllFilesSize );
                    }
                    else if( mShowSyncProgress )
                    {
                        ProgressActivity.showProgress( (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), mAllFilesSize,
                                App.mTotalEffort - App.mRemainingEffort + (long)( ( m_BytesComplete + endOffset ) * m_BytesWrittenProgressFactor), App.mTotalEffort );
                    }

                    // handle pause/resume/cancel from the GUI
                    if( HandlePauseResumeCancel() == 1 ) // 1: cancel
                        return false;
                }

                // Only reached when the whole buffer was written; a cancel returns before this,
                // leaving m_BytesWritten unchanged.
                m_BytesWritten = endOffset;
            }

            myOutputStream.flush();
            myOutputStream.close();

            BufferedReader responseReader;
            mStatusCode = connection.getResponseCode();
            // For status 400 and above the body is read from the error stream, since the input
            // stream then throws instead of returning the error text.
            if( mStatusCode >= 400 )
                responseReader = new BufferedReader( new InputStreamReader( connection.getErrorStream() ) );
            else
                responseReader = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
            String sResponse;
            StringBuilder builder = new StringBuilder();
            while( ( sResponse = responseReader.readLine() ) != null )
                builder = builder.append(sResponse);
            responseReader.close();

            if( mStatusCode == 200 )
            {
                // A cancel that arrives after a successful upload still reports failure.
                if( ! ProgressActivity.mProgressCanceled )
                {
                    return true;
                }
                else
                    return false;
            }
            else if( ( mStatusCode == 400 || mStatusCode == 401 ) && ! ProgressActivity.mProgressCanceled )
            {
                final String message = builder.toString();
                // Only these credential-related messages trigger a token refresh; any other 400 or
                // 401 falls through and returns false without a toast.
                if( message.contains("Invalid Credentials") || message.contains("authError") || message.contains("Login Required") || message.contains("invalid_grant") )
                {
                    // mRefreshAuthCounter is never reset in this method, so across all calls at
                    // most 10 refreshes happen before failing.
                    if( mRefreshAuthCounter >= 10 ) {
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
                    } else {
                        ++mRefreshAuthCounter;
                        auth.mSelectedProfile = mSelectedProfile;
                        auth.GoogleStorage_RefreshAuth(mFiletransferDownloadIsRunning, false);
                        UpdateAuthData();
                        // Retries the same part only with a non-empty token; the recursion ends
                        // through the counter or a refresh that yields no token.
                        if( ! ProgressActivity.mProgressCanceled && ! mAccessToken.isEmpty() )
                            return GoogleStorage_UploadFile( filename, aPart );
                    }
                }
            }
            else if( mStatusCode == 404 && ! ProgressActivity.mProgressCanceled )
            {
                // try again with a new bucket id
                if( GoogleStorage_GetBucketID( true ) )
                    return GoogleStorage_UploadFile( filename, aPart );
                else
                    ToastActivity.ShowToast( App.getContext().getString(R.string.error ),mStatusCode,builder.toString() );
            }
            else if( ((mStatusCode >= 500) && (mStatusCode <= 504)) || (mStatusCode == 429)) // server error or rate limit: retry with backoff
            {
                // Up to 20 retries in total, and mRetryCounter is also never reset here, so it
                // limits all retries of this object.
                if( mRetryCounter >= 20 || ProgressActivity.mProgressCanceled )
                {
                    if( ! ProgressActivity.mProgressCanceled )
                        ToastActivity.ShowToast( App.getContext().getString(R.string.error ),mStatusCode,builder.toString() );
                }
                else
                {
                    try
                    {
                        Random RandomMilliseconds = new Random();
                        // more than 1 seconds!
                        int n = RandomMilliseconds.nextInt(1000) + 1; // n = 1..1000
                        // Linear backoff with jitter: the retry with mRetryCounter 0 waits
                        // 1001..2000 ms and the one with mRetryCounter 3 waits 4001..5000 ms.
                        Thread.sleep( ( 1 + mRetryCounter ) * 1000 + n );
                    }
                    catch (InterruptedException e1)
                    {
                        // nothing to do here
                    }

                    ++mRetryCounter;
                    return GoogleStorage_UploadFile( filename, aPart );
                }
            }
            else
            {
                if( ! ProgressActivity.mProgressCanceled )
                {
                    // A 403 with quotaExceeded is reported as 507 so the toast shows a
                    // storage-full code instead of a permission error.
                    if( mStatusCode == 403 && builder.toString().contains("quotaExceeded") )
                        mStatusCode = 507;
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error ), mStatusCode, builder.toString());
                }
            }
        }
        catch( IOException e )
        {
            // Any I/O error, including from the recursive retries above, ends in a generic error
            // toast and a false result.
            ToastActivity.ShowToast( App.getContext().getString(R.string.error),0,null );
        }

        return false;
    }
}
