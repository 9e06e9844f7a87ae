/*
 * Shows one friend's name and email above a list of the user's devices with their sharing state,
 * and lets the user block or delete the friend or pick devices to share. The friend model and the
 * device selection are held by the FriendManager and DeviceManager singletons. This screen reads
 * the friend from FriendManager, clears the selection on entry and on return, and opens
 * PPFriendInfoSharingActivity, which reads that same selection. Server replies arrive through a
 * ResponseHandler that is registered in onResume and unregistered in onPause, and reach onSuccess
 * or onFailure keyed by request code. Block and delete first show a confirmation dialog, whose
 * shared button handler picks the request from pendingAction.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.adapters.FriendDevicesAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.loader.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

public class PPFriendInfoActivity extends Activity implements ResponseListener {

	private static final String TAG = PPFriendInfoActivity.class.getSimpleName();

    /**
     * Chooses what the dialog's positive button does: 0 does nothing (the "select a device"
     * notice), 1 blocks and 2 deletes. It is set just before each dialog is shown, so it always
     * matches the dialog on screen.
     */
    private int pendingAction = 0;

    private TextView friendNameView;
    private TextView friendEmailView;

    private Button editButton;
    private Button nextButton;
    private Button backButton;
    private Button blockButton;
    private Button deleteButton;
    private ListView shareDevicesList;

    private SwipeRefreshLayout refreshLayout;

    private Context context;
    private FriendDevicesAdapter friendsAdapter;

    /**
     * Read from FriendManager in initViews and read again in unshareAllDevices. While it is null
     * no adapter is built, and block and delete send no request.
     */
    PPFriendsInfoModel friendInfo = null;

    /**
     * True while device selection mode is on; in that mode the edit button reads Cancel and the
     * next button is visible.
     */
    public boolean editing = false;
    public boolean blockedFlag = false;
    
    public ImageLoader progressHelper;
    private final FriendManager friendManager = FriendManager.getInstance();
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    /**
     * Turns server replies for this activity's requests into onSuccess and onFailure calls, but
     * only while it is registered with both managers, between onResume and onPause.
     */
    private final ResponseHandler serverBridge = new ResponseHandler(this);
    AlertDialog.Builder dialogBuilder;
    
    /* ********************** LIFECYCLE EVENTS *********************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends_info);
        
        context = this;
        initViews();
    }
    
    // REUSABLE INITIALIZATION
    public void initViews() {
    	// Pull-to-refresh reloads only the device list; the spinner is stopped in the 151 reply
    	// handler or in the 151 failure handler.
    	refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_friend_info);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                deviceManager.requestDevices(TAG);
            }
        });
        
		shareDevicesList = (ListView) findViewById(R.id.lv_share_devices_info);
		View columnHeader = this.getLayoutInflater().inflate(R.layout.friends_info_header, null);
		View footer = this.getLayoutInflater().inflate(R.layout.friends_info_footer, null);
		
		// The count checks stop a repeated initViews call from stacking a second header or footer
		// on the same ListView.
		if (shareDevicesList.getHeaderViewsCount() == 0) {
			shareDevicesList.addHeaderView(columnHeader);
		}
		
		if (shareDevicesList.getFooterViewsCount() == 0) {
			shareDevicesList.addFooterView(footer);
		}
		
		friendNameView = (TextView)findViewById(R.id.tv_friend_name);
        friendEmailView = (TextView)findViewById(R.id.tv_friend_email);
		
		editButton = (Button)findViewById(R.id.btn_edit);
		editButton.setOnClickListener(clickListener);
		nextButton = (Button)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		blockButton = (Button)findViewById(R.id.btn_block_friend);
		blockButton.setOnClickListener(clickListener);
		deleteButton = (Button)findViewById(R.id.btn_delete_friend);
		deleteButton.setOnClickListener(clickListener);

		// grab friend model in between call hierarchy
		Bundle extras = getIntent().getExtras();
		// Intent extras take precedence for the displayed name and email. The model is still read
		// in every case, because the adapter and the block and delete actions need its friendship
		// ID.
		friendInfo = friendManager.getFriendInfo();
		
		if (extras != null)
		{
			if ( getIntent().getStringExtra("name") != null ) 		{ friendNameView.setText(getIntent().getStringExtra("name")); }
			if ( getIntent().getStringExtra("email") != null ) 		{ friendEmailView.setText(getIntent().getStringExtra("email")); }
		}
		else
		{
			// Step from parsing server friend list
			if (friendInfo != null)
			{
				friendNameView.setText(friendInfo.getFullName());
				friendEmailView.setText(friendInfo.getEmail());
			}
		}
		
		// Each visit starts with no devices selected, so picks left over from an earlier visit do
		// not carry into the sharing screen.
		friendManager.clearSelectedDevices();
		progressHelper = new ImageLoader(this);

		if ( friendInfo != null ) {
			// The adapter is built here but not attached; it is set on the ListView only when the
			// device list reply (151) arrives.
			friendsAdapter = new FriendDevicesAdapter(context, R.layout.friends_info_row, deviceManager.getDevices(), friendInfo.getFriendshipID());
		}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        // Handlers are registered before the requests go out, so replies tagged with TAG reach
        // serverBridge. The loading indicator shown here is hidden by the 151 reply or by any
        // failure.
        friendManager.registerHandler(serverBridge, TAG);
        deviceManager.registerHandler(serverBridge, TAG);
        
        friendManager.requestFriends(TAG, "true"); 
		deviceManager.requestDevices(TAG);
		LoadingIndicator.show(this, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
        
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }
        // Replies that arrive while the screen is paused are not delivered here; onResume sends
        // fresh requests on return.
        friendManager.unregisterHandler(TAG);
        deviceManager.unregisterHandler(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        
		// onRestart runs when the user comes back from the sharing screen, so the selection made
		// for that share is dropped and the list starts clean.
		if (friendManager.getSelectedDevices() != null 
				&& !friendManager.getSelectedDevices().isEmpty()) {
			friendManager.clearSelectedDevices();
		}
	}

	/* ********************** END LIFECYCLE EVENTS *********************** */
	
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	switch (view.getId()) {
        	case R.id.btn_back:
        		finish();
        		break;
        	case R.id.btn_edit:
        		// Clear the current device selection
        		if (friendManager.getSelectedDevices() != null
        				&& !friendManager.getSelectedDevices().isEmpty()) {
					friendManager.clearSelectedDevices();
        		}
    			
        		if (editing) {
        			editing = false;
        			editButton.setText(getString(R.string.edit));
        			nextButton.setVisibility(View.GONE);
        		} else {
        			editing = true;
        			editButton.setText(getString(R.string.cancel));
        			nextButton.setVisibility(View.VISIBLE);
        		}
        		
        		friendsAdapter.notifyDataSetChanged();
        		break;
        	case R.id.btn_next:
        		// Next with an empty selection shows an OK-only notice; pendingAction 0 makes that
        		// OK do nothing. With at least one device selected, it opens the sharing screen
        		// and leaves edit mode, so the list is back in normal mode on return.
        		if (friendManager.getSelectedDevices() != null) { 
            		if (friendManager.getSelectedDevices().isEmpty()) {
            			 pendingAction = 0;
            			 dialogBuilder = new AlertDialog.Builder(context);
            			 dialogBuilder.setTitle(getString(R.string.friends_select_device_title));
            			 dialogBuilder.setMessage(getString(R.string.friends_select_device));
            			 dialogBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
            			 dialogBuilder.create().show();
            			 Logger.debug(TAG, "select device to share dialogue");
            		} else {
                		Intent showDetail = new Intent(context, PPFriendInfoSharingActivity.class);
                		context.startActivity(showDetail);

                		if (editing) {
                    		editing = false;
                			editButton.setText(getString(R.string.edit));
                			nextButton.setVisibility(View.GONE);
                		}
            		}
            	}
            	break;
        	case R.id.btn_block_friend:
    			// confirm before blocking the friend
        		pendingAction = 1;
        		dialogBuilder = new AlertDialog.Builder(context);
            	dialogBuilder.setIcon(R.drawable.ic_friends);
            	dialogBuilder.setTitle(getString(R.string.friends_block_friend) + "?");
            	dialogBuilder.setMessage(getString(R.string.friends_block_confirmation_message));
            	dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
            	dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);        	
            	dialogBuilder.create().show();
            	Logger.debug(TAG, "block friend dialogue");
        		break;
        	case R.id.btn_delete_friend:
        		// confirm before deleting the friend
        		pendingAction = 2;
        		dialogBuilder = new AlertDialog.Builder(context);
            	dialogBuilder.setIcon(R.drawable.ic_friends);
            	dialogBuilder.setTitle(getString(R.string.friends_delete_friend) + "?");
            	dialogBuilder.setMessage(getString(R.string.friends_delete_confirmation_message));
            	dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
            	dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);        	
            	dialogBuilder.create().show();
            	Logger.debug(TAG, "delete friend dialogue");
        		break;
        	default:
        		break;
        	}
        }
    };
    
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// only the positive button triggers the pending action
			if (DialogInterface.BUTTON_POSITIVE == which) {
	        	switch (pendingAction) {
	        	// Block first sends one unshare request for each device the friend holds, then the
	        	// block request. All of these are sent back to back without waiting for replies.
	        	case 1:
	        		// block friend
	        		unshareAllDevices();
	        		if (friendInfo != null) {
	        			friendManager.blockFriend(TAG, friendInfo.getFriendshipID(), true);
	        			LoadingIndicator.show(context, true);
	        		}
	        		break;
	        	case 2:
	        		// delete friend
	        		if (friendInfo != null) {
	        			friendManager.deleteFriend(TAG, friendInfo.getFriendshipID());
	            		LoadingIndicator.show(context, true);
	        		}
	        		break;
	        	default:
	        		break;
	        	}
			}
        }
    };
    
    /* ********************** FRIEND ACTIONS *********************** */

	public void unshareAllDevices() {
		// The model is read again from FriendManager instead of reusing the copy from initViews,
		// so the loop works on whatever the manager holds now. An empty or null device list sends
		// nothing.
		friendInfo = friendManager.getFriendInfo();

		if (friendInfo == null || friendInfo.m_OwnDevices == null) {
			return;
		}
		
		for (PPSharedDeviceModel ownDevice : friendInfo.m_OwnDevices) {
			friendManager.unshareDevice(TAG, friendInfo.getFriendshipID(), ownDevice.getDeviceID());
		}
	}
	
    /* ********************** END FRIEND ACTIONS *********************** */
	
	/* ********************** SERVER COMMUNICATIONS ********************** */
	
    @Override
    public void onSuccess(int triggerID, int param1, int param2, Object object, String getKey) {
        // Trigger IDs are request codes. Reply 294 needs no action here.
        switch (triggerID) {
        case 291: // REQ_GET_FRIENDS
            // The friends reply may come after the device list: the rows then show the sharing
            // as now loaded.
            friendsAdapter.loadDevices(deviceManager.getDevices());
            friendsAdapter.notifyDataSetChanged();
            break;
        // A successful update hides the indicator and closes the screen.
        case 292: // REQ_PUT_UPDATE_FRIENDSHIP
    		if (LoadingIndicator.isShowing()) {
                LoadingIndicator.hide();
            }
    		finish();
            break;
        case 294: // REQ_DELETE_SHARED_DEVICE
            break;
        // A successful block closes the screen without hiding the indicator here; onPause hides it
        // as the activity leaves.
        case 296: // REQ_BLOCK_FRIEND
        	// back to main friends list with success
        	finish();
        	break;
        case 293: // REQ_DELETE_FRIENDSHIP
        	// back to main friends list with success
        	if (LoadingIndicator.isShowing()) {
                LoadingIndicator.hide();
            }
        	finish();
        	break;
        case 151: { // REQ_GET_DEVICE_LIST
        	// update adapter with freshly capture device list
    		if (LoadingIndicator.isShowing()) {
                LoadingIndicator.hide();
            }
    		
    		// The 151 reply ends both the initial loading indicator and a pull-to-refresh spinner.
    		if ( refreshLayout.isRefreshing() ) {
        		refreshLayout.setRefreshing( false );
        	}
			
    		if (friendsAdapter != null) {
    			friendsAdapter.loadDevices(deviceManager.getDevices());

    			// The adapter is attached here rather than in initViews, so the list appears only
    			// once the devices have loaded. setAdapter is called again on every device list
    			// reply.
    			shareDevicesList.setAdapter(friendsAdapter);
    			friendsAdapter.notifyDataSetChanged();
    		}
        	break;
        }
        default:
            Logger.error(TAG, "Unknown message in FRIENDS INFO server communications handler.");
            break;
        }
    }

    @Override
    public void onFailure(int triggerID, int param1, int param2, Object object, String getKey) {
    	// Every failure hides the indicator first; only a device list failure also stops the
    	// pull-to-refresh spinner.
    	if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }
    	
        switch (triggerID) {
        case 291:
            Logger.error(TAG, "REQ_GET_FRIENDS ERROR");
            break;
        case 292:
            Logger.error(TAG, "REQ_PUT_UPDATE_FRIENDSHIP ERROR");
            break;
        case 294:
            Logger.error(TAG, "REQ_DELETE_SHARED_DEVICE ERROR");
            break;
        case 151:
        	Logger.error(TAG, "REQ_GET_DEVICE_LIST ERROR");
        	refreshLayout.setRefreshing(false);
        	break;
        case 296:
        	Logger.error(TAG, "REQ_BLOCK_FRIEND ERROR");
        	break;
        case 293:
            Logger.error(TAG, "REQ_DELETE_FRIENDSHIP ERROR");
            break;
        default:
            Logger.error(TAG, "Unknown message in FRIENDS INFO server communications handler.");
            break;
        }
    }
}
