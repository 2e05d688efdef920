/*
 * Drives the launcher's More settings list, the first-run GuideActivity tour, the boot receiver,
 * the periodic job and push handling under Robolectric. Each case is checked through the intents
 * started, the dialogs shown, the stored preferences and the XMPP connection state. Every test is
 * bracketed by freshProcess and leaveProcess because the app keeps account and connection state in
 * statics that outlive one test. Views are clicked directly and the main looper is idled so posted
 * work runs before the asserts; background connecting is awaited with waitFor.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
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
 * More settings' rows, the first-run tour, and the background parts that keep XMPP connected
 * (boot receiver and periodic job, FCM push).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        // Clears what earlier tests left in the app's statics and waits for their threads, so
        // results don't depend on test order.
        freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Pauses messenger settings opened through openMessSettings, which stops their polling
        // threads, then drops the connection.
        leaveProcess();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** More settings, as the launcher's Settings button opens it. */
    private static MoreSettingsActivity openMoreSettings() {
        // Written with commit, which is synchronous, before FunctionChoiceActivity is created, so
        // the launcher's setup already sees the flag.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("tourStarted", true).commit();
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        // Runs work that the launcher's setup posted before the Settings button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.onSettings).performClick();
        // Robolectric only records the launcher's startActivity, so started() takes the recorded
        // MoreSettingsActivity intent and the activity is built from it by hand.
        return Robolectric.buildActivity(MoreSettingsActivity.class, started(MoreSettingsActivity.class)).setup().get();
    }

    private static void tapRow(MoreSettingsActivity more, int row) {
        ListView list = more.findViewById(R.id.list);
        // A new row view comes from the adapter, and the row index is passed both as position and
        // as id; idling afterwards lets the click's dialogs and intents appear.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreSettingsRowsOpenTheirScreens() {
        MoreSettingsActivity more = openMoreSettings();
        ShadowActivity shadow = shadowOf(more);
        // Drains the intents queued so far, so the next-started checks below see only what the row
        // taps start.
        allStarted();

        tapRow(more, 0);
        ShadowActivity.IntentForResult profile = shadow.getNextStartedActivityForResult();
        assertEquals(MessSettingsActivity.class.getName(), profile.intent.getComponent().getClassName());
        // Row 0 must start its screen for a result, with exactly this request code.
        assertEquals(1903, profile.requestCode);
        tapRow(more, 1);
        assertEquals(CloudPickerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tapRow(more, 2);
        Intent dashboard = shadow.getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // Building the dashboard from the recorded intent checks that it sets up with the extras
        // it was given.
        assertNotNull(Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get());

        // the master lock password: at least 6 characters, then removable
        tapRow(more, 3);
        // The activity keeps its most recent dialog in mAlert, which is read after each tap.
        AlertDialog lock = more.mAlert;
        editTexts(lock).get(0).setText("abc");
        // "abc" has 3 characters, under the minimum of 6, so OK stays disabled; "opensesame" has
        // 10 and enables it.
        assertFalse(lock.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        editTexts(lock).get(0).setText("opensesame");
        click(lock, DialogInterface.BUTTON_POSITIVE);
        assertEquals("opensesame", FileTransferActivity.getSharedPreferencesString("masterPassword"));
        tapRow(more, 3);
        // Opening the row again with a password set offers the neutral button, which stores an
        // empty string.
        click(more.mAlert, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", FileTransferActivity.getSharedPreferencesString("masterPassword"));

        // licence and privacy pages
        tapRow(more, 4);
        assertTrue(((TextView) more.mAlert.findViewById(android.R.id.message)).getText().toString().contains("license terms"));
        click(more.mAlert, DialogInterface.BUTTON_POSITIVE);
        tapRow(more, 5);
        assertTrue(((TextView) more.mAlert.findViewById(android.R.id.message)).getText().toString().contains("handles your data"));
        click(more.mAlert, DialogInterface.BUTTON_POSITIVE);

        // the subscription: no days left; paying goes to the billing stand-in, which stays unpaid
        BillingClient.skuDetails.add(new SkuDetails(FunctionChoiceActivity.SUBSCRIPTION_SKU, BillingClient.SkuType.SUBS, "Gold", "Gold service", "1,99 €", "P1M"));
        tapRow(more, 6);
        AlertDialog subscription = more.mAlert;
        assertTrue(subscription.isShowing());
        String text = ((TextView) subscription.findViewById(android.R.id.message)).getText().toString();
        // The text is passed as the failure message, so a mismatch shows what the dialog said.
        assertTrue(text, text.startsWith("0 days left") && text.contains("1,99 €"));
        assertEquals(android.view.View.GONE, subscription.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(subscription, DialogInterface.BUTTON_POSITIVE);
        // No purchase is added to BillingClient.purchaseHistory, so the subscription still counts
        // as run out.
        assertTrue(FunctionChoiceActivity.subscriptionHasRunOut());
    }

    @Test
    public void tourWaitsForRegistrationThenOffersNumberAndCloud() {
        // first launch: the tour as the launcher opens it, before the 555 number that the launcher
        // registers on a thread is there; then that registration
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new android.content.Intent(app(), GuideActivity.class)).setup().get();
        // Only building the tour is enough to set tourStarted.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("tourStarted", false));
        guide.findViewById(R.id.button2).performClick();
        // Next before registration shows a toast and leaves the step at 0.
        assertEquals(guide.getString(R.string.waitAutoReg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, guide.step);
        // Run on the test thread, so the flag and number can be read right after it returns.
        new XMPPPhonenumber(app()).autoRegister555Number();
        assertTrue(XMPPTransfer.getSharedPreferencesBoolean_Cached("autoRegistrationFinished"));
        String number = XMPPPhonenumber.ReadPhonenumber();
        assertTrue(number, number.startsWith("555"));

        guide.findViewById(R.id.button2).performClick();
        assertEquals(1, guide.step);
        // Step 1 shows the newly registered number in its text.
        assertTrue(((TextView) guide.findViewById(R.id.someText)).getText().toString().contains(number));

        // register another number: the messenger settings open with the number dialog
        guide.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult register = shadowOf(guide).getNextStartedActivityForResult();
        // button1 at step 1 starts messenger settings for this request code with enterPhoneNumber
        // set.
        assertEquals(5715, register.requestCode);
        assertTrue(register.intent.getBooleanExtra("enterPhoneNumber", false));
        // Opened through openMessSettings so leaveProcess pauses it and its polling thread ends.
        openMessSettings(register.intent);
        AlertDialog numberDialog = latestAlert();
        assertTrue(numberDialog.isShowing());
        assertNotNull(numberDialog.findViewById(R.id.et_enterPhonenumber));
        numberDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Even a cancelled result moves the tour on to step 2.
        shadowOf(guide).receiveResult(register.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, guide.step);

        // connect a cloud account
        guide.findViewById(R.id.button2).performClick();
        Intent cloud = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(CloudPickerActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals("0", cloud.getDataString());
        // Starting the cloud picker with data "0" also finishes the tour.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void tourStepZeroShowsItsTextsAndGoesOn() {
        // the 555 number is registered already: step 0 shows its own texts, then Next goes on
        registerAppAccount();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app(), GuideActivity.class)).setup().get();
        // Pairs of view id and expected string resource id.
        int[][] shown = {{R.id.headline, R.string.tourTitle1}, {R.id.someText, R.string.tourText1}, {R.id.button1, R.string.tourSkip}, {R.id.button2, R.string.tourNext}};
        for (int[] view : shown)
            assertEquals(guide.getString(view[1]), ((TextView) guide.findViewById(view[0])).getText().toString());
        guide.findViewById(R.id.button2).performClick();
        assertEquals(guide.getString(R.string.tourTitle2), ((TextView) guide.findViewById(R.id.headline)).getText().toString());
    }

    @Test
    public void bootSchedulesThePeriodicJobOnceAnAccountExists() {
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The package makes the broadcast reach the app's own boot receiver; idling runs its
        // onReceive.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Without a stored account the receiver schedules nothing.
        assertTrue("no account, no job", jobs.getAllPendingJobs().isEmpty());

        registerAppAccount();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(4, job.getId());
        assertEquals(PeriodicService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // 15 × 60 × 1000 = 900000 ms; a persisted job is kept by the scheduler across device
        // reboots.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
    }

    /** The app's account with its connection dropped, as after a while in the background. */
    private static void registeredButDisconnected() throws Exception {
        // registerAppAccount leaves the app connected, so disconnect is needed to reach this
        // state.
        registerAppAccount();
        disconnect();
        assertFalse(App.XMPPGlobals.xmppIsConnected());
    }

    @Test
    public void periodicJobStartsXmppOnlyWithAStoredNumber() throws Exception {
        PeriodicService service = Robolectric.buildService(PeriodicService.class).create().get();
        // onStartJob accepts null parameters and returns true with or without a number.
        assertTrue(service.onStartJob(null));
        // running matches thread-name prefixes, so this checks that no connect thread was started.
        assertFalse("no number: nothing to connect", running("XMPP_connect"));

        registeredButDisconnected();
        assertTrue(service.onStartJob(null));
        // Polls for up to 20 s while idling the main looper.
        waitFor("XMPP connected", App.XMPPGlobals::xmppIsConnected);
    }

    @Test
    public void pushStartsXmpp() throws Exception {
        registeredButDisconnected();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle push = new Bundle();
        push.putString("from", "sender");
        // A RemoteMessage built from a Bundle that has only a "from" key is enough to trigger
        // connecting.
        service.onMessageReceived(new RemoteMessage(push));
        waitFor("XMPP connected", App.XMPPGlobals::xmppIsConnected);
    }
}
