/*
 * Starts FunctionChoiceActivity under Robolectric and checks what it launches. That covers the
 * screen behind each button-bar button, the chat named in a notification intent, the purchase
 * screen depending on purchase history, and the master-password dialogs shown through
 * ToastActivity. Each test starts with freshProcess and ends with leaveProcess, and the tour is
 * marked as seen in the default preferences. Started activities are read from the application
 * shadow; awaitStarted polls for one class and records every other component in passed.
 */
package com.misatix.android.billionairapp;

import static com.misatix.android.billionairapp.SettingsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher (FunctionChoiceActivity): its button bar, notification taps that name a chat, the
 * subscription check against the billing stand-in, and the master lock (ToastActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // the tour has been seen (its first run is AppStartTest's)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tourStarted", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        leaveProcess();
    }

    private static ActivityController<FunctionChoiceActivity> launch(Intent intent) {
        // setup runs the activity through create, start and resume. Idling afterwards runs the
        // main-thread work it posted, so the launches it makes are recorded before the caller
        // checks them.
        ActivityController<FunctionChoiceActivity> c = Robolectric.buildActivity(FunctionChoiceActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** A tapped message notification, as NotificationService.showNotification makes it. */
    private static Intent notification(String chatWith, int noteId) {
        // Carries the chat's userid and the notification id as extras, with the flags a
        // notification tap brings.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FunctionChoiceActivity.class);
        i.putExtra("EXTRA_CHAT_WITH", chatWith);
        i.putExtra("EXTRA_ID", noteId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    private static String newUserid() {
        // Makes a 32-character hex id from a random UUID with the dashes removed, so each chat is
        // new to the database.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Collects the components of started activities that were not awaited. JUnit creates a new
     * instance for each test, so this list starts empty in each one.
     */
    private final java.util.List<String> passed = new java.util.ArrayList<>();

    /** Waits until the app starts an activity of this class (from any thread); others go to passed. */
    private Intent awaitStarted(Class<?> activity) {
        // Drains the started-activity queue until the wanted class turns up, and leaves later
        // launches queued for the next call. An intent with no component is recorded as "null".
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(activity.getSimpleName() + " started", () -> {
            for (Intent next; found.get() == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()))
                    found.set(next);
                else
                    passed.add(String.valueOf(next.getComponent()));
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void buttonBarOpensEachScreen() {
        // These are parallel arrays: the button at index i has to open screens[i].
        int[] buttons = { R.id.onMessenger, R.id.onClouds, R.id.onFileManager, R.id.onSettings, R.id.onHome };
        Class<?>[] screens = { ChatPickerActivity.class, CloudFileManagerActivity.class, FileManagerActivity.class, MoreSettingsActivity.class, FunctionChoiceActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            // A fresh launcher is built for each button because every click finishes it.
            // allStarted is called first so that started sees only what the click launched.
            FunctionChoiceActivity home = launch(null).get();
            allStarted();
            home.findViewById(buttons[i]).performClick();
            Intent next = started(screens[i]);
            assertTrue(screens[i].getSimpleName(), home.isFinishing());
            if (buttons[i] == R.id.onClouds)
                assertEquals("the default cloud", "0", next.getDataString());
            if (buttons[i] == R.id.onFileManager)
                assertEquals(App.mDownloadFolder + "/", next.getStringExtra("folder"));
            if (buttons[i] == R.id.onHome)
                assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void notificationOpensTheChatItNames() {
        String friend = newUserid();
        ActivityController<FunctionChoiceActivity> home = launch(notification(friend, 7));
        Intent chat = started(ChatViewActivity.class);
        assertEquals(friend, chat.getStringExtra("EXTRA_CHAT_WITH"));
        // The notification id is handed on unchanged as EXTRA_ID, here 7.
        assertEquals(7, chat.getIntExtra("EXTRA_ID", 0));
        // handed on once: coming back to the launcher does not open it again
        allStarted();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming stands for coming back to the launcher. The chat must not start
        // again, so the notification extras are acted on only once.
        assertFalse(allStarted().contains(ChatViewActivity.class.getName()));

        // a chat with a PIN goes through the messenger, which asks for the PIN
        String locked = newUserid();
        // Stores a contact row for the locked id, then writes "1234" into contact field 15, which
        // holds the chat's PIN.
        XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("5551234", "5551234", locked, "Locked", locked, "android", null, false, null, null, null, false, 0));
        XMPPTransfer.updateXMPPContactInDBbyUserid(locked, "1234", 15);
        launch(notification(locked, 8));
        Intent messenger = started(ChatPickerActivity.class);
        assertTrue(messenger.getBooleanExtra("EXTRA_FORCE_ENTERING_CHAT", false));
        // The chat id is kept under currentChatWith, and the messenger receives
        // EXTRA_FORCE_ENTERING_CHAT so that it goes on to that chat.
        assertEquals(locked, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("currentChatWith", null));
    }

    @Test
    public void subscriptionIsUnpaidUntilThePurchaseHistoryHoldsOne() throws Exception {
        launch(null);
        assertTrue("unpaid: the subscription screen", allStarted().contains(PurchaseActivity.class.getName()));
        // With an empty purchase history the launcher opens PurchaseActivity, and getRunoutTime
        // stays 0.
        assertEquals(0, FunctionChoiceActivity.getRunoutTime());

        // a purchase two months ago has run out
        long day = 24 * 3600 * 1000L;
        freshProcess();
        // A purchase dated 62 days ago lies beyond any one-month period, so it counts as run out.
        BillingClient.purchaseHistory.add(new PurchaseHistoryRecord(Collections.singletonList(FunctionChoiceActivity.SUBSCRIPTION_SKU), System.currentTimeMillis() - 62 * day));
        launch(null);
        assertTrue("run out", allStarted().contains(PurchaseActivity.class.getName()));

        // bought yesterday (test hook of the billing stand-in): paid for about a month
        freshProcess();
        long bought = System.currentTimeMillis() - day;
        // This purchase is dated one day ago.
        BillingClient.purchaseHistory.add(new PurchaseHistoryRecord(Collections.singletonList(FunctionChoiceActivity.SUBSCRIPTION_SKU), bought));
        launch(null);
        assertFalse("paid", allStarted().contains(PurchaseActivity.class.getName()));
        // The launcher stores the purchase time exactly as it appears in the history record.
        assertEquals(bought, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("lastSubscriptionTime", 0));
        long left = FunctionChoiceActivity.getRunoutTime() - System.currentTimeMillis();
        // The run-out time is about a month after the purchase, so the time left is between 26 and
        // 31 days. For example, a 30-day period minus the one day already passed leaves 29 days.
        assertTrue(left > 26 * day && left < 31 * day);
    }

    @Test
    public void lockedAppOpensOnTheMasterPasswordOnly() throws Exception {
        // Setting masterPassword makes the launch ask for the password before anything else.
        FileTransferActivity.putSharedPreferencesString("masterPassword", "opensesame");
        String friend = newUserid();
        ActivityController<FunctionChoiceActivity> home = launch(notification(friend, 3));

        // Instead of the chat, a ToastActivity with MSG_TYPE ASKFORMASTERLOCKPW and UNLOCKLAPP is
        // started. It may be started from another thread, which is why the test polls.
        Intent ask = awaitStarted(ToastActivity.class);
        assertEquals("ASKFORMASTERLOCKPW", ask.getStringExtra("MSG_TYPE"));
        assertTrue(ask.getBooleanExtra("UNLOCKLAPP", false));
        Robolectric.buildActivity(ToastActivity.class, ask).setup();
        AlertDialog dialog = latestAlert();
        // The dialog only appears once ToastActivity is built from the intent. The first answer is
        // one character short.
        editTexts(dialog).get(0).setText("opensesam");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // wrong: asked again, still locked, no chat, no subscription screen
        Intent retry = awaitStarted(ToastActivity.class);
        assertTrue(retry.getBooleanExtra("RETRY", false));
        assertTrue(FunctionChoiceActivity.mAppIsLocked);
        // An empty passed list shows that nothing else was started while the app was locked,
        // neither the chat nor the purchase screen.
        assertTrue(passed.toString(), passed.isEmpty());
        Robolectric.buildActivity(ToastActivity.class, retry).setup();
        AlertDialog again = latestAlert();
        // The retry has to show a new dialog, not reuse the first one.
        assertTrue(again != dialog);
        editTexts(again).get(0).setText("opensesame");
        click(again, DialogInterface.BUTTON_POSITIVE);

        Intent chat = awaitStarted(ChatViewActivity.class);
        assertEquals(friend, chat.getStringExtra("EXTRA_CHAT_WITH"));
        assertFalse(FunctionChoiceActivity.mAppIsLocked);
        // The right password opens the chat named by the notification, clears the lock flag and
        // leaves the launcher running.
        assertFalse(home.get().isFinishing());

        // cancelling the password closes the app
        FunctionChoiceActivity.mAppIsLocked = true;
        // Relocks by hand, then waits until running("masterLock") reports false, so the next
        // launch does not overlap the previous lock check.
        waitFor("lock thread done", () -> !running("masterLock"));
        ActivityController<FunctionChoiceActivity> second = launch(null);
        Robolectric.buildActivity(ToastActivity.class, awaitStarted(ToastActivity.class)).setup();
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the dialog. The launcher then finishes and the app stays
        // locked.
        waitFor("launcher closed", () -> second.get().isFinishing());
        assertTrue(FunctionChoiceActivity.mAppIsLocked);
    }
}
