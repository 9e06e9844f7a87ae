/*
 * Binds a list of PPDeviceInfoModel records to list rows, drawing either a header row (records
 * whose bSeparator flag is set) or a device row whose icon, status text, switch, slider or
 * thermostat controls are chosen by nDeviceType and filled from the device's named parameters.
 * getView inflates or reuses a row, keeps its child views in a ViewHolder stored as the row's tag,
 * then runs a long dispatch on nDeviceType that calls small helpers such as setStatusLayout,
 * setStatusVisibility and showLastConnected to set visibility, text and alpha. Taps on a row's
 * controls send commands through the DeviceManager singleton with the session token given at
 * construction, or start the web view, gateway information and video activities. Deletion takes
 * two steps: a delete button stores the tapped position in m_nItem and opens a confirmation
 * dialog, and deleteClickListener later removes that record from deviceList and asks DeviceManager
 * to remove the device.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayVideoActivity;
import com.ixrovik.presencepro.views.devices.PPPresenceGatewayInformationActivity;
import com.ixrovik.presencepro.widget.loader.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Used as a raw ArrayAdapter, but count, items and view types are all answered from the deviceList
 * field, so that list and the positions the ListView asks for must stay in step.
 */
public class DeviceListAdapter extends ArrayAdapter {

    /**
     * Log tag for most Logger calls in this class; a few calls pass literal tags of their own
     * instead.
     */
    private static final String TAG = "a";
    /**
     * Created once in the constructor from the adapter's context and kept public so code holding
     * the adapter can reach it.
     */
    public ImageLoader progressDialog;
    private Context context;
    /**
     * Read once at construction; the row click handler compares it with 15 when choosing between
     * bundled and remote product pages for type 15 devices.
     */
    private int sdkVersion;
    /**
     * Starts at 1 and is incremented each time an edit-mode row is bound; its only use is the
     * error-level log line in that block.
     */
    private int editCount;
    /**
     * The same list passed to the superclass constructor; getCount, getDevice, showLastConnected,
     * the camera toggle and the delete listener all index into it by position, so removing an
     * entry shifts every later position.
     */
    private List<PPDeviceInfoModel> deviceList;
    /**
     * Cached singleton that supplies type icons and the billing rate, and performs
     * sendDeviceParameter, sendDeviceParameters and removeDevice for the row controls.
     */
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    /**
     * Cached singleton whose "ppc.api.user-temperature" property is checked for "C" or "F" to pick
     * the temperature unit in sensor and thermostat rows.
     */
    private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
    /**
     * Written after each outlet or dimmer command with the session's last update time for
     * "outletStatus" or "setOnOff"; within this class it only feeds log lines.
     */
    private String lastCommandStamp = null;
    /**
     * Same role as lastCommandStamp, but for camera motion-recording commands keyed by
     * "motionStatus".
     */
    private String lastMotionStamp = null;
    /**
     * Currency symbol fetched at construction and replaceable through setUnitPrefix; it is
     * prefixed to every cost shown in energy rows, for example "$" plus "8.77".
     */
    private String unitPrefix = null;
    /**
     * Shared by every thermostat row; each thermostat bind in cool or heat mode overwrites it with
     * the setpoint parameter name it displayed.
     */
    private String thermostatMode = null;
    /**
     * Position of the row whose delete button was tapped last; deleteClickListener reads it when
     * the user confirms, so a second tap before confirming replaces the first.
     */
    private int m_nItem = 0;
    /**
     * When true, rows become non-clickable and delete buttons appear for disconnected devices; set
     * through setEditMode and read on every bind.
     */
    private boolean editMode = false;
    /**
     * Set to true when a confirmed deletion removes a device whose type is in 1000 to 1005;
     * nothing in this class resets it.
     */
    private boolean isTedDeleted = false;
    private boolean switchBusy = false;
    /**
     * Handler of the hosting PresenceActivity, captured once; openVideo posts a message with what
     * set to 1 through it.
     */
    private Handler mHandler = null;
    /**
     * Passed unchanged to every DeviceManager call that sends parameters or removes a device.
     */
    private String sessionToken = null;

    /**
     * The context must be a PresenceActivity, because the constructor casts it to obtain the
     * handler; any other Context throws ClassCastException here.
     */
    public DeviceListAdapter(Context context, int resource,
                             List<PPDeviceInfoModel> list, String sessionToken) {
        super(context, resource, list);
        this.context = context;

        progressDialog = new ImageLoader(this.context);
        editCount = 1;
        mHandler = ((PresenceActivity) this.context).getHandler();
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        deviceList = list;
        this.sessionToken = sessionToken;

        // The currency symbol is taken at construction, so a change made later elsewhere reaches
        // the rows only through setUnitPrefix.
        unitPrefix = NetworkUtils.getCurrencySymbol();

    }

