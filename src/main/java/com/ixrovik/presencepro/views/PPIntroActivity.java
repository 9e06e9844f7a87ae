/*
 * Runs the full-screen splash screen and decides where the app goes after launch. On create and on
 * restart it picks a server URL and fetches an emergency text; EmergencyHandler then either shows
 * that text, as HTML in a web view or in a dialog whose OK continues, or calls routeNext at once.
 * routeNext sends users who are not logged in to the register-or-sign-in screen after 3 s. For
 * logged-in users it starts a session login whose success callbacks each issue the next request
 * (110, 111, then 121), ending in startNextActivity, with a 30 s app restart as the fallback.
 * Session callbacks come through responseHandler, which is registered in onResume and unregistered
 * in onPause.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.interfaces.ContentLoader;
import com.ixrovik.presencepro.net.FileFetcher;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertWifiStep1Activity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.RegistrationManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPLoginByKeyModel;
import com.ixrovik.virtuoso.models.PPUserModel;

import java.lang.ref.WeakReference;

public class PPIntroActivity extends Activity implements ResponseListener
{
    private static final String        TAG                = PPIntroActivity.class.getSimpleName();

    /**
     * Set true when the login-key request succeeds; nothing in this class sets it back to false.
     */
    public static boolean              loginKeyReceived   = false;

    private PPLoginByKeyModel          loginByKeyModel    = null;
    private PPUserModel                userModel          = null;

    private ContentLoader              emergencyLoader    = null;
    /**
     * Last text from the emergency fetch, checked by the handler to choose between the web view
     * and the dialog.
     */
    private String                     emergencyText      = null;
    private WebView                    emergencyWebView   = null;

    /**
     * Registered with userSessionManager under TAG in onResume; onFailure also borrows a Message
     * from it to read the error code.
     */
    private final ResponseHandler      responseHandler    = new ResponseHandler(this);
    /**
     * Receives the emergency-fetch result and also runs the delayed tasks that routeNext posts,
     * which is why onPause removes nextActivityTask from it.
     */
    private final EmergencyHandler     emergencyHandler   = new EmergencyHandler(this);

    // 요청 매니져 (SingleTon)
    private final UserSessionManager   userSessionManager     = UserSessionManager.getInstance();

    private Context                    context            = null;
    /**
     * Holds only the no-connection dialog from showMessageDialog so onPause can dismiss it; the
     * emergency dialog from showAlertDialog is not stored here.
     */
    private AlertDialog                alertDialog        = null;

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered again on every resume because onPause unregisters TAG, so login callbacks are
        // not delivered here while the activity is paused.
        userSessionManager.registerHandler(responseHandler, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.splash_screen);

        PPApp.networkReady = false;
        context = this;

        emergencyWebView = (WebView) findViewById(R.id.wv_emergency);
        loginByKeyModel = new PPLoginByKeyModel();
        userModel = new PPUserModel();
        emergencyLoader = new FileFetcher();

        // The saved URL is used, or the default when none is saved; a fixed-server session then
        // overrides whichever was chosen.
        if (PPApp.session.getSavedServerUrl() == null)
        {
            PPApp.setServerUrl("https://app.server.example", this);
        }
        else
        {
            PPApp.setServerUrl(PPApp.session.getSavedServerUrl(), this);
        }

        if (PPApp.session.isFixedServer())
            PPApp.setServerUrl("https://api.company.example", this);

        // serverReady picks the fetch source: emergency.txt under the chosen server, otherwise the
        // fixed public address.
        if (PPApp.serverReady)
        {
            emergencyLoader.load(emergencyHandler, PPApp.getServerUrl() + "/emergency.txt");
            Logger.debug(TAG, "Debug Emergency txt URL = " + PPApp.getServerUrl() + "/emergency.txt");
        }
        else
        {
            emergencyLoader.load(emergencyHandler, "https://www.company.example/emergency.txt");
            Logger.debug(TAG, "Release Emergency txt URL = " + "https://www.company.example/emergency.txt");
        }

        PPApp.session.setAppStarted(true);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Clearing setup mode here means the routeNext that follows this re-fetch takes the normal
        // login path instead of reopening the Wi-Fi setup step.
        if (PPApp.session.isLintAlertSetupMode())
        {
            PPApp.session.setLintAlertSetupMode(false);
        }

        // Same fetch as in onCreate, so coming back to the splash runs the emergency check and
        // routing again.
        if (PPApp.serverReady)
        {
            emergencyLoader.load(emergencyHandler, PPApp.getServerUrl() + "/emergency.txt");
            Logger.debug(TAG, "Debug Emergency txt URL = " + PPApp.getServerUrl() + "/emergency.txt");
        }
        else
        {
            emergencyLoader.load(emergencyHandler, "https://www.company.example/emergency.txt");
            Logger.debug(TAG, "Release Emergency txt URL = " + "https://www.company.example/emergency.txt");
        }
    }

    @Override
    public void onSuccess(int command, int intArg1, int intArg2, Object objArg, String str)
    {
        switch (command)
        {
            case 111:
                loginKeyReceived = true;
                userSessionManager.requestUserInfo(TAG, null, null);
                Logger.debug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
                break;
            case 110:
                // After the username login succeeds, this requests the login key and also the
                // user-temperature property.
                userSessionManager.loginWithKey(TAG, null, null, null);
                UserPropertyManager.getInstance().requestUserProperty(TAG, "ppc.api.user-temperature");

                Logger.debug(TAG, "REQ_GET_LOGIN_USERNAME SUCCESS");

                break;
            case 121:
                // Built as the device hex code, "::" and the user id; for example, a hex code of
                // A1B2 and user id 42 give "A1B2::42".
                String userHexCode = AppUtils.getHexCode(this) + "::" + PPApp.session.getUserId();

                RegistrationManager.getInstance().register(TAG, userHexCode, null);

                // startNextActivity finishes this activity, and the onPause that follows removes
                // the pending 30 s restart task.
                startNextActivity();

                Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS");

                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(int command, int intArg1, int intArg2, Object objArg, String str)
    {
        // Obtained from the pool only to read arg2; it is recycled at the end, so it must not be
        // used after this method.
        Message msg = responseHandler.obtainMessage(command, intArg1, intArg2, objArg);

        switch (command)
        {
            case 110:
                // An error code of -5 restarts the app, but the network check below still runs, so
                // both can happen for one failure.
                if (msg.arg2 == -5)
                {
                    Logger.error(TAG, "REQ_LOGIN ERROR");
                    PPApp.restartApp(TAG);
                }
                // 현재는 No Connection 만 처리
                if (!AppUtils.isNetworkAvailable())
                {
                    showMessageDialog(getString(R.string.intro_no_connection));
                }
                Logger.error(TAG, "REQ_GET_LOGOUT FAILURE");
                break;
            case 111:
                if (msg.arg2 == -5)
                {
                    Logger.error(TAG, "REQ_LOGIN ERROR");
                    PPApp.restartApp(TAG);
                }
                // 현재는 No Connection 만 처리
                if (!AppUtils.isNetworkAvailable())
                {
                    showMessageDialog(getString(R.string.intro_no_connection));
                }
                Logger.error(TAG, "REQ_GET_LOGIN_KEY FAILURE");
                break;

            // Only logged here; if the activity is still in front, the 30 s task posted by
            // routeNext then restarts the app.
            case 121:
                Logger.error(TAG, "REQ_GET_USER_INFO FAILURE");
                break;

            default:
                break;
        }

        msg.recycle();
    }

    /**
     * Posted when the username login starts; if startNextActivity has not finished the activity
     * within 30 s, this restarts the app.
     */
    private Runnable nextActivityTask = new Runnable()
                                      {
                                          public void run()
                                          {
                                              PPApp.restartApp(TAG);
                                          }
                                      };

    /**
     * Static and holding a weak reference, so queued messages do not keep a finished activity
     * alive; once the activity is gone, messages are dropped.
     */
    private static class EmergencyHandler extends Handler
    {
        private final WeakReference<PPIntroActivity> activityRef;

        public EmergencyHandler(PPIntroActivity activity)
        {
            super();
            activityRef = new WeakReference<PPIntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PPIntroActivity activity = activityRef.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                    // Codes -1, 0 and 1, and any code other than 2, go straight on to routeNext
                    // with no emergency shown.
                    case -1:
                    case 0:
                    case 1:
                        activity.routeNext();
                        Logger.debug(TAG, "NO EMERGENCY GO TO NEXT ACTIVITY");
                        break;

                    case 2:
                        // Code 2 with a null body shows nothing and does not call routeNext.
                        if (msg.obj != null)
                        {
                            activity.emergencyText = (String) msg.obj;
                            // Any text containing "text/html" is rendered as HTML in the web view;
                            // all other text goes to a dialog whose OK calls routeNext.
                            if (activity.emergencyText.contains("text/html"))
                            {
                                activity.emergencyWebView.setVisibility(View.VISIBLE);
                                activity.emergencyWebView.loadData(activity.emergencyText, "text/html", null);

                                Logger.debug(TAG, "FOUND text/html");
                            }
                            else
                            {
                                activity.showAlertDialog(activity.emergencyText);

                                Logger.debug(TAG, "FOUND text");
                            }
                        }
                        break;

                    default:
                        activity.routeNext();
                        Logger.debug(TAG, "GO TO NEXT ACTIVITY");
                        break;
                }
            }
        }
    }

    private void showAlertDialog(String message)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        // It cannot be cancelled, so the only way past it is OK, which continues the routing.
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.drawable.ic_rules_big);
        alertDialog.setTitle(getResources().getString(R.string.notification_alert));
        alertDialog.setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                routeNext();
            }
        });
        alertDialog.create().show();
    }

    private void showMessageDialog(String message)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss calls routeNext again, which shows this dialog again while there is
                // still no network, so the user stays here until a connection exists.
                routeNext();
            }
        });
        this.alertDialog = alertDialog.create();
        this.alertDialog.show();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // Stops the pending 30 s restart when the activity leaves the foreground, including when
        // startNextActivity finishes it.
        emergencyHandler.removeCallbacks(nextActivityTask);
        userSessionManager.unregisterHandler(TAG);
    }

    private void startNextActivity()
    {
        // The intent that launched this activity, so a link that opened the app is acted on only
        // after login completes.
        Intent intent = this.getIntent();
        Uri data = null;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action))
        {
            // If a http/https link is received
            data = intent.getData();
        }

        PPApp.stopServices();

        // VIDEO
        if (data != null && data.toString().contains("service.example"))
        {
            String link = data.toString();
            int segmentEnd = link.indexOf("?userName");
            if (segmentEnd < 0)
            {
                segmentEnd = link.length();
            }
            String videoSegment = link.substring(link.lastIndexOf("/") + 1, segmentEnd);
            Intent presenceActivity = new Intent(PPIntroActivity.this, PresenceActivity.class);
            presenceActivity.putExtra("mediaID", videoSegment);
            startActivity(presenceActivity);
            Logger.debug(TAG, "startNextActivity:VIDEO");
        }
        // FRIEND: a connect link (the code that a friend's friends page shows) adds that friend there
        else if (data != null && data.toString().contains("connect="))
        {
            // The whole link is stored for the friends screen before the main activity opens with
            // position 3.
            FriendsFragment.pendingScan = data.toString();
            Intent presenceActivity = new Intent(PPIntroActivity.this, PresenceActivity.class);
            presenceActivity.putExtra("position", 3);
            startActivity(presenceActivity);
        }
        // CAMERA
        else if (PPApp.session.isCameraMode() || PPApp.session.isCameraRestart())
        {
            Intent presenceActivity = new Intent(PPIntroActivity.this, PresenceActivity.class);
            // Camera mode or a camera restart opens the main activity at position 1.
            presenceActivity.putExtra("position", 1);
            startActivity(presenceActivity);
            Logger.debug(TAG, "startNextActivity:CAMERA-RESTART");
        }
        // NORMAL
        else
        {
            startActivity(new Intent(PPIntroActivity.this, PresenceActivity.class));
            Logger.debug(TAG, "startNextActivity:PresenceActivity");
        }

        // Every branch finishes the splash, so back does not return to it.
        finish();
    }

    /**
     * 초기 로그인화면을 거쳐갈것인지, 아니면 바로 메인화면으로 들어갈것인지 여부를 처리한다.
     */
    private void routeNext()
    {
        // With no network, the dialog's dismiss re-enters this method, so routing waits until a
        // connection exists.
        if (!AppUtils.isNetworkAvailable())
        {
            showMessageDialog(getString(R.string.intro_no_connection));
        }
        else
        {
            if (PPApp.session.isLoggedIn())
            {
                // Lint alert 설정 중이면 API 서버 요청없이 바로 Wi-Fi 설정 화면으로 이동
                if (PPApp.session.isLintAlertSetupMode())
                {
                    startActivity(new Intent(PPIntroActivity.this, PPAddLintAlertWifiStep1Activity.class));
                }
                else
                {
                    // Its success starts the callback chain in onSuccess; the "-1" argument is
                    // passed as it stands.
                    userSessionManager.loginWithUsername(TAG, PPApp.session.getUserName(), PPApp.session.getPassword(), "-1");

                    // 초기 커넥션이 이루어지지 않으면 자동으로 앱을 재시작한다.
                    emergencyHandler.postDelayed(nextActivityTask, 30000);
                }
            }
            else
            {
                // The next screen opens after 3 s, posted so the calling thread is not blocked.
                // 스플래시 화면을 잠시 유지
                emergencyHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // Finishing after the start keeps the splash out of the back stack.
                        startActivity(new Intent(PPIntroActivity.this, PPRegisterOrSigninActivity.class));
                        finish();
                    }
                }, 3000);
            }
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
