/*
 * Shows the rules attached to a mode as one list row per rule section, with a row count and icon
 * for each. Loading takes two steps: loadRules asks deviceManager for devices, the device response
 * (151) triggers ruleManager.requestRules, and the rules response (234) runs processRules and then
 * bindRuleList. Responses reach onSuccess and onFailure through callbackHandler, which is
 * registered with both managers in onResume and removed in onPause. The loadingRules and
 * refreshPending flags tie pull-to-refresh to the loads. The sectionKeys array is shared by the
 * adapter and the click handler to turn list positions into section keys.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It shows rules which have been applied to selected Mode.
 */
public class PPEditRulesInModeActivity extends Activity implements ResponseListener {
    /**
     * Used both as the log tag and as the key under which callbackHandler is registered and
     * unregistered, so the register and unregister calls must pass the same value.
     */
    private static final String TAG = "PPEditRulesInModeActivity";
    private View headerView = null;
    private Button addRuleButton = null;
    private Button backButton = null;
    private ListView rulesListView = null;
    private View listHeaderView = null;
    private Context context = null;
    private TextView titleView = null;
    private RulesAdapter rulesAdapter = null;
    private List<PPRuleModel> rules = null;
    private Map<String, List<PPRuleModel>> rulesBySection = null;
    /**
     * The names are crossed: deviceManager holds the DeviceManager and ruleManager holds the
     * RuleManager. Every call below follows this pairing.
     */
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final RuleManager ruleManager = RuleManager.getInstance();
    /**
     * Built with this activity as its listener; it is the one handler given to both managers in
     * onResume.
     */
    private final ResponseHandler callbackHandler = new ResponseHandler(this);

    /**
     * Sorted keys of the current adapter's section map, written by each RulesAdapter constructor.
     * Row index i shows sectionKeys[i], and getItem returns that key to the click handler.
     */
    private String sectionKeys[];
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set only on the non-refresh path of loadRules. It is cleared by a rules success (234) or by
     * any failure, and it makes refreshRules skip starting a second load.
     */
    private boolean loadingRules = false;
    /**
     * Set by refreshRules so that loadRules takes its refresh branch, and cleared by the same
     * responses that clear loadingRules.
     */
    private boolean refreshPending = false;

    @Override
    public void onResume(){
        super.onResume();
        // Paired with the unregister calls in onPause by the same TAG, so this screen gets
        // responses only between onResume and onPause.
        deviceManager.registerHandler(callbackHandler, TAG);
        ruleManager.registerHandler(callbackHandler, TAG);
    }

    @Override
    public void onPause(){
        super.onPause();
        deviceManager.unregisterHandler(TAG);
        ruleManager.unregisterHandler(TAG);
    }

