/*
 * Shows the about screen with the installed version name after the app_version label, and reports
 * the screen's lifecycle to two analytics libraries.
 */
package com.zalsavex.renter.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the app's version and a few words about it.
 */
public class AboutUsActivity extends RenterBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_aboutus);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// versionName comes from this package's own info; if the lookup fails the label keeps the
		// layout's text.
		try {
			((TextView) findViewById(R.id.app_version)).setText(getString(R.string.app_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses no services, so there is nothing to do once they are ready.
	 */
	@Override
	public void onAllReady() {
	}

	/**
	 * One library follows the resume and pause pair, the other the start and stop pair.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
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
