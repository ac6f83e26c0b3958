/*
 * Callback receiving a SelectorView with its old and new selection index.
 */
package com.selravex.android.widget;

public interface OnSelectorChangedListener {
	public void onSelectChanged(SelectorView v, int oldIndex, int newIndex);
}
