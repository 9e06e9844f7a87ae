/*
 * Shows notification messages as rows of message text and a reformatted timestamp. The adapter
 * reads straight from the list it was given, each item's id is its position, and recycled rows are
 * refilled rather than inflated again.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.PPNotificationMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	ArrayList<PPNotificationMessage> messages;
	int layoutId;

	public NotificationAdapter(Context c, int lid , ArrayList<PPNotificationMessage> messages) {
		this.context = c;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.messages = messages;
		this.layoutId = lid;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int i) {
		return messages.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * A recycled convertView is reused as is, so every field it shows must be set again here, as
	 * both text views are.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (convertView == null)
			v = inflater.inflate(layoutId, parent, false);
		((TextView) v.findViewById(R.id.tv_message)).setText(messages
				.get(position).getMessage());
		String time = messages.get(position).getTime();
		((TextView) v.findViewById(R.id.tv_time)).setText(formatTime(time));
		return v;
	}

    /**
     * Parses a 24-hour timestamp and rewrites it with a 12-hour clock and AM/PM marker, keeping
     * the date part; for example a time of 13:05:09 becomes 1:05:09 PM in an English locale. Text
     * that cannot be parsed is logged and shown as an empty string.
     */
    private String formatTime(String time) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = inputFormat.parse(time);

            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a");
            String output = outputFormat.format(date);

            return output;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

}
