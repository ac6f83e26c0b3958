// Stand-in for the analytics SDK's GoogleAnalytics: hands out trackers that send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		// A new Tracker comes back on every call, whereas the SDK returns the same tracker each
		// time for the same tracking ID.
		return new Tracker();
	}
}
