package com.misatix.android.billionairapp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.misatix.android.billionairapp.job.TransferJob;
import java.io.ByteArrayInputStream;

public class FileTransfer {

	
    public TransferJob mTransferJob;
    
    private byte[] mWriteBuf = null;
	private int mWriteBufSize = 0;
	private long mAllFilesSize = 0, mCurrentFileSize = 0;

	
	private long m_BytesComplete = 0;
	private long m_BytesCompleteForCurrentFile = 0;
	private boolean mIsFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;
    private double m_BytesWrittenProgressFactor = 0;
    private long m_BytesWritten = 0;
    private int mSelectedProfile = -1;
	private int mStatusCode = 0;
	private String mUsername = "", mPassword = "";
	private String mSftpPath = "";
	private String mHostname = "";
	private int mPort = -1;
	
	private boolean mShowTransferProgress = false;
	private boolean mShowSyncProgress = false;
	

	private boolean Sftp_UploadFile(String f, int job) {
		JSch jsch = null;
		Session session = null;
		Channel _channel = null;
		boolean success = false;
		
		// ==========================================================================

		// check username and password
		if (mUsername.length() == 0 || mPassword.length() == 0) {
			mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
			mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
			if (mUsername.length() == 0 || mPassword.length() == 0) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
				return false;
			}
		}
		
		if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
			mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
			mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
			mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
				return false;
			}				
		}

		// ==========================================================================
		
		try {
			jsch = new JSch();
			session = jsch.getSession(mUsername, mHostname, mPort);
			java.util.Properties config = new java.util.Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(mPassword);			
			session.connect();
			_channel = session.openChannel("sftp");
			_channel.connect();
			ChannelSftp c = (ChannelSftp)_channel;
			String path = Sftp_GetFullpath(c);

			// check if we need to create folders with the sftp server
			if (mIsFileTransfer) {
				if (!mFiletransferDownloadIsRunning) { // upload only
					// add path (subfolder)
					if (mTransferJob.mUseAdditionalSubdir) {
						path += "/" + mTransferJob.mDownloadIdHash;
					}
				}
			}

			try {
				
				c.cd(path);
			}
			catch (SftpException e) {
				// other errors are ignored and the upload goes on in the current folder
				if (e.toString().contains("No such file")) {
					// create dir
					String[] folders = path.split("/");
					boolean p = true;
					for (int i = 0, len = folders.length; i < len; i++) {
						String f_ = folders[i];
	                    if (f_.length() > 0 && !f_.equals(".") && !f_.equals("..")) {
	                        if (p) {
	                        	p=false;
	                            f_ = "/" + f_;
	                        }
	                        try {
	                        	c.cd(f_);
							}
							catch (SftpException ex) {
								c.mkdir(f_);
								c.cd(f_);                            	
							}
	                    }
	                }
					c.cd(path);
				}
			}
			
			// trim buffer to the bytes to write
            byte[] buf = mWriteBuf;
			if (buf.length > mWriteBufSize) {
				byte[] bufNew = new byte[mWriteBufSize];
				System.arraycopy(buf, 0, bufNew, 0, mWriteBufSize);
				buf = bufNew;
			}
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			
			class ProgressMonitor implements SftpProgressMonitor {

				long writtenTotal = 0;
				
				@Override
				public void init(int op, String src, String dest, long max) {}

				@Override
				public boolean count(long count) {
					writtenTotal += count;
					if (mShowTransferProgress) {
						// progressDialog part 1 ==========================
						mTransferJob.mProgress = (long)(((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor));
						if (mTransferJob.mProgress > mAllFilesSize) mTransferJob.mProgress = mAllFilesSize;
						mTransferJob.mProgressMax = mAllFilesSize;
						if (mCurrentFileSize == mAllFilesSize) {
							ProgressActivity.showProgress((long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor), mAllFilesSize);
						}
						else {
							ProgressActivity.showProgress((long)((m_BytesCompleteForCurrentFile + writtenTotal) * m_BytesWrittenProgressFactor),
									mCurrentFileSize,
									(long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor), mAllFilesSize);
						}
					}
					else if (mShowSyncProgress) {
						ProgressActivity.showProgress((long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor),
	            				mAllFilesSize,
	            				(long)((m_BytesComplete + writtenTotal) * m_BytesWrittenProgressFactor) + (App.mTotalEffort - App.mRemainingEffort),
	            				App.mTotalEffort);
					}
					// progressDialog part 2 ==========================
					if (HandlePauseResumeCancel() == 1) {
						// false cancels the transfer
						return false;
					}
					return true;
				}

				@Override
				public void end() {}
			}
			
			ProgressMonitor monitor = new ProgressMonitor();
			if (job > 0) {
				f += "_" + job;
			}
			c.put(in, f, monitor, ChannelSftp.OVERWRITE);
			c.exit();
			
			m_BytesWritten = monitor.writtenTotal;
			if (m_BytesWritten == mWriteBufSize) mStatusCode = 200;							    		
				
    		int statusCodeSequence = mStatusCode;
    		
			
			if (statusCodeSequence == 200 && ProgressActivity.mProgressCanceled == false) {
				success = true;
			}			
		}
		catch (JSchException e) {
			if (e.toString().contains("Auth fail")) {
				mStatusCode = 401;
				ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, null);
			}
			else {
				if (e.toString().contains("UnknownHostException")) {
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
				}
				else if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
				|| e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
				}
				else {
					ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
				}
				
				e.printStackTrace();
			}
		}
		catch (SftpException e) {
			if (e.toString().contains("refused") || e.toString().contains("timed out") || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
					|| e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
			}
			else {
				ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
			}
			
			e.printStackTrace();
		}

		if (_channel != null) {
			_channel.disconnect();				
		}
		if (session != null) {
			session.disconnect();
		}
		return success;
	}
}
