/*
 * Shows the subscription offer screen. It asks the billing client for the gold subscription's
 * store details, then waits on a background thread until those details have arrived, and also the
 * purchase history after a restore tap. It then fills in the price and resets the subscribe
 * button's label. State is shared through static fields on FunctionChoiceActivity: the billing
 * client, this activity's reference, and the transactionsRequested/transactionsReceived pair that
 * onRestore sets and waitForPurchaseDetails polls. The license and privacy pages share one
 * WebView, and the accept button appears only after the page is scrolled to its end. The screen
 * closes itself once the runout time lies beyond the offset-adjusted current time.
 */
package com.misatix.android.billionairapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity{
    /**
     * Set by the SKU query callback and read by the polling thread, the UI and onSubscribe; it
     * stays null until an OK response with a non-empty list arrives, and subscribing does nothing
     * until then.
     */
    SkuDetails skuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.purchase);

        WebView webView = (WebView) findViewById(R.id.webview);
        // Shows the accept button once a finger lifts while the page is scrolled to its bottom.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    // getContentHeight is in density-independent units, so it is scaled to pixels
                    // before comparing with the scrolled bottom edge; e.g. density 2.0 and content
                    // 1000 give 2000 px, and height 800 plus scrollY 1198 gives 1998, a gap of 2,
                    // under the 3 px tolerance.
                    double scale = getResources().getDisplayMetrics().density;
                    double contentHeight = scale * webView.getContentHeight();
                    int webviewHeight = webView.getHeight();
                    int webviewBottom = webviewHeight + webView.getScrollY();
                    double remainingPx = contentHeight - webviewBottom;
                    if (Math.abs(remainingPx) < 3)
                    {
                        Button acceptButton = (Button) findViewById(R.id.accept);
                        acceptButton.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false leaves the event unconsumed so the WebView still scrolls
                // normally.
                return false;
            }
        });

        // Both flags are cleared before the waiting thread starts, so it waits only for the SKU
        // details unless a restore is requested later.
        FunctionChoiceActivity.purchaseActivity = this;
        FunctionChoiceActivity.transactionsRequested = false;
        FunctionChoiceActivity.transactionsReceived = false;

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add("monthly_subscription_gold_service");
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        // The callback keeps only the first returned SKU; an error code or an empty list leaves
        // skuDetails null.
        FunctionChoiceActivity.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK){
                    if (skuDetailsList != null && skuDetailsList.size() > 0){
                        skuDetails = skuDetailsList.get(0);
                    }
                }
            }
        });
        waitForPurchaseDetails();
    }

    /**
     * Puts a wait label on the subscribe button, then polls off the UI thread and updates the
     * screen on the UI thread; onCreate and onRestore both call it, so more than one polling
     * thread can run.
     */
    void waitForPurchaseDetails()
    {
        {
            Button subscribeButton = (Button) findViewById(R.id.subscribe);
            subscribeButton.setText(R.string.pleaseWait);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
               // Exits only when skuDetails is set and either no restore is pending or its history
               // has been received, checking every 200 ms; if the details never arrive it keeps
               // polling.
               do
               {
                   if (!FunctionChoiceActivity.transactionsRequested || FunctionChoiceActivity.transactionsReceived) {
                       if (skuDetails != null)
                           break;
                   }
                   try {
                       Thread.sleep(200);
                   } catch (Exception ignore) {}
               }
               while (true);
                // Views may only be touched on the UI thread, so the results are applied through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button subscribeButton = (Button) findViewById(R.id.subscribe);
                        subscribeButton.setText(R.string.subscribeAccept);

                        SkuDetails skuDetails = PurchaseActivity.this.skuDetails;
                        if (skuDetails != null)
                        {
                            String price = skuDetails.getPrice();
                            String period = price + " ";
                            String subscriptionPeriod = skuDetails.getSubscriptionPeriod();
                            // A "P1M" period selects the monthly wording; any other period is
                            // shown as "/" plus the year string, e.g. a price followed by "/year".
                            period += (subscriptionPeriod.equals("P1M") ? getString(R.string.rep_monthly) : "/" + getString(R.string.year));
                            String text = period + "\n" + getString(R.string.afterTrial);
                            TextView priceText = (TextView) findViewById(R.id.price);
                            priceText.setText(text);
                        }

                        Button restoreButton = (Button) findViewById(R.id.restore);
                        // After a restore has been requested the restore button stays hidden, so
                        // it can be tapped only once per screen.
                        restoreButton.setVisibility(FunctionChoiceActivity.transactionsRequested ? View.GONE : View.VISIBLE);

                        // A runout time beyond now plus the server-offset scaled by 1000 means the
                        // subscription is still active, so the screen deregisters itself and
                        // closes.
                        if (FunctionChoiceActivity.getRunoutTime() > System.currentTimeMillis() + 1000*App.mDiffNosServerTimeVsLocalTime)
                        {
                            FunctionChoiceActivity.purchaseActivity = null;
                            finish();
                        }
                    }
                });
            }
        }, "waitForPurch").start();
    }

    public void onRestore(View v)
    {
        // Set before the query so the waiting thread holds until the history callback sets
        // transactionsReceived.
        FunctionChoiceActivity.transactionsRequested = true;
        FunctionChoiceActivity.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                        if (list != null)
                        {
                            for (PurchaseHistoryRecord record : list)
                            {
                                List<String> skus = record.getSkus();
                                // Only the first SKU of each record is compared.
                                String sku = skus.get(0);
                                if (sku.equals("monthly_subscription_gold_service")) {
                                    final String TAG_LAST_SUBSCRIPTION_TIME = "lastSubscriptionTime";

                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PurchaseActivity.this);
                                    long lastSubscriptionTime = settings.getLong(TAG_LAST_SUBSCRIPTION_TIME, 0L);
                                    long purchaseTime = record.getPurchaseTime();
                                    // The stored time only moves forward, so the newest matching
                                    // purchase wins whatever order the history arrives in.
                                    if (purchaseTime > lastSubscriptionTime)
                                        settings.edit().putLong(TAG_LAST_SUBSCRIPTION_TIME, purchaseTime).apply();
                                }
                            }
                        }
                        // Released even when the list is null, so the polling thread can finish.
                        FunctionChoiceActivity.transactionsReceived = true;
                        // If the restored purchases still leave the runout time in the past, a
                        // toast tells the user nothing was restored.
                        if (FunctionChoiceActivity.getRunoutTime() < System.currentTimeMillis() + 1000*App.mDiffNosServerTimeVsLocalTime)
                        {
                            Toast.makeText(PurchaseActivity.this, getString(R.string.noRestoreSubscribe), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Restarts polling so the button label and screen state reflect the restore result.
        waitForPurchaseDetails();
    }

    public void onSubscribe(View view)
    {
        // Hides any open document first, so the billing dialog opens over the plain screen.
        onAccept(view);
        if (skuDetails != null) {
            BillingFlowParams purchaseParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
            FunctionChoiceActivity.billingClient.launchBillingFlow(PurchaseActivity.this, purchaseParams).getResponseCode();
        }
    }

    /**
     * Toggles the license page: it hides the WebView when the privacy button is gone, and
     * otherwise loads the localized license into it.
     */
    public void onLicense(View view)
    {
        WebView webView = (WebView) findViewById(R.id.webview);
        TextView featuresText = (TextView) findViewById(R.id.features);
        Button licenseButton = (Button) findViewById(R.id.license);
        Button privacyButton = (Button) findViewById(R.id.privacy);
        Button acceptButton = (Button) findViewById(R.id.accept);
        if (privacyButton.getVisibility() == View.GONE)
        {
            webView.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
        }
        else
        {
            String localCode = getResources().getConfiguration().locale.toLanguageTag();
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream inRaw;
                String path = getFilesDir().getAbsolutePath();
                // A language-specific copy in the app's files directory, e.g.
                // "license.html.en-US", is preferred over the bundled raw resource.
                final File file = new File(path + "/license.html" + "." + localCode);
                if (file.exists())
                    inRaw = new BufferedInputStream(new FileInputStream(file));
                else
                    inRaw = getResources().openRawResource(R.raw.license);
                int byteCount;
                byte[] buffer;
                // The read buffer is sized from available() at open time.
                int avail = inRaw.available();
                buffer = new byte [avail];
                while ((byteCount = inRaw.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, byteCount);
                }
                inRaw.read(buffer);
                inRaw.close();
                // The string is decoded with the platform default charset and then handed to the
                // WebView as UTF-8 HTML.
                String licFromBytes = new String(buffer);
                webView.loadData(licFromBytes, "text/html", "UTF-8");
                webView.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Same flow as onLicense for the privacy page, with the check keyed on the license button
     * instead.
     */
    public void onPrivacy(View view)
    {
        WebView webView = (WebView) findViewById(R.id.webview);
        TextView featuresText = (TextView) findViewById(R.id.features);
        Button licenseButton = (Button) findViewById(R.id.license);
        Button privacyButton = (Button) findViewById(R.id.privacy);
        Button acceptButton = (Button) findViewById(R.id.accept);
        if (licenseButton.getVisibility() == View.GONE)
        {
            webView.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
        }
        else
        {
            String localCode = getResources().getConfiguration().locale.toLanguageTag();
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream inRaw;
                String path = getFilesDir().getAbsolutePath();
                // Looks for e.g. "privacy.html.de-DE" in the files directory before falling back
                // to the raw resource.
                final File file = new File(path + "/privacy" + ".html" + "." + localCode);
                if (file.exists())
                    inRaw = new BufferedInputStream(new FileInputStream(file));
                else
                    inRaw = getResources().openRawResource(R.raw.privacy);
                int byteCount;
                byte[] buffer;
                int avail = inRaw.available();
                buffer = new byte [avail];
                while ((byteCount = inRaw.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, byteCount);
                }
                inRaw.read(buffer);
                inRaw.close();
                final String lic = new String(buffer);
                webView.loadData(lic, "text/html", "UTF-8");
                webView.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Closes the document view; onSubscribe reuses it for the same purpose.
     */
    public void onAccept(View view)
    {
        WebView webView = (WebView) findViewById(R.id.webview);
        Button acceptButton = (Button) findViewById(R.id.accept);
        webView.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length != 0)
        {
            int grantResult = grantResults[0];
        }
    }

}
