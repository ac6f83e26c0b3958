/*
 * Lists nearby stores for a location passed in as "lat" and "lon" extras, and lets the user search
 * stores by keyword. Once onAllReady runs, it asks the remote service for stores near that point;
 * a keyword search sends the same request with zero coordinates. Each success event is turned into
 * name, address and telephone rows. These are handed through a Handler message to the main thread,
 * which shows them in a HomeLinkAdapter or shows a no-data notice. The back and map buttons start
 * other activities and finish this one.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.adapter.HomeLinkAdapter;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BesideHomelinkActivity extends RenterBaseActivity implements
		View.OnClickListener {
	// 显示地图和返回
	private ImageView back;
	private ImageView map;
	private EditText linkName;// 搜索关键字
	private View determin;// 搜索
	private ListView homelinkList;
	/**
	 * The starting value is overwritten in onCreate by the "lat" extra, which falls back to 0 when
	 * absent; longitude works the same way with "lon".
	 */
	double latitude = Double.MIN_VALUE;
	double longitude = Double.MIN_VALUE;
	/**
	 * Holds the rows now on screen. The Handler refills this list in place, and each new adapter
	 * is given this same list.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> passList = new ArrayList<HashMap<String, Object>>();
	String jsonResult;
	/**
	 * The message code the Handler checks; messages with any other code are ignored.
	 */
	private static final int FINISH_INIT_DATA = 1;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onEvent(this, "BranchList");
		OdsUtil.sendPageToGoogle(this, "BranchList",
				getString(R.string.ga_trackingId));
		DemoApplication app = (DemoApplication) this.getApplication();
        // The map manager lives on the application object and is created and initialized only when
        // none exists yet, so reopening this screen reuses it.
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(this);
            app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new DemoApplication.MyGeneralListener());
        }
		setContentView(R.layout.beside_homelink);
		latitude = this.getIntent().getDoubleExtra("lat", 0);
		longitude = this.getIntent().getDoubleExtra("lon", 0);
		showProgressDialog(null);
		map = (ImageView) findViewById(R.id.map);
		back = (ImageView) findViewById(R.id.back);
		determin = findViewById(R.id.determin);
		linkName = (EditText) findViewById(R.id.homelink_name);

		homelinkList = (ListView) findViewById(R.id.homelink_list);

		map.setOnClickListener(this);
		back.setOnClickListener(this);
		determin.setOnClickListener(this);
		showProgressDialog(null);
		// This Handler is created in onCreate and delivers its messages on the main thread, so the
		// list and views are only touched there.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == FINISH_INIT_DATA) {
					// The reply's rows replace the list here, on the UI thread, and the list view
					// is told.
					list.clear();
					list.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					if (homelinkList.getAdapter() != null)
						((HomeLinkAdapter) homelinkList.getAdapter()).notifyDataSetChanged();
					// With rows, the notice is cleared and a fresh adapter is set, so three docs
					// give three list entries. With none, the no-data notice is shown and the old
					// adapter, now over an empty list, stays in place.
					if (list.size() > 0) {
						notifyClearNotifyView((ViewGroup) findViewById(R.id.notify_container));
						homelinkList.setAdapter(new HomeLinkAdapter(
								BesideHomelinkActivity.this, list,
								getString(R.string.ga_trackingId)));
						hideProgressDialog();
					} else {
						View v = notifyUpdateView(
								(RelativeLayout) findViewById(R.id.notify_container),
								TYPE_NO_DATA);
						((TextView) v.findViewById(R.id.tag1))
								.setText("没有找到门店信息哦");
						((TextView) v.findViewById(R.id.tag2))
								.setText("再搜索试试吧!");
					}
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// The search box is cleared every time the screen becomes visible again.
		linkName.setText("");
	}

	@Override
	protected void onServiceEvent(String id, Object param1, Object param2) {
		super.onServiceEvent(id, param1, param2);
		if ("RemoteServer_Event_RemoteServer_Success".equals(param1)) {
			if ("RemoteServer_Rquest_WithOneHL".equals(id)) {
				RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
				jsonResult = response.response;
				System.out.println(jsonResult);
				try {
					// The rows are read on the service thread into a new list, which the handler
					// hands to the adapter.
					ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
					// Each doc becomes a map of name, address and telephone. A missing field
					// becomes an empty string, and "departPhone" is stored under "telephone".
					JSONArray jo = (JSONArray) new JSONObject(response.response)
							.get("docs");
					for (int i = 0; i < jo.length(); i++) {
						JSONObject o = (JSONObject) jo.get(i);
						String name = JsonUtil.getJsonString(o, "name", "");
						String address = JsonUtil.getJsonString(o, "address", "");
						String telephone = JsonUtil.getJsonString(o, "departPhone", "");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", name);
						map.put("address", address);
						map.put("telephone", telephone);
						rows.add(map);
					}

					android.os.Message msg = handler.obtainMessage();
					msg.what = FINISH_INIT_DATA;
					msg.obj = rows;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that can't be read shows the no-store notice, as an empty one does.
					handler.obtainMessage(FINISH_INIT_DATA, new ArrayList<HashMap<String, Object>>()).sendToTarget();
				}
				// This runs whether parsing succeeded or not, so the progress dialog is dismissed
				// once the reply arrives.
				hideProgressDialog();
			}
		}
	}

	@Override
	public void onAllReady() {
		RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
				.getInstance().getService("com.zalsavex.renter.remoteinterface");
		// The first request uses the incoming coordinates and no keyword.
		remoteServerService.withOneHL(latitude, longitude, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent i = new Intent(BesideHomelinkActivity.this,
					MoreActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.map:
			Intent intent = new Intent(BesideHomelinkActivity.this,
					HomelinkMapActivity.class);
			// The coordinates are passed to the map screen under the keys "mLat" and "mLon".
			intent.putExtra("mLat", latitude);
			intent.putExtra("mLon", longitude);
			startActivity(intent);
			finish();
			break;
		case R.id.determin:
			MobclickAgent.onEvent(this, "BranchList2KeywordsSearch");
			OdsUtil.sendEventToGoogle(this, "BranchList2KeywordsSearch",
					getString(R.string.ga_trackingId));
			showProgressDialog(null);
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService("com.zalsavex.renter.remoteinterface");
			// A keyword search sends zero coordinates with the typed text, which may be empty. Its
			// reply comes back through the same event as the nearby request.
			remoteServerService.withOneHL(0, 0, linkName.getText().toString());

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Subscribes to the store-list event so that onServiceEvent receives it; the nearby
		// request and the keyword request both answer through this one event.
		mEventHandler.attachEvent("RemoteServer_Rquest_WithOneHL");
	}

	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_WithOneHL");
		super.detachEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
