/*
 * Shows the server's privacy policy page in a WebView with a back button. setupViews builds the
 * page URL once into urlBuilder and loads it when online. onRestart reloads that same URL each
 * time the activity comes back after being stopped. The WebView client shows the loading indicator
 * and progress bar while a page loads and keeps links in the view, except the support mailto link,
 * which goes to an email app.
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
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

public class PPSettingPrivacyPolicyActivity extends Activity {
	
	private WebView webView;
	private Button backButton;
	private LinearLayout backgroundLayout;
	private ProgressBar progressBar;
	private PrivacyPolicyWebViewClient webClient = null;
	private StringBuilder urlBuilder = null;
	private String regSource;
	private boolean mailHandled = false;
	
	@Override
	protected void onStart() {

		super.onStart();
		Logger.debug("PPSettingPrivacyPolicyActivity",
				"onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug("PPSettingPrivacyPolicyActivity",
				"onStop");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Relies on setupViews having filled urlBuilder during onCreate; it reloads without
		// checking connectivity, so a load skipped while offline happens here.
		webView.loadUrl(urlBuilder.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_privacy_policy);
		setupViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_setting_privacy_titlebar);
		android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout
				.getLayoutParams();
		
		// Sizes the title bar the same way as the feedback screen: 52 dp in landscape, 54 dp in
		// portrait, and unchanged for other orientation values.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			params.height = AppUtils.dipToPixels(this, 52.0);
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			params.height = AppUtils.dipToPixels(this, 54.0);
	}
	
	public void setupViews(){
		
		regSource = getIntent().getStringExtra("Reg");
		backButton = (Button) findViewById(R.id.btnsettings);
		backButton.setOnClickListener(backClickListener);
		backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);
		// In developer mode, the page background uses the developer_mode color.
		if(PPApp.session.isDeveloperMode())
			backgroundLayout.setBackgroundResource(R.color.developer_mode);

		webClient = new PrivacyPolicyWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webClient);
		webClient = new PrivacyPolicyWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new PrivacyPolicyWebViewClient());
		webView.setWebChromeClient(chromeClient);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 if(Build.VERSION.SDK_INT <= 18)
			 webView.getSettings().setSavePassword(false);
		// This blue shows until a page finishes loading, when onPageFinished sets the background
		// to 0, which is transparent.
		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal"); 

		progressBar = (ProgressBar) findViewById(R.id.pro);
		// Built only once. Example: the server URL, then
		// /settings/privacy.html?header=false&version=4.0.0&deviceOs=Android, then the common
		// parameters from AppUtils.
		urlBuilder = new StringBuilder();
		urlBuilder.append(PPApp.getServerUrl());
		urlBuilder.append("/settings/privacy.html");
		urlBuilder.append("?header=false");
		urlBuilder.append("&version=4.0.0");
		urlBuilder.append("&deviceOs=Android");
		AppUtils.appendCommonParams(urlBuilder);

		// When offline, only the indicator is shown; no page loads until onRestart.
		if(!AppUtils.isOnline()){
			LoadingIndicator.show(this, 4);
		}else{
			webView.loadUrl(urlBuilder.toString());
		}
	}
	
	@Override
	public void onBackPressed(){
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			finish();
		}
	}
	
	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnsettings){
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
			}
		}

	};

	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Logger.debug("PPSettingPrivacyPolicyActivity", "newProgress = "
					+ newProgress);

			progressBar.setProgress(newProgress);
			if (newProgress > 10)
				LoadingIndicator.hide();
		}
	};
	
	public final class PrivacyPolicyWebViewClient extends WebViewClient {
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			super.onPageStarted(view, url, bitmap);

			// Shown at each page start; either onProgressChanged after 10 percent or
			// onPageFinished hides it again.
			LoadingIndicator.show(PPSettingPrivacyPolicyActivity.this, false);
			progressBar.setVisibility(View.VISIBLE);
			Logger.debug("PPSettingPrivacyPolicyActivity", "onPageStarted url == " + url);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingIndicator.hide();
			progressBar.setVisibility(View.INVISIBLE);
			webView.setBackgroundColor(0);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("PPSettingPrivacyPolicyActivity", "shouldOverrideUrlLoading url = "+url);
			// A null URL loads nothing, but the method still returns true.
			if(url != null){
				// Only the support mailto link goes to an email app, through ACTION_SENDTO. If no
				// app can take it, the exception is logged and the view stays on the current page.
				if(url.equals("mailto:support@helpdesk.example") && !mailHandled){
					Intent i = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException ex) {
						Logger.debug("PPSettingPrivacyPolicyActivity", "No email app found: " + ex);
					}
				}else{
					webView.loadUrl(url);
				}
			}
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e){
			// The base implementation cancels the load; the view is then blanked so that no
			// partial page remains.
			super.onReceivedSslError(view, handler, e);
			Logger.debug("PPSettingPrivacyPolicyActivity", "onReceivedSslError___"+e);
				LoadingIndicator.hide();
				clearWebView(view);
			
		}
	}
	
	private void clearWebView(WebView webView){
		String data = "<html></html>";
		webView.loadData(data, "text/html", null);
	}
	
}
