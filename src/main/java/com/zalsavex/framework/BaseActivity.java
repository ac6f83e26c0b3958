/*
 * Links each screen to the event service through its lifecycle. The event helper forwards
 * signalled events to onServiceEvent; attachEvent subscribes while the activity is started and
 * detachEvent unsubscribes on stop. onReady is the one gate, called from onStart, onResume and
 * onServiceStart, and it needs the activity started and the event service found. A screen opened
 * before ServiceManager has its services therefore waits for onServiceStart. Subclasses add their
 * own ids to attachEvent and detachEvent and put their first work in onAllReady.
 */
package com.zalsavex.framework;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.zalsavex.framework.event.EventListenerHelper;
import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.http.HttpListener;
import com.zalsavex.framework.http.HttpService;
import com.zalsavex.framework.service.IServiceResult;
import com.zalsavex.framework.service.ServiceHost;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.util.InternetResourceCache;
import com.zalsavex.renter.R;

import java.util.Map;

/**
 * Base of every screen: its events reach onServiceEvent while it is started (attachEvent on
 * start, detachEvent on stop), and onAllReady runs once, on the first resume with the services up.
 */
public abstract class BaseActivity extends Activity implements IServiceResult {

	public static final String Activity_Event_Internet_Resource_Request_Success = "Activity_Event_Internet_Resource_Request_Success";

	/**
	 * Every event id attached through this helper lands in onServiceEvent with its two payloads.
	 */
	protected EventListenerHelper mEventHandler = new EventListenerHelper() {

		@Override
		public void onEvent(String eventid, Object object, Object param) {
			onServiceEvent(eventid, object, param);
		}
	};

	/**
	 * mAttached keeps attach and detach paired across start and stop; mReady is never cleared, so
	 * onAllReady runs at most once per instance.
	 */
	private boolean mStarted = false;
	private boolean mResumed = false;
	private boolean mAttached = false;
	private boolean mReady = false;
	private Dialog mProgressDialog;

	public abstract void onAllReady();

	protected void onServiceEvent(String id, Object param1, Object param2) {
	}

	protected void attachEvent() {
		mEventHandler.attachEvent(Activity_Event_Internet_Resource_Request_Success);
	}

	protected void detachEvent() {
		mEventHandler.detachEvent(Activity_Event_Internet_Resource_Request_Success);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Can still yield null when the host has not started; onServiceStart fills it in later.
		mEventHandler.setService((EventService) ServiceManager.getInstance().getService(EventService.description));
		ServiceManager.getInstance().addServiceResult(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStarted = true;
		onReady();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		onReady();
	}

	@Override
	protected void onPause() {
		// Cleared so that an onServiceStart arriving while paused attaches the events but holds
		// onAllReady until the next resume.
		mResumed = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		mStarted = false;
		if (mAttached) {
			mAttached = false;
			detachEvent();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops ServiceManager from calling onServiceStart on a destroyed screen.
		ServiceManager.getInstance().removeServiceResultListener(this);
		hideProgressDialog();
		super.onDestroy();
	}

	/**
	 * ServiceManager calls this on the main thread once the host has registered its services.
	 */
	@Override
	public void onServiceStart(ServiceHost host) {
		mEventHandler.setService((EventService) ServiceManager.getInstance().getService(EventService.description));
		onReady();
	}

	private void onReady() {
		// Example: onStart with no service returns here; when onServiceStart later supplies the
		// service while the screen is resumed, attachEvent and onAllReady both run in that one
		// call.
		if (!mStarted || mEventHandler.getService() == null) {
			return;
		}
		if (!mAttached) {
			mAttached = true;
			attachEvent();
		}
		if (mResumed && !mReady) {
			mReady = true;
			onAllReady();
		}
	}

	/**
	 * Callable from any thread; a second call while shown only changes the text, and null shows
	 * the default loading text.
	 */
	public void showProgressDialog(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (mProgressDialog == null) {
					mProgressDialog = new Dialog(BaseActivity.this, R.style.dialog);
					mProgressDialog.setContentView(R.layout.progress);
				}
				((TextView) mProgressDialog.findViewById(R.id.progress)).setText(msg == null ? getString(R.string.dialog_loading) : msg);
				mProgressDialog.show();
			}
		});
	}

	public void hideProgressDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Returns the local file of a cached url, or null; with allowDownload a missing one is fetched
	 * and, once stored, signalled as Activity_Event_Internet_Resource_Request_Success (url, file).
	 */
	public String internetResourceDownload(final String url, boolean allowDownload) {
		InternetResourceCache cache = InternetResourceCache.getInstance();
		String filename = cache.getCacheFilename(url);
		if (filename == null && allowDownload) {
			cache.cacheHttpResource(url, "get", null, null, new HttpListener() {

				@Override
				public void result(int status, Map<String, String> reponse_headers, byte[] data) {
					String file = InternetResourceCache.getInstance().getCacheFilename(url);
					// status / 100 keeps the hundreds digit, so 200 or 204 give 2 and 404 gives 4;
					// the file must also be in the cache by the time the listener runs.
					if (status / 100 == 2 && file != null) {
						mEventHandler.getService().signEvent(Activity_Event_Internet_Resource_Request_Success, url, file);
					}
				}
			}, false, (HttpService) ServiceManager.getInstance().getService(HttpService.description));
		}
		return filename;
	}
}
