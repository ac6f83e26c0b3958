/*
 * Creates pooled SimpleStorage wrappers over private SharedPreferences files, one file per storage
 * name, and seeds those files from a JSON asset. openStorage takes a wrapper from the pool and
 * binds it to the named file; callers commit and then close it to hand it back. This class is also
 * the pool's factory and supplies new SimpleStorage objects through newInstance.
 */
package com.zalsavex.framework.storage;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.geo.MapHelper;
import com.zalsavex.framework.service.IService;
import com.zalsavex.framework.util.Factory;
import com.zalsavex.framework.util.ReusablePool;
import com.zalsavex.renter.util.FileSystem;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Simple Storage service type cfg/xml:app name
 */
public class SimpleStorageService implements Factory<SimpleStorage>, IService {

	// description
	public static final String description = "com.zalsavex.framework.storage.SIMPLE_STORAGE";
	public static final String prefix = "simple.storage.";

	protected ReusablePool<SimpleStorage> pools;//成员变量protected
	protected Context context;

	public SimpleStorageService(Service service) {
		context = service;
		pools = new ReusablePool<SimpleStorage>(100, this);
	}

	//删除存储
	public void deleteStorage(String name) {
		SimpleStorage simpleStorage = openStorage(name);
		simpleStorage.clear();
		simpleStorage.commit();
		simpleStorage.close();//归还到对象池
	}

	public void init() {
	}

	//从assets导入默认配置，已存在的值不覆盖
	public void loadFromLocal() {
		JSONObject inbuiltSetting = null;//JSONObject 与Map 类似
		try {
			InputStream is = BaseApplication.getInstance().getAssets().open("data/settings.json");
			String input = FileSystem.readString(is, "utf-8");
			is.close();
			Object obj = new JSONParser().parse(input);
			inbuiltSetting = (JSONObject) obj;
		} catch (Exception e) {
			Log.i(description, String.format("can't load default settings from assets %s", e.toString()));
		}
		// A missing or unparsable asset is only logged, and the method returns with storage
		// untouched.
		if (inbuiltSetting == null) {
			return;
		}
		//每个key对应一个存储，其值为该存储的默认键值对
		Set<Object> keys = inbuiltSetting.keySet();
		Iterator<Object> key_iter = keys.iterator();
		while (key_iter.hasNext()) {
			String key = key_iter.next().toString();//拿key值
			try {
				// Each top-level key names a storage and must map to a JSON object; any other
				// value fails the cast, is logged, and the loop moves on to the next key.
				JSONObject nowValue = (JSONObject) inbuiltSetting.get(key);//得到内容值
				//向名为key的存储写入键值对
				SimpleStorage store = openStorage(key);
				Set<Object> s = nowValue.keySet();
				Iterator<Object> it = s.iterator();
				while (it.hasNext()) {
					String ks = it.next().toString();
					String val = MapHelper.getString(nowValue, ks);//string模式
					String old = store.get(ks);
					// Only absent keys are written, so a value already stored under a key is kept
					// even when the asset holds a different default.
					if (old == null) {
						store.put(ks, val);
					}
				}
				store.commit();//提交
				// close returns the wrapper to the pool, after the commit has written the
				// defaults.
				store.close();//关闭
			} catch (Exception e) {
				Log.i(description, String.format("can't save default settings %s to storage %s", key, e.toString()));
			}
		}
	}

	public SimpleStorage newInstance() {//成员方法public
		return new SimpleStorage();
	}

	public void init(SimpleStorage element) {

	}

	public void uninit(SimpleStorage element) {

	}

	//用xml格式储存数据，每个文件根据name值。
	public SimpleStorage openStorage(String name) {//成员方法public
		SimpleStorage simpleStorage = null;
		// Each name maps to its own preferences file.
		SharedPreferences tmp = context.getSharedPreferences(name, Context.MODE_PRIVATE);//xml文件路径是..data/com.zalsavex.renter/shared_prefs/name.xml"
		if (tmp != null) {
			// The pooled wrapper is rebound here, which also starts a fresh editor, so edits its
			// previous user staged but never committed are dropped.
			simpleStorage = pools.alloc();
			simpleStorage.setSharedPreferences(tmp, pools);
		}
		return simpleStorage;
	}

}
