/*
 * Shows the catalogue of device types the user can add, narrows it with a search box, and sends a
 * tapped row to the matching setup, video, guide or purchase screen. At startup the activity reads
 * its intent extras. loadData then either fetches organizations or, when the organization id for
 * the app name is already known, asks DeviceManager for the add-device list. Results arrive in
 * onSuccess and onFailure, keyed by request code. A device-list success takes a snapshot of the
 * connected gateways and builds a fresh DeviceListAdapter, whose DeviceFilter narrows its items in
 * place. On a tap, the gateway is chosen through getGatewayStatus, which also fills gatewayId, or
 * through showGatewayPicker when more than one connected gateway exists.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.common.StringUtils;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.manager.AdminManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPAddDeviceAttributeModel;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPGatewayInformationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class PPAddDeviceActivity.
 */
public class PPAddDeviceActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ResponseListener {

	/** The constant TAG. */
	public static final String TAG = PPAddDeviceActivity.class.getSimpleName();

	/** The Button back. */
	private Button backButton = null;

	/** The EditText search. */
	private EditText searchInput = null;

	/** The RelativeLayout search. */
	private RelativeLayout searchLayout = null;

	/** The ListView devicelist. */
	private ListView deviceList = null;

	/** The DeviceListAdapter . */
	private DeviceListAdapter adapter = null;

	/** The DeviceManager. */
	private final DeviceManager deviceManager = DeviceManager.getInstance();

	/** The AdminManager. */
	private final AdminManager organizationManager = AdminManager.getInstance();

	/** The ResponseHandler. */
	private final ResponseHandler handler = new ResponseHandler(this);

	/** The SwipeRefreshLayout. */
	private SwipeRefreshLayout refreshLayout = null;

	/** The Gateway ID. */
	private String gatewayId = null;

	/** The device type. */
	private String deviceType = null;

	/** The String organization ID. */
	private String organizationId = null;

	/**
	 * Connected gateways from the last device-list response, as built by getConnectedGateways; it
	 * becomes null when DeviceManager holds no device list at that moment.
	 */
	private ArrayList<PPGatewayInformationModel> gateways = new ArrayList<PPGatewayInformationModel>();

	/**
	 * Size of gateways, or 0 when it is null. A value above 1 makes a tap on a gateway-dependent
	 * row open the picker, unless deviceTypeDependency is set.
	 */
	private int gatewayCount = 0;

	/**
	 * Labels shown in the gateway picker; the entry at index i belongs to the id at gatewayIds[i].
	 */
	private String[] gatewayDescriptions = null;

	/**
	 * Gateway ids in the same order as gatewayDescriptions, read by the chosen index in the
	 * picker's click handler.
	 */
	private String[] gatewayIds = null;

	/** The Boolean checks if the device is not dependent with device type. */
	private boolean deviceTypeDependency = false;

	/** The Cancel layout. */
	private RelativeLayout cancelLayout = null;

	/**
	 * Message shown in place of the list when a search matches nothing; DeviceFilter switches
	 * between the two.
	 */
	private TextView emptyText = null;

