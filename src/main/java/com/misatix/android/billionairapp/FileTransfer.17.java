package com.misatix.android.billionairapp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.misatix.android.billionairapp.job.TransferJob;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class FileTransfer
{
	private long    m_BytesComplete; // from other cloud files, but not from current file
	private long    m_BytesCompleteForCurrentFile;
	private long    m_BytesRead;
	private boolean mIsFileTransfer      = false;
	
	public  TransferJob                mTransferJob;

	private boolean mFiletransferDownloadIsRunning = false;
	
	private int     mSelectedProfile     = -1;

	private int     mStatusCode          = 0;

	private String  mUsername            = "";
	private String  mPassword            = "";
	private String  mHostname            = "";
	private int     mPort                = -1;
	private String  mSftpPath            = "";

	private boolean mShowTransferProgress = false;

	private boolean mShowSyncProgress    = false;
	private long    mAllFilesSize        = 0L;
	private long    mCurrentFileSize     = 0L;
	
	private byte[]  mReadBuf             = null;

	private boolean Sftp_DownloadFile(String fileName, int replaceCount)
	{
		// check for login data
		if (  (mUsername.length() == 0)
		   || (mPassword.length() == 0)
		   )
		{
			mUsername  = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
			if ((mUsername.length() == 0) || (mPassword.length() == 0))
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		// check sftp settings
		if (  (mHostname.length() == 0)
		   || (mSftpPath.length() == 0)
		   || (mPort == (int)-1)
		   )
		{
			mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
			mPort  = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if (  (mHostname.length() == 0)
			   || (mSftpPath.length() == 0)
			   || (mPort == (int)-1)
			   )
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
				return false;
			}
		}
		
		JSch    jsch    = null;
		Session session = null;
		Channel channel = null;
		try
		{
			jsch = new JSch();
			
			session = jsch.getSession(mUsername, mHostname, mPort);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(mPassword);
			session.connect();
			
			channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftp = (ChannelSftp) channel;
			
			String path = Sftp_GetFullpath(sftp);
			if (mIsFileTransfer)
			{
				if (  mFiletransferDownloadIsRunning && fileName.startsWith(mTransferJob.mDownloadIdHash)
				)
				{
					// the file lies in the download's own subfolder: strip the folder from the name
					int slash = fileName.indexOf('/');
					if(slash != -1)
					{
						fileName = fileName.substring(slash+1);
					}
					path = path + "/" + mTransferJob.mDownloadIdHash;
				}
			}

			ByteArrayOutputStream streamToDummy = new ByteArrayOutputStream(); // outputStream
			
			class ProgressMonitor implements SftpProgressMonitor
			{
				private long readTotal = 0L;
				
				@Override
				public void init(int op, String src, String dest, long max)
				{
				}
				
				@Override
				public boolean count(long newReadBytes)
				{
					readTotal += newReadBytes;
					
					if (mShowTransferProgress)
					{
						// why: use these values to report the progress to the progress observer
						mTransferJob.mProgress    = m_BytesComplete + readTotal;
						mTransferJob.mProgressMax = mAllFilesSize; // = all bytes of all files

						if (mCurrentFileSize == mAllFilesSize)
						{
							ProgressActivity.showProgress((m_BytesComplete+readTotal), mAllFilesSize);
						}
						else
						{
							ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + readTotal, mCurrentFileSize,
								                          m_BytesComplete                + readTotal, mAllFilesSize);
						}
					}
					else if (mShowSyncProgress)
					{
						// why: user wants to see what's going on
						ProgressActivity.showProgress(m_BytesCompleteForCurrentFile + readTotal, mCurrentFileSize,
												   App.mTotalEffort-App.mRemainingEffort + m_BytesComplete + readTotal, App.mTotalEffort);
					}
					
					if ( HandlePauseResumeCancel() == 1 )
					{
						// exit asap. 
						return false;
					}

					return true;
				}
				
				@Override
				public void end()
				{
				}
			};
			
			ProgressMonitor monitor = new ProgressMonitor();
			sftp.cd(path);
			sftp.get(fileName + (replaceCount>0 ? ("_"+replaceCount) : ""), streamToDummy, monitor);
			mReadBuf = new byte[(int) monitor.readTotal];
			System.arraycopy(streamToDummy.toByteArray(), 0, mReadBuf, 0, (int) monitor.readTotal);

			sftp.exit();
			
			m_BytesRead = monitor.readTotal;
			if (m_BytesRead>0)
			{
				mStatusCode = 200;
			}

			return ((mStatusCode == 200) && !ProgressActivity.mProgressCanceled);
		}
		catch (JSchException e)
		{
			if (e.toString().contains("Auth fail"))
			{
				mStatusCode = 401;
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401/*unauthorized*/, null);
			}
			else
			{
				if      (e.toString().contains("UnknownHostException"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601/*host not found*/, null);
				}
				else if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
				}
				else
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 602, e.toString());
				}
				e.printStackTrace();
			}
			
			return false;
		}
		catch (SftpException e)
		{
			if (e.toString().contains("No such file"))
			{
				mStatusCode = 404;
			}
			else
			{
				if    (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
				}
				else
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 603, e.toString());
				}
				e.printStackTrace();
			}
		}
		finally
		{
			if (channel != null)
			{
				channel.disconnect();
			}
			if (session != null)
			{
				session.disconnect();
			}
		}
		return false;
	}

	private boolean Sftp_DeleteFile(String fileName)
	{
		// check for login data
		if (  (mUsername.length() == 0)
		   || (mPassword.length() == 0)
		   )
		{
			mUsername  = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
			if ((mUsername.length() == 0) || (mPassword.length() == 0))
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}

		// check sftp settings
		if (  (mHostname.length() == 0)
		   || (mSftpPath.length() == 0)
		   || (mPort == (int)-1)
		   )
		{
			mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
			mPort  = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if (  (mHostname.length() == 0)
			   || (mSftpPath.length() == 0)
			   || (mPort == (int)-1)
			   )
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
				return false;
			}
		}

		JSch    jsch    = null;
		Session session = null;
		Channel channel = null;
		try
		{
			jsch = new JSch();
			
			session = jsch.getSession(mUsername, mHostname, mPort);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(mPassword);
			session.connect();
			
			channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftp = (ChannelSftp) channel;

			String path = Sftp_GetFullpath(sftp);

			// the cloud folder and the running download's folder have no numbered duplicates
			boolean deleteDuplicates;
			if (fileName.equals(getCloudFolderName()) || (mIsFileTransfer && mFiletransferDownloadIsRunning && fileName.equals(mTransferJob.mDownloadIdHash)))
			{
				deleteDuplicates = false;
			}
			else
			{
				deleteDuplicates = true;
			}

			// delete the file and then its duplicates "_1", "_2", ... until one is missing
			int deletedCount = 0;
			while (true)
			{
				try
				{
					String path2;
					if (deletedCount > 0)
					{
						path2 = path + "/" + fileName + "_" + deletedCount;
					}
					else
					{
						path2 = path + "/" + fileName;
					}
					mStatusCode = 204;  // 204 == deleted (no content to return). 404 == not found.
					sftp.rm(path2);
				}
				catch (SftpException e)
				{
					if (!e.toString().contains("No such file"))
					{
						mStatusCode = 600;
						ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600/*error*/, e.toString());
						e.printStackTrace();
					}
					else
					{
						mStatusCode = 404;
						// no action - as the file does not exists: nothing to do.
					}
				}
				
				if (mStatusCode == 204)
				{
					deletedCount++;
					if (deleteDuplicates)
					{
						continue;
					}
				}
				break;
			}

			return (deletedCount > 0);
		}
		catch (JSchException e)
		{
			if (e.toString().contains("Auth fail"))
			{
				mStatusCode = 401;
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401/*unauthorized*/, e.toString());
			}
			else
			{
				if    (e.toString().contains("UnknownHostException"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601/*host not found*/, null);
				}
				else if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
				}
				else
				{
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600/*error*/, e.toString());
				}
				e.printStackTrace();
			}
			
			return false;
		}
		catch (SftpException e)
		{
			if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset") || e.toString().contains("connection abort") || e.toString().contains("connection is closed"))
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0/*internet problem*/, e.toString());
			}
			else
			{
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600/*error*/, e.toString());
			}
			e.printStackTrace();
		}
		finally
		{
			if (channel != null)
			{
				channel.disconnect();
			}
			if (session != null)
			{
				session.disconnect();
			}
		}
		return false;
	}
}
