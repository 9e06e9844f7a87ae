/*
 * Registration screen that checks the typed email and password and asks the user service to create
 * the account, then moves through a chain of server requests driven by the ResponseListener
 * callbacks. onCreate builds the form and starts two requests, one for cloud settings and one for
 * an operation token. onResume registers one ResponseHandler with five manager singletons under
 * TAG, and onPause removes it. Successful registration stores the credentials and logs in. The
 * login branch requests user info, the user-info branch requests the user property, the property
 * branch requests an update, and the update branch opens PresenceActivity and finishes. onFailure
 * dismisses the loading indicator, re-enables the register button and shows errors per request
 * type.
 */
package com.ixrovik.presencepro.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.CloudSettingsManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.PropertyManager;
import com.ixrovik.virtuoso.manager.SessionManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPCountryInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;
import com.ixrovik.virtuoso.models.PPTermsOfServiceModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements ResponseListener so that manager responses, routed through the ResponseHandler built
 * on this instance, arrive in onSuccess and onFailure, where reqType is matched against the
 * constants below.
 */
public class PPRegisterActivity extends Activity implements ResponseListener {

	private static final String TAG = PPRegisterActivity.class.getSimpleName();

	/* Request types delivered to the response listener */
	private static final int REQ_GET_CLOUD_SETTINGS = 102;
	/**
	 * onSuccess ignores a response whose type matches none of these values. onFailure still
	 * dismisses the indicator and re-enables the register button before its switch, whatever the
	 * type.
	 */
	private static final int REQ_LOGIN = 110;
	private static final int REQ_REGISTER = 120;
	private static final int REQ_GET_USER_INFO = 121;
	private static final int REQ_PUT_SIGN_TOS = 134;
	private static final int REQ_GET_COUNTRIES_STATES_TIME_ZONES = 139;
	private static final int REQ_POST_REGISTER_DEVICE = 150;
	private static final int REQ_GET_SYSTEM_OR_USER_PROPERTY = 200;
	private static final int REQ_PUT_UPDATE_USER_PROPERTY = 203;
	private static final int REQ_GET_OPERATION_TOKEN = 297;
	private static final int REQ_SET_DEVICE_DEFAULT_PARAMETER = 500;
	
	/**
	 * Shared singletons; each one is given this activity's handler in onResume and has it removed
	 * under the same TAG key in onPause.
	 */
	private UserSessionManager userSessionManager = UserSessionManager.getInstance();

	private CloudSettingsManager cloudSettingsManager = CloudSettingsManager.getInstance();
	private SessionManager sessionManager = SessionManager.getInstance();
	private DeviceManager deviceManager = DeviceManager.getInstance();
    private PropertyManager propertyManager = PropertyManager.getInstance();

	/**
	 * Built on this listener and handed to every manager in onResume; onFailure also uses it to
	 * obtain the Message passed to the error display.
	 */
	private ResponseHandler handler = new ResponseHandler(this);

	private Context context = null;
	private TextView registerOneText , registerTwoText , registerThreeText;
	/**
	 * Requires at least eight characters of any kind except line terminators: "abcdefg" (7) fails,
	 * "abcdefgh" passes, and eight spaces also pass, which is why the click path checks isBlank
	 * afterwards.
	 */
	private Pattern passwordPattern = Pattern.compile("^.{8,}$");

	private EditText emailEdit = null;
	private EditText passwordEdit = null;

	private LinearLayout backgroundLayout ;
	private String password = null;
	private String email = null;
	/**
	 * Cached on REQ_GET_OPERATION_TOKEN success, but each submit path re-reads the token from the
	 * manager before sending.
	 */
	private String operationToken = null;
	private PPOperationTokenModel operationTokenModel = null;
	private Button welcomeButton = null;
	private Button registerButton = null;
	private Button developerButton = null;
	private RelativeLayout emailLayout = null;
	private RelativeLayout passwordLayout = null;
	private RelativeLayout emailCancelLayout = null;
	private LinearLayout tabLineOneLayout , tabLineTwoLayout  ;
	private PPLoginByKeyModel loginByKeyModel = null;

