/*
 * Lists a friend's devices in two sections: those the friend can access, and those the friend
 * cannot. loadDevices skips excluded device codes and splits the rest using canAccessDevice. It
 * then fills the adapter as a header, the shared devices, a header and the unshared devices,
 * leaving out an empty section's header. getView draws headers and device rows. Outside editing,
 * tapping a device opens PPFriendInfoSharingActivity with that device as the only selection. In
 * editing mode, a checkbox adds or removes the device in FriendManager's selected-device set. The
 * context must be PPFriendInfoActivity.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoSharingActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.List;

public class FriendDevicesAdapter extends ArrayAdapter<PPDeviceInfoModel>{
	private final static String TAG = "f";

	private Context context = null;
	/**
	 * Fixed at construction; loadDevices and getView both look the friend up again with it, so
	 * they see FriendManager's current state.
	 */
	private int friendId = 0;
	List<PPDeviceInfoModel> sharedDevices;
	List<PPDeviceInfoModel> unsharedDevices;

	public FriendDevicesAdapter(Context context, int resource, List<PPDeviceInfoModel> friendDevices, int friendID){
		super(context, resource);
		this.context = context;
		this.friendId = friendID;

		// Pre-sized to the input and reused across loadDevices calls, which clear them first.
		sharedDevices = new ArrayList<PPDeviceInfoModel>(friendDevices.size());
		unsharedDevices = new ArrayList<PPDeviceInfoModel>(friendDevices.size());

		loadDevices(friendDevices);
	}

	public void loadDevices(List<PPDeviceInfoModel> friendDevices){
		sharedDevices.clear();
		unsharedDevices.clear();

		clear();


		PPFriendsInfoModel userFriend = FriendManager.getInstance().getFriend(friendId);

		for( PPDeviceInfoModel d : friendDevices){
			// Devices matching these category or type codes appear in neither section.
			if( d.nDeviceCategory == 18999 || d.nDeviceType == 10031 || d.nDeviceType == 1004 ) {
				continue;
			}
			// If the friend cannot be found, every remaining device goes to the unshared section.
			if( userFriend == null || !userFriend.canAccessDevice(d.sDeviceId) ){
				unsharedDevices.add(d);
			}
			else{
				sharedDevices.add(d);
			}
		}


		if( sharedDevices.size() > 0) {
			// A header row is a blank device model with bSeparator set and its title in
			// sDescription; getView checks bSeparator to draw it as a header.
			PPDeviceInfoModel separator = new PPDeviceInfoModel();
			separator.bSeparator = true;
			separator.sDescription = context.getString(R.string.sharing_these_devices);
			add(separator);

			addAll(sharedDevices);
		}

		if( unsharedDevices.size() > 0) {
			PPDeviceInfoModel separator = new PPDeviceInfoModel();
			separator.bSeparator = true;
			separator.sDescription = context.getString(R.string.not_sharing_these_devices);
			add(separator);
			addAll(unsharedDevices);

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		final PPFriendInfoActivity activity = (PPFriendInfoActivity)context;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A row gets the bottom background if it is last or the next row is a header: for [header,
		// d1, d2, header, d3], d2 and d3 do. The first test keeps getItem(position+1) from reading
		// past the end.
		boolean lastFlag = false;
		if (position == getCount() - 1) {
			lastFlag = true;
		}
		else{
			if( getItem(position+1).bSeparator ){
				lastFlag = true;
			}
		}

		// A fresh view is inflated on every call, because headers and device rows use different
		// layouts.
		View v;

		final PPDeviceInfoModel device = getItem(position);

		if( device.bSeparator){
			v = vi.inflate(R.layout.device_list_separator, parent, false);
			TextView separator2 = (TextView) v.findViewById(R.id.device_list_separator2);
			separator2.setText(device.sDescription);
		}
		else{
			v = vi.inflate(R.layout.friends_info_row, parent, false);

			if(lastFlag){
				v.setBackgroundResource(R.drawable.list_bg_bottom);
			}
			else{
				v.setBackgroundResource(R.drawable.list_bg);
			}

			TextView tvDeviceIcon = (TextView) v.findViewById(R.id.iv_device_icon);
			tvDeviceIcon.setTypeface(PPApp.iconTypeface);
			ImageView ivArrow = (ImageView) v.findViewById(R.id.iv_arrow);
			TextView tvDeviceName = (TextView) v.findViewById(R.id.tv_device_name);
			final TextView tvDeviceStatus = (TextView) v.findViewById(R.id.tv_device_status);
			final CheckBox shareDevice = (CheckBox) v.findViewById(R.id.cb_share);

			String iconCode = DeviceManager.getInstance().getIconForType(device.nDeviceType);
			tvDeviceIcon.setText(iconCode);

			//Set cell phone icon
			if(device.sDeviceId != null && device.sDeviceId.equals( PPApp.session.getDeviceId( PPApp.session.getUserId() ) ) )
			{
				tvDeviceIcon.setText("\uea16");
			}



			PPFriendsInfoModel userFriend = FriendManager.getInstance().getFriend(friendId);

			tvDeviceName.setText(device.sDescription);
			// Status text is shown only for devices the friend can access; otherwise the line is
			// hidden.
			if( userFriend != null && userFriend.canAccessDevice(device.sDeviceId) ){
				String statusText = userFriend.getSharedDevicesStatus(device);
				tvDeviceStatus.setText(statusText);
				tvDeviceStatus.setVisibility(View.VISIBLE);
			}
			else{
				tvDeviceStatus.setVisibility(View.GONE);
			}

			// In edit mode, the checkbox replaces the arrow and the row itself is not clickable.
			// The checkbox shows whether the device is among the selected ones.
			if(((PPFriendInfoActivity)context).editing){

				shareDevice.setVisibility(View.VISIBLE);
				ivArrow.setVisibility(View.GONE);
				v.setOnClickListener(null);

				// The tick reflects membership in FriendManager's selected set, not the device's
				// bShared flag.
				shareDevice.setChecked(FriendManager.getInstance().getSelectedDevices().contains(device));

				shareDevice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((PPFriendInfoActivity) context).blockedFlag = true;
						if (((CheckBox) v).isChecked()) {
							device.bShared = true;
							FriendManager.getInstance().addSelectedDevice(device);
						} else {
							device.bShared = false;
							FriendManager.getInstance().removeSelectedDevice(device);
						}
					}
				});
			}
			else{
				shareDevice.setVisibility(View.GONE);
				ivArrow.setVisibility(View.VISIBLE);
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing first makes the tapped device the only selection the sharing
						// screen sees.
						FriendManager.getInstance().clearSelectedDevices();

						FriendManager.getInstance().addSelectedDevice(device);
						Intent scene = new Intent(context, PPFriendInfoSharingActivity.class);
						context.startActivity(scene);
					}
				});

			}
		}
		return v;
	}
}
