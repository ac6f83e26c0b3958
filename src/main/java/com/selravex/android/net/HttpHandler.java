/*
 * Runs one HTTP GET or POST on a background task and hands the status code, status line and body
 * bytes to an HttpHandlerListener. A caller sets the request with setRequest, can add headers,
 * form, multipart or raw body data, cache and gzip settings, then calls execute. doInBackground
 * reads all of these fields, so they must be set before it runs. It first looks up the body in an
 * optional disk cache keyed by a time-stamped URL, and stores each 200 response back there.
 * Subclasses supply the device values that getUserAgentString joins into one string, whose device
 * part is built once and shared statically.
 */
package com.selravex.android.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selravex.android.net.cache.HttpDataCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public abstract class HttpHandler extends com.selravex.android.widget.util.BackgroundTask<Object, Integer, Object> 
                                   implements ConnectionListener{
	
	//http请求所需参数
	private String								URL,mContentType;
	private String								mUserAgentStr;
	private int									METHOD;
	private HashMap<String,String> 				hmPostParam,hmPostMultiPartStrs;
	private HashMap<String,File> 				hmPostParamFiles;
	/**
	 * Kept as an ordered list of name/value pairs, so headers are applied in the order they were
	 * added; setParameter uses setHeader, so a later pair with the same name replaces an earlier
	 * one.
	 */
	private ArrayList<String[]>					hmHeaders;
	
	
	//网络相关
	private ConnectedReceiver					mConnectedReceiver;
	
	
	private Context								mContext;
	private ConnectivityManager					mConnMgr;
	private boolean								isCheckWifi = false;		//是否只允许wifi网络
	/**
	 * Set by onCancelled; once it is true, doInBackground skips the final listener callbacks.
	 */
	private boolean 							bCancelled = false;
	
	private byte[]								POST_DATA;
	
	private String								POST_STRDATA;
	
	
	/**
	 * In milliseconds; used for both the connect timeout and the socket read timeout.
	 */
	private static final int					CONNECT_TIMEOUT = 20000;
	
	//客户缓存相关
	private boolean								USE_CACHE;									//是使用缓存
	private boolean								USE_GZIP = true;
	private HttpDataCache						mCache;
	private int									CACHE_TYPE;									//缓存类型 CacheType
	/**
	 * SimpleDateFormat is not thread-safe and these are shared by every instance running in
	 * parallel, so each use holds the formatter's lock.
	 */
	private static SimpleDateFormat				dayFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat				hourFormat = new SimpleDateFormat("yyyyMMddHH");
	private HttpHandlerListener					httpHandlerListener;
	
	/**
	 * Device part of the user-agent string, built on first use and shared by every instance and
	 * subclass.
	 */
	private static StringBuffer					DOU_USER_AGENT = null;
	/**
	 * User agent read from a WebView by uaHandler; it is static, so one read serves all instances.
	 */
	private static String						USER_AGENT = null;
	
	private String								mUserId = "-1";
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs this HttpHandler; message 0 creates a zero-sized WebView only to read its default
	 * user-agent string.
	 */
	private Handler								uaHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch( msg.what ){
			
			case 0:
				WebView webview = new WebView(mContext);
				webview.layout(0, 0, 0, 0);
				WebSettings settings = webview.getSettings();
				USER_AGENT = settings.getUserAgentString();
				break;
			
			}
			
		}
		
	};
	
	/**
	 * When a response arrived, onHeaderResponse is called with the request URL just before
	 * onResponse; the 503 and 400 network checks pass a null body, and a cache hit passes the
	 * cached bytes.
	 */
	public interface HttpHandlerListener{
		
		public void onResponse( int code, String msg, byte[] datas );
		public void onHeaderResponse( Header[] headers, String url );
		
	}
	
	/**
	 * 设备序列号
	 * @return
	 */
	public abstract String getIMEI();
	
	/**
	 * SIM卡序列号
	 * @return
	 */
	public abstract String getIMSI();
	
	/**
	 * 平台
	 * @return
	 */
	public abstract String getPlatform();
	
	public abstract String getProduct();
	
	public abstract String getSoftVersion();
	
	public abstract int getLatitude();
	public abstract int getLongitude();
	
	/**
	 * 手机卡iccid值
	 * @return
	 */
	public abstract String getICCID();
	
	/**
	 * 城市编码，如果无，传入空字符串
	 * @return
	 */
	public abstract String getCity();
	
	/**
	 * Both constructors use the shared ConnectedReceiver and its ConnectivityManager; this one
	 * leaves isCheckWifi false, so any network type is accepted.
	 */
	public HttpHandler( String tag, Context context ){
		
		super( tag );
		
		this.mContext = context;
		
		this.mConnectedReceiver = ConnectedReceiver.getInstance(context);
		
		this.mConnMgr = mConnectedReceiver.getConnectivityManager();
		
	}
	
	/**
	 * With isCheckWifi true, doInBackground reports 400 instead of sending when the active network
	 * is not Wi-Fi.
	 */
	public HttpHandler( String tag, Context context, boolean isCheckWifi ){
		
		super( tag );
		
		this.mContext = context;
		
		this.mConnectedReceiver = ConnectedReceiver.getInstance(context);
		
		this.mConnMgr = mConnectedReceiver.getConnectivityManager();
		
		this.isCheckWifi = isCheckWifi;
		
	}
	
	@Override
	protected void onCancelled()
	{
		// Set before the parent call, so a request already in flight does not report to the
		// listener when it finishes.
		bCancelled = true;
		
		super.onCancelled();
	}
	
	@Override
	public Object doInBackground(Object... params) {
		
		// URL is only set by setRequest, which must run before execute.
		if( URL == null ){
			
			throw new NullPointerException("Must call HttpHandler.setRequest(String url, HttpRequestType requestType). url=" 
					+ URL + "; " + "HttpRequestType=" + METHOD
				);
			
		}
		
		// The cache key is the URL plus a time stamp for ONE_HOUR or ONE_DAY, so it changes every
		// hour or day and older entries stop matching.
		String url = formatCacheUrl( URL );
		
		byte[] retValue = null;
		
		if( USE_CACHE && mCache != null ){
			
			retValue = (byte[])mCache.loadData(url); 
			
			if( httpHandlerListener != null && retValue != null ){
				
				// A cache hit is reported as 200 and ends the task with no network access; this
				// happens only when a listener is set.
				httpHandlerListener.onResponse(200, "Http catch 200 OK.", retValue );
				
				return null;
				
			}
			
		}
		
		// Connectivity is checked after the cache lookup, so cached data is still served when
		// there is no network.
		NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
		if(networkInfo==null){
			if( httpHandlerListener != null ){
				
				httpHandlerListener.onResponse(503, "Network Close", null );
			
				return null;
				
			}
		}
		else if( isCheckWifi && networkInfo.getType() != ConnectivityManager.TYPE_WIFI ){
			
			if( httpHandlerListener != null ){
				
				httpHandlerListener.onResponse(400, "Network is not wifi!", null );
				
			}
			
			return null;
			
		}
		
		// A new client is built for each request, and its connection manager is shut down in the
		// finally block below.
		HttpClient hc = new DefaultHttpClient();
			
		HttpRequestBase hrb = null;
		
		switch( METHOD ){
			
		case HttpRequestType.GET:
			
			hrb = new HttpGet( URL );
			
			break;
			
		case HttpRequestType.POST:
			
			hrb = new HttpPost( URL );
			
			break;
			
		}
		
		setProxy(hc,networkInfo);
			
		setParameter( hrb );
		
		HttpResponse hrs = null;
		int responseCode = 200;
		String responseStatusLine = null;
		
		try {
			
				hrs = hc.execute(hrb);

				responseCode = hrs.getStatusLine().getStatusCode();
				
				responseStatusLine = hrs.getStatusLine().toString();
				
				// Content-Length sets the read buffer size. Example: a length of 1000 with no
				// Content-Encoding header stays 1000, because the failure comes from reading the
				// missing encoding after the length is set; a failure while the length is still 0
				// gives 2048.
				int lenHeader = 0;
				String gzipHeader = null;
				
				try{
					lenHeader = (int)hrs.getEntity().getContentLength();
					gzipHeader = hrs.getEntity().getContentEncoding().getValue();
				}catch(Exception e){
					
					if( lenHeader == 0 ){
						
						lenHeader = 2048;
						
					}
					
				}
				
				// An unknown length (-1) or anything over 500 KB is capped at 512000; this is only
				// the chunk size, since the output stream grows to hold the whole body.
				if( lenHeader < 0 || lenHeader > 1024 * 500 ){
					
					lenHeader = 1024 * 500;
					
				} 
				
				// Only Content-Encoding values containing gzip are unwrapped; other encodings are
				// read as they are.
				boolean useGzip = (gzipHeader != null && gzipHeader.indexOf("gzip") > -1);
				
				InputStream 			inputStream = null;
                ByteArrayOutputStream 	outputStream = new ByteArrayOutputStream();
                
                try
                {
                	if( useGzip ) inputStream = new GZIPInputStream(hrs.getEntity().getContent());
                    else inputStream = hrs.getEntity().getContent();
                    
                    byte[] tmpbytes = new byte[lenHeader];
                    
                    int length = inputStream.read(tmpbytes);
                    
                    // Reads until read returns 0 or -1 and appends every chunk, so a body larger
                    // than the buffer is kept whole.
                    while(length > 0)
                    {
                    	outputStream.write(tmpbytes, 0, length);
                    	length = inputStream.read(tmpbytes);
                    }
                    
                    retValue = outputStream.toByteArray();
                }
                catch( Exception ex ){
                	
                	// A failure while reading the body becomes a 500, with the exception text as
                	// the status line.
                	responseCode = 500;
    				responseStatusLine = ex.toString();
                	
                }
                finally
                {
                    try {
                    	outputStream.close();
                    } catch (Exception ignore) {
                    }

                    try {
                    	inputStream.close();
                    } catch (Exception ignore) {
                    }
                }
                
                // Only 200 responses are cached, and under the time-stamped key rather than the
                // plain URL.
                if( responseCode == 200 && USE_CACHE && mCache != null ){
                	
                	mCache.saveData(url, retValue );
                	
                }

				
		} catch (Exception err) {
			
			// A failure in execute, or anything not caught inside, is reported as 500 with the
			// exception text.
			responseCode = 500;
			responseStatusLine = err.toString();
			
			hrb.abort();
			
		} finally {
			
			hc.getConnectionManager().shutdown();
			
		}
		
		// Headers are reported before the response callback, and both are skipped once the task is
		// cancelled.
		if( !bCancelled && httpHandlerListener != null ){
			
			if (hrs!=null) {
				httpHandlerListener.onHeaderResponse(hrs.getAllHeaders(),URL);
			}
			
			httpHandlerListener.onResponse( responseCode, responseStatusLine, retValue );
			
		}
		
		return null;
	}
	
	/**
	 * 设置请求的ContentType
	 * @param cct
	 */
	public void setContentType( String cct ){
		
		this.mContentType = cct;
		
	}
	
	/**
	 * 设置User-Agent
	 * @param userAgent
	 */
	public void setUserAgent( String userAgent ){
		
		this.mUserAgentStr = userAgent;
		
	}
	

	/**
	 * Sets the timeouts, headers and, for POST, the body. The body is multipart when any multipart
	 * strings or files exist, with files added before strings. Otherwise a string body is set
	 * first, then replaced by the form entity if there are form fields, or else by the raw byte
	 * body if one is set. mContentType is applied last, so it overrides the form Content-Type.
	 */
	private void setParameter( HttpRequestBase httpRequestBase ){
		
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout( params, CONNECT_TIMEOUT );
        HttpConnectionParams.setSoTimeout( params, CONNECT_TIMEOUT );
        
        httpRequestBase.setParams(params);
        
        if( hmHeaders != null ){
        	
        	int size = hmHeaders.size();
        	
        	String[] headers;
        	
        	for( int i=0; i<size; i++ ){
        		
        		headers = hmHeaders.get(i);
        		
        		httpRequestBase.setHeader(headers[0], headers[1]);
        		
        	}
        	
		}
        
        if( USE_GZIP ){	//使用GZIP压缩
        	
        	httpRequestBase.setHeader("Accept-Encoding", "gzip, deflate");
        	
        }
        
        // An explicit User-Agent is used if set; otherwise the WebView user agent from
        // getUserAgent is used.
        if( mUserAgentStr != null && !TextUtils.isEmpty(mUserAgentStr) ){
        	
        	httpRequestBase.setHeader("User-Agent", mUserAgentStr);
        	
        }else{
        	
        	httpRequestBase.setHeader( "User-Agent", getUserAgent() );
        	
        }
        
    	if( METHOD == HttpRequestType.POST ){
    		
    		if( ( hmPostMultiPartStrs != null && !hmPostMultiPartStrs.isEmpty() ) || 
			    ( hmPostParamFiles != null && !hmPostParamFiles.isEmpty() ) ){
    			
    			// Errors while building the multipart body are swallowed, which leaves the POST
    			// without a body.
    			try{
	    			
	    			MultipartEntity multipartEntity = new MultipartEntity();
	    			
	    			FileBody fileBody;
	    			
	    			if( hmPostParamFiles != null && !hmPostParamFiles.isEmpty() ){
	    				
	    				Entry<String,File> entry;
	    				
	    				Set<Entry<String,File>> entrys = hmPostParamFiles.entrySet();
	    				
	    				Iterator<Entry<String,File>> iter = entrys.iterator();
	    				
	    				while( iter.hasNext() ){
	    					
	    					entry = iter.next();
	    					
	    					fileBody = new FileBody(entry.getValue());
	    					
	    					multipartEntity.addPart(entry.getKey(), fileBody);
	    					
	    				}
	    				
	    			}
	    			
	    			if( hmPostMultiPartStrs != null && !hmPostMultiPartStrs.isEmpty() ){
	    				
	    				StringBody textBody;
	    				Entry<String,String> entry;
	    				
	    				Set<Entry<String,String>> entrys = hmPostMultiPartStrs.entrySet();
	    				
	    				Iterator<Entry<String,String>> iter = entrys.iterator();
	    				
	    				while( iter.hasNext() ){
	    					
	    					entry = iter.next();
	    					
	    					textBody = new StringBody( entry.getValue(), Charset.forName(HTTP.UTF_8) );
	    					
	    					multipartEntity.addPart(entry.getKey(),textBody);
	    					
	    				}
	    				
	    			}
	    			
	    			((HttpPost)httpRequestBase).setEntity(multipartEntity);
	    			
    			}catch(Exception e){}
    			
    		}else{
        		
    			if( POST_STRDATA != null ){
    				
    				try {
    					
				        StringEntity se = new StringEntity(POST_STRDATA,HTTP.UTF_8);
				         
				        ((HttpPost)httpRequestBase).setEntity(se);
				        
				    } catch (UnsupportedEncodingException e) {}
    				
    			}
    			
    			UrlEncodedFormEntity entity = null;
		        
		        entity = getPostEntity( hmPostParam );
		        
		        if( entity != null ){
		        	
		        	httpRequestBase.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		        	
		        	((HttpPost)httpRequestBase).setEntity(entity);
		        	
		        }
		        else if(POST_DATA != null){
		        	
		        	ByteArrayEntity reqEntity = new ByteArrayEntity(POST_DATA);
		        	((HttpPost) httpRequestBase).setEntity(reqEntity);
		        	
		        }
    		}
        }
    	
    	if( mContentType != null ) httpRequestBase.setHeader("Content-Type", mContentType);
        
	}
	
	/**
	 * Acts only on mobile networks: it uses the system default proxy host, with port 80 when no
	 * port is set, or removes any proxy when there is no host. Errors, including a null
	 * networkInfo, are ignored.
	 */
	private void setProxy( HttpClient httpClient ,NetworkInfo networkInfo){
		
		try {
			
			if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
				
				String proxy = Proxy.getDefaultHost();
		 		
		 		int port = Proxy.getDefaultPort() == -1 ? 80 : Proxy.getDefaultPort();
		 		
		 		if( proxy != null ){
		 			
		 			HttpHost httpHost = new HttpHost(proxy,port ,"http");
					 
					 httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,httpHost);
		 			
		 		}else{
		 			
		 			httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		 			
		 		}
		    }
			
		}catch(Exception e){}
		
	}
	
	/**
	 * Example: with ONE_DAY, a URL without '?' gets '?&cacheTime=' followed by the yyyyMMdd stamp,
	 * while a URL with a query only gets '&cacheTime=' and the stamp. NOCACHE or any other value
	 * returns the URL unchanged.
	 */
	private String formatCacheUrl( String url ){
		
		StringBuilder cacheUrl = new StringBuilder();
		
		cacheUrl.append( url );
		
		try{
			
			switch( CACHE_TYPE ){
			
			case CacheType.ONE_HOUR:
				
				if( URL.indexOf("?") < 0 ) cacheUrl.append("?");
				
				synchronized( hourFormat ){
					cacheUrl.append("&cacheTime=").append( hourFormat.format(System.currentTimeMillis()));
				}
				break;
				
			case CacheType.ONE_DAY:
				
				if( URL.indexOf("?") < 0 ) cacheUrl.append("?");
				
				synchronized( dayFormat ){
					cacheUrl.append("&cacheTime=").append( dayFormat.format(System.currentTimeMillis()));
				}
				
				break;
				
			}
			
		}catch(Exception e){}
		
		return cacheUrl.toString();
		
	}
	

	
	/**
	 * Duplicate names are kept; setParameter decides which one is sent.
	 */
	public void addHeader( String fieldName, String value ){
		
		if( hmHeaders == null ) hmHeaders = new ArrayList<String[]>();
		
		hmHeaders.add(new String[]{fieldName,value});
		
	}
	
	/**
	 * A repeated field name replaces the earlier value; these fields go into a form-encoded body.
	 */
	public void addPostParamete( String fieldName, String value ){
		
		if( hmPostParam == null ) hmPostParam = new HashMap<String,String>();
		
		hmPostParam.put(fieldName, value);
		
	}
	
	/**
	 * Any file here makes the POST multipart; a repeated field name replaces the earlier file.
	 */
	public void addPostFile( String fieldName, File value ){
		
		if( hmPostParamFiles == null ) hmPostParamFiles = new HashMap<String,File>();
		
		hmPostParamFiles.put(fieldName, value);
		
	}
	
	/**
	 * Any entry here makes the POST multipart, and then form fields and raw body data are not
	 * sent.
	 */
	public void addPostMultiPartStr( String fieldName, String value ){
		
		if( hmPostMultiPartStrs == null ) hmPostMultiPartStrs = new HashMap<String,String>();
		
		hmPostMultiPartStrs.put(fieldName, value);
		
	}

	/**
	 * Called for connectivity broadcasts when this handler is the ConnectedReceiver's listener;
	 * when no connectivity remains, it releases the mobile network feature.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
	      
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	
            boolean down =intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            
            if(down){
            	
            	mConnectedReceiver.stopUsingNetworkFeature();
            	
            }
        }
		
	}
	
	/**
	 * Returns cacheDir/net as a directory, first deleting a plain file with that name; returns
	 * null if building it throws.
	 */
	private File getCachePath( Context context ){
		
		File cacheFile = null;
		
		try{
			
			cacheFile = new File( context.getCacheDir(), "net");
	        
	        if( cacheFile.exists() ){
	        	
	        	if( !cacheFile.isDirectory() ){
	        		
	        		cacheFile.delete();
	        		
	        		cacheFile.mkdirs();
	        		
	        	}
	        	
	        }else{
	        	
	        	cacheFile.mkdirs();
	        	
	        }
			
		}catch(Exception e){
			
			cacheFile = null;
			
		}
		
		return cacheFile;
		
	}
	
	/**
	 * A null or empty id becomes "-1", the first field of getUserAgentString.
	 */
	public void setUserId( String userId ){
		
		if( TextUtils.isEmpty(userId) ){
			
			this.mUserId = "-1";
			
		}else{
			
			this.mUserId = userId;
			
		}
		
	}
	
	/**
	 * The device part is built once, under the class lock, and shared by all instances; user id and
	 * location are added on every call.
	 */
	protected String getUserAgentString() {

		synchronized (HttpHandler.class) {
		if (DOU_USER_AGENT == null) {
			try {
				DOU_USER_AGENT = new StringBuffer();

				// Layout is model;platform release;platform_product_version;IMEI;IMSI;ICCID. If a
				// getter throws, the buffer keeps what was appended so far and is not rebuilt.
				DOU_USER_AGENT.append(Build.MODEL).append(";").append(getPlatform()).append(" ")
						.append(Build.VERSION.RELEASE).append(";").append(getPlatform()).append("_")
						.append(getProduct()).append("_").append(getSoftVersion()).append(";").append(getIMEI())
						.append(";").append(getIMSI()).append(";").append(getICCID());

			} catch (Exception e) {
			}
		}
		}
		
		StringBuffer sb = new StringBuffer();
		// Example: user 42 at longitude 5 and latitude 7 gives '42;5,7;' followed by the device
		// part.
		sb.append(this.mUserId).append(";").append(getLongitude()).append(",").append(getLatitude())
		.append(";").append(DOU_USER_AGENT.toString());
		
		return sb.toString();
	}

	
	/**
	 * Returns the static WebView user agent. While it is null, this asks uaHandler to fill it and
	 * returns the value at that moment, which stays null until the message has been handled on the
	 * handler's thread.
	 */
	protected String getUserAgent() {
		if (USER_AGENT == null) {
			try {
				// the WebView user agent is read on the handler's thread
				uaHandler.sendEmptyMessage(0);
			} catch (Exception e) {
			}
		}
		return USER_AGENT;
	}
	
	/**
	 * Returns null for null or empty input, or if UTF-8 is reported as unsupported; setParameter
	 * then falls back to the raw byte body.
	 */
	private UrlEncodedFormEntity getPostEntity( HashMap<String,String> postData ){
		
		if( postData != null && postData.size() > 0 ){
			
			List<BasicNameValuePair> formparams = 
				new ArrayList<BasicNameValuePair>();
			
			Set<Entry<String,String>> ents = postData.entrySet();
			
			Iterator<Entry<String,String>> entities = ents.iterator();
			
			Entry<String,String> nvp;
			
			while( entities.hasNext() ){
				
				nvp = entities.next();
				
				formparams.add(new BasicNameValuePair(nvp.getKey(),nvp.getValue()));
				
			}
			
			UrlEncodedFormEntity entity = null;
			
			try {
				
				entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
				
			} catch (UnsupportedEncodingException e) {}
			
			return entity;
			
		}
		
		return null;
		
	}
	
	/**
	 * Passes URL as the task parameter, but doInBackground reads the fields, so all setters must
	 * run first.
	 */
	public void execute( ){
		
		super.execute( URL );
		
	}
	
	/**
	 * The cache is attached only when useCache is true and the directory could be built. Turning
	 * caching off later keeps mCache, but USE_CACHE then stops it from being used.
	 */
	public void setCache( boolean useCache, int cacheType ){
		
		this.USE_CACHE = useCache;
		this.CACHE_TYPE = cacheType;
		
		if( USE_CACHE ){
			
			File cache = getCachePath( mContext );
			
			if( cache != null ){
				
				this.mCache = HttpDataCache.getInstance( cache );
				
			}
			
		}
		
	}
	
	/**
	 * Controls only the Accept-Encoding request header; gzip responses are decoded either way.
	 */
	public void setGzip( boolean gzip ){
		
		USE_GZIP = gzip;
		
	}
	
	/**
	 * Trims the URL and strips CR and LF from it, so line breaks never reach the request; a null
	 * url leaves URL null, and doInBackground then throws.
	 */
	public void setRequest( String url, int requestType ){
		
		try{
			url = url.trim().replaceAll("\r\n", "").replaceAll("\r", "").replaceAll("\n", "");
		}catch(Exception e){}
		
		this.URL = url;
		
		this.METHOD = requestType;
		
	}
	
	/**
	 * Raw body, used only when there are no multipart parts and no form fields.
	 */
	public void setPostData(byte[] data){
		this.POST_DATA = data;
	}
	
	/**
	 * String body, sent UTF-8 encoded, and replaced by form fields or raw bytes if either is set.
	 */
	public void setPostData(String data){
		this.POST_STRDATA = data;
	}
	
	public void setHttpHandlerListener(HttpHandlerListener httpHandlerListener) {
		this.httpHandlerListener = httpHandlerListener;
	}
}
