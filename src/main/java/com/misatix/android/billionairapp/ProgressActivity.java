/*
 * Shows a progress dialog for file transfers, contact syncing and generic waits, driven by static
 * state that worker threads set through the static show, stop and cancel methods. showProgress
 * stores the values and either launches this activity or posts progressFromExtern to the main
 * thread. That runnable builds or updates a DoubleProgressDialog from the stored fields. The
 * dialog's buttons set mProgressCanceled, mProgressHidden, mProgressPaused and mProgressResumed,
 * which the workers read back. A progress value of -1 is the stop signal, and it makes the
 * activity finish.
 */
package com.misatix.android.billionairapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

public class ProgressActivity extends Activity {
    public static boolean mProgressCanceled = false;
    public static boolean mProgressPaused = false;
    public static boolean mProgressResumed = false;
    public static boolean mProgressHidden = false;
    private static long mMaxProgress = 0;
    private static long mProgress = 0;
    private static long mSecondaryMaxProgress = 0;
    private static long mSecondaryProgress = 0;
    private static String mMessage = "";
    private static boolean mIsSyncContactsProgress = false;
    private static boolean mIsPleaseWaitProgress = false;
    private static boolean mShowCancelButton = false;
    private static boolean mShowHideButton = false;
    private static boolean mShowPauseResumeButtons = false;
    private static DoubleProgressDialog mProgressDlg = null;
    public static ProgressActivity mThisInstance;

    /**
     * Clears every flag and value before a new progress run, but turns the cancel button on,
     * unlike the field's initial value. In this class only reset clears the paused and resumed
     * flags.
     */
    public static void reset()
    {
        mProgressCanceled = false;
        mProgressPaused = false;
        mProgressResumed = false;
        mProgressHidden = false;
        mMaxProgress = 0;
        mProgress = 0;
        mSecondaryMaxProgress = 0;
        mSecondaryProgress = 0;
        mMessage = "";
        mIsSyncContactsProgress = false;
        mIsPleaseWaitProgress = false;
        mShowCancelButton = true;
        mShowHideButton = false;
        mShowPauseResumeButtons = false;
    }

    /**
     * Scales long values into the dialog's int range. Up to Integer.MAX_VALUE they pass through
     * unchanged. Above it, both value and max are divided by max / Integer.MAX_VALUE + 1; for a
     * max of 5,000,000,000 the divisor is 3, so the max becomes 1,666,666,666 and a value of
     * 3,000,000,000 becomes 1,000,000,000.
     */
    private static int toDialogValue(long value, long max) {
        if (max <= Integer.MAX_VALUE) return (int)value;
        return (int)(value / (max / Integer.MAX_VALUE + 1));
    }

