package com.misatix.android.billionairapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.misatix.android.billionairapp.webrtc.CallFragment;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The messenger's XMPP layer, mostly static: cached settings, the contacts database, phone
 * numbers, log files, the crypto helpers shared with FileTransfer and the cloud settings, and the
 * sending and receiving of messages over one Smack connection (App.XMPPGlobals.mXmppConnection).
 *
 * Server: XMPP domain and host XMPP_DOMAIN, port 5222, TCP with STARTTLS required. The account is
 * the one App.XMPPGlobals holds (user = local part of getMyXmppJid(), else getMyXmppUserid(); password
 * getMyXmppPW()). A contact's XMPP user is column 6 of its row, its JID that + "@" + XMPP_DOMAIN.
 *
 * Message format: every app message is an XMPP message of type chat whose body is one JSON object
 *   "app": "billionairapp", "k": kind, "mid": message id (queued messages only),
 *   sender: "uid" (user id), "jid" (XMPP user), "name", "num" (phone number), "pf" ("android"),
 *           "ver" (version code), "img" (time of the sender's profile image, 0 = none)
 * and per kind
 *   "note":    "x" (BotherMeNoteInfo.WriteToX(); with the receiver's private password its text is
 *              encrypted and its type carries 0x20000), "grp" (receiver user id, or "groupid:uid1:uid2..."),
 *              "gname" (group name), "mk" (key of the note's media on the NOS server), "lp" (attachment names)
 *   "admin":   "text", "ident" (seen receipts and offer answers)
 *   "profile": "reply" (false: please answer with your profile)
 *   "online":  nothing more
 *   "video":   "code" (1 call, 2 hang up, 4 declined, 5 not answered, 6 ringing), "room", "audio"
 *   "group":   "grp" ("groupid:uid1:..."), "gname", "sub" ("members", "nameChanged", "imageChanged",
 *              or the sender's user id when it leaves), "body", "key"
 *   "cloud":   "code", "profile", "data", "pw", "bucket", "purpose"
 *   "ft":      "dl" (download id), "text"
 *   "ack":     "ack" (the mid being confirmed; sent back for every message that has a mid)
 * Wallet's plain "rateme<transaction id><userid>..</userid><msgid>..</msgid>" body is understood too.
 * A received payment note (type 0x10000) is cashed on arrival (receivePayment).
 *
 * Queued messages (table messagestosend) are sent when the connection is up and deleted when
 * their ack comes back; a note's sendState goes 4 (sending) -> 1 (sent) -> 2 (received) -> 3 (seen),
 * or 5 when it could not be sent within a week.
 *
 * Media of notes, profile and group pictures go to the NOS server (NOS_URL, HTTP PUT/GET/DELETE).
 * Registered contacts are found by POSTing phone numbers to the registration server's "lookup".
 */
public class XMPPTransfer {

	static final String XMPP_DOMAIN = "chat-server.example";
	static final String XMPP_HOST = "chat-server.example";
	static final int XMPP_PORT = 5222;
	static final String NOS_URL = "https://nos.example/images/";
	static final String LOOKUP_URL = XMPPPhonenumber.REGISTRATION_SERVER + "/lookup";
	static final String MSG_APP = "billionairapp";

	private static final String PREFERENCES_NAME = "shared_preferences_nosappsxmpp";
	private static final String[] OTHER_NOS_APPS = { "com.misatix.android.bothermenotes", "com.misatix.android.lovenotes", "com.misatix.android.selfiecheckr" };
	private static final String FORBIDDEN_CHARS = ":;#<>\"\\|\n\r\t";
	private static final String SEEN_TEXT = "The note has been seen by the receiver.";

	private static final long DAY_MS = 24L * 3600L * 1000L;
	private static final long QUEUE_MAX_AGE_S = 7L * 24L * 3600L;	// queued messages give up after a week
	private static final long RESEND_AFTER_S = 10L * 60L;			// sent but not acknowledged: send again after
	private static final int MAX_TRIES = 5;
	private static final int TYPE_PLAIN = 1;						// queue row: body goes as it is
	private static final int TYPE_MEDIA_PENDING = 2;				// queue row: the note's media still has to be uploaded

	public static boolean enableWriteToLogFile = false;
	public static boolean enableWriteFCMToLogFile = false;
	public static boolean enableWriteMsgStatToLogFile = false;
	public static boolean enableWriteNetworkErrToLogFile = false;
	public static boolean enableWriteXmppMsgsToLogFile = false;

	// server time (seconds) when this device last sent something to a contact
	public static long mLastSendTime_OnlineMessages = 0;

	private static final HashMap<String, Object> mPreferencesCache = new HashMap<>();
	private static final Set<Long> mDownloadingNotes = Collections.synchronizedSet(new HashSet<Long>());
	private static final Object mConnectingLock = new Object();
	private static volatile boolean mConnectThreadRunning = false;

	/**
	 * With connect true a connection is started in the background when there is none.
	 */
	public XMPPTransfer(boolean connect) {
		if (connect && !App.XMPPGlobals.xmppIsConnected())
			StartXmpp(false);
	}

	/******************************************************************************************************************/
	/***** nested types                                                                                           *****/
	/******************************************************************************************************************/
	public static class XMPPContact {
		public String regPhonenumber;	// 3: normalized, with country prefix
		public String orgPhonenumber;	// 4: as in the address book
		public String userid;			// 1: 32 characters for app users, else the number
		public String name;				// 2
		public String xmppId;			// 6: XMPP user(s), '#' separated; set = registered
		public String platform;			// 7
		public String image;			// 9: picture file in the files directory
		public boolean blocked;			// 10
		public String chatPin;			// 15
		public String privatePW;		// 16
		public String email;			// 5
		public int isGroup;				// 19: group flags, 0 for a person
		public long rawContactID;		// 8
		public long lastSeen;			// 24: server time in seconds

		public XMPPContact(String regPhonenumber, String orgPhonenumber, String userid, String name, String xmppId, String platform, String image,
				boolean blocked, String chatPin, String privatePW, String email, boolean isGroup, long rawContactID) {
			this.regPhonenumber = regPhonenumber;
			this.orgPhonenumber = orgPhonenumber;
			this.userid = userid;
			this.name = name;
			this.xmppId = xmppId;
			this.platform = platform;
			this.image = image;
			this.blocked = blocked;
			this.chatPin = chatPin;
			this.privatePW = privatePW;
			this.email = email;
			this.isGroup = isGroup ? 1 : 0;
			this.rawContactID = rawContactID;
		}
	}

	public static class GroupMember {
		public String userid;
		public String name;
		public int type;
		public int state;		// 1: has written in the group
		public boolean checked;
		public long lastTime;	// server time in seconds of the last activity in the group

		public GroupMember() { }
	}

	public static class SharedCloudContact {
		public String userid;
		public int state;
	}

	public static class XMPPMessageToSend {
		public String to;			// XMPP user or JID
		public String passphrase;
		public String msgId;
		public String body;
		public String subject;
		public long time;			// server time in seconds
		public int type;
		public int tries;
		public boolean sent;
		public long noteId;
		long rowId;
		long lastTry;

		public XMPPMessageToSend(String to, String passphrase, String msgId, String body, String subject, long time, int type, int tries, boolean sent, long noteId) {
			this.to = to;
			this.passphrase = passphrase;
			this.msgId = msgId;
			this.body = body;
			this.subject = subject;
			this.time = time;
			this.type = type;
			this.tries = tries;
			this.sent = sent;
			this.noteId = noteId;
		}
	}

	// Columns of table contacts, in the index order the callers use (get...FromContactDBbyUserid(id, index)).
	private static final String[] CONTACT_COLUMNS = {
		"_id integer primary key autoincrement",	// 0
		"userid text",								// 1
		"name text",								// 2
		"regPhonenumber text",						// 3
		"orgPhonenumber text",						// 4
		"email text",								// 5
		"xmppId text",								// 6
		"platform text",							// 7
		"rawContactID integer default 0",			// 8
		"image text",								// 9
		"blocked integer default 0",				// 10
		"imageTime integer default 0",				// 11 time of the downloaded profile picture
		"unused12 text",							// 12
		"unused13 text",							// 13
		"unused14 text",							// 14
		"chatPin text",								// 15
		"privatePW text",							// 16
		"unused17 text",							// 17
		"version text",								// 18
		"groupFlags integer default 0",				// 19
		"unused20 text",							// 20
		"myPhonenumber text",						// 21 own number used with this contact
		"unused22 text",							// 22
		"unused23 text",							// 23
		"lastSeen integer default 0",				// 24
		"ratingCount integer default 0",			// 25
		"ratingSum integer default 0"				// 26
	};

	private static String column(int index) {
		return CONTACT_COLUMNS[index].substring(0, CONTACT_COLUMNS[index].indexOf(' '));
	}

	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper {

		public XMPPContactsDatabaseHelper(Context context) {
			super(context, "xmppcontacts.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder("create table if not exists contacts (");
			for (int i = 0; i < CONTACT_COLUMNS.length; i++)
				sb.append(i > 0 ? ", " : "").append(CONTACT_COLUMNS[i]);
			db.execSQL(sb.append(")").toString());
			db.execSQL("create table if not exists groupmembers (groupid text not null, userid text not null, state integer default 0, lastTime integer default 0, primary key (groupid, userid))");
			db.execSQL("create table if not exists sharedclouds (userid text primary key, state integer default 0)");
			db.execSQL("create table if not exists messagestosend (_id integer primary key autoincrement, toJid text, passphrase text, msgId text, body text, subject text, time integer, type integer, tries integer, sent integer, noteId integer, lastTry integer default 0)");
			db.execSQL("create table if not exists receivedmessages (msgId text primary key, time integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS contacts");
			db.execSQL("DROP TABLE IF EXISTS groupmembers");
			db.execSQL("DROP TABLE IF EXISTS sharedclouds");
			db.execSQL("DROP TABLE IF EXISTS messagestosend");
			db.execSQL("DROP TABLE IF EXISTS receivedmessages");
			onCreate(db);
		}
	}

	private static SQLiteDatabase db() {
		return App.getContactsDatabaseHelper().getWritableDatabase();
	}

	/******************************************************************************************************************/
	/***** cached settings                                                                                        *****/
	/******************************************************************************************************************/
	private static SharedPreferences preferences() {
		return App.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getSharedPreferencesString_Cached(String key) {
		synchronized (mPreferencesCache) {
			Object value = mPreferencesCache.get("s" + key);
			if (value == null) {
				value = preferences().getString(key, "");
				mPreferencesCache.put("s" + key, value);
			}
			return (String) value;
		}
	}

	public static void putSharedPreferencesString_Cached(String key, String value) {
		if (value == null)
			value = "";
		synchronized (mPreferencesCache) {
			mPreferencesCache.put("s" + key, value);
			preferences().edit().putString(key, value).apply();
		}
	}

	public static long getSharedPreferencesLong_Cached(String key) {
		synchronized (mPreferencesCache) {
			Object value = mPreferencesCache.get("l" + key);
			if (value == null) {
				value = preferences().getLong(key, 0);
				mPreferencesCache.put("l" + key, value);
			}
			return (Long) value;
		}
	}

	public static void putSharedPreferencesLong_Cached(String key, long value) {
		synchronized (mPreferencesCache) {
			mPreferencesCache.put("l" + key, value);
			preferences().edit().putLong(key, value).apply();
		}
	}

	public static boolean getSharedPreferencesBoolean_Cached(String key) {
		synchronized (mPreferencesCache) {
			Object value = mPreferencesCache.get("b" + key);
			if (value == null) {
				value = preferences().getBoolean(key, false);
				mPreferencesCache.put("b" + key, value);
			}
			return (Boolean) value;
		}
	}

	public static void putSharedPreferencesBoolean_Cached(String key, boolean value) {
		synchronized (mPreferencesCache) {
			mPreferencesCache.put("b" + key, value);
			preferences().edit().putBoolean(key, value).apply();
		}
	}

	/******************************************************************************************************************/
	/***** log files (files directory)                                                                            *****/
	/******************************************************************************************************************/
	private static void appendToLogFile(String fileName, String text) {
		Context context = App.getContext();
		if (context == null || text == null)
			return;
		synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
			try {
				FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true);
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text + (text.endsWith("\n") ? "" : "\n"));
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeToLogFile(String text) {
		if (enableWriteToLogFile)
			appendToLogFile("log.txt", text);
	}

	// force: written even when enableWriteToLogFile is off
	public static void writeToLogFile(String text, boolean force) {
		if (force || enableWriteToLogFile)
			appendToLogFile("log.txt", text);
	}

	public static void writeMsgStatToLogFile(String text) {
		if (enableWriteMsgStatToLogFile)
			appendToLogFile("msgstat_log.txt", text);
	}

	public static void writeNetworkErrToLogFile(String text) {
		if (enableWriteNetworkErrToLogFile)
			appendToLogFile("networkerr_log.txt", text);
	}

	public static void writeFCMToLogFile(String text) {
		if (enableWriteFCMToLogFile)
			appendToLogFile("fcm_log.txt", text);
	}

	public static void writeXmppMsgToLogFile(String text) {
		if (enableWriteXmppMsgsToLogFile)
			appendToLogFile("xmppmsgs_log.txt", text);
	}

	/******************************************************************************************************************/
	/***** crypto and compression                                                                                 *****/
	/******************************************************************************************************************/
	/**
	 * A 256-bit key from password and salt (PBKDF2 with HMAC-SHA1, 10000 rounds); null on failure.
	 */
	public static byte[] generateKey(String password, byte[] salt) {
		try {
			char[] pw = (password == null ? "" : password).toCharArray();
			PBEKeySpec spec = new PBEKeySpec(pw, salt == null ? new byte[16] : salt, 10000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * AES-GCM: the output is the 16-byte salt the key was made with, a 12-byte IV and the
	 * ciphertext with its tag. null on failure.
	 */
	public static byte[] encodeBuffer(byte[] key, byte[] salt, byte[] data) {
		if (key == null || data == null)
			return null;
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] out = new byte[16 + 12 + encrypted.length];
			System.arraycopy(Arrays.copyOf(salt == null ? new byte[16] : salt, 16), 0, out, 0, 16);
			System.arraycopy(iv, 0, out, 16, 12);
			System.arraycopy(encrypted, 0, out, 28, encrypted.length);
			return out;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reverses encodeBuffer; null when the key is wrong or the data damaged.
	 */
	public static byte[] decodeBuffer(byte[] key, byte[] data) {
		if (key == null || data == null || data.length < 16 + 12 + 16)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
			return cipher.doFinal(data, 28, data.length - 28);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public static byte[] compress(byte[] data) {
		if (data == null)
			return null;
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Reverses compress; null for data that is not deflated.
	 */
	public static byte[] decompress(byte[] data) {
		if (data == null)
			return null;
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
					return null;
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
	}

	/******************************************************************************************************************/
	/***** phone numbers                                                                                          *****/
	/******************************************************************************************************************/
	/**
	 * Digits only; a leading "+" becomes "00". "+49 (151) 123-45" gives "004915112345".
	 */
	public static String NormalizePhonenumber(String phonenumber) {
		if (phonenumber == null)
			return "";
		String number = phonenumber.trim();
		String digits = number.replaceAll("[^0-9]", "");
		return number.startsWith("+") ? "00" + digits : digits;
	}

	public static boolean PhonenumberIncludesPrefix(String phonenumber, String prefix) {
		String normalizedPrefix = NormalizePhonenumber(prefix);
		return !normalizedPrefix.isEmpty() && NormalizePhonenumber(phonenumber).startsWith(normalizedPrefix);
	}

	/**
	 * The normalized number without the prefix; the number unchanged when it doesn't start with it.
	 */
	public static String RemovePrefixFromPhonenumber(String phonenumber, String prefix) {
		if (!PhonenumberIncludesPrefix(phonenumber, prefix))
			return phonenumber;
		return NormalizePhonenumber(phonenumber).substring(NormalizePhonenumber(prefix).length());
	}

	/**
	 * Makes a national number international: "0151..." with prefix "+49" gives "0049151...".
	 * International numbers, self-generated "555" numbers and numbers without a known prefix stay.
	 */
	public static String AddPrefixToPhonenumber(String phonenumber, String prefix) {
		String number = NormalizePhonenumber(phonenumber);
		String normalizedPrefix = NormalizePhonenumber(prefix);
		if (number.isEmpty() || normalizedPrefix.isEmpty() || number.startsWith("00") || number.startsWith("555"))
			return number;
		if (!normalizedPrefix.startsWith("00"))
			normalizedPrefix = "00" + normalizedPrefix;
		while (number.startsWith("0"))
			number = number.substring(1);
		return normalizedPrefix + number;
	}

	/**
	 * Same number, written with or without country prefix: "0049151123456" matches "0151123456".
	 */
	public static boolean PhonenumbersMatch(String phonenumber1, String phonenumber2) {
		String n1 = NormalizePhonenumber(phonenumber1).replaceFirst("^0+", "");
		String n2 = NormalizePhonenumber(phonenumber2).replaceFirst("^0+", "");
		if (n1.isEmpty() || n2.isEmpty())
			return NormalizePhonenumber(phonenumber1).equals(NormalizePhonenumber(phonenumber2));
		if (n1.equals(n2))
			return true;
		String shorter = n1.length() < n2.length() ? n1 : n2;
		String longer = n1.length() < n2.length() ? n2 : n1;
		return shorter.length() >= 6 && longer.endsWith(shorter);
	}

	/**
	 * Removes the characters the messages and member lists use as separators.
	 */
	public static String removeForbiddenChars(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			if (FORBIDDEN_CHARS.indexOf(c) < 0)
				sb.append(c);
		return sb.toString().trim();
	}

	private static String myPhonenumberPrefix() {
		return XMPPPhonenumber.ReadPhonenumberPrefix(getSharedPreferencesString_Cached("XmppPhoneNr"));
	}

	private static void savePhonenumbersSent(boolean newTimestamp) {
		SharedPreferences.Editor editor = preferences().edit();
		synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
			editor.putStringSet("XMPPPhonenumbersSent", new HashSet<>(App.XMPPGlobals.getPhonenumbersSent()));
		}
		if (newTimestamp)
			editor.putLong("XMPPPhonenumbersSentTimestamp", System.currentTimeMillis());
		editor.apply();
	}

	public static void RemovePhonenumberFromPhonenumbersSentList(String phonenumber) {
		String number = AddPrefixToPhonenumber(phonenumber, myPhonenumberPrefix());
		synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
			App.XMPPGlobals.getPhonenumbersSent().remove(number);
			App.XMPPGlobals.getPhonenumbersSent().remove(NormalizePhonenumber(phonenumber));
		}
		savePhonenumbersSent(false);
	}

	/**
	 * True when the contacts were last looked up on the server more than a day ago (or never).
	 */
	public static boolean phonenumbersSentTimestampIsOld() {
		long sent = preferences().getLong("XMPPPhonenumbersSentTimestamp", 0);
		long now = System.currentTimeMillis();
		return sent <= 0 || now - sent > DAY_MS || sent > now;
	}

	/******************************************************************************************************************/
	/***** contacts database                                                                                      *****/
	/******************************************************************************************************************/
	private static boolean isUserid(String userid) {
		return userid != null && userid.length() == 32;
	}

	private static Cursor queryContacts(String[] columns, String selection, String[] args) {
		return db().query("contacts", columns, selection, args, null, null, null);
	}

	public static String getStringFromContactDBbyUserid(String userid, int column) {
		if (userid == null || column <= 0 || column >= CONTACT_COLUMNS.length)
			return null;
		Cursor c = null;
		try {
			c = queryContacts(new String[] { column(column) }, "userid=?", new String[] { userid });
			if (c.moveToFirst())
				return c.isNull(0) ? "" : c.getString(0);
		} catch (RuntimeException e) {
			writeToLogFile("getStringFromContactDBbyUserid: " + e + "\n");
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	/**
	 * The column's values of several devices, stored '#' separated (platforms, versions); null
	 * when there is none.
	 */
	public static String[] getStringsFromContactDBbyUserid(String userid, int column) {
		String value = getStringFromContactDBbyUserid(userid, column);
		if (value == null || value.isEmpty())
			return null;
		return value.split("#");
	}

	public static long getIntFromContactDBbyUserid(String userid, int column) {
		String value = getStringFromContactDBbyUserid(userid, column);
		if (value == null)
			return 0;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBoolFromContactDBbyUserid(String userid, int column) {
		return getIntFromContactDBbyUserid(userid, column) != 0;
	}

	/**
	 * The column of the contact whose number matches phonenumber, "" when there is none. Rows of
	 * app users come first; column 1 (user id) is only answered from them.
	 */
	public static String getStringFromContactDBbyPhonenumber(String phonenumber, int column) {
		String number = NormalizePhonenumber(phonenumber);
		if (number.isEmpty() || column <= 0 || column >= CONTACT_COLUMNS.length)
			return "";
		String found = null;
		Cursor c = null;
		try {
			c = queryContacts(new String[] { column(column), "userid", "regPhonenumber", "orgPhonenumber" },
					"regPhonenumber is not null or orgPhonenumber is not null", null);
			while (c.moveToNext()) {
				if (!PhonenumbersMatch(number, c.getString(2)) && !PhonenumbersMatch(number, c.getString(3)))
					continue;
				boolean appUser = isUserid(c.getString(1));
				String value = c.isNull(0) ? "" : c.getString(0);
				if (appUser && !value.isEmpty())
					return value;
				if (found == null && (appUser || column != 1))
					found = value;
			}
		} catch (RuntimeException e) {
			writeToLogFile("getStringFromContactDBbyPhonenumber: " + e + "\n");
		} finally {
			if (c != null)
				c.close();
		}
		return found == null ? "" : found;
	}

	private static void updateContact(String userid, ContentValues values) {
		if (userid == null)
			return;
		try {
			db().update("contacts", values, "userid=?", new String[] { userid });
		} catch (RuntimeException e) {
			writeToLogFile("updateContact: " + e + "\n");
		}
	}

	public static void updateXMPPContactInDBbyUserid(String userid, String value, int column) {
		ContentValues values = new ContentValues();
		values.put(column(column), value);
		updateContact(userid, values);
	}

	public static void updateXMPPContactInDBbyUserid(String userid, boolean value, int column) {
		ContentValues values = new ContentValues();
		values.put(column(column), value ? 1 : 0);
		updateContact(userid, values);
	}

	public static void updateXMPPContactInDBbyUserid(String userid, int value, int column) {
		ContentValues values = new ContentValues();
		values.put(column(column), value);
		updateContact(userid, values);
	}

	private static XMPPContact contactFromCursor(Cursor c) {
		XMPPContact contact = new XMPPContact(c.getString(3), c.getString(4), c.getString(1), c.getString(2), c.getString(6), c.getString(7),
				c.getString(9), c.getInt(10) != 0, c.getString(15), c.getString(16), c.getString(5), false, c.getLong(8));
		contact.isGroup = c.getInt(19);
		contact.lastSeen = c.getLong(24);
		return contact;
	}

	private static List<XMPPContact> readContacts(String selection, String[] args, int limitRowsWithRawContactID) {
		List<XMPPContact> contacts = new ArrayList<>();
		Cursor c = null;
		try {
			c = db().query("contacts", null, selection, args, null, null, "name collate nocase");
			int withRawContactID = 0;
			while (c.moveToNext()) {
				XMPPContact contact = contactFromCursor(c);
				if (contact.rawContactID != 0 && limitRowsWithRawContactID > 0 && ++withRawContactID > limitRowsWithRawContactID)
					continue;
				contacts.add(contact);
			}
		} catch (RuntimeException e) {
			writeToLogFile("readContacts: " + e + "\n");
		} finally {
			if (c != null)
				c.close();
		}
		return contacts;
	}

	/**
	 * The contact whose column (1 = user id) holds value, or null.
	 */
	public static XMPPContact getXMPPContactFromDB(String value, int column) {
		if (value == null || column <= 0 || column >= CONTACT_COLUMNS.length)
			return null;
		List<XMPPContact> contacts = readContacts(column(column) + "=?", new String[] { value }, 0);
		return contacts.isEmpty() ? null : contacts.get(0);
	}

	/**
	 * All contacts and groups by name; with limitContactsWithRawContactID > 0 only that many of
	 * the rows taken from the address book (a quick first list).
	 */
	public static List<XMPPContact> getAllContactsFromDB(int limitContactsWithRawContactID) {
		return readContacts(null, null, limitContactsWithRawContactID);
	}

	// app users: their XMPP user is known
	private static final String REGISTERED = "xmppId is not null and xmppId != ''";

	public static List<XMPPContact> getAllRegisteredContactsFromDB() {
		return readContacts(REGISTERED, null, 0);
	}

	public static int getNumberOfRegisteredContacts() {
		Cursor c = null;
		try {
			c = db().rawQuery("select count(*) from contacts where " + REGISTERED + " and groupFlags = 0", null);
			return c.moveToFirst() ? c.getInt(0) : 0;
		} catch (RuntimeException e) {
			return 0;
		} finally {
			if (c != null)
				c.close();
		}
	}

	private static long findContactRow(String userid, String regPhonenumber) {
		Cursor c = null;
		try {
			if (userid != null && !userid.isEmpty())
				c = queryContacts(new String[] { "_id" }, "userid=?", new String[] { userid });
			else if (regPhonenumber != null && !regPhonenumber.isEmpty())
				c = queryContacts(new String[] { "_id" }, "regPhonenumber=?", new String[] { regPhonenumber });
			else
				return -1;
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Inserts or updates the contact (found by user id, else by number); columns the contact
	 * leaves null are kept. A contact without user id is keyed by its number until the server
	 * names its user id.
	 */
	private static void storeContact(XMPPContact contact) {
		if (contact == null)
			return;
		ContentValues values = new ContentValues();
		String userid = contact.userid;
		if (userid == null || userid.isEmpty())
			userid = contact.regPhonenumber != null ? contact.regPhonenumber : "";
		if (contact.name != null) values.put("name", removeForbiddenChars(contact.name));
		if (contact.regPhonenumber != null) values.put("regPhonenumber", contact.regPhonenumber);
		if (contact.orgPhonenumber != null) values.put("orgPhonenumber", contact.orgPhonenumber);
		if (contact.email != null) values.put("email", contact.email);
		if (contact.xmppId != null) values.put("xmppId", contact.xmppId);
		if (contact.platform != null) values.put("platform", contact.platform);
		if (contact.image != null && !contact.image.isEmpty()) values.put("image", contact.image);
		if (contact.chatPin != null && !contact.chatPin.isEmpty()) values.put("chatPin", contact.chatPin);
		if (contact.privatePW != null && !contact.privatePW.isEmpty()) values.put("privatePW", contact.privatePW);
		if (contact.rawContactID != 0) values.put("rawContactID", contact.rawContactID);
		values.put("blocked", contact.blocked ? 1 : 0);
		try {
			long row = findContactRow(contact.userid, contact.regPhonenumber);
			if (row >= 0) {
				if (contact.isGroup != 0 && getIntFromContactDBbyUserid(userid, 19) == 0)
					values.put("groupFlags", contact.isGroup);
				db().update("contacts", values, "_id=?", new String[] { String.valueOf(row) });
			} else {
				values.put("userid", userid);
				values.put("groupFlags", contact.isGroup);
				db().insert("contacts", null, values);
			}
		} catch (RuntimeException e) {
			writeToLogFile("storeContact: " + e + "\n");
		}
	}

	public static void addXMPPContactToDB(XMPPContact contact) {
		storeContact(contact);
	}

	public void saveUserDataInDB(XMPPContact contact) {
		storeContact(contact);
	}

	public static void deleteContactFromDB(String userid) {
		if (userid == null)
			return;
		db().delete("contacts", "userid=?", new String[] { userid });
	}

	/**
	 * The contact's picture file (column 9) in the files directory, or null.
	 */
	public static Uri getContactImageURIbyUserid(String userid) {
		String image = getStringFromContactDBbyUserid(userid, 9);
		if (image == null || image.isEmpty())
			return null;
		File file = image.startsWith("/") ? new File(image) : new File(App.getContext().getFilesDir(), image);
		return file.exists() ? Uri.fromFile(file) : null;
	}

	/**
	 * The own name of the profile used with chatWith (column 21 tells which own number that is).
	 */
	public static String getMyName(boolean secondaryProfile, String defaultName, String chatWith) {
		boolean additional = secondaryProfile;
		if (!additional && chatWith != null) {
			String myNumber = getStringFromContactDBbyUserid(chatWith, 21);
			String additionalNumber = getSharedPreferencesString_Cached("XmppPhoneNrAdd");
			additional = myNumber != null && !myNumber.isEmpty() && myNumber.equals(additionalNumber);
		}
		String name = getSharedPreferencesString_Cached(additional ? "MyXmppNameAdd" : "MyXmppName");
		if (name.isEmpty())
			name = getSharedPreferencesString_Cached("MyName");
		if (name.isEmpty() && defaultName != null)
			name = defaultName;
		return name;
	}

	/******************************************************************************************************************/
	/***** group members                                                                                          *****/
	/******************************************************************************************************************/
	/**
	 * The members of a group (without the own user); an empty array for a person or unknown id.
	 */
	public static GroupMember[] getChatGroupUsers(String groupId) {
		List<GroupMember> members = new ArrayList<>();
		if (groupId != null) {
			Cursor c = null;
			try {
				c = db().rawQuery("select g.userid, c.name, g.state, g.lastTime from groupmembers g left join contacts c on c.userid = g.userid where g.groupid = ?", new String[] { groupId });
				while (c.moveToNext()) {
					GroupMember member = new GroupMember();
					member.userid = c.getString(0);
					member.name = c.getString(1);
					member.state = c.getInt(2);
					member.lastTime = c.getLong(3);
					members.add(member);
				}
			} catch (RuntimeException e) {
				writeToLogFile("getChatGroupUsers: " + e + "\n");
			} finally {
				if (c != null)
					c.close();
			}
		}
		return members.toArray(new GroupMember[members.size()]);
	}

	public static void deleteChatGroupUser(String groupId, String userid) {
		if (groupId == null || userid == null)
			return;
		db().delete("groupmembers", "groupid=? and userid=?", new String[] { groupId, userid });
	}

	public static void deleteChatGroupUsers(String groupId) {
		if (groupId == null)
			return;
		db().delete("groupmembers", "groupid=?", new String[] { groupId });
	}

	private static void addGroupMember(String groupId, String userid, boolean active) {
		if (userid == null || userid.isEmpty() || userid.equals(App.XMPPGlobals.getMyXmppUserid()))
			return;
		ContentValues values = new ContentValues();
		values.put("groupid", groupId);
		values.put("userid", userid);
		values.put("lastTime", serverSeconds());
		db().insertWithOnConflict("groupmembers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (active) {
			ContentValues update = new ContentValues();
			update.put("state", 1);
			update.put("lastTime", serverSeconds());
			db().update("groupmembers", update, "groupid=? and userid=?", new String[] { groupId, userid });
		}
	}

	/**
	 * members is "groupid:userid1:userid2...". replace: the group gets exactly these members,
	 * else they are added. All members are then told the member list.
	 */
	public static void updateChatGroupUsers(String members, boolean replace) {
		if (members == null || members.length() < 32)
			return;
		String[] ids = members.split(":");
		String groupId = ids[0];
		if (replace)
			deleteChatGroupUsers(groupId);
		for (int i = 1; i < ids.length; i++)
			addGroupMember(groupId, ids[i], false);
		sendGroupMessage(groupId, memberIds(groupId), "members", null, null);
	}

	private static String[] memberIds(String groupId) {
		GroupMember[] members = getChatGroupUsers(groupId);
		String[] ids = new String[members.length];
		for (int i = 0; i < members.length; i++)
			ids[i] = members[i].userid;
		return ids;
	}

	/**
	 * Makes sure the group exists as a contact (group flag in column 19) with these members.
	 */
	private static void ensureGroup(String groupId, String groupName, List<String> members, String activeMember) {
		if (findContactRow(groupId, null) < 0) {
			XMPPContact group = new XMPPContact(null, null, groupId, groupName == null ? "" : groupName, null, "android", "", false, "", "", "", true, 0);
			storeContact(group);
		} else {
			String name = getStringFromContactDBbyUserid(groupId, 2);
			if ((name == null || name.isEmpty()) && groupName != null && !groupName.isEmpty())
				updateXMPPContactInDBbyUserid(groupId, removeForbiddenChars(groupName), 2);
		}
		for (String member : members)
			addGroupMember(groupId, member, member.equals(activeMember));
	}

	/******************************************************************************************************************/
	/***** shared clouds                                                                                          *****/
	/******************************************************************************************************************/
	public static List<SharedCloudContact> getSharedCloudContacts() {
		List<SharedCloudContact> contacts = new ArrayList<>();
		Cursor c = null;
		try {
			c = db().query("sharedclouds", new String[] { "userid", "state" }, null, null, null, null, null);
			while (c.moveToNext()) {
				SharedCloudContact contact = new SharedCloudContact();
				contact.userid = c.getString(0);
				contact.state = c.getInt(1);
				contacts.add(contact);
			}
		} catch (RuntimeException e) {
			writeToLogFile("getSharedCloudContacts: " + e + "\n");
		} finally {
			if (c != null)
				c.close();
		}
		return contacts;
	}

	public static void updateSharedCloudContact(String userid, int state) {
		if (userid == null)
			return;
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("state", state);
		db().insertWithOnConflict("sharedclouds", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/******************************************************************************************************************/
	/***** address book                                                                                           *****/
	/******************************************************************************************************************/
	/**
	 * The first email address of a raw contact of the address book, "" when there is none.
	 */
	public static String getEmailFromSystemContacts(Context context, int rawContactID) {
		if (context == null)
			context = App.getContext();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
					ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContactID) }, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null)
				return c.getString(0);
		} catch (RuntimeException e) {
			writeToLogFile("getEmailFromSystemContacts: " + e + "\n");
		} finally {
			if (c != null)
				c.close();
		}
		return "";
	}

	/**
	 * Every phone number of the address book becomes (or updates) a row of the contacts
	 * database. Nothing happens with the private address book or without READ_CONTACTS.
	 */
	public static void insertAllSystemContactsInXMPPContactsDB(boolean inBackground) {
		Runnable insert = new Runnable() { public void run() {
			Context context = App.getContext();
			if (getSharedPreferencesBoolean_Cached("privateAddressBook")
					|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				return;
			App.mSystemContactThreadCount++;
			App.mLastSystemContactFindStart = System.currentTimeMillis();
			Cursor c = null;
			try {
				String prefix = myPhonenumberPrefix();
				c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID },
						null, null, null);
				while (c != null && c.moveToNext()) {
					String number = AddPrefixToPhonenumber(c.getString(0), prefix);
					if (number.length() < 3)
						continue;
					int rawContactID = c.getInt(2);
					ContentValues values = new ContentValues();
					values.put("name", removeForbiddenChars(c.getString(1)));
					values.put("orgPhonenumber", c.getString(0));
					values.put("rawContactID", rawContactID);
					values.put("email", getEmailFromSystemContacts(context, rawContactID));
					if (db().update("contacts", values, "regPhonenumber=? and groupFlags = 0", new String[] { number }) == 0) {
						values.put("userid", number);
						values.put("regPhonenumber", number);
						db().insert("contacts", null, values);
					}
				}
				App.SystemContactsInsertedInXMPPContactsDB = true;
			} catch (RuntimeException e) {
				writeToLogFile("insertAllSystemContactsInXMPPContactsDB: " + e + "\n");
			} finally {
				if (c != null)
					c.close();
				App.mSystemContactThreadCount--;
			}
		} };
		if (inBackground)
			new Thread(insert, "XMPP_insertSystemContacts").start();
		else
			insert.run();
	}

	/******************************************************************************************************************/
	/***** contact sync with the registration server                                                              *****/
	/******************************************************************************************************************/
	/**
	 * Asks the registration server which of the numbers belong to app users and stores their user
	 * id and XMPP user; each user found is sent the own profile. The numbers count as sent.
	 */
	private static void lookupPhonenumbers(List<String> numbers) {
		String userid = App.XMPPGlobals.getMyXmppUserid();
		if (numbers.isEmpty() || userid.isEmpty())
			return;
		for (int start = 0; start < numbers.size(); start += 200) {
			List<String> part = numbers.subList(start, Math.min(numbers.size(), start + 200));
			JSONObject answer = postForm(LOOKUP_URL, "userid", userid, "password", App.XMPPGlobals.getMyXmppPW(), "numbers", TextUtils.join(",", part));
			if (answer == null || !answer.optString("status").equals("ok"))
				return;
			JSONArray users = answer.optJSONArray("users");
			for (int i = 0; users != null && i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				if (user == null || !isUserid(user.optString("userid")))
					continue;
				String jid = user.optString("jid", user.optString("userid"));
				storeUserFound(user.optString("userid"), user.optString("number"), jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid, null);
				sendProfile(user.optString("userid"), false);
			}
			synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
				App.XMPPGlobals.getPhonenumbersSent().addAll(part);
			}
			savePhonenumbersSent(true);
		}
	}

	/**
	 * A user found by lookup or by a message: the row with the user id, else the row with the
	 * number, gets user id and XMPP user; without either a new row is made (name as given).
	 */
	private static void storeUserFound(String userid, String number, String xmppId, String name) {
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("xmppId", xmppId);
		long row = findContactRow(userid, null);
		if (row < 0 && number != null && !number.isEmpty()) {
			Cursor c = queryContacts(new String[] { "_id", "userid", "regPhonenumber", "orgPhonenumber" }, "groupFlags = 0", null);
			try {
				while (row < 0 && c.moveToNext())
					if (!isUserid(c.getString(1)) && (PhonenumbersMatch(number, c.getString(2)) || PhonenumbersMatch(number, c.getString(3))))
						row = c.getLong(0);
			} finally {
				c.close();
			}
		}
		if (row >= 0) {
			db().update("contacts", values, "_id=?", new String[] { String.valueOf(row) });
		} else {
			values.put("name", name == null ? "" : removeForbiddenChars(name));
			values.put("regPhonenumber", number);
			values.put("orgPhonenumber", number);
			db().insert("contacts", null, values);
		}
	}

	private static List<String> numbersToLookUp(boolean force, boolean onlyUnregistered, String onlyNumber) {
		List<String> numbers = new ArrayList<>();
		Cursor c = queryContacts(new String[] { "regPhonenumber", "xmppId" }, "groupFlags = 0 and regPhonenumber is not null and regPhonenumber != ''", null);
		try {
			while (c.moveToNext()) {
				String number = c.getString(0);
				boolean registered = c.getString(1) != null && !c.getString(1).isEmpty();
				boolean sent;
				synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
					sent = App.XMPPGlobals.getPhonenumbersSent().contains(number);
				}
				if ((onlyNumber == null || number.equals(onlyNumber)) && !(onlyUnregistered && registered) && (force || !sent) && !numbers.contains(number))
					numbers.add(number);
			}
		} finally {
			c.close();
		}
		return numbers;
	}

	private static void doSyncContacts(boolean force, boolean onlyUnregistered) {
		if (App.XMPPGlobals.mSyncContactsIsRunning)
			return;
		App.XMPPGlobals.mSyncContactsIsRunning = true;
		try {
			insertAllSystemContactsInXMPPContactsDB(false);
			lookupPhonenumbers(numbersToLookUp(force || phonenumbersSentTimestampIsOld(), onlyUnregistered, null));
			App.XMPPGlobals.mSyncContactsAfterStartIsDone = true;
		} catch (RuntimeException e) {
			writeToLogFile("SyncContacts: " + e + "\n");
		} finally {
			App.XMPPGlobals.mSyncContactsIsRunning = false;
			if (ContactPickerActivity.contactPickerIsActive)
				ContactPickerActivity.updateFromExtern();
		}
	}

	/**
	 * Looks up the address book's numbers on the server in the background: all of them with
	 * force (or when the last lookup is old), else only new ones; onlyUnregistered skips app users.
	 */
	public static void SyncContacts(final boolean force, final boolean onlyUnregistered) {
		new Thread(new Runnable() { public void run() {
			doSyncContacts(force, onlyUnregistered);
		} }, "XMPP_syncContacts").start();
	}

	/**
	 * Looks up one number: force even when it was looked up before, addContact makes a row for it
	 * first, wait runs on the calling thread (else in the background).
	 */
	public static void SyncContact(final boolean force, final boolean addContact, boolean wait, final String phonenumber) {
		Runnable sync = new Runnable() { public void run() {
			String number = AddPrefixToPhonenumber(phonenumber, myPhonenumberPrefix());
			if (number.isEmpty())
				return;
			if (addContact && getStringFromContactDBbyPhonenumber(number, 3).isEmpty())
				storeContact(new XMPPContact(number, phonenumber, null, null, null, null, null, false, null, null, null, false, 0));
			List<String> numbers = numbersToLookUp(force, false, number);
			if (numbers.isEmpty() && force)
				numbers.add(number);
			lookupPhonenumbers(numbers);
			if (ContactPickerActivity.contactPickerIsActive)
				ContactPickerActivity.updateFromExtern();
		} };
		if (wait)
			sync.run();
		else
			new Thread(sync, "XMPP_syncContact").start();
	}

	/**
	 * A number is stored but no XMPP account: its verification is started again (silently for
	 * a self-generated number with its stored password).
	 */
	public static void StartSyncMyNumberThread() {
		new Thread(new Runnable() { public void run() {
			String number = getSharedPreferencesString_Cached("XmppPhoneNr");
			if (number.isEmpty())
				return;
			new XMPPPhonenumber(App.getContext()).StartPhonenumberverification(number, XMPPPhonenumber.IsSimAbsent(), number.startsWith("555"), true, false);
		} }, "XMPP_syncMyNumber").start();
	}

	/******************************************************************************************************************/
	/***** connection                                                                                             *****/
	/******************************************************************************************************************/
	private static long serverSeconds() {
		return System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
	}

	private static long serverMillis() {
		return System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
	}

	private static String myXmppUser() {
		String jid = App.XMPPGlobals.getMyXmppJid();
		if (jid != null && jid.contains("@"))
			return jid.substring(0, jid.indexOf('@'));
		return App.XMPPGlobals.getMyXmppUserid();
	}

	// the XMPP user of a contact (first of column 6), the user id when unknown
	private static String xmppUserOf(String userid) {
		String xmppId = getStringFromContactDBbyUserid(userid, 6);
		if (xmppId != null && !xmppId.isEmpty())
			return xmppId.split("#")[0];
		return userid;
	}

	private static final StanzaListener mIncomingMessageListener = new StanzaListener() {
		@Override
		public void processStanza(Stanza stanza) {
			if (!(stanza instanceof Message))
				return;
			Message message = (Message) stanza;
			if (message.getType() == Message.Type.error || message.getBody() == null || message.getFrom() == null) {
				writeXmppMsgToLogFile("XMPP in, not handled: " + message.toXML());
				return;
			}
			String from = message.getFrom().getLocalpartOrNull() != null ? message.getFrom().getLocalpartOrNull().toString() : message.getFrom().toString();
			try {
				handleIncomingMessage(from, message.getBody());
			} catch (RuntimeException e) {
				writeToLogFile("XMPP in: " + e + "\n");
			}
		}
	};

	private static final ConnectionListener mConnectionListener = new ConnectionListener() {
		@Override
		public void authenticated(XMPPConnection connection, boolean resumed) {
			writeMsgStatToLogFile("XMPP authenticated\n");
			new Thread(new Runnable() { public void run() { flushMessagesToSend(); } }, "XMPP_flush").start();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			writeNetworkErrToLogFile("XMPP connection closed: " + e);
		}
	};

	/**
	 * The logged-in connection, connecting first when needed; null without an account or when the
	 * server can't be reached. Blocks: not for the main thread.
	 */
	private static XMPPTCPConnection connect() {
		synchronized (mConnectingLock) {
			XMPPTCPConnection connection = App.XMPPGlobals.mXmppConnection;
			if (App.XMPPGlobals.xmppIsConnected())
				return connection;
			String user = myXmppUser();
			String password = App.XMPPGlobals.getMyXmppPW();
			if (user == null || user.isEmpty() || password == null || password.isEmpty())
				return null;
			try {
				if (connection == null || !user.contentEquals(connection.getConfiguration().getUsername())) {
					if (connection != null)
						connection.disconnect();
					XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
							.setUsernameAndPassword(user, password)
							.setXmppDomain(XMPP_DOMAIN)
							.setHostAddress(InetAddress.getByName(XMPP_HOST))
							.setPort(XMPP_PORT)
							.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
							.setConnectTimeout(15000)
							.build();
					connection = new XMPPTCPConnection(config);
					connection.addAsyncStanzaListener(mIncomingMessageListener, StanzaTypeFilter.MESSAGE);
					connection.addConnectionListener(mConnectionListener);
					ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
					App.XMPPGlobals.mXmppConnectionConfig = config;
					App.XMPPGlobals.mStanzaListener = mIncomingMessageListener;
				}
				synchronized (App.XMPPGlobals.mXmppConnectLock) {
					App.XMPPGlobals.mXmppConnection = connection;
				}
				if (!connection.isConnected())
					connection.connect();
				if (!connection.isAuthenticated())
					connection.login();
				return connection;
			} catch (Exception e) {
				writeNetworkErrToLogFile("XMPP connect as " + user + ": " + e);
				return null;
			}
		}
	}

	/**
	 * Connects in the background (reconnect: drops a running connection first) and then sends
	 * the queued messages.
	 */
	public static void StartXmpp(final boolean reconnect) {
		if (mConnectThreadRunning && !reconnect)
			return;
		mConnectThreadRunning = true;
		new Thread(new Runnable() { public void run() {
			try {
				if (reconnect)
					closeConnection();
				if (connect() != null)
					flushMessagesToSend();
			} finally {
				mConnectThreadRunning = false;
			}
		} }, "XMPP_connect").start();
	}

	/**
	 * Connects, looks the contacts up on the server (see SyncContacts) and sends the queued
	 * messages, in the background.
	 */
	public static void SyncContactsAndStartXmpp(final boolean force, final boolean onlyUnregistered) {
		new Thread(new Runnable() { public void run() {
			synchronized (App.XMPPGlobals.mSyncAndConnectThreadLock) {
				connect();
				doSyncContacts(force, onlyUnregistered);
				flushMessagesToSend();
			}
		} }, "XMPP_syncAndConnect").start();
	}

	private static void closeConnection() {
		XMPPTCPConnection connection;
		synchronized (App.XMPPGlobals.mXmppConnectLock) {
			connection = App.XMPPGlobals.mXmppConnection;
			App.XMPPGlobals.mXmppConnection = null;
		}
		if (connection != null) {
			ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
			connection.removeAsyncStanzaListener(mIncomingMessageListener);
			connection.disconnect();
		}
	}

	public static void CloseConnection() {
		new Thread(new Runnable() { public void run() {
			synchronized (mConnectingLock) {
				closeConnection();
			}
		} }, "XMPP_close").start();
	}

	/**
	 * The logged-in connection (connecting when needed), or null. Blocks.
	 */
	public AbstractXMPPConnection getXmppConnection(String caller) {
		writeMsgStatToLogFile("getXmppConnection(" + caller + ")\n");
		return connect();
	}

	/**
	 * Connected network; with tryServer also a TCP connection to the XMPP server.
	 */
	public static boolean isInternetReachable(boolean tryServer) {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		if (!tryServer)
			return true;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(XMPP_HOST, XMPP_PORT), 5000);
			return true;
		} catch (IOException e) {
			writeNetworkErrToLogFile("isInternetReachable: " + e);
			return false;
		} finally {
			try { socket.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Asks the user to switch mobile data on; OK opens the system settings.
	 */
	public static void AskForMobileDataConnection(final Activity activity, boolean cancelable) {
		if (activity == null || activity.isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage("No internet connection. Please switch mobile data on.")
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
						} catch (ActivityNotFoundException e) {
							activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				});
		if (cancelable)
			builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		App.fixDlgStyle(dialog);
	}

	/******************************************************************************************************************/
	/***** sending                                                                                                *****/
	/******************************************************************************************************************/
	private static int versionCode() {
		try {
			Context context = App.getContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static String newMsgId() {
		return FileTransferActivity.md5((App.XMPPGlobals.getMyXmppUserid() + System.nanoTime() + new SecureRandom().nextLong()).getBytes());
	}

	// a message of this kind with the sender's header
	private static JSONObject newMessage(String kind) {
		JSONObject message = new JSONObject();
		try {
			message.put("app", MSG_APP);
			message.put("k", kind);
			message.put("uid", App.XMPPGlobals.getMyXmppUserid());
			message.put("jid", myXmppUser());
			message.put("name", getMyName(false, "", null));
			message.put("num", getSharedPreferencesString_Cached("XmppPhoneNr"));
			message.put("pf", "android");
			message.put("ver", versionCode());
			message.put("img", getSharedPreferencesLong_Cached("ProfileImageTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	private static JSONObject put(JSONObject message, Object... keyValues) {
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2)
				if (keyValues[i + 1] != null)
					message.put((String) keyValues[i], keyValues[i + 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Sends now over the logged-in connection; false when not connected or sending failed.
	 */
	private static boolean sendBody(String to, String subject, String body, String msgId) {
		XMPPTCPConnection connection = App.XMPPGlobals.mXmppConnection;
		if (connection == null || !App.XMPPGlobals.xmppIsConnected() || to == null || to.isEmpty())
			return false;
		try {
			MessageBuilder message = StanzaBuilder.buildMessage(msgId == null || msgId.isEmpty() ? newMsgId() : msgId)
					.to(JidCreate.entityBareFrom(to.contains("@") ? to : to + "@" + XMPP_DOMAIN))
					.ofType(Message.Type.chat)
					.setBody(body);
			if (subject != null && !subject.isEmpty())
				message.setSubject(subject);
			connection.sendStanza(message.build());
			writeXmppMsgToLogFile("XMPP out to " + to + ": " + body);
			return true;
		} catch (Exception e) {
			writeNetworkErrToLogFile("XMPP send to " + to + ": " + e);
			return false;
		}
	}

	/**
	 * Sends a message without queueing it, connecting first when needed. From the main thread it
	 * runs on a worker thread and waits for it (at most 20 s).
	 */
	private static boolean sendDirect(final String userid, final JSONObject message) {
		final boolean[] sent = { false };
		Runnable send = new Runnable() { public void run() {
			if (connect() != null) {
				sent[0] = sendBody(xmppUserOf(userid), null, message.toString(), null);
				if (sent[0])
					mLastSendTime_OnlineMessages = serverSeconds();
			}
		} };
		if (Looper.myLooper() != Looper.getMainLooper()) {
			send.run();
		} else {
			Thread thread = new Thread(send, "XMPP_send");
			thread.start();
			try {
				thread.join(20000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return sent[0];
	}

	/**
	 * Puts the message in the send queue and tries to send the queue.
	 */
	private static void queueMessage(String to, JSONObject message, long noteId, int type) {
		String msgId = newMsgId();
		put(message, "mid", msgId);
		XMPPMessageToSend messageToSend = new XMPPMessageToSend(to, "", msgId, message.toString(), "", serverSeconds(), type, 0, false, noteId);
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
			XMPPDBAddMessageToSend(messageToSend);
		}
	}

	public static void XMPPDBAddMessageToSend(XMPPMessageToSend message) {
		ContentValues values = new ContentValues();
		values.put("toJid", message.to);
		values.put("passphrase", message.passphrase);
		values.put("msgId", message.msgId);
		values.put("body", message.body);
		values.put("subject", message.subject);
		values.put("time", message.time);
		values.put("type", message.type);
		values.put("tries", message.tries);
		values.put("sent", message.sent ? 1 : 0);
		values.put("noteId", message.noteId);
		message.rowId = db().insert("messagestosend", null, values);
	}

	private static List<XMPPMessageToSend> readMessagesToSend() {
		List<XMPPMessageToSend> messages = new ArrayList<>();
		Cursor c = db().query("messagestosend", new String[] { "_id", "toJid", "passphrase", "msgId", "body", "subject", "time", "type", "tries", "sent", "noteId", "lastTry" },
				null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				XMPPMessageToSend message = new XMPPMessageToSend(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
						c.getLong(6), c.getInt(7), c.getInt(8), c.getInt(9) != 0, c.getLong(10));
				message.rowId = c.getLong(0);
				message.lastTry = c.getLong(11);
				messages.add(message);
			}
		} finally {
			c.close();
		}
		return messages;
	}

	/**
	 * Sends what the queue holds: unsent messages, and sent ones not acknowledged for a while
	 * (up to MAX_TRIES); drops messages older than a week (their note gets sendState 5).
	 */
	private static void flushMessagesToSend() {
		synchronized (App.XMPPGlobals.mSendMsgThreadLock) {
			List<XMPPMessageToSend> messages;
			synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
				messages = readMessagesToSend();
			}
			Set<Long> uploaded = new HashSet<>();
			for (XMPPMessageToSend message : messages) {
				long now = serverSeconds();
				if (now - message.time > QUEUE_MAX_AGE_S) {
					db().delete("messagestosend", "_id=?", new String[] { String.valueOf(message.rowId) });
					if (!message.sent)
						setNoteSendState(message.noteId, 5);
					continue;
				}
				if (message.sent && (now - message.lastTry < RESEND_AFTER_S || message.tries >= MAX_TRIES))
					continue;
				if (!App.XMPPGlobals.xmppIsConnected())
					break;
				ContentValues values = new ContentValues();
				if (message.type == TYPE_MEDIA_PENDING && !uploaded.contains(message.noteId)) {
					if (!uploadNoteMedia(message.noteId) && message.tries < 3) {
						values.put("tries", message.tries + 1);
						db().update("messagestosend", values, "_id=?", new String[] { String.valueOf(message.rowId) });
						continue;
					}
					uploaded.add(message.noteId);
				}
				if (!sendBody(message.to, message.subject, message.body, message.msgId))
					continue;
				values.put("type", TYPE_PLAIN);
				values.put("sent", 1);
				values.put("tries", message.tries + 1);
				values.put("lastTry", now);
				db().update("messagestosend", values, "_id=?", new String[] { String.valueOf(message.rowId) });
				setNoteSendState(message.noteId, 1);
				mLastSendTime_OnlineMessages = now;
			}
		}
	}

	/**
	 * Sends the queued messages now (from App's start; the connection is not started here).
	 */
	public static void XMPPGetAllMessagesToSendFromDB() {
		flushMessagesToSend();
	}

	/**
	 * Connects when needed and sends the queued messages, in the background.
	 */
	public void sendMessagesToSend() {
		new Thread(new Runnable() { public void run() {
			if (connect() != null)
				flushMessagesToSend();
		} }, "XMPP_sendMessagesToSend").start();
	}

	/**
	 * Moves an own note's sendState forward (1 sent, 2 received, 3 seen) or to 5 (not sent);
	 * a state never goes back and received notes are not touched.
	 */
	private static void setNoteSendState(long noteId, int state) {
		if (noteId <= 0)
			return;
		DataAdapter dataAdapter = new DataAdapter();
		try {
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(noteId);
			if (note == null)
				return;
			int current = note.getSendState();
			boolean forward = state == 5 ? current == 4 : (current == 4 || current == 5 || (current >= 1 && current < state));
			if (!forward)
				return;
			note.setSendState(state);
			dataAdapter.updateBotherMeNote(note);
		} finally {
			dataAdapter.close();
		}
		App.updateCurrentActivity();
	}

	/**
	 * Sends a note to one contact: the note goes in the queue and is sent when possible.
	 */
	public void SendNote(final DataAdapter.BotherMeNoteInfo note, final String userid) {
		if (note == null || userid == null)
			return;
		new Thread(new Runnable() { public void run() {
			sendNote(note, userid, new String[] { userid });
		} }, "XMPP_sendNote").start();
	}

	/**
	 * Sends a note to the chat chatWith: with userids to those members of the group chatWith
	 * (the note's group becomes "chatWith:userid1:..."); with null userids to every member of
	 * the group, or to chatWith alone when it is a person.
	 */
	public void SendGroupNote(final DataAdapter.BotherMeNoteInfo note, final String chatWith, final String[] userids) {
		if (note == null || chatWith == null)
			return;
		new Thread(new Runnable() { public void run() {
			boolean isGroup = getBoolFromContactDBbyUserid(chatWith, 19);
			if (isGroup) {
				String[] receivers = userids != null ? userids : memberIds(chatWith);
				note.setMsgGroup(chatWith + ":" + TextUtils.join(":", receivers));
				note.setMsgTo(chatWith);
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(false);
				dataAdapter.updateBotherMeNote(note);
				dataAdapter.close();
				sendNote(note, chatWith, receivers);
			} else {
				for (String userid : userids != null ? userids : new String[] { chatWith })
					sendNote(note, userid, new String[] { userid });
			}
		} }, "XMPP_sendGroupNote").start();
	}

	private static void sendNote(DataAdapter.BotherMeNoteInfo note, String chatWith, String[] receivers) {
		boolean isGroup = getBoolFromContactDBbyUserid(chatWith, 19);
		if (note.getMsgFrom() == null || note.getMsgFrom().isEmpty()) {
			// own notes carry the own user id as sender (read by the reply and the chat rows)
			note.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			dataAdapter.updateBotherMeNote(note);
			dataAdapter.close();
		}
		boolean mediaUploaded = !hasMediaFiles(note) || uploadNoteMedia(note.getId());
		JSONObject message = put(newMessage("note"),
				"x", note.WriteToX(),
				"grp", isGroup ? note.getMsgGroup() : chatWith,
				"gname", isGroup ? getStringFromContactDBbyUserid(chatWith, 2) : null,
				"mk", note.getIdent(),
				"lp", note.localPath);
		String myUserid = App.XMPPGlobals.getMyXmppUserid();
		for (String receiver : receivers) {
			if (receiver == null || receiver.isEmpty() || receiver.equals(myUserid))
				continue;
			try {
				queueMessage(xmppUserOf(receiver), put(new JSONObject(message.toString()), "x", noteX(note, receiver)), note.getId(), mediaUploaded ? TYPE_PLAIN : TYPE_MEDIA_PENDING);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (connect() != null)
			flushMessagesToSend();
	}

	// the note's "x" for a receiver: with the receiver's private password (field 16) its text is
	// encrypted with a key from that password (encodeBuffer, Base64) and its type carries 0x20000
	private static String noteX(DataAdapter.BotherMeNoteInfo note, String receiver) {
		String x = note.WriteToX();
		String password = getStringFromContactDBbyUserid(receiver, 16);
		if (password == null || password.isEmpty())
			return x;
		DataAdapter.BotherMeNoteInfo encrypted = new DataAdapter.BotherMeNoteInfo();
		encrypted.ReadFromX(x);
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		encrypted.setText(Base64.encodeToString(encodeBuffer(generateKey(password, salt), salt, note.getText().getBytes()), Base64.NO_WRAP));
		encrypted.type |= 0x20000;
		return encrypted.WriteToX();
	}

	/**
	 * A message to the sender of a note (jid: its XMPP user): the "seen" receipt or an offer's
	 * answer, for the note ident. wait: sends on the calling thread.
	 */
	public void SendAdminXMPPMsg(final String jid, final String text, final String ident, boolean wait) {
		if (jid == null || jid.isEmpty())
			return;
		Runnable send = new Runnable() { public void run() {
			queueMessage(jid, put(newMessage("admin"), "text", text, "ident", ident), 0, TYPE_PLAIN);
			if (connect() != null)
				flushMessagesToSend();
		} };
		if (wait)
			send.run();
		else
			new Thread(send, "XMPP_sendAdmin").start();
	}

	/**
	 * Tells the file transfer's sender about its download (text, e.g. "received").
	 */
	public void SendFiletransferXMPPMsg(final String userid, final String downloadId, final String text) {
		if (userid == null || userid.isEmpty())
			return;
		new Thread(new Runnable() { public void run() {
			queueMessage(xmppUserOf(userid), put(newMessage("ft"), "dl", downloadId, "text", text), 0, TYPE_PLAIN);
			if (connect() != null)
				flushMessagesToSend();
		} }, "XMPP_sendFiletransfer").start();
	}

	/**
	 * A message about the group groupId to the members: subject "nameChanged" (body the new
	 * name), the own user id (leaving the group), "members", "imageChanged".
	 */
	public void SendGroupXMPPMsg(String groupId, String[] members, String subject, String body, String key) {
		sendGroupMessage(groupId, members, subject, body, key);
	}

	private static void sendGroupMessage(final String groupId, final String[] members, final String subject, final String body, final String key) {
		if (groupId == null || members == null)
			return;
		new Thread(new Runnable() { public void run() {
			String group = groupId + ":" + TextUtils.join(":", members);
			JSONObject message = put(newMessage("group"), "grp", group, "gname", getStringFromContactDBbyUserid(groupId, 2), "sub", subject, "body", body, "key", key);
			for (String member : members) {
				if (member == null || member.isEmpty() || member.equals(App.XMPPGlobals.getMyXmppUserid()))
					continue;
				try {
					queueMessage(xmppUserOf(member), new JSONObject(message.toString()), 0, TYPE_PLAIN);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (connect() != null)
				flushMessagesToSend();
		} }, "XMPP_sendGroupMsg").start();
	}

	/**
	 * Tells the contact that this device is online (not queued).
	 */
	public static void sendOnlineMsgToContact(final XMPPContact contact) {
		if (contact == null || contact.userid == null)
			return;
		new Thread(new Runnable() { public void run() {
			sendDirect(contact.userid, newMessage("online"));
		} }, "XMPP_sendOnline").start();
	}

	/**
	 * A call signal to the contact (code 1 call, 2 hang up, 4 declined, 5 not answered, 6 ringing)
	 * for room; true when it was sent. viaQueue: queued when it can't go now.
	 */
	public static boolean sendVideoChatMsgToContact(String userid, int code, String room, boolean audioOnly, boolean viaQueue) {
		if (userid == null || userid.isEmpty())
			return false;
		JSONObject message = put(newMessage("video"), "code", code, "room", room, "audio", audioOnly);
		if (sendDirect(userid, message))
			return true;
		if (viaQueue)
			queueMessage(xmppUserOf(userid), message, 0, TYPE_PLAIN);
		return false;
	}

	/**
	 * A shared-cloud message (code: 1 offer, 2 accept, 3 cancel) to the contact; true when sent.
	 */
	public static boolean sendShareCloudMsgToContact(XMPPContact contact, int profile, String data, int code, String encPW, String bucketId, int purpose) {
		if (contact == null || contact.userid == null)
			return false;
		return sendDirect(contact.userid, put(newMessage("cloud"), "code", code, "profile", profile, "data", data, "pw", encPW, "bucket", bucketId, "purpose", purpose));
	}

	// the own profile to a contact; reply false asks for the contact's profile in return
	private static void sendProfile(String userid, boolean reply) {
		sendDirect(userid, put(newMessage("profile"), "reply", reply));
	}

	/******************************************************************************************************************/
	/***** NOS server: pictures and note media                                                                    *****/
	/******************************************************************************************************************/
	/**
	 * An HTTP request; the answer's body for 2xx, else null. body null: no request body.
	 */
	private static byte[] httpRequest(String method, String url, String contentType, byte[] body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setRequestMethod(method);
			String credentials = myXmppUser() + ":" + App.XMPPGlobals.getMyXmppPW();
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) {
				writeNetworkErrToLogFile(method + " " + url + ": HTTP " + responseCode);
				return null;
			}
			return App.readAll(connection.getInputStream());
		} catch (IOException e) {
			writeNetworkErrToLogFile(method + " " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static JSONObject postForm(String url, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < keyValues.length; i += 2)
				body.append(i > 0 ? "&" : "").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
			byte[] answer = httpRequest("POST", url, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
			return answer == null ? null : new JSONObject(new String(answer, "UTF-8"));
		} catch (IOException | JSONException e) {
			writeNetworkErrToLogFile("POST " + url + ": " + e);
			return null;
		}
	}

	private static String nosUrl(String name) {
		try {
			return NOS_URL + URLEncoder.encode(name, "UTF-8");
		} catch (IOException e) {
			return NOS_URL + name;
		}
	}

	private static byte[] readFile(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			return App.readAll(in);
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean writeFile(File file, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			writeToLogFile("writeFile " + file + ": " + e + "\n");
			return false;
		}
	}

	private static byte[] toBytes(ByteBuffer buffer) {
		ByteBuffer copy = buffer.duplicate();
		copy.rewind();
		byte[] bytes = new byte[copy.remaining()];
		copy.get(bytes);
		return bytes;
	}

	/**
	 * Uploads the own profile picture (null deletes it) and tells the app users about it.
	 */
	public static void sendMyProfileImageToNOS(final ByteBuffer image, final boolean secondaryProfile) {
		new Thread(new Runnable() { public void run() {
			String name = "profile_" + App.XMPPGlobals.getMyXmppUserid() + (secondaryProfile ? "_add" : "") + ".jpg";
			boolean done = image == null ? httpRequest("DELETE", nosUrl(name), null, null) != null
					: httpRequest("PUT", nosUrl(name), "image/jpeg", toBytes(image)) != null;
			if (!done || secondaryProfile)
				return;
			putSharedPreferencesLong_Cached("ProfileImageTime", image == null ? 0 : serverMillis());
			for (XMPPContact contact : getAllRegisteredContactsFromDB())
				if (contact.isGroup == 0)
					sendProfile(contact.userid, true);
		} }, "XMPP_sendProfileImage").start();
	}

	/**
	 * Uploads the group's picture and tells the members.
	 */
	public static void sendGroupImageToNOS(final ByteBuffer image, final String groupId) {
		if (image == null || groupId == null)
			return;
		new Thread(new Runnable() { public void run() {
			if (httpRequest("PUT", nosUrl("group_" + groupId + ".jpg"), "image/jpeg", toBytes(image)) != null)
				sendGroupMessage(groupId, memberIds(groupId), "imageChanged", String.valueOf(serverMillis()), null);
		} }, "XMPP_sendGroupImage").start();
	}

	// picture on the NOS server -> file in the files directory, stored as the contact's column 9
	private static void downloadContactImage(final String userid, final String nosName, final long imageTime) {
		new Thread(new Runnable() { public void run() {
			String fileName = userid + ".jpg";
			File file = new File(App.getContext().getFilesDir(), fileName);
			if (imageTime == 0) {
				file.delete();
				updateXMPPContactInDBbyUserid(userid, (String) null, 9);
			} else {
				byte[] data = httpRequest("GET", nosUrl(nosName), null, null);
				if (data == null || !writeFile(file, data))
					return;
				updateXMPPContactInDBbyUserid(userid, fileName, 9);
			}
			ContentValues values = new ContentValues();
			values.put("imageTime", imageTime);
			updateContact(userid, values);
			App.updateCurrentActivity();
		} }, "XMPP_downloadImage").start();
	}

	private static final String[] MEDIA_KINDS = { "drawing", "photo", "audio", "sheet", "result", "preview" };

	private static String mediaFileName(String kind, long noteId) {
		switch (kind) {
			case "drawing": return DataAdapter.getDrawingFileName(noteId);
			case "photo": return DataAdapter.getPhotoFileName(noteId);
			case "audio": return DataAdapter.getAudioFileName(noteId);
			case "sheet": return DataAdapter.getSheetFileName(noteId);
			case "result": return DataAdapter.getResultFileName(noteId);
			default: return DataAdapter.getPreviewFileName(noteId);
		}
	}

	private static String[] attachments(DataAdapter.BotherMeNoteInfo note) {
		if (!note.hasAttachment() || note.localPath == null || note.localPath.isEmpty())
			return new String[0];
		return note.localPath.split(";");
	}

	private static boolean hasMediaFiles(DataAdapter.BotherMeNoteInfo note) {
		DataAdapter dataAdapter = new DataAdapter();
		for (String kind : MEDIA_KINDS)
			if (dataAdapter.getFileStreamPath(mediaFileName(kind, note.getId())).exists())
				return true;
		return attachments(note).length > 0;
	}

	/**
	 * Uploads the note's files (drawing, photo, audio, sheet, result, preview, attachments) as
	 * "media_<ident>_<kind>"; false when one of them could not be uploaded.
	 */
	private static boolean uploadNoteMedia(long noteId) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(noteId);
		dataAdapter.close();
		if (note == null)
			return true;
		boolean ok = true;
		for (String kind : MEDIA_KINDS) {
			File file = dataAdapter.getFileStreamPath(mediaFileName(kind, noteId));
			if (!file.exists() && kind.equals("preview") && note.hasPhoto())	// a received photo is shown from its preview
				file = dataAdapter.getFileStreamPath(mediaFileName("photo", noteId));
			if (file.exists())
				ok &= httpRequest("PUT", nosUrl("media_" + note.getIdent() + "_" + kind), "application/octet-stream", readFile(file)) != null;
		}
		for (String attachment : attachments(note)) {
			byte[] data = readFile(new File(App.mDownloadFolder, attachment));
			if (data != null)
				ok &= httpRequest("PUT", nosUrl("media_" + note.getIdent() + "_att_" + attachment), "application/octet-stream", data) != null;
		}
		return ok;
	}

	public static boolean imgIsDownloading(long noteId) {
		return mDownloadingNotes.contains(noteId);
	}

	/**
	 * Downloads a received note's media files again (in the background), as its type says.
	 */
	public void startMediaDownload(long noteId) {
		downloadNoteMedia(noteId);
	}

	private static void downloadNoteMedia(final long noteId) {
		if (!mDownloadingNotes.add(noteId))
			return;
		new Thread(new Runnable() { public void run() {
			try {
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
				DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(noteId);
				dataAdapter.close();
				if (note == null)
					return;
				String key = note.imgId != null && !note.imgId.isEmpty() ? note.imgId : note.getIdent();
				List<String> kinds = new ArrayList<>();
				if (note.hasDrawing()) kinds.add("drawing");
				if (note.hasPhoto() || note.hasVideo()) { kinds.add("photo"); kinds.add("preview"); }
				if (note.hasAudio()) kinds.add("audio");
				if (note.getSheetType() != -1) { kinds.add("sheet"); kinds.add("result"); kinds.add("preview"); }
				for (String kind : new HashSet<>(kinds)) {
					byte[] data = httpRequest("GET", nosUrl("media_" + key + "_" + kind), null, null);
					if (data != null)
						writeFile(dataAdapter.getFileStreamPath(mediaFileName(kind, noteId)), data);
				}
				for (String attachment : attachments(note)) {
					byte[] data = httpRequest("GET", nosUrl("media_" + key + "_att_" + attachment), null, null);
					if (data != null) {
						new File(App.mDownloadFolder).mkdirs();
						writeFile(new File(App.mDownloadFolder, new File(attachment).getName()), data);
					}
				}
			} finally {
				mDownloadingNotes.remove(noteId);
				App.updateCurrentActivity();
			}
		} }, "XMPP_mediaDownload").start();
	}

	/******************************************************************************************************************/
	/***** receiving                                                                                              *****/
	/******************************************************************************************************************/
	// true when the message id was handled before; else it is remembered
	private static boolean alreadyReceived(String msgId) {
		ContentValues values = new ContentValues();
		values.put("msgId", msgId);
		values.put("time", serverSeconds());
		SQLiteDatabase db = db();
		db.delete("receivedmessages", "time < ?", new String[] { String.valueOf(serverSeconds() - 2 * QUEUE_MAX_AGE_S) });
		return db.insertWithOnConflict("receivedmessages", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1;
	}

	private static void sendAck(String fromJid, String msgId) {
		JSONObject ack = new JSONObject();
		put(ack, "app", MSG_APP, "k", "ack", "ack", msgId);
		sendBody(fromJid, null, ack.toString(), null);
	}

	// the queued message msgId arrived: it leaves the queue, its note becomes "received"
	private static void handleAck(String msgId) {
		long noteId = 0;
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
			Cursor c = db().query("messagestosend", new String[] { "noteId" }, "msgId=?", new String[] { msgId }, null, null, null);
			try {
				if (c.moveToFirst())
					noteId = c.getLong(0);
			} finally {
				c.close();
			}
			db().delete("messagestosend", "msgId=?", new String[] { msgId });
		}
		setNoteSendState(noteId, 2);
	}

	/**
	 * One incoming message body from the XMPP user fromJid.
	 */
	static void handleIncomingMessage(String fromJid, String body) {
		writeXmppMsgToLogFile("XMPP in from " + fromJid + ": " + body);
		if (body.startsWith("rateme")) {
			receiveRateMe(fromJid, body);
			return;
		}
		JSONObject message;
		try {
			message = new JSONObject(body);
		} catch (JSONException e) {
			return;
		}
		if (!MSG_APP.equals(message.optString("app")))
			return;
		String kind = message.optString("k");
		if (kind.equals("ack")) {
			handleAck(message.optString("ack"));
			return;
		}
		String userid = message.optString("uid");
		if (!isUserid(userid) || userid.equals(App.XMPPGlobals.getMyXmppUserid()))
			return;
		// a contact whose XMPP user is known speaks only from that user
		String knownXmppId = getStringFromContactDBbyUserid(userid, 6);
		if (knownXmppId != null && !knownXmppId.isEmpty() && !Arrays.asList(knownXmppId.split("#")).contains(fromJid))
			return;
		String msgId = message.optString("mid");
		if (!msgId.isEmpty() && alreadyReceived(msgId)) {
			sendAck(fromJid, msgId);
			return;
		}
		updateContactFromMessage(userid, fromJid, message);
		boolean blocked = getBoolFromContactDBbyUserid(userid, 10);
		switch (kind) {
			case "note":
				if (!blocked)
					receiveNote(userid, fromJid, message);
				break;
			case "admin":
				receiveAdminMsg(userid, fromJid, message);
				break;
			case "profile":
				if (!message.optBoolean("reply"))
					sendProfile(userid, true);
				break;
			case "video":
				if (!blocked)
					receiveVideoChatMsg(userid, message);
				break;
			case "group":
				receiveGroupMsg(userid, message);
				break;
			case "cloud":
				receiveShareCloudMsg(userid, fromJid, message);
				break;
			case "ft":
				receiveFiletransferMsg(message);
				break;
			default:
				break;
		}
		if (!msgId.isEmpty())
			sendAck(fromJid, msgId);
	}

	// the sender's header: user id, XMPP user, platform, version, last seen, profile picture
	private static void updateContactFromMessage(String userid, String fromJid, JSONObject message) {
		storeUserFound(userid, message.optString("num"), fromJid, message.optString("name"));
		ContentValues values = new ContentValues();
		values.put("platform", message.optString("pf", "android"));
		values.put("version", String.valueOf(message.optInt("ver")));
		values.put("lastSeen", serverSeconds());
		String name = getStringFromContactDBbyUserid(userid, 2);
		if ((name == null || name.isEmpty()) && !message.optString("name").isEmpty())
			values.put("name", removeForbiddenChars(message.optString("name")));
		updateContact(userid, values);
		long imageTime = message.optLong("img");
		if (imageTime != getIntFromContactDBbyUserid(userid, 11))
			downloadContactImage(userid, "profile_" + userid + ".jpg", imageTime);
	}

	private static DataAdapter.BotherMeNoteInfo noteByIdent(DataAdapter dataAdapter, String ident) {
		if (ident == null || ident.isEmpty())
			return null;
		Cursor c = dataAdapter.fetchAllBotherMeNotesWhere("ident = ?", ident);
		c.moveToFirst();
		DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
		c.close();
		return note;
	}

	// stores a received note (sendState 6) and shows it
	private static void storeReceivedNote(DataAdapter.BotherMeNoteInfo note, String userid, String fromJid, String name, String msgGroup) {
		note.setMsgFrom(userid);
		note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
		note.setMsgGroup(msgGroup);
		note.setMsgSenderJid(fromJid);
		note.setMsgSenderName(name);
		note.setReceiveTime(serverMillis());
		note.setSendState(6);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		long id = dataAdapter.createBotherMeNote(note);
		dataAdapter.close();
		if (id == -1)
			return;
		showReceivedNote(note);
	}

	private static void receiveNote(String userid, String fromJid, JSONObject message) {
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo();
		note.ReadFromX(message.optString("x"));
		if (note.isEncryptedWithOwnPW())
			decryptNote(note, getStringFromContactDBbyUserid(userid, 16));
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo existing = noteByIdent(dataAdapter, note.getIdent());
		dataAdapter.close();
		if (existing != null && existing.getReceiveTime() > 0)
			return;

		String group = message.optString("grp");
		String msgGroup = userid;
		if (group.length() > 33) {
			// the receivers seen from here: the sender instead of this user
			String groupId = group.substring(0, 32);
			List<String> receivers = new ArrayList<>(Arrays.asList(group.substring(33).split(":")));
			receivers.remove(App.XMPPGlobals.getMyXmppUserid());
			if (!receivers.contains(userid))
				receivers.add(0, userid);
			msgGroup = groupId + ":" + TextUtils.join(":", receivers);
			ensureGroup(groupId, message.optString("gname"), receivers, userid);
		}
		note.imgId = message.optString("mk", note.getIdent());
		if (!message.isNull("lp") && !message.optString("lp").isEmpty())
			note.localPath = message.optString("lp");
		storeReceivedNote(note, userid, fromJid, message.optString("name"), msgGroup);
		if (note.getId() > 0 && (note.hasDrawing() || note.hasPhoto() || note.hasVideo() || note.hasAudio() || note.getSheetType() != -1 || note.hasAttachment()))
			downloadNoteMedia(note.getId());
		if (note.getId() > 0 && note.isPayment() && !note.isEncryptedWithOwnPW())
			receivePayment(note);
	}

	/**
	 * A payment note's text is Base64 of a 16-byte header and a coin, then ";...". A cash coin (zero
	 * header) goes to the cash wallet as a scanned one, at once for its 60-second rule; an online
	 * coin is cashed by the wallet (type 1), which then asks the payer for a rating.
	 */
	private static void receivePayment(DataAdapter.BotherMeNoteInfo note) {
		byte[] data = Base64.decode(note.getText().substring(0, note.getText().indexOf("=;") + 1), Base64.DEFAULT);
		if (ByteBuffer.wrap(data).getLong() == 0) {
			Intent intent = new Intent(App.getContext(), CashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("qrString", Base64.encodeToString(Arrays.copyOfRange(data, 16, data.length), Base64.URL_SAFE | Base64.NO_WRAP));
			App.getContext().startActivity(intent);
			return;
		}
		byte[] coin = Arrays.copyOfRange(data, 16, 16 + Wallet.COINSIZE);
		ArrayList<byte[]> coins = new ArrayList<>(App.wallet.coins);
		coins.add(coin);
		if (App.wallet.pubKey == null) {
			// a payee without a wallet registers one first; the coin is cashed once it has a key
			try {
				App.wallet.ensureRegisteredWallet(false).join();
			} catch (InterruptedException ignored) {
			}
		}
		if (App.wallet.pubKey != null && App.wallet.transactionStarted(1, Arrays.copyOf(data, 16), coin, coins, null, null, note, App.getContext().getString(R.string.paymentNoteReceived)))
			App.wallet.tryFinishingTransaction();
	}

	// reverses noteX with the own private password for the sender; without the right one the note
	// keeps its encrypted text and type bit 0x20000
	private static void decryptNote(DataAdapter.BotherMeNoteInfo note, String password) {
		byte[] data = Base64.decode(note.getText(), Base64.NO_WRAP);
		byte[] text = password == null || password.isEmpty() || data.length < 16 ? null : decodeBuffer(generateKey(password, Arrays.copyOf(data, 16)), data);
		if (text != null) {
			note.setText(new String(text));
			note.type &= ~0x20000;
		}
	}

	/**
	 * Refreshes an open chat of the note's group; otherwise NotificationServiceNew shows the note.
	 */
	private static void showReceivedNote(DataAdapter.BotherMeNoteInfo note) {
		Context context = App.getContext();
		String currentChatWith = PreferenceManager.getDefaultSharedPreferences(context).getString("currentChatWith", "");
		// ChatViewActivity is only touched when it is the current activity (its class makes a Handler)
		boolean chatIsOpen = App.getCurrentActivity().startsWith("ChatView") && ChatViewActivity.isActive
				&& currentChatWith != null && !currentChatWith.isEmpty() && note.getMsgGroup().startsWith(currentChatWith);
		App.updateCurrentActivity();
		if (chatIsOpen || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disableNotifications", false))
			return;
		Intent intent = new Intent(context, NotificationServiceNew.class);
		intent.putExtra("EXTRA_ID", note.getId());
		try {
			ContextCompat.startForegroundService(context, intent);
		} catch (RuntimeException e) {
			writeToLogFile("showReceivedNote: " + e + "\n");
		}
	}

	private static void receiveAdminMsg(String userid, String fromJid, JSONObject message) {
		String text = message.optString("text");
		String ident = message.optString("ident");
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.BotherMeNoteInfo note = noteByIdent(dataAdapter, ident);
		dataAdapter.close();
		if (text.equals(SEEN_TEXT)) {
			if (note != null)
				setNoteSendState(note.getId(), 3);
		} else if (text.equals("offer accepted")) {
			// the offer's sender gets the order: "<ident>;accepted;b=1"
			DataAdapter.BotherMeNoteInfo order = new DataAdapter.BotherMeNoteInfo(0x8000, serverMillis(), serverMillis() + 7 * DAY_MS, -1);
			order.setText(ident + ";accepted;b=1");
			order.setSentTime(serverMillis());
			order.setBugMeMode(2);
			storeReceivedNote(order, userid, fromJid, message.optString("name"), userid);
		} else if (text.equals("offer declined")) {
			if (note != null) {
				String declined = String.format(Locale.US, ";dec=%d", serverSeconds());
				note.setText(note.getText().contains(";b=1") ? note.getText().replace(";b=1", declined) : note.getText() + declined);
				dataAdapter.open(false);
				dataAdapter.updateBotherMeNote(note);
				dataAdapter.close();
				App.updateCurrentActivity();
			}
		} else {
			writeXmppMsgToLogFile("admin message from " + userid + ": " + text);
		}
	}

	private static void receiveVideoChatMsg(String userid, JSONObject message) {
		int code = message.optInt("code");
		String room = message.optString("room");
		if (code == 1) {
			if (App.mVideoChatIsActive && !userid.equals(App.mVideoChatWith)) {
				sendVideoChatMsgToContact(userid, 4, room, message.optBoolean("audio"), false);
				return;
			}
			App.mVideoChatWith = userid;
			App.mLastRoomName = room;
			App.mWithVideo = !message.optBoolean("audio");
			App.mVideoChatIsActive = true;
			Intent intent = new Intent(App.getContext(), IncomingCallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("roomName", room);
			intent.putExtra("withVideo", App.mWithVideo);
			intent.putExtra("userId", userid);
			App.getContext().startActivity(intent);
		} else if ((code == 2 || code == 4 || code == 5) && userid.equals(App.mVideoChatWith)) {
			App.mVideoChatIsActive = false;
			IncomingCallActivity.hangupMsgReceived = true;
			CallFragment.hangUp();
		}
	}

	private static void receiveGroupMsg(String userid, JSONObject message) {
		String group = message.optString("grp");
		if (group.length() < 32)
			return;
		String groupId = group.substring(0, 32);
		String subject = message.optString("sub");
		List<String> members = new ArrayList<>();
		if (group.length() > 33)
			members.addAll(Arrays.asList(group.substring(33).split(":")));
		if (!subject.equals(userid))
			members.add(userid);
		members.remove(App.XMPPGlobals.getMyXmppUserid());
		ensureGroup(groupId, message.optString("gname"), members, null);
		if (subject.equals("nameChanged")) {
			updateXMPPContactInDBbyUserid(groupId, removeForbiddenChars(message.optString("body")), 2);
		} else if (subject.equals(userid)) {
			deleteChatGroupUser(groupId, userid);
		} else if (subject.equals("imageChanged")) {
			downloadGroupImage(groupId);
		}
		App.updateCurrentActivity();
	}

	private static void downloadGroupImage(final String groupId) {
		new Thread(new Runnable() { public void run() {
			byte[] data = httpRequest("GET", nosUrl("group_" + groupId + ".jpg"), null, null);
			if (data != null && writeFile(new File(App.getContext().getFilesDir(), groupId + ".jpg"), data)) {
				updateXMPPContactInDBbyUserid(groupId, groupId + ".jpg", 9);
				App.updateCurrentActivity();
			}
		} }, "XMPP_downloadGroupImage").start();
	}

	private static void receiveShareCloudMsg(String userid, String fromJid, JSONObject message) {
		updateSharedCloudContact(userid, message.optInt("code"));
		String data = message.isNull("data") ? "" : message.optString("data");
		if (!data.isEmpty()) {
			DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0x400, serverMillis(), serverMillis() + 7 * DAY_MS, -1);
			note.setText(data);
			note.setSentTime(serverMillis());
			note.setBugMeMode(2);
			storeReceivedNote(note, userid, fromJid, message.optString("name"), userid);
		}
		if (message.optInt("code") == 1)
			acceptSharedCloud(userid, data, message.optString("pw"), message.optString("bucket"));
		else if (message.optInt("code") == 3)
			removeSharedCloud();
	}

	// an offered built-in cloud becomes the shared profile (type 9, the sharer's bucket and password),
	// laid out as CloudPickerActivity lays out profiles, and is accepted (code 2)
	private static void acceptSharedCloud(String userid, String purpose, String encPW, String bucketId) {
		int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
		int id = sharedProfile >= 0 ? sharedProfile : Math.max(0, FileTransferActivity.getSharedPreferencesInt("cloudCount"));
		String folder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + CloudPickerActivity.SHARED_FOLDER;
		new File(folder).mkdirs();
		FileTransferActivity.putSharedPreferencesString("profilename" + id, App.getContext().getString(R.string.sharedCloud));
		FileTransferActivity.putSharedPreferencesInt("cloudProvider" + id, 9);
		FileTransferActivity.putSharedPreferencesString("syncPurpose" + id, "shar");
		FileTransferActivity.putSharedPreferencesString("sharePurpose" + id, purpose);
		FileTransferActivity.putSharedPreferencesString("folder" + id, folder);
		FileTransferActivity.putSharedPreferencesString("encpw" + id, encPW);
		FileTransferActivity.putSharedPreferencesString("bucketID" + id, bucketId);
		FileTransferActivity.putSharedPreferencesInt("authDataOK" + id, 0);
		if (id != sharedProfile) {
			FileTransferActivity.putSharedPreferencesInt("sharedProfile", id);
			FileTransferActivity.putSharedPreferencesInt("cloudCount", id + 1);
		}
		sendShareCloudMsgToContact(getXMPPContactFromDB(userid, 1), -1, null, 2, null, null, 0);
	}

	// a cancelled share: the shared profile goes, as FileTransfer's expiry check removes it
	private static void removeSharedCloud() {
		int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
		if (sharedProfile != -1) {
			int cloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
			FileTransferActivity.putSharedPreferencesInt("cloudCount", --cloudCount);
			CloudPickerActivity.deleteCloudProfile(cloudCount, sharedProfile);
		}
	}

	// the receiver of a file transfer downloaded it: the transfer's note becomes "received"
	private static void receiveFiletransferMsg(JSONObject message) {
		String downloadId = message.optString("dl");
		if (downloadId.isEmpty())
			return;
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		Cursor c = dataAdapter.fetchAllBotherMeNotesWhere("receiveTime = 0 AND text LIKE ?", "%" + downloadId.replace("%", "") + "%");
		List<Long> ids = new ArrayList<>();
		while (c.moveToNext()) {
			DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
			if (note != null && note.isFileTransfer())
				ids.add(note.getId());
		}
		c.close();
		dataAdapter.close();
		for (long id : ids)
			setNoteSendState(id, 2);
	}

	// Wallet's rating request: the payer is asked to rate the payee too
	private static void receiveRateMe(String fromJid, String body) {
		int start = body.indexOf("<msgid>");
		int end = body.indexOf("</msgid>");
		String msgId = start >= 0 && end > start ? body.substring(start + 7, end) : "";
		if (!msgId.isEmpty() && alreadyReceived(msgId)) {
			sendAck(fromJid, msgId);
			return;
		}
		start = body.indexOf("<userid>");
		end = body.indexOf("</userid>");
		if (body.length() >= 38 && start >= 0 && end > start) {
			Intent intent = new Intent(App.getContext(), RateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("userid", body.substring(start + 8, end));
			intent.putExtra("transactionid", body.substring(6, 38));
			App.getContext().startActivity(intent);
		}
		if (!msgId.isEmpty())
			sendAck(fromJid, msgId);
	}

	/******************************************************************************************************************/
	/***** the other MisaTix apps                                                                                 *****/
	/******************************************************************************************************************/
	private static boolean packageIsInstalled(String packageName) {
		try {
			App.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static boolean packageIsRunning(String packageName) {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo process : processes)
				if (process.processName != null && process.processName.startsWith(packageName))
					return true;
		return false;
	}

	public static boolean otherNOSNotesAppIsInstalled() {
		for (String packageName : OTHER_NOS_APPS)
			if (packageIsInstalled(packageName))
				return true;
		return false;
	}

	public static boolean otherNOSNotesAppIsRunning() {
		for (String packageName : OTHER_NOS_APPS)
			if (packageIsRunning(packageName))
				return true;
		return false;
	}

	/**
	 * Asks each installed MisaTix app (onlyRunning: each running one) for its file fileName: its
	 * SharedPrefActivity answers with request code 3127. Returns the number of apps asked.
	 */
	public static int requestMisaTixSharedPreferences(Activity activity, String fileName, boolean onlyRunning) {
		int asked = 0;
		for (String packageName : OTHER_NOS_APPS) {
			if (!packageIsInstalled(packageName) || (onlyRunning && !packageIsRunning(packageName)))
				continue;
			Intent intent = new Intent();
			intent.setClassName(packageName, packageName + ".SharedPrefActivity");
			intent.putExtra("REQUESTED_FILE", fileName);
			try {
				activity.startActivityForResult(intent, 3127);
				asked++;
			} catch (ActivityNotFoundException e) {
				writeToLogFile("requestMisaTixSharedPreferences " + packageName + ": " + e + "\n");
			}
		}
		return asked;
	}

	/**
	 * A flag file (content: the time) the other apps can fetch through SharedPrefActivity.
	 */
	public static void writeMisaTixSharedPreferences(String fileName) {
		writeFile(new File(App.getContext().getFilesDir(), fileName), String.valueOf(System.currentTimeMillis()).getBytes());
	}

	public static void deleteMisaTixSharedPreferences(String fileName) {
		new File(App.getContext().getFilesDir(), fileName).delete();
	}
}
