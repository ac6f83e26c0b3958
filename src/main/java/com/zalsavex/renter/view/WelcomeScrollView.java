package com.zalsavex.renter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The welcome scroller: a vertical ScrollView that reports its scroll offset to a listener.
 */
public class WelcomeScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScrolled(int x, int y);
	}

	private OnScrollListener mListener;

	public WelcomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A listener is optional. It is called after super, so the new offsets are already
		// applied.
		if (mListener != null) {
			// Only the new offsets are passed on; the old ones are dropped.
			mListener.onScrolled(l, t);
		}
	}
}
