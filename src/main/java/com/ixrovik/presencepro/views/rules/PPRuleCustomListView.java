/*
 * A ListView that sets its own layout height so that all rows fit. The height is worked out again
 * in onDraw whenever the item count changes.
 */
package com.ixrovik.presencepro.views.rules;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class PPRuleCustomListView extends ListView {
    private ViewGroup.LayoutParams params;
    private int lastCount = 0;

    public PPRuleCustomListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas){
        int count = getCount();
        // Works it out only when the count changes. For example, 4 rows with a first child 60 px
        // tall give 4 × 61 + 50 = 294 px.
        if(count != lastCount){
            int height = 0;
            lastCount = getCount();
            params = this.getLayoutParams();

            // Grow the list to fit all rows
            if(lastCount > 0){
                // Assumes every row is as tall as the first child on screen.
                height = getChildAt(0).getHeight();
                height++;
            }
            params.height = (getCount() * height) + 50;
            this.setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
