/*
 * Builds one row of the device list. getView inflates the row layout, stores the device model and
 * the row's child views in fields, fills in the name and icon, and wires a tap that opens the
 * device detail screen. A status updater chosen by device type then reads those same fields to
 * show either a sensor reading or a connection status, so getView must bind the views before any
 * updater runs. Each call replaces the state left by the previous row. Types without an updater
 * keep the status views as the layout defines them.
 */
package com.ixrovik.presencepro.devicelist;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One instance can build many rows, but it holds only the views of the row built last, since
 * getView overwrites every field.
 */
public class DeviceRowView {
    /**
     * Icon opacity for disconnected and connected devices, applied by setStatusVisibility.
     */
    private static final float DISABLED_ICON_ALPHA = 0.5f;
    private static final float ENABLED_ICON_ALPHA = 1.0f;
    private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
    /**
     * Model of the row currently being bound; the status updaters read connection state, last date
     * and parameters from it.
     */
    private PPDeviceInfoModel deviceInfo;
    private TextView locationText;
    private TextView statusText;
    private TextView sensorStatusText;
    private TextView iconText;
    private ImageView arrowImage;
    private Button deleteButton;
    private ToggleButton powerToggle;

    private SeekBar deviceSeekBar;

    private RelativeLayout thermostatLayout;
    private TextView targetDegreeText;
    private TextView targetModeText;
    private SeekBar targetSeekBar;

    /**
     * Set per row by selectStatusUpdater; null for device types that have no special status
     * display.
     */
    private StatusUpdater statusUpdater;

    public DeviceRowView() {
    }

