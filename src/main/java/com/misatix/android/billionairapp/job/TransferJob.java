/*
 * Holds a queued upload or download that can be written to the "get2clouds_jobs" preferences and
 * rebuilt from them, using keys suffixed with its queue index. run hands the job to a FileTransfer
 * for its selected profile, which first tries to resume it from its registry, then falls back to
 * starting an upload or download by mTransferType. save and load use the same key names: four
 * common fields plus a separate set for each type. A field survives a restart only if both methods
 * handle it.
 */
package com.misatix.android.billionairapp.job;

import android.content.SharedPreferences;
import android.net.Uri;

import com.misatix.android.billionairapp.App;
import com.misatix.android.billionairapp.FileTransfer;

import java.util.LinkedList;
import java.util.List;

public class TransferJob extends BackgroundJob {

	public long mID;

	public static int UPLOAD = 1;
	public static int DOWNLOAD = 2;
	/**
	 * Holds UPLOAD (1), DOWNLOAD (2), or 0 for neither. For type 0, save and load handle only the
	 * common keys.
	 */
	public int mTransferType;

	public String mSenderName;
	public String mReceiverName;
	public String mSenderEmail;
	public String mReceiverEmail;
	public String mReceiverId;
	public String mSenderId;
	public String mComment;

	/**
	 * The files to upload. The default constructor leaves this null; load rebuilds it as a
	 * LinkedList for upload jobs.
	 */
	public List<Uri> mUrisToUpload;
	public boolean mPersistUris;
	public String mSizesToUpload;
	public long mAllSizesToUpload;
	public String mNamesToUpload;
	public boolean mAutoGenEncPW;

	public int mSelectedProfile;
	public boolean mRequestSelfie;
	public boolean mUseMessenger;

	public Uri mOpenUri;
	public long mNoteIdToUpdate;

	public String mDownloadIdHash;

	public boolean mRestartedByUser;

	public boolean mUseAdditionalSubdir;

	// progress data for active transfers
	public long mProgress;
	public long mProgressMax;

	public boolean mIsOmegaFiletransfer;
	
	public boolean mAutoLoad;

	/**
	 * Defaults for a new job. load starts from these and overwrites only the fields stored for the
	 * job's type.
	 */
	public TransferJob() {
		super();
		
		mID = 0;
		mTransferType = 0;
		mSenderName = "";
		mReceiverName = "";
		mSenderEmail = "";
		mReceiverEmail = "";
		mReceiverId = "";
		mSenderId = "";
		mComment = "";
		mUrisToUpload = null;
		mPersistUris = false;
		mSizesToUpload = "";
		mAllSizesToUpload = 0;
		mNamesToUpload = "";
		mAutoGenEncPW = true;
		
		mSelectedProfile = -1;
		
		mRequestSelfie = false;
		
		mUseMessenger = true;
		
		mOpenUri = Uri.parse("");
		mNoteIdToUpdate = 0;

		mDownloadIdHash = "";

		mRestartedByUser = false;
		
		mUseAdditionalSubdir = false;
		
		mProgress = 0;
		mProgressMax = 0;
		
		mIsOmegaFiletransfer = false;
		
		mAutoLoad = false;
		
		name = "Transfer";
	}

	/**
	 * Copies field by field, so mUrisToUpload and the Uri objects are shared with the template,
	 * not duplicated. The no-argument constructor is not called, so name stays "BaseJob", and
	 * mUseAdditionalSubdir, mProgress, mProgressMax and mAutoLoad keep Java defaults (false or 0).
	 */
	public TransferJob(TransferJob templateJob) {

		super();
		
		mID = templateJob.mID;
		mTransferType = templateJob.mTransferType;
		mSenderName = templateJob.mSenderName;
		mReceiverName = templateJob.mReceiverName;
		mSenderEmail = templateJob.mSenderEmail;
		mReceiverEmail = templateJob.mReceiverEmail;
		mReceiverId = templateJob.mReceiverId;
		mSenderId = templateJob.mSenderId;
		mComment = templateJob.mComment;
		mUrisToUpload = templateJob.mUrisToUpload;
		mPersistUris = templateJob.mPersistUris;
		mSizesToUpload = templateJob.mSizesToUpload;
		mAllSizesToUpload = templateJob.mAllSizesToUpload;
		mNamesToUpload = templateJob.mNamesToUpload;
		mAutoGenEncPW = templateJob.mAutoGenEncPW;
		mSelectedProfile = templateJob.mSelectedProfile;
		mRequestSelfie = templateJob.mRequestSelfie;
		mUseMessenger = templateJob.mUseMessenger;
		mOpenUri = templateJob.mOpenUri;
		mNoteIdToUpdate = templateJob.mNoteIdToUpdate;
		mDownloadIdHash = templateJob.mDownloadIdHash;
		mRestartedByUser = templateJob.mRestartedByUser;
		mIsOmegaFiletransfer = templateJob.mIsOmegaFiletransfer;
	}

	@Override
	public void run() {
		FileTransfer ftMainThread = new FileTransfer(mSelectedProfile);

		// If the registry path starts the transfer, the type-based start below is skipped.
		if (ftMainThread.StartFiletransferFromRegistry(this)) {
			return;
		}

		// For an unknown type, the queue moves on only when mRestartedByUser is false. Otherwise
		// run returns and does nothing.
		if (mTransferType == UPLOAD) {
			ftMainThread.StartFiletransferUpload(this);
		} else if (mTransferType == DOWNLOAD) {
			ftMainThread.StartFiletransferDownload(this);
		} else if (!mRestartedByUser) {
			// unknown transfer type: drop this job and continue with the next one
			App.mJobPool.removeFirstAndStartNext();
		}
	}

