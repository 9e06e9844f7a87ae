/*
 * Shows a list of shared devices as rows with a name, a type icon drawn from an icon font, and an
 * on/off toggle, and lets the user mute or unmute each device in place. The constructor copies the
 * given devices into the adapter's own item store through setDevices, and getView reads them back
 * by position. Flipping a toggle writes the new mute state straight onto the device model and sets
 * hasChanges on the hosting PPFriendSharingWithMeActivity, so the context passed in must be that
 * activity.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.List;

public class FriendSharingAdapter extends ArrayAdapter<PPSharedDeviceModel> {
    private static final String TAG = "h";

    private DeviceManager deviceTypeHelper;
    private PPFriendsInfoModel friendsInfo = null;
    private Context context;

    /**
     * The text view resource id goes to the superclass, but rows are built from
     * friends_sharing_row in getView.
     */
    public FriendSharingAdapter(Context parContext, int textViewResourceId, List<PPSharedDeviceModel> objects, PPFriendsInfoModel info) {
        super(parContext, textViewResourceId);
        this.context = parContext;
        this.friendsInfo = info;
        deviceTypeHelper = DeviceManager.getInstance();
        setDevices(objects);
    }

    /**
     * Clears the current items and adds each element of the list in order, so the adapter keeps
     * its own list of the same references, and later changes to the caller's list are not seen
     * until this is called again. ArrayAdapter notifies observers on clear and add by default, so
     * an attached list refreshes.
     */
    public void setDevices(List<PPSharedDeviceModel> list) {
        this.clear();
        for(PPSharedDeviceModel item : list){
            this.add(item);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used, so each row gets its
        // own holder and a fresh listener bound to its own device.
        View v = mInflater.inflate(R.layout.friends_sharing_row, null);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) v.findViewById(R.id.tv_device_name);
        holder.icon = (TextView) v.findViewById(R.id.iv_device_icon);
        holder.icon.setTypeface(PPApp.iconTypeface);
        holder.toggle = (ToggleButton) v.findViewById(R.id.tb_on_off);

        v.setTag(holder);

        // Only the last row gets the bottom-rounded drawable; with one device, that single row is
        // the last.
        if(position == this.getCount() - 1){
            v.setBackgroundResource(R.drawable.list_bg_bottom);
        }else{
            v.setBackgroundResource(R.drawable.list_bg);
        }
        final PPSharedDeviceModel d = this.getItem(position);

        ((ViewHolder)v.getTag()).name.setText(d.getDescription());
        String icon = deviceTypeHelper.getIconForType(d.getType());
        ((ViewHolder)v.getTag()).icon.setText(icon);
        // The toggle shows the opposite of the mute flag, so a muted device shows as off.
        if (d.isMute()) {
            holder.toggle.setChecked(false);
        } else {
            holder.toggle.setChecked(true);
        }

        // The listener is attached after setChecked, so setting the initial state above does not
        // mark the activity as changed; only a later flip of the toggle does.
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ((PPFriendSharingWithMeActivity) context).hasChanges = true;

                // The change is written onto the model object itself, so anything holding the same
                // device reference sees the new mute state without a copy-back.
                if (isChecked) {
                    d.setMute(false);
                } else {
                    d.setMute(true);
                }

            }
        });

        return v;
    }

    /**
     * Holds the row's views and is stored as the row tag; a new one is built for every row.
     */
    public class ViewHolder {
        public TextView name = null;
        public TextView icon = null;
        public ToggleButton toggle = null;
    }

}
