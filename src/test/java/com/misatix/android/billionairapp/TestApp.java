package com.misatix.android.billionairapp;

import android.content.Context;
import android.provider.Settings;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Robolectric runs it (robolectric.properties). A device always has an ANDROID_ID, which
 * App.onCreate reads; Robolectric's settings start without one. Each test gets a new app and data
 * folder but the same loaded classes: the static database helpers, the settings cache,
 * FileProvider's paths (bound to an earlier test's folders) and the cancelled-transfer and
 * connection flags are put back as a new process starts with them. HTTPS behaves as Android's (CloudTestSupport).
 */
public class TestApp extends App {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        CloudTestSupport.installAndroidLikeHttps();
        ProgressActivity.mProgressCanceled = false;
        NotificationService.mIsConnected = false;
        try {
            for (String name : new String[] {"mXMPPContactsDatabaseHelper", "mTransferDatabaseHelper"}) {
                Field helper = App.class.getDeclaredField(name);
                helper.setAccessible(true);
                helper.set(null, null);
            }
            Field cache = XMPPTransfer.class.getDeclaredField("mPreferencesCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
