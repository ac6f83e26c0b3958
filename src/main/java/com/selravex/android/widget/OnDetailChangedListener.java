/*
 * Callback interface receiving an MDetailBrowser and a page number on change.
 */
package com.selravex.android.widget;

public interface OnDetailChangedListener {
	public void onDetailChanged(MDetailBrowser v, int page);
}
