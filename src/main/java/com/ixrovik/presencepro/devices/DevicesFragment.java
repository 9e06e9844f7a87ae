/*
 * Shows the user's devices in a pull-to-refresh list and turns scanned QR codes into device
 * registrations. onStart builds the views through setupViews, and onResume registers this fragment
 * with the device and settings managers, handles any scanned code and asks for the device list.
 * The managers answer through onSuccess and onFailure, which branch on the request code. Each list
 * update schedules a silent refresh ten seconds later, so refreshes repeat while results keep
 * arriving, until onStop cancels them; the static updating flag marks a request in flight and
 * gates both silent refreshes and scanned-code handling.
 */
package com.ixrovik.presencepro.devices;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapters.DeviceListAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayVideoActivity;
import com.ixrovik.presencepro.views.devices.PPOOBEDeviceSharingActivity;
import com.ixrovik.presencepro.views.devices.PPScenariosActivity;
import com.ixrovik.presencepro.views.rules.PPRuleNoScrollListView;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.VirtuosoUtil;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.SettingsManager;
import com.ixrovik.virtuoso.models.PPCurrentEnergyUsageModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

import java.util.List;

public class DevicesFragment extends Fragment implements ResponseListener
{

	/**
	 * Built with this fragment as its ResponseListener; setupViews and handleResume register it
	 * with the managers under the "PPDevicesFragment" tag, and onPause removes it.
	 */
	private final Handler eventHandler = new ResponseHandler(this);
	/**
	 * Handler of the hosting activity, fetched in onStart; openGatewayVideo sends a message to it.
	 */
	private Handler activityHandler = null;
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final SettingsManager settingsManager = SettingsManager.getInstance();
	private Button addButton = null;
	private Button editButton = null;
	private Button doneButton = null;
	/**
	 * Number of adapter rows, captured when edit mode is entered.
	 */
	private int itemCount = 0;
	private TextView loadingText = null;
	private PPRuleNoScrollListView deviceListView;
	private RelativeLayout backgroundLayout;
	private List<PPDeviceInfoModel> devices;
	private boolean hasBackgroundCheck = false;
	/**
	 * True while a pull-to-refresh is pending, so that the next onSuccess stops the spinner.
	 */
	private boolean refreshing = false;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * When false, the silent refresh clears updating before it runs, so it sends a request even if
	 * an earlier one never answered; handleResume resets it to false.
	 */
	private boolean silentSuppressed = false;
	private int count = 0;
	/**
	 * Created in setupViews only when null; stopSilentRefresh nulls it together with
	 * refreshHandler, so a later onStart builds a fresh one.
	 */
	private Runnable silentRefreshTask;
	private Handler refreshHandler;
	private DeviceListAdapter deviceAdapter = null;
	private PPCurrentEnergyUsageModel energyModel = null;
	private LayoutInflater inflater = null;
	private String scanUrl = null;
	private String scanParts[] = null;
	private String sessionKey = null;
	private String sessionToken = null;
	private String productId = null;
	private boolean initialized = false;
	private View rootView = null;
	private Dialog helpDialog = null;

	public static boolean scanned = false;
	/**
	 * Shared by all instances. It is set when a device request is sent and cleared by onSuccess,
	 * by onFailure unless resultTwo is -2, and by onStop.
	 */
	public static boolean updating = false;
	public static boolean inBackground = false;
	/**
	 * Scanned text waiting to be handled; handleScannedCode sets it back to null after use, and
	 * onDestroy also clears it.
	 */
	public static String scannedCode = null;
	public static boolean pendingFlag = false;
	/**
	 * Checked before the loading indicator is dismissed for a new device; onStop resets it.
	 */
	public static boolean restartPending = false;
	/**
	 * Set in onStart from getActivity() and used for every intent, dialog and toast here.
	 */
	public static Context activityContext = null;

