/*
 * Concrete HttpHandler with a fixed task tag, fixed platform and product names, and empty or zero
 * device values.
 */
package com.selravex.android.net;

import android.content.Context;

public class SampleHttpHandler extends HttpHandler {

	private static final String TASK_TAG = "SelraVexTask";
	
	public SampleHttpHandler(Context context) {
		super(TASK_TAG, context );
		
	}

	/**
	 * Only delegates, so the parent still trims the URL and strips its line breaks.
	 */
	@Override
	public void setRequest(String url, int requestType) {
		super.setRequest(url, requestType);
	}

	@Override
	public String getIMEI() {
		return "";
	}

	@Override
	public String getIMSI() {
		return "";
	}

	@Override
	public String getPlatform() {
		return "Android";
	}

	@Override
	public String getProduct() {
		return "SelraVexNet";
	}

	@Override
	public String getSoftVersion() {
		return "";
	}

	@Override
	public int getLatitude() {
		return 0;
	}

	@Override
	public int getLongitude() {
		return 0;
	}

	@Override
	public String getICCID() {
		return "";
	}

	@Override
	public String getCity() {
		return "";
	}

}
