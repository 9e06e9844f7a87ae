/*
 * Lists thermostat wiring terminal labels, each row showing the label and a matching terminal
 * icon. getView recycles rows through a holder kept in the view tag. The holder also keeps the
 * background each row had when first inflated, so a recycled row can be given it back. Icons are
 * found by comparing the label with the localized terminal strings, so a label gets its own icon
 * only if it equals one of those resource strings.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovik.protectedpro.R;

import java.util.ArrayList;

public class TerminalAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<String> terminals = null;
	/**
	 * Holds the holder of the row most recently bound; it is reassigned on every getView call, so
	 * it is only meaningful within that call.
	 */
	private ViewHolder holder = null;
	private Context context = null;
	
	public TerminalAdapter(Context c, ArrayList<String> data) {
		this.context = c;
		inflater = LayoutInflater.from(c);
		terminals = data;
	}
	
	@Override
	public int getCount() {
		return terminals.size();
	}

	@Override
	public Object getItem(int position) {
		return terminals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated only when there is nothing to recycle; its views are looked up
		// once, and its first background is saved before any position-specific drawable replaces
		// it.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.thermostat_terminal_row, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_terminal);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_terminal);
			// This must be read right after inflation, because later calls swap the background for
			// the top or bottom drawable, and a recycled row would otherwise give back the wrong
			// one.
			holder.background = convertView.getBackground();
			convertView.setTag(holder);
		}
		else {
			// A recycled row brings the holder saved when it was inflated, including its first
			// background.
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(terminals.get(position));
		// The icon is set as the ImageView background, not as its image source.
		holder.icon.setBackgroundResource(getTerminalIcon(context, terminals.get(position)));
		
		// Only the first and last rows get a background here. A single row counts as first and
		// gets the top drawable. Other rows get back the background they were inflated with.
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.bg_round_light_rect_top);
		}
		else if (position == terminals.size() - 1) {
			convertView.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
		}
		else {
			convertView.setBackgroundDrawable(holder.background);
		}
		
		return convertView;
	}
	
	/**
	 * Checks the label against ten localized terminal strings in turn and returns the drawable of
	 * the first one that is equal. A label that matches none falls back to thumbnail_default. The
	 * resources are asked for the string again on each comparison.
	 */
	private int getTerminalIcon(Context c, String t) {
		
		if (t.equals(c.getResources().getString(R.string.terminal_y1))) {
			return R.drawable.icon_thermostat_terminal_black_y1;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_g))) {
			return R.drawable.icon_thermostat_terminal_black_g;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_w1))) {
			return R.drawable.icon_thermostat_terminal_black_w1;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_rc))) {
			return R.drawable.icon_thermostat_terminal_black_rc;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_rh))) {
			return R.drawable.icon_thermostat_terminal_black_rh;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_b))) {
			return R.drawable.icon_thermostat_terminal_black_b;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_o))) {
			return R.drawable.icon_thermostat_terminal_black_o;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_w2))) {
			return R.drawable.icon_thermostat_terminal_black_w2;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_y2))) {
			return R.drawable.icon_thermostat_terminal_black_y2;
		}
		else if (t.equals(c.getResources().getString(R.string.terminal_c))) {
			return R.drawable.icon_thermostat_terminal_black_c;
		}
		
		return R.drawable.thumbnail_default;
	}

	/**
	 * Per-row cache of the label view, the icon view and the row's first background, kept in the
	 * row's tag.
	 */
	class ViewHolder {
		public TextView name = null;
		public ImageView icon = null;
		public Drawable background = null;
	}
	
}