    /**
     * Header records return false so the ListView does not treat them as selectable or clickable
     * items; every other record is enabled.
     */
    @Override
    public boolean isEnabled(int position) {

        if (deviceList.get(position).bSeparator == true) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns 1 for header records and 0 for device rows; getView switches on this value, and it
     * must stay below getViewTypeCount so the ListView's recycler accepts it.
     */
    @Override
    public int getItemViewType(int position) {

        if (deviceList.get(position).bSeparator == true) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Only the superclass clear runs; deviceList is not touched here, while getCount keeps reading
     * deviceList.
     */
    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Counts deviceList directly rather than the superclass storage, so the list the ListView sees
     * is always the field's current contents.
     */
    @Override
    public int getCount() {
        return deviceList.size();
    }

    /**
     * Returns the same record as getDevice, boxed as Object for the ArrayAdapter contract.
     */
    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    /**
     * The id is the position itself, so ids are not stable: after a deletion every later row
     * reports a smaller id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two kinds of rows, device rows (type 0) and header rows (type 1), matching the values from
     * getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Plain index into deviceList; an out-of-range position throws IndexOutOfBoundsException from
     * List.get.
     */
    public PPDeviceInfoModel getDevice(int position) {

        return deviceList.get(position);
    }

    /**
     * Only rows bound after this call reflect the new mode, so callers need to refresh the list
     * for visible rows to change.
     */
    public void setEditMode(boolean value) {
        editMode = value;
    }

    /**
     * Like setEditMode, the new prefix appears only in rows bound after the call.
     */
    public void setUnitPrefix(String value) {
        unitPrefix = value;
    }

    /**
     * Inflates or reuses a row for the record's type, then fills it inside one try block; device
     * rows go through the nDeviceType dispatch, header rows through the gateway or title branch,
     * and every bind also attaches fresh click listeners that capture this bind's holder, device
     * and position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        View rowView;
        final ViewHolder holder;

        // The record is fetched before inflation so both the creation switch and the binding code
        // below work on the same object.
        final PPDeviceInfoModel device = this.getDevice(position);

        // A new holder is built only when no recycled view is offered; the ListView hands back
        // views of the same view type, so a reused tag always matches this row's layout.
        if (convertView == null) {

            holder = new ViewHolder();

            switch (type) {
                // Device row: every control any device type might use is looked up once here, so
                // the binding code can toggle visibility without further lookups.
                case 0:

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View vi = inflater.inflate(R.layout.device_list_row, null);

                    // Recorded only when the row is first inflated; a recycled row keeps the
                    // position it was created for, so binding code uses the position argument
                    // instead.
                    holder.position = position;
                    holder.locationView = (TextView) vi
                            .findViewById(R.id.tv_location);
                    holder.statusView = (TextView) vi
                            .findViewById(R.id.tv_status);
                    holder.sensorStatusView = (TextView) vi
                            .findViewById(R.id.tv_sensor_status);
                    holder.thumbnailView = (TextView) vi
                            .findViewById(R.id.iv_cam_thumbnail);
                    // The thumbnail is a TextView drawn with the app's icon typeface, so icons are
                    // set as text glyphs rather than images.
                    holder.thumbnailView.setTypeface(PPApp.iconTypeface);
                    holder.arrowView = (ImageView) vi
                            .findViewById(R.id.iv_arrow);
                    holder.deleteButton = (Button) vi
                            .findViewById(R.id.btn_delete);
                    holder.toggleView = (ToggleButton) vi
                            .findViewById(R.id.tb_on_off);
                    holder.sliderView = (SeekBar) vi
                            .findViewById(R.id.sb_device);
                    holder.thermostatLayout = (RelativeLayout) vi
                            .findViewById(R.id.rl_thermostat);
                    holder.targetDegreeView = (TextView) vi
                            .findViewById(R.id.tv_target_degree);
                    holder.targetModeView = (TextView) vi
                            .findViewById(R.id.tv_target_mode);
                    holder.targetSeekBar = (SeekBar) vi
                            .findViewById(R.id.sb_target_control);


                    rowView = vi;
                    break;

                // Header row: only header views are filled in this holder, and device-row fields
                // stay null, so type 1 binding must never touch device-row views and vice versa.
                case 1:
                    LayoutInflater inflater2 = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View vi2 = inflater2
                            .inflate(R.layout.common_list_seperator, null);
                    holder.separatorTitleView = (TextView) vi2
                            .findViewById(R.id.tv_separator_title);
                    holder.lastConnectedView = (TextView) vi2
                            .findViewById(R.id.tv_last_connected);

                    holder.gatewayDescView = (TextView) vi2
                            .findViewById(R.id.tv_gateway_desc);
                    holder.gatewayListLayout = (RelativeLayout) vi2
                            .findViewById(R.id.ll_gateway_list);
                    holder.connectedTimeLayout = (RelativeLayout) vi2
                            .findViewById(R.id.ll_gateway_connected_time);
                    holder.deleteDeviceButton = (Button) vi2
                            .findViewById(R.id.btn_delete_device);

                    // fonts for icon gateway
                    holder.iconView = (TextView) vi2
                            .findViewById(R.id.iv_cam_thumbnail);
                    // Same icon typeface as device rows, so the gateway glyph set in
                    // bindGatewayStatus renders as an icon.
                    holder.iconView.setTypeface(PPApp.iconTypeface);

                    rowView = vi2;
                    break;

                // getItemViewType only returns 0 or 1, so this branch is not reached; rowView
                // would be the null convertView here.
                default:
                    rowView = convertView;
                    break;
            }

            // The holder rides on the view as its tag so the else branch can recover it when the
            // ListView recycles the row.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }
        // All binding sits in one try block: any exception, such as NumberFormatException from
        // Float.parseFloat on a non-numeric parameter or a null description, is printed and the
        // row is returned with whatever was set before the failure.
        try
        {

            if (type == 0) {

                // Hidden on every bind because recycled rows may carry a dimmer's slider; only
                // setDimmerState shows it again.
                holder.sliderView.setVisibility(View.GONE);

                // Looked up on each bind rather than cached, and reused later by the thermostat
                // branch to adjust its background.
                RelativeLayout frameLayout = (RelativeLayout) rowView
                        .findViewById(R.id.rl_row_layout);


                // A device row ends its group when it is the last item or the next item is a
                // header; for example, with [header, A, B, header, C], rows B and C get the bottom
                // drawable and A gets the plain one.
                if(position == this.getCount()-1 || this.getItemViewType(position+1) == 1)
                {
                    frameLayout.setBackgroundResource(R.drawable.list_bg_bottom);
                }
                else {
                    frameLayout.setBackgroundResource(R.drawable.list_bg);
                }

                // Thermostat panel is hidden by default; only a thermostat in system mode 3 or 4
                // reveals it again.
                setThermostatVisible(holder,false);
                if (deviceList.size() > 0) {

                    // Records with nDeviceType 0 skip all status binding and their row taps are
                    // ignored by the click handler below.
                    if (device.nDeviceType != 0) {

                        // DevicesFragment.updating disables and dims every switch while it is set;
                        // the outlet branches apply the same check again after their own binding.
                        if (DevicesFragment.updating == true) {
                            holder.toggleView.setEnabled(false);
                            holder.toggleView.setAlpha(0.5f);
                        }
                        else {
                            holder.toggleView.setEnabled(true);
                            holder.toggleView.setAlpha(1.f);
                        }

                        holder.locationView.setVisibility(View.VISIBLE);

                        // Types 21, 23 and 24 fall through to the camera branch at the end of this
                        // chain instead of the sensor and switch dispatch.
                        if (device.nDeviceType != 21
                                && device.nDeviceType != 24
                                && device.nDeviceType != 23) {
                        if (holder.locationView != null) {
                            // Placeholder name first, replaced only by a non-empty description, so
                            // a blank description still shows the unnamed label.
                            holder.locationView.setText(context
                                    .getString(R.string.unnamed_device));
                            if (device.sDescription != null && !device.sDescription.equals("")) {
                                holder.locationView
                                        .setText(device.sDescription);
                            }
                        }
                        // Default glyph for the type from DeviceManager; the camera helpers and
                        // the robot check below may replace it.
                        String iconForType = deviceManager.getIconForType(device.nDeviceType);

                        holder.thumbnailView.setText(iconForType);

                        // Switchable outlets: types 2012, 2013, 15 and 10035 show an on/off toggle
                        // plus power and cost read from the parameters.
                        if(device.nDeviceType == 2012 || device.nDeviceType == 2013 || device.nDeviceType == 15 || device.nDeviceType == 10035)
                        {
                            if (device.bConnected) {
                                String sStatus = "";
                                Logger.debug(TAG, "sDeviceId = " + device.sDeviceId);

                                // Parameters are processed in list order and the outcome depends
                                // on that order, since the power step reads the status captured by
                                // an earlier outletStatus step.
                                if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                    Iterator<PPDeviceParameterInfoModel> iterator = device
                                            .getDeviceParameters().iterator();

                                    while (iterator.hasNext()) {
                                        PPDeviceParameterInfoModel currDPIModel = iterator
                                                .next();
                                        String sName = currDPIModel.getName();

                                        // Type 10035 reports "1" for on, the others report "ON";
                                        // any other value leaves the toggle unchecked.
                                        if (sName.equals("outletStatus")) {
                                            sStatus = currDPIModel.getValue();

                                            Logger.debug(TAG, "    name = "
                                                    + currDPIModel.getName() + "value = "
                                                    + sStatus);

                                            if (device.nDeviceType == 10035) {
                                                if (sStatus.equals("1")) {
                                                    holder.toggleView.setChecked(true);
                                                } else {
                                                    holder.toggleView.setChecked(false);
                                                }
                                            } else if (sStatus.equals("ON")) {
                                                holder.toggleView.setChecked(true);
                                            } else {
                                                holder.toggleView.setChecked(false);
                                            }

                                            setStatusLayout(holder, true, true, false);
                                        }

                                        // sStatus holds the outletStatus value seen earlier in
                                        // this loop; if power comes first it is still the empty
                                        // string, and the row is shown as switched off with zero
                                        // cost.
                                        if (sName.equals("power")) {
                                            boolean bSwitchOn;
                                            if (device.nDeviceType == 10035) {
                                                bSwitchOn = sStatus.equals("1");
                                            } else {
                                                bSwitchOn = sStatus.equals("ON");
                                            }

                                            String sWatt = currDPIModel
                                                    .getValue();
                                            Float f = Float.parseFloat(sWatt);

                                            if (bSwitchOn) {
                                                Logger.debug(TAG, "On status device Id = " + device.sDeviceId
                                                        + " sWatt = " + sWatt);
                                            } else {
                                                Logger.debug(TAG, "Off status device Id = " + device.sDeviceId
                                                        + " sWatt = " + sWatt);
                                            }

                                            // Monthly cost is rate × 730.484 × kilowatts; for a
                                            // rate of 0.12 and 100 W this is 0.12 × 730.484 × 0.1
                                            // = 8.7658.
                                            if (deviceManager.getBillingInfo().getBillingRateValue() != null) {
                                                float costVal = (float) (Float
                                                        .valueOf(
                                                                Float.parseFloat(deviceManager.getBillingInfo().getBillingRateValue()))
                                                        .floatValue()
                                                        * 730.484
                                                        * (f / 1000.0));
                                                // The pattern keeps at most two decimals and drops
                                                // trailing zeros, so 8.7658 becomes "8.77" and 5.0
                                                // becomes "5".
                                                DecimalFormat decim = new DecimalFormat(
                                                        "###.##");

                                                if (bSwitchOn) {
                                                    String sResult = context.getString(
                                                            R.string.status_energy_value, unitPrefix
                                                                    + decim.format(costVal), sWatt);
                                                    holder.statusView.setText(sResult);
                                                    Logger.debug(TAG, "device ON");
                                                } else {
                                                    // When switched off, both cost and watts are shown
                                                    // as zero regardless of the power value the device
                                                    // reported.
                                                    String sResult = context.getString(
                                                            R.string.status_energy_value, unitPrefix
                                                                    + "0", "0");
                                                    holder.statusView.setText(sResult);
                                                    Logger.debug(TAG, "device OFF");
                                                }
                                            } else {
                                                String sResult = context.getString(
                                                        R.string.status_energy_value, unitPrefix
                                                                + "0", "0");
                                                holder.statusView.setText(sResult);
                                            }

                                            setStatusLayout(holder, true, true, false);
                                        }

                                        // Firmware is saved into the session keyed by device id;
                                        // this call hides the toggle, but the edit-mode block near
                                        // the end settles toggle visibility for connected
                                        // switchable types again.
                                        if (sName.equals("firmware")) {
                                            String sFirmware = currDPIModel.getValue();
                                            PPApp.session.setFirmwareVersion(device.sDeviceId, sFirmware);
                                            Logger.debug(TAG, "Firmware=" + sFirmware);
                                            setStatusLayout(holder, true, false, false);
                                        }
                                    }
                                }

                                // Reapplied after the loop, so the toggle's enabled state reflects
                                // the update flag regardless of what the parameters did.
                                if (DevicesFragment.updating) {
                                    holder.toggleView.setEnabled(false);
                                    holder.toggleView.setAlpha(0.5f);
                                }
                                else {
                                    holder.toggleView.setEnabled(true);
                                    holder.toggleView.setAlpha(1.f);
                                }

                                // A new listener replaces the old one on each bind, so it always
                                // refers to this bind's holder and device rather than a recycled
                                // row's previous device.
                                holder.toggleView.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Logger.debug(TAG, "swithching m_isNetworking = "
                                                + DevicesFragment.updating);

                                        // The toggle stays disabled after a tap until the row is
                                        // bound again with the update flag clear, which stops a
                                        // second command being sent while the first is pending.
                                        holder.toggleView.setEnabled(false);
                                        holder.toggleView.setAlpha(0.5f);

                                        // A ToggleButton flips its checked state before calling
                                        // the click listener, so isChecked already reports the
                                        // state the user asked for.
                                        if (holder.toggleView.isChecked()) {
                                            if (deviceList.size() > 0) {
                                                // The session is marked as having a pending command
                                                // and the status text shows the switching message
                                                // before the request is sent.
                                                PPApp.session.setCommandPending(true);
                                                holder.statusView.setText(context
                                                        .getString(R.string.status_switch_on));

                                                // The value sent matches the format the type
                                                // reports: "1"/"0" for 10035, "ON"/"OFF" for the
                                                // other outlet types.
                                                if (device.nDeviceType == 10035) {
                                                    deviceManager.sendDeviceParameter(sessionToken,
                                                            "outletStatus", "1", device.sDeviceId);
                                                } else {
                                                    deviceManager.sendDeviceParameter(sessionToken,
                                                            "outletStatus", "ON", device.sDeviceId);
                                                }

                                                lastCommandStamp = PPApp.session
                                                        .getLastUpdateTime("outletStatus");
                                                Logger.debug(TAG,
                                                        "Previous time stamp = "
                                                                + lastCommandStamp);
                                            }
                                        } else if (deviceList.size() > 0) {
                                            PPApp.session.setCommandPending(true);
                                            holder.statusView.setText(context
                                                    .getString(R.string.status_switch_off));

                                            if (device.nDeviceType == 10035) {
                                                deviceManager.sendDeviceParameter(sessionToken,
                                                        "outletStatus", "0", device.sDeviceId);
                                            } else {
                                                deviceManager.sendDeviceParameter(sessionToken,
                                                        "outletStatus", "OFF", device.sDeviceId);
                                            }

                                            lastCommandStamp = PPApp.session
                                                    .getLastUpdateTime("outletStatus");
                                            Logger.debug(TAG,
                                                    "Previous time stamp = "
                                                            + lastCommandStamp);
                                        }
                                    }
                                });
                            }
                            else {
                                // Disconnected outlets still record their firmware, but show no
                                // toggle, a dimmed icon and the last-connected text.
                                if (device.getDeviceParameters() != null) {
                                    Iterator<PPDeviceParameterInfoModel> iterator = device
                                            .getDeviceParameters().iterator();

                                    while (iterator.hasNext()) {
                                        PPDeviceParameterInfoModel currDPIModel = iterator
                                                .next();

                                        if (currDPIModel.getName().equals("firmware")) {
                                            String sFirmware = currDPIModel.getValue();
                                            PPApp.session.setFirmwareVersion(device.sDeviceId, sFirmware);
                                            Logger.debug(TAG, "Firmware=" + sFirmware);
                                            setStatusLayout(holder, false, false, false);
                                            showLastConnected(holder, position, context);
                                        }
                                    }
                                }

                                // Runs even when parameters are null, so every disconnected outlet
                                // ends dimmed with the last-connected label.
                                setStatusLayout(holder, false, false, false);
                                showLastConnected(holder, position, context);
                            }
                        }
                        else if (device.nDeviceType == 200) {

                                if (device.bConnected) {

                                    holder.statusView
                                            .setText(context
                                                    .getString(R.string.connected));
                                    setStatusLayout(holder, true, false, false);

                                }
                                else {
                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);
                                }
                            }
                            else if (device.nDeviceType == 10031) {

                                // Type 10031 hides the location line, so the row shows only its
                                // icon and status.
                                holder.locationView.setVisibility(View.GONE);

                                if (device.bConnected) {

                                    holder.statusView
                                            .setText(context
                                                    .getString(R.string.green_gateway_connected));
                                    setStatusLayout(holder, true, false, false);
                                }
                                else {
                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);
                                }
                            }
                            else if ((device.nDeviceType >= 1000 && device.nDeviceType <= 1005) || device.nDeviceType == 1100) {

                                if (device.bConnected) {

                                    // With null parameters the row just says connected; a non-null
                                    // list without a power entry leaves the status text unchanged.
                                    if (device.getDeviceParameters() != null) {

                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();
                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();
                                            if (currDPIModel.getName().equals("power")) {
                                                String sWatt = currDPIModel
                                                        .getValue();
                                                Float f = Float.parseFloat(sWatt);

                                                Logger.debug("PPDeviceListActivity", " device Id = " + device.sDeviceId
                                                        + " sWatt = " + sWatt);

                                                if (deviceManager.getBillingInfo().getBillingRateValue() != null) {
                                                    // Same cost formula as the outlets: a rate of 0.15
                                                    // and 2000 W gives 0.15 × 730.484 × 2 = 219.1452,
                                                    // shown as "219.15".
                                                    float costVal = (float) (Float
                                                            .valueOf(
                                                                    Float.parseFloat(deviceManager.getBillingInfo().getBillingRateValue()))
                                                            .floatValue()
                                                            * 730.484
                                                            * (f / 1000.0));
                                                    DecimalFormat decim = new DecimalFormat(
                                                            "###.##");
                                                    String sResultCost = decim
                                                            .format(costVal);

                                                    String sResult = context.getString(
                                                            R.string.status_energy_value, unitPrefix
                                                                    + sResultCost, sWatt);
                                                    holder.statusView.setText(sResult);
                                                } else {
                                                    String sResult = context.getString(
                                                            R.string.status_energy_value, unitPrefix
                                                                    + "0", "0");
                                                    holder.statusView.setText(sResult);
                                                }
                                            }
                                        }
                                    } else {
                                        holder.statusView.setText(context
                                                .getString(R.string.connected));
                                    }

                                    setStatusLayout(holder, true, false, false);
                                }
                                else {
                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);
                                }
                            }
                            else if (device.nDeviceType == 10017) {

                                if (device.bConnected) {
                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {

                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();

                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();

                                            if (currDPIModel.getName().equals("waterLeak")) {

                                                String sStatus = currDPIModel.getValue();

                                                setStatusVisibility(holder, true);

                                                // Only the exact string "true" counts as wet; any
                                                // other value, including "TRUE", shows dry.
                                                if (sStatus.equals("true")) {
                                                    holder.sensorStatusView
                                                            .setText(context
                                                                    .getString(R.string.status_water_leak_wet));
                                                } else {
                                                    holder.sensorStatusView
                                                            .setText(context
                                                                    .getString(R.string.status_water_leak_dry));
                                                }

                                                setStatusLayout(holder, true, false, true);
                                            }
                                        }

                                    }

                                } else {

                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);

                                }
                            }
                            else if (device.nDeviceType == 10014) {

                                if (device.bConnected) {
                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();

                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();

                                            if (currDPIModel.getName().equals("doorStatus")) {

                                                String sStatus = currDPIModel.getValue();

                                                setStatusVisibility(holder, true);
                                                if (sStatus.equals("true")) {
                                                    holder.sensorStatusView
                                                            .setText(context
                                                                    .getString(R.string.status_entry_open));
                                                } else {
                                                    holder.sensorStatusView
                                                            .setText(R.string.status_entry_closed);
                                                }

                                                setStatusLayout(holder, true, false, true);

                                            }
                                        }
                                    }

                                } else {

                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);

                                }
                            }
                            else if (device.nDeviceType == 10032
                                    || device.nDeviceType == 10033) {
                                if (device.bConnected) {
                                    if (device.getDeviceParameters() != null) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();

                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();
                                            if (currDPIModel.getName().equals("degC")) {

                                                if (userPropertyManager.getProperty("ppc.api.user-temperature") != null
                                                        && userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                    setStatusVisibility(holder, true);

                                                    Float f = Float.parseFloat(currDPIModel.getValue());
                                                    // String.format uses the default locale, which may
                                                    // write "21,5"; the replace makes it "21.5" whatever
                                                    // the locale.
                                                    String roundedString = String.format("%.1f", f);
                                                    roundedString = roundedString.replace(",", ".");
                                                    holder.sensorStatusView.setText(roundedString + "°C");

                                                } else if (userPropertyManager.getProperty("ppc.api.user-temperature") != null
                                                        && userPropertyManager.getProperty("ppc.api.user-temperature").equals("F")) {
                                                    setStatusVisibility(holder, true);

                                                    // Celsius to Fahrenheit: 21.46 × 9 / 5 + 32 =
                                                    // 70.628, formatted as "70.6°F".
                                                    float degFarheitVal = (float) (Float.valueOf(Float
                                                            .parseFloat(currDPIModel.getValue())) * 9.0 / 5.0 + 32.0);

                                                    Float f = Float.valueOf(degFarheitVal);
                                                    String roundedString = String.format("%.1f", f);
                                                    roundedString = roundedString.replace(",", ".");
                                                    holder.sensorStatusView.setText(roundedString + "°F");

                                                }

                                                setStatusLayout(holder, true, false, true);
                                            }
                                        }
                                    }

                                } else {
                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);
                                }
                            }
                            else if (device.nDeviceType == 10019
                                    || device.nDeviceType == 10038) {

                                if (device.bConnected) {

                                    setStatusLayout(holder, true, false, false);
                                    holder.statusView.setVisibility(View.GONE);
                                    holder.sensorStatusView.setVisibility(View.GONE);
                                }
                                else {

                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);


                                }
                            }
                            else if (device.nDeviceType == 10034
                                    || device.nDeviceType == 9003
                                    || device.nDeviceType == 9004) {
                                if (device.bConnected) {

                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();
                                        StringBuilder builder = new StringBuilder();

                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();
                                            if (currDPIModel.getName().equals("degC")) {

                                                if (userPropertyManager.getProperty("ppc.api.user-temperature") != null
                                                        && userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                    setStatusVisibility(holder, true);

                                                    // intValue truncates toward zero, so 21.9 becomes 21
                                                    // and -0.5 becomes 0.
                                                    Integer myInt = Float.valueOf(Float.valueOf(Float.parseFloat(currDPIModel.getValue()))).intValue();

                                                    String rounded = String.format("%d", myInt);

                                                    builder.append(rounded);
                                                    builder.append("°C");


                                                } else if ((userPropertyManager.getProperty("ppc.api.user-temperature") != null && userPropertyManager
                                                        .getProperty("ppc.api.user-temperature").equals("F"))) {

                                                    setStatusVisibility(holder, true);

                                                    // Converted before truncating: 21.9 °C gives 71.42
                                                    // °F, shown as 71.
                                                    float degFarheitVal = (float) (Float.valueOf(Float
                                                            .parseFloat(currDPIModel.getValue())) * 9.0 / 5.0 + 32.0);

                                                    Float f = Float.valueOf(degFarheitVal);
                                                    Integer myInt = f.intValue();

                                                    String rounded = String.format("%d", myInt);

                                                    builder.append(rounded);
                                                    builder.append("°F");
                                                }

                                            }

                                            if (currDPIModel.getName().equals("relativeHumidity")) {
                                                setStatusVisibility(holder, true);

                                                Float fhumidityVal = Float.parseFloat(currDPIModel.getValue());

                                                Integer myInt = fhumidityVal.intValue();
                                                String rounded = String.format("%d", myInt);
                                                // The separator is added only when temperature text
                                                // is already in the builder; degC "21.7" followed by
                                                // relativeHumidity "45.2" gives "21°C / 45%".
                                                if (!StringUtil.isEmpty(String.valueOf(builder))) {

                                                    builder.append(" / ");


                                                }

                                                builder.append(rounded);
                                                builder.append("%");


                                            }

                                            // Text and layout are written on every iteration, so
                                            // the row ends with the builder's contents after the
                                            // last parameter.
                                            holder.sensorStatusView.setText(String.valueOf(builder));
                                            setStatusLayout(holder, true, false, true);

                                        }


                                    }

                                } else {

                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);


                                }
                            } else if (device.nDeviceType >= 3 && device.nDeviceType <= 7) {
                                if (device.bConnected) {
                                    holder.thumbnailView.setAlpha(1.f);

                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();

                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();

                                            if (currDPIModel.getName().equals("power")) {
                                                currDPIModel.getValue();
                                                holder.statusView.setText(context
                                                        .getString(R.string.status_online_energy_value));
                                                setStatusLayout(holder, true, false, false);
                                            }
                                        }
                                    }
                                } else {
                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);
                                }
                            } else if (device.nDeviceType == 10036) {

                                if (device.bConnected) {
                                    setDimmerState(holder, true);
                                    holder.sliderView.setEnabled(true);

                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();
                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();
                                            if ("currentLevel".equals(currDPIModel
                                                    .getName())) {
                                                int intValue = 0;
                                                // A non-numeric level counts as 0; the slider is
                                                // moved only when the level differs from nLastLevel.
                                                if (StringUtil
                                                        .isNumeric(currDPIModel
                                                                .getValue()))
                                                    intValue = Integer
                                                            .parseInt(currDPIModel
                                                                    .getValue());
                                                if (intValue != device.nLastLevel) {
                                                    holder.sliderView
                                                            .setProgress(intValue);
                                                }
                                            }
                                            if ("state"
                                                    .equals(currDPIModel.getName())) {
                                                // The toggle is checked only for "true"; any other
                                                // state value unchecks it.
                                                if ("true".equals(currDPIModel
                                                        .getValue())) {
                                                    holder.toggleView.setChecked(true);
                                                } else {
                                                    holder.toggleView.setChecked(false);
                                                }
                                            }
                                        }

                                    }

                                    // Commands go out only when the user lifts the finger;
                                    // progress changes during the drag send nothing.
                                    holder.sliderView
                                            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                                @Override
                                                public void onStopTrackingTouch(
                                                        SeekBar seekBar) {
                                                    // Disabled until the row is bound again, since the
                                                    // connected dimmer bind re-enables it.
                                                    holder.sliderView.setEnabled(false);
                                                    int progressChanged = seekBar
                                                            .getProgress();

                                                    // The lowest level sent is 1, so dragging to 0 sends
                                                    // "1" and the on/off toggle remains the way to
                                                    // switch the light off.
                                                    if (progressChanged < 1) {
                                                        progressChanged = 1;
                                                    }

                                                    PPApp.session.setCommandPending(true);

                                                    // Create a new object
                                                    // everytime we need
                                                    // to send updates like
                                                    // this
                                                    List<JSONObject> paramList = new ArrayList<JSONObject>();
                                                    // The payload is two name/content pairs in this
                                                    // order; for level 40 it is
                                                    // [{"name":"commandName","content":"setLevel"},
                                                    // {"name":"currentLevel","content":"40"}].
                                                    JSONObject jObject;
                                                    try {
                                                        jObject = new JSONObject();
                                                        JSONObject jObject2 = new JSONObject();
                                                        jObject.put("name",
                                                                "commandName");
                                                        jObject.put("content", "setLevel");


                                                        jObject2.put("name",
                                                                "currentLevel");
                                                        jObject2.put("content",
                                                                Integer.toString(progressChanged));

                                                        paramList.add(jObject);
                                                        paramList.add(jObject2);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Shown only if not already visible, so repeated
                                                    // drags do not stack indicators.
                                                    if (!LoadingIndicator.isShowing()) {
                                                        LoadingIndicator.show(context, false);
                                                    }

                                                    deviceManager
                                                            .sendDeviceParameters(
                                                                    sessionToken,
                                                                    device.sDeviceId,
                                                                    paramList);

                                                    // The stamp is read under the "setOnOff" key even
                                                    // for level commands; it is only logged.
                                                    lastCommandStamp = PPApp.session
                                                            .getLastUpdateTime("setOnOff");
                                                    Logger.debug(TAG,
                                                            "Previous time stamp = "
                                                                    + lastCommandStamp);
                                                }

                                                @Override
                                                public void onStartTrackingTouch(
                                                        SeekBar seekBar) {
                                                }

                                                @Override
                                                public void onProgressChanged(
                                                        SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                                                }
                                            });

                                    // The dimmer's toggle sends a setOnOff command whose switchOn
                                    // content is "true" or "false" from the checked state after
                                    // the tap.
                                    holder.toggleView.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            Logger.debug(TAG, "swithching m_isNetworking = "
                                                    + DevicesFragment.updating);

                                            holder.toggleView.setEnabled(false);
                                            holder.toggleView
                                                    .setAlpha(0.5f);
                                            PPApp.session.setCommandPending(true);

                                            JSONObject jObject;
                                            JSONObject jObject2;
                                            jObject = new JSONObject();
                                            jObject2 = new JSONObject();
                                            jObject.put("name",
                                                    "commandName");
                                            jObject.put("content", "setOnOff");

                                            jObject2.put("name",
                                                    "switchOn");

                                            // commandName is added first and switchOn second,
                                            // matching the order used for setLevel.
                                            List<JSONObject> paramList = new ArrayList<JSONObject>();
                                            paramList.add(jObject);

                                            if (holder.toggleView.isChecked()) {
                                                jObject2.put("content",
                                                        "true");
                                            } else {
                                                jObject2.put("content",
                                                        "false");
                                            }

                                            paramList.add(jObject2);

                                            deviceManager
                                                    .sendDeviceParameters(
                                                            sessionToken,
                                                            device.sDeviceId,
                                                            paramList);

                                            lastCommandStamp = PPApp.session
                                                    .getLastUpdateTime("setOnOff");
                                            Logger.debug(TAG,
                                                    "Previous time stamp = "
                                                            + lastCommandStamp);
                                        }
                                    });

                                }
                                else {
                                    // Disconnected dimmers hide toggle and slider and show the
                                    // last-connected text.
                                    setDimmerState(holder, false);
                                    showLastConnected(holder, position, context);
                                }
                            } else if (device.nDeviceType == 9001) {

                                if (device.bConnected) {

                                    setOutletState(
                                            holder,
                                            true);

                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();
                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();

                                            if (currDPIModel.getName().equals(
                                                    "outletStatus")) {
                                                String sStatus = currDPIModel
                                                        .getValue();

                                                Logger.debug(TAG, "name = "
                                                        + currDPIModel.getName() + "value = "
                                                        + sStatus);


                                                if (sStatus.equals("1")) {
                                                    holder.statusView.setText(context
                                                            .getString(R.string.option_on));
                                                    holder.toggleView.setChecked(true);
                                                } else if (sStatus.equals("0")) {
                                                    holder.statusView.setText(context
                                                            .getString(R.string.option_off));
                                                    holder.toggleView.setChecked(false);
                                                }
                                            }

                                        }

                                    }

                                    if (DevicesFragment.updating) {
                                        holder.toggleView.setEnabled(false);
                                        holder.toggleView.setAlpha(0.5f);
                                    }
                                    else {
                                        holder.toggleView.setEnabled(true);
                                        holder.toggleView.setAlpha(1.f);
                                    }

                                    // Same flow as the other outlets: disable, mark the command
                                    // pending, send "1" or "0", then log the stamp.
                                    holder.toggleView.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            Logger.debug(TAG, "swithching m_isNetworking = "
                                                    + DevicesFragment.updating);

                                            holder.toggleView.setEnabled(false);
                                            holder.toggleView.setAlpha(0.5f);
                                            PPApp.session.setCommandPending(true);

                                            if (holder.toggleView.isChecked()) {
                                                deviceManager.sendDeviceParameter(sessionToken,
                                                        "outletStatus", "1", device.sDeviceId);

                                            } else {
                                                deviceManager.sendDeviceParameter(sessionToken,
                                                        "outletStatus", "0", device.sDeviceId);
                                            }


                                            lastCommandStamp = PPApp.session
                                                    .getLastUpdateTime("outletStatus");
                                            Logger.debug(TAG,
                                                    "Previous time stamp = "
                                                            + lastCommandStamp);
                                        }
                                    });

                                }
                                else {
                                    setOutletState(
                                            holder,
                                            false);
                                    showLastConnected(holder, position, context);
                                }
                            } else if (device.nDeviceType == 130) {
                                if (device.bConnected) {

                                    // 8 is the value of View.GONE and 0 of View.VISIBLE, so this
                                    // hides the plain status line.
                                    holder.statusView.setVisibility(8);

                                    if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();

                                        while (iterator.hasNext()) {
                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();

                                            if (currDPIModel.getName().equals(
                                                    "sig.status")) {
                                                String sStatus = currDPIModel
                                                        .getValue();

                                                // An empty or null status leaves the sensor text as
                                                // it was.
                                                if (!StringUtil.isEmpty(sStatus)) {
                                                    holder.sensorStatusView.setVisibility(0);

                                                    if (sStatus.equals("1")) {


                                                        // A second pass over all parameters: each
                                                        // non-matching entry sets the dryer-on text, and
                                                        // sig.curMaxLed overrides it and stops the pass when
                                                        // its value is 5 or less; with [sig.status=1,
                                                        // sig.curMaxLed=4], the first entry sets dryer-on
                                                        // and the second sets warning.
                                                        Iterator<PPDeviceParameterInfoModel> ledParameter = device
                                                                .getDeviceParameters().iterator();


                                                        while (ledParameter.hasNext()) {

                                                            currDPIModel = ledParameter
                                                                    .next();
                                                            if (currDPIModel.getName().equals(
                                                                    "sig.curMaxLed")) {
                                                                // Integer.parseInt throws on a non-integer value,
                                                                // which the outer try catches; values above 5 match
                                                                // no branch, so the pass continues.
                                                                int nLedVal = Integer.parseInt(currDPIModel.getValue());
                                                                if (nLedVal < 4) {
                                                                    holder.sensorStatusView.setText(context
                                                                            .getString(R.string.lint_alert_device_status_ok));

                                                                    break;
                                                                } else if (nLedVal == 4) {
                                                                    holder.sensorStatusView.setText(context
                                                                            .getString(R.string.lint_alert_device_status_warning));

                                                                    break;
                                                                } else if (nLedVal == 5) {
                                                                    holder.sensorStatusView.setText(context
                                                                            .getString(R.string.lint_alert_device_status_blocked));

                                                                    break;

                                                                }


                                                            } else {
                                                                holder.sensorStatusView.setText(context
                                                                        .getString(R.string.lint_alert_device_dryer_on));
                                                            }

                                                        }

                                                    } else {
                                                        // Any sig.status other than "1" means the dryer is
                                                        // off.
                                                        holder.sensorStatusView.setText(context
                                                                .getString(R.string.lint_alert_device_dryer_off));

                                                    }
                                                }
                                            }


                                            setStatusLayout(holder, true, false, true);

                                        }

                                    } else {
                                        // A null or empty parameter list also shows dryer off.
                                        holder.sensorStatusView.setText(context
                                                .getString(R.string.lint_alert_device_dryer_off));
                                    }


                                } else {

                                    // The sensor layout is set first, but showLastConnected then
                                    // hides the sensor text and the plain status is made visible
                                    // for the last-connected label.
                                    setStatusLayout(holder, false, false, true);
                                    showLastConnected(holder, position, context);
                                    holder.statusView.setVisibility(0);


                                }


                            } else if (device.nDeviceType == 10037) {

                                if (device.bConnected) {

                                    if (device.getDeviceParameters() != null) {

                                        Iterator<PPDeviceParameterInfoModel> iterator = device
                                                .getDeviceParameters().iterator();
                                        String sThermoModeSetting;

                                        while (iterator.hasNext()) {

                                            PPDeviceParameterInfoModel currDPIModel = iterator
                                                    .next();
                                            if (currDPIModel.getName().equals("degC")) {

                                                // In Celsius the raw value is shown unrounded; every
                                                // unit other than "C" is treated as Fahrenheit, for
                                                // example 22 × 1.8 + 32 = 71.6.
                                                if (userPropertyManager.getProperty("ppc.api.user-temperature") != null) {
                                                    if (userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                        setStatusVisibility(holder, true);

                                                        holder.sensorStatusView.setText(currDPIModel.getValue() + "°C");

                                                    } else {
                                                        setStatusVisibility(holder, true);

                                                        float degFarheitVal = (float) (Float.valueOf(Float
                                                                .parseFloat(currDPIModel.getValue())) * 1.8 + 32.0);

                                                        Float f = Float.valueOf(degFarheitVal);
                                                        String roundedString = String.format("%.1f", f);
                                                        holder.sensorStatusView.setText(roundedString + "°F");

                                                    }
                                                }

                                                setStatusLayout(holder, true, false, true);
                                            }

                                            if (currDPIModel.getName().equals("systemMode")) {
                                                // systemMode "3" shows the cooling setpoint, "4" the
                                                // heating setpoint, and any other value hides the
                                                // target panel.
                                                sThermoModeSetting = currDPIModel.getValue();
                                                if (sThermoModeSetting.equals("3")) {
                                                    setThermostatVisible(holder, true);

                                                    holder.targetModeView.setText(context.getString(R.string.target_cool));

                                                    // Thermostat temperature
                                                    // setting
                                                    Iterator<PPDeviceParameterInfoModel> thermoIterator = device.getDeviceParameters()
                                                            .iterator();
                                                    // An inner pass over the same parameters finds the
                                                    // setpoint, independent of where systemMode sits in
                                                    // the list.
                                                    while (thermoIterator.hasNext()) {
                                                        currDPIModel = thermoIterator.next();
                                                        if (currDPIModel.getName().equals("coolingSetpoint")) {

                                                            if (userPropertyManager.getProperty("ppc.api.user-temperature") != null) {
                                                                if (userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                                    setStatusVisibility(holder, true);

                                                                    holder.targetDegreeView.setText(currDPIModel.getValue() + "°C");

                                                                    // Celsius bar: max 23 with a 7 degree offset covers
                                                                    // 7 to 30 °C; setMax runs before setProgress so the
                                                                    // new progress isn't clamped to an older max.
                                                                    holder.targetSeekBar.setMax(23);

                                                                    // Example: coolingSetpoint "22" shows "22°C" and
                                                                    // sets progress 22 − 7 = 15.
                                                                    setThermostatSeekBar(holder, true, false, currDPIModel.getValue());

                                                                } else {
                                                                    // Example: coolingSetpoint "22" becomes 71.6 °F; the
                                                                    // bar max of 41 with a 45 degree offset covers 45 to
                                                                    // 86 °F, and progress becomes the truncated 26.6,
                                                                    // that is 26.
                                                                    float degFarheitVal = (float) (Float.valueOf(Float.parseFloat(currDPIModel.getValue()))
                                                                            * 1.8 + 32.0);

                                                                    Float f = Float.valueOf(degFarheitVal);
                                                                    String roundedString = String.format("%.1f", f);
                                                                    // setThermostatSeekBar parses this string with
                                                                    // Float.parseFloat, which accepts only a dot, so a
                                                                    // locale comma is replaced first.
                                                                    roundedString = roundedString.replace(",", ".");

                                                                    holder.targetDegreeView.setText(roundedString + "°F");

                                                                    holder.targetSeekBar.setMax(41);

                                                                    setThermostatSeekBar(holder, true, true, roundedString);

                                                                }
                                                            }

                                                            // thermostatMode is an adapter-wide field; the row's
                                                            // seek bar listener keeps the value it had when
                                                            // this row was bound.
                                                            thermostatMode = "coolingSetpoint";
                                                        }

                                                    }


                                            // The thermostat panel sits under the main row, so it
                                            // takes the bottom drawable when the row ends a group
                                            // while the main row keeps the plain one, making the
                                            // pair read as one block.
                                            if(position == this.getCount()-1 || this.getItemViewType(position+1) == 1)
                                            {
                                                frameLayout.setBackgroundResource(R.drawable.list_bg);
                                                holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg_bottom);
                                            }
                                            else {
                                                frameLayout.setBackgroundResource(R.drawable.list_bg);
                                                holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg);
                                            }



                                                } else if (sThermoModeSetting.equals("4")) {
                                                    setThermostatVisible(holder, true);

                                                    holder.targetModeView.setText(context.getString(R.string.target_heat));

                                                    // Thermostat temperature
                                                    // setting
                                                    Iterator<PPDeviceParameterInfoModel> thermoIterator = device.getDeviceParameters()
                                                            .iterator();
                                                    while (thermoIterator.hasNext()) {
                                                        currDPIModel = thermoIterator.next();

                                                        if (currDPIModel.getName().equals("heatingSetpoint")) {

                                                            if (userPropertyManager.getProperty("ppc.api.user-temperature") != null) {
                                                                if (userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                                    setStatusVisibility(holder, true);

                                                                    holder.targetDegreeView.setText(currDPIModel.getValue() + "°C");

                                                                    holder.targetSeekBar.setMax(23);

                                                                    setThermostatSeekBar(holder, false, false, currDPIModel.getValue());
                                                                } else {
                                                                    float degFarheitVal = (float) (Float.valueOf(Float.parseFloat(currDPIModel.getValue()))
                                                                            * 1.8 + 32.0);

                                                                    Float f = Float.valueOf(degFarheitVal);
                                                                    String roundedString = String.format("%.1f", f);
                                                                    roundedString = roundedString.replace(",", ".");

                                                                    holder.targetDegreeView.setText(roundedString + "°F");

                                                                    holder.targetSeekBar.setMax(41);

                                                                    setThermostatSeekBar(holder, false, true, roundedString);

                                                                }
                                                            }

                                                            thermostatMode = "heatingSetpoint";
                                                        }

                                                    }


                                                    if(position == this.getCount()-1 || this.getItemViewType(position+1) == 1)
                                                    {
                                                        frameLayout.setBackgroundResource(R.drawable.list_bg);
                                                        holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg_bottom);
                                                    }
                                                    else {
                                                        frameLayout.setBackgroundResource(R.drawable.list_bg);
                                                        holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg);
                                                    }

                                                }
                                                else
                                                {
                                                    setThermostatVisible(holder, false);

                                                }

                                            }

                                        }

                                    }

                                    // Copied at bind time, so this row's listener sends the
                                    // setpoint name recorded during this bind even after another
                                    // thermostat row changes the field.
                                    final String setpoint = thermostatMode;
                                    holder.targetSeekBar
                                            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                    // Reverses the bar mapping: in Celsius progress + 7
                                                    // is sent as is; in Fahrenheit progress + 45 is
                                                    // converted to Celsius and rounded, so progress 26
                                                    // gives 71 °F, 21.67 °C and sends 22.
                                                    int progressChanged = seekBar.getProgress();
                                                    if (userPropertyManager.getProperty("ppc.api.user-temperature") != null) {
                                                        if (userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                            progressChanged = progressChanged + 7;
                                                        } else {
                                                            progressChanged = progressChanged + 45;
                                                            // Convert from farenheight to Celcius
                                                            float degCelVal = (float) ((Float.valueOf(Float.parseFloat(Integer.toString(progressChanged))) - 32.0f) * 5.0 / 9.0);
                                                            // "%.0f" rounds to a whole number, so the device
                                                            // always receives whole Celsius degrees.
                                                            String str5 = String.format("%.0f", degCelVal);
                                                            progressChanged = Integer.parseInt(str5);
                                                        }
                                                    }

                                                    // fParamValue ends as progressChanged as a float, so
                                                    // its intValue is the same whole number sent as
                                                    // content.
                                                    Float fParamValue = Float.valueOf(0);
                                                    Logger.debug(TAG, "Thermostat systemMode = " + setpoint);
                                                    Logger.debug(TAG, "Thermostat progressValue = " + progressChanged);
                                                    fParamValue = (float) progressChanged;
                                                    Logger.debug(TAG, "Thermostat fParamValue = " + fParamValue.intValue());

                                                    // Create a new object everytime we need
                                                    // to send updates like this
                                                    List<JSONObject> paramList = new ArrayList<JSONObject>();
                                                    JSONObject jObject;
                                                    try {
                                                        jObject = new JSONObject();

                                                        // The parameter name is the setpoint this row's
                                                        // bind recorded, coolingSetpoint or
                                                        // heatingSetpoint. A null value is possible if no
                                                        // thermostat bind has set it yet.
                                                        jObject.put("name", setpoint);
                                                        jObject.put("content", Integer.toString(fParamValue.intValue()));

                                                        paramList.add(jObject);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Sent on release only; unlike the dimmer, no
                                                    // loading indicator or pending-command flag is set
                                                    // here.
                                                    deviceManager.sendDeviceParameters(sessionToken, device.sDeviceId, paramList);
                                                }

                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {

                                                }

                                                // Updates the label live while dragging;
                                                // Float.toString keeps one decimal, so progress 15
                                                // in Celsius shows "22.0°C".
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                                    // With no unit property the label is left alone, and
                                                    // onStopTrackingTouch sends the raw progress without
                                                    // any offset.
                                                    if (userPropertyManager.getProperty("ppc.api.user-temperature") != null) {
                                                        if (userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                                            Float progressValue = progress + (float) 7;
                                                            holder.targetDegreeView.setText(progressValue.toString() + "°C");
                                                        } else {
                                                            Float progressValue = progress + (float) 45;
                                                            holder.targetDegreeView.setText(progressValue.toString() + "°F");
                                                        }
                                                    }
                                                }
                                            });

                                }
                                else {

                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);

                                }
                            }
                            else {
                                // Any other device type shows a generic connected text when
                                // online, otherwise the dimmed icon and last-connected time.
                                setStatusVisibility(holder, false);

                                if (device.bConnected) {
                                    holder.statusView.setText(context
                                            .getString(R.string.status_deivce_connected));
                                    setStatusLayout(holder, true, false, false);
                                }
                                else {

                                    setStatusLayout(holder, false, false, false);
                                    showLastConnected(holder, position, context);


                                }


                            }
                        }
                        else {
                            // Camera types repeat the naming rule: the unnamed placeholder unless
                            // the description is non-empty.
                            if (holder.locationView != null) {
                                holder.locationView.setText(context
                                        .getString(R.string.unnamed_device));
                                if (device.sDescription != null && !device.sDescription.equals("")) {
                                    holder.locationView
                                            .setText(device.sDescription);
                                }
                            }

                            // The record whose id equals the camera device id stored in the
                            // session for the current user gets the camera icon without a toggle
                            // and the use-video-camera text.
                            if (device.sDeviceId.equals(PPApp.session
                                    .getCameraDeviceId(PPApp.session.getUserId()))) {
                                setCameraState(holder, true, device);
                                setCameraDefaults(holder);
                                holder.statusView.setText(context
                                        .getString(R.string.use_video_camera));
                            }
                            else if (device.bConnected) {
                                // ppc.robotConnected is scanned separately; the last matching
                                // parameter wins.
                                String sRobotConnected = null;

                                if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                    Iterator<PPDeviceParameterInfoModel> iterator = device
                                            .getDeviceParameters().iterator();

                                    while (iterator.hasNext()) {
                                        PPDeviceParameterInfoModel currDPIModel = iterator
                                                .next();

                                        if (currDPIModel.getName().equals("ppc.robotConnected")) {
                                            sRobotConnected = currDPIModel.getValue();
                                        }
                                    }
                                }

                                if (sRobotConnected != null && sRobotConnected.equals("1")) {
                                    setCameraState(holder, true, device);
                                    // When robotConnected is "1", the type-based camera glyph set
                                    // just before is replaced with a different glyph.
                                    holder.thumbnailView.setText("\uea14");
                                } else {
                                    setCameraState(holder, true, device);
                                }

                                Logger.debug(TAG, "sDeviceId = " + device.sDeviceId);

                                if (device.getDeviceParameters() != null && !device.getDeviceParameters().isEmpty()) {
                                    Iterator<PPDeviceParameterInfoModel> iterator = device
                                            .getDeviceParameters().iterator();

                                    while (iterator.hasNext()) {
                                        PPDeviceParameterInfoModel currDPIModel = iterator
                                                .next();

                                        Logger.debug(TAG, "currDPIModel.getName() = "
                                                + currDPIModel.getName());

                                        if (currDPIModel.getName().equals("motionStatus")) {
                                            String sStatus = currDPIModel.getValue();

                                            Logger.debug(TAG, "device Id = " + device.sDeviceId
                                                    + "value = " + sStatus);

                                            if (sStatus != null) {
                                                // "1" or "2" means recording is on, "0" or "-1" off;
                                                // other values leave toggle and text unchanged.
                                                if (sStatus.equals("1") || sStatus.equals("2")) {
                                                    holder.toggleView.setChecked(true);
                                                    holder.statusView.setText(context
                                                            .getString(R.string.status_motion_recording_on));
                                                } else if (sStatus.equals("0") || sStatus.equals("-1")) {
                                                    holder.toggleView.setChecked(false);
                                                    holder.statusView.setText(context
                                                            .getString(R.string.status_motion_recording_off));
                                                }
                                            }

                                            setCameraState(holder, true, device);
                                        }
                                    }
                                }

                                // The id sent is read from deviceList at click time by the bound
                                // position, rather than from the captured device.
                                holder.toggleView.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        holder.toggleView.setEnabled(false);
                                        holder.toggleView.setAlpha(0.5f);

                                        if (holder.toggleView.isChecked()) {
                                            if (deviceList.size() > 0) {
                                                PPApp.session.setCommandPending(true);
                                                holder.statusView.setText(context
                                                        .getString(R.string.status_switch_recording_on));

                                                deviceManager.sendDeviceParameter(sessionToken,
                                                        "motionStatus", "1",
                                                        deviceList.get(position).sDeviceId);

                                                lastMotionStamp = PPApp.session
                                                        .getLastUpdateTime("motionStatus");
                                                Logger.debug(TAG,
                                                        "Previous time stamp = "
                                                                + lastMotionStamp);
                                            }
                                        } else if (deviceList.size() > 0) {
                                            PPApp.session.setCommandPending(true);
                                            holder.statusView.setText(context
                                                    .getString(R.string.status_switch_recording_off));

                                            deviceManager.sendDeviceParameter(sessionToken,
                                                    "motionStatus", "0",
                                                    deviceList.get(position).sDeviceId);

                                            lastMotionStamp = PPApp.session
                                                    .getLastUpdateTime("motionStatus");
                                            Logger.debug(TAG,
                                                    "Previous time stamp = "
                                                            + lastMotionStamp);
                                        }
                                    }
                                });
                            }
                            else {
                                // Disconnected cameras hide the toggle, dim the icon and show the
                                // last-connected label.
                                setCameraState(holder, false, device);
                                showLastConnected(holder, position, context);
                            }
                        }


                    }
                    Logger.debug("PPDeviceListAdapter", "position==" + position);

                    // Set on every bind, even while the button is invisible, so the listener
                    // always refers to this bind's position and device.
                    if (holder.deleteButton != null) {
                        holder.deleteButton
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Display a message asking the user to
                                        // confirm deletion, and if yes,
                                        // delete the item
                                        String str1 = context.getString(R.string.positive);
                                        String str2 = context.getString(R.string.negative);
                                        // Dialog 40 uses the positive and negative labels and
                                        // reports the choice to deleteClickListener.
                                        LoadingIndicator.showDialog(context, 40,
                                                deleteClickListener, new String[]{str1, str2});
                                        // Set right after showing the dialog; button presses
                                        // arrive later on the UI thread, so the listener sees this
                                        // value.
                                        m_nItem = position; // Remember the item
                                        // to delete

                                        if (device.nDeviceType >= 1000 && device.nDeviceType <= 1005) {
                                            // Only logged; removing type 1000 to 1005 devices gets
                                            // its extra handling in deleteClickListener.
                                            Logger.debug(
                                                    "TED_delete",
                                                    "Delete ted with gateway device type = "
                                                            + device.nDeviceType);
                                        }

                                    }
                                });
                    }

                    // Rows open details only outside edit mode; in edit mode they are made
                    // non-clickable instead.
                    if (editMode == false) {
                        rowView.setClickable(true);
                        rowView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // When PPApp.isActivityOnTop reports the web view activity, the
                                // tap does nothing, so repeated taps do not stack the page.
                                if (PPApp.isActivityOnTop(
                                        "PPDeviceWebViewActivity",
                                        false, -1))
                                {
                                    return;
                                }

                                // Records with nDeviceType 0 never open a page.
                                if (deviceList.size() > 0
                                        && device.nDeviceType != 0) {

                                    int nDeviceType = device.nDeviceType;

                                    Intent intent;

                                    // Type 10031 opens a bundled video instead of the web page:
                                    // one clip when connected, another when not.
                                    if (device.nDeviceType == 10031) {
                                        if (device.bConnected) {
                                            openVideo(R.raw.new_sensor,
                                                    device.sDeviceId);
                                        } else {
                                            openVideo(R.raw.new_gateway,
                                                    device.sDeviceId);

                                        }

                                    } else {
                                        intent = new Intent(context,
                                                PPDeviceWebViewActivity.class);
                                        Bundle bundle = new Bundle();

                                        // Type 15 uses bundled HTML pages only when the SDK level
                                        // is above 15 and the session does not ask for remote
                                        // product pages; every other case uses the session's base
                                        // URL.
                                        if (nDeviceType == 15 && sdkVersion > 15
                                                && !PPApp.session.useRemoteProductPages()) {
                                            bundle.putString("baseUrl", "file:///android_asset/html/products/");
                                        } else {
                                            bundle.putString("baseUrl", PPApp.session.getBaseUrl());
                                        }

                                        // All extras are strings, including type and location id,
                                        // so the web view activity receives text values.
                                        bundle.putString("deviceType",
                                                Integer.toString(nDeviceType));

                                        bundle.putString("locationId",
                                                "" + device.nLocationId);

                                        bundle.putString("deviceId", device.sDeviceId);


                                        // Only a null description falls back to the unnamed label;
                                        // an empty one is passed as it is.
                                        if (device.sDescription != null) {
                                            bundle.putString("deviceTitle", device.sDescription);
                                        } else {
                                            bundle.putString("deviceTitle", context.getString(R.string.unnamed_device));
                                        }

                                        intent.putExtras(bundle);

                                        Logger.debug("pullToUpate",
                                                "onclick::::onRefreshComplete");
                                        context.startActivity(intent);

                                    }

                                }
                            }

                        });
                    } else {

                        rowView.setClickable(false);
                    }

                    // Edit Mode
                    if (editMode == true && position > 0) {
                        // Edit-mode handling skips position 0, so the first row keeps its non-edit
                        // controls; the log line also increments editCount.
                        Logger.error(TAG, "CURRENT EDIT COUNT IS: " + (editCount)++ + " Current POSITION IS: " + position);

                        // The toggle is hidden first and shown again only for connected switchable
                        // types that are not the session camera.
                        holder.toggleView.setVisibility(View.GONE);

                        // Types 99999 and 1100 and the session's own camera never get a delete
                        // button.
                        if ((device.nDeviceType != 99999)
                                && (device.nDeviceType != 1100)
                                && !device.sDeviceId.equals(PPApp.session
                                        .getCameraDeviceId(PPApp.session.getUserId()))) {

                            // Connected devices keep their delete button hidden in edit mode; only
                            // disconnected devices can be deleted from here.
                            if (device.bConnected) {
                                holder.deleteButton.setVisibility(View.INVISIBLE);

                                if ((device.nDeviceType == 2012
                                        || device.nDeviceType == 2013
                                        || device.nDeviceType == 15
                                        || device.nDeviceType == 21
                                        || device.nDeviceType == 24
                                        || device.nDeviceType == 23
                                        || device.nDeviceType == 10035
                                        || device.nDeviceType == 10036)) {
                                    if (!device.sDeviceId.equals(PPApp.session
                                            .getCameraDeviceId(PPApp.session.getUserId()))) {
                                        holder.toggleView.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                            else {
                                holder.deleteButton.setVisibility(View.VISIBLE);
                            }

                        }
                        else {
                            holder.deleteButton.setVisibility(View.INVISIBLE);
                        }

                    } else if (editMode == false) {

                        // Outside edit mode both branches leave the delete button invisible.
                        if ((device.nDeviceType == 99999)
                                && (device.nDeviceType == 1100)
                                && device.sDeviceId.equals(PPApp.session
                                        .getCameraDeviceId(PPApp.session.getUserId()))) {
                            if (holder.deleteButton != null) {
                                holder.deleteButton
                                        .setVisibility(View.INVISIBLE);
                            }
                        }
                        else {
                            if (holder.deleteButton != null) {
                                holder.deleteButton
                                        .setVisibility(View.INVISIBLE);
                            }

                        }
                        // The toggle is shown for connected switchable types other than the
                        // session camera and hidden for every disconnected device; connected
                        // non-switchable types keep what their branch set.
                        if (device.bConnected) {
                            if ((device.nDeviceType == 2012
                                    || device.nDeviceType == 2013
                                    || device.nDeviceType == 15
                                    || device.nDeviceType == 21
                                    || device.nDeviceType == 24
                                    || device.nDeviceType == 23
                                    || device.nDeviceType == 10035
                                    || device.nDeviceType == 10036)) {
                                if (!device.sDeviceId.equals(PPApp.session
                                        .getCameraDeviceId(PPApp.session.getUserId()))) {
                                    holder.toggleView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else {
                            holder.toggleView.setVisibility(View.GONE);
                        }

                    }

                }

            } else if (type == 1) {
                // Header rows: delete button, title or gateway card, and the click listeners for
                // the gateway views.
                if (deviceList.size() > 0) {

                    // A header's delete button is visible only in edit mode and only when its
                    // device is disconnected.
                    if (device.bConnected != true) {
                        if (editMode == true) {
                            holder.deleteDeviceButton.setVisibility(View.VISIBLE);

                        } else {
                            holder.deleteDeviceButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        holder.deleteDeviceButton.setVisibility(View.INVISIBLE);
                    }

                    // With a null title, the header keeps whatever title and layout the recycled
                    // view had.
                    if (device.sListTitle != null) {
                        Logger.debug(TAG, "TYPE_SEPARATOR = "
                                + device.sListTitle);


                        // The this-camera header is matched by comparing against the localized
                        // string, so it works in any language the resources provide.
                        if (device.sListTitle.equals(context
                                .getString(R.string.this_camera))) {
                            holder.separatorTitleView
                                    .setText(context
                                            .getString(R.string.this_camera));
                        } else {
                            // Gateway types 10031, 32 and 1020 show a gateway card instead of a
                            // plain title.
                            if (device.nDeviceType == 10031
                                    || device.nDeviceType == 32
                                    || device.nDeviceType == 1020) {

                                holder.gatewayListLayout
                                        .setVisibility(View.VISIBLE);

                                holder.separatorTitleView.setVisibility(View.GONE);

                                String deviceDesc = "";
                                // Drops "Presence" plus one following character, so "Presence
                                // Gateway" shows "Gateway"; a null description throws here and is
                                // caught by the outer try.
                                if (device.sDescription.contains("Presence")) {
                                    String presenceStr = "Presence";
                                    deviceDesc = device.sDescription
                                            .substring(presenceStr.length() + 1);
                                } else {
                                    deviceDesc = device.sDescription;
                                }

                                holder.gatewayDescView.setText(deviceDesc);

                                bindGatewayStatus(holder, device, context);

                                holder.gatewayListLayout
                                        .setBackgroundResource(R.drawable.bg_round_dark_rect);

                                // get next item separator; a header that ends the list has
                                // no device rows under it
                                int separatorType = position + 1 < getCount() ? getItemViewType(position + 1) : 1;

                                // The card is a standalone rounded box when the next item is a
                                // header or the list ends there; otherwise it takes the top piece
                                // that joins the device rows below, so [gateway header, A] gives
                                // the top drawable.
                                if (separatorType == 1) {
                                    holder.gatewayListLayout
                                            .setBackgroundResource(R.drawable.bg_round_dark_rect);
                                }
                                else {
                                    holder.gatewayListLayout
                                            .setBackgroundResource(R.drawable.list_bg_top_separator);
                                }


                            }
                            else {
                                // Handles all types of separators. Changes the
                                // text accordingly.
                                holder.gatewayListLayout.setVisibility(View.GONE);

                                // Plain headers hide both gateway views so a recycled gateway card
                                // does not show through.
                                holder.connectedTimeLayout.setVisibility(View.GONE);

                                holder.separatorTitleView.setVisibility(View.VISIBLE);

                                holder.separatorTitleView
                                        .setText(device.sListTitle);

                            }
                        }

                    }


                    // Attached on every header bind, including plain headers where the card is
                    // hidden; a tap opens the gateway information screen with id, type, trimmed
                    // title and connection state.
                    holder.gatewayListLayout
                            .setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {

                                    Logger.debug(TAG,
                                            "Entering gateway details");
                                    Intent i = new Intent(context,
                                            PPPresenceGatewayInformationActivity.class);

                                    String deviceDesc = "";

                                    if (device.sDescription.contains("Presence")) {
                                        String presenceStr = "Presence";
                                        deviceDesc = device.sDescription
                                                .substring(presenceStr.length() + 1);
                                    } else {
                                        deviceDesc = device.sDescription;
                                    }

                                    i.putExtra("deviceId",
                                            device.sDeviceId);
                                    i.putExtra("deviceType",
                                            Integer.toString(device.nDeviceType));
                                    i.putExtra("title", deviceDesc);
                                    i.putExtra("connection", device.bConnected);

                                    context.startActivity(i);

                                }

                            });

                    // The last-connected strip opens the same screen with the same extras except
                    // deviceType.
                    holder.connectedTimeLayout
                            .setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {

                                    Logger.debug(TAG,
                                            "Entering gateway details");
                                    Intent i = new Intent(context,
                                            PPPresenceGatewayInformationActivity.class);

                                    String deviceDesc = "";

                                    if (device.sDescription.contains("Presence")) {
                                        String presenceStr = "Presence";
                                        deviceDesc = device.sDescription
                                                .substring(presenceStr.length() + 1);
                                    } else {
                                        deviceDesc = device.sDescription;
                                    }

                                    i.putExtra("deviceId",
                                            device.sDeviceId);
                                    i.putExtra("title", deviceDesc);
                                    i.putExtra("connection", device.bConnected);
                                    context.startActivity(i);

                                }

                            });

                    // Delete button
                    if (holder.deleteDeviceButton != null) {
                        // Dialog 42 names the device and reports to the same deleteClickListener,
                        // sharing m_nItem with the device-row delete button.
                        holder.deleteDeviceButton
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Display a message asking the user to
                                        // confirm deletion, and if yes,
                                        // delete the item
                                        LoadingIndicator
                                                .showNamedDialog(context,
                                                        42,
                                                        device.sDescription,
                                                        deleteClickListener,
                                                        new String[]{context.getString(R.string.positive),
                                                                context.getString(R.string.negative)});
                                        m_nItem = position; // Remember the item
                                        // to delete

                                        Logger.debug(
                                                TAG,
                                                "Delete ted with smart plug gateway device type = "
                                                        + device.nDeviceType);
                                    }
                                });
                    }

                }
            }
        }
        catch(Exception e)
        {
            // Failures are only printed, so a row that throws while binding is still returned and
            // shown.
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Sets the gateway glyph, then either hides the last-connected strip at full opacity or shows
     * it with formatLastConnected text and a half-transparent icon.
     */
    private void bindGatewayStatus(ViewHolder holder,
                                   PPDeviceInfoModel device, Context context) {

        holder.iconView.setText("\uea2d");

        if (device.bConnected) {
            holder.connectedTimeLayout.setVisibility(View.GONE);
            holder.iconView.setAlpha(1.f);
        }
        else {
            holder.connectedTimeLayout.setVisibility(View.VISIBLE);
            holder.lastConnectedView.setText(formatLastConnected(
                    device.lastMeasureDateMs, context));
            holder.iconView.setAlpha(0.5f);
        }
    }

    /**
     * Picks the camera glyph by type (23, 24 or any other), then shows toggle and full-opacity
     * icon when state is true, or a dimmed icon without toggle otherwise; the sensor line is
     * always hidden and the status line shown.
     */
    private void setCameraState(ViewHolder holder, boolean state,
                                PPDeviceInfoModel device) {
        String sIcon;
        switch (device.nDeviceType) {
            case 23:
                sIcon = "\uea11";
                break;
            case 24:
                sIcon = "\uea13";
                break;
            default:
                sIcon = "\uea16";
                break;
        }

        holder.thumbnailView.setText(sIcon);

        if (state) {
            holder.thumbnailView.setVisibility(View.VISIBLE);
            holder.toggleView.setVisibility(View.VISIBLE);
            holder.thumbnailView.setAlpha(1.f);
        } else {
            holder.thumbnailView.setAlpha(0.5f);
            holder.toggleView.setVisibility(View.GONE);
        }

        holder.sensorStatusView.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Called after setCameraState for the session's camera to reset the glyph to the default
     * camera icon and hide the toggle setCameraState had shown.
     */
    private void setCameraDefaults(ViewHolder holder) {
        holder.thumbnailView.setVisibility(View.VISIBLE);
        holder.thumbnailView.setText("\uea16");
        holder.thumbnailView.setAlpha(1.f);
        holder.toggleView.setVisibility(View.GONE);
        holder.sensorStatusView.setVisibility(View.GONE);
    }

    /**
     * state sets icon opacity (1 or 0.5), isOnOff shows or hides the toggle, and isSensorLayout
     * chooses which of the two status text views is visible.
     */
    private void setStatusLayout(ViewHolder holder, boolean state,
                                 boolean isOnOff, boolean isSensorLayout) {

        if (!isSensorLayout) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.sensorStatusView.setVisibility(View.GONE);

        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.sensorStatusView.setVisibility(View.VISIBLE);
        }

        if (holder.thumbnailView != null) {
            holder.thumbnailView.setVisibility(View.VISIBLE);
        }

        if (isOnOff) {
            holder.toggleView.setVisibility(View.VISIBLE);
        } else {
            holder.toggleView.setVisibility(View.GONE);
        }

        if (state) {
            holder.thumbnailView.setAlpha(1.f);
        } else {
            holder.thumbnailView.setAlpha(0.5f);
        }
    }

    // Plays the gateway video and notifies the activity handler
    public void openVideo(int resId, String deviceId) {
        // Starts the video screen with the clip resource and device id as extras, then posts a
        // message with what 1 to the activity handler captured at construction.
        Intent intent = null;
        intent = new Intent(context, PPGateWayVideoActivity.class);
        intent.putExtra("VideoResourceID", resId);
        intent.putExtra("DeviceID", deviceId);
        context.startActivity(intent);

        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    /**
     * The icon ends up visible whatever the state; the connected state swaps the status text for
     * toggle and slider, and sets the slider max to 100 before any level is applied.
     */
    private void setDimmerState(ViewHolder holder, boolean state) {
        holder.thumbnailView.setVisibility(View.GONE);
        holder.sensorStatusView.setVisibility(View.GONE);

        if (holder.thumbnailView != null) {
            holder.thumbnailView.setVisibility(View.VISIBLE);
        }

        if (state) {
            holder.statusView.setVisibility(View.GONE);
            holder.toggleView.setVisibility(View.VISIBLE);
            holder.thumbnailView.setAlpha(1.f);
            holder.sliderView.setVisibility(View.VISIBLE);
            holder.sliderView.setMax(100);
        } else {

            holder.statusView.setVisibility(View.VISIBLE);
            holder.toggleView.setVisibility(View.GONE);
            holder.thumbnailView.setAlpha(0.5f);
            holder.sliderView.setVisibility(View.GONE);
        }
    }

    /**
     * Always shows the status text and hides the sensor line; state only decides toggle visibility
     * and icon opacity.
     */
    private void setOutletState(ViewHolder holder, boolean state) {
        holder.statusView.setVisibility(View.VISIBLE);
        holder.sensorStatusView.setVisibility(View.GONE);

        if (state) {
            holder.toggleView.setVisibility(View.VISIBLE);
            holder.thumbnailView.setAlpha(1.f);
        } else {
            holder.toggleView.setVisibility(View.GONE);
            holder.thumbnailView.setAlpha(0.5f);
        }
    }

    /**
     * Both cool and heat modes use the same offsets, 45 for Fahrenheit and 7 for Celsius, and
     * progress is the truncated distance above the offset.
     */
    private void setThermostatSeekBar(ViewHolder holder, boolean isCoolMode, boolean isFahrenheit, String sTargetDegree) {
        Float firstTickDegree = Float.valueOf(00);

        if (isCoolMode) {
            if (isFahrenheit) {

                Logger.debug(TAG, "thermostatSeekBar CoolMode Fahrenheit value = " + sTargetDegree);
                firstTickDegree = 45.f;
            } else {
                Logger.debug(TAG, "thermostatSeekBar CoolMode Celsius value = " + sTargetDegree);
                // Celsius
                firstTickDegree = 7.f;
            }
        } else {
            if (isFahrenheit) {
                Logger.debug(TAG, "thermostatSeekBar Heat Mode Fahrenheit value = " + sTargetDegree);
                // Fahrenheit
                firstTickDegree = 45.f;
            } else {
                Logger.debug(TAG, "thermostatSeekBar Heat Mode Celsius value = " + sTargetDegree);
                // Celsius
                firstTickDegree = 7.f;
            }

        }

        // A target below the first tick puts the bar at 0 while the label still shows the real
        // value; for example 5 °C gives progress 0.
        if (Float.parseFloat(sTargetDegree) < firstTickDegree) {
            holder.targetSeekBar.setProgress(0);
            Logger.debug(TAG, "thermostatSeekBar position = 0");
        } else {
            Float degreePlotVal = Float.parseFloat(sTargetDegree) - firstTickDegree;
            holder.targetSeekBar.setProgress(degreePlotVal.intValue());
            Logger.debug(TAG, "thermostatSeekBar position = " + degreePlotVal.intValue());
        }
    }

    /**
     * Shows or hides the thermostat target panel of a device row.
     */
    private void setThermostatVisible(ViewHolder holder, boolean isVisible)
    {
        if(isVisible)
        {
            holder.thermostatLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.thermostatLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the record again by position; a timestamp of 0 shows the disconnected text, otherwise
     * the last-connected label plus NetworkUtils.formatDate of that time, and the sensor line is
     * always hidden.
     */
    private void showLastConnected(ViewHolder holder, int position, Context context) {
        long lastMeasureDateMs = deviceList.get(position).lastMeasureDateMs;

        if (lastMeasureDateMs == 0) {
            holder.statusView.setText(this.context
                    .getString(R.string.disconnected));
        } else {
            Date lastMeasureDate = new Date(lastMeasureDateMs);

            holder.statusView.setText(this.context
                    .getString(R.string.status_last_connected)
                    + " "
                    + NetworkUtils.formatDate(lastMeasureDate,
                    context));


        }

        holder.sensorStatusView.setVisibility(View.GONE);

    }

    /**
     * Builds the same text as showLastConnected but returns it, so header rows can place it in
     * their own last-connected view.
     */
    private String formatLastConnected(long lastMeasureDateMs, Context context) {
        String sLabel = "";

        if (lastMeasureDateMs == 0) {
            sLabel = this.context.getString(R.string.disconnected);

        } else {
            Date lastMeasureDate = new Date(lastMeasureDateMs);

            sLabel = this.context.getString(R.string.status_last_connected)
                    + " "
                    + NetworkUtils.formatDate(lastMeasureDate,
                    context);
        }

        return sLabel;

    }

    // Sets the visibility of the status layout
    private void setStatusVisibility(ViewHolder holder, boolean isSensorData) {

        // true shows the sensor line and hides the plain status; false does the opposite.
        if (isSensorData) {
            holder.statusView.setVisibility(View.GONE);
            holder.sensorStatusView.setVisibility(View.VISIBLE);

        } else {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.sensorStatusView.setVisibility(View.GONE);
        }
    }

    // Confirms the deletion of the selected device
    DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
        // Only the positive button is handled: the indicator is shown, the record at m_nItem is
        // removed, the list is refreshed, and removeDevice is sent with the session token.
        public void onClick(DialogInterface dialog, int button) {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (deviceList.size() > 0) {
                        LoadingIndicator.show(context, false);
                        // m_nItem is the position captured when the delete button was tapped;
                        // deviceList must not have shifted since then for this to pick the same
                        // device.
                        PPDeviceInfoModel deletedDevice = deviceList.get(m_nItem);
                        deviceList
                                .remove(deletedDevice);
                        notifyDataSetChanged();
                        deviceManager.removeDevice(sessionToken,
                                deletedDevice.sDeviceId);

                        // Deleting a device of type 1000 to 1005 also sets isTedDeleted for code
                        // holding the adapter.
                        if ((deletedDevice.nDeviceType >= 1000)
                                && (deletedDevice.nDeviceType <= 1005)) {
                            Logger.debug(
                                    "TED_delete",
                                    "BUTTON_POSITIVE Delete ted with gateway device type = "
                                            + deletedDevice.nDeviceType);
                            isTedDeleted = true;
                        }

                        Log.d("PPDeviceListAdapter", "m_nItem= " + m_nItem);

                    }

                    // Close the dialog
                    dialog.dismiss();
                    break;

            }
        }
    };

    /**
     * One holder per inflated row, kept as its tag and reused when the row is recycled; fields of
     * the other row kind stay null.
     */
    public class ViewHolder {
        public TextView targetModeView;
        public TextView targetDegreeView;
        public SeekBar targetSeekBar;
        public TextView locationView = null;
        public TextView separatorTitleView = null;
        public RelativeLayout gatewayListLayout = null;
        public RelativeLayout connectedTimeLayout = null;
        public RelativeLayout thermostatLayout = null;
        public TextView gatewayDescView = null;
        public TextView statusView = null;
        public TextView sensorStatusView = null;
        public TextView lastConnectedView = null;
        /**
         * Filled only when a device row is first inflated and never updated on reuse.
         */
        public int position = 0;
        public TextView thumbnailView = null;
        public TextView iconView = null;
        public ImageView arrowView = null;
        public ToggleButton toggleView = null;
        public Button deleteButton = null;
        public Button deleteDeviceButton = null;
        public SeekBar sliderView = null;
    }

}
