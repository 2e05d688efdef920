/*
 * Holds process-wide state for the app and starts its background services when the process comes
 * up. onCreate stores the application context, which getContext, isLoyalTester and the lazily
 * built database helpers need. It then loads persisted timing, logging and key settings and may
 * install a crash-logging handler. After that it starts one thread that uploads a pending crash
 * log and another that fetches two 32-byte keys and starts XMPP. FtGlobals, XMPPGlobals and the
 * public static fields are shared mutable state used from activities and worker threads; several
 * XMPPGlobals setters mirror values into cached shared preferences so that initMyXmppGlobals can
 * restore them on the next start.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.misatix.android.billionairapp.job.JobPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Apart from the lifecycle overrides, every member is static, so this state lasts only as long as
 * the process. Anything that must survive a process kill goes through shared preferences, as
 * onCreate and the XMPPGlobals setters do.
 */
public class App extends Application {

    /**
     * Each *_XOR array is turned into the matching plain String field further down by the static
     * initializer, when the class loads. The rest of the code reads only those plain fields.
     */
    public static final char[] CLOUD_TRANS_URL_ENCPW_XOR = {};
    public static byte[] mCloudTransUrlKey = null;
    public static byte[] mCloudTransUrlSalt = null;
    public static final char[] ENCRYPT_NOTE_PW_XOR = {};
    public static byte[] mSharedPrefsKey = null;
    public static byte[] mSharedPrefsSalt = null;
    /**
     * Filled from shared preferences in onCreate, then replaced by the key-fetch thread when the
     * server answers with HTTP 200.
     */
    public static byte[] coinagePubkey;
    public static byte[] coinageSignkey;
    /**
     * btcRate and btcRateTime are set in onCreate from preferences. A non-positive stored value is
     * replaced by a fixed default.
     */
    public static double btcRate;
    public static long btcRateTime;
    public static Wallet wallet;

    public static final char[] XMPP_URLS_PASSWORD_XOR = {};
    public static final char[] GET2CLOUDS_PASSWORD_XOR = {};
    public static final char[] GET2CLOUDS_LOGS_PASSWORD_XOR = {};
    private static Activity mActivity = null;

    public static int mRunningTransfers = 0;    // Don't store something here, it will be set to 0 when App is killed by Android !!!
    public static String mCurrentFiletransferDownloadID = "";
    public static boolean mFileTransferIsRunning = false;
    public static boolean mOmegaFileTransferIsRunning = false;
    public static boolean mSyncIsRunning = false;
    private static boolean mChatViewActivityStarted = false;
    public static boolean mPingSent_UpTrans = false;
    public static boolean mPingSent_DownTrans = false;
    public static boolean mPingSent_Connect = false;
    public static int mFiletransferErrCode = 0;
    public static String mName = "";
    public static String mPhone = "";

    public static boolean mUseDirectCommunication = true;
    public static boolean SystemContactsInsertedInXMPPContactsDB = false;
    public static long mLastExternSystemContactChange;
    public static long mLastSystemContactFindStart;
    public static int mSystemContactThreadCount;
    public static long mTotalEffort = 0;
    public static long mRemainingEffort = 0;
    public static String mDownloadFolder;

    public static OWAnalytics owAnalytics = new OWAnalytics();

    /**
     * Shared generator behind getRnd.
     */
    public static Random mRnd = new Random();

    public static String mLastRoomName = "";
    public static String mVideoChatWith = "";
    public static boolean mWithVideo = false;
    public static boolean mVideoChatIsActive = false;

    /**
     * Loaded from cached preferences in onCreate.
     */
    public static long mNosServerTime = 0;
    /**
     * Treated as seconds: onCreate and the crash-report thread multiply it by 1000 before adding
     * it to System.currentTimeMillis() to get a server-adjusted time.
     */
    public static long mDiffNosServerTimeVsLocalTime = 0;

    public static Uri mCameraTempUri;

    public static String textForNewMessage;
    public static ArrayList<Uri> urisForNewMessage;

    /**
     * Assigned in onCreate. getContext returns null before then, and the database helper getters
     * pass this value to their constructors.
     */
    private static Context mContext;
    private static XMPPTransfer.XMPPContactsDatabaseHelper mXMPPContactsDatabaseHelper = null;
    private static FileTransfer.TransferDatabaseHelper mTransferDatabaseHelper = null;

    public static String CLOUD_TRANS_URL_ENCPW;
    public static String ENCRYPT_NOTE_PW;
    public static String XMPP_URLS_PASSWORD;
    public static String GET2CLOUDS_PASSWORD;
    public static String GET2CLOUDS_LOGS_PASSWORD;

    static {
        // Runs at class load, before onCreate. Each secret is derived through xor() with its own
        // cap on the output length.
        char[] key = {};
        CLOUD_TRANS_URL_ENCPW = xor(CLOUD_TRANS_URL_ENCPW_XOR, 23, key);
        ENCRYPT_NOTE_PW = xor(ENCRYPT_NOTE_PW_XOR, 20, key);
        XMPP_URLS_PASSWORD = xor(XMPP_URLS_PASSWORD_XOR, 19, key);
        GET2CLOUDS_PASSWORD = xor(GET2CLOUDS_PASSWORD_XOR, 19, key);
        GET2CLOUDS_LOGS_PASSWORD = xor(GET2CLOUDS_LOGS_PASSWORD_XOR, 19, key);
    }

    /**
     * Created at class load, but its persisted content is only read later, in onCreate through
     * load().
     */
    public static JobPool mJobPool = new JobPool();

