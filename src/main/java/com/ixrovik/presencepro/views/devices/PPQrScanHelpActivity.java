/*
 * Displays a help page in a WebView, with a Done button that finishes the activity. The page is
 * the "URL" extra when present, otherwise a help page bundled in the app's assets. initWebView
 * binds the views, configures the WebView and starts the load; it runs in onCreate and again on
 * orientation changes. The chrome client drives the progress bar, and the WebViewClient shows and
 * hides the bar and loading indicator around each page load.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

public class PPQrScanHelpActivity extends Activity{

	private WebView webView;
	private ProgressBar progressBar;
	private Button doneButton;
	private HelpWebViewClient webClient = null;
	/**
	 * Null when the "URL" extra is absent, which selects the bundled asset page.
	 */
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qrscan_help_page);
		url = getIntent().getStringExtra("URL");

		initWebView();
	}

	View.OnClickListener doneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btndone:
				finish();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both branches re-inflate the layout, so initWebView must rebind every view field and the
		// page loads again from the start; other orientation values leave the current views as
		// they are.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.qrscan_help_page);
			initWebView();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.qrscan_help_page);
			initWebView();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {

		doneButton = (Button) findViewById(R.id.btndone);
		doneButton.setOnClickListener(doneClickListener);

		webClient = new HelpWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(chromeClient);
		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		// setSavePassword is applied only on API level 18 and below.
		if (Build.VERSION.SDK_INT <= 18) {
			webView.getSettings().setSavePassword(false);
		}
		// These named JavaScript interfaces are removed before any page loads with JavaScript
		// enabled.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");

		progressBar = (ProgressBar) findViewById(R.id.pro);

		if(url != null){
			webView.loadUrl(url);
		}else{
			webView.loadUrl("file:///android_asset/html/zbar_help/zbar-help.html");
		}
	}

	WebChromeClient chromeClient=new WebChromeClient(){

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
				Logger.debug("PPQrScanHelpActivity", "newProgress = " + newProgress);
			progressBar.setProgress(newProgress);
			// A progress of 11 dismisses the indicator while 10 keeps it; onPageStarted shows it
			// again for each new load.
			if (newProgress > 10) {
				LoadingIndicator.dismiss();
			}
		}

	};

	final class HelpWebViewClient extends WebViewClient {

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			LoadingIndicator.show(PPQrScanHelpActivity.this, false);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			// Cookies are flushed to storage before the progress UI is hidden.
			CookieSyncManager.getInstance().sync();
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
			LoadingIndicator.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("PPQrScanHelpActivity", "url = " + url);
			// Every link opens in this same WebView; returning true tells the WebView the host has
			// handled the navigation.
			view.loadUrl(url);
			return true;
		}
	}

}
