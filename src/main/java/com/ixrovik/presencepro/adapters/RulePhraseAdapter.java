/*
 * Lists rule phrases as plain text rows, reusing the rule selection row layout with its icon
 * hidden. The adapter reads from the list it was given: getItem and getPhrase return the element
 * at a position, and the item id is the position. A new row is inflated for each position, and its
 * background marks it as first, last, only or middle row.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;

import java.util.List;

public class RulePhraseAdapter extends BaseAdapter {
    private static final String TAG = "l";

    Context context;
    LayoutInflater inflater;
    List<PPRulePhraseModel> phrases;

    @Override
    public Object getItem(int i) {
        return getPhrase(i);
    }

    public RulePhraseAdapter(Context c, List<PPRulePhraseModel> apps) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.phrases = apps;
    }

    public int getCount() {
        return phrases.size();
    }

    public PPRulePhraseModel getPhrase(int i) {
        return phrases.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = inflater.inflate(R.layout.rules_selection_list_row, null);
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) v.findViewById(R.id.tv_rule_name);
        holder.icon = (TextView)v.findViewById(R.id.iv_rule_icon);
        holder.row = v.findViewById(R.id.rl_row_layout);
        // GONE removes the layout's icon slot entirely, so the text takes its space instead of
        // leaving a blank gap.
        holder.icon.setVisibility(View.GONE);

        v.setTag(holder);

        PPRulePhraseModel term = phrases.get(position);

        // With more than one row, the first is rounded on top and the last on the bottom. A lone
        // row fails both size checks and gets the drawable rounded at both ends, and every other
        // row gets the plain one.
        if (position == 0 && phrases.size() > 1) {
            holder.row.setBackgroundResource(R.drawable.list_bg_top);
        }
        else if (position == this.getCount() - 1 && phrases.size() > 1){
            holder.row.setBackgroundResource(R.drawable.list_bg_bottom);
        }
        else if (position == 0 && phrases.size() == 1) {
            holder.row.setBackgroundResource(R.drawable.list_bg_top_bottom);
        }
        else {
            holder.row.setBackgroundResource(R.drawable.list_bg);
        }

        // Only the description is shown; the phrase model itself is not attached to the view.
        String d = term.getDesc();
        holder.text.setText(d);
        return v;
    }

    public class ViewHolder {
        public TextView text = null;
        public TextView icon = null;
        public View row;
    }
}
