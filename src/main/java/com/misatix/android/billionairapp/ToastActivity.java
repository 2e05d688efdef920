/*
 * Shows toasts, message boxes and password dialogs for code that runs off the UI thread, and
 * records error messages in a local log file and at a remote log endpoint. Each public static
 * helper starts this activity with MSG and MSG_TYPE extras, and onCreate builds the matching
 * dialog. The blocking helpers then sleep in one-second steps until a static flag is cleared by
 * that dialog's callbacks. They then read the answer from a static result field that the same
 * callbacks set. Those callbacks run on the UI thread, so the blocking helpers must be called from
 * another thread. ShowToast and SendLogToNos add the caller's source location to the log line
 * before any toast is shown.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * The activity sets no layout of its own. Each launch shows the one toast or dialog named by its
 * MSG_TYPE extra and finishes itself when that toast or dialog closes.
 */
public class ToastActivity extends Activity {

	/**
	 * Typed text of the first and second password fields, kept in statics so that a rebuilt dialog
	 * can be prefilled. CheckPasswordMatch and the text watchers update them on every edit.
	 * Success and cancel handlers reset them to null. The file-transfer and master-lock dialogs
	 * share both fields.
	 */
	private static String input1Text;
	private static String input2Text;

	/**
	 * Result returned by both AskFor*FiletransferEncPW methods. It is reset to "" before each ask.
	 * The cancel button of the entry dialog sets it to "canceled". A cancelled new-password dialog
	 * leaves it as "".
	 */
	private static String mFiletransferEncPW = "";
	/**
	 * Polled by the waiting caller and cleared only by the dialog's OK, cancel or onCancel
	 * handlers.
	 */
	private static boolean mFiletransferEncPWDialogOpen;
	private static AlertDialog mFiletransferEncPWAlert;

	/**
	 * Master-lock counterparts of the three file-transfer fields above: the result string, the
	 * flag the caller polls, and the dialog currently shown.
	 */
	private static String mMasterLockPW = "";
	private static boolean mMasterLockPWDialogOpen;
	private static AlertDialog mMasterLockPWAlert;

	/**
	 * Written by dialog callbacks on the UI thread and read by the waiting thread, hence volatile.
	 * Yes/no and please-wait boxes store 1 or 2. The keep-choice box stores a 1-based item index,
	 * or the item count plus one on cancel.
	 */
	private static volatile int mMsgBoxRet;
	/**
	 * One flag shared by every message box kind. A helper sets it to true and waits until a dialog
	 * callback or the toast-box timeout sets it to false.
	 */
	public static volatile boolean mMessageBoxIsOpen;
	public static AlertDialog mMsgBoxAlert;
	/**
	 * Text of the toast box most recently requested. ShowToastMsgBox compares the incoming message
	 * with it and skips a launch whose text no longer matches.
	 */
	public static String mCurrentMsgBoxText;

	/**
	 * Logs the message, shows it as a toast, and then blocks the caller for about three seconds.
	 */
	public static void ShowToast(String text, int status, String dbg)
	{
		ShowToastAndSendLog(text, status, dbg, false);
	}

	/**
	 * Logs without showing a toast. Because onlySendLog is true, the remote report branch runs
	 * even when status is 0.
	 */
	public static void SendLogToNos(String text, int status)
	{
		ShowToastAndSendLog(text, status, "", true);
	}

