package com.homelink.android.common;

/**
 * The image view NetImage.getImageUrl reads; NetImage calls only getAuthorization().
 */
public interface MyImageView {
	/**
	 * The one member NetImage calls; anything added here goes unused by it.
	 */
	public String getAuthorization();
}
