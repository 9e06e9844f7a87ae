/*
 * Collects the Wi-Fi name, security type and password for a Lint Alert and sends them through a
 * DeviceService. onCreate builds the screen with WPA/WPA2 preselected. When the network is
 * connected, it calls init with StatusHandler, which fills the shared static ssidList and
 * preselects its first entry. The click listener moves between three views (SSID picking, security
 * choice and password entry) only by toggling visibilities. Commit passes the fields to send with
 * CommitHandler, whose success message carries a device id forwarded to step 3. Both handlers hold
 * the activity weakly and drop messages once it is collected.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.device.DeviceServiceImpl;
import com.ixrovik.presencepro.interfaces.DeviceService;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Setup step 2 for the Lint Alert wifi: sends the SSID, security type and password to the Lint Alert.
 */
public class PPAddLintAlertWifiStep2Activity extends Activity
{
	/**
	 * Static, so it is shared by every instance and outlives a recreated activity. It is empty
	 * until StatusHandler receives a list, and while empty, tapping the SSID row opens no dialog.
	 */
	private static ArrayList<String> ssidList = new ArrayList<String>();

    private Context context = null;

    private Button cancelButton = null;
    private Button selectButton = null;
    private Button commitButton = null;

    private TextView ssidText = null;
    private TextView passwordHint = null;
    private TextView selectWifiText = null;
    
    private TextView step2Text = null;
    private TextView step2InstructionText = null;

    private TextView openText = null;
    private TextView wepText = null;
    private TextView wpaText = null;

    private EditText passwordInput = null;
    private RelativeLayout ssidLayout = null;
    private RelativeLayout passwordLayout = null;
    
    private LinearLayout openLayout = null;
    private LinearLayout wepLayout = null;
    private LinearLayout wpaLayout = null;

    private ImageView openCheck = null;
    private ImageView wepCheck = null;
    private ImageView wpaCheck = null;

    /**
     * Used for both the SSID lookup (init) and the credential commit (send); replies come back
     * asynchronously on the two handlers below.
     */
    private DeviceService wifiManager = null;

    /**
     * Created during field initialisation with this, and held only through a WeakReference, so a
     * pending reply cannot keep a finished activity alive.
     */
    private final StatusHandler statusHandler = new StatusHandler(this);
    private final CommitHandler commitHandler = new CommitHandler(this); 
    /**
     * Written only by showSsidDialog; its order matches ssidList, so a dialog index maps straight
     * back to an SSID.
     */
    private String[] ssidArray = null;
    private String deviceId = null;
    /**
     * Stays null until StatusHandler preselects the first received SSID or the user picks one in
     * the dialog.
     */
    private String ssid = null;
    /**
     * Must agree with the UI defaults set in onCreate, where the WPA text is black and its x image
     * hidden.
     */
    private String security = "WPA/WPA2";
    /**
     * Empty means no password, and the Done and select paths then keep the commit button hidden.
     */
    private String password = "";
    private String extraInfo = "";

