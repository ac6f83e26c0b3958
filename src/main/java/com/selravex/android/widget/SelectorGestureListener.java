/*
 * Turns gestures into SelectorView scrolling: a drag scrolls the view directly, and a fling starts
 * its scroller with half the inverted velocity. It also sets flinging, so the view snaps when the
 * scroller stops rather than on finger-up, and a new touch-down stops a running fling.
 */
package com.selravex.android.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SelectorGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	private SelectorView view;
	
	SelectorGestureListener(SelectorView view) {
		this.view = view;
	}
	
	@Override
	public final boolean onDown(MotionEvent event) {
		view.flinging = false;
		if (!view.scroller.isFinished()) {
			view.scroller.abortAnimation();
		}
		return false;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		view.scrollBy(0, (int)distanceY);
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		view.lastScrollY = 0;
		view.flinging = true;
		view.scroller.fling(0, view.lastScrollY, 0, (int)-velocityY/2, 0, 0, -8000, 8000);
		view.postInvalidate();
		return false;
	}
	
}