    /**
     * The swipe spinner is switched on and then off within this call, before any response arrives.
     * While the request runs, progress shows through the LoadingIndicator that loadRules opens.
     */
    private void refreshRules(){
        swipeRefresh.setRefreshing(true);
        if ((!loadingRules)){
            refreshPending = true;
            loadRules();
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_list);
        context = this;
        // initViews may already start a load here, and onStart calls loadRules again when the
        // activity becomes visible.
        initViews();

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.sr_rulelist_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRules();
            }
        });

    }


    @Override
    public void onStart(){
        super.onStart();
        // Runs each time the screen becomes visible, so the list is rebuilt after returning from
        // PPRuleCreateActivity or PPRuleListActivity.
        loadRules();
    }

    private void initViews(){
        backButton = (Button)findViewById(R.id.btn_rule_left1);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(onClickListener);
        headerView = (View)findViewById(R.id.rule_header);
        headerView.setVisibility(View.VISIBLE);
        titleView = (TextView)findViewById(R.id.tv_rule_title);
        titleView.setText(R.string.title_mode_rules);
        rulesListView = (ListView)findViewById(R.id.lv_rules_list);
        // The header is added once, so it occupies list position 0 and shifts every section row
        // down by one in click positions.
        listHeaderView = getLayoutInflater().inflate(R.layout.rules_list_header, null, false);

        if(rulesListView.getHeaderViewsCount() == 0)
            rulesListView.addHeaderView(listHeaderView);
        addRuleButton = (Button)findViewById(R.id.btn_add_rule);
        rulesListView.setOnItemClickListener(onItemClickListener);
        addRuleButton.setVisibility(View.VISIBLE);
        addRuleButton.setOnClickListener(onClickListener);

        // When offline, no request is sent and LoadingIndicator.showDialog is shown instead.
        if(NetworkUtils.isConnected()){
            loadRules();
        }else{
            LoadingIndicator.showDialog(context, 4);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shared by the back and add buttons, which are told apart by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            switch (v.getId()){
                case R.id.btn_rule_left1:
                    finish();
                    break;
                case R.id.btn_add_rule:
                    Intent intent = new Intent(context, PPRuleCreateActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
            // With a header view, the ListView wraps the adapter, so getItem(0) yields the
            // header's null data and getItem(1) yields sectionKeys[0]. The null check therefore
            // ignores taps on the header.
            String ruleId = (String)parent.getAdapter().getItem(position);
            if (ruleId == null)
                return;
            Intent intent = new Intent(context, PPRuleListActivity.class);
            Bundle ruleBundle = new Bundle();
            // The section key is nested in the "RULE_BUNDLE" bundle under "RULE_SELECTED_ITEM_ID",
            // and the receiving screen must read it with the same nesting.
            ruleBundle.putString("RULE_SELECTED_ITEM_ID", ruleId);
            intent.putExtra("RULE_BUNDLE", ruleBundle);
            startActivity(intent);
        }
    };

    /**
     * Requests the rule list
     */
    private void loadRules(){
        // Both branches only request devices. The rules themselves are requested later, when the
        // device response (151) reaches onSuccess. Only the non-refresh branch marks loadingRules.
        if(refreshPending){
            LoadingIndicator.showProgress(context, false);
            deviceManager.requestDevices(TAG);
        }else{
            if(deviceManager != null){
                loadingRules = true;
                LoadingIndicator.showProgress(context, false);
                deviceManager.requestDevices(TAG);
            }
        }
    }

    private void requestDeviceInfo(){
        ruleManager.requestRules(TAG, true);
    }

    /**
     * Bind rule list to ListView
     */
    private void bindRuleList(){
        // Reads the results that processRules prepared in onSuccess, so it must run after that
        // call.
        rules = ruleManager.getRules();
        rulesBySection = ruleManager.getRuleMap();

        // Only sections "05", "04" and "06" are copied, and only when they are non-empty. For
        // example, {"01":[a], "05":[b,c], "04":[]} becomes {"05":[b,c]}, which gives one row. Put
        // order does not matter, because the adapter sorts the keys.
        Map<String,List<PPRuleModel>>sortedRulesBySection = new HashMap<String, List<PPRuleModel>>();
        List<PPRuleModel> rules =  rulesBySection.get("05");
        if (rules!= null && rules.size()> 0)
            sortedRulesBySection.put("05", rules);
        rules =  rulesBySection.get("04");
        if (rules!= null && rules.size()> 0)
            sortedRulesBySection.put("04", rules);

        rules =  rulesBySection.get("06");
        if (rules!= null && rules.size()> 0)
            sortedRulesBySection.put("06", rules);

        // A new adapter is made on every bind, and its constructor overwrites sectionKeys for the
        // click handler.
        rulesAdapter = new RulesAdapter(sortedRulesBySection, context);

        rulesListView.setAdapter(rulesAdapter);
        rulesListView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a successful response.
     */
    @Override
    public void onSuccess(final int requestCode, int resultCode, int method, Object data, final String errorInfo) {
        // Cleared on every success, whatever the request code.
        RuleManager.requestInProgress = false;
        switch (requestCode){
            case 234: // REQ_GET_RULES
                if(LoadingIndicator.isShowing()){
                    LoadingIndicator.dismiss();
                }
                loadingRules = false;
                refreshPending = false;
                swipeRefresh.setRefreshing(false);

                // processRules must run before bindRuleList, which reads ruleManager.getRules and
                // getRuleMap.
                ruleManager.processRules();
                bindRuleList();
                break;
            case 151: // REQ_DEVICE_INFO
                // The device list has arrived, so the second step, the rules request, starts here.
                requestDeviceInfo();
                Logger.debug("PPDeviceListActivity", "REQ_DEVICE_INFO RES_SUCCESS");
                break;
            case 233: // REQ_PUT_UPDATE_RULE_ATTRIBUTE
                Logger.error(TAG, "REQ_PUT_UPDATE_RULE_ATTRIBUTE SUCCESS");
                break;
        }
    }

    /**
     * Handles a failed response.
     */
    @Override
    public void onFailure(int requestCode, int resultCode, int method, Object data, final String errorInfo) {
        // The progress indicator is dismissed on any failure, and the load flags are cleared.
        if(LoadingIndicator.isShowing()){
            LoadingIndicator.dismiss();
        }
        loadingRules = false;
        refreshPending = false;

        // Beyond the shared cleanup above, failures are only logged; nothing is retried.
        switch(requestCode){
            case 234:
                Logger.error(TAG, "REQ_GET_RULES FAILED");
                break;
            case 151:
                Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILED");
                break;

        }
    }

    /**
     * A rule view holder
     */
    public class RuleViewHolder{
        /**
         * One holder is stored as each row's tag, so recycled rows skip the findViewById lookups.
         */
        public TextView iconView = null;
        public TextView nameView = null;
        public TextView countView = null;
    }

    /**
     * Lists one row per section rather than per rule. getItem returns the section key, and every
     * item id is 0.
     */
    private class RulesAdapter extends BaseAdapter{
        private LayoutInflater inflater = null;
        private Map<String, List<PPRuleModel>> sectionMap = null;
        /**
         * RulesAdapter constructor
         * @param sectionMap The map of rules.
         * @param ctx The context used to inflate rows.
         */
        public RulesAdapter(final Map<String, List<PPRuleModel>>sectionMap, final Context ctx){
            this.sectionMap = sectionMap;
            inflater = LayoutInflater.from(ctx);
            // String sort on the keys, so "04", "05" and "06" always appear in that order.
            sectionKeys = sectionMap.keySet().toArray(new String[sectionMap.size()]);
            Arrays.sort(sectionKeys);
        }
        /**
         * It returns the count of rule sections.
         * @return resultCount
         */
        @Override
        public int getCount() {
            return sectionMap.size();
        }

        @Override
        public Object getItem(int position) {
            return sectionKeys[position];
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        /**
         * It inflates rule list items according to the contents of rule map. It sets appropriate icon, layout and name to the rows.
         *
         * @param position The index of the rule section.
         * @param convertView The View showing rule list item
         * @param parent The ViewGroup of rule list item
         * @return resultView It returns inflated view
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = null;
            RuleViewHolder holder = null;
            final String key = sectionKeys[position];

            // Inflates a new row and holder only when no recycled view is offered. Otherwise it
            // reuses the holder saved in the tag.
            if(convertView == null){
                resultView = inflater.inflate(R.layout.rules_list_row, parent, false);
                holder = new RuleViewHolder();
                holder.iconView = (TextView)resultView.findViewById(R.id.iv_rule_icon);
                holder.iconView.setTypeface(PPApp.iconTypeface);
                holder.nameView = (TextView)resultView.findViewById(R.id.tv_rule_name);
                holder.countView = (TextView)resultView.findViewById(R.id.tv_rule_count);
                resultView.setTag(holder);
            }else{
                resultView = (View)convertView;
                holder = (RuleViewHolder)resultView.getTag();
            }

            String title = getRuleTitle(key);

            // Set title of rule
            holder.nameView.setText(title);
            // Uses the singular string only for exactly one rule. For example, 3 rules shows "3 "
            // followed by rules_count.
            if(sectionMap.get(sectionKeys[position]).size() == 1)
                holder.countView.setText(String.valueOf(sectionMap.get(sectionKeys[position]).size())+" "+getResources().getString(R.string.rule_count));
            else
                holder.countView.setText(String.valueOf(sectionMap.get(sectionKeys[position]).size())+" "+getResources().getString(R.string.rules_count));


            // Set icon of rule
            if (key.equals("01"))
                holder.iconView.setText("\uEA63");
            else if (key.equals("05") || key.equals("06") || key.equals("04"))
                holder.iconView.setText("\uEA40");
            else if (key.equals("02"))
                holder.iconView.setText("\uEA46");
            else if (key.equals("03"))
                holder.iconView.setText("\uEA3C");
            else {
                String category = deviceManager.getIconForDevice(key);
                holder.iconView.setText(category);
            }

            RelativeLayout rowLayout = (RelativeLayout)resultView.findViewById(R.id.rl_row_layout);

            // Chooses rounded corners by position. With 3 rows, row 0 gets the top shape, row 1
            // the plain shape and row 2 the bottom shape. A single row gets the shape rounded at
            // both top and bottom.
            if(position == (getCount() - 1)){
                if(getCount() == 1){
                    rowLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                }else{
                    rowLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
                }
            }else if(position == 0 && getCount() > 1){
                rowLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            }else{
                rowLayout.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);

            }

            return resultView;
        }
    }

    /**
     * Fixed keys map to fixed strings. Any other key is formatted into "rules_for" with the
     * category name from deviceManager.
     */
    private String getRuleTitle(final String key){
        if(key.equals("01")){
            return getResources().getString(R.string.when_time_is);
        }else if (key.equals("05")){
            return getResources().getString(R.string.when_change_mode);
        } else if(key.equals("02")){
            return getResources().getString(R.string.text_your_phone);
        }else if(key.equals("03")){
            return getResources().getString(R.string.send_email_when);
        }else if(key.equals("06")){
            return getResources().getString(R.string.set_your_mode);
        }else if(key.equals("04")){
            return getResources().getString(R.string.you_in_mode);
        } else{
            final String name = deviceManager.getDeviceDescription(key);
            return String.format(getResources().getString(R.string.rules_for), name);
        }
    }

}
