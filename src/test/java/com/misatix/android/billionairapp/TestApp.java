package com.misatix.android.billionairapp;

import android.content.Context;
import android.provider.Settings;

/**
 * The app as Robolectric runs it (robolectric.properties): a device always has an ANDROID_ID, which
 * App.onCreate reads; Robolectric's settings start without one.
 */
public class TestApp extends App {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }
}
