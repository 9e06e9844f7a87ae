/*
 * Lets the user build or edit a rule made of one trigger, optional extra conditions (device
 * states, mode states and one time window) and one or more actions, then sends it as JSON through
 * RuleManager to create, update or delete it. On create it requests the rule phrases; when the
 * reply arrives, buildDevicePhrases groups them per device next to built-in mode, schedule and
 * notification entries, and populateRuleLists derives the condition and action lists from the
 * PPRuleModel field rule. Taps choose a mode (1 trigger, 2 state, 3 action),
 * filterDevicePhrasesByMode narrows the offered entries, and addPhraseToRule writes the chosen
 * phrase into rule before the lists are rebuilt. Edits always go to rule first and the displayed
 * lists are regenerated from it, never edited on their own. Replies reach onSuccess and onFailure
 * through a handler registered in onResume and removed in onPause.
 */
package com.ixrovik.presencepro.views.rules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.RuleDevicePhrasesAdapter;
import com.ixrovik.presencepro.adapters.RulePhraseAdapter;
import com.ixrovik.presencepro.adapters.RulePutAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.RuleParams;
import com.ixrovik.presencepro.util.ScheduleFormatter;
import com.ixrovik.presencepro.util.StringUtil;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleCalendarModel;
import com.ixrovik.virtuoso.models.rules.PPRuleDevicePhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveActionsModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSavePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveRequestModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveStatesAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleSaveStatesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements ResponseListener so the phrase, create, update and delete replies come back to
 * onSuccess and onFailure, both switching on the request type.
 */
public class PPRuleCreateActivity extends Activity implements ResponseListener
{
   private static final String TAG = "PPRuleCreateActivity";
   
   /**
    * Request code for the time zone picker opened by saveRule. onActivityResult tests the result
    * codes 2121, 1112 and 1111 before it looks at this request code, so the picker's reply only
    * reaches submitRule through the last branch.
    */
   private static final int REQUEST_TIME_ZONE 		= 1113;
   /**
    * Default request code for PPRuleValueInputActivity; the four temperature reach and between
    * phrases use 1129 instead. The reply is handled by its result code in onActivityResult, not by
    * this value.
    */
   private static final int REQUEST_VALUE_INPUT 	= 1128;
   
   /**
    * Built with this activity as its listener, registered with the device and rule managers under
    * TAG in onResume and removed in onPause.
    */
   private final ResponseHandler responseHandler = new ResponseHandler(this);
   
   /**
    * Picking mode set by setRuleMode: 1 picks the trigger, 2 a state, 3 an action, and 0 before
    * the first pick. addPhraseToRule, showPhrases, removeSelectedItem and updateListsVisibility
    * all branch on it, so it must match the list that was opened.
    */
   private int mode = 0;
   
   // UI elements
   private View saveBar		 = null;
   private View header		 = null;
   /**
    * Shown in turn with deviceList and phraseList: the rule view is hidden while a picker is open
    * and shown again when a phrase is added or the user backs out.
    */
   private View ruleContainer;
   private RelativeLayout createLayout;
   
   private Context context	 = null;
   private TextView titleText = null;
   private Button leftButton = null;
   private Button rightButton = null;
   private Button saveButton = null;
   private Button deleteButton = null;
   private Button addConditionButton = null;
   private Button addActionButton    = null;
   private ListView deviceList	  	 = null;
   /**
    * Row 0 of this list is the header added in initData, so adapter item i sits at list position
    * i+1; the item listeners subtract one for that reason.
    */
   private PPRuleNoScrollListView conditionList = null;
   private PPRuleNoScrollListView actionList  = null;
   private ListView phraseList		 = null;

   /**
    * Rows of the IF list, rebuilt from rule by populateRuleLists: the trigger (or a placeholder)
    * first, then the states, then one time window property. submitRule and buildRuleSummary rely
    * on index 0 being the trigger.
    */
   private List<PPRulePropertyModel> conditions;
   /**
    * Rows of the THEN list, rebuilt from rule.getActions(), or a single placeholder when the rule
    * has no actions yet.
    */
   private List<PPRulePropertyModel> actions;

   /**
    * All entries that can be offered: the built-in mode, schedule, notification and email entries
    * plus one entry per device, filled by buildDevicePhrases. The filters copy subsets of it into
    * filteredDevicePhrases, which backs deviceAdapter.
    */
   private List<PPRuleDevicePhrasesModel> devicePhrases = new ArrayList<PPRuleDevicePhrasesModel>();
   private List<PPRuleDevicePhrasesModel> filteredDevicePhrases;
   
   /**
    * Device ids or built-in keys ("event", "schedule", "action_notification", "action_email")
    * already used by rule. The filters drop every entry whose device id equals one of them, so a
    * device or built-in entry is offered at most once per rule.
    */
   private List<String> phraseKeys; // for uniqueness

   /**
    * Backs phraseAdapter; showPhrases clears and refills the same list object so the adapter keeps
    * seeing it.
    */
   private List<PPRulePhraseModel> filteredPhrases;
   
   /**
    * Phrase set last read from RuleManager. findPhraseId and findPhrase dereference it, so they
    * may only run after buildDevicePhrases stored a non-null value, which it checks before
    * building the built-in entries.
    */
   private PPRuleGetPhrasesModel rulePhrases;
   
   // Adapters
   private RulePutAdapter conditionAdapter;
   private RulePutAdapter actionAdapter;
   private RuleDevicePhrasesAdapter deviceAdapter;
   private RulePhraseAdapter phraseAdapter;
   /**
    * Reused across save attempts; submitRule resets its states and calendar each time before
    * filling it again.
    */
   private PPRuleSaveModel saveModel;
   
   private PPRuleModel rule;
   /**
    * Copied from rule by populateRuleLists. 0 makes submitRule create a new rule and deleteRule
    * simply close the screen; any other value updates or deletes that rule.
    */
   private int ruleId;
   /**
    * Set only from the time zone picker's reply; when no picker ran it stays null and is passed to
    * the save model as is.
    */
   private String timeZone;
   
   // Selection indices
   private int conditionIndex    = 0;
   private int actionIndex   	 = 0;
   /**
    * Once true, requiresTimeZone returns false for the rest of this activity, so the picker is
    * shown at most once per screen.
    */
   private boolean timeZoneSet 	 = false;
   
   /**
    * Entry last tapped in the device list. buildPhraseText and buildRuleParameters read its name
    * and device id, so it must be set before a device phrase reaches addPhraseToRule; the device
    * list tap always sets it first.
    */
   private PPRuleDevicePhrasesModel selectedDevicePhrase; 

   private RuleManager ruleManager = RuleManager.getInstance();
   private DeviceManager deviceManager = DeviceManager.getInstance();
   private UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();

