/*
 * Lets the signed-in user view and edit their name, phone and one postal address, then save them
 * through the user session manager. On creation it wires up the views, registers one response
 * handler with two managers under TAG, and requests the user's information; a success for request
 * id 140 fills the form. Text watchers copy each input into a String field and show that input's
 * clear button while it is non-empty, and a picker screen opened from the state row returns state,
 * state id, time zone and country id. Save checks the zip against the country id and sends name
 * and phone; the address is sent only after a later success for request id 122.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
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
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.CallCenterManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;

import java.util.regex.Pattern;

/**
 * Passes itself as the listener of its own ResponseHandler; manager replies are handled in
 * onSuccess and onFailure, switched on request id.
 */
public class PPProSecuritySetLocationActivity extends Activity implements ResponseListener {

    /**
     * Used as the registration key for both managers and as the tag on outgoing requests, so
     * register and unregister calls must pass this same value.
     */
    private static String TAG = "PPProSecuritySetLocationActivity";

    private Button backButton = null;
    private Button saveButton = null;
    private RelativeLayout firstNameCancelLayout = null;
    private RelativeLayout lastNameCancelLayout = null;
    private RelativeLayout phoneCancelLayout = null;
    private RelativeLayout streetCancelLayout = null;
    private RelativeLayout unitCancelLayout = null;
    private RelativeLayout cityCancelLayout = null;
    private RelativeLayout stateInputLayout = null;
    private RelativeLayout zipCancelLayout = null;
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText phoneEdit = null;
    private EditText streetEdit = null;
    private EditText unitEdit = null;
    private EditText cityEdit = null;
    private EditText zipEdit = null;
    private TextView stateTextView = null;

    /**
     * These mirror the inputs through the text watchers and stay null until that input's text
     * first changes, either by typing or by setText in populateUserInfo.
     */
    private String firstName = null;
    private String lastName = null;
    private String phone = null;
    private String street = null;
    private String unit = null;
    private String city = null;
    private String stateName = null;
    private String zipCode = null;
    /**
     * Filled either from the loaded location or from the state picker result, then sent as nested
     * objects by updateLocation; countryId also picks the zip rule.
     */
    private String timezone = null;
    private int stateId = 0;
    private int countryId = 0;
    /**
     * Compared against countryId; any other value, including the default 0, fails zip validation.
     */
    private final int countryUs = 1;
    private final int countryCanada = 2;

