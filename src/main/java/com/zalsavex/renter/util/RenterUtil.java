/*
 * Keeps app-wide settings in a lazily made singleton: the constructor loads the current city,
 * picture switch and device id from the preferences file named by RemoteServerService.description,
 * and each of their setters writes all three back through saveCurrentCity. The wifi flag lives
 * only in memory and is false again in each new process. cityArrs and cityIds are parallel arrays,
 * index 0 being the city that isBeiJing and getBaseUrl test for. getCityArea and getSubWay rebuild
 * CityData from replies cached in that same file, each sorted by dispNo.
 */
package com.zalsavex.renter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.renter.remoteinterface.RemoteServerConstant;
import com.zalsavex.renter.remoteinterface.RemoteServerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current city and the settings, kept in the preferences the app reads them from, and the
 * city's index lists as RemoteServerService caches them there.
 */
public class RenterUtil {

	public static final String BASEIMAGEURL = "http://img.rental.example/";

	/**
	 * Public and mutable; MainActivity binds one row per entry by index, so entries must stay
	 * aligned with cityIds and with its eight rows.
	 */
	public static String[] cityArrs = { "北京", "天津", "大连", "杭州", "上海", "成都", "青岛", "南京" };
	private static String[] cityIds = { "110000", "120000", "210200", "330100", "310000", "510100", "370200", "320100" };
	/** city centres, {latitude, longitude} in millionths of a degree */
	public static int[][] cityCtrs = { { 39904200, 116407400 }, { 39084200, 117200900 }, { 38914000, 121614700 },
			{ 30274100, 120155100 }, { 31230400, 121473700 }, { 30572800, 104066800 }, { 36067100, 120382600 },
			{ 32060300, 118796900 } };

	private static RenterUtil mInstance;

	private String currentCity;
	private String deviceId;
	private boolean pictureSwitch;
	private boolean wifi = false;

	/**
	 * Synchronized so two threads cannot each build an instance and read the preferences twice.
	 */
	public static synchronized RenterUtil getInstance() {
		if (mInstance == null) {
			mInstance = new RenterUtil();
		}
		return mInstance;
	}

	/**
	 * BaseApplication must exist before the first getInstance call; defaults are no city (null),
	 * pictures on, no device id.
	 */
	RenterUtil() {
		SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences(RemoteServerService.description, Context.MODE_PRIVATE);
		currentCity = prefs.getString("currentCity", null);
		pictureSwitch = prefs.getBoolean("pictureSwitch", true);
		deviceId = prefs.getString("deviceId", null);
	}

	/**
	 * Stores all three saved settings, not just the city; commit writes synchronously, blocking
	 * the caller until done.
	 */
	public void saveCurrentCity() {
		BaseApplication.getInstance().getSharedPreferences(RemoteServerService.description, Context.MODE_PRIVATE).edit()
				.putString("currentCity", currentCity).putBoolean("pictureSwitch", pictureSwitch)
				.putString("deviceId", deviceId).commit();
	}

	public String getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(String currentCity) {
		this.currentCity = currentCity;
		saveCurrentCity();
	}

	/**
	 * Null when the current city is not one of cityArrs.
	 */
	public String getCurrentCityId() {
		// With no city chosen yet (null) nothing matches and null comes back; e.g. 成都 at index 5
		// yields cityIds[5].
		for (int i = 0; i < cityArrs.length; i++) {
			if (cityArrs[i].equals(currentCity)) {
				return cityIds[i];
			}
		}
		return null;
	}

	public boolean isBeiJing() {
		return cityArrs[0].equals(currentCity);
	}

	/**
	 * Chosen from the city at call time, so a setCurrentCity switches every later request.
	 */
	public String getBaseUrl() {
		return isBeiJing() ? RemoteServerConstant.URL_BeiJing_Base : RemoteServerConstant.URL_Other_Base;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		saveCurrentCity();
	}

	public boolean getPictureSwitch() {
		return pictureSwitch;
	}

	public void setPictureSwitch(boolean pictureSwitch) {
		this.pictureSwitch = pictureSwitch;
		saveCurrentCity();
	}

	public boolean getWifi() {
		return wifi;
	}

