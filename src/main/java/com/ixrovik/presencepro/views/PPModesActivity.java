/*
 * Lets the user pick one of five presence modes (HOME, AWAY, SLEEP, VACATION, STAY) and manage
 * geofencing from a single screen. A tap on a mode row updates the icons at once, asks
 * PPSceneManager to change the scene and shows a loading dialog. The scene-change callback then
 * either closes the screen or shows a dialog listing friends whose device sharing changed. Both
 * managers report back through mHandler, which is registered in onResume and unregistered in
 * onPause, so results arrive only while the screen is in the foreground. The subscription response
 * decides the title wording and whether the sub-labels show, and the geofencing row, toggle and
 * prompts keep the stored preference, the toggle, the label and the geofencing service in step.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PPLoadingDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.rules.PPEditRulesInModeActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.PPUtil;
import com.ixrovik.virtuoso.handlers.PPRequestHandler;
import com.ixrovik.virtuoso.interfaces.PPRequestCallback;
import com.ixrovik.virtuoso.managers.PPFriendsManager;
import com.ixrovik.virtuoso.managers.PPSceneManager;
import com.ixrovik.virtuoso.managers.PPSubscriptionManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSceneChangeModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PPRequestCallback so that results from the scene and subscription managers come back
 * into onRequestSuccess and onRequestFailure through mHandler, which wraps this activity.
 */
public class PPModesActivity extends Activity implements PPRequestCallback {
    /**
     * Used both as the log tag and as the key under which mHandler is registered, unregistered and
     * attached to manager requests, so every one of these calls must pass the same value.
     */
    private static final String TAG;

    /**
     * Matched against reqId in the request callbacks to recognise the scene-change response.
     */
    private static final int REQ_POST_CHANGE_SCENE_AT_LOCATION = 127;
    /**
     * Matched against reqId in the request callbacks to recognise the software subscription
     * response.
     */
    private static final int REQ_GET_SOFTWARE_SUBSCRIPTIONS = 238;
    /**
     * Request code passed to startActivityForResult for home-location setup and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_INIT_HOME_LOCATION = 257;

    private Context mContext;
    private ImageView ivHome;
    private ImageView ivAway;
    private ImageView ivSleep;
    private ImageView ivVacation;
    private ImageView ivStay;
    private ImageView ivMoreOption;
    private LinearLayout llHome;
    private LinearLayout llAway;
    private LinearLayout llSleep;
    private LinearLayout llVacation;
    private LinearLayout llStay;
    private View vOtherModes;
    private View vMore;
    private ImageView ivBack;
    private Button btnEditRules;
    private RelativeLayout rlGeofencing;
    private ToggleButton tbGeofencing;
    private TextView tvGeofencingLabel;
    private TextView tvModeTitle;
    private TextView tvHomeSub;
    private TextView tvAwaySub;
    private TextView tvVacationSub;
    private TextView tvStaySub;
    private TextView tvSleepSub;
    /**
     * Kept so onDestroy can dismiss it and avoid leaking its window once the activity is gone.
     */
    private AlertDialog mErrorDialog = null;
    /**
     * Holds the sharing summary dialog for the same dismissal in onDestroy.
     */
    private AlertDialog mSharingDialog = null;
    private int mMode = 0;
    /**
     * Starts at 0 until the subscription response arrives. A value of 2 switches titles to the
     * disarmed or armed wording and makes the per-mode sub-labels visible.
     */
    private int mSubscriptionType = 0;
    private final PPSceneManager mSceneManager = PPSceneManager.getInstance();
    private final PPSubscriptionManager mSubscriptionManager = PPSubscriptionManager.getInstance();
    /**
     * Bound to this activity as its callback and registered with both managers in onResume.
     */
    private final PPRequestHandler mHandler = new PPRequestHandler(this);
    /**
     * Set when the user picks a mode here. handleSceneChangeResult reads it to decide whether to
     * clear the friends list cached by PPFriendsManager.
     */
    private boolean mModeChanged = false;
    /**
     * Mode the screen currently shows as selected. updateModeIcons rewrites it, and the click
     * handler compares against it to choose between sending a scene change and simply closing.
     */
    private String mCurrentMode = "HOME";
    private Dialog mOverlayDialog = null;

