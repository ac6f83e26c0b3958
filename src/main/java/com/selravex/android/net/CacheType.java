package com.selravex.android.net;

/**
 * The values are read in HttpHandler.formatCacheUrl; NOCACHE and any unknown value leave the cache
 * key as the bare URL.
 */
public class CacheType {

	/**
	 * Use this Cache type, if you want to cache 1 hour.
	 */
	public static final int ONE_HOUR = 0;
	
	/**
	 * Use this Cache type, if you want to cache 24 hour.
	 */
	public static final int ONE_DAY = 1;
	
	/**
	 * No time stamp is added to the cache key
	 */
	public static final int NOCACHE = 2;

}
