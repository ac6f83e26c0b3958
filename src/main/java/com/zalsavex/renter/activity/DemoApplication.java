/*
 * Application class that stores itself in a static field and starts the Baidu map engine when the
 * process starts. MyGeneralListener turns engine network and permission errors into toasts.
 * Permission error 300 clears m_bKeyRight.
 */
package com.zalsavex.renter.activity;

import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.zalsavex.framework.app.BaseApplication;

public class DemoApplication extends BaseApplication {

	public static final String strKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static DemoApplication mInstance = null;
	public boolean m_bKeyRight = true;
	BMapManager mBMapManager = null;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		mInstance = this;
		//初始化引擎
		initEngineManager(this);
	}
	  public void initEngineManager(Context context) {
		        // A later call reuses the existing manager and only calls init again. A false
		        // result from init shows an error toast.
		        if (mBMapManager == null) {
			            mBMapManager = new BMapManager(context);
		        }
		        
		        if (!mBMapManager.init(strKey,new MyGeneralListener())) {
		            Toast.makeText(DemoApplication.getInstance().getApplicationContext(), 
		                    "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		        }
		    }

	public static DemoApplication getInstance() {
		return mInstance;
	}
	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// 2: 网络连接错误, 3: 网络数据错误
			if (iError == 2) {
				// Network state 2 shows one toast and 3 shows another. Any other value shows
				// nothing.
				Toast.makeText(DemoApplication.getInstance().getApplicationContext(), "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(DemoApplication.getInstance().getApplicationContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				//授权Key错误：
				Toast.makeText(DemoApplication.getInstance().getApplicationContext(), 
						"请在 DemoApplication.java文件输入正确的授权Key！", Toast.LENGTH_LONG).show();
				// m_bKeyRight starts true, and this is the only place that sets it to false.
				DemoApplication.getInstance().m_bKeyRight = false;
			}
		}
	}
}