    /**
     * One listener serves every clickable view and branches on the view id. All mode rows follow
     * the same pattern: a tap on the mode already shown finishes the activity without a request.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    PPModesActivity.this.finish();
                    break;
                case R.id.btn_edit_rules:
                    {
                        Intent intent = new Intent(PPModesActivity.this, PPEditRulesInModeActivity.class);
                        PPModesActivity.this.startActivity(intent);
                        break;
                    }
                // The okay button and a tap anywhere on the overlay both dismiss it and store the
                // preference that keeps it from appearing again.
                case R.id.btn_okay:
                case R.id.rl_modes_overlayLayout:
                    PPModesActivity.this.mOverlayDialog.dismiss();
                    PPApp.preferences.setShowModesOverlay(false);
                    break;
                case R.id.rl_away:
                    // The icons are updated before the server answers. The loading dialog stays up
                    // until onRequestSuccess or onRequestFailure dismisses it.
                    if (!PPModesActivity.this.mCurrentMode.equals("AWAY")) {
                        PPModesActivity.this.mCurrentMode = "AWAY";
                        PPModesActivity.this.mModeChanged = true;
                        PPModesActivity.this.updateModeIcons("AWAY");
                        PPModesActivity.this.mSceneManager.changeScene(PPModesActivity.TAG, "AWAY");
                        PPLoadingDialog.show(PPModesActivity.this.mContext, false);
                        break;
                    }
                    PPModesActivity.this.finish();
                    break;
                // The first tap shows the permission explanation. Later taps check that location
                // services are on, and only then store the enabled flag, start the geofencing
                // service and open the geofencing screen.
                case R.id.rl_geofencing:
                    {
                        if (!PPApp.preferences.isPermissionPrompted(PPApp.preferences.getUserId(), "Location")) {
                            PPModesActivity.this.showGeofencingPrompt();
                            break;
                        }
                        if (!PPUtil.isLocationServiceEnabled(PPModesActivity.this.mContext)) {
                            PPModesActivity.this.showLocationServicePrompt();
                            break;
                        }
                        PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                        PPModesActivity.this.tvGeofencingLabel.setText(String.format(PPModesActivity.this.mContext.getString(R.string.label_geofencing_enabled)));
                        PPModesActivity.this.startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                        Intent intent = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                        PPModesActivity.this.startActivity(intent);
                        break;
                    }
                case R.id.rl_home:
                    if (!PPModesActivity.this.mCurrentMode.equals("HOME")) {
                        PPModesActivity.this.mCurrentMode = "HOME";
                        PPModesActivity.this.mModeChanged = true;
                        PPModesActivity.this.updateModeIcons("HOME");
                        PPModesActivity.this.mSceneManager.changeScene(PPModesActivity.TAG, "HOME");
                        PPLoadingDialog.show(PPModesActivity.this.mContext, false);
                        break;
                    }
                    PPModesActivity.this.finish();
                    break;
                case R.id.rl_more:
                    // Toggles the panel holding VACATION, STAY and SLEEP, and flips the arrow to
                    // match its new state.
                    if (PPModesActivity.this.vOtherModes.getVisibility() == View.VISIBLE) {
                        PPModesActivity.this.vOtherModes.setVisibility(View.GONE);
                        PPModesActivity.this.ivMoreOption.setImageResource(R.drawable.more_options_down);
                        break;
                    }
                    PPModesActivity.this.vOtherModes.setVisibility(View.VISIBLE);
                    PPModesActivity.this.ivMoreOption.setImageResource(R.drawable.more_options_up);
                    break;
                case R.id.rl_sleep:
                    {
                        // Unlike the other mode rows, this sets mModeChanged before the
                        // comparison. It therefore becomes true even when SLEEP is already current
                        // and the screen just finishes.
                        PPModesActivity.this.mModeChanged = true;
                        if (!PPModesActivity.this.mCurrentMode.equals("SLEEP")) {
                            PPModesActivity.this.mCurrentMode = "SLEEP";
                            PPModesActivity.this.updateModeIcons("SLEEP");
                            PPModesActivity.this.mSceneManager.changeScene(PPModesActivity.TAG, "SLEEP");
                            PPLoadingDialog.show(PPModesActivity.this.mContext, false);
                            break;
                        }
                        PPModesActivity.this.finish();
                        break;
                    }
                case R.id.rl_stay:
                    if (!PPModesActivity.this.mCurrentMode.equals("STAY")) {
                        PPModesActivity.this.mCurrentMode = "STAY";
                        PPModesActivity.this.mModeChanged = true;
                        PPModesActivity.this.updateModeIcons("STAY");
                        PPModesActivity.this.mSceneManager.changeScene(PPModesActivity.TAG, "STAY");
                        PPLoadingDialog.show(PPModesActivity.this.mContext, false);
                        break;
                    }
                    PPModesActivity.this.finish();
                    break;
                case R.id.rl_vacation:
                    if (!PPModesActivity.this.mCurrentMode.equals("VACATION")) {
                        PPModesActivity.this.mCurrentMode = "VACATION";
                        PPModesActivity.this.mModeChanged = true;
                        PPModesActivity.this.updateModeIcons("VACATION");
                        PPModesActivity.this.mSceneManager.changeScene(PPModesActivity.TAG, "VACATION");
                        PPLoadingDialog.show(PPModesActivity.this.mContext, false);
                        break;
                    }
                    PPModesActivity.this.finish();
                    break;
                case R.id.tb_geofencing_toggle_on_off:
                    // The toggle state has already changed by the time the click arrives, so
                    // handleGeofencingToggle reads the new checked value.
                    PPModesActivity.this.handleGeofencingToggle();
                    break;
                default:
                    break;
            }
        }
    };

    static {
        TAG = "PPModesActivity";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Android requires window features to be requested before setContentView. Calling it later
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modes_activity);
        mContext = this;
        initViews();
    }

    /**
     * Binds every view and only then calls updateModeIcons, which writes to many of these fields
     * and would fail if they were still unset. The listener is attached to all rows, the back
     * button, edit rules, the geofencing row and its toggle.
     */
    public void initViews() {
        ivHome = (ImageView) findViewById(R.id.iv_home);
        ivAway = (ImageView) findViewById(R.id.iv_away);
        ivSleep = (ImageView) findViewById(R.id.iv_sleep);
        ivVacation = (ImageView) findViewById(R.id.iv_vacation);
        ivStay = (ImageView) findViewById(R.id.iv_stay);
        ivMoreOption = (ImageView) findViewById(R.id.iv_more_option);
        llHome = (LinearLayout) findViewById(R.id.rl_home);
        llHome = (LinearLayout) findViewById(R.id.rl_home);
        llAway = (LinearLayout) findViewById(R.id.rl_away);
        llSleep = (LinearLayout) findViewById(R.id.rl_sleep);
        llVacation = (LinearLayout) findViewById(R.id.rl_vacation);
        llStay = (LinearLayout) findViewById(R.id.rl_stay);
        vOtherModes = findViewById(R.id.rl_other_modes);
        vMore = findViewById(R.id.rl_more);
        ivBack = (ImageView) findViewById(R.id.btn_back);
        btnEditRules = (Button) findViewById(R.id.btn_edit_rules);
        rlGeofencing = (RelativeLayout) findViewById(R.id.rl_geofencing);
        tbGeofencing = (ToggleButton) findViewById(R.id.tb_geofencing_toggle_on_off);
        tvGeofencingLabel = (TextView) findViewById(R.id.tv_geofencing_label);
        tvModeTitle = (TextView) findViewById(R.id.tv_mode_title);
        tvHomeSub = (TextView) findViewById(R.id.tv_home_sub);
        tvAwaySub = (TextView) findViewById(R.id.tv_away_sub);
        tvVacationSub = (TextView) findViewById(R.id.tv_vacation_sub);
        tvStaySub = (TextView) findViewById(R.id.tv_stay_sub);
        tvSleepSub = (TextView) findViewById(R.id.tv_sleep_sub);
        // Starts the screen on the scene already held by PPSceneManager. If that string matches
        // none of the five modes, the layout defaults stay and mCurrentMode keeps its initial
        // HOME.
        updateModeIcons(mSceneManager.getCurrentScene());
        llHome.setOnClickListener(mOnClickListener);
        llAway.setOnClickListener(mOnClickListener);
        llSleep.setOnClickListener(mOnClickListener);
        llVacation.setOnClickListener(mOnClickListener);
        llStay.setOnClickListener(mOnClickListener);
        vMore.setOnClickListener(mOnClickListener);
        ivBack.setOnClickListener(mOnClickListener);
        btnEditRules.setOnClickListener(mOnClickListener);
        rlGeofencing.setOnClickListener(mOnClickListener);
        tbGeofencing.setOnClickListener(mOnClickListener);
        TextView tvIcon = (TextView) findViewById(R.id.tv_icon);
        // Sets the text drawn with the app's icon typeface in this view.
        tvIcon.setTypeface(PPApp.iconTypeface);
        tvIcon.setText("\uea2e");
        // Called once per creation, after the views and listeners are in place.
        PPApp.preferences.syncSettings();
    }

