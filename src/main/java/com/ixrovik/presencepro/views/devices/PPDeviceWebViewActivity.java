/*
 * Shows one device's web page in a WebView, which loads only after a key-based login succeeds.
 * onCreate calls setupViews, which reads the intent extras, configures the WebView, registers the
 * response handler and asks the session manager for a key login. When onSuccess receives request
 * code 111, buildUrl picks a URL pattern from the device type and session mode, and loads it.
 * DeviceWebViewClient adds each newly finished URL to history, which goBack walks back through,
 * and it switches the option and back buttons by device type and URL. The static fields webView,
 * deviceDescription, reloadPending and currentTitle are shared with other classes, and onRestart
 * applies deviceDescription and reloadPending when the screen returns.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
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
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own pull-to-refresh listener and as the listener for session-call results in
 * onSuccess and onFailure.
 */
public class PPDeviceWebViewActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ResponseListener {
    private static final String LOG_TAG = "PPDeviceWebViewActivity";

    // Session
    private PPLoginByKeyModel loginKeyModel = null;

    // Regular Views
    private static WebView webView = null;
    private Button button = null;
    private Button optionButton = null;
    private Button backButton = null;
    /**
     * Root taken from the "baseUrl" extra, and the prefix of every URL buildUrl makes except in
     * its last branch.
     */
    private String baseUrl = null;
    /**
     * Reused across logins; buildUrl empties it before each build, so a repeat login never stacks
     * two URLs.
     */
    private StringBuilder urlBuilder = null;
    /**
     * Set from deviceTitle in onRestart; public static so other classes can read the last title
     * shown.
     */
    public static String currentTitle = null;
    /**
     * A name just given to the device on the option or naming screens. The page takes it as its
     * title when it opens without one or comes back into view, and then clears it.
     */
    public static String deviceDescription = null;
    /**
     * Comes from the "deviceTitle" extra, or from deviceDescription when that extra is absent;
     * sent as "TITLE" to the option screen.
     */
    private String deviceTitle = null;
    private TextView titleView = null;

    //WebView properties
    static public boolean reloadPending = false;
    private SwipeRefreshLayout swipeLayout;

    // Data - Device
    private String deviceId = null;
    private String deviceType = null;
    private String locationId = null;
    private String product = null;
    private String products = null;
    private String orgId = null;

    // Data - Intent extras
    private Bundle extras;

    // Data
    private int sdkVersion;
    /**
     * Sent with the option screen request; onActivityResult looks only at the result code, not at
     * this value.
     */
    private final int requestCode = 1;
    /**
     * Finished URLs, each kept once in the order first seen; goBack loads the second-to-last
     * entry.
     */
    private List<String> history;
    /**
     * True for the 2000 ms after a swipe refresh, so onPageStarted skips the blocking loading
     * indicator during that time.
     */
    private boolean refreshing = false;

    //Progress Bar
    private ProgressBar progressBar;

    // Managers
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final UserSessionManager userSessionManager = UserSessionManager
            .getInstance();
    /**
     * Registered with the session manager in setupViews and onResume under LOG_TAG, and removed in
     * onPause.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);

    /**
     * Looked up by deviceId in setupViews and possibly null; buildUrl uses only its detail URL, in
     * the last branch.
     */
    private PPDeviceInfoModel deviceInfo = null;


    // Click Listener
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {

                // Offline, the back button closes the screen at once; online, it steps back
                // through the recorded page history.
                case R.id.btnback:
                    // if conntected to network, go to previous page
                    if (!AppUtils.isNetworkConnected()) {
                        finish();
                    } else {
                        goBack();
                    }
                    break;

                case R.id.btnoption:
                    // Only the id, title and type that are non-null are passed; the option
                    // screen's result arrives in onActivityResult.
                    Intent intent = new Intent(PPDeviceWebViewActivity.this,
                            PPDeviceOptionActivity.class);
                    if (deviceId != null) {
                        intent.putExtra("DEVICEID", deviceId);
                    }
                    if (deviceTitle != null) {
                        intent.putExtra("TITLE", deviceTitle);
                    }
                    if (deviceType != null) {
                        intent.putExtra("DEVICETYPE", deviceType);
                    }
                    startActivityForResult(intent, requestCode);
                    break;

                default:
                    break;
            }

        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Removed while paused so no session results reach this screen in the background; onResume
        // adds it back.
        userSessionManager.unregisterHandler(LOG_TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is static, so a newer instance may already have replaced it; destroying only a
        // view owned by this instance leaves the newer one working.
        if (webView != null && webView.getContext() == this) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers after onPause; on first start setupViews has already registered the same
        // handler under the same tag.
        userSessionManager.registerHandler(responseHandler, LOG_TAG);
    }

