/*
 * Shows an about page from a bundled HTML asset in a WebView and closes when the back button is
 * tapped. onCreate removes the title bar and calls initViews. initViews wires the button, tints
 * the background in developer mode and loads the asset. onConfigurationChanged resizes the title
 * bar for the new orientation.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;

/**
 * AboutActivity shows the about page of the settings
 */
public class PPSettingAboutActivity extends Activity{

    private TextView titleView = null;
    private Button backButton = null;
    /**
     * Gets the developer mode colour in initViews when the session reports developer mode.
     */
    private LinearLayout backgroundLayout;
    private PPSettingPrivacyPolicyActivity.PrivacyPolicyWebViewClient policyHelper = null;
    private WebView aboutWebView = null;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this must be before setContentView method
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_about);

        initViews();

    }


    /**
     * Finishes straight away instead of the default back handling.
     */
    @Override public void onBackPressed() {

        finish();
    }


    /**
     * Runs when the activity handles the configuration change itself instead of being recreated.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RelativeLayout rlTitle = (RelativeLayout)this.findViewById(R.id.rl_setting_about_titlebar);
        // The cast requires the title bar's parent to be a LinearLayout.
        LinearLayout.LayoutParams rlTitleParams = (LinearLayout.LayoutParams)rlTitle.getLayoutParams();
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape uses 52 dp and portrait uses 54 dp. Any other orientation value leaves the
            // height unchanged.
            rlTitleParams.height = AppUtils.dpToPx(this, 52.0);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            rlTitleParams.height = AppUtils.dpToPx(this, 54.0);
        }
    }


    public void initViews(){
        backButton = (Button)findViewById(R.id.btnsettings);
        backButton.setOnClickListener(backClickListener);

        backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);
        // Developer mode is read once here, so a change while the page is open does not update the
        // background.
        if(PPApp.session.isDeveloperMode()){
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }

        aboutWebView = (WebView)findViewById(R.id.webview);
        // This colour shows behind the page until the WebView content covers it.
        aboutWebView.setBackgroundColor(Color.rgb(130, 184, 255));
        // The query string asks the page to leave out its header and footer.
        aboutWebView.loadUrl("file:///android_asset/html/settings/about.html?header=false&footer=false");

    }


    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override public void onClick(View sender) {

            // Only the settings button id closes the activity.
            if(sender.getId() == R.id.btnsettings){
                finish();
            }
        }
    };

}
