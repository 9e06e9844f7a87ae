// Wheel picker: a small working replacement for the wheel widget library the rule schedule screen uses (no registry serves it).
package com.wheel.widget.a;

import android.content.Context;

/** Array wheel adapter: the items are the given texts, in order. */
public class c extends TextWheelAdapter {
    private final String[] items;

    public c(Context context, String[] items) {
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
