/*
 * Receives MSeparatedView's state: true after opening, false after closing.
 */
package com.selravex.android.widget;

public interface OnSeparatedListener {
	public void onSeparatedChanged(boolean state);
}
