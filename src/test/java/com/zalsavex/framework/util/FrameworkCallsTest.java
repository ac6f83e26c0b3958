/*
 * Exercises framework utilities and services directly, outside any screen. It covers URI building,
 * the polyline and split-content codecs, map points, serialization, storage, events, logging,
 * HTTP, caching, network statistics, receivers, custom buttons and the activity ready callback. A
 * TransactionServiceHost is built and created before each test, and the service-backed tests fetch
 * their services from it by description. The event tests share one listener that records each
 * event as a string on a blocking queue. nextEvent drains that queue with a timeout, so tests wait
 * for delivery instead of expecting it at once.
 */
package com.zalsavex.framework.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.zalsavex.framework.BaseActivity;
import com.zalsavex.framework.event.EventListener;
import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.geo.MapHelper;
import com.zalsavex.framework.geo.MapIntegerPoint;
import com.zalsavex.framework.http.HttpListener;
import com.zalsavex.framework.http.HttpService;
import com.zalsavex.framework.http.NetworkWatcher;
import com.zalsavex.framework.log.LogService;
import com.zalsavex.framework.model.ClockMessage;
import com.zalsavex.framework.net.NetHandler;
import com.zalsavex.framework.net.NetResponse;
import com.zalsavex.framework.net.NetworkWatch;
import com.zalsavex.framework.receiver.StartReceiver;
import com.zalsavex.framework.receiver.TimeTickerReceiver;
import com.zalsavex.framework.service.WeatherSetting;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.framework.transaction.TransactionServiceHost;
import com.zalsavex.framework.view.EntryInfosButton;
import com.zalsavex.framework.view.EntryTitleNumberButton;
import com.zalsavex.stubserver.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

