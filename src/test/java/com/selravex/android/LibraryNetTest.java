/*
 * Tests the networking and image-cache library against a local HttpServer that counts every
 * request in hits: /img and /slow answer with an 8×8 PNG, /slow after half a second, and any other
 * path with hello. Each test starts a fresh server, so counts begin at zero. Requests complete
 * asynchronously, so tests wait through Platform.until for a callback or a drawable, then compare
 * hit counts to tell network answers from cached ones.
 */
package com.selravex.android;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.selravex.android.net.CacheType;
import com.selravex.android.net.ConnectedReceiver;
import com.selravex.android.net.HttpHandler;
import com.selravex.android.net.HttpRequestType;
import com.selravex.android.net.SampleHttpHandler;
import com.selravex.android.net.cache.HttpDataCache;
import com.selravex.android.widget.ImageLoaderHelper;
import com.selravex.android.widget.ZoomImageView;
import com.selravex.android.widget.util.DiskCache;
import com.selravex.android.widget.util.SelraVexHttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalsavex.renter.Platform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryNetTest {
	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	private String root;

	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] image = png.toByteArray();
		// Port 0 lets the system pick a free port, read back into root below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			if (ex.getRequestURI().getPath().equals("/slow")) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			// matches covers the whole path, so only exactly /img or /slow receive the image.
			byte[] body = ex.getRequestURI().getPath().matches("/img|/slow") ? image : "hello".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// A thread pool keeps /slow's sleep from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String request(String url) {
		final AtomicReference<String> got = new AtomicReference<String>();
		SampleHttpHandler h = new SampleHttpHandler(RuntimeEnvironment.getApplication());
		h.setRequest(url, HttpRequestType.GET);
		h.setCache(true, CacheType.ONE_HOUR);
		h.setHttpHandlerListener(new HttpHandler.HttpHandlerListener() {
			public void onResponse(int code, String msg, byte[] data) {
				// The suffix marks replies whose message starts with "Http catch", letting the
				// assertion tell a cache answer from a network one.
				got.set(code + " " + new String(data) + (msg.startsWith("Http catch") ? " cached" : ""));
			}

			public void onHeaderResponse(Header[] headers, String url) {
			}
		});
		h.execute();
		Platform.until(() -> got.get() != null);
		return got.get();
	}

	@Test
	public void requestReturnsBodyThenComesFromCache() {
		assertEquals("200 hello", request(root + "/text?a=1"));
		assertEquals("200 hello cached", request(root + "/text?a=1"));
		// A single hit proves the second identical URL, query included, never reached the server.
		assertEquals(1, hits.get());
	}

	private ZoomImageView load() {
		ZoomImageView v = new ZoomImageView(RuntimeEnvironment.getApplication(), root + "/img");
		v.setFixed(false, 0);
		Platform.until(() -> v.getDrawable() != null);
		return v;
	}

	@Test
	public void imageLandsInViewThenComesFromDiskCache() {
		load();
		load();
		assertEquals(1, hits.get());
		// Both loads share one file under the cache's net directory.
		assertEquals(1, new File(RuntimeEnvironment.getApplication().getCacheDir(), "net").list().length);
	}

	@Test
	public void diskCacheIsKeptOnlyWhenAsked() {
		for (int i = 0; i < 2; i++) {
			final AtomicReference<byte[]> got = new AtomicReference<byte[]>();
			SelraVexHttpHandler h = new SelraVexHttpHandler(RuntimeEnvironment.getApplication());
			// With the disk cache off, each of the two runs must reach the server.
			h.enableDiskCache(false, 0);
			h.setRequest(root + "/text", 0);
			h.setResponseCallback(data -> got.set(data));
			h.execute();
			Platform.until(() -> got.get() != null);
		}
		assertEquals(2, hits.get());
	}

	/** Lets a second pass of requests come back, pumping the main looper meanwhile. */
	private static void settle() {
		// 1500 ms is three times /slow's delay, room for a late reply to arrive if it would be
		// delivered.
		final long end = System.currentTimeMillis() + 1500;
		Platform.until(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void imageLoaderDeliversOnlyItsNewestUnreleasedRequest() {
		final List<Drawable> got = new ArrayList<Drawable>();
		ImageLoaderHelper h = new ImageLoaderHelper(new ImageLoaderHelper.ImageLoadTarget() {
			public void finish(Drawable image) {
				got.add(image);
			}

			public Context getContext() {
				return RuntimeEnvironment.getApplication();
			}
		});
		// /img replaces the pending /slow?a, so only one drawable may arrive even though both
		// requests are answered.
		h.loadImage(root + "/slow?a");
		h.loadImage(root + "/img");
		settle();
		assertEquals(1, got.size());
		h.loadImage(root + "/slow?b");
		// Released while /slow?b is still pending, so its reply must not be delivered.
		h.release();
		settle();
		assertEquals(1, got.size());
	}

	@Test
	public void connectivityReceiverRegistersAgainAfterADestroy() {
		// Clears the singleton so getInstance builds a receiver bound to this test's application.
		ReflectionHelpers.setStaticField(ConnectedReceiver.class, "mConnectedReceiver", null);
		Application app = RuntimeEnvironment.getApplication();
		ConnectedReceiver r = ConnectedReceiver.getInstance(app);
		r.startUsingNetworkFeature();
		r.destroy();
		r.startUsingNetworkFeature();
		// Matching by name prefix also counts inner receiver classes; exactly one must be
		// registered after the second start.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver.getClass().getName().startsWith(ConnectedReceiver.class.getName())).count());
	}

	@Test
	public void cachesLogAFailedWriteAndLeaveNoPartialFile() {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "w");
		dir.mkdirs();
		// Each cache is given a plain Object and expected to fail the write, leaving no file in
		// dir and one log line under its tag.
		DiskCache.getInstance(dir).put("a", new Object());
		HttpDataCache.getInstance(dir).saveData("b", new Object());
		assertEquals(0, dir.list().length);
		assertEquals(1, ShadowLog.getLogsForTag("DiskCache").size());
		assertEquals(1, ShadowLog.getLogsForTag("HttpDataCache").size());
	}
}
