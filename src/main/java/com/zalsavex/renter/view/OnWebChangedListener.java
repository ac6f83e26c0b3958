/*
 * Callbacks through which a web view reports page loading, refresh stages, touch and size changes,
 * load errors, a login timeout, and generic events carrying an id and string parameters.
 */
package com.zalsavex.renter.view;

import android.view.View;

public interface OnWebChangedListener {
	void onPageStarted(View view, String url);
	
	void onPageFinished(View view, String url);
	
	void onStartRefreshed(View view);
	
	void onFinishRefreshed(View view);
	
	void onCancelRefreshed(View view);
	
	void onDragRefreshed(View view);
	
	void onWebViewTouchChanged(View view, boolean isTouching, int scrollY);
	
	void onSizeChanged(View view, int w, int h, int oldw, int oldh);
	
	void onReceivedError(View view, int errorCode, String url);
	
	void onLoginTimeOut();
	
	void onPerformWebEvent(View view, int id, String... params);
}
