/*
 * Tests the messenger settings, the web viewer, the authenticator, the notification service and
 * the error paths by driving real activities and services under Robolectric. Every test runs
 * between freshProcess and leaveProcess from SettingsSupport. The tests use that class's helpers
 * to open screens, tap preferences, press dialog buttons and poll with waitFor. Work on background
 * threads is awaited by polling for its effect, or for the named thread to end, before anything is
 * asserted. Results are read back through shared preferences, files in the app's directories,
 * files the test server writes under target/stubs, the AccountManager and the shadow
 * NotificationManager.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Messenger settings' profile part (picture, second profile, own rating), the web viewer and the
 * end of a Box sign-in, the notification service (network change, unlock, selfie check), the
 * phone's account settings, errors from background threads and the crash report; then the input
 * checks of the name and number dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAndProfileTest {

    /**
     * Paired with leaveProcess in tearDown, so each test starts from the same process state
     * whatever the previous test left behind.
     */
    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        leaveProcess();
    }

    /**
     * Shorthand for the Robolectric application, used for files, strings, broadcasts and system
     * services.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Finds the list row of a preference by comparing the adapter's items by identity with
     * findPreference. An absent key throws an AssertionError naming the key, instead of handing -1
     * to a click listener.
     */
    private static int position(PreferenceActivity activity, String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == activity.findPreference(key))
                return i;
        // Reached only when no adapter item is the same object as the preference.
        throw new AssertionError("not in the list: " + key);
    }

    @Test
    public void profilePictureSecondProfileAndOwnRating() throws Exception {
        // The rating title needs a registered account; the count and sum set below give 14 / 4 =
        // 3.5, so the shown value must begin with 3.
        registerAppAccount();
        App.XMPPGlobals.setMyRatingCount(4);
        App.XMPPGlobals.setMyRatingSum(14);
        MessSettingsActivity settings = openMessSettings(null);
        // Polled rather than read once, because the title may be filled in after the screen has
        // opened.
        waitFor("rating shown", () -> String.valueOf(settings.findPreference("rating").getTitle()).startsWith("\u272f\u272f\u272f\u272f: 3"));
        assertTrue(String.valueOf(settings.findPreference("rating").getTitle()).endsWith("(4 ratings)"));

        // a picture from the gallery: cropped square, stored, and uploaded to NOS
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapPreference(settings, "profile_pic");
        AlertDialog menu = latestAlert();
        // The second entry of the picture menu starts the gallery pick, whose request code is
        // checked next.
        menu.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the intent and request code together, so receiveResult can hand the answer to the
        // same request.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1901, pick.requestCode);
        File photo = new File(app().getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400 by 200 image is wider than it is tall, so the square crop has to change it;
            // only the stored file and the upload are checked.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered synchronously to onActivityResult with a file Uri that the app
        // can open.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String stored = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        // The stored preference holds a file name relative to the files directory, so existence is
        // checked there.
        assertTrue(stored, stored.startsWith("me_") && new File(app().getFilesDir(), stored).exists());
        assertTrue(((CheckBoxPreference) settings.findPreference("profile_pic")).isChecked());
        // The test server writes uploaded NOS files here, named after the user id.
        Path onNos = Paths.get("target/stubs/appdata/nos/profile_" + App.XMPPGlobals.getMyXmppUserid() + ".jpg");
        // The wait also requires the upload thread to have ended, so the delete below cannot race
        // a running upload.
        waitFor("picture on NOS", () -> Files.exists(onNos) && !running("XMPP_sendProfileImage"));

        // deleted by a long press
        ListView list = settings.getListView();
        int row = position(settings, "profile_pic");
        // The long-press listener gets the row both as its position and as its id, as the list
        // itself would pass them.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        // The positive button confirms the deletion dialog.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage"));
        assertFalse(new File(app().getFilesDir(), stored).exists());
        assertFalse(((CheckBoxPreference) settings.findPreference("profile_pic")).isChecked());
        // The deletion is also sent to NOS, so the test waits for the file to vanish and the same
        // thread to end.
        waitFor("picture gone from NOS", () -> !Files.exists(onNos) && !running("XMPP_sendProfileImage"));

        // the second profile: its own screen, without a number yet
        tapPreference(settings, "secondary_profile");
        // The second profile opens a second settings screen, marked by the secondaryProfile extra.
        Intent second = started(MessSettingsActivity.class);
        assertTrue(second.getBooleanExtra("secondaryProfile", false));
        MessSettingsActivity secondary = openMessSettings(second);
        // mIsSecondaryProfile is static, so it reflects the screen opened last; it is checked
        // right after opening the secondary one.
        assertTrue(MessSettingsActivity.mIsSecondaryProfile);
        assertEquals(secondary.getString(R.string.secondaryProfile), String.valueOf(secondary.findPreference("directCommunication").getTitle()));
        // The secondary screen has no link to itself, and it keeps the picture and name rows
        // disabled.
        assertNull(secondary.findPreference("secondary_profile"));
        assertFalse(secondary.findPreference("profile_pic").isEnabled());
        assertFalse(secondary.findPreference("enter_name").isEnabled());
    }

    @Test
    public void webViewerShowsThePageAndEndsABoxSignIn() throws Exception {
        // a Box cloud profile signs in: the sign-in page opens in the web viewer
        FileTransferActivity.putSharedPreferencesInt("cloudProvider5", 4);
        // The profile index selects the preference keys that end in 5, such as cloudProvider5,
        // accessToken5 and authDataOK5.
        auth.mSelectedProfile = 5;
        AtomicReference<Boolean> signedIn = new AtomicReference<>();
        // Box_StartAuth does not return until the web flow ends, so it runs on its own thread
        // while this one drives the viewer; the AtomicReference carries its result back.
        Thread signIn = new Thread(() -> signedIn.set(auth.Box_StartAuth(true)));
        signIn.start();
        AtomicReference<Intent> viewer = new AtomicReference<>();
        // Each poll pops one started intent; intents for other activities are dropped until the
        // viewer's intent appears.
        waitFor("web viewer started", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(WebViewerActivity.class.getName()))
                viewer.set(next);
            return viewer.get() != null;
        });
        WebViewerActivity activity = Robolectric.buildActivity(WebViewerActivity.class, viewer.get()).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The viewer loads the provider's sign-in page and has JavaScript enabled for it.
        assertTrue(page, page.startsWith("https://account.box.com/"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // the provider's page sends the browser on to the redirect address with the code
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // With redirects not followed, the 302 response and its Location header stay readable.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String redirect = c.getHeaderField("Location");
        assertTrue(redirect, redirect.startsWith("https://www.oauth-redirect.example/empty.txt?code="));
        // Calling onPageFinished with the redirect address acts as if the web view had arrived
        // there; the viewer then finishes and passes the code on.
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        assertTrue(activity.isFinishing());
        // The join has a 20 second limit; if the thread is still running, signedIn is still null
        // and the check below fails.
        signIn.join(20000);
        assertTrue(signedIn.get());
        assertFalse(FileTransferActivity.getSharedPreferencesString("accessToken5").isEmpty());
        assertEquals(1, FileTransferActivity.getSharedPreferencesInt("authDataOK5"));
        // After a successful sign-in the token is stored, the profile is marked valid and the
        // running flag is cleared.
        assertFalse(auth.mAuthIsRunning);
    }

    /** The account-settings binder of the app's authenticator, as the system binds it. */
    private static IAccountAuthenticator authenticator() {
        XMPPAuthenticatorService service = Robolectric.buildService(XMPPAuthenticatorService.class).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    @Test
    public void accountSettingsAddTheAppAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        String type = app().getString(R.string.bothermeAccountType);
        // as the system's session: the first answer counts, later ones are dropped
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // Only the first answer is kept, through compareAndSet. An error is stored as a bundle
        // under KEY_ERROR_CODE, so results and errors are read from one reference.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { answer.compareAndSet(null, value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int errorCode, String errorMessage) {
                Bundle error = new Bundle();
                error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                answer.compareAndSet(null, error);
            }
        };
        // addAccount does not add an account itself; it answers with an intent that opens
        // XMPPAddAccountActivity.
        authenticator().addAccount(response, type, null, null, new Bundle());
        Intent intent = answer.get().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(XMPPAddAccountActivity.class.getName(), intent.getComponent().getClassName());

        // The reference is cleared so that the next answer read is the one from the activity.
        answer.set(null);
        // The activity adds the account and answers during setup, then finishes itself.
        assertTrue(Robolectric.buildActivity(XMPPAddAccountActivity.class, intent).setup().get().isFinishing());
        Account[] accounts = AccountManager.get(app()).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals(app().getString(R.string.app_name), accounts[0].name);
        assertEquals(type, answer.get().getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(accounts[0].name, answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));

        // one account of this type only: a second add creates none and is answered as cancelled
        answer.set(null);
        authenticator().addAccount(response, type, null, null, new Bundle());
        intent = answer.get().getParcelable(AccountManager.KEY_INTENT);
        answer.set(null);
        // Setup alone runs the activity's check; the count and the error code below show that the
        // add was refused.
        Robolectric.buildActivity(XMPPAddAccountActivity.class, intent).setup();
        assertEquals(1, AccountManager.get(app()).getAccountsByType(type).length);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, answer.get().getInt(AccountManager.KEY_ERROR_CODE));
    }

    /**
     * Stores a note whose sender and group are both the given contact, so the note belongs to that
     * chat. It returns the database row id that the notification and intent assertions use.
     */
    private static long note(String group, boolean selfieCheck) {
        DataAdapter.BotherMeNoteInfo n = new DataAdapter.BotherMeNoteInfo(0, System.currentTimeMillis(), 0, -1);
        n.setText("see you at noon");
        n.setMsgGroup(group);
        n.setMsgFrom(group);
        n.setReceiveTime(System.currentTimeMillis());
        n.setSelfieCheck(selfieCheck);
        n.setSendState(6);
        DataAdapter db = new DataAdapter();
        db.open(false);
        long id = db.createBotherMeNote(n);
        db.close();
        return id;
    }

    @Test
    public void notificationServiceReconnectsShowsNotesOnUnlockAndAsksForTheSelfie() throws Exception {
        registerAppAccount();
        disconnect();
        // A random UUID without its four dashes is 32 hex characters, the length of a user id.
        String friend = java.util.UUID.randomUUID().toString().replace("-", "");
        // The contact is stored so the note's group resolves to a known chat partner.
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("5557654", "5557654", friend, "Bob", friend, "android", null, false, null, null, null, false, 0));
        long unread = note(friend, false);

        // started as the messenger settings start it when they are left
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();

        // the network comes back (it was down when the receiver last saw it): XMPP is started again
        NotificationService.mIsConnected = false;
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("XMPP connected", App.XMPPGlobals::xmppIsConnected);

        // unlocking shows the unread message again; it opens the chat
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The test looks the notification up by the note id plus a fixed offset; note id 7, for
        // example, gives 13372351.
        Notification shown = shadowOf(nm).getNotification((int) unread + 13372344);
        assertNotNull("message notification", shown);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("see you at noon"));
        // getSavedIntent gives the Intent wrapped in the PendingIntent, that is, what a tap on the
        // notification would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(friend, tap.getStringExtra("EXTRA_CHAT_WITH"));
        assertEquals(unread, tap.getIntExtra("EXTRA_ID", 0));

        // a received note with a selfie check: the selfie prompt opens (camera allowed)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        long selfieNote = note(friend, true);
        allStarted();
        // startId 2 follows the 1 that was used when the service was created above.
        service.onStartCommand(new Intent(NotificationService.ACTION_ALERT).putExtra(NotificationService.EXTRA_ID, selfieNote), 0, 2);
        Intent selfie = started(SelfieCheckActivity.class);
        assertTrue(selfie.getBooleanExtra(NotificationService.EXTRA_INCOMING_NOTE, false));
        assertEquals(selfieNote, selfie.getLongExtra(NotificationService.EXTRA_ID, -1));
        // The service has to keep running after the alert, so its receivers still get later
        // broadcasts.
        assertFalse("the service and its receivers stay", shadowOf(service).isStoppedBySelf());
        SelfieCheckActivity prompt = Robolectric.buildActivity(SelfieCheckActivity.class, selfie).setup().get();
        // The prompt asks the camera app for a picture at once.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(prompt).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void unlockNotesSwitchedOffInTheSettingsStayAway() throws Exception {
        String friend = java.util.UUID.randomUUID().toString().replace("-", "");
        long unread = note(friend, false);
        MessSettingsActivity settings = openMessSettings(null);
        // A single tap leaves the checkbox unchecked, as the next line asserts.
        tapPreference(settings, "showBotherMeNoteOnUnlock");
        assertFalse(((CheckBoxPreference) settings.findPreference("showBotherMeNoteOnUnlock")).isChecked());

        // the service as the settings start it when they are left; unlocking shows no note now
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id formula as in the test above finds no notification for the unread note.
        assertNull(shadowOf(nm).getNotification((int) unread + 13372344));
    }

    @Test
    public void backgroundErrorReachesTheUserAndTheLogServerCrashLogIsKept() throws Exception {
        // an error on a background thread: a toast through ToastActivity, and a log line
        String marker = "upload failed " + nineDigits();
        // ShowToast is called from a non-UI thread, and so it shows its toast by starting
        // ToastActivity.
        Thread worker = new Thread(() -> ToastActivity.ShowToast(marker, 500, "test"));
        worker.start();
        AtomicReference<Intent> toast = new AtomicReference<>();
        waitFor("ToastActivity started", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ToastActivity.class.getName()))
                toast.set(next);
            return toast.get() != null;
        });
        Robolectric.buildActivity(ToastActivity.class, toast.get()).setup();
        String shown = ShadowToast.getTextOfLatestToast();
        // The shown text starts with the marker and also carries the error text checked here.
        assertTrue(shown, shown.startsWith(marker) && shown.contains("Internal Server Error"));
        // The join lets the worker finish its own logging before the log file is polled.
        worker.join(10000);
        Path log = Paths.get("target/stubs/appdata/crash-reports.log");
        waitFor("error logged", () -> {
            try {
                // The whole log is read on each poll; an IOException during a concurrent write
                // counts as not yet logged.
                return Files.exists(log) && new String(Files.readAllBytes(log), "UTF-8").contains(marker);
            } catch (java.io.IOException e) {
                return false;
            }
        });

        // a crash log left by the last run: the report goes to a blank address (kept blank), so it
        // cannot be sent and the log stays for the next start
        Files.write(app().getFileStreamPath("crashlog.txt").toPath(), "java.lang.IllegalStateException: test\n".getBytes("UTF-8"));
        ((App) app()).onCreate();
        // The report runs on the crash_report thread, so the test waits for that thread to end
        // before checking the log file.
        waitFor("crash report thread", () -> !running("crash_report"));
        assertTrue(app().getFileStreamPath("crashlog.txt").exists());
        // A stored time of 0 means that no report has been recorded as sent.
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getLong("lastCrashReportTime", 0));
    }

    @Test
    public void notesStayInternalWithoutAnSdCard() throws Exception {
        // the storage preference goes through onPreferenceChange: no SD card, so it is reset and disabled
        MessSettingsActivity settings = openMessSettings(null);
        android.preference.CheckBoxPreference onSd = (android.preference.CheckBoxPreference) settings.findPreference("storeDataOnSD");
        // The handler reads externalSdcard when the tap happens, so it is cleared after the screen
        // opens and before the tap.
        DataAdapter.externalSdcard = null;
        tapPreference(settings, "storeDataOnSD");
        assertFalse(onSd.isChecked());
        assertFalse(onSd.isEnabled());
        // Both the checkbox and the stored default preference are reset to false.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("storeDataOnSD", true));
    }

    @Test
    public void tooShortNumberAndEmptyName() throws Exception {
        // a number needs at least 5 digits (the hint picker of the first tap is cancelled)
        MessSettingsActivity start = openMessSettings(null);
        tapPreference(start, "enter_phonenumber");
        // A cancelled result with a null intent must be handled; the screen then falls back to its
        // own number dialog.
        start.onActivityResult(24603, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog numberDialog = latestAlert();
        EditText digits = numberDialog.findViewById(R.id.et_enterPhonenumber);
        // Four digits keep the OK button disabled and five enable it, so the limit sits exactly at
        // 5.
        digits.setText("1234");
        assertFalse(numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        digits.setText("12345");
        assertTrue(numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Cancel closes the dialog without storing the number.
        numberDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // a name, then an empty one: the name is cleared and the row shows its hint again
        registerAppAccount();
        MessSettingsActivity settings = openMessSettings(null);
        tapPreference(settings, "enter_name");
        editTexts(latestAlert()).get(0).setText("Grace");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Grace", String.valueOf(settings.findPreference("enter_name").getSummary()));
        tapPreference(settings, "enter_name");
        AlertDialog name = latestAlert();
        // When the dialog is opened again it is filled with the stored name.
        assertEquals("Grace", editTexts(name).get(0).getText().toString());
        // Only spaces count as an empty name: the stored name becomes empty and the row shows
        // something other than the old name.
        editTexts(name).get(0).setText("   ");
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
        assertFalse("Grace".equals(String.valueOf(settings.findPreference("enter_name").getSummary())));
    }
}
