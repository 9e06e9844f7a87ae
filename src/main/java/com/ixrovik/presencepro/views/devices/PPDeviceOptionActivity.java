/*
 * Shows and edits the settings of one device (name, electricity rate, currency, time format,
 * temperature unit, model, firmware, rules, scenario and FAQ) and lets the user delete it.
 * onCreate reads the device id, title and numeric type from the launching intent. bindViews then
 * wires every row and picks, from the device type, which rows appear and how their corners are
 * rounded. Each onResume registers one ResponseHandler with the device, user-property, rule and
 * country managers and starts a chain of requests: billing info, user properties twice, device
 * parameters, then device goals, with each reply in onSuccess issuing the next request. User edits
 * go out as update requests, and the pendingUpdateKey and pendingGetKey fields tell onSuccess
 * which step a reply belongs to.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.net.FileFetcher;
import com.ixrovik.presencepro.interfaces.ContentLoader;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.common.StringUtils;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.CountryManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implements ResponseListener, so manager replies arrive in onSuccess and onFailure keyed by an
 * integer request type; both switch on that type and do nothing for types they do not list.
 */
public class PPDeviceOptionActivity extends Activity implements ResponseListener {
    /**
     * Used both as the log tag and as the service tag passed with every manager request and
     * handler registration, so unregisterHandler in onPause removes the registrations made under
     * it in onResume.
     */
    private static final String LOG_TAG = "PPDeviceOptionActivity";
    private EditText deviceNameEdit = null;
    private EditText electricRateEdit = null;
    private TextView deviceIdValue = null;
    private TextView modelValue = null;
    private TextView scenarioDetail = null;
    private TextView degreeValue = null;
    private TextView formatValue = null;
    private TextView firmwareValue = null;
    private TextView titleView = null;
    /**
     * kwattValue holds the formatted rate with symbol and unit, while electricRateEdit holds what
     * the user types or the formatted save result; several paths clear one or both of them.
     */
    private TextView kwattValue = null;
    private TextView unitValue = null;
    private Button doneButton = null;
    private RelativeLayout deviceNameLayout = null;
    private RelativeLayout deviceIdLayout = null;
    private RelativeLayout tempDegreeLayout = null;
    private RelativeLayout deviceModelLayout = null;
    private RelativeLayout timeFormatLayout = null;
    private RelativeLayout clearCacheLayout = null;
    private RelativeLayout firmwareLayout = null;
    private RelativeLayout electricRateLayout = null;
    private RelativeLayout currencyLayout = null;
    private RelativeLayout timeZoneLayout = null;
    private RelativeLayout productFaqLayout = null;
    private RelativeLayout rulesOptionLayout = null;
    private RelativeLayout scenarioOptionLayout = null;
    private LinearLayout backgroundLayout;
    /**
     * Id of the device being edited, from the DEVICEID extra; used in every device-scoped request
     * and to pick this device's entries out of parameter and rule collections.
     */
    private String deviceId = null;
    private String deviceName = null;
    /**
     * Raw DEVICETYPE extra, kept as a string for the exact string matches in bindViews and for the
     * FAQ path, while deviceTypeCode holds its parsed value for the numeric range checks.
     */
    private String deviceType = null;
    /**
     * Latest text of the rate field, refreshed on each text change and on the done action;
     * saveElecRate sends it and showElecRate formats it. It stays null only until the field first
     * changes.
     */
    private String elecRate = null;
    private String deviceTitle = null;
    /**
     * The property the time/temperature dialog was opened for, "user-time" or "user-temperature";
     * read when the update reply arrives to decide which label and setting to change.
     */
    private String pendingPropertyKey = null;
    private ImageView nameCancelIcon = null;
    private ImageView unitCancelIcon = null;
    private String currencySymbol = null;
    private String currencyCode = null;
    private String currencyName = null;
    private RelativeLayout nameCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;
    private int selectedCountryIndex = 0;
    /**
     * Position of the user's currency in the country list. It is also the numeric prefix of the
     * session keys such as index + "symbol" and the preselected item of the currency dialog. It
     * equals the list size when loadCurrencyInfo finds no matching code.
     */
    private int currencyIndex = 0;
    private int deviceTypeCode = 0;
    /**
     * 0 means 12-hour and 1 means 24-hour, matching the item order of the time dialog;
     * degreeSetting uses 0 for Fahrenheit and 1 for Celsius in the same way.
     */
    private int timeFormatSetting = 0;
    private int degreeSetting = 0;
    /**
     * Item index selected in the open time/temperature dialog; it starts at the current setting
     * and is copied into timeFormatSetting or degreeSetting once the update succeeds.
     */
    private int pendingChoice = 0;
    private boolean countriesPending;
    /**
     * Static reference to the most recently created instance, set in onCreate and used as the
     * context for dialogs and the progress indicator; a newer instance overwrites it.
     */
    public static Context appContext;
    private PPBillingInfoModel billingInfo;
    private PPCountryInfoModel countryInfo = null;
    /**
     * Rule lists keyed by device id, re-read from the rule manager each time the rules row is
     * tapped or openRules runs.
     */
    private Map<String, List<PPRuleModel>> rulesByDevice = null;
    private List<PPDeviceInfoModel> deviceList = null;
    /**
     * Static, so it is shared by all instances. bindViews resets it to an empty list, which is
     * what makes onResume request the countries; loadCurrencyInfo and showCurrencyDialog replace
     * it with the manager's list.
     */
    private static ArrayList<PPCountryInfoModel> countryList;
    /**
     * Currency dialog labels, one per country-list position; null until showCurrencyDialog first
     * sees a non-empty list.
     */
    private String[] currencyLabels = null;
    private Button deleteButton = null;
    /**
     * Name of the user property whose update is in flight, or null. The update reply in onSuccess
     * uses it to run the next step, and onFailure clears it.
     */
    private String pendingUpdateKey = null;
    /**
     * Stage of the load chain for user-property replies: "user-currencyCountry" after billing
     * arrives, then "user-time". It stays "user-time" afterwards, so any later user-properties
     * reply repeats that last stage.
     */
    private String pendingGetKey = null;
    /**
     * Shared manager singletons. After each success reply this screen reads their cached results
     * instead of the reply object.
     */
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
    private final CountryManager countryManager = CountryManager.getInstance();
    private final RuleManager ruleManager = RuleManager.getInstance();
    /**
     * Checks whether the device type's FAQ page exists; its result reaches faqHandler, which shows
     * or hides the FAQ row.
     */
    private ContentLoader faqLoader = null;
    /**
     * Created with the activity and reused for every FAQ check; it holds the activity only weakly.
     */
    private final FaqHandler faqHandler = new FaqHandler(this);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPDeviceOptionActivity.appContext = this;
        Intent getIntent = getIntent();
        // 1 is Window.FEATURE_NO_TITLE. Android requires window features to be requested before
        // setContentView, so this call must stay above it.
        this.requestWindowFeature(1);
        this.setContentView(R.layout.activity_ppdevice_option);
        this.deviceId = getIntent.getStringExtra("DEVICEID");
        this.deviceTitle = getIntent.getStringExtra("TITLE");
        this.deviceType = getIntent.getStringExtra("DEVICETYPE");
        // DEVICETYPE must be a decimal integer string. parseInt throws NumberFormatException
        // otherwise, null included, before bindViews runs; for example "10036" gives 10036.
        this.deviceTypeCode = Integer.parseInt(this.deviceType);
        this.faqLoader = new FileFetcher();
        // bindViews depends on deviceType, deviceTypeCode and deviceTitle being set above.
        this.bindViews();
    }

    protected void onResume() {
        super.onResume();
        // The same handler is registered with all four managers under LOG_TAG; onPause undoes each
        // registration.
        this.deviceManager.registerHandler(this.messageHandler, LOG_TAG);
        this.userPropertyManager.registerHandler(this.messageHandler, LOG_TAG);
        this.ruleManager.registerHandler(this.messageHandler, LOG_TAG);
        this.countryManager.registerHandler(this.messageHandler, LOG_TAG);
        // Starts the load chain. Its reply (255) requests user properties, and each later reply in
        // onSuccess requests the next step until the goals reply dismisses the progress shown
        // below. The chain runs again on every resume.
        this.deviceManager.requestBillingInfo(LOG_TAG);
        // The list is empty right after bindViews, so the first resume requests countries; once
        // loadCurrencyInfo or showCurrencyDialog fills it with entries, later resumes skip the
        // request.
        if (PPDeviceOptionActivity.countryList != null && PPDeviceOptionActivity.countryList.size() == 0) {
            this.countryManager.requestCountries(LOG_TAG);
        }
        // Dismissed by showGoals at the end of the chain, or by onFailure when any request fails.
        LoadingIndicator.showProgress(PPDeviceOptionActivity.appContext, true);
        // Example: device type "2012" gives the server URL followed by "/templates/2012/faq.html".
        final String faq_url = String.valueOf(PPApp.getServerUrl()) + "/templates/" + this.deviceType + "/faq.html";
        this.faqLoader.load(this.faqHandler, faq_url);
        Logger.debug(LOG_TAG, "FAQ URL = " + faq_url);
    }

    protected void onPause() {
        super.onPause();
        this.deviceManager.unregisterHandler(LOG_TAG);
        this.countryManager.unregisterHandler(LOG_TAG);
        this.userPropertyManager.unregisterHandler(LOG_TAG);
        this.ruleManager.unregisterHandler(LOG_TAG);
    }

    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Only finishes; unlike the delete flow, no result code is set here.
     */
    public void onBackPressed() {
        this.finish();
    }

    public void bindViews() {
        this.doneButton = (Button) this.findViewById(R.id.btndone);
        this.doneButton.setOnClickListener(this.buttonClickListener);
        (this.deleteButton = (Button) this.findViewById(R.id.btn_delete_device)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Opens a confirmation with positive and negative labels; deleteConfirmListener
                // acts only on the positive button.
                LoadingIndicator.showConfirmDialog(PPDeviceOptionActivity.appContext, 40, PPDeviceOptionActivity.this.deleteConfirmListener, new String[]{PPDeviceOptionActivity.appContext.getString(R.string.positive), PPDeviceOptionActivity.appContext.getString(R.string.negative)});
            }
        });
        this.nameCancelIcon = (ImageView) this.findViewById(R.id.iv_name_cancel);
        this.nameCancelIcon.setOnClickListener(this.buttonClickListener);
        this.nameCancelLayout = (RelativeLayout) this.findViewById(R.id.layout_name_cancel);
        this.nameCancelLayout.setClickable(true);
        this.nameCancelLayout.setOnClickListener(this.buttonClickListener);
        this.unitCancelLayout = (RelativeLayout) this.findViewById(R.id.layout_unit_cancel);
        this.unitCancelLayout.setOnClickListener(this.buttonClickListener);
        this.unitCancelIcon = (ImageView) this.findViewById(R.id.iv_unit_cancel);
        this.unitCancelIcon.setOnClickListener(this.buttonClickListener);
        this.deviceNameLayout = (RelativeLayout) this.findViewById(R.id.layout_devicename_edit);
        // Rows get top-rounded, bottom-rounded or plain backgrounds so each visible group reads as
        // one card. The type branches below and the clear-cache handler reassign these backgrounds
        // when rows are hidden.
        this.deviceNameLayout.setBackgroundResource(R.drawable.bg_round_top);
        this.deviceIdLayout = (RelativeLayout) this.findViewById(R.id.layout_deviceid_edit);
        this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
        this.deviceModelLayout = (RelativeLayout) this.findViewById(R.id.layout_device_model);
        this.deviceModelLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);
        this.tempDegreeLayout = (RelativeLayout) this.findViewById(R.id.layout_temp_degree);
        this.tempDegreeLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
        this.tempDegreeLayout.setOnClickListener(this.buttonClickListener);
        this.timeFormatLayout = (RelativeLayout) this.findViewById(R.id.layout_time_format);
        this.timeFormatLayout.setOnClickListener(this.buttonClickListener);
        this.timeFormatLayout.setBackgroundResource(R.drawable.bg_round_bottom);
        this.productFaqLayout = (RelativeLayout) this.findViewById(R.id.layout_product_faq);
        this.productFaqLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
        this.productFaqLayout.setOnClickListener(this.buttonClickListener);
        final TextView faqIcon = (TextView) this.findViewById(R.id.icon_faq);
        faqIcon.setTypeface(PPApp.iconTypeface);
        faqIcon.setText("\uea23");
        this.clearCacheLayout = (RelativeLayout) this.findViewById(R.id.layout_clear_cache);
        this.clearCacheLayout.setBackgroundResource(R.drawable.bg_round_bottom);
        this.clearCacheLayout.setOnClickListener(this.buttonClickListener);
        this.timeZoneLayout = (RelativeLayout) this.findViewById(R.id.layout_time_zone);
        this.timeZoneLayout.setBackgroundResource(R.drawable.bg_round_bottom);
        this.firmwareLayout = (RelativeLayout) this.findViewById(R.id.layout_firmware);
        this.firmwareLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);
        this.currencyLayout = (RelativeLayout) this.findViewById(R.id.layout_currency_unit);
        this.currencyLayout.setBackgroundResource(R.drawable.bg_round_top);
        this.currencyLayout.setOnClickListener(this.buttonClickListener);
        this.rulesOptionLayout = (RelativeLayout) this.findViewById(R.id.layout_rules_option);
        this.rulesOptionLayout.setOnClickListener(this.buttonClickListener);
        this.rulesOptionLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);
        this.scenarioOptionLayout = (RelativeLayout) this.findViewById(R.id.layout_scenario_option);
        this.scenarioOptionLayout.setOnClickListener(this.buttonClickListener);
        this.scenarioOptionLayout.setBackgroundResource(R.drawable.bg_round_bottom);
        this.electricRateLayout = (RelativeLayout) this.findViewById(R.id.layout_elecrate_edit);
        this.electricRateLayout.setBackgroundResource(R.drawable.bg_rect);
        this.electricRateEdit = (EditText) this.findViewById(R.id.et_electric_rate);
        this.electricRateEdit.setSelection(this.electricRateEdit.length());
        this.electricRateEdit.setOnClickListener(this.buttonClickListener);
        this.deviceNameEdit = (EditText) this.findViewById(R.id.et_device_name);
        // 6 is EditorInfo.IME_ACTION_DONE, which is the action the name field's editor listener
        // saves on.
        this.deviceNameEdit.setImeOptions(6);
        this.deviceIdValue = (TextView) this.findViewById(R.id.tv_deviceid_value);
        this.modelValue = (TextView) this.findViewById(R.id.tv_model_value);
        this.scenarioDetail = (TextView) this.findViewById(R.id.tv_scenario_detail);
        this.degreeValue = (TextView) this.findViewById(R.id.tv_degree_value);
        this.formatValue = (TextView) this.findViewById(R.id.tv_format_value);
        this.firmwareValue = (TextView) this.findViewById(R.id.tv_firmware_value);
        this.kwattValue = (TextView) this.findViewById(R.id.tv_kwatt);
        this.unitValue = (TextView) this.findViewById(R.id.tv_unit);
        // String matches are tested before the numeric ranges, so 10033/10034 and 2012/2013/15
        // never reach the range checks. Visibility 0 is View.VISIBLE and 8 is View.GONE.
        if (this.deviceType != null) {
            if (this.deviceType.equals("10033") || this.deviceType.equals("10034")) {
                this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                // Copies the row's current layout params and adds 20-pixel side margins before
                // hiding the row.
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.timeFormatLayout.getLayoutParams());
                layoutParams.setMargins(20, 0, 20, 0);
                this.timeFormatLayout.setLayoutParams(layoutParams);
                this.timeFormatLayout.setVisibility(8);
            } else if (this.deviceType.equals("2012") || this.deviceType.equals("2013") || this.deviceType.equals("15")) {
                // Types 2012, 2013 and 15 show the rate, currency and firmware rows and hide the
                // temperature and model rows.
                this.electricRateLayout.setVisibility(0);
                this.electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                this.currencyLayout.setVisibility(0);
                this.firmwareLayout.setVisibility(0);
                this.tempDegreeLayout.setVisibility(8);
                this.deviceModelLayout.setVisibility(8);
                this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
            } else if (this.deviceTypeCode >= 1000 && this.deviceTypeCode <= 1005 || this.deviceTypeCode == 1100) {
                // Types 1000 to 1005 and 1100 show the rate and currency rows and hide the
                // firmware and temperature rows.
                this.electricRateLayout.setVisibility(0);
                this.electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                this.currencyLayout.setVisibility(0);
                this.firmwareLayout.setVisibility(8);
                this.timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                this.tempDegreeLayout.setVisibility(8);
                if (this.deviceTypeCode != 10035) {
                    this.deviceModelLayout.setVisibility(8);
                }
                this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
            } else if (this.deviceTypeCode == 10036 || this.deviceTypeCode == 10035 || this.deviceTypeCode == 10037) {
                // Type 10037 hides rate and currency, so the rules row becomes the last of its
                // group and takes the bottom-rounded background; 10035 and 10036 show both rows.
                if (this.deviceTypeCode == 10037) {
                    this.electricRateLayout.setVisibility(8);
                    this.currencyLayout.setVisibility(8);
                    this.rulesOptionLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                } else {
                    this.electricRateLayout.setVisibility(0);
                    this.electricRateLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                    this.currencyLayout.setVisibility(0);
                }
                this.timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                // Among these three types the temperature row stays visible only for 10037.
                if (this.deviceTypeCode != 10037) {
                    this.tempDegreeLayout.setVisibility(8);
                }
                this.deviceModelLayout.setVisibility(0);
                this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
            } else {
                // Any other type has no rate, currency or temperature rows; the model row is shown
                // except for type 130.
                this.electricRateLayout.setVisibility(8);
                this.currencyLayout.setVisibility(8);
                this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_top);
                this.timeFormatLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                this.tempDegreeLayout.setVisibility(8);
                if (this.deviceTypeCode == 130) {
                    this.deviceModelLayout.setVisibility(8);
                } else {
                    this.deviceModelLayout.setVisibility(0);
                }
            }
        }
        // The billing model is the manager's, which the billing reply (255) fills in place. Its
        // rate value stays null until then, and the rate and currency formatting code checks for
        // that null.
        this.billingInfo = this.deviceManager.getBillingInfo();
        this.countryInfo = new PPCountryInfoModel();
        PPDeviceOptionActivity.countryList = new ArrayList();
        this.deviceIdValue.setText(this.deviceId);
        // Initial firmware text from the session; showDeviceParameters later overwrites it with
        // the device's own "firmware" parameter if one is present.
        this.firmwareValue.setText(PPApp.session.getFirmwareVersion(this.deviceId));
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.backgroundLayout = (LinearLayout) this.findViewById(R.id.ll_background);
        if (PPApp.session.isDeveloperMode()) {
            this.backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }
        // TITLE must be non-null. With an empty title, the name field keeps its layout text and
        // gets no name filter.
        if (!this.deviceTitle.equals("")) {
            this.titleView.setText(this.deviceTitle.toString());
            (this.deviceNameEdit = (EditText) this.findViewById(R.id.et_device_name)).setText(this.deviceTitle);
            this.deviceNameEdit.setSelection(this.deviceNameEdit.length());
            this.deviceNameEdit.setFilters(new InputFilter[]{this.nameFilter});
        }
        // Done on the name field sends the name as the device description even when blank. The
        // title bar and the web view's shared description change only for a name that is non-blank
        // after removing spaces and newlines; for example, "  \n" is sent but the title stays as
        // it was.
        this.deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView exampleView, final int actionId, final KeyEvent event) {
                if (actionId == 6) {
                    PPDeviceOptionActivity.this.deviceName = PPDeviceOptionActivity.this.deviceNameEdit.getText().toString();
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "DeviceName = " + PPDeviceOptionActivity.this.deviceName);
                    PPDeviceOptionActivity.this.updateDeviceDesc(PPDeviceOptionActivity.this.deviceName);
                    if (!PPDeviceOptionActivity.this.deviceName.replace(" ", "").replace("\n", "").equals("")) {
                        PPDeviceOptionActivity.this.titleView.setText(PPDeviceOptionActivity.this.deviceName);
                        PPDeviceWebViewActivity.deviceDescription = PPDeviceOptionActivity.this.deviceName;
                        Logger.debug(PPDeviceOptionActivity.LOG_TAG, "m_sDesc=" + PPDeviceOptionActivity.this.deviceName);
                    }
                } else if (actionId == 5) {
                    // actionId 5 is IME_ACTION_NEXT: leaving the name field this way clears the
                    // rate field and its formatted value.
                    PPDeviceOptionActivity.this.kwattValue.setText("");
                    PPDeviceOptionActivity.this.electricRateEdit.setText("");
                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });
        this.deviceNameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            // The clear icon is shown only while the name is non-empty.
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                PPDeviceOptionActivity.this.deviceName = PPDeviceOptionActivity.this.deviceNameEdit.getText().toString();
                if (PPDeviceOptionActivity.this.deviceName != null) {
                    if (!PPDeviceOptionActivity.this.deviceName.equals("")) {
                        PPDeviceOptionActivity.this.nameCancelIcon.setVisibility(0);
                    } else {
                        PPDeviceOptionActivity.this.nameCancelIcon.setVisibility(8);
                    }
                }
            }
        });
        // Done on the rate field saves the rate. Without a network the screen just closes and
        // nothing is saved.
        this.electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView exampleView, final int actionId, final KeyEvent event) {
                if (actionId == 6) {
                    PPDeviceOptionActivity.this.deviceName = PPDeviceOptionActivity.this.deviceNameEdit.getText().toString();
                    PPDeviceOptionActivity.this.elecRate = PPDeviceOptionActivity.this.electricRateEdit.getText().toString();
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "ElecRate = " + PPDeviceOptionActivity.this.elecRate);
                    if (!NetworkUtils.isNetworkAvailable()) {
                        PPDeviceOptionActivity.this.finish();
                    } else {
                        PPDeviceOptionActivity.this.deviceName = PPDeviceOptionActivity.this.deviceNameEdit.getText().toString();
                        if (!PPDeviceOptionActivity.this.deviceName.replace(" ", "").replace("\n", "").equals("")) {
                            PPDeviceOptionActivity.this.titleView.setText(PPDeviceOptionActivity.this.deviceName);
                            PPDeviceWebViewActivity.deviceDescription = PPDeviceOptionActivity.this.deviceName;
                            Logger.debug(PPDeviceOptionActivity.LOG_TAG, "m_sDesc=" + PPDeviceOptionActivity.this.deviceName);
                        }
                        // An empty field falls back to the billing model's current value, so the
                        // save resends it; that value may still be null if the billing reply has
                        // not arrived.
                        if (PPDeviceOptionActivity.this.electricRateEdit.getText().toString().equals("")) {
                            PPDeviceOptionActivity.this.elecRate = PPDeviceOptionActivity.this.billingInfo.getBillingRateValue();
                        } else {
                            PPDeviceOptionActivity.this.elecRate = PPDeviceOptionActivity.this.electricRateEdit.getText().toString();
                        }
                        // A blank name blocks the rate save and shows a prompt; the name itself is
                        // not sent from this listener.
                        if (PPDeviceOptionActivity.this.deviceName.replace(" ", "").replace("\n", "").equals("")) {
                            PPDeviceOptionActivity.this.showMessageDialog(PPDeviceOptionActivity.this.getString(R.string.input_device_name));
                        } else {
                            // The billing-update reply (256) then calls showElecRate to format the
                            // saved value into the field.
                            PPDeviceOptionActivity.this.saveElecRate();
                        }
                    }
                }
                return false;
            }
        });
        this.electricRateEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                // 0 is MotionEvent.ACTION_DOWN. Touching the field clears both it and the
                // formatted value, so typing starts from an empty field instead of text with a
                // symbol and unit. Returning false keeps normal focus and cursor handling.
                if (event.getAction() == 0) {
                    PPDeviceOptionActivity.this.kwattValue.setText("");
                    PPDeviceOptionActivity.this.electricRateEdit.setText("");
                }
                return false;
            }
        });
        this.electricRateEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Runs on every change, including programmatic setText calls, so elecRate becomes
                // non-null after the first change; refreshCurrencyDisplay checks for exactly that.
                PPDeviceOptionActivity.this.elecRate = PPDeviceOptionActivity.this.electricRateEdit.getText().toString();
                if (PPDeviceOptionActivity.this.elecRate != null) {
                    if (!PPDeviceOptionActivity.this.elecRate.equals("")) {
                        PPDeviceOptionActivity.this.kwattValue.setVisibility(0);
                        PPDeviceOptionActivity.this.unitCancelIcon.setVisibility(0);
                    } else {
                        PPDeviceOptionActivity.this.kwattValue.setVisibility(8);
                        PPDeviceOptionActivity.this.unitCancelIcon.setVisibility(8);
                    }
                }
            }
        });
        // Only warns; the views stay usable, and onResume still issues its requests.
        if (!NetworkUtils.isNetworkAvailable()) {
            LoadingIndicator.showAlert(this, 4);
        }
    }

    /**
     * Each case reacts to one request type. Most cases read their data from the managers' caches
     * and either update views or send the next request of the load chain or the currency save.
     */
    @Override
    public void onSuccess(int requestType, int arg1, int arg2, Object obj, String serviceTag) {
        Message successMessage = null;
        successMessage = this.messageHandler.obtainMessage(requestType, arg1, arg2, obj);
        switch (requestType) {
            case 139: {
                this.countriesPending = false;
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
                break;
            }
            // User-property update reply. A currency change takes two updates: after
            // "user-currencyCode" succeeds, the display is refreshed and "user-currencyCountry" is
            // sent, and that reply only clears the key. A time or temperature reply applies the
            // choice saved from the dialog.
            case 203: {
                if (LoadingIndicator.isShowing()) {
                    LoadingIndicator.dismiss();
                }
                if (this.pendingUpdateKey != null) {
                    if (!this.pendingUpdateKey.equals("user-time") && !this.pendingUpdateKey.equals("user-temperature")) {
                        if (this.pendingUpdateKey.equals("user-currencyCountry")) {
                            this.pendingUpdateKey = null;
                        } else if (this.pendingUpdateKey.equals("user-currencyCode")) {
                            this.refreshCurrencyDisplay();
                            this.userPropertyManager.updateUserProperty(PPDeviceOptionActivity.LOG_TAG, "user-currencyCountry", PPApp.session.getCountryName(Integer.toString(this.currencyIndex) + "name"));
                            this.pendingUpdateKey = "user-currencyCountry";
                            Logger.debug(PPDeviceOptionActivity.LOG_TAG, "USER_CURRENCY_CODE");
                        }
                    } else {
                        // Example: pendingPropertyKey "user-temperature" with pendingChoice 1 sets
                        // the Celsius label and then degreeSetting to 1.
                        if (this.pendingChoice == 0) {
                            if (this.pendingPropertyKey.equals("user-time")) {
                                this.formatValue.setText(R.string.twelve_hour);
                            } else {
                                this.degreeValue.setText(R.string.fahrenheit);
                            }
                        } else if (this.pendingChoice == 1) {
                            if (this.pendingPropertyKey.equals("user-time")) {
                                this.formatValue.setText(R.string.twenty_four_hour);
                            } else {
                                this.degreeValue.setText(R.string.celsius);
                            }
                        }
                        if (this.pendingPropertyKey.equals("user-time")) {
                            this.timeFormatSetting = this.pendingChoice;
                        } else {
                            this.degreeSetting = this.pendingChoice;
                        }
                        this.pendingUpdateKey = null;
                    }
                }
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                break;
            }
            // Billing arrived, so the billing model now holds its rate and the rate text can be
            // shown. pendingGetKey marks the next user-properties reply as the currency stage.
            case 255: {
                this.userPropertyManager.requestUserProperties(PPDeviceOptionActivity.LOG_TAG, null);
                this.pendingGetKey = "user-currencyCountry";
                this.loadBillingInfo();
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_BILLING_INFORMATION SUCCESS");
                break;
            }
            // Two stages. The currency stage requests user properties again, moves to "user-time"
            // and loads currency info; the time stage shows the time and temperature settings and
            // requests device parameters.
            case 201: {
                if (this.pendingGetKey != null) {
                    if (this.pendingGetKey.equals("user-time")) {
                        this.showUserProperties();
                        this.deviceManager.requestDeviceParameters(PPDeviceOptionActivity.LOG_TAG, this.deviceId);
                    } else if (this.pendingGetKey.equals("user-currencyCountry")) {
                        this.userPropertyManager.requestUserProperties(PPDeviceOptionActivity.LOG_TAG, null);
                        this.pendingGetKey = "user-time";
                        this.loadCurrencyInfo();
                    }
                }
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_USER_PROPERTIES SUCCESS");
                break;
            }
            case 151: {
                this.deviceList = null;
                this.deviceList = new ArrayList();
                this.deviceList = this.deviceManager.getDevices();
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_DEVICE_LIST SUCCESS");
                break;
            }
            // The billing update succeeded, so the entered rate is formatted back into the field.
            case 256: {
                this.showElecRate();
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
                break;
            }
            // Device parameters arrived: model and firmware are shown, then goals for this device
            // type are requested as the last link of the load chain.
            case 170: {
                this.showDeviceParameters();
                this.deviceManager.requestDeviceGoals(PPDeviceOptionActivity.LOG_TAG, this.deviceType);
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
                break;
            }
            // Rules arrived after a tap on the rules row found no cached map; they are processed
            // before openRules reads the map.
            case 234: {
                this.ruleManager.processRules();
                this.openRules();
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_RULE SUCCESS");
                break;
            }
            case 154: {
                if (LoadingIndicator.isShowing()) {
                    LoadingIndicator.dismiss();
                }
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
                break;
            }
            // Delete succeeded. Result code 2 is set on the parent activity when this one is
            // embedded, otherwise on this activity, and the screen closes.
            case 155: {
                if (this.getParent() != null) {
                    this.getParent().setResult(2);
                } else {
                    this.setResult(2);
                }
                if (LoadingIndicator.isShowing()) {
                    LoadingIndicator.dismiss();
                }
                this.finish();
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_DELETE_DEVICE SUCCESS");
                break;
            }
            // Last reply of the load chain; showGoals dismisses the progress indicator.
            case 275: {
                this.showGoals();
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;
            }
        }
        successMessage.recycle();
    }

    /**
     * Each failure reply dismisses the progress indicator if it is showing. Because every next
     * request is sent only from onSuccess, a failed step stops the load chain and the later stages
     * do not run.
     */
    @Override
    public void onFailure(int requestType, int arg1, int arg2, Object obj, String serviceTag) {
        Message failureMessage = null;
        failureMessage = this.messageHandler.obtainMessage(requestType, arg1, arg2, obj);
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.dismiss();
        }
        switch (requestType) {
            case 203: {
                // Clearing the key keeps a later update reply from being treated as this one's
                // next step. After a failed currency-code update, the country update is never
                // sent.
                this.pendingUpdateKey = null;
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
                break;
            }
            case 201: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_USER_PROPERTIES FAILURE");
                break;
            }
            case 154: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_UPDATE_DEVICE FAILURE");
                break;
            }
            case 256: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_UPDATE_BILLING_INFORMATION FAILURE");
                break;
            }
            case 255: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_BILLING_INFORMATION FAILURE");
                break;
            }
            case 151: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_DEVICE_LIST FAILURE");
                break;
            }
            case 139: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
                break;
            }
            case 235: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_RULE FAILURE");
                break;
            }
            case 170: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_CURRENT_MEASUREMENTS FAILURE");
                break;
            }
            case 155: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_DELETE_DEVICE FAILURE");
                break;
            }
            case 275: {
                Logger.error(PPDeviceOptionActivity.LOG_TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
                break;
            }
        }
        failureMessage.recycle();
    }

    /**
     * Finds the position of the session's currency code in the manager's country list and uses it
     * as the prefix of the session lookup keys. Example: codes [USD, EUR, GBP] with session code
     * EUR stop the loop at 1, so "1symbol", "1code" and "1name" are read. With no match the index
     * ends at the list size, and each lookup that returns null falls back to "$", "USD" or "United
     * States".
     */
    private void loadCurrencyInfo() {
        final String loadStr = PPApp.session.getUserCurrencyCode();
        this.currencyIndex = 0;
        PPDeviceOptionActivity.countryList = this.countryManager.getCountries();
        for (final PPCountryInfoModel currentModel : PPDeviceOptionActivity.countryList) {
            if (currentModel.getCurrencyCode().equals(loadStr)) {
                break;
            }
            ++this.currencyIndex;
        }
        if (PPApp.session.getCurrencySymbol(this.currencyIndex + "symbol") == null) {
            this.currencySymbol = "$";
        } else {
            this.currencySymbol = PPApp.session.getCurrencySymbol(this.currencyIndex + "symbol");
        }
        if (PPApp.session.getCurrencyCode(this.currencyIndex + "code") == null) {
            this.currencyCode = "USD";
        } else {
            this.currencyCode = PPApp.session.getCurrencyCode(this.currencyIndex + "code");
        }
        if (PPApp.session.getCountryName(this.currencyIndex + "name") == null) {
            PPApp.session.setCurrencyCountry("United States");
        } else {
            PPApp.session.setCurrencyCountry(PPApp.session.getCountryName(this.currencyIndex + "name"));
        }
        // Writes the row text and the formatted billing rate from the values chosen above.
        this.refreshCurrencyDisplay();
    }

    /**
     * Sends only the "desc" field; the update reply (154) dismisses the progress indicator if one
     * is showing.
     */
    private void updateDeviceDesc(final String desc) {
        final JSONObject updateObj = new JSONObject();
        try {
            updateObj.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.deviceManager.updateDevice(PPDeviceOptionActivity.LOG_TAG, this.deviceId, updateObj);
    }

    /**
     * Sends the billing rate id with the new value. The id comes from the billing model that the
     * billing reply fills.
     */
    private void saveElecRate() {
        final JSONObject updateObj = new JSONObject();
        final String sReqId = Integer.toString(this.billingInfo.getBillingRateId());
        try {
            updateObj.put("id", sReqId);
            updateObj.put("value", elecRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.deviceManager.updateBillingInfo(PPDeviceOptionActivity.LOG_TAG, updateObj);
    }

    /**
     * Shows the manager's rate text as given; an empty or null text leaves the current label as it
     * is.
     */
    private void loadBillingInfo() {
        final String kWattRate = this.deviceManager.getBillingRateText();
        if (!StringUtils.isEmpty(kWattRate)) {
            this.kwattValue.setText(kWattRate);
        }
    }

    /**
     * Stores the rate in the session, then writes it back into the field with the currency symbol,
     * at least two decimals and the unit. With symbol "$": "0.1" has ".1" after the point, shorter
     * than 3, so "0" is added for "$0.10"; "0.125" stays "$0.125"; "5" becomes "$5.00". The field
     * is left untouched while currencySymbol is null.
     */
    private void showElecRate() {
        if (this.elecRate != null) {
            if (!this.elecRate.equals("")) {
                PPApp.session.setElectricityRate(this.elecRate);
                if (this.currencySymbol != null) {
                    if (this.elecRate.contains(".")) {
                        final int iDx = this.elecRate.indexOf(".");
                        final String sBillRate = this.elecRate.substring(iDx);
                        Logger.debug(PPDeviceOptionActivity.LOG_TAG, "IndexOf =  " + iDx);
                        Logger.debug(PPDeviceOptionActivity.LOG_TAG, "m_sElecRate =  " + sBillRate);
                        if (sBillRate.length() < 3) {
                            this.kwattValue.setText("");
                            // The short-fraction case also clears the separate formatted label,
                            // leaving only the field.
                            this.electricRateEdit.setText(this.currencySymbol + this.elecRate + "0" + " " + this.getResources().getString(R.string.kwatt));
                        } else {
                            this.electricRateEdit.setText(this.currencySymbol + this.elecRate + " " + this.getResources().getString(R.string.kwatt));
                        }
                    } else {
                        this.electricRateEdit.setText(this.currencySymbol + this.elecRate + ".00" + " " + this.getResources().getString(R.string.kwatt));
                    }
                }
            }
            Logger.debug(PPDeviceOptionActivity.LOG_TAG, "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
        }
    }

    /**
     * Saves the chosen code in the session and shows "name - symbol (code)" for currencyIndex. It
     * then formats the billing model's rate into the label with the same padding as showElecRate
     * but with a space after the symbol, so "0.1" becomes "$ 0.10". Once elecRate is non-null, the
     * field and the label are both cleared again at the end.
     */
    private void refreshCurrencyDisplay() {
        PPApp.session.setUserCurrencyCode(this.currencyCode);
        this.unitValue.setText(PPApp.session.getCountryName(Integer.toString(this.currencyIndex) + "name") + " - " + PPApp.session.getCurrencySymbol(Integer.toString(this.currencyIndex) + "symbol") + " (" + PPApp.session.getCurrencyCode(Integer.toString(this.currencyIndex) + "code") + ")");
        if (this.billingInfo.getBillingRateValue() != null && this.currencySymbol != null) {
            if (this.billingInfo.getBillingRateValue().contains(".")) {
                final int iDx = this.billingInfo.getBillingRateValue().indexOf(".");
                final String sBillRate = this.billingInfo.getBillingRateValue().substring(iDx);
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "IndexOf =  " + iDx);
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "sBillRate =  " + sBillRate);
                if (sBillRate.length() < 3) {
                    this.kwattValue.setText(this.currencySymbol + " " + this.billingInfo.getBillingRateValue() + "0" + " " + this.getResources().getString(R.string.kwatt));
                } else {
                    this.kwattValue.setText(this.currencySymbol + " " + this.billingInfo.getBillingRateValue() + " " + this.getResources().getString(R.string.kwatt));
                }
            } else {
                this.kwattValue.setText(this.currencySymbol + " " + this.billingInfo.getBillingRateValue() + ".00" + " " + this.getResources().getString(R.string.kwatt));
            }
        }
        if (this.elecRate != null) {
            this.electricRateEdit.setText("");
            this.kwattValue.setText("");
        }
    }

    /**
     * Searches every device's parameters for this device id and copies the "model" and "firmware"
     * values; other names are ignored, and an absent device leaves both labels unchanged.
     */
    private void showDeviceParameters() {
        for (final PPDeviceParameterModel currentParamModel : this.deviceManager.getParameters()) {
            Logger.debug(PPDeviceOptionActivity.LOG_TAG, "currentParamModel Device id = " + currentParamModel.getDeviceId());
            if (currentParamModel.getDeviceId().equals(this.deviceId)) {
                for (int i = 0; i < currentParamModel.getDeviceParametersInfoModel().size(); ++i) {
                    final PPDeviceParameterInfoModel currentModel = currentParamModel.getDeviceParametersInfoModel().get(i);
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "getDeviceParametersInfoModel Name = " + currentModel.getName());
                    if (currentModel.getName().equals("model")) {
                        this.modelValue.setText(currentModel.getValue());
                    } else if (currentModel.getName().equals("firmware")) {
                        this.firmwareValue.setText(currentModel.getValue());
                    }
                }
            }
        }
    }

    /**
     * Maps server values to the dialog indices: "24" is 1, and anything else, null included, is
     * 12-hour 0; "F" is 0, and anything else is Celsius 1. Names carry a "ppc.api." prefix here,
     * while updates are sent without it. Missing properties leave the labels as they are.
     */
    private void showUserProperties() {
        this.userPropertyManager.getUserProperties();
        for (final PPUserPropertyModel currentPropertyModel : this.userPropertyManager.getUserProperties()) {
            Logger.debug(PPDeviceOptionActivity.LOG_TAG, "currentPropertyModel Name = " + currentPropertyModel.sName);
            if (currentPropertyModel.sName.equals("ppc.api.user-time")) {
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "currentPropertyModel time Value = " + currentPropertyModel.sValue);
                if (currentPropertyModel.sValue != null && currentPropertyModel.sValue.equals("24")) {
                    this.formatValue.setText(R.string.twenty_four_hour);
                    this.timeFormatSetting = 1;
                } else {
                    this.formatValue.setText(R.string.twelve_hour);
                    this.timeFormatSetting = 0;
                }
            } else if (currentPropertyModel.sName.equals("ppc.api.user-temperature")) {
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "currentPropertyModel temp Value = " + currentPropertyModel.sValue);
                if (currentPropertyModel.sValue != null && currentPropertyModel.sValue.equals("F")) {
                    this.degreeValue.setText(R.string.fahrenheit);
                    this.degreeSetting = 0;
                } else {
                    this.degreeValue.setText(R.string.celsius);
                    this.degreeSetting = 1;
                }
            }
        }
    }

    /**
     * Dismisses the progress first, since this ends the load chain. With goals, the scenario row
     * shows the name of the goal at the session's selected index, and an index outside the list
     * leaves the old text. Without goals, the scenario row is hidden and the rules row takes the
     * bottom-rounded background.
     */
    private void showGoals() {
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.dismiss();
        }
        if (!this.deviceManager.getDeviceGoals().isEmpty()) {
            this.scenarioOptionLayout.setVisibility(0);
            for (int i = 0; i < this.deviceManager.getDeviceGoals().size(); ++i) {
                if (PPApp.session.getSelectedGoalIndex() == i) {
                    this.scenarioDetail.setText(this.deviceManager.getDeviceGoals().get(i).getName());
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "currentGoal name = " + this.deviceManager.getDeviceGoals().get(i).getName());
                }
            }
        } else {
            this.rulesOptionLayout.setBackgroundResource(R.drawable.bg_round_bottom);
            this.scenarioOptionLayout.setVisibility(8);
        }
    }

    /**
     * One dialog serves both settings: item 0 is 12-hour or Fahrenheit and item 1 is 24-hour or
     * Celsius, preselected from the current setting. Tapping an item only changes pendingChoice;
     * Save sends the update, and the labels change when its reply arrives. Cancel sends nothing.
     */
    private void showTimeOrDegreeDialog(final String propertyText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(PPDeviceOptionActivity.appContext);
        final String item1;
        final String item2;
        this.pendingPropertyKey = propertyText;
        if (propertyText.equals("user-time")) {
            item1 = this.getString(R.string.twelve_hour);
            item2 = this.getString(R.string.twenty_four_hour);
            builder.setTitle(R.string.select_time_format);
            this.pendingChoice = this.timeFormatSetting;
        } else {
            item1 = this.getString(R.string.fahrenheit);
            item2 = this.getString(R.string.celsius);
            builder.setTitle(R.string.select_degree_format);
            this.pendingChoice = this.degreeSetting;
        }
        final String[] items = {item1, item2};
        builder.setSingleChoiceItems(items, this.pendingChoice, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                PPDeviceOptionActivity.this.pendingChoice = which;
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "whichButton = " + PPDeviceOptionActivity.this.pendingChoice);
            }
        }).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "ok whichButton = " + PPDeviceOptionActivity.this.pendingChoice);
                // Example: Save with pendingChoice 1 in the time dialog sends user-time = "24" and
                // sets pendingUpdateKey to "user-time".
                if (PPDeviceOptionActivity.this.pendingChoice == 0) {
                    if (propertyText.equals("user-time")) {
                        PPDeviceOptionActivity.this.userPropertyManager.updateUserProperty(PPDeviceOptionActivity.LOG_TAG, "user-time", "12");
                        PPDeviceOptionActivity.this.pendingUpdateKey = "user-time";
                    } else {
                        PPDeviceOptionActivity.this.userPropertyManager.updateUserProperty(PPDeviceOptionActivity.LOG_TAG, "user-temperature", "F");
                        PPDeviceOptionActivity.this.pendingUpdateKey = "user-temperature";
                    }
                } else if (PPDeviceOptionActivity.this.pendingChoice == 1) {
                    if (propertyText.equals("user-time")) {
                        PPDeviceOptionActivity.this.userPropertyManager.updateUserProperty(PPDeviceOptionActivity.LOG_TAG, "user-time", "24");
                        PPDeviceOptionActivity.this.pendingUpdateKey = "user-time";
                    } else {
                        PPDeviceOptionActivity.this.userPropertyManager.updateUserProperty(PPDeviceOptionActivity.LOG_TAG, "user-temperature", "C");
                        PPDeviceOptionActivity.this.pendingUpdateKey = "user-temperature";
                    }
                }
                // Flags the device web view for reload; it is set on Save whatever the update's
                // outcome.
                PPDeviceWebViewActivity.reloadPending = true;
            }
        }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * Non-cancelable dialog whose single button only closes it.
     */
    private void showMessageDialog(final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder((Context) this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(this.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Builds one label per country-list position from session entries keyed by that position, so
     * the session's index keys must follow the same order as the manager's list. Entries with
     * country code "XX" show only the name. An empty list keeps the previous labels, which are
     * null the first time.
     */
    public void showCurrencyDialog() {
        PPDeviceOptionActivity.countryList = this.countryManager.getCountries();
        if (PPDeviceOptionActivity.countryList.size() > 0) {
            this.currencyLabels = new String[PPDeviceOptionActivity.countryList.size()];
            for (int i = 0; i < PPDeviceOptionActivity.countryList.size(); ++i) {
                if (PPDeviceOptionActivity.countryList.get(i).getCountryName() != null) {
                    if (PPDeviceOptionActivity.countryList.get(i).getCountryCode().equals("XX")) {
                        this.currencyLabels[i] = PPApp.session.getCountryName(Integer.toString(i) + "name");
                    } else {
                        this.currencyLabels[i] = PPApp.session.getCountryName(Integer.toString(i) + "name") + " - " + PPApp.session.getCurrencySymbol(Integer.toString(i) + "symbol") + " (" + PPApp.session.getCurrencyCode(Integer.toString(i) + "code") + ")";
                    }
                    if (this.currencyName != null && this.currencyLabels[i].contains(this.currencyName)) {
                        this.selectedCountryIndex = i;
                    }
                }
                Logger.debug(PPDeviceOptionActivity.LOG_TAG, "countryInfo =====" + this.currencyLabels[i]);
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder((Context) this);
        builder.setTitle(R.string.select_currency);
        // Preselects currencyIndex, as set by loadCurrencyInfo or by the last choice here.
        builder.setSingleChoiceItems(this.currencyLabels, this.currencyIndex, new DialogInterface.OnClickListener() {
            @SuppressLint({"NewApi"})
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Choosing an item closes the dialog at once and sends the code update that starts
                // the two-step currency save in onSuccess. The session and fields are updated
                // right away without waiting for the reply.
                dialog.dismiss();
                Logger.debug("PPDeviceNameEditActivity", "Currency code = " + PPApp.session.getCurrencyCode(Integer.toString(whichButton) + "code"));
                PPDeviceOptionActivity.this.userPropertyManager.updateUserProperty(PPDeviceOptionActivity.LOG_TAG, "user-currencyCode", PPApp.session.getCurrencyCode(Integer.toString(whichButton) + "code"));
                PPDeviceOptionActivity.this.pendingUpdateKey = "user-currencyCode";
                PPDeviceOptionActivity.this.currencySymbol = PPApp.session.getCurrencySymbol(Integer.toString(whichButton) + "symbol");
                PPDeviceOptionActivity.this.currencyCode = PPApp.session.getCurrencyCode(Integer.toString(whichButton) + "code");
                PPApp.session.setCurrencyCountry(PPApp.session.getCountryName(Integer.toString(whichButton) + "name"));
                PPApp.session.setUserCurrencyCode(PPDeviceOptionActivity.this.currencyCode);
                PPDeviceOptionActivity.this.currencyIndex = whichButton;
                PPDeviceWebViewActivity.reloadPending = true;
                // Re-shows the manager's rate text; the label with the symbol is rebuilt after the
                // update reply, in refreshCurrencyDisplay.
                PPDeviceOptionActivity.this.loadBillingInfo();
            }
        });
        builder.show();
    }

    // Rejects input made up only of Hangul jamo or syllables.
    public InputFilter nameFilter = new InputFilter() {
        // Only the inserted text is tested, so a mixed insertion such as "a가" passes. An empty
        // insertion also matches and is replaced by empty text, which leaves deletions as they
        // were.
        @Override
        public CharSequence filter(CharSequence src, int dstart, int dend, Spanned dest, int sstart, int send) {
            boolean match = Pattern.compile("^[ㄱ-ㅣ가-힣]*$").matcher(src).matches();
            if (match) {
                return "";
            }
            return null;
        }
    };

    /**
     * One listener for the clickable rows, icons and buttons, dispatched on view id.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @SuppressLint({"NewApi"})
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.et_electric_rate: {
                    // Clicking the rate field puts the raw elecRate back into it, with the cursor
                    // at the end.
                    PPDeviceOptionActivity.this.electricRateEdit.setText(PPDeviceOptionActivity.this.elecRate);
                    PPDeviceOptionActivity.this.electricRateEdit.setSelection(PPDeviceOptionActivity.this.electricRateEdit.length());
                    break;
                }
                case R.id.btndone: {
                    PPDeviceOptionActivity.this.finish();
                    break;
                }
                case R.id.iv_name_cancel:
                case R.id.layout_name_cancel: {
                    // Clearing the name sends nothing; a name is only saved when the user presses
                    // done. The keyboard is then opened on the emptied field.
                    PPDeviceOptionActivity.this.deviceNameEdit.setText("");
                    PPDeviceOptionActivity.this.nameCancelIcon.setVisibility(8);
                    ((InputMethodManager) PPDeviceOptionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(PPDeviceOptionActivity.this.deviceNameEdit, 0);
                    break;
                }
                case R.id.iv_unit_cancel:
                case R.id.layout_unit_cancel: {
                    // Clears both the typed rate and its formatted value and opens the keyboard on
                    // the rate field; nothing is sent to the server.
                    PPDeviceOptionActivity.this.electricRateEdit.setText("");
                    PPDeviceOptionActivity.this.kwattValue.setText("");
                    PPDeviceOptionActivity.this.unitCancelIcon.setVisibility(8);
                    ((InputMethodManager) PPDeviceOptionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(PPDeviceOptionActivity.this.electricRateEdit, 0);
                    break;
                }
                case R.id.layout_temp_degree: {
                    PPDeviceOptionActivity.this.showTimeOrDegreeDialog("user-temperature");
                    break;
                }
                case R.id.layout_time_format: {
                    PPDeviceOptionActivity.this.showTimeOrDegreeDialog("user-time");
                    break;
                }
                case R.id.layout_product_faq: {
                    // The FAQ screen gets the device id and the PRODUCT_FAQ flag.
                    final Intent i = new Intent(PPDeviceOptionActivity.this, PPSettingFaqActivity.class);
                    i.putExtra("DEVICEID", PPDeviceOptionActivity.this.deviceId);
                    i.putExtra("PRODUCT_FAQ", true);
                    PPDeviceOptionActivity.this.startActivity(i);
                    break;
                }
                case R.id.layout_currency_unit: {
                    PPDeviceOptionActivity.this.showCurrencyDialog();
                    break;
                }
                case R.id.layout_rules_option: {
                    // Uses the rule manager's cached map when there is one; otherwise requests the
                    // rules, and the rules reply (234) opens the list.
                    PPDeviceOptionActivity.this.rulesByDevice = PPDeviceOptionActivity.this.ruleManager.getRuleMap();
                    if (PPDeviceOptionActivity.this.rulesByDevice != null) {
                        PPDeviceOptionActivity.this.openRules();
                    } else {
                        PPDeviceOptionActivity.this.ruleManager.requestRules(PPDeviceOptionActivity.LOG_TAG, true);
                        LoadingIndicator.showProgress(PPDeviceOptionActivity.appContext, false);
                    }
                    break;
                }
                case R.id.layout_scenario_option: {
                    // Passes the device type, title and id, with isOOBE false.
                    final Intent i = new Intent(PPDeviceOptionActivity.this, PPScenariosActivity.class);
                    i.putExtra("DEVICETYPE", PPDeviceOptionActivity.this.deviceType);
                    i.putExtra("TITLE", PPDeviceOptionActivity.this.deviceTitle);
                    i.putExtra("DEVICEID", PPDeviceOptionActivity.this.deviceId);
                    i.putExtra("isOOBE", false);
                    PPDeviceOptionActivity.this.startActivity(i);
                    break;
                }
                case R.id.layout_clear_cache: {
                    // The row is hidden only if clearing the web view reports true; the row above
                    // it then becomes the last of its group and gets the bottom-rounded background
                    // chosen by device type. These background changes run even when clearing
                    // reports false.
                    if (PPDeviceWebViewActivity.clearWebView()) {
                        PPDeviceOptionActivity.this.clearCacheLayout.setVisibility(8);
                    }
                    if (PPDeviceOptionActivity.this.deviceType.equals("2012") || PPDeviceOptionActivity.this.deviceType.equals("2013") || PPDeviceOptionActivity.this.deviceType.equals("15")) {
                        PPDeviceOptionActivity.this.firmwareLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                    } else if (PPDeviceOptionActivity.this.deviceType.equals("10033") || PPDeviceOptionActivity.this.deviceTypeCode >= 1000 && PPDeviceOptionActivity.this.deviceTypeCode <= 1005 || PPDeviceOptionActivity.this.deviceTypeCode == 1100) {
                        PPDeviceOptionActivity.this.deviceIdLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                    } else {
                        PPDeviceOptionActivity.this.deviceModelLayout.setBackgroundResource(R.drawable.bg_round_bottom);
                    }
                    break;
                }
            }
        }
    };
    /**
     * -1 is DialogInterface.BUTTON_POSITIVE; any other button leaves the device alone. The delete
     * reply (155) then closes the screen.
     */
    DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case -1: {
                    LoadingIndicator.showProgress(PPDeviceOptionActivity.appContext, false);
                    PPDeviceOptionActivity.this.deviceManager.removeDevice(PPDeviceOptionActivity.LOG_TAG, PPDeviceOptionActivity.this.deviceId);
                    dialog.dismiss();
                    break;
                }
            }
        }
    };
    /**
     * Declared after the listeners but still initialized at construction, before onResume
     * registers it with the managers.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);

    /**
     * With a rule map, selects this device in the rule manager and passes its id in a bundle under
     * RULE_BUNDLE; without one, opens the rule list with no extras.
     */
    private void openRules() {
        this.rulesByDevice = this.ruleManager.getRuleMap();
        if (this.rulesByDevice != null) {
            final List<PPRuleModel> currentRules = this.rulesByDevice.get(this.deviceId);
            if (currentRules == null) {
                new ArrayList<PPRuleModel>();
            }
            final Intent intent = new Intent(this, PPRuleListActivity.class);
            this.ruleManager.selectDevice(this.deviceId);
            final Bundle ruleBundle = new Bundle();
            ruleBundle.putString("RULE_SELECTED_ITEM_ID", this.deviceId);
            intent.putExtra("RULE_BUNDLE", ruleBundle);
            this.startActivity(intent);
        } else {
            this.startActivity(new Intent((Context) this, (Class) PPRuleListActivity.class));
        }
    }

    /**
     * Static and holding only a weak reference, so a pending FAQ result does not keep a finished
     * activity alive; once the activity is collected, messages do nothing.
     */
    private static class FaqHandler extends Handler {
        private final WeakReference<PPDeviceOptionActivity> activityRef;

        public FaqHandler(final PPDeviceOptionActivity activity) {
            this.activityRef = new WeakReference<PPDeviceOptionActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final PPDeviceOptionActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // what values 1 and 2 show the FAQ row; every other value hides it.
            switch (msg.what) {
                case -1:
                case 0: {
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "FILE- NO_FILE_EXISTENCE SET VISIBLE FAQ OPTION");
                    activity.productFaqLayout.setVisibility(8);
                    break;
                }
                case 1:
                case 2: {
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "FILE- FILE_EXISTENCE");
                    activity.productFaqLayout.setVisibility(0);
                    break;
                }
                default: {
                    Logger.debug(PPDeviceOptionActivity.LOG_TAG, "SET INVISIBLE FAQ OPTION");
                    activity.productFaqLayout.setVisibility(8);
                    break;
                }
            }
        }
    }
}
