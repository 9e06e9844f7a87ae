/*
 * Shows the goals (scenarios) available for a device type, lets the user pick one, and saves the
 * chosen goal on the device through DeviceManager. The chosen row index lives in PPApp.session.
 * The adapter reads that index to decide which row is checked, and it copies that row's goal and
 * id into this activity. onResume registers the handler and requests the goals. A 275 result
 * builds the list, and a 154 result (update device) finishes the screen when back was used. The
 * next button saves the goal and then opens either a sharing screen or an installation screen,
 * depending on the device type.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.PPMyListView;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;

import java.util.List;

public class PPScenariosActivity extends Activity implements ResponseListener{

	/**
	 * Used both as the key for registering and unregistering the response handler and as the tag
	 * on every DeviceManager request.
	 */
	private static final String TAG = PPScenariosActivity.class.getSimpleName();

	private Button backButton = null;
	private Button nextButton = null;

	private TextView deviceNameView = null;

	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();
	/**
	 * Built around this listener; it is registered with DeviceManager in onResume and removed in
	 * onPause.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);

	private String deviceType = null;
	private String title =null;
	private String goal =null;
	private String deviceId = null;
	private boolean isOobe = false;
	/**
	 * Set by the hardware back key or the back button; it makes an update-device result finish the
	 * screen and makes onDestroy restore initialIndex.
	 */
	private boolean backPressed = false;

	/**
	 * Starts at 0 and is set only when the row at the session goal index is bound, or when a row
	 * is tapped; saveGoal sends it and the installation screen receives it.
	 */
	private int goalId=0;
	private ScenarioAdapter scenarioAdapter;
	
	/**
	 * Session goal index when the screen was created; back restores it, so the goal the user had
	 * on opening is kept in the session.
	 */
	private int initialIndex = 0;
	/**
	 * Follows the user's taps; onPause writes it to the session.
	 */
	private int selectedIndex = 0;

	private View footerView = null;
	private View headerView = null;
	private PPMyListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE); //will hide the title
		setContentView(R.layout.activity_senarios);

		initViews();
	}

	private void initViews(){
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		listView = (PPMyListView)findViewById(R.id.lv_scenario);

		footerView = getLayoutInflater().inflate(R.layout.scenario_button_footer, null, false);
		headerView = getLayoutInflater().inflate(R.layout.scenario_tv_header, null, false);

		// The counts are checked so the header and footer are added to the list only once.
		if(listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
		if(listView.getHeaderViewsCount() == 0) listView.addHeaderView(headerView);

		deviceNameView = (TextView) findViewById(R.id.tv_device_name);
		nextButton = (Button)findViewById(R.id.btnnext);
		nextButton.setOnClickListener(clickListener);

		// DEVICEID is copied only when present, so deviceId stays null otherwise and the next
		// screens get no deviceID extra.
		if(this.getIntent().getExtras() != null){
			deviceType = this.getIntent().getExtras().getString("DEVICETYPE");
			title = this.getIntent().getExtras().getString("TITLE");
			if(this.getIntent().getExtras().getString("DEVICEID") != null){
				deviceId = this.getIntent().getExtras().getString("DEVICEID");

			}
			isOobe = this.getIntent().getExtras().getBoolean("isOOBE");
			deviceNameView.setText(title);

		}
		activityStack.push(this);
		
		initialIndex = PPApp.session.getGoalIndex();
		selectedIndex = initialIndex;
	}

	@Override
	protected void onPause(){
		super.onPause();
		deviceManager.unregisterHandler(TAG);
		// selectedIndex starts at the index in effect when this screen opened, so pausing before
		// any tap keeps that index in the session.
		PPApp.session.setGoalIndex(this.selectedIndex);

	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Needed because onPause runs after onBackPressed and writes selectedIndex to the session;
		// this write puts initialIndex back last.
		if (backPressed) {
			PPApp.session.setGoalIndex(this.initialIndex);
		}

	}

	@Override
	protected void onResume(){
		super.onResume();
		// The handler is registered before the request so the goals response reaches onSuccess;
		// either callback dismisses the loading indicator shown here.
		deviceManager.registerHandler(handler, TAG);
		deviceManager.requestDeviceGoals(TAG, deviceType);
		LoadingIndicator.show(this, false);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity, and then the session index is reset; the later onPause and
		// onDestroy writes keep this order in mind.
		super.onBackPressed();
		backPressed = true;
		PPApp.session.setGoalIndex(this.initialIndex);

	}

	@Override
	public void onSuccess(int eventType, int nEventParam1, int nEventParam2,
			Object obj_arg, String strUserId) {
		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.dismiss();
		}

		switch (eventType) {
		case 154: // update device
			// Only the back path waits for this result to close the screen; the next button opens
			// its screen without waiting.
			if (backPressed) {
				finish();

			}

			Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
			break;
		case 275: // device goals by type
			// A new adapter is built from the goals held by DeviceManager on each response, so
			// every resume refreshes the list.
			scenarioAdapter = new ScenarioAdapter(this, R.layout.device_scenario_row, deviceManager.getDeviceGoals());

			listView.setAdapter(scenarioAdapter);
			listView.setTextFilterEnabled(true);
			scenarioAdapter.notifyDataSetChanged();

			Logger.debug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");

			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(int eventType, int nEventParam1, int nEventParam2,
			Object obj_arg, String strUserId) {

		// The message is only obtained and recycled here; it is never sent.
		Message message = handler.obtainMessage(eventType, nEventParam1, nEventParam2, obj_arg);

		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.dismiss();
		}

		switch (eventType) {
		case 154: // update device
			if (backPressed) {
				finish();
			}
			Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");

			break;
		case 275: // device goals by type
			Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");

			break;
		default:
			break;
		}
		message.recycle();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data){
		super.onActivityResult(requestCode, resultCode, data);
		// 3115 is also the request code used for the installation screen; a result code of 3115
		// closes this screen as well.
		if(resultCode == 3115){
			finish();
		}
	}

	OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back:
				// The session index is restored before saveGoal, but goalId still holds the last
				// bound or tapped goal, and that id is what gets sent; the screen closes when the
				// 154 result arrives.
				backPressed = true;
				PPApp.session.setGoalIndex(initialIndex);

				saveGoal();
				break;
			case R.id.btnnext:

				// The update request is sent first and then the next screen opens at once, without
				// waiting for the result.
				saveGoal();
				openNextScreen();

				break;
			}
		}
	};

	private void saveGoal() {

		// The request body carries the selected goalId and newDevice set to false; a put failure
		// is only printed, and the update is still sent.
		JSONObject testJson = new JSONObject();
		try {
			testJson.put("goalId", goalId);
			testJson.put("newDevice", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		deviceManager.updateDevice(TAG, deviceId, testJson);

	}

	private void openNextScreen() {

		// Types 10036, 10035 and 10037 skip the installation screen: during OOBE they go on to
		// device sharing, otherwise the screen simply closes.
		if(deviceType.equals("10036") || deviceType.equals("10035")||deviceType.equals("10037")){
			if (isOobe) {
				Intent Intent = new Intent(this,
						PPOOBEDeviceSharingActivity.class);
				Intent.putExtra("deviceName", title);
				if(deviceType != null){
					Intent.putExtra("deviceType", deviceType);
				}
				if(deviceId != null)Intent.putExtra("deviceID",deviceId);
				Intent.putExtra("isOOBE", isOobe);
				startActivity(Intent);
			} else {
				finish();

			}
		} else {
			Intent Intent = new Intent(
					this,
					PPInstallationActivity.class);
			Intent.putExtra("goalId", goalId);

			Intent.putExtra("deviceName", title);
			Intent.putExtra("deviceType", deviceType);
			Intent.putExtra("goal", goal);
			if(deviceId != null)Intent.putExtra("deviceID",deviceId);
			Intent.putExtra("isOOBE", isOobe);
			// Started for a result so that onActivityResult can close this screen when the
			// installation screen returns 3115.
			startActivityForResult(Intent, 3115);
		}
	}

	/**
	 * Binds each PPDeviceGoalsModel to a radio row and writes the user's choice back to the
	 * session and to the activity fields.
	 */
	private class ScenarioAdapter extends ArrayAdapter{
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<PPDeviceGoalsModel> goals = null;
		int layoutResId;
		

		public ScenarioAdapter(Context context, int resource,
				List<PPDeviceGoalsModel> objects) {
			super(context, resource, objects);
			this.context = context;
			this.goals = objects;
			inflater = LayoutInflater.from(this.context); 
			this.layoutResId = resource;
		}

		@Override
		public int getCount() {
			// The count comes straight from the goals list, so the last row is at goals.size() -
			// 1.
			return goals.size();
		}
		@Override
		public Object getItem(int position){
			return getGoal(position);
		}

		public PPDeviceGoalsModel getGoal(int position){
			return goals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final PPDeviceGoalsModel goal = getGoal(position);
			ScenarioViewHolder holder = null;
			// New rows cache their views and their inflated background in a holder, so recycled
			// rows can get that background back after a rounded one was set.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.device_scenario_row, null);

				holder = new ScenarioViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_scenario);
				holder.detailView = (TextView)convertView.findViewById(R.id.tv_scenario_detail);
				holder.categoryView = (TextView)convertView.findViewById(R.id.tv_category);
				holder.radioButton = (RadioButton)convertView.findViewById(R.id.rb_scenario);
				holder.defaultBackground = convertView.getBackground();
				convertView.setTag(holder);
			}else{
				holder = (ScenarioViewHolder) convertView.getTag();
			}

			holder.titleView.setText(goal.getName());
			
			if(goal.getCategory() != null && !goal.getCategory().equals("")){
				holder.categoryView.setVisibility(View.VISIBLE);
				holder.categoryView.setText(goal.getCategory());
			}
			else{
				holder.categoryView.setVisibility(View.GONE);
			}
			
			holder.detailView.setText(goal.getDesc());
			// The last row gets the rounded bottom background and the first row gets the rounded
			// top. A single-row list gets only the bottom one. Other rows get their original background.
			if(this.getCount() == position + 1){
				convertView.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
			}
			else if(position == 0){
				convertView.setBackgroundResource(R.drawable.bg_round_light_rect_top);
			}
			else{
				convertView.setBackgroundDrawable(holder.defaultBackground);
			}

			// Example: a session index of 2 checks the third row and shows its detail, and binding
			// that row sets goal and goalId to the third goal. All other rows are unchecked and
			// hide their detail.
			if (position == PPApp.session.getGoalIndex()) {
				holder.radioButton.setChecked(true);
				holder.detailView.setVisibility(View.VISIBLE);
				PPScenariosActivity.this.goal = goal.getName();
				goalId = goal.getId();
			} else {
				holder.radioButton.setChecked(false);
				holder.detailView.setVisibility(View.GONE);
			}

			final ScenarioViewHolder finalHolder = holder;
			holder.radioButton.setOnClickListener(new OnClickListener() {	

				@Override
				public void onClick(View v) {
					
					Logger.debug(TAG, "radio button click nIndex ====== " + position);
					// The session index is set before updateRadioStates, so the rebinding started
					// by notifyDataSetChanged checks the tapped row in getView.
					selectedIndex = position;
					PPApp.session.setGoalIndex(position);
					updateRadioStates(finalHolder, getCount(), position);
					
					PPScenariosActivity.this.goal = goal.getName();
					goalId = goal.getId();
					
				}
			});

			// Tapping anywhere on the row has the same effect as tapping its radio button.
			convertView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					selectedIndex = position;
					PPApp.session.setGoalIndex(position);
					updateRadioStates(finalHolder, getCount(), position);

					PPScenariosActivity.this.goal = goal.getName();
					goalId = goal.getId();
					
				}}
					);
			return convertView;
		}
		
		/**
		 * The checked row is decided on redraw, from the session index read in getView;
		 * notifyDataSetChanged here starts that redraw for every row.
		 */
		public void updateRadioStates(ScenarioViewHolder holder, int size, int nIndex){
			
			for (int i = 0; i < size; i++) {
				if (nIndex == i) {
					holder.radioButton.setChecked(true);
					holder.detailView.setVisibility(View.VISIBLE);
					
					notifyDataSetChanged();
				} else {
					holder.radioButton.setChecked(false);
					holder.detailView.setVisibility(View.GONE);
					notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Holds a row's views and its original background, and is stored in the row's tag for reuse.
	 */
	public class ScenarioViewHolder{
		public TextView titleView = null;
		public TextView detailView = null;
		public TextView categoryView = null;
		public RadioButton radioButton = null;
		public Drawable defaultBackground = null;
	}
}
