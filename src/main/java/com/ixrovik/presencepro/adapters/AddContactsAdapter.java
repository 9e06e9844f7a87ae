/*
 * Shows the user's contacts as rows with name, email, phone and an invite checkbox, and filters
 * them by a search string. The constructor loads the contacts from ContactManager once, into both
 * a master list and the adapter's displayed items. Each filter run reads the master list and
 * replaces the displayed items with the result. Ticking a box writes to the contact's bChecked
 * flag, so the choice survives filtering, and then calls the host activity's refreshButtons.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixrovik.presencepro.views.friends.PPFriendsAddContactsActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.ContactManager;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

public class AddContactsAdapter extends ArrayAdapter<PPContactModel> implements Filterable{
	private final static String TAG = "c";

	private ContactFilter filter = null;
	private List<PPContactModel> contacts = null;
	private List<PPContactModel> filteredContacts = null;
	private Context context = null;
	/**
	 * Stays false until the first filter run finishes, so hasResults returns false before any
	 * search even when contacts exist.
	 */
	private Boolean hasResultsFlag = false;

	public AddContactsAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
		// The master list is kept apart from the adapter's own items, which every filter run
		// clears and refills, so each search starts from the full set.
		contacts = ContactManager.getInstance().getContacts( false );
		addAll(contacts);
		// This list is replaced with a new one at the start of each filter run.
		filteredContacts = new ArrayList<PPContactModel>();

	}

	public boolean hasResults(){
		return hasResultsFlag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// This cast ties the adapter to PPFriendsAddContactsActivity; with any other context,
		// drawing a row throws.
		final PPFriendsAddContactsActivity activity = (PPFriendsAddContactsActivity)context;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null) {
			convertView = vi.inflate(R.layout.friends_add_contacts_row, parent, false);
		}

		TextView tvContactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
		TextView tvContactEmail = (TextView) convertView.findViewById(R.id.tv_contact_email);
		TextView tvContactPhone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_invite);

		final PPContactModel contact = getItem(position);
		tvContactName.setText(contact.sName);
		tvContactEmail.setText(contact.sEmail);
		tvContactPhone.setText(contact.sPhone);
		// Rows are recycled, so the checkbox state and its listener are reset on each bind and
		// refer to this row's contact, not an earlier one.
		checkBox.setChecked(contact.bChecked);

		checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					contact.bChecked = true;
				} else {
					contact.bChecked = false;
				}
				activity.refreshButtons();
			}
		});

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new ContactFilter();
		}
		return filter;
	}

	public List<PPContactModel> getContacts()
	{
		return contacts;
	}

	private class ContactFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			//Checked contacts first, then the unchecked contacts that match the search
			if(constraint != null && constraint.length() != 0) //SEARCHING
			{
				filteredContacts = new ArrayList<PPContactModel>();
				//contacts already checked first
				for (PPContactModel c : contacts) {
					if (c.bChecked) {
						filteredContacts.add(c);
					}
				}
				//Then searched contacts not checked to invite
				for (PPContactModel c : contacts) {
					// Case-insensitive substring test on name, phone or email: a search of "55"
					// keeps any unchecked contact whose phone contains 55. Checked contacts were
					// already added above, whether they match or not.
					if (!c.bChecked && (c.sName.toUpperCase().contains(constraint.toString().toUpperCase()) || c.sPhone.toUpperCase().contains(constraint.toString().toUpperCase()) || c.sEmail.toUpperCase().contains(constraint.toString().toUpperCase()))) {
						filteredContacts.add(c);
					}
				}
				results.values = filteredContacts;
				results.count = filteredContacts.size();

				// Ticked contacts count as results, so a search that matches nothing still reports
				// results while any contact is checked.
				if(results.count > 0) {
					hasResultsFlag = true;
				}
				else{
					hasResultsFlag = false;
				}


			}
			else //NOT SEARCHING
			{
				// An empty or null search lists every contact, checked ones first, each group in
				// master-list order.
				filteredContacts = new ArrayList<PPContactModel>();
				//Checked contacts first
				for(PPContactModel c : contacts)
				{
					if(c.bChecked)
					{
						filteredContacts.add(c);
					}
				}
				//then non checked contacts
				for(PPContactModel c : contacts)
				{
					if(!c.bChecked)
					{
						filteredContacts.add(c);
					}
				}
				results.values = filteredContacts;
				results.count = filteredContacts.size();

				if(results.count > 0) {
					hasResultsFlag = true;
				}
				else{
					hasResultsFlag = false;
				}
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// An empty result clears the list and invalidates it; otherwise the displayed items
			// are replaced with the new list and a change is signalled.
			if(results.count == 0){
				clear();
				notifyDataSetInvalidated();
			} else {
				clear();
				addAll((List<PPContactModel>) results.values);
				notifyDataSetChanged();
			}
		}
	}

}
