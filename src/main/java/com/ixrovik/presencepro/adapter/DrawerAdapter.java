/*
 * Supplies a list view with one row per navigation drawer item. It reports its size and positions
 * from the list it was given. getView inflates a row layout or reuses one, then fills the icon
 * (drawn in the app's icon typeface), the title and an optional counter from the item at that
 * position.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

import java.util.ArrayList;

/**
 * show navigation drawer views in a list
 */ 
public class DrawerAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Stored as given rather than copied.
	 */
	private ArrayList<? extends NavDrawerItem> items;

	public DrawerAdapter(Context c, ArrayList<? extends NavDrawerItem> items) {
		this.context = c;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an item only while the list order
		// does not change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A row is inflated with no parent only when none is recycled. A reused
				// convertView gets all three fields set again below, so values from an earlier
				// item do not carry over.
				v = vi.inflate(R.layout.drawer_list_item, null);
			}
			
			TextView icon = (TextView) v.findViewById(R.id.icon);
			icon.setTypeface(PPApp.iconTypeface);
			
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView counter = (TextView) v.findViewById(R.id.counter);
			
			// setting the image
			icon.setText(items.get(position).getIcon());

			// setting the title
			title.setText(items.get(position).getTitle());

			// set the counter
			boolean actualCounter = items.get(position).isCounterVisible();

			// A hidden counter is set to GONE; a visible one is shown and gets its text.
			if (actualCounter) {
				counter.setVisibility(View.VISIBLE);
				counter.setText(items.get(position).getCounter());
			}
			else
				counter.setVisibility(View.GONE);
		}
		catch (Exception e) {
			// Any failure while binding is logged, and whatever view exists so far is still
			// returned.
			Logger.error("NAV_DRAWER", "Adapter issues..." + e.getMessage());
		}

		return v;
	}
}
