// Wheel picker: a small working replacement for the wheel widget library the rule schedule screen uses (no registry serves it).
package com.wheel.widget.adapters;

import android.content.Context;

/** Array wheel adapter: the items are the given texts, in order. */
public class ArrayWheelAdapter extends AbstractWheelTextAdapter {
    private final String[] items;

    public ArrayWheelAdapter(Context context, String[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        return items[index];
    }
}