    /**
     * Runs on the main thread and brings the dialog in line with the static fields: it finishes on
     * a stop or cancel, rebuilds the dialog when needed, then copies maxima, progress, message and
     * the pause label.
     */
    private Runnable progressFromExtern = new Runnable(){
        public void run()
        {

            // A negative progress is the stop signal sent by stopProgress and
            // stopSyncContactsProgress.
            if (mProgress < 0) {
                finish();
                return;
            }

            // The cancel flag finishes only file transfer progress; the contact-sync and
            // please-wait dialogs ignore it here.
            if (!mIsSyncContactsProgress && !mIsPleaseWaitProgress)
                if (mProgressCanceled) {
                    finish();
                    return;
                }

            if (mProgressDlg != null && mProgressDlg.isShowing())
                if(mProgressDlg.isIndeterminate() != (mMaxProgress==0)) { // change from indet to cont?
                    try {
                        mProgressDlg.dismiss();
                    } catch (Exception e) {}
                    mProgressDlg = null;
                }

            if (mProgressDlg == null) {
                mProgressDlg = new DoubleProgressDialog(ProgressActivity.this, R.style.MyAlertDialogTheme);

                if (mIsSyncContactsProgress) {
                    mProgressDlg.setTitle(R.string.pleaseWaitWhileUpdatingContacts);
                } else if (mIsPleaseWaitProgress) {
                    mProgressDlg.setTitle(R.string.pleaseWait);
                } else {
                    mProgressDlg.setTitle(R.string.fileTransferProgress);
                }

                // Back presses and outside touches cannot close the dialog; cancelling goes
                // through the cancel button or the activity's back-key handling.
                mProgressDlg.setCancelable(false);
                mProgressDlg.setCanceledOnTouchOutside(false);

                if (mShowCancelButton) {
                    mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mProgressCanceled = true;
                            FileTransfer.DisconnectHttpsConnection();
                            finish();
                        }
                    });
                    mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    mProgressCanceled = true;
                                    FileTransfer.DisconnectHttpsConnection();
                                    finish();
                                }
                            });
                }
                // Hiding finishes the activity while the work continues; after that, showProgress
                // makes no UI changes until reshowHiddenProgress. The button is only offered while
                // App.mOmegaFileTransferIsRunning is false.
                if (mShowHideButton && !App.mOmegaFileTransferIsRunning) {
                    mProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.hideprogress), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            mProgressHidden = true;
                            finish();
                        }
                    });
                }
                if (mShowPauseResumeButtons) {
                    mProgressDlg.setButton(DialogInterface.BUTTON_NEUTRAL,
                            mProgressPaused ? getString(R.string.resume) : getString(R.string.pause),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A tap while paused sets the resume flag, otherwise the pause
                                    // flag; the worker that reads these flags must clear them,
                                    // since this class does so only in reset.
                                    if (mProgressPaused) {
                                        mProgressResumed = true;
                                    } else {
                                        mProgressPaused = true;
                                    }
                                }
                            });
                }
            }
            // The dialog is kept across updates, so the neutral button's label is refreshed on
            // each run to match the current pause state.
            if (mShowPauseResumeButtons) {
                Button b = mProgressDlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (b != null) {
                    if (mProgressPaused) {
                        b.setText(getString(R.string.resume));
                    } else {
                        b.setText(getString(R.string.pause));
                    }
                }
            }
            // Values are scaled down to fit an int when totals exceed Integer.MAX_VALUE.
            if (mProgressDlg.getMax() != toDialogValue(mMaxProgress, mMaxProgress)) {
                mProgressDlg.setMax(toDialogValue(mMaxProgress, mMaxProgress));
            }
            if (mProgressDlg.getSecondaryMax() != toDialogValue(mSecondaryMaxProgress, mSecondaryMaxProgress)) {
                mProgressDlg.setSecondaryMax(toDialogValue(mSecondaryMaxProgress, mSecondaryMaxProgress));
            }
            mProgressDlg.setProgress(toDialogValue(mProgress, mMaxProgress)); // primary progress
            mProgressDlg.setSecondaryProgress(toDialogValue(mSecondaryProgress, mSecondaryMaxProgress));

            if (mMessage != "")
                mProgressDlg.setMessage(mMessage);

            // The maxima are set again just before show so a new dialog opens with the right
            // scale; show failures are ignored, for example when the activity is already
            // finishing.
            if (!mProgressDlg.isShowing()) {
                mProgressDlg.setMax(toDialogValue(mMaxProgress, mMaxProgress));
                mProgressDlg.setSecondaryMax(toDialogValue(mSecondaryMaxProgress, mSecondaryMaxProgress));
                try {
                    mProgressDlg.show();
                } catch (Exception e) {}
                App.fixDlgStyle(mProgressDlg);
            }
        }
    };

    /**
     * Posts to the main looper, so it may be called from any thread.
     */
    void updateProgress() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(progressFromExtern);
    }

    /**
     * Shows an indeterminate dialog (max 0) with no cancel or hide button.
     */
    public static void showSyncContactsProgress() {
        if (mProgressHidden) return;

        mIsPleaseWaitProgress = false;
        mIsSyncContactsProgress = true; // show please wait
        mShowCancelButton = false;
        mShowHideButton = false;
        showProgress(0, 0);
    }

    public static void stopSyncContactsProgress() {
        if (mProgressHidden) return;

        showProgress(-1, 0);
    }

    /**
     * Waits up to 10 × 200 ms for a dialog to exist, sends the stop, then blocks until onDestroy
     * clears the dialog. Because onDestroy runs on the main thread, this must be called from a
     * worker thread.
     */
    public static void waitUntilProgressIsEstablishedAndThenStopIt() {
        if (mProgressHidden) return;
        if (mProgressCanceled) return;

        int waitCnt = 0;
        while(mProgressDlg == null && waitCnt<10) {
            waitCnt++;
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }

        ProgressActivity.stopProgress();

        while(mProgressDlg != null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }
    }

    public static void stopProgress() {
        if (mProgressHidden) return;

        // An earlier stop already set -1, so repeated stop calls do nothing.
        if (mProgress == -1) return;

        showProgress(-1, 0);
    }

    /**
     * Sets progress for both bars and enables the cancel and hide buttons.
     */
    public static void showProgress(long progress, long maxProgress,
                             long secondaryProgress, long secondaryMaxProgress)
    {
        mShowCancelButton = true;
        mShowHideButton = true;

        mSecondaryProgress = secondaryProgress;
        mSecondaryMaxProgress = secondaryMaxProgress;

        showProgress(progress, maxProgress);
    }

    public static void showProgress(long progress, long maxProgress, boolean showCancelButton)
    {
        mShowCancelButton = showCancelButton;
        // Hiding is offered only when the total is known (maxProgress above 0).
        mShowHideButton = maxProgress > 0;

        showProgress(progress, maxProgress);
    }

    public static void showProgress(long progress, long maxProgress)
    {
        mProgress = progress;
        mMaxProgress = maxProgress;

        // 5 × 1024 × 1024 = 5,242,880 bytes; once turned on, pause/resume stays on until reset.
        if (maxProgress > 5*1024*1024) { // bigger than 5MB -> show pause/resume buttons
            mShowPauseResumeButtons = true; // show pause/resume buttons
        }

        // The job pool viewer is notified even while the dialog is hidden.
        FileTransferActivity vr = App.mJobPool.viewer;
        if (vr != null) {
            vr.updateJobPool();
        }

        if (mProgressHidden) {
            return;
        } else if (mThisInstance == null && mProgress != -1) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            Intent intent = new Intent(App.getContext(), ProgressActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent);
        } else if (mThisInstance != null) {
            mThisInstance.updateProgress();
        } else {
            // A stop arrived with no instance yet, perhaps while a launch is still pending, so
            // this thread waits up to 25 × 200 ms = 5 s for the instance and then passes the stop
            // on.
            new Thread(new Runnable() { public void run() {
                int waitCnt = 25; // 5 sec
                while (mThisInstance == null && waitCnt>0) {
                    waitCnt--;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                    }
                }
                if (mThisInstance != null) {
                    mThisInstance.updateProgress();
                }
            }}, "SyncAndConnectThread").start();
        }
    }

    public static void setMessage(String message)
    {
        mMessage = message;
        if (mMessage != "") {
            if (mProgressDlg != null)
                mProgressDlg.setMessage(mMessage);
        }
    }

    /**
     * If no dialog exists, it replays the stored values through the four-argument showProgress,
     * which also turns the cancel and hide buttons back on.
     */
    public static void reshowHiddenProgress() {
        mProgressHidden = false;

        if (mProgressDlg==null) {
            showProgress(mProgress, mMaxProgress, mSecondaryProgress, mSecondaryMaxProgress);
        } // else showing
    }

    /**
     * The dialog is dismissed here only in the indeterminate-mismatch case; otherwise the next
     * progressFromExtern run sees the cancel flag and finishes file transfer progress.
     */
    public static void cancelProgress() {
        mProgressCanceled = true;

        FileTransfer.DisconnectHttpsConnection();

        if (mProgressDlg != null && mProgressDlg.isShowing())
            if(mProgressDlg.isIndeterminate() != (mMaxProgress==0)) { // change from indet to cont?
                try {
                    mProgressDlg.dismiss();
                } catch (Exception e) {
                }
                mProgressDlg = null;
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance must be set before the first update so that later showProgress calls post
        // to it instead of launching a second activity.
        mThisInstance = this;
        updateProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the instance and the dialog makes the next showProgress launch a new activity;
        // the try catches a dialog that is already null.
        mThisInstance = null;

        try {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back button pressed
            mProgressCanceled = true;
            try {
                mProgressDlg.dismiss();
            } catch (Exception e) {
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
