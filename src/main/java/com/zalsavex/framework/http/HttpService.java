/*
 * Runs HTTP requests with Apache HttpClient, either on the calling thread or on a bounded pool,
 * and reports each outcome to an HttpListener. request builds the method object, adds the caller's
 * headers plus a default JSON content-type, and executes it. It feeds byte counts and outcomes
 * into the NetworkWatcher singleton, inflates gzip bodies, and passes any state header to
 * EventService as events. A task the pool refuses is answered with status 504, and a failed
 * execution with status 500; both come with no headers or body.
 */
package com.zalsavex.framework.http;

import android.util.SparseArray;

import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.log.LogService;
import com.zalsavex.framework.service.IService;
import com.zalsavex.framework.service.ServiceHost;
import com.zalsavex.framework.transaction.TransactionServiceHost;
import com.zalsavex.renter.util.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HttpService implements IService
{
	/**
	 * Key passed to a service host's getService to obtain this service.
	 */
	public static final String description = "com.brotherly.framework.http.HTTP";

	protected ThreadPoolExecutor threadPool;
	protected HttpParams params;
	protected ServiceHost host;
	/**
	 * Providers keyed by each one's hashCode, which is also the stub returned to the caller.
	 */
	protected SparseArray<StateProvider> providers;

	/**
	 * Pool task that can also answer its own listener when the pool refuses it.
	 */
	protected interface HttpTask extends Runnable {
		public void rejectedHttpTask(int status, Map<String, String> reponse_headers, byte data[]);
	}

	/**
	 * The pool calls this when its 300-slot queue is full or it has been shut down. An HttpTask
	 * gets status 504 with null headers and body, and any other Runnable is dropped without
	 * notice.
	 */
	protected static class HttpRejectedExecutionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r,
				ThreadPoolExecutor executor) {
			if(r instanceof HttpService.HttpTask) {
				((HttpTask)r).rejectedHttpTask(504, null, null);
			}
		}

	}

	/**
	 * Decodes the whole body as UTF-8; any failure gives an empty string.
	 */
	protected static String getContent(HttpEntity en)	{
		String content = "";
		try {
			content =  new String(getContentBytes(en), "utf-8");
		} catch (Exception e) {
		}

		return content;
	}

	/**
	 * Reads the whole entity into memory and closes its stream; getContentStream wraps these same
	 * bytes.
	 */
	protected static byte[] getContentBytes(HttpEntity en) throws IOException	{
		InputStream in = en.getContent();
		byte content[] = FileSystem.readBytes(in);
		in.close();
		return content;
	}

	protected static InputStream getContentStream(HttpEntity en) throws IOException {
		byte content[] = getContentBytes(en);
		return new ByteArrayInputStream(content);
	}

	/**
	 * Buffers the raw compressed body first and then inflates all of it with GZIPInputStream; a
	 * body that is not in gzip format throws IOException.
	 */
	protected static byte[] getGzipContentBytes(HttpEntity en) throws IOException
	{
		byte content[];
		GZIPInputStream gz;
		InputStream in = en.getContent();
		gz = new GZIPInputStream(new ByteArrayInputStream(FileSystem.readBytes(in)));
		content = FileSystem.readBytes(gz);
		gz.close();
		in.close();
		return content;
	}

	public HttpService(ServiceHost host)
	{
		this.host = host;
		providers = new SparseArray<StateProvider>();
		// At most 3 requests run at once and up to 300 more wait; idle threads end after 1 s
		// because core threads may time out.
		threadPool = new ThreadPoolExecutor(3, 3, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(300), new HttpRejectedExecutionHandler());
		threadPool.allowCoreThreadTimeOut(true);
		params = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 20 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpProtocolParams.setUserAgent(params, "HomeLink 4.0");
	}

	/**
	 * Creates a new client on each call. Any exception, including a timeout, is logged and becomes
	 * a null response, which request reports as status 500.
	 */
	protected HttpResponse execute(HttpUriRequest request, LogService log)
	{
		HttpResponse response;

		response = null;

		try{
			HttpClient client = new DefaultHttpClient(params);
			response = client.execute(request);
		}catch (Exception e) {
			log(log, 5, "Http Service", String.format("exceptoin of execute http: %s", e.toString()));
			e.printStackTrace();
		}

		return response;
	}

	@Override
	public void init() {
	}

	/**
	 * Failures in logging, including a null log service, are swallowed so they never affect a
	 * request.
	 */
	protected void log(LogService log, int type, String title, String content)
	{
		try {
			log.log(type, title, content);
		} catch (Exception e) {
		}
	}

	/**
	 * Parses the header value as a JSON object and signals each name/state pair twice, passing the
	 * name as the object and the value's text as the param. For {"login":"1"}, both the state id
	 * with ".login" appended and the plain state id are signalled with ("login", "1").
	 */
	@SuppressWarnings("unchecked")
	protected void parseState(String content)
	{
		JSONObject obj = null;

		try {
			obj = (JSONObject) new JSONParser().parse(content);
		} catch (Exception e) {
		}

		String name, state;
		EventService eventServ = (EventService)host.getService(EventService.description);
		Set<Map.Entry<String,Object>> set = obj.entrySet();
		for (Iterator<Map.Entry<String, Object>> iterator = set.iterator(); iterator.hasNext();) {
			Entry<String, Object> entry = iterator.next();
			name = entry.getKey().toString();
			state = entry.getValue().toString();

			String global_event_id = "com.brotherly.framework.state";
			String event_id = String.format("com.brotherly.framework.state.%s", name);

			try {
				eventServ.signEvent(event_id, name, state);
				eventServ.signEvent(global_event_id, name, state);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The returned hashCode is the stub for unregisterStateProvider; two providers with equal
	 * hashCodes share one slot.
	 */
	public int registerStateProvider(final StateProvider provider)
	{
		providers.put(provider.hashCode(), provider);
		return provider.hashCode();
	}

	public void unregisterStateProvider(int stub)
	{
		providers.remove(stub);
	}

	/**
	 * With wait true, the task runs on the calling thread and the listener is called before this
	 * returns; otherwise the task is queued on the pool. An empty url throws RuntimeException
	 * after the task is built but before it runs or is queued.
	 */
	public void request(final String url, final String method, final Map<String, Object> headers, 
			final byte data[], final HttpListener listener, boolean wait)
	{
		final LogService log = (LogService)(TransactionServiceHost.getInstance().getService(LogService.description));
		final Runnable request = new HttpTask() {

			@Override
			public void run() {

				NetworkWatcher watcher = NetworkWatcher.getInstance();

				HttpUriRequest request = null;
				// Method names match in any letter case. POST always sends data as its body, while
				// PUT sends it only when data is non-null.
				if(method.toLowerCase(Locale.ENGLISH).equals("get")) {
					request = new HttpGet(url);
				} else if(method.toLowerCase(Locale.ENGLISH).equals("post")) {
					HttpPost post;
					post = new HttpPost(url);
					ByteArrayEntity entity = new ByteArrayEntity(data);
					post.setEntity(entity);
					request = post;
				} else if(method.toLowerCase(Locale.ENGLISH).equals("head")) {
					request = new HttpHead(url);
				} else if(method.toLowerCase(Locale.ENGLISH).equals("put")) {
					HttpPut put = new HttpPut(url);
					if(data != null) {
						ByteArrayEntity entity = new ByteArrayEntity(data);
						put.setEntity(entity);
					}
					request = put;
				} else if(method.toLowerCase(Locale.ENGLISH).equals("trace")) {
					request = new HttpTrace(url);
				} else if(method.toLowerCase(Locale.ENGLISH).equals("delete")) {
					request = new HttpDelete(url);
				}

				// A caller-supplied content-type, matched in any letter case, replaces the JSON
				// default; every header value is converted with toString.
				boolean needContentType = true;
				if(headers != null) {
					Set<Map.Entry<String, Object>> set = headers.entrySet();
					for (Iterator<Map.Entry<String, Object>> iterator = set.iterator(); iterator.hasNext();) {
						Entry<String, Object> entry = iterator.next();
						String key, value;
						key = entry.getKey().toString();
						value = entry.getValue().toString();
						if(key.toLowerCase(Locale.ENGLISH).equals("content-type")) {
							needContentType = false;
						}
						request.addHeader(key, value);
					}
				}

				if(needContentType) {
					request.addHeader("content-type", "application/json;charset=UTF-8");
				}

				HttpResponse response;

				log(log, 5, "Http Service", String.format("execute request: %s %s", method, url));

				// Upload bytes are counted before execution, so they are counted even when the
				// request then fails.
				if(data != null) {
					watcher.reportUpload(data.length);
				}

				response = execute(request, log);

				if(response != null) {
					int status = response.getStatusLine().getStatusCode();

					// Integer division sorts statuses by their hundreds digit: 404/100 is 4 and
					// counts as failed, while any response below 400, including a 3xx, counts as
					// complete.
					if(status / 100 >= 4) {
						watcher.reportFailedTask();
					} else {
						watcher.reportCompleteTask();
					}

					log(log, 5, "Http Service", String.format("response %d: %s %s", status, method, url));

					// 记录返回的头部信息
					Map<String, String> reponse_headers = new HashMap<String, String>();
					for (Header header : response.getAllHeaders()) {
						String key, value;
						key = header.getName();
						value = header.getValue();
						// Each aloca-state header, matched in any letter case, is published as
						// state events before the body is read.
						if(key.toLowerCase(Locale.ENGLISH).equals("aloca-state")) {
							parseState(value);
						}

						reponse_headers.put(key, value);
					}

					// If reading or inflating the body throws, the listener still gets the status
					// and headers with this empty array, and no download is reported.
					byte data[] = new byte[0];
						
					try {
						Header div = response.getFirstHeader("Content-Encoding");
						if(div != null && div.getValue().toLowerCase(Locale.ENGLISH).equals("gzip")) {
							data = getGzipContentBytes(response.getEntity());
						} else {
							data = getContentBytes(response.getEntity());
						}
						watcher.reportDownload(data.length);
					} catch (Exception e) {
					}

					// 操作出错的情况，输出错误信息
					if(status != 200) {
						// This also prints 2xx bodies other than 200, such as those of a 201.
						try {
							String err = new String(data, "utf-8");
							System.out.println(err);
						} catch (Exception e) {
						}
					}

					// Exceptions from the listener are swallowed so they reach neither the pool
					// thread nor the caller.
					try{
						listener.result(status, reponse_headers, data);
					} catch(Exception e) { }

				} else {
					// A null response means execute threw, and the watcher counts it as an
					// exception task rather than a failed one.
					try{
						listener.result(500, null, null);
					} catch(Exception e) { }

					log(log, 5, "Http Service", String.format("failed request: %s %s", method, url));
					watcher.reportExceptionTask();
				}
			}

			// The pool runs its rejection handler on the thread that called execute, so this
			// answer reaches the listener before request returns.
			@Override
			public void rejectedHttpTask(int status,
					Map<String, String> reponse_headers, byte[] data) {
				try{
					listener.result(status, reponse_headers, data);
				} catch(Exception e) { }
			}

		};

		log(log, 5, "Http Service", String.format("request: %s %s", method, url));

		if(url.length() == 0) {
			throw (new RuntimeException());
		}

		if(wait) {
			request.run();
		} else {
			threadPool.execute(request);
		}
	}
}
