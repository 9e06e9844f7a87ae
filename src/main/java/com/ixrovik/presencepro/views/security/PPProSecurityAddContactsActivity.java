/*
 * Lets the user pick or type contacts (first name, last name, phone) and sends them, together with
 * the contacts already on the server, through CallCenterManager. Each onResume registers
 * callbackHandler and requests the call center. The 136 success reply rebuilds requestJson and
 * contactsArray from the server list plus pendingContacts. Save appends the typed contact: below
 * three entries a dialog offers to add another, otherwise the whole array is sent, and the 137
 * reply closes the screen. A filterable list of contacts from ContactManager sits below the
 * header, and ticking a row copies its name and phone into the input fields.
 */
package com.ixrovik.presencepro.views.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.CallCenterManager;
import com.ixrovik.virtuoso.manager.ContactManager;
import com.ixrovik.virtuoso.models.PPCallCenterContactsModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives request results as a ResponseListener through callbackHandler, which is registered with
 * CallCenterManager only between onResume and onPause.
 */
public class PPProSecurityAddContactsActivity extends Activity implements ResponseListener {
	private final static String TAG = "PPProSecurityAddContactsActivity";
	
	/**
	 * Created at the end of initViews. The search watcher can only fire after the user types, so
	 * the adapter exists by then.
	 */
	private ContactsAdapter contactsAdapter = null;
	
	private Button backButton = null;
	private Button saveButton = null;
	private RelativeLayout firstNameCancelLayout = null;
	private RelativeLayout lastNameCancelLayout = null;
	private RelativeLayout phoneNumberCancelLayout = null;
	private RelativeLayout searchContactCancelLayout = null;
	private EditText firstNameEditText = null;
	private EditText lastNameEditText = null;
	private EditText phoneNumberEditText = null;
	private EditText searchContactEditText = null;
	private ListView contactsListView = null;
	
	private final ContactManager contactManager = ContactManager.getInstance();
	
	/**
	 * Copies of the three input fields that save reads instead of the views. The text watchers,
	 * the cancel handlers, clearFields and fillNameAndPhone keep them in sync. Values passed in
	 * the intent are assigned here directly because they are set before the watchers are attached.
	 */
	private String firstName = null;
	private String lastName = null;
	private String phoneNumber = null;
	private String searchText = null;
	
	private AlertDialog.Builder alertDialogBuilder;

	private final CallCenterManager callCenterManager = CallCenterManager.getInstance();
	private final ResponseHandler callbackHandler = new ResponseHandler(this);
	/**
	 * Set true by fillNameAndPhone just before it sets the phone text, so that one onTextChanged
	 * skips prefix insertion. The phone watcher resets it to false at the end of every call.
	 */
	private boolean skipPhoneFormat = false;
	/**
	 * Both stay null until the first 136 success or the first save, whichever comes first. The
	 * "contacts" key of requestJson always refers to the current contactsArray instance.
	 */
	private JSONArray contactsArray = null;
	private JSONObject requestJson = null;
	// Contacts entered on this screen and not yet sent.
	private final JSONArray pendingContacts = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; reversing the
		// two calls throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_contact);

