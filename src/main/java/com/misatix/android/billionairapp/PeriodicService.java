/*
 * A scheduled job that keeps the XMPP connection alive. Each run checks whether a phone number is
 * stored and, if so, restarts XMPP when it is not connected. It then reports the job finished
 * after 8 seconds and asks the system to reschedule it. The handler's pending callback is cleared
 * when the job is stopped or the service is destroyed.
 */
package com.misatix.android.billionairapp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class PeriodicService extends JobService {

    private Handler myHandler;

    int currentJobId = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        myHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Drops a pending jobFinished callback so it cannot run after the service is gone.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        try {
            String serverResponse = XMPPPhonenumber.mServerResponse;
        } catch (Throwable t){
        }

        try {
            // An empty stored phone number means the device never registered, so no connection is
            // attempted.
            if (!XMPPPhonenumber.ReadPhonenumber().isEmpty()) { // previously registered
                if (!App.XMPPGlobals.xmppIsConnected()) {
                    XMPPTransfer.writeMsgStatToLogFile("PeriodicService.onStartJob: not connected -> StartXmpp\n");
                    XMPPTransfer.StartXmpp(false);
                }
            }
        } catch (Throwable t) {
            // Errors are logged and not rethrown, so the delayed finish below is still scheduled.
            Log.e("PeriodicService", "onStartJob: XMPP restart failed", t);
        }

        myHandler.postDelayed(new Runnable() { @Override public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                jobFinished(params, true);
        }}, 8000);
        // Returning true tells the system the job keeps running until jobFinished is called;
        // passing true to jobFinished asks for a reschedule.
        return true; // isRunning
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        myHandler.removeCallbacksAndMessages(null);
        // Cancels the pending finish; returning false asks the system not to reschedule this
        // stopped run.
        return false;
    }
}
