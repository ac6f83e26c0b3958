package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalsavex.renter.R;
import com.zalsavex.renter.util.RenterUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

/**
 * City chooser: lists RenterUtil.cityArrs with the current city ticked. A choice (a row, or the
 * city the location SDK reports) becomes the saved current city and is signalled as
 * Event_ModifyCity. On the first run (extra isFirst = 1) the search screen follows; from More
 * (toMore = 1) and the house list (changeCity = 1) the screen closes back to its caller.
 */
public class MainActivity extends RenterBaseActivity implements View.OnClickListener {
	/**
	 * Paired by index with RenterUtil.cityArrs: row i shows cityArrs[i], so this array must have
	 * at least as many entries as that list.
	 */
	private static final int[] CITY_IDS = { R.id.beijing, R.id.tianjin, R.id.dalian, R.id.hangzhou,
			R.id.shanghai, R.id.chengdu, R.id.qingdao, R.id.nanjing };
	/**
	 * The tick for row i, shown only beside the saved current city. Same length rule as CITY_IDS.
	 */
	private static final int[] IMG_IDS = { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5,
			R.id.img6, R.id.img7, R.id.img8 };

	private TextView mLocatedCity;
	private LocationClient mLocClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mLocatedCity = (TextView) findViewById(R.id.located_city);
		findViewById(R.id.locate).setOnClickListener(this);
		String current = RenterUtil.getInstance().getCurrentCity();
		for (int i = 0; i < RenterUtil.cityArrs.length; i++) {
			View row = findViewById(CITY_IDS[i]);
			// The tag carries the city name. onClick reads it back for every view except the
			// locate button.
			row.setTag(RenterUtil.cityArrs[i]);
			row.setOnClickListener(this);
			((TextView) row.findViewById(R.id.cityName)).setText(RenterUtil.cityArrs[i]);
			findViewById(IMG_IDS[i]).setVisibility(RenterUtil.cityArrs[i].equals(current) ? View.VISIBLE : View.INVISIBLE);
		}
		mLocClient = new LocationClient(this);
		// One listener serves the whole screen, and each tap on locate starts the client again.
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(final BDLocation location) {
				// Stopped on the first report, so one tap yields one fix.
				mLocClient.stop();
				// If the report has no city, nothing is shown or chosen.
				if (location == null || location.getCity() == null) {
					return;
				}
				// The listener may be called off the main thread, and views may only be touched on
				// it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLocatedCity.setText(location.getCity());
						// The SDK names a city in full (e.g. with 市); the list holds short names.
						for (String city : RenterUtil.cityArrs) {
							// A located city outside the list stays on screen but changes nothing.
							if (location.getCity().startsWith(city)) {
								choose(city);
								return;
							}
						}
					}
				});
			}

			@Override
			public void onReceivePoi(BDLocation location) {
			}
		});
		LocationClientOption option = new LocationClientOption();
		// Asks for address details, which carry the city name.
		option.setAddrType("all");
		mLocClient.setLocOption(option);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.locate) {
			mLocClient.start();
			mLocClient.requestLocation();
		} else {
			choose((String) v.getTag());
		}
	}

	private void choose(String city) {
		RenterUtil.getInstance().setCurrentCity(city);
		mEventHandler.getService().signEvent(Event_ModifyCity, null, city);
		// Only the first run goes on to the search screen. Every path closes this one.
		if (getIntent().getIntExtra("isFirst", 0) == 1) {
			startActivity(new Intent(this, SearchHouseActivity.class));
		}
		finish();
	}

	@Override
	public void onAllReady() {
	}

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