    /**
     * Marks the given mode as selected by switching its icon to the on image and the others to
     * off, and sets the row backgrounds so the selected row stands out. HOME and AWAY collapse the
     * extra-modes panel and show the More row. VACATION, SLEEP and STAY expand the panel and hide
     * More, because the selected row sits inside it. An unrecognised mode leaves every view and
     * mCurrentMode unchanged.
     */
    private void updateModeIcons(String mode) {
        if ("HOME".equals(mode)) {
            mCurrentMode = "HOME";
            ivHome.setImageResource(R.drawable.home_on);
            ivAway.setImageResource(R.drawable.away_off);
            ivVacation.setImageResource(R.drawable.vacation_off);
            ivStay.setImageResource(R.drawable.stay_off);
            ivSleep.setImageResource(R.drawable.sleep_off);
            llHome.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            llAway.setBackgroundResource(R.drawable.list_modes_bg);
            vMore.setVisibility(View.VISIBLE);
            vMore.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            ivMoreOption.setImageResource(R.drawable.more_options_down);
            vOtherModes.setVisibility(View.GONE);
        } else if ("AWAY".equals(mode)) {
            mCurrentMode = "AWAY";
            ivHome.setImageResource(R.drawable.home_off);
            ivAway.setImageResource(R.drawable.away_on);
            ivVacation.setImageResource(R.drawable.vacation_off);
            ivStay.setImageResource(R.drawable.stay_off);
            ivSleep.setImageResource(R.drawable.sleep_off);
            llHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            llAway.setBackgroundResource(R.drawable.list_bg);
            vMore.setVisibility(View.VISIBLE);
            vMore.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            ivMoreOption.setImageResource(R.drawable.more_options_down);
            vOtherModes.setVisibility(View.GONE);
        } else if ("VACATION".equals(mode)) {
            mCurrentMode = "VACATION";
            ivHome.setImageResource(R.drawable.home_off);
            ivAway.setImageResource(R.drawable.away_off);
            ivVacation.setImageResource(R.drawable.vacation_on);
            ivStay.setImageResource(R.drawable.stay_off);
            ivSleep.setImageResource(R.drawable.sleep_off);
            llHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            llAway.setBackgroundResource(R.drawable.list_modes_bg);
            llVacation.setBackgroundResource(R.drawable.list_bg);
            llStay.setBackgroundResource(R.drawable.list_modes_bg);
            llSleep.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            vMore.setVisibility(View.GONE);
            vOtherModes.setVisibility(View.VISIBLE);
        } else if ("SLEEP".equals(mode)) {
            mCurrentMode = "SLEEP";
            ivHome.setImageResource(R.drawable.home_off);
            ivAway.setImageResource(R.drawable.away_off);
            ivVacation.setImageResource(R.drawable.vacation_off);
            ivStay.setImageResource(R.drawable.stay_off);
            ivSleep.setImageResource(R.drawable.sleep_on);
            llHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            llAway.setBackgroundResource(R.drawable.list_modes_bg);
            llVacation.setBackgroundResource(R.drawable.list_modes_bg);
            llStay.setBackgroundResource(R.drawable.list_modes_bg);
            llSleep.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            vMore.setVisibility(View.GONE);
            vOtherModes.setVisibility(View.VISIBLE);
        } else if ("STAY".equals(mode)) {
            mCurrentMode = "STAY";
            ivHome.setImageResource(R.drawable.home_off);
            ivAway.setImageResource(R.drawable.away_off);
            ivVacation.setImageResource(R.drawable.vacation_off);
            ivStay.setImageResource(R.drawable.stay_on);
            ivSleep.setImageResource(R.drawable.sleep_off);
            llHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            llAway.setBackgroundResource(R.drawable.list_modes_bg);
            llVacation.setBackgroundResource(R.drawable.list_modes_bg);
            llStay.setBackgroundResource(R.drawable.list_bg);
            llSleep.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            vMore.setVisibility(View.GONE);
            vOtherModes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to the toggle's current checked state. When it is checked and geofencing is not yet
     * enabled, it runs the same steps as the geofencing row: prompt, then a location check, then
     * enable. When it is checked and geofencing is already enabled, it does nothing. When it is
     * unchecked, it stores disabled, stops the service and updates the label.
     */
    private void handleGeofencingToggle() {
        if (tbGeofencing.isChecked()) {
            if (!PPApp.preferences.isGeofencingEnabled(PPApp.preferences.getUserId())) {
                if (!PPApp.preferences.isPermissionPrompted(PPApp.preferences.getUserId(), "Location")) {
                    showGeofencingPrompt();
                } else if (!PPUtil.isLocationServiceEnabled(mContext)) {
                    showLocationServicePrompt();
                } else {
                    PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                    tvGeofencingLabel.setText(String.format(mContext.getString(R.string.label_geofencing_enabled)));
                    startService(new Intent(this, PPGeofencingService.class));
                    startActivity(new Intent(this, PPGeofencingActivity.class));
                }
            }
        } else {
            PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), false);
            stopService(new Intent(this, PPGeofencingService.class));
            tvGeofencingLabel.setText(String.format(mContext.getString(R.string.label_geofencing_disabled)));
        }
    }