/** The framework's public calls that no screen makes, each through its own calls. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkCallsTest {

	/**
	 * Rebuilt before each test, so each test gets a new host object to take its services and
	 * storage service from.
	 */
	private TransactionServiceHost host;
	/**
	 * Events the shared listener received, oldest first; the field shares its name with the
	 * events() method, which returns the event service instead.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Joins id, object and param with single spaces; Java string concatenation turns a null
	 * argument into the word null.
	 */
	private final EventListener listener = new EventListener() {
		public void onEvent(String eventid, Object object, Object param) {
			events.add(eventid + " " + object + " " + param);
		}
	};

	@Before
	public void startHost() {
		host = Robolectric.buildService(TransactionServiceHost.class).create().get();
	}

	private EventService events() {
		return (EventService) host.getService(EventService.description);
	}

	/**
	 * Waits up to ten seconds for the next recorded event and fails with "no event" rather than
	 * returning null.
	 */
	private String nextEvent() throws InterruptedException {
		String e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		return e;
	}

	@Test
	public void uriBuilderWritesQueryAndClones() {
		// One address carries user info, a port, a doubled slash, an existing query and a
		// fragment, so a single string shows how each part survives.
		URIBuilder b = new URIBuilder("http://u:p@h.example:8080/solr//x/select?start=0#top");
		// Highlight queries are joined into q with +AND+, an array value becomes a range such as
		// roomNum:1+TO+3, and the null value adds nothing; name's space is written as + in a=b
		// form.
		b.getPath().putHLQuery("*").putHLQuery("roomNum", new String[] { "1", "3" }).putHLQuery("hdName", (String) null)
				.putParameter("name", "a b").putParameter("sort", "price asc");
		// Printing a clone checks that the copy keeps the query and parameters set on the
		// original.
		String s = b.clone().toString();
		// The doubled slash in the path comes out as one, and q is written first in the query.
		assertTrue(s, s.startsWith("http://u:p@h.example:8080/solr/x/select?q=*+AND+roomNum:1+TO+3&"));
		assertTrue(s, s.contains("&name=a+b") && s.contains("&sort=price asc") && s.contains("&start=0"));
		// wt=json is appended last in the query, before the fragment, even when never set, as the
		// bare address below shows too.
		assertTrue(s, s.endsWith("&wt=json#top"));
		assertEquals("http://h/a?wt=json", new URIBuilder("http://h/a").toString());
		// Escapes already in the input stay as written, so x keeps 1%262 and is not split at a
		// decoded ampersand.
		s = new URIBuilder("http://h/a%20b?x=1%262&y=%3D").toString();
		assertTrue(s, s.startsWith("http://h/a%20b?") && s.contains("x=1%262") && s.contains("y=%3D") && !s.contains("&2"));
		try {
			// An unescaped space makes the address malformed, and the constructor must throw
			// IllegalArgumentException.
			new URIBuilder("http://h/a b");
			fail("a malformed uri gave a builder");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void polylineRoundTrips() {
		Vector<Point> pts = new Vector<Point>(Arrays.asList(new Point(1163456, 3992345), new Point(1163400, 3992400),
				new Point(1163400, 4062400)));
		// Encoding then decoding must give back equal points in the same order; the third point
		// differs from the second by 70000 in y, a much larger step than between the first two.
		assertEquals(pts, PolylineCodec.decodePolyline(PolylineCodec.encodePolyline(pts)));
	}

	@Test
	public void splitContentParsesHeadAndRows() throws Exception {
		// Between the |$#| and |#$| markers come a version, the column count and then fields. With
		// two columns, "a,b" and "c" form the head and "d" and "e" one row. The lone "f" fills no
		// complete row and is left out, and text outside the markers is ignored.
		JSONObject o = new SplitContentParser("x|$#|1.0|2|a,b|c|d|e|f|#$|g", 2).parseToJSONObject();
		assertEquals(2, o.getInt("col"));
		assertEquals(1, o.getInt("row"));
		assertEquals("[\"a,b\",\"c\"]", o.getJSONArray("head").toString());
		assertEquals("[[\"d\",\"e\"]]", o.getJSONArray("rowdata").toString());
		// Without the markers no table is found and row reads -1.
		assertEquals(-1, new SplitContentParser("x|y", 2).parseToJSONObject().getInt("row"));
		// Spaces around the column count still give 2.
		assertEquals(2, new SplitContentParser("x|$#|1.0| 2 |a,b|c|#$", 2).parseToJSONObject().getInt("col"));
	}

	@Test
	public void geoPointsAndMapHelper() {
		MapIntegerPoint bj = new MapIntegerPoint(11640740, 3990420);
		assertEquals("bef", MapIntegerPoint.garble(123));
		// A point's garbled string decodes back to the same integer longitude and latitude, while
		// a lone garbled number is not a point and gives null.
		MapIntegerPoint back = MapIntegerPoint.getUngarblePoint(bj.getGarbleString());
		assertEquals(11640740, back.longitude);
		assertEquals(3990420, back.latitude);
		assertNull(MapIntegerPoint.getUngarblePoint("bef"));
		// The distance is only checked to within 500 of 113700.
		assertEquals(113700, bj.getDistance(new MapIntegerPoint(11720090, 3908420)), 500);
		// Integer coordinates are scaled by 100000: 3990420 gives 39.9042.
		assertEquals(39.9042, bj.toMapDoublePoint().latitude, 1e-9);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("n", "2.5");
		m.put("b", "TRUE");
		m.put("z", null);
		// A key present with a null value reads as an empty string, an absent key as null. Numbers
		// parse from strings, an absent number reads as 0, and TRUE in capitals reads as true.
		assertEquals("", MapHelper.getString(m, "z"));
		assertNull(MapHelper.getString(m, "x"));
		assertEquals(2.5, MapHelper.getNumber(m, "n").doubleValue(), 0);
		assertEquals(0, MapHelper.getNumber(m, "x").intValue());
		assertTrue(MapHelper.getBoolean(m, "b"));
	}

	@Test
	public void clockMessageSerializesWithNestedMessages() throws Exception {
		// A message holding a child is written with Java serialization and read back, so every
		// nested type must be serializable; a new message has type TYPE_BASE.
		ClockMessage m = new ClockMessage();
		ClockMessage child = new ClockMessage();
		child.baseMessage = "hi";
		m.messages.add(child);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(m);
		ClockMessage read = (ClockMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("hi", read.messages.get(0).baseMessage);
		assertEquals(ClockMessage.TYPE_BASE, read.getType());
	}

	@Test
	public void simpleStorageCommitsRollsBackAndDeletes() {
		// Puts stay invisible to get until commit, and rollback drops puts made since the last
		// commit, so only a survives closing and reopening the store.
		SimpleStorageService serv = host.getStorageServ();
		SimpleStorage s = serv.openStorage("t");
		s.put("a", "1");
		assertNull(s.get("a"));
		s.commit();
		s.put("b", "2");
		s.rollback();
		s.commit();
		s.close();
		s = serv.openStorage("t");
		assertEquals("1", s.get("a"));
		assertNull(s.get("b"));
		s.close();
		// After deleteStorage, reopening the same name yields no entries, and getStringDefault
		// falls back to its default.
		serv.deleteStorage("t");
		assertEquals("none", serv.openStorage("t").getStringDefault("a", "none"));
	}

	@Test
	public void eventServiceDeliversUntilUnregistered() throws Exception {
		// signEvent returns how many listeners it reached: one while registered, none once the
		// handle from registration is used to unregister.
		int handle = events().registerEventListener("e", listener);
		assertEquals(1, events().signEvent("e", "a", "b"));
		assertEquals("e a b", nextEvent());
		events().unregisterEventListener("e", handle);
		assertEquals(0, events().signEvent("e", "a", "b"));
	}

	@Test
	public void logServiceWritesFromItsLevelUp() throws Exception {
		LogService log = (LogService) host.getService(LogService.description);
		// Level 3 is the threshold: the level 2 line is dropped and the level 3 line is written to
		// the log file.
		log.setLevel(3);
		log.log(2, "T", "low");
		log.log(3, "T", "high");
		String text = new String(Files.readAllBytes(Paths.get(log.getLogFileName())), "UTF-8");
		assertTrue(text, text.contains("T: high") && !text.contains("low"));
		// The log file and its directory are deleted, then a plain file is created at the
		// directory's path before a new LogService logs. The test expects that message as the
		// second Android log entry for tag T, and removes the plain file at the end.
		File dir = new File(log.getLogFileName()).getParentFile();
		new File(log.getLogFileName()).delete();
		dir.delete();
		dir.createNewFile();
		new LogService().log(3, "T", "no file");
		assertEquals("no file", ShadowLog.getLogsForTag("T").get(1).msg);
		dir.delete();
	}

	@Test
	public void httpServiceRunsQueuedRequestsSideBySide() throws Exception {
		StubServer.start();
		// Each result counts the latch down, then waits up to five seconds for the other. Both
		// waits succeed only while both results are being delivered at once. If the service ran
		// the requests one after another on one thread, the first callback would block and report
		// false.
		final CountDownLatch both = new CountDownLatch(2);
		final BlockingQueue<Boolean> met = new LinkedBlockingQueue<Boolean>();
		HttpListener l = new HttpListener() {
			public void result(int status, Map<String, String> headers, byte[] data) {
				both.countDown();
				try {
					met.add(both.await(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
				}
			}
		};
		HttpService http = (HttpService) host.getService(HttpService.description);
		http.request("http://img.rental.example/a.png", "get", null, null, l, false);
		http.request("http://img.rental.example/a.png", "get", null, null, l, false);
		// Each poll waits up to twenty seconds for one callback's outcome; true means it saw the
		// other request finish within its own wait.
		assertEquals(true, met.poll(20, TimeUnit.SECONDS));
		assertEquals(true, met.poll(20, TimeUnit.SECONDS));
		// A pool of one whose factory throws checks that a failed alloc passes the exception out
		// and keeps the free count at one, so the slot is not lost.
		ReusablePool<Object> pool = new ReusablePool<Object>(1, new Factory<Object>() {
			public Object newInstance() {
				throw new IllegalStateException("no element");
			}

			public void init(Object o) {
			}

			public void uninit(Object o) {
			}
		});
		try {
			pool.alloc();
			fail("alloc gave a null element");
		} catch (IllegalStateException e) {
		}
		assertEquals(1, pool.getFreeCount());
	}

	@Test
	public void weatherSettingDeletesTheCityGiven() {
		SimpleStorageService serv = host.getStorageServ();
		WeatherSetting w = new WeatherSetting();
		// update reads the saved settings from storage. autoUpdate and the period are set between
		// update and the first addCity, and a later read gets them back, so the city calls save
		// them as well.
		w.update(null, serv);
		w.autoUpdate = true;
		w.updateperiod = 900000;
		w.addCity(null, serv, "北京");
		w.addCity(null, serv, "上海");
		// deleteCity returns true when the named city was listed.
		assertTrue(w.deleteCity(null, serv, "上海"));
		w.addCity(null, serv, "北京");
		w.deleteCity(null, serv, "北京");
		// The read-back list still holds the first city, which was added twice and deleted once,
		// followed by the default entry, which stays selected.
		WeatherSetting read = new WeatherSetting();
		read.update(null, serv);
		assertArrayEquals(new String[] { "北京", "当前城市" }, read.settedCitys);
		assertEquals("当前城市", read.settedCitySelected);
		assertTrue(read.autoUpdate);
		assertEquals(900000, read.updateperiod);
	}

	@Test
	public void netHandlerAndResourceCacheFetchFromTheServer() throws Exception {
		StubServer.start();
		// Request headers for a GET are passed as a JSON object string.
		NetHandler net = new NetHandler(null);
		String png = "http://img.rental.example/a.png";
		NetResponse ok = net.doHttpGet(png, "{\"Accept\":\"image/png\"}");
		assertEquals(NetResponse.OK, ok.code);
		// A POST to a path the server lacks yields 404, and a host that cannot be resolved yields
		// code 500 with an empty headers object in the JSON form.
		assertEquals(404, net.doHttpPost("http://mobile.rentals.example/none", null, "x").code);
		JSONObject failed = net.doHttpGet("http://unknown.invalid/", null).toJSONObject();
		assertEquals(500, failed.getInt("code"));
		assertEquals(0, failed.getJSONObject("headers").length());

		HttpService http = (HttpService) host.getService(HttpService.description);
		InternetResourceCache cache = InternetResourceCache.getInstance();
		// The first caching of an address returns true and writes the same bytes the plain GET
		// returned. A second call for the same address returns false, and a 404 reply leaves no
		// cache entry.
		assertTrue(cache.cacheHttpResource(png, "get", null, null, null, true, http));
		String file = cache.getCacheFilename(png);
		assertArrayEquals(ok.resultBytes, Files.readAllBytes(Paths.get(file)));
		assertFalse(cache.cacheHttpResource(png, "get", null, null, null, true, http));
		cache.cacheHttpResource("http://mobile.rentals.example/none", "get", null, null, null, true, http);
		assertNull(cache.getCacheFilename("http://mobile.rentals.example/none"));
		// A new cache instance that loads from storage finds the same file name, so the
		// address-to-file mapping is kept in storage and not only in memory.
		InternetResourceCache restarted = new InternetResourceCache();
		restarted.loadCache(host.getStorageServ());
		assertEquals(file, restarted.getCacheFilename(png));
	}

	@Test
	public void networkWatcherPublishesScoresAndWarns() throws Exception {
		// Info and warning events both reach the shared listener, and the two received are sorted
		// so the checks do not depend on arrival order.
		events().registerEventListener("com.brotherly.framework.event.network.info", listener);
		events().registerEventListener("com.brotherly.framework.event.network.warning", listener);
		NetworkWatcher w = new NetworkWatcher();
		// Of four tasks, two failed, one threw and one completed. The expected failed_score 0.5
		// and exception_score 0.25 fit two and one of four, and the score 0.75 is their sum.
		w.reportUpload(10);
		w.reportFailedTask();
		w.reportFailedTask();
		w.reportExceptionTask();
		w.reportCompleteTask();
		w.onTimer();
		List<String> got = new ArrayList<String>(Arrays.asList(nextEvent(), nextEvent()));
		java.util.Collections.sort(got);
		// Both strings start with the same event id prefix, so after sorting the info event,
		// carrying the upload count and score, comes before the warning.
		assertTrue(got.get(0), got.get(0).contains("\"uploadBytes\":10") && got.get(0).contains("\"score\":0.75"));
		assertTrue(got.get(1), got.get(1).contains("warning {\"score\":0.75,\"failed_score\":0.5,\"exception_score\":0.25}"));
		// The next period holds one completed task, so the expected score is 0.0 and no warning
		// may arrive within half a second.
		w.reportCompleteTask();
		w.onTimer();
		assertTrue(nextEvent().contains("\"score\":0.0"));
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void networkWatchCountsTrafficFromInit() {
		// Received totals are set before Init and raised after it. 1500 minus 1000 gives 500 in
		// all, and the mobile count 200 minus 0 gives 200. The remaining 300 is counted as wifi.
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setMobileRxBytes(0);
		NetworkWatch.Init(host);
		ShadowTrafficStats.setTotalRxBytes(1500);
		ShadowTrafficStats.setMobileRxBytes(200);
		NetworkWatch.Watch();
		// The test reads today's counts from the last slot of the day array, MAX_DAY - 1.
		NetworkWatch.DateItem today = NetworkWatch.getNetDate()[NetworkWatch.MAX_DAY - 1];
		assertEquals(500, today.systemAll);
		assertEquals(200, today.systemGprs);
		assertEquals(300, today.systemWifi);
		assertEquals(500, NetworkWatch.curMonthData.systemAll);
		// After Exit and a second Init with unchanged traffic totals, the day and month totals
		// still read 500.
		NetworkWatch.Exit();
		NetworkWatch.Init(host);
		assertEquals(500, NetworkWatch.getNetDate()[NetworkWatch.MAX_DAY - 1].systemAll);
		assertEquals(500, NetworkWatch.curMonthData.systemAll);
	}

	@Test
	public void receiversTakeTheirBroadcastsAndButtonsInflate() {
		Context app = RuntimeEnvironment.getApplication();
		// Each receiver is called directly with its broadcast intent. StartReceiver's expected
		// message is its second log entry under its tag, and TimeTickerReceiver's is its first.
		new StartReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		new TimeTickerReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		assertEquals("ValentineClock Start", ShadowLog.getLogsForTag(StartReceiver.TAG).get(1).msg);
		assertTrue(ShadowLog.getLogsForTag(TimeTickerReceiver.TAG).get(0).msg.startsWith("Current Time:"));
		final List<View> clicked = new ArrayList<View>();
		// Both buttons take their text from an XML attribute set and must keep standard click
		// handling, so two clicks are recorded.
		for (Button b : new Button[] {
				new EntryInfosButton(app, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "3").build()),
				new EntryTitleNumberButton(app, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "3").build()) }) {
			assertEquals("3", b.getText().toString());
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clicked.add(v);
				}
			});
			b.performClick();
		}
		assertEquals(2, clicked.size());
	}

	/**
	 * Counts onAllReady calls so the test can see how often the base activity fires it.
	 */
	public static class Screen extends BaseActivity {
		int ready;

		public void onAllReady() {
			ready++;
		}
	}

	@Test
	public void screenGetsOnAllReadyOnce() {
		// setup drives the activity from creation to visible, giving one onAllReady call; a later
		// pause and resume must not add another.
		ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
		assertEquals(1, c.get().ready);
		c.pause().resume();
		assertEquals(1, c.get().ready);
	}
}
