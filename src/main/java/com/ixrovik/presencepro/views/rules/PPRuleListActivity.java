/*
 * Shows the rules stored under one selected id, taken from the launching intent's "RULE_BUNDLE",
 * in a list whose rows have on/off toggles. Rules come from RuleManager's cached map, or from a
 * server request when RuleManager.loading or forceRefresh is set. The answer arrives through the
 * ResponseHandler registered in onResume, and onSuccess then repopulates the list. Before
 * RuleAdapter is built, populateList sorts the rules into condition rules, then action rules. When
 * both groups exist, the adapter inserts a header row before each group. A toggle click sends a
 * status update, and the pending position and direction kept on the activity let onFailure flip
 * the row back.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.RuleParams;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PPRuleListActivity extends Activity implements ResponseListener
{
	private static final String TAG = "PPRuleListActivity";

	private View						ruleHeader				= null;
	private Button						addRuleButton			= null;
	private Button						backButton				= null;
	private ListView					ruleListView			= null;
	private View						headerView				= null;
	private Context						context					= null;
	private TextView					titleView				= null;
	private String						iconText				= null;
	private LinearLayout				backgroundLayout		= null;
	private RuleAdapter					adapter					= null;

	/**
	 * Only the most recent toggle is remembered, so a second toggle before the first answer
	 * overwrites these values.
	 */
	private int							pendingPosition			= 0;
	private boolean						pendingEnable			= true;
	private boolean						updateFailed			= false;
	private boolean						requestPending			= false;
	/**
	 * Makes refreshRules ask the server even when RuleManager.loading is false; it is cleared once
	 * rules arrive.
	 */
	private boolean						forceRefresh			= false;
	private List<PPRuleModel>			rules					= null;
	/**
	 * The list the adapter actually shows: the sorted rules plus any inserted header rows, rebuilt
	 * by rebuildItems on each refresh.
	 */
	private List<PPRuleModel>			displayedRules			= null;
	private final ResponseHandler		responseHandler			= new ResponseHandler(this);
	private String						selectedRuleId			= null;
	private List<PPDeviceInfoModel>		devices					= null;
	private final DeviceManager			deviceManager			= DeviceManager.getInstance();
	private final RuleManager			ruleManager				= RuleManager.getInstance();
	private SwipeRefreshLayout			refreshLayout;



	// comparators
	private class TriggerComparator implements Comparator
	{

		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareTriggers((PPRuleModel) lhs, (PPRuleModel) rhs);
		}

		/**
		 * If either trigger is missing the two rules compare equal. If one description contains
		 * the home string and the other the away string, in either order, they are ordered
		 * ascending, ignoring case. Any other pair is ordered descending, so "B" sorts before "A".
		 */
		public int compareTriggers(PPRuleModel lhs, PPRuleModel rhs)
		{
			PPRulePropertyModel triggerLhs = lhs.getTrigger();
			PPRulePropertyModel triggerRhs = rhs.getTrigger();
			if (triggerLhs != null && triggerRhs != null)
			{
				String descLhs = triggerLhs.getDesc();
				String descRhs = triggerRhs.getDesc();
				if (descLhs.contains(getResources().getString(R.string.rule_home))
						&& descRhs.contains(getResources().getString(R.string.rule_away))
						|| descLhs.contains(getResources().getString(R.string.rule_away))
						&& descRhs.contains(getResources().getString(R.string.rule_home)))
					return descLhs.compareToIgnoreCase(descRhs);
				else
					return descRhs.compareToIgnoreCase(descLhs);
			}
			else
				return 0;
		}

	}

	private class SectionComparator implements Comparator
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareSections((PPRuleModel) lhs, (PPRuleModel) rhs);
		}

		/**
		 * Compares the section codes "0", "1" and "2" as strings, so conditions come first, then
		 * actions, then header rows.
		 */
		public int compareSections(PPRuleModel lhs, PPRuleModel rhs)
		{
			return getRuleSection(lhs).compareTo(getRuleSection(rhs));
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back from another screen re-reads the rules, or re-requests them while a load is
		// still flagged.
		refreshRules();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Both managers keep the handler under TAG while the activity is resumed, and onPause
		// removes it under the same key.
		deviceManager.registerHandler(responseHandler, TAG);
		ruleManager.registerHandler(responseHandler, TAG);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		deviceManager.unregisterHandler(TAG);
		ruleManager.unregisterHandler(TAG);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rules_list);
		context = this;
		initViews();
	}

	private void onSwipeRefresh()
	{
		// forceRefresh sends refreshRules to the server instead of the cache, and onSuccess clears
		// the flag.
		refreshLayout.setRefreshing(true);
		if (requestPending == false)
		{
			forceRefresh = true;
			refreshRules();
		}
		refreshLayout.setRefreshing(false);
	}

	// initialise the views
	private void initViews()
	{
		ruleHeader = findViewById(R.id.rule_header);
		ruleHeader.setVisibility(View.VISIBLE);
		backButton = (Button) ruleHeader.findViewById(R.id.btn_rule_left1);
		ruleListView = (ListView) findViewById(R.id.lv_rules_list);
		headerView = this.getLayoutInflater().inflate(R.layout.rules_list_header, null, false);
		titleView = (TextView) findViewById(R.id.tv_rule_title);

		// Adds the header view only once, even if the views are set up again.
		if (ruleListView.getHeaderViewsCount() == 0)
		{
			ruleListView.addHeaderView(headerView);
		}
		ruleListView.setVisibility(View.VISIBLE);
		addRuleButton = (Button) findViewById(R.id.btn_add_rule);
		// updateTitle and getRuleSection call methods on this id, so the intent must carry it.
		Bundle rulesBundle = getIntent().getBundleExtra("RULE_BUNDLE");
		if (rulesBundle != null)
			selectedRuleId = rulesBundle.getString("RULE_SELECTED_ITEM_ID");
		updateTitle(selectedRuleId);
		ruleListView.setOnItemClickListener(itemClickListener);
		addRuleButton.setVisibility(View.VISIBLE);
		addRuleButton.setOnClickListener(clickListener);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(clickListener);
		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		// In developer mode the screen uses a different background colour.
		if (PPApp.session.isDeveloperMode() == true)
			backgroundLayout.setBackgroundResource(R.color.developer_mode); // Setting background as different color to
		// indicate in developer mode

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_rulelist_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				onSwipeRefresh();
			}
		});
		refreshRules();
	}

	/**
	 * The ids "01" to "06" map to fixed title strings. Any other id is treated as a device id, and
	 * its description is formatted into the rules_for string.
	 */
	private void updateTitle(String ruleDevid)
	{
		if (ruleDevid.equals("05"))
			titleView.setText(R.string.rules_modes);
		else if (ruleDevid.equals("01"))
			titleView.setText(R.string.schedule_rules);
		else if (ruleDevid.equals("02"))
			titleView.setText(R.string.rule_text);
		else if (ruleDevid.equals("03"))
			titleView.setText(R.string.rule_email);
		else if (ruleDevid.equals("06"))
			titleView.setText(R.string.rule_set);
		else if (ruleDevid.equals("04"))
			titleView.setText(R.string.rule_am);
		else
		{
			String text = String.format(getResources().getString(R.string.rules_for),
					deviceManager.getDeviceDescription(ruleDevid));
			titleView.setText(text);
		}
	}

	protected void refreshRules()
	{

		// A load still in progress, or a forced refresh, fetches from the server and shows the
		// indicator once; otherwise the cached map is shown at once.
		if (RuleManager.loading || forceRefresh)
		{
			if (!LoadingIndicator.isShowing())
				LoadingIndicator.show(context, false);
			ruleManager.requestRules(TAG, true);
		}
		else
		{
			populateList();
		}
	}

	protected void updateRuleStatus(int action, PPRuleModel rule, int position)
	{
		// Kept so that onFailure can find this row and undo the toggle.
		pendingPosition = position;
		int rulenum = rule.getId();
		// Action 1 enables the rule and 2 disables it, matching the checked and unchecked toggle
		// states.
		pendingEnable = action == 1;

		// show the loading indicator
		LoadingIndicator.show(this, false);
		ruleManager.updateRuleStatus(TAG, rulenum, action);
	}

	private void populateList()
	{
		devices = deviceManager.getDevices();
		// A missing entry becomes an empty list, which leaves the adapter with no rows.
		rules = ruleManager.getRuleMap().get(selectedRuleId);
		if (rules == null)
			rules = new ArrayList<PPRuleModel>();
		// The trigger order only applies to ids shorter than four characters, and only when there
		// are at least two rules.
		if (selectedRuleId.length() < 4 && rules.size() > 1)
			Collections.sort(rules, this.new TriggerComparator());
		// The section sort is stable, so trigger order is kept within each section.
		Collections.sort(rules, this.new SectionComparator());
		// The adapter is created once. Later refreshes rebuild its rows in place, so the ListView
		// keeps the same adapter.
		if (adapter == null)
		{
			adapter = new RuleAdapter(rules, context);
			ruleListView.setAdapter(adapter);
		}
		else
		{
			adapter.setRules(rules);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			// 3208 is the request code both listeners use to start PPRuleCreateActivity, so a
			// successful create or edit reloads the list.
			case 3208:
				refreshRules();
				break;

			default:
				break;

			}
		}
	}

	@Override
	public void onSuccess(int requestType, int result, int errCode, Object data, String errMessage)
	{
		// Any successful answer clears the global loading flag, so later refreshes use the cache
		// unless forced.
		RuleManager.loading = false;

		// hide the loading indicator
		if (LoadingIndicator.isShowing())
			LoadingIndicator.hide();

		switch (requestType)
		{
		case 151: // device list
		{
			refreshRules();
			Logger.debug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
		}
			break;
		// Clears the refresh flags, lets RuleManager process the answer, and then rebuilds the
		// rows from its map.
		case 234: // rules
			requestPending = false;
			forceRefresh = false;
			refreshLayout.setRefreshing(false);
			ruleManager.processRules();
			populateList();
			break;
		case 233: // rule attribute update
		{
			Logger.error(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE SUCCESS");
		}

		default:

			break;
		}

	}

	@Override
	public void onFailure(int requestType, int result, int errCode, Object data, String errMessage)
	{
		// hide the loading indicator
		if (LoadingIndicator.isShowing())
			LoadingIndicator.hide();

		switch (requestType)
		{
		case 151: // device list
		{
			Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILED");
		}

			break;
		case 234: // rules
			Logger.error(TAG, "REQ_GET_RULES FAILED");
			break;
		case 233: // rule attribute update
			// Example: the user checked a toggle, so pendingEnable is true, and the failure sets
			// that row's status to 2, which unchecks it on redraw.
			updateFailed = true;
			// The toggle goes back to the state before the change.
			adapter.setRuleStatus(pendingPosition, !pendingEnable);

			Logger.debug(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE FAILED");
			break;
		default:
			break;
		}

	}

	// 0 = condition, 1 = action, 2 = section header
	private String getRuleSection(PPRuleModel rule)
	{
		// A rule is a condition when its trigger, or any of its main states, names the selected id
		// as its first parameter value; otherwise it is an action.
		String section = "1"; // Default assume is action
		if (rule.isActionHeader() || rule.isConditionHeader())
			return "2";
		PPRulePropertyModel trigger = rule.getTrigger();
		if (trigger != null)
		{
			if (RuleParams.getFirstValue(trigger.getParameters()).equals(selectedRuleId))
				section = "0";
		}
		PPRuleStatesModel states = rule.getStates();
		if (states != null)
		{
			List<PPRulePropertyModel> mainEntity = states.getState();
			// With no top-level state list, the states of the first "and" group are used instead.
			if (mainEntity == null)
				mainEntity = states.getAnd().get(0).getState();
			if (mainEntity != null)
			{
				for (PPRulePropertyModel deviceStatusModel : mainEntity)
				{
					if (RuleParams.getFirstValue(deviceStatusModel.getParameters()).equals(selectedRuleId))
						section = "0";
				}
			}
		}
		return section;
	}

	@Override
	public void onBackPressed()
	{
		finishScreen();
	}

	/**
	 * Both branches close the screen.
	 */
	private void finishScreen()
	{
		if (updateFailed == true)
			finish();
		else
			finish();
	}

	/**
	 * Turns displayedRules into RuleItem rows, one per rule or header, and draws either a header
	 * row or a rule row with a toggle.
	 */
	private class RuleAdapter extends BaseAdapter
	{

		private ArrayList<RuleItem>		items				= null;
		private LayoutInflater			inflater			= null;
		private boolean					hasConditionItems	= false;
		private boolean					hasActionItems		= false;
		private boolean					skipNextEnable		= false;
		private boolean					hasSectionHeaders	= false;

		/**
		 * The toggle's tag holds its row position. The checked state after the click picks action
		 * 1 or 2 for updateRuleStatus.
		 */
		private View.OnClickListener	toggleListener		= new View.OnClickListener()
															{
																@Override
																public void onClick(View v)
																{
																	ToggleButton toggle = (ToggleButton) v;
																	int pos = (Integer) v.getTag();
																	PPRuleModel rule = items.get(pos).getRule();
																	if (toggle.isChecked() == true)
																	{
																		updateRuleStatus(1, rule, pos);
																		Logger.debug(TAG, "STATUS CHANGED:-TRUE");
																	}
																	else
																	{
																		updateRuleStatus(2, rule,
																				pos);
																		Logger.debug(TAG, "STATUS CHANGED:-FALSE");
																	}
																}
															};

		public RuleAdapter(List<PPRuleModel> rules, Context context)
		{
			items = new ArrayList<RuleItem>();
			rebuildItems(rules);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The first pass records where the first condition rule and the first action rule fall in
		 * the sorted list. Headers are only added when both groups exist.
		 */
		private void rebuildItems(List<PPRuleModel> rules)
		{
			int chIndex = 0;
			int acIndex = 0;
			int m = 0;
			items.clear();
			displayedRules = new ArrayList<PPRuleModel>();
			displayedRules.addAll(rules);

			hasConditionItems = false;
			hasActionItems = false;
			if (rules != null)
			{
				for (PPRuleModel rule : rules)
				{
					if (selectedRuleId != null)
					{
						String type = getRuleSection(rule);
						if (type.equals("0") && !hasConditionItems)
						{
							hasConditionItems = true;
							chIndex = m;
						}
						else if (type.equals("1") && !hasActionItems)
						{
							hasActionItems = true;
							acIndex = m;
						}
					}
					++m;
				}
			}
			if (hasConditionItems && hasActionItems)
			{
				hasSectionHeaders = true;
				addConditionHeader(chIndex);
				// The condition header has already been inserted in front, so the action start
				// moves down by one. Example: with rules [c1, c2, a1], chIndex is 0 and acIndex is
				// 2, which gives [CH, c1, c2, AH, a1].
				addActionHeader(acIndex + 1);
			}
			// add each item
			if (displayedRules != null)
			{
				for (PPRuleModel rule : displayedRules)
				{
					// Every row, header rows included, gets an item, so positions in items match
					// positions in displayedRules.
					int viewType = 2;
					if (selectedRuleId != null)
					{
						String type = getRuleSection(rule);
						if (type.equals("0") && !hasConditionItems)
						{
							viewType = 0;
						}
						else if (type.equals("1") && !hasActionItems)
						{
							viewType = 1;
						}
					}
					items.add(new RuleItem(rule, viewType));
				}
			}
		}

		private void addConditionHeader(int index)
		{
			PPRuleModel rule = new PPRuleModel();
			rule.setConditionHeader(true);
			displayedRules.add(index, rule);
		}

		private void addActionHeader(int index)
		{
			PPRuleModel rule = new PPRuleModel();
			rule.setActionHeader(true);
			displayedRules.add(index, rule);

		}

		public void setRules(List<PPRuleModel> rules)
		{
			rebuildItems(rules);
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return items.size();
		}

		public Object getItem(int pos)
		{
			return items.get(pos).getRule();
		}

		public long getItemId(int pos)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Three view types are reported when a selected id or section headers are present;
			// otherwise one.
			return selectedRuleId == null && !hasSectionHeaders ? 1 : 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			return selectedRuleId == null && !hasSectionHeaders ? 0 : items.get(position).getViewType();
		}

		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Returning false here skips exactly one call and then resets the flag. Section header
		 * rows are never enabled.
		 */
		public boolean isEnabled(int position)
		{
			if (skipNextEnable == true)
			{
				skipNextEnable = false;
				return false;
			}
			else
			{
				PPRuleModel rule = items.get(position).getRule();
				return !rule.isActionHeader() && !rule.isConditionHeader();
			}
		}

		/**
		 * Status 1 means on and 2 means off. The redraw moves the toggle to match.
		 */
		public void setRuleStatus(int position, boolean status)
		{
			PPRuleModel rule = items.get(position).getRule();
			if (status)
				rule.setStatus(1);
			else
				rule.setStatus(2);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A rule row is drawn as the end of its group when it is the last row or when the next
			// row is the action header.
			boolean lastSeparator = false;

			View row = null;

			PPRuleModel rule = items.get(position).getRule();
			if (position == getCount() - 1)
				lastSeparator = true;

			if (!lastSeparator)
			{
				if (items.get(position + 1).getRule().isActionHeader())
					lastSeparator = true;
			}
			ViewHolder holder = null;
			// convertView is not used, so each call inflates a new header or rule row.
			if (rule.isActionHeader() || rule.isConditionHeader())
			{
				row = inflater.inflate(R.layout.common_list_seperator, null);
				holder = new ViewHolder();
				holder.separatorView = (TextView) row.findViewById(R.id.tv_separator_title);
				if (rule.isConditionHeader())
				{
					holder.separatorView.setText(getResources().getString(R.string.rule_condition_header));
					holder.separatorView.setVisibility(View.VISIBLE);
					holder.separatorView.setBackgroundResource(R.drawable.bg_round_light_rect_header);
				}
				else if (rule.isActionHeader())
				{
					holder.separatorView.setText(getResources().getString(R.string.rule_action_header));
					holder.separatorView.setVisibility(View.VISIBLE);
					holder.separatorView.setBackgroundResource(R.drawable.bg_round_light_rect_header);
				}
			}
			else
			{
				row = inflater.inflate(R.layout.rules_list_row, null);
				holder = new ViewHolder();
				holder.iconView = (TextView) row.findViewById(R.id.iv_rule_icon);
				holder.iconView.setTypeface(PPApp.iconTypeface);
				holder.nameView = (TextView) row.findViewById(R.id.tv_rule_name);
				holder.countView = (TextView) row.findViewById(R.id.tv_rule_count);
				holder.toggleView = (ToggleButton) row.findViewById(R.id.tb_rule_on_off);
				holder.toggleView.setVisibility(View.VISIBLE);
			}
			row.setTag(holder);

			if (!rule.isActionHeader() && !rule.isConditionHeader())
			{
				// The summary is split at the first rule_then string. The part before it becomes
				// the name and the rest becomes the detail line, so the summary must contain that
				// string.
				String ruledesc = ruleManager.getRuleSummary(rule);
				int index = ruledesc.indexOf(getString(R.string.rule_then));
				String name = ruledesc.substring(0, index);
				String desc = ruledesc.substring(index);
				holder.nameView.setText(name);
				holder.countView.setText(desc);
				// Only statuses 1 and 2 set the toggle. Any other value leaves the inflated
				// default.
				int status = Integer.valueOf(items.get(position).getRule().getStatus());

				if (status == 1)
					holder.toggleView.setChecked(true);
				else if (status == 2)
					holder.toggleView.setChecked(false);

				holder.toggleView.setOnClickListener(toggleListener);
				holder.toggleView.setTag(position);
				RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.rl_row_layout);
				// Backgrounds: a single row is rounded top and bottom, the last row is rounded at
				// the bottom, the first row at the top, a row just before the action header at the
				// bottom, and any other row gets the middle background.
				if (position == getCount() - 1)
				{
					if (getCount() == 1)
						layout.setBackgroundResource(R.drawable.list_bg_top_bottom);
					else
						layout.setBackgroundResource(R.drawable.list_bg_bottom);
				}
				else if (position == 0 && getCount() > 1)
					layout.setBackgroundResource(R.drawable.list_bg_top);
				else if (lastSeparator)
					layout.setBackgroundResource(R.drawable.list_bg_bottom);
				else
					layout.setBackgroundResource(R.drawable.list_bg);

				PPRulePropertyModel trigger = rule.getTrigger();
				if (trigger != null)
				{
					// iconText is reset for each row, so a trigger display without a mapping
					// clears the icon instead of reusing the last one.
					iconText = null;
					switch (trigger.getDisplay())
					{
					case 11:
					{
						iconText = "\uea63";
					}
						break;
					case 12:
					{
						iconText = "\uea40";
					}
						break;
					case 13:
					case 14:
					{
						// Display types 13 and 14 take their icon from the device named by the
						// trigger's first parameter, when that value is not blank.
						String devid = RuleParams.getFirstValue(trigger.getParameters());
						if (StringUtil.isBlank(devid) == false)
							iconText = deviceManager.getIconForDevice(devid);
					}
						break;
					default:
						break;
					}
					holder.iconView.setText(iconText);
				}
			}

			return row;
		}

		/**
		 * Pairs a row's rule, or header placeholder, with the view type chosen in rebuildItems.
		 */
		private class RuleItem
		{
			private int			viewType	= -1;
			private PPRuleModel	rule		= null;

			public RuleItem(PPRuleModel rule, int viewType)
			{
				this.rule = rule;
				this.viewType = viewType;
			}

			public PPRuleModel getRule()
			{
				return this.rule;
			}

			public int getViewType()
			{
				return this.viewType;
			}
		}
	}

	/**
	 * Holds a row's child views and is stored as the row's tag.
	 */
	public class ViewHolder
	{
		public TextView		iconView		= null;
		public TextView		nameView		= null;
		public TextView		countView		= null;
		public ToggleButton	toggleView		= null;
		public TextView		detailView		= null;
		public TextView		separatorView	= null;
	}

	View.OnClickListener	clickListener	= new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					int id = v.getId();
					switch (id)
					{
					case R.id.btn_add_rule:
					{
						Intent rulesIntent = new Intent(context, PPRuleCreateActivity.class);
						startActivityForResult(rulesIntent, 3208);

					}
						break;
					case R.id.btn_rule_left1:
					{
						finishScreen();
					}
						break;
					default:
						break;
					}

				}
			};
	AdapterView.OnItemClickListener	itemClickListener	= new AdapterView.OnItemClickListener()
																{

																	@Override
																	public void onItemClick(AdapterView<?> parent,
																			View view, int position, long id)
																	{
																		// The wrapped adapter already accounts for the list
																		// header, so the position maps straight to the
																		// clicked rule.
																		PPRuleModel rule = (PPRuleModel) parent.getAdapter()
																				.getItem(position);

																		Intent ruleIntent = new Intent(context,
																				PPRuleCreateActivity.class);
																		Bundle bundle = new Bundle();
																		// The rule goes under "RULE_DETAILS" inside a
																		// "RULE_BUNDLE" bundle, the same bundle key this
																		// activity reads its own id from.
																		bundle.putSerializable("RULE_DETAILS", rule);
																		ruleIntent.putExtra("RULE_BUNDLE", bundle);
																		startActivityForResult(ruleIntent,
																				3208);
																	}
																};

																@Override
																protected void onDestroy()
																{
																	super.onDestroy();
																	// Releases the displayed rows when the activity is
																	// destroyed.
																	if (displayedRules != null)
																	{
																		displayedRules.clear();
																		displayedRules = null;
																	}
																}

}