    private final ActivityStack activityStack = ActivityStack.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_lint_alert_wifi_step2);

        context = this;
        activityStack.push(this);
        PPApp.session.setEnabled(false);
        wifiManager = new DeviceServiceImpl();

        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);
        
        selectButton = (Button)findViewById(R.id.btn_select);
        selectButton.setOnClickListener(clickListener);
        
        commitButton = (Button)findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(clickListener);
        
        ssidLayout = (RelativeLayout)findViewById(R.id.layout_ssid_display);
        ssidLayout.setBackgroundResource(R.drawable.bg_round_rect);
        ssidLayout.setOnClickListener(clickListener);

        passwordLayout = (RelativeLayout)findViewById(R.id.layout_wifi_password);
        passwordLayout.setBackgroundResource(R.drawable.bg_round_rect);
        passwordLayout.setOnClickListener(clickListener);
        
        step2Text = (TextView)findViewById(R.id.tv_wifi_step2);
        step2InstructionText = (TextView)findViewById(R.id.tv_wifi_step2_instruction);
        ssidText = (TextView)findViewById(R.id.tv_ssid);
        passwordHint = (TextView)findViewById(R.id.tv_what_password);
        selectWifiText = (TextView)findViewById(R.id.tv_select_wifi);

        openText = (TextView)findViewById(R.id.tv_wifi_open);
        wepText = (TextView)findViewById(R.id.tv_wifi_wep);
        wpaText = (TextView)findViewById(R.id.tv_wifi_wpa);

        // Black marks the selected security option and gray the others, matching the default in
        // security.
        openText.setTextColor(Color.GRAY);
        wepText.setTextColor(Color.GRAY);
        wpaText.setTextColor(Color.BLACK);

        openLayout = (LinearLayout)findViewById(R.id.layout_wifi_open);
        openLayout.setBackgroundResource(R.drawable.bg_round_rect);

        wepLayout = (LinearLayout)findViewById(R.id.layout_wifi_wep);
        wepLayout.setBackgroundResource(R.drawable.bg_round_rect);

        wpaLayout = (LinearLayout)findViewById(R.id.layout_wifi_wpa);
        wpaLayout.setBackgroundResource(R.drawable.bg_round_rect);
        
        openLayout.setOnClickListener(clickListener);
        wepLayout.setOnClickListener(clickListener);
        wpaLayout.setOnClickListener(clickListener);

        openCheck = (ImageView)findViewById(R.id.iv_wifi_open_x);
        // Each x image is visible on the options that are not chosen; the chosen option hides its
        // own x.
        openCheck.setAlpha(0.7f);
        wepCheck = (ImageView)findViewById(R.id.iv_wifi_wep_x);
        wepCheck.setAlpha(0.7f);
        wpaCheck = (ImageView)findViewById(R.id.iv_wifi_wpa_x);
        wpaCheck.setAlpha(0.7f);
        wpaCheck.setVisibility(View.INVISIBLE);

        passwordInput = (EditText)findViewById(R.id.et_password);
        passwordInput.setOnClickListener(clickListener);
        passwordInput.addTextChangedListener(new TextWatcher()
	        {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count)
	            {
	                // Reads the whole field on every edit, so password always mirrors the input
	                // text.
	                password = passwordInput.getText().toString();
	            }

	            @Override
	            public void afterTextChanged(Editable s) {}

	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        }
        );
        
        passwordInput.setOnEditorActionListener(new OnEditorActionListener()
	        {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	            {
	                // Done restores the full form that tapping the password area hid, and shows
	                // commit only for a non-empty password.
	                if (actionId == EditorInfo.IME_ACTION_DONE)
	                {
	                    step2Text.setVisibility(View.VISIBLE);
	                    step2InstructionText.setVisibility(View.VISIBLE);
	                    ssidLayout.setVisibility(View.VISIBLE);
	                    openLayout.setVisibility(View.VISIBLE);
	                    wepLayout.setVisibility(View.VISIBLE);
	                    wpaLayout.setVisibility(View.VISIBLE);
	                    passwordLayout.setVisibility(View.VISIBLE);
	                    if (!password.equals(""))
	                    {
	                        commitButton.setVisibility(View.VISIBLE);
	                    }
	                    else
	                    {
	                        commitButton.setVisibility(View.GONE);
	                    }
	                    selectButton.setVisibility(View.GONE);
	                    passwordHint.setVisibility(View.GONE);
	                    // Masking is applied after the first Done, and a new transformation is set
	                    // on each Done.
	                    PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
	                    passwordInput.setTransformationMethod(passwordTransformationMethod);
	                }
	                // Returning false leaves the action unconsumed, so the default Done handling
	                // of the keyboard still runs.
	                return false;
	            }
	        }
        );
        // The SSID lookup starts as soon as the screen is built; the first result fills ssidText.
        requestSsidList();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back closes every activity pushed on the shared ActivityStack, ending the whole setup
        // flow, not just this step.
        activityStack.finishAll();
    }

    private void requestSsidList()
    {
        // With no network, nothing is requested and ssidList keeps whatever an earlier instance
        // stored.
        if (AppUtils.isNetworkConnected())
        {
            wifiManager.init(statusHandler);
        }
    }

    private void showSsidDialog(ArrayList<String> ssidList)
    {
        // When the list is empty, ssidArray keeps its previous value; the only caller checks for a
        // non-empty list first.
        if (!ssidList.isEmpty())
        {
            ssidArray = new String[ssidList.size()];
            int i = 0;
            for (String ssid : ssidList)
            {
                ssidArray[i] = ssid;
                i++;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The -1 means no row starts checked, so the first tap on a row picks and closes.
        builder.setSingleChoiceItems(ssidArray, -1, new DialogInterface.OnClickListener()
	        {
	            @SuppressLint("NewApi")
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	                dialog.dismiss();
	                // The index addresses ssidArray, built in ssidList order; for example, tapping
	                // the second row selects ssidList.get(1).
	                ssid = ssidArray[which];
	                ssidText.setText(ssid);
	                Logger.debug("PPAddLintAlertWifiStep2Activity","Selected ssid = " + ssid);
	            }
	        }
        );
        builder.show();
    }

    private void showErrorDialog(String error)
    {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is Okay, which finishes the whole setup stack.
        errorDialog.setMessage(error).setCancelable(false).setPositiveButton(
                getString(R.string.alert_common_okay),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activityStack.finishAll();
                    }
                }
        );
        AlertDialog alert = errorDialog.create();
        alert.show();
    }

    /**
     * Views are told apart by identity against the fields set in onCreate; each branch sets the
     * full set of visibilities for its view.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == cancelButton)
            {
                activityStack.finishAll();
            }
            else if (v == ssidLayout)
            {
                // The SSID view is shown even when no list has arrived, and selectButton leads
                // back to the form.
                if(!ssidList.isEmpty())
                    showSsidDialog(ssidList);

                selectWifiText.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                wepLayout.setVisibility(View.GONE);
                wpaLayout.setVisibility(View.GONE);
                passwordHint.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                commitButton.setVisibility(View.GONE);
                step2Text.setVisibility(View.GONE);
                step2InstructionText.setVisibility(View.GONE);
            }
            else if (v == commitButton)
            {
                // Reset to empty before every commit, so nothing from a previous attempt is sent.
                extraInfo = "";
                Logger.debug("PPAddLintAlertWifiStep2Activity","ssid = " + ssid + " security =  " + security);
                // Sends whatever ssid, security and password hold now; the outcome arrives on
                // commitHandler.
                wifiManager.send(ssid, security, password, extraInfo, commitHandler);
            }
            else if (v == selectButton)
            {
            	step2Text.setVisibility(View.VISIBLE);
            	step2InstructionText.setVisibility(View.VISIBLE);
                ssidLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.VISIBLE);
                wepLayout.setVisibility(View.VISIBLE);
                wpaLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                if (!password.equals(""))
                {
                    commitButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    commitButton.setVisibility(View.GONE);
                }
                selectButton.setVisibility(View.GONE);
            }
            else if (v == openLayout)
            {
                // Open needs no password, so commit appears at once and the password row is
                // hidden.
                openCheck.setVisibility(View.INVISIBLE);
                wepCheck.setVisibility(View.VISIBLE);
                wpaCheck.setVisibility(View.VISIBLE);
                commitButton.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.GONE);
                openText.setTextColor(Color.BLACK);
                wepText.setTextColor(Color.GRAY);
                wpaText.setTextColor(Color.GRAY);
                security = "NONE";
                // Only the field is cleared; the EditText keeps its text, so password stays empty
                // until that text changes again.
                password = "";
            }
            else if (v == wepLayout)
            {
                openCheck.setVisibility(View.VISIBLE);
                wepCheck.setVisibility(View.INVISIBLE);
                wpaCheck.setVisibility(View.VISIBLE);
                // Commit is hidden until a password is confirmed through Done or the select
                // button.
                commitButton.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                openText.setTextColor(Color.GRAY);
                wepText.setTextColor(Color.BLACK);
                wpaText.setTextColor(Color.GRAY);
                security = "WEP";
            }
            else if (v == wpaLayout)
            {
                openCheck.setVisibility(View.VISIBLE);
                wepCheck.setVisibility(View.VISIBLE);
                wpaCheck.setVisibility(View.INVISIBLE);
                commitButton.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                openText.setTextColor(Color.GRAY);
                wepText.setTextColor(Color.GRAY);
                wpaText.setTextColor(Color.BLACK);
                security = "WPA/WPA2";
            }
            else if (v == passwordInput || v == passwordLayout)
            {
            	step2Text.setVisibility(View.GONE);
            	step2InstructionText.setVisibility(View.GONE);
                ssidLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.GONE);
                wepLayout.setVisibility(View.GONE);
                wpaLayout.setVisibility(View.GONE);
                selectWifiText.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                passwordHint.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reply codes for the SSID lookup: 0 shows an error dialog that ends setup, 1 may carry the
     * SSID list, and -1 retries the lookup.
     */
    private static class StatusHandler extends Handler
    {
        private final WeakReference<PPAddLintAlertWifiStep2Activity> activityRef;

        public StatusHandler(PPAddLintAlertWifiStep2Activity activity)
        {
            activityRef = new WeakReference<PPAddLintAlertWifiStep2Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final PPAddLintAlertWifiStep2Activity activity = activityRef.get();
            if(activity != null)
            {
                switch (msg.what)
                {
	                case 0:
	                    activity.showErrorDialog(activity.getResources().getString(R.string.lint_alert_error));
	                    Logger.error("PPAddLintAlertWifiStep2Activity", "STATUS ERROR");
	                    break;
	                case 1:
	                    Logger.debug("PPAddLintAlertWifiStep2Activity", "STATUS SUCCESS");
						if(msg.obj != null)
						{
							// Unchecked cast: obj must be an ArrayList of String. It replaces the
							// static list for all instances.
							ssidList = (ArrayList<String>)msg.obj;
							for(String ssid : ssidList)
							{
								Logger.debug("PPAddLintAlertWifiStep2Activity","RECEIVED ssid = " + ssid);
		                    }
	                        if(!ssidList.isEmpty())
	                        {
	                        	// The first SSID becomes both the displayed and the committed
	                        	// value until the user picks another.
	                        	activity.ssidText.setText(ssidList.get(0));
	                        	activity.ssid = ssidList.get(0);
	                        }
	                    }
	                    break;
	                case -1:
	                    // requestSsidList calls init again only while the network is connected, so
	                    // an exception with no network ends the retries.
	                    activity.requestSsidList();
	                    Logger.error("PPAddLintAlertWifiStep2Activity", "STATUS EXCEPTION");
	                    break;
	                default:
	                    Logger.error("PPAddLintAlertWifiStep2Activity", "Unknown message");
	                    break;
                }
            }
        }
    }

    /**
     * Reply codes for the commit: 0 is only logged and leaves the user on the form, 1 advances to
     * step 3, and -1 repeats the SSID lookup rather than resending.
     */
    private static class CommitHandler extends Handler
    {
        private final WeakReference<PPAddLintAlertWifiStep2Activity> activityRef;

        public CommitHandler(PPAddLintAlertWifiStep2Activity activity)
        {
            activityRef = new WeakReference<PPAddLintAlertWifiStep2Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PPAddLintAlertWifiStep2Activity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            switch (msg.what)
            {
                case 0:
                    Logger.error("PPAddLintAlertWifiStep2Activity", "COMMIT_ERROR");
                    break;
                case 1:
                    Logger.debug("PPAddLintAlertWifiStep2Activity", "COMMIT_SUCCESS");
					if(msg.obj != null)
					{
						// If obj is null, deviceId keeps its previous value, which may be null,
						// and that value is still passed to step 3.
						activity.deviceId = (String)msg.obj;
						Logger.debug("PPAddLintAlertWifiStep2Activity","Received deviceId = " + activity.deviceId);
                    }
					// Cleared before step 3 starts; step 3 polls isActive on its own
					// DeviceServiceImpl and sets it true there.
					activity.wifiManager.setActive(false);
                    Intent step3Intent = new Intent(activity.context, PPAddLintAlertWifiStep3Activity.class);
                    step3Intent.putExtra("deviceId", activity.deviceId);
                    activity.startActivity(step3Intent);
                    break;
                case -1:
                    activity.requestSsidList();
                    Logger.error("PPAddLintAlertWifiStep2Activity", "COMMIT_EXCEPTION");
                    break;
                default:
                    Logger.error("PPAddLintAlertWifiStep2Activity", "Unknown message");
                    break;
            }
        }
    }
}
