package com.misatix.android.billionairapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The user's own phone number and its registration with the app's registration server.
 *
 * A number is verified either by a code the server sends by SMS, or, for a self-generated
 * "555" number, by a password the user chooses (or that autoRegister555Number makes up). On
 * success the server answers with the XMPP account (user id, password, JID), which is stored
 * through App.XMPPGlobals; then the contacts are synced and XMPP starts.
 *
 * Requests: HTTPS POST, form encoded, to REGISTRATION_SERVER + "/register", "/verify",
 * "/password", "/unregister" and "/log"; every answer is a JSON object with a "status" field
 * ("ok", "code_sent", "password_required", "wrong_code", "wrong_password", "error").
 */
public class XMPPPhonenumber {

	static final String REGISTRATION_SERVER = "https://register.example";
	static final String XMPP_DOMAIN = "chat-server.example";

	// Country prefixes for the spinner of XMPPEnterPhonenumberPref. countryFlags and
	// countryLanguages run in parallel with this list. Five-character prefixes are written in
	// the spinner's dashed form ("+1-876"); the self-generated "555" entry comes last.
	public static final String[] countryPredials = {
		"+1", "+1-876", "+7", "+20", "+27", "+30", "+31", "+32", "+33", "+34",
		"+36", "+39", "+40", "+41", "+43", "+44", "+45", "+46", "+47", "+48",
		"+49", "+51", "+52", "+54", "+55", "+61", "+62", "+81", "+82", "+86",
		"+90", "+91", "+351", "+353", "+358", "+380", "+420", "+852", "+971", "555"
	};

	// Drawable names of the flags, looked up at run time: a missing drawable gives id 0 and the
	// row shows no flag. The "555" entry shows the app icon.
	private static final String[] countryFlagNames = {
		"flag_us", "flag_jm", "flag_ru", "flag_eg", "flag_za", "flag_gr", "flag_nl", "flag_be", "flag_fr", "flag_es",
		"flag_hu", "flag_it", "flag_ro", "flag_ch", "flag_at", "flag_gb", "flag_dk", "flag_se", "flag_no", "flag_pl",
		"flag_de", "flag_pe", "flag_mx", "flag_ar", "flag_br", "flag_au", "flag_id", "flag_jp", "flag_kr", "flag_cn",
		"flag_tr", "flag_in", "flag_pt", "flag_ie", "flag_fi", "flag_ua", "flag_cz", "flag_hk", "flag_ae", null
	};

	public static final int[] countryFlags = new int[countryPredials.length];

	// A locale ("de_AT") is matched exactly first, then a bare language ("de") as a prefix of
	// the locale's language, in this order; so the first country of a language gets the bare
	// code and the others the full locale. "555" never matches a language.
	public static final String[] countryLanguages = {
		"en", "en_JM", "ru", "ar_EG", "en_ZA", "el", "nl", "nl_BE", "fr", "es",
		"hu", "it", "ro", "de_CH", "de_AT", "en_GB", "da", "sv", "nb", "pl",
		"de", "es_PE", "es_MX", "es_AR", "pt_BR", "en_AU", "in", "ja", "ko", "zh",
		"tr", "hi", "pt", "en_IE", "fi", "uk", "cs", "zh_HK", "ar", "555"
	};

	static {
		Context context = App.getContext();
		for (int i = 0; i < countryFlags.length; i++) {
			if (countryFlagNames[i] == null)
				countryFlags[i] = R.mipmap.ic_launcher;
			else if (context != null)
				countryFlags[i] = context.getResources().getIdentifier(countryFlagNames[i], "drawable", context.getPackageName());
		}
	}

	// State of a running verification. MessSettingsActivity saves and restores these four
	// across a recreation and reopens the password dialog while authorizationPWFromUser1 is set.
	public static String mServerResponse = null;		// last answer of the registration server (JSON text)
	public static String mMyPhonenumber = null;			// the number being verified
	public static String authorizationPWFromUser1 = null;	// password typed for a 555 number
	public static String authorizationPWFromUser2 = null;	// its confirmation
	public static AlertDialog mAlert = null;			// the open password dialog

	private static boolean mVerifyAdditionalNumber = false;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	private Context mContext;

	public XMPPPhonenumber(Context context) {
		mContext = context;
	}

	/******************************************************************************************************************/
	/***** reading numbers                                                                                        *****/
	/******************************************************************************************************************/
	public static String ReadPhonenumber() {
		String phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
		return phonenumber == null ? "" : phonenumber;
	}

