package com.zalsavex.renter.view;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The WebView inside BrowserView: it also takes touches handed on from outside, and once made
 * unavailable it takes none.
 */
public class MyWebView extends WebView {
	private boolean available = true;

	public MyWebView(Context context) {
		super(context);
	}

	public void onOutTouchEvent(MotionEvent event) {
		// Goes through the override, so outside touches are also refused once the view is
		// unavailable.
		onTouchEvent(event);
	}

	public void setUnAvailable() {
		// One way only: nothing here makes the view available again.
		available = false;
		stopLoading();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return available && super.onTouchEvent(event);
	}
}
