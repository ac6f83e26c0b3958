package com.selravex.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import com.selravex.android.net.CacheType;
import com.selravex.android.net.HttpHandler;
import com.selravex.android.net.HttpRequestType;
import com.selravex.android.net.SampleHttpHandler;
import com.selravex.android.widget.ZoomImageView;
import com.sun.net.httpserver.HttpServer;
import com.zalsavex.renter.Platform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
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
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] body = ex.getRequestURI().getPath().equals("/img") ? image : "hello".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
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
		assertEquals(1, new File(RuntimeEnvironment.getApplication().getCacheDir(), "net").list().length);
	}
}
