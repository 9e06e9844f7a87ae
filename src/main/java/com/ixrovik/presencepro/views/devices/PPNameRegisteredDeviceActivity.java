/*
 * Lets the user name a newly registered device and set the electricity rate used for its billing.
 * initViews reads the device id, description, type and location from the intent, wires the fields
 * and buttons, loads the device thumbnail and requests billing info. Pressing done sends the rate
 * first. When the rate update succeeds (code 256), onSuccess formats the rate and only then sends
 * the new description. A background UrlCheckTask then probes the product's install page and either
 * opens it in PPDeviceWebViewActivity or closes this screen. Text listeners keep deviceDescription
 * and electricRate in step with the fields, and the click handler reads them.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.common.StringUtils;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class PPNameRegisteredDeviceActivity extends Activity implements ResponseListener {

  private RelativeLayout deviceNameLayout = null;
  private RelativeLayout electricRateLayout = null;
  private RelativeLayout nameCancelLayout = null;
  private RelativeLayout unitCancelLayout = null;
  private EditText deviceNameEdit = null;
  private EditText electricRateEdit = null;
  private ImageView nameCancelIcon = null;
  private ImageView unitCancelIcon = null;
  private ImageView deviceIcon = null;
  private Button doneButton = null;
  private Button backButton = null;
  private String deviceId = null;
  private String deviceDescription = null;
  private String locationId = null;
  /**
   * The numeric product type from the intent, 0 if absent. It builds both the thumbnail path and
   * the install-page path, for example type 7 gives /products/7/install/index.html.
   */
  private int deviceType = 0;
  /**
   * The latest rate text. It is updated on every edit, and on done it is replaced by billingInfo's
   * rate when the field is empty; updateBillingRate sends it as the value.
   */
  private String electricRate = null;
  private String pendingValue = null;
  /**
   * applyElectricRate rewrites the rate field with currency and unit only when this is non-null.
   */
  private String currencySymbol = null;
  private String pendingUnit = null;
  private TextView titleText = null;
  private TextView kwattText = null;
  private TextView unitText = null;
  private ImageLoader imageLoader;
  private UrlCheckTask urlCheckTask = null;
  private final DeviceManager deviceManager = DeviceManager.getInstance();

  private final ResponseHandler virtuosoHandler = new ResponseHandler(this);

  /**
   * Taken from deviceManager in initViews. It supplies the rate id for updates and the default
   * rate when the rate field is left empty.
   */
  private PPBillingInfoModel billingInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.scanned_device_name_edit);
    initViews();
    PPApp.session.setNeedsRefresh(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only between onResume and onPause, under the same tag the requests use.
    deviceManager.registerHandler(virtuosoHandler, "PPNameRegisteredDeviceActivity");
  }

  @Override
  protected void onPause() {
    super.onPause();
    deviceManager.unregisterHandler("PPNameRegisteredDeviceActivity");
  }

  @Override
  public void onBackPressed() {
    // Closes without sending anything, so edits not submitted with done are dropped.
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.rl_edit_titlebar);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleBar.getLayoutParams();

    // The title bar height follows orientation: 52dp in landscape and 54dp in portrait. Any other
    // orientation value leaves it unchanged.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      lp.height = AppUtils.dpToPx(this, 52.0);
    }
    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      lp.height = AppUtils.dpToPx(this, 54.0);
    }
  }

  /*
   * Service callback
   */
  @Override
  public void onSuccess(int what, int arg1, int arg2, Object obj, String err) {
    switch (what) {

      // billing information updated
      case 256:
        // The rate is applied locally and saved to the session before the description update is
        // sent, so the name is saved only after the rate update succeeds.
        applyElectricRate();
        updateDeviceDescription(deviceDescription);
        Logger.debug("PPNameRegisteredDeviceActivity", "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
        break;
      // billing information received
      case 255:
        // Shows the rate text held by deviceManager; when that text is empty the label is left as
        // it was.
        showBillingRate();
        Logger.debug("PPNameRegisteredDeviceActivity", "REQ_GET_BILLING_INFORMATION SUCCESS");
        break;

      // current measurements received
      case 154:
        Logger.debug("PPNameRegisteredDeviceActivity", "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
        break;

      default:
        break;
    }
  }

  @Override
  public void onFailure(int what, int arg1, int arg2, Object obj, String err) {
    switch (what) {
      case 256:
        Logger.debug("PPNameRegisteredDeviceActivity", "REQ_PUT_UPDATE_BILLING_INFORMATION SUCCESS");
        break;
      case 255:
        Logger.debug("PPNameRegisteredDeviceActivity", "REQ_GET_BILLING_INFORMATION SUCCESS");
        break;

      case 154:
        // The screen closes if current measurements cannot be loaded.
        finish();
        Logger.debug("PPNameRegisteredDeviceActivity", "REQ_GET_CURRENT_MEASUREMENTS SUCCESS");
        break;

      default:
        break;
    }
  }

  View.OnClickListener clickListener = new View.OnClickListener() {

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {

      if (v == doneButton) {

        // The install-page check below runs when offline, and online when a name is given.
        if (!AppUtils.isNetworkAvailable()) {
          finish();
        }
        else {
          // A name counts as blank when nothing is left after removing spaces and newlines, for
          // example "  \n". Other whitespace such as tabs counts as text.
          deviceDescription = deviceNameEdit.getText().toString();

          if (!deviceDescription.replace(" ", "").replace("\n", "").equals("")) {
            titleText.setText(deviceDescription);
            // Passes the new name to the web view screen through its static field before that
            // screen is launched.
            PPDeviceWebViewActivity.deviceDescription = deviceDescription;
            Logger.debug("PPNameMonsterDeviceActivity", "m_sDesc=" + deviceDescription);
          }

          // An empty rate field falls back to the rate already stored in billingInfo, so an
          // untouched field resends the stored rate.
          if (electricRateEdit.getText().toString().equals("")) {
            electricRate = billingInfo.getBillingRateValue();
          }
          else {
            electricRate = electricRateEdit.getText().toString();
          }

          // A blank name stops here with a dialog. Result 3114 is still set, but no update is sent
          // and the install-page check does not run.
          if (deviceDescription.replace(" ", "").replace("\n", "").equals("")) {
            showMessageDialog(getString(R.string.input_device_name));
            setResult(3114);
            return;
          }
          else {
            // Only the rate is sent now; the description follows in onSuccess once code 256
            // arrives.
            updateBillingRate();
          }

          setResult(3114);
        }

        urlCheckTask = new UrlCheckTask();
        // The page URL is built from the server URL and the device type, and the check runs off
        // the main thread.
        urlCheckTask.execute(PPApp.getServerUrl() + "/products/" + deviceType + "/install/index.html");

      }
      else if (v == nameCancelLayout) {
        // Clearing a field also hides its clear icon and asks the keyboard to show for that field.
        deviceNameEdit.setText("");
        nameCancelIcon.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(deviceNameEdit, 0);
      }
      else if (v == unitCancelLayout) {
        electricRateEdit.setText("");
        // Clearing the rate also empties the rate label next to it.
        kwattText.setText("");
        unitCancelIcon.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(electricRateEdit, 0);
      }
      else if (v == electricRateEdit) {
        // Sets the field to the current electricRate and puts the cursor at the end. The touch
        // listener runs first, and its clearing updates electricRate through the text watcher.
        electricRateEdit.setText(electricRate);
        electricRateEdit.setSelection(electricRateEdit.length());
      }
      else if (v == backButton) {
        finish();
      }
    }
  };

  private void showBillingRate() {

    String billingRateText = deviceManager.getBillingRateText();

    if (!StringUtils.isEmpty(billingRateText)) {
      kwattText.setText(billingRateText);
    }
  }

  private void applyElectricRate() {

    // A non-empty rate is saved to the session, but the field is reformatted only when
    // currencySymbol is set.
    if (electricRate != null) {

      if (!electricRate.equals("")) {

        PPApp.session.setElectricRate(electricRate);

        if (null != currencySymbol) {
          if (electricRate.contains(".")) {
            int i = electricRate.indexOf(".");
            // value keeps the dot and what follows, so fewer than 3 characters means at most one
            // decimal digit. For example "0.1" gives ".1" and is shown as "0.10", while "0.12" is
            // shown unchanged.
            String value = electricRate.substring(electricRate.indexOf(".") + 0);

            Logger.debug("PPNameRegisteredDeviceActivity", "IndexOf =  " + i);
            Logger.debug("PPNameRegisteredDeviceActivity", "m_sElecRate =  " + value);

            if (value.length() < 3) {
              kwattText.setText("");
              electricRateEdit.setText(currencySymbol + electricRate + "0" + " "
                  + getResources().getString(R.string.kwatt));
            }
            else {
              electricRateEdit.setText(currencySymbol + electricRate + " "
                  + getResources().getString(R.string.kwatt));
            }
          }
          else {
            // A rate without a dot gets two decimals, for example "5" becomes "5.00", followed by
            // the unit string.
            electricRateEdit.setText(currencySymbol + electricRate + ".00" + " "
                + getResources().getString(R.string.kwatt));
          }
        }
      }

      Logger.debug("PPNameRegisteredDeviceActivity", "REQ_PUT_ELECTRICITY_BILLINGINFO RES_SUCCESS");
    }
  }

  private void updateDeviceDescription(String desc) {
    JSONObject postData = new JSONObject();

    try {
      // The request body holds only the desc key.
      postData.put("desc", desc);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    deviceManager.updateDevice("PPNameRegisteredDeviceActivity", deviceId, postData);
  }

  private void updateBillingRate() {
    JSONObject postData = new JSONObject();

    // The rate id is sent as text next to the new value, so billingInfo must be non-null by the
    // time done is pressed.
    String billingRateId = Integer.toString(billingInfo.getBillingRateId());

    try {
      postData.put("id", billingRateId);
      postData.put("value", electricRate);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    deviceManager.updateBillingInfo("PPNameRegisteredDeviceActivity", postData);
  }

  public void initViews() {
    Intent it = getIntent();
    // Missing extras leave the strings null and deviceType 0.
    deviceId = it.getStringExtra("deviceId");
    deviceDescription = it.getStringExtra("description");
    deviceType = it.getIntExtra("deviceType", 0);
    locationId = it.getStringExtra("locationId");

    doneButton = (Button) findViewById(R.id.btndone);
    doneButton.setOnClickListener(clickListener);

    backButton = (Button) findViewById(R.id.btnback);
    backButton.setOnClickListener(clickListener);

    nameCancelIcon = (ImageView) findViewById(R.id.iv_name_cancel);
    nameCancelIcon.setOnClickListener(clickListener);

    nameCancelLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
    nameCancelLayout.setOnClickListener(clickListener);

    titleText = (TextView) findViewById(R.id.tv_title);
    titleText.setText(deviceDescription);

    deviceNameLayout = (RelativeLayout) findViewById(R.id.layout_devicename_edit);
    deviceNameLayout.setBackgroundResource(R.drawable.bg_round_rect);

    unitCancelLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
    unitCancelLayout.setOnClickListener(clickListener);

    unitCancelIcon = (ImageView) findViewById(R.id.iv_unit_cancel);
    unitCancelIcon.setOnClickListener(clickListener);

    electricRateLayout = (RelativeLayout) findViewById(R.id.layout_elecrate_edit);
    electricRateLayout.setBackgroundResource(R.drawable.bg_round_rect);
    electricRateLayout.setVisibility(View.VISIBLE);

    deviceNameEdit = (EditText) findViewById(R.id.et_device_name);
    deviceNameEdit.setText(deviceDescription);

    electricRateEdit = (EditText) findViewById(R.id.et_electric_rate);
    electricRateEdit.setSelection(electricRateEdit.length());
    electricRateEdit.setOnClickListener(clickListener);

    kwattText = (TextView) findViewById(R.id.tv_kwatt);
    unitText = (TextView) findViewById(R.id.tv_unit);

    imageLoader = new ImageLoader(this);
    deviceIcon = (ImageView) findViewById(R.id.icon_device);
    String deviceImageUrl = PPApp.getServerUrl() + "/templates/" + deviceType + "/thumbnail.png";
    imageLoader.load(deviceImageUrl, deviceIcon);

    // Reads whatever billing info deviceManager already holds; the request below asks for a fresh
    // copy.
    billingInfo = deviceManager.getBillingInfo();

    // The reply (code 255) fills billingInfo and the rate label through showBillingRate.
    deviceManager.requestBillingInfo("PPNameRegisteredDeviceActivity");

    deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Done stores the name, and Next clears the rate field and its label so a new rate can be
        // typed. Returning false lets the default editor action still run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          deviceDescription = deviceNameEdit.getText().toString();
          Logger.debug("PPNameMonsterDeviceActivity", "DeviceName = " + deviceDescription);
        }
        else if (actionId == EditorInfo.IME_ACTION_NEXT) {
          kwattText.setText("");
          electricRateEdit.setText("");
        }

        return false;
      }
    });

    deviceNameEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Runs on each edit, keeping deviceDescription equal to the field and showing the clear
        // icon only when there is text.
        deviceDescription = deviceNameEdit.getText().toString();

        if (deviceDescription == null || deviceDescription.equals("")) {
          nameCancelIcon.setVisibility(View.GONE);
        }
        else {
          nameCancelIcon.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    electricRateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
          deviceDescription = deviceNameEdit.getText().toString();
          electricRate = electricRateEdit.getText().toString();

          Logger.debug("PPNameMonsterDeviceActivity", "ElecRate = " + electricRate);
        }

        return false;
      }
    });

    electricRateEdit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // Each press on the rate field empties it and its label, and the watcher then hides the
        // label and the clear icon.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          kwattText.setText("");
          electricRateEdit.setText("");
        }
        // Returning false leaves the touch to normal handling, so focus changes and the click
        // listener still follow.
        return false;
      }
    });

    electricRateEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // electricRate mirrors the field text; the label and clear icon show only when it is
        // non-empty.
        electricRate = electricRateEdit.getText().toString();

        if (electricRate == null || electricRate.equals("")) {
          kwattText.setVisibility(View.GONE);
          unitCancelIcon.setVisibility(View.GONE);
        }
        else {
          kwattText.setVisibility(View.VISIBLE);
          unitCancelIcon.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // When offline, a loading indicator is shown as soon as the screen opens.
    if (!AppUtils.isNetworkAvailable()) {
      LoadingIndicator.show(PPNameRegisteredDeviceActivity.this, 4);
    }
  }

  // Rejects input made only of Hangul characters
  public InputFilter koreanOnlyFilter = new InputFilter() {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
        int dend) {

      // The pattern accepts any run of Hangul jamo and syllables, including an empty string. A
      // match returns "" to drop the change, while null keeps the input as typed.
      Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");

      if (ps.matcher(source).matches()) {
        return "";
      }

      return null;
    }
  };

  private void showMessageDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The dialog cannot be cancelled by back or outside taps; the dismiss button only closes it.
    builder.setMessage(message).setCancelable(false)
        .setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {

          }
        });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Checks that the install page exists before opening it, taking the URL as the first argument.
   */
  private class UrlCheckTask extends AsyncTask<String, Object, Void> {

    @Override
    protected Void doInBackground(String... url) {
      return checkUrl(url);
    }

    protected Void checkUrl(String... url) {
      HttpURLConnection connection = null;
      try {
        String stringUrl = url[0];
        URL urlobj = new URL(stringUrl);
        connection = (HttpURLConnection) urlobj.openConnection();

        if (connection != null) {
          // Uses a 10-second connect timeout and a plain GET with no request body.
          connection.setConnectTimeout(10000);
          connection.setRequestMethod("GET");
          connection.setDoInput(true);
          connection.setDoOutput(false);
        }

        // Status 200 opens PPDeviceWebViewActivity with the server URL, type, location, device id
        // and a nameRegister flag, and this screen stays open. Any other status closes this
        // screen.
        if (connection.getResponseCode() == 200) {
          Intent it = new Intent(PPNameRegisteredDeviceActivity.this, PPDeviceWebViewActivity.class);
          Bundle bundle = new Bundle();
          bundle.putString("baseUrl", PPApp.getServerUrl());
          bundle.putString("deviceType", Integer.toString(deviceType));
          bundle.putString("locationId", locationId);
          bundle.putString("deviceId", deviceId);
          bundle.putBoolean("nameRegister", true);
          it.putExtras(bundle);
          startActivity(it);
        }
        else {
          finish();
        }
      }
      catch (Exception e) {
        // Any failure, including a timeout, is only logged, and the screen stays open.
        Logger.error("PPNameRegisteredDeviceActivity", "Exception");
      }
      finally {
        // The connection is released whatever the outcome.
        if (connection != null) {
          connection.disconnect();
        }
      }
      return null;
    }
  }
}
