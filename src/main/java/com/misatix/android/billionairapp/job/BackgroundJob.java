package com.misatix.android.billionairapp.job;

import com.misatix.android.billionairapp.App;

/**
 * Base type for entries of the app job pool; subclasses override run and save.
 */
public class BackgroundJob {

	public int type = 0;
	public String name = "BaseJob";

	protected boolean isRunning = false;

	// this is a base job for the job pool
	// 
	// starting the base job will trigger the jobs removal 
	public void run() {
		App.mJobPool.removeFirstAndStartNext();
	}

	/**
	 * Every stored job is restored as a TransferJob, whatever type it was saved as.
	 */
	public static BackgroundJob load(int index) {
		return TransferJob.load(index);
	}

	public void save(int index) {
		
	}
}