    /**
     * Registration must come before requestSoftwareSubscriptions, or its response would have no
     * handler to reach. It is repeated on every resume because onPause removes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mSubscriptionManager.registerHandler(mHandler, TAG);
        mSceneManager.registerHandler(mHandler, TAG);
        // Sets the toggle from the stored preference before calling handleGeofencingToggle. With
        // geofencing enabled the call changes nothing. With it disabled, the call stores disabled
        // again and stops the service.
        if (PPApp.preferences.isGeofencingEnabled(PPApp.preferences.getUserId())) {
            tbGeofencing.setChecked(true);
            tvGeofencingLabel.setText(String.format(mContext.getString(R.string.label_geofencing_enabled)));
            handleGeofencingToggle();
        } else {
            tbGeofencing.setChecked(false);
            tvGeofencingLabel.setText(String.format(mContext.getString(R.string.label_geofencing_disabled)));
            handleGeofencingToggle();
        }
        // Its success callback refreshes the title, icons and sub-labels using the new
        // subscription type.
        mSubscriptionManager.requestSoftwareSubscriptions(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes both handlers so manager results are not delivered while the screen is not in
        // the foreground.
        mSubscriptionManager.unregisterHandler(TAG);
        mSceneManager.unregisterHandler(TAG);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here prevents the dialogs from outliving the activity's window. The fields
        // are nulled so nothing reuses a dismissed dialog.
        super.onDestroy();
        if (mSharingDialog != null) {
            mSharingDialog.dismiss();
            mSharingDialog = null;
        }
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestSuccess(int reqId, int arg1, int arg2, Object obj, String tag) {
        if (reqId != REQ_POST_CHANGE_SCENE_AT_LOCATION) {
            if (reqId == REQ_GET_SOFTWARE_SUBSCRIPTIONS) {
                mSubscriptionType = mSubscriptionManager.getSubscriptionType();
                String scene = mSceneManager.getCurrentScene();
                updateModeTitle(scene);
                updateModeIcons(scene);
                updateSubLabels();
                Logger.d(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
            }
        } else {
            if (PPLoadingDialog.isShowing()) {
                PPLoadingDialog.dismiss();
            }
            handleSceneChangeResult();
            Logger.d(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
        }
    }

    @Override
    public void onRequestFailure(int reqId, int arg1, int arg2, Object obj, String tag) {
        if (PPLoadingDialog.isShowing()) {
            PPLoadingDialog.dismiss();
        }
        // The message comes from the handler's pool and is recycled before returning, so it must
        // not be kept beyond this method.
        Message message = mHandler.obtainMessage(reqId, arg1, arg2, obj);
        if (reqId != REQ_POST_CHANGE_SCENE_AT_LOCATION) {
            if (reqId == REQ_GET_SOFTWARE_SUBSCRIPTIONS) {
                Logger.e(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
            }
        } else {
            showErrorDialog(mContext.getString(R.string.modes_unable_to_update_try_again));
            Logger.e(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
        }
        message.recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other result leaves the toggle unchecked, as showGeofencingPrompt set it before
        // launching. The stored preference, written as true there, is set back to false when the
        // home-location setup does not return RESULT_OK.
        if (RESULT_OK == resultCode && REQUEST_INIT_HOME_LOCATION == requestCode) {
            PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
            tbGeofencing.setChecked(true);
            startService(new Intent(this, PPGeofencingService.class));
            tvGeofencingLabel.setText(String.format(mContext.getString(R.string.label_geofencing_enabled)));
        } else if (REQUEST_INIT_HOME_LOCATION == requestCode) {
            PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), false);
        }
    }

    /**
     * Gathers the friends attached to devices that began sharing and to devices that stopped
     * sharing, after the scene change. Each list is reduced to one entry per user id. The result
     * is either closing the screen when both lists are empty or showing the summary dialog.
     */
    private void handleSceneChangeResult() {
        PPSceneChangeResultModel result = PPSceneManager.getInstance().getSceneChangeResult();
        List<PPFriendsInfoModel> sharingFriends = new ArrayList<>();
        for (PPSceneChangeModel device : result.getSharedDevices()) {
            sharingFriends.addAll(device.getFriends());
        }
        int outer = 0;
        // Drop duplicate friends by user id
        for (int first = 0; first < sharingFriends.size(); first++) {
            for (int second = sharingFriends.size() - 1; second > first; second--) {
                if (sharingFriends.get(first).getUserID() == sharingFriends.get(second).getUserID()) {
                    sharingFriends.remove(second);
                }
            }
        }
        List<PPFriendsInfoModel> stoppedFriends = new ArrayList<>();
        for (PPSceneChangeModel device : result.getStopSharingDevices()) {
            stoppedFriends.addAll(device.getFriends());
        }
        // Applies the same first-occurrence deduplication to the stopped-sharing list, using
        // outer, which is still 0 at this point.
        for (; outer < stoppedFriends.size(); outer++) {
            for (int second = stoppedFriends.size() - 1; second > outer; second--) {
                if (stoppedFriends.get(outer).getUserID() == stoppedFriends.get(second).getUserID()) {
                    stoppedFriends.remove(second);
                }
            }
        }
        if (mModeChanged) {
            // Empties the list held by PPFriendsManager when a mode was picked on this screen.
            PPFriendsManager.getInstance().getFriends().clear();
        }
        // Both lists being empty means there is nothing to report, so the screen closes. Otherwise
        // the dialog's dismiss and cancel handlers close it.
        if (sharingFriends.size() <= 0 && stoppedFriends.size() <= 0) {
            finish();
        } else {
            showSharingDialog(sharingFriends, stoppedFriends);
        }
    }

