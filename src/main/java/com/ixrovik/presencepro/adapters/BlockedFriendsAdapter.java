/*
 * Shows only the blocked friends from a given friends list, with each friend's full name and
 * email. Tapping a row asks PPFriendsBlockedActivity to show an unblock dialog for that friendship
 * ID. loadBlocked can be called again with fresh data to rebuild the rows.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.List;

public class BlockedFriendsAdapter extends ArrayAdapter<PPFriendsInfoModel>{
	private final static String TAG = AddSearchAdapter.class.getSimpleName();

	private Context context = null;

	public BlockedFriendsAdapter(Context context, int resource, List<PPFriendsInfoModel> friends){
		super(context, resource);
		this.context = context;
		loadBlocked(friends);
	}

	/**
	 * Clears first so repeated calls do not duplicate rows; separator entries are skipped and
	 * blocked friends keep their input order.
	 */
	public void loadBlocked(List<PPFriendsInfoModel> friends){
		clear();
		for( PPFriendsInfoModel f : friends ){
			if (f.isSeparator()){
				continue;
			}

			if( f.isBlocked() ){
				add(f);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		final PPFriendsBlockedActivity activity = (PPFriendsBlockedActivity)context;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null){
			convertView = vi.inflate(R.layout.friends_list_row, parent, false);
		}

		TextView tvFriendName = (TextView) convertView.findViewById(R.id.tv_friend_name);
		TextView tvFriendStatus = (TextView) convertView.findViewById(R.id.tv_friend_status);

		// A lone row gets top-and-bottom corners, the first of several gets top, the last gets
		// bottom, and the rest plain; with three rows, positions 0, 1 and 2 get top, plain and
		// bottom.
		if (getCount() == 1) {
			convertView.setBackgroundResource(R.drawable.list_bg_top_bottom);
		} else if((getCount() > 1) && (position == 0)) {
			convertView.setBackgroundResource(R.drawable.list_bg_top);
		} else if ((getCount() > 1) && position == (getCount() - 1)) {
			convertView.setBackgroundResource(R.drawable.list_bg_bottom);
		} else {
			convertView.setBackgroundResource(R.drawable.list_bg);
		}

		final PPFriendsInfoModel friend = getItem(position);
		tvFriendName.setText(friend.getFullName());
		tvFriendStatus.setText(friend.getEmail());

		// Set on every bind because convertView may be a recycled row still holding another
		// friend's listener.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showUnblockDialog(friend.getFriendshipID());
			}
		});

		return convertView;
	}

}
