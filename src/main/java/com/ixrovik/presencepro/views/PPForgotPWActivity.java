/*
 * Password recovery screen: the user enters an email, which is checked locally and then sent to
 * UserSessionManager as a reset request. Replies come back through a ResponseHandler built around
 * this activity and registered under logTag, reaching onSuccess and onFailure. Registration
 * happens in onCreate and again in each onResume, and is removed in onPause. Response code 131 is
 * the only one acted on: success shows a dialog whose button closes the screen, and failure passes
 * an error message to LoadingIndicator.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.UserSessionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/****
 *
 * PPForgotPWActivity
 * 비밀번호를 잊었을때 사용하는 화면
 *
 */
public class PPForgotPWActivity extends Activity implements ResponseListener {

    /**
     * Serves both as the log tag and as the key this screen's handler is registered and
     * unregistered under.
     */
    private static final String logTag = "PPForgotPWActivity";
    private Button welcomeButton = null;
    private Button cancelButton = null;
    private Button requestButton = null;
    private Button developerButton = null;
    private EditText emailInput = null;

    private LinearLayout backgroundLayout;

    /**
     * Updated by the text watcher, the Done key and the request button; the request branch rereads
     * and trims the field itself.
     */
    private String email = null;

    /**
     * Email handed in by the caller through the intent extra "email"; it overrides the stored last
     * email.
     */
    private String initialEmail = null;

    private RelativeLayout forgotPwLayout = null;
    private RelativeLayout emailCancelLayout = null;

    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private final ResponseHandler responseHandler = new ResponseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 타이틀바 제거
        setContentView(R.layout.signin_forgot_pw);

        // Button
        welcomeButton = (Button) findViewById(R.id.btnwelcome);
        welcomeButton.setOnClickListener(clickListener);
        cancelButton = (Button) findViewById(R.id.btncancel); //cancel 버튼
        cancelButton.setOnClickListener(clickListener);
        requestButton = (Button) findViewById(R.id.btnrequest);  // request password 버튼
        requestButton.setOnClickListener(clickListener);
        developerButton = (Button) findViewById(R.id.btndeveloper);
        developerButton.setOnClickListener(clickListener);

        emailInput = (EditText) findViewById(R.id.et_email); // 이메일입력 에디트텍스트
        emailInput.setHint(R.string.edit_email);

        emailCancelLayout = (RelativeLayout) findViewById(R.id.layout_email_cancel); // 이메일 캔슬 버튼
        emailCancelLayout.setOnClickListener(clickListener);

        // 저장된 이메일이 있을 경우 저장값으로 setting
        if (PPApp.preferences.getLastEmail() != null) {
            // Also gives the field focus; the text set here is overwritten or set again by the
            // block below.
            emailInput.setText(PPApp.preferences.getLastEmail());
            emailInput.requestFocus();
            emailInput.setSelection(emailInput.length());
            emailCancelLayout.setVisibility(View.VISIBLE);
        }

        initialEmail = getIntent().getStringExtra("email");

        // When the extra is missing, the stored email is used, and the clear control is hidden
        // only when neither exists.
        if (initialEmail != null) {
            emailInput.setText(initialEmail);
            emailCancelLayout.setVisibility(View.VISIBLE);
        } else {
            if (PPApp.preferences.getLastEmail() != null) {
                emailInput.setText(PPApp.preferences.getLastEmail());
                emailCancelLayout.setVisibility(View.VISIBLE);
            } else {
                emailCancelLayout.setVisibility(View.GONE);
            }

        }

        // 에디트텍스트 커서 맨 뒤로 이동
        emailInput.setSelection(emailInput.length());

