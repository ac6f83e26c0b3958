/*
 * Exercises the More screen and the screens it opens: stored favourites, history and call log,
 * nearby stores on a map and in a list, feedback, update checks, the picture switch, comments and
 * the prize web page. setUp reads stubs/server-data.json into data and picks one house from it, so
 * assertions compare screen text with values from that file; it also saves 北京 as the current city.
 * Tests start with Platform.launch and drive views with clicks, touches or service events sent
 * straight to the screen. Platform.pump or Platform.until then let the main looper, the activities
 * it starts and the ones it finishes settle before any check.
 */
package com.zalsavex.renter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.zalsavex.framework.event.EventListener;
import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.util.InternetResourceCache;
import com.zalsavex.renter.Platform;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.BrowserView;
import com.zalsavex.renter.view.HouseListActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private JSONObject data;
	private JSONObject house;

	@Before
	public void setUp() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), "UTF-8"));
		// The ninth EraHouseRent entry is the house the favourites and history tests store; the
		// call-log test replaces it with a houseRent entry.
		house = data.getJSONObject("solr").getJSONArray("EraHouseRent").getJSONObject(8);
		RenterUtil.getInstance().setCurrentCity("北京");
	}

	/** The entry lists the one stored house, with its own update date and no subway block, and its row opens the house. */
	private void listsAndOpens(MoreActivity more, int entry, int list) throws Exception {
		// The entry's click starts the list screen; after pump that screen is on top, so the list
		// id is looked up there.
		more.findViewById(entry).performClick();
		Platform.pump();
		ListView l = (ListView) Platform.top().findViewById(list);
		// getView with a null convertView builds row 0 fresh, without the ListView laying it out.
		View row = l.getAdapter().getView(0, null, l);
		assertEquals(house.getString("communityName"), ((TextView) row.findViewById(R.id.house_name)).getText().toString());
		// The expected time is the first ten characters of seUpdateTime, or of updateTime when
		// seUpdateTime is absent, plus a space; a 19-character timestamp is cut to its first 10.
		assertEquals(house.optString("seUpdateTime", house.optString("updateTime")).substring(0, 10) + " ", ((TextView) row.findViewById(R.id.time)).getText().toString());
		// Only rows that contain a subway block are checked, and in those rows the block must be
		// gone.
		if (row.findViewById(R.id.subwayContainer) != null)
			assertEquals(View.GONE, row.findViewById(R.id.subwayContainer).getVisibility());
		// Call-log rows open the house through an inner container; the other lists use the list's
		// item click.
		if (list == R.id.record)
			row.findViewById(R.id.house_info_container).performClick();
		else
			l.performItemClick(row, 0, 0);
		Platform.pump();
		// The house reaches HouseInfoActivity as JSON text in the data extra; matching ids shows
		// that the row's own house was passed.
		assertEquals(house.getString("id"), new JSONObject(Platform.top(HouseInfoActivity.class).getIntent().getStringExtra("data")).getString("id"));
	}

	@Test
	public void favouritesListAndOpenTheHouse() throws Exception {
		MoreActivity more = Platform.launch(MoreActivity.class, null);
		more.addCollect(house);
		listsAndOpens(more, R.id.collect, R.id.favorite);
	}

	@Test
	public void historyListsAndOpensTheHouse() throws Exception {
		MoreActivity more = Platform.launch(MoreActivity.class, null);
		more.addHistory(house);
		listsAndOpens(more, R.id.history, R.id.history);
	}

	@Test
	public void callLogListsAndOpensTheHouse() throws Exception {
		RenterUtil.getInstance().setCurrentCity("上海");
		house = data.getJSONObject("solr").getJSONArray("houseRent").getJSONObject(0);
		MoreActivity more = Platform.launch(MoreActivity.class, null);
		// A call record pairs the house under house with an agent entry under middle.
		more.addCall(new JSONObject().put("house", house).put("middle", data.getJSONObject("solr").getJSONArray("EraAgent").getJSONObject(0)));
		listsAndOpens(more, R.id.log, R.id.record);
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("name")).append(' ');
		return sb.toString().trim();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime, so each call is a separate event
		// at the given point.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static RemoteServer.JsonResponse badReply() {
		// {} parses as JSON but has none of the fields the screens read, which makes it a reply
		// they cannot use.
		RemoteServer.JsonResponse r = new RemoteServer.JsonResponse();
		r.response = "{}";
		return r;
	}

	@Test
	public void storesNearTheLocationAndForAKeywordAreTheServers() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// The fix and the geocoder's answer are set before the launch, so the map's first lookup
		// finds this point in 北京市.
		here.setLatitude(39.91);
		here.setLongitude(116.41);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setAddressLine(0, "东城区王府井");
		shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(address));
		Platform.launch(MoreActivity.class, null).findViewById(R.id.beside_homelink).performClick();
		Platform.pump();
		final HomelinkMapActivity map = Platform.top(HomelinkMapActivity.class);
		Platform.until(() -> map.homelinkList.size() > 0);
		// Exactly one store lies near the point.
		assertEquals(1, map.homelinkList.size());
		assertEquals("王府井店", map.homelinkList.get(0).get("name"));
		// the store's marker sits at the map's centre; its popup above it offers the call
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		// A down and an up at the same point make a tap. The first tap, 10 px above the centre,
		// opens the marker's popup, and the second, 55 px above, taps the popup.
		touch(mapView, MotionEvent.ACTION_DOWN, x, y - 10);
		touch(mapView, MotionEvent.ACTION_UP, x, y - 10);
		touch(mapView, MotionEvent.ACTION_DOWN, x, y - 55);
		touch(mapView, MotionEvent.ACTION_UP, x, y - 55);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button starts a dial intent without a component, which pump moves to
		// Platform.outside.
		Platform.pump();
		assertEquals("tel:010-65000001", Platform.outside.get(0).getDataString());
		// a reply that can't be read keeps the stores whose markers show
		map.onServiceEvent("RemoteServer_Rquest_WithOneHL", "RemoteServer_Event_RemoteServer_Success", badReply());
		// Tapping the marker again must still work after the bad reply, which shows the earlier
		// stores were kept.
		touch(mapView, MotionEvent.ACTION_DOWN, x, y - 10);
		touch(mapView, MotionEvent.ACTION_UP, x, y - 10);
		// the list shows the same stores; a keyword search finds the store by name
		map.findViewById(R.id.to_list).performClick();
		Platform.pump();
		final ListView list = (ListView) Platform.top().findViewById(R.id.homelink_list);
		// The adapter is set only once the list has its stores, so until waits for it.
		Platform.until(() -> list.getAdapter() != null);
		assertEquals("王府井店", names(list));
		// a reply that can't be read, like a keyword without a store, empties the list under a notice
		final BesideHomelinkActivity b = Platform.top(BesideHomelinkActivity.class);
		// The event goes straight to the screen's listener, which feeds it the bad reply without a
		// request.
		b.onServiceEvent("RemoteServer_Rquest_WithOneHL", "RemoteServer_Event_RemoteServer_Success", badReply());
		Platform.pump();
		// The notice text and the list count are joined, so a single assertion checks both.
		assertEquals("没有找到门店信息哦 0", ((TextView) b.findViewById(R.id.tag1)).getText() + " " + list.getCount());
		((EditText) b.findViewById(R.id.homelink_name)).setText("国贸");
		b.findViewById(R.id.determin).performClick();
		// findViewById returning null for tag1 means the notice view was taken out of the layout
		// once stores were found, not just hidden.
		Platform.until(() -> names(list).equals("国贸店") && b.findViewById(R.id.tag1) == null);
		((EditText) b.findViewById(R.id.homelink_name)).setText("无此店");
		b.findViewById(R.id.determin).performClick();
		// A keyword with no match brings the notice view back.
		Platform.until(() -> b.findViewById(R.id.tag1) != null);
		assertEquals(0, list.getCount());
		// back on the map, which opens where the list searched
		Platform.top().findViewById(R.id.map).performClick();
		Platform.pump();
		final HomelinkMapActivity map2 = Platform.top(HomelinkMapActivity.class);
		// The list passes its search point to the map as mLat, which must equal the fix's 39.91
		// within 1e-5.
		assertEquals(39.91, map2.getIntent().getDoubleExtra("mLat", 0), 1e-5);
		// a keyword search on the map does not stay on for a later drag
		Platform.until(() -> map2.homelinkList.size() > 0);
		((EditText) map2.findViewById(R.id.homelink_name)).setText("国贸");
		map2.findViewById(R.id.determin).performClick();
		// The first store's name changing to 国贸店 shows the keyword result has replaced the nearby
		// list.
		Platform.until(() -> "国贸店".equals(map2.homelinkList.get(0).get("name")));
		// dragged north, away from every store
		mapView = (MapView) map2.findViewById(R.id.bmapView);
		// The drag runs from 150 px above the centre to 150 px below, moving the view 300 px
		// north. The map then looks around its new centre, where the list must come back empty.
		touch(mapView, MotionEvent.ACTION_DOWN, x, y - 150);
		touch(mapView, MotionEvent.ACTION_MOVE, x, y);
		touch(mapView, MotionEvent.ACTION_MOVE, x, y + 150);
		touch(mapView, MotionEvent.ACTION_UP, x, y + 150);
		Platform.until(() -> map2.homelinkList.isEmpty());
		// An empty result after a drag shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// a map closed before its fix arrives gets none
		HomelinkMapActivity closed = Robolectric.buildActivity(HomelinkMapActivity.class).create().start().resume().pause().stop().destroy().get();
		Platform.pump();
		assertNull(closed.locationCity);
	}

	@Test
	public void feedbackReachesTheServerAndEmptyFieldsAreRefused() {
		Platform.launch(MoreActivity.class, null).findViewById(R.id.idea).performClick();
		Platform.pump();
		IdeaActivity idea = Platform.top(IdeaActivity.class);
		View send = idea.findViewById(R.id.finish);
		send.performClick();
		// An empty feedback text is refused with a toast before the contact field is checked.
		assertEquals(idea.getString(R.string.hint_plinput_idea), ShadowToast.getTextOfLatestToast());
		((EditText) idea.findViewById(R.id.idea)).setText("地图找房很好用");
		send.performClick();
		assertEquals(idea.getString(R.string.toast_plinput_contact), ShadowToast.getTextOfLatestToast());
		// Neither refusal has shown a dialog.
		assertNull(ShadowDialog.getLatestDialog());
		((EditText) idea.findViewById(R.id.contact_way)).setText("13800000000");
		send.performClick();
		// A complete form is sent and the screen finishes, which brings More back under the thanks
		// toast.
		Platform.until(() -> Platform.top() instanceof MoreActivity);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the update mark, then accepts the offer. */
	private static void offer(Activity a) {
		// The mark appears once the update check has its answer. The click then opens the offer,
		// whose positive button accepts it.
		final View icon = a.findViewById(R.id.has_new_version);
		Platform.until(() -> icon.getVisibility() == View.VISIBLE);
		a.findViewById(R.id.check_update).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Platform.pump();
	}

	@Test
	public void anOlderVersionIsOfferedTheDownloadAndTheLatestIsCurrent() throws Exception {
		String link = data.getJSONObject("version").getString("downloadlink");
		final MoreActivity more = Platform.launch(MoreActivity.class, null);
		File apk = new File(more.getExternalFilesDir(null), "RenterUpdate.apk"); // a former download
		// A file left by an earlier download must be deleted before the new download is queued.
		apk.createNewFile();
		offer(more);
		DownloadManager dm = (DownloadManager) more.getSystemService(Context.DOWNLOAD_SERVICE);
		assertFalse(apk.exists());
		// The first request queued with DownloadManager must point at the version data's link.
		assertEquals(link, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		// the house list's menu reads the reply as More does and opens the link
		more.startActivity(new Intent(more, HouseListActivity.class).putExtra("searchCondition", "{searchType:3,keyName:望京,moneyRands:[-1,-1],roomType:[-1,-1],decType:不限}"));
		// The house list, started with a keyword search condition, offers the update from its
		// menu. There, accepting opens the link as a view intent without a component, so the
		// intent lands in Platform.outside.
		Platform.pump();
		offer(Platform.top());
		assertEquals(link, Platform.outside.get(0).getDataString());
		// the latest version, once the server has answered, is told it is current
		shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionCode = data.getJSONObject("version").getInt("versionCode");
		// Setting the installed versionCode equal to the server's makes this build the latest. The
		// one-element array lets the inner listener record when the update request's event fires.
		final long[] answered = { 0 };
		((EventService) ServiceManager.getInstance().getService(EventService.description)).registerEventListener("RemoteServer_Rquest_AppUpdate", new EventListener() {
			public void onEvent(String id, Object p1, Object p2) {
				answered[0] = System.currentTimeMillis();
			}
		});
		MoreActivity latest = Platform.launch(MoreActivity.class, null);
		// The wait goes on 500 ms past the answer, so the screen's own handling of that answer has
		// run before the mark is checked.
		Platform.until(() -> answered[0] != 0 && System.currentTimeMillis() > answered[0] + 500);
		assertEquals(View.INVISIBLE, latest.findViewById(R.id.has_new_version).getVisibility());
		latest.findViewById(R.id.check_update).performClick();
		assertEquals("没有检测到新版本", ShadowToast.getTextOfLatestToast());
	}

	private static void wifi(boolean on) {
		Context app = RuntimeEnvironment.getApplication();
		// The Wi-Fi network is marked connected or disconnected and the connectivity broadcast is
		// sent, so receivers re-read the state; pump delivers the broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Platform.pump();
	}

	@Test
	public void withThePictureSwitchOffAndNoWifiNoPictureDownloads() throws Exception {
		String url = RenterUtil.BASEIMAGEURL + house.getJSONArray("smallPicPaths").getString(0);
		// The switch starts on, and the click below turns it off. The first picture's cached copy
		// is removed, so a download would show up in the cache.
		RenterUtil.getInstance().setPictureSwitch(true);
		MoreActivity more = Platform.launch(MoreActivity.class, null);
		InternetResourceCache.getInstance().removeCachedData(url);
		more.addHistory(house);
		more.findViewById(R.id.picture_switch).performClick();
		wifi(false);
		// the house list keeps the choice when it comes to the front
		more.startActivity(new Intent(more, HouseListActivity.class));
		Platform.pump();
		Activity list = Platform.top(HouseListActivity.class);
		list.findViewById(R.id.history).performClick();
		final long end = System.currentTimeMillis() + 1500;
		// The test pumps for 1.5 s, enough time for a download to start, and the cache must still
		// have no file for the url.
		Platform.until(() -> System.currentTimeMillis() > end);
		assertNull(InternetResourceCache.getInstance().getCacheFilename(url));
		Platform.top(ScanHistoryActivity.class).finish();
		// With Wi-Fi back, the row's picture loads even though the switch is off.
		wifi(true);
		list.findViewById(R.id.history).performClick();
		Platform.pump();
		final ListView l = (ListView) Platform.top().findViewById(R.id.history);
		// The picture gets a drawable once its download has finished.
		Platform.until(() -> ((ImageView) l.getChildAt(0).findViewById(R.id.house_picture)).getDrawable() != null);
	}

	@Test
	public void aCommentLackingTheAgentsPhotoAndMobileIsListedWithTheRest() throws Exception {
		JSONArray docs = data.getJSONObject("solr").getJSONArray("EraHouseComment");
		// The first comment loses its agent photo and mobile fields, yet the adapter must still
		// count every comment.
		docs.getJSONObject(0).remove("agentPhotoPath");
		docs.getJSONObject(0).remove("agentMobile");
		// The comments reach the screen as JSON text, holding docs, in the commentData extra.
		Platform.launch(MoreCommentActivity.class, new Intent().putExtra("commentData", new JSONObject().put("docs", docs).toString()));
		assertEquals(docs.length(), ((ListView) Platform.top().findViewById(R.id.comment_list)).getAdapter().getCount());
	}

	@Test
	public void thePrizePageShowsItsProgressReloadsAfterAnErrorAndHandsTheLoginOver() throws Exception {
		MorePrizeActivity prize = Platform.launch(MorePrizeActivity.class, null);
		BrowserView browser = (BrowserView) prize.findViewById(R.id.browser);
		WebView web = (WebView) browser.getChildAt(0);
		// The bridge object registered as mNative is taken from the WebView, so its methods can be
		// called as the page would call them.
		final BrowserView.MyJavascript page = (BrowserView.MyJavascript) shadowOf(web).getJavascriptInterface("mNative");
		// the page asks on the bridge's thread for a progress dialog, then hides it
		Thread t = new Thread(() -> page.showProgressDialog(0, "", "加载中"));
		// Calls made on another thread reach the UI through the main looper, so pump is needed
		// before the dialog shows.
		t.start();
		t.join();
		Platform.pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		t = new Thread(page::hideProgressDialog);
		t.start();
		t.join();
		Platform.pump();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the page fails; the error view's button loads it again
		Button retry = new Button(prize);
		retry.setId(1);
		browser.setErrorView(retry, 1);
		// An error for the page's url followed by a load elsewhere means the retry must load
		// prize.url again rather than reload the current page.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", prize.url);
		web.loadUrl("about:blank");
		retry.performClick();
		Platform.pump();
		assertEquals(prize.url, shadowOf(web).getLastLoadedUrl());
		assertTrue(prize.url.startsWith("https://"));
		// a service page is asked for with the app's user agent
		browser.loadUrl("http://service.example/");
		// Requests from the browser carry a user agent that begins with the app's package name.
		assertTrue(web.getSettings().getUserAgentString().startsWith(prize.getPackageName()));
		// gogo is the page's login call, and after pump LoginActivity must be in front.
		page.gogo();
		Platform.pump();
		Platform.top(LoginActivity.class);
	}
}
