// Wheel picker: a small working replacement for the wheel widget library the rule schedule screen uses (no registry serves it).
package com.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical wheel that picks one item of its adapter. It shows the current item between the one
 * before and the one after (dimmed). Dragging up or down turns it one item per item height; a tap
 * on the item above or below turns it by the adapter's tap step. The wheel is cyclic: it turns
 * past the last item to the first, and setCurrentItem wraps an index beyond either end.
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 3;

    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private final View[] rows = new View[VISIBLE_ITEMS];
    private final int touchSlop;
    private float downY;
    private float lastY;
    private float dragged;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Sets the adapter whose items the wheel shows, and shows them from the first. */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < VISIBLE_ITEMS; i++) rows[i] = null;
        currentItem = 0;
        refresh();
    }

    /** Turns the wheel to the item at index (wrapped into the adapter's range). */
    public void setCurrentItem(int index) {
        currentItem = wrap(index);
        refresh();
    }

    /** The index of the current item. */
    public int getCurrentItem() {
        return currentItem;
    }

    private int wrap(int index) {
        final int count = adapter != null ? adapter.getItemsCount() : 0;
        if (count <= 0) return 0;
        return ((index % count) + count) % count;
    }

    private void refresh() {
        if (adapter == null || adapter.getItemsCount() <= 0) return;
        final int middle = VISIBLE_ITEMS / 2;
        for (int i = 0; i < VISIBLE_ITEMS; i++) {
            final View row = adapter.getItem(wrap(currentItem + i - middle), rows[i], this);
            if (row != rows[i]) {
                if (rows[i] != null) removeView(rows[i]);
                addView(row, i);
                rows[i] = row;
            }
            row.setAlpha(i == middle ? 1f : 0.4f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() <= 0) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragged = 0;
                dragging = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    dragged += event.getY() - lastY;
                    final float itemHeight = Math.max(1, rows[VISIBLE_ITEMS / 2].getHeight());
                    // Dragging down brings the items above into the middle.
                    while (dragged >= itemHeight) { dragged -= itemHeight; setCurrentItem(currentItem - 1); }
                    while (dragged <= -itemHeight) { dragged += itemHeight; setCurrentItem(currentItem + 1); }
                }
                lastY = event.getY();
                return true;

            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    final View middle = rows[VISIBLE_ITEMS / 2];
                    if (event.getY() < middle.getTop()) setCurrentItem(currentItem - adapter.getTapStep());
                    else if (event.getY() > middle.getBottom()) setCurrentItem(currentItem + adapter.getTapStep());
                    performClick();
                }
                return true;

            default:
                return true;
        }
    }
}
