/*
 * Shows a guide page in a WebView, with the URL and title taken from the "URL" and "DeviceName"
 * intent extras. setupViews wires the views, loads the URL and adds pull-to-refresh; onRestart
 * reloads the same starting URL each time the screen comes back. GuideWebViewClient shows and
 * hides the progress bar and stops the refresh spinner when a load finishes. When a page starting
 * to load has one exact mail link as its URL, it opens a mail-client chooser; emailSent allows
 * that only once until onResume resets it. The back button and the back key both close the screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

public class PPDevicesGuideWebViewActivity extends Activity {
    // regular views
    private Button backButton;
    private TextView titleView;
    private WebView webView;
    private StringBuilder urlBuilder;
    private ProgressBar progressBar;
    /**
     * Set after the chooser opens and reset in onResume, so one tap on the link opens a single
     * chooser.
     */
    private boolean emailSent = false;
    private SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_devices_guide);

        setupViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the starting URL rather than the last page viewed.
        webView.loadUrl(urlBuilder.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the guard after returning from the chooser, so the mail link works again.
        emailSent = false;
    }

    // click listener
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_back:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };// backClickListener


    private void setupViews() {
        urlBuilder = new StringBuilder();
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.wb_webview);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);

        // setup web view
        webView.setWebViewClient(new GuideWebViewClient());
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        // get extras from previous activity

        if (getIntent().getExtras() != null) {
            // Without extras the builder stays empty and an empty URL is loaded.
            urlBuilder.append(getIntent().getStringExtra("URL"));
            String deviceName = getIntent().getStringExtra("DeviceName");
            titleView.setText(deviceName);
        }

        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // load url
        webView.loadUrl(urlBuilder.toString());

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.sr_webview_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // The spinner that this reload starts is stopped in onPageFinished.
                webView.reload();

            }

        });
    }

    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }
    };

    @Override
    public void onBackPressed() {
        // Closes the screen at once instead of stepping back through the WebView's own history.
        finish();
    }

    private void hideErrorPage(WebView view) {
        // Shows a blank document in place of the WebView's error page.
        view.loadData("<html></html>", "text/html", null);
    }

    private class GuideWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Matches the whole URL exactly; this opens a chooser but does not stop the WebView's
            // own load.
            if (url != null && url.equals("mailto:support@company.example") && !emailSent) {

                // Create the intent.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // Set the email address in an array.
                String[] emailReciever = { "support@company.example" };
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciever);

                // Set the MIME type.
                emailIntent.setType("message/rfc822");

                // Send it off to the Activity-Chooser
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.choose_email_client)));
                // Blocks a second chooser if the page starts this URL again before onResume.
                emailSent = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only this error code blanks the page; every error is logged.
            if (errorCode == -10) {
                hideErrorPage(view);
            }
            Logger.debug(LOG_TAG, "errorCode = " + errorCode);
            Logger.debug(LOG_TAG, "failingUrl = " + failingUrl);

        }

    }


    /**
     * Static, so the client classes above can use it even though it is declared last.
     */
    private static final String LOG_TAG = "PPDevicesGuideWebViewActivity";
}//PPDevicesGuideWebViewActivity
