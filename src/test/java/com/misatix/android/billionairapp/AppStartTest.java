/*
 * Checks the process start and the first launch. The Application built from the manifest must be
 * the app's own class, and it must expose a context. Setting up the home activity without a
 * purchase must start both the purchase screen and the guide. A thread named autoRegister must
 * then finish and set the autoRegistrationFinished flag. After setup, the test empties the
 * application's queue of started activities. It then idles the main looper until that thread is
 * gone or 30 seconds have passed.
 */
package com.misatix.android.billionairapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import java.util.ArrayList;
import java.util.List;

/** The app's start: the Application from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndLauncherOpens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.getContext());
        assertEquals("", App.ENCRYPT_NOTE_PW);

        // setup() runs create, start and resume, so every activity the home screen starts during
        // them is already queued on the shadow application when the queue is drained below.
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        // unpaid (the billing stand-in finds no purchase): the subscription screen, then the first-run tour
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this loop collects every
        // queued start once and stops at null; only membership is asserted below, because other
        // screens may be queued and their order is not fixed.
        for (Intent next; (next = app.getNextStartedActivity()) != null; )
            started.add(next.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(PurchaseActivity.class.getName()));
        assertTrue(started.toString(), started.contains(GuideActivity.class.getName()));

        // and registers a 555 number in the background for the tour
        long end = System.currentTimeMillis() + 30000;
        // Each pass idles the main looper for 100 ms so work posted by the background thread can
        // run; the loop ends when no live thread has that name or the deadline passes, and a
        // timeout shows up as the failing flag assert below.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("autoRegister"))
                && System.currentTimeMillis() < end)
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(XMPPTransfer.getSharedPreferencesBoolean_Cached("autoRegistrationFinished"));
    }
}