    /**
     * Caches, per cloud service, the listing and folder ID of the main folder. The *IsOutdated
     * flags start true, which marks the empty initial listings as not yet valid.
     */
    public static class FtGlobals {
        public static String mSugarsync_MainfolderContent = "";  // stores subfolders and files of Sugarsync main folder
        public static String mSugarsync_Get2Clouds_FolderID = ""; // ID of Sugarsync main folder
        public static boolean mSugarsync_MainfolderContentIsOutdated = true;
        public static String mBox_MainfolderContent = "";  // stores subfolders and files  of Box main folder
        public static String mBox_Get2Clouds_FolderID = ""; // ID of Box main folder
        public static boolean mBox_MainfolderContentIsOutdated = true;
        public static String mGoogleDrive_MainfolderContent = "";  // stores subfolders and files of Google Drive main folder
        public static String mGoogleDrive_Get2Clouds_FolderID = ""; // ID of Google Drive main folder
        public static boolean mGoogleDrive_MainfolderContentIsOutdated = true;
        public static boolean mNextcloudMaindirCreated = false;      // is get2clouds maindir allready created?
        public static String mNextcloudLastCreatedSubdir = "";
        public static int mSelectedProfile = -3;
    }

    /**
     * Returns true when the device's ANDROID_ID equals one entry of a fixed list. onCreate uses it
     * to force logging on when logMode is 0, and the crash thread uses it to bypass its 20-minute
     * throttle. It goes through getContext(), so it can only run after onCreate has stored the
     * context.
     */
    public static boolean isLoyalTester() {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId.equals("") ||
            androidId.equals("") ||
            androidId.equals("") ||
            androidId.equals("") ||
            androidId.equals("") ||
            androidId.equals("") ||
            androidId.equals(""))
            return true;
        return false;
    }

    /**
     * XMPP account identity, connection objects, contact-sync flags and lock monitors, shared
     * across threads. The lock objects are exposed so that connect, send, log-write and preference
     * work from different threads synchronize on the same monitors.
     */
    public static class XMPPGlobals {
        private static long mMyRatingCount;
        private static long mMyRatingSum;
        private static String mPhonenumberForSettingsSummary = "";
        private static String mDefaultPhonenumber = "";
        private static String mDefaultPhonenumber2 = "";
        private static String mEnteredPrefix = "";
        private static String mLine1Number = "";
        private static String mMeProfileNumber = "";
        /**
         * Seeded in onCreate from the string set "XMPPPhonenumbersSent". getPhonenumbersSent hands
         * out this live set, not a copy.
         */
        private static Set<String> mPhonenumbersSent = new HashSet<>();
        public static XMPPTCPConnection mXmppConnection = null;
        public static XMPPTCPConnectionConfiguration mXmppConnectionConfig = null;
        public static StanzaListener mStanzaListener = null;
        private static String mMyXmppPW = "";
        private static String mMyXmppUserid = "";
        private static String mMyXmppUseridOld = "";
        /**
         * Always a two-element array once the class has initialized, because the static block
         * calls resetMyJids. getMyXmppJid reads index 0.
         */
        private static String[] mMyXmppJids;
        public static Object mSyncAndConnectThreadLock = new Object();
        public static Object mSendMsgThreadLock = new Object();
        public static Object mXmppConnectLock = new Object();
        public static Object mXMPPMessagesToSendLock = new Object();
        private static Object mWriteToLogFileLock = new Object();
        private static Object mNosltdLock = new Object();
        private static Object mLocalServerLock = new Object();
        private static Object mSharedPrefsKeyLock = new Object();
        private static Object mSendPhonenumbersLock = new Object();
        private static long mNoteToSend = 0; // needed for XMPP sending process
        private static String mSendToUserid = ""; // needed for XMPP sending process

        private static AlertDialog mAskUserForAuthcodeDlg = null;
        public static XMPPContactsObserver mXMPPContactsObserver = null;
        public static boolean mContactsSelfChanged = false;
        public static boolean mSyncContactsIsRunning = false;
        public static boolean mSyncContactsAfterStartIsDone = false;

        // keys for sharedPreferences
        public static String mPrefMyXmppName = null;
        public static String mPrefMyXmppNameAdd = null;
        public static String mPrefMyName = null;
        public static String mPrefMyEmail = null;
        public static String mPrefXmppPhoneNrOld = null;
        public static String mPrefSMSVerPhoneNr = null;
        public static String mPrefSMSVerPhoneNrAdd = null;
        public static String mPrefXmppPhoneNrPW = null;
        public static String mPrefAutoInvited = null;
        public static String mPrefXmppPhoneEnterDlgShown = null;
        public static String mPrefNumSaveButtonClick = null;

        public static String mPrefMyXmppJid1 = null;
        public static String mPrefMyXmppJid2 = null;
        public static String mPrefMyXmppJid3 = null;
        public static String mPrefMyXmppJid4 = null;
        public static String mPrefMyXmppJid5 = null;
        public static String mPrefXmppPhoneNr = null;
        public static String mPrefXmppPhoneNrAdd = null;
        public static String mPrefMyXmppPW = null;
        public static String mPrefMyXmppUserid = null;
        public static String mPrefProfileImage = null;
        public static String mPrefProfileImageAdd = null;
        public static String mPrefLastUsedXMPPNr = null;
        public static String mPrefpnsSentTimestamp = null;
        public static String mPrefMyDeviceID = null;
        public static String mPrefCheckForUpdateTimestamp = null;

        static {
            // Runs when XMPPGlobals loads, so mMyXmppJids is never null before setMyXmppJids or
            // initMyXmppGlobals touch it.
            XMPPGlobals.resetMyJids();
        }

        public XMPPGlobals() {

        }

        /**
         * Replaces the array instead of clearing it, so an array obtained earlier from
         * getMyXmppJids keeps its old contents. Entries are filled with "" so callers can test
         * them with isEmpty() without a null check.
         */
        public static void resetMyJids() {
            mMyXmppJids = new String[2];
            Arrays.fill(mMyXmppJids, "");
        }

        public static String getPhonenumberForSettingsSummary() { return mPhonenumberForSettingsSummary; }
        public static void setPhonenumberForSettingsSummary(String phonenumberForSettingsSummary) { mPhonenumberForSettingsSummary = phonenumberForSettingsSummary; }

        public static String getDefaultPhonenumber() {
            return mDefaultPhonenumber;
        }
        public static void setDefaultPhonenumber(String defaultPhonenumber) {
            mDefaultPhonenumber = defaultPhonenumber;
        }

        public static String getDefaultPhonenumber2() {
            return mDefaultPhonenumber2;
        }
        public static void setDefaultPhonenumber2(String defaultPhonenumber2) {
            mDefaultPhonenumber2 = defaultPhonenumber2;
        }

        public static String getEnteredPrefix() {
            return mEnteredPrefix;
        }
        public static void setEnteredPrefix(String enteredPrefix) {
            mEnteredPrefix = enteredPrefix;
        }

        public static String getLine1Number() {
            return mLine1Number;
        }
        public static void setLine1Number(String line1Number) {
            mLine1Number = line1Number;
        }

        public static String getMeProfileNumber() {
            return mMeProfileNumber;
        }
        public static void setMeProfileNumber(String meProfileNumber) {
            mMeProfileNumber = meProfileNumber;
        }

        public static long getNoteToSend() {
            return mNoteToSend;
        }
        public static void setNoteToSend(long noteToSend) {
            mNoteToSend = noteToSend;
        }

        public static String getSendToUserid() {
            return mSendToUserid;
        }
        public static void setSendToUserid(String sendToUserid) {
            mSendToUserid = sendToUserid;
        }

        /**
         * Returns the live set, so additions by a caller are visible to every other user of it.
         */
        public static Set<String> getPhonenumbersSent() {
            return mPhonenumbersSent;
        }

        public static Object getNosltdLock() {
            return mNosltdLock;
        }

        public static Object getLocalServerLock() {
            return mLocalServerLock;
        }

        public static Object getWriteToLogFileLock() {
            return mWriteToLogFileLock;
        }

        public static Object getSharedPrefsKeyLock() {
            return mSharedPrefsKeyLock;
        }

        public static Object getSendPhonenumbersLock() {
            return mSendPhonenumbersLock;
        }

        /**
         * Holding mXmppConnectLock keeps this check from interleaving with any other code
         * synchronized on that lock. It returns true only when a connection exists, is connected
         * and is authenticated.
         */
        public static boolean xmppIsConnected() {
            synchronized (mXmppConnectLock) {
                if (mXmppConnection == null || !(mXmppConnection.isConnected()) || !mXmppConnection.isAuthenticated()) {
                    return false;
                } else {
                    return true;
                }
            }
        }


        public static String[] getMyXmppJids() {
            return mMyXmppJids;
        }
        /**
         * Persists entries 0 and 1 under the keys "1" and "2", then keeps the caller's array
         * itself, so later changes the caller makes to that array show up here. The array needs at
         * least two elements. With only one, index 1 throws after entry 0 has been persisted, and
         * the field is left unchanged.
         */
        public static void setMyXmppJids(String[] myXmppJids) {
            for (int i = 0; i < 2; ++i) {
                XMPPTransfer.putSharedPreferencesString_Cached("" + (i + 1), myXmppJids[i]);
            }

            mMyXmppJids = myXmppJids;
        }


        public static String getMyXmppJid() {
            return mMyXmppJids[0];
        }
        /**
         * Changes index 0 of the current array in place, then persists it so that
         * initMyXmppGlobals restores it on the next start.
         */
        public static void setMyXmppJid(String myXmppJid) {
            mMyXmppJids[0] = myXmppJid;
            XMPPTransfer.putSharedPreferencesString_Cached("", mMyXmppJids[0]);
        }


        public static String getMyXmppPW() {
            return mMyXmppPW;
        }
        /**
         * Updates the in-memory value first, then writes it through the cached preference store,
         * so getters see the new value immediately.
         */
        public static void setMyXmppPW(String myXmppPW) {
            mMyXmppPW = myXmppPW;
            XMPPTransfer.putSharedPreferencesString_Cached("", mMyXmppPW);
        }


        public static String getMyXmppUserid() {
            return mMyXmppUserid;
        }
        public static void setMyXmppUserid(String myXmppUserid) {
            mMyXmppUserid = myXmppUserid;
            XMPPTransfer.putSharedPreferencesString_Cached("", mMyXmppUserid);
        }

        public static String getMyXmppUseridOld() {
            return mMyXmppUseridOld;
        }
        public static void setMyXmppUseridOld(String myXmppUseridOld) {
            mMyXmppUseridOld = myXmppUseridOld;
            XMPPTransfer.putSharedPreferencesString_Cached("myXmppUseridOld", mMyXmppUseridOld);
        }


        public static long getMyRatingCount() {
            return mMyRatingCount;
        }
        /**
         * Rating count and sum are persisted as longs under fixed keys, and initMyXmppGlobals
         * reads both back.
         */
        public static void setMyRatingCount(long myRatingCount) {
            mMyRatingCount = myRatingCount;
            XMPPTransfer.putSharedPreferencesLong_Cached("myRatingCount", mMyRatingCount);
        }

        public static long getMyRatingSum() {
            return mMyRatingSum;
        }
        public static void setMyRatingSum(long myRatingSum) {
            mMyRatingSum = myRatingSum;
            XMPPTransfer.putSharedPreferencesLong_Cached("myRatingSum", mMyRatingSum);
        }

        /**
         * Restores the JIDs, password, user ids and rating counters from cached preferences. The
         * JIDs are written into the existing array rather than a new one. The XMPP thread in
         * onCreate calls this first, so getMyXmppJid reflects the stored value before that thread
         * decides whether to start XMPP.
         */
        public static void initMyXmppGlobals() {
            for (int i = 0; i < 2; ++i)
                mMyXmppJids[i] = XMPPTransfer.getSharedPreferencesString_Cached("" + (i + 1));
            mMyXmppPW = XMPPTransfer.getSharedPreferencesString_Cached("");
            mMyXmppUserid = XMPPTransfer.getSharedPreferencesString_Cached("");
            mMyXmppUseridOld = XMPPTransfer.getSharedPreferencesString_Cached("myXmppUseridOld");
            mMyRatingCount = XMPPTransfer.getSharedPreferencesLong_Cached("myRatingCount");
            mMyRatingSum = XMPPTransfer.getSharedPreferencesLong_Cached("myRatingSum");
        }

        public static AlertDialog getAskUserForAuthcodeDlg() {
            return mAskUserForAuthcodeDlg;
        }

        public static void setAskUserForAuthcodeDlg(AlertDialog askUserForAuthcodeDlg) {
            XMPPGlobals.mAskUserForAuthcodeDlg = askUserForAuthcodeDlg;
        }

        /**
         * Checked by restartPhonenumberVerificationViaSMS, but never set to true in this class.
         */
        public static boolean mPhonenumberVerificationViaSMSIsRunning;
        static { mPhonenumberVerificationViaSMSIsRunning = false; }
        /**
         * Returns early when verification is already flagged as running or a phone number is
         * already stored. Otherwise it reads the primary preference; if that is empty, it falls
         * back to a second one and sets autoSetNum. When both are empty, nothing starts. Otherwise
         * verification starts with SIM absence, whether the number begins with "555", true, and
         * autoSetNum.
         */
        public static void restartPhonenumberVerificationViaSMS(Context context) {
            if (mPhonenumberVerificationViaSMSIsRunning)
                return;

            final String myNumber = XMPPPhonenumber.ReadPhonenumber();
            if (!myNumber.equals(""))
                return;

            boolean autoSetNum = false;

            String telNum = XMPPTransfer.getSharedPreferencesString_Cached("");
            if (telNum.equals("")) {
                telNum = XMPPTransfer.getSharedPreferencesString_Cached("");
                if (!telNum.equals(""))
                    autoSetNum = true;
            }

            if (!telNum.equals("")) {
                XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(context);
                xmppPhonenumber.StartPhonenumberverification(telNum, XMPPPhonenumber.IsSimAbsent(), telNum.startsWith("555"), true, autoSetNum);
            }
        }
    }

    /**
     * nextInt(89999) yields 0 to 89998, so results range from 10000 to 99998 and always have five
     * digits.
     */
    public static long getRnd() {
        return 10000 + mRnd.nextInt(89999);
    }

    /******************************************************************************************************************/
    /***** functions                                                                                              *****/
    /******************************************************************************************************************/
    private static String xor(char[] in, int length, char[] key) {
        // Caps the output at the input array's size so the loop never reads past its end. For
        // example, a requested length of 23 against a 10-char array gives 10 chars.
        length = Math.min(length, in.length);
        int keyLength = key.length;
        char[] out = new char[length];

        for (int i = 0; i < length; i++) {
            // The key index wraps with modulo, so a key shorter than the input is repeated from
            // its start.
            out[i] = (char) (in[i] ^ key[i % keyLength]);
        }

        // out already has exactly length chars, so the substring returns the whole string.
        return String.valueOf(out).substring(0, length);
    }

    /**
     * Applies the light (white background) variant.
     */
    public static void fixDlgStyle(Dialog dlg) {
        fixDlgStyle(dlg, false);
    }

    /**
     * Looks up the standard framework AlertDialog panel ids by name in the system resources. A
     * panel is skipped when its id resolves to 0 or its view is not in this dialog, so dialogs
     * lacking a panel are handled without error.
     */
    public static void fixDlgStyle(Dialog dlg, boolean bBlack) {
        int backgroundColor = Color.argb(255, 255, 255, 255);
        if (bBlack) {
            backgroundColor = Color.argb(255, 0, 0, 0);
        }
        int resID2 = Resources.getSystem().getIdentifier("topPanel", "", "android");
        if (resID2 != 0) {
            View view2 = dlg.findViewById(resID2);
            if (view2 != null)
                view2.setBackgroundColor(backgroundColor);
        }
        resID2 = Resources.getSystem().getIdentifier("contentPanel", "", "android");
        if (resID2 != 0) {
            View view2 = dlg.findViewById(resID2);
            if (view2 != null)
                view2.setBackgroundColor(backgroundColor);
        }
        resID2 = Resources.getSystem().getIdentifier("customPanel", "", "android");
        if (resID2 != 0) {
            View view2 = dlg.findViewById(resID2);
            if (view2 != null)
                view2.setBackgroundColor(backgroundColor);
        }
        resID2 = Resources.getSystem().getIdentifier("buttonPanel", "", "android");
        if (resID2 != 0) {
            View view2 = dlg.findViewById(resID2);
            if (view2 != null)
                view2.setBackgroundColor(backgroundColor);
        }

        // button1 is the framework's positive button. Its text is set to black whether or not
        // bBlack is set.
        resID2 = Resources.getSystem().getIdentifier("button1", "", "android");
        if (resID2 != 0) {
            Button button = (Button)dlg.findViewById(resID2);
            if (button != null) {
                button.setTextColor(Color.argb(255, 0, 0, 0));    // schwarz
            }
        }
    }

    @SuppressWarnings({"unchecked", "InlinedApi"})
    @SuppressLint("NewApi")
    public static void startAsyncTask(AsyncTask<Void,Long,Boolean> task) {
        // From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR lets several such tasks
        // run at the same time. Older versions, which lack that method, fall back to execute().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /** Reads the stream to its end, for a server reply that comes without a Content-Length. */
    static byte[] readAll(InputStream in) throws IOException {
        // Collects 4096-byte chunks until read returns -1; a read of 0 bytes just loops again. The
        // stream is not closed here, so the caller still owns it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) >= 0)
            out.write(chunk, 0, n);
        return out.toByteArray();
    }

    /**
     * Decodes in two passes. The first sets inJustDecodeBounds so only the dimensions are read.
     * The second decodes with a power-of-two sample size and has to reopen the stream because the
     * first pass consumed it. Paths starting with "content:" are opened through the content
     * resolver, other paths as files. Exceptions are swallowed, and null is returned when the size
     * is unknown or decoding fails.
     */
    public static Bitmap decodeFile(String path, final int requiredSize) {
        InputStream is = null;
        // Decode image size
        final BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inJustDecodeBounds = true;
            if (path.startsWith("content:"))
                is = getContext().getContentResolver().openInputStream(Uri.parse(path));
            else
                is = new FileInputStream(path);
            BitmapFactory.decodeStream(is, null, o);
        } catch (Throwable th) {
            new StringBuilder().append("decodeFile(): ").append(th);
        } finally {
            if (is != null)
                try { is.close(); } catch (IOException e) {}
        }

        // Find the correct scale value. It should be the power of 2.
        int sampleSize = 1;
        // outWidth is not positive when the bounds pass failed or the stream could not be opened.
        // In that case the second pass is skipped and null is returned.
        if (o.outWidth > 0) {
            while (true) {
                // The sample size doubles while halving it again would keep both sides at or above
                // requiredSize. For a 4000x3000 image and requiredSize 500, the steps are 1, 2 and
                // 4, then 500x375 fails, so it stops at 4 and decodes to 1000x750. An image
                // already smaller than requiredSize keeps 1.
                if (o.outWidth / sampleSize / 2 < requiredSize
                        || o.outHeight / sampleSize / 2 < requiredSize)
                    break;
                sampleSize *= 2;
            }

            is = null;
            try {
                // decode with correct scale value
                final BitmapFactory.Options o2 = new BitmapFactory.Options();
                // The decoder subsamples by this factor on each axis, so factor 4 uses about one
                // sixteenth of the pixels.
                o2.inSampleSize = sampleSize;
                if (path.startsWith("content:"))
                    is = getContext().getContentResolver().openInputStream(Uri.parse(path));
                else
                    is = new FileInputStream(path);
                return BitmapFactory.decodeStream(is, null, o2);
            } catch (Throwable th) {
                new StringBuilder().append("decodeFile()2: ").append(th);
            } finally {
                if (is != null)
                    try { is.close(); } catch (IOException e) {}
            }
        }

        return null;
    }

    /**
     * Same two-pass downsampling as the path variant, but always opens the Uri through the content
     * resolver.
     */
    public static Bitmap decodeFile(Uri uri, final int requiredSize) {
        InputStream is = null;
        // Decode image size
        final BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inJustDecodeBounds = true;
            is = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, o);
        } catch (Throwable th) {
            new StringBuilder().append("decodeFile(): ").append(th);
        } finally {
            if (is != null)
                try { is.close(); } catch (IOException e) {}
        }

        // Find the correct scale value. It should be the power of 2.
        int sampleSize = 1;
        // The same guard and power-of-two loop as the path variant. For example, 1200x800 with
        // requiredSize 300 stops at 2 and decodes to 600x400.
        if (o.outWidth > 0) {
            while (true) {
                if (o.outWidth / sampleSize / 2 < requiredSize
                        || o.outHeight / sampleSize / 2 < requiredSize)
                    break;
                sampleSize *= 2;
            }

            is = null;
            try {
                // decode with correct scale value
                final BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sampleSize;
                is = getContext().getContentResolver().openInputStream(uri);
                return BitmapFactory.decodeStream(is, null, o2);
            } catch (Throwable th) {
                new StringBuilder().append("decodeFile()2: ").append(th);
            } finally {
                if (is != null)
                    try { is.close(); } catch (IOException e) {}
            }
        }

        return null;
    }

    /**
     * Keeps a strong reference to the activity until another call replaces it. getCurrentActivity
     * and updateCurrentActivity read this reference.
     */
    public static void setCurrentActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns the local class name of the stored activity, or "" when none has been set.
     */
    public static String getCurrentActivity() {
        if (mActivity == null)
            return "";
        else
            return mActivity.getLocalClassName();
    }

    /**
     * Picks which update() to call from the prefix of the local class name. The casts rely on each
     * prefix belonging only to the matching activity class. Activities with other names are
     * ignored.
     */
    public static void updateCurrentActivity() {
        if (mActivity == null)
            return;
        if (mActivity.getLocalClassName().startsWith("ChatView"))
            ((ChatViewActivity)mActivity).update();
        else if (mActivity.getLocalClassName().startsWith("Omega"))
            ((OmegaActivity)mActivity).update();
        else if (mActivity.getLocalClassName().startsWith("Cash"))
            ((CashActivity) mActivity).update();
    }

    public static boolean getChatViewActivityStarted() {
        return mChatViewActivityStarted;
    }

    public static void setChatViewActivityStarted(boolean enable) {
        mChatViewActivityStarted = enable;
    }

    /******************************************************************************************************************/
    /***** overrides                                                                                              *****/
    /******************************************************************************************************************/
    @Override public final void onCreate() {
        // Runs once per process before any activity starts, and the order of the steps below
        // matters. The context must be stored before getContext() is used, and the server time
        // offset must be loaded before the crash-time checks.
        super.onCreate();

        // Initializes Smack before the XMPP thread started at the end of this method opens any
        // connection.
        AndroidSmackInitializer.initialize(this);

        // Assigned before getContext() is first used on the next line and before any database
        // helper is created.
        mContext = this;

        // The download folder lives under the app's private files directory. mkdirs does nothing
        // when the folder already exists.
        App.mDownloadFolder = getContext().getFilesDir().getPath() + File.separator + "public";

        (new File(mDownloadFolder)).mkdirs();

        // initialize my comment Variable
        FileTransferActivity.putSharedPreferencesString("comment", FileTransferActivity.getSharedPreferencesString("comment"));

        App.mNosServerTime = XMPPTransfer.getSharedPreferencesLong_Cached("serverTime");
        App.mDiffNosServerTimeVsLocalTime = XMPPTransfer.getSharedPreferencesLong_Cached("diffToServerTime");

        // Restores the persisted jobs into the pool that was created at class load.
        App.mJobPool.load();

        String versionName = "";
        try {
            // The version name is used only in the log header. If the lookup fails, it stays "".
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When nothing is stored, Uri.parse("") yields an empty Uri rather than null.
        mCameraTempUri = Uri.parse(sharedPreferences.getString("mCameraTempUri", ""));
        // logMode is a bitmask: 0x10 is general logging, 8 is FCM, 4 is message status, 2 is
        // network errors and 1 is XMPP messages. For a loyal tester with mode 0, the value becomes
        // 11 = 8 + 2 + 1, which turns on the FCM, network-error and XMPP-message bits while
        // leaving 0x10 and 4 off.
        int loggingActive = sharedPreferences.getInt("logMode", 0);
        if (isLoyalTester() && loggingActive == 0) {
            loggingActive = 11;    // FCM, network errors and XMPP messages
        }
        XMPPTransfer.enableWriteToLogFile = ((loggingActive & 0x10) > 0);
        XMPPTransfer.enableWriteFCMToLogFile = ((loggingActive & 8) > 0);
        XMPPTransfer.enableWriteMsgStatToLogFile = ((loggingActive & 4) > 0);
        XMPPTransfer.enableWriteNetworkErrToLogFile = ((loggingActive & 2) > 0);
        XMPPTransfer.enableWriteXmppMsgsToLogFile = ((loggingActive & 1) > 0);

        // The version and device header lines are written only when at least one logging bit is
        // set.
        if (loggingActive != 0) {
            XMPPTransfer.writeToLogFile(("----- App: onCreate(): version=" + versionName + "-----\n"), true);
			XMPPTransfer.writeToLogFile("android version: " + android.os.Build.VERSION.RELEASE + ", brand: " + android.os.Build.BRAND + ", manufacturer: " + android.os.Build.MANUFACTURER + ", model: " + android.os.Build.MODEL + "\n", true);
        }

        // getStringSet needs API 11. Null and empty entries are skipped while the set is copied
        // into mPhonenumbersSent.
        SharedPreferences XMPPSharedPreferences = getContext().getSharedPreferences("shared_preferences_nosappsxmpp", MODE_PRIVATE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Set<String> phonenumbersSet = XMPPSharedPreferences.getStringSet("XMPPPhonenumbersSent", null);
            if (phonenumbersSet != null)
                for (String number : phonenumbersSet) {
                    if (number != null && !number.equals(""))
                        XMPPGlobals.mPhonenumbersSent.add(number);
                }
        }

        boolean reportCrash = false;
        // Server-adjusted start time. The uncaught-exception handler below captures it for its
        // timestamp.
        long curTime = System.currentTimeMillis() + mDiffNosServerTimeVsLocalTime * 1000;
        try {
            // lastModified returns 0 when the file is absent, so a missing log sets reportCrash.
            // The offset appears on both sides of the comparison, so it reduces to now > fileTime
            // + 30000. A crash log modified within the last 30 seconds therefore leaves the
            // default handler in place.
            long fileTime = getFileStreamPath("crashlog.txt").lastModified();
            if (curTime > fileTime + mDiffNosServerTimeVsLocalTime * 1000 + 30000) {
                reportCrash = true;
            }
        } catch (Throwable e1) {}

        if (reportCrash) {
            // Appends a header and the stack trace to crashlog.txt with MODE_APPEND, then calls
            // System.exit(0). On SDK 18 and below nothing is written, but the process still exits.
            // If anything throws before exit, the error is discarded and this handler does not end
            // the process.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    try {
                        final int sdkVersion = Build.VERSION.SDK_INT;
                        if (sdkVersion > 18) {
                            // The timestamp is the server-adjusted time captured when onCreate
                            // ran, not the moment of the crash.
                            String comment = (new Date(curTime)).toString() + "\n";
                            comment += Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "(" + sdkVersion + "), get2Clouds 1.1.225(1445)\n";

                            FileOutputStream fos = openFileOutput("crashlog.txt", Context.MODE_APPEND);
                            PrintStream ps = new PrintStream(fos, true);
                            ps.write(comment.getBytes());
                            ex.printStackTrace(ps);
                            ps.write("".getBytes());
                            ps.close();
                            fos.close();
                        }
                        System.exit(0);
                    } catch (Throwable th) {
                        new StringBuilder().append("").append(th);
                    }
                }
            });
        }

        // Uploads and then deletes a pending crash log, on its own thread named "crash_report".
        // Any exception leaves the file in place, so it is tried again at the next process start.
        new Thread(new Runnable() { public void run() {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                long lastCrashReportTime = prefs.getLong("lastCrashReportTime", 0);
                long curTime = System.currentTimeMillis();
                curTime += mDiffNosServerTimeVsLocalTime * 1000;
                // Throttles uploads to one per 20 minutes unless isLoyalTester is true. For
                // example, with a last report at T and a restart at T+10min, the thread returns
                // and keeps the log for a later start.
                if (curTime < lastCrashReportTime + 20 * 60 * 1000 && !isLoyalTester()) {
                    return;
                }

                // When no crash log exists, this throws FileNotFoundException, which the outer
                // catch absorbs. Nothing is sent and no timestamp is recorded.
                FileInputStream fis = openFileInput("crashlog.txt");
				BufferedInputStream bis = new BufferedInputStream (fis);
				final int buflen = 1024;
				byte buf[] = new byte[buflen];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while (true) {
					int readen = bis.read (buf);
                    if (readen == -1) {
                        break;
                    } else {
                        bos.write(buf, 0, readen);
                    }
				}
				bis.close();

                String comment = bos.toString("UTF-8");
                // An empty file is still reported, using a placeholder text with the time and
                // device details.
                if (comment.length() == 0) {
                    comment = "Empty but existing crashlog.txt found on " + (new Date(curTime)).toString() + "\n";
                    comment += Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + "), get2Clouds 1.1.225(1445)\n";
                }
                // Logs that match both conditions are not uploaded. They still fall through to the
                // timestamp update and the deletion below.
                if (comment.contains("") && comment.contains("StackOverflowError: stack size 1039KB")) {
                    // not reported
                }
                else
                {
                    // POSTs the raw log text as the request body with Basic authorization.
                    // Base64.DEFAULT appends a line break, which trim() removes before the header
                    // is set.
                    URL url = new URL("");

                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setAllowUserInteraction(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String credentials = "" + App.XMPP_URLS_PASSWORD;
                    String authString = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT).trim();
                    connection.setRequestProperty("Authorization", authString);

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(comment.getBytes());
                    wr.close();

                    DataInputStream rd = new DataInputStream(connection.getInputStream());
                    // Drains the reply and ignores its content. getInputStream throws for HTTP
                    // error statuses, so a rejected upload skips the deletion and keeps the log.
                    while (rd.readLine() != null) {}

                    rd.close();
                }

                // Reached only after an upload or a deliberate skip. Recording the time feeds the
                // 20-minute throttle, and deleting the file prevents the same log from being sent
                // again.
                prefs.edit().putLong("lastCrashReportTime", curTime).apply();
                deleteFile("crashlog.txt");

            } catch (Exception e) {
            }
        }
        },"crash_report").start();

        // The cached keys are loaded first. The key-fetch thread below may overwrite them later.
        coinagePubkey = FileTransferActivity.getSharedPreferences("coinagePubkey");
        coinageSignkey = FileTransferActivity.getSharedPreferences("coinageSignkey");
        // The stored value is a long in hundredths. For example, 5671598 becomes 56715.98, though
        // the float arithmetic keeps only about seven significant digits. A value of 0 or less,
        // including when nothing is stored, falls back to a fixed default rate.
        btcRate = (float)FileTransferActivity.getSharedPreferencesLong("") * 0.01f;
        if (btcRate <= 0) btcRate = 56715.98046875;
        btcRateTime = FileTransferActivity.getSharedPreferencesLong("btcRateTime");
        if (btcRateTime <= 0) btcRateTime = 1638439346194L;

        wallet = new Wallet();

        // Start XMPP
        new Thread(new Runnable() { public void run() {
            // first init
            XMPPGlobals.initMyXmppGlobals();
            // Fetches two 32-byte keys, userid 0 then userid 1. Each replaces the in-memory and
            // persisted copy only when the server answers with HTTP 200. An exception in the first
            // request also skips the second, and all exceptions are ignored, so the values loaded
            // from preferences remain.
            try {
                URL urlc = new URL("https://omegadollar.com/coinage/getpubkey.php?userid=0");
                HttpsURLConnection connc = (HttpsURLConnection) urlc.openConnection();
                connc.setAllowUserInteraction(false);
                connc.setInstanceFollowRedirects(true);
                connc.setUseCaches(false);
                connc.setRequestMethod("GET");
                connc.connect();

                int responseCode2 = connc.getResponseCode();
                if (responseCode2 == HttpsURLConnection.HTTP_OK) {
                    // get InputStream
                    InputStream in2 = new BufferedInputStream(connc.getInputStream());
                    // The read is looped because a single read may return fewer bytes than asked
                    // for. If the stream ends early, the remaining bytes stay zero and the buffer
                    // is still stored.
                    byte[] buffer = new byte[32];
                    int total = 0;
                    while (total < 32) {
                        int cur = in2.read(buffer, total, 32 - total);
                        if (cur < 0) break;
                        total += cur;
                    }
                    // clean up
                    in2.close();
                    coinagePubkey = buffer;
                    FileTransferActivity.putSharedPreferences("coinagePubkey", buffer);
                }

                // Same request, read loop and store as the first key, here for userid 1. The
                // result lands in coinageSignkey.
                urlc = new URL("https://omegadollar.com/coinage/getpubkey.php?userid=1");
                connc = (HttpsURLConnection) urlc.openConnection();
                connc.setAllowUserInteraction(false);
                connc.setInstanceFollowRedirects(true);
                connc.setUseCaches(false);
                connc.setRequestMethod("GET");
                connc.connect();

                responseCode2 = connc.getResponseCode();
                if (responseCode2 == HttpsURLConnection.HTTP_OK) {
                    // get InputStream
                    InputStream in2 = new BufferedInputStream(connc.getInputStream());
                    byte[] buffer = new byte[32];
                    int total = 0;
                    while (total < 32) {
                        int cur = in2.read(buffer, total, 32 - total);
                        if (cur < 0) break;
                        total += cur;
                    }
                    // clean up
                    in2.close();
                    coinageSignkey = buffer;
                    FileTransferActivity.putSharedPreferences("coinageSignkey", buffer);
                }
            } catch (Exception e) {
            }

            // Loads queued outgoing messages from the database whether or not the key fetch
            // succeeded, before XMPP is started.
            XMPPTransfer.XMPPGetAllMessagesToSendFromDB();

            // XMPP is started only when the stored JID at index 0, restored by initMyXmppGlobals
            // at the top of this thread, is non-empty.
            if (!XMPPGlobals.getMyXmppJid().isEmpty()) {
                XMPPTransfer.writeMsgStatToLogFile("\n\nApp.onCreate StartXmpp\n");
                XMPPTransfer.SyncContactsAndStartXmpp(false, false);
            }
        } }).start();
    }

    /**
     * Logs only when the XMPP-message bit (1) of logMode is enabled.
     */
    @Override public void onLowMemory() {
        super.onLowMemory();
        if (XMPPTransfer.enableWriteXmppMsgsToLogFile)
            XMPPTransfer.writeToLogFile("----- App: onLowMemory()", true);
    }

    /**
     * Same condition as onLowMemory, and the trim level is included in the log line.
     */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (XMPPTransfer.enableWriteXmppMsgsToLogFile)
            XMPPTransfer.writeToLogFile("----- App: onTrimMemory(" + level + ")", true);
    }

    /**
     * Builds a one-line preview of a note; a null info gives "". A note counts as not received
     * when its receive time is 0 or less or its send state is 1, 2, 3 or 4. Category labels are
     * checked in this order: payment, file offer, file order, event, media. Otherwise the text is
     * used only when no selfie check is set or the note has no receive time yet; in the remaining
     * case the text stays "".
     */
    public static String textFromNote(DataAdapter.BotherMeNoteInfo info) {
        String text = "";
        if (info != null) {
            boolean received = true;
            if (info.getReceiveTime() <= 0 || info.getSendState() == 4 || info.getSendState() == 1
                    || info.getSendState() == 2 || info.getSendState() == 3)
                received = false;

            if (info.isPayment())
                text = getContext().getString(R.string.payment);
            else if (info.isFileOffer())
                text = getContext().getString(R.string.paymentRequest);
            else if (info.isFileOrder())
                text = getContext().getString(R.string.fileOrder);
            else if (info.hasEvent())
                text = getContext().getString(R.string.appointment);
            else if (info.hasAudio() || info.hasPhoto() || info.hasVideo())
                text = getContext().getString(R.string.mediaMessage);
            else if (!info.hasSelfieCheckSet() || info.getReceiveTime() <= 0) {
                // File-transfer notes that are not upload or download announcements get a received
                // or sent label. The file name is appended when both markers are found; it starts
                // three characters past the start marker. If either marker is missing, only the
                // label remains.
                if (info.isFileTransfer()
                        && !info.getText().contains(getContext().getString(R.string.newFiletransferUpload))
                        && !info.getText().contains(getContext().getString(R.string.newFiletransferDownload))) {
                    text = getContext().getString(received ? R.string.filetransferReceived : R.string.youSentAFile);
                    int start = info.getText().indexOf("");
                    int end = info.getText().indexOf("");
                    if (start != -1 && end != -1)
                        text = text + " " + info.getText().substring(start + 3, end);
                } else {
                    text = info.getText();
                }
            }

            // in group chats prefix the sender's name
            if (info.getMsgGroup() != null && info.getMsgGroup().length() > 32 && received) {
                String senderName = XMPPTransfer.getStringFromContactDBbyUserid(info.getMsgFrom(), 2);
                if (senderName == null || senderName.length() == 0)
                    senderName = XMPPTransfer.getStringFromContactDBbyUserid(info.getMsgFrom(), 3);
                text = senderName + ": " + text;
            }
        }
        return text;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Created lazily on the first call, without synchronization. It needs mContext, so it must not
     * be called before onCreate has run.
     */
    public static XMPPTransfer.XMPPContactsDatabaseHelper getContactsDatabaseHelper() {
        if (mXMPPContactsDatabaseHelper == null)
            mXMPPContactsDatabaseHelper = new XMPPTransfer.XMPPContactsDatabaseHelper(mContext);
        return mXMPPContactsDatabaseHelper;
    }

    /**
     * The same lazy, unsynchronized creation as the contacts helper, also depending on mContext.
     */
    public static FileTransfer.TransferDatabaseHelper getTransferDatabaseHelper() {
        if (mTransferDatabaseHelper == null)
            mTransferDatabaseHelper = new FileTransfer.TransferDatabaseHelper(mContext);
        return mTransferDatabaseHelper;
    }

    /**
     * Comparisons are exact and case-sensitive, so "PDF" or "Jpg" get the generic file_common
     * icon. Any extension not listed also falls through to file_common.
     */
    public static int imageFromFileExt(String ext) {
        if (ext.equals("doc") || ext.equals(""))
            return R.drawable.file_doc;
        if (ext.equals("txt"))
            return R.drawable.file_doc_txt;
        if (ext.equals("") || ext.equals(""))
            return R.drawable.file_excel_xlsx;
        if (ext.equals("pdf"))
            return R.drawable.file_pdf;
        if (ext.equals(""))
            return R.drawable.file_cad_dxf;
        if (ext.equals("zip"))
            return R.drawable.file_compress_zip;
        if (ext.equals("") || ext.equals("") || ext.equals("") || ext.equals("") || ext.equals("")
                || ext.equals(""))
            return R.drawable.file_compress;
        if (ext.equals("apk"))
            return R.drawable.apk;
        if (ext.equals(""))
            return R.drawable.file_sound_mp3;
        if (ext.equals("wav"))
            return R.drawable.file_sound;
        if (ext.equals("") || ext.equals(""))
            return R.drawable.file_mov_mpg;
        if (ext.equals(""))
            return R.drawable.file_mov_mov;
        if (ext.equals("mkv"))
            return R.drawable.file_mov;
        if (ext.equals("png"))
            return R.drawable.file_img_png;
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return R.drawable.file_img_jpg;
        if (ext.equals("") || ext.equals("tiff"))
            return R.drawable.file_img_tiff;
        if (ext.equals("heic") || ext.equals("gif") || ext.equals(""))
            return R.drawable.file_img;
        return R.drawable.file_common;
    }
}
