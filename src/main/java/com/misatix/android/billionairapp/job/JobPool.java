/*
 * Keeps an in-memory first-in, first-out queue of background jobs and mirrors it to the
 * "get2clouds_jobs" preferences. Only the head job runs. add starts a job when it is the only
 * entry, and a job that finishes or is dropped calls removeFirstAndStartNext, which removes the
 * head, saves the queue and runs the new head. Each change is saved by index, and jobCount tells
 * load how many indices to read back.
 */
package com.misatix.android.billionairapp.job;

import android.content.SharedPreferences;

import com.misatix.android.billionairapp.App;
import com.misatix.android.billionairapp.FileTransfer;
import com.misatix.android.billionairapp.FileTransferActivity;
import com.misatix.android.billionairapp.R;
import com.misatix.android.billionairapp.ToastActivity;

import java.util.LinkedList;

public class JobPool {

	public FileTransferActivity viewer;
	LinkedList<BackgroundJob> jobs;

	public JobPool() {
		 jobs = new LinkedList<BackgroundJob>();
	}
	
	/**
	 * Scans the saved entries, not the in-memory list, so the answer reflects the last save. Each
	 * loaded entry is a TransferJob because BackgroundJob.load delegates to TransferJob.load.
	 */
	public boolean isUriAlreadyInQueue(String uri) {
		SharedPreferences prefs = App.getContext().getSharedPreferences("get2clouds_jobs", 0);
	    int size = prefs.getInt("jobCount", 0);
		for (int i=0;i<size;++i) {
			
			TransferJob job = (TransferJob)BackgroundJob.load(i);
			if (job.mOpenUri.toString().equals(uri))
				return true;
		}
		return false;
	}
	
	public void add(BackgroundJob job) {

		jobs.add(job);
		// The new job is saved before it can start running.
		App.mJobPool.save();
		// A size of 1 means the queue was empty, so the job starts at once. Otherwise it waits and
		// a "queued" transfer note is created for it.
		if (jobs.size() == 1) {
			job.run();
		} else {
			ToastActivity.ShowToast(App.getContext().getString(R.string.jobQueued), 0, "");
			
			FileTransfer ft = new FileTransfer(-1);
			// Only TransferJob instances may wait behind a running job, or this cast throws.
			ft.mTransferJob = (TransferJob)job;
			ft.createFiletransferNote(App.getContext().getString(R.string.filetransferQueued));
		}
	}

	public void save() {

		int i = 0;

		for (BackgroundJob job : jobs) {

			// Indices run from 0 in queue order, so saving two jobs sets jobCount to 2. Keys left
			// over from a longer earlier queue stay stored, but they lie at or above jobCount and
			// load ignores them.
			job.save(i++);
		}
		
		SharedPreferences prefs = App.getContext().getSharedPreferences("get2clouds_jobs", 0);
		prefs.edit().putInt("jobCount", i).commit();
	}

	public void load() {

		// Cleared first so that a second call to load does not add the jobs twice.
		jobs.clear();
		
		SharedPreferences prefs = App.getContext().getSharedPreferences("get2clouds_jobs", 0);

	    int size = prefs.getInt("jobCount", 0);

		for (int i=0;i<size;++i) {
			BackgroundJob job = BackgroundJob.load(i);
			jobs.add(job);
		}
	}

	public int getJobsSize() {

		return jobs.size();
	}

	public void startFirst() {

		if (jobs.size() > 0)
			jobs.getFirst().run();
	}

	public void startJob(BackgroundJob job) {

		job.run();
	}

	public void removeFirstAndStartNext() {

		try {
			if (jobs.size() > 0)
				jobs.removeFirst();
		} catch (Exception e) {
		}


		if (viewer != null)
			viewer.updateJobPool();

		App.mJobPool.save();

		if (jobs.size() > 0) {
			jobs.getFirst().run();
		}
	}
	
	public void removeJob(BackgroundJob job) {

		try {
			if (jobs.size() > 0)
				jobs.remove(job);
		} catch (Exception e) {
		}

		App.mJobPool.save();

	}	

	public TransferJob getJob(int index) {

		// Only an empty queue returns null. An index past the end of a non-empty queue throws.
		if (jobs.size() == 0)
			return null;
		return (TransferJob)jobs.get(index);
	}

	public TransferJob getJobViaDownloadIdHash(String idHash) {

		for (int i=0;i<jobs.size();++i) {
			TransferJob job = (TransferJob)jobs.get(i);

			if (job.mDownloadIdHash.equals(idHash)) {
				return job;
			}
		}

		return null;
	}

}