	private List<PPConnectionSettingsModel> connectionSettingsList = null;

	/**
	 * Only ever set to true, inside the REQ_PUT_SIGN_TOS branch, when a known terms text equals
	 * the stored "presence-tos" property.
	 */
	private boolean termsAccepted = false;
	
    ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
    private PPUserModel userModel;
	private PPDeviceRegistrationInfoModel deviceRegistrationModel = null;
    /**
     * Static, so shared by every instance of the activity; onCreate replaces this list and the
     * terms list with new empty ones through this.
     */
    private static List<PPCountryInfoModel> countryInfoList;
    private static ArrayList<PPTermsOfServiceModel> termsOfServiceList;
    private PPUserInfoModel userInfoModel;

	/**
	 * ----------------------------------------------------------------
	 *
	 * Life Cycle
	 *
	 * ----------------------------------------------------------------
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the form, wires the listeners, swaps the layout for developer mode, then fires
		// the two startup requests.
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		context = this;
		
		emailLayout = (RelativeLayout) findViewById(R.id.layout_register_email);
		emailLayout.setBackgroundResource(R.drawable.bg_round_top_white_editor);

		passwordLayout = (RelativeLayout) findViewById(R.id.layout_register_pw);
		passwordLayout.setBackgroundResource(R.drawable.bg_round_bottom_white_editor);

		emailEdit = (EditText) findViewById(R.id.et_register_email);
		emailEdit.setHint(R.string.edit_email);

		passwordEdit = (EditText) findViewById(R.id.et_register_pw);
		PasswordTransformationMethod oPTM = new PasswordTransformationMethod();
		passwordEdit.setTransformationMethod(oPTM);
		passwordEdit.setHint(R.string.edit_password);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Fresh models on every creation; later branches of onSuccess replace them with the
		// managers' results.
		this.userModel = new PPUserModel();
		this.userInfoModel = new PPUserInfoModel();
		this.loginByKeyModel = new PPLoginByKeyModel();
		this.countryInfoList = new ArrayList<PPCountryInfoModel>();
		this.termsOfServiceList = new ArrayList<PPTermsOfServiceModel>();

		welcomeButton = (Button) findViewById(R.id.btnwelcome);
		welcomeButton.setOnClickListener(clickListener);

		registerButton = (Button) findViewById(R.id.btnregister);
		registerButton.setOnClickListener(clickListener);

		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		developerButton = (Button) findViewById(R.id.btndeveloper);
		developerButton.setOnClickListener(clickListener);
		
		registerOneText = (TextView) findViewById(R.id.tv_register_one);
		registerTwoText = (TextView) findViewById(R.id.tv_register_two);
		registerThreeText = (TextView) findViewById(R.id.tv_register_three);
		
		tabLineOneLayout = (LinearLayout) findViewById(R.id.ll_tv_tabline_one);
		tabLineOneLayout.setOnClickListener(clickListener);
		
		tabLineTwoLayout = (LinearLayout) findViewById(R.id.ll_tv_tabline_two);
		tabLineTwoLayout.setOnClickListener(clickListener);
		
        this.deviceRegistrationModel = new PPDeviceRegistrationInfoModel();
        this.connectionSettingsList = new ArrayList<PPConnectionSettingsModel>();

		/* Developer Mode */
		if (PPApp.session.isDeveloperMode()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);

