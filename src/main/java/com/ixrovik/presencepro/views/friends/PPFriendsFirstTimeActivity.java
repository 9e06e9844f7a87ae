/*
 * Collects a first and last name on a friends first-time screen and saves them to the user profile
 * on the server. The fields are filled from the stored profile on each resume. Next strips the
 * input and sends an update; a successful update stores the names in the session, clears the
 * friends-first-time flag and requests the user info again. That second reply, success or failure,
 * finishes the screen. The result is RESULT_OK only once the flag has been cleared, so leaving
 * before a successful update reports RESULT_CANCELED.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;

public class PPFriendsFirstTimeActivity extends Activity implements ResponseListener
{
    private static final String TAG = PPFriendsFirstTimeActivity.class.getSimpleName();
    /**
     * Registered with the session manager under TAG in onResume and dropped in onPause or
     * finishAndReport; TAG is also the tag passed with every request this screen sends.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);
    private UserSessionManager userSessionManager    = UserSessionManager.getInstance();

    private Context context = null;
    private TextView firstNameField = null;
    private TextView lastNameField = null;
    private Button nextButton = null, backButton = null;
    /**
     * Hold the cleaned names from the last submit, so onSuccess can copy the values that were
     * actually sent into the session.
     */
    String firstName = "", lastName = "";

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            switch(v.getId())
            {
                case R.id.btn_next:   submitUserInfo();                 break;
                case R.id.btn_back:   finishAndReport();                break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.friends_first_time);
        context = this;
        initViews();
    }

    public void initViews()
    {
        firstNameField = (TextView) findViewById(R.id.et_first_name);
        lastNameField = (TextView) findViewById(R.id.et_last_name);
        nextButton = (Button) findViewById(R.id.btn_next);
        backButton = (Button) findViewById(R.id.btn_back);

        //Set the click listener
        nextButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    //Populate the fields with information stored on the profile
    public void populateFields()
    {
        // These locals shadow the fields of the same name, so filling the form never changes what
        // a later success writes to the session.
        String firstName = userSessionManager.getUserInfo().sUserFirstName;
        String lastName  = userSessionManager.getUserInfo().sUserLastName;

        // Runs on every resume, so text typed before a pause is replaced whenever the profile has
        // a non-null value; a null value leaves the field as typed.
        if (firstName != null)
        {
            firstNameField.setText(firstName);
            firstNameField.requestLayout();
        }
        if (lastName != null)
        {
            lastNameField.setText(lastName);
            lastNameField.requestLayout();
        }
    }

    //Custom back button functionality
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back always reports RESULT_CANCELED, even after the first-time flag has been cleared.
        setResultCancelled();
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        userSessionManager.registerHandler(messageHandler, TAG);
        populateFields();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        userSessionManager.unregisterHandler(TAG);
    }

    private void submitUserInfo()
    {
        //Gather the fields from the front-end and clean up the name a bit
        firstName   = firstNameField.getText().toString();
        // All spaces and newlines are removed, not just the outer ones, so "Mary Ann" is sent as
        // "MaryAnn", and input of only spaces becomes empty and is rejected below.
        firstName   = firstName.replace(" ", "").replace("\n", "");
        lastName    = lastNameField.getText().toString();
        lastName    = lastName.replace(" ", "").replace("\n", "");

        if (!firstName.isEmpty() && !lastName.isEmpty())
        {
            //Send these to the server
            JSONObject  jobject = new JSONObject();
            try
            {
                jobject.put("firstName", firstName);
                jobject.put("lastName" , lastName);
            } catch (JSONException e)
            {
                // A failed put is only printed; the request below is still sent with whatever the
                // object holds.
                e.printStackTrace();
            }
            // The indicator stays up until the 122 reply arrives in onSuccess or onFailure, which
            // dismiss it.
            LoadingIndicator.show(this, false);
            userSessionManager.updateUserProfile(TAG, null, null, jobject);
        }
        else
        {
            //Alert the user that they entered the form in improperly
            LoadingIndicator.showMessage(this, getString(R.string.friends_first_time_bad_entry));
        }
    }

    private void finishAndReport()
    {
        // Unregisters at once instead of waiting for onPause, so the handler is released as this
        // screen finishes.
        userSessionManager.unregisterHandler(TAG);
        // The flag is cleared only after a successful profile update, so cancel or back before
        // that gives RESULT_CANCELED, and every exit after it gives RESULT_OK.
        if (PPApp.session.isFriendsFirstTime()) setResultCancelled();
        else setResultOk();
        finish();
    }

    private void setResultCancelled()
    {
        setResult(Activity.RESULT_CANCELED, new Intent());
    }

    private void setResultOk()
    {
        setResult(Activity.RESULT_OK, new Intent());
    }

    @Override
    public void onSuccess(final int what, final int arg1, final int arg2, final Object obj, final String serviceTag)
    {
        switch (what)
        {
            // REQ_UPDATE_USER_INFO
            case 122:
                if(LoadingIndicator.isShowing()) LoadingIndicator.dismiss();
                Logger.debug(TAG, "REQ_UPDATE_USER_INFO SUCCESS");
                PPApp.session.setUserFirstName(firstName);
                PPApp.session.setUserLastName(lastName);
                Logger.debug(TAG, "updated First Name = " + firstName);
                Logger.debug(TAG, "updated Last Name  = " + lastName);

                //Request a get profile
                PPApp.session.setFriendsFirstTime(false);
                LoadingIndicator.show(this, false);
                userSessionManager.requestUserInfo(TAG, null, null);

                break;

            // REQ_USER_INFO
            case 121:
                if(LoadingIndicator.isShowing()) LoadingIndicator.dismiss();
                Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
                finishAndReport();
                break;

            default:
                Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
                break;
        }
    }

    @Override
    public void onFailure(final int what, final int arg1, final int arg2, final Object obj, final String serviceTag)
    {
        switch (what)
        {
            // REQ_UPDATE_USER_INFO
            case 122:
                // A failed update leaves the screen open with the flag unchanged, so the user can
                // press Next again.
                if(LoadingIndicator.isShowing()) LoadingIndicator.dismiss();
                LoadingIndicator.showError(this, "REQ_UPDATE_USER_INFO ERROR");
                Logger.error(TAG, "REQ_UPDATE_USER_INFO ERROR");
                break;

            // REQ_USER_INFO
            case 121:
                if(LoadingIndicator.isShowing()) LoadingIndicator.dismiss();
                LoadingIndicator.showError(this, "REQ_USER_INFO ERROR");
                Logger.error(TAG, "REQ_USER_INFO ERROR");
                // Runs only after an update has already succeeded, so the screen still closes with
                // RESULT_OK even though the refresh failed.
                finishAndReport();
                break;

            default:
                Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
                break;
        }
    }
}