    /**
     * With a subscription type of 2, HOME shows the disarmed title, AWAY and VACATION show the
     * full-armed title, and SLEEP and STAY show the part-armed title. Any other type falls back to
     * the home title for HOME, SLEEP and STAY and the away title for AWAY and VACATION. An
     * unrecognised mode leaves the title unchanged.
     */
    private void updateModeTitle(String mode) {
        if ("HOME".equals(mode)) {
            if (mSubscriptionType == 2) {
                tvModeTitle.setText(getString(R.string.modes_disarmed_title));
            } else {
                tvModeTitle.setText(getString(R.string.home_mode_title));
            }
        } else if ("AWAY".equals(mode)) {
            if (mSubscriptionType == 2) {
                tvModeTitle.setText(getString(R.string.modes_fullarmed_title));
            } else {
                tvModeTitle.setText(getString(R.string.away_mode_title));
            }
        } else if ("VACATION".equals(mode)) {
            if (mSubscriptionType == 2) {
                tvModeTitle.setText(getString(R.string.modes_fullarmed_title));
            } else {
                tvModeTitle.setText(getString(R.string.away_mode_title));
            }
        } else if ("SLEEP".equals(mode)) {
            if (mSubscriptionType == 2) {
                tvModeTitle.setText(getString(R.string.modes_partarmed_title));
            } else {
                tvModeTitle.setText(getString(R.string.home_mode_title));
            }
        } else if ("STAY".equals(mode)) {
            if (mSubscriptionType == 2) {
                tvModeTitle.setText(getString(R.string.modes_partarmed_title));
            } else {
                tvModeTitle.setText(getString(R.string.home_mode_title));
            }
        }
    }

