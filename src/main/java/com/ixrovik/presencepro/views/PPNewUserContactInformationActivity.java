/*
 * Runs the new-user contact step, where the user enters a first name, a last name and a phone
 * number. On creation it registers its response handler and requests the account's user
 * information; a successful response with id 140 fills the fields. Text watchers copy each field
 * into a matching string and show its clear button only while the field has text. Continue sends
 * those strings as a profile update, and any response with id 122, success or failure, moves on to
 * the location screen, as does the skip link. The handler is registered in onResume and removed in
 * onPause, both under TAG.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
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
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.VirtuosoSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;

/**
 * Implements ResponseListener so that requestHandler, built with this instance, can deliver server
 * results to onSuccess and onFailure.
 */
public class PPNewUserContactInformationActivity extends Activity implements ResponseListener
{
	public static final String TAG = PPNewUserContactInformationActivity.class.getSimpleName() ;
	/**
	 * Holds this activity once onCreate runs, and is null before that; initViews and
	 * openLocationInformation depend on it.
	 */
	private Context context = null ;

	// -------------------- All the windows components --------------------

	private Button backButton = null ;
	private Button continueButton = null ;
	private TextView skipView = null ;
	private RelativeLayout firstNameClearLayout = null ;
	private RelativeLayout lastNameClearLayout = null ;
	private RelativeLayout phoneNumberClearLayout = null ;
	private EditText firstNameField = null ;
	private EditText lastNameField = null ;
	private EditText phoneNumberField = null ;

	// -------------------- All the user input's components --------------------
	private String firstName = null ;
	/**
	 * These strings mirror the text fields and stay null until a field's text first changes, so
	 * updateUserInformation can send nulls for fields never touched; setText in
	 * showUserInformation also fires the watchers and fills them.
	 */
	private String lastName = null ;
	private String phoneNumber = null ;

	private final UserSessionManager userSessionManager = UserSessionManager.getInstance() ;
	/**
	 * Wraps this listener; the session manager finds it by TAG, which is why register and
	 * unregister calls all use the same key.
	 */
	private final ResponseHandler requestHandler = new ResponseHandler(this) ;
	private final ActivityStack activityStack = ActivityStack.getInstance() ;

