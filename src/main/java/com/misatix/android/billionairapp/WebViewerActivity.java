/*
 * Shows the page named in the EXTRA_OAUTH_URL extra in a WebView with app caching and JavaScript
 * enabled. When no network is active, the cache is used first. With EXTRA_OAUTH_TYPE 3, a page
 * that finishes at the redirect address carrying a code is handed to auth.Box_GetAccessToken, and
 * the screen closes. Closing the screen any other way cancels the progress display and clears
 * auth.mAuthIsRunning, so a later sign-in can start again.
 */
package com.misatix.android.billionairapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewerActivity extends Activity {
    private WebView mWebView;
    private int mOauthType = 0;
    private boolean mSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        String url = "";

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                // The two-argument getString exists from API 12 and gives "" when the extra is
                // missing.
                if (Build.VERSION.SDK_INT >= 12)
                    url = b.getString("EXTRA_OAUTH_URL", "");
                else
                    url = b.getString("EXTRA_OAUTH_URL");

                mOauthType = b.getInt("EXTRA_OAUTH_TYPE", 0);
            }
        }

        /** Initialize WebView */
        mWebView = findViewById(R.id.webView);

        // The cache size limit is only applied below API 18.
        if(Build.VERSION.SDK_INT < 18)
            mWebView.getSettings().setAppCacheMaxSize( 1024*1024 );

        mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // check for network availability
        ConnectivityManager cm = (ConnectivityManager) WebViewerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, cached pages are used even if stale, and the network is tried
        // only for pages not in the cache.
        if (cm.getActiveNetworkInfo() == null)
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // This empty client is replaced by webClient once loading has been started.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            } // onReceivedError
        });

        // Without a URL nothing is loaded and the view stays empty.
        if (!url.equals(""))
            mWebView.loadUrl(url);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webClient);
    } // onCreate

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this screen with App each time it becomes visible.
        App.setCurrentActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    WebViewClient webClient = new WebViewClient() {
        private final int PAGE_STARTED = 1;
        private final int PAGE_REDIRECTED = 2;
        private int webViewPreviousState;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webViewPreviousState = PAGE_REDIRECTED;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewPreviousState = PAGE_STARTED;
        } // onPageStarted

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The code can follow either '?' or '&', so both forms of the redirect address are
            // matched.
            if ((mOauthType == 3) && (url.contains("https://www.oauth-redirect.example/empty.txt?code=") || url.contains("https://www.oauth-redirect.example/empty.txt&code="))) // oauth return address
            { // exchange the returned code for an access token
                auth.Box_GetAccessToken(url, false);

                // Set before finish so that onDestroy keeps the sign-in state.
                mSuccess = true;
                finish();
            }
        }
    }; // WebViewClient

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!mSuccess) { // abort when the user closes the webview without finishing the oauth
            ProgressActivity.cancelProgress();
            auth.mAuthIsRunning = false; // reset the oauth flag
        }
    }

} // class WebViewerActivity
