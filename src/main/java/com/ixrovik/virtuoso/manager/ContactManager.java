package com.ixrovik.virtuoso.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

public class ContactManager {

	private static final String tag = "c";

	private static ContactManager instance = null;
	private List<PPContactModel> contacts = null;
	/**
	 * When set, the next getContacts reads the phone's contacts again, as a sync would.
	 */
	private boolean reloadContacts = false;

	/**
	 * Resolved once when this manager is created; every load uses these same instances.
	 */
	private final FriendManager friendManager = FriendManager.getInstance();
	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
	
	private ContactManager() {
		
		initialize();
		
	}
	
	/**
	 * Gets the singleton instance of ContactManager class.
	 * 
	 * @return ContactManager singleton instance
	 */
	public static ContactManager getInstance() {
		synchronized (ContactManager.class) {
			if (instance == null) {
				instance = new ContactManager();
			}
		}
		
		return instance;
	}
	
	
	private void initialize() {

		this.contacts = new ArrayList<PPContactModel>();
		
	}
	
	/**
	 * Get the contacts of the user.
	 * 
	 * @param isSync Boolean Flag if a local copy needs to be generated or not.
	 * @return List PPContactModel
	 */
	public List<PPContactModel> getContacts(boolean isSync) {
		
		if (this.reloadContacts) {
			this.reloadContacts = false;
			isSync = true;
		}
		
		if (this.contacts.size() == 0)
			loadContacts();
		else if (this.contacts.size() > 0) {
			
			if (isSync) {
				this.contacts.clear();
				loadContacts();
			}
		}
		
		return this.contacts;
	}
	
	/**
	 * Loads the phone contacts of the user into a local instance of a PPContactModel.
	 * 
	 */
	public void loadContacts() {

		ContentResolver cr = PPApp.appContext.getContentResolver();

		// Contacts are added in their primary sort-key order.
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, Contacts.SORT_KEY_PRIMARY + " ASC");

		while (cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex(Contacts._ID));
			String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
			
			int iHasPhone = Integer.parseInt(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));
	        boolean bHasPhone = iHasPhone > 0 ? true : false;
			boolean bHasEmail = false;
			
	        // One entry per email address: a contact with two emails yields two entries.
	        Cursor curEmail = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + id, null, null);
	        
	        while (curEmail.moveToNext()) {
	        	bHasEmail = true;

	    		PPContactModel contact = new PPContactModel();

	    		contact.sName = name;
	    		// The comparison with the user's own email is exact and case-sensitive.
	    		contact.sEmail = curEmail.getString(curEmail.getColumnIndex(Email.DATA1));
	    		
	    		// Adds the contact only if it isn't part of the exclusion list and not the user's info.
	    		if((this.userSessionManager.getUserInfo().sUserEmail == null || !contact.sEmail.equals(this.userSessionManager.getUserInfo().sUserEmail)) && this.friendManager.findFriendByEmail(contact.sEmail) == null)
	    			this.contacts.add(contact);
	        }

	        curEmail.close();

	        // Phone numbers are used only for contacts with no email rows, and then only the first
	        // mobile number. These entries skip the user and exclusion checks.
	        if (!bHasEmail) {
	        	
	        	if (bHasPhone) {
	        		Cursor curPhone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID +" = "+ id, null, null);

	        		while (curPhone.moveToNext()) {
	        			
	        			// "data2" is the phone type column; only TYPE_MOBILE rows are taken.
	        			if (curPhone.getInt(curPhone.getColumnIndex("data2")) == Phone.TYPE_MOBILE) {
	        				PPContactModel contact = new PPContactModel();

		            		contact.sName = name;
		            		contact.sPhone = curPhone.getString(curPhone.getColumnIndex(Phone.DATA1));

		            		this.contacts.add(contact);
		            		
		            		break;
	            			
	            		}

	            	}

	            	curPhone.close();
	        		
	        	}
	        	
	        }

		}
		
		cur.close();

	}

	/**
	 * Marks the contacts for a fresh read on the next getContacts.
	 */
	public void setReloadContacts(boolean reloadContacts) {
		this.reloadContacts = reloadContacts;
	}
	
	/**
	 * Resets the checkbox state of all the contacts in the user's contact list.
	 * 
	 * Resetting the checkbox allows for multiple use and management of that list.
	 * 
	 */
	public void uncheckAll() {
		
		for (PPContactModel currentContact : this.contacts)
            currentContact.bChecked = false;
		
	}
	
}
