package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.RuleParams;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.models.rules.PPRuleAndModel;
import com.ixrovik.virtuoso.models.rules.PPRuleGetPhrasesModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that holds the user's rules, grouped by what they act on, and the phrases rules are
 * built from, and sends the rule requests: list, create, update, delete, switch on or off.
 * <p>
 * A rule is grouped under every key it touches: "01" a time trigger, "05" a mode-change trigger,
 * "04" an in-mode state, "02" a phone notification, "03" an email, "06" setting the mode, and the
 * id of each device in a device trigger, state or action.
 */
public class RuleManager extends BaseManager implements ResponseListener {

	private static RuleManager instance = null;

	/**
	 * True while a rules request (234) is out; cleared when it is answered.
	 */
	public static boolean requestInProgress = false;

	/**
	 * Set by the rule editor once a rule is saved or deleted; cleared when the rules are next
	 * loaded.
	 */
	public static boolean ruleUpdated = false;

	/**
	 * True while the rules held here are not yet loaded or out of date: at the start, and after a
	 * rule is created, updated or deleted. The rule list asks the cloud again while it is set.
	 */
	public static boolean loading = true;

	private List<PPRuleModel> rules = null;
	/**
	 * Null until the rules are first grouped.
	 */
	private Map<String, List<PPRuleModel>> ruleMap = null;
	private PPRuleGetPhrasesModel rulePhrases = null;
	private String selectedDeviceId = null;

	private RuleManager() {

		initialize();

	}

	/**
	 * Gets the singleton instance of RuleManager class.
	 *
	 * @return RuleManager singleton instance
	 */
	public static RuleManager getInstance() {
		synchronized (RuleManager.class) {
			if (instance == null) {
				instance = new RuleManager();
			}
		}
		return instance;
	}

	private void initialize() {

		init(this);

		rules = new ArrayList<PPRuleModel>();
		rulePhrases = new PPRuleGetPhrasesModel();
	}

