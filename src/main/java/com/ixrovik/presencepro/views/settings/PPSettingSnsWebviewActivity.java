/*
 * Shows the address passed in the "URL" intent extra inside a WebView with JavaScript and built-in
 * zoom enabled. The client keeps every followed link in the same view. It shows the shared loading
 * indicator from each page start until that page finishes.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.protectedpro.R;

public class PPSettingSnsWebviewActivity extends Activity {
	
	private WebView webView;
	private SnsWebViewClient webClient = null;
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sns_webview);
		setupWebView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			
		}else{
			
		}
	}
	
	public void setupWebView(){
		
		// Read once during setup; the screen shows only this address and the pages reached from
		// it.
		url = getIntent().getStringExtra("URL");

		webClient = new SnsWebViewClient();
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webClient);
		WebSettings settings = webView.getSettings();
	        settings.setJavaScriptEnabled(true);
	        settings.setBuiltInZoomControls(true);
	        if(Build.VERSION.SDK_INT <= 18)
				 settings.setSavePassword(false);
	     webView.removeJavascriptInterface("searchBoxJavaBridge_");
		 webView.removeJavascriptInterface("accessibility");
		 webView.removeJavascriptInterface("accessibilityTraversal"); 
	     // There is no back override, so the back key closes the screen instead of returning to
	     // earlier pages.
	     webView.loadUrl(url);
	}
	
	final class SnsWebViewClient extends WebViewClient {
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			super.onPageStarted(view, url, bitmap);
			// Paired with the hide call in onPageFinished, so the indicator covers each page load.
			LoadingIndicator.show(PPSettingSnsWebviewActivity.this, false);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingIndicator.hide();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading here and returning true keeps followed links in this view instead of letting
			// the WebView handle the URL.
			view.loadUrl(url);
			return true;
		}
	}
	
}