        // 이메일 입력 에디트 라운드사각형 적용
        forgotPwLayout = (RelativeLayout) findViewById(R.id.layout_forgot_pw);  // 이메일입력 라운드사각형
        forgotPwLayout.setBackgroundResource(R.drawable.bg_round_rect_editor);

        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background); // 백그라운드 레이아웃

        // 개발사용자일 경우 백그라운드 변경
        if (PPApp.preferences.isDeveloperUser()) {
            // A developer user gets a different background, and the developer button replaces the
            // welcome button.
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
            welcomeButton.setVisibility(View.GONE);
            developerButton.setVisibility(View.VISIBLE);
        }

        // onResume runs after onCreate and registers the same handler under the same tag again.
        userSessionManager.registerHandler(responseHandler, logTag);

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    email = emailInput.getText().toString();
                }
                return false;
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field hides the clear control and restores the hint; any text shows it.
                email = emailInput.getText().toString();
                if (email != null) {
                    if (email.equals("")) {
                        emailCancelLayout.setVisibility(View.GONE);
                        emailInput.setHint(R.string.edit_email);
                    } else {
                        emailCancelLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    // 클릭리스너
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnwelcome:
                    // The welcome, cancel and developer buttons all just close the screen.
                    finish();
                    break;

                case R.id.btncancel:
                    finish();
                    break;

                case R.id.btndeveloper:
                    finish();
                    break;

                case R.id.layout_email_cancel:
                    emailInput.setText("");
                    // Keeps email in step with the now empty field.
                    email = emailInput.getText().toString();
                    emailInput.setHint(R.string.edit_email);
                    emailCancelLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnrequest: {

                    email = emailInput.getText().toString().trim();

                    // 이메일주소 유효성 검사
                    if (!email.isEmpty() && !isValidEmail(email)) {
                        // A non-empty address that fails the pattern gets the error dialog; the
                        // empty case is checked next.
                        showAlertDialog(getString(R.string.wrong_email_id), getString(R.string.title_error));
                    }

                    // 이메일주소 비어있으면 안내창 띄워줌
                    else if (email.isEmpty()) {
                        showAlertDialog(getString(R.string.sign_in_empty_email), getString(R.string.forog_pw_title));
                    } else {

                        //네트워크가 가능한 상태 인지 체크
                        if (!AppUtils.isNetworkAvailable()) {
                            // No reset request is sent while the network is unavailable.
                            LoadingIndicator.showNetworkError(PPForgotPWActivity.this, 4);
                        } else {
                            // 비밀번호 복구 요청
                            userSessionManager.sendPasswordResetEmail(logTag, email);
                        }
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each return to the screen, since onPause removes it.
        userSessionManager.registerHandler(responseHandler, logTag);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the registration by tag, which covers the registration from onCreate as well.
        userSessionManager.unregisterHandler(logTag);
    }

    @Override
    public void onSuccess(int responseCode, int requestId, int arg1, Object response, String logtag) {

        // 131: REQ_GET_RECOVER_PASSWORD
        if (responseCode == 131) {
            // Any other response code on success is ignored.
            showEmailSentDialog();
            Logger.debug(logTag, "REQ_GET_RECOVER_PASSWORD SUCCESS");
        }
    }

    @Override
    public void onFailure(int responseCode, int errorCode, int arg1, Object errorMsg, String logtag) {
        // Message 생성
        Message msg = responseHandler.obtainMessage(responseCode, errorCode, arg1, errorMsg);

        // 131: REQ_GET_RECOVER_PASSWORD
        if (responseCode == 131) {

            Logger.debug(logTag, "REQ_GET_RECOVER_PASSWORD FAILURE");
            // The message carries the request code as what, the error code as arg1, the extra
            // argument as arg2 and the error object as obj.
            LoadingIndicator.showResponseError(this, msg);
        }

        // The message is recycled right after, for every response code, so it is only valid during
        // the call above.
        msg.recycle();
    }

    /**** dialog ****/
    private void showEmailSentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PPForgotPWActivity.this);
        // Pressing the button on this confirmation closes the whole screen, not just the dialog.
        builder.setMessage(getString(R.string.email_message)).setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 확인 버튼을 누르면 종료됨
                finish();
            }
        });

        // Create the alert box
        AlertDialog alertBox = builder.create();
        alertBox.setTitle(getString(R.string.email_title));

        // show the alert box
        alertBox.show();
    }

    // 타이틀 커스텀 가능한 다이얼로그
    private void showAlertDialog(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PPForgotPWActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog, so the user can correct the email.
                        return;
                    }
                });

        // Create the alert box
        AlertDialog alertBox = builder.create();
        alertBox.setTitle(title);

        // show the alert box
        alertBox.show();
    }

    /*****************************************
     *
     * 이메일 검사를 위한 함수
     *
     */
    private boolean isValidEmail(String target) {
        Pattern emailPattern = Pattern.compile("^[_a-zA-Z0-9-+\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$");
        Matcher emailMatcher = emailPattern.matcher(target);
        return emailMatcher.matches();
    }

}
