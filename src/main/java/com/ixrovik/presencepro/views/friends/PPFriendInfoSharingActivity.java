/*
 * Lets the user choose which scenes (HOME, AWAY, VACATION, SLEEP, STAY) the selected devices are
 * shared in with one friend, then saves that choice to the server. It reads the friend and the
 * device selection from the FriendManager singleton; the friend info screen opens it only when the
 * selection is non-empty. The boxes are pre-ticked only when exactly one device is selected.
 * Saving is a chain driven by sharedDevices, sharedIndex and updateJson: with no box ticked it
 * unshares the selected shared devices one per reply, and otherwise it sends a single friendship
 * update. onSuccess advances the chain, and the screen finishes after the last step.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.loader.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.ArrayList;
import java.util.List;

public class PPFriendInfoSharingActivity extends Activity implements ResponseListener {

    private static final String TAG = PPFriendInfoSharingActivity.class.getSimpleName();

	private TextView descriptionView;
	private TextView deviceIconView;
	private CheckBox homeCheck;
	private CheckBox awayCheck;
	private CheckBox sleepCheck;
	private CheckBox vacationCheck;
	private CheckBox stayCheck;

	private LinearLayout homeRow;
	private LinearLayout awayRow;
	private LinearLayout sleepRow;
	private LinearLayout vacationRow;
	private LinearLayout stayRow;
	
	private Button saveButton;
	private Button backButton;

	private Context context;

	PPFriendsInfoModel friendInfo = null;

	public ImageLoader progressHelper;
	private final FriendManager friendManager = FriendManager.getInstance();
	private final ResponseHandler friendsService = new ResponseHandler(this);

	/**
	 * The friend's shared devices still to unshare, or null when there are none; sharedIndex
	 * points at the next one and goes up once per shareNextDevice call.
	 */
	private List<PPSharedDeviceModel> sharedDevices = null;
	/**
	 * Built only when at least one scene is ticked. When it is null, the chain finishes the screen
	 * instead of sending an update.
	 */
	private JSONObject updateJson = null;
	private int sharedIndex = 0;
	
	private Handler handler = new Handler();
	private Runnable pendingRunnable = null;
	
	/* ********************** LIFECYCLE EVENTS *********************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_info_sharing);

		context = this;

		initViews();
	}

	public void initViews() {
		descriptionView = (TextView) findViewById(R.id.tv_share);
		deviceIconView = (TextView) findViewById(R.id.iv_device_icon);
        deviceIconView.setTypeface(PPApp.iconTypeface);
        
		homeCheck = (CheckBox) findViewById(R.id.cb_home);
		awayCheck = (CheckBox) findViewById(R.id.cb_away);
		sleepCheck = (CheckBox) findViewById(R.id.cb_sleep);
		vacationCheck = (CheckBox) findViewById(R.id.cb_vacation);
		stayCheck = (CheckBox) findViewById(R.id.cb_stay);

		homeRow = (LinearLayout) findViewById(R.id.ll_row_home);
		homeRow.setBackgroundResource(R.drawable.list_bg_top);
		awayRow = (LinearLayout) findViewById(R.id.ll_row_away);
		awayRow.setBackgroundResource(R.drawable.list_bg);
		sleepRow = (LinearLayout) findViewById(R.id.ll_row_sleep);
		sleepRow.setBackgroundResource(R.drawable.list_bg);
		vacationRow = (LinearLayout) findViewById(R.id.ll_row_vacation);
		vacationRow.setBackgroundResource(R.drawable.list_bg);
		stayRow = (LinearLayout) findViewById(R.id.ll_row_stay);
		stayRow.setBackgroundResource(R.drawable.list_bg_bottom);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(clickListener);

		// grab friend model passes down the hierarchy
		friendInfo = friendManager.getFriendInfo();

		// Assumes friendInfo is non-null and at least one device is selected, since both are
		// dereferenced here and in the get(0) calls below.
		StringBuilder friendStringBuilder = new StringBuilder();
		friendStringBuilder.append(friendInfo.getFullName());

		StringBuilder deviceStringBuilder = new StringBuilder();

		int index = 1;
		int devicesCount = friendManager.getSelectedDevices().size();
		
		// Joins the device names. For A, B, C the steps give "A," then "B" then " and C", which
		// makes "A,B and C". For A, B: index 1 is not below 1, so "A", then " and B". For four
		// devices the result is "A,B,C and D".
		if ( devicesCount > 1 ) {
			for ( PPDeviceInfoModel deviceInfo :  friendManager.getSelectedDevices() ) {
				if ( index == devicesCount) {
					deviceStringBuilder.append(" ");
					deviceStringBuilder.append(getString(R.string.friend_share_mode_and));
					deviceStringBuilder.append(" ");
					deviceStringBuilder.append(deviceInfo.sDescription);
				} else if ( index < devicesCount - 1 ) {
					deviceStringBuilder.append(deviceInfo.sDescription);
					deviceStringBuilder.append(",");
				} else {
					deviceStringBuilder.append(deviceInfo.sDescription);
				}
				
				index++;
			}
		} else {
			deviceStringBuilder.append( friendManager.getSelectedDevices().get(0).sDescription );
		}

		// The format string takes the device list first and the friend's name second.
		descriptionView.setText(String.format(context.getString(R.string.friends_friend_info_sharing_details), deviceStringBuilder.toString(), friendStringBuilder.toString()));
		
		progressHelper = new ImageLoader(this);
		
		// Prepare device info header
		setDeviceIcon(deviceIconView);
		updateSceneChecks(devicesCount);

		homeCheck.setOnClickListener(clickListener);
		awayCheck.setOnClickListener(clickListener);
		sleepCheck.setOnClickListener(clickListener);
		vacationCheck.setOnClickListener(clickListener);
		stayCheck.setOnClickListener(clickListener);
		
		homeRow.setOnClickListener(clickListener);
		awayRow.setOnClickListener(clickListener);
		sleepRow.setOnClickListener(clickListener);
		vacationRow.setOnClickListener(clickListener);
		stayRow.setOnClickListener(clickListener);
	}

	private void setDeviceIcon(TextView deviceIconView) {
		
		// The icon is taken from the first selected device only, even when several devices are
		// selected.
		PPDeviceInfoModel deviceInfo = friendManager.getSelectedDevices().get(0);
		deviceIconView.setText(DeviceManager.getInstance().getIconForType(deviceInfo.nDeviceType));
	}

	public void updateSceneChecks(int selectedCount) {
		// form ticks for current scenes
		if ( selectedCount == 1 ) {
			PPDeviceInfoModel deviceInfo = friendManager.getSelectedDevices().get(0);
			if (friendInfo != null && friendInfo.containsScene("HOME", deviceInfo.sDeviceId) ) {
				homeCheck.setChecked(true);
			} else {
				homeCheck.setChecked(false);	
			}
			
			if (friendInfo != null && friendInfo.containsScene("AWAY", deviceInfo.sDeviceId) ) {
				awayCheck.setChecked(true);
			} else {
				awayCheck.setChecked(false);	
			}
			
			if (friendInfo != null && friendInfo.containsScene("VACATION", deviceInfo.sDeviceId) ) {
				vacationCheck.setChecked(true);
			} else {
				vacationCheck.setChecked(false);
			}
			
			if (friendInfo != null && friendInfo.containsScene("SLEEP", deviceInfo.sDeviceId) ) {
				sleepCheck.setChecked(true);
			} else {
				sleepCheck.setChecked(false);	
			}
			
			if (friendInfo != null && friendInfo.containsScene("STAY", deviceInfo.sDeviceId) ) {
				stayCheck.setChecked(true);
			} else {
				stayCheck.setChecked(false);	
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only FriendManager is registered, because both requests this screen sends, unshare (294)
		// and update (292), go through it.
		friendManager.registerHandler(friendsService, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.hide();
		}

		friendManager.unregisterHandler(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		handler.removeCallbacks(pendingRunnable);
	}

	/* ********************** END LIFECYCLE EVENTS ********************** */

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_save:
				saveSharing();
				break;
			case R.id.btn_back:
				finish();
				break;
			case R.id.ll_row_home:
				  // Tapping anywhere on a row flips its box. A tap on the box itself is toggled by
				  // the CheckBox and falls through to default here.
				  if ( homeCheck.isChecked() )	{ 	homeCheck.setChecked( false ); }
				  else 							{	homeCheck.setChecked( true ); }
				  break;
			case R.id.ll_row_away:
				  if ( awayCheck.isChecked() )	{   awayCheck.setChecked( false ); }
				  else 							{	awayCheck.setChecked( true ); }
				  break;
			case R.id.ll_row_sleep:
				  if ( sleepCheck.isChecked() )	{   sleepCheck.setChecked( false ); }
				  else 							{	sleepCheck.setChecked( true ); }
				  break;
			case R.id.ll_row_vacation:
				  if ( vacationCheck.isChecked() )	{   vacationCheck.setChecked( false ); }
				  else 								{   vacationCheck.setChecked( true ); }
				  break;	
			case R.id.ll_row_stay:
				  if ( stayCheck.isChecked() )	{   stayCheck.setChecked( false ); }
				  else 							{	stayCheck.setChecked( true ); }
				  break;
			default:
				break;
			}
		}
	};

	/* ********************** ACTIONS ********************** */
	public void saveSharing() {
		// Clears the save state, so a second save after a failed unshare starts over from the
		// first device.
		LoadingIndicator.show(this, false);
		sharedDevices = null;
		updateJson = null;
		sharedIndex = 0;
		
		// cancelled stays true only when no box is ticked. The scene string is comma-joined in the
		// fixed order HOME, AWAY, VACATION, SLEEP, STAY whatever the tap order; for example,
		// ticking SLEEP then HOME gives "HOME,SLEEP".
		Boolean cancelled = true;
		StringBuilder updatedScene = new StringBuilder();
		
		if ( homeCheck.isChecked() )
		{ 	
			cancelled = false;
			updatedScene.append("HOME");
		}
		if ( awayCheck.isChecked() )
		{		
			cancelled = false;
			if ( updatedScene.length() > 0 ) {
				updatedScene.append(",AWAY");
			} else {
				updatedScene.append("AWAY");
			}
		}
		if ( vacationCheck.isChecked() )
		{   
			cancelled = false;
			if ( updatedScene.length() > 0 ) {
				updatedScene.append(",VACATION");
			} else {
				updatedScene.append("VACATION");
			}
		} 
		if ( sleepCheck.isChecked() )
		{   
			cancelled = false;
			if ( updatedScene.length() > 0 ) {
				updatedScene.append(",SLEEP");
			} else {
				updatedScene.append("SLEEP");
			}
		}
		
		if (stayCheck.isChecked()) {
			cancelled = false;
			if (updatedScene.length() > 0) {
				updatedScene.append(",STAY");
			} else {
				updatedScene.append("STAY");
			}
		}
		
		List<PPDeviceInfoModel> selectedDevices = friendManager.getSelectedDevices();
		
		// No scene checked: collect the friend's shared devices that are selected, to unshare them
		if ( friendInfo != null && cancelled && friendInfo.getOwnDevicesCount() > 0 ) {
			sharedDevices = new ArrayList<PPSharedDeviceModel>(friendInfo.getOwnDevicesCount());
			for ( PPSharedDeviceModel deviceInfo : friendInfo.m_OwnDevices ) {
				
				boolean selectedFlag = false;
				for ( PPDeviceInfoModel selectedModel : selectedDevices ) {
					// Devices are matched by ID; a selected device the friend does not hold is
					// skipped, so no unshare is sent for it.
					if ( selectedModel.sDeviceId.equals(deviceInfo.getDeviceID()) ) {
						selectedFlag = true;
						break;
					}
				}
				
				if ( selectedFlag ) {
					sharedDevices.add(deviceInfo);
				}
			}
		}
		
		// Build the sharing update with the checked scenes for every selected device
		if ( !cancelled &&  selectedDevices.size() > 0 ) {
			
			// Body shape: UserKey, friendshipId and friendObj, which holds friend, which holds
			// blocked and an ownDevices array of {id, events}. Every selected device gets the same
			// events string, and blocked is taken from the model. The nested objects are filled
			// after they are put, which works because they are stored by reference.
			updateJson = new JSONObject();
			
			JSONObject friendObj = new JSONObject();
			try {
				updateJson.put("UserKey", PPApp.session.getUserKey());
				updateJson.put("friendshipId", friendInfo.getFriendshipID() );
				updateJson.put("friendObj", friendObj);
				
				JSONObject friendInfoObj = new JSONObject();
				JSONArray devicesArray = new JSONArray();
				friendInfoObj.put("blocked", friendInfo.isBlocked());
				friendInfoObj.put("ownDevices", devicesArray);
				friendObj.put("friend", friendInfoObj);
				
				for ( PPDeviceInfoModel deviceInfo : selectedDevices ) {
					JSONObject deviceObj = new JSONObject();
					deviceObj.put("id", deviceInfo.sDeviceId);
					deviceObj.put("events", updatedScene.toString() );
					devicesArray.add(deviceObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		logUpdateJson();
		// Starts the chain; when there is nothing to unshare, this first call goes straight to the
		// update or to finish.
		shareNextDevice();
	}

	/**
	 * Trace with two devices to unshare: the first call sends an unshare for index 0, then index
	 * becomes 1. The 294 reply calls again, which sends index 1, then index becomes 2. The next
	 * reply finds index equal to size, so it sends the update or finishes, and index becomes 3.
	 */
	public void shareNextDevice() {

		if ( sharedDevices != null && sharedIndex < sharedDevices.size() ) {
			PPSharedDeviceModel deviceToUnshare = sharedDevices.get(sharedIndex);
			friendManager.unshareDevice(TAG, friendInfo.getFriendshipID(), deviceToUnshare.getDeviceID());
		}
		
		// Once every device is unshared, send the sharing update or go back
		if ( sharedDevices == null || sharedIndex == sharedDevices.size() ) {
			
			if ( updateJson != null ) {
				friendManager.updateFriend(TAG, updateJson);
			} else {
				if (LoadingIndicator.isShowing()) {
					LoadingIndicator.hide();
				}
				finish();
			}
		}
		
		// The increment comes after both checks, so on the final call the index equals the size,
		// and the later replies see the finished state.
		sharedIndex++;
	}

	/**
	 * Logs only when an update body was built; a save that only unshares logs nothing.
	 */
	public void logUpdateJson() {
		StringBuilder eventBuilder = new StringBuilder();
		
		if ( updateJson != null ) 	{
			eventBuilder.append( updateJson.toString() );
		} 
		
		if ( eventBuilder.length() > 0 ) {
			Logger.debug(TAG,  "Update JSON: " );
			Logger.debug(TAG, eventBuilder.toString() );
		}
	}
/* ********************** END ACTIONS ********************** */

/* ********************** SERVER COMMUNICATIONS ********************** */
	@Override
	public void onSuccess(int triggerID, int param1, int param2, Object object, String getKey) {
		switch (triggerID) {
		// A successful update closes the screen; onPause hides the indicator as the screen leaves.
		case 292: // REQ_PUT_UPDATE_FRIENDSHIP
			// return to main friends list with success
			finish();
			Logger.debug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
			break;
		case 294: // REQ_DELETE_SHARED_DEVICE
			// Each unshare reply moves the chain on to the next device or to the final step.
			shareNextDevice();
			Logger.debug(TAG, "REQ_DELETE_SHARED_DEVICE SUCCESS");
			break;
		default:
			Logger.error(TAG, "Unknown message in FIRST INFO SHARING server communications handler.");
			break;
		}
	}

	@Override
	public void onFailure(int triggerID, int param1, int param2, Object object, String getKey) {
		switch (triggerID) {
		// A failed update leaves the screen open with its ticks intact, so the user can press save
		// again.
		case 292:
			Logger.error(TAG, "REQ_PUT_UPDATE_FRIENDSHIP ERROR");
			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.hide();
			}
			break;
		// A failed unshare logs and hides the indicator. shareNextDevice is not called again, so no
		// later request is sent and the screen stays open for another save.
		case 294:
			Logger.error(TAG, "REQ_DELETE_SHARED_DEVICE ERROR");
			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.hide();
			}
			break;
		default:
			Logger.error(TAG, "Unknown message in FIRST INFO SHARING server communications handler.");
			break;
		}
	}
/* ********************** END SERVER COMMUNICATIONS ********************** */
}