	/**
	 * Shared path for both public wrappers. It drops some messages early, builds a log line with
	 * the caller's location, and writes it to the local log file. For a positive status or a
	 * log-only call it may also post a report remotely. Unless onlySendLog is set, it then
	 * launches the toast and waits three seconds. The text shown in the toast can gain status
	 * details on the way.
	 */
	private static void ShowToastAndSendLog(String text, int status, String dbg,
                                            boolean onlySendLog)
	{
		// Once the progress screen has been cancelled, nothing is logged or shown.
		if (ProgressActivity.mProgressCanceled)
			return;
		// When the app is not in the foreground, connectivity messages are dropped completely,
		// including from the log file. A message is dropped when its text starts with any of the
		// three localized strings.
		if (!isForeground())
		{
			if (text.startsWith(App.getContext().getResources()
					.getString(R.string.network_problem_retry))
					|| text.startsWith(App.getContext().getResources()
							.getString(R.string.weak_connection))
					|| text.startsWith(App.getContext().getResources()
							.getString(R.string.noInternet)))
			{
				return;
			}
		}
		// Finds the frame of whoever called the wrapper. The loop stops with i just past the first
		// frame containing ShowToastAndSendLog. Example: frames [getStackTrace,
		// ShowToastAndSendLog, ShowToast, Foo.bar] leave i at 2. The check below sees ShowToast(
		// and moves i to 3, which is Foo.bar.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int i = 0;
		while (i < stackTrace.length)
		{
			if (stackTrace[i++].toString().contains("ShowToastAndSendLog"))
			{
				break;
			}
		}
		if (stackTrace[i].toString().contains("SendLogToNos(")
				|| stackTrace[i].toString().contains("ShowToast("))
		{
			i++;
		}
		// Format is "\n@File:Class:method:line". The string stays empty when no caller frame
		// remains.
		String tracestr = "";
		if (i < stackTrace.length)
		{
			StackTraceElement ste = stackTrace[i];
			tracestr = "\n@" + ste.getFileName() + ":" + ste.getClassName() + ":"
					+ ste.getMethodName() + ":" + ste.getLineNumber();
		}
		// Example: text "Upload failed", status 503 and dbg "x" give "Upload failed (503) x
		// \n@..." in the log file. A null dbg and a zero status add nothing.
		String logText = text;
		if (status != 0)
		{
			logText += " (" + status + ")";
		}
		if (dbg != null)
		{
			logText += " " + dbg;
		}
		if (tracestr.length() > 0)
		{
			logText += " " + tracestr;
		}
		// Every message that survives the early returns reaches the local log file, whatever its
		// status.
		XMPPTransfer.writeNetworkErrToLogFile(logText);

		// Statuses 404, 409 and 405 return here. They are logged locally, but they produce neither
		// a remote report nor a toast.
		if (status > 0 || onlySendLog)
		{
			if (status == 404 || status == 409 || status == 405)
			{
				return;
			}
			String status_desc = "";
			// A 507 status gets only the localized cloud-full text, without the "status:" line.
			if (status == 507)
			{
				status_desc = " ('"
						+ App.getContext().getResources().getString(R.string.cloudFull)
						+ "')";
			}
			else if (status >= 400 && status < 1000)
			{
				text += "\nstatus: " + status;
				switch (status)
				{
					case 400:
						status_desc = "Bad Request";
						break;
					case 401:
						status_desc = "Unauthorized";
						break;
					case 402:
						status_desc = "Payment Required";
						break;
					case 403:
						status_desc = "Forbidden";
						break;
					case 404:
						status_desc = "Not Found";
						break;
					case 405:
						status_desc = "Method Not Allowed";
						break;
					case 406:
						status_desc = "Not Acceptable";
						break;
					case 408:
						status_desc = "Request Timeout";
						break;
					case 409:
						status_desc = "Conflict";
						break;
					case 410:
						status_desc = "Gone";
						break;
					case 411:
						status_desc = "Length Required";
						break;
					case 412:
						status_desc = "Precondition Failed";
						break;
					case 413:
						status_desc = "Request Entity Too Large";
						break;
					case 414:
						status_desc = "Request-URI Too Long";
						break;
					case 415:
						status_desc = "Unsupported Media Type";
						break;
					case 416:
						status_desc = "Requested range not satisfiable";
						break;
					case 417:
						status_desc = "Expectation Failed";
						break;
					case 420:
						status_desc = "Policy Not Fulfilled";
						break;
					case 421:
						status_desc = "There are too many connections from your internet address";
						break;
					case 422:
						status_desc = "Unprocessable Entity";
						break;
					case 423:
						status_desc = "Locked";
						break;
					case 424:
						status_desc = "Failed Dependency";
						break;
					case 425:
						status_desc = "Unordered Collection";
						break;
					case 426:
						status_desc = "Upgrade Required";
						break;
					case 444:
						status_desc = "No Response";
						break;
					case 429:
						status_desc = "Too Many Requests";
						break;
					case 451:
						status_desc = "Unavailable For Legal Reasons";
						break;

					case 500:
						status_desc = "Internal Server Error";
						break;
					case 501:
						status_desc = "Not Implemented";
						break;
					case 502:
						status_desc = "Bad Gateway";
						break;
					case 503:
						status_desc = "Service Unavailable, please try again later";
						break;
					case 504:
						status_desc = "Gateway Time-out";
						break;
					case 505:
						status_desc = "HTTP Version not supported";
						break;
					case 506:
						status_desc = "Variant Also Negotiates";
						break;
					case 509:
						status_desc = "Bandwidth Limit Exceeded";
						break;
					case 510:
						status_desc = "Not Extended";
						break;
					case 600:
						status_desc = "Internal Error";
						break;
					case 601:
						status_desc = "Unknown Host";
						break;
				}
				if (status_desc.length() > 0)
				{
					status_desc = " ('" + status_desc + "')";
				}
			}
			else
			{
				// Any other status, such as the 0 passed by SendLogToNos or a code of 1000 or
				// more, is simply appended as " (N)".
				status_desc = " (" + status + ")";
			}
			// Because text itself is changed, the added status details also appear in the toast
			// shown further down.
			text += status_desc;

			// The report starts with device id, package name and version name joined by colons. If
			// the version lookup fails, the version is left empty.
			String device_id = android.provider.Settings.Secure.getString(
					App.getContext().getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			String packageName = App.getContext().getPackageName();
			String versionName = "";
			try
			{
				versionName = App.getContext().getPackageManager()
						.getPackageInfo(packageName, 0).versionName;
			}
			catch (NameNotFoundException e1)
			{
				e1.printStackTrace();
			}
			// These statuses are kept in the local log but are never posted remotely.
			if (status != 401 && status != 507 && status != 1754 && status != 1854
					&& status != 601)
			{
				// dbg is cut to 4096 characters before sending. A null dbg shows up as the word
				// null in the report through string concatenation.
				if (dbg != null && dbg.length() > 4096)
				{
					dbg = dbg.substring(0, 4096);
				}
				SendErrorMsgToNos(device_id + ":" + packageName + ":" + versionName
						+ ", msg: \"" + text + "\", trace: \""
						+ tracestr.replace("\n", " ") + "\", dbg: \"" + dbg + "\"");
			}
		}
		// Log-only calls end here, before any activity is started.
		if (onlySendLog)
		{
			return;
		}

		// The activity is started from the application context, which is not an Activity, so
		// Android requires FLAG_ACTIVITY_NEW_TASK.
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("MSG", text);
		mainActivity.putExtra("MSG_TYPE", "TOAST");
		mContext.startActivity(mainActivity);

		// The caller sleeps about as long as the three-second toast countdown in onCreate. An
		// interrupt is printed and the loop continues.
		int secs = 3;
		while (secs-- > 0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a dismissable box and blocks until it closes or about four seconds pass. The text is
	 * stored before the launch so that ShowToastMsgBox finds it matching.
	 */
	public static void ToastMessageBox(String text)
	{
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("MSG", text);
		mainActivity.putExtra("MSG_TYPE", "TOASTMSGBOX");
		ToastActivity.mCurrentMsgBoxText = text;
		mContext.startActivity(mainActivity);

		mMessageBoxIsOpen = true;
		int secs = 3;
		while (mMessageBoxIsOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// secs counts 3, 2, 1, 0 after successive one-second sleeps, so the timeout branch
			// runs after the fourth sleep.
			if (secs-- == 0)
			{
				if (mMsgBoxAlert != null)
					mMsgBoxAlert.dismiss(); // will invoke onDismiss which resets
											// mMessageBoxIsOpen
				mCurrentMsgBoxText = "";
				// Clearing the text makes a launch of this box that has not started yet skip
				// itself in ShowToastMsgBox. Clearing the flag ends the loop even when no dialog
				// existed to dismiss.
				mMessageBoxIsOpen = false;
			}
		}
	}

	/**
	 * Blocks with no timeout until Yes (returns 1) or No (returns 2) is pressed. The dialog cannot
	 * be cancelled any other way.
	 */
	public static int YesNoMessageBox(String msg)
	{
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("MSG", msg);
		mainActivity.putExtra("MSG_TYPE", "YESNOMSGBOX");
		mContext.startActivity(mainActivity);

		mMessageBoxIsOpen = true;
		while (mMessageBoxIsOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return mMsgBoxRet;
	}

	/**
	 * Blocks until the first button (1) or the cancel button (2) is pressed. It then drops the
	 * static dialog reference.
	 */
	public static int PleaseWaitMessageBox(String msg)
	{
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("MSG", msg);
		mainActivity.putExtra("MSG_TYPE", "PLEASEWAITMSGBOX");
		mContext.startActivity(mainActivity);

		mMessageBoxIsOpen = true;
		while (mMessageBoxIsOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		mMsgBoxAlert = null;
		return mMsgBoxRet;
	}

	/**
	 * msg is "title;item1;item2..." and is split in onCreate. Returns the 1-based index of the
	 * selected item, or the item count plus one on cancel. Example: "Keep which?;Local;Remote"
	 * returns 2 for Remote and 3 for cancel.
	 */
	public static int KeepChoiceMessageBox(String msg)
	{
		Intent mainActivity = new Intent(App.getContext(), ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("MSG", msg);
		mainActivity.putExtra("MSG_TYPE", "KEEPCHOICEMSGBOX");
		App.getContext().startActivity(mainActivity);

		mMessageBoxIsOpen = true;
		while (mMessageBoxIsOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return mMsgBoxRet;
	}

	/**
	 * Returns a confirmed password of at least six characters, or "" if the dialog was cancelled.
	 * The new-password dialog's onCancel leaves the result untouched.
	 */
	public static String AskForNewFiletransferEncPW()
	{
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("CREATEPW", true);
		mainActivity.putExtra("MSG_TYPE", "ASKFORFILETRANSFERENCPW");
		// Result and flag are reset before the launch, so the wait loop cannot return a value left
		// from an earlier ask.
		mFiletransferEncPW = "";
		mFiletransferEncPWDialogOpen = true;
		mContext.startActivity(mainActivity);

		while (mFiletransferEncPWDialogOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return mFiletransferEncPW;
	}

	/**
	 * retry adds a wrong-password message to the dialog. Returns the typed text, or the literal
	 * "canceled" from the cancel button.
	 */
	public static String AskForFiletransferEncPW(boolean retry)
	{
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("CREATEPW", false);
		mainActivity.putExtra("RETRY", retry);
		mainActivity.putExtra("MSG_TYPE", "ASKFORFILETRANSFERENCPW");
		mFiletransferEncPW = "";
		mFiletransferEncPWDialogOpen = true;
		mContext.startActivity(mainActivity);

		while (mFiletransferEncPWDialogOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return mFiletransferEncPW;
	}

	/**
	 * With unlockApp the OK handler compares the input with the stored masterPassword and unlocks
	 * the app on a match. The typed text is returned either way, or "canceled" from the cancel
	 * button.
	 */
	public static String AskForMasterLockPW(boolean retry, boolean unlockApp)
	{
		Context mContext = App.getContext();
		Intent mainActivity = new Intent(mContext, ToastActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.putExtra("CREATEPW", false);
		mainActivity.putExtra("RETRY", retry);
		mainActivity.putExtra("UNLOCKLAPP", unlockApp);
		mainActivity.putExtra("MSG_TYPE", "ASKFORMASTERLOCKPW");
		mMasterLockPW = "";
		mMasterLockPWDialogOpen = true;
		mContext.startActivity(mainActivity);

		while (mMasterLockPWDialogOpen)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return mMasterLockPW;
	}

	/**
	 * Values under 1024 come back as a bare number without a unit. Otherwise exp =
	 * floor(log1024(bytes)) picks the unit letter. Example: 1536 gives exp 1 and n 1.5, returning
	 * "1.50 KB". 52428800 gives exp 2 and n 50, returning "50.0 MB". For any long, exp is at most
	 * 6, so the index stays within the six letters. String.format uses the default locale, so the
	 * decimal separator follows it.
	 */
	public static String humanReadableByteCount(long bytes)
	{
		if (bytes < 1024)
			return bytes + "";
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		String pre = "KMGTPE".charAt(exp - 1) + "";
		double n = bytes / Math.pow(1024, exp);
		if (n < 10)
			return String.format("%.2f %sB", n, pre);
		if (n < 100)
			return String.format("%.1f %sB", n, pre);
		return String.format("%d %sB", (long) n, pre);
	}

	/**
	 * Dispatches on MSG_TYPE. A missing type finishes the activity at once. A message type whose
	 * MSG is null or empty shows nothing.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Context mContext = App.getContext();

		Intent mainActivity = getIntent();
		String msg = mainActivity.getStringExtra("MSG");
		String msg_type = mainActivity.getStringExtra("MSG_TYPE");
		if (msg_type == null)
		{
			finish();
		}
		else if (msg_type.equals("TOAST"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}

			// Android's long toast is shorter than the countdown, so the toast is shown again on
			// every tick of the three-second timer. It is shown once more at the end, just before
			// the activity finishes.
			final Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
			toast.show();
			CountDownTimer toastCountDown = new CountDownTimer(3000, 1000)
			{
				public void onTick(long millisUntilFinished)
				{
					toast.show();
				}

				public void onFinish()
				{
					toast.show();
					ToastActivity.this.finish();
				}
			};
			toastCountDown.start();
		}
		else if (msg_type.equals("ASKFORFILETRANSFERENCPW"))
		{
			boolean newPW = mainActivity.getBooleanExtra("CREATEPW", false);
			boolean retry = mainActivity.getBooleanExtra("RETRY", false);
			if (newPW)
			{
				ShowNewFiletransferEncPWDialog();
			}
			else
			{
				ShowFiletransferEncPWDialog(retry);
			}
		}
		else if (msg_type.equals("ASKFORMASTERLOCKPW"))
		{
			boolean newPW = mainActivity.getBooleanExtra("CREATEPW", false);
			boolean retry = mainActivity.getBooleanExtra("RETRY", false);
			boolean unlockApp = mainActivity.getBooleanExtra("UNLOCKLAPP", false);
			if (newPW)
			{
				ShowNewMasterLockPWDialog();
			}
			else
			{
				ShowMasterLockPWDialog(retry, unlockApp);
			}
		}
		else if (msg_type.equals("YESNOMSGBOX"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}
			ShowYesNoMsgBox(msg);
		}
		else if (msg_type.equals("TOASTMSGBOX"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}
			ShowToastMsgBox(msg);
		}
		else if (msg_type.equals("KEEPCHOICEMSGBOX"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}
			// The first ';'-separated part becomes the title and the rest become the items.
			// Example: "T;A;B" gives title T and items [A, B]. A message without ';' gives an
			// empty item list.
			List<String> items = Arrays.asList(msg.split(";"));
			ShowKeepChoiceMsgBox(items.get(0),
					new ArrayList<String>(items.subList(1, items.size())));
		}
		else if (msg_type.equals("PLEASEWAITMSGBOX"))
		{
			if (msg == null || msg.equals(""))
			{
				return;
			}
			ShowPleaseWaitMsgBox(msg);
		}
	}

	/**
	 * Builds a dialog with two password fields and a live match indicator. Its own OK button is
	 * enabled only when CheckPasswordMatch accepts the pair. Cancelling the dialog leaves the
	 * result empty and finishes the activity.
	 */
	private void ShowNewFiletransferEncPWDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.setencpw);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

		LinearLayout linearLayout = new LinearLayout(ToastActivity.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		final EditText input1 = new EditText(ToastActivity.this);
		final EditText input2 = new EditText(ToastActivity.this);

		input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Prefills from the shared static text, which every edit updates, so a rebuilt dialog
		// keeps what was typed.
		if (input1Text != null)
		{
			input1.setText(input1Text);
		}
		input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input2Text != null)
		{
			input2.setText(input2Text);
		}
		else
		{
			// The hint appears only when there is no saved confirmation text to put back.
			input2.setHint(getString(R.string.confirmPassword));
		}
		final TextView spacer1 = new TextView(ToastActivity.this);
		final TextView matchStatus = new TextView(ToastActivity.this);
		final TextView info = new TextView(ToastActivity.this);
		final TextView spacer2 = new TextView(ToastActivity.this);
		final TextView spacer3 = new TextView(ToastActivity.this);
		final TextView spacer4 = new TextView(ToastActivity.this);
		spacer1.setText("");
		info.setText(getString(R.string.minChars));
		info.setPadding(10, 0, 0, 0);
		spacer2.setText("");
		spacer3.setText("");
		spacer4.setText("");
		// A plain Button inside the layout is used instead of a dialog button, so pressing it does
		// not close the dialog by itself. The dialog closes only through the click handler's
		// success path.
		final Button buttonOK = new Button(ToastActivity.this);
		buttonOK.setText(getString(android.R.string.ok));
		buttonOK.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		linearLayout.addView(spacer1);
		linearLayout.addView(input1);
		linearLayout.addView(matchStatus);
		linearLayout.addView(input2);
		linearLayout.addView(info);
		linearLayout.addView(spacer2);
		linearLayout.addView(buttonOK);
		linearLayout.addView(spacer3);
		linearLayout.addView(spacer4);

		alertDialogBuilder.setView(linearLayout);

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// The flag is cleared first so the waiting caller wakes up. mFiletransferEncPW is
				// still "" here, so the caller receives an empty string.
				mFiletransferEncPWDialogOpen = false;
				try
				{
					mFiletransferEncPWAlert.dismiss();
				}
				catch (Exception dlge)
				{
				}
				mFiletransferEncPWAlert = null;
				mFiletransferEncPWAlert = null;
				input1Text = null;
				input2Text = null;
				ToastActivity.this.finish();
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				input1Text = input1.getText().toString();
				input2Text = input2.getText().toString();
				int minLen = 6;
				// Only a pair that matches and has at least six characters is accepted. Any other
				// click does nothing.
				if (input1Text.length() >= minLen && input1Text.equals(input2Text))
				{
					mFiletransferEncPW = input1Text;
					mFiletransferEncPWDialogOpen = false;
					input1Text = null;
					input2Text = null;
					try
					{
						mFiletransferEncPWAlert.dismiss();
					}
					catch (Exception dlge)
					{
					}
					mFiletransferEncPWAlert = null;
					ToastActivity.this.finish();
				}
			}
		});

		mFiletransferEncPWAlert = alertDialogBuilder.create();
		// The fields are prefilled before the text watchers are attached, so no watcher fires for
		// that text. onShow runs the match check once to set the indicator and the OK state.
		mFiletransferEncPWAlert.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				int minLen = 6;
				CharSequence sp = CheckPasswordMatch(input1.getText()
						.toString(), input2.getText().toString(), buttonOK, minLen);
				matchStatus.setText(sp);
			}
		});
		input1.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				int minLen = 6;
				CharSequence sp = CheckPasswordMatch(input1.getText()
						.toString(), input2.getText().toString(), buttonOK, minLen);
				matchStatus.setText(sp);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		input2.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				int minLen = 6;
				CharSequence sp = CheckPasswordMatch(input1.getText()
						.toString(), input2.getText().toString(), buttonOK, minLen);
				matchStatus.setText(sp);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		mFiletransferEncPWAlert.show();
		App.fixDlgStyle(mFiletransferEncPWAlert);
	}

	/**
	 * Saves both strings into the shared statics, then checks them. A green "=" with OK enabled
	 * means equal and at least minLen characters long. A red "=" means equal but too short:
	 * "abc"/"abc" with minLen 6, or two empty fields. A red "≠" means the texts differ. In both
	 * red cases OK is disabled.
	 */
	private static CharSequence CheckPasswordMatch(String s1, String s2, Button ok, int minLen)
	{
		input1Text = s1;
		input2Text = s2;
		Spanned sp;
		if (input1Text.length() >= minLen && input1Text.equals(input2Text))
		{
			sp = Html.fromHtml("<b><big><font color='green'>&nbsp;=</font></big></b>");
			if (ok != null)
				ok.setEnabled(true);
		}
		else
		{
			if (input1Text.equals(input2Text))
			{
				sp = Html.fromHtml("<b><big><font color='red'>&nbsp;=</font></big></b>");
			}
			else
			{
				sp = Html.fromHtml("<b><big><font color='red'>&nbsp;&ne;</font></big></b>");
			}
			if (ok != null)
				ok.setEnabled(false);
		}
		return sp;
	}

	/**
	 * Single-field entry dialog that cannot be cancelled, so only its OK or cancel button ends the
	 * caller's wait. The text watcher disables OK while the input has fewer than six characters.
	 */
	private void ShowFiletransferEncPWDialog(boolean retry)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.enterencpw);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
		alertDialogBuilder.setCancelable(false);

		if (retry)
			alertDialogBuilder.setMessage(getString(R.string.wrongPasswordRetry));

		final EditText input = new EditText(ToastActivity.this);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A 20dp side margin converted to pixels. Example: density 2.0 gives 40 px on each side.
		lp.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0,
				(int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
		input.setLayoutParams(lp);

		RelativeLayout container;
		container = new RelativeLayout(ToastActivity.this);
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lparam);
		container.addView(input);

		if (input1Text != null)
		{
			input.setText(input1Text);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		alertDialogBuilder.setView(container);

		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mFiletransferEncPW = input.getText().toString();
				input1Text = null;
				mFiletransferEncPWAlert = null;
				mFiletransferEncPWDialogOpen = false;
				ToastActivity.this.finish();
			}
		});

		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				input1Text = null;
				mFiletransferEncPWAlert = null;
				// The cancel button reports the literal "canceled" to the caller in place of a
				// password.
				mFiletransferEncPW = "canceled";
				mFiletransferEncPWDialogOpen = false;
				ToastActivity.this.finish();
			}
		});

		// The dialog is created before the watcher is added because the watcher reaches the OK
		// button through mFiletransferEncPWAlert.
		mFiletransferEncPWAlert = alertDialogBuilder.create();

		input.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				input1Text = input.getText().toString();
				int minLen = 6;
				if (input1Text.length() >= minLen)
				{
					mFiletransferEncPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				else
				{
					mFiletransferEncPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		mFiletransferEncPWAlert.show();
		App.fixDlgStyle(mFiletransferEncPWAlert);
	}

	/**
	 * Same layout and match rules as the new file-transfer password dialog. On success, the
	 * accepted password is also stored in shared preferences under "masterPassword" before the
	 * caller is released.
	 */
	private void ShowNewMasterLockPWDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.setMasterlockPW);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

		LinearLayout linearLayout = new LinearLayout(ToastActivity.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		final EditText input1 = new EditText(ToastActivity.this);
		final EditText input2 = new EditText(ToastActivity.this);

		input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input1Text != null)
		{
			input1.setText(input1Text);
		}
		input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (input2Text != null)
		{
			input2.setText(input2Text);
		}
		else
		{
			input2.setHint(getString(R.string.confirmPassword));
		}
		final TextView spacer1 = new TextView(ToastActivity.this);
		final TextView matchStatus = new TextView(ToastActivity.this);
		final TextView info = new TextView(ToastActivity.this);
		final TextView spacer2 = new TextView(ToastActivity.this);
		final TextView spacer3 = new TextView(ToastActivity.this);
		final TextView spacer4 = new TextView(ToastActivity.this);
		spacer1.setText("");
		info.setText(getString(R.string.minChars));
		info.setPadding(10, 0, 0, 0);
		spacer2.setText("");
		spacer3.setText("");
		spacer4.setText("");
		final Button buttonOK = new Button(ToastActivity.this);
		buttonOK.setText(getString(android.R.string.ok));
		buttonOK.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		linearLayout.addView(spacer1);
		linearLayout.addView(input1);
		linearLayout.addView(matchStatus);
		linearLayout.addView(input2);
		linearLayout.addView(info);
		linearLayout.addView(spacer2);
		linearLayout.addView(buttonOK);
		linearLayout.addView(spacer3);
		linearLayout.addView(spacer4);

		alertDialogBuilder.setView(linearLayout);

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mMasterLockPWDialogOpen = false;
				try
				{
					mMasterLockPWAlert.dismiss();
				}
				catch (Exception dlge)
				{
				}
				mMasterLockPWAlert = null;
				mMasterLockPWAlert = null;
				input1Text = null;
				input2Text = null;
				ToastActivity.this.finish();
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				input1Text = input1.getText().toString();
				input2Text = input2.getText().toString();
				int minLen = 6;
				if (input1Text.length() >= minLen && input1Text.equals(input2Text))
				{
					mMasterLockPW = input1Text;
					// The password is stored before the flag is cleared, so it is already saved
					// when the waiting caller resumes.
					FileTransferActivity.putSharedPreferencesString("masterPassword", mMasterLockPW);
					mMasterLockPWDialogOpen = false;
					input1Text = null;
					input2Text = null;
					try
					{
						mMasterLockPWAlert.dismiss();
					}
					catch (Exception dlge)
					{
					}
					mMasterLockPWAlert = null;
					ToastActivity.this.finish();
				}
			}
		});

		mMasterLockPWAlert = alertDialogBuilder.create();
		mMasterLockPWAlert.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				int minLen = 6;
				CharSequence sp = CheckPasswordMatch(input1.getText()
						.toString(), input2.getText().toString(), buttonOK, minLen);
				matchStatus.setText(sp);
			}
		});
		input1.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				int minLen = 6;
				CharSequence sp = CheckPasswordMatch(input1.getText()
						.toString(), input2.getText().toString(), buttonOK, minLen);
				matchStatus.setText(sp);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		input2.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				int minLen = 6;
				CharSequence sp = CheckPasswordMatch(input1.getText()
						.toString(), input2.getText().toString(), buttonOK, minLen);
				matchStatus.setText(sp);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		mMasterLockPWAlert.show();
		App.fixDlgStyle(mMasterLockPWAlert);
	}

	/**
	 * Single-field master password entry that cannot be cancelled. OK stays enabled for empty
	 * input or for six or more characters. Example: 3 characters disable it, while 0 or 7 enable
	 * it.
	 */
	private void ShowMasterLockPWDialog(boolean retry, final boolean unlockApp)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.enterMasterlockPW);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
		alertDialogBuilder.setCancelable(false);

		if (retry)
			alertDialogBuilder.setMessage(getString(R.string.wrongPasswordRetry));

		final EditText input = new EditText(ToastActivity.this);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0,
				(int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
		input.setLayoutParams(lp);

		RelativeLayout container;
		container = new RelativeLayout(ToastActivity.this);
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lparam);
		container.addView(input);

		if (input1Text != null)
		{
			input.setText(input1Text);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		alertDialogBuilder.setView(container);

		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mMasterLockPW = input.getText().toString();
				// Only when unlocking is asked for is the input checked against the stored
				// password. A wrong entry leaves mAppIsLocked unchanged, and the caller still
				// receives the typed text.
				if (unlockApp)
				{
					// verify password
					String correctPW = FileTransferActivity.getSharedPreferencesString("masterPassword");
					if (mMasterLockPW.equals(correctPW))
					{
						// password correct, unlock app
						FunctionChoiceActivity.mAppIsLocked = false;
					}
				}
				input1Text = null;
				mMasterLockPWAlert = null;
				mMasterLockPWDialogOpen = false;
				ToastActivity.this.finish();
			}
		});

		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				input1Text = null;
				mMasterLockPWAlert = null;
				mMasterLockPW = "canceled";
				mMasterLockPWDialogOpen = false;
				ToastActivity.this.finish();
			}
		});

		mMasterLockPWAlert = alertDialogBuilder.create();

		input.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				// Both button handlers set mMasterLockPWAlert to null. The guard skips the button
				// lookup for any edit that arrives after that.
				if (mMasterLockPWAlert != null)
				{
					input1Text = input.getText().toString();
					int minLen = 6;
					if (input1Text.length() == 0 || input1Text.length() >= minLen)
					{
						mMasterLockPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
					else
					{
						mMasterLockPWAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		mMasterLockPWAlert.show();
		App.fixDlgStyle(mMasterLockPWAlert);
	}

	/**
	 * Cannot be cancelled, so only Yes (1) or No (2) clears the flag the caller waits on.
	 */
	private void ShowYesNoMsgBox(final String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(msg);

		alertDialogBuilder
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mMsgBoxRet = 1;
						mMessageBoxIsOpen = false;
						ToastActivity.this.finish();
					}
				});

		alertDialogBuilder
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mMsgBoxRet = 2;
						mMessageBoxIsOpen = false;
						ToastActivity.this.finish();
					}
				});

		mMsgBoxAlert = alertDialogBuilder.create();
		mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	/**
	 * Any way of closing the box, whether back, a touch outside or a dismiss from the timed-out
	 * caller, goes through onDismiss. onDismiss clears the wait flag and finishes the activity.
	 */
	private void ShowToastMsgBox(final String msg)
	{
		// A launch whose text no longer matches belongs to a box that has already timed out or
		// been replaced, so nothing is shown.
		if (!mCurrentMsgBoxText.equals(msg))
		{
			// a different msgbox has been opened in the meantime, don't open
			// this one
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setMessage(msg);

		alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mMessageBoxIsOpen = false;
				ToastActivity.this.finish();
			}
		});

		mMsgBoxAlert = alertDialogBuilder.create();
		mMsgBoxAlert.setCanceledOnTouchOutside(true);
		mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	/**
	 * Single-choice list with the first item preselected. mMsgBoxRet is preset to 1 to match that
	 * preselection, and every item click overwrites it with which + 1. OK keeps the current
	 * selection. Cancel and back both report choices.size() + 1.
	 */
	private void ShowKeepChoiceMsgBox(String title, final List<String> choices)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

		mMsgBoxRet = 1;
		TextView customTitle = new TextView(ToastActivity.this);
		customTitle.setPadding(20, 10, 20, 10);
		customTitle.setTypeface(null, Typeface.BOLD);
		customTitle.setTextColor(Color.BLACK);
		customTitle.setText(title);
		alertDialogBuilder.setCustomTitle(customTitle);
		alertDialogBuilder.setSingleChoiceItems(choices.toArray(new String[0]), 0,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						mMsgBoxRet = which + 1;
					}
				});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mMsgBoxRet = choices.size() + 1;
				mMessageBoxIsOpen = false;
				mMsgBoxAlert.dismiss();
				ToastActivity.this.finish();
			}
		});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				mMsgBoxRet = choices.size() + 1;
				mMessageBoxIsOpen = false;
				mMsgBoxAlert.dismiss();
				ToastActivity.this.finish();
			}
		});

		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mMessageBoxIsOpen = false;
				mMsgBoxAlert.dismiss();
				ToastActivity.this.finish();
			}
		});

		mMsgBoxAlert = alertDialogBuilder.create();
		mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	/**
	 * Cannot be cancelled. The first button returns 1 and the cancel button returns 2. Each
	 * handler dismisses the dialog itself before finishing.
	 */
	private void ShowPleaseWaitMsgBox(final String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ToastActivity.this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(msg);

		alertDialogBuilder
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mMsgBoxRet = 1;
                        mMessageBoxIsOpen = false;
                        mMsgBoxAlert.dismiss();
						ToastActivity.this.finish();
					}
				});

		alertDialogBuilder
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mMsgBoxRet = 2;
                        mMessageBoxIsOpen = false;
                        mMsgBoxAlert.dismiss();
						ToastActivity.this.finish();
					}
				});

		mMsgBoxAlert = alertDialogBuilder.create();
		mMsgBoxAlert.show();
		App.fixDlgStyle(mMsgBoxAlert);
	}

	/**
	 * Reports true if the top activity of the first running task belongs to this package.
	 * Otherwise it looks for a foreground-importance process whose name equals the package name,
	 * which is the default name of the app's main process.
	 */
	public static boolean isForeground()
	{
		String myPackage = App.getContext().getPackageName();
		ActivityManager am = (ActivityManager) App.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		boolean isForeground = false;
		if (taskInfo != null && taskInfo.size() > 0
				&& taskInfo.get(0).topActivity.getPackageName().equals(myPackage))
		{
			isForeground = true;
		}
		if (!isForeground)
		{
			List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			if (procInfos != null)
			{
				for (RunningAppProcessInfo appProcess : procInfos)
				{
					if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					{
						if (appProcess.processName.equals(myPackage))
						{
							isForeground = true;
							break;
						}
					}
				}
			}
		}
		return isForeground;
	}

	/**
	 * Posts msg from a new background thread to the remote log endpoint using Basic
	 * authentication. It returns at once and ignores the response. Any HTTP status ends the loop,
	 * because status becomes non-zero. A 200 with an empty body also ends it.
	 */
	@SuppressLint("TrulyRandom")
	public static void SendErrorMsgToNos(final String msg)
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String response = "";
				String postBuffer = msg;
				int status = 0;
				int tries = 0;
				// one retry after 3 seconds on a network error
				while (response.equals("") && status == 0)
				{
					try
					{
						HttpsURLConnection conn = (HttpsURLConnection) new URL(
								"https://www.logserver.example/get2clouds_logs/receive_logs.php")
								.openConnection();
						// The catch block below recognises this exact message and gives up without
						// retrying.
						if (!(conn instanceof HttpsURLConnection))
						{
							throw new IOException("Not an HTTPS connection");
						}
						// The Basic credential is Base64 of "user:password". trim removes the line
						// break that Base64.DEFAULT appends.
						String encoding = Base64.encodeToString(
								("LOG_USER:" + App.GET2CLOUDS_LOGS_PASSWORD)
										.getBytes(), Base64.DEFAULT).trim();
						conn.setRequestProperty("Authorization", "Basic "
								+ encoding);
						conn.setAllowUserInteraction(false);
						conn.setInstanceFollowRedirects(true);
						// A non-null message is sent as the POST body. A null message would send a
						// plain GET instead.
						if (postBuffer != null)
						{
							conn.setDoOutput(true);
							conn.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
							conn.setRequestMethod("POST");
							OutputStreamWriter writer = new OutputStreamWriter(
									conn.getOutputStream());
							writer.write(postBuffer);
							writer.flush();
							writer.close();
						}
						else
						{
							conn.setRequestMethod("GET");
							conn.connect();
						}

						// Only a 200 response is read. Reading stops at the end of the stream or
						// at the first empty line.
						status = conn.getResponseCode();
						if (status == 200)
						{
							StringBuilder sb = new StringBuilder();
							InputStreamReader reader = new InputStreamReader(
									conn.getInputStream());
							BufferedReader buffreader = new BufferedReader(
									reader, 8192);
							String line;
							while ((line = buffreader.readLine()) != null
									&& line.length() > 0)
							{
								sb.append(line).append("\n");
							}
							response = sb.toString();
							buffreader.close();
							conn.disconnect();
						}
					}
					catch (IOException ioe)
					{
						// The first network failure waits three seconds and retries once with
						// tries set to 1. A second failure, or the non-HTTPS error, leaves the
						// loop.
						if (!"Not an HTTPS connection".equals(ioe.getMessage()) && tries == 0)
						{
							try
							{
								Thread.sleep(3000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							tries = 1;
							continue;
						}
						break;
					}
				}
			}
		}).start();
	}
}
