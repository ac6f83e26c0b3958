/*
 * Caches objects under string keys, such as URLs, in the parent's memory cache. When a cache
 * directory is set, it also stores them on disk as serialized files named by the key's MD5 hex
 * digest. loadData checks memory first; on a miss it deserializes the disk file and puts the
 * result back into memory, while saveData writes to both. getInstance builds one shared instance
 * and destory clears it, and the expiry policy handed to the parent treats files older than one
 * day as stale. Disk errors are logged or turned into null rather than thrown to callers.
 */
package com.selravex.android.net.cache;

import android.util.Log;

import com.selravex.android.widget.util.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class HttpDataCache extends Cache<String, Object>{
	private static final String TAG = HttpDataCache.class.getSimpleName();
	/**
	 * Size limit handed to the parent only when the shared instance is first built; later
	 * getInstance calls do not apply it again.
	 */
	private static int MAX_CACHE_SIZE = 30;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms.
	 */
	private static final int ONE_DAY_IN_MILLIS = 86400000;
	private static HttpDataCache instance;
	private static ExpiryPolicy policy = new ExpiryPolicy() {
		
		@Override
		public boolean isExpired(File file) {
			// A file expires only when more than a full day has passed since its last
			// modification, so a file exactly one day old is still fresh.
			if(System.currentTimeMillis() - file.lastModified() > ONE_DAY_IN_MILLIS)
				return true;
			return false;
		}
	};
	
	private HttpDataCache(File cacheRoot,
			ExpiryPolicy policy, int maxCacheSize) {
		super(cacheRoot, policy, maxCacheSize);
	}

	/**
	 * Only the first call constructs the instance; later calls keep the same object, including its
	 * memory contents, and just point it at the new directory.
	 */
	public static HttpDataCache getInstance(File cacheRoot){
		if(instance != null)
			instance.setCacheDir(cacheRoot);
		else
			instance = new HttpDataCache(cacheRoot, policy, MAX_CACHE_SIZE);
		return instance;
	}
	
	/**
	 * Empties the cache through removeAll before dropping the reference, so the next getInstance
	 * builds a fresh instance.
	 */
	public static void destory(){
		if(instance != null){
			instance.removeAll();
			instance = null;
		}
	}
	
	/**
	 * File name for a key: each digest byte becomes two hex digits, so a byte such as 0x0A gives "0a"
	 * and names are always 32 characters long.
	 */
	protected static synchronized String md5(String url) throws Exception{
		MessageDigest digester = MessageDigest.getInstance("MD5");
		digester.update(url.getBytes());
		
		byte[] buffer = digester.digest();
		StringBuffer result = new StringBuffer();
		for(int i=0; i<buffer.length; i++){
			// Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 prints as "ff"
			// rather than a sign-extended value.
			result.append(String.format("%02x", 0xFF & buffer[i]));
		}
		return result.toString();
	}
	
	public static File buildCachedPath(File dir, String url) throws Exception{		
		return new File(dir, md5(url));
	}
	
	@Override
	public int getStatus(String key){
		int status = super.getStatus(key);
		// a status of 3 from the memory cache becomes 2 when the entry exists on disk
		if(status == 3 && getCacheDir() != null){
			try{
				File file = buildCachedPath(key);
				
				if(file.exists()){
					status = 2;
				}
			}
			catch(Throwable t){
				Log.e(TAG, "Exception getting cache status", t);
			}
		}
		return status;
	}
	
	/**
	 * Returns null when no directory is set; the callers below check getCacheDir first, so they
	 * never use that null.
	 */
	public File buildCachedPath(String url) throws Exception{
		if(getCacheDir() == null)
			return null;
		return buildCachedPath(getCacheDir(), url);
	}
	
	public Object loadData(String key){
		Object obj = readFromMemory(key);
		if(obj == null && getCacheDir() != null){
			try{
				File file = buildCachedPath(key);
				
				if(file.exists()){
					// A disk hit is copied into memory so the next lookup for the key skips the
					// file; a file that fails to deserialize yields null and nothing is stored.
					obj = loadDataFromFile(file);
					if(obj != null)
						writeToMemory(key, obj);
				}
			}
			catch(Throwable t){
				Log.e(TAG, "Exception loading data.", t);
			}
		}
		return obj;
	}
	
	public void saveData(String key, Object obj){
		// A null value is ignored, and nothing already cached under the key is removed.
		if(obj != null){
			// Memory is written first, so the value stays available from memory even if the disk
			// write below fails.
			writeToMemory(key, obj);
			if(getCacheDir() != null){
				try{
					File file = buildCachedPath(key);
					saveDataToFile(obj, file);
				}
				catch(Throwable t){
					Log.e(TAG, "Exception saving data.", t);
				}
			}
		}		
	}
	
	/**
	 * A write error deletes the partial file and is thrown on for saveData to log.
	 */
	private void saveDataToFile(Object obj, File file) throws IOException{
		if(getCacheDir() == null)
			return;
		if(obj != null){
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			try{
				oos = new ObjectOutputStream(fos = new FileOutputStream(file));
				oos.writeObject(obj);
			}
			catch(Exception e){
				file.delete();
				throw e;
			}
			finally{
				// Closing the object stream also closes the file stream beneath it; the file
				// stream is closed directly only when the object stream could not be created.
				if(oos != null){
					try{
						oos.close();
					}
					catch(Exception e){
						
					}
				}
				else if(fos != null){
					try{
						fos.close();
					}
					catch(Exception e){
						
					}
				}
			}
		}
	}
	
	/**
	 * Any read or deserialization failure, such as a truncated file or a changed class, returns
	 * null, and the finally block still closes the streams.
	 */
	private Object loadDataFromFile(File file){
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		Object obj = null;
		try{
			ois = new ObjectInputStream(fis = new FileInputStream(file));
			obj = ois.readObject();		
		}
		catch(Exception e){
			return null;
		}
		finally{
			if(ois != null){
				try{
					ois.close();
				}
				catch(Exception e){
					
				}
			}
			else if(fis != null){
				try{
					fis.close();
				}
				catch(Exception e){
					
				}
			}
		}
		return obj;
	}
}
