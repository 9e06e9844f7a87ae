/*
 * Shows a store page, whose address arrives in the URL intent extra, inside a WebView under a
 * title bar whose store button closes the screen. MarketWebViewClient keeps every link in the same
 * WebView, swaps a host-lookup error for a blank page and drives the progress bar.
 * MarketChromeClient shows fullscreen custom views, such as video, by laying a black container
 * over the window's decor view. The fields originalOrientation, fullscreenView,
 * fullscreenContainer and customViewCallback are set and cleared by the chrome client and read by
 * onKeyDown, which uses the callback to choose between history navigation and closing.
 */
package com.ixrovik.presencepro.views.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

import java.lang.reflect.InvocationTargetException;

public class PPMarketWebViewActivity extends Activity {
	
	private WebView webView = null;
	private Button storeButton = null;
	private String url = null;
	private FrameLayout rootLayout;
	private ProgressBar progressBar;


	/**
	 * The requested orientation saved when a custom view is shown and restored when it is hidden.
	 */
	private int originalOrientation;
	/**
	 * Non-null exactly while a custom view is on screen; onShowCustomView uses it to refuse a
	 * second one.
	 */
	private View fullscreenView;
	private MarketChromeClient.FullscreenContainer fullscreenContainer;
	/**
	 * Set together with fullscreenView and cleared in onHideCustomView; onKeyDown treats a
	 * non-null value as a custom view being active.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;


	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnstore) {
				finish();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			// Pairs with the reflective WebView.onPause call in onPause.
			webView.onResume();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.market_webview);
		initViews();

		// The hardware-acceleration flag is added after initViews and only from API level 11 up.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_marketweb_titlebar);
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


	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void initViews(){
		// When offline only a message is shown; setup and the load attempt still go ahead, and a
		// failed host lookup later ends on the blank page.
		if(!AppUtils.isNetworkAvailable()) {
			LoadingIndicator.showMessage(this, 4);
		}
		Intent intent = getIntent();
		
		storeButton = (Button)findViewById(R.id.btnstore);
		storeButton.setOnClickListener(clickListener);
		
		webView = ((WebView)findViewById(R.id.webview));
		
		webView.setWebViewClient(new MarketWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new MarketChromeClient(this));
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if(Build.VERSION.SDK_INT <= 18) {
			webView.getSettings().setSavePassword(false);
		}

		webView.setBackgroundColor(Color.rgb(130, 184, 255));
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		progressBar = (ProgressBar)findViewById(R.id.pro);

		url = intent.getStringExtra("URL");
		// The modal indicator is shown before loading and is dismissed once progress passes 10 or
		// the page finishes; with a null URL nothing is loaded.
		LoadingIndicator.show(this, false);
		if(url != null) {
			webView.loadUrl(url);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopMediaPlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			try {
				// Looks up WebView.onPause by name at run time and invokes it on this WebView; any
				// lookup or invocation failure is printed and the pause goes on.
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(webView, (Object[]) null);

			}catch(ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			}catch(NoSuchMethodException nsme) {
				nsme.printStackTrace();
			}catch(InvocationTargetException ite) {
				ite.printStackTrace();
			}catch (IllegalAccessException ie) {
				ie.printStackTrace();
			}
		}
	}

	public void stopMediaPlayer() {
		MediaPlayer mp = new MediaPlayer();
		if(mp.isPlaying()) {
			mp.stop();
		}
		mp.release();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Logger.debug("PPMarketWebViewActivity", "onKeyDown");
			// With a custom view showing, back first tells the WebView to hide it.
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				Logger.debug("PPMarketWebViewActivity", "onKeyDown onCustomViewHidden");
			}

			stopMediaPlayer();

			// History is used only when no custom view callback is held; otherwise, or with no
			// history, the activity finishes and the key still goes on to the default handler.
			if (webView.canGoBack() && customViewCallback == null) {
				webView.goBack();
				Logger.debug("PPMarketWebViewActivity", "onKeyDown goBack");
				return true;
			}else{
				Logger.debug("PPMarketWebViewActivity", "onKeyDown finish");
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadBlankPage(WebView webView) {
		// Replaces the error page with an empty document; a null encoding leaves the choice to the
		// WebView.
		webView.loadData("<html></html>","text/html", null);
	}

	final class MarketWebViewClient extends WebViewClient{

			@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only host-lookup failures are replaced by the blank page; other errors keep the
			// WebView's own error page.
			if(errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
				loadBlankPage(view);
				Logger.debug("PPMarketWebViewActivity", "errorCode = " + errorCode);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingIndicator.dismiss();
			progressBar.setVisibility(View.INVISIBLE);
			// Drops the placeholder blue background once the page has finished loading.
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("PPMarketWebViewActivity", "url = " + url);
            // Every link, whatever its scheme, is loaded into this same WebView, and returning
            // true marks it handled so no other app opens it.
            view.loadUrl(url);
            // return true if this method handled the link event
            // and false otherwise
            return true;
        }
	}
	
	public final class MarketChromeClient extends WebChromeClient {
		private Activity activity = null;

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

		public MarketChromeClient(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// One custom view at a time: a second request is refused at once through its own
			// callback.
			if (fullscreenView != null) { // current full screen video view
				callback.onCustomViewHidden();
				return;
			}
			originalOrientation = activity.getRequestedOrientation();
			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			fullscreenContainer = new FullscreenContainer(activity);
			// Adding the container to the decor view makes it cover the whole window, the title
			// bar included.
			fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
			decor.addView(fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);

			// Set full screen
			fullscreenView = view;
			customViewCallback = callback;
			activity.setRequestedOrientation(originalOrientation);

		}

		@Override
		public void onHideCustomView() {
			if (fullscreenView == null) { // not in full screen now
				return;
			}

			// Fullscreen is cleared while fullscreenView is still set, so setFullscreen restores
			// system UI visibility on that view.
			setFullscreen(false);

			FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
			decor.removeView(fullscreenContainer);
			fullscreenContainer = null;
			fullscreenView = null;
			// Tells the WebView its custom view is gone, then drops the callback so onKeyDown goes
			// back to history navigation.
			customViewCallback.onCustomViewHidden();
			customViewCallback = null;

			activity.setRequestedOrientation(originalOrientation);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);

			Logger.debug("PPSettingFeedbackActivity", "newProgress = " + newProgress);
			progressBar.setProgress(newProgress);

			// Progress above 10 dismisses the modal indicator early, as in the terms screen.
			if (newProgress > 10) {
				LoadingIndicator.dismiss();
			}
		}

		/**
		 * A black backdrop behind the fullscreen view, so the page beneath does not show around
		 * it.
		 */
		class FullscreenContainer extends FrameLayout {
			public FullscreenContainer(Context context) {
				super(context);
				setBackgroundColor(context.getResources()
						.getColor(android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent evt) {
				super.onTouchEvent(evt);

				// ACTION_DOWN is consumed so touches do not reach the page beneath; a matching
				// ACTION_UP then calls performClick, and other actions return false.
				switch (evt.getAction()) {
					case MotionEvent.ACTION_DOWN:
						pressed = true;
						return true;
					case MotionEvent.ACTION_UP:
						if (pressed) {
							pressed = false;
							performClick();
							return true;
						} else {
							return false;
						}
				}

				return false;
			}

			@Override
			public boolean performClick() {
				super.performClick();
				return true;
			}

			boolean pressed = false;
		}

		private void setFullscreen(boolean enabled) {
			Window win = activity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// Only the FLAG_FULLSCREEN bit changes: OR sets it and AND with its complement clears
			// it, so other window flags keep their values.
			final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if (enabled) {
				winParams.flags |= bits;
			} else {
				winParams.flags &= ~bits;
				if (fullscreenView != null) {
					fullscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				} else {
					rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
			// Changes to winParams take effect only once written back with setAttributes.
			win.setAttributes(winParams);
		}
	}
}