    /**
     * Shows all five sub-labels only when the subscription type is 2 and hides them otherwise.
     */
    private void updateSubLabels() {
        if (mSubscriptionType == 2) {
            tvHomeSub.setVisibility(View.VISIBLE);
            tvAwaySub.setVisibility(View.VISIBLE);
            tvVacationSub.setVisibility(View.VISIBLE);
            tvSleepSub.setVisibility(View.VISIBLE);
            tvStaySub.setVisibility(View.VISIBLE);
        } else {
            tvHomeSub.setVisibility(View.GONE);
            tvAwaySub.setVisibility(View.GONE);
            tvVacationSub.setVisibility(View.GONE);
            tvSleepSub.setVisibility(View.GONE);
            tvStaySub.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be cancelled, so its Dismiss button, which finishes the activity, is the
     * only way out. It is stored in mErrorDialog for cleanup in onDestroy.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PPModesActivity.this.finish();
            }
        });
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    /**
     * Explains geofencing with the app name filled into the title and message. Every Yes path
     * marks the Location permission as prompted, so later taps skip this dialog. No only unchecks
     * the toggle and leaves the prompted flag unset, so the dialog appears again next time.
     */
    private void showGeofencingPrompt() {
        new AlertDialog.Builder(mContext)
                .setTitle(String.format(mContext.getString(R.string.prompt_geofencing_title), mContext.getString(R.string.app_name)))
                .setMessage(String.format(mContext.getString(R.string.prompt_geofencing_message),
                mContext.getString(R.string.app_name)))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If a home location is still needed and location services are on, the toggle is
                // unchecked and enabled is stored before the setup screen opens for a result.
                // onActivityResult then checks the toggle on RESULT_OK or stores disabled
                // otherwise.
                if (PPApp.preferences.needsHomeLocation(PPApp.preferences.getUserId())) {
                    if (!PPUtil.isLocationServiceEnabled(PPModesActivity.this.mContext)) {
                        PPModesActivity.this.showLocationServicePrompt();
                    } else {
                        PPModesActivity.this.tbGeofencing.setChecked(false);
                        PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                        Intent intent = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                        intent.putExtra("PPA_IS_INIT_HOME_LOCATION", true);
                        PPModesActivity.this.startActivityForResult(intent, REQUEST_INIT_HOME_LOCATION);
                    }
                } else if (!PPUtil.isLocationServiceEnabled(PPModesActivity.this.mContext)) {
                    PPModesActivity.this.showLocationServicePrompt();
                } else {
                    PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                    PPModesActivity.this.startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                    Intent intent = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                    PPModesActivity.this.startActivity(intent);
                    PPModesActivity.this.tvGeofencingLabel.setText(String.format(PPModesActivity.this.mContext.getString(R.string.label_geofencing_enabled)));
                }
                PPApp.preferences.setPermissionPrompted(PPApp.preferences.getUserId(), "Location", true);
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PPModesActivity.this.tbGeofencing.setChecked(false);
            }
        }).show();
    }

    /**
     * Both buttons uncheck the toggle. The settings button also opens the system location
     * settings, and after the user returns, onResume sets the toggle again from the stored
     * preference.
     */
    private void showLocationServicePrompt() {
        new AlertDialog.Builder(mContext)
                .setMessage(String.format(mContext.getString(R.string.turn_on_location_service),
                mContext.getString(R.string.app_name)))
                .setPositiveButton(R.string.setting_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PPModesActivity.this.tbGeofencing.setChecked(false);
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                PPModesActivity.this.startActivity(intent);
            }
        }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PPModesActivity.this.tbGeofencing.setChecked(false);
            }
        }).show();
    }

    /**
     * Builds one message from both lists. Friends who appear in both lists are removed from the
     * stopped list first, using the model's equals, so each person is counted only once. For
     * example, 2 sharing and 1 stopped produce the now-sharing text, "2", a space, the people
     * label, then the not-sharing text, a space, that friend's full name and two newlines, and
     * finally the tab-into-friends text.
     */
    public void showSharingDialog(List<PPFriendsInfoModel> sharingFriends, List<PPFriendsInfoModel> stoppedFriends) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringBuilder message = new StringBuilder();
        if (stoppedFriends != null && sharingFriends != null) {
            stoppedFriends.removeAll(sharingFriends);
        }
        int sharingCount = sharingFriends.size();
        if (sharingCount > 0) {
            message.append(getString(R.string.msg_now_sharing_device_alert));
            message.append(sharingCount);
            // Chooses the singular label only when the count is exactly 1.
            if (sharingCount == 1) {
                message.append(" ");
                message.append(getString(R.string.label_person));
            } else {
                message.append(" ");
                message.append(getString(R.string.label_people));
            }
        }
        int stoppedCount = stoppedFriends.size();
        if (stoppedCount > 0) {
            message.append(getString(R.string.msg_not_sharing_device_alert));
            // A single stopped friend is shown by full name, while two or more are shown as a
            // count. If that single entry is null, nothing follows the not-sharing text.
            if (stoppedCount == 1) {
                PPFriendsInfoModel friend = stoppedFriends.get(0);
                if (friend != null) {
                    message.append(" ");
                    message.append(friend.getFullName());
                    message.append('\n');
                    message.append('\n');
                }
            } else {
                message.append(stoppedCount);
                message.append(" ");
                message.append(getString(R.string.label_people));
            }
        }
        // The dialog is cancelable, and both Dismiss and cancelling, such as pressing back, finish
        // the activity.
        builder.setMessage(message.append(getString(R.string.msg_tab_into_friends)).toString()).setCancelable(true)
                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PPModesActivity.this.finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PPModesActivity.this.finish();
            }
        });
        // Stored so onDestroy can dismiss it.
        mSharingDialog = builder.create();
        mSharingDialog.show();
    }
}
