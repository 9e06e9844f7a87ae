package com.ixrovik.presencepro.devices;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.rules.PPRuleCreateActivity;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.presencepro.widget.PPMyListView;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Loading is chained in three steps. requestRuleGroups asks for device info; event 151 then
 * requests rules; event 234 builds the list. Rule groups are listed first, then devices that have
 * rules.
 */
@SuppressWarnings("unused")
public class RuleGroupListFragment extends Fragment implements ResponseListener {
	
	/** The the add rule button. */
	private Button addRuleButton = null;
	
	/** The rule groups list view. */
	private PPMyListView rulesListView = null;
	
	/** The headerView. */
	private View headerView = null;
	
	/** The rule group adapter. */
	private RuleGroupAdapter groupAdapter = null;

	/** The rule group names. */
	private String [] groupKeys = null;
	
	/** The root view. */
	private View rootView = null;
	
	/** App context */
	private static Context appContext = null;
	
	/** The rule map. */
	private Map<String, List<PPRuleModel>> rulesByGroup = null;
	
	/** The device manager. **/
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	
	/** The rule manager. **/
	private final RuleManager ruleManager = RuleManager.getInstance();
	
	/** The rule handler. **/
	private final ResponseHandler ruleHandler = new ResponseHandler(this);
	
	/** Flag for getting rules. */
	private boolean requestPending = false;
	
	/** Flag for force refreshing. */
	private boolean forceRefresh = false;

	/** The fragmentManager. **/
	private FragmentManager fragmentManager = null;
	
	/** The layoutInflater. */
	private LayoutInflater layoutInflater = null;

	/** The X scroll position. */
    private int scrollX = 0;
    
	/** The Y scroll position. */
    private int scrollY = 0;
	
	/** Pulldown to refresh layout. */
	private SwipeRefreshLayout refreshLayout = null;
	
	/** The create rule overlay. */
	private TextView createOverlayView = null;
	
	@Override
	public void onStart() {
		super.onStart();
	    // setupViews reads views through rootView. It runs on every onStart, so each restart sends
	    // a new request.
	    rootView = this.getView();
	    appContext = this.getActivity();

	    setupViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Register our handler with the device and rule managers.
		deviceManager.registerHandler(ruleHandler, "PPRuleGroupListFragment");
		// The key must match the one passed with each request, or results are not delivered to
		// this handler.
		ruleManager.registerHandler(ruleHandler, "PPRuleGroupListFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Remove us from the handler.
		deviceManager.unregisterHandler("PPRuleGroupListFragment");
		ruleManager.unregisterHandler("PPRuleGroupListFragment");
	}

	
	private String firstParam;
	private String secondParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        	firstParam = getArguments().getString("param1");
        	secondParam = getArguments().getString("param2");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	    layoutInflater = inflater;
		return inflater.inflate(R.layout.rules_list, container, false);
	}
	
