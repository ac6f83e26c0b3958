/*
 * Process-wide singleton that collects the services of a started ServiceHost, initializes them,
 * and relays the start to registered listeners. A host is expected to call onServiceStart after
 * filling its service map; until then getService returns null for every name. startService and
 * stopService only send Intents for TransactionServiceHost, so the start callback arrives later,
 * from that host.
 */
package com.zalsavex.framework.service;

import android.content.Context;
import android.content.Intent;

import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.framework.transaction.TransactionServiceHost;
import com.zalsavex.framework.util.InternetResourceCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Supply a basic service
 * 
 *  
 * 
 */
public class ServiceManager implements IServiceResult {

	//属性
	private List<IServiceResult> listeners = new LinkedList<IServiceResult>();
	private Map<String, IService> services = new HashMap<String, IService>();

	//默认服务项
	public static final String TIMER_SERVICE = "com.brotherly.framework.timer.TIMER";
	public static final String HTTP_SERVICE = "com.brotherly.framework.http.HTTP";
	public static final String LOG_SERVICE = "com.brotherly.framework.log.LOG";
	public static final String EVENT_SERVICE = "com.brotherly.framework.event.EVENT";
	public static final String TRANSACTION_SERVICE = "com.brotherly.framework.transaction.TRANSACTION";
	public static final String SIMPLESTORAGE_SERVICE = "com.zalsavex.framework.storage.SIMPLE_STORAGE";

	/**
	 * Singleton pattern
	 * 单例模式
	 */
	private final static ServiceManager instance = new ServiceManager();

	public static ServiceManager getInstance() {
		return instance;
	}

	/**
	 * Listener Service start
	 * 
	 * @param result
	 *            the listener to add
	 */
	public synchronized void addServiceResult(IServiceResult result) {
		// Duplicates are ignored, so a listener added twice is still notified only once per start.
		if (!listeners.contains(result)) {
			listeners.add(result);
		}
	}

	/**
	 * getService by name
	 * 
	 * @param s
	 *            the service name
	 * @return the registered service, or null
	 */
	public IService getService(String s) {
		return services.get(s);
	}

	/**
	 * 
	 * ServiceHost实现
	 */
	@Override
	public void onServiceStart(ServiceHost host) {
		// putAll merges rather than replaces, so services from an earlier host stay registered
		// unless the new host reuses the same key.
		services.putAll(host.iServices);
		for (Map.Entry<String, IService> entry : services.entrySet()) {
			IService service = entry.getValue();
			// init runs on every merged service, including ones a previous start already
			// initialized.
			service.init();
		}
		// Any type other than SimpleStorageService under this key throws ClassCastException here,
		// before any listener is notified.
		SimpleStorageService simpleStorageService = (SimpleStorageService) getService(SIMPLESTORAGE_SERVICE);
		InternetResourceCache.getInstance().loadCache(simpleStorageService);
		// Iterating over an array copy lets a listener add or remove listeners during its
		// callback; catching each exception lets the remaining listeners still run.
		IServiceResult[] results = listeners.toArray(new IServiceResult[listeners.size()]);
		for (IServiceResult result : results) {
			try {
				result.onServiceStart(host);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * remove a existing listener
	 * 
	 * @param result
	 *            the listener to remove
	 */
	public synchronized void removeServiceResultListener(IServiceResult result) {
		if (listeners.contains(result))
			listeners.remove(result);
	}

	/**
	 * Set the IServiceResult
	 * 
	 * @param result
	 *            the listener to add
	 */
	public void setServiceResultListener(IServiceResult result) {
		addServiceResult(result);
	}

	//启动服务
	public void startService(Context context) {
		context.startService(new Intent(context, TransactionServiceHost.class));
	}

	//停止服务
	public void stopService(Context context) {
		context.stopService(new Intent(context, TransactionServiceHost.class));
	}
}
