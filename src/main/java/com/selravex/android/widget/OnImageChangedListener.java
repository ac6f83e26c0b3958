/*
 * Callbacks for an ImageBrowser: an image change with its page, or a click.
 */
package com.selravex.android.widget;

public interface OnImageChangedListener {
	public void onImageChanged(ImageBrowser v, int id, int page);
	public void onImageClicked(ImageBrowser v, int id);
}