	/**
	 * Blank view made visible when the row being drawn is the last of its section and has device
	 * type 10031.
	 */
	private View spaceView = null;
    /**
     * This activity, used by loadData and onSuccess to read the app name string that the
     * organization lookup uses.
     */
    private Context context = null;
	/** The Session. */
	private final ActivityStack activityStack = ActivityStack.getInstance();

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise the platform throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_device);

        // context is set before initViews because initViews ends in loadData, which reads the app
        // name through it.
        context = this;

		initViews();

		// Pushing onto the shared ActivityStack lets the back button and onDestroy act on this
		// screen together with the others there through finishAll.
		activityStack.push(this);
	}

	/**
	 * Initialize views.
	 */
	private void initViews() {

		deviceList = (ListView) findViewById(R.id.lv_add_device);

		backButton = (Button) findViewById(R.id.btn_back);
		// The back button and the cancel layout share clickListener, which tells them apart by
		// view id.
		backButton.setOnClickListener(clickListener);

		searchInput = (EditText) findViewById(R.id.et_search);
		emptyText = (TextView) findViewById(R.id.tv_cannot_find_devices);
		searchLayout = (RelativeLayout) findViewById(R.id.layout_search_device);
		searchLayout.setBackgroundResource(R.drawable.bg_round_rect);

		cancelLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
		spaceView = findViewById(R.id.view_space);

		cancelLayout.setOnClickListener(clickListener);

		// Each text change filters the adapter, and the cancel layout is shown only while the box
		// holds text.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (adapter != null) {
					// Deleting or replacing text resets items to the full list first,
					// because the filter only searches the current, already narrowed items. Typing
					// "mo" then deleting back to "m" would otherwise search only the "mo" matches.
					if (before > 0) {
						adapter.resetItems();
					}
					if (adapter.getFilter() != null)
						adapter.getFilter().filter(s.toString());
				}

				if (searchInput.getText().toString().equals("")) {
					cancelLayout.setVisibility(View.GONE);
				} else {
					cancelLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_add_device);
		// Pull-to-refresh resends only the device-list request and reuses the organization id from
		// the first load.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshDeviceList();
			}
		});

		// The extras are read before loadData so that requestDeviceList sends deviceType and
		// deviceTypeDependency. A preset gatewayId from "deviceId" is kept by getGatewayStatus
		// rather than replaced.
		if (getIntent().getExtras() != null) {
			gatewayId = getIntent().getStringExtra("deviceId");
			deviceTypeDependency = getIntent().getBooleanExtra("deviceTypeDependency", false);
			deviceType = getIntent().getStringExtra("deviceType");
		}

		// Registered here as well as in onResume, so the organization fetch that loadData may
		// start, which happens before onResume, already has the handler in place.
		organizationManager.registerHandler(handler, TAG);

		loadData();
	}

	/**
	 * Load data.
	 */
	private void loadData() {

		if (adapter != null) {
			adapter.clear();
		}

		// The organization id is looked up by the app name string. When none is cached,
		// fetchOrganizations runs first and the 401 success branch sends the device-list request
		// later.
		if (organizationManager.findOrganizationIdByDomain(context.getString(R.string.app_name).toString()) == null) {
			Logger.debug(TAG, "No organization ID for now");
			organizationManager.fetchOrganizations(TAG, context.getString(R.string.app_name).toString());
		} else {
			organizationId = organizationManager.findOrganizationIdByDomain(context.getString(R.string.app_name).toString());
			requestDeviceList();
		}

		// The indicator is dismissed on a device-list response or an organization failure.
		LoadingIndicator.show(this, false);
	}

	/**
	 * Refresh device list.
	 */
	private void refreshDeviceList() {
		// The spinner is stopped by either device-list callback, success or failure.
		refreshLayout.setRefreshing(true);
		requestDeviceList();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Handlers are registered on resume and removed on pause, so only a resumed activity is
		// registered under TAG.
		deviceManager.registerHandler(handler, TAG);
		organizationManager.registerHandler(handler, TAG);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		deviceManager.unregisterHandler(TAG);
		organizationManager.unregisterHandler(TAG);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// when device type is not dependent
		if (!deviceTypeDependency) {
			// When deviceTypeDependency is false, destroying this screen also calls finishAll on
			// the shared stack.
			activityStack.finishAll();
			Logger.debug(TAG, "finish Activity List");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ixrovik.virtuoso.callbacks.ResponseListener#onSuccess(int, int, int, java.lang.Object,
	 * java.lang.String)
	 */
	/** {@inheritDoc} */
	@Override
	public void onSuccess(int requestCode, int arg1, int arg2, Object obj, String strMsg) {

		// The request codes match the log labels: 260 for supported products, 151 for the
		// add-device list, 401 for organizations.
		switch (requestCode) {
		case 260: {
			// Supported products lead to a request for the user's devices, the list that
			// getGatewayStatus and getConnectedGateways read through getDevices.
			deviceManager.requestDevices(TAG);
			Logger.debug(TAG, "REQ_GET_SUPPORTED_PRODUCTS SUCCESS");
			break;
		}
		case 151: {

			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			}

			// The null check is needed because getConnectedGateways returns null when
			// DeviceManager has no device list.
			if (gateways != null) {
				gateways.clear();
			}

			// The gateways are captured here, so gatewayCount reflects the devices at the time of
			// this response, not at tap time. getGatewayStatus, by contrast, reads the devices
			// live.
			gateways = getConnectedGateways();
			gatewayCount = gateways != null ? gateways.size() : 0;

			// A new adapter is built on every device-list response, and the fields point at
			// it.
			adapter = new DeviceListAdapter(this, R.layout.add_device_row, deviceManager.getAddDevices());

			deviceList.setAdapter(adapter);
			deviceList.setTextFilterEnabled(true);

			adapter.notifyDataSetChanged();

			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}

			Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
			break;
		}

		case 401: {
			// The organization id is stored here or in loadData; requestDeviceList sends this field.
			organizationId = organizationManager.findOrganizationIdByDomain(context.getResources().getString(R.string.app_name).toString());
			requestDeviceList();
			Logger.debug(TAG, "REQ_GET_ORGANIZATION SUCCESS");
			break;
		}

		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ixrovik.virtuoso.callbacks.ResponseListener#onFailure(int, int, int, java.lang.Object,
	 * java.lang.String)
	 */
	/** {@inheritDoc} */
	@Override
	public void onFailure(int requestCode, int arg1, int arg2, Object obj, String strMsg) {
		final Message msg = handler.obtainMessage(requestCode, arg1, arg2, obj);

		switch (requestCode) {
		case 260: {
			// A supported-products failure still requests the add-device list, so the catalogue is
			// loaded either way.
			requestDeviceList();
			Logger.debug(TAG, "REQ_GET_SUPPORTED_PRODUCTS FAILURE");
			break;
		}
		case 151: {
			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			}
			// Refresh Device List
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
			Logger.debug(TAG, "REQ_GET_DEVICE_LIST FAILURE");
			break;
		}
		case 401: {
			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			}
			Logger.debug(TAG, "REQ_GET_ORGANIZATION FAILURE");
			break;
		}
		default:
			break;
		}

		msg.recycle();

	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Request the device list.
	 */
	private void requestDeviceList() {

		// Make JSON containing attrName value available and organization ID
		final JSONObject attribute = new JSONObject();

		// The request carries attrName "available" and whatever organization id loadData or the
		// 401 success branch last stored, plus deviceType and deviceTypeDependency from the
		// intent.
		attribute.put("attrName", "available");
		attribute.put("organizationId", organizationId);

		deviceManager.requestAddDeviceList(TAG, attribute, deviceType, deviceTypeDependency);
	}

	/**
	 * The Class DeviceListAdapter.
	 */
	private class DeviceListAdapter extends ArrayAdapter {

		/** The Context. */
		private Context context = null;

		/** The LayoutInflater. */
		private LayoutInflater inflater = null;

		/** The ArrayList<PPAddDeviceModel> items. */
		private List<PPAddDeviceModel> items;

		/** The Image Loader */
		public ImageLoader iconLoader;

		/**
		 * The list given to the constructor. items points at it until a filter result swaps in a
		 * narrower list, and resetItems points items back to it.
		 */
		private List<PPAddDeviceModel> originalItems = null;

		/**
		 * Created lazily by getFilter and then reused, so every keystroke goes through the same
		 * DeviceFilter.
		 */
		private Filter filter = null;

		/**
		 * Rows are read from items rather than from ArrayAdapter's own storage, so the filter
		 * result decides what the list shows.
		 */
		@Override
		public Object getItem(int position) {
			return getModel(position);
		}

		public PPAddDeviceModel getModel(int position) {
			return items.get(position);
		}

		/**
		 * Instantiates a new device list adapter.
		 *
		 * @param context
		 *            the context
		 * @param textViewResourceId
		 *            the textViewResourceId
		 * @param objects
		 *            the objects
		 */
		public DeviceListAdapter(Context context, int textViewResourceId, List<PPAddDeviceModel> objects) {
			// items and originalItems both refer to the given list itself; no copy is made here.
			super(context, textViewResourceId, objects);

			this.context = context;
			this.items = objects;
			this.originalItems = objects;
			this.inflater = LayoutInflater.from(this.context);
			this.iconLoader = new ImageLoader(this.context);
		}
		/**
		 * Called by the search watcher before filtering whenever text was deleted or replaced.
		 */
		public void resetItems() {
			items = originalItems;
		}

		/** {@inheritDoc} */
		@Override
		public int getCount() {
			// Counts items, so the number of rows shown follows the last non-empty filter result.
			return items.size();
		}

		/** {@inheritDoc} */
		@Override
		public View getView(final int position, View v, ViewGroup parent) {

			// A row is last in its section when it is the final item or the next item is a
			// separator. For items [A, B, separator, C], both B and C are last.
			final PPAddDeviceModel model = getModel(position);
			boolean lastItem = position == getCount() - 1;

			if (!lastItem) {
				PPAddDeviceModel model1 = getModel(position + 1);
				lastItem = model1.isSeparator();
			}

			// Separator rows and device rows use different layouts. A view is inflated anew on
			// each call, and the recycled view passed in is overwritten.
			if (model.isSeparator()) {
				v = inflater.inflate(R.layout.common_list_seperator, null);
				TextView tvSeparatorTitle = (TextView) v.findViewById(R.id.tv_separator_title);
				tvSeparatorTitle.setText(model.getSeparatorName());
			} else {
				v = inflater.inflate(R.layout.add_device_row, null);
				TextView tvDeviceName = (TextView) v.findViewById(R.id.tv_device_name);
				// The icon is a TextView drawn with the app icon typeface; its text is the glyph
				// returned by getIconForType.
				TextView ivDeviceIcon = (TextView) v.findViewById(R.id.iv_device_icon);
				ivDeviceIcon.setTypeface(PPApp.iconTypeface);

				// When no defaultDescription attribute has a non-null value, getDefaultDescription
				// returns an empty string and the model name is shown instead.
				if (getDefaultDescription(model) != null) {
					String defaultDescription = getDefaultDescription(model);
					if (defaultDescription.isEmpty()) {
						String modelName = model.getName();
						// Names starting with a capital vowel use add_sensor_an, and all others
						// use add_sensor_a. For example, "Outlet" takes the an form. Only the
						// first letter is tested, and only capitals match.
						if (modelName.startsWith("A") || modelName.startsWith("E") || modelName.startsWith("I") ||
								modelName.startsWith("O") || modelName.startsWith("U")) {
							tvDeviceName.setText(String.format(context.getString(R.string.add_sensor_an), modelName));
						} else {
							// A name such as "Presence Motion" loses its first nine characters,
							// the word plus the following space, which leaves "Motion". The length
							// check leaves a bare "Presence" unchanged.
							if (modelName.startsWith("Presence") && modelName.length() > "Presence".length()) {
								modelName = modelName.substring("Presence".length() + 1);
								tvDeviceName.setText(String.format(context.getString(R.string.add_sensor_a), modelName));
							} else {
								tvDeviceName.setText(String.format(context.getString(R.string.add_sensor_a), modelName));
							}
						}

					} else {
						if (defaultDescription.startsWith("A") || defaultDescription.startsWith("E") || defaultDescription.startsWith("I") ||
								defaultDescription.startsWith("O") || defaultDescription.startsWith("U")) {
							tvDeviceName.setText(String.format(context.getString(R.string.add_sensor_an), defaultDescription));
						} else {
							// Once the description contains "Presence", its first nine characters
							// are removed, so "Presence Door" becomes "Door" before it is
							// formatted.
							if (defaultDescription.contains("Presence")) {
								defaultDescription = defaultDescription.substring("Presence".length() + 1);
								tvDeviceName.setText(String.format(context.getString(R.string.add_sensor_a), defaultDescription));
							} else {
								tvDeviceName.setText(String.format(context.getString(R.string.add_sensor_a), defaultDescription));
							}

						}
					}
				}

				ivDeviceIcon.setText(deviceManager.getIconForType(model.getDeviceTypeId()));

				// The last row of a section gets the bottom-rounded background. A last row of type
				// 10031 instead gets the top-and-bottom background and also makes spaceView
				// visible.
				if (lastItem) {

					v.setBackgroundResource(R.drawable.list_bg_bottom);

					if (model.getDeviceTypeId() == 10031) {
						spaceView.setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.list_bg_top_bottom);
					}

				} else {
					v.setBackgroundResource(R.drawable.list_bg);
				}

			}

			// Taps are routed by device type id. The listener captures the model for this
			// position.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A type id of 0 ends the tap with no navigation and skips the session write
					// at the end.
					if (model.getDeviceTypeId() == 0)
						return;

					// Category 20000 devices other than 10031 need a gateway. With more than one
					// connected gateway and deviceTypeDependency false, the user picks one.
					// Otherwise the gateway status chooses the sensor video, the gateway video, or
					// the purchase screen when no device of type 10031 exists.
					if (isCategory20000(model) && model.getDeviceTypeId() != 10031) {

						if (gatewayCount > 1 && !deviceTypeDependency) {
							showGatewayPicker(gateways, model);
						} else {
							// getGatewayStatus also fills an empty gatewayId, so this call sets
							// the id that startExampleVideo receives.
							if (getGatewayStatus() == 1) {
								startExampleVideo(R.raw.new_sensor, gatewayId, model);

							} else if (getGatewayStatus() == 0) {
								startExampleVideo(R.raw.new_gateway, gatewayId, model);

							} else {
								// With no gateway, the purchase screen gets both the device's
								// store URL and the gateway's, which getGatewayStoreUrl finds in
								// the full catalogue.
								Intent purchase = new Intent(PPAddDeviceActivity.this, PPPurchaseActivity.class);
								purchase.putExtra("StoreURL", getStoreUrl(model));
								purchase.putExtra("GwStoreURL", getGatewayStoreUrl());
								purchase.putExtra("iconGwUrl", PPApp.getServerUrl() + "/img/icons/icon-gateway.png");
								purchase.putExtra("deviceType", model.getDeviceTypeId());
								purchase.putExtra("deviceName", model.getName());
								startActivity(purchase);
							}
						}

					} else if (model.getDeviceTypeId() == 1004) {
						Intent intent = new Intent(PPAddDeviceActivity.this, PPTedDeviceSetupActivity.class);
						startActivity(intent);

					} else if (model.getDeviceTypeId() == 1100) {
						String url = "http://www.devices.example/blue-line-computer";
						// Type 1100 opens the web guide screen at a fixed address, with the model
						// name passed as DeviceName.
						Intent intent = new Intent(PPAddDeviceActivity.this, PPDevicesGuideWebViewActivity.class);
						intent.putExtra("URL", url);
						intent.putExtra("DeviceName", model.getName());

						startActivity(intent);
					} else if (model.getDeviceTypeId() == 200) {
						Intent greenButtonIntent = new Intent(PPAddDeviceActivity.this, PPGreenButtonListActivity.class);
						startActivity(greenButtonIntent);
					} else if (model.getDeviceTypeId() == 2014) {
						Intent intent = new Intent(PPAddDeviceActivity.this, PPCameraScanActivity.class);
						intent.putExtra("DeviceName", model.getName());
						startActivity(intent);
					} else if (model.getDeviceTypeId() == 10036 || model.getDeviceTypeId() == 10035) {

						if (gatewayCount > 1 && !deviceTypeDependency) {
							showGatewayPicker(gateways, model);
						} else {
							if (getGatewayStatus() == 1) {
								Intent intent = new Intent(PPAddDeviceActivity.this, PPDeviceInstallationGuideActivity.class);
								intent.putExtra("DeviceID", String.valueOf(model.getDeviceTypeId()));
								intent.putExtra("DeviceName", model.getName());
								intent.putExtra("StoreURL", getStoreUrl(model));
								intent.putExtra("GatewayId", gatewayId);
								startActivity(intent);

							} else if (getGatewayStatus() == 0) {
								Intent intent = new Intent(PPAddDeviceActivity.this, PPDeviceInstallationGuideActivity.class);
								intent.putExtra("DeviceID", String.valueOf(model.getDeviceTypeId()));
								intent.putExtra("DeviceName", model.getName());
								intent.putExtra("StoreURL", getStoreUrl(model));
								intent.putExtra("GatewayId", gatewayId);
								startActivity(intent);
							} else {
								Intent purchase = new Intent(PPAddDeviceActivity.this, PPPurchaseActivity.class);
								purchase.putExtra("StoreURL", getStoreUrl(model));
								purchase.putExtra("GwStoreURL", getGatewayStoreUrl());
								purchase.putExtra("iconGwUrl", PPApp.getServerUrl() + "/img/icons/icon-gateway.png");
								purchase.putExtra("deviceType", model.getDeviceTypeId());
								purchase.putExtra("deviceName", model.getName());
								startActivity(purchase);
							}
						}
					} else if (model.getDeviceTypeId() == 10031) {
						// The 10031 device itself goes to the camera scan screen. Its name loses
						// the leading "Presence " in the same way as the row text.
						Intent intent = new Intent(PPAddDeviceActivity.this, PPCameraScanActivity.class);
						String modelName = model.getName();
						if (model.getName().contains("Presence")) {
							modelName = modelName.substring("Presence".length() + 1);
						}
						intent.putExtra("StoreURL", getStoreUrl(model));
						intent.putExtra("DeviceName", modelName);
						startActivity(intent);
					} else if (model.getDeviceTypeId() == 130) {
						Intent intent = new Intent(PPAddDeviceActivity.this, PPAddLintAlertStep1Activity.class);
						startActivity(intent);
					} else if (model.getDeviceTypeId() == 10037) {
						// resolves gatewayId when it is not set yet
						getGatewayStatus();
						Intent intent = new Intent(PPAddDeviceActivity.this, PPAddThermostatActivity.class);
						intent.putExtra("GatewayId", gatewayId);
						startActivity(intent);
					}

					// Every tap with a non-zero type id writes false under the session's key,
					// whichever branch ran, including none.
					PPApp.session.putBoolean(PPApp.session.getKey(), false);
				}
			});

			return v;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers address rows by position only.
			return 0;
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new DeviceFilter();
			}
			return filter;
		}

		private class DeviceFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				// A null or empty constraint restores the full original list.
				if (constraint != null && constraint.length() != 0) {
					ArrayList<PPAddDeviceModel> temp = new ArrayList<PPAddDeviceModel>();
					temp.clear();

					// performFiltering runs on the Filter worker thread and publishResults on the
					// main thread, so views are changed only in publishResults.
					for (PPAddDeviceModel model : items) {

						if (model.getName() != null) {
							Logger.debug(TAG, "Search name = " + model.getName());
							// Matching ignores case and keeps any name that contains the text, so
							// "sen" matches "Motion Sensor". Items with a null name are left out.
							if (model.getName().toUpperCase().startsWith(constraint.toString().toUpperCase())
									|| model.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {

								temp.add(model);
							}
						}
					}

					results.values = temp;
					results.count = temp.size();

				} else {
					results.values = originalItems;
					results.count = originalItems.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no matches, items stays as it was and the list is hidden behind emptyText,
				// so the next search still scans the previous non-empty result.
				if (results.count == 0) {
					notifyDataSetInvalidated();
					emptyText.setVisibility(View.VISIBLE);
					deviceList.setVisibility(View.GONE);
				} else {
					items = (ArrayList<PPAddDeviceModel>) results.values;
					emptyText.setVisibility(View.GONE);
					deviceList.setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * Looks in the whole catalogue, so a search that hides the "Presence Gateway" row still finds
		 * its store page.
		 */
		private String getGatewayStoreUrl() {

			for (int i = 0; i < originalItems.size(); i++) {
				if (originalItems.get(i).getName() != null) {
					if (originalItems.get(i).getName().equals("Presence Gateway")) {

						// Returns the first storeUrl attribute of the first row named exactly
						// "Presence Gateway", or null when there is none.
						for (PPAddDeviceAttributeModel attrModel : originalItems.get(i).getAttrbuteList()) {
							if (attrModel.getAttrName().equals("storeUrl")) {
								Logger.debug(TAG, "GATEWAY STORE URL = " + attrModel.getAttrValue());
								return attrModel.getAttrValue();
							}
						}
					}
				}
			}

			return null;
		}
	}

	/** The onClickListener clickListener */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.btn_back) {
				// Back calls finishAll on the shared stack instead of finishing only this
				// activity.
				activityStack.finishAll();
			} else if (id == R.id.layout_cancel) {
				// Clearing the text fires the watcher with before above 0. That resets items and
				// filters with an empty string, which restores the full list.
				searchInput.setText("");
				cancelLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Checks whether the model's category attribute is 20000.
	 *
	 * @param selectedModel
	 *            the selected model
	 * @return true, if successful
	 */
	private boolean isCategory20000(PPAddDeviceModel selectedModel) {

		// Only the first attribute named category is checked. A model without one is treated as
		// not being category 20000.
		if (selectedModel.getAttrbuteList() != null) {
			for (PPAddDeviceAttributeModel attrModel : selectedModel.getAttrbuteList()) {
				if (attrModel.getAttrName() != null) {
					if (attrModel.getAttrName().equals("category")) {
						String category = attrModel.getAttrValue();
						Logger.debug(TAG, "category = " + category);
						return category.equals("20000");
					}
				}

			}
		}

		return false;
	}

	/**
	 * Returns the first storeUrl value, or null when the model has no attribute list or no such
	 * attribute. The value found may itself be null.
	 */
	private String getStoreUrl(PPAddDeviceModel selectedModel) {

		if (selectedModel.getAttrbuteList() != null) {
			for (PPAddDeviceAttributeModel attrModel : selectedModel.getAttrbuteList()) {
				if (attrModel.getAttrName() != null) {
					if (attrModel.getAttrName().equals("storeUrl")) {
						String storeUrl = attrModel.getAttrValue();
						Logger.debug(TAG, "store url = " + storeUrl);
						return storeUrl;
					}

				}

			}
		}

		return null;
	}

	/**
	 * Start example video to teach how it works.
	 *
	 * @param n
	 *            the video resource id
	 * @param devId
	 *            the gateway device id
	 * @param model
	 *            the selected model
	 */
	public void startExampleVideo(int n, String devId, PPAddDeviceModel model) {
		// n selects the video: the call sites pass new_sensor or new_gateway. devId is the gateway
		// id the video screen receives.
		final Intent gwvideo = new Intent(this, PPGateWayVideoActivity.class);

		gwvideo.putExtra("VideoResourceID", n);
		gwvideo.putExtra("DeviceID", devId);
		gwvideo.putExtra("DeviceType", model.getDeviceTypeId());
		gwvideo.putExtra("DeviceName", model.getName());
		gwvideo.putExtra("StoreURL", getStoreUrl(model));

		this.startActivity(gwvideo);
		Logger.debug(TAG, "startExampleVideo ========================================================");
	}

	/**
	 * Helper method to find out the gateway status - GATEWAY_CONNECTED (1) - GATEWAY_DISCONNECTED (0) - GATEWAY_NONE (-1).
	 */
	private int getGatewayStatus() {
		// Only the first device of type 10031 in DeviceManager's list is checked. Its connected
		// flag gives 1 or 0, and -1 means the list is null or holds no such device.
		final List<PPDeviceInfoModel> deviceList = deviceManager.getDevices();
		if (deviceList != null) {
			for (final PPDeviceInfoModel device : deviceList) {
				if (device.nDeviceType == 10031) {

					// A gatewayId from the intent or an earlier call is kept; only an empty one is
					// replaced by this gateway's id.
					if (StringUtils.isEmpty(gatewayId)) {
						gatewayId = device.sDeviceId;
					}

					if (device.bConnected) {
						Logger.debug(TAG, "GATEWAY_CONNECTED" + ", device ID = " + gatewayId);
						return 1;

					} else {
						Logger.debug(TAG, "GATEWAY_DISCONNECTED");
						return 0;
					}
				}
			}
		}

		Logger.debug(TAG, "GATEWAY_NONE");
		return -1;
	}

	/**
	 * gateways is the snapshot from the last device-list response, not a fresh read of the
	 * devices.
	 */
	private void showGatewayPicker(ArrayList<PPGatewayInformationModel> gateways, final PPAddDeviceModel selectedModel) {

		final ArrayList<PPGatewayInformationModel> deviceGateways = gateways;
		// Both arrays are sized for every gateway, but only connected ones with a description are
		// written, at the same index. The arrays are then trimmed to the written entries.
		if (deviceGateways.size() > 0) {
			gatewayDescriptions = new String[deviceGateways.size()];
			gatewayIds = new String[deviceGateways.size()];

			int tempCount = 0;
			for (PPGatewayInformationModel model : deviceGateways) {
				if (model.getIsConnected()) {
					if (model.getDescription() != null) {
						gatewayDescriptions[tempCount] = model.getDescription();
						gatewayIds[tempCount] = model.getDeviceId();
						tempCount++;
					}
				}
			}
			// For three gateways where the second has no description, both arrays end up with
			// length 2 and hold the first and third.
			gatewayDescriptions = Arrays.copyOf(gatewayDescriptions, tempCount);
			gatewayIds = Arrays.copyOf(gatewayIds, tempCount);
		}

		AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(PPAddDeviceActivity.this);
		pickerBuilder.setTitle(R.string.select_gateway);

		// No item is preselected (-1). The chosen index maps to gatewayIds at the same position.
		pickerBuilder.setSingleChoiceItems(gatewayDescriptions, -1, new DialogInterface.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int item) {

				dialog.dismiss();

				// Types 10035 and 10036 go to the installation guide with the picked gateway.
				// Other category 20000 types get the sensor video with that gateway id.
				if (selectedModel.getDeviceTypeId() == 10036 ||
						selectedModel.getDeviceTypeId() == 10035) {
					Intent intent = new Intent(PPAddDeviceActivity.this, PPDeviceInstallationGuideActivity.class);
					intent.putExtra("DeviceID", String.valueOf(selectedModel.getDeviceTypeId()));
					intent.putExtra("DeviceName", selectedModel.getName());
					intent.putExtra("StoreURL", getStoreUrl(selectedModel));
					intent.putExtra("GatewayId", gatewayIds[item]);
					startActivity(intent);
				} else {
					startExampleVideo(R.raw.new_sensor, gatewayIds[item], selectedModel);
				}
			}
		});
		pickerBuilder.show();
	}

	/**
	 * Helper method to retrieve a list of connected gateway info.
	 */
	private ArrayList<PPGatewayInformationModel> getConnectedGateways() {

		ArrayList<PPGatewayInformationModel> connectedGateways = new ArrayList<PPGatewayInformationModel>();

		if (deviceManager.getDevices() != null) {
			for (final PPDeviceInfoModel device : deviceManager.getDevices()) {

				// Each device of type 10031 whose connected flag is set becomes a gateway entry
				// with its id and description; disconnected ones are skipped.
				if (device.nDeviceType == 10031) {

					final PPGatewayInformationModel gatewayInfo = new PPGatewayInformationModel();

					if (device.bConnected) {
						gatewayInfo.setDeviceId(device.sDeviceId);
						gatewayInfo.setIsConnected(device.bConnected);
						gatewayInfo.setDescription(device.sDescription);

						connectedGateways.add(gatewayInfo);
					}
				}
			}
		} else {
			// Returns null, not an empty list, when DeviceManager holds no device list. onSuccess
			// turns that into a gatewayCount of 0.
			return null;
		}

		return connectedGateways;
	}

	private String getDefaultDescription(PPAddDeviceModel selectedModel) {
		// Returns the first non-null defaultDescription value. An attribute with a null value is
		// skipped so a later one can still match, and an empty string means none was found.
		for (PPAddDeviceAttributeModel attr : selectedModel.getAttrbuteList()) {
			if (attr.getAttrName() != null) {
				if (attr.getAttrName().equals("defaultDescription")) {
					if (attr.getAttrValue() != null)
						return attr.getAttrValue();
					else
						continue;
				}
			}
		}
		return "";
	}
}
