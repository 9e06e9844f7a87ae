/*
 * Lets the user pick friends to share one device with and the scene events (home, away, vacation,
 * sleep) those friends may see, then opens the device name editor. onCreate reads the device name,
 * type and id from the intent extras, and onResume registers messageHandler and asks friendManager
 * for the friend list, which onSuccess puts into the list adapter. Pressing Next records how many
 * friends are selected and calls updateFriendship, which sends one friendship update for
 * selectedFriendshipIds[sentCount]. Each update's success sends the next one until sentCount
 * reaches selectedCount, and then the name editor opens. The row listeners, the scene rows and
 * these methods share the selection lists and hasChanges.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets request results through onSuccess and onFailure. messageHandler wraps this instance and is
 * registered with the managers in onResume under TAG.
 */
public class PPOOBEDeviceSharingActivity extends Activity implements ResponseListener {

    // Give some debugging
    private final static String TAG = PPOOBEDeviceSharingActivity.class.getSimpleName();

    private CheckBox	homeCheckBox		= null;
    private CheckBox	awayCheckBox		= null;
    private CheckBox	sleepCheckBox		= null;
    private CheckBox	vacationCheckBox	= null;
    private CheckBox	stayCheckBox		= null;
    private LinearLayout homeRow			= null;
    private LinearLayout awayRow			= null;
    private LinearLayout sleepRow			= null;
    private LinearLayout vacationRow		= null;
    private LinearLayout vacationRowDup		= null;
    private Button		nextButton          = null;
    private Button		backButton 			= null;
    private String      deviceName 			= null;
    private String		deviceType 			= null;
    private String		deviceId 			= null;
    private TextView    deviceIconView 		= null;
    private TextView    deviceNameView      = null;
    private TextView    shareFriendView     = null;
    private ListView    friendsListView     = null;
    private FriendAdapter	friendAdapter   = null;
    private boolean 	isOobe 				= false;

    private final FriendManager     	friendManager   = FriendManager.getInstance();
    private final UserSessionManager 	userSessionManager    = UserSessionManager.getInstance();
    private final ActivityStack 		activityStack  = ActivityStack.getInstance();
    private final DeviceManager			deviceManager	= DeviceManager.getInstance();
    private final ResponseHandler 		messageHandler  = new ResponseHandler(this);


    private ImageLoader imageLoader;

    /**
     * Any friend row tap or scene row tap sets it true. updateFriendship() finishes the
     * activity without sending when it is false.
     */
    private boolean		hasChanges = false;

