/*
 * Shows the parts of a rule being built, either its conditions or its actions, as underlined text
 * rows joined by the rule_and string in its own color. The last row can carry a plus button that
 * calls back into the hosting PPRuleCreateActivity to add another entry, so the context must be
 * that activity. The mode given at construction picks which call the button makes, and setHidePlus
 * lets the owner suppress the button.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.presencepro.views.rules.PPRuleCreateActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;

import java.util.List;

public class RulePutAdapter extends BaseAdapter {
    private static final String TAG = "k";

    Context context;
    LayoutInflater inflater;
    List<PPRulePropertyModel> rules;
    int mode;
    /**
     * When true, the plus button stays hidden on every row, whatever its position.
     */
    private boolean hidePlus = false;

    @Override
    public Object getItem(int i) {
        return getRule(i);
    }

    public RulePutAdapter(Context c, List<PPRulePropertyModel> apps, int mode) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rules = apps;
        this.mode = mode;
    }

    public int getCount() {
        return rules.size();
    }

    /**
     * An index equal to the count is moved back to the last item, so asking for one past the end
     * returns the last rule; with three rules, getRule(3) returns the element at index 2. Other
     * indexes go straight to the list.
     */
    public PPRulePropertyModel getRule(int i) {
        if (i == this.getCount()) {
            i--;
        }
        return rules.get(i);
    }

    public void setHidePlus(boolean hide) {
        hidePlus = hide;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row and sets a new click listener, so a row never keeps a
        // listener from another position.
        View v = inflater.inflate(R.layout.rules_list_put_row, null);

        ViewHolder holder = new ViewHolder();
        holder.ruleText = (TextView)v.findViewById(R.id.tv_rule_name);
        holder.plusButton = v.findViewById(R.id.iv_plus);

        holder.plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mode 1 adds a condition, any other mode an action
                if (mode == 1) {
                    ((PPRuleCreateActivity)context).addCondition();
                }
                else {
                    ((PPRuleCreateActivity)context).addAction();
                }
            }
        });
        v.setTag(holder);

        PPRulePropertyModel rule = rules.get(position);

        // The button appears only on the last row, and only when that rule's display value is
        // non-zero and setHidePlus(true) is not in effect.
        if (rule.getDisplay() != 0 && position == (rules.size() - 1) && !hidePlus) {
            holder.plusButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.plusButton.setVisibility(View.GONE);
        }

        String rText = rule.getRuleText();
        SpannableString ss = null;
        // Every row after the first is prefixed with the and string and a space. The color span
        // covers only the and word, and the underline covers only the rule text after the space:
        // with a three-letter and word and a ten-character rule, rText has fourteen characters,
        // the color covers 0 to 3 and the underline 4 to 14.
        if (position > 0) {
            String and  = context.getString(R.string.rule_and);
            rText = and + " " + rText;
            ss = new SpannableString(rText);
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rule_text_and)), 0, and.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), and.length() + 1, rText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.ruleText.setText(ss);
        }
        else {
            // The first row has no prefix, so its whole text is underlined.
            ss = new SpannableString(rText);
            ss.setSpan(new UnderlineSpan(), 0, rText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.ruleText.setText(ss);
        }

        return v;
    }

    public class ViewHolder {
        public TextView ruleText = null;
        public View plusButton;
    }
}
