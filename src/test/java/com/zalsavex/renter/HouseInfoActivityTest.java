/*
 * Drives the house detail screen, and the screens it opens, against the stub server. It covers the
 * path from a house list into photos, comments and recent deals, and calling an agent and the call
 * log. It also covers favouring a house opened by its id, and the deals screen for logged-out and
 * logged-in users. Each test sets the current city first, and loaded waits for the agent, comments
 * and deal count before any check.
 */
package com.zalsavex.renter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.renter.activity.CallLogActivity;
import com.zalsavex.renter.activity.ComparePriceActivity;
import com.zalsavex.renter.activity.HouseImgBrowser;
import com.zalsavex.renter.activity.HouseInfoActivity;
import com.zalsavex.renter.activity.LoginActivity;
import com.zalsavex.renter.activity.MoreCommentActivity;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.FlipImageView;
import com.zalsavex.renter.view.HouseListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HouseInfoActivityTest {

	@Before
	public void beijing() {
		RenterUtil.getInstance().setCurrentCity("北京");
	}

	private static String text(int id) {
		return ((TextView) Platform.top().findViewById(id)).getText().toString();
	}

	/**
	 * Counts the rows of a list, 0 while it has no adapter, so waits can start before the list is
	 * filled.
	 */
	private static int rows(int id) {
		ListView l = (ListView) Platform.top().findViewById(id);
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private static void click(int id) {
		Platform.top().findViewById(id).performClick();
		Platform.pump();
	}

	/** Waits until the agent, comments and deals of the house in front have arrived. */
	private static HouseInfoActivity loaded(final String deals) {
		// The deal count shows in the compare text in full-width brackets, as in the argument （2）,
		// and the comment section must also be visible.
		Platform.until(() -> text(R.id.agentName).length() > 0 && text(R.id.compare).contains(deals)
				&& Platform.top().findViewById(R.id.agent_comment).getVisibility() == View.VISIBLE);
		return Platform.top(HouseInfoActivity.class);
	}

	@Test
	public void fromTheListShowsTheHouseAndOpensPhotosCommentsAndDeals() throws Exception {
		Intent i = new Intent().putExtra("searchCondition",
				"{searchType:3,keyName:'望京花园',moneyRands:[4000,5000],roomType:[-1,-1],decType:'不限'}");
		Platform.launch(HouseListActivity.class, i);
		Platform.until(() -> rows(R.id.house_list) > 0);
		ListView list = (ListView) Platform.top().findViewById(R.id.house_list);
		JSONObject house = (JSONObject) list.getAdapter().getItem(0);
		// A click on row 0 with a null view opens the detail screen for the first house, whose
		// JSON is kept to compare price and pictures.
		list.performItemClick(null, 0, 0);
		Platform.pump();
		loaded("（2）");
		assertEquals("望京花园", text(R.id.communiy_name));
		assertEquals(house.getInt("rentPrice") + "元/月", text(R.id.rend_price));

		// Tapping the pager opens the image browser with the house's small picture paths as a JSON
		// array string and position 0.
		Platform.top().findViewById(R.id.viewpager).performClick();
		Platform.pump();
		Intent browser = Platform.top(HouseImgBrowser.class).getIntent();
		assertEquals(house.getJSONArray("smallPicPaths").toString(), browser.getStringExtra("imgPaths"));
		assertEquals(0, browser.getIntExtra("position", -1));
		Platform.top().finish();
		Platform.pump();
		// a shorter list of pictures replaces the pages shown
		ViewGroup pager = (ViewGroup) Platform.top().findViewById(R.id.viewpager);
		// This house starts with two pages, and handing the FlipImageView a one-view list leaves
		// exactly that view as the pager's only child.
		assertEquals(2, pager.getChildCount());
		ImageView one = new ImageView(Platform.top());
		((FlipImageView) Platform.top().findViewById(R.id.house_pic)).setShowImageViews(new ArrayList<ImageView>(Arrays.asList(one)));
		Platform.pump();
		assertEquals(1, pager.getChildCount());
		assertSame(one, pager.getChildAt(0));

		click(R.id.more_comment);
		Platform.top(MoreCommentActivity.class);
		// The comments screen gets its data as a JSON string extra and lists one row per entry of
		// docs.
		assertEquals(new JSONObject(Platform.top().getIntent().getStringExtra("commentData")).getJSONArray("docs").length(), rows(R.id.comment_list));
		Platform.top().finish();
		Platform.pump();

		click(R.id.compare);
		Platform.top(ComparePriceActivity.class);
		assertEquals("望京花园", text(R.id.area_name));
		// The deals screen names the community and lists two deals, matching the （2） waited for
		// above.
		assertEquals(2, rows(R.id.compare_list));
	}

	@Test
	public void callingRecordsTheCallThatTheCallLogListsAndTheCallGuideShowsOnce() {
		// type 2 with val opens the detail screen by house id alone, without a list.
		Intent house = new Intent().putExtra("type", 2).putExtra("val", "BJ0001");
		Platform.launch(HouseInfoActivity.class, house);
		// The call guide is looked up in the window by the drawable's id; it shows on the first
		// visit and is gone on the second.
		assertNotNull(loaded("（2）").getWindow().findViewById(R.drawable.guide_call));
		click(R.id.call_container);
		// The dialog's negative button places the call, and the dial intent that leaves the app is
		// recorded in Platform.outside with the agent's number.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Platform.pump();
		assertEquals("tel:13900000001", Platform.outside.get(0).getDataString());
		Platform.launch(HouseInfoActivity.class, house);
		assertNull(loaded("（2）").getWindow().findViewById(R.drawable.guide_call));

		Platform.launch(CallLogActivity.class, null);
		// The call log then holds one record naming the agent and the house.
		assertEquals(1, rows(R.id.record));
		assertEquals("张伟", text(R.id.agentName));
		assertEquals("望京花园", text(R.id.house_name));
	}

	@Test
	public void openedByIdAloneItLoadsAndFavouringAddsItAndASecondTapTakesItOut() {
		HouseInfoActivity a = Platform.launch(HouseInfoActivity.class, new Intent().putExtra("type", 2).putExtra("val", "BJ0003"));
		loaded("（1）");
		assertEquals("国贸公寓", text(R.id.communiy_name));
		click(R.id.to_store);
		// getCollect holds one favourite after the first tap and none after the second, and the
		// button's selected state follows.
		assertEquals(1, a.getCollect().length());
		assertTrue(a.findViewById(R.id.to_store).isSelected());
		click(R.id.to_store);
		assertEquals(0, a.getCollect().length());
		assertFalse(a.findViewById(R.id.to_store).isSelected());
	}

	@Test
	public void recentDealsAskALoggedOutUserToLogIn() throws Exception {
		// The three deals share one body: one dated today, one in dashed form and one in the past.
		// With no user logged in, the list is expected to show one row.
		String today = new SimpleDateFormat("yyyy年M月d日").format(new Date());
		JSONObject deal = new JSONObject("{rentPrice:4300,hoName:'1号楼',roomNum:2,hallNum:1,buildingArea:86,totalFloor:18}");
		JSONArray docs = new JSONArray().put(new JSONObject(deal.toString()).put("transDate", today))
				.put(new JSONObject(deal.toString()).put("transDate", "2013-09-12"))
				.put(deal.put("transDate", "2013年9月12日"));
		String record = new JSONObject().put("communityName", "望京花园").put("docs", docs).toString();
		Platform.launch(ComparePriceActivity.class, new Intent().putExtra("record", record));
		assertEquals(1, rows(R.id.compare_list));
		// The login button opens the login screen with requestCode 1.
		click(R.id.login_register);
		assertEquals(1, Platform.top(LoginActivity.class).getIntent().getIntExtra("requestCode", -1));
		// logged in, a community without deals is told so and not asked to log in
		BaseApplication.getInstance().getCurrentUser().userTelephone = "13800000000";
		// With a user phone set and an empty docs array, tag1 shows the no-data text.
		Platform.launch(ComparePriceActivity.class, new Intent().putExtra("record", "{communityName:'望京花园',docs:[]}"));
		assertEquals("暂无数据", text(R.id.tag1));
	}
}
