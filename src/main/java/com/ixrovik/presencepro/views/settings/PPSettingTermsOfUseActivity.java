/*
 * Shows the server's terms-of-use page in a WebView and, when started with the terms_of_service
 * extra, lets the user accept it. initViews builds the page address from the server base, a fixed
 * path and AppUtils common parameters, then sets up the WebView and registers this activity's
 * ResponseHandler with UserSessionManager under TAG. Registration is repeated in onResume and
 * onRestart and dropped in onPause, so server replies arrive only while the activity is in front.
 * Tapping agree sends acceptTermsOfService, and a successful reply of the type logged as
 * REQ_PUT_SIGN_TOS opens the new-user contact screen and closes this one. The WebViewClient and
 * chrome client drive the loading indicator and progress bar from page events.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPNewUserContactInformationActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;

public class PPSettingTermsOfUseActivity extends Activity implements ResponseListener {
	final private static String TAG = PPSettingTermsOfUseActivity.class.getSimpleName();

	private Button backButton;
	private Button agreeButton;
	private WebView webView;
	private LinearLayout backgroundLayout;
	private ProgressBar progressBar;
	private String regSource;
	private TermsWebViewClient webViewClient = null;
	/**
	 * Guards the mail branch of shouldOverrideUrlLoading; while false, the support mail link is
	 * handed to a mail app instead of the WebView.
	 */
	private boolean sendingMail = false;
	/**
	 * Copied from the terms_of_service extra; true swaps the back button for the agree button.
	 */
	private boolean termsOfService = false;

	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading here covers the case where initViews skipped the load because the network was
		// down, and refreshes the page when the user comes back.
		webView.loadUrl(url.toString());
		userSessionManager.registerHandler(handler, TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		userSessionManager.registerHandler(handler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering by TAG keeps replies from reaching a paused activity; onResume registers
		// the same handler again.
		userSessionManager.unregisterHandler(TAG);
	}

	/**
	 * Built with this activity as its ResponseListener; this is the object registered with
	 * UserSessionManager under TAG.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_terms_of_use);
		initViews();
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the WebView history first, so pages opened from links inside the terms are
		// undone one at a time before the activity closes.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_setting_terms_titlebar);
		LinearLayout.LayoutParams relativeParams = (LinearLayout.LayoutParams)rl.getLayoutParams();
		// The title bar is 52dp high in landscape and 54dp in portrait; any other orientation
		// value leaves the height unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// 画面の向きが横向きになったとき
			relativeParams.height = (int)AppUtils.dpToPx(this, 52);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// 画面の向きが縦向きになったとき
			relativeParams.height = (int)AppUtils.dpToPx(this, 54);
		}
	}

	/**
	 * Built once in initViews and reused by onRestart to reload; it stays null until initViews has
	 * run.
	 */
	private  StringBuilder url = null;
	
	
	/**
	 * Button 
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The settings button behaves the same as the system back key.
			if (arg0.getId() == R.id.btnsettings){
				if (webView.canGoBack()) {
					webView.goBack();
				}else{
					finish();
				}
			}else if(arg0.getId() == R.id.btnregister){
				finish();
			}else if(arg0.getId() == R.id.btnagree){
				// The outcome arrives later through onSuccess or onFailure with the request type
				// those methods switch on.
				userSessionManager.acceptTermsOfService(TAG);
			}
		}
	};
	
	public void initViews(){
		Intent intent = getIntent();
		termsOfService = intent.getBooleanExtra("terms_of_service", false);
		regSource = intent.getStringExtra("Reg");
		backButton = (Button) findViewById(R.id.btnsettings);
		backButton.setOnClickListener(clickListener);
		
		if (termsOfService) {
			agreeButton = (Button) findViewById(R.id.btnagree);
			agreeButton.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the back button's space in the title bar, so the
			// layout does not shift.
			backButton.setVisibility(View.INVISIBLE);
			agreeButton.setOnClickListener(clickListener);
		}

		backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);
		if(PPApp.session.isDeveloperMode()){
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
		webViewClient = new TermsWebViewClient();

		webView = ((WebView)findViewById(R.id.webview));
		webView.setWebViewClient(new TermsWebViewClient());
		webView.setWebChromeClient(chromeClient);
		// JavaScript and DOM storage are on for the terms page, while LOAD_NO_CACHE makes every
		// load fetch the current text from the server.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// setSavePassword is only called on API level 18 and below.
		if(Build.VERSION.SDK_INT <= 18) {
			webView.getSettings().setSavePassword(false);
		}
		// This blue background shows until the first page finishes, when onPageFinished makes it
		// transparent.
		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		// Removes the three named JavaScript interfaces so page scripts cannot call them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		progressBar = (ProgressBar)findViewById(R.id.pro);

		url = new StringBuilder();
		url.append(PPApp.getServerUrl());
		url.append("/settings/terms.html?header=false&version=4.0.0&deviceOs=Android");
		// The common parameters go after the fixed query string, so the final address is base,
		// path, fixed query, then AppUtils additions.
		AppUtils.appendCommonParams(url);


		// When offline only a message is shown and nothing is loaded; the handler is still
		// registered below, and onRestart tries the load again.
		if(!AppUtils.isNetworkAvailable()) {
			LoadingIndicator.showMessage(this, 4);
		}else{
			webView.loadUrl(url.toString());
		}
		userSessionManager.registerHandler(handler,TAG);
	}
	/**
	 * WebViewClient
	 */
	final class TermsWebViewClient extends WebViewClient {

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingIndicator.dismiss();
			progressBar.setVisibility(View.INVISIBLE);
			webView.setBackgroundColor(Color.TRANSPARENT);

		}

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown modally at each page start; the chrome client or onPageFinished dismisses it.
			LoadingIndicator.show(PPSettingTermsOfUseActivity.this, false);
			progressBar.setVisibility(View.VISIBLE);
			Logger.debug(TAG, "onPageStarted url == " + url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null URL is neither loaded nor handed on, yet true is still returned, so that
			// navigation simply does not happen.
			if (url != null) {
				// Only an exact full-string match on the support mail link goes to an external app
				// through ACTION_SENDTO; every other URL, other mailto links included, is loaded
				// into this WebView.
				if (url.equals("mailto:support@vendor.example")
						&& !sendingMail) 
				{
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(sendIntent);
					} catch (ActivityNotFoundException e) {
						Logger.error(TAG, "No activity found to handle mail intent");
					}
				}else{
					webView.loadUrl(url);
				}
				
			}
			// Returning true tells the WebView this method handled the URL, which keeps followed
			// links inside the app.
			return true;
		}
		
	}
	
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);

			Logger.debug(TAG, "newProgress = " + newProgress);
	        progressBar.setProgress(newProgress);
	        
	        // Dismissing past 10 percent hides the modal indicator as soon as content starts
	        // arriving and leaves the progress bar to show the rest: progress 11 dismisses, 10
	        // does not.
	        if (newProgress > 10) {
	        	LoadingIndicator.dismiss();
	        }
		}
	};

	@Override
	public void onSuccess(int reqType, int istate, int extra, Object result, String id) {
		if(LoadingIndicator.isShowing()) {
			LoadingIndicator.dismiss();
		}
		switch (reqType) {
		// Case 135, logged as REQ_GET_SIGNATURES, only logs; case 134, logged as REQ_PUT_SIGN_TOS,
		// is the reply to the agree tap and moves the user on.
		case 135:
			Logger.debug(TAG, "REQ_GET_SIGNATURES SUCCESS");
			break;
		case 134:
			startNextActivity();
			Logger.debug(TAG, "REQ_PUT_SIGN_TOS SUCCESS");
			break;
		}
		
	}
	/**
	 * Finishing after starting the contact screen removes the terms page from the back stack, so
	 * back from the next screen does not return here.
	 */
	private void startNextActivity(){
		Intent intent;
		intent = new Intent(this,PPNewUserContactInformationActivity.class);

		startActivity(intent);
		finish();
		return ;
	}

	@Override
	public void onFailure(int reqType, int istate, int extra, Object result, String id) {
		Message msg = handler.obtainMessage(reqType, istate, extra, result);
		if(LoadingIndicator.isShowing()) {
			LoadingIndicator.dismiss();
		}
		// Failures only dismiss the indicator and log, so the user stays on the terms page and can
		// tap agree again.
		switch(reqType){
			case 135:
				Logger.error(TAG, "REQ_GET_SIGNATURES FAILURE");
				break;
			case 134:
				Logger.error(TAG, "REQ_PUT_SIGN_TOS FAILURE");
				break;
		}

		msg.recycle();
	}
}