	/**
	 * Initialize all of the components in the view.
	 */
	private void setupViews() {
		rulesListView = (PPMyListView) rootView.findViewById(R.id.lv_rules_list);
		
		rulesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            if(scrollState == SCROLL_STATE_IDLE) {
	                scrollX = rulesListView.getScrollX();
	                scrollY = rulesListView.getScrollY();
	            }
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	    });
		
		// Add the header view.
		headerView = layoutInflater.inflate(R.layout.rules_list_header, null, false);
		if(rulesListView.getHeaderViewsCount() == 0)
			rulesListView.addHeaderView(headerView);
		
		addRuleButton = (Button) rootView.findViewById(R.id.btn_add_rule);
		
		// Setup list view item click listener
		rulesListView.setOnItemClickListener(itemClickListener);
		addRuleButton.setOnClickListener(clickListener);

		// Check network connectivity.
		if(!NetworkUtils.isConnected())
			LoadingIndicator.showDialog(appContext, 4);

		// Request the rule index from the server.
		else
			requestRuleGroups();
		
		// Pull-to-refresh is wired even when offline. The offline path above shows only the dialog
		// and sends no request.
		refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.sr_rulelist_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh(){
				refreshData();
			}
		});
		createOverlayView = (TextView) rootView.findViewById(R.id.tv_create_overlay);
		createOverlayView.setTypeface(PPApp.headingTypeface);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Refresh the UI.
	 */
	private void refreshData() {
		
		// Refresh the UI.
		refreshLayout.setRefreshing(true);
		
		// Request rules if needed.
		if (!requestPending) {
			// forceRefresh makes requestRuleGroups take its first branch, which sends the device
			// request without setting requestPending.
			forceRefresh = true;
			requestRuleGroups();
		}
		
		// The spinner is cleared right after sending. The request carries on behind the
		// LoadingIndicator.
		refreshLayout.setRefreshing(false);
	}
	
	
	/**
	 *  Request the device information from the device manager.
	 */
	private void requestRuleGroups() {
		if (forceRefresh) {
			LoadingIndicator.show(appContext, false);
			deviceManager.requestDevices("PPRuleGroupListFragment");
			return;
		}
		
		if (deviceManager != null) {
			// requestPending blocks pull-to-refresh until a rules success (234) clears it.
			requestPending = true;
			LoadingIndicator.show(appContext, false);
			deviceManager.requestDevices("PPRuleGroupListFragment");
		}
	}
	
	/**
	 *  Request the rules from the rule manager.
	 */
	private void requestRules() {
		// The indicator is usually still up from the device request, so it is shown only if it is
		// not already showing.
		if (!LoadingIndicator.isShowing())
			LoadingIndicator.show(appContext, false);
			
		ruleManager.requestRules("PPRuleGroupListFragment", true);
	}
	
	/**
	 * Builds the group list out of the rules.
	 */
	private void buildGroupList() {
		// Get the rules from the rule manager.
		rulesByGroup = ruleManager.getRuleMap();
		

		// Populate our ruleGroups list.
		int ruleSize = rulesByGroup.size();
		
		// Show the overlay only if we have no rules.
		if (ruleSize == 0)
			createOverlayView.setVisibility(View.VISIBLE);
		else
			createOverlayView.setVisibility(View.GONE);
		
		// Get an array of our keys.
		String[] keys = rulesByGroup.keySet().toArray(new String[ruleSize]);
		// Use a list.
		List<String> keysList = new ArrayList<String>();
		Collections.addAll(keysList, keys);
		
		// Remove any unsupported devices.
		removeUnsupportedDevices(keysList);
		
		final List<String> rearrangedList = new ArrayList<String>(keysList.size());
		int ii = 0;
		List<String> groups = new ArrayList<String>();
		List<String> devices = new ArrayList<String>();
		// Keys shorter than 4 characters, such as "01", are rule groups. Longer keys are device
		// IDs. ii tracks the same element as key.
		for (String key : keysList){
			
			// Rule groups first.
			if (key.length() < 4){
				groups.add(keysList.get(ii));
			}else{
				// Devices second.
				devices.add(keysList.get(ii));
			}
			ii++;
		}
		
		// If a sort throws, its partly sorted list is still used. Groups always come before
		// devices.
		try{
			Collections.sort(groups, new NameComparator());
			Collections.sort(devices, new DeviceTypeComparator());
		}catch (Exception e){
			e.printStackTrace();
		}
		
		rearrangedList.addAll(groups);
		rearrangedList.addAll(devices);
		
		// Create our rule group array.
		groupKeys = new String[rearrangedList.size()];
		groupKeys = rearrangedList.toArray(groupKeys);
		
		// The adapter reads the groupKeys and rulesByGroup fields directly, so once it exists a
		// notify is enough.
		if (groupAdapter == null) {
			// Populate our rule group list.
			groupAdapter = new RuleGroupAdapter(appContext);
			rulesListView.setAdapter(groupAdapter);
		} else {
			groupAdapter.notifyDataSetChanged();
		}
		
		// Show the list.
		rulesListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Remove any devices from the rule group list that we don't support.
	 */
	private void removeUnsupportedDevices(List<String> ruleGroups) {

		// Count down so we don't index out of bounds.
		for (int i = ruleGroups.size() - 1; i >= 0; i--) {
			final String ruleId = ruleGroups.get(i);
			
			// Only device IDs are looked up. Rule-group keys are always kept.
			if (ruleId.length() >= 4) {
				// Grab the matching device.
				final PPDeviceInfoModel rule = deviceManager.getDeviceById(ruleId);
				
				// IDs with no known device are removed, as are devices of types 23, 24 and 10014.
				if (rule == null) {
					ruleGroups.remove(i);
				} else if (rule.nDeviceType == 23 ||
						rule.nDeviceType == 24 ||
						rule.nDeviceType == 10014) {
					ruleGroups.remove(i);
				}
			}
		}
	}
	
	/*
	 * Close the current fragment.
	 */
	private void closeFragment() {
		fragmentManager = this.getFragmentManager();
		fragmentManager.beginTransaction().remove(this).commit();
	}
	
	
	@Override
	public void onSuccess(int evt, int strResponse, int nResultCode, Object resObj, String message) {

		switch(evt) {
		
		// Event 234 is the rules result. The flags are cleared here and only here.
		// processRules is called before buildGroupList reads getRuleMap().
		case 234: {
			LoadingIndicator.dismiss();
			// Clear the pending flag.
			requestPending = false;
			forceRefresh = false;
			
			refreshLayout.setRefreshing(false);
			ruleManager.processRules();
			buildGroupList();
			
			break;
		}
		
		// Event 151 is the device info result, which chains the rules request.
		case 151: {
			// Get rules.
			requestRules();
			Logger.debug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
			break;

		}
		
		default: {
			break;
		}
		}


	}
	
	
	@Override
	public void onFailure(int evt, int strResponse, int nResultCode, Object resObj, String message) {
		if (LoadingIndicator.isShowing())
			LoadingIndicator.dismiss();
		requestPending = false;
		forceRefresh = false;

		switch(evt) {
		
		case 234: {
			Logger.error("PPRuleGroupListFragment", "REQ_GET_RULES FAILURE");
			break;
		}
		
		case 151: {
			Logger.error("PPRuleGroupListFragment", "REQ_GET_DEVICE_LIST FAILURE");
			break;
		}
		
		default: {
			break;
		}
		}
	}
	
	/**
	 * A raw Comparator over device-ID strings. It orders by nDeviceType, then by description
	 * ignoring case. If either device is unknown, the pair compares as equal.
	 */
	private class DeviceTypeComparator implements Comparator{

		@Override
		public int compare(Object lhs, Object rhs){
			
			return compareByDevice((String) lhs, (String) rhs);
		}
		

		public int compareByDevice(String id, String id2){
			
			final PPDeviceInfoModel device1 = DeviceManager.getInstance().getDeviceById(id);
			final PPDeviceInfoModel device2 = DeviceManager.getInstance().getDeviceById(id2);
			if (device1 == null || device2 == null)
				return 0;
			
			// For types 5 and 12 the result is -7, so type 5 sorts first.
			int result = device1.nDeviceType - device2.nDeviceType;
			if (result == 0){
				result = device1.sDescription.compareToIgnoreCase(device2.sDescription);
			}
			
			return result;
		}
	}
	
/**
 * A raw Comparator that orders group keys case-insensitively, so "02" sorts before "05".
 */
private class NameComparator implements Comparator{

		@Override
		public int compare(Object lhs, Object rhs){
			
			return compareByName((String) lhs, (String) rhs);
		}
		
		public int compareByName(String id1, String id2){
				
			return id1.compareToIgnoreCase(id2);
		}
	}
	
	/*
	 * Click listener for button activities.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
    	@Override
    	public void onClick(View view) {
    		
    		switch(view.getId()) {
    		
    		case R.id.btn_add_rule: {
    			Intent intent = new Intent(appContext, PPRuleCreateActivity.class);
    			startActivity(intent);
    			break;
    		}
    		
    		case R.id.btn_rule_left1: {
    			closeFragment();
    			break;
    		}
    		
    		default: {
    			break;
    		}
    		}
    	}
    };
    
	/*
	 * Click listener for list item.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position counts the header. parent.getAdapter() is the header-wrapping adapter,
			// so item positions map correctly, but tapping the header yields null here.
			final String selectedItem = (String) parent.getAdapter().getItem(position);
			if (selectedItem == null)
				return;

			// Launch the rule viewer activity.
			Intent intent = new Intent(appContext, PPRuleListActivity.class);
			Bundle extras = new Bundle();		
			extras.putString("RULE_SELECTED_ITEM_ID", selectedItem);
			intent.putExtra("RULE_BUNDLE", extras);
			startActivity(intent);
		}
	};
	
	/*
	 * List view holder.
	 */
	public class RuleGroupViewHolder {
        public TextView iconView = null;
        public TextView nameView = null;
        public TextView countView = null;
    }
	
	/* 
	 * The list adapter.
	 */
	private class RuleGroupAdapter extends BaseAdapter {
		/** The layout inflater. */
		private LayoutInflater inflater = null;
		
		/**
		 * Instantiates a new rule group adapter.
		 *
		 * @param c the context
		 */
		public RuleGroupAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			// groupKeys is assigned before this adapter is created, so it is never null here.
			return groupKeys.length;
		}

		@Override
		public Object getItem(int position) {
			return groupKeys[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item id is 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final RuleGroupViewHolder holder;
			final String ruleGroupKey = groupKeys[position];
			
			if (view == null) {
				view = inflater.inflate(R.layout.rules_list_row, parent, false);
				holder = new RuleGroupViewHolder();
				
				holder.iconView = (TextView) view.findViewById(R.id.iv_rule_icon);
				holder.iconView.setTypeface(PPApp.iconTypeface);
				holder.nameView = (TextView) view.findViewById(R.id.tv_rule_name);
				holder.countView = (TextView) view.findViewById(R.id.tv_rule_count);
				view.setTag(holder);
			} else {
				holder = (RuleGroupViewHolder)view.getTag();
			}

			// Set the group name and rule count.
			holder.nameView.setText(ruleManager.getGroupName(ruleGroupKey));
			// Every key comes from rulesByGroup, so get() returns a list. The singular string is
			// used only for a count of exactly 1.
			if (rulesByGroup.get(groupKeys[position]).size() == 1)
				holder.countView.setText(String.valueOf(rulesByGroup.get(groupKeys[position]).size()) + " " + 
					getResources().getString(R.string.rule_count));
			else holder.countView.setText(String.valueOf(rulesByGroup.get(groupKeys[position]).size()) + " " + 
					getResources().getString(R.string.rules_count));
			
			// Rule group icons.
			if (ruleGroupKey.equals("01")) {
				// Keys "01" to "06" get fixed glyphs from the icon typeface set on this view. All
				// other keys are device IDs and use the device manager's icon.
				holder.iconView.setText("\uea63");
			} else if (ruleGroupKey.equals("05") || ruleGroupKey.equals("06") || ruleGroupKey.equals("04")) {
				holder.iconView.setText("\uea40");
			} else if (ruleGroupKey.equals("02")) {
				holder.iconView.setText("\uea46");
			} else if (ruleGroupKey.equals("03")) {
				holder.iconView.setText("\uea3c");
			} else {
				final String iconString = deviceManager.getIconForDevice(ruleGroupKey);
				holder.iconView.setText(iconString);
			}
			
			// Show rounded list view.
			final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_row_layout);
			
			// Backgrounds follow position among rows, excluding the header. A single row gets
			// top_bottom, the last row bottom, the first row top, and the rest the plain
			// background.
			if (position == this.getCount() - 1) {
				
				if (this.getCount() == 1)
					// Only visible
					rl.setBackgroundResource(R.drawable.list_bg_top_bottom);
				else
					// Bottom visible
					rl.setBackgroundResource(R.drawable.list_bg_bottom);
				
			} else if (position == 0 && this.getCount() > 1) {
				
				// Top visible
				rl.setBackgroundResource(R.drawable.list_bg_top);
				
			} else {
				
				// Neither top nor bottom visible
				rl.setBackgroundResource(R.drawable.list_bg);
			}
			
			return view;
		}
	}
}