		initViews();
	}
	
	@Override
	protected void onPause() {
		// Uses the same TAG as the registration in onResume, so the pair stays balanced across
		// every pause and resume.
		super.onPause();
		
		// Removing the request manager listener
		callCenterManager.unregisterHandler(TAG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering the request manager listener
		callCenterManager.registerHandler(callbackHandler, TAG);
		
		// Asking again on every resume means a 136 success rebuilds contactsArray each time the
		// screen returns to the foreground. pendingContacts is what preserves contacts saved but
		// not yet sent.
		callCenterManager.requestCallCenter(TAG);
	}
	
	/**
	 * Initializing views.
	 */
	private void initViews() {
        // Setting up the list view.
		contactsListView = (ListView)findViewById(R.id.lv_contacts_list);
		
		// Inflating the header view for the list view
		final View headerView = getLayoutInflater().inflate(R.layout.prosecurity_add_contacts_header, null);
		
		// Adds a header only when the list has none, so a second call cannot stack duplicate
		// headers.
		if(contactsListView.getHeaderViewsCount() == 0) contactsListView.addHeaderView(headerView);
		
		// Getting view references
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(contactClickListener);
		
		saveButton = (Button)findViewById(R.id.btn_save);
		saveButton.setOnClickListener(contactClickListener);
		
		firstNameCancelLayout = (RelativeLayout)findViewById(R.id.layout_firstname_cancel);
		firstNameCancelLayout.setOnClickListener(contactClickListener);
		
		lastNameCancelLayout = (RelativeLayout)findViewById(R.id.layout_lastname_cancel);
		lastNameCancelLayout.setOnClickListener(contactClickListener);
		
		phoneNumberCancelLayout = (RelativeLayout)findViewById(R.id.layout_phonenumber_cancel);
		phoneNumberCancelLayout.setOnClickListener(contactClickListener);
		
		searchContactCancelLayout = (RelativeLayout)findViewById(R.id.layout_search_contact_cancel);
		searchContactCancelLayout.setOnClickListener(contactClickListener);
		
		firstNameEditText = (EditText)findViewById(R.id.et_first_name);
		
		lastNameEditText = (EditText)findViewById(R.id.et_last_name);
		
		phoneNumberEditText = (EditText)findViewById(R.id.et_phone_number);
	
		searchContactEditText = (EditText)findViewById(R.id.et_search_contact);
				
		// Intent keys are "firstName", "lastName" and "phonenum". A missing extra leaves both the
		// field and its copy untouched.
		if(getIntent().getExtras() != null){
			firstName = getIntent().getStringExtra("firstName");
			lastName = getIntent().getStringExtra("lastName");
			phoneNumber = getIntent().getStringExtra("phonenum");
			if(firstName != null){
				firstNameEditText.setText(firstName);				
			}
			if(lastName != null){
				lastNameEditText.setText(lastName);
			}
			if(phoneNumber != null){
				phoneNumberEditText.setText(phoneNumber);
			}
		}
		
		// Returning false leaves the keyboard action to the default handling. The other three
		// fields use the same pattern.
		firstNameEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		
		firstNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				// The cancel button is shown only while the field has text. The last-name, phone
				// and search watchers follow the same rule.
				firstName = firstNameEditText.getText().toString();
				
				if(firstName != null){
					if(firstName.equals("")){
						firstNameCancelLayout.setVisibility(View.GONE);
					}else{
						firstNameCancelLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		});
		
		lastNameEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		
		lastNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				lastName = lastNameEditText.getText().toString();
				
				if(lastName != null){
					if(lastName.equals("")){
						lastNameCancelLayout.setVisibility(View.GONE);
					}else{
						lastNameCancelLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		});
		
		phoneNumberEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		
		phoneNumberEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
				Logger.debug(TAG, "CharSequence = " + s);
				Logger.debug(TAG, "start = " + start);
				Logger.debug(TAG, "before = " + before);
				Logger.debug(TAG, "count = " + count);
				
	    		// Typing 5551234567 into an empty field goes like this. The first digit becomes
	    		// "+1 (5". The digit landing at index 6 gives "+1 (555) ". The digit at index 11
	    		// gives "+1 (555) 555-". The result is "+1 (555) 555-1234". Deletions have before
	    		// > 0, so they never add characters.
	    		if(!skipPhoneFormat){
	    			// Adding "+1 (" to front of phone number textbox
		    		if((start == 0) && (before == 0)){
		    			// This puts the prefix before what was typed. The nested change it
		    			// causes has before > 0, and the appends below cause nested changes at
		    			// start 7 and 12, so none of these edits triggers formatting again.
		    			phoneNumberEditText.setText("+1 (" + s);
		    			phoneNumberEditText.setSelection(phoneNumberEditText.length());
		    		}
		    		
		    		// Adding ")" after entering 3 digit area code
		    		if((start == 6) && (before == 0)){
		    			phoneNumberEditText.append(") ");
		    			phoneNumberEditText.setSelection(phoneNumberEditText.length());
		    		}
		    		
		    		// Adding "-" after entering 3 digit prefix
		    		if((start == 11) && (before == 0)){
		    			phoneNumberEditText.append("-");
		    			phoneNumberEditText.setSelection(phoneNumberEditText.length());
		    		}
	    		}
                
				// Read after any insertion above, so the copy includes the prefix, bracket and
				// dash.
				phoneNumber = phoneNumberEditText.getText().toString();
			
				if(phoneNumber != null){
					if(phoneNumber.equals("")){
						phoneNumberCancelLayout.setVisibility(View.GONE);						
					}else{
						phoneNumberCancelLayout.setVisibility(View.VISIBLE);
					}
				}
				
				// Cleared on every call, so skipPhoneFormat suppresses formatting for at most one
				// change.
				skipPhoneFormat = false;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		});
		
		searchContactEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		
		searchContactEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// If text was deleted
	    		if(count < before){
	    			contactsAdapter.restoreAllContacts();
	    		}
                
	    		// Executing search
                contactsAdapter.getFilter().filter(s.toString());
				
				// Setting up text to search
				searchText = searchContactEditText.getText().toString();
				
				if(searchText != null){
					if(searchText.equals("")){
						searchContactCancelLayout.setVisibility(View.GONE);
					}else{
						searchContactCancelLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		});

		// Getting the full list of contacts from manager to display in list view.
		contactsAdapter = new ContactsAdapter( PPProSecurityAddContactsActivity.this, R.layout.add_device_row, (ArrayList<PPContactModel>)contactManager.getContacts(false));
		
		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setTextFilterEnabled(true);
	}
	
	/**
	 * Listener for all the views 
	 */
	View.OnClickListener contactClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if (v == backButton) {
				setResult(3205);
				finish();
			} else if (v == saveButton) {
				if(requestJson == null) requestJson = new JSONObject();
				if(contactsArray == null) contactsArray = new JSONArray();
				
				JSONObject contactJson = new JSONObject();
				
				// "555-555-1234" strips to ten digits and is sent as "+1 5555551234". The
				// watcher's "+1 (555) 555-1234" strips to eleven digits, so it is sent as typed. A
				// null phone strips to "", fails the check, and null is put under "phone".
				final String phoneStr = stripNonDigits(phoneNumber);
				
				if(phoneStr.length() == 10){
					phoneNumber = "+1 " + phoneStr;
				}
				
				try {
					contactJson.put("firstName", firstName);
					contactJson.put("lastName", lastName);
					contactJson.put("phone", phoneNumber);
					
					contactsArray.add(contactJson);
					// The same object goes into both arrays. If a later resume rebuilds
					// contactsArray from the server, loadContactsFromModel appends this contact
					// again from pendingContacts.
					pendingContacts.add(contactJson);
					
					requestJson.put("contacts", contactsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The count includes server contacts. With one on the server, the first save makes
				// two and shows the dialog; the next save makes three and sends at once.
				if(contactsArray.size() < 3){
					alertDialogBuilder = new AlertDialog.Builder(PPProSecurityAddContactsActivity.this);
					
					alertDialogBuilder.setMessage(getString(R.string.add_emergency_contact));
					alertDialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
					alertDialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
					
					AlertDialog uploadContactsAlert = alertDialogBuilder.create();
					uploadContactsAlert.show();
				}else{
					// The indicator stays up until onSuccess or onFailure handles the 137 reply.
					LoadingIndicator.show(PPProSecurityAddContactsActivity.this, false);
					
					// Sending the contacts to the server.
					callCenterManager.sendCallCenterAlert(TAG, requestJson);
				}
			} else if(v == firstNameCancelLayout){
				// setText("") also fires the field's watcher, which hides the button; the explicit
				// hide and reassignment repeat that result. The three branches below work the same
				// way.
				firstNameEditText.setText("");
				firstName = firstNameEditText.getText().toString();
				firstNameCancelLayout.setVisibility(View.GONE);
			} else if(v == lastNameCancelLayout){
				lastNameEditText.setText("");
				lastName = lastNameEditText.getText().toString();
				lastNameCancelLayout.setVisibility(View.GONE);
			} else if(v == phoneNumberCancelLayout){
				phoneNumberEditText.setText("");
				phoneNumber = phoneNumberEditText.getText().toString();
				phoneNumberCancelLayout.setVisibility(View.GONE);
			} else if(v == searchContactCancelLayout){
				searchContactEditText.setText("");
				// Setting up text to search
				searchText = searchContactEditText.getText().toString();
				searchContactCancelLayout.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Listener for the dialog asking whether to add another contact.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button clears the form for another entry. Any other button,
			// including negative, sends requestJson as built so far.
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				clearFields();
				break;
				
			default:
				LoadingIndicator.show(PPProSecurityAddContactsActivity.this, false);
				// Sending the contacts to the server.
				callCenterManager.sendCallCenterAlert(TAG, requestJson);
				break;
			}
		}
	};
	
	/**
	 * Callback when back button on the device is pressed.
	 */
	@Override
	public void onBackPressed() {
		// Returns the same result code as the back button and both 137 outcomes.
		setResult(3205);
		super.onBackPressed();	
	}	
	
	/**
	 * Callback for a successful request in a response handler.
	 * 
	 * @param whatAction Request type.
	 * @param arg1 Additional information, success or error code. Can be ignored.
	 * @param arg2 Additional information, success or error code. Can be ignored.
	 */
	@Override
	public void onSuccess(int whatAction, int arg1, int arg2, Object resultData, String message) {
		// Other action codes are ignored. The 136 case rebuilds the request from the manager's
		// current call center model.
		switch (whatAction) {
			case 136: // REQ_GET_CALL_CENTER
				PPCallCenterModel callCenterModel = callCenterManager.getCallCenter();
				
				loadContactsFromModel(callCenterModel);
				
				Logger.debug(TAG, "REQ_GET_CALL_CENTER SUCCESS");
				break;
			case 137: // REQ_PUT_UPDATE_CALL_CENTER
				Logger.debug(TAG, "REQ_PUT_UPDATE_CALL_CENTER SUCCESS");
				if(LoadingIndicator.isShowing()){
					LoadingIndicator.hide();
				}
				// The screen closes after a successful send, and the indicator from save is hidden
				// first.
				setResult(3205);
				finish();
				break;
		}
	}

	/**
	 * Callback for a failed request in a response handler. 
	 * 
	 * @param whatAction Request type.
	 * @param arg1 Additional information, success or error code. Can be ignored.
	 * @param arg2 Additional information, success or error code. Can be ignored.
	 */
	@Override
	public void onFailure(int whatAction, int arg1, int arg2, Object resultData, String message) {
		// The indicator is hidden for every failure, including the 136 request that never showed
		// it.
		if(LoadingIndicator.isShowing()){
			LoadingIndicator.hide();
		}
		
		switch(whatAction){
		// On this failure requestJson and contactsArray keep their previous values, or stay null
		// until the next save creates them.
		case 136: // REQ_GET_CALL_CENTER
			Logger.error(TAG, "REQ_GET_CALL_CENTER FAILURE");
			break;
		case 137: // REQ_PUT_UPDATE_CALL_CENTER
			Logger.error(TAG, "REQ_GET_CALL_CENTER_ALERTS FAILURE");
			// A failed send finishes with the same result code as a successful one.
			setResult(3205);
			finish();
			break;
		}
	}
	
	/**
	 * Leaves every field value as "" rather than null. Used when the user chooses to add another
	 * contact.
	 */
	private void clearFields(){
		firstNameEditText.setText("");
		firstName = firstNameEditText.getText().toString();
		firstNameCancelLayout.setVisibility(View.GONE);
		
		lastNameEditText.setText("");
		lastName = lastNameEditText.getText().toString();
		lastNameCancelLayout.setVisibility(View.GONE);
		
		phoneNumberEditText.setText("");
		phoneNumber = phoneNumberEditText.getText().toString();
		phoneNumberCancelLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Splits the name at its first space: "Mary Ann Lee" gives first name "Mary" and last name
	 * "Ann Lee". With no space, the last-name field stays cleared, and its watcher has already set
	 * lastName to "".
	 */
	private void fillNameAndPhone(String contactName, String contactPhone){
		firstNameEditText.setText("");
		lastNameEditText.setText("");
		phoneNumberEditText.setText("");
    	
		int spaceIndex = contactName.indexOf(" ");
		if(spaceIndex != -1){
			String firstNameStr = contactName.substring(0, spaceIndex);
			String lastNameStr = contactName.substring(spaceIndex + 1, contactName.length());
			
			firstNameEditText.setText(firstNameStr);
			lastNameEditText.setText(lastNameStr);
			
			firstName = firstNameEditText.getText().toString();
			lastName = lastNameEditText.getText().toString();
		}else{
			firstNameEditText.setText(contactName);
			
			firstName = firstNameEditText.getText().toString();
		}
		
		// The filled phone is kept as given, without formatting.
		skipPhoneFormat = true;
		// Because skipPhoneFormat is true, this change keeps contactPhone exactly as passed.
		phoneNumberEditText.setText(contactPhone);
		phoneNumber = phoneNumberEditText.getText().toString();
	}
	
	/**
	 * Removes every non-digit character by replacing each match with "" and then appending the
	 * tail. "(555) 555-1234" becomes "5555551234". Null or empty input returns "".
	 */
	private String stripNonDigits(String originalString) {
		if (originalString == null || originalString.length() == 0){
			return "";
		}
		
        StringBuffer strippedBuff = new StringBuffer();
        String modifiedString = null;
        
        if(originalString.length() != 0){
        	Pattern digitPattern = Pattern.compile("[^\\d]");
        	Matcher digitMatcher = digitPattern.matcher(originalString);
            
        	while (digitMatcher.find()) {
        		digitMatcher.appendReplacement(strippedBuff, "");
        	}
            
        	digitMatcher.appendTail(strippedBuff);
        }else{
        	strippedBuff.append("");
        }
        
        modifiedString = strippedBuff.toString();
                
        return modifiedString;
    }
	
	private void loadContactsFromModel(PPCallCenterModel model){
		// Both the request object and the array are rebuilt from the server's contacts, followed
		// by the contacts added on this screen and not yet sent. Because onResume requests
		// the call center each time, this happens on every resume. Server contacts count toward
		// the three-contact threshold on save.
		requestJson = new JSONObject();
		contactsArray = new JSONArray();
		
		JSONObject contactObjectJson = null;
		
		// A null list contributes nothing. If both it and pendingContacts are empty, requestJson
		// is left with no "contacts" key.
		if(model.getCallCenterContactsModelArrayList() != null){
			for(int i = 0; i < model.getCallCenterContactsModelArrayList().size(); i++){
				try {
					contactObjectJson = new JSONObject();
					
					contactObjectJson.put("firstName", ((PPCallCenterContactsModel) model.getCallCenterContactsModelArrayList().get(i)).getFirstName());
					contactObjectJson.put("lastName", ((PPCallCenterContactsModel) model.getCallCenterContactsModelArrayList().get(i)).getLastName());
					contactObjectJson.put("phone", ((PPCallCenterContactsModel) model.getCallCenterContactsModelArrayList().get(i)).getPhone());
					
					contactsArray.add(contactObjectJson);
					requestJson.put("contacts", contactsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!pendingContacts.isEmpty()){
			contactsArray.addAll(pendingContacts);
			requestJson.put("contacts", contactsArray);
		}
	}
	
	/**
	 * 
	 * custom adapter to fill items into the contacts listview
	 * 
	 */
	private class ContactsAdapter extends ArrayAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;

		// arraylist of contact models
		private ArrayList<PPContactModel> visibleContacts = null;

		// all the contacts
		private ArrayList<PPContactModel> allContacts = null;

		// filter to filter specific contacts
		private Filter contactFilter = null;

		@Override
		public Object getItem(int pos) {
			// Reads from visibleContacts, because the list held by the superclass keeps the
			// unfiltered contents.
			return getContact(pos);
		}

		public ContactsAdapter(Context aContext, int textViewResourceId, ArrayList<PPContactModel> contacts) {
			super(aContext, textViewResourceId, contacts);
			this.context = aContext;
			this.visibleContacts = contacts;
			this.allContacts = contacts;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * @Brief called to restore the all contacts onto the visibleContacts list
		 */
		public void restoreAllContacts() {
			visibleContacts = allContacts;
		}
	
		@Override
		public int getCount() {
			return visibleContacts.size();
		}

		public PPContactModel getContact(int pos) {
			return visibleContacts.get(pos);
		}

		/**
		 * @func getView
		 * @brief fills in the row's text views and check box with information from one contact object
		 */
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			TextView tvName = null;
			TextView tvEmail = null;
			TextView tvPhone = null;
			boolean isLast = false;

			// Inflates a fresh row on every call. The checkbox listener is therefore bound only to
			// this row's contact.
			view = inflater.inflate(R.layout.pro_security_add_contacts_row, null);

			tvName = (TextView) view.findViewById(R.id.tv_contact_name);
			tvEmail = (TextView) view.findViewById(R.id.tv_contact_email);
			tvPhone = (TextView) view.findViewById(R.id.tv_contact_phone);
			// Only the final visible row gets the background with rounded bottom corners.
			if (pos == getCount() - 1)
				isLast = true;
			
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_add_contact);
			final PPContactModel contact = getContact(pos);

			tvName.setText(contact.sName);
			tvEmail.setText(contact.sEmail);
			tvPhone.setText(contact.sPhone);
			checkBox.setChecked(contact.bChecked);
			
			checkBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ticking copies the contact into the input fields. A ten-digit phone such as
					// "555-555-1234" is passed as "+1 555-555-1234". Unticking only clears the
					// flag and leaves the fields as they are.
					if(checkBox.isChecked()){
						contact.bChecked = true;
						checkBox.setChecked(contact.bChecked);
						
						final String phoneStr = stripNonDigits(contact.sPhone);
						
						if(phoneStr.length() == 10){
							String tempPhone = "+1 " + contact.sPhone;
							fillNameAndPhone(contact.sName, tempPhone);
						}else{
							fillNameAndPhone(contact.sName, contact.sPhone);
						}
					}else{
						contact.bChecked = false;
						checkBox.setChecked(contact.bChecked);
					}
				}
			});
			
			if (isLast) {
				view.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
			} else {
				view.setBackgroundResource(R.drawable.bg_rect_light_blue_ns);
			}
			return view;
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports the same id, 0.
			return 0;
		}

		@Override
		public Filter getFilter() {
			// Created once and reused, so every search goes through the same ContactsFilter.
			if (contactFilter == null) {
				contactFilter = new ContactsFilter();
			}
			return contactFilter;
		}

		private class ContactsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
	    		
	    		FilterResults results = new FilterResults();
	    		
	        	// An empty query restores the full list without scanning.
	        	if (prefix == null || prefix.length() == 0) {
	        		results.values = allContacts;
	        		results.count = allContacts.size();
	        	} else {
	        		ArrayList<PPContactModel> resultContacts = new ArrayList<PPContactModel>();
	        		resultContacts.clear();
	        		// Matching is a case-insensitive substring test on name, email and phone. A
	        		// contact matching in two fields is added twice, for example "Ann" with email
	        		// "ann@x" for the query "an".
	        		for(PPContactModel contact : visibleContacts){
	        			if(contact.sName != null && !contact.sName.equals("")){
	        				if(contact.sName.toUpperCase().contains(prefix.toString().toUpperCase())){
	        					resultContacts.add(contact);
	        				}
	        			}
	        			
	        			if(contact.sEmail != null && !contact.sEmail.equals("")){
	        				if(contact.sEmail.toUpperCase().contains(prefix.toString().toUpperCase())){
	        					resultContacts.add(contact);
	        				}
	        			}
	        			
	        			if(contact.sPhone != null && !contact.sPhone.equals("")){
	        				if(contact.sPhone.toUpperCase().contains(prefix.toString().toUpperCase())){
	        					resultContacts.add(contact);
	        				}
	        			}
	        		}
        			
        			// The HashSet drops repeated entries according to PPContactModel's equals and
        			// hashCode. Result order follows the set's iteration order rather than the
        			// original list.
        			final ArrayList<PPContactModel> newList = new ArrayList<PPContactModel>(new HashSet<PPContactModel>(resultContacts));
	        		
	        		results.values = newList;
	        		// Counts matches before duplicates were removed. publishResults only tests
	        		// whether the count is zero.
	        		results.count = resultContacts.size();
	        	}
	        	return results;
	    	}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// On no matches, visibleContacts becomes the empty result and invalidation is
				// signalled.
				if (results.count == 0){
					visibleContacts = (ArrayList<PPContactModel>) results.values;
					notifyDataSetInvalidated();
            	}else {
            		// A non-empty result replaces the visible list and redraws the rows from it.
            		visibleContacts = (ArrayList<PPContactModel>) results.values;
            		notifyDataSetChanged();
	        	}
			}
		}
	}
}
