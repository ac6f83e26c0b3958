/*
 * Concrete HttpHandler that runs on the 'SelraVexTask' thread name and reports Android as the OS
 * and SelraVexNet as the app. It returns empty strings for device id, language, channel, network
 * operator and city, so those header fields go out blank.
 */
package com.selravex.android.widget.util;

import android.content.Context;

public class SelraVexHttpHandler extends HttpHandler {

	public SelraVexHttpHandler(Context context) {
		super("SelraVexTask", context);
	}

	@Override
	public final void setRequest(String url, int requestType) {
		super.setRequest(url, requestType);
	}


	@Override
	public final String getDeviceId() {
		return "";
	}

	@Override
	public final String getLanguage() {
		return "";
	}

	@Override
	public final String getOsName() {
		return "Android";
	}

	@Override
	public final String getAppName() {
		return "SelraVexNet";
	}

	@Override
	public final String getChannel() {
		return "";
	}

	@Override
	public final String getNetworkOperator() {
		return "";
	}

	@Override
	public final String getCity() {
		return "";
	}

}
