/*
 * Shows a web form for reporting a problem or requesting a feature inside a WebView. setupViews
 * registers one ResponseHandler with both the session and location managers under the class tag.
 * When online, it then asks for software subscriptions. Success on that request starts a key
 * login, and success on the login builds and loads the form URL. Failures whose arg2 is 2 send the
 * user to sign-in and close the screen, and back navigation walks the page history before
 * finishing.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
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
import android.widget.Toast;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.LocationRequestManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;

import java.util.ArrayList;

/**
 * Implements ResponseListener so that manager results reach onSuccess and onFailure through
 * feedbackHandler.
 */
public class PPSettingFeedbackActivity extends Activity implements
		ResponseListener {

	/**
	 * Serves both as the log tag and as the key the handler is registered and unregistered under,
	 * so every register and unregister call must pass this same value.
	 */
	private static final String logTag = PPSettingFeedbackActivity.class.getSimpleName();

	private ProgressBar progressBar;
	private TextView titleView;
	private Button backButton;
	private WebView webView;
	private Context context;

	private SettingFeedbackWebViewClient webClient = null;
	private PPLoginByKeyModel loginKeyModel = null;
	private StringBuilder urlBuilder = null;
	private String feedbackUrl = null;
	/**
	 * Set only from the "action" extra: true selects the feature-request title and page, and false
	 * selects the problem-report ones.
	 */
	private boolean featureRequest = false;

	private ArrayList<PPServicePlanModel> servicePlans;

	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	private final LocationRequestManager locationRequestManager = LocationRequestManager.getInstance();

	/**
	 * One handler shared by both managers; its results come back to this activity's onSuccess and
	 * onFailure.
	 */
	private final ResponseHandler feedbackHandler = new ResponseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_feedback);
		context = this;
		Bundle bundle = getIntent().getExtras();
		// Any action other than "feature", including a missing one that takes the "problem"
		// default, leads to the problem report.
		String value = bundle.getString("action", "problem");
		if(value.equals("feature")){
			featureRequest = true;
		}
		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the two registrations made in setupViews, so the managers stop delivering
		// results to a destroyed activity.
		userSessionManager.unregisterHandler(logTag);
		locationRequestManager.unregisterHandler(logTag);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets the title bar to 52 dp in landscape and 54 dp in portrait, and leaves it unchanged
		// for any other orientation value; the cast requires the title bar's parent to be a
		// LinearLayout.
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_setting_feedback_titlebar);
		android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout
				.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			params.height = AppUtils.dipToPixels(this, 52.0);
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			params.height = AppUtils.dipToPixels(this, 54.0);
	}

	@Override
	public void onBackPressed() {
		// Steps back through pages loaded in the WebView first, and closes the screen only when no
		// history is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Keeps all navigation inside the WebView and ties each page load to the progress bar and the
	 * loading indicator.
	 */
	final class SettingFeedbackWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError e) {
			// The base implementation cancels the load; the view is then blanked so that no partly
			// loaded page stays on screen.
			super.onReceivedSslError(view, handler, e);
			Logger.debug(logTag, "onReceivedSslError___" + e);
			LoadingIndicator.hide();
			clearWebView(view);

		}

		@Override
		@SuppressLint("NewApi")
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			super.onPageStarted(view, url, bitmap);
			// Made visible at each page start and hidden again in onPageFinished.
			progressBar.setVisibility(View.VISIBLE);
			// the query carries the session key, so it is left out of the log
			Logger.debug(logTag,"feedback page URL========== "+ (url == null ? null : url.split("\\?")[0]));
		}

		@Override
		@SuppressLint("NewApi")
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingIndicator.hide();
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link in this same view and returns true, so the WebView does not handle
			// the URL itself.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Behaves the same as onBackPressed, but is bound to the title bar button.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			} 
		}
	};

	public void setupViews() {
		urlBuilder = new StringBuilder();
		loginKeyModel = new PPLoginByKeyModel();
		servicePlans = new ArrayList<PPServicePlanModel>();

		titleView = (TextView) findViewById(R.id.tv_title);
		// Chooses one of four titles: feature or problem, each with a pro variant when the session
		// has the pro video service.
		if(featureRequest){
			if(userSessionManager.hasProVideoService())
				titleView.setText(R.string.settings_pro_request_feature);
			else
				titleView.setText(R.string.settings_request_feature);
		}else{
			if(userSessionManager.hasProVideoService())
				titleView.setText(R.string.settings_pro_report_problem);
			else
				titleView.setText(R.string.settings_report_problem);
		}

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClickListener);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new SettingFeedbackWebViewClient());
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT <= 18)
			webView.getSettings().setSavePassword(false);
		// Removes these three interface names from the WebView, so page scripts find no objects
		// under them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		webView.setBackgroundColor(Color.rgb(130, 184, 255));

		progressBar = (ProgressBar) findViewById(R.id.pro);

		userSessionManager.registerHandler(feedbackHandler, logTag);
		locationRequestManager.registerHandler(feedbackHandler, logTag);
		// When offline, only the indicator is shown and no request is sent, so the chain that ends
		// in loadFeedbackPage never starts from here.
		if (!AppUtils.isOnline()) {
			LoadingIndicator.show(this, 4);
		} else {
			locationRequestManager.requestSoftwareSubscriptions(logTag);
		}
	}

	/**
	 * Chains the requests: a success for 238 starts the key login, and a success for 111 loads the
	 * page. For any other code, the only effect is that the indicator is hidden.
	 */
	@Override
	public void onSuccess(int requestCode, int arg1, int arg2, Object obj,
			String message) {

		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.hide();
		}

		switch (requestCode) {

		case 238:
			userSessionManager.loginWithKey(logTag, null, null, null);
			Logger.debug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
			break;
			
		case 111:
			loadFeedbackPage();
			Logger.debug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailure(int requestCode, int arg1, int arg2, Object obj,
			String message) {

		Message msg = feedbackHandler.obtainMessage(requestCode, arg1, arg2, obj);

		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.hide();
		}

		switch (requestCode) {

		case 238:
			if (arg2 == 2) { //If expired or invalid credentials
				String error = AppUtils.getErrorMessage(arg2);
				Toast.makeText(PPApp.appContext, error, Toast.LENGTH_LONG).show();

				// Opens sign-in and closes this screen; for any other arg2, the failure is only
				// logged.
				startActivity(new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class));
				finish();
			}
			Logger.error(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
			break;
			
		case 111:
			if (arg2 == 2) { //If expired or invalid credentials
				String error = AppUtils.getErrorMessage(arg2);
				Toast.makeText(PPApp.appContext, error, Toast.LENGTH_LONG).show();

				startActivity(new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class));
				finish();
			}
			Logger.error(logTag, "REQ_GET_LOGIN_KEY FAILURE");
			break;

		default:
			break;
		}

		msg.recycle();
	}

	/**
	 * Picks the page by connectivity at the moment the login succeeds. When offline, it loads the
	 * bundled HTML form with the user key and device details in the query. When online, it builds
	 * the server page URL with the temporary key.
	 */
	private void loadFeedbackPage() {
		if (!AppUtils.isOnline()) {
			if (userSessionManager.hasProVideoService()) {
				// The pro and non-pro branches differ only in their appName value.
				feedbackUrl = "file:///android_asset/html/feedback/index.html?userKey="
						+ PPApp.session.getUserKey() + "&appId=presence-"
						+ AppUtils.getAppVersion(context) + "&deviceOs="
						+ AppUtils.getOsVersion(null) + "&deviceModel="
						+ AppUtils.getDeviceModel() + "&header=false&footer=false"
						+ "&appName=presenceProVideoAndroid"
						+ "&appVersion="
						+ AppUtils.getAppVersion(context);
				// Logs only the part before '?'.
				Logger.debug("PPSettingFeedbackActivity", "feedback page File= "
						+ feedbackUrl.split("\\?")[0]);
				LoadingIndicator.show(context, 4);
			} else {
				feedbackUrl = "file:///android_asset/html/feedback/index.html?userKey="
						+ PPApp.session.getUserKey() + "&appId=presence-"
						+ AppUtils.getAppVersion(context) + "&deviceOs="
						+ AppUtils.getOsVersion(null) + "&deviceModel="
						+ AppUtils.getDeviceModel() + "&header=false&footer=false"
						+ "&appName=Presence-Android" + "&appVersion="
						+ AppUtils.getAppVersion(context);
				Logger.debug("PPSettingFeedbackActivity", "feedback page File= "
						+ feedbackUrl.split("\\?")[0]);
				LoadingIndicator.show(context, 4);
			}
			webView.loadUrl(feedbackUrl);

		} else {
			// The builder is reused across calls, so clearing it stops a repeated login success
			// from appending a second URL. Example: with featureRequest false and no pro service,
			// the result is the server URL followed by
			// /settings/problem.html?tempKey=<key>&appName=Presence-Android&header=false&deviceOs=Android&version=4.0.0&deviceModel=<model>,
			// and then AppUtils adds its common parameters.
			urlBuilder.setLength(0);
			urlBuilder.append(PPApp.getServerUrl());
			if(featureRequest)
				urlBuilder.append("/settings/feature.html");
			else
				urlBuilder.append("/settings/problem.html");
			urlBuilder.append("?tempKey=");
			urlBuilder.append(PPApp.session.getTempKey());
			urlBuilder.append("&appName=");
			if (userSessionManager.hasProVideoService())
				urlBuilder.append("presenceProVideoAndroid");
			else
				urlBuilder.append("Presence-Android");
			urlBuilder.append("&header=false&deviceOs=Android&version=4.0.0");
			urlBuilder.append("&deviceModel=");
			urlBuilder.append(AppUtils.getDeviceModel());
			AppUtils.appendCommonParams(urlBuilder);

			webView.loadUrl(urlBuilder.toString());
		}
		
	}

	/**
	 * Only onProgressChanged adds behavior; the alert and confirm overrides return the base
	 * results.
	 */
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Logger.debug(logTag, "newProgress = "+ newProgress);

			progressBar.setProgress(newProgress);
			// Hides the indicator once loading passes 10 percent (for example at 11), without
			// waiting for the page to finish.
			if (newProgress > 10)
				LoadingIndicator.hide();
		}
	};
	
	/**
	 * Replaces whatever the view holds with an empty HTML document.
	 */
	private void clearWebView(WebView webView){
		String data = "<html></html>";
		webView.loadData(data, "text/html", null);
	}
}
