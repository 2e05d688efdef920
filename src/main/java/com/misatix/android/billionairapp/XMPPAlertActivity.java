package com.misatix.android.billionairapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows messages from any thread on the current screen: ShowToast as a toast, ShowAlert as an
 * alert dialog in this otherwise empty activity, which closes with the dialog.
 */
public class XMPPAlertActivity extends Activity {

	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	private AlertDialog mAlertDialog = null;

	public static void ShowToast(final String text) {
		final Context context = App.getContext();
		if (context == null || text == null || text.isEmpty())
			return;
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Opens an alert with text and an OK button. A cancelable alert also closes with Back or a
	 * touch outside.
	 */
	public static void ShowAlert(final String text, final boolean cancelable) {
		final Context context = App.getContext();
		if (context == null || text == null || text.isEmpty())
			return;
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(context, XMPPAlertActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("MSG", text);
				intent.putExtra("CANCELABLE", cancelable);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					// no screen for the alert: show it as a toast
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);

		String msg = getIntent().getStringExtra("MSG");
		boolean cancelable = getIntent().getBooleanExtra("CANCELABLE", false);
		if (msg == null || msg.isEmpty()) {
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(msg);
		builder.setCancelable(cancelable);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mAlertDialog = null;
				finish();
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(cancelable);
		mAlertDialog.show();
		App.fixDlgStyle(mAlertDialog);
	}

	@Override
	protected void onDestroy() {
		if (mAlertDialog != null) {
			mAlertDialog.setOnDismissListener(null);
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		super.onDestroy();
	}
}
