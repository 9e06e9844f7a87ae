/*
 * Lists the devices a rule phrase can refer to, each as an icon-font glyph and a label, inside a
 * rounded group whose first and last rows get shaped backgrounds. Items come straight from the
 * list passed in, and getItem and getPhrase both return the element at a position. Rows for four
 * fixed ids show their name as is, while any other device has its name put into a localized
 * pattern.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.rules.PPRuleDevicePhrasesModel;

import java.util.List;

public class RuleDevicePhrasesAdapter extends BaseAdapter {
    private static final String TAG = "j";

    Context context;
    LayoutInflater inflater;
    List<PPRuleDevicePhrasesModel> phrases;

    @Override
    public Object getItem(int i) {
        return getPhrase(i);
    }

    public RuleDevicePhrasesAdapter(Context c, List<PPRuleDevicePhrasesModel> apps) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.phrases = apps;
    }

    public int getCount() {
        return phrases.size();
    }

    public PPRuleDevicePhrasesModel getPhrase(int i) {
        return phrases.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated for every position and convertView is ignored, so no state from an
        // earlier row can carry over.
        View v = inflater.inflate(R.layout.rules_selection_list_row, null);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView)v.findViewById(R.id.tv_rule_name);
        holder.icon = (TextView)v.findViewById(R.id.iv_rule_icon);
        holder.icon.setTypeface(PPApp.iconTypeface);
        holder.row = v.findViewById(R.id.rl_row_layout);

        v.setTag(holder);

        PPRuleDevicePhrasesModel phrase = phrases.get(position);

        // The background depends on the list size: with three rows, position 0 gets the top
        // drawable, 2 the bottom and 1 the plain one. With one row, both size checks fail for
        // position 0, and the third branch gives it the drawable rounded at top and bottom.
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

        String str = "";
        // Entries with these four ids show their name alone; any other id has its name inserted
        // into the rule_str_my_device format string.
        if ("event".equals(phrase.getDeviceId()) || "schedule".equals(phrase.getDeviceId())
                || "action_notification".equals(phrase.getDeviceId()) || "action_email".equals(phrase.getDeviceId())) {
            str = phrase.getDeviceName();
        }
        else {
            str = String.format(context.getString(R.string.rule_str_my_device), phrase.getDeviceName());
        }
        holder.name.setText(str);
        // The icon view uses the icon font set above, so the string from the model is drawn as a
        // glyph.
        holder.icon.setText(phrase.getDeviceIcon());

        return v;
    }

    public class ViewHolder {
        public TextView icon = null;
        public TextView name = null;
        public View row;
    }
}
