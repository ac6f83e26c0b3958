/*
 * Shows branch stores on a map and lets the user phone one. The map is centered either on
 * coordinates passed in the intent or on a device location fix. Centering, releasing a drag, the
 * end of a map move and the keyword search each send a withOneHL request to the remote service.
 * onServiceEvent parses the reply into homelinkList, and initOverlay draws one marker per row.
 * Tapping a marker fills the popup with that row's name and phone, and tapping the popup offers to
 * dial. mLat and mLon hold the shared map center: the location listener, the map status listener
 * and the intent extras write it, and the search and the list button read it.
 */
package com.zalsavex.renter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the buttons and its own touch listener for the map
 * view.
 */
public class HomelinkMapActivity extends RenterBaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	MapView mMapView = null;
	MapController mMapController = null;
	private ImageView list, back;
	/**
	 * Shows a bitmap snapshot of popLeft above the tapped marker; its click listener handles the
	 * dial prompt.
	 */
	private PopupOverlay pop = null;
	/**
	 * Created on demand by initOverlay, then removed and set to null in onPause, so the next
	 * initOverlay adds a fresh one to the map.
	 */
	private MyOverlay overlay1 = null;
	private View view, call, mLocation;
	private View popLeft;
	private TextView name;
	private EditText linkName;
	private View determin;
	/**
	 * Touch state: 3 after a press, 2 after a move that passed the threshold, 1 on a release that
	 * followed such a move; only 1 triggers a search.
	 */
	private int flag;
	/**
	 * Last touch position counted as a move; a move counts only when x or y exceeds the stored
	 * value by 50 or more.
	 */
	private int tempx;
	private int tempy;

	BMapManager mBMapManager = null;
	private LocationClient mLocClient;

	public MKMapViewListener mMapFinishListener;// 地图移动完成监听
	public MKMapStatusChangeListener mMapListener;// 地图状态监听

	LocationData locData = null;
	locationOverlay myLocationOverlay = null;

	public MyLocationListenner myListener = new MyLocationListenner();
	ArrayList<OverlayItem> oneItem; // overlay的集合

	double mLat;// 纬度
	double mLon;// 经度

	String mTelephone;

	ArrayList<HashMap<String, Object>> homelinkList = new ArrayList<HashMap<String, Object>>();// 搜索到的homelink列表

	/**
	 * Set once a map move has finished; after that, an out-of-city location fix no longer
	 * recenters the map on the selected city.
	 */
	boolean isMove = false;// 判断地图是拖动还是重新定位
	boolean isConditionSearch = false;// 判断地图是否是条件搜索
	/**
	 * Set by the location button and never cleared here; it only decides whether the wrong-city
	 * toast is shown.
	 */
	boolean clickLocation = false;
	String jsonResult;

	String locationCity;

	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onEvent(this, "BranchMap");
		OdsUtil.sendPageToGoogle(this, "BranchMap",
				getString(R.string.ga_trackingId));
		setContentView(R.layout.location_homelink);

		// Must run before onResume, which starts mLocClient and would otherwise find it null.
		setLocationOption();

		list = (ImageView) findViewById(R.id.to_list);
		back = (ImageView) findViewById(R.id.back);
		linkName = (EditText) findViewById(R.id.homelink_name);
		determin = findViewById(R.id.determin);
		mLocation = findViewById(R.id.location);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.setZoom(14);// 设置缩放级别为14级
		list.setOnClickListener(this);
		determin.setOnClickListener(this);
		back.setOnClickListener(this);
		mLocation.setOnClickListener(this);
		mMapView.setOnTouchListener(this);

		// Messages are handled on the thread that created this handler, here the UI thread. What 5
		// shows a network warning and hides the progress dialog; what 10 reports an empty keyword
		// search.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 5) {
					Toast.makeText(HomelinkMapActivity.this, "网络不给力！", Toast.LENGTH_LONG).show();
					hideProgressDialog();
				} else if (msg.what == 10) {
					Toast.makeText(HomelinkMapActivity.this, "无数据", Toast.LENGTH_LONG).show();
				}
			}

		};

		// 弹出窗口点击事件(拨号提示)
		PopupClickListener popListener = new PopupClickListener() {
			// onTap shows a single bitmap, so a tap on the popup arrives as index 0.
			public void onClickedPopup(int index) {
				if (index == 0) {
					MobclickAgent.onEvent(HomelinkMapActivity.this,
							"BranchMap2PhoneButton");
					OdsUtil.sendEventToGoogle(HomelinkMapActivity.this,
							"BranchMap2PhoneButton",getString(R.string.ga_trackingId));
					AlertDialog.Builder builder = new AlertDialog.Builder(
							HomelinkMapActivity.this);
					// With a null or empty phone number, tapping the popup does nothing beyond
					// logging the event.
					if (mTelephone != null) {
						if (!"".equals(mTelephone)) {
							builder.setTitle("提示");
							builder.setMessage("是否拨打电话?");
							// The "yes" choice sits on the negative button; ACTION_DIAL opens the
							// dialer with the number filled in and does not place the call itself.
							builder.setNegativeButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											Intent in = new Intent(
													Intent.ACTION_DIAL, Uri
															.parse("tel:"
																	+ mTelephone));
											in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(in);
										}
									});
							builder.setPositiveButton("否", null);
							builder.create().show();
						}
					}
				}
			}
		};
		pop = new PopupOverlay(mMapView, popListener);

		// 地图状态改变监听，这里获取的是地图中心点经纬度坐标
		mMapListener = new MKMapStatusChangeListener() {

			@Override
			public void onMapStatusChange(MKMapStatus status) {
				System.out.println("改变状态");
				// The target is in microdegrees, so 39915000 becomes 39.915; onMapMoveFinish and
				// the list button read these values.
				GeoPoint geo = status.targetGeo;
				mLat = geo.getLatitudeE6() / 1e6;
				mLon = geo.getLongitudeE6() / 1e6;
			}

		};

		mMapFinishListener = new MKMapViewListener() {

			// After a move ends, the location arrow is dropped and stores are requested around the
			// center last reported by the status listener.
			@Override
			public void onMapMoveFinish() {
				System.out.println("调用");
				isMove = true;
				mMapView.getOverlays().remove(myLocationOverlay);
				showProgressDialog(null);
				RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
						.getInstance().getService(
								"com.zalsavex.renter.remoteinterface");
				remoteServerService.withOneHL(mLat, mLon, null);

			}

			@Override
			public void onMapLoadFinish() {

			}

			@Override
			public void onMapAnimationFinish() {

			}

			@Override
			public void onGetCurrentMap(Bitmap arg0) {

			}

			@Override
			public void onClickMapPoi(MapPoi arg0) {

			}

		};

		mMapView.regMapViewListener(
				DemoApplication.getInstance().mBMapManager,
				mMapFinishListener);
		mMapView.regMapStatusChangeListener(mMapListener);

	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		linkName.setText("");
	}

	/**
	 * Only success events for the WithOneHL request are handled here; every other event goes only
	 * to the superclass.
	 */
	@Override
	protected void onServiceEvent(String serviceId, Object event1,
			Object event2) {
		super.onServiceEvent(serviceId, event1, event2);
		if ("RemoteServer_Event_RemoteServer_Success".equals(event1)) {
			if ("RemoteServer_Rquest_WithOneHL"
					.equals(serviceId)) {
				RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) event2;
				jsonResult = response.response;
				System.out.println(jsonResult);
				try {
					// The stores are read into a new list that replaces homelinkList only once the
					// reply has parsed, so if parsing fails the list and the markers drawn by
					// initOverlay below keep the previous results.
					ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
					JSONObject json = new JSONObject(response.response);
					JSONArray jo = (JSONArray) json.get("docs");
					for (int i = 0; i < jo.length(); i++) {
						JSONObject o = (JSONObject) jo.get(i);
						// A store missing either coordinate gets the default -1 and is left out of
						// the list and the map.
						double latitude = JsonUtil.getJsonDouble(o,
								"latitude", -1);
						double longitude = JsonUtil.getJsonDouble(o,
								"longitude", -1);
						if (latitude != -1 && longitude != -1) {
							String name = JsonUtil.getJsonString(o, "name",
									"");
							String address = JsonUtil.getJsonString(o,
									"address", "");
							String telephone = JsonUtil.getJsonString(o,
									"departPhone", "");
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", name);
							map.put("address", address);
							map.put("telephone", telephone);
							// The coordinates are stored as boxed Double, which the cast below and
							// the parsing in initOverlay depend on.
							map.put("latitude", latitude);
							map.put("longitude", longitude);
							rows.add(map);
							System.out.println(latitude + "---" + longitude);
						}
					}
					homelinkList = rows;
					// A keyword search has no map point of its own, so the map is centered on the
					// first hit.
					if (isConditionSearch&&homelinkList.size()>0) {
						// For example, a first hit at 31.2 latitude becomes 31200000 microdegrees.
						GeoPoint p = new GeoPoint(
								(int) ((Double) homelinkList.get(0).get(
										"latitude") * 1E6),
								(int) ((Double) homelinkList.get(0).get(
										"longitude") * 1E6));
						mMapController.setCenter(p);
					}else if(isConditionSearch&&homelinkList.size()==0){
						// A keyword search that found nothing leaves the old markers cleared and
						// shows a "no data" toast.
						mHandler.sendEmptyMessage(10);
					}
					// Cleared here so that later searches triggered by map moves do not recenter
					// the map on their first hit.
					isConditionSearch = false;
					initOverlay();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Hidden whether or not parsing succeeded, so the dialog opened by the request
				// always closes on a success event.
				hideProgressDialog();
			}
		}
	}

	@Override
	public void onAllReady() {

	}

	/**
	 * Subscribes to WithOneHL results so that onServiceEvent receives them; detachEvent undoes
	 * this in the reverse order.
	 */
	@Override
	protected void attachEvent() {
		super.attachEvent();
		mEventHandler.attachEvent("RemoteServer_Rquest_WithOneHL");
	}

	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_WithOneHL");
		super.detachEvent();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.determin:
			MobclickAgent.onEvent(HomelinkMapActivity.this,
					"BranchMap2KeywordsSearch");
			OdsUtil.sendEventToGoogle(HomelinkMapActivity.this,
					"BranchMap2KeywordsSearch", getString(R.string.ga_trackingId));
			// 搜索门店
			showProgressDialog(null);
			isConditionSearch = true;
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService("com.zalsavex.renter.remoteinterface");
			// The keyword search sends 0,0 as coordinates; the reply is then used to recenter the
			// map because isConditionSearch is set.
			remoteServerService.withOneHL(0, 0, linkName.getText().toString());
			break;
		case R.id.to_list:
			Intent intent = new Intent(HomelinkMapActivity.this,
					BesideHomelinkActivity.class);
			// The list screen receives the current center under "lat" and "lon", which are not the
			// "mLat" and "mLon" keys this screen reads.
			intent.putExtra("lat", mLat);
			intent.putExtra("lon", mLon);
			startActivity(intent);
			finish();
			break;
		case R.id.location:
			// Restarts the location client that the listener stops after each fix.
			clickLocation = true;
			mLocClient.start();
			mLocClient.requestLocation();
			break;
		}

	}

	// 覆盖物
	public void initOverlay() {
		// onPause nulls the overlay, so after each resume it is recreated and added to the map
		// again.
		if (overlay1 == null) {
			overlay1 = new MyOverlay(getResources().getDrawable(
					R.drawable.landmarks_common), mMapView);
			mMapView.getOverlays().add(overlay1);
		}
		// Markers are rebuilt in homelinkList order, and onTap relies on the marker index matching
		// the list index.
		overlay1.removeAll();
		for (int i = 0; i < homelinkList.size(); i++) {
			GeoPoint p = new GeoPoint(
					(int) (Double.parseDouble(homelinkList.get(i)
							.get("latitude").toString()) * 1E6),
					(int) (Double.parseDouble(homelinkList.get(i)
							.get("longitude").toString()) * 1E6));
			OverlayItem item = new OverlayItem(p, "覆盖物", "");
			item.setMarker(getResources().getDrawable(
					R.drawable.landmarks_common));
			overlay1.addItem(item);
		}
		mMapView.refresh();
		// The popup layout is inflated again on each call, and onTap writes the tapped store's
		// name into this newest copy.
		view = getLayoutInflater().inflate(R.layout.homelink_map_view, null);// 弹出窗口布局
		name = (TextView) view.findViewById(R.id.name);
		call = view.findViewById(R.id.call);
		popLeft = view.findViewById(R.id.pop);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Paired with the null assignment so the next initOverlay re-adds the overlay after
		// onResume clears the map's overlays.
		mMapView.getOverlays().remove(overlay1);// 覆盖物
		overlay1 = null;
		mMapView.onPause();
	}

	/**
	 * Every resume clears the overlays, shows a progress dialog and restarts the search; the
	 * location callback or the service reply closes the dialog.
	 */
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
		showProgressDialog(null);
		mMapView.getOverlays().clear();
		// When both extras are 0 or absent, the device is located; otherwise the map is centered
		// on the coordinates passed in.
		if (getIntent().getDoubleExtra("mLat", 0) == 0
				&& getIntent().getDoubleExtra("mLon", 0) == 0) {
			mLocClient.start();
			mLocClient.requestLocation();
		} else {
			mLat = getIntent().getDoubleExtra("mLat", 0);
			mLon = getIntent().getDoubleExtra("mLon", 0);
			moveMap();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix still pending when the screen closes is not delivered.
		mLocClient.stop();
		mMapView.getOverlays().clear();
		mMapView.destroy();
	}

	/**
	 * Returning false leaves the gesture to the map view, so dragging and zooming keep working.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Trace with tempx and tempy at 0: a press at (200,300) sets 3; a move to (210,305) has
		// 210-0 at least 50, so it stores 210,305 and sets 2; the release sets 1.
		switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
		case MotionEvent.ACTION_DOWN:
			flag = 3;
			break;
		case MotionEvent.ACTION_MOVE:
			if (x - tempx < 50 && y - tempy < 50) {
				break;
			} else {
				tempx = x;
				tempy = y;
			}
			flag = 2;
			break;
		case MotionEvent.ACTION_UP:
			if (flag == 2) {
				flag = 1;
			}
			break;

		default:
			break;
		}

		// The release point is converted from screen pixels to map coordinates, and stores are
		// searched there.
		if (flag == 1) {
			GeoPoint pt = mMapView.getProjection().fromPixels(x, y);
			double longitude = pt.getLongitudeE6() / 1e6;
			double latitude = pt.getLatitudeE6() / 1e6;
			Log.d("Map", "鼠标抬起。最后屏幕坐标是： x: " + x + " y: " + y
					+ "\n经纬度坐标是： longitude: " + longitude + " latitude: "
					+ latitude);
			showProgressDialog(null);
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService("com.zalsavex.renter.remoteinterface");
			remoteServerService.withOneHL(latitude, longitude, null);
		}
		return false;
	}

	// 定位监听
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceivePoi(BDLocation arg0) {

		}

		/**
		 * Handles one fix and then stops the client, so a new fix needs the location button or
		 * another resume.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			System.out.println("定位");
			if (location != null) {
				// A fix without an address string gets the network warning, but is still used
				// below.
				if (location.getAddrStr() == null)
					mHandler.sendEmptyMessage(5);
				locationCity = location.getCity();
				// 得到百度定位得到的位置，传入粗略位置
				if (location.getCity() != null
						&& location.getCity().substring(0, 2)
								.equals(RenterUtil.getInstance().getCurrentCity())) {
					// The first two characters of the city name are compared with the selected
					// city. On a match, the fix becomes the center, the arrow is drawn and moveMap
					// searches there.
					locData.latitude = location.getLatitude();
					locData.longitude = location.getLongitude();
					mLat = location.getLatitude();
					mLon = location.getLongitude();
					myLocationOverlay = new locationOverlay(mMapView);
					myLocationOverlay.setData(locData);
					mMapView.getOverlays().add(myLocationOverlay);
					mMapView.refresh();
					// 如果定位失败提示
					if (mLat == Double.MIN_VALUE && mLon == Double.MIN_VALUE) {
						Toast.makeText(HomelinkMapActivity.this, "无法获取您的位置信息",
								Toast.LENGTH_LONG).show();
					}
					moveMap();
				} else if (location.getCity() != null
						&& !location.getCity().substring(0, 2)
								.equals(RenterUtil.getInstance().getCurrentCity())) {
					// On a city mismatch, the map is centered on the selected city only while the
					// user has not moved the map.
					if (clickLocation) {
						Toast.makeText(HomelinkMapActivity.this, "您所选择的城市不是当前位置所在的城市！",
								Toast.LENGTH_LONG).show();
					}
					if (!isMove) {
						// 移到所选城市的中心点
						for (int i = 0; i < RenterUtil.cityArrs.length; i++) {
							// cityArrs and cityCtrs are parallel arrays, with the centers in
							// microdegrees, so a center of 31200000 becomes 31.2.
							if (RenterUtil.getInstance().getCurrentCity().equals(
									RenterUtil.cityArrs[i])) {
								mLat = RenterUtil.cityCtrs[i][0] / 1e6;
								mLon = RenterUtil.cityCtrs[i][1] / 1e6;
							}
						}
						moveMap();
					}
				}
				// Closes the dialog from onResume, while moveMap may open another that the service
				// reply closes.
				hideProgressDialog();
				mLocClient.stop();
			}
		}
	}

	// 移到当前城市
	public void moveMap() {
		// Animates to the center and searches it; the dialog shown here is closed when
		// onServiceEvent handles the reply.
		mMapController.animateTo(new GeoPoint((int) (mLat * 1e6),
				(int) (mLon * 1e6)));
		showProgressDialog(null);
		RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
				.getInstance().getService("com.zalsavex.renter.remoteinterface");
		remoteServerService.withOneHL(mLat, mLon, null);
	}

	// 设置定位相关参数
	private void setLocationOption() {
		// locData is created once here and refilled on each same-city fix before it is drawn.
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setPriority(2);// 设置定位优先级
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
	}

	// 定义覆盖物
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// The tap index is also the homelinkList index because initOverlay adds markers in
			// list order.
			OverlayItem item = getItem(index);
			name.setText(homelinkList.get(index).get("name").toString());
			mTelephone = homelinkList.get(index).get("telephone").toString();
			Bitmap[] bitMaps = { RenterUtil.getBitmapFromView(popLeft) };
			// One snapshot of the popup layout is shown at the marker's point with a vertical
			// offset of 50.
			pop.showPopup(bitMaps, item.getPoint(), 50);
			return true;
		}

	}

	// 定位图标（箭头）
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
