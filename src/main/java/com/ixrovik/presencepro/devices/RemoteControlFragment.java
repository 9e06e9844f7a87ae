/*
 * Drives a remote-control dashboard screen showing a mode title, rows for connected remote
 * cameras, friend share rows, server-defined UI screen rows and count badges. onStart wires the
 * views, registers the presenter with each data manager and starts a silent refresh that
 * re-requests user info, totals, UI screens, friends and devices every 10 seconds. Replies reach
 * onSuccess and onFailure by event id, which post reusable Runnables on the same presenter to
 * redraw sections from the managers' cached data. Some replies chain further requests: devices
 * lead to rules, and totals lead to the file list and then a user property. onPause empties the
 * presenter queue and unregisters; onResume re-registers and restarts the refresh loop at once.
 */
package com.ixrovik.presencepro.devices;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.devicelist.DeviceRowView;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.presencepro.widget.image.UrlImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceFileManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.manager.UserManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPRemoteControlDeviceViewModel;
import com.ixrovik.virtuoso.models.PPUIScreenItemModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements ResponseListener because the presenter field is built with this fragment as its
 * listener, so server results arrive in onSuccess and onFailure.
 */
public class RemoteControlFragment extends Fragment implements ResponseListener {
	
	/** 
	 * Constants
	 */
	private static final String TAG = "f";
	
	/** 
	 * System
	 */
	private static Context activityContext;

	/**
	 * UI Components
	 */
	private SwipeRefreshLayout	refreshLayout = null;
	/**
	 * Holds the friend share rows; populateFriends rebuilds it, and onActivityResult empties it
	 * after the modes screen returns.
	 */
	private LinearLayout sharesLayout = null;
	/**
	 * Holds one row per qualifying remote camera, rebuilt from scratch by populateCameras.
	 */
	private LinearLayout cameraLayout = null;
	/**
	 * Holds a separator plus item rows for each UI screen, rebuilt by populateScreens.
	 */
	private LinearLayout screenLayout = null;
	private RelativeLayout overlayLayout = null;
	private RelativeLayout overlayLayoutAlt = null;
	
	/**
	 * Rows that are both click targets and list backgrounds; devicesRow and friendsRow switch to a
	 * top-only background once rows are added beneath them.
	 */
	private View modeRow = null;
	private View devicesRow = null;
	private View rulesRow = null;
	private View friendsRow = null;
	private View localCameraRow = null;
	
	private String statusText = "";
	private String sessionText = "";
	private String userText = "";
	
	/**
	 * Count badges; countsRunnable fills the cameras, rules and friends badges and hides each one
	 * whose total is not above zero.
	 */
	private TextView camerasCountView = null;
	private TextView videosCountView = null;
	private TextView rulesCountView = null;
	private TextView friendsCountView = null;
	
	private TextView storageView = null;
	private TextView usageView = null;
	private TextView deviceCountView = null;
	private TextView screenCountView = null;
	private TextView eventCountView = null;
	private TextView alertCountView = null;

	
	/**
	 * Helpers
	 */
	private DeviceRowView deviceRowFactory;
	private List<PPRemoteControlDeviceViewModel> remoteDevices = null;
	/**
	 * Created in initViews; loads the icon image for each UI screen item row.
	 */
	private UrlImageLoader imageLoader;	// Custom image loading handler
	private TextView modeTitleView = null;
	private View rootView = null;
	/**
	 * The host activity's handler; clickListener sends it messages with what values 1, 2 and 3 for
	 * the devices, rules and friends rows.
	 */
	private Handler handler = null;
	/**
	 * Set in onStart and kept current by onConfigurationChanged.
	 */
	private boolean isPortrait = true;
	
	/**
	 * Each Runnable is created on its first schedule call and reused afterwards, so repeated calls
	 * post the same instance; this is what lets the refresh loop remove its own pending copies.
	 */
	private Runnable modelTitleRunnable = null;
	private Runnable devicesRunnable = null;
	private Runnable friendsRunnable = null;
	private Runnable screensRunnable = null;
	private Runnable countsRunnable = null;
	private Runnable silentRefreshRunnable = null;
	
	/**
	 * Contexts
	 */
	private final ResponseHandler presenter = new ResponseHandler(this);
	private final FriendManager friendManager = FriendManager.getInstance();
	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final DeviceFileManager deviceFileManager = DeviceFileManager.getInstance();
	private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
	private final UserManager userManager = UserManager.getInstance();
	private final RuleManager ruleManager = RuleManager.getInstance();
	/**
	 * Stopped in onPause.
	 */
	private ImageLoader universalImageLoader = ImageLoader.getInstance();	
	private DisplayImageOptions sessionHelper = null;
	
