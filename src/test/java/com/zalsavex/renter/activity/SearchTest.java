/*
 * Drives the search screen through Robolectric and checks each kind of search: area, subway,
 * keyword, current location and map. Each test calls open(), picks conditions, presses search, and
 * then checks the house list that opens, its condition bar and the newest saved search. Every
 * helper reads the fields s and m, which open() sets, so open() has to run first in each test.
 * Dialog contents, server replies and screen changes can arrive after the click that asks for
 * them. For that reason the helpers wait through Platform.until or run pending work through
 * Platform.pump before they check anything.
 */
package com.zalsavex.renter.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.Platform;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.HouseListActivity;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each search job, from the search screen to the house list it opens, against the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The search screen under test, set by open() and read by every helper.
	 */
	SearchHouseActivity s;
	/**
	 * The map view of s, read by overlay and tap.
	 */
	MapView m;

	void open() {
		// The city is set and pending work pumped before the launch, so the screen starts with
		// Beijing already chosen.
		RenterUtil.getInstance().setCurrentCity("北京");
		Platform.pump();
		s = Platform.launch(SearchHouseActivity.class, null);
		m = (MapView) s.findViewById(R.id.bmapView);
	}

	/** Clicks the view, once its dialog offers n items, and then the given items of the dialogs it opens. */
	void pick(final int id, final int n, int... items) {
		// Clicks and dismisses again and again until the dialog lists n items, because its list
		// may fill only after the first click. Dismissing on each probe means only the click below
		// leaves a dialog open.
		Platform.until(() -> {
			s.findViewById(id).performClick();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			d.dismiss();
			return d.getListView().getCount() == n;
		});
		// Each entry of items is clicked on whatever dialog is newest at that moment. For example,
		// pick(id, 4, 1, 0) clicks item 1 of the first dialog and then item 0 of the dialog that
		// choice opens.
		s.findViewById(id).performClick();
		for (int w : items)
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(w);
	}

	/** Clicks the view and waits for the house list it opens to show rows or a notice. */
	HouseListActivity list(View v) {
		v.performClick();
		Platform.pump();
		// The list is taken as the topmost HouseListActivity, so the click must have opened one.
		final HouseListActivity l = Platform.top(HouseListActivity.class);
		// The wait ends on rows or on any child in notify_container, so an empty result and a
		// failure also return instead of waiting forever.
		Platform.until(() -> rows(l).length() > 0 || ((ViewGroup) l.findViewById(R.id.notify_container)).getChildCount() > 0);
		return l;
	}

	static String rows(HouseListActivity l) {
		ListView v = (ListView) l.findViewById(R.id.house_list);
		String r = "";
		// The adapter null check is inside the loop condition, so a list without an adapter yields
		// an empty string rather than throwing.
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++)
			r += " " + ((JSONObject) v.getAdapter().getItem(i)).optString("id");
		// Each id is added with a leading space, and trimming leaves ids joined by single spaces,
		// for example "BJ0004 BJ0001".
		return r.trim();
	}

	/** The given fields of the newest saved search. */
	String saved(String... keys) throws Exception {
		// Entry 0 is taken as the newest saved search.
		JSONObject h = s.getSearchHistory().getJSONObject(0);
		// The result starts with historyDes.historyKeyDes, and then each key's value follows
		// through JSONObject.get, so arrays print in JSON form such as [1,-1]. A missing key
		// throws.
		String r = h.getJSONObject("historyDes").getString("historyKeyDes");
		for (String k : keys)
			r += " " + h.get(k);
		return r;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the view in the list's row i, made from the old row when one is given. */
	static String cell(HouseListActivity l, int i, View old, int id) {
		ListView v = (ListView) l.findViewById(R.id.house_list);
		// Passing old as the convertView checks that the adapter resets a field when it reuses a
		// row built for another house.
		return ((TextView) v.getAdapter().getView(i, old, v).findViewById(id)).getText().toString();
	}

	static void back(Activity a) {
		// Finishing and then pumping lets the screen below resume before the next step reads it.
		a.finish();
		Platform.pump();
	}

	static void touch(View v, int x, int y) {
		// A down and an up at the same point, both with time 0, make a tap; the pump afterwards
		// runs whatever the tap posts.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Platform.pump();
	}

	/** The map's one overlay of the class, or null. */
	<T> T overlay(Class<T> c) {
		T found = null;
		// Iterates over an array copy of the map's overlays.
		for (Overlay o : m.getOverlays().toArray(new Overlay[0]))
			if (c.isInstance(o)) {
				// A second overlay of the same class fails the test, which catches markers left
				// over from an earlier load.
				assertNull("stale markers", found);
				found = c.cast(o);
			}
		return found;
	}

	void tap(Class<? extends ItemizedOverlay> c, int i) {
		// The item's geographic point is turned into screen pixels through the map's projection,
		// and the touch lands 5 pixels above it.
		Point p = m.getProjection().toPixels(overlay(c).getItem(i).getPoint(), null);
		touch(m, p.x, p.y - 5);
	}

	/** The map tab, then the first district's communities. */
	void communities() {
		// Switches to the map tab, waits for the district markers, taps the first one, and waits
		// for its community markers.
		s.findViewById(R.id.tab_code_search).performClick();
		Platform.until(() -> overlay(SearchHouseActivity.OneOverlay.class) != null);
		tap(SearchHouseActivity.OneOverlay.class, 0);
		Platform.until(() -> overlay(SearchHouseActivity.TwoOverlay.class) != null);
	}

	@Test
	public void areaSearch() throws Exception {
		open();
		// Area item 1 and then its first sub-item are chosen; the saved search later shows them as
		// areaIds [1,-1].
		pick(R.id.ds_area_container, 4, 1, 0);
		s.findViewById(R.id.ds_decrate_simple).performClick();
		final HouseListActivity l = list(s.findViewById(R.id.ds_start_search));
		assertEquals("BJ0004 BJ0001", rows(l));
		assertEquals("朝阳区      简装 共2套", text(l, R.id.condition));
		// searchType 1 marks an area search.
		assertEquals("区域：朝阳区 1 [1,-1] 简装", saved("searchType", "areaIds", "decType"));
		l.findViewById(R.id.sort).performClick();
		l.findViewById(R.id.sort_p_l2h).performClick();
		// Sorting by price from low to high reverses the two rows.
		Platform.until(() -> "BJ0001 BJ0004".equals(rows(l)));
		// a seen house is grey, and a row reused for an unseen one is not
		OdsUtil.scanList.clear();
		ListView v = (ListView) l.findViewById(R.id.house_list);
		v.performItemClick(null, 1, 1);
		View row = v.getAdapter().getView(1, null, v);
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.house_name)).getCurrentTextColor());
		// Row 0 is drawn into the view made for the grey row 1, so its colour must be reset.
		row = v.getAdapter().getView(0, row, v);
		assertNotEquals(Color.GRAY, ((TextView) row.findViewById(R.id.house_name)).getCurrentTextColor());
	}

	@Test
	public void subwaySearchAndTheSearchHistory() throws Exception {
		open();
		s.findViewById(R.id.tab_subway_search).performClick();
		// Line item 3 and station item 1 are chosen, saved as subwayIds [13,131] with searchType
		// 2.
		pick(R.id.ss_subway_choice_container, 4, 3, 1);
		HouseListActivity l = list(s.findViewById(R.id.ss_start_search));
		assertEquals("BJ0002 BJ0001", rows(l));
		assertEquals("地铁：13号线-望京西 2 [13,131] [-1,-1]", saved("searchType", "subwayIds", "disLimit"));
		// a row reused for a house without a distance shows none
		ListView rows = (ListView) l.findViewById(R.id.house_list);
		((JSONObject) rows.getAdapter().getItem(1)).remove("lineDistance");
		// Item 1 loses lineDistance and is drawn into the view built for item 0, so any distance
		// text left from item 0 must be cleared.
		assertEquals("", cell(l, 1, rows.getAdapter().getView(0, null, rows), R.id.subway_distance));
		// followed after a login, its houses in my follows show their subway distance
		l.findViewById(R.id.attention).performClick();
		Platform.pump();
		Activity login = Platform.top(LoginActivity.class);
		((TextView) login.findViewById(R.id.telephone)).setText("13800000000");
		((TextView) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		Platform.until(() -> "添加关注成功".equals(ShadowToast.getTextOfLatestToast()));
		l.findViewById(R.id.my_attention).performClick();
		final HouseListActivity g = l;
		// my_attention reloads the same list activity, so the wait needs both the new title and
		// rows.
		Platform.until(() -> "我的全部关注".equals(text(g, R.id.condition)) && rows(g).length() > 0);
		ListView mine = (ListView) l.findViewById(R.id.house_list);
		assertEquals(View.VISIBLE, mine.getAdapter().getView(0, null, mine).findViewById(R.id.subwayContainer).getVisibility());
		back(l);
		// any line ("不限" comes first), within 1000 m
		pick(R.id.ss_subway_choice_container, 4, 0, 0);
		s.findViewById(R.id.ss_distance_01).performClick();
		l = list(s.findViewById(R.id.ss_start_search));
		assertEquals("BJ0012 BJ0011 BJ0006 BJ0005 BJ0004 BJ0003 BJ0002 BJ0001", rows(l));
		assertEquals("地铁：不限 [-1,-1] [0,1000]", saved("subwayIds", "disLimit"));
		back(l);
		// the history lists both, newest first, and opens the older one
		s.findViewById(R.id.search_history).performClick();
		Platform.pump();
		SearchHistory h = Platform.top(SearchHistory.class);
		ListView v = (ListView) h.findViewById(R.id.search_history_list);
		assertEquals(2, v.getAdapter().getCount());
		// Index 1 is the older entry, the first subway search.
		TextView t = (TextView) v.getAdapter().getView(1, null, v).findViewById(R.id.search_history_title);
		assertEquals("地铁：13号线-望京西", t.getText().toString());
		// Clicking the older entry runs that search again and opens a new house list with its two
		// houses.
		v.performItemClick(null, 1, 1);
		Platform.pump();
		final HouseListActivity f = Platform.top(HouseListActivity.class);
		Platform.until(() -> "BJ0002 BJ0001".equals(rows(f)));
	}

	@Test
	public void keywordSearch() throws Exception {
		open();
		// Tapping the keyword field opens ArearSelectActivity, where typed text brings
		// suggestions.
		s.findViewById(R.id.ds_selcity_name).performClick();
		Platform.pump();
		ArearSelectActivity a = Platform.top(ArearSelectActivity.class);
		((TextView) a.findViewById(R.id.areaEditText)).setText("望京");
		final ListView v = (ListView) a.findViewById(R.id.opt_area_list);
		Platform.until(() -> v.getAdapter().getCount() == 1);
		// a reply without the list leaves the shown rows as they are
		RemoteServer.JsonResponse r = new RemoteServer.JsonResponse();
		r.response = "{}";
		((EventService) ServiceManager.getInstance().getService(EventService.description)).signEvent("RemoteServer_Rquest_SearchKey", "RemoteServer_Event_RemoteServer_Success", r);
		final long end = System.currentTimeMillis() + 1000;
		// Waits one second of wall time so that any handler for that event has run before the
		// count is checked.
		Platform.until(() -> System.currentTimeMillis() > end);
		assertEquals(1, v.getAdapter().getCount());
		v.performItemClick(null, 0, 0);
		Platform.pump();
		assertEquals("望京", text(s, R.id.ds_selcity_name));
		assertEquals("BJ0002 BJ0001", rows(list(s.findViewById(R.id.ds_start_search))));
		// searchType 3 marks a keyword search, and keyName keeps the chosen suggestion.
		assertEquals("望京 3 望京", saved("searchType", "keyName"));
	}

	@Test
	public void aClosedKeywordScreenOrACityChangedBehindLeavesNoStaleSearch() throws Exception {
		open();
		// Area item 3 and its sub-item 2 give the saved description 东城区-王府井.
		pick(R.id.ds_area_container, 4, 3, 2);
		// the keyword screen closed without a result keeps the area search
		s.findViewById(R.id.ds_selcity_name).performClick();
		Platform.pump();
		// The keyword screen is closed without a choice, so the area conditions should stay.
		back(Platform.top(ArearSelectActivity.class));
		HouseListActivity l = list(s.findViewById(R.id.ds_start_search));
		assertEquals("区域：东城区-王府井 1", saved("searchType"));
		// a city chosen from the house list takes the area back to any
		l.findViewById(R.id.change_city).performClick();
		Platform.pump();
		// The city is changed through MainActivity, which the house list's change_city button
		// opens.
		Platform.top(MainActivity.class).findViewById(R.id.shanghai).performClick();
		Platform.pump();
		back(Platform.top(HouseListActivity.class));
		// After the city change the keyword field is emptied and the area is reset to any
		// ([-1,-1]).
		assertEquals("", text(s, R.id.ds_selcity_name));
		list(s.findViewById(R.id.ds_start_search));
		assertEquals("区域搜索 [-1,-1]", saved("areaIds"));
	}

	@Test
	public void nearbySearch() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.996);
		here.setLongitude(116.470);
		// LocationClient reads the newest last known location from LocationManager, so this
		// simulated fix is the one it finds.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setAddressLine(0, "朝阳区望京街8号");
		// LocationClient.getGeocoder returns the Geocoder every LocationClient asks, so this
		// address becomes the one LocationClient reports for the fix.
		shadowOf(LocationClient.getGeocoder(c)).setFromLocation(Arrays.asList(address));
		open();
		s.findViewById(R.id.ds_location).performClick();
		Platform.until(() -> "朝阳区望京街8号".equals(text(s, R.id.ds_selcity_name)));
		assertEquals("BJ0002 BJ0001", rows(list(s.findViewById(R.id.ds_start_search))));
		// searchType 4 marks a nearby search; 116.470 prints as 116.47 because that is how the
		// double is formatted.
		assertEquals("朝阳区望京街8号 4 39.996 116.47", saved("searchType", "latitude", "longitude"));
	}

	@Test
	public void mapSearch() throws Exception {
		open();
		communities();
		// arrayOne holds the districts and arrayTwo the communities of the tapped district.
		assertEquals("朝阳区", s.arrayOne.getJSONObject(0).get("dbName"));
		assertEquals("望京花园", s.arrayTwo.getJSONObject(0).get("communityName"));
		tap(SearchHouseActivity.TwoOverlay.class, 0);
		HouseListActivity l = Platform.top(HouseListActivity.class);
		Platform.until(() -> rows(l).length() > 0);
		assertEquals("BJ0002 BJ0001", rows(l));
		// the sort and search buttons hide with their labels
		assertEquals(View.GONE, ((View) l.findViewById(R.id.sort).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) l.findViewById(R.id.search).getParent()).getVisibility());
		// back on the map, the community pins are new and alone
		final Object old = overlay(SearchHouseActivity.TwoOverlay.class);
		back(l);
		Platform.until(() -> overlay(SearchHouseActivity.TwoOverlay.class) != old && overlay(SearchHouseActivity.TwoOverlay.class) != null);
		// the filter (two rooms), opened again on the same filter
		for (int k = 0; k < 2; k++) {
			s.findViewById(R.id.select).performClick();
			Platform.pump();
			SearchConditionActivity f = Platform.top(SearchConditionActivity.class);
			if (k == 0)
				f.findViewById(R.id.ds_room_2).performClick();
			f.findViewById(R.id.start_search).performClick();
			Platform.pump();
		}
		// After the two-room filter the map shows four communities; the first one has one house.
		Platform.until(() -> s.arrayTwo.length() == 4 && overlay(SearchHouseActivity.TwoOverlay.class) != null);
		tap(SearchHouseActivity.TwoOverlay.class, 0);
		final HouseListActivity f = Platform.top(HouseListActivity.class);
		Platform.until(() -> rows(f).length() > 0);
		assertEquals("BJ0001", rows(f));
		assertEquals("2室 共1套", text(f, R.id.condition));
	}

	@Test
	public void aCityChangeTakesTheMapBackToDistrictsAndTheAreaToAny() throws Exception {
		open();
		pick(R.id.ds_area_container, 4, 3, 0);
		communities();
		RenterUtil.getInstance().setCurrentCity("上海");
		((EventService) ServiceManager.getInstance().getService(EventService.description)).signEvent("Event_ModifyCity", null, null);
		Platform.until(() -> s.arrayOne.toString().contains("浦东新区"));
		// the districts come at the zoom the map starts with
		assertEquals(11.5f, m.getZoomLevel(), 0);
		final Object districts = overlay(SearchHouseActivity.OneOverlay.class);
		s.findViewById(R.id.tab_area_search).performClick();
		HouseListActivity l = list(s.findViewById(R.id.ds_start_search));
		assertTrue(rows(l).startsWith("SH0012 SH0011"));
		// Shanghai rows carry their own data, here an update date of 2013-11-12.
		assertTrue(cell(l, 0, null, R.id.date).startsWith("2013-11-12"));
		assertEquals("区域搜索 [-1,-1]", saved("areaIds"));
		// back on the search screen, the districts come again and replace the old ones
		back(l);
		Platform.until(() -> overlay(SearchHouseActivity.OneOverlay.class) != districts);
	}

	@Test
	public void theListPagesAndShowsNoDataAndFailure() throws Exception {
		open();
		final HouseListActivity l = list(s.findViewById(R.id.ds_start_search));
		// Without conditions Beijing has 12 houses, but the first page shows 10.
		assertEquals("共12套", text(l, R.id.condition));
		// the first-use guide, hidden by a touch
		View guide = l.getWindow().findViewById(R.drawable.guide_add_follow);
		touch(guide, 1, 1);
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(10, rows(l).split(" ").length);
		// BJ0012's update time, 19:00 UTC, is the next day in Beijing
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("2013-11-13 ", cell(l, 0, null, R.id.date));
		} finally {
			TimeZone.setDefault(zone);
		}
		((ListView) l.findViewById(R.id.house_list)).smoothScrollToPosition(9);
		Platform.until(() -> rows(l).split(" ").length == 12);
		back(l);
		pick(R.id.ds_area_container, 4, 2, 0);
		// Area item 2 and its first sub-item, together with four rooms, match no house, so the
		// empty notice shows.
		s.findViewById(R.id.ds_room_4).performClick();
		HouseListActivity e = list(s.findViewById(R.id.ds_start_search));
		assertEquals("亲，暂时没有找到您需要的房源哦", text(e, R.id.tag1));
		// The first-use guide is not added to a list that has no data.
		assertNull(e.getWindow().findViewById(R.drawable.guide_add_follow));
		back(e);
		// a keyword with a space can't go into the request
		s.findViewById(R.id.ds_selcity_name).performClick();
		Platform.pump();
		ArearSelectActivity a = Platform.top(ArearSelectActivity.class);
		((TextView) a.findViewById(R.id.areaEditText)).setText("望京 花园");
		// The back key leaves the typed keyword with its space as the search condition. The search
		// that follows fails, shows the network toast and adds no empty notice.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Platform.pump();
		final HouseListActivity f = list(s.findViewById(R.id.ds_start_search));
		assertEquals("网络不给力~", ShadowToast.getTextOfLatestToast());
		assertNull(f.findViewById(R.id.tag1));
		// the side menu slides in; a new search opens a new search screen
		final View content = f.findViewById(R.id.content);
		f.findViewById(R.id.menu).performClick();
		// The menu has slid in once the content's left margin equals the width of the left menu.
		Platform.until(() -> ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).leftMargin == f.findViewById(R.id.left_menu).getLayoutParams().width);
		f.findViewById(R.id.search).performClick();
		Platform.pump();
		// The search button on the house list starts a new search screen instead of returning to
		// s.
		assertNotSame(s, Platform.top(SearchHouseActivity.class));
	}
}