	public static String ReadAdditionalPhonenumber() {
		String phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
		return phonenumber == null ? "" : phonenumber;
	}

	/**
	 * Returns the own number. When there is none and askUser is allowed, the messenger settings
	 * open with the number dialog (and a new chat afterwards when newChat is set).
	 */
	public static String ReadPhonenumberOrAskUser(boolean dontAskUser, boolean newChat) {
		String phonenumber = ReadPhonenumber();
		if (phonenumber.isEmpty() && !dontAskUser && !App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning) {
			Context context = App.getContext();
			if (context != null) {
				Intent intent = new Intent(context, MessSettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("enterPhoneNumber", true);
				if (newChat)
					intent.putExtra("newChat", true);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					XMPPTransfer.writeToLogFile("XMPPPhonenumber.ReadPhonenumberOrAskUser: " + e + "\n");
				}
			}
		}
		return phonenumber;
	}

	/**
	 * The country prefix of a number in the "+49" form of countryPredials (without the dash of
	 * five-character prefixes: "+1876"); "" for a national, unknown or "555" number. The number
	 * may start with "+" or "00".
	 */
	public static String ReadPhonenumberPrefix(String phonenumber) {
		if (phonenumber == null)
			return "";
		String number = phonenumber.replaceAll("[^0-9+]", "");
		if (number.startsWith("00"))
			number = "+" + number.substring(2);
		if (!number.startsWith("+"))
			return "";

		String prefix = "";
		for (String predial : countryPredials) {
			String p = predial.replace("-", "");
			if (p.startsWith("+") && number.startsWith(p) && p.length() > prefix.length())
				prefix = p;
		}
		return prefix;
	}

