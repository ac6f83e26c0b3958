/*
 * Shows a prize web page in a BrowserView and sends the page's login request on to LoginActivity.
 * onCreate sets up the view and gives it a Handler created on the main thread. onResume rebuilds
 * the URL each time the screen comes to the front, adding the current user's telephone when one is
 * set, so the page reloads with the number after a login. The other lifecycle methods report to
 * the two analytics libraries.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.renter.R;
import com.zalsavex.renter.view.BrowserView;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

public class MorePrizeActivity extends RenterBaseActivity {
	String url;
	BrowserView browser;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_browser);
		
		browser = (BrowserView) findViewById(R.id.browser);
		
		// The browser page asks for a login through message 0
		handler = new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Intent intent =	new Intent(MorePrizeActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			};
		};
        browser.setPage(handler);
	}

	@Override
	public void onAllReady() {

	}
	/**
	 * Base address that onResume extends with a query string.
	 */
	String start = "https://prize.example/realagent/modules/agent/public/sigview.php";
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A null telephone loads the bare address. Otherwise eventId=1 and the number are appended
		// as query parameters.
		if (((BaseApplication) getApplication()).getCurrentUser().userTelephone != null) {
			url = start + "?eventId=1&phoneNum="+((BaseApplication) getApplication()).getCurrentUser().userTelephone;
		}else {
			url = start;
		}
		
		browser.loadUrl(url);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
