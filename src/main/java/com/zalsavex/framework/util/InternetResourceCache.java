/*
 * Keeps a disk cache of downloaded HTTP bodies by mapping each URL to a file under the external
 * cache directory, and stores that index as a JSON array in a SimpleStorage entry. loadCache must
 * run first, because it keeps the storage service and reads the size limit and the index. cacheIt
 * and removeCachedData then change the in-memory map and call saveCache, which trims the least
 * recently accessed entries and rewrites the index. cacheHttpResource connects this to HttpService
 * by caching successful responses before passing them to the caller's listener. One shared
 * instance is reached through getInstance.
 */
package com.zalsavex.framework.util;

import android.os.Environment;

import com.zalsavex.framework.geo.MapHelper;
import com.zalsavex.framework.http.HttpListener;
import com.zalsavex.framework.http.HttpService;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.util.FileSystem;
import com.zalsavex.renter.util.JSonSax;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class InternetResourceCache {

	private static final String STORAGE = "com.brotherly.framework.around";
	private static final String OPTION_CACHE_SIZE = "cache_size";
	private static final String OPTION_CACHE_DATA = "cache_data";
	
	private static final String CACHE_NAME = "BrotherlyMPGP/Cache/";
	/**
	 * Builds the cache path from the external storage root, ending it in a slash, and creates the
	 * directories when they do not exist yet.
	 */
	public static String getCacheDir(){
		String rootDir = Environment.getExternalStorageDirectory().getPath();
		String cacheDir = String.format("%s/%s", rootDir,CACHE_NAME); 
		File file = new File(cacheDir);
		if(!file.exists()){
			file.mkdirs();
		}
		return cacheDir;
	}

	
	

	/**
	 * One index entry: cache holds the file path of the stored body, both times are epoch
	 * milliseconds, and last_accessed_time decides eviction order.
	 */
	protected static class CacheItem{
		String url;
		String cache;
		
		long created_time; 
		long last_accessed_time;	
	}
	
	
	private static InternetResourceCache mInstance;
	/**
	 * Creates the single instance lazily on the first call; it stays empty until loadCache is
	 * called.
	 */
	public static InternetResourceCache getInstance(){
		if(mInstance == null){
			mInstance = new InternetResourceCache();
		}
		return mInstance;
	}
	
	private static boolean isExternalStorage(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Keyed by URL, so caching the same URL again replaces its entry.
	 */
	protected Map<String,CacheItem> caches = new HashMap<String,CacheItem>();
	/**
	 * Base entry limit; saveCache multiplies it by 100 while external storage is mounted.
	 */
	protected int cacheSize = 100;

	protected SimpleStorageService storageServ;
	protected InternetResourceCache(){
		
	}
	public void removeCachedData(String url){
		caches.remove(url);
		saveCache();
	}
	/**
	 * Returns true only when the URL was not cached and a request was started; a cached URL makes
	 * no request and never calls listener. Exceptions thrown while starting the request are
	 * printed, and true is still returned.
	 */
	public boolean cacheHttpResource(final String url,String method,
			Map<String,Object> headers,byte[] body,final HttpListener listener,
			boolean wait, HttpService httpServ){
		//query
		boolean reqHttp = false;
		String cachefile = getCacheFilename(url);
		if(cachefile != null){
			// already cached, no request needed
		}else{
			reqHttp = true;
			HttpListener httpListener = new HttpListener(){
				@Override
				public void result(int status, Map<String, String> headers,
						byte[] body) {
					// Only 2xx statuses are cached, so 204 is stored and 304 is not; the caller's
					// listener gets every status after caching, and its exceptions are printed.
					if(status / 100 == 2){
						cacheIt(url, body);
					}		
					if(listener != null){
						try{
							listener.result(status, headers, body);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			};
			try{
				httpServ.request(url, method, headers, body, httpListener, wait);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return reqHttp;
	}
	
	/**
	 * Each call writes to a new file named by a random UUID, so the body is on disk before the
	 * index that points to it is saved.
	 */
	public void cacheIt(String url,byte[] data){
		CacheItem item = new CacheItem();
		item.url = url;
		item.cache = getCacheDir() + "/" + UUID.randomUUID().toString();
		item.created_time = System.currentTimeMillis();
		item.last_accessed_time = item.created_time;	
		FileSystem.writeBytes(new File(item.cache), data);
		
		caches.put(item.url, item);
		saveCache();
	}

	/**
	 * Serialises every entry with the same four keys that parseCacheData reads back, in the map's
	 * iteration order.
	 */
	protected String flushCacheData(){
		StringWriter s = new StringWriter();
		JSonSax writer = new JSonSax(s);
		
		writer.startArray();
		{
			for(CacheItem item : caches.values()){
				writer.startMap();			
				{
					writer.writeString("url");
					writer.writeString(item.url);
					writer.writeString("cache");
					writer.writeString(item.cache);
					writer.writeString("created_time");
					writer.writeLong(item.created_time);
					writer.writeString("last_accessed_time");
					writer.writeLong(item.last_accessed_time);
				}
				writer.endMap();				
			}
		}
		writer.endArray();
		
		return s.toString();
	}
	
	/**
	 * A hit refreshes last_accessed_time in memory only, and the next saveCache persists it; an
	 * absent URL gives null.
	 */
	public String getCacheFilename(String url){
		CacheItem item=  caches.get(url);
		String name = null;
		if(item == null){
		}else{
			item.last_accessed_time = System.currentTimeMillis();
			name = item.cache;
		}
		return name;
	}
	public int getCacheSize(){
		return cacheSize;
	}
	/**
	 * Keeps storageServ for later saves; a non-numeric cache_size makes parseInt throw, and stored
	 * entries are merged into whatever the map already holds.
	 */
	public void loadCache(SimpleStorageService storageServ){
		this.storageServ = storageServ;
		
		SimpleStorage storage = storageServ.openStorage(STORAGE);
		String strCacheSize = storage.getStringDefault(OPTION_CACHE_SIZE, "100");
		setCacheSize(Integer.parseInt(strCacheSize));
		
		String cachedata = storage.getStringDefault(OPTION_CACHE_DATA,"[]");
		parseCacheData(cachedata);

		storage.close();
	}
	
	/**
	 * A parse failure leaves the map unchanged; an entry whose URL repeats replaces the earlier
	 * one.
	 */
	protected void parseCacheData(String cachedata){
		JSONArray jarray = null;
		try{
			JSONParser parser = new JSONParser();
			jarray = (JSONArray) parser.parse(cachedata);
		}catch(Exception e){
			
		}
		if(jarray != null){
			for(int i = 0; i != jarray.size(); ++ i){
				JSONObject object = (JSONObject) jarray.get(i);
				CacheItem item = new CacheItem();
				item.url = MapHelper.getString(object, "url");
				item.cache = MapHelper.getString(object,"cache");
				item.created_time = MapHelper.getNumber(object, "created_time").longValue();
				item.last_accessed_time = MapHelper.getNumber(object, "last_accessed_time").longValue();
				
				caches.put(item.url, item);
			}			
		}
	}
	
	/**
	 * Sorts by last access, oldest first, and drops the first count entries from the map; count
	 * must not exceed the map size, which saveCache ensures by passing only the overflow.
	 */
	public void removeOldestItem(int count){
		ArrayList<CacheItem> items = new ArrayList<CacheItem>();
		items.addAll(caches.values());
		
		Collections.sort(items, new Comparator<CacheItem>() {

			@Override
			public int compare(CacheItem left, CacheItem right) {
				return Long.compare(left.last_accessed_time, right.last_accessed_time);
			}
		});
		for(int i = 0; i != count; ++ i){
			CacheItem item = items.get(i);
			caches.remove(item.url);
		}
	}
	public void saveCache(){
		
		
		// Example: cacheSize 100 with mounted storage gives a limit of 10000, so 10003 entries
		// lose the 3 least recently accessed.
		int realSize = cacheSize * (isExternalStorage() ? 100 : 1);
		
		if(caches.size() > realSize){
			removeOldestItem(caches.size() - realSize);
		}
		// Storage failures, including a call before loadCache has set storageServ, are printed,
		// and the in-memory map stays trimmed.
		try{
			SimpleStorage storage = storageServ.openStorage(STORAGE);
			storage.put(OPTION_CACHE_DATA, flushCacheData());
			storage.commit();
			storage.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the in-memory limit, which takes effect at the next saveCache; this class never
	 * writes cache_size back.
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
}
