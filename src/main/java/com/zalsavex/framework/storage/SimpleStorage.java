/*
 * Wraps one SharedPreferences file with a single pending editor. Reads go straight to the stored
 * values, while clear, remove and put only stage changes until commit writes them synchronously.
 * Instances are pooled and handed out by SimpleStorageService, and close returns this object to
 * its pool.
 */
package com.zalsavex.framework.storage;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.zalsavex.framework.util.ReusablePool;

import java.util.Map;

/**
 * SharedPreferences Warp Use simple if u had edit things Need call commit to
 * confirm changed
 * 
 *  
 * 
 */
public class SimpleStorage {
	protected SharedPreferences preferences;//将数据读写操作放在类内部，外部类对此一无所知
	/**
	 * Created by begin; each setter does nothing while it is null, which is only the case before
	 * setSharedPreferences runs.
	 */
	protected SharedPreferences.Editor editor;
	protected ReusablePool<SimpleStorage> pools;

	public void setSharedPreferences(SharedPreferences preferences, ReusablePool<SimpleStorage> pools) {
		this.preferences = preferences;
		this.pools = pools;
		begin();
	}

	//清空数据
	public void clear() {
		if (editor != null) {
			editor.clear();
		}
	}

	//删除数据
	public void remove(String name) {
		if (editor != null) {
			editor.remove(name);
		}
	}

	//返回数据
	public String get(String name) {
		// Reads ignore staged edits, so a put is not visible here until commit.
		return preferences.getString(name, null);
	}

	//保存数据
	public void put(String name, String value) {
		if (editor != null) {
			editor.putString(name, value);
		}
	}

	public void putBoolean(String name, boolean value) {
		if (editor != null) {
			editor.putBoolean(name, value);
		}
	}

	@SuppressLint("CommitPrefEdits")
	public void begin() {
		editor = preferences.edit();
	}

	@SuppressLint("CommitPrefEdits")
	public void rollback() {
		// Discards staged changes by starting a fresh editor.
		editor = preferences.edit();
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
		}
	}

	public Map<String, ?> getAll() {
		return preferences.getAll();
	}

	public void close() {
		pools.free(this);
	}

	//带默认值的读取方法
	public String getStringDefault(String name,String defaultValue) {
		return preferences.getString(name, defaultValue);
	}	
	
	public boolean getBooleanDefault(String name,boolean defaultValue) {
		return preferences.getBoolean(name, defaultValue);
	}
	
}