	private PPDeviceFileInfoModel selectedFile = null;
	/**
	 * Filled by parseProperties from the comma-separated property reply; it holds six empty
	 * strings when the reply is null or empty.
	 */
	private List<String>placeholderProperties = new ArrayList<String>();
	private boolean sharingFlag = false;
	/**
	 * Scratch flag for modelTitleRunnable; it is set inside one run and reset to false at the end
	 * of that run.
	 */
	private boolean sharingWithMeFlag = false;
	/**
	 * Together these gate the file list request in the totals reply; lastFileTotal starts at 0.
	 */
	private int lastFileTotal = 0;
	private int currentFileTotal = 0;
	
	/**
	 * Built once by showHelpOverlay and dismissed by the overlay background or the okay button.
	 */
	private Dialog helpDialog = null;
	
	/**
	 * Routes taps by view id. The mode row opens PPModesActivity for a result, and the devices,
	 * rules and friends rows post messages to the activity handler. The local camera row sends the
	 * same what = 1 message as the devices row, with the session's local-camera flag set first.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			switch(id){
				case R.id.rl_local_camera:
					PPApp.session.setLocalCameraSelected(true);
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.sendToTarget();
					break;
				case R.id.rl_remote_mode:
					// show/hide mode sharing view
					Intent intent = new Intent(activityContext, PPModesActivity.class);
					// Request code 1001 is matched in onActivityResult.
					startActivityForResult(intent, 1001);
					break;
				case R.id.rl_remote_devices:
					Message msg1 = handler.obtainMessage();
					msg1.what = 1;
					msg1.sendToTarget();
					break;
				case R.id.rl_remote_rules:
					Message msg2 = handler.obtainMessage();
					msg2.what = 2;
					msg2.sendToTarget();
					break;
				case R.id.rl_remote_friends:
					Message msg3 = handler.obtainMessage();
					msg3.what = 3;
					msg3.sendToTarget();
					break;
				// These ids exist only inside the help dialog's layout, so helpDialog is already
				// built when they are tapped. Clearing the session flag stops initViews from
				// showing the overlay on later starts.
				case R.id.rl_remote_control_overlayLayout:
				case R.id.btn_okay:
					helpDialog.dismiss();
					PPApp.session.setShowHelpOverlay(false);
					break;
				case R.id.iv_video_left_port:
				case R.id.iv_video_left_land:
					break;
				case R.id.iv_video_middle_land:
					break;
				case R.id.iv_video_right_land:
					break;
				case R.id.iv_video_left_port_space:
				case R.id.iv_video_left_land_space:
					break;
				case R.id.iv_video_middle_land_space:
					break;
				case R.id.iv_video_right_land_space:
				case R.id.iv_video_right_port:
					break;
			}
		}
	};
	
	
	/**
	 * Inflated without attaching to the container; the views are looked up later in onStart
	 * through getView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.remote_control_fragment, container, false);
	}
	
	/**
	 * Order matters here. activityContext and handler must be set before initViews, which inflates
	 * with the context and installs clickListener, and the listeners must be registered before
	 * refreshAll issues requests so their replies are received. The host must be a
	 * PresenceActivity, or the cast throws.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.setHasOptionsMenu(false);
		
		rootView = getView();
		activityContext = getActivity();
		handler = ((PresenceActivity) activityContext).getHandler();
		// Any orientation other than portrait, including undefined, counts as landscape here.
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// Finally, load our initial data
		registerListeners();
		initViews();
		refreshAll();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			isPortrait = false;
		}else {
			isPortrait = true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 1001) {
			sharesLayout.removeAllViews();
			sharesLayout.invalidate();
		}
	}
	
	/**
	 * Help overlay methods
	 */
	private void showHelpOverlay(){
		if (helpDialog == null){
			helpDialog = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
			helpDialog.setContentView(R.layout.help_overlay_remote_control);
			RelativeLayout overlayLayout = (RelativeLayout) helpDialog.findViewById(R.id.rl_remote_control_overlayLayout);
			ImageView arrowImageView = (ImageView) helpDialog.findViewById(R.id.iv_arrow_up);
			TextView helpTextView = (TextView) helpDialog.findViewById(R.id.tv_help_text);
			Button btnOkay = (Button) helpDialog.findViewById(R.id.btn_okay);
			helpTextView.setText(String.format(activityContext.getString(R.string.remote_control_helpoverlay), activityContext.getString(R.string.app_name)));
			
			helpTextView.setTypeface(PPApp.headingTypeface);
			
			arrowImageView.setScaleX(-1);
			
			overlayLayout.setOnClickListener(clickListener);
			btnOkay.setOnClickListener(clickListener);
			helpDialog.show();
		}
		
	}
	
