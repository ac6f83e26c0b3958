// Stand-in for the analytics SDK's Tracker: calls are accepted and change nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	public void set(String field, String value) {
	}

	public void send(Map<String, String> hit) {
	}
}