   View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View view) {
         switch(view.getId())
         {
            case R.id.btn_rule_left1:
               goBack();
               break;
            case R.id.btn_rule_right:
   				removeSelectedItem();
   				break;
            case R.id.btnsave:
               saveRule();
               break;
            case R.id.btndelete:
               deleteRule();
               break;
            case R.id.btn_add_condition:
            	conditionIndex = 0;
            	actionIndex	   = 0;
            	// A rule holds one trigger, so adding a condition picks the trigger while none
            	// exists and a state after that.
            	if(rule.getTrigger() == null){
            		setRuleMode(1);
            	}
            	else{
            		setRuleMode(2);
            	}
               break;
            case R.id.btn_add_action:
            	conditionIndex = 0;
            	actionIndex	   = 0;
            	setRuleMode(3);
               break;
            default:
               break;
         }
      }
   };
   
   /**
    * Trigger and state list
    */
   AdapterView.OnItemClickListener conditionItemListener = new AdapterView.OnItemClickListener()
   {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			if( position == 0) {	// Do nothing for header
				return;
			}
			
			// position-1 skips the header row; the local variable shadows the rule field, which is
			// why the trigger is read through PPRuleCreateActivity.this.
			final PPRulePropertyModel rule = conditionAdapter.getRule(position-1);
			conditionIndex = position;
			actionIndex    = 0;
			
			PPRulePropertyModel trigger = PPRuleCreateActivity.this.rule.getTrigger();
			// Ids are compared, not objects: tapping any row whose id differs from the trigger's
			// edits a state (mode 2), while tapping the trigger, or any row when there is no
			// trigger, reopens trigger picking (mode 1). A state sharing the trigger's id is
			// therefore treated as the trigger.
			if(trigger != null && trigger.getId() != rule.getId()) {
				setRuleMode(2);
			}
			else {
				setRuleMode(1);
			}
		}
   };
   
   AdapterView.OnItemClickListener actionItemListener = new AdapterView.OnItemClickListener()
   {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Both indices are stored before the header check, so tapping the header clears any
			// selection without opening the picker.
			actionIndex    = position;
			conditionIndex = 0;
			if( position == 0) {	// Do nothing for header
				return;
			}
			setRuleMode(3);
		}
	};
	
	AdapterView.OnItemClickListener deviceItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			PPRuleDevicePhrasesModel model = deviceAdapter.getPhrase(position);
			// Remembered before any branch so the phrase name and device id can be read later when
			// the phrase is added.
			selectedDevicePhrase = model;
			int display = model.getDisplay();
			// Notification and email entries carry exactly one fixed action phrase (see
			// addActionPhrases), so it is added at once and the rule view returns without a phrase
			// list.
			if (display == 31 || display == 32) 
			{
				PPRulePhraseModel phrase = model.getActions().get(0);
				addPhraseToRule(phrase);
				deviceList.setVisibility(View.GONE);
				rightButton.setVisibility(View.INVISIBLE);
				ruleContainer.setVisibility(View.VISIBLE);
			}
			else if (display == 11) 
			{

				// Schedule trigger: its first trigger phrase goes to PPRuleScheduleInputActivity
				// with request code 2123, and onActivityResult adds the returned phrase when the
				// result code is 2121.
				PPRulePhraseModel phraseNew = model.getTriggers().get(0);
				Intent intent = new Intent(context, PPRuleScheduleInputActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("requestCode", 2123);
				bundle.putSerializable("RULE_INFO", phraseNew);
				intent.putExtra("RULE_BUNDLE", bundle);
				startActivityForResult(intent, 2123);
			}			
			else if (display == 21) {
				// Time window state: first of two schedule screens. A 2121 reply to 2124 opens the
				// second screen with 2125, and only the reply to that one is added to the rule.
				PPRulePhraseModel phraseNew = model.getStates().get(0);
				Intent intent = new Intent(context, PPRuleScheduleInputActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("requestCode", 2124);
				bundle.putSerializable("RULE_INFO", phraseNew);
				intent.putExtra("RULE_BUNDLE", bundle);
				startActivityForResult(intent, 2124);
			}
			else {

				// All other entries show their phrases for the current mode; the phrase list tap
				// then decides whether a value must be entered.
				showPhrases(model);
				
			}
		}
	};
			
	AdapterView.OnItemClickListener phraseItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The rule view is restored before any input screen starts, so returning from that
			// screen or adding directly both land on the rule.
			phraseList.setVisibility(View.GONE);
			ruleContainer.setVisibility(View.VISIBLE);
			
			boolean needsInput = false;
			PPRulePhraseModel phrase = phraseAdapter.getPhrase(position);
			int display = phrase.getDisplay();
			List<PPRulePhraseParameterModel> params = phrase.getParameters();
			// Only displays 13, 14, 23 and 33 can ask for a value, and only when some parameter
			// has category 1; such phrases open PPRuleValueInputActivity and are added when its
			// reply comes back. Phrases of other displays are added immediately.
			if(display == 14 
					|| display == 23 
					|| display == 13
					|| display == 33 ) {
				if (params != null && params.size() > 0) {
					for(PPRulePhraseParameterModel param : params) {
						if(param.getCategory() == 1) {
							needsInput = true;
							break;
						}
					}
					
					if(needsInput) {
						int requestCode = REQUEST_VALUE_INPUT;
						String phraseName = phrase.getName();
						// These four temperature phrases are sent with request code 1129 instead
						// of REQUEST_VALUE_INPUT; onActivityResult acts on the reply's result
						// code, so the request code only tells the input screen which kind of
						// input to show.
						if(phraseName.equals("RS trigger temperature reaches")
								|| phraseName.equals("RS trigger temperature reaches Fahrenheit")
								|| phraseName.equals("RS state temperature is between")
								|| phraseName.equals("RS state temperature is between Fahrenheit")) {
							requestCode = 1129;
						}
						Intent intent = new Intent(context, PPRuleValueInputActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("RULE_INFO", phrase);
						bundle.putInt("requestCode", requestCode);
						intent.putExtra("RULE_BUNDLE", bundle);
						startActivityForResult(intent, requestCode);
					}
					else {
						addPhraseToRule(phrase);
					}
				}
			}
			else {
				addPhraseToRule(phrase);
			}
		}
	};
	

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
  	  super.onCreate(savedInstanceState);
  
      // Must come before setContentView, as Android only accepts window features before content is
      // set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.rules_create_new);
	      
	  context = this;
      
      // Order matters: initData uses the views and context set by initViews, and the phrase
      // request comes last so its reply finds the adapters and lists already created.
      initViews();
      initData();
	  trackScreen();
      requestRulePhrases();
       
   }
   
   private void initViews() {

   	  header  = findViewById(R.id.rule_header);
   	  leftButton  = (Button) header.findViewById(R.id.btn_rule_left1);
   	  rightButton  = (Button) header.findViewById(R.id.btn_rule_right);
   	  titleText   = (TextView) header.findViewById(R.id.tv_rule_title);
   	  ruleContainer = findViewById(R.id.ly_rule);
   	  
   	  saveBar = findViewById(R.id.rule_save);
   	  saveButton = (Button) saveBar.findViewById(R.id.btnsave);
   	  deleteButton = (Button) saveBar.findViewById(R.id.btndelete);
   	  addConditionButton = (Button) findViewById(R.id.btn_add_condition);
   	  addActionButton    = (Button) findViewById(R.id.btn_add_action);
   	  conditionList   = (PPRuleNoScrollListView)findViewById(R.id.lv_condition_list);
   	  actionList    = (PPRuleNoScrollListView)findViewById(R.id.lv_action_list);
   	  deviceList    = (ListView)findViewById(R.id.lv_rule_devices);
   	  phraseList    = (ListView)findViewById(R.id.lv_phrase_list);
     
   	  leftButton.setVisibility(View.VISIBLE);

   	  leftButton.setOnClickListener(clickListener);
   	  rightButton.setOnClickListener(clickListener);
   	  saveButton.setOnClickListener(clickListener);
 	  deleteButton.setOnClickListener(clickListener);
 	  addConditionButton.setOnClickListener(clickListener);
 	  addActionButton.setOnClickListener(clickListener);
 	  
 	  conditionList.setOnItemClickListener(conditionItemListener);
 	  actionList.setOnItemClickListener(actionItemListener);
 	  
 	  deviceList.setOnItemClickListener(deviceItemListener);
 	  phraseList.setOnItemClickListener(phraseItemListener);
 	  
   	  // Shows the loading indicator when offline; requestRulePhrases checks isShowing and does not
   	  // show a second one.
   	  if (!NetworkUtils.isNetworkAvailable())
   		  LoadingIndicator.show(context, 4);
   		  
      createLayout = (RelativeLayout) findViewById(R.id.ll_rule_create);
      if (PPApp.session.isDeveloperMode()) {
     	 createLayout.setBackgroundResource(R.color.developer_mode);
      }	
   }
   
   private void initData() {
  	  // An existing rule arrives under RULE_DETAILS inside RULE_BUNDLE and the save bar is shown
  	  // at once; without the bundle a blank PPRuleModel is edited and populateRuleLists decides
  	  // later whether the save bar appears.
  	  Bundle ruleBundle = getIntent().getBundleExtra("RULE_BUNDLE");
  	
  	  conditions = new ArrayList<PPRulePropertyModel>();
  	  actions = new ArrayList<PPRulePropertyModel>();
  	  phraseKeys = new ArrayList<String>();
      
      if(ruleBundle == null) {
    	  
    	  rule = new PPRuleModel();
      }
      else {

    	  saveBar.setVisibility(View.VISIBLE);
    	  rule = (PPRuleModel) ruleBundle.getSerializable("RULE_DETAILS");
      }
      
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      // Headers are added before setAdapter, which older Android versions require, and they shift
      // every item position by one.
      View conditionHeader = inflater.inflate(R.layout.rule_list_header, null);
      TextView tv = (TextView)conditionHeader.findViewById(R.id.tv_separator_title);
      tv.setText(this.getString(R.string.rule_mode_if));
      conditionList.addHeaderView(conditionHeader);

	  // The adapters hold the very list objects that populateRuleLists clears and refills, so
	  // notifyDataSetChanged is enough to refresh them; replacing the lists would leave the
	  // adapters on stale copies.
	  conditionAdapter = new RulePutAdapter(context, conditions, 1);
	  conditionList.setAdapter(conditionAdapter);
   	  
	  View actionHeader = inflater.inflate(R.layout.rule_list_header, null);
      tv = (TextView)actionHeader.findViewById(R.id.tv_separator_title);
      tv.setText(this.getString(R.string.rule_then_uppercase));
      actionList.addHeaderView(actionHeader);
	  actionAdapter = new RulePutAdapter(context, actions, 2);
	  actionList.setAdapter(actionAdapter);
	  
	  // The filters clear and refill this same list rather than replacing it, which keeps
	  // deviceAdapter in sync.
	  filteredDevicePhrases = new ArrayList<PPRuleDevicePhrasesModel>();
	  deviceAdapter = new RuleDevicePhrasesAdapter(context, filteredDevicePhrases);
	  deviceList.setAdapter(deviceAdapter);
	  
	  filteredPhrases = new ArrayList<PPRulePhraseModel>();
	  phraseAdapter = new RulePhraseAdapter(context, filteredPhrases);
	  phraseList.setAdapter(phraseAdapter);
   }
   
   private void trackScreen()
   {	   
   	 // Requests the user's properties under TAG; isTemperatureUnitMismatch later reads the
   	 // temperature unit through userPropertyManager.getProperty.
   	 userPropertyManager.requestUserProperties(TAG, null);	  
   }  
   
   /**
    * Rebuilds conditions and actions from rule and refreshes everything derived from them:
    * phraseKeys, the plus buttons, both adapters and the save bar. It runs after the phrases load
    * and after every add or remove, so it must stay idempotent for the same rule.
    */
   private void populateRuleLists() {
		
	  if(rule != null) {
		  ruleId = rule.getId();
		  
		  if(conditions == null) {
			  conditions = new ArrayList<PPRulePropertyModel>();
		  }
		  else {
			  conditions.clear();
		  }
		  
		  if(actions == null) {
			  actions = new ArrayList<PPRulePropertyModel>();
		  }
		  else {
			  actions.clear();
		  }
		  
		  PPRulePropertyModel trigger = rule.getTrigger();
		  if(trigger != null) {
			  List<PPRuleParameterModel> params = trigger.getParameters();
			  if(params != null && params.size() > 0) {
				  for(PPRuleParameterModel param : params) {
					  String name = param.getName();
					  // The "event" parameter holds the mode value such as HOME; copying it into
					  // the name lets submitRule, buildRuleSummary and buildPhraseText, which read
					  // getName() for mode entries, recover it after a reload.
					  if(name.equals("event")) {
						  trigger.setName(param.getValue());
						  break;
					  }
				  }
			  }
		  }
		  
		  PPRuleStatesModel states = rule.getStates();
		  List<PPRuleCalendarModel> schedules = rule.getCalendars();
		  PPRulePropertyModel scheduleProperty = null;
		  
		  // Only the first calendar is shown, as one property with display 21 placed after the
		  // states.
		  if(schedules != null && schedules.size() > 0) {
			  scheduleProperty = buildScheduleProperty(schedules);
			  scheduleProperty.setDisplay(21);
		  }
		  
		  // States may sit directly in the model or in the first "and" group; moving that group's
		  // list up lets the rest of this method and removeSelectedItem read getState() only. When
		  // getState() is null, getAnd() must hold at least one group.
		  if(states != null) {
			  if(states.getState() == null) {
				  states.setState((states.getAnd().get(0)).getState());
			  }
		  }
		  
		  // Index 0 of conditions is always the trigger or a placeholder, which submitRule and
		  // buildRuleSummary rely on.
		  if(trigger == null) {
			  addDefaultItem(1);
		  }
		  else if(trigger != null) {
			  conditions.add(rule.getTrigger());
		  }
		  
		  if(states != null) {
			  
			  List<PPRulePropertyModel> states_list = states.getState();
			  
			  if(states_list != null) {
				  for(PPRulePropertyModel model : states_list) {
					  List<PPRuleParameterModel> params = model.getParameters();
					  if(params != null && params.size() > 0) {
						  for(PPRuleParameterModel param : params) {
							  String name = param.getName();
							  if(name.equals("event")) {
								  model.setName(param.getValue());
								  break;
							  }
						  }
					  }
				  }
				  
				  conditions.addAll(states_list);
			  }
		  }
		  
		  if(scheduleProperty != null) {
			  conditions.add(scheduleProperty);
		  }
		  
		  List<PPRulePropertyModel> actions_list = rule.getActions();
		  if(actions_list != null && actions_list.size() != 0) {
			  
			  for(PPRulePropertyModel model : actions_list) {
				  List<PPRuleParameterModel> params = model.getParameters();
				  if(params != null && params.size() > 0) {
					  for(PPRuleParameterModel param : params) {
						  String name = param.getName();
						  if(name.equals("event")) {
							  model.setName(param.getValue());
							  break;
						  }
					  }
				  }
			  }
			  
			  actions.addAll(actions_list);
		  }
		  else {		  
			  addDefaultItem(2);
		  }
		  
		  // collectPhraseKeys must run before updateListsVisibility, whose filter removes entries
		  // already used by the rule.
		  collectPhraseKeys();
		  updateListsVisibility();
		  conditionAdapter.notifyDataSetChanged();
		  actionAdapter.notifyDataSetChanged();
		  
		  // Both lists hold at least one row here because a placeholder is added when a part is
		  // missing; the save bar appears only when neither first row has display 0, so a
		  // placeholder, whose display is never set, hides it.
		  if(conditions.get(0).getDisplay() != 0 && actions.get(0).getDisplay() != 0) {
			  saveBar.setVisibility(View.VISIBLE);
		  }
		  else {
			  saveBar.setVisibility(View.GONE);
		  }
	  }
   }
   
   /**
    * True when no time zone has been chosen yet and some condition has display 11 or 21, the
    * schedule trigger and the time window state. e.g. a mode trigger plus a time window gives true
    * on the first save and false after the picker replied.
    */
   private boolean requiresTimeZone()
	{
		if(PPRuleCreateActivity.this.timeZoneSet)
		{
			return false;
		}
		boolean hasTimeCondition = false;
		for(PPRulePropertyModel condition : conditions) 
		{
			int display = condition.getDisplay();
			if (display == 11 || display == 21) 
			{
				hasTimeCondition = true;
				break;
			}
		}
		return hasTimeCondition;
	}
	
   /**
    * With a time condition the picker opens first and its reply calls submitRule from
    * onActivityResult; otherwise the rule is submitted at once.
    */
   private void saveRule() {
	   if(!requiresTimeZone())
	   {
		   submitRule();
	   }
	   else
	   {
		   Intent intent = new Intent(this, PPRuleTimeZoneActivity.class);
		   startActivityForResult(intent, REQUEST_TIME_ZONE);
	   }
   }
   
   /**
    * A rule that was never saved (ruleId 0) only needs the screen closed; otherwise a delete
    * request is sent and onSuccess closes the screen.
    */
   private void deleteRule() {
	   if(ruleId == 0) {
		   finish();
	   }
	   else {
		   deleteRuleRemote();
	   }
   }
   
   /**
    * Converts the lists into a PPRuleSaveRequestModel and sends it as JSON. conditions.get(0)
    * becomes the trigger, later conditions become states in a single "and" group except the time
    * window, which becomes the calendar, and every action is converted by display. ruleId decides
    * between create and update.
    */
   private void submitRule() {
	  
	   if(saveModel == null) {
		   saveModel = new PPRuleSaveModel();
	   }
	   // Cleared on every call so a state or time window removed since an earlier attempt is not
	   // sent again.
	   saveModel.setStates(null);
	   saveModel.setCalendar(null);
	   
	   if(conditions == null || conditions.size() <= 0) {
		   return;
	   }
	   
	   // The name joins rule texts as IF, text, and, text, then, text; e.g. conditions T1 and T2
	   // with action A give rule_mode_if + " " + T1 + rule_and + " " + T2 + rule_then + " " + A,
	   // so any spacing between a text and the next word comes from the strings themselves.
	   StringBuilder name = new StringBuilder(this.getString(R.string.rule_mode_if) + " ");
	   int i = 0;
	   for(PPRulePropertyModel property : conditions) {
		   if(i > 0) {
			   name.append(this.getString(R.string.rule_and));
			   name.append(" ");
		   }
		   
		   name.append(property.getRuleText());
		   i++;
	   }
	   
	   name.append(this.getString(R.string.rule_then));
	   name.append(" ");
	   i = 0;
	   for(PPRulePropertyModel property : actions) {
		   if(i > 0) {
			   name.append(this.getString(R.string.rule_and));
			   name.append(" ");
		   }
		   
		   name.append(property.getRuleText());
		   i++;
	   }
	   
	   saveModel.setName(name.toString());
	   saveModel.setStatus(1);
	   // Null unless the time zone picker has replied.
	   saveModel.setTimeZone(timeZone);
	   
	   PPRulePropertyModel rulePropertyModel = conditions.get(0);
	   
	   if(rulePropertyModel == null) {
		   Toast.makeText(this, getString(R.string.msg_add_primary_condition), Toast.LENGTH_LONG).show();
		   return;
	   }
	   
	   PPRuleSavePropertyModel propertyModel = new PPRuleSavePropertyModel();
	   propertyModel.setId(rulePropertyModel.getId());
	   
	   List<PPRuleSaveParameterModel> paramsList = new ArrayList<PPRuleSaveParameterModel>();
	   int display = rulePropertyModel.getDisplay();
	   // Mode trigger (12) sends its mode as "event" plus the current location, schedule trigger
	   // (11) sends its first parameter value as "schedule", and every other trigger copies all
	   // its parameters by name and value.
	   if(display == 12){
		   String mode = rulePropertyModel.getName();
		   addEventParams(mode, paramsList);
		   
	   }
	   else if(display == 11){
		   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
		   saveParamModel.setName("schedule");
		   List<PPRuleParameterModel> paramList = rulePropertyModel.getParameters();
		   saveParamModel.setValue(paramList.get(0).getValue());
		   paramsList.add(saveParamModel);
	   }
	   else {
	   
	       // Add parameters
		   List<PPRuleParameterModel> paramList = rulePropertyModel.getParameters();
		   if(paramList != null && paramList.size() > 0) {
			   for(PPRuleParameterModel param : paramList) {
				   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
				   saveParamModel.setName(param.getName());
				   saveParamModel.setValue(param.getValue());
				   paramsList.add(saveParamModel);
			   }
		   }
	   }
	   
	   propertyModel.setParameter(paramsList);
	   saveModel.setTrigger(propertyModel);
	   
	   
	   
	   // Each non-calendar state is appended to one shared list; the "and" wrapper is rebuilt on
	   // every pass around that same list, so after the loop the save model holds all states in
	   // one group.
	   if(conditions.size() > 1) {
		   PPRuleSaveStatesAndModel andModel = new PPRuleSaveStatesAndModel();
		   PPRuleSaveStatesModel stateModel = new PPRuleSaveStatesModel();
		   List<PPRuleSavePropertyModel> states = new ArrayList<PPRuleSavePropertyModel>();
		   
		   for(int propertyIndex=1; propertyIndex < conditions.size(); propertyIndex++) {
			   rulePropertyModel = conditions.get(propertyIndex);
			   display = rulePropertyModel.getDisplay();
			   if(display == 21) {
				   List<PPRuleCalendarModel> calendarList = new ArrayList<PPRuleCalendarModel>();
				   this.fillCalendarFromProperty(rulePropertyModel, calendarList);
				   
				   // When the time window property lacks start and end parameters, nothing is
				   // parsed and the calendars already on rule are sent instead.
				   if(calendarList.size() == 0) {
					   saveModel.setCalendar(rule.getCalendars());
				   }
				   else {
					   saveModel.setCalendar(calendarList);
				   }
			   }
			   else {
				   propertyModel = new PPRuleSavePropertyModel();
				   propertyModel.setId(rulePropertyModel.getId());
				   
				   paramsList = new ArrayList<PPRuleSaveParameterModel>();
				   
				   if(display == 22) {
					   String mode = rulePropertyModel.getName();
					   addEventParams(mode, paramsList);
					   
				   }
				   else {
				   
				       // Add parameters
					   List<PPRuleParameterModel> paramList = rulePropertyModel.getParameters();
					   if(paramList != null && paramList.size() > 0) {
						   for(PPRuleParameterModel param : paramList) {
							   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
							   saveParamModel.setName(param.getName());
							   saveParamModel.setValue(param.getValue());
							   paramsList.add(saveParamModel);
						   }
					   }
				   }
				   
				   propertyModel.setParameter(paramsList);
				   states.add(propertyModel);
				   stateModel.setState(states);
				   List<PPRuleSaveStatesModel> andList = new ArrayList<PPRuleSaveStatesModel>();
				   andList.add(stateModel);
				   andModel.setAnd(andList);
				   saveModel.setStates(andModel);
			   }
		   }
		   
	   }
	   
	   PPRuleSaveActionsModel actionsModel = new PPRuleSaveActionsModel(); 
	   List<PPRuleSavePropertyModel> actionsList = new ArrayList<PPRuleSavePropertyModel>();
	   
	   for(PPRulePropertyModel model : actions) {
		   propertyModel = new PPRuleSavePropertyModel();
		   propertyModel.setId(model.getId());
		   
		   paramsList = new ArrayList<PPRuleSaveParameterModel>();
		   
		   display = model.getDisplay();
		   // Mode action (34) sends event and location; notification and email (31, 32) send
		   // location, a summary text and one device parameter per condition holding a category 5
		   // parameter; other actions copy their parameters.
		   if(display == 34) {
			   String mode = model.getName();
			   addEventParams(mode, paramsList);
			   
		   }
		   else if (display == 31 || display == 32) {
			   
			   addLocationAndText(paramsList);
			   int index = 0;
			   for (PPRulePropertyModel conditionModel : conditions) {
				   List<PPRuleParameterModel> paramList = conditionModel.getParameters();
				   if(paramList != null && paramList.size() > 0) {
					   for(PPRuleParameterModel param : paramList) {
						   if(param.getCategory() == 5) {
							   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
							   // Device parameters are numbered in condition order: the first is
							   // "device", then "device-1", "device-2". e.g. a device trigger and
							   // one device state give device and device-1, with each condition
							   // contributing only its first category 5 parameter.
							   String deviceParamName = index == 0 ? "device" : "device" + "-" + index;
							   saveParamModel.setName(deviceParamName);
							   saveParamModel.setValue(param.getValue());
							   paramsList.add(saveParamModel);
							   index++;
							   break;
						   }
					   }
				   }
			   }
		   }
		   else {
		   
		       // Add parameters
			   List<PPRuleParameterModel> paramList = model.getParameters();
			   if(paramList != null && paramList.size() > 0) {
				   for(PPRuleParameterModel param : paramList) {
					   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
					   saveParamModel.setName(param.getName());
					   saveParamModel.setValue(param.getValue());
					   paramsList.add(saveParamModel);
				   }
			   }
		   }
		   
		   propertyModel.setParameter(paramsList);
		   actionsList.add(propertyModel);
	   }
	   
	   actionsModel.setAction(actionsList);
	   saveModel.setActions(actionsModel);
	   
	   PPRuleSaveRequestModel savePropertyModel = new PPRuleSaveRequestModel();
	   savePropertyModel.setRule(saveModel);
	   
	   // fastjson serializes the request through its getters, so the field names sent follow the
	   // save model classes.
	   String json = JSON.toJSONString(savePropertyModel);
	   
	   if(ruleId == 0) {
	   	    createRule(json);
	   }
	   else {
	        updateRule(json);
	   }
   }
   
   /**
    * Builds the display text for the first calendar: the time between string, the start time with
    * its weekday description through schedule_time_day_apm, the and word, then the end time. The
    * returned property carries only this rule text; populateRuleLists sets its display afterwards.
    */
   private PPRulePropertyModel buildScheduleProperty(List<PPRuleCalendarModel> schedules) {
	   StringBuilder ruleText = new StringBuilder(getString(R.string.rule_str_time_between));
	   List<PPRuleParameterModel> paramList;
	   PPRuleCalendarModel calendarModel = schedules.get(0);
	   ruleText.append(" ");
	   if(calendarModel != null) {
		   String dateString = ScheduleFormatter.formatTime(calendarModel.getStartTime());


		   if (calendarModel.getDaysOfWeek() != 0) {

			   String daysWeek = ScheduleFormatter
					   .describeWeekdays(String.valueOf(calendarModel.getDaysOfWeek()));
			   dateString = context.getString(R.string.schedule_time_day_apm,
					   dateString, daysWeek);
		   } else {
			   String daysWeek = ScheduleFormatter
					   .describeWeekdays(String.valueOf(calendarModel.getDaysOfWeek()));
			   dateString = context.getString(R.string.schedule_time_day_apm,
					   dateString, daysWeek);
		   }

		   dateString += " " + context.getString(R.string.time_and) + " ";
		   dateString += ScheduleFormatter.formatTime(Integer.valueOf(String.valueOf(calendarModel.getEndTime())).intValue());
		   ruleText.append(dateString);
		   PPRulePropertyModel property = new PPRulePropertyModel();
		   property.setRuleText(ruleText.toString());
		   
		   paramList = new ArrayList<PPRuleParameterModel>();
		   PPRuleParameterModel paramModel = new PPRuleParameterModel();
		   paramModel.setName("time_start");
		   paramModel.setValue(String.valueOf(calendarModel.getStartTime())+":"+String.valueOf(calendarModel.getDaysOfWeek()));
		   paramList.add(paramModel);
		   
		   paramModel = new PPRuleParameterModel();
		   paramModel.setName("time_end");
		   paramModel.setValue(String.valueOf(calendarModel.getEndTime()));
		   paramList.add(paramModel);
		   
		   
		   return property;
	   }
	   
	   
	   return null;
   }
   
   /**
    * Adds "event" with the mode name and "locationId" with the session's location; used for mode
    * triggers, mode states and mode actions.
    */
   private void addEventParams(String name, List<PPRuleSaveParameterModel> params) {
	   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
	   saveParamModel.setName("event");
	   saveParamModel.setValue(name);
	   params.add(saveParamModel);
	   
	   saveParamModel = new PPRuleSaveParameterModel();
	   saveParamModel.setName("locationId");
	   saveParamModel.setValue(PPApp.session.getLocationId());
	   params.add(saveParamModel);

   }
   
   /**
    * Reads parameter 0 as "start:days" and parameter 1 as the end time and adds one included
    * calendar. e.g. values "480:62" and "1020" give start 480, days 62 and end 1020. Fewer than
    * two parameters adds nothing; a value without ":" or with non-numbers throws.
    */
   private void fillCalendarFromProperty(PPRulePropertyModel rulePropertyModel, List<PPRuleCalendarModel> calendarList) {
	   List<PPRuleParameterModel> paramList = rulePropertyModel.getParameters();
	   if(paramList != null && paramList.size() > 1) {
		   PPRuleParameterModel startParam = paramList.get(0);
		   PPRuleParameterModel endParam = paramList.get(1);
		   
		   String timeDay = startParam.getValue();
		   String[] timeDaySplit = timeDay.split(":");
		   
		   PPRuleCalendarModel calendar = new PPRuleCalendarModel();
		   calendar.setInclude(true);
		   calendar.setDaysOfWeek(Integer.valueOf(timeDaySplit[1]));
		   calendar.setStartTime(Integer.valueOf(timeDaySplit[0]));
		   
		   calendar.setEndTime(Integer.valueOf(endParam.getValue()));
		   calendarList.add(calendar);
	   }
   }
   
   /**
    * Notification parameters use the key "location", unlike "locationId" in addEventParams,
    * followed by the summary text from buildRuleSummary.
    */
   private void addLocationAndText(List<PPRuleSaveParameterModel> params) {
	   
	   PPRuleSaveParameterModel saveParamModel = new PPRuleSaveParameterModel();
	   saveParamModel.setName("location");
	   saveParamModel.setValue(PPApp.session.getLocationId());
	   params.add(saveParamModel);
	   
	   saveParamModel = new PPRuleSaveParameterModel();
	   saveParamModel.setName("text");
	   saveParamModel.setValue(buildRuleSummary());
	   params.add(saveParamModel);
	   
   }
   
   /**
    * Builds the notification text as a template: #if(!$owner) ... #{else} ... #{end} picks the
    * wording and '$device.description' marks where a device name goes. The markers are written
    * literally and nothing here evaluates them; device conditions are numbered by deviceIndex as
    * device, device-1 and so on.
    */
   private String buildRuleSummary() {
	   
	   String yourText = this.getString(R.string.rule_your);
	   String myText   = this.getString(R.string.rule_my);
	   String youText  = this.getString(R.string.rule_you);
	   String iText	   = this.getString(R.string.rule_i);
	   
	   StringBuilder msg = new StringBuilder();
	   int deviceIndex = 0;
	   
	   // Add the first condition
	   PPRulePropertyModel firstCondition = conditions.get(0);
	   int display = firstCondition.getDisplay();
	   // Schedule trigger: the time phrase plus ScheduleFormatter.describeTime of its first
	   // parameter value.
	   if(display == 11) {
		   msg.append(getString(R.string.timeis));
		   
		   msg.append(" ");
		   List<PPRuleParameterModel> paramList = firstCondition.getParameters();
		   String timeCon = ((PPRuleParameterModel)paramList.get(0)).getValue();

		   String DayStr = ScheduleFormatter.describeTime(timeCon);
		   msg.append(DayStr);
	   }
	   else if (display == 13 || display == 14 ) {
		   msg.append("#if(!$owner)" + yourText + " #{else}" + myText + " #{end}");
		   msg.append("'$device.description'");
		   if(StringUtil.isEmpty(firstCondition.getPast())) {
			   msg.append(firstCondition.getDesc());
		   }
		   else {
			   msg.append(firstCondition.getPast());
		   }
		   deviceIndex++;
	   }
	   else if (display == 12) {
		   msg.append("#if(!$owner)" + youText + "#{else}" + iText + "#{end}");
		   msg.append(" ");
		   String modeName = firstCondition.getName();
		   if (modeName.equals("HOME")) {
			   
			   msg.append(getString(R.string.rule_went_into_home));
		   }
		   else if (modeName.equals("AWAY")) {
			   
			   msg.append(getString(R.string.rule_went_into_away));
		   }
		   else if (modeName.equals("VACATION")) {
			   
			   msg.append(getString(R.string.rule_went_into_vacation));
		   }
		   else if (modeName.equals("SLEEP")) {
			   
			   msg.append(getString(R.string.rule_went_into_sleep));
		   }
		   else if (modeName.equals("STAY")) {
			   
			   msg.append(getString(R.string.rule_went_into_stay));
		   }
		   else {
			   msg.append((String) null);
		   }
	   }
	   
	   // Add states and parameters
	   if(conditions.size() > 1) {
		   
		   // States follow after the while word; the mode, time window and device state branches
		   // each append their own text.
		   msg.append(" " + getString(R.string.rule_while) + " ");
		   
		   for(int index=1; index<conditions.size(); index++) {
			   PPRulePropertyModel stateModel = conditions.get(index);
			   
			   display = stateModel.getDisplay();
			   // Each state after the first is joined with "and".
			   if(index > 1) {
				   msg.append(getString(R.string.rule_and) + " ");
			   }
			   if(display == 22) {
					   
				   String modeName = stateModel.getName();
				   msg.append("#if(!$owner)" + getString(R.string.rule_you_lowercase) + "#{else}" + iText + "#{end}");
				   msg.append(" ");
				   if (modeName.equals("HOME")) {
					   msg.append(getString(R.string.rule_were_in_home));
				   }
				   else if (modeName.equals("AWAY")) {
					   msg.append(getString(R.string.rule_were_in_away));
				   }
				   else if (modeName.equals("VACATION")) {
					   msg.append(getString(R.string.rule_were_in_vacation));
				   }
				   else if (modeName.equals("SLEEP")) {
					   msg.append(getString(R.string.rule_were_in_sleep));
				   }
				   else if (modeName.equals("STAY")) {
					   msg.append(getString(R.string.rule_were_in_stay));
				   }
				   else {
					   msg.append((String) null);
				   }
			   }
			   else if(display == 21) {
				   // The time window text comes from rule's first calendar, not from the
				   // condition's parameters, so it is omitted when the rule has no calendars.
				   msg.append(getString(R.string.rule_time_was));
				   List<PPRuleCalendarModel> schedules = rule.getCalendars();
				   if(schedules != null && schedules.size() > 0) {
					   PPRuleCalendarModel calendarModel = schedules.get(0);
					   String dateString = ScheduleFormatter.formatTime(calendarModel.getStartTime());
					   if (calendarModel.getDaysOfWeek() != 0) {
						   
						   String daysWeek = ScheduleFormatter
								   .describeWeekdays(String.valueOf(calendarModel.getDaysOfWeek()));
						   dateString = getString(R.string.schedule_time_day_apm,
								    dateString, daysWeek);
					   }
					   dateString += " " + context.getString(R.string.time_and) + " ";
					   dateString += ScheduleFormatter.formatTime(calendarModel.getEndTime());
					   msg.append(" "+dateString);
				   }
			   }
			   else if(display == 23) {
				   // The marker name follows deviceIndex: after a device trigger the first device
				   // state uses device-1, without one it uses device.
				   String name;
				   if(deviceIndex == 0) {
					   name = "device";
				   }
				   else {
					   name = "device" + "-" + deviceIndex;
				   }
				   
				   msg.append("#if(!$owner)" + yourText + " #{else}" + myText + " #{end}'$" + name + ".description'");
					   
				   if(StringUtil.isEmpty(stateModel.getPast())) {
					   msg.append(stateModel.getDesc());
				   }
				   else {
					   msg.append(stateModel.getPast());
				   }
				   deviceIndex++;
			   }
		   }
	   }
	   
	   return msg.toString();
   }
   
   /**
    * Sends the create request with the indicator shown; onSuccess or onFailure dismisses it.
    */
   private void createRule(String json) {
	   if(!LoadingIndicator.isShowing())
   		   LoadingIndicator.show(context, false);
   	  
	   ruleManager.createRule(TAG, new StringBuilder(json));
   }
   
   private void updateRule(String json) {
 	   if(!LoadingIndicator.isShowing())
  		   LoadingIndicator.show(context, false);
 	  
	   ruleManager.updateRule(TAG, ruleId, new StringBuilder(json));
   }
   
   private void deleteRuleRemote() {
 	   if(!LoadingIndicator.isShowing())
  		   LoadingIndicator.show(context, false);
 	  
	   ruleManager.deleteRule(TAG, ruleId);
   }
   
   /**
    * The reply arrives in onSuccess as request type 230, which builds the device entries and fills
    * the rule lists.
    */
   private void requestRulePhrases() {
	   if(!LoadingIndicator.isShowing())
	  		LoadingIndicator.show(context, false);
	   ruleManager.requestRulePhrases(TAG);
   }
   
   /**
    * Opens the device picker for a mode: filters, sorts, shows the remove button only when an
    * existing row was tapped, and swaps the rule view for the device list.
    */
   private void setRuleMode(int mode) {
	   this.mode = mode;
	   filterDevicePhrasesByMode(mode);
	   
	   // Sort the devices
	   Collections.sort(filteredDevicePhrases, new PhraseComparator());
	   
	   deviceAdapter.notifyDataSetChanged();
	   if(this.conditionIndex > 0 || this.actionIndex > 0) {
		   rightButton.setVisibility(View.VISIBLE);
	   }
	   else {
		   rightButton.setVisibility(View.INVISIBLE);
	   }
	   ruleContainer.setVisibility(View.GONE);
	   deviceList.setVisibility(View.VISIBLE);
   }
   
   /**
    * Orders entries by getSequence() and then by device type. Built-in entries receive sequences 1
    * to 3 and devices 4 to 6 through setDeviceSequence, so built-in entries are listed before
    * devices.
    */
   public class PhraseComparator implements Comparator {
	   @Override
	   public int compare(Object o1, Object o2) {
		   PPRuleDevicePhrasesModel model1 = (PPRuleDevicePhrasesModel) o1;
		   PPRuleDevicePhrasesModel model2 = (PPRuleDevicePhrasesModel) o2;
		   return compareSequence(model1, model2);
	   }
	   
	   /**
	    * e.g. two entries with sequence 6 and device types 10 and 12 give 10 - 12 = -2, so type 10
	    * sorts first; different sequences decide alone.
	    */
	   public int compareSequence(PPRuleDevicePhrasesModel model1, PPRuleDevicePhrasesModel model2) {
		   int result = model1.getSequence().compareTo(model2.getSequence());
		   if(result == 0) {
			   result = model1.getDeviceType() - model2.getDeviceType();
		   }
		   
		   return result;
	   }
   }
   
   /**
    * Keeps entries that offer something in the given mode, drops those already used by the rule,
    * then adds back the entries of the selected row so its replacement can be chosen. Mode 1 keeps
    * triggers, 2 states, 3 actions; any other mode leaves the list empty.
    */
   private void filterDevicePhrasesByMode(int mode) {
	   if(filteredDevicePhrases == null) {
		   filteredDevicePhrases = new ArrayList<PPRuleDevicePhrasesModel>();
	   }
	   else {
		   filteredDevicePhrases.clear();
	   }
	   
	   for(PPRuleDevicePhrasesModel model : devicePhrases) {
		   
		   // An entry has a device id only after a phrase matched (see buildDevicePhrases), so
		   // devices with no phrases at all are skipped here.
		   if(StringUtil.isEmpty(model.getDeviceId())) {
			   continue;
		   }
		   
		   int display = model.getDisplay();
		   
		   switch(mode) {
		   case 1:
			   // The built-in entries are kept by their display even when their phrase list is
			   // empty, e.g. the schedule trigger entry when findPhrase(11) found nothing.
			   if(display == 12 ||  display == 11 ) {
				   filteredDevicePhrases.add(model);
			   }
			   else {
				   if(model.getTriggers() != null && model.getTriggers().size() > 0) {
					   filteredDevicePhrases.add(model);
				   }
			   }
			   break;
		   case 2:
			   if(display == 22 ||  display == 21) {
				   filteredDevicePhrases.add(model);
			   }
			   else {
				   if(model.getStates() != null && model.getStates().size() > 0) {
					   filteredDevicePhrases.add(model);
				   }
			   }
			   break;
		   case 3:
			   if(display == 34 ||  display == 32 ||  display == 31) {
				   filteredDevicePhrases.add(model);
			   }
			   else {
				   if(model.getActions() != null && model.getActions().size() > 0) {
					   filteredDevicePhrases.add(model);
				   }
			   }
			   break;
		   default:
			   break;
		   }
	   }
	   
	   // Remove devices already used in the rule
	   for(String key : phraseKeys) {
		   for(int i=filteredDevicePhrases.size()-1; i>=0; i--) {
			   String deviceId = filteredDevicePhrases.get(i).getDeviceId();
			   if(key.equals(deviceId)) {
				   filteredDevicePhrases.remove(i);
			   }
		   }
	   }
	   
	   // Add back the entries of the selected item so it can be replaced
	   PPRulePropertyModel priority = null;
	   String priorityKey = "";
	   
	   // The key of the selected row comes from RuleParams.getFirstValue of its parameters; when
	   // that is empty its display picks a built-in key instead.
	   if(conditionIndex != 0 && conditions.size() > 0) {
		   priority = conditions.get(conditionIndex-1);
		   priorityKey = RuleParams.getFirstValue(priority.getParameters());
		   if(StringUtil.isEmpty(priorityKey)) {
			   int display = priority.getDisplay();
			   if(display == 12 || display == 22) {
				   priorityKey = "event";
			   }
			   else if(display == 11 || display == 21) {
				   priorityKey = "schedule";
			   }
		   }
	   }
	   else if(actionIndex != 0 && actions.size() > 0) {
		   priority = actions.get(actionIndex-1);
		   priorityKey = RuleParams.getFirstValue(priority.getParameters());
		   if(StringUtil.isEmpty(priorityKey)) {
			   int display = priority.getDisplay();
			   if(display == 34) {
				   priorityKey = "event";
			   }
			   else if(display == 31) {
				   priorityKey = "action_notification";
			   }
			   else if(display == 32) {
				   priorityKey = "action_email";
			   }
		   }
	   }
	   else {
		   // No row is selected, so nothing needs to be added back.
		   return;
	   }
	   
	   // Nothing is added back when no key could be derived.
	   if(StringUtil.isEmpty(priorityKey)) {
		   return;
	   }
	   
	   int count = 0;
	   for(PPRuleDevicePhrasesModel deviceModel : devicePhrases) {
		   String currentKey = deviceModel.getDeviceId();
		   int displayF = deviceModel.getDisplay();
		   if(!StringUtil.isEmpty(currentKey) && (currentKey.equals("event") || currentKey.equals("schedule")) && priority.getDisplay() == displayF) {
			   filteredDevicePhrases.add(devicePhrases.get(count));
			   continue;
		   }
		   if(!StringUtil.isEmpty(currentKey) && currentKey.equals(priorityKey) && !currentKey.equals("event") 
				   && !currentKey.equals("schedule")) {
			   filteredDevicePhrases.add(devicePhrases.get(count));
			   break;
		   }
		   count++;
	   }
	   
	   
   }
   
   /**
    * Same filter as filterDevicePhrasesByMode but for all three modes at once and without adding
    * back a selected row; its result only decides whether the plus buttons show.
    */
   private void filterAllDevicePhrases() {
	   if(filteredDevicePhrases == null) {
		   filteredDevicePhrases = new ArrayList<PPRuleDevicePhrasesModel>();
	   }
	   else {
		   filteredDevicePhrases.clear();
	   }
	   
	   for(PPRuleDevicePhrasesModel model : devicePhrases) {
		   
		   if(StringUtil.isEmpty(model.getDeviceId())) {
			   continue;
		   }
		   
		   int display = model.getDisplay();
		   if(display == 12 || display == 11 
				   || display == 22 || display == 21
				   || display == 34 ||  display == 32 ||  display == 31) {
			   filteredDevicePhrases.add(model);
		   }
		   else {
			   if((model.getTriggers() != null && model.getTriggers().size() > 0) ||
				  (model.getStates() != null && model.getStates().size() > 0) ||  
				  (model.getActions() != null && model.getActions().size() > 0) ) {
				   filteredDevicePhrases.add(model);
			   }
		   }
	   }
	   
	   // Remove devices already used in the rule
	   for(String key : phraseKeys) {
		   for(int i=filteredDevicePhrases.size()-1; i>=0; i--) {
			   String deviceId = filteredDevicePhrases.get(i).getDeviceId();
			   if(key.equals(deviceId)) {
				   filteredDevicePhrases.remove(i);
			   }
		   }
	   }
   }
   
   /**
    * Hides a list's plus button when no remaining entry can add to it: for conditions it checks
    * triggers when mode is 1 and states otherwise, for actions the action lists. e.g. before the
    * first pick mode is 0, so states decide the condition plus.
    */
   private void updateListsVisibility() {
	   filterAllDevicePhrases();
	   if(filteredDevicePhrases != null)
	   {
		   conditionAdapter.setHidePlus(false);
		   actionAdapter.setHidePlus(false);
		   boolean validCondition = false;
		   boolean validAction	  = false;
		   for(PPRuleDevicePhrasesModel model : filteredDevicePhrases) 
		   {
			   if(mode == 1
					   ? model.getTriggers() != null && model.getTriggers().size() > 0
					   : model.getStates() != null && model.getStates().size() > 0) 
			   {
				   validCondition = true;
			   }
			   
			   if(model.getActions() != null && model.getActions().size() > 0) {
				   validAction = true;
			   }
			   
			   if(validCondition && validAction) 
			   {
				   break;
			   }
		   }
		   
		   if(!validAction) 
		   {
			   actionAdapter.setHidePlus(true);
		   }
		   
		   if(!validCondition) 
		   {
			   conditionAdapter.setHidePlus(true);
		   }
	   }
   }
   
   
   /**
    * Switches from the device list to the phrase list and fills it with the entry's triggers,
    * states or actions for the current mode, after replacing value placeholders in their texts.
    */
   private void showPhrases(PPRuleDevicePhrasesModel model) {
	   deviceList.setVisibility(View.GONE);
	   phraseList.setVisibility(View.VISIBLE);

	   if(filteredPhrases == null)
	   {
		   filteredPhrases = new ArrayList<PPRulePhraseModel>();
	   }
	   else
	   {
		   filteredPhrases.clear();
	   }
	   
	   switch(mode)
	   {
	   case 1:
	   {
		   List<PPRulePhraseModel> phrases = model.getTriggers();
		   if(phrases != null && phrases.size() > 0) 
		   {
			   translatePhraseTexts(phrases);
		   	   filteredPhrases.addAll(phrases);
		   }
		   break;
	   }
	   case 2:
	   {
		   List<PPRulePhraseModel> phrases = model.getStates();
		   if(phrases != null && phrases.size() > 0) 
		   {
			   translatePhraseTexts(phrases);
		   	   filteredPhrases.addAll(phrases);
		   }
		   break;
	   }
	   case 3:
	   {
		   String deviceId = model.getDeviceId();
		   if (deviceId != null && deviceId.equals("action_notification") || deviceId.equals("action_email")) 
		   {
			   addPhraseToRule(model.getActions().get(0));
		   }
		   else 
		   {
			   List<PPRulePhraseModel> phrases = model.getActions();
			   if(phrases != null && phrases.size() > 0) 
			   {
				   translatePhraseTexts(phrases);
				   filteredPhrases.addAll(phrases);
			   }
		   }
		   break;
	   }
	   default:
	   break;
	   }
	   
	   phraseAdapter.notifyDataSetChanged();
   }
   
   
   /**
    * True when the description contains degC while the user's unit is F, or contains degF
    * otherwise, including when the unit property is unset or empty. buildDevicePhrases leaves such
    * phrases out, so only one temperature scale is offered.
    */
   private boolean isTemperatureUnitMismatch(PPRulePhraseModel phrase)
   {  
	   String tempUnit = userPropertyManager.getProperty("ppc.api.user-temperature");
	   if(!StringUtil.isEmpty(tempUnit) && tempUnit.equals("F"))
	   {
		   if (phrase.getDesc().contains("degC")) 
		   {
			   return true;
		   }
	   }
	   else 
	   {
		   if (phrase.getDesc().contains("degF"))
		   {
			   return true;
		   }
	   }
	   return false;	  
   }
   
   /**
    * Counts the "$" signs in the description; with one, the first category 1 parameter's "$name"
    * becomes ____, with two, every category 1 parameter's does, and other counts leave it. e.g.
    * "goes above $temp" with a category 1 parameter temp becomes "goes above ____". A second loop
    * works on the past text.
    */
   private void translatePhraseTexts(List<PPRulePhraseModel> phrases) {
   		for(PPRulePhraseModel phrase : phrases) 
   		{
   			String ruleText = phrase.getDesc();
   			String ruleTextPast = phrase.getPast();
   			int paramNum = 0;
   			int position = 0;
   			if(!StringUtil.isEmpty(ruleText))
   			{
   				String toCheck = ruleText;
   				while (position != -1) 
   				{
   					position = toCheck.indexOf("$");
   					if (position == -1) break;
   					toCheck = toCheck.substring(position + "$".length());
   					paramNum++;
   				}
   				
   				if (paramNum == 1) 
   				{
   					List<PPRulePhraseParameterModel> params = phrase.getParameters();
   					for (PPRulePhraseParameterModel param : params) 
   					{
   						if (param.getCategory() == 1) 
   						{
   							ruleText = ruleText.replace("$" + param.getName(), "____");
   							break;
   						}
   					}
   				}
   				else if (paramNum == 2) 
   				{
   					List<PPRulePhraseParameterModel> params = phrase.getParameters();
   					for (PPRulePhraseParameterModel param : params) {
   						if (param.getCategory() == 1) 
   						{
   							ruleText = ruleText.replace("$" + param.getName(), "____");
   						}
   					}
   				}
   				
   				// The shared phrase objects are changed in place, so a replaced placeholder no
   				// longer holds "$" when the same phrase is shown again.
   				phrase.setDesc(ruleText);
   			}
   			
   			if(!StringUtil.isEmpty(ruleTextPast))
   			{
   				String toCheckP = ruleTextPast;
  				while (position != -1) 
  				{
  					position = toCheckP.indexOf("$");
  					if (position == -1) break;
  					toCheckP = toCheckP.substring(position + "$".length());
  					paramNum++;
  				}
  				
  				if (paramNum == 1) 
  				{
  					List<PPRulePhraseParameterModel> paramsP = phrase.getParameters();
  					for (PPRulePhraseParameterModel param : paramsP) 
  					{
  						if (param.getCategory() == 1) 
  						{
  							ruleTextPast = ruleTextPast.replace("$" + param.getName(), "____");
  							break;
  						}
  					}
  				}
  				else if (paramNum == 2) 
  				{
  					List<PPRulePhraseParameterModel> paramsP = phrase.getParameters();
  					for (PPRulePhraseParameterModel param : paramsP) {
  						if (param.getCategory() == 1) 
  						{
  							ruleTextPast = ruleTextPast.replace("$" + param.getName(), "____");
  						}
  					}
  				}
  				
  				phrase.setPast(ruleTextPast);
  			}
   		}
   }
   
   /**
    * Builds devicePhrases: the built-in entries first, then one entry per device gathering every
    * trigger, state and action phrase for which RuleParams.findPhraseName returns a name for that
    * device. Id, name, icon, display and sequence are overwritten on each match, so they come from
    * the last matching phrase, and that display decides the branch taken when the entry is tapped.
    */
   private void buildDevicePhrases() 
   {
	   rulePhrases = ruleManager.getRulePhrases();
	   // Returns without touching devicePhrases if the phrases are missing. Whatever the list held
	   // before stays in place. Without devices only the built-in entries are listed.
	   if(rulePhrases == null) {
		   Logger.debug(TAG, "No rule phases found!");
		   return;
	   }
	   
	   if(devicePhrases == null) {
		   devicePhrases = new ArrayList<PPRuleDevicePhrasesModel>();
	   }
	   else {
		   devicePhrases.clear();
	   }
	   
	   // These must run before the device loop and after rulePhrases is set, because they look up
	   // phrase ids and the schedule phrase in it.
	   addEventTriggers();
	   addEventStates();
	   addActionPhrases();
	   
	   List<PPDeviceInfoModel> deviceModelList = deviceManager.getDevices();
	   
	   if(deviceModelList == null || deviceModelList.size() == 0) {
		   Logger.debug(TAG, "No devices found!");
		   return;
	   }
	   
	   Iterator<PPDeviceInfoModel> itr = deviceModelList.iterator();
	   while(itr.hasNext()) {
		   
		   PPDeviceInfoModel model = itr.next();
		   PPRuleDevicePhrasesModel phrasesModel = new PPRuleDevicePhrasesModel();
		   
		   List<PPRulePhraseModel> triggersList = rulePhrases.getTriggers();
		   List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
		   for(PPRulePhraseModel phrase : triggersList) 
		   {
			   if(isTemperatureUnitMismatch(phrase))
			   {
				   continue;
			   }
			   String deviceName = RuleParams.findPhraseName(phrase.getParameters(), model.sDeviceId);
			   if(!StringUtil.isEmpty(deviceName)) {
				   phrasesModel.setDeviceId(model.sDeviceId);
				   phrasesModel.setDeviceType(model.nDeviceType);
				   phrasesModel.setDeviceName(deviceName);
				   phrasesModel.setDeviceIcon(deviceManager.getIconForDevice(model.sDeviceId));
				   phrasesModel.setDisplay(phrase.getDisplay());
				   // The same phrase objects from rulePhrases are added to every matching device
				   // and localized in place, so all devices share one text per phrase.
				   phrases.add(phrase);
				   localizePhraseText(phrase);
				   this.setDeviceSequence(model.nDeviceType, phrasesModel);
			   }
		   }
		   phrasesModel.setTriggers(phrases);
		   
		   List<PPRulePhraseModel> statesList = rulePhrases.getStates();
		   phrases = new ArrayList<PPRulePhraseModel>();
		   for(PPRulePhraseModel phrase : statesList) {
			   if(isTemperatureUnitMismatch(phrase))
			   {
				   continue;
			   }
			   String deviceName = RuleParams.findPhraseName(phrase.getParameters(), model.sDeviceId);
			   if(!StringUtil.isEmpty(deviceName)) {
				   phrasesModel.setDeviceId(model.sDeviceId);
				   phrasesModel.setDeviceType(model.nDeviceType);
				   phrasesModel.setDeviceName(deviceName);
				   phrasesModel.setDeviceIcon(deviceManager.getIconForDevice(model.sDeviceId));
				   phrasesModel.setDisplay(phrase.getDisplay());
				   localizePhraseText(phrase);
				   phrases.add(phrase);
				   this.setDeviceSequence(model.nDeviceType, phrasesModel);
			   }
		   }
		   phrasesModel.setStates(phrases);
		   
		   List<PPRulePhraseModel> actionsList = rulePhrases.getActions();
		   phrases = new ArrayList<PPRulePhraseModel>();
		   for(PPRulePhraseModel phrase : actionsList) {
			   // Notification and email actions (31, 32) are skipped here because the built-in
			   // entries from addActionPhrases offer them once.
			   if(phrase.getDisplay() == 32 || phrase.getDisplay() == 31 || isTemperatureUnitMismatch(phrase))
			   {
				   continue;
			   }
			   String deviceName = RuleParams.findPhraseName(phrase.getParameters(), model.sDeviceId);
			   if(!StringUtil.isEmpty(deviceName)) {
				   phrasesModel.setDeviceId(model.sDeviceId);
				   phrasesModel.setDeviceType(model.nDeviceType);
				   phrasesModel.setDeviceName(deviceName);
				   phrasesModel.setDeviceIcon(deviceManager.getIconForDevice(model.sDeviceId));
				   phrasesModel.setDisplay(phrase.getDisplay());
				   localizePhraseText(phrase);
				   phrases.add(phrase);
				   this.setDeviceSequence(model.nDeviceType, phrasesModel);
				 
			   }
		   }
		   phrasesModel.setActions(phrases);
		   
		   devicePhrases.add(phrasesModel);
		   
	   }
   }
   
   /**
    * Device type 23 gets sequence 4, 24 gets 5 and any other type 6, which places them in that
    * order after the built-in entries.
    */
   private void setDeviceSequence(int deviceType, PPRuleDevicePhrasesModel phrasesModel) {
	   if(deviceType == 23) {
		   phrasesModel.setSequence(4);
	   }
	   else if(deviceType == 24) {
		   phrasesModel.setSequence(5);
	   }
	   else {
		   phrasesModel.setSequence(6);
	   }
   }
   
  
   /**
    * Adds a placeholder row with id 0 and the this or that text; its display is never set, which
    * is how the save bar checks recognize it.
    */
   private void addDefaultItem(int mode) {
	   PPRulePropertyModel property = null;
	   
	   if(mode == 1) {
		   property = new PPRulePropertyModel();
		   property.setId(0);
		   property.setRuleText(this.getString(R.string.rule_this));
		   conditions.add(property);
	   }
	   else {
		   property = new PPRulePropertyModel();
		   property.setId(0);
		   property.setRuleText(this.getString(R.string.rule_that));
		   actions.add(property);
	   }
   }
   
   /**
    * Adds the mode trigger entry with five mode phrases and the schedule trigger entry, whose
    * single phrase comes from the server through findPhrase(11) and is left out when none is
    * found.
    */
   private void addEventTriggers() {
	   PPRuleDevicePhrasesModel eventModel = new PPRuleDevicePhrasesModel();
	   eventModel.setDeviceId("event");
	   eventModel.setDeviceName(this.getString(R.string.rule_change_modes_trigger));
	   eventModel.setDeviceIcon("\uea40");
	   eventModel.setSequence(2);
	   eventModel.setDisplay(12);
	   ArrayList<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
	   this.addModePhrases(phrases, 12);
	   eventModel.setTriggers(phrases);
	   devicePhrases.add(eventModel);
	   
	   PPRuleDevicePhrasesModel scheduleModel = new PPRuleDevicePhrasesModel();
	   scheduleModel.setDeviceId("schedule");
	   scheduleModel.setDeviceName(this.getString(R.string.rule_str_time_is_con));
	   scheduleModel.setDeviceIcon("\uea63");
	   scheduleModel.setSequence(2);
	   scheduleModel.setDisplay(11);
	   PPRulePhraseModel phrase = findPhrase(11);
	   if(phrase != null) {
		   List<PPRulePhraseModel> phraseList = new ArrayList<PPRulePhraseModel>();
		   phraseList.add(phrase);
		   scheduleModel.setTriggers(phraseList);
	   }
	   devicePhrases.add(scheduleModel);
   }
   
   /**
    * Adds the mode state entry and the time window entry. The time window phrase is built here
    * with empty time_start and time_end parameters, and their order matters because
    * fillCalendarFromProperty reads index 0 as start and 1 as end.
    */
   private void addEventStates() {
	   PPRuleDevicePhrasesModel eventModel = new PPRuleDevicePhrasesModel();
	   eventModel.setDeviceId("event");
	   eventModel.setDeviceName(this.getString(R.string.rule_change_modes_state));
	   eventModel.setDeviceIcon("\uea40");
	   eventModel.setSequence(1);
	   eventModel.setDisplay(22);
	   ArrayList<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
	   this.addModePhrases(phrases, 22);
	   eventModel.setStates(phrases);
	   devicePhrases.add(eventModel);
	   
	   PPRuleDevicePhrasesModel scheduleModel = new PPRuleDevicePhrasesModel();
	   scheduleModel.setDeviceId("schedule");
	   scheduleModel.setDeviceName(this.getString(R.string.rule_str_time_between_con));
	   scheduleModel.setDeviceIcon("\uea63");
	   scheduleModel.setSequence(2);
	   scheduleModel.setDisplay(21);
	   PPRulePhraseModel phraseNew = new PPRulePhraseModel();
		phraseNew.setDisplay(21);
		List<PPRulePhraseParameterModel> paramList = new ArrayList<PPRulePhraseParameterModel>();
		PPRulePhraseParameterModel paramModel = new PPRulePhraseParameterModel();
		paramModel.setName("time_start");
		paramList.add(paramModel);
		paramModel = new PPRulePhraseParameterModel();
		paramModel.setName("time_end");
		paramList.add(paramModel);
		phraseNew.setParameters(paramList);
	   List<PPRulePhraseModel> phraseList = new ArrayList<PPRulePhraseModel>();
	   phraseList.add(phraseNew);
	   scheduleModel.setStates(phraseList);
	   devicePhrases.add(scheduleModel);
   }
   
   
   /**
    * Adds the notification and email entries, each with one phrase whose id is looked up by
    * display, and the mode action entry with five mode phrases.
    */
   private void addActionPhrases() {
	   // Notify by phone
	   PPRuleDevicePhrasesModel notifyPhonePhrasesModel = new PPRuleDevicePhrasesModel();
	   notifyPhonePhrasesModel.setDeviceId("action_notification");
	   notifyPhonePhrasesModel.setDeviceName(this.getString(R.string.rule_str_notify_by_phone));
	   notifyPhonePhrasesModel.setDeviceIcon("\uea46");
	   notifyPhonePhrasesModel.setDisplay(31);
	   notifyPhonePhrasesModel.setSequence(1);
	   List<PPRulePhraseModel> phrases = new ArrayList<PPRulePhraseModel>();
	   PPRulePhraseModel phrase = new PPRulePhraseModel();
	   phrase.setDesc(getString(R.string.rule_str_notify_by_phone));
	   phrase.setPast(getString(R.string.rule_str_notify_by_phone));
	   phrase.setDisplay(31);
	   phrase.setId(findPhraseId(31));
	   phrases.add(phrase);
	   notifyPhonePhrasesModel.setActions(phrases);
	   
	   devicePhrases.add(notifyPhonePhrasesModel);
	   
	   // Notify by email
	   PPRuleDevicePhrasesModel notifyEmailPhrasesModel = new PPRuleDevicePhrasesModel();
	   notifyEmailPhrasesModel.setDeviceId("action_email");
	   notifyEmailPhrasesModel.setDeviceName(this.getString(R.string.rule_str_notify_by_email));
	   notifyEmailPhrasesModel.setDeviceIcon("\uea3c");
	   notifyEmailPhrasesModel.setDisplay(32);
	   notifyEmailPhrasesModel.setSequence(2);
	   phrases = new ArrayList<PPRulePhraseModel>();
	   phrase = new PPRulePhraseModel();
	   phrase.setDesc(getString(R.string.rule_str_notify_by_email));
	   phrase.setPast(getString(R.string.rule_str_notify_by_email));
	   phrase.setDisplay(32);
	   phrase.setId(findPhraseId(32));
	   phrases.add(phrase);
	   notifyEmailPhrasesModel.setActions(phrases);
	   
	   devicePhrases.add(notifyEmailPhrasesModel);

	   // Mode
	   PPRuleDevicePhrasesModel modeModel = new PPRuleDevicePhrasesModel();
	   modeModel.setDeviceId("event");
	   modeModel.setDeviceName(this.getString(R.string.rule_change_modes_action));
	   modeModel.setDeviceIcon("\uea40");
	   modeModel.setSequence(3);
	   modeModel.setDisplay(34);
	   ArrayList<PPRulePhraseModel> modePhrases = new ArrayList<PPRulePhraseModel>();
	   this.addModePhrases(modePhrases, 34);
	   modeModel.setActions(modePhrases);
	   devicePhrases.add(modeModel);
	   
	   
   }
   
   /**
    * Steps back one level: from the phrase list to the device list, from the device list to the
    * rule view, and from the rule view out of the screen without saving.
    */
   private void goBack() {
	   if(phraseList.getVisibility() == View.VISIBLE) {
		   
		   phraseList.setVisibility(View.GONE);
		   deviceList.setVisibility(View.VISIBLE);
	   }
	   else if(deviceList.getVisibility() == View.VISIBLE) {
		   deviceList.setVisibility(View.GONE);
		   rightButton.setVisibility(View.INVISIBLE);
		   ruleContainer.setVisibility(View.VISIBLE);
		   
		   
	   }
	   else {
		   finish();
	   }
   }
   
   /**
    * Closes with result code 3209 after a successful create, update or delete, as called from
    * onSuccess.
    */
   private void finishWithResult() {
	   setResult(3209);
	   finish();
   }
   
   /**
    * Adds the five mode phrases for a display; all share the id of the first server phrase with
    * that display and differ only by name, which later becomes the "event" value.
    */
   private void addModePhrases(List<PPRulePhraseModel> phrases, int display) {
	   final int id = findPhraseId(display);
	   PPRulePhraseModel phrase = new PPRulePhraseModel();

	   phrase.setDesc(this.getString(R.string.rule_mode_home));
	   phrase.setPast(this.getString(R.string.rule_mode_home));
	   phrase.setDisplay(display);
	   phrase.setId(id);
	   phrase.setName("HOME");
	   phrases.add(phrase);
	   
	   phrase = new PPRulePhraseModel();
	   phrase.setDesc(this.getString(R.string.rule_mode_away));
	   phrase.setPast(this.getString(R.string.rule_mode_away));	   
	   phrase.setDisplay(display);
	   phrase.setId(id);
	   phrase.setName("AWAY");
	   phrases.add(phrase);
	   
	   phrase = new PPRulePhraseModel();
	   phrase.setDesc(this.getString(R.string.rule_mode_vacation));
	   phrase.setPast(this.getString(R.string.rule_mode_vacation));
	   phrase.setDisplay(display);
	   phrase.setId(id);
	   phrase.setName("VACATION");
	   phrases.add(phrase);
	   
	   phrase = new PPRulePhraseModel();
	   phrase.setDesc(this.getString(R.string.rule_mode_sleep));
	   phrase.setPast(this.getString(R.string.rule_mode_sleep));
	   phrase.setDisplay(display);
	   phrase.setId(id);
	   phrase.setName("SLEEP");
	   phrases.add(phrase);
	   
	   phrase = new PPRulePhraseModel();
	   phrase.setDesc(this.getString(R.string.rule_mode_stay));
	   phrase.setPast(this.getString(R.string.rule_mode_stay));
	   phrase.setDisplay(display);
	   phrase.setId(id);
	   phrase.setName("STAY");
	   phrases.add(phrase);
   }

   /**
    * Searches triggers, then states, then actions, and returns the id of the first phrase with the
    * given display, or 0 when none matches. Triggers and actions must be non-null; states may be
    * null.
    */
   private int findPhraseId(int display) {
	   List<PPRulePhraseModel> phrases = rulePhrases.getTriggers();
	   
	   for(PPRulePhraseModel phrase : phrases) {
		   if(phrase.getDisplay() == display) {
			   return phrase.getId();
		   }
	   }
	   
	   phrases = rulePhrases.getStates();
	   if(phrases != null) {
		   for(PPRulePhraseModel phrase : phrases) {
			   if(phrase.getDisplay() == display) {
				   return phrase.getId();
			   }
		   }
	   }
	   
	   phrases = rulePhrases.getActions();
	   for(PPRulePhraseModel phrase : phrases) {
		   if(phrase.getDisplay() == display) {
			   return phrase.getId();
		   }
	   }
	   
	   return 0;
   }
   
   /**
    * Same search as findPhraseId but returns the phrase itself, or null when none matches.
    */
   private PPRulePhraseModel findPhrase(int display) {
	   List<PPRulePhraseModel> phrases = rulePhrases.getTriggers();
	   
	   for(PPRulePhraseModel phrase : phrases) {
		   if(phrase.getDisplay() == display) {
			   return phrase;
		   }
	   }
	   
	   phrases = rulePhrases.getStates();
	   if(phrases != null) {
		   for(PPRulePhraseModel phrase : phrases) {
			   if(phrase.getDisplay() == display) {
				   return phrase;
			   }
		   }
	   }
	   
	   phrases = rulePhrases.getActions();
	   for(PPRulePhraseModel phrase : phrases) {
		   if(phrase.getDisplay() == display) {
			   return phrase;
		   }
	   }
	   
	   return null;
   }
   
   /**
    * Removes the selected row from rule, not from the displayed lists, and then rebuilds them.
    * Rows are matched by id and the first match goes, so of two actions sharing an id the earlier
    * one in rule's list is removed.
    */
   private void removeSelectedItem() {
	   if(mode == 3) {
		   if(actionIndex > 0) {
			   int index = actionIndex-1;
			   PPRulePropertyModel selected = actions.get(index);
			   removeKeyFor(selected);
			   List<PPRulePropertyModel> actions_list = rule.getActions();
			   if(actions_list != null && actions_list.size() > 0) {
				   int count = 0;
				   for(PPRulePropertyModel model : actions_list) {
					   int id = model.getId();
					   if(id == selected.getId()) {
						   actions_list.remove(count);
						   break;
					   }
					   count++;
				   }
			   }
		   }
	   }
	   else {
		   if(conditionIndex > 0) {
			   int index = conditionIndex-1;
			   PPRulePropertyModel selected = conditions.get(index);
			   removeKeyFor(selected);
			   // A condition row clears the trigger when its id matches; otherwise the first state
			   // with that id is removed from getState(), which populateRuleLists has already
			   // lifted out of the first "and" group.
			   PPRulePropertyModel trigger = rule.getTrigger();
			   if(trigger != null && trigger.getId() == selected.getId()) {
				   rule.setTrigger(null);
			   }
			   else {
				   PPRuleStatesModel states = rule.getStates();
				   if(states != null) {
					   List<PPRulePropertyModel> states_list = states.getState();
					   if(states_list != null && states_list.size() > 0) {
						   int count = 0;
						   for(PPRulePropertyModel model : states_list) {
							   int id = model.getId();
							   if(id == selected.getId()) {
								   states_list.remove(count);
								   break;
							   }
							   count++;
						   }
					   }
				   }
			   }
			   
			   // Removing the time window row drops all calendars, since only the first one is
			   // ever shown.
			   List<PPRuleCalendarModel> calendarlist = rule.getCalendars();
			   if(calendarlist != null && calendarlist.size() > 0 && selected.getDisplay() == 21 ) {
				   rule.setCalendars(null);
			   }
		   }
	   }
   
	   // The rebuild also recollects phraseKeys, so the removed entry is offered again in the
	   // pickers.
	   this.populateRuleLists();
	   
	   phraseList.setVisibility(View.GONE);
	   deviceList.setVisibility(View.GONE);
	   ruleContainer.setVisibility(View.VISIBLE);
	   rightButton.setVisibility(View.INVISIBLE);
   }
   
   /**
    * Rebuilds phraseKeys from rule: mode entries give "event", schedules and calendars "schedule",
    * notification and email their built-in ids, and device phrases RuleParams.getFirstValue of
    * their parameters. Duplicates stay, which the filters tolerate.
    */
   private void collectPhraseKeys() {
	   
	   if(phraseKeys == null) 
	   {
		   phraseKeys = new ArrayList<String>();
	   }
	   else 
	   {
		   phraseKeys.clear();
	   }
	   
	   if(rule == null) 
	   {
		   return;
	   }
	   
	   PPRulePropertyModel trigger = rule.getTrigger();
	   if(trigger != null) 
	   {
		   int display = trigger.getDisplay();
		   String phraseKey = "";
		   if(display == 12) 
		   {
			   phraseKey = "event";
		   }
		   else if(display == 11) 
		   {
			   phraseKey = "schedule";
		   }
		   else 
		   {
			   List<PPRuleParameterModel> params = trigger.getParameters();
			   phraseKey = RuleParams.getFirstValue(params);
		   }
		   
		   phraseKeys.add(phraseKey);
	   }
	   
	   PPRuleStatesModel states = rule.getStates();
	   if(states != null) 
	   {
		   List<PPRulePropertyModel> statesList = states.getState();
		   if(statesList != null) 
		   {
			   for(PPRulePropertyModel model : statesList) 
			   {
				   int display = model.getDisplay();
				   String phraseKey = "";
				   if(display == 22) 
				   {
					   phraseKey = "event";
				   }
				   else if(display == 21) 
				   {
					   phraseKey = "schedule";
				   }
				   else 
				   {
					   List<PPRuleParameterModel> params = model.getParameters();
					   phraseKey = RuleParams.getFirstValue(params);
				   }
				   
				   phraseKeys.add(phraseKey);
			   }
		   }
	   }
	   
	   List<PPRuleCalendarModel> cals = rule.getCalendars();
	   if(cals != null && cals.size() > 0) 
	   {
		   phraseKeys.add("schedule");
	   }
	   
	   List<PPRulePropertyModel> actionsList = rule.getActions();
	   if(actionsList != null && actionsList.size() > 0) 
	   {
		   for(PPRulePropertyModel model : actionsList) 
		   {
			   int display = model.getDisplay();
			   String phraseKey = "";
			   if(display == 34) 
			   {
				   phraseKey = "event";
			   }
			   else if(display == 31) 
			   {
				   phraseKey = "action_notification";
			   }
			   else if(display == 32) 
			   {
				   phraseKey = "action_email";
			   }
			   else 
			   {
				   List<PPRuleParameterModel> params = model.getParameters();
				   phraseKey = RuleParams.getFirstValue(params);
			   }
			   
			   phraseKeys.add(phraseKey);
		   }
	   }
   }
   
   /**
    * Drops only the first key equal to RuleParams.getFirstValue of the property's parameters;
    * populateRuleLists recollects all keys afterwards.
    */
   private void removeKeyFor(PPRulePropertyModel property) {
	   List<PPRuleParameterModel> params = property.getParameters();
	   String key = RuleParams.getFirstValue(params);
	   int count = 0;
	   for(String phraseKey : phraseKeys) {
		   if(phraseKey.equals(key)) {
			   phraseKeys.remove(count);
			   break;
		   }
		   count++;
	   }
   }
   
   /**
    * Turns the chosen phrase into a rule property and writes it into rule according to mode, then
    * rebuilds the lists and hides the remove button. Actions replace the selected action or
    * append, mode 1 replaces the trigger, and states or the time window are merged into rule's
    * states or calendars.
    */
   private void addPhraseToRule(PPRulePhraseModel phrase) {
	   String name = buildPhraseText(phrase);
	   phrase.setRuleText(name);
	   PPRulePropertyModel property = new PPRulePropertyModel(phrase, buildRuleParameters(phrase));
	   property.setId(phrase.getId());
	   property.setName(phrase.getName());
	   property.setRuleText(name);
	   
	   collectPhraseKeys();
	   
	   // A selected action is replaced at the first position whose id matches; with no selection,
	   // or a rule without actions, the property is appended.
	   if(mode == 3) {
		   List<PPRulePropertyModel> list = rule.getActions();

		   if(list != null && list.size() > 0) {
			   if(actionIndex > 0) {
				   PPRulePropertyModel toReplace = actions.get(actionIndex - 1);
				   int count = 0;
				   for(PPRulePropertyModel model : list) {
					   int id = model.getId();
					   if(id == toReplace.getId()) {
						   list.set(count, property);
						   break;
					   }
					   count++;
				   }
			   }
			   else {
				   // else add to bottom
				   list.add(property);
			   }
		   }
		   else {
			   list = new ArrayList<PPRulePropertyModel>();
			   list.add(property);
		   }
		   
		   
		   rule.setActions(list);
	   }
	   else if(mode == 1) {
		   rule.setTrigger(property);
	   }
	   else {
		   PPRuleStatesModel states = rule.getStates();
		   boolean handled = false;
		   // A time window replaces all calendars, so a rule keeps one; when it replaces a
		   // selected state, that state is removed from the list it lives in.
		   if(property.getDisplay() == 21) {
			   ArrayList<PPRuleCalendarModel> calendarlist = new ArrayList<PPRuleCalendarModel>();
			   this.fillCalendarFromProperty(property, calendarlist);
			   rule.setCalendars(calendarlist);
			   
			   if(states != null) {
				   List<PPRulePropertyModel> list = states.getState();
				   List<PPRuleAndModel> andModel = states.getAnd();
				   
				   if(andModel != null) {
					   list = andModel.get(0).getState();
				   }
				   if(list != null) {
					   if(conditionIndex > 0) {
						   PPRulePropertyModel toReplace = conditions.get(conditionIndex - 1);
						   int count = 0;
						   for(PPRulePropertyModel model : list) {
							   int id = model.getId();
							   if(id == toReplace.getId()) {
								   list.remove(count);
								   break;
							   }
							   count++;
						   }
						   
						   if(andModel != null) {
							   andModel.get(0).setState(list);
						   }
						   else {
							   states.setState(list);
						   }
						   
						   rule.setStates(states);
					   }
				   }
			   }
			   
			   handled = true;
		   }
		   
		   if(!handled) {
		   
			   // check cal and remove it
			   if(conditionIndex > 0 && conditions.get(conditionIndex - 1).getDisplay() == 21) {
				   rule.setCalendars(null);
			   }
			   
			   // A rule without states gets a new model holding one "and" group with this
			   // property.
			   if(states == null) {
				   states = new PPRuleStatesModel();
				   
				   List<PPRuleAndModel> modelList = new ArrayList<PPRuleAndModel>(1);
				   List<PPRulePropertyModel> list   = new ArrayList<PPRulePropertyModel>();
				   list.add(property);
				   
				   PPRuleAndModel andModel = new PPRuleAndModel();
				   andModel.setState(list);
				   modelList.add(andModel);
				   
				   states.setAnd(modelList);
			   }
			   else {
				   
				   List<PPRulePropertyModel> list = states.getState();
				   List<PPRuleAndModel> andModel = states.getAnd();
				   
				   // When states live in the first "and" group, that list is edited and written
				   // back there instead of into getState().
				   if(andModel != null) {
					   list = andModel.get(0).getState();
				   }
				   
				   if(list != null && list.size() > 0) {
					   if(conditionIndex > 0) {
						   PPRulePropertyModel toReplace = conditions.get(conditionIndex - 1);
						   if(toReplace.getDisplay() != 21) {
							   int count = 0;
							   for(PPRulePropertyModel model : list) {
								   int id = model.getId();
								   if(id == toReplace.getId()) {
									   list.set(count, property);
									   break;
								   }
								   count++;
							   }
						   }
						   else {
							   list.add(property);
						   }
					   }
					   else {
						   // else add to bottom
						   list.add(property);
					   }
				   }
				   else {
					   // else add to bottom
					   list.add(property);
				   }
				   
				   if(andModel != null) {
					   andModel.get(0).setState(list);
				   }
				   else {
					   states.setState(list);
				   }
			   }
			   
			   rule.setStates(states);
		   }
	   }
	   
	   populateRuleLists();
	   
	   if(this.rightButton.getVisibility() == View.VISIBLE) {
		   this.rightButton.setVisibility(View.INVISIBLE);
	   }
	   
	   if(conditions.get(0).getDisplay() != 0 && actions.get(0).getDisplay() != 0) {
		   saveBar.setVisibility(View.VISIBLE);
	   }
	   else {
		   saveBar.setVisibility(View.GONE);
	   }
   }
   
   /**
    * Builds the row text by display: schedule and time window prefix their description, mode
    * entries map the five mode names to fixed sentences, device phrases prefix the selected
    * device's name, and notification, email and display 35 use the description alone. Any other
    * display, or an unknown mode name, gives an empty string.
    */
   private String buildPhraseText(PPRulePhraseModel phrase) {
	   StringBuilder name = new StringBuilder();
		
	   final int display = phrase.getDisplay();
	   if(display == 11)
	   {
		   name.append(getString(R.string.rule_str_time_is));
		   name.append(" ");
		   name.append(phrase.getDesc());
	   }
	   if (display == 21) 
	   {
		   name.append(getString(R.string.rule_str_time_between));
		   name.append(" ");
		   name.append(phrase.getDesc());
	   } 
	   else if (display == 12) 
	   {
		   final String param = phrase.getName();
		   if (param.equals("HOME")) 
		   {
			   name.append(getString(R.string.rule_i_go_into_home_mode));
		   }
		   else if (param.equals("AWAY")) 
		   {
			   name.append(getString(R.string.rule_i_go_into_away_mode));
		   }
		   else if (param.equals("VACATION")) 
		   {
			   name.append(getString(R.string.rule_i_go_into_vacation_mode));
		   }
		   else if (param.equals("SLEEP")) 
		   {
			   name.append(getString(R.string.rule_i_go_into_sleep_mode));
		   }
		   else if (param.equals("STAY")) 
		   {
			   name.append(getString(R.string.rule_i_go_into_stay_mode));
		   }
	   }
	   else if (display == 14 || display == 13 || display == 23  || display == 33 ) 
	   {
		   // Needs selectedDevicePhrase, which the device list tap sets before a device phrase can
		   // be chosen.
		   final String deviceName = String.format(getString(R.string.rule_str_my_device), selectedDevicePhrase.getDeviceName());
		   name.append(deviceName);
		   name.append(" ");
		   name.append(phrase.getDesc());
	   }
	   else if (display == 22) 
	   {
		   final String param = phrase.getName();
		   if (param.equals("HOME")) 
		   {
			   name.append(getString(R.string.rule_mode_i_am_home));
		   }
		   else if (param.equals("AWAY")) 
		   {
			   name.append(getString(R.string.rule_mode_i_am_away));
		   }
		   else if (param.equals("VACATION")) 
		   {
			   name.append(getString(R.string.rule_mode_i_am_vacation));
		   }
		   else if (param.equals("SLEEP")) 
		   {
			   name.append(getString(R.string.rule_mode_i_am_sleep));
		   }
		   else if (param.equals("STAY")) 
		   {
			   name.append(getString(R.string.rule_mode_i_am_stay));
		   }
	   }
	   else if(display == 34) 
	   {
		   final String param = phrase.getName();
		   if (param.equals("HOME")) 
		   {
			   name.append(getString(R.string.rule_mode_put_home));
		   }
		   else if (param.equals("AWAY")) 
		   {
			   name.append(getString(R.string.rule_mode_put_away));
		   }
		   else if (param.equals("VACATION")) 
		   {
			   name.append(getString(R.string.rule_mode_put_vacation));
		   }
		   else if (param.equals("SLEEP")) 
		   {
			   name.append(getString(R.string.rule_mode_put_sleep));
		   }
		   else if (param.equals("STAY")) 
		   {
			   name.append(getString(R.string.rule_mode_put_stay));
		   }
	   }
	   else if(display == 32 || display == 31 || display == 35) 
	   {
		   name.append(phrase.getDesc());
	   }
   	
	   return name.toString();
   }
   
   /**
    * Copies the phrase parameters into rule parameters: "deviceId" takes the selected device's id
    * and keeps its category, "schedule" keeps value and category, and others keep only name and
    * value. submitRule later scans these categories for category 5 device parameters.
    */
   private List<PPRuleParameterModel> buildRuleParameters(PPRulePhraseModel phrase) {
	   List<PPRuleParameterModel> ruleParams = new ArrayList<PPRuleParameterModel>(1);
	   List<PPRulePhraseParameterModel> params = phrase.getParameters();
	   if(params != null && params.size() > 0) {
		   for(PPRulePhraseParameterModel param : params) {
			   String name = param.getName();
			   if(name.equals("deviceId")) {
				   PPRuleParameterModel ruleParam = new PPRuleParameterModel();
				   ruleParam.setName(name);
				   ruleParam.setValue(selectedDevicePhrase.getDeviceId());
				   ruleParam.setCategory(param.getCategory());
				   ruleParams.add(ruleParam);
			   }
			   else if(name.equals("schedule")) {
				   PPRuleParameterModel ruleParam = new PPRuleParameterModel();
				   ruleParam.setName(name);
				   ruleParam.setValue(param.getValue());
				   ruleParam.setCategory(param.getCategory());
				   ruleParams.add(ruleParam);
			   }
			   else {
				   PPRuleParameterModel ruleParam = new PPRuleParameterModel();
				   ruleParam.setName(name);
				   ruleParam.setValue(param.getValue());
				   ruleParams.add(ruleParam);
			   }
		   }
	   }
	   
	   return ruleParams;
   }

    /**
     * Same steps as the add condition button in clickListener.
     */
    public void addCondition()
	{
		conditionIndex = 0;
		actionIndex	   = 0;
		if(rule.getTrigger() == null)
		{
			setRuleMode(1);
		}
		else
		{
			setRuleMode(2);
		}
	} 
    
    /**
     * Same steps as the add action button in clickListener.
     */
    public void addAction()
	{
		conditionIndex = 0;
		actionIndex	   = 0;
		setRuleMode(3);
	} 

    /**
     * Swaps server texts for localized strings, matched by phrase name ignoring case. A past text
     * is replaced only when the server sent one, and action phrases change only their description.
     * The two temperature between states reuse the trigger reach strings.
     */
    private void localizePhraseText(PPRulePhraseModel phrase) {
		String phraseName = phrase.getName();
		if (phraseName.equalsIgnoreCase("Presence camera detects motion trigger")) 
		{
			phrase.setDesc(getString(R.string.rule_trigger_detect_motion));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_detect_motion_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera does not detects motion timer")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_not_detect_motion_mins));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_not_detect_motion_mins_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera does not detects motion for hours timer")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_not_detect_motion_hours));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_not_detect_motion_hours_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera loses power trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_unplug_power));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_unplug_power_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera gets plugged into power trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_plug_power));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_plug_power_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera running low on battery trigger") || phraseName.equalsIgnoreCase("Sensor low on battery trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_low_battery));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_low_battery_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera motion detection enabled state")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_enable_detection));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_enable_detection_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera motion detection disabled state")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_disable_detection));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_disable_detection_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera is plugged into power state")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_plug_power));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_plug_power_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera is running on battery state")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_unplug_power));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_unplug_power_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Presence camera enable motion detection action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_enable_detection));
		}
		else if (phraseName.equalsIgnoreCase("Presence camera disable motion detection action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_disable_detection));
		}
		else if (phraseName.equalsIgnoreCase("Enable auto-sharing to Twitter")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_enable_twitter));
		}
		else if (phraseName.equalsIgnoreCase("Disable auto-sharing to Twitter")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_disable_twitter));		}
		
		
		else if (phraseName.equalsIgnoreCase("Presence camera flip to the front camera")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_flip_front_camera));
		}
		else if (phraseName.equalsIgnoreCase("Presence camera flip to the rear camera")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_flip_rear_camer));
		}
		else if (phraseName.equalsIgnoreCase("Presence camera switch on the flashlight")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_switch_on_flashlight));
		}
		else if (phraseName.equalsIgnoreCase("Presence camera switch off the flashlight")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_switch_off_flashlight));
		}
		else if (phraseName.equalsIgnoreCase("Presence camera alert me with a picture")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_alert_with_picture));
		}
		else if (phraseName.equalsIgnoreCase("Presence camera take a picture")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_take_picture));
		}
		else if (phraseName.equalsIgnoreCase("Presence Camera sound alarm action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_activate_alarm));
		}
		else if (phraseName.equalsIgnoreCase("Presence Camera disable alarm action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_disable_alarm));
		}
		else if (phraseName.equalsIgnoreCase("Presence Camera beep once action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_beep_once));
		}
		else if (phraseName.equalsIgnoreCase("Presence Camera beep twice action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_beep_twice));
		}
		else if (phraseName.equalsIgnoreCase("Presence Camera beep three times action")) 
		{
			phrase.setDesc(context.getString(R.string.rule_action_beep_three_times));
		}
		
		else if (phraseName.equalsIgnoreCase("Sensor battery is dead trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_dead_battery));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_dead_battery_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger door/window opens")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_entry_open));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_entry_open_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger door/window closes")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_entry_close));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_entry_close_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS door open timer")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_entry_open_timer));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_entry_open_timer_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger touch sensor moves")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_touch_move));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_touch_move_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger stops moving")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_touch_stop));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_touch_stop_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS timer touch movement not detected")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_touch_timer));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_touch_timer_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger motion detected")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_motion_detect));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_motion_detect_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS Motion not detected timer")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_motion_not_detect));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_motion_not_detect_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger leak detected")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_leak_detect));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_leak_detect_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger leak not detected")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_leak_not_detect));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_leak_not_detect_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger temperature goes above")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_above));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_above_c_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger temperature goes above Fahrenheit")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_above));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_f_above_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger temperature goes below")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_below));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_below_c_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger temperature goes below Fahrenheit")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_below));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_f_below_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger temperature reaches")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_reach));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_c_reach_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger temperature reaches Fahrenheit")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_reach));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_f_reach_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Meter does not send data trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_gateway_no_data_hour));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_gateway_no_data_hour_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Meter does not send data for 24 hours trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_gateway_no_data_24));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_gateway_no_data_24_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Gateway does not send data timer")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_gateway_no_data));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_gateway_no_data_past));
			}
		}
		
		else if (phraseName.equalsIgnoreCase("RS trigger Humidity goes above")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_humidity_above));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_humidity_above_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS trigger Humidity goes below")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_humidity_below));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_humidity_below_past));
			}
		}
		
		
		else if (phraseName.equalsIgnoreCase("Smart plug turned on trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_smart_plug_on));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_smart_plug_on_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Smart plug turned off trigger")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_smart_plug_off));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_smart_plug_off_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state door/window is open")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_entry_open));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_entry_open_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state door/window is closed")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_entry_close));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_entry_close_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state is detecting leak")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_leak_detect));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_leak_detect_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state is dry")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_leak_not_detect));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_leak_not_detect_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state temperature is above")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_temperature_c_above));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_temperature_c_above_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state temperature is above Fahrenheit")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_temperature_f_above));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_temperature_f_above_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state temperature is below")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_temperature_c_below));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_temperature_c_below_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state temperature is below Fahrenheit")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_sensor_temperature_f_below));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_sensor_temperature_f_below_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state temperature is between")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_c_reach));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_c_reach_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("RS state temperature is between Fahrenheit")) 
		{
			phrase.setDesc(context.getString(R.string.rule_trigger_sensor_temperature_f_reach));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_trigger_sensor_temperature_f_reach_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Smart plug is on state")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_smart_plug_on));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_smart_plug_on_past));
			}
		}
		else if (phraseName.equalsIgnoreCase("Smart plug is off state")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_smart_plug_off));
			if(!StringUtil.isEmpty(phrase.getPast()))
			{
				phrase.setPast(getString(R.string.rule_state_smart_plug_off_past));
			}
		}
		else if(phraseName.equalsIgnoreCase("LED bulb turn on action"))
		{
			phrase.setDesc(context.getString(R.string.rule_action_bulb_turn_on));
		}
		else if(phraseName.equalsIgnoreCase("LED bulb turn off action"))
		{
			phrase.setDesc(context.getString(R.string.rule_action_bulb_turn_off));
		}
		else if(phraseName.equalsIgnoreCase("LED bulb change brightness action"))
		{
			phrase.setDesc(context.getString(R.string.rule_action_bulb_change_brightness));
		}
		else if(phraseName.equalsIgnoreCase("Smart plug turn on action binary"))
		{
			phrase.setDesc(context.getString(R.string.rule_action_smart_plug_on));
		}
		else if(phraseName.equalsIgnoreCase("Smart plug turn off action binary"))
		{
			phrase.setDesc(context.getString(R.string.rule_action_smart_plug_off));
		}
		
		// The online and offline check reads the description as it stands after the name mapping
		// above and replaces it when it equals one of the four fixed phrases.
		String modPast = phrase.getDesc();
		phrase.getPast();
		
		if(!StringUtil.isEmpty(modPast) && modPast.equalsIgnoreCase("is online")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_online));
		}
		else if(!StringUtil.isEmpty(modPast) && modPast.equalsIgnoreCase("was online")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_online_past));
		}
		
		if(!StringUtil.isEmpty(modPast) && modPast.equalsIgnoreCase("is offline")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_offline));
		}
		else if(!StringUtil.isEmpty(modPast) && modPast.equalsIgnoreCase("was offline")) 
		{
			phrase.setDesc(context.getString(R.string.rule_state_offline_past));
		}
	}
    
    @Override
	public void onBackPressed() {
		// Back steps out of the pickers before it leaves the screen.
		goBack();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code first: 2121 is routed by request code (2123 adds a
		// schedule trigger, 2124 opens the second time window screen, 2125 adds the time window),
		// 1112 adds the returned phrase, 1111 opens the value screen with it, and otherwise a time
		// zone reply submits the rule.
		if(resultCode == 2121)
		{
			// These branches read data without a null check, so the screens returning these codes
			// must always send RULE_INFO.
			PPRulePhraseModel newPhrase = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
			switch (requestCode) {
			case 2123:
				addPhraseToRule(newPhrase);
				deviceList.setVisibility(View.GONE);
				ruleContainer.setVisibility(View.VISIBLE);
				break;
			case 2124:
				Intent intent = new Intent(context, PPRuleScheduleInputActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("RULE_INFO", newPhrase);
				bundle.putInt("requestCode",  2125);
				intent.putExtra("RULE_BUNDLE", bundle);
				startActivityForResult(intent,  2125);
				break;
			case 2125:
				addPhraseToRule(newPhrase);
				deviceList.setVisibility(View.GONE);
				ruleContainer.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
		}
		else if(resultCode == 1112)
		{
			PPRulePhraseModel range = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
			addPhraseToRule(range);
			deviceList.setVisibility(View.GONE);
			ruleContainer.setVisibility(View.VISIBLE);
		}
		else if(resultCode == 1111)
		{
			PPRulePhraseModel phrase = (PPRulePhraseModel) data.getSerializableExtra("RULE_INFO");
			Intent intent = new Intent(context, PPRuleValueInputActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("RULE_INFO", phrase);
			bundle.putInt("requestCode", REQUEST_VALUE_INPUT);
			intent.putExtra("RULE_BUNDLE", bundle);
			startActivityForResult(intent, REQUEST_VALUE_INPUT);
		}
		else if(requestCode == REQUEST_TIME_ZONE && data != null)
		{
			// Marked set even when no id comes back, in which case the device's default zone id is
			// used; a picker closed without data leaves the rule unsaved.
			PPRuleCreateActivity.this.timeZoneSet = true;
			timeZone = data.getStringExtra("TIMEZONE");
			if(StringUtil.isEmpty(timeZone))
			{
				timeZone = TimeZone.getDefault().getID();
			} 
			submitRule();
		}
		
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so replies are handled only while the screen is
        // in front.
        deviceManager.registerHandler(responseHandler, TAG);
        ruleManager.registerHandler(responseHandler, TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        ruleManager.unregisterHandler(TAG);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	 @Override
	public void onSuccess(int requestType, int status, int code, Object response, String message)
	{
		 // Request type 230 carries the phrases: build the entries, filter them, then fill the
		 // lists, which must come after building because populateRuleLists filters devicePhrases.
		 // Types 231, 232 and 236 mark RuleManager.ruleUpdated and close the screen with a result.
		 switch(requestType)
		 {
		 case 230:
			 if(LoadingIndicator.isShowing())
				 LoadingIndicator.dismiss();
	   		 buildDevicePhrases();
	   		 filterAllDevicePhrases();
	   		 populateRuleLists();
	   		 
	   		 Logger.debug("PPDeviceListActivity", "RREQ_GET_RULE_PHRASES SUCCESS");
	   		 break;
	   	 case 231:
	   	 case 232:
	   	 case 236:
	   		RuleManager.ruleUpdated = true;
	   		if(LoadingIndicator.isShowing())
	 			   LoadingIndicator.dismiss();
	   		
	   		finishWithResult();
	   		
	   		Logger.debug("PPDeviceListActivity", "REQ_PUT_UPDATE_RULE SUCCESS");
	   		 break;
		 }
	}
	   
	@Override
	public void onFailure(int requestType, int status, int code, Object response, String message)
	{
		if(LoadingIndicator.isShowing())
			   LoadingIndicator.dismiss();
		 // Failures only dismiss the indicator and log. After a phrase failure populateRuleLists
		 // never runs, so the lists show only their headers and the pickers stay empty.
		 switch(requestType)
		 {
		 case 230:
			 Logger.error(TAG, "REQ_GET_RULE_PHRASES FAILURE");
			 break;
		 case 231:
		 case 232:
		 case 236:
			 Logger.error(TAG, "REQ_UPDATE FAILURE");
			 break;
		 }
	}

}
