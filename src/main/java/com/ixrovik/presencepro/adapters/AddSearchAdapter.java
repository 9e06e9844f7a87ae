/*
 * Lists the email addresses queued for invitation, each with a pre-ticked checkbox. Unticking an
 * address removes it from the adapter. When the last one is gone, the adapter hides the activity's
 * invite header and footer done button and relabels the done button as back. It reaches into
 * public fields of PPFriendsAddSearchActivity, so the context must be that activity.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrovik.presencepro.views.friends.PPFriendsAddSearchActivity;
import com.ixrovik.protectedpro.R;

public class AddSearchAdapter extends ArrayAdapter<String> {
	private final static String TAG = "d";

	private Context context = null;


	public AddSearchAdapter(Context context, int resource){
		super(context, resource);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		final PPFriendsAddSearchActivity activity = (PPFriendsAddSearchActivity)context;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null){
			convertView = vi.inflate(R.layout.friends_add_search_row, parent, false);
		}
		// Only the final row gets the bottom background, which gives the list its closing edge.
		if (position == getCount() - 1) {
			convertView.setBackgroundResource(R.drawable.list_bg_bottom);
		}
		else{
			convertView.setBackgroundResource(R.drawable.list_bg);
		}

		final String email;
		TextView invite = (TextView) convertView.findViewById(R.id.tv_invite_email);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_invite);
		email = getItem(position);
		invite.setText(email);
		// Every listed address is pending, so the box always starts ticked; unticking removes the
		// address instead of storing an unchecked state.
		checkBox.setChecked(true);

		checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the first entry equal to this address, so a duplicate address leaves one
				// copy behind.
				remove(email);

				if(getCount() == 0){
					activity.inviteHeader.setVisibility(View.GONE);
					activity.doneButton.setText(R.string.button_back);
					activity.footerDoneButton.setVisibility(View.GONE);
				}
			}
		});

		return convertView;
	}

}
