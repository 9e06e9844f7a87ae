/*
 * Lets the user edit a device's name and, for some device types, its electricity rate, then saves
 * both to the server through the shared managers. onCreate reads the device id, title, type and
 * OOBE flag from the Intent, builds the views in initViews, then switches to either the OOBE
 * layout (add-more and done buttons) or the default layout. Saving is a chain of requests: the
 * billing update goes first, and its success or failure triggers the device description update,
 * whose success closes every activity on ActivityStack. For most device types a separate chain
 * runs on start: updating the currency-country user property leads to a countries request, then a
 * billing info request, then a user property request. All replies arrive through onSuccess and
 * onFailure, which switch on the request type.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.manager.CountryManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * FILE : PPDeviceNameEditActivity.java
 * COMMENT : 장비 정보 설정 화면 - Device name, Electric rate
 * </pre>
 */
public class PPDeviceNameEditActivity extends Activity implements ResponseListener
{
	/**  Log tag 설정 */
	private static final String logTag = "PPDeviceNameEditActivity";
	/**  Edit Text/ Text View 선언 */
	private EditText deviceNameEdit = null;
	private EditText electricRateEdit = null;
	private TextView deviceIdText = null;
	private TextView deviceIdMonsterText = null;
	private TextView firmwareText = null;
	private TextView instructionsText = null;
	private TextView titleText = null;
	private TextView kwattText = null;
	private TextView unitText = null;
	/**  Button 선언 */
	private Button backButton = null;
	private Button cancelButton = null;
	/**  Layout 설정 */
	private LinearLayout backgroundLayout;
	private RelativeLayout deviceNameLayout = null;
	private RelativeLayout deviceIdEditLayout = null;
	private RelativeLayout deviceIdMonsterLayout = null;
	private RelativeLayout firmwareLayout = null;
	private RelativeLayout electricRateLayout = null;
	private RelativeLayout currencyUnitLayout = null;
	private String deviceId = null;
	private String deviceName = null;
	private String deviceType = null;
	private String electricRate = null;
	private String title = null;
	private ImageView nameCancelIcon = null;
	private ImageView unitCancelIcon = null;
	private String rateUnitPrefix = null;
	private RelativeLayout nameCancelLayout = null;
	private RelativeLayout unitCancelLayout = null;
	private PPCountryInfoModel countryInfo = null;
	private String[] pendingStrings = null;
	private PPBillingInfoModel billingInfo;
	private static ArrayList<PPCountryInfoModel> countryList;
	private boolean oobeMode = false;
	private boolean addingMore = false;
	private ImageLoader iconDialog;
	private TextView deviceIconText = null;
	private Button addMoreButton = null;
	private Button doneAddingButton = null;
	private Button deleteDeviceButton = null;
	
	/**
	 * Static handle to the live instance, used by the delete dialog listeners to show
	 * LoadingIndicator and read strings; onDestroy clears it only if it still points at this
	 * instance, so an older instance being destroyed does not null out a newer one.
	 */
	public static Context context;

	/** Manager 선언 */
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final CountryManager countryManager = CountryManager.getInstance();
	private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();
	/**
	 * Single response handler shared by the device, country and user property managers; every
	 * reply routed through it lands in onSuccess or onFailure below.
	 */
	private final ResponseHandler requestCallbacks = new ResponseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		Intent getting = getIntent();
		// The extras are read before initViews runs, because initViews branches on deviceType and
		// title and fills the id and firmware rows from deviceId.
		deviceId = getting.getStringExtra("DEVICEID");
		title = getting.getStringExtra("TITLE");
		deviceType = getting.getStringExtra("DEVICETYPE");
		oobeMode = getting.getBooleanExtra("isOOBE", false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_name_edit);
		initViews();

		// setupOobeLayout and setupDefaultLayout both look up views and change visibilities, so
		// they must run after initViews has inflated and wired the layout.
		if (oobeMode)
			setupOobeLayout();
		else
			setupDefaultLayout();