	public void setWifi(boolean wifi) {
		this.wifi = wifi;
	}

	public static boolean isPhoneNumberValid(String phone) {
		// The whole string must be 11 digits, a 1 then 3 to 9: 13812345678 passes, 12812345678 and
		// any 12-digit string fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/**
	 * Measures and lays out the view itself, so it may never have been attached.
	 */
	public static Bitmap getBitmapFromView(View view) {
		// UNSPECIFIED lets the view take its own preferred size; a zero measured width or height
		// makes createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The docs of a cached index reply, in their dispNo order; empty when none is cached.
	 */
	private static List<JSONObject> getDocs(Context context, String key) throws JSONException {
		List<JSONObject> docs = new ArrayList<JSONObject>();
		// No cached entry yields an empty list; cached text that is not valid JSON throws to the
		// caller.
		String cached = context.getSharedPreferences(RemoteServerService.description, Context.MODE_PRIVATE).getString(key, null);
		if (cached != null) {
			JSONArray array = new JSONObject(cached).getJSONArray("docs");
			for (int i = 0; i < array.length(); i++) {
				docs.add(array.getJSONObject(i));
			}
		}
		Collections.sort(docs, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject left, JSONObject right) {
				// A missing dispNo counts as 0; Collections.sort is stable, so ties keep their
				// cached order.
				return left.optInt("dispNo") - right.optInt("dispNo");
			}
		});
		return docs;
	}

	/**
	 * The city's areas (Beijing: BJQY, BJSQ; others: <id>QY, <id>SQ), each with its business areas.
	 */
	public CityData getCityArea(Context context, String cityId) {
		CityData city = new CityData();
		// The Beijing test picks both the cache keys and the field names; e.g. "320100" reads
		// 320100QY and 320100SQ.
		boolean beijing = cityIds[0].equals(cityId);
		// Insertion order keeps the dispNo order of areas while letting each business area find
		// its parent by id.
		Map<String, CityData.Area> areas = new LinkedHashMap<String, CityData.Area>();
		try {
			for (JSONObject doc : getDocs(context, beijing ? "BJQY" : cityId + "QY")) {
				CityData.Area area = new CityData.Area();
				area.disId = doc.getString("id");
				// Falls back from bdName to name, and to empty text when both are missing.
				area.name = doc.optString("bdName", doc.optString("name"));
				area.area = new ArrayList<CityData.AreaItem>();
				areas.put(area.disId, area);
			}
			for (JSONObject doc : getDocs(context, beijing ? "BJSQ" : cityId + "SQ")) {
				// A business area whose parent id is not among the loaded areas is dropped.
				CityData.Area area = areas.get(doc.optString(beijing ? "bdId" : "disId"));
				if (area != null) {
					CityData.AreaItem item = new CityData.AreaItem();
					item.bbdId = doc.getString("id");
					item.name = doc.optString(beijing ? "bbdName" : "name");
					area.area.add(item);
				}
			}
		} catch (JSONException e) {
			// Areas parsed before a bad doc (say, one without id) are still returned; parsing
			// stops at that doc.
			e.printStackTrace();
		}
		city.areas.addAll(areas.values());
		return city;
	}

	/**
	 * Beijing's subway lines (BJSubway), each with its stations.
	 */
	public Collection<CityData.SubWay> getSubWay(Context context) {
		Map<String, CityData.SubWay> lines = new LinkedHashMap<String, CityData.SubWay>();
		try {
			for (JSONObject doc : getDocs(context, "BJSubway")) {
				// Stations are grouped by bslId; the first station of a line creates it, so lines
				// come in order of first appearance.
				CityData.SubWay line = lines.get(doc.getString("bslId"));
				if (line == null) {
					line = new CityData.SubWay();
					line.bslId = doc.getString("bslId");
					line.name = doc.optString("subwayLineName");
					line.depot = new ArrayList<CityData.SubWayDepot>();
					lines.put(line.bslId, line);
				}
				CityData.SubWayDepot station = new CityData.SubWayDepot();
				station.bssId = doc.getString("id");
				station.name = doc.optString("subwayStationName");
				line.depot.add(station);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns the map's values view, in insertion order.
		return lines.values();
	}
}
