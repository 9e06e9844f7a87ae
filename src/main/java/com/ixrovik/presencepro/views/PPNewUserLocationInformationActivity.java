/*
 * Collects a new user's street, unit, city, state and zip code, fills them in from the server, and
 * submits them as a location update. onCreate binds the views and asks for the user's information;
 * a reply with code 140 fills the fields through populateFromModel. Text watchers copy each field
 * into a String member and show or hide its clear button. Tapping the state row opens
 * PPStateSelectActivity, whose result supplies the state, country and timezone; Continue checks
 * the zip against the chosen country before calling submitLocation. A reply with code 126, success
 * or failure, moves on to PPNewUserJoinOrganizationActivity.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.security.PPStateSelectActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.common.StringUtils;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPNewUserLocationInformationActivity extends Activity implements ResponseListener {

    /**
     * Key under which this activity registers its handler and sends its information request to the
     * session manager; also labels log lines.
     */
    public static final String TAG = "PPNewUserLocationInformationActivity";

    private Button backButton = null;
    private Button continueButton = null;
    private RelativeLayout streetCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;
    private RelativeLayout cityCancelLayout = null;
    private RelativeLayout stateLayout = null;
    private RelativeLayout zipCancelLayout = null;

    private EditText streetEdit = null;
    private EditText unitEdit = null;
    private EditText cityEdit = null;
    private EditText zipEdit = null;
    private TextView stateText = null;

    /**
     * Copies of the edit fields, written only by the text watchers and the clear buttons;
     * submitLocation sends these rather than reading the views, and they stay null until a field
     * first changes.
     */
    private String streetAddress = null;
    private String unit = null;
    private String city = null;
    private String stateName = null;
    private String zip = null;
    /**
     * timezone, stateId and countryId come from the state picker or the loaded profile; 0 means no
     * state or country chosen yet.
     */
    private String timezone = null;

    private int stateId = 0;
    private int countryId = 0;
    /**
     * Compared against countryId to choose the zip pattern and the error message.
     */
    private final int unitedStatesId = 1;
    private final int canadaId = 2;

    private AlertDialog.Builder dialogBuilder;

    /**
     * User InformationSession Manager 수행을위한 변수
     */
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();

    /**
     * Response Handler 수행을 위한 핸들러
     */
    private final ResponseHandler activityHelper = new ResponseHandler(this);

    /**
     * Activity 관리를 위한 ActivityStack
     */
    private final ActivityStack activityStack = ActivityStack.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 타이틀을 날린다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_new_user_location_information_acitivty);
        // Points PPApp.appContext at this activity; the dialogs and intents below use it as their
        // context, so it must be set before any click.
        PPApp.appContext = this;
        activityStack.push(this);
        this.bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        /** Response Handler 등록 해제*/
        userSessionManager.unregisterHandler(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** Response Handler 등록 */
        userSessionManager.registerHandler(activityHelper, TAG);
    }

    private void bindViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(clickListener);

        streetCancelLayout = (RelativeLayout) findViewById(R.id.layout_street_address_cancel);
        streetCancelLayout.setOnClickListener(clickListener);

        unitCancelLayout = (RelativeLayout) findViewById(R.id.layout_unit_cancel);
        unitCancelLayout.setOnClickListener(clickListener);

        cityCancelLayout = (RelativeLayout) findViewById(R.id.layout_city_cancel);
        cityCancelLayout.setOnClickListener(clickListener);

        stateLayout = (RelativeLayout) findViewById(R.id.layout_input_state);
        stateLayout.setOnClickListener(clickListener);

        zipCancelLayout = (RelativeLayout) findViewById(R.id.layout_zip_cancel);
        zipCancelLayout.setOnClickListener(clickListener);

        streetEdit = (EditText) findViewById(R.id.et_street_address);
        unitEdit = (EditText) findViewById(R.id.et_unit);
        cityEdit = (EditText) findViewById(R.id.et_city);
        stateText = (TextView) findViewById(R.id.tv_state);
        zipEdit = (EditText) findViewById(R.id.et_zip);

        // Register the handler and load the user's current information
        userSessionManager.registerHandler(activityHelper, TAG);
        userSessionManager.requestUserInformation(TAG, AppSession.peekInstance()
                .getRequestClient().getUserId(), null);

        streetEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the IME action to the default behaviour; the other three
                // fields do the same.
                return false;
            }
        });

        streetEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Runs on every change, including changes made by setText in populateFromModel and
                // by the clear buttons, so the String field always matches the view and the clear
                // icon shows only while the text is non-empty.
                streetAddress = streetEdit.getText().toString();
                if(streetAddress != null) {
                    if(streetAddress.equals("")) {
                        streetCancelLayout.setVisibility(View.GONE);
                    } else {
                        streetCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        unitEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        unitEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                unit = unitEdit.getText().toString();
                if(unit != null) {
                    if(unit.equals("")) {
                        unitCancelLayout.setVisibility(View.GONE);
                    } else {
                        unitCancelLayout.setVisibility(View.VISIBLE);
                    }
                }


            }

            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        cityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        cityEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                city = cityEdit.getText().toString();
                if(city != null) {
                    if(city.equals("")) {
                        cityCancelLayout.setVisibility(View.GONE);
                    } else {
                        cityCancelLayout.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        zipEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        zipEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                zip = zipEdit.getText().toString();
                if(zip != null) {
                    if(zip.equals("")) {
                        zipCancelLayout.setVisibility(View.GONE);
                    } else {
                        zipCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                if (v == backButton) {
                    finish();
                } else if (v == continueButton) {
                    // Canadian codes are normalised before checking and sending: "k1a 0b1" becomes
                    // "K1A0B1", which the Canadian pattern accepts. Only the zip field is changed,
                    // not the text in the view.
                    if(countryId == canadaId && zip != null) {
                        zip = zip.replace(" ", "").toUpperCase(Locale.US);
                    }
                    // With countryId 0 (no state picked and none loaded), validation fails and
                    // neither error branch applies, so the tap shows nothing.
                    if(isValidZip(countryId, zip)) {
                        submitLocation();
                    } else {
                        if(countryId == unitedStatesId) {
                            // The OK button only dismisses the dialog, since okListener does
                            // nothing.
                            dialogBuilder = new AlertDialog.Builder(PPApp.appContext);
                            dialogBuilder.setTitle(getString(R.string.title_error));
                            dialogBuilder.setMessage(getString(R.string.zip_error_united_state));
                            dialogBuilder.setPositiveButton(R.string.alert_common_okay, okListener);
                            dialogBuilder.create().show();
                        } else if(countryId == canadaId){
                            dialogBuilder = new AlertDialog.Builder(PPApp.appContext);
                            dialogBuilder.setTitle(getString(R.string.title_error));
                            dialogBuilder.setMessage(getString(R.string.zip_error_canada));
                            dialogBuilder.setPositiveButton(R.string.alert_common_okay, okListener);
                            dialogBuilder.create().show();

                        }
                    }
                } else if (v == streetCancelLayout) {
                    // setText already fires the watcher, which hides the icon and updates the
                    // field; the explicit steps here repeat that.
                    streetEdit.setText("");
                    streetAddress = streetEdit.getText().toString();
                    streetCancelLayout.setVisibility(View.GONE);
                } else if (v == unitCancelLayout) {
                    unitEdit.setText("");
                    unit = unitEdit.getText().toString();
                    unitCancelLayout.setVisibility(View.GONE);
                } else if (v == cityCancelLayout) {
                    cityEdit.setText("");
                    city = cityEdit.getText().toString();
                    cityCancelLayout.setVisibility(View.GONE);
                } else if(v == zipCancelLayout) {
                    zipEdit.setText("");
                    zip = zipEdit.getText().toString();
                    zipCancelLayout.setVisibility(View.GONE);
                } else if(v == stateLayout) {
                    Intent stateIntent = new Intent(PPApp.appContext, PPStateSelectActivity.class);
                    // The reply comes back to onActivityResult, which checks only the result code,
                    // not this request code.
                    startActivityForResult(stateIntent, 3206);
                }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 3207 with extras updates the state; missing int extras fall back to 0,
        // which isValidZip treats as no country.
        if(resultCode == 3207) {
            if (data.getExtras() != null) {
                stateText.setText(data.getStringExtra("state"));
                stateName = data.getStringExtra("state");
                stateId = data.getIntExtra("stateId", 0);
                timezone = data.getStringExtra("timezone");
                countryId = data.getIntExtra("countryId", 0);

            }
        }

    }

    private void submitLocation() {
        // Builds a body such as {"addrStreet1":..., "zip":..., "state":{"id":stateId},
        // "country":{"id":countryId}, "timezone":{"id":timezone}}; fields the user never touched
        // are put in as null.
        JSONObject objAll = new JSONObject();
        JSONObject objState = new JSONObject();
        JSONObject objCountry = new JSONObject();
        JSONObject objTimezone = new JSONObject();

        try {
            objAll.put("addrStreet1", streetAddress);
            objAll.put("addrStreet2", unit);
            objAll.put("addrCity", city);
            objAll.put("zip", zip);
            objState.put("id", stateId);
            objCountry.put("id", countryId);
            objTimezone.put("id", timezone);
            objAll.put("state", objState);
            objAll.put("country", objCountry);
            objAll.put("timezone", objTimezone);
        } catch (JSONException e) {
            // The stack trace is printed and the partly built object is still sent.
            e.printStackTrace();
        }

        userSessionManager.verifyUserProfile(objAll);
    }

    /**
     * Returns true only for a code in the chosen country's format; a null zip or any country other
     * than the two known ids returns false.
     */
    private boolean isValidZip(int countryId, String zip) {

        // No zip entered yet
        if(zip == null) {
            return false;
        }

        if(countryId == canadaId) {
            // 캐나다 국가코드일 때
            final Pattern canadaZipCode = Pattern.compile("^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}$");
            Matcher matcher = canadaZipCode.matcher(zip);
            if(matcher.matches()){
                return true;
            } else {
                return false;
            }
        } else if(countryId == unitedStatesId) {
            // Exactly five digits: "12345" passes, while "12345-6789" and "1234" fail.
            final Pattern USrexZipcode = Pattern.compile("^\\d{5}$");
            // 미국 국가코드일 때
            if(StringUtils.isEmpty(USrexZipcode.toString())) return false;
            Matcher matcher = USrexZipcode.matcher(zip);
            if(matcher.matches()){
                return true;
            } else {
                return false;
            }

        } else {
            //국가코드가 없을 때
            return false;
        }
    }


    @Override
    public void onSuccess(int reqCode, int arg1, int arg2, Object obj, String msg) {

        /** 서버 grey out 해제 요청 */
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }

        switch (reqCode) {
            case 140: // REQ_GET_ALL_USER_INFORMATION
                this.populateFromModel();
                Logger.debug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
                break;
            case 126: // REQ_PUT_UPDATE_LOCATION
                // After the location is saved, the join-organization screen opens and the current
                // user's flag is set to false.
                this.openJoinOrganization();
                PPApp.session.setUserFlag(PPApp.session.getUserId(), false);
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqCode, int arg1, int arg2, Object obj, String msg) {

        /** 서버 grey out 해제 요청 */
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }

        // REQ_PUT_UPDATE_LOCATION
        if (reqCode == 126) {
            // A failed location update still moves on to the join-organization screen; unlike
            // onSuccess, the user flag is not changed.
            this.openJoinOrganization();
            Logger.error(TAG, "REQ_PUT_UPDATE_LOCATION FAILURE");

        }

    }

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private void openJoinOrganization() {
        Intent intent = new Intent(PPApp.appContext, PPNewUserJoinOrganizationActivity.class);
        // Passes false for the "Settings" extra to the next screen.
        intent.putExtra("Settings", false);
        startActivity(intent);
    }

    private void populateFromModel() {
        // Each non-null location overwrites the fields in turn, so with several entries the last
        // one wins; setText fires the watchers, which fill the String fields too.
        for (final PPUserInformationLocationModel model : userSessionManager.getUserInformationLocations()) {
            if (model == null) {
                continue;
            }
            streetEdit.setText(model.getAddress1());
            unitEdit.setText(model.getAddress2());
            cityEdit.setText(model.getCity());

            // stateId, timezone and countryId change only when the nested model is present;
            // otherwise the earlier values stay.
            if(model.getUserInformationLocationStateModel() != null) {
                stateText.setText(model.getUserInformationLocationStateModel().getName());
                timezone = model.getUserInformationLocationStateModel().getTimezone();
                stateId = model.getUserInformationLocationStateModel().getId();
            }

            if(model.getUserInformationLocationCountryModel() != null)  {
                countryId = model.getUserInformationLocationCountryModel().getId();
            }
            zipEdit.setText(model.getZip());
        }
    }
}
