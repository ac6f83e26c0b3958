package com.zalsavex.framework.transaction;

import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.http.HttpService;
import com.zalsavex.framework.log.LogService;
import com.zalsavex.framework.service.ServiceHost;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.framework.timer.TimerService;
import com.zalsavex.renter.remoteinterface.RemoteServerService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's service host: creates the services under the keys their readers use and hands them to
 * ServiceManager, which tells the screens waiting for them.
 */
public class TransactionServiceHost extends ServiceHost {

	private static TransactionServiceHost mInstance;
	/**
	 * One cached pool shared by the whole app.
	 */
	private static ExecutorService threadPool = Executors.newCachedThreadPool();

	public static TransactionServiceHost getInstance() {
		return mInstance;
	}

	public static ExecutorService getThreadPool() {
		return threadPool;
	}

	public SimpleStorageService getStorageServ() {
		return (SimpleStorageService) getService(SimpleStorageService.description);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the services are built, so getInstance already returns this host while they
		// are.
		mInstance = this;
		// LogService reads its level from storage while it is built, so storage comes first.
		putBinder(SimpleStorageService.description, new SimpleStorageService(this));
		putBinder(EventService.description, new EventService(this));
		putBinder(HttpService.description, new HttpService(this));
		putBinder(LogService.description, new LogService());
		// Registered under ServiceManager.TIMER_SERVICE, not under a description field, so readers
		// must ask for that key.
		putBinder(ServiceManager.TIMER_SERVICE, new TimerService());
		putBinder(RemoteServerService.description, new RemoteServerService());
		// Called last, so waiting screens are only told once every service above is registered.
		ServiceManager.getInstance().onServiceStart(this);
	}
}
