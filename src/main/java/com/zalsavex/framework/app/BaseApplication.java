package com.zalsavex.framework.app;

import android.app.Application;

import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.bean.User;

/**
 * Holds the one User of the run and starts the service host when the app starts.
 */
public class BaseApplication extends Application {

	private static BaseApplication mInstance;
	/**
	 * No setter is shown, so callers may keep this reference for the whole run.
	 */
	private User mUser = new User();

	public static BaseApplication getInstance() {
		return mInstance;
	}

	public User getCurrentUser() {
		return mUser;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before startService, so code started from there already sees getInstance return
		// this.
		mInstance = this;
		ServiceManager.getInstance().startService(this);
	}
}
