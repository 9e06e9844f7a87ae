/*
 * Builds a sectioned friends list from input that holds separator entries, with header codes 0, 1
 * and 2, and friend entries. Each separator records where its section ends. A friend is inserted
 * at that end, and the markers of that section and of later ones are updated. A friend can appear
 * twice: in section 0 or 2, depending on isCurrentlySharedTo, and also in section 1 if it has
 * friend devices. Blocked friends are skipped, and the headers of empty sections 0 and 1 are
 * removed. getView compares a row's position with the end markers to pick its status text and
 * which activity a tap opens.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.List;

public class FriendsListAdapter extends ArrayAdapter<PPFriendsInfoModel>{
	private final static String TAG = "g";

	private int sectionIndex = 0;
	private PPFriendsInfoModel ownSeparator = null;
	private PPFriendsInfoModel friendSeparator = null;
	private PPFriendsInfoModel sharedSeparator = null;

	private Context context = null;

	public FriendsListAdapter(Context context, int resource, List<PPFriendsInfoModel> friendsList){
		super(context, resource);
		this.context = context;

		loadFriends(friendsList);
	}

	public void loadFriends(List<PPFriendsInfoModel> friendsList){


		clear();
		int index = 0;
		for( PPFriendsInfoModel f : friendsList ){
			if( f.isSeparator() ){
				add(f);
				switch( f.getSeparatorHeader() ) {
					case 0:
						ownSeparator = f;
						// The end marker starts just past the header. index counts input entries
						// added so far, and matches the adapter position only while no friend has
						// been inserted yet.
						ownSeparator.setSeparatorEnd(index+1);
						break;
					case 1:
						friendSeparator = f;
						friendSeparator.setSeparatorEnd(index+1);
						break;
					case 2:
						sharedSeparator = f;
						sharedSeparator.setSeparatorEnd(index+1);
						break;
					default:
						continue;
				}
			}
			else{
				if( f.isBlocked() ){
					continue;
				}

				//determine section
				if( f.isCurrentlySharedTo() ){
					// Each insert shifts every later row down by one, which is why
					// updateSeparatorEnd runs on this section's separator and on every one after
					// it.
					insert(f, ownSeparator.getSeparatorEnd());
					ownSeparator.updateSeparatorEnd();
					friendSeparator.updateSeparatorEnd();
					sharedSeparator.updateSeparatorEnd();
				}
				if( f.getFriendDevicesCount() > 0 ){
					insert(f, friendSeparator.getSeparatorEnd());
					friendSeparator.updateSeparatorEnd();
					sharedSeparator.updateSeparatorEnd();
				}
				if( !f.isCurrentlySharedTo() ){
					insert(f, sharedSeparator.getSeparatorEnd());
					sharedSeparator.updateSeparatorEnd();
				}
			}
			index++;
		}

		// Drop section headers that have no entries
		if( ownSeparator != null ){
			int index1 = getPosition(ownSeparator);
			// An end just one past the header means the section holds no friends; with the header
			// at 0 and its end at 1, it is removed. The later end markers drop by one to follow
			// the shift.
			if( ownSeparator.getSeparatorEnd() - index1 == 1 ){
				// An end of -1 makes the position test in getView never match this section.
				ownSeparator.setSeparatorEnd(-1);
				remove(ownSeparator);
				friendSeparator.setSeparatorEnd( friendSeparator.getSeparatorEnd() - 1);
				sharedSeparator.setSeparatorEnd( sharedSeparator.getSeparatorEnd() - 1);
			}
		}

		if( friendSeparator != null ){
			int index2 = getPosition(friendSeparator);
			if( friendSeparator.getSeparatorEnd() - index2 == 1 ){
				friendSeparator.setSeparatorEnd(-1);
				remove(friendSeparator);
				sharedSeparator.setSeparatorEnd( sharedSeparator.getSeparatorEnd() - 1);
			}
		}
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent){
		boolean last = false;
		PPFriendsInfoModel tmp = null;
		// A row gets the bottom background if it is last or sits just before a header; tmp stays
		// null only for the last row.
		if (position == getCount() - 1) {
			last = true;
		}
		else{
			tmp = getItem(position+1);
			if( tmp.isSeparator() ){
				last = true;
			}
		}

		final PPFriendsInfoModel friend = getItem(position);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v;
		if( friend.isSeparator() ){
			// A header at the end of the list is hidden
			if( tmp != null ) {
				v = vi.inflate(R.layout.common_list_seperator, null);
				v.setVisibility(View.VISIBLE);
				TextView text = (TextView) v.findViewById(R.id.tv_separator_title);
				text.setText( context.getString(friend.getSeparatorHeaderResourceID()) );
			} else{
				v = vi.inflate(R.layout.common_list_seperator, null);
				v.setVisibility(View.GONE);
			}
		}
		else {
			// Rows are inflated anew without a parent, and convertView is not reused.
			v = vi.inflate(R.layout.friends_list_row, null);

			TextView tvFriendName = (TextView) v.findViewById(R.id.tv_friend_name);
			TextView tvFriendStatus = (TextView) v.findViewById(R.id.tv_friend_status);

			if (last) {
				v.setBackgroundResource(R.drawable.list_bg_bottom);
			} else {
				v.setBackgroundResource(R.drawable.list_bg);
			}

			tvFriendName.setText(friend.getFullName());

            // Sections are tested in list order: a row at or before the own-section end belongs
            // there; otherwise the friend-section end is checked, and any later row falls to the
            // last branch.
            if (position <= ownSeparator.getSeparatorEnd()) {
				tvFriendStatus.setText( friend.getOwnDevicesStatus() );
				v.setOnClickListener(new OnClickListener() {
                    @Override
					public void onClick(View v) {
						FriendManager.getInstance().selectFriend( friend.getFriendshipID() );
						Intent scene = new Intent(context, PPFriendInfoActivity.class);
						context.startActivity(scene);
					}
				});
            }
			else if (position <= friendSeparator.getSeparatorEnd()) {
				tvFriendStatus.setText( friend.getFriendDevicesStatus() );
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						FriendManager.getInstance().selectFriend( friend.getFriendshipID() );
						Intent scene = new Intent(context, PPFriendSharingWithMeActivity.class);
						context.startActivity(scene);
					}
				});
			}
            else {
				tvFriendStatus.setText( friend.getOwnDevicesStatus() );
				v.setOnClickListener(new OnClickListener() {
    				@Override
					public void onClick(View v) {
						FriendManager.getInstance().selectFriend( friend.getFriendshipID() );
                    	Intent scene = new Intent(context, PPFriendInfoActivity.class);
                    	context.startActivity(scene);
					}
				});
            }

		}

		return v;
	}

}
