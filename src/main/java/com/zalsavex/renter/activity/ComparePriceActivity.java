/*
 * Lists past deals for one community, parsed from the "record" JSON extra. Every onResume clears
 * the row list and rebuilds it through getData. A user with no telephone on the current user
 * object sees only deals older than three months, while one with a telephone sees all of them. The
 * login button calls checkUserLogin with PRICE_RECORD, and a result code of 1 from that flow runs
 * getData again. isOlderThanThreeMonths and DealDateParser both work on dates written in the
 * yyyy年MM月dd日 form.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.renter.R;
import com.zalsavex.renter.adapter.ComparePriceAdapter;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComparePriceActivity extends RenterBaseActivity implements
		View.OnClickListener {

	private View back;
	private ListView compareList;
	private TextView loginAndRegister;
	private TextView areaName;
	private View mLoginRemind;
	/**
	 * Parsed once in onCreate and read again on every getData call.
	 */
	JSONObject json;
	String area;
	/**
	 * Request code passed to checkUserLogin and matched in onActivityResult.
	 */
	public static final int PRICE_RECORD = 1;

	@Override
	public void onAllReady() {

	}

	/**
	 * Row maps for ComparePriceAdapter, with the keys dealTime, price, forward, bedRooms, square
	 * and floor.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "SaleHistory");
		OdsUtil.sendPageToGoogle(this, "SaleHistory",
				getString(R.string.ga_trackingId));
		setContentView(R.layout.compare_price);

		back = findViewById(R.id.back);
		loginAndRegister = (TextView) findViewById(R.id.login_register);
		areaName = (TextView) findViewById(R.id.area_name);
		compareList = (ListView) findViewById(R.id.compare_list);
		mLoginRemind = findViewById(R.id.login_remind);
		back.setOnClickListener(this);
		loginAndRegister.setOnClickListener(this);
		try {
			json = new JSONObject(getIntent().getStringExtra("record"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param time
	 *            传入的时间格式需要是yyyy年MM月dd日
	 * @return true是早于三个月前的今天，false是在三个月之内。
	 */
	public boolean isOlderThanThreeMonths(String time) {
		// Calendar.MONTH is zero-based, hence the +1 below. The cutoff string is built in the same
		// year-month-day form as deal dates, so both sides go through DealDateParser. The time of
		// day is dropped, so the cutoff is midnight of that day.
		Calendar calendar = Calendar.getInstance();
		// 获取当前时间
		calendar.add(Calendar.MONTH, -3);
		// 在当前时间基础上减去3个月
		int yearm = calendar.get(Calendar.YEAR);
		// 获取前几个月的年份
		int monthm = calendar.get(Calendar.MONTH) + 1;
		// 获取前几个月的月份
		int datem = calendar.get(Calendar.DATE);
		// 获取前几个月的具体日期
		String m = yearm + "年" + monthm + "月" + datem + "日";
		// 此处将获取的年月日拼成三个月前的今天。
		System.out.println("三个月前的今天：" + m);

		DealDateParser f = new DealDateParser();
		// Because before() is strict, a deal dated exactly on the cutoff day does not count as
		// older.
		Date date1 = f.tryParse(time);
		// 无法解析的成交日期不算三个月前的成交
		if (date1 == null)
			return false;

		System.out.println("比较大小" + date1.before(f.tryParse(m)));
		return	date1.before(f.tryParse(m));

	}

	public void getData() {
		try {
			JSONArray jo = (JSONArray) json.get("docs");
			for (int i = 0; i < jo.length(); i++) {
				JSONObject o = jo.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// A null userTelephone is treated as not logged in, and those users keep only
				// deals older than three months.
				if (((BaseApplication) getApplication()).getCurrentUser().userTelephone == null) {
					// getString and get throw when a key is missing. That jumps to the catch
					// below, which drops the rest of the rows, the community title and the
					// empty-state handling. Only rentPrice has a -1 fallback.
					if (isOlderThanThreeMonths(o.getString("transDate"))) {
						int price = JsonUtil.getJsonInt(o, "rentPrice", -1);
						String priceDes = "未知";
						if (price != -1)
							priceDes = price + "";
						map.put("dealTime", o.get("transDate"));
						map.put("price", priceDes);
						map.put("forward", o.get("hoName"));
						map.put("bedRooms", o.get("roomNum") + "室"
								+ o.get("hallNum") + "厅");
						map.put("square", o.get("buildingArea") + "平米");
						map.put("floor", o.get("totalFloor") + "层");
						list.add(map);
					}
				} else {
					int price = JsonUtil.getJsonInt(o, "rentPrice", -1);
					String priceDes = "未知";
					if (price != -1)
						priceDes = price + "";
					map.put("dealTime", o.get("transDate"));
					map.put("price", priceDes);
					map.put("bedRooms", o.get("roomNum") + "室"
							+ o.get("hallNum") + "厅");
					map.put("forward", o.get("hoName"));
					map.put("square", o.get("buildingArea") + "平米");
					map.put("floor", o.get("totalFloor") + "层");
					list.add(map);
				}
			}
			// The community title is set after the rows, from the same record.
			areaName.setText(json.getString("communityName"));
			// No rows shows the login prompt to a user who is not logged in; a user who is logged
			// in gets the plain no-data notice, since there are no deals.
			if (list.size() == 0) {
				View v = notifyUpdateView(
						(RelativeLayout) findViewById(R.id.notify_container),
						TYPE_NO_DATA);
				compareList.setVisibility(View.GONE);
				if (((BaseApplication) getApplication()).getCurrentUser().userTelephone != null)
					return;
				((TextView)v.findViewById(R.id.tag1)).setText("登录后可以查看最近三个月的成");
				((TextView)v.findViewById(R.id.tag2)).setText("交记录信息");
				return;
			}
			notifyClearNotifyView((ViewGroup) findViewById(R.id.notify_container));
			compareList.setVisibility(View.VISIBLE);
			// A new adapter is built on each call, over the same list instance.
			compareList.setAdapter(new ComparePriceAdapter(this, list, 
					getString(R.string.ga_trackingId), true));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.login_register:
			MobclickAgent.onEvent(this, "SaleHistory2SigninButton");
			OdsUtil.sendEventToGoogle(this, "SaleHistory2SigninButton",
					getString(R.string.ga_trackingId));
			checkUserLogin(true, PRICE_RECORD);
			break;
		}

	}

	@Override
	public void onResume() {
		// Clearing first keeps a resume from adding the same deals twice. The login prompt is
		// hidden once a telephone is present.
		list.clear();
		if (((BaseApplication) getApplication()).getCurrentUser().userTelephone != null) {
			loginAndRegister.setVisibility(View.INVISIBLE);
			mLoginRemind.setVisibility(View.GONE);
		}
		getData();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result code of 1 for the PRICE_RECORD request rebuilds the rows.
		if (resultCode == 1 && PRICE_RECORD == requestCode) {
			mLoginRemind.setVisibility(View.GONE);
			getData();
		}
	}
	class DealDateParser {

		/**
		 * The quoted literals match the Chinese date characters. Numeric fields also parse without
		 * zero padding, so the unpadded month and day in the cutoff string still parse.
		 */
		String formatString = "yyyy'年'MM'月'dd'日'";

		Date tryParse(String dateString) {

			Date result;
			// A new formatter is made for each parse, using the default locale and time zone. An
			// unparsable string is logged and returns null.
			try {
				result = new SimpleDateFormat(formatString)
						.parse(dateString);

			} catch (ParseException e) {
				e.printStackTrace();
				result = null;
			}

			return result;

		}

	}
}
