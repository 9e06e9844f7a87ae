/*
 * Fetches and shows installation instructions for one device goal. initViews copies the device
 * name, goal text, goal id and the optional type, id and OOBE flag from the launching intent. Each
 * onResume registers the response handler, requests instructions for the goal id and shows a
 * loading indicator, which onSuccess or onFailure dismisses. A reply with code 276 renders the
 * instruction HTML in the web view. The next button either continues the out-of-box flow or
 * returns result 3115 to the caller.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;

public class PPInstallationActivity extends Activity implements ResponseListener {

	/**
	 * Used as both the handler registration key and the request tag, so registering, unregistering
	 * and requests all use the same name.
	 */
	private static final String logTag = PPInstallationActivity.class.getSimpleName();

	private Button backButton = null;
	private Button nextButton = null;
	private TextView scenarioText = null;
	private TextView deviceNameText = null;
	/**
	 * Copied from the launching intent in initViews; deviceType and deviceId stay null unless
	 * present, and the next button forwards them only when they are non-null.
	 */
	private String deviceName = null;
	private String deviceType = null;
	private String goal = null;
	private String goalIdString = null;
	private String deviceId = null;
	private boolean isOobe = false;
	/**
	 * Defaults to 0 when the extras lack goalId. goalIdString is its decimal text, for example 12
	 * becomes "12", and stays null when the intent has no extras at all.
	 */
	private int goalId = 0;
	private WebView detailWebView = null;

	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();
	private final ResponseHandler virtuosoHandler = new ResponseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_installation);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registerHandler in onResume under the same tag, so the handler is registered
		// only while the screen is resumed.
		deviceManager.unregisterHandler(logTag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.registerHandler(virtuosoHandler, logTag);
		// Runs on every resume, so coming back to this screen requests the instructions again.
		deviceManager.requestDeviceInstallation(logTag, goalIdString);
		// Dismissed in onSuccess or onFailure for any response code.
		LoadingIndicator.show(PPInstallationActivity.this, false);
	}

	private void initViews() {

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		deviceNameText = (TextView) findViewById(R.id.tv_device_name);
		scenarioText = (TextView) findViewById(R.id.tv_installation_scenario);
		detailWebView = (WebView) findViewById(R.id.wv_installation_detail);
		nextButton = (Button) findViewById(R.id.btnnext);
		nextButton.setText(R.string.done);
		nextButton.setOnClickListener(clickListener);

		if (null != getIntent().getExtras()) {
			deviceName = getIntent().getExtras().getString("deviceName");
			deviceNameText.setText(deviceName);
			goalId = getIntent().getExtras().getInt("goalId");
			goalIdString = Integer.toString(goalId);
			goal = getIntent().getExtras().getString("goal");
			if (null != getIntent().getExtras().getString("deviceType")) {
				deviceType = getIntent().getExtras().getString("deviceType");
			}
			if (null != getIntent().getExtras().getString("deviceID")) {
				deviceId = getIntent().getExtras().getString("deviceID");
			}
			isOobe = getIntent().getExtras().getBoolean("isOOBE");
			scenarioText.setText(goal);
		}

		// Adds this instance to the shared ActivityStack once views and extras are set up.
		activityStack.push(this);
	}

	@Override
	public void onSuccess(int what, int arg1, int arg2, Object obj, String err) {

		// The indicator is dismissed before the code is checked, so it closes for every reply, not
		// only 276.
		if (LoadingIndicator.isShowing())
			LoadingIndicator.dismiss();

		switch (what) {

		// device installation instructions
		case 276:

			deviceManager.getDeviceInstallation();
			Logger.debug(logTag,
					"Installation = " + deviceManager.getDeviceInstallation().getInstallationDetail());
			// The detail is HTML text, and loadData renders it with the given MIME type and UTF-8
			// charset.
			detailWebView.loadData(deviceManager.getDeviceInstallation().getInstallationDetail(),
					"text/html; charset=UTF-8", null);
			detailWebView.setBackgroundColor(getResources().getColor(R.color.light_blue));

			Logger.debug(logTag, "REQ_GET_DEVICE_INSTALLATION_INSTRUCTIONS SUCCESS");
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailure(int what, int arg1, int arg2, Object obj, String err) {
		if (LoadingIndicator.isShowing())
			LoadingIndicator.dismiss();

		Message msg = virtuosoHandler.obtainMessage(what, arg1, arg2, obj);

		switch (what) {
		case 276:
			Logger.error(logTag, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
			break;

		default:
			break;
		}

		msg.recycle();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.btn_back:
				finish();
				break;

			case R.id.btnnext:

				// In the out-of-box flow, the device details go on to the sharing screen and this
				// screen closes. Otherwise result code 3115 goes back to the caller.
				if (isOobe) {
					Intent intent = new Intent(PPInstallationActivity.this, PPOOBEDeviceSharingActivity.class);
					intent.putExtra("deviceName", deviceName);
					if (null != deviceType) {
						intent.putExtra("deviceType", deviceType);
					}
					if (null != deviceId) {
						intent.putExtra("deviceID", deviceId);
					}
					intent.putExtra("isOOBE", isOobe);
					startActivity(intent);
					finish();
				} else {
					setResult(3115);
					finish();
				}
				break;
			}
		}
	};
}
