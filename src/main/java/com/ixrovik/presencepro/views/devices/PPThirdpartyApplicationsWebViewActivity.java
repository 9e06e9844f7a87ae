/*
 * Shows a third-party application's authorization page in a WebView and closes the stacked flow
 * once the page reports success. onCreate pushes the activity onto the shared ActivityStack, and
 * initViews reads the "title" and "id" extras, builds the server's authorize URL with the session
 * API key as a query parameter, and loads it. PageClient shows the progress bar and loading
 * indicator when a page starts and hides them when it finishes. When a finished URL carries both
 * resultCode=0 and "Authorized+successfully", PageClient calls finishAll on the stack.
 * ProgressChromeClient feeds load progress to the bar, and the back button walks WebView history
 * before closing the screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

public class PPThirdpartyApplicationsWebViewActivity extends Activity {
    
	private WebView webView;
	private Button backButton;
	private ProgressBar progressBar;
	private TextView titleText;
	private String title = null;
	private String appId = null;
	private String authUrl = null;
	private Bundle extras;
	/**
	 * Shared stack; onCreate pushes this screen so that finishAll on a successful authorization
	 * closes the activities pushed onto it.
	 */
	private final ActivityStack activityStack = ActivityStack.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.third_party_application);
		initViews();
		
		activityStack.push(this);
	}
	
	private void initViews() {
		
		backButton = (Button) findViewById(R.id.btnback);
		backButton.setOnClickListener(backClickListener);
		
		titleText = (TextView) findViewById(R.id.tv_title);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }
		
		progressBar = (ProgressBar) findViewById(R.id.pro);
		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		// Removes named JavaScript interfaces that some platform WebView versions add by
		// themselves, so pages cannot call them.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		
		extras = getIntent().getExtras();

		this.title = this.extras.getString("title");
		this.appId = this.extras.getString("id");

		// Without a "title" extra, the title view keeps its layout text.
		if (this.title != null) {
			this.titleText.setText(title);
		}

		// Request associated web page.
		authUrl = PPApp.getServerUrl() + "/auth/authorize/" + appId
				+ "?PRESENCE_API_KEY=" + PPApp.session.getApiKey();

		webView.loadUrl(authUrl);
	}
	
	// Handles the back button
	View.OnClickListener backClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Steps back through the WebView's page history first, and closes the screen only when
			// there is no earlier page.
			if (v.getId() == R.id.btnback) {
				if (webView.canGoBack()) {
					webView.goBack(); 
				}
				else {
					PPThirdpartyApplicationsWebViewActivity.this.finish();
				} 
			}
		}
	};
	
    /**
     * A Custom WebViewClient class used to listen for page events.
     */
	private class PageClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
			// Colour 0 makes the background transparent once a page has loaded.
			webView.setBackgroundColor(0);

			// Test if the app provider redirect URL contains the needed info.
			// Search for the following names and their associated values:
			// resultCode = 0 and messge = Authorized successfully.
			if (url != null) {
				if (url.contains("resultCode=0")
						&& url.contains("Authorized+successfully")) {
					// Finish all containing activities.
					activityStack.finishAll();
				}
			}

			LoadingIndicator.hide();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			LoadingIndicator.show(PPThirdpartyApplicationsWebViewActivity.this, false);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
    
    /**
   	 * A Custom WebChromeClient class used to monitor web progress.
   	 */
   	private class ProgressChromeClient extends WebChromeClient {
   		
   		@Override
   		public void onProgressChanged(WebView view, int newProgress) {
   			super.onProgressChanged(view, newProgress);
   			
   			progressBar.setProgress(newProgress);
   			
   			// Hides the loading indicator once progress passes 10, before onPageFinished, while
   			// the bar keeps showing the remaining progress.
   			if (newProgress > 10) {
   				LoadingIndicator.hide();
   			}
   		}
   	}
}
