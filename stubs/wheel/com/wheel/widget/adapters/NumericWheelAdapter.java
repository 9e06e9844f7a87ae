// Wheel picker: a small working replacement for the wheel widget library the rule schedule screen uses (no registry serves it).
package com.wheel.widget.adapters;

import android.content.Context;

/**
 * Numeric wheel adapter: the items are the numbers min..max, item i being min + i, each written
 * with the format (e.g. "%02d"). The optional step is how many items a tap above or below the
 * current item moves the wheel (a drag moves one at a time); every number stays an item.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final int step;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this(context, minValue, maxValue, format, 1);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, int step) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.step = step;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        final int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getTapStep() {
        return step;
    }
}
