/*
 * Shared helpers for the settings, launcher and background tests: resetting the app's static
 * state, polling waits that idle the main looper, thread-name checks, and reflective access to
 * private statics. Others drain started intents, tap list rows and dialog buttons, and register
 * accounts over HTTP. freshProcess and leaveProcess bracket each test, and both wait for the app's
 * named worker threads to finish before clearing the connection, so it is dropped only after those
 * threads stop using it. openMessSettings records controllers in a static list that leaveProcess
 * pauses and empties.
 */
package com.misatix.android.billionairapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the settings, launcher and background tests: a fresh process state, waits, taps. */
final class SettingsSupport {
    static final SecureRandom RANDOM = new SecureRandom();

    private SettingsSupport() {
    }

    static String nineDigits() {
        // nextInt(1000000000) yields 0 to 999999999, and %09d zero-pads, so 42 becomes
        // "000000042"; the result always has 9 digits.
        return String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /** Waits up to 20 s, running the main looper, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked after each idle, so one that already holds returns after a
        // single idle without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out: " + what);
            // A 50 ms pause between polls; an interrupt is rethrown unchecked so the test fails
            // rather than spinning on.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static boolean running(String... names) {
        // Prefix match on the names of all live threads, so "XMPP_connect" also matches longer
        // names; with no names given the result is false.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (String name : names)
                if (t.getName().startsWith(name))
                    return true;
        return false;
    }

    private static boolean appStartThreadRunning() {
        // Finds App's startup threads by their stack rather than their name: any frame in a run
        // method of a class nested in App.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : e.getValue())
                if (frame.getClassName().startsWith(App.class.getName() + "$") && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself, not inherited ones, and throws
        // NoSuchFieldException for an unknown name.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * As a new process: the app keeps its account, connection, settings cache and launcher state in
     * statics that outlive Robolectric's per-test application, so what earlier tests left is dropped.
     */
    static void freshProcess() throws Exception {
        // The wait comes first so no thread left by a previous test writes state back after it is
        // reset.
        waitFor("App.onCreate's threads and XMPP threads", () -> !appStartThreadRunning()
                && !running("XMPP_syncAndConnect", "XMPP_connect", "PhonenumberVerification", "UnregisterPhonenumber", "masterLock"));
        if (App.XMPPGlobals.mXmppConnection != null)
            App.XMPPGlobals.mXmppConnection.disconnect();
        App.XMPPGlobals.mXmppConnection = null;
        Map<?, ?> cache = (Map<?, ?>) field(XMPPTransfer.class, "mPreferencesCache").get(null);
        // The map is cleared while holding its own monitor, so the clear doesn't interleave with
        // code that synchronizes on the same map.
        synchronized (cache) {
            cache.clear();
        }
        // The private static helper is nulled by reflection so nothing tied to the previous test's
        // application is reused.
        field(App.class, "mXMPPContactsDatabaseHelper").set(null, null);
        App.XMPPGlobals.getPhonenumbersSent().clear();
        App.XMPPGlobals.initMyXmppGlobals();
        App.XMPPGlobals.resetMyJids();
        App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
        App.XMPPGlobals.setAskUserForAuthcodeDlg(null);
        App.XMPPGlobals.setPhonenumberForSettingsSummary("");
        App.XMPPGlobals.setLine1Number("");
        App.XMPPGlobals.setMeProfileNumber("");
        App.XMPPGlobals.setDefaultPhonenumber("");
        App.XMPPGlobals.setDefaultPhonenumber2("");
        App.mUseDirectCommunication = true;
        XMPPPhonenumber.mMyPhonenumber = null;
        XMPPPhonenumber.mServerResponse = null;
        XMPPPhonenumber.authorizationPWFromUser1 = null;
        XMPPPhonenumber.authorizationPWFromUser2 = null;
        XMPPPhonenumber.mAlert = null;
        MessSettingsActivity.mNameChanged = false;
        MessSettingsActivity.mIsSecondaryProfile = false;
        freshLauncher();
        // The manifest lacks play-services-basement's meta-data (no library manifests are merged);
        // without it MessSettingsActivity's GoogleApiClient throws on connecting.
        android.content.pm.ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // metaData can be null here and is created before the version is put in.
        if (info.metaData == null)
            info.metaData = new android.os.Bundle();
        info.metaData.putInt("com.google.android.gms.version", com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /** The launcher's statics as at process start: no billing client yet, locked, no purchases. */
    private static void freshLauncher() throws Exception {
        FunctionChoiceActivity.billingClient = null;
        FunctionChoiceActivity.purchaseActivity = null;
        FunctionChoiceActivity.transactionsRequested = false;
        FunctionChoiceActivity.transactionsReceived = false;
        // The launcher starts locked, as at a real process start.
        FunctionChoiceActivity.mAppIsLocked = true;
        // Private, so it is reset by reflection.
        field(FunctionChoiceActivity.class, "mAskingForMasterPW").set(null, false);
        // BillingClient's static lists would otherwise carry purchases and SKU details from one
        // test into the next.
        com.android.billingclient.api.BillingClient.purchaseHistory.clear();
        com.android.billingclient.api.BillingClient.skuDetails.clear();
    }

    /**
     * Static and shared across tests; filled by openMessSettings and emptied by leaveProcess.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Messenger settings, opened with this intent (null: as from More settings). Each runs a polling
     * thread until it is paused, so leaveProcess pauses them.
     */
    static MessSettingsActivity openMessSettings(Intent intent) {
        // setup runs create, start and resume; the controller is kept so the activity can be
        // paused later.
        ActivityController<MessSettingsActivity> c = Robolectric.buildActivity(MessSettingsActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Stops what the test left connecting or connected, and leaves the launcher as at process start. */
    static void leaveProcess() throws Exception {
        for (ActivityController<?> c : opened)
            c.pause();
        opened.clear();
        // The launcher is reset before the connection is dropped; disconnect waits for the connect
        // threads itself.
        freshLauncher();
        disconnect();
    }

    /** Drops the app's XMPP connection once its connect threads are done. */
    static void disconnect() {
        // Unlike freshProcess, this does not wait for the masterLock thread.
        waitFor("XMPP threads", () -> !running("XMPP_syncAndConnect", "XMPP_connect", "PhonenumberVerification", "UnregisterPhonenumber"));
        if (App.XMPPGlobals.mXmppConnection != null)
            App.XMPPGlobals.mXmppConnection.disconnect();
        App.XMPPGlobals.mXmppConnection = null;
    }

    /** The app's own account through its automatic 555 registration (as the launcher starts it). */
    static String registerAppAccount() {
        new XMPPPhonenumber(App.getContext()).autoRegister555Number();
        String number = XMPPPhonenumber.ReadPhonenumber();
        // Registration counts only with a number starting with 555 and a 32-character user id.
        if (!number.startsWith("555") || App.XMPPGlobals.getMyXmppUserid().length() != 32)
            fail("app account not registered");
        // Registration starts an XMPP_syncAndConnect thread; waiting for it leaves a settled
        // connection state for the caller.
        waitFor("registration's XMPP start", () -> !running("XMPP_syncAndConnect"));
        return number;
    }

    /** POSTs a form to the registration stand-in, as another device would. */
    static JSONObject register(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("https://register.example/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // For a status of 400 or above the error stream is read, because HttpURLConnection's
        // getInputStream throws there; error bodies are parsed like success bodies.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bos);
        }
        // A body that isn't a JSON object makes the JSONObject constructor throw.
        return new JSONObject(bos.toString("UTF-8"));
    }

    /** The next started activity of this class; others started on the way are skipped. */
    static Intent started(Class<?> activity) {
        // Every intent looked at is consumed, so skipped ones are gone afterwards; intents without
        // a component never match.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()))
                return next;
        throw new AssertionError("not started: " + activity.getSimpleName());
    }

    static List<String> allStarted() {
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            names.add(next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next));
        return names;
    }

    /** Taps a row of a PreferenceActivity's list, as the user does. */
    static void tapPreference(PreferenceActivity activity, String key) {
        Preference pref = activity.findPreference(key);
        assertNotNull(key, pref);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == pref) {
                // The adapter's own item id is passed, unlike tapRow in SettingsJobsTest.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("not in the list: " + key);
    }

    static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        // A dialog that isn't an AlertDialog fails with ClassCastException.
        return (AlertDialog) d;
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling afterwards runs whatever the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<EditText> editTexts(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        // The search is depth-first in view-tree order, so index 0 is the first EditText in the
        // layout.
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View v, List<EditText> found) {
        if (v instanceof EditText)
            found.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), found);
    }
}
