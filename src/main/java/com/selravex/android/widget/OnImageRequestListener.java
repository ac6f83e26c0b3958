/*
 * Callback interface notified with a View when an image get finishes.
 */
package com.selravex.android.widget;

import android.view.View;

public interface OnImageRequestListener {
	public void onImageGetFinished(View v);
}