    /**
     * Both managers are process-wide singletons, so handlers registered here stay attached until
     * unregistered with TAG.
     */
    private final CallCenterManager callCenterManager = CallCenterManager.getInstance();
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private final ResponseHandler activityResponseHandler = new ResponseHandler(this);
    /**
     * Rebuilt on every failed Save, so it holds only the most recently shown dialog.
     */
    private AlertDialog.Builder alertBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_location);

        // Runs after setContentView because every findViewById inside it needs the inflated
        // layout.
        initViews();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Detaches the handler while paused; onResume attaches it again under the same TAG.
        callCenterManager.unregisterHandler(TAG);
        userSessionManager.unregisterHandler(TAG);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        callCenterManager.registerHandler(activityResponseHandler, TAG);
        userSessionManager.registerHandler(activityResponseHandler, TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the state selection screen
        if (resultCode == 3207 && data.getExtras() != null)
        {
            // Only resultCode 3207 with extras counts; the request code is not checked. Missing
            // int extras fall back to 0, so a result without countryId leaves countryId 0, after
            // which isValidZip returns false and Save shows no alert.
            stateTextView.setText(data.getStringExtra("state"));

            stateName = data.getStringExtra("state");
            stateId = data.getIntExtra("stateId", 0);
            timezone = data.getStringExtra("timezone");
            countryId = data.getIntExtra("countryId", 0);
        }
    }


    /**
     * initViews - initialize views
     */
    private void initViews()
    {
        // All buttons, clear layouts and the state row share clickListener, which tells them apart
        // by comparing references with these fields.
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        saveButton = (Button)findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);

        firstNameCancelLayout = (RelativeLayout)findViewById(R.id.layout_firstname_cancel);
        firstNameCancelLayout.setOnClickListener(clickListener);

        lastNameCancelLayout = (RelativeLayout)findViewById(R.id.layout_lastname_cancel);
        lastNameCancelLayout.setOnClickListener(clickListener);

        phoneCancelLayout = (RelativeLayout)findViewById(R.id.layout_phonenumber_cancel);
        phoneCancelLayout.setOnClickListener(clickListener);

        streetCancelLayout = (RelativeLayout)findViewById(R.id.layout_street_address_cancel);
        streetCancelLayout.setOnClickListener(clickListener);

        unitCancelLayout = (RelativeLayout)findViewById(R.id.layout_unit_cancel);
        unitCancelLayout.setOnClickListener(clickListener);

        cityCancelLayout = (RelativeLayout)findViewById(R.id.layout_city_cancel);
        cityCancelLayout.setOnClickListener(clickListener);

        stateInputLayout = (RelativeLayout)findViewById(R.id.layout_input_state);
        stateInputLayout.setOnClickListener(clickListener);

        zipCancelLayout = (RelativeLayout)findViewById(R.id.layout_zip_cancel);
        zipCancelLayout.setOnClickListener(clickListener);

        firstNameEdit = (EditText)findViewById(R.id.et_first_name);
        lastNameEdit = (EditText)findViewById(R.id.et_last_name);
        phoneEdit = (EditText)findViewById(R.id.et_phone_number);
        streetEdit = (EditText)findViewById(R.id.et_street_address);
        unitEdit = (EditText)findViewById(R.id.et_unit);
        cityEdit = (EditText)findViewById(R.id.et_city);
        stateTextView = (TextView)findViewById(R.id.tv_state);
        zipEdit = (EditText)findViewById(R.id.et_zip);

        // Registration happens before the user-information request below is issued; onResume later
        // registers the same handler under the same TAG again.
        callCenterManager.registerHandler(activityResponseHandler, TAG);
        userSessionManager.registerHandler(activityResponseHandler, TAG);

        // The user id comes from the current AppSession's request client.
        String uid = AppSession.peekInstance().getRequestClient().getUserId();
        // The form stays empty until onSuccess receives request id 140 and calls populateUserInfo.
        userSessionManager.requestUserInformation(TAG, uid, null);

        // Returning false leaves the editor action unconsumed, so the platform's default handling
        // for that action still runs.
        firstNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // Reads the EditText itself rather than charSequence; this also fires for setText
                // calls, so loaded or cleared values reach firstName too.
                firstName = firstNameEdit.getText().toString();

                if (firstName != null)
                {
                    if (firstName.equals(""))
                    {
                        firstNameCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        firstNameCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // Same pattern as the first-name watcher: lastName follows the text and the clear
                // button shows only when it is non-empty.
                lastName = lastNameEdit.getText().toString();

                if (lastName != null)
                {
                    if (lastName.equals(""))
                    {
                        lastNameCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        lastNameCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Stores the text exactly as displayed, spaces and punctuation included;
                // updateUserInfo sends this string unchanged.
                phone = phoneEdit.getText().toString();
                if (phone != null)
                {
                    if (phone.equals(""))
                    {
                        phoneCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        phoneCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        streetEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        streetEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // street becomes the addrStreet1 value in updateLocation.
                street = streetEdit.getText().toString();

                if (street != null)
                {
                    if (street.equals(""))
                    {
                        streetCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        streetCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        unitEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        unitEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // unit becomes the addrStreet2 value in updateLocation.
                unit = unitEdit.getText().toString();

                if (unit != null)
                {
                    if (unit.equals(""))
                    {
                        unitCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        unitCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        cityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        cityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // city becomes the addrCity value in updateLocation.
                city = cityEdit.getText().toString();

                if (city != null)
                {
                    if (city.equals(""))
                    {
                        cityCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        cityCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        zipEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return false;
            }
        });

        zipEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // zipCode is what Save validates, so it must reflect the latest text; an empty
                // input gives "", which fails both zip patterns.
                zipCode = zipEdit.getText().toString();

                if (zipCode != null)
                {
                    if (zipCode.equals(""))
                    {
                        zipCancelLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        zipCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }


    /***
     * onSuccess - request onSuccess callback for response handler
     */
    @Override
    public void onSuccess(int requestId, int statusCode, int jsonLibType, Object o, String message)
    {
        // Dismisses any loading indicator first so it is cleared whichever request finished.
        if (LoadingIndicator.isShowing())
            LoadingIndicator.dismiss();

        // Request ids are matched as plain numbers; unknown ids fall to default and are ignored.
        switch (requestId)
        {
            // update name
            case 122:

                // Success for id 122 triggers the second save step, so the address is uploaded
                // only after the first step succeeds.
                updateLocation();

                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;

            // update location
            case 126:

                // End of the save chain: nothing on screen changes and the activity stays open.
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;

            // get user info
            case 140:

                // Fills the form from data the session manager now holds, not from the callback's
                // Object argument.
                populateUserInfo();

                Logger.debug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
                break;

            default:
                break;
        }
    }


    /**
     * onFailure - request onFailure callback for response handler
     */
    @Override
    public void onFailure(int requestId, int statusCode, int jsonLibType, Object o, String message)
    {
        // Failures only dismiss the indicator and log; the user sees no message and nothing is
        // retried.
        if (LoadingIndicator.isShowing())
            LoadingIndicator.dismiss();

        switch (requestId)
        {
            // update name
            case 122:

                Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;

            // update location
            case 126:

                Logger.error(TAG, "REQ_PUT_UPDATE_LOCATION FAILURE");
                break;

            // get user info
            case 140:

                Logger.error(TAG, "REQ_GET_ALL_USER_INFORMATION FAILURE");
                break;

            default:
                break;
        }
    }


    /**
     * populateUserInfo - set user info fields
     */
    private void populateUserInfo()
    {
        // setText fires the text watchers, so firstName, lastName and phone are set as a side
        // effect.
        firstNameEdit.setText(userSessionManager.getUserInformationUser().getFirstName());
        lastNameEdit.setText(userSessionManager.getUserInformationUser().getLastName());
        phoneEdit.setText(userSessionManager.getUserInformationUser().getPhone());

        // Each non-null location overwrites the same inputs, so the last non-null one wins; with
        // locations A then B, the form shows B's address.
        for (PPUserInformationLocationModel locationModel : userSessionManager.getUserInformationLocations())
        {
            if (locationModel != null)
            {
                streetEdit.setText(locationModel.getAddress1());
                unitEdit.setText(locationModel.getAddress2());
                cityEdit.setText(locationModel.getCity());

                // When a location has no state model, timezone and stateId keep their previous
                // values, which may come from an earlier location.
                if (locationModel.getUserInformationLocationStateModel() != null)
                {
                    stateTextView.setText(locationModel.getUserInformationLocationStateModel().getName());
                    timezone = locationModel.getUserInformationLocationStateModel().getTimezone();
                    stateId = locationModel.getUserInformationLocationStateModel().getId();
                }

                // Likewise countryId stays unchanged, possibly 0, when the country model is
                // absent, which later makes every zip fail validation.
                if (locationModel.getUserInformationLocationCountryModel() != null)
                {
                    countryId = locationModel.getUserInformationLocationCountryModel().getId();
                }

                // Setting the zip here fires its watcher, so zipCode matches the loaded value
                // before any Save.
                zipEdit.setText(locationModel.getZip());
            }
        }
    }

    private void updateUserInfo()
    {
        // Builds a flat object with firstName, lastName and phone; any field never set is put as
        // null.
        JSONObject userObject = new JSONObject();

        try
        {
            userObject.put("firstName", firstName);
            userObject.put("lastName", lastName);
            userObject.put("phone", phone);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // update user name and phone
        userSessionManager.updateUserProfile(TAG, null, null, userObject);
    }

    /**
     * updateLocation - update user location
     */
    private void updateLocation()
    {
        // Produces {addrStreet1, addrStreet2, addrCity, zip, state:{id}, country:{id},
        // timezone:{id}}, with ids taken from the last loaded location or picker result.
        JSONObject locationObject = new JSONObject();
        JSONObject stateObject = new JSONObject();
        JSONObject countryObject = new JSONObject();
        JSONObject timezoneObject = new JSONObject();

        try
        {
            //set field
            locationObject.put("addrStreet1", street);
            locationObject.put("addrStreet2", unit);
            locationObject.put("addrCity", city);
            locationObject.put("zip", zipCode);
            stateObject.put("id", stateId);
            countryObject.put("id", countryId);
            // The time zone string, not a number, goes under the "id" key.
            timezoneObject.put("id", timezone);

            locationObject.put("state", stateObject);
            locationObject.put("country", countryObject);
            locationObject.put("timezone", timezoneObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Responses with request id 126 are handled in onSuccess and onFailure by logging only.
        userSessionManager.verifyUserProfile(locationObject);
    }


    /**
     * Returns true only when zip fully matches the rule for the given country id; a null zip or
     * any country other than countryUs or countryCanada gives false.
     */
    private boolean isValidZip(int country, String zip)
    {
        if (zip == null)
            return false;

        if (country == countryCanada) // Canada
        {
            // Six characters with no space: letter, digit, letter, digit, letter, digit; the first
            // letter excludes D, F, I, O, Q, U, W and Z, the others exclude D, F, I, O and Q.
            // "K1A0B1" matches, "K1A 0B1" does not.
            Pattern pattern = Pattern.compile("^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}[ABCEGHJKLMNPRS-Z]{1}\\d{1}$");

            if (pattern.matcher(zip).matches())
            {
                return true;
            }

            return false;
        }
        else if (country == countryUs) // US
        {
            // Exactly five digits: "12345" matches, "12345-6789" and "1234" do not.
            Pattern pattern = Pattern.compile("^\\d{5}$");
            if (pattern.matcher(zip).matches())
            {
                return true;
            }
            return false;
        }

        return false;
    }


    /**
     * Uses reference equality with the stored views, so it only works after initViews has assigned
     * them.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view == backButton )
            {
                finish();
            }
            else if (view == saveButton )
            {
                // A zip input never touched leaves zipCode null, which fails validation even if
                // the country is known.
                if (isValidZip(countryId, zipCode))
                {
                    // update user information
                    updateUserInfo();
                }
                else
                {
                    // An alert is shown only for the two known country ids; for any other id, such
                    // as 0, a failed check does nothing visible.
                    if (countryId == countryUs)
                    {
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.zip_error_united_state));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
                        alertBuilder.create().show();
                    }
                    else if (countryId == countryCanada)
                    {
                        alertBuilder = new AlertDialog.Builder(PPProSecuritySetLocationActivity.this);
                        alertBuilder.setTitle(getString(R.string.title_error));
                        alertBuilder.setMessage(getString(R.string.zip_error_canada));
                        alertBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
                        alertBuilder.create().show();
                    }
                }
            }
            else if (view == firstNameCancelLayout)
            {
                // setText("") also fires the watcher, which clears the field and hides the button
                // as well.
                firstNameEdit.setText("");
                firstName = firstNameEdit.getText().toString();
                firstNameCancelLayout.setVisibility(View.GONE);
            }
            else if (view == lastNameCancelLayout)
            {
                lastNameEdit.setText("");
                lastName = lastNameEdit.getText().toString();
                lastNameCancelLayout.setVisibility(View.GONE);
            }
            else if (view == phoneCancelLayout)
            {
                phoneEdit.setText("");
                phone = phoneEdit.getText().toString();
                phoneCancelLayout.setVisibility(View.GONE);
            }
            else if (view == streetCancelLayout)
            {
                streetEdit.setText("");
                street = streetEdit.getText().toString();
                streetCancelLayout.setVisibility(View.GONE);
            }
            else if (view == unitCancelLayout)
            {
                unitEdit.setText("");
                unit = unitEdit.getText().toString();
                unitCancelLayout.setVisibility(View.GONE);
            }
            else if (view == cityCancelLayout)
            {
                cityEdit.setText("");
                city = cityEdit.getText().toString();
                cityCancelLayout.setVisibility(View.GONE);
            }
            else if (view == zipCancelLayout)
            {
                zipEdit.setText("");
                zipCode = zipEdit.getText().toString();
                zipCancelLayout.setVisibility(View.GONE);
            }
            else if (view == stateInputLayout)
            {
                // Opens the state picker with request code 3206; onActivityResult accepts its
                // answer by result code 3207.
                Intent intent = new Intent(PPProSecuritySetLocationActivity.this, PPStateSelectActivity.class);
                startActivityForResult(intent, 3206);
            }
        }
    };

    /**
     * Has an empty body; tapping the alert's button just closes the dialog, which AlertDialog does
     * by itself.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface arg0, int arg1)
        {

        }
    };
}