	// ----------------------------------------Life Cylces--------------------------------------------

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		setContentView(R.layout.activity_new_user_information) ;
		context = this ;
		// Pushes this screen onto the shared ActivityStack.
		activityStack.push(this) ;
		initViews() ;
	}

	protected void onPause()
	{
		super.onPause() ;
		// Removes the handler while the screen is paused; onResume registers it again, so
		// responses are routed here only while the screen is in the foreground.
		userSessionManager.unregisterHandler(TAG) ;
	}

	protected void onResume()
	{
		super.onResume() ;
		userSessionManager.registerHandler(requestHandler, TAG) ;
	}

	// ----------------------------------------Server Communications Handler --------------------------------------------

	/**
	 * This method handles the success cases for the async server communications.
	 * 
	 * @param requestId the request ID that was associated with the original request.
	 * @param resultType the result type.
	 * @param error the error code if applicable.
	 * @param response the response object.
	 * @param errorMsg the error message if applicable.
	 */
	@Override
	public void onSuccess(int requestId, int resultType, int error, Object response, String errorMsg)
	{
		// The loading indicator is dismissed before dispatch on every response, whatever its
		// request id.
		if (LoadingIndicator.isShowing())
		{
			LoadingIndicator.dismiss() ;
		}

		switch (requestId)
		{
		// Request 122 moves the user on to the location screen after a success.
		case 122:
			openLocationInformation() ;
			Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS") ;
			break ;

		case 140:
			showUserInformation() ;
			Logger.debug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS") ;
			break ;

		default:
			break ;
		}
	}

	/**
	 * This method handles the failure cases for the async server communications.
	 * 
	 * @param requestId the request ID that was associated with the original request.
	 * @param resultType the result type.
	 * @param error the error code if applicable.
	 * @param response the response object.
	 * @param errorMsg the error message if applicable.
	 */
	@Override
	public void onFailure(int requestId, int resultType, int error, Object response, String errorMsg)
	{
		if (LoadingIndicator.isShowing())
		{
			LoadingIndicator.dismiss() ;
		}

		switch (requestId)
		{
		// Request 122 also moves on after a failure, so the user is never held on this screen by a
		// failed request.
		case 122:
			openLocationInformation() ;
			Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE") ;
			break ;

		// A failed request 140 only logs, which leaves the fields empty or as the user typed them.
		case 140:
			Logger.error(TAG, "REQ_GET_ALL_USER_INFORMATION FAILURE") ;
			break ;

		default:
			break ;
		}
	}

	// ----------------------------------------Initializing --------------------------------------------

	private void initViews()
	{
		skipView = (TextView) findViewById(R.id.tv_skip_for_now) ;
		SpannableString content = new SpannableString(context.getResources().getString(R.string.skip_join_now)) ;
		// The underline covers the whole string, from index 0 to its length, because the same
		// resource is read twice and so gives the same length.
		content.setSpan(new UnderlineSpan(), 0, context.getResources().getString(R.string.skip_join_now).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		skipView.setText(content) ;
		skipView.setOnClickListener(clickListener) ;

		backButton = (Button) findViewById(R.id.btn_back) ;
		backButton.setOnClickListener(clickListener) ;
		continueButton = (Button) findViewById(R.id.btn_continue) ;
		continueButton.setOnClickListener(clickListener) ;
		firstNameClearLayout = (RelativeLayout) findViewById(R.id.layout_firstname_cancel) ;
		firstNameClearLayout.setOnClickListener(clickListener) ;
		lastNameClearLayout = (RelativeLayout) findViewById(R.id.layout_lastname_cancel) ;
		lastNameClearLayout.setOnClickListener(clickListener) ;
		phoneNumberClearLayout = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel) ;
		phoneNumberClearLayout.setOnClickListener(clickListener) ;

		firstNameField = (EditText) findViewById(R.id.et_first_name) ;
		lastNameField = (EditText) findViewById(R.id.et_last_name) ;
		phoneNumberField = (EditText) findViewById(R.id.et_phone_number) ;

		// ---------------- Request for user information -------------
		userSessionManager.registerHandler(requestHandler, TAG) ;
		// The handler is registered on the line above, before onResume has run, so the response to
		// this request (id 140) can reach onSuccess; onResume registers it again under the same
		// TAG.
		userSessionManager.requestUserInformation(TAG, VirtuosoSession.getInstance().getAccount().getUserId(), null) ;

		firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returning false marks the editor action as not consumed, so the platform's
				// default action handling still runs.
				return false ;
			}
		}) ;

		firstNameField.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The value is read from the field rather than from s; for example, typing "A"
				// shows the clear button and deleting back to "" hides it again.
				firstName = firstNameField.getText().toString() ;
				if (null != firstName)
				{
					if (true == firstName.equals(""))
					{
						firstNameClearLayout.setVisibility(View.GONE) ;
					}
					else
					{
						firstNameClearLayout.setVisibility(View.VISIBLE) ;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		}) ;
		lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false ;
			}
		}) ;

		lastNameField.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				lastName = lastNameField.getText().toString() ;
				if (null != lastName)
				{
					if (true == lastName.equals(""))
					{
						lastNameClearLayout.setVisibility(View.GONE) ;
					}
					else
					{
						lastNameClearLayout.setVisibility(View.VISIBLE) ;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		}) ;

		phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false ;
			}
		}) ;

		// The phone field uses the same clear-button logic as the name fields.
		phoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				phoneNumber = phoneNumberField.getText().toString() ;
				if (null != phoneNumber)
				{
					if (true == phoneNumber.equals(""))
					{
						phoneNumberClearLayout.setVisibility(View.GONE) ;
					}
					else
					{
						phoneNumberClearLayout.setVisibility(View.VISIBLE) ;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		}) ;

	}

	// ----------------------------------------On Click Listener----------------------------------------

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Clicks are dispatched by comparing identity with the views stored in initViews, so
			// this listener must be attached only to those views.
			if (v == backButton)
			{
				finish() ;
			}
			else if (v == continueButton)
			{
				// Sends whatever the three mirrored strings hold right now, including nulls for
				// fields never edited.
				updateUserInformation() ;
			}
			else if (v == firstNameClearLayout)
			{
				// setText("") fires the watcher as well; the explicit reassignment and hide below
				// keep the string and the button consistent even so.
				firstNameField.setText("") ;
				firstName = firstNameField.getText().toString() ;
				firstNameClearLayout.setVisibility(View.GONE) ;
			}
			else if (v == lastNameClearLayout)
			{
				lastNameField.setText("") ;
				lastName = lastNameField.getText().toString() ;
				lastNameClearLayout.setVisibility(View.GONE) ;
			}
			else if (v == phoneNumberClearLayout)
			{
				phoneNumberField.setText("") ;
				phoneNumber = phoneNumberField.getText().toString() ;
				phoneNumberClearLayout.setVisibility(View.GONE) ;
			}
			else if (v == skipView)
			{
				// Skipping moves forward without sending any profile update.
				openLocationInformation() ;
			}
		}
	} ;

	// ----------------------------------------Dialog OnClick Listener --------------------------------------------
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	} ;

	// ----------------------------------------Move to the next activity--------------------------------------------

	private void openLocationInformation()
	{
		// This screen is not finished here, so pressing back on the location screen returns to it.
		Intent intent = new Intent(context, PPNewUserLocationInformationActivity.class) ;
		startActivity(intent) ;
	}

	// ----------------------------------------Functions--------------------------------------------

	private void updateUserInformation()
	{
		// Builds the update body with the keys firstName, lastName and phone, taken from the
		// mirrored strings.
		JSONObject userObject = new JSONObject() ;
		try
		{
			userObject.put("firstName", firstName) ;
			userObject.put("lastName", lastName) ;
			userObject.put("phone", phoneNumber) ;
		}
		catch (JSONException e)
		{
			e.printStackTrace() ;
		}
		// The profile object is the only data this call gets from this screen; its result comes
		// back to onSuccess or onFailure.
		userSessionManager.updateUserProfile(TAG, null, null, userObject) ;
	}

	private void showUserInformation()
	{
		// Called only after request 140 succeeds, when getUserInformationUser() is expected to
		// hold the fetched user; each setText fires that field's watcher, which updates the string
		// and the clear button.
		firstNameField.setText(userSessionManager.getUserInformationUser().getFirstName()) ;
		lastNameField.setText(userSessionManager.getUserInformationUser().getLastName()) ;
		phoneNumberField.setText(userSessionManager.getUserInformationUser().getPhone()) ;
	}
}
