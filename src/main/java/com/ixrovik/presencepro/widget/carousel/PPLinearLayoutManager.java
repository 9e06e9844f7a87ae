package com.ixrovik.presencepro.widget.carousel;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout of the file carousel, whose scrolling can be switched off while an update is pending.
 */
public class PPLinearLayoutManager extends LinearLayoutManager {

	private boolean scrollEnabled = true;

	public PPLinearLayoutManager(Context context) {
		super(context);
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	@Override
	public boolean canScrollHorizontally() {
		return scrollEnabled && super.canScrollHorizontally();
	}
}
