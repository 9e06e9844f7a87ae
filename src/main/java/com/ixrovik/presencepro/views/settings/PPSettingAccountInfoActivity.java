/*
 * Account settings screen: it loads the signed-in user's profile, shows it in editable rows, and
 * sends edits of e-mail, name, phone, password, anonymous messaging, time format and time zone
 * back through the session and property managers. initViews builds the views and asks for user
 * info. Every reply comes through messageHandler into onSuccess or onFailure, which switch on an
 * integer type and then refresh the fields, the time format label or the local session. The String
 * fields mirror the edit boxes and are what sendUpdateRequest serializes. isSaving and
 * passwordEditing steer saveAccountInfo, and the managers only deliver replies while
 * messageHandler is registered under TAG, between onResume and onPause.
 */
package com.ixrovik.presencepro.views.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.rules.PPRuleTimeZoneActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.LocationRequestManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserModel;

import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Class for show account info
 *
 */
public class PPSettingAccountInfoActivity extends Activity implements ResponseListener {
    /**
     * Key under which this screen registers its handler with each manager and tags its requests
     * and log lines, so unregistering by the same key removes only this screen's handler.
     */
    private static final String TAG = PPSettingAccountInfoActivity.class.getSimpleName();

    /**
     * Rule a new password must pass once password editing is open: eight or more characters, none
     * of them a line terminator, since "." skips those by default.
     */
    private Pattern passwordPattern;
    private RelativeLayout emailLayout = null;
    private RelativeLayout firstNameLayout = null;
    private RelativeLayout lastNameLayout = null;
    private RelativeLayout passwordLayout = null;
    private RelativeLayout newPasswordLayout = null;
    private RelativeLayout oldPasswordLayout = null;
    private RelativeLayout againPasswordLayout = null;
    private RelativeLayout emailCancelLayout = null;
    private RelativeLayout firstNameCancelLayout = null;
    private RelativeLayout lastNameCancelLayout = null;
    private RelativeLayout phoneCancelLayout = null;
    private RelativeLayout timezoneLayout = null;
    private RelativeLayout timeFormatLayout = null;
    private RelativeLayout messagingLayout = null;
    private LinearLayout newPasswordContainer = null;

    private EditText emailEdit = null;
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText phoneEdit = null;
    private EditText oldPasswordEdit = null;
    private EditText newPasswordEdit = null;
    private EditText againPasswordEdit = null;
    private TextView timeFormatText = null;
    private TextView timezoneText = null;
    private TextView messagingStatusText = null;

    private Button cancelButton = null;
    private Button saveButton = null;
    private ToggleButton anonymousToggle = null;
    private ToggleButton anonymousDialogToggle = null;

    private TextView emailIcon = null;
    private TextView firstNameIcon = null;
    private TextView lastNameIcon = null;
    private TextView phoneIcon = null;
    private TextView timezoneIcon = null;
    private TextView timeFormatIcon = null;
    private TextView passwordIcon = null;

    private ImageView emailCancelIcon = null;
    private ImageView firstNameCancelIcon = null;
    private ImageView lastNameCancelIcon = null;
    private ImageView phoneCancelIcon = null;
    /**
     * Builder and dialog of the anonymous messaging popup; the dialog is kept so the branch for a
     * successful profile update can close it if it is still showing.
     */
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;

    /**
     * Mirrors of the input boxes, updated by the watchers, by the editor actions and again by
     * saveAccountInfo; confirmPassword is also the password sent with the profile update and used
     * for the follow-up login.
     */
    private String confirmPassword = null;
    private String oldPassword = null;
    private String newPassword = null;
    private String email = null;
    private String firstName = null;
    private String lastName = null;
    private String phoneNumber = null;
    private String timezoneId = null;
    /**
     * Either null, until a toggle is tapped, or the string "true" or "false", and sent as that
     * value under "anonymous".
     */
    private String anonymous = null;
    private PPUserInfoModel userInfoModel;
    private PPUserModel userModel = null;


    /**
     * Blocks a second save while one is in flight; set by sendUpdateRequest and cleared by the
     * type 122 success and failure branches and by onResume.
     */
    private boolean isSaving = false;
    /**
     * Set once the password row is opened; it switches saveAccountInfo from a direct update to the
     * password checks, and no code here clears it again.
     */
    private boolean passwordEditing = false;

