/*
 * Snaps the carousel when scrolling ends. Among the children now laid out, it finds the one whose
 * centre lies nearest x = centerPos and scrolls the list by that distance.
 */
package com.ixrovik.presencepro.widget.carousel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Scroll listener of the horizontal file carousel: when scrolling stops, it scrolls the item
 * nearest the centre indicator (at x = centerPos) under it.
 */
public class CarouselHelper extends RecyclerView.OnScrollListener {

	private final int centerPos;
	private final PPLinearLayoutManager layoutManager;
	private final RecyclerView recyclerView;

	public CarouselHelper(Context context, int centerPos, PPLinearLayoutManager layoutManager, RecyclerView recyclerView) {
		this.centerPos = centerPos;
		this.layoutManager = layoutManager;
		this.recyclerView = recyclerView;
	}

	@Override
	public void onScrollStateChanged(RecyclerView view, int newState) {
		if (newState != RecyclerView.SCROLL_STATE_IDLE) {
			return;
		}
		View nearest = null;
		int nearestOffset = 0;
		for (int i = 0; i < layoutManager.getChildCount(); i++) {
			View child = layoutManager.getChildAt(i);
			// Signed distance from the child's centre to the indicator. For example, left 100 and
			// right 300 with centerPos 240 give -40, so the list scrolls by -40 and the item moves
			// 40 px right onto the indicator.
			int offset = (child.getLeft() + child.getRight()) / 2 - centerPos;
			// The strict < keeps the first of two equally near children.
			if (nearest == null || Math.abs(offset) < Math.abs(nearestOffset)) {
				nearest = child;
				nearestOffset = offset;
			}
		}
		// An offset of 0 means the item is already centred. Skipping it stops the idle state that
		// follows the snap from starting yet another scroll.
		if (nearest != null && nearestOffset != 0) {
			recyclerView.smoothScrollBy(nearestOffset, 0);
		}
	}
}
