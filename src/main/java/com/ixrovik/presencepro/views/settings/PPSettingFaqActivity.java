/*
 * Shows either the general FAQ or, when the PRODUCT_FAQ extra is true, one device's product FAQ as
 * a web page. initViews reads the extras, sets the title and buttons, configures the WebView and
 * asks the session manager for a login key. When request 111 succeeds, buildUrl builds the page
 * URL with the session's temporary key and loads it. FaqWebViewClient shows progress while pages
 * load, sends store and listed external links to other apps through ACTION_VIEW, and hands the
 * mailto link to an email app. It then marks the page for reload on the next resume.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;

/**
 * FAQ activity shows the FAQ page, or the product FAQ of a device when PRODUCT_FAQ is set
 */

public class PPSettingFaqActivity extends Activity implements ResponseListener{

    private final static String TAG = PPSettingFaqActivity.class.getSimpleName();
    /**
     * Set after the mailto intent is started; onResume then reloads urlBuilder's URL and clears
     * the flag.
     */
    private boolean reloadPending = false;

    private WebView faqWebView = null;
    private FaqWebViewClient webViewClient = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button doneButton = null;
    private ProgressBar progressBar;
    /**
     * Built by buildUrl and reused by onResume when a reload is pending.
     */
    private StringBuilder urlBuilder = null;
    /**
     * Used only in the product FAQ URL; it stays null when the extra is missing.
     */
    private String deviceId = null;
    /**
     * Stays false when the activity is started without extras, which selects the general FAQ.
     */
    private boolean productFaq = false;
    private Bundle extras;

    private PPLoginByKeyModel loginKeyModel = null;

    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();

    /**
     * The pending reload runs before the handler is registered again under TAG.
     */
    @Override protected void onResume(){
        super.onResume();

        if(reloadPending){
            faqWebView.loadUrl(urlBuilder.toString());
            reloadPending = false;
        }

        Logger.debug(TAG, "onResume");
        userSessionManager.registerHandler(responseHandler, TAG);
    }


    @Override protected void onPause(){
        super.onPause();

        userSessionManager.unregisterHandler(TAG);
    }


    /**
     * Back steps through the WebView history first and finishes only when no earlier page is left.
     */
    @Override public void onBackPressed(){

        // Display previous screen
        if(faqWebView.canGoBack()){
            faqWebView.goBack();
        }else{
            finish();
        }
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this must be before setContentView method
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_faq);