			welcomeButton.setVisibility(View.GONE);
			developerButton.setVisibility(View.VISIBLE);
		}

		emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel);
		emailCancelLayout.setOnClickListener(clickListener);

		// The touch listener makes the register button visible when the password field is touched.
		passwordEdit.setOnTouchListener(touchListener);
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// This path re-reads the token from the user service, as the register button does,
				// and sends registration only when it is non-null. Returning false leaves the action
				// unconsumed, so the default DONE handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE && registerButton.isEnabled()) {
					email = emailEdit.getText().toString();
					password = passwordEdit.getText().toString();

					if (email.isEmpty()) {
						showOkayDialog(getString(R.string.need_email_message), getString(R.string.need_email_title));

					} else if (!passwordPattern.matcher(password).matches()) {
						showDismissDialog(getString(R.string.need_pw));
					} else if (!AppUtils.isNetworkAvailable()) {
						LoadingIndicator.showAlert(PPRegisterActivity.this, 4);
					} else {
						operationToken = getOperationToken();
						if (operationToken != null) {
							userSessionManager.createUser(TAG, email, password, operationToken, null);
							registerButton.setEnabled(false);
							LoadingIndicator.show(context, true);
						} else {
							showOkayDialogWithTitle(getString(R.string.user_token_invalid), getString(R.string.title_error));
						}
					}
				}
				return false;
			}
		});

		emailEdit.addTextChangedListener(new TextWatcher() {
			// Swaps between the three intro texts and the two terms/privacy links. Example: with
			// "secret12" already in the password box and the texts showing, typing "a" here hides
			// the texts and shows the links; if the links are showing and the email box becomes
			// empty, the texts return.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(registerOneText.getVisibility()== View.VISIBLE && registerTwoText.getVisibility()== View.VISIBLE && !passwordEdit.getText().toString().equals("")){
					registerOneText.setVisibility(View.GONE);
					registerTwoText.setVisibility(View.GONE);
					registerThreeText.setVisibility(View.GONE);
					tabLineOneLayout.setVisibility(View.VISIBLE);
					tabLineTwoLayout.setVisibility(View.VISIBLE);
				}else{
					if(tabLineOneLayout.getVisibility()== View.VISIBLE && tabLineTwoLayout.getVisibility()== View.VISIBLE && emailEdit.getText().toString().equals("")){
						registerOneText.setVisibility(View.VISIBLE);
						registerTwoText.setVisibility(View.VISIBLE);
						registerThreeText.setVisibility(View.VISIBLE);
						tabLineOneLayout.setVisibility(View.GONE);
						tabLineTwoLayout.setVisibility(View.GONE);
					}
				}
				
				// The email field follows every keystroke, so it reflects the box before any
				// submit.
				email = emailEdit.getText().toString();
				if(email != null)
				{
					// The cancel control is shown only while there is text to clear.
					if(email.equals(""))
						emailCancelLayout.setVisibility(View.GONE);
					else
						emailCancelLayout.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Same swap as the email watcher with the two boxes' roles exchanged; unlike that watcher,
		// it updates neither the password field nor a cancel control, so password is only read at
		// submit.
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(registerOneText.getVisibility()== View.VISIBLE && registerTwoText.getVisibility()== View.VISIBLE && !emailEdit.getText().toString().equals("")){
					registerOneText.setVisibility(View.GONE);
					registerTwoText.setVisibility(View.GONE);
					registerThreeText.setVisibility(View.GONE);
					tabLineOneLayout.setVisibility(View.VISIBLE);
					tabLineTwoLayout.setVisibility(View.VISIBLE);
				}else{
					if(tabLineOneLayout.getVisibility()== View.VISIBLE && tabLineTwoLayout.getVisibility()== View.VISIBLE && passwordEdit.getText().toString().equals("")){
						registerOneText.setVisibility(View.VISIBLE);
						registerTwoText.setVisibility(View.VISIBLE);
						registerThreeText.setVisibility(View.VISIBLE);
						tabLineOneLayout.setVisibility(View.GONE);
						tabLineTwoLayout.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

        // Device name takes the form "<deviceId>::<stored user name>", for example "abc123::name";
        // if the session user name is null, string concatenation yields "abc123::null".
        String sDeviceID = AppUtils.getDeviceId(PPRegisterActivity.this);
        String sDeviceName = sDeviceID + "::" + PPApp.session.getUserName();

        // Both requests start at creation; their results are consumed by the matching branches of
        // onSuccess.
        this.cloudSettingsManager.requestCloudSettings(TAG, sDeviceName, null);
        this.userSessionManager.requestOperationToken(TAG, "1");
	}

	/**
	 * One listener for every clickable view, dispatched on the view id.
	 */
	@SuppressLint("NewApi")
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// Welcome and developer both leave through onBackPressed, which sets result 1.
			case R.id.btnwelcome:
				onBackPressed();
				break;
			case R.id.btndeveloper:
				onBackPressed();
				break;
			// Checks run in order: empty email, password pattern, blank password, network,
			// operation token. Example: eight spaces pass the pattern, then isBlank returns true
			// and the account-data error is shown. The keyboard DONE path has no blank check.
			case R.id.btnregister: {
				email = emailEdit.getText().toString();
				password = passwordEdit.getText().toString();

				if (email.isEmpty()) {
					showOkayDialog(getString(R.string.need_email_message), getString(R.string.need_email_title));

				} else if (!passwordPattern.matcher(password).matches()) {
					showDismissDialog(getString(R.string.need_pw));
				} else if (isBlank(password)) {
					showOkayDialogWithTitle(getString(R.string.user_account_data_error),getString(R.string.title_error));
				}  else {

					if(!AppUtils.isNetworkAvailable() )
                    {
                        LoadingIndicator.showAlert(PPRegisterActivity.this, 4);
                    }
                    else
                    {
						// The token is read from the manager at click time. The button stays
						// disabled and the indicator stays up until onFailure or the
						// REQ_PUT_SIGN_TOS success branch re-enables it.
						operationToken = getOperationToken();
                        if(operationToken !=null)
                        {
                            userSessionManager.createUser(TAG, email, password, operationToken, null);
                            registerButton.setEnabled(false);
                            LoadingIndicator.show(context, true);
                        }
                        else
                        {
							// Shown when the manager holds no token, for example before the
							// startup token request has succeeded.
							showOkayDialogWithTitle(getString(R.string.user_token_invalid), getString(R.string.title_error));
                        }
                    }
				}

			}
				break;
			case R.id.layout_email_cancel:
				// setText("") also triggers the email watcher, which hides the cancel control and
				// may swap the links back to the intro texts; the explicit hide below repeats
				// that.
				emailEdit.setText("");
				email = emailEdit.getText().toString();
				emailCancelLayout.setVisibility(View.GONE);
				emailEdit.requestFocus();
				break;
			case R.id.ll_tv_tabline_one:
				Intent intentTermsOfUse = new Intent(PPRegisterActivity.this, PPSettingTermsOfUseActivity.class);
				// The extra is put as the String "true", not a boolean, so a reader must fetch it
				// with getStringExtra.
				intentTermsOfUse.putExtra("Reg", "true");
				startActivity( intentTermsOfUse );
				break;
			case R.id.ll_tv_tabline_two:
				Intent intentPrivacyPolicy = new Intent(PPRegisterActivity.this, PPSettingPrivacyPolicyActivity.class);
				intentPrivacyPolicy.putExtra("Reg", "true");
				startActivity( intentPrivacyPolicy );
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Each registration here is paired with a removal in onPause under the same TAG key.
		this.userSessionManager.registerHandler(handler, TAG);
		this.cloudSettingsManager.addResponseHandler(handler, TAG);
		this.sessionManager.addResponseHandler(handler, TAG);
		this.deviceManager.registerHandler(handler, TAG);
        this.propertyManager.addResponseHandler(handler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.userSessionManager.unregisterHandler(TAG);
		this.cloudSettingsManager.removeResponseHandler(TAG);
		this.sessionManager.removeResponseHandler(TAG);
		this.deviceManager.unregisterHandler(TAG);
        this.propertyManager.removeResponseHandler(TAG);
	}

	@Override
	public void onBackPressed() {
		// Result 1 marks leaving this way; the success paths set 0 before finishing.
		setResult(1);
		finish();
	}

	/**
	 * ----------------------------------------------------------------
	 *
	 * Dialog Models
	 *
	 * ----------------------------------------------------------------
	 */

	private void showOkayDialog(String sMessage, String sTitle) {
		// Not cancelable, so only the button closes it; the listener is empty because the positive
		// button dismisses the dialog by itself.
		AlertDialog.Builder alert = new AlertDialog.Builder(PPRegisterActivity.this);
		alert.setMessage(sMessage).setCancelable(false)
				.setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.setTitle(sTitle);
		alertDialog.show();
	}

	private void showDismissDialog(String sMessage) {
		// Same as showOkayDialog but without a title and with the dismiss label on the button.
		AlertDialog.Builder alert = new AlertDialog.Builder(PPRegisterActivity.this);
		alert.setMessage(sMessage).setCancelable(false)
				.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * ----------------------------------------------------------------
	 *
	 * Response Listeners
	 *
	 * ----------------------------------------------------------------
	 */

	@Override
	public void onSuccess(int reqType, int param1, int param2, Object param3, String param4) {

		// Each branch stores what its manager returned and, on the main path, starts the next
		// request, so the order of steps is carried by the responses rather than by one method.
		switch (reqType) {
		case REQ_GET_CLOUD_SETTINGS:

			connectionSettingsList = this.cloudSettingsManager.getConnectionSettings();

			// Scans every server entry of every connection setting. Each "deviceio" entry writes
			// host, port and SSL flag to the session, so if several match, the last one wins.
			for (int i = 0; i < connectionSettingsList.size(); i++) {
				for (int j = 0; j < connectionSettingsList.get(i).getServerInformation().size(); j++) {
					if (((PPServerInformationModel) connectionSettingsList.get(i).getServerInformation().get(j)).getType().equals("deviceio")) {
						String sHostName = "";
                        String sSSL = "";
						if (((PPServerInformationModel) connectionSettingsList.get(i).getServerInformation().get(j)).getSsl()
                                .equalsIgnoreCase("true")) {
							sSSL = "true";
							sHostName = "https://" + ((PPServerInformationModel) connectionSettingsList.get(i).getServerInformation().get(j)).getHost();
						} else {
                            sSSL = "false";
							sHostName = "http://" + ((PPServerInformationModel) connectionSettingsList.get(i).getServerInformation().get(j)).getHost();
						}
						String sPortNum = ((PPServerInformationModel) connectionSettingsList.get(i).getServerInformation().get(j)).getPort();

						PPApp.session.setDeviceIoHost(sHostName);
						PPApp.session.setDeviceIoPort(sPortNum);
                        PPApp.session.setDeviceIoSsl(sSSL);

						Logger.debug(TAG, "device io,  sHostName = " + sHostName);
						Logger.debug(TAG, "device io,  sPortNum = " + sPortNum);
						Logger.debug(TAG, "device io,  sSSL = " + sSSL);
					}
				}
			}
			Logger.debug(TAG, "REQ_GET_HOST_INFORMATION SUCCESS");

			break;
		case REQ_REGISTER:
			
            // Stores the credentials read at submit time, marks the session registered, then logs
            // in with them; REQ_LOGIN continues the chain.
            this.userModel = userSessionManager.getUser();

            PPApp.session.setUserName(email);
            PPApp.session.setPassword(password);
            PPApp.session.setRegistered(true);

            Logger.debug(TAG, "REQ_POST_NEW_USER_AND_LOCATION RES_SUCCESS");
            userSessionManager.loginWithUsername(TAG, email, password, "-1");
          
			break;
			
		case REQ_LOGIN:
			Logger.debug(TAG, "REQ_GET_LOGIN_USERNAME SUCCESS");
			
			this.userModel = userSessionManager.getUser();

            // After login the session is marked logged in with no login required, and user info is
            // requested next.
            PPApp.session.setLoggedIn(true);
            PPApp.session.setLoginRequired(false);

            userSessionManager.requestUserInfo(TAG, null, null);

            break;

		case REQ_GET_OPERATION_TOKEN:
			// Refreshes the cache from the manager; the submit paths read the manager again
			// anyway.
			operationToken = getOperationToken();
            Logger.debug(TAG, "REQ_GET_OPERATION_TOKEN RES_SUCCESS");

            break;

        case REQ_PUT_UPDATE_USER_PROPERTY:
            Logger.debug(TAG, "REQ_PUT_UPDATE_USER_PROPERTY RES_SUCCESS");

			// Final step of the main chain: result 0, open PresenceActivity and close this screen.
			setResult(0);
            Intent intentPresence = new Intent(this, PresenceActivity.class);
            startActivity(intentPresence);
            finish();
        	break;
        case REQ_GET_SYSTEM_OR_USER_PROPERTY:
            Logger.debug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY SUCCESS");

            this.userSessionManager.updateUserProperty(TAG);
            break;

		case REQ_PUT_SIGN_TOS:

			// Clears the busy state first, because both branches below finish the activity.
			this.registerButton.setEnabled(true);
			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			}

			// check whether a known terms of service matches the stored signature
            for (PPTermsOfServiceModel model : termsOfServiceList) {
                String sTermsOfService = PPApp.session.getProperty("presence-tos");
                if (model.sTos.equals(sTermsOfService))
                    termsAccepted = true;
            }


            setResult(0);
            // Both branches set result 0. With accepted terms, services are stopped and the main
            // screen opens; otherwise the terms screen opens with a boolean "terms_of_service"
            // extra, unlike the String "Reg" extra used in clickListener.
            if(termsAccepted)
            {
                Logger.debug(TAG, "REQ_PUT_TOS_SIGNATURE SUCCESS");
                PPApp.stopServices();
                // go to presence main
                Intent intentMain = new Intent(this, PresenceActivity.class);
                startActivity(intentMain);
                finish();
            }
            else
            {
                Intent intentTerm = new Intent(this, PPSettingTermsOfUseActivity.class);
                intentTerm.putExtra("terms_of_service", true);
                startActivity(intentTerm);
                finish();

            }
			break;

        case REQ_GET_COUNTRIES_STATES_TIME_ZONES:
            // Stores the country list, then starts a scanned-device registration with this
            // device's model.
            this.countryInfoList = this.userSessionManager.getCountries();

            Logger.debug(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES RES_SUCCESS");
            String sUserEmail = PPApp.session.getUserName();

            this.deviceManager.registerScannedDevice(TAG, "23", "N", AppUtils.getDeviceModel());
            
            break;

        case REQ_POST_REGISTER_DEVICE:
            // The auth token and the device name, keyed by the stored user name, go into the
            // session, the device is marked registered, and registration then continues with the
            // communication host and port.
            this.deviceRegistrationModel = this.deviceManager.getRegistrationInfo();

            Logger.debug(TAG, "ESP Auth Token received");
            Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS");
            PPApp.session.setAuthToken(this.deviceRegistrationModel.sAuthToken);
            
            PPApp.session.setDeviceName(PPApp.session.getUserName(), AppUtils.getDeviceId(this) + "::" + PPApp.session.getUserName());

            PPApp.session.setAuthToken(this.deviceRegistrationModel.sAuthToken);

            PPApp.session.setDeviceName(PPApp.session.getUserName(), AppUtils.getDeviceId(this) + "::" + PPApp.session.getUserName());
            
            PPApp.session.setDeviceRegistered(true);
            
            this.deviceManager.registerEspDevice(TAG, PPApp.session.getCommunicationHost(), PPApp.session.getCommunicationPort());
            break;
        case REQ_SET_DEVICE_DEFAULT_PARAMETER:
            Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER SUCCESS");

            // After the default parameter is set, the "presence-tos" property is requested.
            this.propertyManager.requestProperty(TAG, "presence-tos");
            break;
        case REQ_GET_USER_INFO:
            // Stores user info, then requests the user property; the property branch continues
            // from there.
            this.userInfoModel = this.userSessionManager.getUserInfo();

            this.userSessionManager.requestUserProperty(TAG);

            Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS = " + PPApp.session.getUserName());
            
            break;
		}
	}

	@Override
	public void onFailure(int reqType, int param1, int param2, Object param3, String param4) {

		// The Message carries the failure details to showErrorMessage and is recycled at the end,
		// after its last use here.
		Message msg = handler.obtainMessage(reqType, param1, param2, param3);

		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.dismiss();
		}

		// Every failure re-enables the register button, so a failed later step also allows another
		// submit.
		registerButton.setEnabled(true);

		switch (reqType) {
		case REQ_REGISTER:
			Logger.error(TAG, "REQ_REGISTER ERROR");
            // The error text is shown only when details came back. Codes -2, -5 and -7 also show
            // the alert used by the offline check. A new operation token is then requested for the
            // next attempt.
            if(param3 != null)
			    LoadingIndicator.showErrorMessage(this, msg);

			if ((param2 == -2) || (param2 == -5) || (param2 == -7)) {
				LoadingIndicator.showAlert(this, 4);
			}
			this.userSessionManager.requestOperationToken(TAG, "1");

			break;
		case REQ_LOGIN:
			LoadingIndicator.showErrorMessage(this, msg);
			Logger.error(TAG, "REQ_LOGIN ERROR");

			break;

		// Token and cloud-settings failures are only logged; the submit paths then find the token
		// missing or keep the previous session host.
		case REQ_GET_OPERATION_TOKEN:
			Logger.error(TAG, "REQ_GET_OPERATION_TOKEN ERROR");
			break;

		case REQ_PUT_UPDATE_USER_PROPERTY:
			Logger.error(TAG, "REQ_PUT_UPDATE_USER_PROPERTY ERROR");
            if ((param2 == -2) || (param2 == -5) || (param2 == -7)) {

                LoadingIndicator.showAlert(this, 4);
            } 
            break;
		case REQ_GET_CLOUD_SETTINGS:
			Logger.debug(TAG, "REQ_GET_CLOUD_SETTINGS ERROR");

			break;

		case REQ_GET_COUNTRIES_STATES_TIME_ZONES:
			Logger.error(TAG, "REQ_GET_COUNTRIES_STATES_TIME_ZONES ERROR");

            if ((param2 == -2) || (param2 == -5) || (param2 == -7)) {

                LoadingIndicator.showAlert(this, 4);
            } 

			break;
        case REQ_POST_REGISTER_DEVICE:
            Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE ERROR");

			LoadingIndicator.showErrorMessage(this, msg);
            
            // Failure still continues to the same ESP device registration as the success branch.
            this.deviceManager.registerEspDevice(TAG, PPApp.session.getCommunicationHost(), PPApp.session.getCommunicationPort());
            break;
        case REQ_SET_DEVICE_DEFAULT_PARAMETER:
            Logger.debug(TAG, "DEVICE REGISTERATION ERROR");
			LoadingIndicator.showErrorMessage(this, msg);
            break;
        case REQ_PUT_SIGN_TOS:
            Logger.debug(TAG, "REQ_PUT_SIGN_TOS ERROR");
			LoadingIndicator.showErrorMessage(this, msg);
            break;

        case REQ_GET_USER_INFO:
            // The listed codes show the alert; every other code shows the returned error message.
            if ((param2 == -2) || (param2 == -5) || (param2 == -7)) {

                LoadingIndicator.showAlert(this, 4);
            } else {
				LoadingIndicator.showErrorMessage(this, msg);
			}
            Logger.error(TAG, "REQ_GET_USER_INFO ERROR");

			break;

		case REQ_GET_SYSTEM_OR_USER_PROPERTY:
            Logger.debug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY ERROR");
            LoadingIndicator.showErrorMessage(this, msg);
			break;

		}

		msg.recycle();
	}

	/**
	 * ----------------------------------------------------------------
	 *
	 * Request Support Methods
	 *
	 * ----------------------------------------------------------------
	 */

	private String getOperationToken() {
		// Returns whatever token the manager currently holds; the submit paths treat null as "no
		// token yet".
		this.operationTokenModel = this.userSessionManager.getOperationToken();

		return this.operationTokenModel.getToken();
	}

	/**
	 * Returns false so the touch still reaches the EditText for focus and cursor placement.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (passwordEdit.getText().toString() != null) {
				registerButton.setVisibility(View.VISIBLE);
			}

			return false;
		}
	};
	/**
	 * Null returns false, "" and "   " return true, and " a " returns false, because only
	 * whitespace is removed before the emptiness check.
	 */
	public boolean isBlank(String str) {
		if (str == null) {
			return false;
		}
		else if (str.trim().isEmpty()) {
			return true;
		}
		else {
			return false;
		}
	}

	private void showOkayDialogWithTitle(String sMessage, String sTitle) {
		// Same as showOkayDialog; the click path uses it for error messages with an error title.
		AlertDialog.Builder alert = new AlertDialog.Builder(PPRegisterActivity.this);
		alert.setMessage(sMessage).setCancelable(false)
				.setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.setTitle(sTitle);
		alertDialog.show();
	}
}