    /**
     * Friendship IDs picked in the list, in tap order, and updates are sent in this order.
     * isNotSelected keeps duplicates out, and unchecking a row removes its entry.
     */
    private ArrayList<Integer>	    	selectedFriendshipIds	= new ArrayList<Integer>();
    /**
     * List positions of the checked friends, added and removed together with
     * selectedFriendshipIds. getView reads it to restore the check mark on a row that is redrawn
     * or recycled.
     */
    private ArrayList<Integer>	    	selectedPositions		= new ArrayList<Integer>();
    /**
     * Number of friendships to send, fixed when Next is pressed so that selection changes made
     * later don't alter the running sequence.
     */
    private int							selectedCount 			= 0;
    /**
     * Index into selectedFriendshipIds of the next update to send. updateFriendship increments it
     * before sending, and Next and onPause reset it to zero.
     */
    private int							sentCount				= 0;
    private int							removedFriendshipIndex  = 0;
    private int							removedPositionIndex 	= 0;
    /**
     * onResume requests the friend list again each time the screen returns. This flag makes an
     * empty list open the name editor only the first time.
     */
    private boolean						nameEditOpened			= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_oobedevice_sharing);

        friendsListView = (ListView) findViewById(R.id.lv_friends_email);

        // Header and footer are inflated without a parent and attached to the list below. The
        // count checks keep a second copy from being added.
        View header = getLayoutInflater().inflate(
                R.layout.oobe_device_sharing_header, null);

        View footer = getLayoutInflater().inflate(
                R.layout.oobe_device_sharing_footer, null);

        // Add header and footer only if not already added
        if (friendsListView.getHeaderViewsCount() == 0) {
            friendsListView.addHeaderView(header);
        }

        if (friendsListView.getFooterViewsCount() == 0) {
            friendsListView.addFooterView(footer);
        }

        homeCheckBox        = (CheckBox) findViewById(R.id.cb_home);
        awayCheckBox        = (CheckBox) findViewById(R.id.cb_away);
        sleepCheckBox       = (CheckBox) findViewById(R.id.cb_sleep);
        vacationCheckBox    = (CheckBox) findViewById(R.id.cb_vacation);
        stayCheckBox        = (CheckBox) findViewById(R.id.cb_stay);
        homeRow             = (LinearLayout) findViewById(R.id.rl_home);
        awayRow             = (LinearLayout) findViewById(R.id.rl_away);
        sleepRow            = (LinearLayout) findViewById(R.id.rl_sleep);
        vacationRow         = (LinearLayout) findViewById(R.id.rl_vacation);
        vacationRowDup      = (LinearLayout) findViewById(R.id.rl_vacation);
        nextButton          = (Button)findViewById(R.id.btn_next);
        backButton          = (Button)findViewById(R.id.btn_back);
        deviceNameView      = (TextView)findViewById(R.id.tv_device_name);
        shareFriendView     = (TextView)findViewById(R.id.tv_share_friend);
        imageLoader         = new ImageLoader(this);
        deviceIconView      = (TextView)findViewById(R.id.iv_device_icon);

        homeCheckBox.setOnClickListener(clickListener);
        awayCheckBox.setOnClickListener(clickListener);
        sleepCheckBox.setOnClickListener(clickListener);
        vacationCheckBox.setOnClickListener(clickListener);

        homeRow.setOnClickListener(clickListener);
        awayRow.setOnClickListener(clickListener);
        sleepRow.setOnClickListener(clickListener);
        vacationRow.setOnClickListener(clickListener);

        nextButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // The extras are optional. Without them deviceName, deviceType and deviceId stay null and
        // are passed on as null in the update JSON and the editor intent.
        if(getIntent().getExtras() != null){

            deviceName     = getIntent().getExtras().getString("deviceName");
            deviceNameView.setText(deviceName);
            String friendShareText = String.format(getString(R.string.friends_oobe_share), deviceName);
            shareFriendView.setText(friendShareText);

            if(getIntent().getExtras().getString("deviceType") != null) {
                deviceType    = getIntent().getExtras().getString("deviceType");
                deviceIconView = (TextView)findViewById(R.id.iv_device_icon);
                deviceIconView.setTypeface(PPApp.iconTypeface);
                String icon  = "";
                // The type arrives as a string and is parsed here, so a non-numeric value throws
                // NumberFormatException during onCreate.
                icon = deviceManager.getIconForType(Integer.parseInt(deviceType));
                deviceIconView.setText(icon);
            }

            if(getIntent().getExtras().getString("deviceID") != null) {
                deviceId = getIntent().getExtras().getString("deviceID");
            }

            // getBoolean returns false when the key is absent.
            isOobe = getIntent().getExtras().getBoolean("isOOBE");
        }

        DeviceManager.getInstance().getDeviceById(deviceId);

        // Add this activity to request stack
        activityStack.push(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both registrations use TAG, the same key onPause uses to unregister, so results reach
        // onSuccess and onFailure only while the screen is in front.
        userSessionManager.registerHandler(messageHandler, TAG);

        friendManager.registerHandler(messageHandler, TAG);
        friendManager.requestFriends(TAG, "true");
        // The indicator stays up until the case logged as REQ_GET_FRIENDS dismisses it in
        // onSuccess, or until onFailure dismisses it.
        LoadingIndicator.show(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        friendManager.unregisterHandler(TAG);
        userSessionManager.unregisterHandler(TAG);

        // A later Next press starts sending from the first selected friendship again.
        sentCount = 0;
    }



    @Override
    public void onSuccess(int requestCode, int extra1, int extra2, Object data, String externalStorage) {

        switch (requestCode) {

            case 127: {
                Logger.debug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
                break;
            }

            // Friend list result. With at least one friend, a fresh adapter is built over
            // friendManager.getFriends(). With none, the name editor opens at once, guarded by
            // nameEditOpened.
            case 291: {
                if (LoadingIndicator.isShowing())
                    LoadingIndicator.dismiss();


                if (friendManager != null && friendManager.getFriends().size() > 0) {
                    friendAdapter = new FriendAdapter(this, R.layout.device_sharing_row, friendManager.getFriends());
                    friendsListView.setAdapter(friendAdapter);
                    friendAdapter.notifyDataSetChanged();
                }else if (!nameEditOpened) {
                    nameEditOpened = true;
                    openDeviceNameEdit();
                }

                Logger.debug(TAG, "REQ_GET_FRIENDS SUCCESS");

                break;
            }

            // Friendship update result, which chains the next send. Example with three selected
            // friends: Next sends index 0 and sentCount becomes 1. Success gives 1 < 3, so index 1
            // is sent and sentCount becomes 2. Success again sends index 2 and sentCount becomes
            // 3. On the last success 3 < 3 is false, so openDeviceNameEdit runs.
            case 292: {

                if(sentCount < selectedCount){
                    updateFriendship();
                }else{
                    openDeviceNameEdit();
                }
                Logger.debug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
                break;
            }

        }
    }

    @Override
    public void onFailure(int requestCode, int extra1, int extra2, Object data, String externalStorage) {
        Message msg = messageHandler.obtainMessage(requestCode, extra1, extra2, data);

        // Any failure dismisses the indicator. A failed update sends no further updates and does
        // not open the name editor.
        if (LoadingIndicator.isShowing())
            LoadingIndicator.dismiss();

        switch (requestCode) {

            case 291: {
                Logger.error(TAG, "REQ_GET_FRIENDS FAILURE");
                break;
            }
            case 127:{
                Logger.error(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
                break;
            }

            case 292: {
                Logger.error(TAG, "REQ_PUT_UPDATE_FRIENDSHIP FAILURE");
                break;
            }
        }

        msg.recycle();
    }

    /**
     * The base ArrayAdapter is built without a list, so its own list stays empty. getCount,
     * getItem and getView all read the friends list kept here instead.
     */
    private class FriendAdapter extends ArrayAdapter {

        private Context context = null;
        private List<PPFriendsInfoModel> friends = null;
        private LayoutInflater inflater = null;

        @Override
        public Object getItem(int position) {
            return getFriend(position);
        }


        public FriendAdapter(Context context, int textViewResourceId,
                             List<PPFriendsInfoModel> objects) {

            super(context, textViewResourceId);

            this.context = context;
            this.friends = objects;

            inflater = LayoutInflater.from(this.context);

        }

        @Override
        public int getCount() {
            return this.friends.size();
        }

        public PPFriendsInfoModel getFriend(int position) {
            return this.friends.get(position);
        }


        /**
         * Cached in each row's tag so a recycled row skips the findViewById lookups.
         */
        public class ViewHolder{
            public TextView emailView       = null;
            public CheckBox shareCheckBox   = null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            View view = convertView;
            if (convertView == null) {

                holder = new ViewHolder();
                view = inflater.inflate(R.layout.device_sharing_row, null);

                holder.shareCheckBox = (CheckBox) view.findViewById(R.id.cb_share);
                holder.emailView     = (TextView) view.findViewById(R.id.tv_email);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }


            // Picks the rounded background by position. One row gets top_bottom. With three rows,
            // position 0 gets top, 1 gets the plain list_bg and 2 gets bottom.
            if (getCount() == 1) {
                view.setBackgroundResource(R.drawable.list_bg_top_bottom);
            } else if (position == 0) {
                view.setBackgroundResource(R.drawable.list_bg_top);
            } else if (position == getCount() - 1) {
                view.setBackgroundResource(R.drawable.list_bg_bottom);
            } else {
                view.setBackgroundResource(R.drawable.list_bg);
            }

            final PPFriendsInfoModel friend = getFriend(position);
            holder.emailView.setText(friend.getFullName());

            // A recycled row may still show the check state of another position
            holder.shareCheckBox.setChecked(false);
            // Marks the row as checked when its position appears in selectedPositions.
            if (selectedPositions != null && !selectedPositions.isEmpty()) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (selectedPositions.get(i) == position) {
                        holder.shareCheckBox.setChecked(true);
                    }
                }
            }


            // A new listener is set each time the row is bound, so it captures this position and
            // friend. v is the whole row, and its id must be device_sharing_row for the toggle to
            // run.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasChanges = true;

                    CheckBox cb = (CheckBox) v.findViewById(R.id.cb_share);
                    int id = v.getId();
                    if (id == R.id.cb_share 	|| id == R.id.device_sharing_row) {
                        // The checkbox's current state decides the direction. Checking adds the
                        // friendship and position once. Unchecking removes both by the index of
                        // their value.
                        if (!cb .isChecked()) {
                            cb .setChecked(true);
                            if (friend != null) {
                                if (isNotSelected(friend.getFriendshipID())) {
                                    selectedFriendshipIds.add(friend.getFriendshipID());
                                    selectedPositions.add(position);
                                    Logger.debug(TAG,"Friend ship ID = " + friend.getFriendshipID());
                                }

                            }
                        } else {
                            cb.setChecked(false);
                            if (friend != null) {
                                // Example: with selectedFriendshipIds [7, 12], unchecking friend 7
                                // finds index 0 and leaves [12]. selectedPositions.indexOf boxes
                                // the int position, so remove then works by index.
                                removedFriendshipIndex = selectedFriendshipIds.indexOf(friend.getFriendshipID());
                                selectedFriendshipIds.remove(removedFriendshipIndex);
                                removedPositionIndex = selectedPositions.indexOf(position);
                                selectedPositions.remove(removedPositionIndex);
                                Logger.debug(TAG,"Removed Friend ship ID = " + friend.getFriendshipID() + " index = " + removedFriendshipIndex);
                            }
                        }
                    }
                }
            });

            return view;
        }


    }

    /**
     * Linear scan over the selected IDs. It returns true for an empty list and false as soon as a
     * match is found.
     */
    private boolean isNotSelected(int friendshipID) {
        boolean isNot = true;
        if (selectedFriendshipIds != null && !selectedFriendshipIds.isEmpty()) {
            for (int i = 0; i < selectedFriendshipIds.size(); i++) {
                if (selectedFriendshipIds.get(i) == friendshipID) {
                    isNot = false;
                    break;
                }
            }
        }
        return isNot;
    }

    /**
     * A field initializer, so the listener exists before onCreate registers it on the rows and
     * buttons. Each scene row case flips its checkbox and marks hasChanges.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {
                case R.id.rl_home:
                {
                    if (homeCheckBox.isChecked()) {
                        homeCheckBox.setChecked(false);
                        hasChanges = true;
                    } else {
                        homeCheckBox.setChecked(true);
                        hasChanges = true;
                    }
                    break;
                }
                case R.id.rl_away:
                {
                    if (awayCheckBox.isChecked()) {
                        awayCheckBox.setChecked(false);
                        hasChanges = true;
                    } else {
                        awayCheckBox.setChecked(true);
                        hasChanges = true;
                    }
                    break;
                }
                case R.id.rl_sleep:
                {
                    if (sleepCheckBox.isChecked()) {
                        sleepCheckBox.setChecked(false);
                        hasChanges = true;
                    } else {
                        sleepCheckBox.setChecked(true);
                        hasChanges = true;
                    }
                    break;
                }
                case R.id.rl_stay:
                {
                    if (stayCheckBox.isChecked()) {
                        stayCheckBox.setChecked(false);
                        hasChanges = true;
                    } else {
                        stayCheckBox.setChecked(true);
                        hasChanges = true;
                    }
                    break;
                }
                case R.id.rl_vacation:
                {
                    if (vacationCheckBox.isChecked()) {
                        vacationCheckBox.setChecked(false);
                        hasChanges = true;
                    } else {
                        vacationCheckBox.setChecked(true);
                        hasChanges = true;
                    }
                    break;
                }

                // With at least one friend selected, this fixes selectedCount, restarts at index 0
                // and sends the first update, and the rest follow from onSuccess. With none
                // selected, it goes straight to the name editor and sends nothing.
                case R.id.btn_next: {
                    if(selectedFriendshipIds.size() > 0){
                        selectedCount = selectedFriendshipIds.size();
                        sentCount = 0;
                        updateFriendship();
                    }else{
                        openDeviceNameEdit();
                    }
                    break;
                }

                // Only finishes this screen. Nothing is sent.
                case R.id.btn_back: {
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Sends the update for one friend, selectedFriendshipIds[sentCount]. If nothing was tapped
     * (hasChanges false), it finishes instead, without opening the name editor.
     */
    public  void  updateFriendship(){

        if (hasChanges) {
            LoadingIndicator.show(this, false);
            int friendshipID = 0;
            boolean isBlocked 			= false;
            StringBuilder scenesString	= new StringBuilder();

            // Scenes are joined in a fixed order (HOME, AWAY, VACATION, SLEEP), whatever order
            // they were tapped in, and a comma goes in only after the first. Example: home and
            // sleep checked gives "HOME,SLEEP". With none checked, events is sent as an empty
            // string.
            if (homeCheckBox.isChecked()) {
                scenesString.append("HOME");

            }
            if (awayCheckBox.isChecked()) {

                if(scenesString.length() > 0){
                    scenesString.append(",AWAY");
                }else{
                    scenesString.append("AWAY");
                }
            }
            if (vacationCheckBox.isChecked()) {

                if(scenesString.length() > 0){
                    scenesString.append(",VACATION");
                }else{
                    scenesString.append("VACATION");
                }

            }
            if (sleepCheckBox.isChecked()) {

                if(scenesString.length() > 0){
                    scenesString.append(",SLEEP");
                }else{
                    scenesString.append("SLEEP");
                }

            }

            // Resulting shape: {UserKey, friendshipId, friendObj: {friend: {blocked, ownDevices:
            // [{id, events}]}}}. friendNode is put into updateFriendNode before it is filled. The
            // later put on friendNode still shows up because the map holds the object itself.
            JSONObject updateFriendNode = new JSONObject();
            JSONObject friendNode       = new JSONObject();

            // Sends the update for the friend at sentCount. That friendship must be known to
            // friendManager, or getFriend returns nothing to read isBlocked from.
            friendshipID = selectedFriendshipIds.get(sentCount);
            // The friend's current blocked flag is copied into the request, so the update keeps
            // that flag as it was.
            isBlocked    = friendManager.getFriend(friendshipID).isBlocked();
            Logger.debug(TAG,"FriendShipId ="+friendshipID);
            Logger.debug(TAG,"isBlocked = "+isBlocked);

            // Prepare the update friends
            try {
                updateFriendNode.put("UserKey", PPApp.session.getUserKey());
                updateFriendNode.put("friendshipId", friendshipID);
                updateFriendNode.put("friendObj", friendNode);

                JSONObject friendProperties = new JSONObject();
                // Setup deviceShare children.
                JSONArray devSharingArray = new JSONArray();

                // Setup PPFriendsInfo node content
                friendProperties.put("blocked", isBlocked);
                JSONObject deviceSharingChildNode = new JSONObject();
                deviceSharingChildNode.put("id", deviceId);
                deviceSharingChildNode.put("events",scenesString.toString());
                devSharingArray.add(deviceSharingChildNode);
                friendProperties.put("ownDevices", devSharingArray);

                // Setup PPFriendsInfo node content
                friendNode.put("friend", friendProperties);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Incremented before sending, so when the success callback runs, sentCount already
            // counts this update.
            sentCount++;
            friendManager.updateFriend(TAG, updateFriendNode);
        }else{
            finish();
        }
    }

    /**
     * Passes the device details under the key names the editor reads, which differ from the ones
     * this screen received, and always sets isOOBE to true. This activity is not finished, so Back
     * from the editor returns here.
     */
    private void openDeviceNameEdit() {
        Intent devDetailsIntent = new Intent(PPOOBEDeviceSharingActivity.this, PPDeviceNameEditActivity.class);
        devDetailsIntent.putExtra("DEVICEID", deviceId);
        devDetailsIntent.putExtra("TITLE", deviceName);
        devDetailsIntent.putExtra("DEVICETYPE", deviceType);
        devDetailsIntent.putExtra("isOOBE", true);
        startActivity(devDetailsIntent);
    }

}
