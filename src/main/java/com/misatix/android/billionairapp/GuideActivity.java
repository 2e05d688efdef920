/*
 * Runs a three-step onboarding tour on one screen: step holds the current stage, and initStep
 * swaps the headline, text and button labels. Step 0 waits for automatic phone registration, step
 * 1 shows the registered number and offers manual registration, and step 2 offers linking a cloud
 * account. checkNetwork records in noNetAtStartup whether the device was offline, and button 2
 * re-runs it to start registration once a connection appears. A result from the registration
 * screen advances the tour to step 2.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class GuideActivity extends AppCompatActivity {
    private boolean mIgnoreNextKeyBack = false;
    /**
     * Current tour stage, 0 to 2; after onCreate it changes only through initStep.
     */
    int step;
    boolean noNetAtStartup = false;

    /**
     * Offline: shows a toast and returns without setting tourStarted. Online, or when no
     * ConnectivityManager is available, it marks tourStarted in default shared preferences.
     */
    void checkNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            noNetAtStartup = (netInfo == null || !netInfo.isConnected());
            if (noNetAtStartup) {
                Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                return;
            } else {
                sp.edit().putBoolean("tourStarted", true).apply();
            }
            sp.edit().putBoolean("tourStarted", true).apply();
        } else {
            sp.edit().putBoolean("tourStarted", true).apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.guide);
        step = 0;
        checkNetwork();
    }

    /**
     * Goes straight to registration, without any permission request.
     */
    public void onContactsPermission(View view) {
        onRegister(null);
    }

    public void onRegister(View view) {
        Intent intent = new Intent(GuideActivity.this, MessSettingsActivity.class);
        intent.putExtra("enterPhoneNumber", true);
        // Request code 5715 moves the tour to step 2 in onActivityResult, whatever the result
        // code.
        startActivityForResult(intent, 5715);
    }

    public void onCloudAccount(View view) {
        Intent i = new Intent(GuideActivity.this, CloudPickerActivity.class);
        // Passes "0" as the data URI to the cloud picker.
        i.setData(Uri.parse("0"));
        startActivityForResult(i, 5709);
    }

    public void onButton1(View view)
    {
        // In step 1, button 1 means register; in steps 0 and 2, it closes the tour.
        if (step == 1) {
            onContactsPermission(null);
        } else {
            finish();
        }
    }

    public void onButton2(View view)
    {
        switch(step) {
            case 0:
                // Step 0 stays put while no registration has finished and no phone number is
                // stored; once either is present, the next tap shows step 1.
                if (!XMPPTransfer.getSharedPreferencesBoolean_Cached("autoRegistrationFinished") &&
                        XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr").isEmpty()) {
                    // If the device was offline at start, the network is checked again. A
                    // now-working connection starts registration on a background thread, after the
                    // same two conditions are checked once more.
                    if (noNetAtStartup) {
                        checkNetwork();
                        if (!noNetAtStartup) {
                            final XMPPPhonenumber XMPPpn = new XMPPPhonenumber(App.getContext());
                            String xmppPhonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");

                            if (!XMPPTransfer.getSharedPreferencesBoolean_Cached("autoRegistrationFinished") &&
                                    xmppPhonenumber.isEmpty()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        XMPPpn.autoRegister555Number();
                                        // The wallet is registered here only when message logging
                                        // is enabled and the wallet has no public key yet.
                                        if (XMPPTransfer.enableWriteXmppMsgsToLogFile) {
                                            Wallet wallet = App.wallet;
                                            if (wallet.pubKey == null) {
                                                wallet.ensureRegisteredWallet(true);
                                            }
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                    // While online, the toast asks the user to wait for registration; offline,
                    // checkNetwork has already shown its own toast.
                    if (!noNetAtStartup) {
                        Toast.makeText(this, getString(R.string.waitAutoReg), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    initStep(1);
                }
                break;
            case 1:
                initStep(2);
                break;
            case 2:
                // Opens the cloud picker and closes the tour at once.
                onCloudAccount(null);
                finish();
                break;
        }
    }

    public void initStep(int astep)
    {
        step = astep;
        TextView someText = findViewById(R.id.someText);
        Button button1 = findViewById(R.id.button1);
        Button button2 = findViewById(R.id.button2);
        TextView headline = findViewById(R.id.headline);
        switch(step) {
            case 0:
                break;
            case 1:
                headline.setText(R.string.tourTitle2);
                String nr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
                // The %PHONENR% placeholder in the tour text is replaced by the stored phone
                // number.
                someText.setText(getString(R.string.tourText2).replace("%PHONENR%", nr));
                button1.setVisibility(View.VISIBLE);
                button1.setText(R.string.tourRegister);
                button2.setText(R.string.tourNext);
                break;
            case 2:
                headline.setText(R.string.tourTitle3);
                someText.setText(R.string.tourText3);
                button1.setText(R.string.tourSkip);
                button2.setText(R.string.tourConnect);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5715: {
                initStep(2);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0)
            return;
        // Only a grant of the first permission under request code 5712 opens registration; an
        // empty array, a cancelled request, returns early.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 5712: {
                    this.onRegister(null);
                    break;
                }
            }
        }
    }

}