    /**
     * The OnRestart() Lifecycle of the Activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies a name given on another screen while this one was stopped, then clears it so it
        // is used only once.
        if (deviceDescription != null) {
            deviceTitle = deviceDescription;
            deviceDescription = null;
        }
        // The client and settings are set again on the shared static WebView before the page is
        // shown.
        webView.setWebViewClient(new DeviceWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        if (deviceTitle != null) {
            titleView.setText(deviceTitle.toString());
            currentTitle = deviceTitle;
        }

        // Reload if a reload is pending and the network is connected
        if (AppUtils.isNetworkConnected() && reloadPending) {
            // The flag is cleared only after a reload, so if the network is down it stays set and
            // is tried again on the next restart.
            webView.reload();
            reloadPending = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window features must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_webview);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.sr_webview_layout);
        // Stores the view in the static field that clearWebView and onDestroy use.
        webView = (WebView) findViewById(R.id.device_webView);
        swipeLayout.setOnRefreshListener(this);
        // Created before setupViews, because the loads that setupViews starts add to it in
        // onPageFinished.
        this.history = new ArrayList<String>();
        setupViews();
    }//onCreate


    @Override
    public void onRefresh() {
        final SwipeRefreshLayout sw = swipeLayout;
        // The spinner is stopped after a fixed 2000 ms, whether or not the reload has finished by
        // then.
        sw.setRefreshing(true);
        webView.reload();
        this.refreshing = true;
        webView.postDelayed(new Runnable() {
            @Override public void run() {
                sw.setRefreshing(false);
                refreshing=false;
            }
        }, 2000);
    } //onRefresh

    /**
     * The OnConfigurationChanged() Activity Lifecycle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sets the title bar to 52 dp in landscape and 54 dp in portrait; any other orientation
        // keeps the current height.
        RelativeLayout rl_package = (RelativeLayout) findViewById(R.id.rl_deviceweb_titlebar);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_package
                .getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Lanscape
            params.height = AppUtils.dpToPx(this, 52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portraits
            params.height = AppUtils.dpToPx(this, 54.0);
        }

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            // The back key walks the page history like the on-screen back button, and returning
            // true stops the default finish.
            goBack();
            return true;
        }

        return super.onKeyDown(keycode, event);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ResourceAsColor", "NewApi"})
    public void setupViews() {
        urlBuilder = new StringBuilder();
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        if (!AppUtils.isNetworkConnected()) {
            // Shown only when offline at setup; the login request below is still sent.
            LoadingIndicator.showDialog(PPDeviceWebViewActivity.this, 4);
        }

        optionButton = (Button) findViewById(R.id.btnoption);
        optionButton.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.btnback);
        backButton.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.pro);
        extras = getIntent().getExtras();
        // The extras Bundle must exist, and "deviceType" must be present, because equals is called
        // on it below without a null check.
        deviceTitle = extras.getString("deviceTitle");
        if (deviceTitle == null) {
            deviceTitle = deviceDescription;
        }
        // Cleared even when the intent title was used, so an old name never carries over to a
        // later device.
        deviceDescription = null;

        deviceType = extras.getString("deviceType");
        // For type "99999" the option button starts hidden, and onPageFinished keeps it hidden.
        if (deviceType.equals("99999")) {
            optionButton.setVisibility(View.INVISIBLE);
        }

        titleView = (TextView) findViewById(R.id.tv_title);
        if (deviceTitle != null) {
            titleView.setText(deviceTitle.toString());
        }

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new DeviceWebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // setSavePassword is called only up to JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        // Removes these three named JavaScript interfaces from the page's scope.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // This background shows until the first page finishes, when onPageFinished makes it
        // transparent.
        webView.setBackgroundColor(Color.rgb(130, 184, 255));

        loginKeyModel = new PPLoginByKeyModel();

        baseUrl = extras.getString("baseUrl");
        deviceId = extras.getString("deviceId");
        // Reads the same extra as before, so deviceType does not change here.
        deviceType = extras.getString("deviceType");
        locationId = extras.getString("locationId");
        products = extras.getString("products");
        // May return null; buildUrl then has no detail URL to use in its last branch.
        deviceInfo = deviceManager.getDeviceById(deviceId);

        // registers response handler for callings
        // UserSessionManager.
        userSessionManager.registerHandler(responseHandler, LOG_TAG);
        // Request login by key.
        userSessionManager.loginWithKey(LOG_TAG, "1", null, null);

    }//setupviews


    /**
     * Example: history [A, B, C] loads B and leaves [A, B]; when B finishes, it is already
     * recorded and is not added again. With one or no entries the screen closes.
     */
    private void goBack()
    {
        int histsize = history.size();
        if (histsize > 1) {
            webView.loadUrl(history.get(histsize - 2));
            history.remove(histsize-1);
        } else {
            finish();
        }
    }

    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {

            Logger.debug(LOG_TAG, "onJsAlert url=  " + url);
            Logger.debug(LOG_TAG, "onJsAlert message=  " + message);
            Logger.debug(LOG_TAG, "onJsAlert result=  " + result);
            // Confirms the alert at once, so no dialog appears; returning true tells the WebView
            // the alert was handled.
            result.confirm();
            // An alert whose text is exactly "Error" blanks the page and clears the WebView's
            // cache and back history.
            if (message != null && message.equals("Error")) {
                webView.loadUrl("about:blank");
                webView.clearCache(true);
                webView.clearHistory();
                Logger.debug(LOG_TAG, "Error!!!!!!!!!!!!");
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {

            Logger.debug(LOG_TAG, "onJsConfirm =  " + message);
            return super.onJsConfirm(view, url, message, result);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar follows the load percentage from 0 to 100.
            progressBar.setProgress(newProgress);
            Logger.debug(LOG_TAG, "newProgress = " + newProgress);
        }
    };

    /**
     * Shows loading state, records history, switches the buttons on each finished page, and
     * handles load errors.
     */
    final class DeviceWebViewClient extends WebViewClient {

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // Passes the request to the default handling.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Logger.debug(LOG_TAG, "errorCode =  " + errorCode
                    + ", description = " + description);
            Logger.debug(LOG_TAG, "failingUrl =  " + failingUrl);

            // For these two codes the error page is replaced with an empty document; for every
            // error the error notice is shown and the loading indicator is closed.
            if (errorCode == -1 || errorCode == -2) {
                hideErrorPage(view);
                Logger.debug(LOG_TAG, "errorCode = " + errorCode);
            }

            AppUtils.showError(PPDeviceWebViewActivity.this);
            // dismiss dialog
            LoadingIndicator.dismiss();

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // During a pull refresh the swipe spinner already shows progress, so the blocking
            // indicator is skipped.
            if (!refreshing) {
                LoadingIndicator.show(PPDeviceWebViewActivity.this, false);
            }
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            LoadingIndicator.dismiss();

            // A URL is added only if it is not in the list yet, which keeps goBack from bouncing
            // between two pages.
            if(!isVisited(url)) history.add(url);

            progressBar.setVisibility(View.INVISIBLE);
            // Clears the blue background that was set during setup once any page has finished.
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            // Buttons change only when online, with a non-null URL and a known device type.
            if (AppUtils.isNetworkConnected() && url != null) {

                if (deviceType != null) {
                    if (deviceType.equals("2012")
                            || deviceType.equals("2013")
                            || deviceType.equals("1005")
                            || deviceType.equals("1003")
                            || deviceType.equals("1002")
                            || deviceType.equals("1001")
                            || deviceType.equals("1000")
                            || deviceType.equals("1100")
                            || deviceType.equals("15")) {

                        // For the listed types, pages whose URL contains "history" or "now" hide
                        // the option button and show back; other pages show the option button.
                        if (url.contains("history") || url.contains("now")) {
                            optionButton.setVisibility(View.INVISIBLE);
                            backButton.setVisibility(View.VISIBLE);

                        } else {
                            optionButton.setVisibility(View.VISIBLE);
                        }
                    } else if (deviceType.equals("99999")) {
                        // Type "99999" never shows the option button; back appears on any URL
                        // containing "html".
                        if (url.contains("html")) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                        optionButton.setVisibility(View.INVISIBLE);
                    } else if (!url.contains("html")) {
                        // show button
                        optionButton.setVisibility(View.VISIBLE);
                    }

                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(LOG_TAG, "url = " + url);
            // Returning false lets the WebView load every link itself; the URL is only logged.
            return false;

        }

        /**
         * Linear scan of history with equals; a null URL matches no entry.
         */
        private boolean isVisited(String curURL){
            Iterator<String> itr = history.iterator();

            while(itr.hasNext()){
                String urlEntry = itr.next();

                if (urlEntry.equals(curURL)){
                    return true;
                }
            }
            return false;
        }

    }//DeviceWebViewClient

    /**
     * The page is first loaded here, after the login succeeds, because buildUrl needs the
     * session's temporary key.
     */
    @Override
    public void onSuccess(int requestCode, int dataCode, int step,
                          Object data, String sessionKey) {

        // if request code is REQ_GET_LOGIN_KEY
        if (requestCode == 111) {
            buildUrl();
            Logger.debug(LOG_TAG, "REQ_GET_LOGIN_KEY SUCCESS");
        }
    } //onSuccess

    @Override
    public void onFailure(int requestCode, int dataCode, int step, Object data,
                          String message) {

        // The message is taken from the handler's pool and recycled at the end without being sent.
        Message msg = responseHandler.obtainMessage(requestCode, dataCode,
                step, data);


        // Handle specific failures
        switch (requestCode) {
            case 111:
                Logger.debug(LOG_TAG, "REQ_GET_LOGIN_KEY FAILURE");
                // A failed login shows the error notice, and no page is loaded.
                AppUtils.showError(PPDeviceWebViewActivity.this);
                break;

            default:
                break;
        }
        msg.recycle();
    } //onFailure


    private void hideErrorPage(WebView view) {
        // Replaces whatever the WebView shows with an empty HTML document.
        view.loadData("<html></html>", "text/html", null);
        Logger.debug(LOG_TAG, "hideErrorPage ========  ");
    }

    // Drops the query string, which carries the temporary key, before logging
    private static String withoutQuery(String url) {
        // Example: "base/15/index.html?tempKey=k&id=7" gives "base/15/index.html"; a URL without
        // '?' is returned unchanged.
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    private void buildUrl() {

        // build URL based on device type
        urlBuilder.setLength(0);

        // Example: product "p" gives baseUrl + "/enterprise/p/index.html?tempKey=…&version=4…".
        // This branch is the only one that does not call appendDeviceInfo.
        if (deviceType.equals("99999")) {
            product = extras.getString("product");
            orgId = extras.getString("orgId");

            //Building UiScreen page
            urlBuilder.setLength(0);
            urlBuilder.append(baseUrl);
            urlBuilder.append("/enterprise/");
            urlBuilder.append(product);
            urlBuilder.append("/index.html?tempKey=");
            urlBuilder.append(PPApp.session.getTempKey());
            urlBuilder.append("&locationId=");
            urlBuilder.append(locationId);
            urlBuilder.append("&orgId=");
            urlBuilder.append(orgId);
            urlBuilder.append("&version=");
            urlBuilder.append(4);
            urlBuilder.append("&deviceOs=Android");
            urlBuilder.append("&header=false");
            urlBuilder.append("&footer=false");

            Logger.debug(LOG_TAG, "UI SCREEN URL = " + withoutQuery(urlBuilder.toString()));

        } else if (deviceType.equals("15") && sdkVersion > 15 && !PPApp.session.isEnterpriseMode()) {

            //Building smartplug page
            urlBuilder.append(baseUrl);
            // deviceType is appended straight after baseUrl with no slash, so for baseUrl "X/" the
            // path is "X/15/index.html". This branch needs SDK above 15 and non-enterprise mode;
            // otherwise type "15" goes to a later branch.
            urlBuilder.append(deviceType);
            urlBuilder.append("/index.html?tempKey=");
            urlBuilder.append(PPApp.session.getTempKey());
            urlBuilder.append("&locationId=");
            urlBuilder.append(locationId);
            urlBuilder.append("&id=");
            urlBuilder.append(deviceId);
            urlBuilder.append("&header=false");
            urlBuilder.append("&footer=false");
            // AppUtils adds more text to the end of the URL.
            AppUtils.appendDeviceInfo(urlBuilder);

            Logger.debug(LOG_TAG,
                    "WIFI_SMART_PLUG URL = " + withoutQuery(urlBuilder.toString()));
        } else if (PPApp.session.isEnterpriseMode()) {
            // In enterprise mode, type "4" uses the "/products/dev/" path and every other type
            // uses "/products/<type>/"; both pass baseUrl again as a parameter.
            if (deviceType.equals("4")) {
                urlBuilder.append(baseUrl);
                urlBuilder.append("/products/dev/");
                urlBuilder.append("?tempKey=");
                urlBuilder.append(PPApp.session.getTempKey());
                urlBuilder.append("&locationId=");
                urlBuilder.append(locationId);
                urlBuilder.append("&id=");
                urlBuilder.append(deviceId);
                urlBuilder.append("&header=false");
                urlBuilder.append("&footer=false");
                urlBuilder.append("&baseUrl=");
                urlBuilder.append(baseUrl);
            } else {
                urlBuilder.append(baseUrl);
                urlBuilder.append("/products/");
                urlBuilder.append(deviceType);
                urlBuilder.append("/");
                urlBuilder.append("?tempKey=");
                urlBuilder.append(PPApp.session.getTempKey());
                urlBuilder.append("&locationId=");
                urlBuilder.append(locationId);
                urlBuilder.append("&id=");
                urlBuilder.append(deviceId);
                urlBuilder.append("&header=false");
                urlBuilder.append("&footer=false");
                urlBuilder.append("&baseUrl=");
                urlBuilder.append(baseUrl);
            }
            AppUtils.appendDeviceInfo(urlBuilder);
        } else {
            // With no device info, the builder holds only what appendDeviceInfo adds.
            if(deviceInfo != null){
            urlBuilder.append(deviceInfo.getDeviceDetailURL());
            }
            AppUtils.appendDeviceInfo(urlBuilder);
            Logger.debug(LOG_TAG, "URL = " + urlBuilder.toString());
        }

        // The page's onPageFinished then records this URL as the first history entry.
        webView.loadUrl(urlBuilder.toString());
        Logger.debug(LOG_TAG, "Appended URL = " + withoutQuery(urlBuilder.toString()));

    } //buildURl


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK and any result other than 2 both request a new key login, which leads through
        // onSuccess to a rebuilt URL; result 2 closes this screen.
        if (resultCode == RESULT_OK) {
            userSessionManager.loginWithKey(LOG_TAG, null, null, null);
        } else if (resultCode == 2) {
            finish();
        } else {
            userSessionManager.loginWithKey(LOG_TAG, null, null, null);
        }
    }//onActivityResult

    /**
     * Static so other classes can clear the shared WebView; returns false when none exists, for
     * example after onDestroy has cleared the field.
     */
    public static boolean clearWebView()
    {
        if(webView !=null)
        {
            webView.clearHistory();
            webView.clearCache(true);
            return true;
        }
        return false;
    }

}//PPDeviceWebViewActivity
