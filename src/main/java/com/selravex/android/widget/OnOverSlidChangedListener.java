/*
 * Receives MOverSlidView's slide target: 0 center, 1 left open, 2 right open.
 */
package com.selravex.android.widget;

public interface OnOverSlidChangedListener {
	public void onOverSlidChanged(int offset);
}