	@Override
	public void save(int i) {

		SharedPreferences prefs = App.getContext().getSharedPreferences("get2clouds_jobs", 0);
		SharedPreferences.Editor ed = prefs.edit();
		
		// These four keys are written for every type. mRestartedByUser and the progress fields are
		// never stored, so a reloaded job has their constructor defaults.
		ed.putInt("TransferType"+i, mTransferType);
		ed.putLong("jobid"+i, mID);
		ed.putString("downloadIdHash"+i, mDownloadIdHash);
		ed.putBoolean("useMessenger"+i, mUseMessenger);

		if (mTransferType == UPLOAD) {
			// one URI a line, in the order of NamesToUpload/SizesToUpload, scheme kept (content:// picks)
			StringBuilder strUrisToUpload = new StringBuilder();
			// mUrisToUpload must be non-null for an upload job here. Each Uri is followed by a
			// newline, so the Uris a and b are stored as "a\nb\n".
			for (Uri res : mUrisToUpload)
				strUrisToUpload.append(res.toString()).append('\n');

			ed.putString("SenderName"+i, mSenderName);
			ed.putString("ReceiverName"+i, mReceiverName);
			ed.putString("SenderEmail"+i, mSenderEmail);
			ed.putString("ReceiverEmail"+i, mReceiverEmail);
			ed.putString("ReceiverId"+i, mReceiverId);
			ed.putString("Comment"+i, mComment);
			ed.putString("UriListToUpload"+i, strUrisToUpload.toString());
			ed.putBoolean("PersistUris"+i, mPersistUris);
			ed.putString("SizesToUpload"+i, mSizesToUpload);
			ed.putLong("AllSizesToUpload"+i, mAllSizesToUpload);
			ed.putString("NamesToUpload"+i, mNamesToUpload);
			ed.putBoolean("AutoGenEncPW"+i, mAutoGenEncPW);

			ed.putBoolean("requestSelfie"+i, mRequestSelfie);
			// mSelectedProfile is stored only for uploads. A loaded download keeps -1 from the
			// constructor, so run builds FileTransfer(-1).
			ed.putInt("selectedProfile"+i, mSelectedProfile);
		} else if (mTransferType == DOWNLOAD) {

			ed.putString("OpenUri"+i, mOpenUri.toString());
			ed.putLong("noteId"+i, mNoteIdToUpdate);

			ed.putString("SenderId"+i, mSenderId);
			ed.putString("Comment"+i, mComment);
		}

		// apply() queues the write in the background. JobPool.save then stores jobCount with
		// commit().
		ed.apply();
	}

	public static BackgroundJob load(int i) {
		TransferJob job = new TransferJob();

		SharedPreferences prefs = App.getContext().getSharedPreferences("get2clouds_jobs", 0);

		// A missing or unknown type reads as 0, and every type-specific field then keeps its
		// constructor default.
		job.mTransferType = prefs.getInt("TransferType"+i, 0);
		job.mID = prefs.getLong("jobid"+i, 0);
		job.mDownloadIdHash = prefs.getString("downloadIdHash"+i, "");
		// These fallbacks differ from the constructor defaults: a missing useMessenger reads as
		// false, not true. Below, AutoGenEncPW likewise reads as false instead of true, and
		// selectedProfile reads as 0 instead of -1.
		job.mUseMessenger = prefs.getBoolean("useMessenger"+i, false);

		if (job.mTransferType == UPLOAD) {
			job.mSenderName = prefs.getString("SenderName"+i, "");
			job.mReceiverName = prefs.getString("ReceiverName"+i, "");
			job.mSenderEmail = prefs.getString("SenderEmail"+i, "");
			job.mReceiverEmail = prefs.getString("ReceiverEmail"+i, "");
			job.mReceiverId = prefs.getString("ReceiverId"+i, "");
			job.mComment = prefs.getString("Comment"+i, "");

			String strUrisToUpload = prefs.getString("UriListToUpload"+i, "");


			job.mUrisToUpload = new LinkedList<Uri>();
			// split drops trailing empty strings, so "a\nb\n" gives a and b. An empty stored
			// string gives one empty element, which the isEmpty check skips, leaving an empty
			// list.
			for (String res : strUrisToUpload.split("\n"))
				if (!res.isEmpty())
					job.mUrisToUpload.add(Uri.parse(res));

			job.mPersistUris = prefs.getBoolean("PersistUris"+i, false);
			job.mSizesToUpload = prefs.getString("SizesToUpload"+i, "");
			job.mAllSizesToUpload = prefs.getLong("AllSizesToUpload"+i, 0);
			job.mNamesToUpload = prefs.getString("NamesToUpload"+i, "");
			job.mAutoGenEncPW = prefs.getBoolean("AutoGenEncPW"+i, false);

			job.mRequestSelfie = prefs.getBoolean("requestSelfie"+i, false);
			job.mSelectedProfile = prefs.getInt("selectedProfile"+i, 0);
		} else if (job.mTransferType == DOWNLOAD) {
			// Only downloads restore mOpenUri. Loaded uploads keep the empty Uri from the
			// constructor, which is what isUriAlreadyInQueue compares for them.
			job.mOpenUri = Uri.parse(prefs.getString("OpenUri"+i, ""));
			job.mNoteIdToUpdate = prefs.getLong("noteId"+i, 0);

			job.mSenderId = prefs.getString("SenderId"+i, "");
			job.mComment = prefs.getString("Comment"+i, "");
		}

		return job;
	}

}
