/*
 * Lets the user pick a United States or Canadian state from a spinner and hands the choice back to
 * the calling activity. Each resume registers the response handler under TAG and requests the
 * country data. A successful request 139 runs loadStateList, which fills the spinner from the
 * session manager's cached countries, United States entries first and then Canada. Picking an
 * entry searches those two countries again by name to fill the state id, country id and time zone
 * id. Save returns these in a result intent.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPCountryInfoStatesModel;

import java.util.ArrayList;

/**
 * This is the activity to show all available states to choose for security factor
 */

public class PPStateSelectActivity extends Activity implements ResponseListener{
    /**
     * Used both as the log tag and as the key for registering, unregistering and tagging requests
     * with the session manager.
     */
    private static String TAG = PPStateSelectActivity.class.getSimpleName();
    private Button cancelButton = null;
    private Button saveButton = null;
    private Spinner stateSpinner = null;
    /**
     * Spinner entries in display order; a new list replaces it on every successful load.
     */
    private ArrayList<String> states = null;
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    /**
     * Country names are matched with exact equals, so any other spelling in the country data
     * contributes no entries.
     */
    private final String usCountryName = "United States";
    private final String canadaCountryName = "Canada";
    /**
     * The selection fields stay null and 0 until onItemSelected fills them; Save sends whatever
     * they hold at that moment.
     */
    private String selectedState = null;
    private String selectedTimezone = null;
    private int selectedStateId = 0;
    private int selectedCountryId = 0;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this must be before setContentView method
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_state_select);
        initViews();
    }


    @Override protected void onPause(){
        super.onPause();
        // Unregisters with the same TAG that onResume registered with.
        userSessionManager.unregisterHandler(TAG);
    }


    @Override protected void onResume(){
        super.onResume();

        // Registering before the request lets its response reach this activity. Because this runs
        // on every resume, coming back to the screen fetches the data again and rebuilds the
        // spinner.
        userSessionManager.registerHandler(responseHandler, TAG);
        userSessionManager.requestCountries(TAG);
    }


    @Override public void onSuccess(int request_type, final int objCount, int resultCode, Object response,
                          String tag){

        // The indicator is dismissed for any request type before the switch.
        if(LoadingIndicator.isShowing()){
            LoadingIndicator.dismiss();
        }

        // Only request type 139 is acted on; responses to other requests are ignored.
        switch (request_type) {
        // countries, states and time zones request
        case 139: {
            // loadStateList reads userSessionManager.getCountries(), so it relies on this request
            // having refreshed that cached list.
            loadStateList();
            Logger.debug(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES SUCCESS");
        }
            break;
        default:
            break;
        }
    }


    @Override public void onFailure(int request_type, final int objCount, int resultCode, Object response,
                          String tag){

        if(LoadingIndicator.isShowing()){
            LoadingIndicator.dismiss();
        }

        switch (request_type) {
        // countries, states and time zones request
        case 139: {
            // Failure only logs, so the spinner keeps no adapter and offers nothing to pick.
            Logger.error(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES FAILURE");
        }
            break;
        default:
            break;
        }
    }


    private void initViews(){
        // Only the buttons are wired here; the spinner is set up in loadStateList once data has
        // arrived.
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        saveButton = (Button)findViewById(R.id.btn_save);

        cancelButton.setOnClickListener(buttonClickListener);
        saveButton.setOnClickListener(buttonClickListener);
    }


    /**
     * One listener serves both buttons and tells them apart by object reference.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override public void onClick(View button) {
            if(button == cancelButton){
                // Cancel finishes without setResult, so the caller receives the Activity default
                // of RESULT_CANCELED.
                finish();
            }else if(button == saveButton){
                // set return intent with region info
                Intent returnIntent = new Intent();
                returnIntent.putExtra("state", selectedState);
                returnIntent.putExtra("stateId", selectedStateId);
                returnIntent.putExtra("countryId", selectedCountryId);
                returnIntent.putExtra("timezone", selectedTimezone);

                // The result code is 3207 rather than RESULT_OK, so the caller has to check for
                // this exact value.
                setResult(3207, returnIntent);
                finish();
            }
        }
    };


    private void loadStateList(){

        // A fresh list on each call keeps repeated loads from appending duplicates.
        states = new ArrayList<String>();

        // Adding region list - USA is added first
        for(PPCountryInfoModel model : userSessionManager.getCountries()){
            // The null check guards equals against countries without a name. If the United States
            // appears twice in the data, its states are listed twice.
            if(model.getCountryName() != null && model.getCountryName().equals(usCountryName)){
                for(PPCountryInfoStatesModel subModel : model.getCountryInfoStatesModelArrayList()){
                    states.add(subModel.getName());
                    Logger.debug(TAG, "United state = " + subModel.getName());
                }

            }
        }

        // CANADA is added under USA
        for(PPCountryInfoModel model : userSessionManager.getCountries()){
            if(model.getCountryName() != null && model.getCountryName().equals(canadaCountryName)){
                for(PPCountryInfoStatesModel subModel : model.getCountryInfoStatesModelArrayList()){
                    states.add(subModel.getName());
                    Logger.debug(TAG, "CANADA = " + subModel.getName());
                }

            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(PPStateSelectActivity.this,
            android.R.layout.simple_spinner_item, states);
        stateSpinner = (Spinner)findViewById(R.id.sp_select_state);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a non-empty adapter normally makes the spinner report its initial selection,
        // which fills the selection fields for the first entry without any user action.
        stateSpinner.setAdapter(adapter);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> spinner, View view, int position,
                                                 long id){
                /*
                 * Get selected State Name
                 */
                selectedState = (String)stateSpinner.getSelectedItem();
                // The name comes from the spinner's current item, which is the only key used for
                // the lookup below.
                Logger.debug(TAG, "Selected State = " + selectedState);

                /*
                 * search state id by selected state name
                 */
                for(PPCountryInfoModel countries : userSessionManager.getCountries()){
                    // filter US & CA's state only
                    if(countries.getCountryName() != null
                        && (countries.getCountryName().equals(canadaCountryName) || countries
                            .getCountryName().equals(usCountryName))){
                        // There is no break, so if a name occurs more than once across the two
                        // countries, the last match in getCountries order sets the fields.
                        for(PPCountryInfoStatesModel model : countries
                            .getCountryInfoStatesModelArrayList()){

                            // When nothing matches, the id, time zone and country fields keep
                            // their previous values.
                            if(model.getName() != null && model.getName().equals(selectedState)){
                                selectedStateId = model.getId();
                                selectedTimezone = model.getTimezoneId();
                                // The country id comes from the enclosing country, so it reports
                                // whether the state was found under the United States or Canada.
                                selectedCountryId = countries.getId();

                                Logger.debug(TAG, "Selected Country id = " + selectedCountryId);
                                Logger.debug(TAG, "Selected State id = " + selectedStateId);
                                Logger.debug(TAG, "Selected Timezone id = " + selectedTimezone);
                            }
                        }

                    }

                }
            }


            // The earlier selection is kept, so Save still returns it.
            @Override public void onNothingSelected(AdapterView<?> arg0){
                // do nothing at this time
            }
        });
    }

}
