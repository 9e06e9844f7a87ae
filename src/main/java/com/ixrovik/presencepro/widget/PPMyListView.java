package com.ixrovik.presencepro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView that the rules and scenario layouts name.
 */
public class PPMyListView extends ListView {

	public PPMyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