    /**
     * Single handler through which all three managers reach this activity's ResponseListener
     * methods.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
    private final LocationRequestManager locationRequestManager = LocationRequestManager.getInstance();

    /**
     * Which time format row is selected, 0 for twelve hour and 1 for twenty-four hour, as set by
     * updateTimeFormat and by the choice dialog.
     */
    private int timeFormatIndex = 0;
    private LinearLayout backgroundLayout;
    private Context context = null;

    public PPSettingAccountInfoActivity() {
        // Compiled once per instance, so each call to saveAccountInfo only runs the matcher.
        passwordPattern = Pattern.compile("^.{8,}$");
    }

    /**
     * Hides the title bar before the layout is set, because a window feature can't be requested
     * after setContentView, and then builds the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_account_info);
        context = this;
        initViews();
    }

    /**
     * Removes this screen's handler by TAG, so replies that arrive while another screen is in
     * front are not handled here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        userSessionManager.unregisterHandler(TAG);
        userPropertyManager.unregisterHandler(TAG);
        locationRequestManager.unregisterHandler(TAG);
    }

    /**
     * Registers the handler again on return. isSaving is cleared first, because an update reply
     * that came while paused was never delivered and would otherwise leave saves locked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isSaving = false;
        userSessionManager.registerHandler(messageHandler, TAG);
        userPropertyManager.registerHandler(messageHandler, TAG);
        locationRequestManager.registerHandler(messageHandler, TAG);
    }

    /**
     * initializing the user interface elements for the this screen
     */
    public void initViews() {
        // One transformation instance is shared by the three password boxes, which mask their text
        // and also declare the password input type for the keyboard.
        PasswordTransformationMethod ptm = new PasswordTransformationMethod();

        emailLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_mail);
        emailEdit = (EditText) findViewById(R.id.et_account_email);
        // The e-mail box starts from the locally stored address with the cursor at its end;
        // populateFields later replaces it with the server value when that value is not empty.
        emailEdit.setText(PPApp.session.getUserEmail());
        emailEdit.setSelection(emailEdit.length());

        firstNameLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_firstname);
        firstNameEdit = (EditText) findViewById(R.id.et_account_firstname);
        lastNameLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_lastname);
        lastNameEdit = (EditText) findViewById(R.id.et_account_lastname);
        phoneEdit = (EditText) findViewById(R.id.et_account_phonenumber);

        timeFormatLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_timeformat);
        // Background drawables give the time zone and time format rows a joined top and bottom
        // edge, and the password and messaging rows a standalone one.
        timeFormatLayout.setBackgroundResource(R.drawable.list_bg_bottom);

        timezoneLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_timezone);
        timezoneLayout.setBackgroundResource(R.drawable.list_bg_top);


        messagingStatusText = (TextView) findViewById(R.id.tv_messaging_status);
        timeFormatText = (TextView) findViewById(R.id.tv_account_timeformat);
        timezoneText = (TextView) findViewById(R.id.tv_account_timezone);

        passwordLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_pw);
        passwordLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);

        oldPasswordLayout = (RelativeLayout) findViewById(R.id.layout_old_pw);
        oldPasswordEdit = (EditText) findViewById(R.id.et_old_pw);
        oldPasswordEdit.setHint(R.string.account_old_pw);
        oldPasswordEdit.setTransformationMethod(ptm);
        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        newPasswordLayout = (RelativeLayout) findViewById(R.id.layout_new_pw);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_pw);
        newPasswordEdit.setHint(R.string.account_new_pw);
        newPasswordEdit.setTransformationMethod(ptm);
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        againPasswordLayout = (RelativeLayout) findViewById(R.id.layout_again_pw);
        againPasswordEdit = (EditText) findViewById(R.id.et_again_pw);
        againPasswordEdit.setHint(R.string.account_again_pw);
        againPasswordEdit.setTransformationMethod(ptm);
        againPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel);
        emailCancelIcon = (ImageView) findViewById(R.id.iv_email_cancel);

        firstNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_firstname_cancel);
        lastNameCancelLayout = (RelativeLayout) findViewById(R.id.layout_lastname_cancel);
        phoneCancelLayout = (RelativeLayout) findViewById(R.id.layout_phonenumber_cancel);

        messagingLayout = (RelativeLayout) findViewById(R.id.layout_accountinfo_messaging);
        messagingLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);

        firstNameCancelIcon = (ImageView) findViewById(R.id.iv_firstname_cancel);
        lastNameCancelIcon = (ImageView) findViewById(R.id.iv_lastname_cancel);
        phoneCancelIcon = (ImageView) findViewById(R.id.iv_phonenumber_cancel);

        emailIcon = (TextView) findViewById(R.id.iv_email);
        emailIcon.setTypeface(PPApp.iconTypeface);
        emailIcon.setText("\uEA3D");
        firstNameIcon = (TextView) findViewById(R.id.iv_firstname);
        firstNameIcon.setTypeface(PPApp.iconTypeface);
        firstNameIcon.setText("\uEA04");
        lastNameIcon = (TextView) findViewById(R.id.iv_lastname);
        lastNameIcon.setTypeface(PPApp.iconTypeface);
        lastNameIcon.setText("\uEA04");

        phoneIcon = (TextView) findViewById(R.id.iv_phonenumber);
        phoneIcon.setTypeface(PPApp.iconTypeface);
        phoneIcon.setText("\uEA47");

        timezoneIcon = (TextView) findViewById(R.id.iv_timezone);
        timezoneIcon.setTypeface(PPApp.iconTypeface);
        timezoneIcon.setText("\uEA64");

        timeFormatIcon = (TextView) findViewById(R.id.iv_timeformat);
        timeFormatIcon.setTypeface(PPApp.iconTypeface);
        timeFormatIcon.setText("\uEA61");

        passwordIcon = (TextView) findViewById(R.id.iv_pw);
        passwordIcon.setTypeface(PPApp.iconTypeface);
        passwordIcon.setText("\uEA44");
        // Every clickable element below shares clickListener, which tells them apart by view
        // identity.
        anonymousToggle = (ToggleButton) findViewById(R.id.tb_anonymous_messaging);

        cancelButton = (Button) findViewById(R.id.btncancel);
        cancelButton.setOnClickListener(clickListener);
        firstNameCancelLayout.setOnClickListener(clickListener);
        lastNameCancelLayout.setOnClickListener(clickListener);
        phoneCancelLayout.setOnClickListener(clickListener);
        messagingLayout.setOnClickListener(clickListener);
        timezoneLayout.setOnClickListener(clickListener);
        timeFormatLayout.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.btnsave);

        emailCancelLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        passwordLayout.setOnClickListener(clickListener);
        anonymousToggle.setOnClickListener(clickListener);
        // Only the collapsed password row shows at first; tapping it swaps in newPasswordContainer
        // with the three password boxes.
        passwordLayout.setVisibility(View.VISIBLE);
        newPasswordContainer = (LinearLayout) findViewById(R.id.layout_new_pasword);

        userInfoModel = new PPUserInfoModel();
        userModel = new PPUserModel();
        // Each editor action listener returns false, so the action is not consumed and the
        // keyboard's default next or done handling still moves focus; they only copy the box text
        // into its field and log it.
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    firstNameEdit.setSelection(firstNameEdit.length());
                    email = emailEdit.getText().toString();
                    Logger.debug(TAG, "UserMail = " + email);
                }
                return false;
            }
        });
        // Keeps email in step with the box and shows the clear icon only while the box has text,
        // e.g. typing "a" shows it and deleting back to "" hides it.
        emailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                email = emailEdit.getText().toString();
                if (email != null) {
                    if (email.equals("")) {
                        emailCancelIcon.setVisibility(View.GONE);
                    } else {
                        emailCancelIcon.setVisibility(View.VISIBLE);
                    }
                }
                Logger.debug(TAG, "Count = " + count);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        firstNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    firstName = firstNameEdit.getText().toString();
                    Logger.debug(TAG, "FirstName = " + firstName);
                }
                return false;
            }
        });
        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastName = lastNameEdit.getText().toString();
                    Logger.debug(TAG, "LastName = " + lastName);
                }
                return false;
            }
        });
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phoneNumber = phoneEdit.getText().toString();
                    Logger.debug(TAG, "Phone number = " + phoneNumber);
                }
                return false;
            }
        });
        // Unlike the other listeners, these two copy on any editor action, not only on next;
        // saveAccountInfo reads all three password boxes again anyway.
        oldPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                oldPassword = oldPasswordEdit.getText().toString();
                return false;
            }
        });
        newPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                newPassword = newPasswordEdit.getText().toString();
                return false;
            }
        });
        againPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmPassword = againPasswordEdit.getText().toString();
                }
                return false;
            }
        });

        // Same pattern as the e-mail watcher for first name, last name and phone; this watcher is
        // the only place phoneNumber is refreshed, because saveAccountInfo does not reread the
        // phone box.
        firstNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstName = firstNameEdit.getText().toString();
                if (firstName != null) {
                    if (firstName.equals("")) {
                        firstNameCancelIcon.setVisibility(View.GONE);
                    } else {
                        firstNameCancelIcon.setVisibility(View.VISIBLE);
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
        lastNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastName = lastNameEdit.getText().toString();
                if (lastName != null) {
                    if (lastName.equals("")) {
                        lastNameCancelIcon.setVisibility(View.GONE);
                    } else {
                        lastNameCancelIcon.setVisibility(View.VISIBLE);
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
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumber = phoneEdit.getText().toString();
                if (phoneNumber != null) {
                    if (phoneNumber.equals("")) {
                        phoneCancelIcon.setVisibility(View.GONE);
                    } else {
                        phoneCancelIcon.setVisibility(View.VISIBLE);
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
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        // In developer mode the whole screen gets a distinct background colour.
        if (PPApp.session.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }

        // Registers before the first request so that its reply can be delivered; onResume then
        // registers again under the same TAG.
        userSessionManager.registerHandler(messageHandler, TAG);
        userPropertyManager.registerHandler(messageHandler, TAG);
        locationRequestManager.registerHandler(messageHandler, TAG);
        // Starts the load chain: the type 121 reply fills the fields and asks for the "user-time"
        // property, and the type 200 reply sets the time format label.
        userSessionManager.requestUserInfo(TAG, null, null);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        // Click handler for the buttons, rows and both anonymous toggles, checked in order by
        // identity against the stored views.
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (v == passwordLayout) {
                // Opens the password editor: the row is hidden, the boxes are shown, focus and the
                // soft keyboard go to the old password box, and later saves take the validation
                // path.
                passwordLayout.setVisibility(View.GONE);
                newPasswordContainer.setVisibility(View.VISIBLE);
                oldPasswordEdit.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(oldPasswordEdit, 0);
                passwordEditing = true;
            } else if (v == cancelButton) {
                finish();
            } else if (v == saveButton) {
                saveAccountInfo();
            } else if (v == emailCancelLayout) {
                // Clearing the box also fires the text watcher, which sets email to "" and hides
                // the icon; the icon is hidden here again either way.
                emailEdit.setText("");
                email = emailEdit.getText().toString();
                Logger.debug(TAG, "UserMail = " + email);
                emailCancelIcon.setVisibility(View.GONE);
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(emailEdit, 0);
            } else if (v == firstNameCancelLayout) {
                // Only the boxes are cleared here; the watchers set the matching fields to "" and
                // nothing is sent until save.
                firstNameEdit.setText("");
                firstNameCancelIcon.setVisibility(View.GONE);

            } else if (v == lastNameCancelLayout) {
                lastNameEdit.setText("");
                lastNameCancelIcon.setVisibility(View.GONE);
            } else if (v == phoneCancelLayout) {
                phoneEdit.setText("");
                phoneCancelIcon.setVisibility(View.GONE);
            } else if (v == timeFormatLayout) {
                showTimeFormatDialog();
            } else if (v == timezoneLayout) {
                // Opens the time zone picker with the current server time zone id.
                // onActivityResult acts on the result code 2124 and does not check this request
                // code.
                Intent intent = new Intent(context, PPRuleTimeZoneActivity.class);
                intent.putExtra("setting_timezone", true);
                intent.putExtra("timezoneId", userSessionManager.getUserInfo().stimezoneId);
                startActivityForResult(intent, 1111);
            } else if (v == anonymousToggle) {
                if (anonymousToggle.isChecked()) {
                    anonymous = "true";
                    saveAccountInfo();
                } else {
                    anonymous = "false";
                    saveAccountInfo();
                }
            } else if (v == messagingLayout) {
                showAnonymousDialog();
            } else if (v == anonymousDialogToggle) {
                if (anonymousDialogToggle.isChecked()) {
                    anonymous = "true";
                    saveAccountInfo();
                } else {
                    anonymous = "false";
                    saveAccountInfo();
                }
            }
        }
    };

    /**
     * Used as the dialog's cancel button action; the dialog closes on the button press by itself
     * and nothing else runs.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Closes the screen without saving pending edits, just like the cancel button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's chosen zone comes back in the "TIMEZONE" extra. The handler is registered
        // here because onActivityResult runs before onResume, and the request sent next needs it
        // in place.
        if (resultCode == 2124) {

            timezoneId = TimeZone.getDefault().getID();
            timezoneId = data.getStringExtra("TIMEZONE");
            Logger.debug(TAG, "Timezone ID = " + timezoneId);
            userSessionManager.registerHandler(messageHandler, TAG);
            sendTimezoneUpdate();

        }
    }

    /**
     * method will validate the user information before updating to the server
     */
    private void saveAccountInfo() {

        // Validates and sends the form. Without password editing it sends directly; with it,
        // checks run in order and the first hit shows a message. Example with stored password
        // "secret12": old "secret12", new and confirm "abcdefgh" reaches the last branch and is
        // sent; new "abc" twice fails the length rule; old "", new "abcdefgh", confirm "abcdefgh"
        // asks for the current password; old "wrong123" gives the incorrect password alert.
        if (isSaving)
            return;

        email = emailEdit.getText().toString();
        firstName = firstNameEdit.getText().toString();
        lastName = lastNameEdit.getText().toString();


        // Spaces and newlines are removed only for this test, so "  " counts as empty and stops
        // the save, while the untrimmed value is what gets sent.
        if (email.replace(" ", "").replace("\n", "").equals(""))
            showAlert(getString(R.string.empty_email), getString(R.string.title_error));

        else {

            confirmPassword = againPasswordEdit.getText().toString();

            Logger.debug(TAG, "FirstName = " + firstName);
            Logger.debug(TAG, "LastName = " + lastName);
            Logger.debug(TAG, "Password = ****");

            Logger.debug(TAG, "before = " + PPApp.session.getUserName());

            oldPassword = oldPasswordEdit.getText().toString();
            newPassword = newPasswordEdit.getText().toString();

            // Outside password editing, confirmPassword holds whatever is in the hidden confirm
            // box, normally "", and that is what goes out as the password.
            if (!passwordEditing)
                sendUpdateRequest();
            else if ((oldPassword != null) && (!oldPassword.equals(PPApp.session.getUserPwd())) && (!oldPassword.isEmpty())) {
                if (isBlank(oldPassword))
                    showAlert(getString(R.string.user_account_data_error), getString(R.string.title_error));
                else
                    showAlert(getString(R.string.password_not_correct), getString(R.string.title_error));

                Logger.debug(TAG, "Old password does not match the stored password");
            } else if (oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty())
                showWarning(getString(R.string.provide_current_password));
            else if ((newPassword != null) && (!newPassword.equals(confirmPassword)) && !newPassword.isEmpty()) {
                showAlert(getString(R.string.password_not_match), getString(R.string.title_error));
            } else if (!passwordPattern.matcher(newPassword).matches() && passwordEditing) {
                showWarning(getString(R.string.pw_empty_message));
            } else if ((newPassword != null) && (confirmPassword != null) && newPassword.equals(confirmPassword) && (oldPassword.equals(PPApp.session.getUserPwd()))) {
                if (!isBlank(newPassword) && !isBlank(confirmPassword)) {
                    sendUpdateRequest();
                }

                else {
                    showAlert(getString(R.string.user_account_data_error), getString(R.string.title_error));
                }
            }
        }
    }

    /**
     * Request account changes to update in server
     */
    private void sendUpdateRequest() {

        // Builds the profile body from the mirrored fields: the e-mail goes in both "username" and
        // "email", confirmPassword in "password", and phone and anonymous may be null.
        JSONObject updatedUserData = new JSONObject();
        updatedUserData.put("username", email);
        updatedUserData.put("password", confirmPassword);
        updatedUserData.put("firstName", firstName);
        updatedUserData.put("lastName", lastName);
        updatedUserData.put("email", email);
        updatedUserData.put("phone", phoneNumber);
        updatedUserData.put("anonymous", anonymous);
        // Marked busy before the request so a repeat tap on save or a toggle returns early in
        // saveAccountInfo.
        isSaving = true;
        userSessionManager.updateUserProfile(TAG, PPApp.session.getUserId(), confirmPassword, updatedUserData);
    }

    /**
     * It will update the locally stored user account values after success response from server
     */
    private void onUpdateSuccess() {
        // Copies the values just sent into the stored session and into the manager's cached user
        // info after a type 122 success, so other screens see them before the fresh user info
        // arrives.
        Logger.debug(TAG, "REQ_UPDATE_USER_INFO SUCCESS");
        Logger.debug(TAG, "after = " + PPApp.session.getUserName());
        if (!email.isEmpty())
            PPApp.session.setUserEmail(email);
        // Empty names are still written to the session, and the cached copy is set to "", so
        // clearing a name also clears it locally.
        if (!firstName.isEmpty()) {
            PPApp.session.setUserFirstName(firstName);
            userSessionManager.getUserInfo().sUserFirstName = firstName;
            Logger.debug(TAG, "updated FirstName = " + firstName);
        } else {
            PPApp.session.setUserFirstName(firstName);
            userSessionManager.getUserInfo().sUserFirstName = "";
        }
        if (!lastName.isEmpty()) {
            PPApp.session.setUserLastName(lastName);
            userSessionManager.getUserInfo().sUserLastName = lastName;
            Logger.debug(TAG, "updated LastName = " + lastName);
        } else {
            PPApp.session.setUserLastName(lastName);
            userSessionManager.getUserInfo().sUserLastName = "";
        }
        // The stored password and the changed flag move only when a new password was sent; an
        // empty confirm box leaves the stored password alone.
        if (!confirmPassword.isEmpty()) {
            PPApp.session.setUserPwd(confirmPassword);
            PPApp.session.setPasswordChanged(true);
        }

        Logger.debug(TAG, "UserEmail =" + PPApp.session.getUserEmail());
        Logger.debug(TAG, "UserPwd = ****");
    }

    /**
     * Store email and password locally after successful changes in account.
     */
    private void saveLocalAccount() {
        // Runs on the type 110 success: it stores the e-mail and confirmPassword, marks the
        // session logged in and clears the password changed flag that onUpdateSuccess may have
        // set.
        PPApp.session.setUserEmail(email);
        PPApp.session.setLoggedIn(true);
        PPApp.session.setPasswordChanged(false);
        PPApp.session.setUserPwd(confirmPassword);
    }

    @Override
    public void onSuccess(int type, int arg1, int arg2, Object obj, String callingClassName) {
        // The message is taken from the handler's pool only to carry obj, which the type 200
        // branch reads, and is recycled before returning.
        Message msg = messageHandler.obtainMessage(type, arg1, arg2, obj);
        switch (type) {

            case 110:
                saveLocalAccount();
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                break;

            // User info loaded: the fields are filled from the manager's cache and the time format
            // property is requested next.
            case 121:
                populateFields();
                userPropertyManager.requestUserProperty(TAG, "user-time");
                Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS");
                break;

            // Profile update accepted: the busy flag is cleared, the messaging popup closed, user
            // info requested again, local copies updated and, when a new password was sent, the
            // account logs in again with it.
            case 122:
                isSaving = false;
                if (alertDialog != null) {
                    if (alertDialog.isShowing())
                        alertDialog.cancel();
                }
                userSessionManager.requestUserInfo(TAG, null, null);
                onUpdateSuccess();

                if ((email != null) && (confirmPassword != null)) {
                    if (!confirmPassword.isEmpty()) {
                        userSessionManager.loginWithUsername(TAG, email, confirmPassword, "-1");
                    }
                }
                showAlert(getString(R.string.update_message), getString(R.string.updated));
                hideKeyboard();
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                break;

            // After the time format property is written, it is read back so the label follows the
            // server value.
            case 203:
                userPropertyManager.requestUserProperty(TAG, "user-time");
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                break;

            case 126:
                userSessionManager.requestUserInfo(TAG, null, null);
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            // The property value arrives as a String in obj and sets the label and index; user
            // information is then requested by user id.
            case 200:
                updateTimeFormat((String) msg.obj);
                userSessionManager.requestUserInformation(TAG, PPApp.session.getUserId(), null);

                break;
        }
        msg.recycle();
    }

    @Override
    public void onFailure(int type, int arg1, int arg2, Object obj, String callingClassName) {
        // Failures only log, except the two branches below that react to arg2.
        Message msg = messageHandler.obtainMessage(type, arg1, arg2, obj);
        switch (type) {
            case 110:
                Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;
            case 121:
                // With arg2 equal to 2, loading user info ends the screen: the message for that
                // code is toasted and the sign-in screen opens.
                if (arg2 == 2) {
                    String messging = NetworkUtils.getErrorMessage(arg2);

                    final Toast invalidToken = Toast.makeText(PPApp.appContext, messging, Toast.LENGTH_LONG);
                    invalidToken.show();
                    startActivity(new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class));
                    finish();
                }
                Logger.error(TAG, "REQ_GET_USER_INFO FAILURE");
                break;
            case 122:
                // A failed update frees the save lock. arg2 2 sends the user to sign in, and arg2
                // 20 shows obj's text in an untitled alert.
                isSaving = false;
                if (arg2 == 2) {
                    startActivity(new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class));
                    finish();
                } else if (arg2 == 20) {
                    if (obj != null) {
                        showAlert(obj.toString(), null);
                    }
                }

                Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;
            case 203:
                Logger.error(TAG, "REQ_PUT_UPDATE_USER_PROPERTY FAILURE");
                break;
            case 126:
                Logger.error(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                break;
            case 201:
                Logger.error(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
                break;
        }
        msg.recycle();
    }

    /**
     * Populating the user account values
     */
    private void populateFields() {

        // Each non-empty cached value replaces the box text, which fires that box's watcher and
        // updates the mirror field and the clear icon. An empty value leaves the box as it is and
        // makes the e-mail, first and last name icons visible, but the phone icon invisible.
        if (userSessionManager.getUserInfo().sUserInfoName != null && !userSessionManager.getUserInfo().sUserInfoName.equals("")) {
            emailEdit.setText(userSessionManager.getUserInfo().sUserInfoName);
        } else {
            emailCancelIcon.setVisibility(View.VISIBLE);
        }
        if (userSessionManager.getUserInfo().sUserFirstName != null && !userSessionManager.getUserInfo().sUserFirstName.equals("")) {
            firstNameEdit.setText(userSessionManager.getUserInfo().sUserFirstName);
        } else {
            firstNameCancelIcon.setVisibility(View.VISIBLE);
        }
        if (userSessionManager.getUserInfo().sUserLastName != null && !userSessionManager.getUserInfo().sUserLastName.equals("")) {
            lastNameEdit.setText(userSessionManager.getUserInfo().sUserLastName);
        } else {
            lastNameCancelIcon.setVisibility(View.VISIBLE);
        }
        if (userSessionManager.getUserInfo().sPhoneNumber != null && !userSessionManager.getUserInfo().sPhoneNumber.equals("")) {
            phoneEdit.setText(userSessionManager.getUserInfo().sPhoneNumber);
        } else
            phoneCancelIcon.setVisibility(View.INVISIBLE);


        // The time zone label keeps its layout text when the cached id is null.
        if (userSessionManager.getUserInfo().stimezoneId != null)
            timezoneText.setText(userSessionManager.getUserInfo().stimezoneId);

        // setChecked changes the state without calling the click listener, so filling the toggle
        // from the server does not start a save.
        if (userSessionManager.getUserInfo().bAnonymous) {
            anonymousToggle.setChecked(true);
            messagingStatusText.setText(context.getResources().getString(R.string.anonymous_messaging_anonymous));
        } else {
            anonymousToggle.setChecked(false);
            messagingStatusText.setText(context.getResources().getString(R.string.anonymous_messaging_public));
        }

    }

    /**
     * method for showing anonymous dialog
     */
    private void showAnonymousDialog() {

        // A new dialog and toggle are made for each opening. The toggle shares clickListener, so
        // flipping it saves at once, and its start state comes from the cached anonymous flag.
        this.alertBuilder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_anonymous_messaging_dialog, null);
        anonymousDialogToggle = (ToggleButton) dialogView.findViewById(R.id.tb_anonymous_setting);
        anonymousDialogToggle.setOnClickListener(clickListener);
        if (userSessionManager.getUserInfo().bAnonymous) {
            anonymousDialogToggle.setChecked(true);
        } else {
            anonymousDialogToggle.setChecked(false);
        }
        this.alertBuilder.setView(dialogView);
        this.alertBuilder.setNegativeButton(android.R.string.cancel, this.dismissListener);
        this.alertDialog = this.alertBuilder.create();
        this.alertDialog.show();
    }

    /**
     * method for updating time format based on success response from server
     */
    private void updateTimeFormat(String timeFormat) {

        // Only the exact string "24" selects twenty-four hour; null, "12" or anything else shows
        // twelve hour with index 0.
        if (timeFormat == null) {
            timeFormatText.setText(R.string.twelve_hour);
            timeFormatIndex = 0;
        } else {
            if (timeFormat.equals("24")) {
                timeFormatText.setText(R.string.twenty_four_hour);
                timeFormatIndex = 1;
            } else {
                timeFormatText.setText(R.string.twelve_hour);
                timeFormatIndex = 0;
            }
        }
    }

    /**
     * method for showing a dailog according to timeformat
     */
    private void showTimeFormatDialog() {

        // Offers twelve and twenty-four hour with the current index preselected.
        AlertDialog.Builder timeFormatDialog = new AlertDialog.Builder(context);
        final String[] arr = {getString(R.string.twelve_hour), getString(R.string.twenty_four_hour)};
        timeFormatDialog.setTitle(R.string.select_time_format);
        timeFormatDialog.setSingleChoiceItems(arr, timeFormatIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Picking a row moves timeFormatIndex at once, even if the dialog is then
                // cancelled; the label changes only after a saved value comes back.
                timeFormatIndex = whichButton;
                Logger.debug(TAG, "whichButton = " + timeFormatIndex);
            }
        }).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.debug(TAG, "ok whichButton = " + timeFormatIndex);
                if (timeFormatIndex == 0) {
                    // Writes "12" or "24" to the "user-time" property; the success reply then
                    // reads it back.
                    userPropertyManager.updateUserProperty(TAG, "user-time", "12");
                } else if (timeFormatIndex == 1) {
                    userPropertyManager.updateUserProperty(TAG, "user-time", "24");
                }
            }
        }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        timeFormatDialog.show();
    }

    /**
     * Request for time zone changes
     */
    private void sendTimezoneUpdate() {

        // Sends the chosen zone nested as {"timezone": {"id": timezoneId}} for the profile check;
        // timezoneId is the value taken from the picker result.
        JSONObject jsonTimeZoneData = new JSONObject();
        JSONObject jsonRequestJson = new JSONObject();
        try {
            jsonRequestJson.put("id", timezoneId);
            jsonTimeZoneData.put("timezone", jsonRequestJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userSessionManager.verifyUserProfile(jsonTimeZoneData);
    }

    /**
     * Show a warning message with a dismiss button
     */
    private void showWarning(String msg) {
        // Non-cancelable message without a title, closed only through its dismiss button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show alert any for success and error; the title is set only when not null.
     */
    private void showAlert(String msg, String title) {
        // Non-cancelable message with an OK button used for errors and the update confirmation; a
        // null title leaves the dialog untitled, as the arg2 20 failure does.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        AlertDialog dialog = alert.create();
        String alertTitle = title;
        if (alertTitle != null)
            dialog.setTitle(alertTitle);
        dialog.show();
    }

    /**
     * Method for handling orientation changes
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Android calls this instead of recreating the activity only for changes the activity
        // declares it handles; the title bar is then 52 dp high in landscape and 54 dp in
        // portrait.
        super.onConfigurationChanged(newConfig);
        final LinearLayout.LayoutParams titleRelativelayoutparam = (LinearLayout.LayoutParams) ((RelativeLayout) findViewById(R.id
                .rl_setting_account_titlebar)).getLayoutParams();
        PasswordTransformationMethod ptm = new PasswordTransformationMethod();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleRelativelayoutparam.height = NetworkUtils.dpToPx(this, 52.0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleRelativelayoutparam.height = NetworkUtils.dpToPx(this, 54.0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the keyboard for the window of the view that has focus, and it is called after a
     * successful update.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Counts a string as blank only when it has text that is all whitespace: "  " gives true, "a
     * b" gives false, and null gives false, so the password checks above treat null as not blank.
     */
    public boolean isBlank(String s) {
        if (s == null) return false;
        if (s.trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

}