	/**
	 * Shared by the add, edit and done buttons and by the help overlay's OK button and background.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent editIntent = null;

			switch (v.getId())
			{
			case R.id.btnadd:
				editIntent = new Intent(activityContext, PPAddDeviceActivity.class);
				activityContext.startActivity(editIntent);
				break;
			case R.id.btnedit:
				// Swaps the edit button for done and redraws the rows in edit mode; done reverses
				// both steps.
				deviceAdapter.setEditMode(true);
				editButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				itemCount = deviceAdapter.getCount();
				deviceAdapter.notifyDataSetChanged();
				break;
			case R.id.btndone:
				deviceAdapter.setEditMode(false);
				editButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
				deviceAdapter.notifyDataSetChanged();
				break;
			case R.id.btn_okay:
			case R.id.rl_camera_device_overlayLayout:
				// Either tap closes the overlay and stores that the help should not be shown
				// again, so handleResume skips showHelpOverlay after that.
				helpDialog.dismiss();
				PPApp.session.setShowDeviceHelp(false);
				break;
			}
		}
	};

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int id)
		{
			switch (id)
			{
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept for setupViews, which inflates the list header with it.
		this.inflater = inflater;
		return inflater.inflate(R.layout.devices_fragment, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Views are wired here rather than in onCreateView, so each new start runs setupViews
		// again: it re-registers the handler and reissues the settings and device requests.
		rootView = getView();
		activityContext = getActivity();
		// The cast throws if the host is anything other than a PresenceActivity.
		activityHandler = ((PresenceActivity) activityContext).getHandler();
		// A fresh handler on each start replaces the one that stopSilentRefresh discarded in
		// onStop.
		refreshHandler = new Handler();

		setupViews();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showHelpOverlay()
	{
		// Full-screen translucent dialog. The app name is inserted into the formatted help text,
		// and both the OK button and the background close it through clickListener.
		helpDialog = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
		helpDialog.setContentView(R.layout.help_overlay_cameras_devices);
		RelativeLayout helpOverlayLayout = (RelativeLayout) helpDialog.findViewById(R.id.rl_camera_device_overlayLayout);
		Button buttonOkay = (Button) helpDialog.findViewById(R.id.btn_okay);
		TextView textHelp = (TextView) helpDialog.findViewById(R.id.tv_camera_device_help_text);
		textHelp.setText(String.format(activityContext.getString(R.string.camera_device_list_helpoverlay),
				activityContext.getString(R.string.app_name)));
		textHelp.setTypeface(PPApp.headingTypeface);
		helpOverlayLayout.setOnClickListener(clickListener);
		buttonOkay.setOnClickListener(clickListener);

		helpDialog.show();
	}

	/**
	 * Returns true as soon as one device is not a separator, not connected and not a local camera.
	 * An empty list returns false, which makes updateDeviceList hide both edit and done.
	 */
	private boolean hasConnectableDevices()
	{
		boolean isContain = false;
		int size = deviceManager.getDevices().size();

		int i = 0;
		for (PPDeviceInfoModel device : deviceManager.getDevices())
		{
			if (i < size)
			{
				if (!device.bSeparator && !device.bConnected && !device.bLocalCamera)
				{
					isContain = true;
					break;
				}
			}
			i++;
		}

		return isContain;
	}

	public void setupViews()
	{
		// The handler is registered before the requests at the end of this method, so that their
		// answers reach onSuccess.
		deviceManager.registerHandler(eventHandler, "PPDevicesFragment");

		this.loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
		this.loadingText.setVisibility(View.GONE);
		this.backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.rl_background);

		energyModel = new PPCurrentEnergyUsageModel();

		PPApp.session.setRefreshDeviceList(false);

		initialized = true;

		// show an error when there is no connection
		if (!VirtuosoUtil.isNetworkAvailable())
		{
			showAlert(R.string.communication_error);
		}