		activityStack.push(this);
	}

	/** onResume */
	@Override
	protected void onResume()
	{
		super.onResume();
		// The handler is registered under logTag on resume and removed under the same key on
		// pause, so both calls must keep using the same tag.
		deviceManager.registerHandler(requestCallbacks, logTag);
		countryManager.registerHandler(requestCallbacks, logTag);
		userPropertyManager.registerHandler(requestCallbacks, logTag);
	}

	/** onPause */
	@Override
	protected void onPause()
	{
		super.onPause();
		deviceManager.unregisterHandler(logTag);
		countryManager.unregisterHandler(logTag);
		userPropertyManager.unregisterHandler(logTag);
	}

	/** onDestroy */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Compare by identity so that only this instance clears the shared static field.
		if (context == this)
			context = null;
	}

	/** Handles Back press */
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	/** 단말의 configuration을 변경한 경우 Check */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LinearLayout layout = (LinearLayout)findViewById(R.id.rl_edit_titlebar);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)layout.getLayoutParams();
		// Sets the title bar height to 52dp in landscape and 54dp in portrait; other orientation
		// values leave the height unchanged.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			param.height = AppUtils.dpToPx(this, 52.0);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			param.height = AppUtils.dpToPx(this, 54.0);
		}
	}
	
	/**
	 * Request에 대한 정보를 수신한 경우 Callback function<br>
	 * <p>
	 * handler를 통해서 activity 와 연결된 경우
	 * Connection Manager를 통해 서버로 부터 받은 Request에 대한 정보를
	 * 받을 수 있는 Callback function
	 * 각 요청별로 결과값을 처리할 수 있도록 구현
	 * </p>
	 *
	 * @param requestType Request type 
	 * @param arg1 성공관련 인자
	 * @param arg2 실패관련 인자
	 * @param object response data
	 * @param body response String
	 */
	@Override
	public void onSuccess(int requestType, int arg1, int arg2, Object object, String body)
	{
		switch (requestType)
		{
			// Billing update succeeded: format the saved rate into the rate field, then send the
			// device description update, which is the second step of the save chain.
			case 256:
			{
				this.onElectricRateSaved();
				this.updateDeviceDesc(this.deviceName);

				Logger.debug(logTag, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
				break;
			}

			// Billing info arrived, so refresh the rate unit label and then ask for the
			// currency-country user property.
			case 255:
			{
				this.showCurrencyUnit();

				userPropertyManager.requestUserProperty(logTag, "user-currencyCountry");

				Logger.debug(logTag, "REQ_GET_BILLING_INFORMATION SUCCESS");
				break;
			}
				
				
			// On success every activity on ActivityStack is finished. When the user chose to add
			// more devices, the add-device list then opens again.
			case 154:
			{
				// Device update succeeded: close the loading indicator, finish the whole activity
				// stack, and reopen the add-device list only when the OOBE add-more button started
				// the save.
				if (LoadingIndicator.isShowing())
					LoadingIndicator.dismiss();
				activityStack.finishAll();
				if (addingMore)
					startActivity(new Intent(this, PPAddDeviceActivity.class));
				Logger.debug(logTag, "REQ_PUT_UPDATE_DEVICE SUCCESS");
				break;
			}

			// Device removal succeeded, so only this screen closes.
			case 155:
			{
				if (LoadingIndicator.isShowing())
					LoadingIndicator.dismiss();
				finish();
				Logger.debug(logTag, "REQ_DELETE_DEVICE SUCCESS");
				break;
			}

			// Countries arrived, which is the point in the startup chain where billing info is
			// requested.
			case 139:
			{
				deviceManager.requestBillingInfo(logTag);
				Logger.debug(logTag, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
				break;
			}

			case 201:
				Logger.debug(logTag, "REQ_GET_USER_PROPERTIES SUCCESS");
				break;

			// The currency-country property was stored, so the country list is requested next,
			// continuing toward billing info.
			case 203:
			{
				if (LoadingIndicator.isShowing())
				{
					LoadingIndicator.dismiss();
				}

				countryManager.requestCountries(logTag);
				Logger.debug(logTag, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
				break;
			}

			default:
				break;
		}
	}
	
	/**
	 * Request에 대한 결과 실패를 받은 경우 Callback function<br>
	 * <p>
	 * handler를 통해서 activity 와 연결된 경우
	 * Connection Manager를 통해 서버로 부터 받은 Request에 대한 결과에 대해
	 * 받을 수 있는 Callback function
	 * 각 요청별로 결과값을 처리할 수 있도록 구현
	 * </p>
	 * 
	 * @param requestType Request type 
	 * @param arg1 성공관련 인자
	 * @param arg2 실패관련 인자
	 * @param object response data
	 * @param body response String
	 */
	@Override
	public void onFailure(int requestType, int arg1, int arg2, Object object, String body)
	{
		// The indicator is dismissed up front for every failure type, so no branch below leaves it
		// on screen.
		if (LoadingIndicator.isShowing())
			LoadingIndicator.dismiss();

		switch (requestType)
		{
			// A failed billing update still sends the description update, so a new device name is
			// saved even when the rate is rejected.
			case 256:
				this.updateDeviceDesc(this.deviceName);
				Logger.error(logTag, "REQ_PUT_UPDATE_BILLING_INFORMATION FAILURE");
				break;

			case 255:
				Logger.error(logTag, "REQ_GET_BILLING_INFORMATION FAILURE");
				break;
				
			// A failed device update closes only this activity, unlike success, which finishes the
			// whole stack.
			case 154:
				finish();
				Logger.error(logTag, "REQ_PUT_UPDATE_DEVICE FAILURE");
				break;

			case 139:
				Logger.error(logTag, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
				break;

			case 201:
				Logger.error(logTag, "REQ_GET_USER_PROPERTIES FAILURE");
				break;

			case 203:
			{
				if (LoadingIndicator.isShowing())
					LoadingIndicator.dismiss();
				Logger.error(logTag, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
				break;
			}

			default:
				break;
		}
	}

	/** Button ClickListener */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.btn_back:// 확인 
				{
					// Saving from this button needs a network connection and non-OOBE mode;
					// otherwise the screen just closes without sending anything.
					if (AppUtils.isNetworkAvailable() && !oobeMode)
					{
						deviceName = deviceNameEdit.getText().toString();

						// The blank check strips only spaces and newlines, so a name made of tabs
						// counts as non-blank; for a non-blank name the title and the web view's
						// shared description are updated before the server confirms.
						if (!deviceName.replace(" ", "").replace("\n", "").equals(""))
						{
							titleText.setText(deviceName);
							PPDeviceWebViewActivity.deviceDescription = deviceName;
							Logger.debug(logTag, "m_sDesc=" + deviceName);
						}

						// An empty rate field falls back to the rate stored in billingInfo, so the
						// billing request is never sent with an empty value typed by the user.
						if (electricRateEdit.getText().toString().equals(""))
							electricRate = billingInfo.getBillingRateValue();
						else
							electricRate = electricRateEdit.getText().toString();

						// A blank name stops the save with an error dialog; otherwise the billing
						// update starts the save chain, and its reply then triggers the
						// description update.
						if (deviceName.replace(" ", "").replace("\n", "").equals(""))
						{
							showErrorDialog(getString(R.string.input_device_name));
						} else
						{
							updateElectricityBilling();
						}
					} else
					{
						PPDeviceNameEditActivity.this.finish();
					}
				}
					break;

				case R.id.btncancel:// 취소 
					finish();
					break;

				// The clear icon and its surrounding layout act the same: empty the name field,
				// hide the clear icon, and show the keyboard on the name field.
				case R.id.layout_name_cancel:
				case R.id.iv_name_cancel:// name default
				{
					deviceNameEdit.setText("");
					nameCancelIcon.setVisibility(View.GONE);
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(deviceNameEdit, 0);
				}
					break;

				// Same as the name clear, but for the rate field, and it also blanks the unit
				// label next to it.
				case R.id.layout_unit_cancel:
				case R.id.iv_unit_cancel:// rate default
				{
					electricRateEdit.setText("");
					kwattText.setText("");
					unitCancelIcon.setVisibility(View.GONE);
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(electricRateEdit, 0);
				}
					break;

				// Tapping the rate field swaps any formatted display text back to the raw rate
				// string and moves the cursor to its end.
				case R.id.et_electric_rate:
					electricRateEdit.setText(electricRate);
					electricRateEdit.setSelection(electricRateEdit.length());
					break;

				// Tapping the currency unit row requests the country list, and that reply then
				// requests billing info.
				case R.id.layout_currency_unit:// rate unit 변경  
				{
					countryManager.requestCountries(logTag);
				}
					break;
			}
		}
	};

	/**
	 * Called by the OOBE add-more and done buttons. It reads the name, rejects blank names the
	 * same way as the back button, then sends the billing update when the rate row is visible, or
	 * goes straight to the description update when it is hidden.
	 */
	public void saveDevice()
	{
		deviceName = deviceNameEdit.getText().toString();
		if ("".equals(deviceName.replace(" ", "").replace("\n", "")))
		{
			showErrorDialog(getString(R.string.input_device_name));
		} else
		{
			if (electricRateLayout.getVisibility() == View.VISIBLE)
			{
				// 전기료 설정 
				updateElectricityBilling();
			} else
			{
				// 디바이스 설명 업데이트 
				updateDeviceDesc(deviceName);
			}
		}
	}

	/**
	 * Sends {"id": billing rate id as a string, "value": electricRate}; a JSONException is only
	 * printed, and the request is still sent with whatever was put so far.
	 */
	private void updateElectricityBilling()
	{
		JSONObject typeData = new JSONObject();
		String billingRateId = Integer.toString(billingInfo.getBillingRateId());

		try
		{
			typeData.put("id", billingRateId);
			typeData.put("value", electricRate);
		} catch (JSONException je)
		{
			je.printStackTrace();
		}

		deviceManager.updateBillingInfo(logTag, typeData);
	}

	/**
	 * Sends the new description with newDevice set to false; a JSONException is only printed and
	 * the update is still sent for deviceId.
	 */
	private void updateDeviceDesc(String desc)
	{
		JSONObject object = new JSONObject();

		try
		{
			object.put("desc", desc);
			object.put("newDevice", Boolean.valueOf(false)); 
		} catch (JSONException je)
		{
			je.printStackTrace();
		}

		deviceManager.updateDevice(logTag, deviceId, object);
	}

	/** Electric Rate UI Setting */
	private void showCurrencyUnit()
	{
		// The unit label is overwritten only when the manager returns non-empty text, so an empty
		// reply keeps the current label.
		String billingRateText = deviceManager.getBillingRateText();

		if (!StringUtil.isEmpty(billingRateText))
		{
			kwattText.setText(billingRateText);
		}
	}

	/**
	 * Stores a non-blank rate in the session and, when rateUnitPrefix is set, writes a display
	 * string into the rate field. Rates with one decimal digit get a trailing zero, rates with
	 * none get ".00", and rates with two or more are kept as is. For example, "0.1" gives suffix
	 * ".1", whose length 2 is under 3, so the text becomes prefix + "0.10 " + the kwatt string.
	 * "5" becomes "5.00 ", and "0.12" stays "0.12 ".
	 */
	private void onElectricRateSaved()
	{
		if (electricRate != null && !electricRate.trim().isEmpty())
		{
			PPApp.session.setElectricRate(electricRate);

			if (rateUnitPrefix != null)
			{
				StringBuilder prefix = new StringBuilder();
				prefix.append(rateUnitPrefix);
				prefix.append(electricRate);

				if (electricRate.contains("."))
				{
					int index = electricRate.indexOf(".");
					String suffix = electricRate.substring(index);

					Logger.debug(logTag, "IndexOf =  " + index);
					Logger.debug(logTag, "m_sElecRate =  " + suffix);

					// The suffix includes the dot, so a length under 3 means at most one digit
					// after it; "0." also lands here and gets only a single added zero.
					if (suffix.length() < 3)
					{
						kwattText.setText("");

						StringBuilder text = prefix.append("0 ").append(getResources().getString(R.string.kwatt));
						electricRateEdit.setText(text.toString());

					} else
					{

						StringBuilder text = prefix.append(" ").append(getResources().getString(R.string.kwatt));
						electricRateEdit.setText(text.toString());
					}

				} else
				{
					StringBuilder text = prefix.append(".00 ").append(getResources().getString(R.string.kwatt));
					electricRateEdit.setText(text.toString());
				}
			}

			Logger.debug(logTag, "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
		}
	}

	/**
	 * OOBE setup: shows the device type icon, hides cancel (INVISIBLE, so it keeps its space), the
	 * editable id row and delete, and points both new buttons at saveDevice with addingMore set
	 * first, so the device update reply knows whether to reopen the add-device list.
	 */
	public void setupOobeLayout()
	{
		addMoreButton = (Button)findViewById(R.id.btn_add_more);
		doneAddingButton = (Button)findViewById(R.id.btn_done_adding);
		instructionsText = (TextView)findViewById(R.id.tv_instructions);

		iconDialog = new ImageLoader(this);

		deviceIconText = (TextView)findViewById(R.id.iv_device_icon);

		DeviceManager.getInstance().getDeviceById(this.deviceId);

		if (deviceType != null)
		{
			deviceIconText = (TextView)findViewById(R.id.iv_device_icon);

			deviceIconText.setTypeface(PPApp.iconTypeface);

			// deviceType must be a numeric string here; Integer.parseInt throws
			// NumberFormatException otherwise.
			String iconString = deviceManager.getIconForType(Integer.parseInt(deviceType));

			deviceIconText.setText(iconString);
		}

		cancelButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.VISIBLE);

		deviceIdEditLayout.setVisibility(View.GONE);

		deleteDeviceButton.setVisibility(View.GONE);

		addMoreButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addingMore = true;

						saveDevice();
					}
				});

		doneAddingButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addingMore = false;

						saveDevice();
					}
				});
	}

	/**
	 * Outside OOBE, the add-more, done, icon and instruction views are removed from the layout
	 * with GONE, so saving goes only through the back button.
	 */
	public void setupDefaultLayout()
	{
		addMoreButton = (Button)findViewById(R.id.btn_add_more);
		doneAddingButton = (Button)findViewById(R.id.btn_done_adding);
		deviceIconText = (TextView)findViewById(R.id.iv_device_icon);
		instructionsText = (TextView)findViewById(R.id.tv_instructions);

		addMoreButton.setVisibility(View.GONE);
		doneAddingButton.setVisibility(View.GONE);
		deviceIconText.setVisibility(View.GONE);
		instructionsText.setVisibility(View.GONE);
	}

	/**
	 * Looks up and styles every row, picks row visibility from deviceType, wires the click,
	 * editor, touch and text listeners, and may start the currency-country request. onCreate calls
	 * it before either layout setup method, which rely on the buttons and rows it assigns.
	 */
	public void initViews()
	{
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);

		cancelButton = (Button)findViewById(R.id.btncancel);
		cancelButton.setOnClickListener(clickListener);

		deleteDeviceButton = (Button)findViewById(R.id.btn_delete_device);
		// Delete hands dialogClickListener and the positive/negative labels to
		// LoadingIndicator.show; the actual removal happens only in that listener's positive
		// branch.
		deleteDeviceButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						DialogInterface.OnClickListener positiveButtonClickListener = dialogClickListener;

						LoadingIndicator.show(context, 40, positiveButtonClickListener, new String[] { context.getString(R.string.positive), context.getString(R.string.negative) });
					}
				});

		nameCancelIcon = (ImageView)findViewById(R.id.iv_name_cancel);
		nameCancelIcon.setOnClickListener(clickListener);

		nameCancelLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
		nameCancelLayout.setClickable(true);
		nameCancelLayout.setOnClickListener(clickListener);

		unitCancelLayout = (RelativeLayout)findViewById(R.id.layout_unit_cancel);
		unitCancelLayout.setOnClickListener(clickListener);

		unitCancelIcon = (ImageView)findViewById(R.id.iv_unit_cancel);
		unitCancelIcon.setOnClickListener(clickListener);

		deviceNameLayout = (RelativeLayout)findViewById(R.id.layout_devicename_edit);
		deviceNameLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

		deviceIdMonsterLayout = (RelativeLayout)findViewById(R.id.layout_deviceid_monster);
		deviceIdMonsterLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);

		firmwareLayout = (RelativeLayout)findViewById(R.id.layout_firmware);
		firmwareLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);

		deviceIdEditLayout = (RelativeLayout)findViewById(R.id.layout_deviceid_edit);
		deviceIdEditLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

		// For the type codes 2012 and 2013, the read-only id row and the firmware row are shown
		// instead of the editable id row; any other type gets the reverse.
		if (deviceType.equals("2012") || deviceType.equals("2013"))
		{
			deviceIdMonsterLayout.setVisibility(View.VISIBLE);
			firmwareLayout.setVisibility(View.VISIBLE);
			deviceIdEditLayout.setVisibility(View.GONE);
		} else
		{
			deviceIdMonsterLayout.setVisibility(View.GONE);
			firmwareLayout.setVisibility(View.GONE);
			deviceIdEditLayout.setVisibility(View.VISIBLE);
		}

		electricRateLayout = (RelativeLayout)findViewById(R.id.layout_elecrate_edit);
		electricRateLayout.setBackgroundResource(R.drawable.bg_round_light_rect);

		currencyUnitLayout = (RelativeLayout)findViewById(R.id.layout_currency_unit);
		currencyUnitLayout.setBackgroundResource(R.drawable.bg_round_light_rect);
		currencyUnitLayout.setOnClickListener(clickListener);

		deviceNameEdit = (EditText)findViewById(R.id.et_device_name);
		electricRateEdit = (EditText)findViewById(R.id.et_electric_rate);

		electricRateEdit.setSelection(electricRateEdit.length());
		electricRateEdit.setOnClickListener(clickListener);

		deviceIdText = (TextView)findViewById(R.id.tv_deviceid_value);
		deviceIdMonsterText = (TextView)findViewById(R.id.tv_deviceid_value_monster);
		firmwareText = (TextView)findViewById(R.id.tv_firmware_value);
		kwattText = (TextView)findViewById(R.id.tv_kwatt);
		unitText = (TextView)findViewById(R.id.tv_unit);

		if (deviceType != null)
		{
			// These nine type codes hide both rate rows. 10035 and 10036 show the rate row but not
			// the currency row, and restyle the backgrounds so that name and rate form one joined
			// top and bottom group. Any other type keeps the visibility set in the layout.
			if (deviceType.equals("10014") || deviceType.equals("10017") || deviceType.equals("10031") || deviceType.equals("10033") || deviceType.equals("10034") || deviceType.equals("6") || deviceType.equals("4") || deviceType.equals("10019") || deviceType.equals("10037"))
			{
				electricRateLayout.setVisibility(View.GONE);
				currencyUnitLayout.setVisibility(View.GONE);
			} else if (deviceType.equals("10035") || deviceType.equals("10036"))
			{
				electricRateLayout.setVisibility(View.VISIBLE);
				currencyUnitLayout.setVisibility(View.GONE);

				deviceNameLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
				electricRateLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
			}
		}

		// Fresh models and a new country list are created on each call; countryList is static, so
		// this also resets the list shared by all instances.
		billingInfo = new PPBillingInfoModel();
		countryInfo = new PPCountryInfoModel();
		countryList = new ArrayList<PPCountryInfoModel>();
		deviceIdText.setText(deviceId);
		deviceIdMonsterText.setText(deviceId);
		firmwareText.setText(PPApp.session.getFirmwareVersion(deviceId));

		titleText = (TextView)findViewById(R.id.tv_title);
		backgroundLayout = (LinearLayout)findViewById(R.id.ll_background);

		if (PPApp.session.isDeveloperMode())
			backgroundLayout.setBackgroundResource(R.color.developer_mode);

		if (deviceType != null)
		{
			// Every type except these five codes sets the currency country, which starts the
			// startup request chain through onSuccess.
			if (!(deviceType.equals("10014") || deviceType.equals("10017") || deviceType.equals("10031") || deviceType.equals("10033") || deviceType.equals("10034")))
			{
				userPropertyManager.updateUserProperty(logTag, "user-currencyCountry", "United States");
			}
		}

		// A non-empty title prefills the name field with the cursor at its end, and only then is
		// the Hangul-blocking filter attached.
		if (!title.equals(""))
		{
			titleText.setText(title.toString());
			deviceNameEdit = (EditText)findViewById(R.id.et_device_name);
			deviceNameEdit.setText(title);
			deviceNameEdit.setSelection(deviceNameEdit.length());
			deviceNameEdit.setFilters(new InputFilter[] { nameFilter });
		}

		deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{

						// Returning false leaves the IME action unconsumed, so the default
						// handling still runs; NEXT also clears the rate field and unit label
						// before focus moves there.
						if (actionId == EditorInfo.IME_ACTION_DONE)
						{
							deviceName = deviceNameEdit.getText().toString();

							Logger.debug(logTag, "DeviceName = " + deviceName);

						} else if (actionId == EditorInfo.IME_ACTION_NEXT)
						{
							kwattText.setText("");
							electricRateEdit.setText("");
						}

						return false;
					}
				});

		deviceNameEdit.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Keeps deviceName in step with each edit and shows the clear icon only
						// while the field holds text.
						deviceName = deviceNameEdit.getText().toString();

						if (deviceName != null)
						{
							if (!deviceName.equals(""))
							{
								nameCancelIcon.setVisibility(View.VISIBLE);
							} else
							{
								nameCancelIcon.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{ 
					}

					@Override
					public void afterTextChanged(Editable s)
					{ 
					}
				});

		electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// DONE on the rate field captures both the name and the rate, so a later
						// save uses the values typed last.
						if (actionId == EditorInfo.IME_ACTION_DONE)
						{
							deviceName = deviceNameEdit.getText().toString();
							electricRate = electricRateEdit.getText().toString();
							Logger.debug(logTag, "ElecRate = " + electricRate);
						}

						return false;
					}
				});

		electricRateEdit.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// On the first touch the formatted display text is replaced with the raw
						// rate before editing; returning false lets the normal touch and focus
						// handling go on.
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							kwattText.setText("");
							electricRateEdit.setText(electricRate);
							electricRateEdit.setSelection(electricRateEdit.length());
						}

						return false;
					}
				});

		electricRateEdit.addTextChangedListener(new TextWatcher()
				{

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// electricRate follows every edit, including programmatic setText calls,
						// and the unit label and clear icon are shown only while the field is
						// non-empty.
						electricRate = electricRateEdit.getText().toString();

						if (electricRate != null)
						{
							if (!electricRate.equals(""))
							{
								kwattText.setVisibility(View.VISIBLE);
								unitCancelIcon.setVisibility(View.VISIBLE);
							} else
							{
								kwattText.setVisibility(View.GONE);
								unitCancelIcon.setVisibility(View.GONE);
							}
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void afterTextChanged(Editable s)
					{

					}
				});

		// Without a network connection the loading indicator is shown with mode 4 as soon as the
		// views are built.
		if (!AppUtils.isNetworkAvailable())
			LoadingIndicator.show(this, 4);
	}

	/** Dialog Listener */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				// Confirming delete shows the indicator, sends the removal request and closes the
				// dialog; the success reply then finishes this screen.
				case DialogInterface.BUTTON_POSITIVE:

				{
					LoadingIndicator.show(context, false);

					deviceManager.removeDevice(logTag, deviceId);

					dialog.dismiss();
				}
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
			}
		}
	};

	/** 이름 입력 필터 - 한글 입력은 막음 */
	public InputFilter nameFilter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// A whole inserted chunk made only of Hangul jamo or syllables is replaced with
			// nothing, while returning null keeps the input as typed. A chunk that mixes Hangul
			// with other characters does not match and is kept, and an empty chunk matches and
			// stays empty.
			final String numRegex = "^[ㄱ-ㅣ가-힣" + "]*$";
			Pattern p = Pattern.compile(numRegex);
			Matcher m = p.matcher(source);
			if (m.matches())
			{
				return "";
			}
			return null;
		}
	};

	private void showErrorDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled by back or outside taps; its only button closes it, and
		// the screen stays open so the name can be fixed.
		builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
