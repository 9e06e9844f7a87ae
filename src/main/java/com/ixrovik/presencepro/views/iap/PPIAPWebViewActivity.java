package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

/**
 * PPIAPWebViewActivity.java Shows the PayPal purchase page for the selected plan.
 * 
 */
public class PPIAPWebViewActivity extends Activity {

    private Button                              backButton = null;
    private WebView                             webView = null;

    private String                              redirectUrl = null;
    private String                              paypalPlanId = null;
    private String                              sandboxFlag = null;
    private String                              apiKey = null;
    private String                              planId = null;
    
    private ProgressBar                         progressBar = null;

    /**
     * Initialize the activity when it's created. Basic layout file/UI, data and flags will be initialized here.
     * @param savedInstanceState The bundle to initialized before creating this screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_iapweb_view);
        
        setupWebView();
    }

   /**
    * Initialize all the Views and Listeners here.
    * Initialize the web view, load PayPal webpage.	
    */
   private void setupWebView() {
	   // Back button to go back to Get Pro Video page
	   backButton = (Button) findViewById(R.id.btn_back);
	   backButton.setOnClickListener(clickListener);
	   
	   progressBar = (ProgressBar) findViewById(R.id.pro);
	   
	   // Setup paypal webpage
	   webView = (WebView) findViewById(R.id.webview);
       webView.setWebViewClient(new WebPageClient());
       // JavaScript must be on for the purchase page to work.
       webView.getSettings().setJavaScriptEnabled(true);
       webView.getSettings().setSupportMultipleWindows(true);
       
       // Password saving is only turned off on API 18 and lower; the setting is deprecated from
       // API 18.
       if (android.os.Build.VERSION.SDK_INT<=18) {
    	   webView.getSettings().setSavePassword(false);
       }
       
       webView.setBackgroundColor(Color.rgb(130, 184, 255));
        
       // Event handler about the progress
       webView.setWebChromeClient(chromeClient);
       
       // Removes interfaces that some older system WebViews inject, so page script cannot call
       // them.
       webView.removeJavascriptInterface("searchBoxJavaBridge_");
       webView.removeJavascriptInterface("accessibility");
       webView.removeJavascriptInterface("accessibilityTraversal");
        
       // Get the information from previous page
       if( getIntent().getExtras() != null ) {
           paypalPlanId = getIntent().getStringExtra("paypalPlanId");
           apiKey = PPApp.session.getApiKey();
           planId = getIntent().getStringExtra("planId");
           // The redirect URL for paypal process.
           if (PPApp.getServerUrl().contains("sbox")) {
               sandboxFlag = "true";
           }else {
               sandboxFlag = "false";
           }
           // For example, planId "12" and paypalPlanId "P-1" give server +
           // "/auth/paypalpurchase/12?FABRUX_API_KEY=<key>&paypalPlanId=P-1&sandbox=false". Values
           // are added as they are.
           redirectUrl = PPApp.getServerUrl() + "/auth/paypalpurchase/" + planId + "?FABRUX_API_KEY=" + apiKey + "&paypalPlanId=" + paypalPlanId + "&sandbox=" + sandboxFlag;
           
           // The API key is left out of the log
           Logger.debug("PPIAPWebViewActivity", "Paypal redirection URL = " + PPApp.getServerUrl() + "/auth/paypalpurchase/" + planId + "?paypalPlanId=" + paypalPlanId + "&sandbox=" + sandboxFlag);
       }
       
       webView.loadUrl(redirectUrl);   
    }
   
   final class WebPageClient extends WebViewClient {

   /**
    * Show loading indicator if the webview is loading a page.
    * @param view The current WebView
    * @param url The url been loaded / been sent to server
    * @param favicon The Bitmap for the icon/favicon of the URL
    */
   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
       super.onPageStarted(view, url, favicon);
       
       // The bar stays visible from each page start until onPageFinished, including redirects.
       progressBar.setVisibility(View.VISIBLE);
   }
   
   /**
    * Stop showing loading indicator after the page has been loaded.
    * @param view The current WebView
    * @param url The url that has been loaded
    */
   @Override
   public void onPageFinished(WebView view, String url) {
       super.onPageFinished(view, url);
       
       // INVISIBLE keeps the bar's layout space, so the page does not shift.
       progressBar.setVisibility(View.INVISIBLE);
   }
   
   /*
    * Something unexpected is happened, such as "n/w error", "retriving process gets fail" etc.
    */
   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
       super.onReceivedError(view, errorCode, description, failingUrl);
   }
   }
   
   /**
    * Helper method for onClickListener
    */
   View.OnClickListener clickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
           if (v == backButton) {
               // 3117 makes PPGetProVideoActivity reload subscriptions so a finished purchase
               // shows up.
               setResult(3117);
               finish();
           }
       }
   };
   
   /**
    * Progress value of webview finished the loading or not
    */
   WebChromeClient chromeClient = new WebChromeClient(){

       @Override
       public void onProgressChanged(WebView view, int newProgress) {
           super.onProgressChanged(view, newProgress);
           
           // WebView reports progress from 0 to 100.
           progressBar.setProgress(newProgress);
       }
       
       
   };
}
