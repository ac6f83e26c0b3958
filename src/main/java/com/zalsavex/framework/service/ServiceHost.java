/*
 * Android service that, when created, fills process-wide static fields from string resources and
 * the telephony manager. It also keeps a map of named IService objects, which ServiceManager
 * copies when a host starts. Binding is not supported, since onBind returns null.
 */
package com.zalsavex.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.zalsavex.renter.R;

import java.util.HashMap;
import java.util.Map;

public class ServiceHost extends Service {
	// variables
	public static boolean debug = false;// app version flag
	public static String releaseName = "";// app releaseName
	public static String deviceId = "";// deviceid
	public static String softVer = "";// phone soft version
	public static String version = "";
	public static int androidVer = android.os.Build.VERSION.SDK_INT;
	/**
	 * Filled through putBinder, keyed by action strings such as ServiceManager's constants; a
	 * repeated key replaces the earlier service.
	 */
	protected Map<String, IService> iServices = new HashMap<String, IService>();//自带的服务集合

	public void putBinder(String s, IService iService) {
		iServices.put(s, iService);
	}

	//根据Action得到服务
	public IService getService(String s) {
		return iServices.get(s);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId); 
	}
	
	public void onCreate() {
		super.onCreate(); 
		try {
			// define debug Mode
			debug = Boolean.parseBoolean(getString(R.string.debug_mark));
			releaseName = getString(R.string.release_name);
			version = getString(R.string.version);
			// 获取电话服务
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();// get device id
			softVer = tm.getDeviceSoftwareVersion();
		} catch (Exception e) {
			// An exception at any step leaves the later fields at their previous values.
			e.printStackTrace(); 
		}
	}

}
