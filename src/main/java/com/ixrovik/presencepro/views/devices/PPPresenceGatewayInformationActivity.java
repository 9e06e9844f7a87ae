/*
 * Shows one gateway device's details and lets the user rename it, delete it after confirmation, or
 * open the add-device screen for it. The device id, title, connection flag and type come from
 * intent extras, and the id drives a parameter request whose success callback fills in the model
 * and firmware rows. All requests go through the shared DeviceManager singleton, and replies reach
 * onSuccess or onFailure keyed by a numeric request type. The ResponseHandler is registered under
 * logTag in onResume and unregistered in onPause, so that span brackets when the screen takes
 * replies.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;

import java.util.List;

public class PPPresenceGatewayInformationActivity extends Activity implements ResponseListener {

	private static final String logTag = "PPPresenceGatewayInformationActivity";
	/**
	 * Static and overwritten on every onCreate, so it points at the most recently created
	 * instance. The add-device intent is built from it.
	 */
	public static Context activeContext;
	/**
	 * Shared singleton; parameter results are read back from it through getParameters, not from
	 * the callback's obj argument.
	 */
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	/**
	 * Stays null when the intent has no extras, yet is still passed to requestDeviceParameters in
	 * onResume and to getDeviceFirmware.
	 */
	private String deviceId = null;
	private String deviceType = null;
	private String title = null;
	private String deviceName = null;
	private TextView connectionText = null;
	private TextView titleText = null;
	private TextView modelText = null;
	private TextView deviceIdText = null;
	private TextView firmwareText = null;
	private EditText deviceNameEdit = null;
    private Button addDevicesButton = null;
	private Button deleteDeviceButton = null;
	private Button backButton = null;
	private RelativeLayout deviceNameLayout = null;
	private RelativeLayout deviceIdLayout = null;
	private RelativeLayout modelLayout = null;
	private RelativeLayout firmwareLayout = null;
	private RelativeLayout cancelNameLayout = null;
	private AlertDialog.Builder deleteDialogBuilder;
	/**
	 * Set from the "connection" extra, defaulting to false; it only picks which connection string
	 * is shown.
	 */
	private boolean connected = false;
	private final ActivityStack activityStack = ActivityStack.getInstance();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ppsmart_plug_gateway_detail);

		activeContext = this;
		this.activityStack.push(this);
		// Must come after setContentView, because findViewById looks views up in the inflated
		// layout.
		initViews();
	}

	private void initViews() {
		connectionText = (TextView) findViewById(R.id.tv_device_connection);
		titleText = (TextView) findViewById(R.id.tv_title);
		deviceIdText = (TextView)findViewById(R.id.tv_deviceid_value);
		modelText = (TextView)findViewById(R.id.tv_model_value);
		firmwareText = (TextView)findViewById(R.id.tv_firmware_value);
		deviceNameEdit = (EditText)findViewById(R.id.et_device_name);
		addDevicesButton = (Button)findViewById(R.id.btn_add_devices);
		deleteDeviceButton = (Button)findViewById(R.id.btn_delete_device);

		addDevicesButton.setOnClickListener(clickListener);
		deleteDeviceButton.setOnClickListener(clickListener);

		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);


		deviceNameLayout = (RelativeLayout)findViewById(R.id.layout_devicename_edit);
		deviceIdLayout = (RelativeLayout)findViewById(R.id.layout_deviceid_edit);
		modelLayout = (RelativeLayout)findViewById(R.id.layout_device_model);
		firmwareLayout = (RelativeLayout)findViewById(R.id.layout_firmware);
		firmwareLayout.setVisibility(View.VISIBLE);
		cancelNameLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
		cancelNameLayout.setOnClickListener(clickListener);

		deviceNameLayout.setBackgroundResource(R.drawable.bg_round);
		// The cast requires the parent to be a LinearLayout; these margins are raw pixels, not dp.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)deviceNameLayout.getLayoutParams();
		param.topMargin = 10;
		param.bottomMargin = 10;
		deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
		modelLayout.setBackgroundResource(R.drawable.bg_rect);
		firmwareLayout.setBackgroundResource(R.drawable.bg_round_bottom);
		// Without extras the header, name and id keep their layout text and deviceId remains null.
		if(getIntent().getExtras() != null){
			deviceId = getIntent().getStringExtra("deviceId");
			title = getIntent().getStringExtra("title");
			connected = getIntent().getBooleanExtra("connection", false);
			deviceType = getIntent().getStringExtra("deviceType");

			if(title != null){
				titleText.setText(title);
			}
			if(connected != false){
				connectionText.setText(getString(R.string.gateway_connection));
			} else {
				connectionText.setText(getString(R.string.gateway_disconnection));
			}
			// onResume runs right after onCreate and issues the same request again, so the first
			// showing sends two parameter requests.
			deviceManager.requestDeviceParameters(logTag, deviceId);
			deviceNameEdit.setText(title);
			deviceIdText.setText(deviceId);
		}
		// Cached firmware is shown at once and replaced later if the parameter reply carries a
		// "firmware" entry.
		firmwareText.setText(PPApp.session.getDeviceFirmware(deviceId));
		deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action saves; returning false leaves the event unconsumed, so the
				// editor's default Done handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					deviceName = deviceNameEdit.getText().toString();
					Logger.debug("PPDeviceNameEditActivity", "DeviceName = " + deviceName);
					JSONObject json = new JSONObject();
					try {
						// The new name travels under the "desc" key.
						json.put("desc", deviceName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Sent even for blank or whitespace-only text; only the local header update
					// below is filtered.
					deviceManager.updateDevice(logTag, deviceId, json);
					// The header and PPDeviceWebViewActivity.deviceDescription change only if something
					// remains after stripping spaces and newlines. For example, "  \n" becomes "",
					// so the old title stays.
					if(!deviceName.replace(" ", "").replace("\n","").equals("")){
						titleText.setText(deviceName);
						PPDeviceWebViewActivity.deviceDescription = deviceName;
						Logger.debug("PPDeviceNameEditActivity", "m_sDesc=" +deviceName);
					}
				}
				return false;
			}
		});
		deviceNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any non-empty text, including only spaces, shows the clear-name control.
				deviceName = deviceNameEdit.getText().toString();
				if(deviceName != null){
					if(!deviceName.equals("")){
						cancelNameLayout.setVisibility(View.VISIBLE);
					} else {
						cancelNameLayout.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * One listener serves all four clickable views by switching on the view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_delete_device:
				showDeleteDialog(title);
				break;
			case R.id.btn_add_devices:
				// Built from the static activeContext, which is the most recently created instance
				// of this screen. It passes this gateway's id and type plus a deviceTypeDependency
				// flag of true.
				Intent intent = new Intent(activeContext, PPAddDeviceActivity.class);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceType", deviceType);
				intent.putExtra("deviceTypeDependency", true);
				startActivity(intent);
				break;
			case R.id.layout_name_cancel:
				// Clearing the text also fires onTextChanged, which hides the control as well; the
				// case then falls into default, which only breaks.
				deviceNameEdit.setText("");
				cancelNameLayout.setVisibility(View.GONE);
			default:
				break;
			}
				
		}
	};

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				// The loading indicator shown here is dismissed at the top of onSuccess. The
				// negative button needs no action because the dialog closes itself.
				deviceManager.removeDevice(logTag, deviceId);
				LoadingIndicator.show(PPPresenceGatewayInformationActivity.this, false);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	@Override
	public void onSuccess(int requestType, int arg1, int arg2, Object obj,
			String requestId) {
		// Dismissed on success of any request type, not only deletion.
		if(LoadingIndicator.isShowing()){
			LoadingIndicator.dismiss();
		}
		switch (requestType) {
		// Walks every parameter set, keeps those whose device id matches this gateway, and copies
		// the "model" and "firmware" values into their rows. Other names are only logged. If
		// several entries share a name, the last one wins.
		case 170: // device parameters
			{
				deviceManager.getParameters();
				List<PPDeviceParameterModel> parametersModel = deviceManager.getParameters();
				for (PPDeviceParameterModel currentParamModel : parametersModel) {
					Logger.debug(logTag, "currentParamModel Device id = "+ currentParamModel.getDeviceId());
					if (currentParamModel.getDeviceId().equals(deviceId)) {

						for (int i = 0; i < currentParamModel
								.getDeviceParametersInfoModel().size(); i++) {
							Logger.debug(logTag, "getDeviceParametersInfoModel Name = "+
									currentParamModel
									.getDeviceParametersInfoModel().get(i)
									.getName());
							if (currentParamModel
									.getDeviceParametersInfoModel().get(i)
									.getName().equals("model")) {
								modelText.setText(currentParamModel.getDeviceParametersInfoModel().get(i).getValue());
								
							} else if (currentParamModel
									.getDeviceParametersInfoModel().get(i)
									.getName().equals("firmware")) {                
                                firmwareText.setText(currentParamModel.getDeviceParametersInfoModel().get(i).getValue());

							}
						}
					}
				}
				Logger.debug(logTag, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
				break;
			}
		case 155: // delete device
			{
				// A confirmed deletion closes this screen.
				finish();
				Logger.debug(logTag, "REQ_DELETE_DEVICE SUCCESS");
				break;
			}
		case 154: // update device
			{
				Logger.debug(logTag, "REQ_PUT_UPDATE_DEVICE SUCCESS");
				break;
			}
		}
		
	}
	
	@Override
	public void onFailure(int requestType, int arg1, int arg2, Object obj,
			String requestId) {
		// The Message is taken from the handler's pool and recycled at the end without being sent;
		// failures are only logged.
		Message msg = responseHandler.obtainMessage(requestType, arg1, arg2, obj);
		switch (requestType) {
		case 170: // device parameters
			{
				Logger.error(logTag, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
				break;
			}
		case 155: // delete device
			{
				Logger.error(logTag, "REQ_DELETE_DEVICE FAILURE");
				break;
			}
		case 154: // update device
			{
				Logger.error(logTag, "REQ_PUT_UPDATE_DEVICE FAILURE");
				break;
			}
		}
		msg.recycle();
	}

	private void showDeleteDialog(String title) {
		deleteDialogBuilder = new AlertDialog.Builder(this);
		// With title "Hall" the text reads delete_gateway_message, a space, "Hall", a space, then
		// paired_sensor_delete.
		deleteDialogBuilder.setMessage(getResources().getString(R.string.delete_gateway_message) + " " + title + " " + getString(R.string.paired_sensor_delete));
		deleteDialogBuilder.setPositiveButton(R.string.confirm, dialogClickListener);
		deleteDialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);
		AlertDialog alert = deleteDialogBuilder.create();
		alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		deviceManager.registerHandler(this.responseHandler, logTag);
		// Re-requesting on every resume refreshes model and firmware whenever the screen returns
		// to the foreground.
		deviceManager.requestDeviceParameters(logTag, deviceId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters with the same logTag key used to register.
		deviceManager.unregisterHandler(logTag);
	}
}
