/*
 * Shows the call-center security settings: the saved location, up to three emergency contacts and
 * the list of devices, and lets the user delete contacts or open screens to add contacts, set the
 * location or read the FAQ. One ResponseHandler is registered with four managers in onResume and
 * removed in onPause, and every manager result comes back through onSuccess or onFailure keyed by
 * request code. Loading is a chain: user information (140) updates the location and requests the
 * call center (136), which fills status and contacts and requests devices (151), which builds the
 * list. Deleting first saves an empty contact list and then resends the remaining contacts. Back
 * and save request the rules (234), and checkCallCenterRules then either finishes or shows a
 * dialog.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.ContactManager;
import com.ixrovik.virtuoso.manager.CallCenterManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.rules.PPRuleModel;
import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;
import com.ixrovik.virtuoso.models.rules.PPRuleStatesModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;

import java.util.List;

public class PPProSecuritySettingsActivity extends Activity implements ResponseListener {

    /**
     * Used both as the tag on every manager request and as the key for handler registration, so
     * the unregister calls in onPause remove exactly what onResume added.
     */
    private static String TAG = PPProSecuritySettingsActivity.class.getSimpleName();
    private Button backButton = null;
    private Button saveButton = null;
    private Button editButton = null;
    private Button doneButton = null;
    private Button firstDeleteButton = null;
    private Button secondDeleteButton = null;
    private Button thirdDeleteButton = null;
    private RelativeLayout setLocationLayout = null;
    private RelativeLayout contactFirstLayout = null;
    private RelativeLayout contactSecondLayout = null;
    private RelativeLayout contactThirdLayout = null;
    private RelativeLayout addContactLayout = null;
    private TextView learnCallCenterText = null;
    private TextView loadingContactsText = null;
    private TextView callCenterStatusText = null;
    private TextView setLocationText = null;
    private TextView firstNameText = null;
    private TextView firstPhoneText = null;
    private TextView secondNameText = null;
    private TextView secondPhoneText = null;
    private TextView thirdNameText = null;
    private TextView thirdPhoneText = null;
    private ListView deviceListView = null;
    private DeviceAdapter deviceAdapter = null;
    /**
     * Selects what a save success (137) does next: false makes onSuccess call saveContacts to
     * resend the remaining contacts, true makes it reload the call center. Delete clicks set it
     * from the contact count, and saveContacts sets it to true before its own send.
     */
    private boolean singleContact = false;

    /**
     * These three keys name the contact row a delete button targets; a click stores one in
     * selectedKey and saveContacts compares against them.
     */
    private final String keyFirst = "contact_first";
    private final String keySecond = "contact_second";
    private final String keyThird = "contact_third";
    /**
     * Filled by showContacts by list index (0, 1, 2), then read by saveContacts to rebuild the
     * list and by row clicks as intent extras. A slot past the current list size keeps whatever it
     * last held.
     */
    private String contactOneFirstName = null;
    private String contactOneLastName = null;
    private String contactOnePhone = null;
    private String contactTwoFirstName = null;
    private String contactTwoLastName = null;
    private String contactTwoPhone = null;
    private String contactThreeFirstName = null;
    private String contactThreeLastName = null;
    private String contactThreePhone = null;
    /**
     * Set by a delete click and cleared by saveContacts once its request body has been built.
     */
    private String selectedKey = null;
    /**
     * Message of the dialog last shown by checkCallCenterRules; dialogClickListener compares it
     * with a string resource to decide what the positive button does.
     */
    private String dialogMessage = null;
    /**
     * Size of the contact list taken at the moment a delete button is tapped. saveContacts reads
     * this snapshot, so it still knows how many contacts there were after the empty save has
     * changed the server list.
     */
    private int contactCount = 0;
    private SwipeRefreshLayout refreshLayout = null;
    private final CallCenterManager callCenterManager = CallCenterManager.getInstance();
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final RuleManager ruleManager = RuleManager.getInstance();
    /**
     * A single handler passed to all four managers, so their results reach onSuccess and onFailure
     * here; clickListener also uses it to post showContactsRunnable with a delay.
     */
    private final ResponseHandler uiHandler = new ResponseHandler(this);
    private AlertDialog.Builder alertBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pro_security_settings);

        initViews();
    }

    /**
     * Looks up the views and gives every clickable one the same clickListener, which tells them
     * apart by reference. Because of that, the fields must be assigned here before any click can
     * arrive.
     */
    private void initViews() {
        this.deviceListView = (ListView) findViewById(R.id.lv_device_listen);
        LayoutInflater inflater = getLayoutInflater();
        // 리스트뷰가 갖는 동일한 헤더를 구성하기 위해 XML을 읽어들인다.
        View header = inflater.inflate(R.layout.pro_security_settings_header, null);
        View footer = inflater.inflate(R.layout.pro_security_settings_footer, null);

        // The header and footer are added only while the list has none, so a second call on the
        // same list does not stack duplicates.
        if (this.deviceListView.getHeaderViewsCount() == 0) {
            this.deviceListView.addHeaderView(header);
        }

        if (this.deviceListView.getFooterViewsCount() == 0) {
            this.deviceListView.addFooterView(footer);
        }

        this.backButton = (Button) findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this.clickListener);

        this.saveButton = (Button) findViewById(R.id.btn_save);
        this.saveButton.setOnClickListener(this.clickListener);

        this.editButton = (Button) findViewById(R.id.btn_edit);
        this.editButton.setOnClickListener(this.clickListener);

        this.doneButton = (Button) findViewById(R.id.btn_done);
        this.doneButton.setOnClickListener(this.clickListener);

        this.firstDeleteButton = (Button) findViewById(R.id.btn_first_delete);
        this.firstDeleteButton.setOnClickListener(this.clickListener);

        this.secondDeleteButton = (Button) findViewById(R.id.btn_second_delete);
        this.secondDeleteButton.setOnClickListener(this.clickListener);

        this.thirdDeleteButton = (Button) findViewById(R.id.btn_third_delete);
        this.thirdDeleteButton.setOnClickListener(this.clickListener);

        this.setLocationLayout = (RelativeLayout) findViewById(R.id.layout_set_your_location);
        this.setLocationLayout.setOnClickListener(this.clickListener);

        this.contactFirstLayout = (RelativeLayout) findViewById(R.id.layout_contact_first);
        this.contactFirstLayout.setOnClickListener(this.clickListener);

        this.contactSecondLayout = (RelativeLayout) findViewById(R.id.layout_contact_second);
        this.contactSecondLayout.setOnClickListener(this.clickListener);

        this.contactThirdLayout = (RelativeLayout) findViewById(R.id.layout_contact_third);
        this.contactThirdLayout.setOnClickListener(this.clickListener);

        this.addContactLayout = (RelativeLayout) findViewById(R.id.layout_add_another_contact);
        this.addContactLayout.setOnClickListener(this.clickListener);

        this.learnCallCenterText = (TextView) findViewById(R.id.tv_learn_call_center);
        this.learnCallCenterText.setOnClickListener(this.clickListener);

        this.loadingContactsText = (TextView) findViewById(R.id.tv_loading_contacts);
        this.callCenterStatusText = (TextView) findViewById(R.id.tv_call_center_status);
        this.setLocationText = (TextView) findViewById(R.id.tv_set_location);
        // The typeface is set before the text so the glyph is drawn from the icon font.
        TextView locationText = (TextView) findViewById(R.id.iv_location);
        locationText.setTypeface(PPApp.iconTypeface);
        locationText.setText("\uea40");
        this.firstNameText = (TextView) findViewById(R.id.tv_first_name);
        this.firstPhoneText = (TextView) findViewById(R.id.tv_first_phone);
        this.secondNameText = (TextView) findViewById(R.id.tv_second_name);
        this.secondPhoneText = (TextView) findViewById(R.id.tv_second_phone);
        this.thirdNameText = (TextView) findViewById(R.id.tv_third_name);
        this.thirdPhoneText = (TextView) findViewById(R.id.tv_third_phone);

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_layout_location);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh starts with user information. The spinner is cleared when the
                // call-center load (136) succeeds or when either load fails.
                requestCallCenter();
            }
        });
    }

    /**
     * Despite its name, this asks for user information. Its success (140) requests the call
     * center, and that success (136) clears the spinner. The spinner is set first so that either
     * of those handlers, or a failure, can turn it off.
     */
    private void requestCallCenter() {
        this.refreshLayout.setRefreshing(true);
        this.userSessionManager.requestUserInformation(TAG, AppSession.peekInstance().getRequestClient().getUserId(), null);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the screen directly. It requests the rules
        // the same way the back and save buttons do, and the 234 result decides through
        // checkCallCenterRules whether to finish or show a dialog.
        this.ruleManager.requestRules(TAG, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors the registrations in onResume. All four managers are keyed by TAG, so each
        // resume and pause pair stays balanced.
        this.callCenterManager.unregisterHandler(TAG);
        this.deviceManager.unregisterHandler(TAG);
        this.userSessionManager.unregisterHandler(TAG);
        this.ruleManager.unregisterHandler(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler is registered before the request below so that the response has a listener
        // to reach.
        this.callCenterManager.registerHandler(this.uiHandler, TAG);
        this.deviceManager.registerHandler(this.uiHandler, TAG);
        this.userSessionManager.registerHandler(this.uiHandler, TAG);
        this.ruleManager.registerHandler(this.uiHandler, TAG);

        // Every resume reloads the whole screen: 140 updates the location and asks for the call
        // center, 136 fills status and contacts and asks for devices, and 151 builds the device
        // list.
        this.userSessionManager.requestUserInformation(TAG, AppSession
                .peekInstance().getRequestClient().getUserId(), null);

        // The indicator stays up until a handler that dismisses it runs: a success for 138, 151 or
        // 234, or any failure. The 140 and 136 successes leave it showing.
        LoadingIndicator.show(PPProSecuritySettingsActivity.this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3205 is checked, and the request code is ignored. showContactsRunnable
        // already made the text INVISIBLE; GONE also gives back its layout space.
        if (resultCode == 3205) {
            this.loadingContactsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(int requestCode, int requestId, int responseCode, Object data, String responseMessage) {
        // Each case matches the request code of the manager response that arrived; the log text in
        // each case names the request.
        switch (requestCode) {
            // save callcenter
            case 137:
                // Delete trace with three contacts, removing the first: the click sets
                // singleContact to false and saves an empty list. This success then calls
                // saveContacts, which sends the second and third contacts and sets singleContact
                // to true. The next 137 success takes the else branch and reloads the call center.
                if (this.singleContact == false) {
                    saveContacts();
                } else {
                    this.callCenterManager.requestCallCenter(TAG);
                }
                Logger.debug(TAG, "REQ_PUT_UPDATE_CALL_CENTER SUCCESS");
                break;
            case 136:
                // Devices are requested first, and their result arrives later as 151. The cached
                // call center is then used for the status text, the contact fields, row visibility
                // and row backgrounds.
                this.deviceManager.requestDevices(TAG);
                updateStatusText(this.callCenterManager.getCallCenter());
                showContacts(this.callCenterManager.getCallCenter());
                updateContactVisibility(this.callCenterManager.getCallCenter());
                updateContactBackgrounds(this.callCenterManager.getCallCenter());
                // This ends a pull refresh started through requestCallCenter.
                if (this.refreshLayout.isRefreshing()) {
                    this.refreshLayout.setRefreshing(false);
                }
                Logger.debug(TAG, "REQ_GET_CALL_CENTER SUCCESS");
                break;
            case 138:
                // The alerts response only clears the loading indicator.
                if (LoadingIndicator.isShowing()) {
                    LoadingIndicator.dismiss();
                }
                Logger.debug(TAG, "REQ_GET_CALL_CENTER_ALERTS SUCCESS");
                break;
            case 140:
                Logger.debug(TAG, "REQ_GET_ALL_USER_INFORMATION SUCCESS");
                // The location is updated from the user information that just arrived before the
                // call-center load is chained.
                updateLocationText();
                this.callCenterManager.requestCallCenter(TAG);
                break;
            case 151:
                if (LoadingIndicator.isShowing()) {
                    LoadingIndicator.dismiss();
                }
                // A new adapter is built over the manager's current device list on each response.
                // setAdapter alone redraws the list.
                this.deviceAdapter = new DeviceAdapter(this, R.layout.security_setting_device_row, this.deviceManager.getDevices());
                this.deviceListView.setAdapter(this.deviceAdapter);
                this.deviceAdapter.notifyDataSetChanged();
                Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
                break;
            case 234:
                if (LoadingIndicator.isShowing()) {
                    LoadingIndicator.dismiss();
                }
                // The rules are checked against the call center and device list the managers
                // currently hold. Those come from the 136 and 151 loads, so a Back tap before
                // those loads finish uses whatever the managers held.
                checkCallCenterRules(this.callCenterManager.getCallCenter(), this.deviceManager.getDevices(), this.ruleManager.getRules());
                Logger.debug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, int requestId, int responseCode, Object data, String responseMessage) {
        // The indicator is cleared first on every failure, so any failed step ends the loading
        // state. Only 140 and 136 also stop the refresh spinner, because those are the two steps a
        // pull refresh waits on.
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.dismiss();
        }
        switch (requestCode) {
            case 140:
                Logger.error(TAG, "REQ_GET_ALL_USER_INFORMATION FAILURE");
                this.refreshLayout.setRefreshing(false);
                break;
            case 151:
                Logger.error(TAG, "REQ_GET_DEVICE_LIST FAILURE");
                break;
            case 136:
                Logger.error(TAG, "REQ_GET_CALL_CENTER FAILURE");
                this.refreshLayout.setRefreshing(false);
                break;
            case 234:
                Logger.error(TAG, "REQ_GET_RULES FAILURE");
                break;
            case 138:
                Logger.debug(TAG, "REQ_GET_CALL_CENTER_ALERTS SUCCESS");
                break;
            case 137:
                Logger.error(TAG, "REQ_GET_CALL_CENTER_ALERTS FAILURE");
                break;
        }
    }

    /**
     * Each pass of the loop overwrites both strings, so the last location in the list wins, and
     * null parts become empty. With an empty list, or both parts empty, the prompt string is
     * shown. Example: address1 "A" and a null address2 give "A, ".
     */
    private void updateLocationText() {
        List<PPUserInformationLocationModel> locations = this.userSessionManager.getUserInformationLocations();
        String address1 = "";
        String address2 = "";
        for (PPUserInformationLocationModel location : locations) {
            address1 = location.getAddress1() != null ? location.getAddress1() : "";
            address2 = location.getAddress2() != null ? location.getAddress2() : "";
        }

        if (address1.equals("") && address2.equals("")) {
            this.setLocationText.setText(getResources().getString(R.string.set_your_location));
        } else {
            this.setLocationText.setText(address1 + ", " + address2);
        }
    }

    /**
     * Entries at index 0, 1 and 2 fill the first, second and third rows; any later entries are
     * ignored. With a null list, both the fields and the texts keep their old values.
     */
    private void showContacts(PPCallCenterModel callCenter) {
        if (callCenter.getCallCenterContactsModelArrayList() != null) {
            for (int i = 0; i < callCenter.getCallCenterContactsModelArrayList().size(); i++) {
                if (i == 0) {
                    // 아래에서 사용 될 것
                    this.contactOneFirstName = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getFirstName();
                    this.contactOneLastName = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getLastName();
                    this.contactOnePhone = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getPhone();

                    this.firstNameText.setText(contactOneFirstName + " " + contactOneLastName);
                    this.firstPhoneText.setText(contactOnePhone);
                } else if (i == 1) {
                    this.contactTwoFirstName = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getFirstName();
                    this.contactTwoLastName = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getLastName();
                    this.contactTwoPhone = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getPhone();

                    this.secondNameText.setText(contactTwoFirstName + " " + contactTwoLastName);
                    this.secondPhoneText.setText(contactTwoPhone);
                } else if (i == 2) {
                    this.contactThreeFirstName = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getFirstName();
                    this.contactThreeLastName = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getLastName();
                    this.contactThreePhone = ((PPCallCenterContactsModel) callCenter.getCallCenterContactsModelArrayList().get(i)).getPhone();

                    this.thirdNameText.setText(contactThreeFirstName + " " + contactThreeLastName);
                    this.thirdPhoneText.setText(contactThreePhone);
                }
            }
        }
    }

    /**
     * With one to three contacts, that many rows are shown, and the add row stays visible until
     * there are three. An empty list hides all rows and the edit button. A null list hides only
     * the rows and leaves edit and add as they were.
     */
    private void updateContactVisibility(PPCallCenterModel callCenter) {
        if (callCenter.getCallCenterContactsModelArrayList() != null) {
            if (callCenter.getCallCenterContactsModelArrayList().size() > 0) {
                this.editButton.setVisibility(View.VISIBLE);
                if (callCenter.getCallCenterContactsModelArrayList().size() == 3) {
                    this.addContactLayout.setVisibility(View.GONE);
                    this.contactFirstLayout.setVisibility(View.VISIBLE);
                    this.contactSecondLayout.setVisibility(View.VISIBLE);
                    this.contactThirdLayout.setVisibility(View.VISIBLE);
                } else if (callCenter.getCallCenterContactsModelArrayList().size() == 2) {
                    this.addContactLayout.setVisibility(View.VISIBLE);
                    this.contactFirstLayout.setVisibility(View.VISIBLE);
                    this.contactSecondLayout.setVisibility(View.VISIBLE);
                    this.contactThirdLayout.setVisibility(View.GONE);
                } else if (callCenter.getCallCenterContactsModelArrayList().size() == 1) {
                    this.addContactLayout.setVisibility(View.VISIBLE);
                    this.contactFirstLayout.setVisibility(View.VISIBLE);
                    this.contactSecondLayout.setVisibility(View.GONE);
                    this.contactThirdLayout.setVisibility(View.GONE);
                }
            } else {
                this.editButton.setVisibility(View.GONE);
                this.addContactLayout.setVisibility(View.VISIBLE);
                this.contactFirstLayout.setVisibility(View.GONE);
                this.contactSecondLayout.setVisibility(View.GONE);
                this.contactThirdLayout.setVisibility(View.GONE);
            }
        } else {
            this.contactFirstLayout.setVisibility(View.GONE);
            this.contactSecondLayout.setVisibility(View.GONE);
            this.contactThirdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * All three delete buttons are switched together, whatever the number of contacts.
     */
    private void setDeleteButtonsVisible(boolean visible) {
        if (visible) {
            this.firstDeleteButton.setVisibility(View.VISIBLE);
            this.secondDeleteButton.setVisibility(View.VISIBLE);
            this.thirdDeleteButton.setVisibility(View.VISIBLE);
        } else {
            this.firstDeleteButton.setVisibility(View.GONE);
            this.secondDeleteButton.setVisibility(View.GONE);
            this.thirdDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Edit mode sets yellow text and dark-blue backgrounds. Leaving edit mode restores only the
     * text colors; the done branch calls updateContactBackgrounds to put the row backgrounds back.
     */
    private void setContactTextColors(boolean isEdit) {
        if (isEdit) {
            this.firstNameText.setTextColor(getResources().getColor(R.color.yellow));
            this.secondNameText.setTextColor(getResources().getColor(R.color.yellow));
            this.thirdNameText.setTextColor(getResources().getColor(R.color.yellow));
            this.firstPhoneText.setTextColor(getResources().getColor(R.color.yellow));
            this.secondPhoneText.setTextColor(getResources().getColor(R.color.yellow));
            this.thirdPhoneText.setTextColor(getResources().getColor(R.color.yellow));
            this.contactFirstLayout.setBackgroundResource(R.drawable.bg_round_top_darkblue);
            this.contactSecondLayout.setBackgroundResource(R.drawable.bg_rect_darkblue);
            this.contactThirdLayout.setBackgroundResource(R.drawable.bg_round_bottom_darkblue);
        } else {
            this.firstNameText.setTextColor(getResources().getColor(R.color.black));
            this.secondNameText.setTextColor(getResources().getColor(R.color.black));
            this.thirdNameText.setTextColor(getResources().getColor(R.color.black));
            this.firstPhoneText.setTextColor(getResources().getColor(R.color.grey));
            this.secondPhoneText.setTextColor(getResources().getColor(R.color.grey));
            this.thirdPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Runs after the empty-list save has succeeded. It rebuilds the list from the cached contact
     * fields without the selected slot, keeping the original order. Example: with three contacts
     * and the second deleted, it sends [one, three]. Setting singleContact to true before sending
     * makes the next 137 success reload the call center.
     */
    private void saveContacts() {
        // ContactCount 확인하고
        // 넘어오면서 이미 삭제된 contacts를 새로 세팅한다
        if (this.contactCount == 3) {
            if (this.selectedKey.equals(this.keyFirst)) {
                JSONObject alertRequest = new JSONObject();
                JSONObject secondJson = new JSONObject();
                JSONObject thirdJson = new JSONObject();
                JSONArray contactsJson = new JSONArray();
                try {
                    secondJson.put("firstName", this.contactTwoFirstName);
                    secondJson.put("lastName", this.contactTwoLastName);
                    secondJson.put("phone", this.contactTwoPhone);

                    thirdJson.put("firstName", this.contactThreeFirstName);
                    thirdJson.put("lastName", this.contactThreeLastName);
                    thirdJson.put("phone", this.contactThreePhone);

                    contactsJson.add(secondJson);
                    contactsJson.add(thirdJson);

                    alertRequest.put("contacts", contactsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The key is cleared and the flag flipped before sending, so the response to this
                // second save takes the reload branch instead of calling saveContacts again.
                this.selectedKey = null;
                this.singleContact = true;

                this.callCenterManager.sendCallCenterAlert(TAG, alertRequest);
            } else if (this.selectedKey.equals(this.keySecond)) {
                JSONObject alertRequest = new JSONObject();
                JSONObject secondJson = new JSONObject();
                JSONObject thirdJson = new JSONObject();
                JSONArray contactsJson = new JSONArray();
                try {
                    secondJson.put("firstName", this.contactOneFirstName);
                    secondJson.put("lastName", this.contactOneLastName);
                    secondJson.put("phone", this.contactOnePhone);

                    thirdJson.put("firstName", this.contactThreeFirstName);
                    thirdJson.put("lastName", this.contactThreeLastName);
                    thirdJson.put("phone", this.contactThreePhone);

                    contactsJson.add(secondJson);
                    contactsJson.add(thirdJson);

                    alertRequest.put("contacts", contactsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.selectedKey = null;
                this.singleContact = true;

                this.callCenterManager.sendCallCenterAlert(TAG, alertRequest);
            } else if (this.selectedKey.equals(this.keyThird)) {
                JSONObject alertRequest = new JSONObject();
                JSONObject secondJson = new JSONObject();
                JSONObject thirdJson = new JSONObject();
                JSONArray contactsJson = new JSONArray();
                try {
                    secondJson.put("firstName", this.contactOneFirstName);
                    secondJson.put("lastName", this.contactOneLastName);
                    secondJson.put("phone", this.contactOnePhone);

                    thirdJson.put("firstName", this.contactTwoFirstName);
                    thirdJson.put("lastName", this.contactTwoLastName);
                    thirdJson.put("phone", this.contactTwoPhone);

                    contactsJson.add(secondJson);
                    contactsJson.add(thirdJson);

                    alertRequest.put("contacts", contactsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.selectedKey = null;
                this.singleContact = true;

                this.callCenterManager.sendCallCenterAlert(TAG, alertRequest);
            }
        } else if (this.contactCount == 2) {
            if (this.selectedKey.equals(this.keyFirst)) {
                JSONObject alertRequest = new JSONObject();
                JSONObject secondJson = new JSONObject();
                JSONArray contactsJson = new JSONArray();
                try {
                    secondJson.put("firstName", this.contactTwoFirstName);
                    secondJson.put("lastName", this.contactTwoLastName);
                    secondJson.put("phone", this.contactTwoPhone);

                    contactsJson.add(secondJson);

                    alertRequest.put("contacts", contactsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.selectedKey = null;
                this.singleContact = true;
                this.callCenterManager.sendCallCenterAlert(TAG, alertRequest);
            } else if (this.selectedKey.equals(this.keySecond)) {
                JSONObject alertRequest = new JSONObject();
                JSONObject secondJson = new JSONObject();
                JSONArray contactsJson = new JSONArray();
                try {
                    secondJson.put("firstName", this.contactOneFirstName);
                    secondJson.put("lastName", this.contactOneLastName);
                    secondJson.put("phone", this.contactOnePhone);

                    contactsJson.add(secondJson);

                    alertRequest.put("contacts", contactsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.selectedKey = null;
                this.singleContact = true;

                this.callCenterManager.sendCallCenterAlert(TAG, alertRequest);
            } else if (this.contactCount == 1) {
                saveEmptyContacts();
            }
        }
    }

    /**
     * The first step of every delete: it sends {"contacts": []} with the loading indicator shown.
     * On the reload path (137, then 136, then 151), the 151 success dismisses the indicator, and
     * any failure dismisses it at once.
     */
    private void saveEmptyContacts() {
        JSONObject alertRequest = new JSONObject();
        JSONArray contactsJson = new JSONArray();
        try {
            alertRequest.put("contacts", contactsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoadingIndicator.show(PPProSecuritySettingsActivity.this, false);
        this.callCenterManager.sendCallCenterAlert(TAG, alertRequest);
    }

    /**
     * Picks selectors so the visible rows form one stack with a rounded top and bottom, and the
     * add row closes the bottom while there are fewer than three contacts. Example: with two
     * contacts, the first row is top, the second is rect and the add row is bottom. An empty or
     * null list makes the add row rounded on its own.
     */
    private void updateContactBackgrounds(PPCallCenterModel callCenter) {
        if (callCenter.getCallCenterContactsModelArrayList() != null) {
            if (callCenter.getCallCenterContactsModelArrayList().size() == 0) {
                addContactLayout.setBackgroundResource(R.drawable.selector_round);
            } else if (callCenter.getCallCenterContactsModelArrayList().size() == 1) {
                this.contactFirstLayout.setBackgroundResource(R.drawable.selector_top);
                this.addContactLayout.setBackgroundResource(R.drawable.selector_bottom);
            } else if (callCenter.getCallCenterContactsModelArrayList().size() == 2) {
                this.contactFirstLayout.setBackgroundResource(R.drawable.selector_top);
                this.contactSecondLayout.setBackgroundResource(R.drawable.selector_rect);
                this.addContactLayout.setBackgroundResource(R.drawable.selector_bottom);
            } else if (callCenter.getCallCenterContactsModelArrayList().size() == 3) {
                this.contactFirstLayout.setBackgroundResource(R.drawable.selector_top);
                this.contactSecondLayout.setBackgroundResource(R.drawable.selector_rect);
                this.contactThirdLayout.setBackgroundResource(R.drawable.selector_bottom);
            }
        } else {
            addContactLayout.setBackgroundResource(R.drawable.selector_round);
        }
    }

    /**
     * A null model leaves the text unchanged. Status 3 first shows ready, and alert status 1 or 2
     * then replaces that with raised or canceled. Statuses 2, 1, 0, 4 and 5 map to pending,
     * available, unavailable, cancellation pending and registration cancelled. Any other value
     * leaves the previous text in place.
     */
    private void updateStatusText(PPCallCenterModel callCenter) {
        if (callCenter != null) {
            // 설정이 됨
            if (callCenter.getStatus() == 3) {
                this.callCenterStatusText.setText(R.string.call_center_ready);
                if (callCenter.getAlertStatus() == 1) {
                    this.callCenterStatusText.setText(R.string.alert_raised);
                } else {
                    if (callCenter.getAlertStatus() == 2) {
                        this.callCenterStatusText.setText(R.string.alert_canceled);
                    } else {
                        if (callCenter.getAlertStatus() == 1) {
                            this.callCenterStatusText.setText(R.string.alert_reported);
                        }
                    }
                }

                // 설정이 안됨
            } else {
                if (callCenter.getStatus() == 2) {
                    this.callCenterStatusText.setText(R.string.call_center_pending);
                } else {
                    if (callCenter.getStatus() == 1) {
                        this.callCenterStatusText.setText(R.string.call_center_available);
                    } else {
                        if (callCenter.getStatus() == 0) {
                            this.callCenterStatusText.setText(R.string.call_center_unavailable);
                        } else {
                            // 설정 해제 대기상태
                            if (callCenter.getStatus() == 4) {
                                this.callCenterStatusText.setText(R.string.call_center_cancellation_pending);
                            } else if (callCenter.getStatus() == 5) {
                                this.callCenterStatusText.setText(R.string.call_center_registration_cancelled);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each device, it finds rules whose trigger or state parameters name that device's id,
     * then checks whether the rule has a call-center action and whether the rule is enabled. The
     * results are ORed across devices into two flags. Those flags, together with the call-center
     * status, choose a dialog or finish the screen.
     */
    private void checkCallCenterRules(final PPCallCenterModel callCenterModel, List<PPDeviceInfoModel> devices, List<PPRuleModel> rules) {
        boolean isCallCenterRuleDisplay = false;
        boolean isCallCenterRuleEnabled = false;

        for (PPDeviceInfoModel device : devices) {
            for (PPRuleModel rule : rules) {
                // These flags are reset for each device and rule pair; only the two outer flags
                // carry results across the loops.
                boolean isCallCenterRuleTrigger = false;
                boolean isCallCenterRuleState = false;
                boolean isCallCenterRuleAction = false;
                PPRulePropertyModel triggerProperty = rule.getTrigger();
                if (triggerProperty != null) {
                    List<PPRuleParameterModel> parameters = triggerProperty.getParameters();
                    if (parameters != null) {
                        for (PPRuleParameterModel parameter : parameters) {
                            // A match is a parameter value equal to the device id; the parameter's
                            // name is not checked.
                            if (device.sDeviceId.equals(parameter.getValue())) {
                                Logger.debug(TAG, "Device found in trigger rules");
                                isCallCenterRuleTrigger = true;
                            }
                        }
                    }
                }

                PPRuleStatesModel statesProperty = rule.getStates();
                if (statesProperty != null) {
                    List<PPRulePropertyModel> stateNodes = statesProperty.getState();
                    if (stateNodes != null) {
                        for (PPRulePropertyModel node : stateNodes) {
                            List<PPRuleParameterModel> nodeParameters = node.getParameters();
                            if (nodeParameters != null) {
                                for (PPRuleParameterModel parameter : nodeParameters) {
                                    if (device.sDeviceId.equals(parameter.getValue())) {
                                        Logger.debug(TAG, "Device found in state rules");
                                        isCallCenterRuleState = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // A rule that does not mention this device in its trigger or its states is skipped
                // before its actions are read.
                if (!isCallCenterRuleTrigger && !isCallCenterRuleState) {
                    continue;
                }

                List<PPRulePropertyModel> actionProperty = rule.getActions();
                if (actionProperty != null) {
                    for (PPRulePropertyModel action : actionProperty) {
                        // Call Center Action Display = 35;
                        if (action.getDisplay() == 35) {
                            Logger.debug(TAG, "Call center rule found in action display");
                            isCallCenterRuleDisplay = true;
                            isCallCenterRuleAction = true;
                            break;
                        }
                    }
                }

                // After the first rule in list order that names the device and has a call-center
                // action, the loop moves on to the next device. Example: rules [A with status 0, B
                // with status 1] both match one device, and only A is consulted, so the enabled
                // flag stays false.
                if (isCallCenterRuleAction) {
                    if (rule.getStatus() == 1) {
                        Logger.debug(TAG, "Call center rule enabled");
                        isCallCenterRuleEnabled = true;
                    }
                    break;
                }
            }
        }

        // With a null model, nothing is shown and the screen stays open.
        if (callCenterModel != null) {
            // callcenter 설정이 되어있지 않음
            if (callCenterModel.getStatus() == 1) {
                this.dialogMessage = this.getString(R.string.missing_items_call_center);
                String title = this.getString(R.string.call_center_setup_not_completed);
                this.showAlertDialog(this.dialogMessage, title);

            } else if (!isCallCenterRuleDisplay) {
                this.dialogMessage = this.getString(R.string.no_device_alert_call_center);
                String title = this.getString(R.string.call_center_setup_not_completed);
                this.showAlertDialog(this.dialogMessage, title);

            } else if (!isCallCenterRuleEnabled) {
                this.dialogMessage = this.getString(R.string.disabled_all_device);
                String title = this.getString(R.string.call_center_setup_not_completed);
                this.showAlertDialog(this.dialogMessage, title);

                // 정상적인 상태 판정
            } else {
                // go to the back view
                this.finish();
            }
        }
    }

    /**
     * A new builder is made on each call. Both buttons share dialogClickListener, which tells them
     * apart by the button value.
     */
    private void showAlertDialog(String message, String title) {
        this.alertBuilder = new AlertDialog.Builder(this);
        this.alertBuilder.setTitle(title);
        this.alertBuilder.setMessage(message);
        this.alertBuilder.setPositiveButton(R.string.positive, this.dialogClickListener);
        this.alertBuilder.setNegativeButton(R.string.negative, this.dialogClickListener);
        AlertDialog alertDialog = this.alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Adapter for the device rows. It keeps its own reference to the list passed to super, and
     * both getItem and getCount read from that list.
     */
    private class DeviceAdapter extends ArrayAdapter {
        private Context context = null;
        private LayoutInflater inflater = null;
        private List<PPDeviceInfoModel> devices = null;
        public ImageLoader iconHelper;

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        public DeviceAdapter(Context context,
                             int textViewResourceId, List<PPDeviceInfoModel> devices) {
            super(context, textViewResourceId, devices);
            this.context = context;
            this.devices = devices;
            this.inflater = LayoutInflater.from(context);
            this.iconHelper = new ImageLoader(context);
        }

        @Override
        public int getCount() {
            // Counts the same list that was passed to super, so the superclass and this adapter
            // agree on the size.
            return this.devices.size();
        }

        public PPDeviceInfoModel getDevice(int position) {
            return this.devices.get(position);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View value, ViewGroup paramViewGroup) {
            // A new row is inflated for every call, and the recycled view passed in is replaced
            // rather than reused.
            PPDeviceInfoModel device = getDevice(position);
            value = this.inflater.inflate(R.layout.security_setting_device_row, null);

            final TextView deviceText = (TextView) value
                    .findViewById(R.id.tv_device);
            final TextView iconText = (TextView) value
                    .findViewById(R.id.iv_device_icon);


            iconText.setTypeface(PPApp.iconTypeface);


            deviceText.setText(device.sDescription);
            // The icon text comes from deviceManager by device id and is drawn in the icon font
            // set just above.
            iconText.setText(deviceManager.getIconForDevice(device.sDeviceId));
            RelativeLayout dynamicBackground = (RelativeLayout) value
                    .findViewById(R.id.rl_security_setting_device_row);
            // The background depends on position so the rows read as one rounded block. With 3
            // rows, position 0 is top, 1 is rect and 2 is bottom. A single row is caught by the
            // first branch and gets both corners rounded.
            if (position == this.getCount() - 1) {
                if (this.getCount() == 1) {
                    dynamicBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top_bottom);
                } else {
                    dynamicBackground.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
                }
            } else if (position == 0 && this.getCount() > 1) {
                dynamicBackground.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            } else {
                dynamicBackground.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
            }

            value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            return value;
        }

        @Override
        public long getItemId(int position) { return 0; }
    }

    /**
     * One listener serves every clickable view set up in initViews, and each branch compares the
     * clicked view by reference with a field.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Back and save both request the rules, so each leaves the screen only through
                // checkCallCenterRules or the dialog.
                ruleManager.requestRules(TAG, true);
            } else if (v == saveButton) {
                ruleManager.requestRules(TAG, true);
            } else if (v == editButton) {
                // Edit mode swaps edit for done, shows the delete buttons and recolors the rows.
                editButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                setDeleteButtonsVisible(true);
                setContactTextColors(true);
            } else if (v == doneButton) {
                doneButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                setDeleteButtonsVisible(false);
                setContactTextColors(false);
                // Edit mode replaced the row backgrounds, so they are reset from the cached
                // contact count.
                updateContactBackgrounds(callCenterManager.getCallCenter());
            } else if (v == contactFirstLayout) {

                // Opens the add-contacts screen with this row's cached contact as extras. It is
                // not started for a result, so the data refreshes on the next onResume.
                Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
                intent.putExtra("firstName", contactOneFirstName);
                intent.putExtra("lastName", contactOneLastName);
                intent.putExtra("phonenum", contactOnePhone);
                startActivity(intent);

            } else if (v == contactSecondLayout) {
                Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
                intent.putExtra("firstName", contactTwoFirstName);
                intent.putExtra("lastName", contactTwoLastName);
                intent.putExtra("phonenum", contactTwoPhone);
                startActivity(intent);
            } else if (v == contactThirdLayout) {
                Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
                intent.putExtra("firstName", contactThreeFirstName);
                intent.putExtra("lastName", contactThreeLastName);
                intent.putExtra("phonenum", contactThreePhone);
                startActivity(intent);
            } else if (v == addContactLayout) {
                // The loading text is shown first. The 500 ms delayed post lets this click return
                // before the runnable loads contacts and opens the picker.
                loadingContactsText.setVisibility(View.VISIBLE);
                uiHandler.postDelayed(showContactsRunnable, 500);
            } else if (v == setLocationLayout) {
                Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecuritySetLocationActivity.class);
                startActivity(intent);
            } else if (v == firstDeleteButton) {
                selectedKey = keyFirst;
                // The count is taken before the empty save. More than one contact sets
                // singleContact to false, so the 137 success resends the survivors. Example: with
                // two contacts, deleting the second resends contact one. With one contact, the
                // empty list is final and the screen reloads.
                contactCount = callCenterManager.getCallCenter().getCallCenterContactsModelArrayList().size();

                if (contactCount > 1) {
                    singleContact = false;
                } else {
                    singleContact = true;
                }

                // Every delete starts with an empty-list save; the survivors are sent only after
                // it succeeds.
                saveEmptyContacts();
            } else if (v == secondDeleteButton) {
                selectedKey = keySecond;

                contactCount = callCenterManager.getCallCenter().getCallCenterContactsModelArrayList().size();
                if (contactCount > 1) {
                    singleContact = false;
                } else {
                    singleContact = true;
                }
                saveEmptyContacts();
            } else if (v == thirdDeleteButton) {
                selectedKey = keyThird;
                contactCount = callCenterManager.getCallCenter().getCallCenterContactsModelArrayList().size();
                if (contactCount > 1) {
                    singleContact = false;
                } else {
                    singleContact = true;
                }
                saveEmptyContacts();

            } else if (v == learnCallCenterText) {
                Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPSettingFaqActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Loads contacts through ContactManager with true, then opens the add-contacts screen for a
     * result with request code 3204. onActivityResult checks only the result code.
     */
    private Runnable showContactsRunnable = new Runnable() {
        @Override
        public void run() {
            ContactManager.getInstance().getContacts(true);
            Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPProSecurityAddContactsActivity.class);
            startActivityForResult(intent, 3204);
            loadingContactsText.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * -1 is DialogInterface.BUTTON_POSITIVE. The positive button opens feedback with action
     * "problem" only for the no-device message; for the other messages it just closes the dialog
     * and the screen stays open. Any other button finishes the activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case -1:
                    if (dialogMessage.equals(getString(R.string.no_device_alert_call_center))) {
                        Intent intent = new Intent(PPProSecuritySettingsActivity.this, PPSettingFeedbackActivity.class);
                        intent.putExtra("action", "problem");
                        startActivity(intent);
                    }
                    break;
                default:
                    finish();
                    break;
            }
        }
    };
}
