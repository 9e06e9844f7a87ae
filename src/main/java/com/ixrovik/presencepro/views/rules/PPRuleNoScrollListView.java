/*
 * A ListView that measures to the full height of its content instead of scrolling on its own.
 */
package com.ixrovik.presencepro.views.rules;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class PPRuleNoScrollListView extends ListView {
	public PPRuleNoScrollListView(Context context) {
		super(context);
	}

	public PPRuleNoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PPRuleNoScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST limit this large lets every row be measured. The shift keeps the size clear
		// of the two mode bits of a measure spec.
		int hms = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, hms);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// An IndexOutOfBoundsException while drawing children is ignored, so that frame is
		// skipped.
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException ex) {
			// Do nothing
		}
	}
}