		this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_device_layout);
		this.deviceListView = (PPRuleNoScrollListView) rootView.findViewById(R.id.lv_device);

		View header = inflater.inflate(R.layout.device_list_header, null);

		// The header is added only once, because onStart can run again on the same view and would
		// otherwise stack duplicate headers.
		if (this.deviceListView.getHeaderViewsCount() == 0)
			this.deviceListView.addHeaderView(header);

		// Edit and done live in the activity's custom action bar view, not in this layout, so
		// onStop must hide and unhook them.
		ActionBar actionBar = ((Activity) activityContext).getActionBar();
		View customHeader = actionBar.getCustomView();

		this.editButton = (Button) customHeader.findViewById(R.id.btnedit);
		this.editButton.setText(R.string.edit);
		this.editButton.setOnClickListener(clickListener);
		this.doneButton = (Button) customHeader.findViewById(R.id.btndone);
		this.doneButton.setOnClickListener(clickListener);

		this.addButton = (Button) rootView.findViewById(R.id.btnadd);
		this.addButton.setOnClickListener(clickListener);

		if (PPApp.session.isDeveloperMode())
		{
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}

		this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				onPullRefresh();
			}
		});

		// Runs ten seconds after each list update and is rescheduled by updateDeviceList.
		if (silentRefreshTask == null)
		{
			silentRefreshTask = new Runnable()
			{
				public void run()
				{
					try
					{
						// Skipped when the session's silent update state forbids it; exceptions
						// are caught and logged here, so they never escape to the posting handler.
						if (VirtuosoUtil.canSilentUpdate(PPApp.session.getSilentUpdateState()))
						{
							PPApp.session.setSilentUpdating(true);
							Logger.debug("silentUpdate", "10 sec silent update");

							if (!silentSuppressed)
								updating = false;
							silentUpdate();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Logger.error("PPDevicesFragment", "ERROR ON SILENT REFRESH!");
					}
				}
			};
		}

		// Both requests are answered asynchronously through eventHandler.
		loadSettings();
		requestDeviceList();

	}

	private void loadSettings()
	{
		settingsManager.requestUserProperties("PPDevicesFragment", null);
	}

	private void requestDeviceList()
	{
		deviceManager.requestPendingDevices("PPDevicesFragment");
	}

	private void updateDeviceList()
	{
		// The currency code comes from the utility first, falls back to the stored user property
		// when empty, and is then saved into the session.
		String thisCurrencyCode = VirtuosoUtil.getCurrencyCode();

		if (StringUtil.isEmpty(thisCurrencyCode))
		{
			thisCurrencyCode = settingsManager.getUserProperty("ppc.api.user-currencyCode");
		}

		PPApp.session.setCurrencyCode(thisCurrencyCode);

		this.devices = this.deviceManager.getDevices();

		// The adapter is created once, with the list current at that moment. Later calls only
		// notify it, so it keeps its original list even though devices is reassigned.
		if (deviceAdapter == null)
		{
			deviceAdapter = new DeviceListAdapter(activityContext, R.layout.device_list_row, devices, "PPDevicesFragment");
			deviceListView.setAdapter(deviceAdapter);
		}

		deviceAdapter.notifyDataSetChanged();

		if (hasConnectableDevices())
		{
			// A visible done button means the user is editing, so edit stays hidden instead of
			// appearing beside it.
			if (doneButton.getVisibility() != View.VISIBLE)
			{
				this.editButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			this.editButton.setVisibility(View.GONE);
			this.doneButton.setVisibility(View.GONE);
			deviceAdapter.setEditMode(false);
		}

		// stopSilentRefresh may have nulled the handler, so it is recreated here.
		if (refreshHandler == null)
			refreshHandler = new Handler();

		// Removing first keeps only one run pending, so each list update pushes the next silent
		// refresh to ten seconds after the latest update.
		refreshHandler.removeCallbacks(silentRefreshTask);
		refreshHandler.postDelayed(silentRefreshTask, 10000);

	}

	private void showAlert(int errMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		// The button's listener does nothing; AlertDialog closes on a button tap, and
		// setCancelable(false) blocks dismissal with back.
		builder.setMessage(errMessage).setCancelable(false).setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the loading indicator unless it is already up, marks a request in flight and requests
	 * the pending devices. onSuccess dismisses the indicator for some codes, and onFailure always
	 * does.
	 */
	private void refreshDevices()
	{
		if (!LoadingIndicator.isShowing())
		{
			LoadingIndicator.show(activityContext, false);
		}

		DevicesFragment.updating = true;
		requestDeviceList();
	}

	public void loadSelectedDevice()
	{
		PPDeviceInfoModel newDeviceInfo = deviceManager.getNewDevice();

		if (newDeviceInfo != null)
		{

			// These fields are kept for the goals result: case 275 in onSuccess passes them on to
			// the scenarios or sharing screen.
			deviceType = Integer.toString(newDeviceInfo.nDeviceType);
			deviceName = newDeviceInfo.sDescription;
			deviceId = newDeviceInfo.sDeviceId;

			deviceManager.requestDeviceGoals("PPDevicesFragment", deviceType);
		}
	}

	String deviceType = null;
	String deviceName = null;
	String deviceId = null;

	@Override
	public void onSuccess(int requestCode, int resultOne, int resultTwo, Object returnValue, String endPoint)
	{
		try
		{
			// Any success ends the in-flight mark and stops a running pull-to-refresh spinner
			// before the code is examined.
			DevicesFragment.updating = false;

			if (refreshing)
			{
				this.refreshLayout.setRefreshing(false);
				refreshing = false;
			}

			switch (requestCode)
			{
			case 150:
				Logger.debug("SEPARATE", "REQ_DEVICE_REGISTRATION RES_SUCCESS");
				requestDeviceList();
				PPApp.session.setDeviceAdded(true);
				break;
			case 155:
				refreshDevices();
				break;
			case 151:
			case 165:
				// After these codes the indicator is dismissed and the list is rebuilt. A new
				// device first either starts setup through loadSelectedDevice, whose goals request
				// is answered as code 275, or, when the session skips setup, is marked as no
				// longer new.
				LoadingIndicator.dismiss();

				Logger.debug("SEPARATE", "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");
				PPApp.session.setRefreshDeviceList(false);

				if (deviceManager.hasNewDevice())
				{
					if (!restartPending)
					{
						if (LoadingIndicator.isShowing())
							LoadingIndicator.dismiss();
					}

					if (!PPApp.session.isSkipDeviceSetup())
					{
						loadSelectedDevice();
					}
					else
					{
						requestDeviceUpdate(deviceManager.getNewDevice().sDeviceId);
					}

				}

				updateDeviceList();

				break;
			case 166:
				Logger.debug("SEPARATE", "REQ_DEVICE_REGISTRATION RES_SUCCESS");

				// A registered ID containing "LCGW" opens the gateway video with that ID. Any
				// other ID leaves edit mode, refreshes the list and marks a device as added.
				String newDeviceId = deviceManager.getRegisteredDeviceId();

				if (newDeviceId.contains("LCGW"))
				{
					openGatewayVideo(R.raw.new_gateway, newDeviceId);
				}
				else
				{
					deviceAdapter.setEditMode(false);
					refreshDevices();
					PPApp.session.setDeviceAdded(true);
				}

				break;
			case 154:
				Logger.debug("SEPARATE", "REQ_PUT_UPDATE_DEVICE::::: RES_SUCCESS");
				break;
			case 275:
				// If the device type has goals, the scenarios screen opens; if not, the sharing
				// screen opens. Both get the name, type and ID saved by loadSelectedDevice, with
				// isOOBE set to true.
				if (!deviceManager.getDeviceGoals().isEmpty())
				{
					openScenarios();
				}
				else
				{
					Intent i = new Intent(activityContext, PPOOBEDeviceSharingActivity.class);
					i.putExtra("deviceName", this.deviceName);
					i.putExtra("deviceType", this.deviceType);
					i.putExtra("deviceID", this.deviceId);
					i.putExtra("isOOBE", true);
					startActivity(i);
				}
				Logger.debug("PPDevicesFragment", "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
				break;
			case 171:
				LoadingIndicator.dismiss();
				break;
			case 201:
				// The user's currency code is stored, its symbol is looked up, and the adapter, if
				// already built, uses that symbol as its unit prefix.
				VirtuosoUtil.setCurrencyCode(settingsManager.getUserProperty("ppc.api.user-currencyCode"));
				String localCurrency = VirtuosoUtil.getCurrencySymbol();

				if (StringUtil.isEmpty(localCurrency))
				{
					localCurrency = VirtuosoUtil.getCurrencySymbol();
				}

				if (deviceAdapter != null)
				{
					deviceAdapter.setUnitPrefix(localCurrency);
				}
				break;
			default:
				break;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.error("PPDevicesFragment", "ERROR ON RESULT SUCCESS HANDLING!");
		}

	}

	@Override
	public void onFailure(int requestCode, int resultOne, int resultTwo, Object returnValue, String endPoint)
	{
		// When resultTwo is -2, the returned value's text is shown as a toast, or a generic retry
		// message when it is null, and the list is refreshed again if retries are allowed. Other
		// failures only clear updating. In every case the indicator is dismissed and the code is
		// logged.
		if (resultTwo == -2)
		{
			if (returnValue != null)
			{
				Toast.makeText(activityContext, returnValue.toString(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(activityContext, getString(R.string.err_msg_server_response_and_retry), Toast.LENGTH_SHORT).show();
			}

			if (VirtuosoUtil.isRetryAllowed())
				refreshDevices();

		}
		else
		{
			DevicesFragment.updating = false;
		}

		if (LoadingIndicator.isShowing())
			LoadingIndicator.dismiss();

		Logger.error("PPDevicesFragment", "OPERATION FAILURE - CODE: " + requestCode);

	}

	public void onStop()
	{
		super.onStop();

		DevicesFragment.updating = false;

		if (restartPending)
		{
			restartPending = false;
		}

		// These buttons belong to the activity's action bar and would outlive this fragment's
		// start, so their listeners are removed here; onStart wires them again.
		if (this.doneButton != null)
		{
			this.doneButton.setOnClickListener(null);
			this.doneButton.setVisibility(View.GONE);
		}

		if (this.editButton != null)
		{
			this.editButton.setOnClickListener(null);
			this.editButton.setVisibility(View.GONE);
		}

		// Cancels the repeating refresh while the fragment is not visible.
		stopSilentRefresh();

		Logger.debug("PPDevicesFragment", "onStop()");
	}

	private void stopSilentRefresh()
	{

		// The null check makes a second call harmless, which matters because onDestroy follows
		// onStop.
		if (refreshHandler != null)
		{
			refreshHandler.removeCallbacks(silentRefreshTask);
			silentRefreshTask = null;
			refreshHandler = null;
		}

	}

	public void openGatewayVideo(int resourceId, String gatewayId)
	{
		Intent gatewayVideoActivity = new Intent(activityContext, PPGateWayVideoActivity.class);
		gatewayVideoActivity.putExtra("VideoResourceID", resourceId);
		gatewayVideoActivity.putExtra("DeviceID", gatewayId);
		activityContext.startActivity(gatewayVideoActivity);

		// After the video activity starts, a message with what = 1 goes to the activity's handler.
		Message msg = activityHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
	}

	private void openScenarios()
	{
		Intent i = new Intent(activityContext, PPScenariosActivity.class);
		i.putExtra("DEVICEID", this.deviceId);
		i.putExtra("TITLE", this.deviceName);
		i.putExtra("DEVICETYPE", this.deviceType);
		i.putExtra("isOOBE", true);
		startActivity(i);
	}

	public void onDestroy()
	{
		super.onDestroy();

		DevicesFragment.scannedCode = null;
		DevicesFragment.scanned = false;
		stopSilentRefresh();

		Logger.debug("PPDevicesFragment", "onDestroy()");

	}

	public void onPause()
	{
		super.onPause();

		// Removes the registrations made in setupViews and handleResume; handleResume adds them
		// back.
		deviceManager.unregisterHandler("PPDevicesFragment");
		settingsManager.removeListener("PPDevicesFragment");
		Logger.debug("PPDevicesFragment", "onPause()");

		// Records whether the app package went to the background, and resets hasBackgroundCheck
		// for the next check.
		inBackground = VirtuosoUtil.isAppInBackground(activityContext, "com.ixrovik.presencepro");
		hasBackgroundCheck = false;

		Logger.debug("PPDevicesFragment", "onPause() Background Check = " + inBackground);

	}

	public void onResume()
	{
		super.onResume();

		Logger.debug("PPDevicesFragment", "onResume()");

		handleResume();

	}

	private void handleResume()
	{
		// Edit mode is reset and the managers are registered before any request below, so that the
		// answers reach onSuccess.
		this.silentSuppressed = false;

		if (deviceAdapter != null)
		{
			deviceAdapter.setEditMode(false);
		}

		deviceManager.registerHandler(this.eventHandler, "PPDevicesFragment");
		settingsManager.addListener(this.eventHandler, "PPDevicesFragment");

		// if a code was scanned, handle it here.
		if (DevicesFragment.scannedCode != null)
		{
			// A scanned code is handled only when no request is in flight; otherwise it stays set
			// and is tried again on the next resume.
			scanned = true;

			Logger.debug("PPDevicesFragment", "This is what we scanned= " + DevicesFragment.scannedCode);

			if (!DevicesFragment.updating)
			{
				handleScannedCode();
			}
		}

		// Camera loading takes precedence over gateway loading, and both need the local network.
		// Otherwise the loading text is hidden, the add button is shown and the help overlay opens
		// if the session still asks for it.
		if (PPApp.session.isLoadCameraDevices() && VirtuosoUtil.isLocalNetworkAvailable(activityContext))
		{
			this.loadingText.setVisibility(View.VISIBLE);
			loadCameraDevices();
		}
		else if (PPApp.session.isLoadGatewayDevices() && VirtuosoUtil.isLocalNetworkAvailable(activityContext))
		{
			this.loadingText.setVisibility(View.VISIBLE);
			loadGatewayDevices();
		}
		else
		{
			this.loadingText.setVisibility(View.GONE);
			this.addButton.setVisibility(View.VISIBLE);
			if (PPApp.session.isShowDeviceHelp())
				showHelpOverlay();
		}

		this.sessionToken = PPApp.session.getSessionToken();

		// An empty session token is replaced by the default token.
		if (StringUtil.isEmpty(sessionToken))
		{
			sessionToken = VirtuosoUtil.getDefaultToken();
		}

		// When DeviceManager.enabled is set, the pending devices are requested directly; otherwise
		// refreshDevices sends the same request but also shows the indicator and sets updating.
		if (DeviceManager.enabled)
		{
			deviceManager.requestPendingDevices("PPDevicesFragment");
		}
		else
		{
			refreshDevices();
		}

		PPApp.session.setRefreshDeviceList(false);

		return;
	}

	/**
	 * Uses the text after the first "s=" when present, so "x?s=AB-12-140" becomes "AB-12-140".
	 * Text without "-" registers nothing. Exactly two parts whose first part contains "1MC" or
	 * "3MC" register with product "2012" or "2013", and in developer mode they only raise an
	 * alert. Other codes register with the parsed product ID if the checksum passes, and with none
	 * if it fails.
	 */
	private void handleScannedCode()
	{
		if (DevicesFragment.scannedCode.contains("s="))
		{
			this.scanUrl = DevicesFragment.scannedCode.substring(DevicesFragment.scannedCode.indexOf("s=") + 2);
			Logger.debug("PPDevicesFragment", "This include URL in QRCODE = " + this.scanUrl);
		}
		else
		{
			this.scanUrl = DevicesFragment.scannedCode;
			Logger.debug("PPDevicesFragment", "This doesnt include URL in QRCODE = " + this.scanUrl);
		}

		if (this.scanUrl.contains("-"))
		{
			this.scanParts = this.scanUrl.split("-");

			if (this.scanParts.length == 2 && (this.scanParts[0].contains("1MC") || this.scanParts[0].contains("3MC")))
			{
				if (PPApp.session.isDeveloperMode())
				{
					showAlert(R.string.monster_cannot_connect_developer);
				}
				else
				{
					if (this.scanParts[0].contains("1MC"))
					{
						deviceManager.registerDevice("PPDevicesFragment", this.scanUrl, "2012");
					}
					else
					{
						deviceManager.registerDevice("PPDevicesFragment", this.scanUrl, "2013");
					}

					Logger.debug("PPDevicesFragment", "Scanned Moster device id = " + this.scanParts[0]);
				}
			}
			else if (verifyChecksum(this.scanUrl))
			{
				deviceManager.registerDevice("PPDevicesFragment", this.scanUrl, productId);
			}
			else
			{
				deviceManager.registerDevice("PPDevicesFragment", this.scanUrl, null);
			}
		}

		// The code is cleared on every path, so the same scan is not handled twice.
		DevicesFragment.scannedCode = null;
	}

	/**
	 * Needs at least three "-" parts: the unique ID, then the product ID, which is stored in
	 * productId even when the check fails, then the checksum. The base is everything up to and
	 * including the last "-". Its character values are summed, and the sum is formatted as
	 * lowercase hex with at least two digits and compared exactly. For "AB-12-140", the base
	 * "AB-12-" sums 65+66+45+49+50+45 = 320, which is 140 in hex, so the check passes.
	 */
	public boolean verifyChecksum(String deviceId)
	{
		boolean success = false;
		String uniqueID = null;
		String checksum = null;
		String[] s = deviceId.split("-");

		if (s.length < 3)
		{
			return false;
		}

		// extract unique ID for the device to add.
		uniqueID = s[0]; // MAC
		this.productId = s[1];
		checksum = s[2];

		String deviceIdBase = deviceId.substring(0, deviceId.lastIndexOf("-") + 1);

		Logger.debug("PPDevicesFragment", "Scanned this Device ID: " + deviceId);
		Logger.debug("PPDevicesFragment", "Unique Seed (i.e. MAC) = " + uniqueID);

		if (this.productId != null)
		{
			try
			{
				// The numeric test only logs; a non-numeric product ID is still kept and used.
				int x = Integer.parseInt(this.productId);
				Logger.debug("PPDevicesFragment", "The Product ID is numeric, so it looks ok.");
			}
			catch (Exception e)
			{
				Logger.debug("PPDevicesFragment", "The Product ID is not numeric, which is incorrect.");
			}
		}

		Logger.debug("PPDevicesFragment", "Product ID = " + this.productId);
		Logger.debug("PPDevicesFragment", "Checksum = " + checksum);

		int sum = 0;
		char c[] = new char[deviceIdBase.length()];
		String hexBytes[] = null;
		String stringVersion[] = null;

		hexBytes = new String[deviceIdBase.length()];
		stringVersion = new String[deviceIdBase.length()];

		for (int i = 0; i < deviceIdBase.length(); i++)
		{
			c[i] = deviceIdBase.charAt(i);

			// this just converts each character to a hex string
			hexBytes[i] = String.format("0x%02x", ((int) c[i]));

			// this is for debugging
			stringVersion[i] = Character.toString(c[i]);

			// add up the character values
			sum += c[i];

			Logger.debug("PPDevicesFragment", stringVersion[i] + " " + hexBytes[i] + " " + (int) c[i] + " " + sum);
		}

		// this converts the sum we calculated into a hex string
		String sumString = String.format("%02x", sum);

		Logger.debug("PPDevicesFragment", "SUM = " + sumString);

		Logger.debug("PPDevicesFragment", "Checksum we were given was " + checksum);

		if (sumString.equals(checksum))
		{
			Logger.debug("PPDevicesFragment", "Checksum is correct ");
			return true;
		}
		else
		{
			Logger.debug("PPDevicesFragment", "Checksum is Not correct ");
		}

		return success;

	}

	/**
	 * Sends one request only when updating is false: the pending devices if DeviceManager.enabled
	 * is set, otherwise a settings reload plus the full device list.
	 */
	private void silentUpdate()
	{
		try
		{
			if (!updating)
			{
				updating = true;

				if (DeviceManager.enabled)
				{
					deviceManager.requestPendingDevices("PPDevicesFragment");
				}
				else
				{
					loadSettings();
					deviceManager.requestDevices("PPDevicesFragment");
				}

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.error("PPDevicesFragment", "FAILED TO SILENT UPDATE!!!");
		}

	}

	/**
	 * With a network, it sets refreshing so that onSuccess stops the spinner, marks a request in
	 * flight, requests the list and shows the indicator.
	 */
	private void onPullRefresh()
	{
		Logger.debug("pullToUpate", "pullToUpate start");

		// show an error when there is no connection
		if (!VirtuosoUtil.isNetworkAvailable())
		{
			showAlert(R.string.communication_error);
		}
		else
		{
			refreshing = true;

			updating = true;

			requestDeviceList();
			LoadingIndicator.show(activityContext, false);
		}

	}

	/**
	 * Sends newDevice = false for the device; onSuccess uses this when the session skips device
	 * setup.
	 */
	private void requestDeviceUpdate(String deviceId)
	{
		JSONObject properties = new JSONObject();

		try
		{
			properties.put("newDevice", false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		deviceManager.updateDevice("PPDevicesFragment", deviceId, properties);
	}

	private void loadCameraDevices()
	{
		return;
	}

	private void loadGatewayDevices()
	{
		return;
	}

}