        initViews();
    }


    /**
     * Applies the same 52 dp landscape and 54 dp portrait title bar heights as the about screen,
     * using this layout's title bar.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RelativeLayout rlTitle = (RelativeLayout)this.findViewById(R.id.rl_setting_faq_titlebar);
        LinearLayout.LayoutParams rlTitleParams = (LinearLayout.LayoutParams)rlTitle.getLayoutParams();
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            rlTitleParams.height = AppUtils.dpToPx(this, 52.0);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            rlTitleParams.height = AppUtils.dpToPx(this, 54.0);
        }
    }


    public void initViews(){
        backButton = (Button)findViewById(R.id.btnsettings);
        doneButton = (Button)findViewById(R.id.btn_done);
        backButton.setOnClickListener(backClickListener);
        doneButton.setOnClickListener(backClickListener);

        // read device id and product FAQ flag from the intent extras
        extras = getIntent().getExtras();
        // Without extras the general FAQ is shown and deviceId stays null.
        if(extras != null){
            deviceId = (String)extras.getString("DEVICEID");
            // getBoolean returns false when the key is absent.
            productFaq = extras.getBoolean("PRODUCT_FAQ");
        }

        titleView = (TextView)findViewById(R.id.tv_faq_title);
        if(productFaq){
            // Show Product FAQ title, add Done button, hide back button
            titleView.setText(R.string.product_faq);
            doneButton.setVisibility(View.VISIBLE);
            // INVISIBLE hides the button but keeps its space in the layout, so the title does not
            // shift.
            backButton.setVisibility(View.INVISIBLE);
        }else{
            // Show FAQ title, hide Done button
            titleView.setText(R.string.faq);
            doneButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }

        webViewClient = new FaqWebViewClient();
        faqWebView = (WebView)findViewById(R.id.webview);
        faqWebView.setWebViewClient(new FaqWebViewClient());
        faqWebView.setWebChromeClient(chromeClient);
        // The loaded pages can run JavaScript and use DOM storage.
        faqWebView.getSettings().setDomStorageEnabled(true);
        faqWebView.getSettings().setJavaScriptEnabled(true);
        // Password saving is turned off only when the SDK level is 18 or lower.
        if(Build.VERSION.SDK_INT <= 18){
            faqWebView.getSettings().setSavePassword(false);
        }
        // LOAD_NO_CACHE makes the WebView fetch each page from the network instead of using cached
        // copies.
        faqWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        faqWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        faqWebView.removeJavascriptInterface("accessibility");
        faqWebView.removeJavascriptInterface("accessibilityTraversal");

        faqWebView.setBackgroundColor(Color.rgb(130, 184, 255));

        // init progress Bar
        progressBar = (ProgressBar)findViewById(R.id.pro);

        // get Key to login JS
        userSessionManager.registerHandler(responseHandler, TAG);
        loginKeyModel = new PPLoginByKeyModel();
        // The handler is registered just before this call so the key response can arrive before
        // the first onResume. A successful reply, request type 111, triggers buildUrl.
        userSessionManager.loginWithKey(TAG, "1", null, null);
    }

    /**
     * One listener serves both the back and Done buttons and follows the same history-first rule
     * as onBackPressed.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override public void onClick(View sender) {

            if(sender.getId() == R.id.btnsettings || sender.getId() == R.id.btn_done){
                // Display previous screen
                if(faqWebView.canGoBack()){
                    faqWebView.goBack();
                }else{
                    finish();
                }
            }
        }
    };

    /**
     * Progress runs from 0 to 100. The loading indicator is dismissed once progress passes 10,
     * before the page has finished.
     */
    WebChromeClient chromeClient = new WebChromeClient() {

        @Override public void onProgressChanged(WebView view, int newProgress){
            super.onProgressChanged(view, newProgress);

            Logger.debug(TAG, "newProgress = " + newProgress);
            progressBar.setProgress(newProgress);

            if(newProgress > 10){
                LoadingIndicator.dismiss();
            }
        }
    };

    final class FaqWebViewClient extends WebViewClient {

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                 SslError error){
            // The default WebViewClient handling cancels the load. The view is then replaced with
            // blank HTML.
            super.onReceivedSslError(view, handler, error);

            Logger.debug(TAG, "onReceivedSslError___" + error);
            LoadingIndicator.dismiss();
            clearWebView(view);
        }


        @SuppressLint("NewApi") @Override public void onPageStarted(WebView view, String url,
                                                                    Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            // The full-screen indicator and the progress bar are both shown for every page start,
            // including links followed inside the WebView.
            LoadingIndicator.show(PPSettingFaqActivity.this, false);
            progressBar.setVisibility(View.VISIBLE);
            // The URL is logged with its tempKey value masked.
            Logger.debug(TAG, "onPageStarted = " + hideTempKey(url));
        }


        @SuppressLint("NewApi") @Override public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);

            LoadingIndicator.dismiss();
            progressBar.setVisibility(View.INVISIBLE);

            // Hide the white background
            faqWebView.setBackgroundColor(0x00000000);
        }


        /**
         * Every branch returns true, so the WebView never follows a link on its own. In-app
         * navigation happens only through the explicit view.loadUrl calls.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url){

            Log.d(TAG, "url = " + hideTempKey(url));
            // contains matches the store address anywhere in the URL, while the external links
            // below must match exactly.
            if(url.contains("http://www.homeapp.example/store/")){
                // Move to the store Url
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }else if(url.equals("http://developer.vendor.example/")
                     || url.equals("http://vendor.example/contact/")
                     || url.equals("http://fb.com/ExampleVendor")
                     || url.equals("http://twitter.com/ExampleVendor")
                     || url.equals("http://m.youtube.com/#/user/ExampleApp")
                     || url.equals("http://vendor.example/contact/")){

                // Open external links outside the app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }else if(url.equals("mailto:community@homeapp.example")){

                // The first mailto tap starts the email app and marks the page for reload. Another
                // tap before onResume clears the flag loads the mailto URL in the WebView instead.
                if(!reloadPending){
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);

                    reloadPending = true;
                }else{
                    view.loadUrl(url);
                }
            }else{
                // Any other URL opens inside this WebView.
                view.loadUrl(url);
            }

            return true;
        }

    }


    /**
     * clear the web view with blank html
     * 
     * @param webView
     */
    private void clearWebView(WebView webView){

        // Loads an empty HTML document so the page that failed is not left on screen.
        webView.loadData("<html></html>", "text/html", null);
    }


    /**
     * hide the temporary login key of a url before it is logged
     */
    private static String hideTempKey(String url){
        // Masks everything from tempKey= up to the next ampersand; for example "a?tempKey=abc&x=1"
        // becomes "a?tempKey=***&x=1". A null URL returns null.
        return url == null ? null : url.replaceAll("tempKey=[^&]*", "tempKey=***");
    }


    @Override public void onSuccess(int request_type, final int objCount, int resultCode,
                                    Object response, String tag){

        switch (request_type) {
        // login key request
        case 111: {
            // Only now is the page URL built, so the temporary key in the session is expected to
            // be set by this request.
            buildUrl();
            Logger.debug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
        }
            break;
        default:
            break;
        }
    }


    @Override public void onFailure(int request_type, final int objCount, int resultCode,
                                    Object response, String tag){

        Message newMsg = responseHandler.obtainMessage(request_type, objCount, resultCode, response);

        switch (request_type) {
        // login key request
        case 111: {
            // On failure nothing is loaded, and the WebView keeps its background colour with no
            // page.
            Logger.debug(TAG, "REQ_GET_LOGIN_KEY FAILURE");
        }
            break;
        default:
            break;
        }

        newMsg.recycle();
    }


    private void buildUrl(){

        // A new builder on each call keeps parameters from piling up if the key request succeeds
        // again.
        urlBuilder = new StringBuilder();

        // When offline, the dialog is shown, nothing is loaded and urlBuilder stays empty.
        if(!AppUtils.isNetworkAvailable()){
            // Popup error msg when offline mode
            LoadingIndicator.showDialog(this, 4);
        }else{
            if(productFaq){
                urlBuilder.append(PPApp.getWebBaseUrl());
                // The result reads base +
                // "/devices/device.html?tempKey=K&header=false&locationId=L&deviceId=D&content=faq&version=4&deviceOs=Android",
                // followed by whatever appendUrlParameters adds.
                urlBuilder.append("/devices/device.html?tempKey=");
                urlBuilder.append(PPApp.session.getTempKey());
                urlBuilder.append("&header=false&locationId=");
                urlBuilder.append(PPApp.session.getLocationId());
                urlBuilder.append("&deviceId=");
                // A null deviceId is appended as the text "null".
                urlBuilder.append(deviceId);
                urlBuilder.append("&content=faq");
                urlBuilder.append("&version=4&deviceOs=Android");

                AppUtils.appendUrlParameters(urlBuilder);

                faqWebView.loadUrl(urlBuilder.toString());
                // Logged after the load starts, with the key masked.
                Logger.debug(TAG, "URL = " + hideTempKey(urlBuilder.toString()));

            }else{
                urlBuilder.append(PPApp.getWebBaseUrl());
                // The general FAQ URL carries only the key, header=false, version and deviceOs
                // before appendUrlParameters.
                urlBuilder.append("/settings/faq.html?tempKey=");
                urlBuilder.append(PPApp.session.getTempKey());
                urlBuilder.append("&header=false&version=4&deviceOs=Android");

                AppUtils.appendUrlParameters(urlBuilder);

                faqWebView.loadUrl(urlBuilder.toString());
                Logger.debug(TAG, "URL = " + hideTempKey(urlBuilder.toString()));
            }
        }


    }

}