	/**
	 * The first phone number of the user's own contact card ("me" profile), "" when there is
	 * none or contacts can't be read.
	 */
	public static String ReadPhonenumberFromMeProfile() {
		Context context = App.getContext();
		if (context == null)
			return "";
		if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return "";

		String phonenumber = "";
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
			cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.Contacts.Data.MIMETYPE + "=?",
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
					ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				String number = cursor.getString(0);
				if (number != null)
					phonenumber = number;
			}
		} catch (Exception e) {
			XMPPTransfer.writeToLogFile("XMPPPhonenumber.ReadPhonenumberFromMeProfile: " + e + "\n");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return phonenumber;
	}

	public static boolean IsSimAbsent() {
		Context context = App.getContext();
		if (context == null)
			return true;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return true;
		return tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
	}

	public static String getRandomString(int length) {
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/******************************************************************************************************************/
	/***** a note waiting for the registration                                                                   *****/
	/******************************************************************************************************************/
	// ChatViewActivity records the note a user tried to send before having a number; it is sent
	// once the registration succeeds, and forgotten when the user cancels it.
	public static void SetNodeId(long noteId) {
		App.XMPPGlobals.setNoteToSend(noteId);
	}

	public void DeleteNodeId() {
		App.XMPPGlobals.setNoteToSend(0);
		App.XMPPGlobals.setSendToUserid("");
	}

	private static void sendPendingNote() {
		long noteId = App.XMPPGlobals.getNoteToSend();
		String sendTo = App.XMPPGlobals.getSendToUserid();
		if (noteId <= 0 || sendTo == null || sendTo.isEmpty())
			return;
		App.XMPPGlobals.setNoteToSend(0);
		App.XMPPGlobals.setSendToUserid("");

		DataAdapter dataAdapter = new DataAdapter();
		DataAdapter.BotherMeNoteInfo info = null;
		try {
			dataAdapter.open(true);
			info = dataAdapter.fetchBotherMeNote(noteId);
		} catch (Exception e) {
			XMPPTransfer.writeToLogFile("XMPPPhonenumber.sendPendingNote: " + e + "\n");
		} finally {
			dataAdapter.close();
		}
		if (info != null)
			new XMPPTransfer(false).SendGroupNote(info, sendTo, null);
	}

	/******************************************************************************************************************/
	/***** verification                                                                                           *****/
	/******************************************************************************************************************/
	/**
	 * Verifies phonenumber with the registration server: by an SMS code, or for a self-generated
	 * number (is555) by a password. isAdditionalNumber registers the number of the secondary
	 * profile on the same account (App passes here whether it took the second stored number).
	 * restarted: a verification interrupted before; a 555 number with a stored password is then
	 * verified with it, without asking.
	 */
	public void StartPhonenumberverification(final String phonenumber, boolean simAbsent, final boolean is555, final boolean restarted, final boolean isAdditionalNumber) {
		if (phonenumber == null || phonenumber.isEmpty())
			return;

		mMyPhonenumber = phonenumber;
		mVerifyAdditionalNumber = isAdditionalNumber;
		App.owAnalytics.hasSIM = !simAbsent;
		App.owAnalytics.logMsg += (is555 ? "v555" : "vSMS") + (restarted ? "r" : "") + ";";

		if (!is555)
			App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = true;

		new Thread(new Runnable() { public void run() {
			if (is555) {
				String storedPW = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW");
				if (restarted && !isAdditionalNumber && storedPW != null && !storedPW.isEmpty()
						&& verifyNumber(phonenumber, null, storedPW, false, isAdditionalNumber))
					return;

				JSONObject answer = postToServer("register", "number", phonenumber, "method", "555");
				if (answer == null) {
					XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.network_problem_retry));
					SendContactsLog(phonenumber, "RegisterRequestFailed");
					return;
				}
				if (!answer.optString("status").equals("password_required")) {
					showServerError(answer);
					SendContactsLog(phonenumber, "RegisterRequestRefused");
					return;
				}
				mServerResponse = answer.toString();
				authorizationPWFromUser1 = "";
				authorizationPWFromUser2 = "";
				mHandler.post(new Runnable() { public void run() {
					ShowPasswordDialogForSelfGeneratedNumber();
				} });
			} else {
				JSONObject answer = postToServer("register", "number", phonenumber, "method", "sms");
				if (answer == null) {
					App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
					App.owAnalytics.smsSendingFailed = true;
					XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.network_problem_retry));
					SendContactsLog(phonenumber, "RegisterRequestFailed");
					return;
				}
				mServerResponse = answer.toString();
				if (!answer.optString("status").equals("code_sent")) {
					App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
					App.owAnalytics.smsSendingFailed = true;
					showServerError(answer);
					SendContactsLog(phonenumber, "RegisterRequestRefused");
					return;
				}
				App.owAnalytics.smsSent = true;
				mHandler.post(new Runnable() { public void run() {
					AskUserForAuthcode(phonenumber, isAdditionalNumber);
				} });
			}
		} }, "PhonenumberVerification").start();
	}

	private Activity getActivity() {
		if (mContext instanceof Activity && !((Activity) mContext).isFinishing())
			return (Activity) mContext;
		return null;
	}

	/** A vertical layout with the theme's dialog padding, for a dialog's own views. */
	static LinearLayout createDialogLayout(Context activity) {
		LinearLayout dialogLayout = new LinearLayout(activity);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TypedValue typedValue = new TypedValue();
		TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.dialogPreferredPadding });
		int dialogPreferredPadding = a.getDimensionPixelSize(0, 0);
		a.recycle();

		dialogLayout.setPadding(dialogPreferredPadding, 0, dialogPreferredPadding, 0);
		dialogLayout.setLayoutParams(lparams);
		return dialogLayout;
	}

	private static String readableNumber(String phonenumber) {
		if (phonenumber.startsWith("00"))
			return "+" + phonenumber.substring(2);
		if (phonenumber.startsWith("555"))
			return "555 " + phonenumber.substring(3);
		return phonenumber;
	}

	/**
	 * Asks for the code the server sent by SMS to phonenumber and verifies it.
	 */
	private void AskUserForAuthcode(final String phonenumber, final boolean isAdditionalNumber) {
		final Activity activity = getActivity();
		if (activity == null) {
			App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
			return;
		}

		AlertDialog oldDlg = App.XMPPGlobals.getAskUserForAuthcodeDlg();
		if (oldDlg != null && oldDlg.isShowing())
			return;

		App.owAnalytics.askUserForAuthcode = true;

		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		LinearLayout dialogLayout = createDialogLayout(activity);
		dialogLayout.addView(input);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.enterPhonenumber);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(readableNumber(phonenumber));
		builder.setView(dialogLayout);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				App.XMPPGlobals.setAskUserForAuthcodeDlg(null);
				final String code = input.getText().toString().trim();
				App.owAnalytics.authcodeEntered = true;
				new Thread(new Runnable() { public void run() {
					verifyNumber(phonenumber, code, null, true, isAdditionalNumber);
				} }, "PhonenumberVerification").start();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				App.XMPPGlobals.setAskUserForAuthcodeDlg(null);
				App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
				App.owAnalytics.askUserForAuthcodeCanceled = true;
				DeleteNodeId();
				SendContactsLog(phonenumber, "AuthcodeDialogCanceled");
			}
		});

		AlertDialog dlg = builder.create();
		App.XMPPGlobals.setAskUserForAuthcodeDlg(dlg);
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	private static CharSequence checkPasswordMatch(String password, String confirm, boolean needConfirm, AlertDialog dlg) {
		authorizationPWFromUser1 = password;
		authorizationPWFromUser2 = confirm;
		boolean ok = password.length() >= 6 && (!needConfirm || password.equals(confirm));
		if (dlg.getButton(AlertDialog.BUTTON_POSITIVE) != null)
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
		if (!needConfirm)
			return "";
		if (ok)
			return Html.fromHtml("<b><big><font color='green'>" + "&nbsp;=" + "</font></big></b>");
		return Html.fromHtml("<b><big><font color='red'>" + (password.equals(confirm) ? "&nbsp;=" : "&nbsp;&ne;") + "</font></big></b>");
	}

	/**
	 * The password dialog for the self-generated number mMyPhonenumber: a new number gets a
	 * password and its confirmation, a number the server already knows only its password.
	 */
	public void ShowPasswordDialogForSelfGeneratedNumber() {
		if (mMyPhonenumber == null || mMyPhonenumber.isEmpty()) {
			authorizationPWFromUser1 = null;
			authorizationPWFromUser2 = null;
			return;
		}
		if (mAlert != null && mAlert.isShowing())
			return;
		final Activity activity = getActivity();
		if (activity == null)
			return;	// shown by MessSettingsActivity.onResume while authorizationPWFromUser1 is set

		boolean exists = false;
		try {
			exists = new JSONObject(mServerResponse).optBoolean("exists", false);
		} catch (Exception e) {
		}
		final boolean needConfirm = !exists;
		final String phonenumber = mMyPhonenumber;
		final boolean isAdditionalNumber = mVerifyAdditionalNumber;
		final String registerResponse = mServerResponse;

		final EditText input1 = new EditText(activity);
		final EditText input2 = new EditText(activity);
		final TextView hint = new TextView(activity);
		final TextView minChars = new TextView(activity);
		input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (authorizationPWFromUser1 != null)
			input1.setText(authorizationPWFromUser1);
		if (authorizationPWFromUser2 != null && !authorizationPWFromUser2.isEmpty())
			input2.setText(authorizationPWFromUser2);
		else
			input2.setHint(App.getContext().getResources().getString(R.string.confirmPassword));
		minChars.setText(App.getContext().getResources().getString(R.string.minChars));

		LinearLayout dialogLayout = createDialogLayout(activity);
		dialogLayout.addView(input1);
		if (needConfirm) {
			dialogLayout.addView(hint);
			dialogLayout.addView(input2);
			dialogLayout.addView(minChars);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.enterPhonenumber);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(readableNumber(phonenumber));
		builder.setView(dialogLayout);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String password = input1.getText().toString();
				authorizationPWFromUser1 = null;
				authorizationPWFromUser2 = null;
				mAlert = null;
				new Thread(new Runnable() { public void run() {
					if (!verifyNumber(phonenumber, null, password, false, isAdditionalNumber)) {
						// wrong password: ask again
						mServerResponse = registerResponse;
						authorizationPWFromUser1 = "";
						authorizationPWFromUser2 = "";
						mHandler.post(new Runnable() { public void run() {
							ShowPasswordDialogForSelfGeneratedNumber();
						} });
					}
				} }, "PhonenumberVerification").start();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				authorizationPWFromUser1 = null;
				authorizationPWFromUser2 = null;
				mAlert = null;
				mMyPhonenumber = null;
				DeleteNodeId();
				SendContactsLog(phonenumber, "PasswordDialogCanceled");
			}
		});

		final AlertDialog dlg = builder.create();
		mAlert = dlg;
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				hint.setText(checkPasswordMatch(input1.getText().toString(), input2.getText().toString(), needConfirm, dlg));
			}
		});
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				hint.setText(checkPasswordMatch(input1.getText().toString(), input2.getText().toString(), needConfirm, dlg));
			}
		};
		input1.addTextChangedListener(watcher);
		input2.addTextChangedListener(watcher);
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * Sends the SMS code or the 555 password for phonenumber to the server (runs on a worker
	 * thread). On success the account is stored and XMPP starts; returns false when the code or
	 * password was wrong or the server could not be reached.
	 */
	private boolean verifyNumber(String phonenumber, String code, String password, boolean viaSMS, boolean isAdditionalNumber) {
		String oldNumber = isAdditionalNumber ? ReadAdditionalPhonenumber() : ReadPhonenumber();
		JSONObject answer = postToServer("verify",
				"number", phonenumber,
				code != null ? "code" : "password", code != null ? code : password,
				"userid", App.XMPPGlobals.getMyXmppUserid(),
				"xmpppassword", App.XMPPGlobals.getMyXmppPW(),
				"oldnumber", oldNumber,
				"additional", isAdditionalNumber ? "1" : "0");
		if (answer == null) {
			if (viaSMS)
				App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
			XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.network_problem_retry));
			SendContactsLog(phonenumber, "VerifyRequestFailed");
			return false;
		}
		mServerResponse = answer.toString();
		String status = answer.optString("status");
		if (!status.equals("ok")) {
			if (status.equals("wrong_code")) {
				XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed));
				App.owAnalytics.authcodeEntered = false;
				final String number = phonenumber;
				final boolean additional = isAdditionalNumber;
				mHandler.post(new Runnable() { public void run() {
					AskUserForAuthcode(number, additional);
				} });
			} else if (status.equals("wrong_password")) {
				XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.wrongPasswordRetry));
			} else {
				if (viaSMS)
					App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
				showServerError(answer);
			}
			SendContactsLog(phonenumber, "VerifyRefused_" + status);
			return false;
		}

		App.owAnalytics.getAuthCode = true;
		if (viaSMS)
			App.owAnalytics.saveNumberFromSMSVerification = true;
		else if (!isAdditionalNumber)
			XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrPW", password);

		saveAccount(phonenumber, answer, isAdditionalNumber);
		App.owAnalytics.smsVerSuccess = true;
		mMyPhonenumber = null;
		SendContactsLog(phonenumber, "RegistrationSucceeded");

		App.owAnalytics.syncContactsAndStartXmpp = true;
		XMPPTransfer.SyncContactsAndStartXmpp(false, false);
		sendPendingNote();
		return true;
	}

	/**
	 * Stores the XMPP account of a verified number.
	 */
	private static void saveAccount(String phonenumber, JSONObject answer, boolean isAdditionalNumber) {
		String userid = answer.optString("userid");
		String xmppPW = answer.optString("password");
		String jid = answer.optString("jid", "");
		if (jid.isEmpty())
			jid = userid + "@" + XMPP_DOMAIN;

		String[] jids = App.XMPPGlobals.getMyXmppJids().clone();
		if (isAdditionalNumber) {
			jids[1] = jid;
			App.XMPPGlobals.setMyXmppJids(jids);
			XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", phonenumber);
		} else {
			String oldUserid = App.XMPPGlobals.getMyXmppUserid();
			if (!oldUserid.isEmpty() && !oldUserid.equals(userid)) {
				// a new account: leave the old one
				App.XMPPGlobals.setMyXmppUseridOld(oldUserid);
				XMPPTransfer.CloseConnection();
			}
			App.XMPPGlobals.setMyXmppUserid(userid);
			App.XMPPGlobals.setMyXmppPW(xmppPW);
			jids[0] = jid;
			App.XMPPGlobals.setMyXmppJids(jids);
			XMPPTransfer.putSharedPreferencesString_Cached("myXmppUserid", userid);
			XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", phonenumber);
		}

		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
		App.mUseDirectCommunication = true;
		App.XMPPGlobals.setPhonenumberForSettingsSummary(phonenumber);
		XMPPContactsObserver.register();
	}

	private static void showServerError(JSONObject answer) {
		String message = answer.optString("message", "");
		if (message.isEmpty())
			message = App.getContext().getString(R.string.error);
		XMPPAlertActivity.ShowToast(message);
	}

	/**
	 * Registers a self-generated "555" number with a random password, without asking the user
	 * (GuideActivity, on a worker thread).
	 */
	public void autoRegister555Number() {
		if (!ReadPhonenumber().isEmpty())
			return;

		Random random = new Random();
		for (int tries = 0; tries < 5; tries++) {
			StringBuilder sb = new StringBuilder("555");
			for (int i = 0; i < 9; i++)
				sb.append(random.nextInt(10));
			String phonenumber = sb.toString();

			JSONObject answer = postToServer("register", "number", phonenumber, "method", "555");
			if (answer == null)
				return;	// no connection; GuideActivity offers it again
			if (!answer.optString("status").equals("password_required"))
				return;
			if (answer.optBoolean("exists", false))
				continue;	// taken: try another number

			mMyPhonenumber = phonenumber;
			mVerifyAdditionalNumber = false;
			if (verifyNumber(phonenumber, null, getRandomString(10), false, false)) {
				XMPPTransfer.putSharedPreferencesBoolean_Cached("autoRegistered555Number", true);
				XMPPTransfer.putSharedPreferencesBoolean_Cached("autoRegistrationFinished", true);
			}
			return;
		}
	}

	/**
	 * Changes the password of the self-generated number on the server (worker thread); true when
	 * the server accepted it.
	 */
	static boolean ChangePasswordForSelfGeneratedNumber(String phonenumber, String oldPassword, String newPassword) {
		JSONObject answer = postToServer("password", "number", phonenumber, "password", oldPassword, "newpassword", newPassword);
		if (answer != null && answer.optString("status").equals("ok")) {
			XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrPW", newPassword);
			return true;
		}
		return false;
	}

	/******************************************************************************************************************/
	/***** unregistering                                                                                          *****/
	/******************************************************************************************************************/
	/**
	 * Unregisters the number of the main profile (which deletes the account and the stored
	 * identity) or of the secondary profile (which only detaches that number).
	 */
	public void UnregisterPhonenumber(final boolean isAdditionalNumber) {
		new Thread(new Runnable() { public void run() {
			String phonenumber = isAdditionalNumber ? ReadAdditionalPhonenumber() : ReadPhonenumber();
			if (phonenumber.isEmpty())
				return;

			JSONObject answer = postToServer("unregister",
					"number", phonenumber,
					"userid", App.XMPPGlobals.getMyXmppUserid(),
					"xmpppassword", App.XMPPGlobals.getMyXmppPW(),
					"additional", isAdditionalNumber ? "1" : "0");
			if (answer == null) {
				XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.network_problem_retry));
				return;
			}
			mServerResponse = answer.toString();
			if (!answer.optString("status").equals("ok")) {
				showServerError(answer);
				SendContactsLog(phonenumber, "UnregisterRefused");
				return;
			}

			String[] jids = App.XMPPGlobals.getMyXmppJids().clone();
			if (isAdditionalNumber) {
				jids[1] = "";
				App.XMPPGlobals.setMyXmppJids(jids);
				XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", "");
			} else {
				XMPPTransfer.CloseConnection();
				String oldUserid = App.XMPPGlobals.getMyXmppUserid();
				if (!oldUserid.isEmpty())
					App.XMPPGlobals.setMyXmppUseridOld(oldUserid);
				App.XMPPGlobals.setMyXmppUserid("");
				App.XMPPGlobals.setMyXmppPW("");
				App.XMPPGlobals.setMyXmppJids(new String[] { "", "" });
				XMPPTransfer.putSharedPreferencesString_Cached("myXmppUserid", "");
				XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "");
				XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", "");
				XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrPW", "");
				XMPPTransfer.putSharedPreferencesBoolean_Cached("autoRegistered555Number", false);
				XMPPTransfer.putSharedPreferencesBoolean_Cached("autoRegistrationFinished", false);
			}
			DeleteNodeId();
			App.XMPPGlobals.setPhonenumberForSettingsSummary("deleted");
			SendContactsLog(phonenumber, "Unregistered");
		} }, "UnregisterPhonenumber").start();
	}

	/******************************************************************************************************************/
	/***** server                                                                                                 *****/
	/******************************************************************************************************************/
	/**
	 * Sends the verification steps recorded in App.owAnalytics, with event, to the server's log.
	 */
	public static void SendContactsLog(final String phonenumber, final String event) {
		final String log = App.owAnalytics.toString();
		XMPPTransfer.writeToLogFile("XMPPPhonenumber: " + event + " " + log + "\n");
		new Thread(new Runnable() { public void run() {
			postToServer("log", "number", phonenumber == null ? "" : phonenumber, "event", event, "log", log);
		} }, "SendContactsLog").start();
	}

	/**
	 * POSTs the key/value pairs to the registration server; the answer's JSON object, or null
	 * when the server can't be reached or answers no JSON.
	 */
	private static JSONObject postToServer(String path, String... keyValues) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(REGISTRATION_SERVER + "/" + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			int responseCode = connection.getResponseCode();
			InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bos.write(buf, 0, n);
			in.close();
			return new JSONObject(bos.toString("UTF-8"));
		} catch (Exception e) {
			XMPPTransfer.writeToLogFile("XMPPPhonenumber.postToServer(" + path + "): " + e + "\n");
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
