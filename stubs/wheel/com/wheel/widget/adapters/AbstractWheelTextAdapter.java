// Wheel picker: a small working replacement for the wheel widget library the rule schedule screen uses (no registry serves it).
package com.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the wheel adapters: each item is a view inflated from the item layout whose text view
 * shows the item's text. Without a layout, an item is a plain TextView.
 */
public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** Sets the layout each item is inflated from. */
    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    /** Sets the id of the text view, inside the item layout, that shows the item's text. */
    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    /** How many items the wheel holds. */
    public abstract int getItemsCount();

    /** The text of the item at index. */
    public abstract CharSequence getItemText(int index);

    /** How many items a tap on the item above or below the current one moves the wheel. */
    public int getTapStep() {
        return 1;
    }

    /** The view of the item at index, reusing convertView when given. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = itemResource != 0
                    ? LayoutInflater.from(context).inflate(itemResource, parent, false)
                    : new TextView(context);
        }
        final TextView text = itemTextResource != 0 ? (TextView) view.findViewById(itemTextResource) : (TextView) view;
        text.setText(getItemText(index));
        return view;
    }
}
