/*
 * Runs the sign-in screen: it collects an email and password, checks them locally, then walks a
 * chain of asynchronous requests through shared manager singletons, moving to the next step each
 * time onSuccess fires. On resume it asks for host information. A sign-in tap starts login, then
 * country info, then user info, then device registration if the device is not yet registered, then
 * the terms-of-service property, then the signed terms. The chain ends on the main screen or on
 * the terms page. Results live in PPApp.session. Handlers are registered under TAG in onResume and
 * removed in onPause.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.ConnectionManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign In page
 */
public class PPSignInActivity extends Activity implements ResponseListener {

	private static final String TAG = "PPSignInActivity";

	private EditText emailField = null;
	private EditText passwordField = null;
	private Button welcomeButton = null;
	private Button forgotPasswordButton = null;
	private Button signInButton = null;
	private Button developerButton = null;
	private String email = null;
	private String password = null;
	private RelativeLayout emailLayout = null;
	private RelativeLayout passwordLayout = null;
	private RelativeLayout clearEmailLayout = null;
	private List<PPConnectionSettingsModel> connectionSettings = null;
	/**
	 * Static, so it is shared by every instance; onCreate replaces it with an empty list and the
	 * terms-of-service response (135) replaces it again.
	 */
	private static List<PPTermsOfServiceModel> termsList = null;
	private int retryCount = 0;
	/**
	 * Reset on each sign-in tap; the 135 response sets it only when a returned term matches the
	 * stored "presence-tos" system property.
	 */
	private boolean termsAccepted = false;
	private PPDeviceRegistrationInfoModel registrationInfo = null;
	/**
	 * Bound to this activity as the ResponseListener; it is handed to each manager in onResume,
	 * and onFailure uses it to build Messages.
	 */
	private ResponseHandler messageHandler = new ResponseHandler(this);
	private DeviceManager deviceService = null;
	private UserSessionManager accountService = null;
	private ConnectionManager connectionService = null;
	private UserPropertyManager subscriptionService = null;
	private LinearLayout backgroundLayout;

	ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds the content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.signin);

		emailField = (EditText) this.findViewById(R.id.et_sign_email);
		emailField.setHint(R.string.edit_email);
		emailLayout = (RelativeLayout) this.findViewById(R.id.layout_sign_email);
		emailLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);

		passwordLayout = (RelativeLayout) this.findViewById(R.id.layout_sign_pw);
		passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);

		passwordField = (EditText) this.findViewById(R.id.et_sign_pw);
		passwordField.setHint(R.string.password_hint);
		// The masking transformation and the password input type together show dots instead of
		// characters.
		PasswordTransformationMethod passwordStars = new PasswordTransformationMethod();
		passwordField.setTransformationMethod(passwordStars);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		clearEmailLayout = (RelativeLayout) this.findViewById(R.id.layout_email_cancel);
		clearEmailLayout.setOnClickListener(clickListener);

		// Prefills the saved username and puts the cursor at the end of the password field. The
		// text watcher is attached later, so this setText does not fill the email field; email
		// stays null until the user edits the field or taps sign-in.
		if (PPApp.session.getUserName() != null) {
			emailField.setText(PPApp.session.getUserName());
			passwordField.requestFocus();
			passwordField.setSelection(passwordField.length());
			clearEmailLayout.setVisibility(View.VISIBLE);
		} else {
			emailField.requestFocus();
			emailField.setHint(R.string.edit_email);
			emailField.setSelection(emailField.length());
			clearEmailLayout.setVisibility(View.GONE);
		}
		welcomeButton = (Button) this.findViewById(R.id.btnwelcome);
		welcomeButton.setOnClickListener(clickListener);

		developerButton = (Button) this.findViewById(R.id.btndeveloper);
		developerButton.setOnClickListener(clickListener);

		forgotPasswordButton = (Button) this.findViewById(R.id.btnforgotpw);
		forgotPasswordButton.setOnClickListener(clickListener);

		signInButton = (Button) this.findViewById(R.id.btnsignin);
		signInButton.setOnClickListener(clickListener);
		backgroundLayout = (LinearLayout) this.findViewById(R.id.ll_background);

		// In developer mode the welcome button is replaced by the developer button; both lead to
		// onBackPressed.
		if (PPApp.session.isDeveloperMode()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
			welcomeButton.setVisibility(View.GONE);
			developerButton.setVisibility(View.VISIBLE);
		}

		registrationInfo = new PPDeviceRegistrationInfoModel();
		connectionSettings = new ArrayList<PPConnectionSettingsModel>();
		termsList = new ArrayList<PPTermsOfServiceModel>();

		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the action unconsumed, so the keyboard's default "next"
				// focus move still happens.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					email = emailField.getText().toString();
				}
				// Return true if you have consumed the action, else false.
				return false;

			}
		});

		emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps email in step with every edit and shows the clear control only while the
				// field holds text.
				email = emailField.getText().toString();
				if (email != null) {
					if (email.equals("")) {
						clearEmailLayout.setVisibility(View.GONE);
					} else {
						clearEmailLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Captures the password on any editor action, whatever the action id.
				password = passwordField.getText().toString();
				// Return true if you have consumed the action, else false.
				return false;
			}

		});
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The managers are fetched again on every resume, and this activity's handler is
		// registered with each under TAG; onPause removes them with the same key.
		deviceService = DeviceManager.getInstance();
		accountService = UserSessionManager.getInstance();
		connectionService = ConnectionManager.getInstance();
		subscriptionService = UserPropertyManager.getInstance();

		connectionService.registerHandler(messageHandler, TAG);
		deviceService.registerHandler(messageHandler, TAG);
		accountService.registerHandler(messageHandler, TAG);
		subscriptionService.registerHandler(messageHandler, TAG);

		// The host-information key is "<uuid>::<userId>", the same form later stored as the device
		// key after registration; no certificate string is sent.
		String hostInfo = AppUtils.getUuid(this) + "::" + PPApp.session.getUserId();
		String certString = null;
		connectionService.requestHostInformation(TAG, hostInfo, certString);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Dismisses a loading indicator left over from a request still in flight, so it does not
		// outlive the screen.
		if(LoadingIndicator.isShowing())
		{
			LoadingIndicator.dismiss();
		}


		connectionService.unregisterHandler(TAG);
		deviceService.unregisterHandler(TAG);
		accountService.unregisterHandler(TAG);
		subscriptionService.unregisterHandler(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the saved username was cleared while the screen was stopped, the email field is
		// emptied and focused again.
		if (StringUtil.isEmpty(PPApp.session.getUserName())) {
			emailField.setText("");
			emailField.setHint(R.string.edit_email);
			emailField.requestFocus();
		}
	}

	@Override
	public void onBackPressed() {
		// Result code 1 goes back to the caller; the welcome, developer and forgot-password paths
		// use it too.
		setResult(1);
		finish();
	}

	@Override
	public void onSuccess(int req, int status, int code, Object obj, String message) {
		switch (req) {
		case 102: // host information
			connectionSettings = connectionService.getConnectionSettings();
			for (int i = 0; i < connectionSettings.size(); i++) {
				for (int k = 0; k < connectionSettings.get(i).getServerInformation().size(); k++) {
					if (((PPServerInformationModel) connectionSettings.get(i).getServerInformation().get(k)).getType().equals("deviceio")) {
						String sSSL, sHostName, sPortNum;
						if (((PPServerInformationModel) connectionSettings.get(i).getServerInformation().get(k)).getSsl().equalsIgnoreCase("true")) {
							sSSL = "true";
							sHostName = "https://" + ((PPServerInformationModel) connectionSettings.get(i).getServerInformation().get(k)).getHost();
						} else {
							sSSL = "false";
							sHostName = "http://" + ((PPServerInformationModel) connectionSettings.get(i).getServerInformation().get(k)).getHost();
						}

						sPortNum = ((PPServerInformationModel) connectionSettings.get(i).getServerInformation().get(k)).getPort();

						PPApp.session.setDeviceIoHost(sHostName);
						PPApp.session.setDeviceIoPort(sPortNum);
						PPApp.session.setDeviceIoSsl(sSSL);

						Logger.debug(TAG, "device io,  sHostName = " + sHostName);
						Logger.debug(TAG, "device io,  sPortNum = " + sPortNum);
						Logger.debug(TAG, "device io,  sSSL = " + sSSL);
					}
				}
			}
			Logger.debug(TAG, "REQ_GET_CLOUD_SETTINGS SUCCESS");
			break;

		case 110: // login
			Logger.debug(TAG, "REQ_LOGIN RES_SUCCESS");
			// Login succeeded, so the email and password read at tap time are saved to the session
			// before the country request continues the chain.
			PPApp.session.setUserName(email);
			PPApp.session.setLoggedIn(true);
			PPApp.session.setSignedOut(false);
			PPApp.session.setPassword(password);

			accountService.requestCountries(TAG);

			break;

		case 139: // country info
			Logger.debug(TAG, "REQ_GET_COUNTRY_INFO RES_SUCCESS");
			PPApp.session.setLoggedIn(true);
			accountService.requestUserInfo(TAG, null, null);
			break;

		case 121: // user info
			Logger.debug(TAG, "REQ_USER_INFO RES_SUCCESS");
			// An unregistered device is registered under the stored "ppc.cameraName::<deviceId>"
			// property if there is one, else under the device name. A device already registered
			// goes straight to PresenceActivity and skips the terms check.
			if (PPApp.session.isDeviceRegistered() == false) {
				String sDeviceName = null;
				if (PPApp.session.getProperty("ppc.cameraName::" + AppUtils.getDeviceId(this)) != null) {
					sDeviceName = PPApp.session.getProperty("ppc.cameraName::" + AppUtils.getDeviceId(this));
					deviceService.registerScannedDevice(TAG, "23", "N", sDeviceName);
				} else {
					deviceService.registerScannedDevice(TAG, "23", "N", AppUtils.getDeviceName());
				}

			} else {
				LoadingIndicator.dismiss();
				setResult(Activity.RESULT_CANCELED);
				startActivity(new Intent(this, PresenceActivity.class));

				finish();
			}
			break;

		case 150: // device registration
			// The registration response carries the auth token; storing it and setting the
			// registered flag means later sign-ins take the direct path in case 121.
			registrationInfo = deviceService.getRegistrationInfo();

			Logger.debug(TAG, "UserName = " + PPApp.session.getUserName() + " UUID = " + AppUtils.getUuid(this));
			Logger.debug(TAG, "UserID = " + PPApp.session.getUserId() + " UUID = " + AppUtils.getUuid(this));
			Logger.debug(TAG, "ESP Auth Token received");

			PPApp.session.setAuthToken(registrationInfo.sAuthToken);
			PPApp.session.setDeviceKey(PPApp.session.getUserId(), AppUtils.getUuid(this) + "::" + PPApp.session.getUserId());
			PPApp.session.setDeviceRegistered(true);
			Logger.debug(TAG, "DEVICE REGISTERATION SUCCESS");

			// Both requests are sent, but only the system-property response (200) has a case here
			// that moves the chain on.
			subscriptionService.requestSystemProperty(TAG, "presence-tos");
			subscriptionService.requestUserProperties(TAG, null);

			break;

		case 200: // system property for terms of service
			Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY_TOS RES_SUCCESS");

			accountService.requestTermsOfService(TAG);
			break;

		case 135: // terms of service signature
			termsList = accountService.getTermsOfService();
			Logger.debug(TAG, "REQ_GET_TOS_SIGNATURE RES_SUCCESS RES_SUCCESS");

			// Compares each returned term's sTos with the stored "presence-tos" property; any
			// match is enough. With the property "v3" and terms ["v2", "v3"] the flag becomes
			// true. With an empty list it stays false, and the terms page opens.
			for (PPTermsOfServiceModel term : termsList) {
				String acceptTOS = PPApp.session.getSystemProperty("presence-tos");
				if (term.sTos.equals(acceptTOS)) {
					termsAccepted = true;
				}
			}
			LoadingIndicator.dismiss();

			// Both exits finish this screen after setting RESULT_CANCELED for the caller.
			setResult(Activity.RESULT_CANCELED);
			if (termsAccepted) {

				// Services are stopped only on the accepted path, before the main screen starts.
				PPApp.stopServices();
				startActivity(new Intent(this, PresenceActivity.class));

				finish();
			} else {
				Intent intent = new Intent(this, PPSettingTermsOfUseActivity.class);
				// The extra tells the terms page it was opened from sign-in to collect acceptance.
				intent.putExtra("terms_of_service", true);
				startActivity(intent);

				finish();
			}
			break;

		// Restarts the chain at the terms-of-service property step.
		case 500: // device registration default parameter
			subscriptionService.requestSystemProperty(TAG, "presence-tos");
			break;

		default:
			break;
		}

	}

	@Override
	public void onFailure(int req, int status, int code, Object obj, String message) {

		// Packs the failure into a Message: what is req, arg1 is status, arg2 is code and obj is
		// obj. It is recycled at the end, so no branch may keep it for later use.
		Message msg = messageHandler.obtainMessage(req, status, code, obj);

		switch (req) {
		// A host-information failure is only logged, and any device-io values already in the
		// session stay as they were.
		case 102: // host information
			Logger.debug(TAG, "REQ_GET_HOST_INFORMATION ERROR");
			break;

		case 110: // login
			LoadingIndicator.dismiss();
			if (msg.obj != null) {
				Logger.debug(TAG, "REQ_LOGIN ERROR");
				// Code 12 replaces the server text with the localized sign-in failure string; no
				// alert is shown when obj is null.
				if (msg.arg2 == 12) {
					msg.obj = this.getString(R.string.sign_in_fail);
				}

				LoadingIndicator.showAlertMessage(this, msg);
			}

			break;

		case 139: // country info
			LoadingIndicator.dismiss();
			Logger.error(TAG, "REQ_GET_COUNTRY_INFO ERROR");
			// Only codes -2, -5 and -7 raise alert type 4, the same type the click handler shows
			// when no network is available; other codes just close the loading indicator.
			if (msg.arg2 == -2 || msg.arg2 == -5 || msg.arg2 == -7)
				LoadingIndicator.showAlertType(this, 4);

			break;

		case 121: // user info
			LoadingIndicator.dismiss();

			if (msg.arg2 == -2 || msg.arg2 == -5 || msg.arg2 == -7)
				LoadingIndicator.showAlertType(this, 4);

			break;

		case 150: // device registration
			LoadingIndicator.dismiss();
			LoadingIndicator.showAlertMessage(this, msg);
			Logger.debug(TAG, "DEVICE REGISTERATION ERROR");
			break;

		case 200: // system property for terms of service
			Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY_TOS ERROR");
			LoadingIndicator.dismiss();
			LoadingIndicator.showAlertMessage(this, msg);
			break;
		case 135: // terms of service signature
			Logger.debug(TAG, "REQ_GET_TOS_SIGNATURE ERROR");
			LoadingIndicator.dismiss();
			LoadingIndicator.showAlertMessage(this, msg);
			break;

		case 500: // device registration default parameter
			Logger.debug(TAG, "DEVICE REGISTERATION DEFAULT PARAMETER ERROR");
			LoadingIndicator.dismiss();
			LoadingIndicator.showAlertMessage(this, msg);
			break;

		default:
			break;
		}
		msg.recycle();
	}

	/**
	 * Builds a dialog that cannot be cancelled, so its OK button, which only dismisses it, is the
	 * one way to close it.
	 */
	private void showAlertDialog(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false).setPositiveButton(this.getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.show();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Go back to welcome page
			case R.id.btnwelcome:
				onBackPressed();
				break;

			case R.id.btndeveloper:
				onBackPressed();
				break;

			// Go to forgot PW
			case R.id.btnforgotpw:
				// Passes the current email, which may be null if the prefilled field was never
				// edited, so the forgot-password screen can prefill it.
				setResult(1);
				Intent intent = new Intent(PPSignInActivity.this, PPForgotPWActivity.class);
				intent.putExtra("email", email);
				Logger.debug(TAG, "email = " + email);
				startActivity(intent);
				finish();
				break;

			// start Presence page
			case R.id.btnsignin:
				// Signing in against either listed sandbox server turns on developer mode in the
				// session, and it stays on after this attempt.
				String url = PPApp.getServerUrl();
				if (url != null && (url.equals("https://sandbox-one.example") || url.equals("https://sandbox-two.example"))) {
					PPApp.session.setDeveloperMode(true);
				}

				// Cleared on each attempt, so an earlier match cannot carry into this sign-in.
				termsAccepted = false;
				// The email is trimmed but the password is kept exactly as typed; the empty-email
				// check comes before the empty-password check.
				email = emailField.getText().toString().trim();
				password = passwordField.getText().toString();

				if (email.isEmpty()) {
					showAlertDialog(getString(R.string.sign_in_empty_email), getString(R.string.sign_in));
				} else if (password.length() == 0) {
					showAlertDialog(getString(R.string.sign_in_empty_pw), getString(R.string.pw_empty_title));
				} else {
					// Check internet connection
					if (AppUtils.isNetworkAvailable() == false) {
						// Without a network, no request is sent and no loading indicator appears.
						LoadingIndicator.showAlertType(PPSignInActivity.this, 4);
					} else {
						// Two literal usernames switch the app and session server address before
						// login, so the login request goes to that server.
						if (email != null) {
							if (email.equals("china") || email.equals("chinademo")) {
								PPApp.setServerUrl("https://203.0.113.10", this);
								PPApp.session.setServerAddress("https://203.0.113.10");
							}
						}
						// Start login process
						accountService.loginWithUsername(TAG, email, password, "-1");
						// The loading indicator shown here is dismissed by the final success
						// branches, by each failure branch except host information, or by onPause.
						LoadingIndicator.showLoading(PPSignInActivity.this, false);
					}
				}
				break;

			case R.id.layout_email_cancel:
				// Clearing the field also clears email and hides the control straight away,
				// without waiting for the text watcher.
				emailField.setText("");
				email = emailField.getText().toString();
				clearEmailLayout.setVisibility(View.GONE);
				emailField.requestFocus();
				break;
			default:
				// Any other view id that reaches this listener is only logged.
				Logger.error(TAG, "ERROR ON SIGNIN BUTTON RESULT!");
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