	/**
	 * Cancels the outstanding requests, drops the instance and puts the flags back as at the
	 * start.
	 */
	public static void release() {
		if (instance != null) {
			instance.releaseConnection();

			instance.rules.clear();
			instance.ruleMap = null;
			instance.rulePhrases = null;
			instance.selectedDeviceId = null;

			instance = null;
		}

		requestInProgress = false;
		ruleUpdated = false;
		loading = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		switch (argMessageCode) {
		case 234:
			rules = (List<PPRuleModel>) argObject;
			processRules();
			PPApp.session.setRuleCount(rules.size());

			requestInProgress = false;
			ruleUpdated = false;
			loading = false;
			break;
		case 233:
			// The request went out with a rule carrying the id and the new status.
			PPRuleModel change = (PPRuleModel) argObject;
			for (PPRuleModel rule : rules) {
				if (rule.getId() == change.getId()) {
					rule.setStatus(change.getStatus());
				}
			}
			break;
		case 230:
			rulePhrases = (PPRuleGetPhrasesModel) argObject;
			break;
		case 231:
		case 232:
		case 236:
			loading = true;
			break;
		default:
			break;
		}

		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	@Override
	public void onFailure(int argMessageCode, int argMessageLevel, int argMessageMode, Object argObject, String tag) {
		if (argMessageCode == 234) {
			requestInProgress = false;
		}

		this.dispatch(argMessageCode, argMessageLevel, argMessageMode, argObject, tag);
	}

	// ********** GROUPING **********

	/**
	 * Groups the rules held here by the keys described above, in the order of the rules.
	 */
	public void processRules() {
		Map<String, List<PPRuleModel>> groups = new HashMap<String, List<PPRuleModel>>();

		for (PPRuleModel rule : rules) {
			if (rule.getTrigger() != null) {
				addToGroup(groups, getGroupKey(rule.getTrigger()), rule);
			}

			for (PPRulePropertyModel state : getStates(rule)) {
				addToGroup(groups, getGroupKey(state), rule);
			}

			if (rule.getActions() != null) {
				for (PPRulePropertyModel action : rule.getActions()) {
					addToGroup(groups, getGroupKey(action), rule);
				}
			}
		}

		ruleMap = groups;
	}

	/**
	 * A rule that touches one key twice is listed there once.
	 */
	private void addToGroup(Map<String, List<PPRuleModel>> groups, String key, PPRuleModel rule) {
		if (key == null) {
			return;
		}

		List<PPRuleModel> group = groups.get(key);
		if (group == null) {
			group = new ArrayList<PPRuleModel>();
			groups.put(key, group);
		}

		if (!group.contains(rule)) {
			group.add(rule);
		}
	}

	/**
	 * The group of a trigger, state or action by its display code; null for one that has no group
	 * (a time window, or a device phrase without a device id). A call-center action names the
	 * device it alerts about, as a device action does.
	 */
	private String getGroupKey(PPRulePropertyModel property) {
		switch (property.getDisplay()) {
		case 11:
			return "01";
		case 12:
			return "05";
		case 22:
			return "04";
		case 31:
			return "02";
		case 32:
			return "03";
		case 34:
			return "06";
		case 13:
		case 14:
		case 23:
		case 33:
		case 35:
			String deviceId = RuleParams.getFirstValue(property.getParameters());
			return deviceId == null || deviceId.length() == 0 ? null : deviceId;
		default:
			return null;
		}
	}

	/**
	 * The rule's states, both those listed directly and those in and-groups.
	 */
	private List<PPRulePropertyModel> getStates(PPRuleModel rule) {
		List<PPRulePropertyModel> states = new ArrayList<PPRulePropertyModel>();
		PPRuleStatesModel statesModel = rule.getStates();

		if (statesModel != null) {
			if (statesModel.getState() != null) {
				states.addAll(statesModel.getState());
			}

			if (statesModel.getAnd() != null) {
				for (PPRuleAndModel and : statesModel.getAnd()) {
					if (and != null && and.getState() != null) {
						states.addAll(and.getState());
					}
				}
			}
		}
		return states;
	}

	/**
	 * "If <conditions> then <actions>": the name the rule was saved under when it holds the
	 * rule_then text, else put together from the texts of its trigger, states and actions. Either
	 * way it holds rule_then, which the rule list splits it at.
	 */
	public String getRuleSummary(PPRuleModel rule) {
		String then = context.getString(R.string.rule_then);

		if (rule.getName() != null && rule.getName().contains(then)) {
			return rule.getName();
		}

		List<PPRulePropertyModel> conditions = new ArrayList<PPRulePropertyModel>();
		if (rule.getTrigger() != null) {
			conditions.add(rule.getTrigger());
		}
		conditions.addAll(getStates(rule));

		StringBuilder summary = new StringBuilder(context.getString(R.string.rule_mode_if) + " ");
		appendTexts(summary, conditions);
		summary.append(then);
		summary.append(" ");
		appendTexts(summary, rule.getActions());

		return summary.toString();
	}

	/**
	 * Joins the texts with rule_and, as the rule editor names a rule.
	 */
	private void appendTexts(StringBuilder summary, List<PPRulePropertyModel> properties) {
		if (properties == null) {
			return;
		}

		int i = 0;
		for (PPRulePropertyModel property : properties) {
			if (i > 0) {
				summary.append(context.getString(R.string.rule_and));
				summary.append(" ");
			}

			String text = property.getRuleText();
			if (text == null || text.length() == 0) {
				text = property.getDesc();
			}
			summary.append(text != null ? text : "");
			i++;
		}
	}

	/**
	 * The name of a group key; for a device id, the device's description.
	 */
	public String getGroupName(String key) {
		if (key.equals("01")) {
			return context.getString(R.string.when_time_is);
		} else if (key.equals("02")) {
			return context.getString(R.string.text_your_phone);
		} else if (key.equals("03")) {
			return context.getString(R.string.send_email_when);
		} else if (key.equals("04")) {
			return context.getString(R.string.you_in_mode);
		} else if (key.equals("05")) {
			return context.getString(R.string.when_change_mode);
		} else if (key.equals("06")) {
			return context.getString(R.string.set_your_mode);
		}
		return DeviceManager.getInstance().getDeviceDescription(key);
	}

	/**
	 * Remembers the device whose rules are opened.
	 */
	public void selectDevice(String deviceId) {
		selectedDeviceId = deviceId;
	}

	// ********** SERVER CALLS **********

	/**
	 * Requests the rules (234), with their trigger, states and actions when details is true.
	 */
	public void requestRules(String tag, boolean details) {
		JSONObject data = new JSONObject();
		try {
			data.put("details", details);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestInProgress = true;
		// Each load fills its own list, which onSuccess takes over.
		this.connection.request(234, data, new ArrayList<PPRuleModel>());
	}

	/**
	 * Switches a rule on (status 1) or off (status 2) (233). On success the rule held here takes
	 * the new status.
	 */
	public void updateRuleStatus(String tag, int ruleId, int status) {
		JSONObject data = new JSONObject();
		try {
			data.put("ruleId", ruleId);
			data.put("status", status);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PPRuleModel change = new PPRuleModel();
		change.setId(ruleId);
		change.setStatus(status);

		this.connection.submitRequest(233, data, change);
	}

	/**
	 * Creates a rule (231); json is the rule editor's {"rule": {...}}.
	 */
	public void createRule(String tag, StringBuilder json) {
		JSONObject data = new JSONObject();
		try {
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.send(231, data, JSON.parseObject(json.toString()));
	}

	/**
	 * Replaces a rule (232) with the editor's {"rule": {...}}.
	 */
	public void updateRule(String tag, int ruleId, StringBuilder json) {
		JSONObject data = new JSONObject();
		try {
			data.put("ruleId", ruleId);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.send(232, data, JSON.parseObject(json.toString()));
	}

	/**
	 * Deletes a rule (236).
	 */
	public void deleteRule(String tag, int ruleId) {
		JSONObject data = new JSONObject();
		try {
			data.put("ruleId", ruleId);
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.deleteRequest(236, data);
	}

	/**
	 * Requests the phrases rules are built from (230).
	 */
	public void requestRulePhrases(String tag) {
		JSONObject data = new JSONObject();
		try {
			data.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.connection.request(230, data, new PPRuleGetPhrasesModel());
	}

	// ********** GETTERS / ACCESSORS **********

	public List<PPRuleModel> getRules() {
		return rules;
	}

	/**
	 * The rules by group key; null until the rules are first grouped.
	 */
	public Map<String, List<PPRuleModel>> getRuleMap() {
		return ruleMap;
	}

	public PPRuleGetPhrasesModel getRulePhrases() {
		return rulePhrases;
	}
}
