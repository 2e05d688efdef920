package com.misatix.android.billionairapp;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import com.misatix.android.billionairapp.job.TransferJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileTransfer {
	
	private static int GP_GET = 1;
	private static int GP_PUT = 2;
	
	private boolean mIsFileTransfer = false;
	private boolean mFiletransferDownloadIsRunning = false;
	private int mSelectedProfile = -1;
	private int mSelectedCloudFiletransferUpload = -1;
	private String mAccessToken = "";
	private String mRefreshToken = "";
	private String mUsername = "";
	private String mPassword = "";
	private String mUserID = "";
	private String mBucketID = "";
	private int mWriteBufSize = 0;
	private byte[] mWriteBuf = null;
	
	public TransferJob mTransferJob;
	
	

	
	public boolean updateFiletransferNote(String msg, boolean isProgress, long progress, String downloadIdHash) {
		
		// With an explicit hash the note is updated whatever the current job is. Without one, only
		// a messenger transfer that is not an Omega transfer has a note to update.
		if (downloadIdHash == null) {
			if (mTransferJob == null) {
				return false;
			}
			
			if (!mTransferJob.mUseMessenger || mTransferJob.mIsOmegaFiletransfer) {
				return false;
			}
		}
		
		DataAdapter dba = new DataAdapter();
		dba.open(false);
		
		boolean returnValue = false;
		boolean contactExists = false;
		// The ident is escaped with sqlEscapeString because it is put straight into the WHERE
		// clause. With a null downloadIdHash the running job's hash is used, which the checks
		// above guarantee is set.
		DataAdapter.BotherMeNoteInfo botherMeNoteInfo = dba.fetchBotherMeNote("ident = " + DatabaseUtils.sqlEscapeString(downloadIdHash == null ? mTransferJob.mDownloadIdHash : downloadIdHash));
			
		if (botherMeNoteInfo != null) {
			contactExists = true;
		}
		
		
		if (contactExists) {
			
			
			// The timestamp is shifted by the server-vs-local offset in seconds, so an offset of 5
			// moves 12:00:00 to 12:00:05.
			final String timeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L));
			
			String txt = botherMeNoteInfo.getText();
			
			if (!isProgress) {
				if (!txt.isEmpty()) {
					txt += "\n";
				}

				txt += timeStamp + ": " + msg;
			}
			else {
				// Progress is capped at 100, so a value of 130 shows as "100%".
				if (progress > 100) {
					progress = 100;
				}
				
				String percentText = msg;
				
				
				
				if (msg.isEmpty()) {
					percentText = progress + "%";
				}

				
				
				percentText = "\n" + timeStamp + ": " + percentText;
				
				
				// Progress lines are replaced in place: if the last '%' comes after the last
				// newline, the final line is a progress line and gets swapped for the new one.
				// Otherwise the new progress line is appended, so earlier messages are kept.
				int pos = txt.lastIndexOf("%");
				int posLn = txt.lastIndexOf("\n");
				
				if (pos > posLn) {
					//percent sign at last position
					
					txt = txt.substring(0, posLn) + percentText;
				}
				else {
					//message at last position -> add percent text in new line
				
					txt += percentText;
				}
			}
			
			
			
			
			botherMeNoteInfo.setText(txt);
			dba.updateBotherMeNote(botherMeNoteInfo);
			returnValue = true;
		}
		else {
			returnValue = false;
		}
		
		dba.close();
		
		
		if (returnValue) {
			final String currentChatWith = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("currentChatWith", "");
			
			final String msgGroup = botherMeNoteInfo.getMsgGroup();
			
			if (msgGroup != null) {
				
				// The open chat view is only re-launched with SINGLE_TOP when it shows this note's
				// group, so it refreshes instead of stacking a new activity. substring(0, 32)
				// assumes the message group is at least 32 characters.
				if (msgGroup.startsWith(currentChatWith) && App.getChatViewActivityStarted() && ChatViewActivity.isActive) {
					
					Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("EXTRA_CHAT_WITH", botherMeNoteInfo.getMsgGroup().substring(0, 32));
					App.getContext().startActivity(intent);
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Resumes a persisted transfer on a background thread. It returns false only when the stored
	 * HTTP method for this job is neither GP_GET nor GP_PUT. True means the thread was started,
	 * not that the transfer succeeded.
	 */
	public boolean StartFiletransferFromRegistry(TransferJob transferJob) {
		
		mTransferJob = transferJob;
		

		final int httpMethod = App.getContext().getSharedPreferences("get2clouds_ft_settings", Context.MODE_PRIVATE).getInt("httpmet" + mTransferJob.mID, 0);
		
		if (httpMethod == GP_GET || httpMethod == GP_PUT) {

		}
		else {
			return false;
		}
		
		new Thread(new Runnable() {

            @Override
			public void run() {
				ProgressActivity.reset();
				
				ToastActivity.ToastMessageBox(App.getContext().getString(R.string.resume_filetransfer));
				
				if (httpMethod == GP_GET) {
					mFiletransferDownloadIsRunning = true;
				}
				
				if (httpMethod == GP_PUT) {
					
					// An upload needs authentication first. On failure, a non-Omega job leaves the
					// pool: a user-restarted job is removed directly, otherwise the head job is
					// dropped and the next one starts.
					if (auth.StartAuth(mSelectedProfile, false, true, false) == false) {
						if (mTransferJob.mIsOmegaFiletransfer == false) {
							
							if (mTransferJob.mRestartedByUser) {
								App.mJobPool.removeJob(mTransferJob);
							}
							else {
								App.mJobPool.removeFirstAndStartNext();
							}
						}
						return;
					}
					
				}
				

				// These global flags and the counter mark a transfer as running. Every early exit
				// after this point must undo them, as the upload path does.
				App.mFileTransferIsRunning = true;

				if (mTransferJob.mIsOmegaFiletransfer) {
					App.mOmegaFileTransferIsRunning = true;
				}

				App.mCurrentFiletransferDownloadID = mTransferJob.mDownloadIdHash;
				App.mRunningTransfers++;
				mIsFileTransfer = true;		

				ProgressActivity.showProgress(0L, 0L);
				updateFiletransferNote(App.getContext().getString(R.string.filetransferRestarted));
				
				
				
				FileTransferThread fileTransferThread = new FileTransferThread();
				fileTransferThread.ReadFiletransferSettingsFromRegistry();
				
				if (httpMethod == GP_PUT) {
					mTransferJob.mUseAdditionalSubdir = true;
					
					// Provider 3 and contacts whose flag 19 is set never use the extra
					// subdirectory. Otherwise any listed client version below 1150 turns it off.
					// Integer.parseInt throws if a stored version is not numeric.
					if (mSelectedCloudFiletransferUpload != 3 && !XMPPTransfer.getBoolFromContactDBbyUserid(mTransferJob.mReceiverId, 19)) {
						final String[] clientVersion = XMPPTransfer.getStringsFromContactDBbyUserid(mTransferJob.mReceiverId, 18);
						
						if (clientVersion != null) {
							for (int i = 0; i < clientVersion.length && clientVersion[i] != null; i++) {
								if (Integer.parseInt(clientVersion[i]) < 1150) {
									//receivers with a client version below 1150 get no additional subdirectory
									mTransferJob.mUseAdditionalSubdir = false;
								}
							}
						}
					}
					else {
						mTransferJob.mUseAdditionalSubdir = false;
					}
				}
				
				fileTransferThread.Run();
				
			}

		}).start();
		
		return true;
		
		
		
	}
	
	/**
	 * Starts a new upload on a background thread. Only one transfer runs at a time: if any
	 * transfer is already counted, a toast is shown and nothing changes.
	 */
	public void StartFiletransferUpload(TransferJob transferJob) {
		
		mTransferJob = transferJob;
		
		new Thread(new Runnable() {

            @Override
			public void run() {
				
				if (App.mRunningTransfers > 0) {
					ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
					return;
				}
				
				if (!XMPPTransfer.isInternetReachable(false)) {
					return;
				}
				
				mSelectedProfile = mTransferJob.mSelectedProfile;
	
		
				if (auth.StartAuth(mSelectedProfile, false, true, false) == false) {
					if (mTransferJob.mIsOmegaFiletransfer == false) {
						if (mTransferJob.mRestartedByUser) {
							App.mJobPool.removeJob(mTransferJob);
						}
						else {
							App.mJobPool.removeFirstAndStartNext();
						}
					}
					return;
				}
				
				
				if (mTransferJob.mUseMessenger && mTransferJob.mReceiverId.length() > 0) {
					
					final String oldPhoneNr = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 21);
					final String currentPhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
					final String alternativePhoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
					
					// The receiver's stored number is checked against this device's numbers. The
					// user is asked to choose only when an alternative number exists; otherwise
					// the current number is stored.
					if (oldPhoneNr == null || oldPhoneNr.length() == 0 || !oldPhoneNr.equals(currentPhoneNr) && (alternativePhoneNr != null && !oldPhoneNr.equals(alternativePhoneNr))) {
						
						if (alternativePhoneNr != null && alternativePhoneNr.length() > 0) {
							String choice_txt = App.getContext().getString(R.string.whichNumber) + "\n" + XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2) + " " + XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 5);
							choice_txt += ";" + currentPhoneNr;
							choice_txt += ";" + alternativePhoneNr;
							
							int choice = ToastActivity.KeepChoiceMessageBox(choice_txt);
							
							
							// Choice 3 cancels and releases the job the same way an auth failure
							// does. Nothing global has been marked as running yet, so there is
							// nothing to undo.
							if (choice == 3) {
								//cancel
								
								if (mTransferJob.mIsOmegaFiletransfer == false) {
									if (mTransferJob.mRestartedByUser) {
										App.mJobPool.removeJob(mTransferJob);
									}
									else {
										App.mJobPool.removeFirstAndStartNext();
									}
								}
								
								
								return;
							}
							
							if (choice == 2) {
								//alternative
								XMPPTransfer.updateXMPPContactInDBbyUserid(mTransferJob.mReceiverId, alternativePhoneNr, 21);
							}
							else {
								XMPPTransfer.updateXMPPContactInDBbyUserid(mTransferJob.mReceiverId, currentPhoneNr, 21);
							}
						}
						else {
							XMPPTransfer.updateXMPPContactInDBbyUserid(mTransferJob.mReceiverId, currentPhoneNr, 21);
						}
						
						
						
					}
				}
				
				
				App.mFileTransferIsRunning = true;

				if (mTransferJob.mIsOmegaFiletransfer) {
					App.mOmegaFileTransferIsRunning = true;
				}

				App.mCurrentFiletransferDownloadID = mTransferJob.mDownloadIdHash;
				App.mRunningTransfers++;
				mIsFileTransfer = true;
				
				
				ProgressActivity.reset();
				
				ResetGlobalCloudData(mSelectedProfile, 0, false);
				
				// A negative profile selects provider 8. Otherwise the credentials and settings
				// are read from keys suffixed with the profile number.
				mSelectedCloudFiletransferUpload = (mSelectedProfile < 0 ? 8 : FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile));
				mAccessToken = FileTransferActivity.getSharedPreferencesString("accessToken" + mSelectedProfile);
				mRefreshToken = FileTransferActivity.getSharedPreferencesString("refreshToken" + mSelectedProfile);
				mUserID = FileTransferActivity.getSharedPreferencesString("userID" + mSelectedProfile);
				mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
				mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);
				mBucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + mSelectedProfile);
				
				FileTransferThread fileTransferThread = new FileTransferThread();
				
				fileTransferThread.m_HttpMethod = GP_PUT;
				fileTransferThread.m_SrcFileNames = mTransferJob.mNamesToUpload;
				fileTransferThread.m_SrcFileSizes = mTransferJob.mSizesToUpload;
				// The cloud name is an MD5 of the file names plus the current time, so uploading
				// the same files twice gives different names.
				fileTransferThread.m_FileNameInCloud = FileTransferActivity.md5((fileTransferThread.m_SrcFileNames + System.currentTimeMillis()).getBytes());
				fileTransferThread.m_Uncompsize = mTransferJob.mAllSizesToUpload;

				if (mTransferJob.mPersistUris) {
					fileTransferThread.m_UrisToUpload = mTransferJob.mUrisToUpload;
				}
				else {
				
					// Without persisted URIs, each URI's content is copied into private storage
					// under m_SrcFileNames. Every URI is written to that same path, so only the
					// last copy remains. If openInputStream fails, is stays null and the read loop
					// throws.
					fileTransferThread.m_UrisToUpload = null;
					
					//copy original content to app private storage
					for (int i = 0; i < mTransferJob.mUrisToUpload.size(); i++) {
					
					
						InputStream is = null;
			
						try {
							is = App.getContext().getContentResolver().openInputStream(mTransferJob.mUrisToUpload.get(i));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
			    
			    
			    
						try {
					    
							OutputStream os = new FileOutputStream(new File(App.getContext().getFilesDir().getPath(), fileTransferThread.m_SrcFileNames));
					    
					    
							try {
								try {
									byte[] buffer = new byte[8192];
									int length;
								    
									while ((length = is.read(buffer)) != -1) {
										os.write(buffer, 0, length);
									}
								    
									os.flush();
								} finally {
									os.close();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				
				
				fileTransferThread.m_UncompsizeWritten = 0;
				fileTransferThread.m_FinishedChunks = 0;
		
				
				if (mTransferJob.mAutoGenEncPW) {
					SecureRandom rnd = new SecureRandom();
					// 130 random bits in base 32 followed by the current millisecond time make up
					// the generated password.
					BigInteger i = new BigInteger(130, rnd);
					
					fileTransferThread.m_EncryptPW = i.toString(32) + System.currentTimeMillis();
				}
				else {
					fileTransferThread.m_EncryptPW = ToastActivity.AskForNewFiletransferEncPW();
				
					// An empty password means the user cancelled. The running flags and counter
					// set above are rolled back before the job is released.
					if (fileTransferThread.m_EncryptPW.length() == 0) {
						
						App.mFileTransferIsRunning = false;

						if (mTransferJob.mIsOmegaFiletransfer) {
							App.mOmegaFileTransferIsRunning = false;
						}
						
						App.mCurrentFiletransferDownloadID = "";
						App.mRunningTransfers--;
						
						
						
						if (mTransferJob.mIsOmegaFiletransfer == false) {
						
							if (mTransferJob.mRestartedByUser) {
								App.mJobPool.removeJob(mTransferJob);
							}
							else {
								App.mJobPool.removeFirstAndStartNext();
							}
						}
						
						
						
						if (updateFiletransferNote(App.getContext().getString(R.string.filetransferCanceled)) == false) {
							createFiletransferNote(App.getContext().getString(R.string.filetransferCanceled));
						}
						return;
					}
				}

				ProgressActivity.showProgress(0L, 0L);
			
			
				mTransferJob.mUseAdditionalSubdir = true;
				
				if (mSelectedCloudFiletransferUpload != 3 && !mTransferJob.mReceiverId.isEmpty() && !XMPPTransfer.getBoolFromContactDBbyUserid(mTransferJob.mReceiverId, 19)) {
					final String[] clientVersion = XMPPTransfer.getStringsFromContactDBbyUserid(mTransferJob.mReceiverId, 18);
					
					if (clientVersion != null) {
						for (int i = 0; i < clientVersion.length && clientVersion[i] != null; i++) {
							if (Integer.parseInt(clientVersion[i]) < 1150) {
								//receivers with a client version below 1150 get no additional subdirectory
								mTransferJob.mUseAdditionalSubdir = false;
							}
						}
					}
					else {
						mTransferJob.mUseAdditionalSubdir = false;
					}
				}
				else {
					mTransferJob.mUseAdditionalSubdir = false;
				}
				
				
				
				// This fixed marker is compressed, encrypted with the transfer password and
				// uploaded as the "_0C_G2CFT" info file. mWriteBuf must be set before
				// LoadFileToCloud reads it.
				String cloudBuf = "get2clouds2transfer";
				String mInfoFilename = fileTransferThread.m_FileNameInCloud;
				
				String mInfoFilenameInCloud = mInfoFilename + "_0C_G2CFT";

				
				byte[] cloudBufArray = CompressAndEncryptCloudBuf(cloudBuf.getBytes(), fileTransferThread.m_EncryptPW);

				mWriteBufSize = cloudBufArray.length;
				mWriteBuf = cloudBufArray;
				
				
				if (fileTransferThread.LoadFileToCloud(mInfoFilenameInCloud, 0) == false) {
					// A user cancel already gives feedback, so the error toast is shown only for
					// real failures.
					if (ProgressActivity.mProgressCanceled == false) {
						ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
					}
					ProgressActivity.stopProgress();
					
					
					App.mFileTransferIsRunning = false;

					if (mTransferJob.mIsOmegaFiletransfer) {
						App.mOmegaFileTransferIsRunning = false;
					}
					
					App.mCurrentFiletransferDownloadID = "";
					App.mRunningTransfers--;

					
					
					if (mTransferJob.mIsOmegaFiletransfer == false) {
						
						if (mTransferJob.mRestartedByUser) {
							App.mJobPool.removeJob(mTransferJob);
						}
						else {
							App.mJobPool.removeFirstAndStartNext();
						}
					}
					
					if (updateFiletransferNote(App.getContext().getString(R.string.filetransferFailed)) == false) {
						createFiletransferNote(App.getContext().getString(R.string.filetransferFailed));
					}
					return;
				}
				
				
				// If no note exists yet, a new "started" note is created; an existing note instead
				// gets the "restarted" line.
				if (updateFiletransferNote(App.getContext().getString(R.string.filetransferRestarted)) == false) {
					createFiletransferNote(App.getContext().getString(R.string.filetransferStarted));
				}
				
				
				
				if (mTransferJob.mIsOmegaFiletransfer) {
					
					// The password is sent along only when it was generated, since a user-entered
					// password is never shared.
					final String autoGenEncPW = (mTransferJob.mAutoGenEncPW ? fileTransferThread.m_EncryptPW : "");
					
					SendUploadInfo(fileTransferThread.m_SrcFileNames, fileTransferThread.m_FileNameInCloud, fileTransferThread.m_Uncompsize, fileTransferThread.m_Compsize, autoGenEncPW, mTransferJob.mRequestSelfie, mTransferJob.mUseMessenger, fileTransferThread.m_SrcFileSizes);
				}
				
				fileTransferThread.Run();
				
			}

		}).start();
	}
	
}