    public View getView(final Context context, final PPDeviceInfoModel deviceModel) {
        deviceInfo = deviceModel;
        View rowView;
        // Inflating with a null root means the root layout attributes of the row file are not
        // applied at this point.
        rowView = LayoutInflater.from(context).inflate(R.layout.device_list_row, null);

        locationText = (TextView) rowView.findViewById(R.id.tv_location);
        statusText = (TextView) rowView.findViewById(R.id.tv_status);
        sensorStatusText = (TextView) rowView.findViewById(R.id.tv_sensor_status);
        iconText = (TextView) rowView.findViewById(R.id.iv_cam_thumbnail);
        iconText.setTypeface(PPApp.iconTypeface);

        arrowImage = (ImageView) rowView.findViewById(R.id.iv_arrow);
        deleteButton = (Button) rowView.findViewById(R.id.btn_delete);
        powerToggle = (ToggleButton) rowView.findViewById(R.id.tb_on_off);

        deviceSeekBar = (SeekBar) rowView.findViewById(R.id.sb_device);

        thermostatLayout = (RelativeLayout) rowView.findViewById(R.id.rl_thermostat);
        targetDegreeText = (TextView) rowView.findViewById(R.id.tv_target_degree);
        targetModeText = (TextView) rowView.findViewById(R.id.tv_target_mode);
        targetSeekBar = (SeekBar) rowView.findViewById(R.id.sb_target_control);

        View rl_row_layout = (View) rowView.findViewById(R.id.rl_row_layout);
        // The slider and the thermostat block are hidden for every row, and nothing in this class
        // shows them again.
        deviceSeekBar.setVisibility(View.GONE);
        rl_row_layout.setBackgroundResource(R.drawable.list_bg);

        thermostatLayout.setVisibility(View.GONE);

        // Disable power toggle if devices are updating
        if (DevicesFragment.updating) {
            powerToggle.setEnabled(false);
            powerToggle.setAlpha(0.5f);
        } else {
            powerToggle.setEnabled(true);
            powerToggle.setAlpha(1.0f);
        }

        // Set device name
        locationText.setVisibility(View.VISIBLE);

        if (locationText != null) {
            locationText.setText(context.getString(R.string.unnamed_device));

            // The placeholder name stays unless the description is both non-null and non-empty.
            if (!(deviceModel.sDescription == null ||
                    deviceModel.sDescription.equals(""))) {
                locationText.setText(deviceModel.sDescription);
            }
        }

        // Set icon
        String deviceFont = DeviceManager.getInstance().getIconForType(deviceModel.nDeviceType);
        // The icon is a glyph string from DeviceManager, drawn with the icon typeface set on this
        // view above.
        iconText.setText(deviceFont);

        // The updater runs only after every view field is bound, because it writes into those
        // fields.
        selectStatusUpdater(deviceModel.nDeviceType);
        if (statusUpdater != null) {
            statusUpdater.updateStatus(context);
        }

        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ignores taps while PPApp reports the detail activity as already on top, so
                // repeated taps do not stack copies of it.
                if (PPApp.isActivityOnTop("PPDeviceWebViewActivity", false, -1)) {
                    return;
                }

                // Rows of type 0 have no detail screen and do nothing when tapped.
                if (deviceModel.nDeviceType == 0) {
                    return;
                }

                // Open detail screen
                int deviceType = deviceModel.nDeviceType;

                Intent myIntent = new Intent(v.getContext(), PPDeviceWebViewActivity.class);
                Bundle bundle = new Bundle();
                // Type 15 uses the HTML pages bundled in the app's assets when running above API
                // level 15 with server HTML off. Any other case, for example type 15 with server
                // HTML on, loads from the session's base URL.
                if ((deviceType == 15) &&
                        Build.VERSION.SDK_INT > 15 &&
                        !PPApp.session.isServerHtmlEnabled()) {
                    bundle.putString("baseUrl", "file:///android_asset/html/products/");
                } else {
                    bundle.putString("baseUrl", PPApp.session.getBaseUrl());
                }
                bundle.putString("deviceType", Integer.toString(deviceType));
                // All extras are passed as strings, so the numeric ids are converted here.
                bundle.putString("locationId", deviceModel.nLocationId + "");
                bundle.putString("deviceId", deviceModel.sDeviceId);
                // Only null falls back to the placeholder title; an empty description is passed as
                // an empty title, unlike the row label above.
                if (deviceModel.sDescription != null) {
                    bundle.putString("deviceTitle", deviceModel.sDescription);
                } else {
                    bundle.putString("deviceTitle", v.getContext().getString(R.string.unnamed_device));
                }
                myIntent.putExtras(bundle);

                Logger.debug("pullToUpate", "onclick::::onRefreshComplete");
                v.getContext().startActivity(myIntent);
            }
        });

        return rowView;
    }

    /**
     * Resetting to null first keeps the updater of a previous row from running for a type with no
     * match.
     */
    private void selectStatusUpdater(int deviceType) {
        statusUpdater = null;
        switch (deviceType) {
            case 10034:
                statusUpdater = new ClimateStatusUpdater();
                break;
            case 10033:
                statusUpdater = new TemperatureStatusUpdater();
                break;
            case 10017:
                statusUpdater = new WaterLeakStatusUpdater();
                break;
            case 130:
                statusUpdater = new DryerStatusUpdater();
                break;
        }
    }

    /**
     * Shows exactly one of the two status texts: the plain status line for non-sensor rows, the
     * sensor reading otherwise. The power toggle appears only for outlets, but every call in this
     * class passes false. The icon is dimmed when the device is disconnected.
     */
    private void setStatusVisibility(boolean isConnected, boolean isOutlet, boolean isSensor) {
        if (!isSensor) {
            statusText.setVisibility(View.VISIBLE);
            sensorStatusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.GONE);
            sensorStatusText.setVisibility(View.VISIBLE);
        }

        if (iconText != null) {
            iconText.setVisibility(View.VISIBLE);
        }

        if (isOutlet) {
            powerToggle.setVisibility(View.VISIBLE);
        } else {
            powerToggle.setVisibility(View.GONE);
        }

        if (isConnected) {
            iconText.setAlpha(ENABLED_ICON_ALPHA);
        } else {
            iconText.setAlpha(DISABLED_ICON_ALPHA);
        }
    }

    /**
     * Parses sLastDate with a pattern whose trailing z accepts a time zone. A null or unparseable
     * value leaves date null and shows the disconnected text; otherwise the text is the
     * last-connected label plus a verbal date from NetworkUtils. A parse failure is only printed,
     * not rethrown.
     */
    private void showLastConnected(Context context) {
        String dateString = deviceInfo.sLastDate;
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
        if (dateString != null) {
            try {
                date = format.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (date == null) {
            statusText.setText(context.getString(R.string.disconnected));
        } else {
            String dateVerbal = NetworkUtils.getVerbalDate(date, context);
            statusText.setText(context.getString(R.string.status_last_connected) + " " + dateVerbal);
        }
        // The sensor text is hidden so only the connection line remains.
        sensorStatusText.setVisibility(View.GONE);
    }

    /**
     * Works like setStatusVisibility but touches only the two status texts, leaving the icon and
     * toggle alone.
     */
    private void setSensorStatusVisible(boolean isVisible) {
        if (isVisible) {
            statusText.setVisibility(View.GONE);
            sensorStatusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            sensorStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * One implementation per supported device type. Each reads deviceInfo and writes into the
     * row's status views, falling back to showLastConnected when the device is disconnected.
     */
    interface StatusUpdater {
        void updateStatus(Context context);
    }

    /**
     * For each degC parameter, shows the value with one decimal in the unit named by the
     * ppc.api.user-temperature property. If that property is neither C nor F, the sensor text is
     * made visible without new text.
     */
    private class TemperatureStatusUpdater implements StatusUpdater {
        @Override
        public void updateStatus(Context context) {
            if (deviceInfo.bConnected) {
                Float fTemp = null;
                String sTemp = null;

                if (deviceInfo.getDeviceParameters() != null) {
                    for (PPDeviceParameterInfoModel parameter : deviceInfo.getDeviceParameters()) {
                        if (parameter.getName().equals("degC"))    //it is temperature
                        {
                            if (userPropertyManager.getProperty("ppc.api.user-temperature") != null && userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                setSensorStatusVisible(true);
                                fTemp = Float.parseFloat(parameter.getValue());
                                // Replacing commas keeps a dot as the decimal mark in locales
                                // whose default format uses a comma, so 21,5 becomes 21.5.
                                sTemp = String.format("%.1f", fTemp).replace(",", ".");
                                sensorStatusText.setText(sTemp + "°C");
                            } else if (userPropertyManager.getProperty("ppc.api.user-temperature") != null && userPropertyManager.getProperty("ppc.api.user-temperature").equals("F")) {
                                setSensorStatusVisible(true);
                                Float fValue = Float.parseFloat(parameter.getValue());
                                // Converts Celsius to Fahrenheit: 20.0 gives 20 × 9 / 5 + 32 =
                                // 68.0, shown as 68.0°F.
                                fTemp = (float) ((fValue * 9.0 / 5.0) + 32.0);
                                sTemp = String.format("%.1f", fTemp).replace(",", ".");
                                sensorStatusText.setText(sTemp + "°F");
                            }
                            setStatusVisibility(true, false, true);
                        }
                    }
                }
            } else {
                setStatusVisibility(false, false, false);
                showLastConnected(context);
            }
        }
    }

    /**
     * Joins temperature and humidity into one line, such as 21°C / 45%, in the order the
     * parameters arrive. Values are truncated to whole numbers, so 21.7 shows as 21.
     */
    private class ClimateStatusUpdater implements StatusUpdater {
        @Override
        public void updateStatus(Context context) {
            if (deviceInfo.bConnected) {
                Float fValue;

                if (deviceInfo.getDeviceParameters() != null && !deviceInfo.getDeviceParameters().isEmpty()) {
                    StringBuilder temperatureHumidityString = new StringBuilder();
                    for (PPDeviceParameterInfoModel parameter : deviceInfo.getDeviceParameters()) {
                        if (parameter.getName().equals("degC"))    //it is temperature
                        {
                            if (userPropertyManager.getProperty("ppc.api.user-temperature") != null && userPropertyManager.getProperty("ppc.api.user-temperature").equals("C")) {
                                setSensorStatusVisible(true);
                                fValue = Float.valueOf(Float.parseFloat(parameter.getValue()));

                                // A separator is added only when the builder already holds a
                                // value, so the first value has no leading slash.
                                if (!StringUtil.isEmpty(temperatureHumidityString.toString())) {
                                    temperatureHumidityString.append(" / ");
                                }
                                temperatureHumidityString.append(String.format("%d", fValue.intValue()));
                                temperatureHumidityString.append("°C");
                            } else if (userPropertyManager.getProperty("ppc.api.user-temperature") != null && userPropertyManager.getProperty("ppc.api.user-temperature").equals("F")) {
                                setSensorStatusVisible(true);
                                fValue = Float.valueOf(Float.parseFloat(parameter.getValue()));
                                // In Fahrenheit, 21.7 becomes 71.06 and is truncated to 71.
                                Float fTemp = (float) ((fValue * 9.0 / 5.0) + 32.0);

                                if (!StringUtil.isEmpty(temperatureHumidityString.toString())) {
                                    temperatureHumidityString.append(" / ");
                                }
                                temperatureHumidityString.append(String.format("%d", fTemp.intValue()));
                                temperatureHumidityString.append("°F");
                            }
                        } else if (parameter.getName().equals("relativeHumidity")) {
                            setSensorStatusVisible(true);
                            fValue = Float.parseFloat(parameter.getValue());

                            if (!StringUtil.isEmpty(temperatureHumidityString.toString())) {
                                temperatureHumidityString.append(" / ");
                            }

                            temperatureHumidityString.append(String.format("%d", fValue.intValue()));
                            temperatureHumidityString.append("%");
                        }
                        // Text and visibility are reapplied after every parameter, so the label
                        // grows as values are appended and ends with the full string. A list with
                        // no matching names shows an empty sensor text.
                        sensorStatusText.setText(temperatureHumidityString.toString());
                        setStatusVisibility(true, false, true);
                    }
                }
            } else {
                setStatusVisibility(false, false, false);
                showLastConnected(context);
            }
        }
    }

    /**
     * Shows wet only when the waterLeak value is exactly the string true; any other value shows
     * dry.
     */
    private class WaterLeakStatusUpdater implements StatusUpdater {
        @Override
        public void updateStatus(Context context) {
            if (deviceInfo.bConnected) {
                if (deviceInfo.getDeviceParameters() != null && !deviceInfo.getDeviceParameters().isEmpty()) {
                    for (PPDeviceParameterInfoModel parameter : deviceInfo.getDeviceParameters()) {
                        if (parameter.getName().equals("waterLeak"))
                        {
                            String wetStatus = parameter.getValue();
                            setSensorStatusVisible(true);
                            if (wetStatus.equals("true")) {
                                sensorStatusText.setText(context.getString(R.string.status_water_leak_wet));
                            } else {
                                sensorStatusText.setText(context.getString(R.string.status_water_leak_dry));
                            }
                            setStatusVisibility(true, false, true);
                        }
                    }
                }
            } else {
                setStatusVisibility(false, false, false);
                showLastConnected(context);
            }
        }
    }

    /**
     * Treats a sig.status of 1 as running and then grades by sig.curMaxLed: below 4 is ok, 4 is
     * warning, 5 is blocked. Any other non-empty status shows off, and an empty status leaves the
     * text untouched.
     */
    private class DryerStatusUpdater implements StatusUpdater {
        @Override
        public void updateStatus(Context context) {
            if (deviceInfo.bConnected) {
                statusText.setVisibility(View.GONE);

                if (deviceInfo.getDeviceParameters() != null && !deviceInfo.getDeviceParameters().isEmpty()) {
                    for (PPDeviceParameterInfoModel parameter : deviceInfo.getDeviceParameters()) {
                        if (parameter.getName().equals("sig.status")) {
                            String noise = parameter.getValue();
                            if (!StringUtil.isEmpty(noise)) {
                                sensorStatusText.setVisibility(View.VISIBLE);
                                if (noise.equals("1")) {
                                    // This inner scan sets the on text for every parameter that is
                                    // not sig.curMaxLed, and sig.status itself is always among
                                    // them. So a missing sig.curMaxLed, or a value above 5, which
                                    // does not stop the scan, leaves the on text. A value up to 5
                                    // sets the grade and stops the scan.
                                    for (PPDeviceParameterInfoModel parameterTmp : deviceInfo.getDeviceParameters()) {
                                        if (parameterTmp.getName().equals("sig.curMaxLed")) {
                                            int iIcon = Integer.parseInt(parameterTmp.getValue());
                                            if (iIcon < 4) {
                                                sensorStatusText.setText(context.getString(R.string.lint_alert_device_status_ok));
                                                break;
                                            } else if (iIcon == 4) {
                                                sensorStatusText.setText(context.getString(R.string.lint_alert_device_status_warning));
                                                break;
                                            } else if (iIcon == 5) {
                                                sensorStatusText.setText(context.getString(R.string.lint_alert_device_status_blocked));
                                                break;
                                            }
                                        } else {
                                            sensorStatusText.setText(context.getString(R.string.lint_alert_device_dryer_on));
                                        }
                                    }
                                } else {
                                    sensorStatusText.setText(context.getString(R.string.lint_alert_device_dryer_off));
                                }
                            }
                        }
                        // Runs once per parameter, keeping the sensor text shown and the plain
                        // status line hidden.
                        setStatusVisibility(true, false, true);
                    }
                } else {
                    // With no parameters, a connected dryer is shown as off.
                    sensorStatusText.setVisibility(View.VISIBLE);
                    sensorStatusText.setText(context.getString(R.string.lint_alert_device_dryer_off));
                }
            } else {
                // showLastConnected hides the sensor text this call just made visible, and the
                // status line is shown again afterwards. A disconnected dryer therefore ends with
                // only the last-connected line and a dimmed icon.
                setStatusVisibility(false, false, true);
                showLastConnected(context);
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }
}