	/**
	 * Check if we need to refresh any stores or use local values
	 */
	public void refreshAll(){
		if (!userSessionManager.isUserInfoLoaded()) {
			userSessionManager.requestUserInfo(TAG, null, null);
		} else {
			updateModelTitle();
		}
		if(userSessionManager.isDevicesLoaded())scheduleCounts();
		
		if (friendManager.getFriendsCount() > 0) {
			// The title wording depends on whether a friend is shared to, so it is recomputed
			// together with the friend rows.
			scheduleModelTitle();
			scheduleFriends();
		}
		if(userSessionManager.getUiScreens().size() > 0)scheduleScreens();
		if(deviceManager.getDeviceCount() > 0)scheduleDevices();
		
		// onResume also posts the same Runnable with delay 0; the first run removes the remaining
		// pending copy.
		scheduleRefresh(1000);
	}
	
	@Override
	public void onPause(){
		// Clearing the presenter queue also halts the silent refresh loop until onResume posts it
		// again.
		super.onPause();
		
		//Remove all pending messages in queue to prevent state loss and crash
		presenter.removeCallbacksAndMessages(null);
		
		unregisterListeners();
		universalImageLoader.stop();
		
		if(LoadingIndicator.isShowing()){
			LoadingIndicator.dismiss();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// On the first start this runs after onStart has already registered with the same key.
		registerListeners();
		
		// restart the silent refresh right away
		scheduleRefresh(0);
	}
	
	/**
	 * Register data handlers for requests coming back from presence server
	 */
	private void registerListeners(){
		// Registers the one presenter with all seven managers under TAG, so every reply funnels
		// into onSuccess and onFailure.
		friendManager.registerHandler(presenter, TAG);
		userSessionManager.registerHandler(presenter, TAG);
		deviceFileManager.registerHandler(presenter, TAG);
		deviceManager.registerHandler(presenter, TAG);
		userPropertyManager.registerHandler(presenter, TAG);
		userManager.registerHandler(presenter, TAG);
		ruleManager.registerHandler(presenter, TAG);
	}

	
	/**
	 * Unregister data sources for a given identity. Ensure that no server
	 * communication handlers are left listening.
	 */
	private void unregisterListeners(){
		deviceFileManager.unregisterHandler(TAG);
		friendManager.unregisterHandler(TAG);
		userSessionManager.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
		userPropertyManager.unregisterHandler(TAG);
		userManager.unregisterHandler(TAG);
		ruleManager.unregisterHandler(TAG);
	}
	
	/**
	 * Initialize all fields and assign implementations all directly related to UI components.
	 * This method is strictly meant for assigning object implementations (non-data based) only
	 */
	public void initViews(){
		// Add any custom controls and data objects here!
		deviceRowFactory = new DeviceRowView();
		imageLoader = new UrlImageLoader(activityContext);	// Custom image loader
		
		// Setup swipe layout and refresh listeners
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_remote_layout);
		// The swipe spinner is stopped by the next device or rules reply, or by a device failure.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		// A swipe triggers the silent refresh after a short delay
        		scheduleRefresh(500);
        	}
        });
		
		modeRow = rootView.findViewById(R.id.rl_remote_mode);
		// Each row starts with a fully rounded background; populateCameras and populateFriends
		// change devicesRow and friendsRow to top-only when rows appear below them.
		modeRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		
		devicesRow = rootView.findViewById(R.id.rl_remote_devices);
		devicesRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		
		rulesRow = rootView.findViewById(R.id.rl_remote_rules);
		rulesRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		
		friendsRow = rootView.findViewById(R.id.rl_remote_friends);
		friendsRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		
		// Each icon is a glyph code point drawn with PPApp.iconTypeface rather than an image.
		TextView modeIconView = (TextView) rootView.findViewById(R.id.iv_mode_icon);
		modeIconView.setTypeface(PPApp.iconTypeface);
		modeIconView.setText("\uea40");
		
		TextView camerasIconView = (TextView) rootView.findViewById(R.id.iv_cameras_icon);
		camerasIconView.setTypeface(PPApp.iconTypeface);
		camerasIconView.setText("\uea6a");
		
		TextView localCameraIconView = (TextView) rootView.findViewById(R.id.iv_local_camera_icon);
		localCameraIconView.setTypeface(PPApp.iconTypeface);
		localCameraIconView.setText("\uea16");
		
		TextView rulesIconView = (TextView) rootView.findViewById(R.id.iv_rules_icon);
		rulesIconView.setTypeface(PPApp.iconTypeface);
		rulesIconView.setText("\uea55");
		
		TextView friendsIconView = (TextView) rootView.findViewById(R.id.iv_friends_icon);
		friendsIconView.setTypeface(PPApp.iconTypeface);
		friendsIconView.setText("\uea2c");
		
		localCameraRow = rootView.findViewById(R.id.rl_local_camera);
		
		
		// set placeholder values for first launch
		initPlaceholder();
		
		camerasCountView = (TextView) rootView.findViewById(R.id.tv_cameras_count);
		videosCountView = (TextView) rootView.findViewById(R.id.tv_videos_count);
		rulesCountView = (TextView) rootView.findViewById(R.id.tv_rules_count);
		friendsCountView = (TextView) rootView.findViewById(R.id.tv_friends_count);
		
		localCameraRow.setBackgroundResource(R.drawable.list_bg_bottom);
		
		modeTitleView = (TextView) modeRow.findViewById(R.id.tv_mode_title);
		// Shows the loading text until updateModelTitle or modelTitleRunnable replaces it with the
		// current mode.
		modeTitleView.setText(PPApp.appContext.getString(R.string.loading));
		
		modeRow.setOnClickListener(clickListener);
		devicesRow.setOnClickListener(clickListener);
		localCameraRow.setOnClickListener(clickListener);
		rulesRow.setOnClickListener(clickListener);
		friendsRow.setOnClickListener(clickListener);
		
		sharesLayout = (LinearLayout) rootView.findViewById(R.id.lv_shares);
		cameraLayout = (LinearLayout) rootView.findViewById(R.id.ll_remote_cameras);
		screenLayout = (LinearLayout) rootView.findViewById(R.id.ll_remote_screens);
		
		if(LoadingIndicator.isShowing()){
			LoadingIndicator.dismiss();
		}
		
		LoadingIndicator.show(activityContext, false);
		
		if (PPApp.session.shouldShowHelpOverlay()) showHelpOverlay();
	}
	
	
	/**
	 * Clears and rebuilds the whole section. Each screen adds a separator titled with its section
	 * name, then one row per item, each followed by a one-pixel blue line. Tapping a row opens
	 * PPDeviceWebViewActivity with a bundle built from the session, the item and the enclosing
	 * screen. With no screens cached, the section is just left empty.
	 */
	public void populateScreens(){
		screenLayout.removeAllViews();
		
		if(userSessionManager.getUiScreens().size() > 0){
						
			LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for(final PPUIScreenModel screenModel : userSessionManager.getUiScreens()){
					
					View vr = inflater.inflate(R.layout.common_list_seperator, null);
					TextView slotNoTextView = (TextView) vr.findViewById(R.id.tv_separator_title);
					slotNoTextView.setText(screenModel.sSectionName);
					
					screenLayout.addView(vr);  
					
					Logger.debug("UIScreenParsing", "separator = " + screenModel.sSectionName);
								
						if(screenModel.getUIScreenItemModel().size() > 0){
							// icnt counts rows within the current screen only. With three items,
							// rows 0 and 1 get list_bg and row 2 gets list_bg_bottom.
							int icnt = 0;
							for(final PPUIScreenItemModel itemModel : screenModel.getUIScreenItemModel()){
									View listView = inflater.inflate(R.layout.device_list_row, null);
									View row_layout = listView.findViewById(R.id.rl_row_layout);
									final TextView camName = (TextView) listView.findViewById(R.id.tv_location);
									final TextView camStatus = (TextView) listView.findViewById(R.id.tv_status);
									// The text thumbnail is hidden and the ImageView shown,
									// because screen items always use a loaded icon image.
									TextView txtCamThumbnail = (TextView) listView.findViewById(R.id.iv_cam_thumbnail);
									txtCamThumbnail.setVisibility(View.GONE);
									ImageView camThumbnail = (ImageView) listView.findViewById(R.id.iv_image_loader);
									camThumbnail.setVisibility(View.VISIBLE);
									camName.setText(itemModel.getItemName());
									camStatus.setText(itemModel.getItemDetails());
									
									String strUri = PPApp.session.getBaseUrl();
									// The icon URL is the session base URL plus "/img/enterprise/"
									// plus the item's icon name.
									strUri += "/img/enterprise/" + itemModel.getItemIcons();    
									imageLoader.displayImage(strUri, camThumbnail);
									
									Logger.debug(TAG, "ThumbNailUrl = " + strUri);
									
									listView.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View arg0) {
											Intent deviceIntent = new Intent(activityContext, PPDeviceWebViewActivity.class);
											
											// before creating activity package current device info for later use
											Bundle deviceBundle = new Bundle();
											deviceBundle.putString("baseUrl", PPApp.session.getBaseUrl());
											deviceBundle.putString("deviceType", Integer.toString(99999));
											deviceBundle.putString("locationId", PPApp.session.getLocationId());
											deviceBundle.putString("deviceId", "0");
											deviceBundle.putString("product", itemModel.getItemProduct());
											deviceBundle.putString("deviceTitle", itemModel.getItemName());
											deviceBundle.putString("orgId", screenModel.sOrganizationId);
											deviceIntent.putExtras(deviceBundle);
											
											// fire device screen activity
											startActivity(deviceIntent);
										}
									});
									
									
								 // The last row gets the bottom background, all others the regular one
								 if(icnt == (screenModel.getUIScreenItemModel().size() - 1)){
									 row_layout.setBackgroundResource(R.drawable.list_bg_bottom);
								 } else {
									 row_layout.setBackgroundResource(R.drawable.list_bg);
								 }
								 
								 icnt++;
								 screenLayout.addView(listView);
								 
								// Add thin line separators between rows
									View v = new View(activityContext);  
									// The height is 1 raw pixel, not converted from dp.
									v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));  
									v.setBackgroundColor(getResources().getColor(R.color.presence_blue)); 
									screenLayout.addView(v);	 
							}
						}
				}
		}
		
	}
	
	/**
	 * Clears the section and adds one DeviceRowView row, with a 2 dp top margin, for each
	 * connected device of the four listed types that is not this phone's device. A row gets the
	 * bottom background when the running count reaches the countOnlineCameras total, which happens
	 * on the last qualifying row. For example, with three qualifying cameras only the third gets
	 * list_bg_bottom. devicesRow switches to a top-only background once any row has been added.
	 */
	public void populateCameras() {
		// Id of this device for the current user (null when this phone has none). Matching entries
		// are left out, so the local camera never shows up as a remote one.
		String currentDeviceId = PPApp.session.getLocalDeviceId(PPApp.session.getUserId());
		int camCnt = 0;
		View listView = null;
		cameraLayout.removeAllViews();
		
		if(remoteDevices != null) remoteDevices.clear();
		
		for(PPDeviceInfoModel deviceModel : deviceManager.getDevices()) {
			// connected camera types, excluding this device
			if(deviceModel.bConnected && 
					(deviceModel.nDeviceType == 130 || 
					 deviceModel.nDeviceType == 10017 || 
					 deviceModel.nDeviceType == 10034 ||
					 deviceModel.nDeviceType == 10033)) {
				if(!deviceModel.sDeviceId.equals(currentDeviceId)){
					camCnt++;
					listView = deviceRowFactory.getView(activityContext, deviceModel);
				}
			}
			
			// listView is non-null only for a device that passed the filter in this iteration,
			// because it is reset to null at the end of every pass.
			if (listView != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = (int) dpToPx(activityContext, 2);
				
				// Rescans the whole device list for each added row to find the total to compare
				// with camCnt.
				if(this.countOnlineCameras(deviceManager.getDevices()) == camCnt){
					listView.findViewById(R.id.rl_row_layout).setBackgroundResource(R.drawable.list_bg_bottom);
				} 
				
				cameraLayout.addView(listView, params);
			}
			
			if(camCnt > 0){
				devicesRow.setBackgroundResource(R.drawable.list_bg_top);
			}
			
			listView = null;
		}
	}
	
	/**
	 * Counts with exactly the same filter as populateCameras. If only one of them changes, the
	 * bottom background lands on the wrong row or on none.
	 */
	private int countOnlineCameras(List<PPDeviceInfoModel> devices){
		String currentDeviceId = PPApp.session.getLocalDeviceId(PPApp.session.getUserId());
		int camCnt = 0;
		
		for(PPDeviceInfoModel deviceModel : devices) {
			if(deviceModel.bConnected && 
					(deviceModel.nDeviceType == 130 || 
					 deviceModel.nDeviceType == 10017 || 
					 deviceModel.nDeviceType == 10034 ||
					 deviceModel.nDeviceType == 10033)) {
				if(!deviceModel.sDeviceId.equals(currentDeviceId)){
					camCnt++;
				}
			}
		}
		return camCnt;
	}
	
	/**
	 * Multiplies dp by the display density; for example, 2 dp at density 3.0 gives 6.0 px, and the
	 * caller truncates to int.
	 */
	private static float dpToPx(Context context, float valueInDp) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}
	
	/**
	 * Populate the friends/stream tab container
	 * with friend invites/shares
	 */
	public void populateFriends() {
		LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View friendLayout = null;
		sharesLayout.removeAllViews();
		
		for(final PPFriendsInfoModel model : friendManager.getFriends()) {
			if (!model.isBlocked() && !model.getEmail().contains("+")) {
				
				if (model.isCurrentlySharedTo()){
					friendLayout = inflater.inflate(R.layout.layout_remote_control_friends_row, null);
					friendLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);
					friendLayout.getBackground().setAlpha(128);
					
					TextView friendName = (TextView) friendLayout.findViewById(R.id.tv_friend_name);
					friendName.setText(String.format(PPApp.appContext.getString(R.string.label_sharing_with), model.getFullName()));
					
					friendLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							friendManager.selectFriend(model.getFriendshipID());
							Intent intent = new Intent(activityContext, PPFriendInfoActivity.class);
							activityContext.startActivity(intent);
						}
					});
					
					friendsRow.setBackgroundResource(R.drawable.list_bg_top);
					
					sharesLayout.addView(friendLayout);
				}
				
				if (model.isCurrentlySharing()) {
					friendLayout = inflater.inflate(R.layout.layout_remote_control_friends_row, null);
					friendLayout.setBackgroundResource(R.drawable.bg_rect_light_blue);
					friendLayout.getBackground().setAlpha(128);
					
					TextView friendName = (TextView) friendLayout.findViewById(R.id.tv_friend_name);
					friendName.setText(model.getFullName() + " " + activityContext.getResources().getString(R.string.sharing_with_you));
					
					friendLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							friendManager.selectFriend(model.getFriendshipID());
							Intent intent = new Intent(activityContext, PPFriendSharingWithMeActivity.class);
							activityContext.startActivity(intent);
						}
					});

					friendsRow.setBackgroundResource(R.drawable.list_bg_top);
							
					sharesLayout.addView(friendLayout);
				}
			}
		}
		
		// friendLayout is never reset inside the loop, so this restyles the last row added with
		// the rounded bottom background; with no rows it stays null and nothing changes.
		if(friendLayout != null) friendLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom_s);
	}
	
	/**
	 * Produces "<mode> <label_model>"; used when user info is already loaded at refreshAll.
	 */
	public void updateModelTitle(){
		String currentMode = (userSessionManager.getCurrentModeReadable());
		String stateLabel = PPApp.appContext.getString(R.string.label_model);
		modeTitleView.setText(currentMode + " " + stateLabel);
	}
	
	/**
	 * The posted run uses label_model_sharing if any friend is currently shared to and label_model
	 * otherwise, stopping at the first match. The flag is cleared at the end so the next run
	 * starts from false.
	 */
	public void scheduleModelTitle(){
		if(modelTitleRunnable == null){
			modelTitleRunnable = new Runnable() {
				@Override
				public void run() {
					for(final PPFriendsInfoModel model : friendManager.getFriends()) {
						if(model.isCurrentlySharedTo()){
							String currentMode = (userSessionManager.getCurrentModeReadable());
							String stateLabel = PPApp.appContext.getString(R.string.label_model_sharing);
							
							sharingWithMeFlag = true;
							
							modeTitleView.setText(currentMode + " " + stateLabel);
							break;
						} 
					}
					
					if(!sharingWithMeFlag){
						String currentMode = (userSessionManager.getCurrentModeReadable());
						String stateLabel = PPApp.appContext.getString(R.string.label_model);
						
						modeTitleView.setText(currentMode + " " + stateLabel);
					}
					
					sharingWithMeFlag = false;
				}
			};
		}
		
		presenter.post(modelTitleRunnable);
	}
	
	public void scheduleScreens(){
		if(screensRunnable == null){
			screensRunnable = new Runnable() {
				@Override
				public void run() {
					populateScreens();
				}
			};
		}			
		presenter.post(screensRunnable);
	}
	
	/**
	 * Each run requests user info, totals, UI screens, friends and devices, whose replies arrive
	 * in onSuccess. It then reposts itself 10000 ms later. If a request throws, the repost is
	 * skipped and the loop resumes only when scheduleRefresh is called again, for example from
	 * onResume or a swipe.
	 */
	public void scheduleRefresh(int delay){
		if(silentRefreshRunnable == null){
			silentRefreshRunnable = new Runnable() {
				@Override
				public void run() {
					try{
						// User Info
						userSessionManager.requestUserInfo(TAG, null, null);
						
						// Presence model
						userSessionManager.requestUserTotals(TAG);
						userSessionManager.requestUiScreens(TAG, "presence-web", null);
						// Share requests (friends)
						friendManager.requestFriends(TAG, "true");
						// refresh device list
						deviceManager.requestDevices(TAG);
						
						// reschedule self
						presenter.removeCallbacks(this);
						// repeat every 10 seconds
						scheduleRefresh(10000);
					} catch (Exception e){
						Logger.error("PPRemoteControl", "UNABLE TO RUN SILENT REFRESH...");
					}
				}
			};
		}
		
		// The delay is in milliseconds. Calling this twice queues two posts until a run removes
		// the other one.
		presenter.postDelayed(silentRefreshRunnable, delay);
	}
	
	/**
	 * Camera and rules totals come from PPApp.session and the friends total from the user totals.
	 * Posting on the presenter lets any reply refresh all three badges with one reused Runnable.
	 */
	public void scheduleCounts(){
		if(countsRunnable == null){
			countsRunnable = new Runnable() {
				@Override
				public void run() {
					int deviceTotal  = PPApp.session.getCamerasTotal();
					if (deviceTotal > 0){
						camerasCountView.setText(Integer.toString(deviceTotal));
						camerasCountView.setVisibility(View.VISIBLE);
					} else {
						camerasCountView.setVisibility(View.GONE);
					}
					
					int rulesTotal  = PPApp.session.getRulesTotal();
					if (rulesTotal > 0){
						rulesCountView.setText(Integer.toString(rulesTotal));
						rulesCountView.setVisibility(View.VISIBLE);
					} else {
						rulesCountView.setVisibility(View.GONE);
					}
					
					int friendsTotal  = userSessionManager.getUserTotals().getFriendsTotal();
					if (friendsTotal > 0){
						friendsCountView.setText(Integer.toString(friendsTotal));
						friendsCountView.setVisibility(View.VISIBLE);
					} else {
						friendsCountView.setVisibility(View.GONE);
					}
				}
			};
		}
		presenter.post(countsRunnable);
	}

	/**
	 * Populates only when the friends total is above zero; at zero the rows already shown are left
	 * as they are.
	 */
	public void scheduleFriends(){
		if(friendsRunnable == null){
			friendsRunnable = new Runnable() {
				@Override
				public void run() {
					if (userSessionManager.getUserTotals().getFriendsTotal() > 0)populateFriends();
					
				}
			};
		}
		presenter.post(friendsRunnable);
	}
	
	/**
	 * Like scheduleFriends, this is gated on a total, here the devices total; at zero the camera
	 * rows are not rebuilt.
	 */
	public void scheduleDevices(){
		if(devicesRunnable == null){
			devicesRunnable = new Runnable() {
				@Override
				public void run() {
					if(userSessionManager.getUserTotals().getDevicesTotal() > 0)populateCameras();
				}
			};	
		}
		presenter.post(devicesRunnable);
	}

	/**
	 * Dispatches by event id. Any exception in a branch is caught and logged, so a malformed reply
	 * stops only that branch.
	 */
	@Override
	public void onSuccess(int eventId, int index, int value, Object object, String message) {
		try {
			switch(eventId) {

				/**
				 * [PPFriendsInfoModel] - Polling invites/shares with user (friend invites/shares)
				 */
				case 291:	// REQ_GET_FRIENDS_REMOTE
					Logger.debug(TAG, "REQ_GET_FRIENDS_REMOTE SUCCESS");
					scheduleModelTitle();	// check if user is sharing their model
					scheduleFriends(); // populate remote control friends view
					// update notification
					scheduleCounts();
					break;

				/**
				 * [PPDeviceInfoModel] - Polling available devices on user account
				 */
				case 151:	// REQ_GET_DEVICE
					// The first device reply clears the indicator that initViews showed.
					if(LoadingIndicator.isShowing()){
						LoadingIndicator.dismiss();
					}
					Logger.debug(TAG, "REQ_GET_DEVICE SUCCESS");
					scheduleDevices();	
					
					if(refreshLayout.isRefreshing()){
						refreshLayout.setRefreshing(false);
					}
					
					// Rules are requested after every device reply, so the rules badge follows
					// each refresh cycle.
					ruleManager.requestRules(TAG, true);
					break;
					
				/**
				 * [PPRule] - Silent polling to refresh number of rules
				 */
				case 234:	// REQ_GET_RULES
					if(LoadingIndicator.isShowing()){
						LoadingIndicator.dismiss();
					}
					Logger.debug(TAG, "REQ_GET_RULES SUCCESS");
					if(refreshLayout.isRefreshing()){
						refreshLayout.setRefreshing(false);
					}
					//update notification
					scheduleCounts();
					break;

				case 200:	// REQ_GET_SYSTEM_OR_USER_PROPERTY
					if(LoadingIndicator.isShowing()){
						LoadingIndicator.dismiss();
					}
					// The property text is parsed into placeholderProperties before
					// refreshPlaceholder reads it.
					parseProperties(object);
					refreshPlaceholder();
					Logger.debug(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY SUCCESS");
					break;

				case 121:	// REQ_USER_INFO
					Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
					break;
					
				case 246:	// REQ_GET_USER_TOTALS
					// update counts
					scheduleCounts();
					// The device and share rows are gated on these totals, so a device or friends
					// list that arrived before them is drawn now.
					scheduleDevices();
					scheduleFriends();
					
					// get next step
					currentFileTotal = userSessionManager.getUserTotals().getFilesTotal();
					if(currentFileTotal != lastFileTotal || currentFileTotal == 0){
						lastFileTotal = currentFileTotal;
						deviceFileManager.requestDeviceFileInfo2(TAG, 3, 0, "files", "creationTime", "desc");
					}	
					Logger.debug(TAG, "REQ_GET_USER_TOTALS SUCCESS");
					break;
				/**
				 * [PPDeviceFileInfoModel] - Polling device files info for filter
				 */
				case 211:	// REQ_GET_DEVICE_FILE_LIST
					// Continues the chain of totals (246), then file list (211), then user
					// property (200), whose reply reaches parseProperties.
					userPropertyManager.requestUserProperty(TAG, "getting-started-video-array");
					Logger.debug(TAG, "REQ_GET_DEVICE_FILE_LIST SUCCESS");
					// get next step
					scheduleCounts();
					break;
					
					
				case 245:	// REQ_GET_UISCREEN
					Logger.debug(TAG, "REQ_GET_UISCREEN SUCCESS");
					scheduleScreens();
					scheduleCounts();
					break;

				default: Logger.error(TAG, "Unknown message in REMOTE server communications handler. #" + eventId);
						 break;
			}
		} catch(Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "ERROR ON RESULT SUCCESS HANDLING!");
		}
	}

	@Override
	public void onFailure(int eventId, int index, int value, Object object, String message) {
		try {
			if(LoadingIndicator.isShowing()){
				LoadingIndicator.dismiss();
			}
			switch(eventId) {

				case 291:	// REQ_GET_FRIENDS_REMOTE
					Logger.error(TAG, "REQ_GET_FRIENDS_REMOTE ERROR");
					break;

				case 151:	// REQ_GET_DEVICE
					Logger.error(TAG, "REQ_GET_DEVICE ERROR");
					// Only a device failure stops the swipe spinner; a rules failure (234) has no
					// case and falls to the default log.
					if(refreshLayout.isRefreshing()){
						refreshLayout.setRefreshing(false);
					}
					break;
					
				case 200:	// REQ_GET_SYSTEM_OR_USER_PROPERTY
					Logger.error(TAG, "REQ_GET_SYSTEM_OR_USER_PROPERTY ERROR");
					break;

				case 121:	// REQ_USER_INFO
					Logger.error(TAG, "REQ_USER_INFO ERROR");
					break;
					
				case 246:	// REQ_GET_USER_TOTALS
					Logger.error(TAG, "REQ_GET_USER_TOTALS ERROR");
					break;
					
				case 203:	// REQ_PUT_UPDATE_USER_PROPERTY
					Logger.error(TAG, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
					break;
					
				case 211:	// REQ_GET_DEVICE_FILE_LIST
					Logger.error(TAG, "REQ_GET_DEVICE_FILE_LIST ERROR");
					break;
					
				case 245:	// REQ_GET_UISCREEN
					Logger.error(TAG, "REQ_GET_UISCREEN ERROR");
					break;
					
				default: Logger.error(TAG, "Unknown message in REMOTE server communications handler. #" + eventId);
						 break;
			}
		} catch(Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "ERROR ON RESULT FAILURE HANDLING!");
		}
	}
	
	/**
	 * Simple list of properties polled from user or system.
	 * @param object
	 */
	private void parseProperties(Object object){
		if(object != null) {						// Has data
			String placeholderCSV = object.toString();

			if(!placeholderCSV.equals("")) {		// Has values
				// Copy into a modifiable list so later responses can clear it
				placeholderProperties = new ArrayList<String>(Arrays.asList(placeholderCSV.split(",")));
			} else {
				// Clear the list if it is populated with values
				if(!placeholderProperties.isEmpty())placeholderProperties.clear();

				// Add 6 empty strings
				for(int cnt = 0; cnt < 6; cnt++) {
					// The list was just cleared, so inserting at index cnt appends, leaving
					// exactly six entries.
					placeholderProperties.add(cnt, "");
				}
			}
		} else {
			// Clear the list if it is populated with values
			if(!placeholderProperties.isEmpty())placeholderProperties.clear();

			// Add 6 empty strings
			for(int cnt = 0; cnt < 6; cnt++) {
				placeholderProperties.add(cnt, "");
			}
		}
	}
	
	private void initPlaceholder(){
		
	}
	
	public void refreshPlaceholder(){
		
	}
}
