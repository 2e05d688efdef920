package com.misatix.android.billionairapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import com.misatix.android.billionairapp.job.TransferJob;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FileTransfer {
	public TransferJob mTransferJob;
	private boolean mIsFileTransfer = false;
	private boolean mIsMultiFileTransfer = false;
	private int mSelectedCloud = -1;
	private int mSelectedCloudFiletransferUpload = -1;
	private int mSelectedCloudFiletransferDownload = -1;
	private static int GP_GET=1;
	private static int GP_PUT=2;
	private int mStatusCode = 0;
	private long m_BytesWritten;
	private long m_BytesRead;
	private int mRefreshAuthCounter = 0;
	private int mRetryCounter = 0;

	private String mAccessToken = "";
	private String mRefreshToken = "";

	private String mUsername = "";
	private String mPassword = "";
	private String mHostname = "";
	private int mPort = -1;
	private String mSftpPath = "";

	private String mUserID = "";

	private int mWriteBufSize = 0;
	public static boolean mQuotaReceived = false;
	public static double mAvailable = 0.0; // GB

	public static HttpsURLConnection mHttpsConnection;

	private class FileTransferThread
	{
		private int m_HttpMethod = 0;
		private List<Uri> m_UrisToUpload = null;
		private String m_FileNameInCloud = "";
		private String m_SrcFileNames = "";
		private String m_SrcFileSizes = "";
		private String m_DestFileNames = "";
		private String m_DestFileSizes = "";
		private int m_FinishedChunks = 0;
		private long m_Uncompsize = 0;
		private long m_Compsize = 0;
		private long m_UncompsizeWritten = 0;
		private long m_UncompsizeRead = 0;
		private long m_CompsizeRead = 0;
		private String m_DecryptPW = "";
		private String m_EncryptPW = "";

		/**
		 * Uploads one file to the selected upload cloud and returns whether it succeeded. It also
		 * keeps the quota estimate in mAvailable, in GB, current.
		 */
		private boolean LoadFileToCloud(String fileName,int fnidx)
		{
			// reset the per-transfer counters
			mRetryCounter = 0;
			mStatusCode = 0;
			mRefreshAuthCounter = 0;

			// The quota check runs only for non-file-transfer uploads, and only once a quota has
			// been received and a write buffer size is known.
			if (!mIsFileTransfer)
			{
				if (mWriteBufSize > 0 && mQuotaReceived)
				{
					// Converts bytes to GB, e.g. a write buffer of 536870912 bytes gives 0.5,
					// which fails when 0.4 GB are left.
					double fsize = mWriteBufSize / (1024 * 1024 * 1024.0);
					if (fsize > mAvailable)
					{
						// Refused before any upload starts, so m_BytesWritten and mAvailable stay
						// unchanged.
						ToastActivity.ShowToast("Server error", 507, null);
						return false;
					}
				}
			}

			// Zeroed before dispatch because the quota update below subtracts whatever the upload
			// wrote.
			m_BytesWritten = 0;
			boolean uploadState = false;
			mSelectedCloud = mSelectedCloudFiletransferUpload;

			// Clouds 8 and 9 share one handler. Any other value, including -1 when no target is
			// set, falls to default and returns false.
			switch (mSelectedCloud)
			{
				case 1:
					uploadState = Sftp_UploadFile(fileName,fnidx);
					break;
				case 2:
					uploadState = OneDrive_UploadFile(fileName,fnidx);
					break;
				case 3:
					uploadState = Sugarsync_UploadFile(fileName,fnidx);
					break;
				case 4:
					uploadState = Box_UploadFile(fileName,fnidx);
					break;
				case 6:
					uploadState = Dropbox_UploadFile(fileName,fnidx);
					break;
				case 7:
					uploadState = GoogleDrive_UploadFile(fileName,fnidx);
					break;
				case 8:
				case 9:
					uploadState = GoogleStorage_UploadFile(fileName,fnidx);
					break;
				case 10:
					uploadState = Nextcloud_UploadFile(fileName,fnidx);
					break;
				default:
					break;
			}

			// Subtracts the bytes actually written, even on failure, and clamps at zero, e.g. 0.3
			// GB left minus 0.5 GB written becomes 0.0.
			if (!mIsFileTransfer) {
				if (mWriteBufSize > 0 && mQuotaReceived) {
					double fsize = (double) m_BytesWritten / (1024.0 * 1024.0 * 1024.0);
					mAvailable -= fsize;
					if(mAvailable<0.0)
					{
						mAvailable=0.0;
					}
				}
			}

			// The shared static connection is dropped after every upload, so it never outlives one
			// transfer.
			mHttpsConnection = null;
			return uploadState;
		}

		/**
		 * Downloads one file from the selected download cloud with the same dispatch as uploads
		 * and no quota check. Unknown cloud values return false.
		 */
		private boolean LoadFileFromCloud(String fileName,int fnidx)
		{
			boolean downloadState = false;

			// reset the per-transfer counters
			mRetryCounter = 0;
			mStatusCode = 0;
			mRefreshAuthCounter = 0;
			// Zeroed per file so the read count covers only this download.
			m_BytesRead = 0;

			mSelectedCloud = mSelectedCloudFiletransferDownload;
			switch (mSelectedCloud)
			{
				case 1:
					downloadState = Sftp_DownloadFile(fileName,fnidx);
					break;
				case 2:
					downloadState = OneDrive_DownloadFile(fileName,fnidx);
					break;
				case 3:
					downloadState = Sugarsync_DownloadFile(fileName,fnidx);
					break;
				case 4:
					downloadState = Box_DownloadFile(fileName,fnidx);
					break;
				case 6:
					downloadState = Dropbox_DownloadFile(fileName,fnidx);
					break;
				case 7:
					downloadState = GoogleDrive_DownloadFile(fileName,fnidx);
					break;
				case 8:
				case 9:
					downloadState = GoogleStorage_DownloadFile(fileName,fnidx);
					break;
				case 10:
					downloadState = Nextcloud_DownloadFile(fileName,fnidx);
					break;
				default:
					break;
			}

			mHttpsConnection = null;
			return downloadState;
		}

		/**
		 * Saves the job's transfer state under keys suffixed with the job ID, so each job has its
		 * own entries. Plain counters and names go to the shared settings file; passwords, tokens
		 * and connection details go through FileTransferActivity instead.
		 */
		private void WriteFiletransferSettingsToRegistry()
		{
			// The cloud saved is the upload target for PUT and the download target for any other
			// method.
			int curCld = (m_HttpMethod == GP_PUT) ? mSelectedCloudFiletransferUpload : mSelectedCloudFiletransferDownload;
			SharedPreferences.Editor editor = App.getContext().getSharedPreferences("get2clouds_ft_settings",Context.MODE_PRIVATE).edit();
			editor.putInt("clotype"+mTransferJob.mID, curCld);
			editor.putInt("httpmet"+mTransferJob.mID, m_HttpMethod);
			editor.putString("finaonsvr"+mTransferJob.mID, m_FileNameInCloud);

			// Stores the URIs joined by ";" so that the reader can split them again; this relies
			// on no URI string containing ";".
			if(m_UrisToUpload!=null)
			{
				String s = "";
				for (int j = 0; j < m_UrisToUpload.size(); j++) {
					if (s.length() > 0) {
						s += ";";
					}
					s += m_UrisToUpload.get(j).toString();
				}
				editor.putString("uritoup" + mTransferJob.mID, s);
			}

			// Both directions share the "archifina"/"archifisi" keys; which fields fill them
			// depends on the method, and the reader must branch the same way.
			if(m_HttpMethod==GP_GET)
			{
				editor.putString("archifina"+mTransferJob.mID, m_DestFileNames);
				editor.putString("archifisi"+mTransferJob.mID, m_DestFileSizes);
			}
			else if(m_HttpMethod==GP_PUT)
			{
				editor.putString("archifina"+mTransferJob.mID, m_SrcFileNames);
				editor.putString("archifisi"+mTransferJob.mID, m_SrcFileSizes);
			}
			editor.putBoolean("ismufitra"+mTransferJob.mID, mIsMultiFileTransfer);
			editor.putLong("dcsize"+mTransferJob.mID, m_Compsize);
			editor.putLong("dcsizer"+mTransferJob.mID, m_CompsizeRead);
			editor.putLong("ducsize"+mTransferJob.mID, m_Uncompsize);
			editor.putLong("ducsizer"+mTransferJob.mID, m_UncompsizeRead);
			editor.putLong("ducsizew"+mTransferJob.mID, m_UncompsizeWritten);
			editor.putInt("dfinisc"+mTransferJob.mID, m_FinishedChunks);
			editor.apply();
			FileTransferActivity.putSharedPreferencesString("encpw" + mTransferJob.mID, m_EncryptPW);
			FileTransferActivity.putSharedPreferencesString("decpw" + mTransferJob.mID, m_DecryptPW);
			FileTransferActivity.putSharedPreferencesString("acstok" + mTransferJob.mID, mAccessToken);
			FileTransferActivity.putSharedPreferencesString("rectok" + mTransferJob.mID, mRefreshToken);
			FileTransferActivity.putSharedPreferencesString("cacco" + mTransferJob.mID, mUsername);
			FileTransferActivity.putSharedPreferencesString("cpass" + mTransferJob.mID, mPassword);
			FileTransferActivity.putSharedPreferencesString("chost" + mTransferJob.mID, mHostname);
			FileTransferActivity.putSharedPreferencesString("cpath" + mTransferJob.mID, mSftpPath);
			FileTransferActivity.putSharedPreferencesInt("cport" + mTransferJob.mID, mPort);
		}

		private void ReadFiletransferSettingsFromRegistry()
		{
			SharedPreferences settings = App.getContext().getSharedPreferences("get2clouds_ft_settings", Context.MODE_PRIVATE);
			// A stored cloud type of 0 means no saved state for this job, so nothing else is read.
			int curCld=settings.getInt("clotype"+mTransferJob.mID,0);

			if(curCld==0)
			{
				// we have nothing to read here
				return;
			}

			// Resets the global cloud data before restoring, so fields not read back below keep
			// their reset values.
			ResetGlobalCloudData(-1,curCld,false);

			m_HttpMethod=settings.getInt("httpmet"+mTransferJob.mID,0);
			// Any method other than PUT restores the download target, matching how the writer
			// picks the cloud.
			if(m_HttpMethod==GP_PUT)
			{
				mSelectedCloudFiletransferUpload=curCld;
			}
			else
			{
				mSelectedCloudFiletransferDownload=curCld;
			}

			m_FileNameInCloud=settings.getString("finaonsvr"+mTransferJob.mID,"");
			if(m_HttpMethod==GP_GET)
			{
				// For downloads, a saved cloud file name starting with the job's download ID hash
				// marks a job that uses the extra subdirectory.
				if (m_FileNameInCloud.startsWith(mTransferJob.mDownloadIdHash))
				{
					mTransferJob.mUseAdditionalSubdir=true;
				}
				else
				{
					mTransferJob.mUseAdditionalSubdir=false;
				}
			}

			String s=settings.getString("uritoup"+mTransferJob.mID, "");
			// An empty stored string leaves the URI list null rather than empty, the same state
			// the writer skips saving.
			if((s!=null)&&(s.length()>0))
			{
				m_UrisToUpload = new ArrayList<>();
				String[] array = null;
				array = s.split(";");
				for (int j = 0; j < array.length; j++)
				{
					m_UrisToUpload.add(Uri.parse(array[j]));
				}
			}
			else
			{
				m_UrisToUpload=null;
			}

			if(m_HttpMethod==GP_GET)
			{
				m_DestFileNames = settings.getString("archifina" + mTransferJob.mID, "");
				m_DestFileSizes = settings.getString("archifisi" + mTransferJob.mID, "");
			}
			else if(m_HttpMethod==GP_PUT)
			{
				m_SrcFileNames = settings.getString("archifina" + mTransferJob.mID, "");
				m_SrcFileSizes = settings.getString("archifisi" + mTransferJob.mID, "");
			}

			mIsMultiFileTransfer=settings.getBoolean("ismufitra"+mTransferJob.mID, false);
			m_Compsize=settings.getLong("dcsize"+mTransferJob.mID,0);
			m_CompsizeRead=settings.getLong("dcsizer"+mTransferJob.mID,0);
			m_Uncompsize=settings.getLong("ducsize"+mTransferJob.mID,0);
			m_UncompsizeRead=settings.getLong("ducsizer"+mTransferJob.mID,0);
			m_UncompsizeWritten=settings.getLong("ducsizew"+mTransferJob.mID,0);
			m_FinishedChunks=settings.getInt("dfinisc"+mTransferJob.mID,0);

			m_EncryptPW = FileTransferActivity.getSharedPreferencesString("encpw" + mTransferJob.mID);
			m_DecryptPW = FileTransferActivity.getSharedPreferencesString("decpw" + mTransferJob.mID);
			mAccessToken = FileTransferActivity.getSharedPreferencesString("acstok" + mTransferJob.mID);
			mRefreshToken = FileTransferActivity.getSharedPreferencesString("rectok" + mTransferJob.mID);
			// "userid" is read and deleted here but never written by
			// WriteFiletransferSettingsToRegistry.
			mUserID = FileTransferActivity.getSharedPreferencesString("userid" + mTransferJob.mID);
			mUsername = FileTransferActivity.getSharedPreferencesString("cacco" + mTransferJob.mID);
			mPassword = FileTransferActivity.getSharedPreferencesString("cpass" + mTransferJob.mID);
			mHostname = FileTransferActivity.getSharedPreferencesString("chost" + mTransferJob.mID);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("cpath" + mTransferJob.mID);
			mPort = FileTransferActivity.getSharedPreferencesInt("cport" + mTransferJob.mID);
		}

		private void DeleteFiletransferSettingsFromRegistry()
		{
			// clear all file transfer settings
			SharedPreferences.Editor editor = App.getContext().getSharedPreferences("get2clouds_ft_settings",Context.MODE_PRIVATE).edit();
			// clear() drops every key in this settings file, including the entries of other job
			// IDs, not just this job's.
			editor.clear();
			editor.apply();

			// remove the per-job credentials and tokens
			FileTransferActivity.removeSharedPreferences("encpw" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("decpw" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("acstok" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("rectok" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("userid" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cacco" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cpass" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("chost" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cpath" + mTransferJob.mID);
			FileTransferActivity.removeSharedPreferences("cport" + mTransferJob.mID);
		}
	}

	/**
	 * Stores transfer history in transfers.db at schema version 1.
	 */
	public static class TransferDatabaseHelper extends SQLiteOpenHelper {

		TransferDatabaseHelper(Context context) {
			super(context, "transfers.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists transfers (timestamp integer not null, files text, partner text, sent boolean)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change drops the table, losing all stored transfer rows, before
			// recreating it.
			db.execSQL("DROP TABLE IF EXISTS transfers");
			onCreate(db);
		}
	}
}
