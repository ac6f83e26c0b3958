/*
 * Runs the house-search screen, which has three tabs: a district panel, a subway panel and a Baidu
 * map panel that shows house markers. Taps on option views and choice dialogs store list indexes
 * in the mSearchCondition JSON. createSearchJson later turns those indexes into ids, value ranges
 * and display text, which go to the house list screen, to search history or to a follow request.
 * Remote requests return at once, and their answers arrive in onServiceEvent, which rebuilds the
 * area and subway lists or draws map overlays. The shared level field picks the map mode: level 1
 * shows district markers built from arrayOne and level 2 shows community pins built from arrayTwo.
 */
package com.zalsavex.renter.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.R;
import com.zalsavex.renter.bean.User;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.CityData;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.util.SortBuilder;
import com.zalsavex.renter.view.HouseListActivity;
import com.zalsavex.renter.view.MapDrawableView;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members inherited from RenterBaseActivity: mEventHandler, the progress-dialog helpers,
 * isBeiJing, checkUserLogin, getUserTelephone and addSearchHistory.
 */
public class SearchHouseActivity extends RenterBaseActivity {
	
	// 从区域选择页返回
	public static final int ACTIVITYRESULT_PLACE = 100 ;
	// 地图筛选条件返回
	public static final int ACTIVITYRESULT_MAP = 200 ;
	
	/**
	 * Request code passed to checkUserLogin when a follow needs a login; onActivityResult calls
	 * addFollow again when this code comes back with result code 1.
	 */
	public static final int SEARCH_ATTENTION = 300;//搜索关注条件发起登录注册
	
	/**
	 * Tag values set on the selector containers; mOnClickSelectListener reads the tag to decide
	 * which list and which dialog listener to use.
	 */
	private static final int CHOOSE_PLACE = 1 ;
	private static final int CHOOSE_PRICE = 2 ;
	private static final int CHOOSE_SUBWAY_LINE = 3 ;
	/**
	 * Message codes for handler: LOCATION_SUCCESS moves the map and requests level-2 data, and
	 * LOCATION_NO_ADDRESS shows a network toast.
	 */
	public static final int LOCATION_SUCCESS = 10 ;
	/**
	 * Values for locationButton, recording which button started a location request so that
	 * MyLocationListenner knows whether to fill the district panel or the map.
	 */
	public static final int PAGE_LOCATION = 1;
	public static final int MAP_LOCATION = 2;
	public static final int LOCATION_NO_ADDRESS = 5;
	
	/**
	 * Holds the most recently created instance of this screen; onCreate assigns it.
	 */
	public static RenterBaseActivity context ;
	
	/**
	 * Current map centre in degrees. It is set from the city table, a location fix or a tapped
	 * district marker, and multiplied by 1E6 whenever a GeoPoint is built.
	 */
	private double myLat;
	private double myLon;
	
	// tab
	public static final int TYPE_DIS_SEARCH = 1 ;
	/**
	 * Values of the "searchType" key. The tab values are set by forwardTo; 4 is set after a page
	 * location fix; TwoOverlay builds conditions with searchType 5, which saveFollow sends down
	 * the map-follow path.
	 */
	public static final int TYPE_SUB_SEARCH = 2 ;
	public static final int TYPE_MAP = 3 ;
	public static final int TYPE_DIC_KEY_SEARCH = 3;
	public static final int TYPE_DIC_LOCATION_SEARCH = 4;
	
	/**
	 * Started by either location button and stopped by the listener after one fix, so each press
	 * yields a single location update.
	 */
	private LocationClient mLocClient;
	private boolean isclick =false;
	/**
	 * Either PAGE_LOCATION or MAP_LOCATION; it keeps its last value between presses.
	 */
	private int locationButton;
	DisplayMetrics metric = new DisplayMetrics();
	// 判断是否是二退，全局
	private static boolean isExit = false;
	
	// 查询参数
	private JSONObject mSearchCondition = new JSONObject() ;
	// 区域列表所属的城市
	private String areaCity;
	/**
	 * Which panel is showing. The set*Show methods read it to choose whether the district views or
	 * the subway views get the highlight and the price text.
	 */
	private int mCurrentSearchType = TYPE_DIS_SEARCH ;
	
	//退出监听
	private Handler exitHandler;
		
	/**
	 * The three tab buttons carry their TYPE_* value as a tag, read by mForwardSearchTabListener.
	 */
	private Button mTabDisSearch = null;
	private Button mTabSubwaySearch = null;
	private Button mTabMapSearch = null;
	
	/**
	 * Map-panel buttons: mSelect opens the filter screen and mLocation asks for a location fix
	 * that is then drawn on the map.
	 */
	private View mSelect;
	private View mLocation;
	
	/**
	 * 地区搜索面板
	 */
	private View mDsContainer = null;
	private View mDsLocation = null ;
	private TextView mDsCityName = null ;
	private View mDsAreaContainer = null ;
	
	/**
	 * 地址搜索面板
	 */
	private View mDsMoneyContainer = null ;
	private TextView mDsMoneyTx = null ;
	
	// 户型
	private View mDsRoomNoLimit = null ;
	/**
	 * Kept as fields because getLastDecOpt and the view groups below refer to them directly.
	 */
	private View mDsRoomOne = null ;
	private View mDsRoomTwo = null ;
	private View mDsRoomThree = null ;
	private View mDsRoomFour = null ;
	private View mDsDesNoLimit = null ;
	private View mDsDesSimple = null ;
	private View mDsDesFine = null ;
	private View mDsDesNot = null ;
	private View mDsSearch = null ;
	private View mDsSearchAtt = null ;
	//地图搜索数据
	private double zoom ;
	
	// 户型、装修组
	private ArrayList<View> mDsRoomTypeViewGroup = new ArrayList<View>() ;
	/**
	 * The position of a view in each group equals its tag and its index into roomOpt, decOpt or
	 * disOpt, so the list order must match the option arrays.
	 */
	private ArrayList<View> mDsDecTypeViewGroup = new ArrayList<View>() ;
	private View mSearchHistory = null ;
	
	/**
	 * 地铁搜索面板
	 */
	private View mSsContainer = null ;
	private View mSsSubwayContainer = null ;
	private TextView mSsSubwayTx = null ;
	private View mSsMoneyContainer = null ;
	private TextView mSsMoneyTx = null ;
	// 户型
	private View mSsRoomNoLimit = null ;
	private View mSsRoomOne = null ;
	private View mSsRoomTwo = null ;
	private View mSsRoomThree = null ;
	private View mSsRoomFour = null ;
	private View mSsDesNoLimit = null ;
	private View mSsDesSimple = null ;
	private View mSsDesFine = null ;
	private View mSsDesNot = null ;
	// 距离
	private View mSsDisNoLimit = null ;
	private View mSsDis01 = null ;
	private View mSsDis12 = null ;
	private View mSsDis23 = null ;
	private View mSsSearch = null ;
	private View mSsSearchAtt = null ;
	// 户型组
	private ArrayList<View> mSsRoomTypeViewGroup = new ArrayList<View>() ;
	// 装修组
	private ArrayList<View> mSsDecTypeViewGroup = new ArrayList<View>() ;
	// 距离
	private ArrayList<View> mSsDistanceViewGroup = new ArrayList<View>() ;
	
	/**
	 * 地图搜索面板
	 */
	private View mMapContainer = null ;
	/**
	 * overlay holds level-1 district markers and twoOverlay holds level-2 community pins; only one
	 * of the two is meant to be on the map at a time.
	 */
	private MapView mMapView = null ;
	private OneOverlay overlay = null ;
	private TwoOverlay twoOverlay = null ;
	locationOverlay myLocationOverlay = null ;
	LocationData locData = null;
	MKMapViewListener mMapListener = null ;
	public MyLocationListenner myListener = new MyLocationListenner();
	MKMapStatusChangeListener mMapStatusListener = null;
	BMapManager mBMapManager = null ;
	/**
	 * Becomes true after the first map move; from then on, a location fix in another city no
	 * longer resets the zoom and the centre.
	 */
	private boolean isMove = false;

	/**
	 * Read when a map-search answer arrives, so it must be set before the request is sent: 1 makes
	 * the answer district markers and 2 makes it community pins. initMapData also sends it as the
	 * level string.
	 */
	private int level = 1 ;		//地图搜索层级

	// 查询附带条件
	private String conditionJson ;
	/**
	 * Kept from storage so that a successful login answer can write it onto the current user.
	 */
	private String userPhone;
	/**
	 * 数据
	 */
	private static JSONArray moneyOpt ;
	/**
	 * Each entry is {des, values}: des is shown in dialogs and descriptions, and values is sent in
	 * conditions. Index 0 is always 不限, with [-1,-1] in the range lists.
	 */
	private static JSONArray roomOpt ;
	private static JSONArray decOpt ;
	private static JSONArray disOpt ;
	/**
	 * Flag pairs that wait for both area answers, the district list and the sub-area list, before
	 * initArea rebuilds areaOpt; each flag is cleared again once the pair completes.
	 */
	private boolean bjqy ;
	private boolean bjsq ;
	private boolean ydqy ;
	private boolean ydsq ;
	
	/**
	 * Static, so they are shared by all instances. Index 0 is a synthetic 不限 entry, which keeps
	 * dialog positions equal to list indexes.
	 */
	private static ArrayList<CityData.Area> areaOpt = new ArrayList<CityData.Area>() ;
	private static ArrayList<CityData.SubWay> subWayOpt = new ArrayList<CityData.SubWay>() ;
	
	// 地图坐标
	private GeoPoint movePoint ;
	
	ArrayList<OverlayItem> oneItem ;
	/**
	 * The "docs" arrays from the last level-1 and level-2 answers. Overlay item i is built from
	 * entry i, so onTap(index) can read the same entry back.
	 */
	JSONArray arrayOne ;
	JSONArray arrayTwo ;
	
	/**
	 * The call order matters. Option data must exist before forwardTo runs updateConditionShow.
	 * initView must bind views before forwardTo. initMapView must run before setLocationOption
	 * wraps mMapView. initCoordinate must set myLat/myLon before onResume calls initMapData.
	 */
	@SuppressLint("HandlerLeak") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "AdvancedSearch");
		OdsUtil.sendPageToGoogle(this, "AdvancedSearch",getString(R.string.ga_trackingId));
		context = this ;
		// The map manager is initialized before setContentView, so it exists when the layout's
		// MapView is inflated.
		if(mBMapManager == null){
			mBMapManager = new BMapManager(this);
			mBMapManager.init("YOUR_BAIDU_MAP_KEY",  new MKGeneralListener(){

			@Override
			public void onGetNetworkState(int iError) {}

			@Override
			public void onGetPermissionState(int iError) {}
			});
		}
		// Builds the static option arrays and the area and subway lists that the selectors and
		// updateConditionShow index into.
		initOptData() ;
		setContentView(R.layout.search_house);
		
		// Runs the follow-up to a location fix. It switches to level 2, animates to the fix if
		// zoom is already at least 13 and otherwise zooms to 13 there, removes both overlays, and
		// requests communities inside a ±0.15 degree box.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == LOCATION_SUCCESS){
					level = 2 ;	
					// Microdegrees: a latitude of 39.9 becomes 39900000.
					GeoPoint p = new GeoPoint((int) (myLat * 1E6), (int) (myLon * 1E6));
					System.out.println("get" + mMapView.getZoomLevel());
					if(mMapView.getZoomLevel() >= 13){
						mMapView.getController().animateTo(new GeoPoint((int)(myLat * 1E6),(int)(myLon * 1E6)));
					}else{
						mMapView.getController().setMapStatusWithAnimation(new MKMapStatus(13.0f, 0, 0, p, null));
					}
					mMapView.getOverlays().remove(overlay);
					mMapView.getOverlays().remove(twoOverlay);
					RemoteServerService remoteInterface = (RemoteServerService) ServiceManager.getInstance()
							.getService("com.zalsavex.renter.remoteinterface");
					NumberFormat nFormat = NumberFormat.getNumberInstance();
					nFormat.setMaximumFractionDigits(6);//最大为小数点后面6位
					// For myLon 116.4 and myLat 39.9, lb is "116.25,39.75" and rt is
					// "116.55,40.05", each given as longitude then latitude.
					String lb = nFormat.format(myLon - 0.15) + "," + nFormat.format(myLat - 0.15);
					String rt = nFormat.format(myLon + 0.15) + "," + nFormat.format(myLat + 0.15);
					remoteInterface.mapSearch(RenterUtil.getInstance().getCurrentCity(),"2",conditionJson,lb, rt);
					
				}else if(msg.what == LOCATION_NO_ADDRESS){//获取地址信息为null
					// Sent when a fix has no address string; the listener still goes on to use the
					// coordinates.
					Toast.makeText(SearchHouseActivity.this, "网络不给力！", Toast.LENGTH_LONG).show();
				}
			}
		};
		// Clears isExit when the delayed message sent by exit() arrives, which closes the
		// two-second window for a second back press.
		exitHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				isExit = false;
			}
		};
		// Order: bind views, set up the map, try a stored login, show the district tab, then
		// configure location.
		initView() ;
		initMapView();
		userLogin() ;//自动登录
		forwardTo(TYPE_DIS_SEARCH) ;//默认显示地区搜索
		setLocationOption();//baidu定位参数配置
		
		//初始换经纬度坐标，根据城市
		initCoordinate();
		
	    //区域、地铁数据初始化
		RemoteServerService remoteServerService = (RemoteServerService) ServiceManager.getInstance()
		.getService("com.zalsavex.renter.remoteinterface");
		// The subway list is always requested; the area lists come from Beijing or non-Beijing
		// calls depending on the city. Each answer is handled in onServiceEvent.
		remoteServerService.findBeiJingSubway();
	    
		if(isBeiJing()){
			remoteServerService.findBeiJingQY();
			remoteServerService.findBeiJingSQ();
		}else{
			remoteServerService.findYDQY(RenterUtil.getInstance().getCurrentCityId());
			remoteServerService.findYDSQ(RenterUtil.getInstance().getCurrentCityId());
		}
		
		//注册监听事件
		mEventHandler.setService((EventService) ServiceManager.getInstance().getService("com.brotherly.framework.event.EVENT"));
		// Attached here rather than in attachEvent and released only in onDestroy, so city changes
		// and map answers are still received while this screen is behind another.
		mEventHandler.attachEvent("Event_ModifyCity");
		mEventHandler.attachEvent("RemoteServer_Rquest_MapSearch");
		// Runs last so that the update dialog appears over a screen that is already built.
		appUpdate() ;
	}
	/**
	 * Checks for an update only while the current user's appUpdate flag is set. A dialog button
	 * status of 6 clears the flag, so later checks are skipped for as long as that user object
	 * lives.
	 */
	private void appUpdate(){
		final User user = BaseApplication.getInstance().getCurrentUser();
		if(user.appUpdate){
		UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateAutoPopup(true);
        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
			
			@Override
			public void onClick(int status) {
				switch (status) {
				case 6: {
					user.appUpdate = false ;
					break;
				}

				default:
					break;
				}
				
			}
		});
		}
	}
	
	/**
	 * Linear search of the city name table; the matching row of cityCtrs holds microdegrees, so
	 * 39904000 becomes 39.904. If no city matches, myLat and myLon keep their previous values,
	 * which are 0.0 on a new instance.
	 */
	private void initCoordinate(){
		for (int i = 0; i < RenterUtil.cityArrs.length; i++) {
			if(RenterUtil.getInstance().getCurrentCity().equals(RenterUtil.cityArrs[i])){
				myLat = RenterUtil.cityCtrs[i][0]/1000000.0;
				myLon = RenterUtil.cityCtrs[i][1]/1000000.0;
			}
		}
	
	}
	/**
	 * Centres the map on myLat/myLon and requests the given level in a ±0.35 degree box. This is
	 * wider than the ±0.15 box used for level 2, so one request covers a whole city view: a centre
	 * of 116.4, 39.9 gives lb "116.05,39.55".
	 */
	private void initMapData(String mLevel){
		GeoPoint centerPoint = new GeoPoint((int)(myLat*1E6),(int)(myLon*1E6));
		mMapView.getController().setCenter(centerPoint);
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		RemoteServerService remoteInterface = (RemoteServerService) ServiceManager.getInstance()
		.getService("com.zalsavex.renter.remoteinterface");
		NumberFormat nFormat = NumberFormat.getNumberInstance();
		nFormat.setMaximumFractionDigits(6);//最大为小数点后面6位
		String lb = nFormat.format((centerPoint.getLongitudeE6()/1E6 -0.35)) + "," + nFormat.format((centerPoint.getLatitudeE6()/1E6 -0.35));
		String rt = nFormat.format((centerPoint.getLongitudeE6()/1E6 +0.35)) + "," + nFormat.format((centerPoint.getLatitudeE6()/1E6 +0.35));
		remoteInterface.mapSearch(RenterUtil.getInstance().getCurrentCity(),mLevel,conditionJson,lb, rt);
	}
	
	/**
	 * Shared by all three tabs; the tag holds the TYPE_* value that initView set.
	 */
	private View.OnClickListener mForwardSearchTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int type = (Integer)v.getTag() ;
			forwardTo(type) ;
		}
	};
	
	/**
	 * Looks up every view and sets its tags. Both panels share the same click listeners, and the
	 * set*Show methods later pick the group to update through mCurrentSearchType.
	 */
	private void initView(){
		
		mSearchHistory = findViewById(R.id.search_history);
		mSearchHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchHouseActivity.this, "AdvancedSearch2SearchHistory");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2SearchHistory",getString(R.string.ga_trackingId));
				Intent i = new Intent(SearchHouseActivity.this,SearchHistory.class);
				startActivity(i);
			}
		});
		
		mTabDisSearch = (Button) findViewById(R.id.tab_area_search);
		mTabDisSearch.setTag(TYPE_DIS_SEARCH);
		mTabDisSearch.setOnClickListener(mForwardSearchTabListener);
		mTabSubwaySearch = (Button) findViewById(R.id.tab_subway_search);
		mTabSubwaySearch.setTag(TYPE_SUB_SEARCH);
		mTabSubwaySearch.setOnClickListener(mForwardSearchTabListener);
		mTabMapSearch = (Button) findViewById(R.id.tab_code_search);
		mTabMapSearch.setTag(TYPE_MAP);
		mTabMapSearch.setOnClickListener(mForwardSearchTabListener);
		//地图页按钮
		mSelect = findViewById(R.id.select);
		// Passes the current map filter to the filter screen and clears the overlays at once; the
		// new filter comes back through onActivityResult under ACTIVITYRESULT_MAP, which reloads
		// the map.
		mSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(SearchHouseActivity.this, "HouseMap2SelectedButtonClick");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "HouseMap2SelectedButtonClick",getString(R.string.ga_trackingId));
				Intent intent = new Intent(SearchHouseActivity.this,SearchConditionActivity.class) ;
				intent.putExtra("searchCondition", conditionJson);
				startActivityForResult(intent, ACTIVITYRESULT_MAP);
				mMapView.getOverlays().clear();
				mMapView.refresh();
			}
		});
		mLocation = findViewById(R.id.location);
		// Opens a progress dialog that the page path of the listener does not close; it closes on
		// the next service event, such as the map answer that LOCATION_SUCCESS triggers.
		mLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchHouseActivity.this, "HouseMap23Locate");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "HouseMap23Locate",getString(R.string.ga_trackingId));
				showProgressDialog(null) ;
				locationButton = MAP_LOCATION;
				mLocClient.start();
				mLocClient.requestLocation();
			}
		});
		
		
		// 地区查询面板
		mDsContainer = findViewById(R.id.ds_container);
		
		mDsLocation = findViewById(R.id.ds_location);
		// No progress dialog on this path; the fix fills mDsCityName with the address and switches
		// the search to a location search.
		mDsLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(SearchHouseActivity.this, "AdvancedSearch2Locate");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2Locate",getString(R.string.ga_trackingId));
				locationButton = PAGE_LOCATION;
				mLocClient.start();
				mLocClient.requestLocation();
			}
		});
		mDsCityName = (TextView) findViewById(R.id.ds_selcity_name);
		// The area-selection screen returns a keyword, handled by onActivityResult.
		mDsCityName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(SearchHouseActivity.this,ArearSelectActivity.class) ;
				startActivityForResult(i, ACTIVITYRESULT_PLACE);
			}
		});
		
		// 价格、区域选择
		mDsMoneyContainer = findViewById(R.id.ds_money_rand_container);
		mDsMoneyContainer.setTag(CHOOSE_PRICE);
		mDsMoneyContainer.setOnClickListener(mOnClickSelectListener);
		mDsAreaContainer = findViewById(R.id.ds_area_container);
		// CHOOSE_PLACE makes the district selector list areaOpt; picking an area then opens a
		// second dialog for its sub-areas.
		mDsAreaContainer.setTag(CHOOSE_PLACE);
		mDsAreaContainer.setOnClickListener(mOnClickSelectListener);
		
		mDsMoneyTx = (TextView) findViewById(R.id.ds_money_tx);
		// 户型选择显示
		mDsRoomNoLimit = findViewById(R.id.ds_room_no_limit);
		mDsRoomOne = findViewById(R.id.ds_room_1);
		mDsRoomTwo = findViewById(R.id.ds_room_2);
		mDsRoomThree = findViewById(R.id.ds_room_3);
		mDsRoomFour = findViewById(R.id.ds_room_4);
		mDsRoomTypeViewGroup.add(mDsRoomNoLimit) ;
		mDsRoomTypeViewGroup.add(mDsRoomOne) ;
		mDsRoomTypeViewGroup.add(mDsRoomTwo) ;
		mDsRoomTypeViewGroup.add(mDsRoomThree) ;
		mDsRoomTypeViewGroup.add(mDsRoomFour) ;
		
		// The tag is the position in the group, which is also the index into roomOpt stored under
		// roomTypeIndex.
		for(int i = 0 ; i < mDsRoomTypeViewGroup.size() ; ++ i){
			View v = mDsRoomTypeViewGroup.get(i);
			v.setOnClickListener(mOnClickRoomTypeListener);
			v.setTag(i);
		}
		
		// 装修选择面板
		mDsDesNoLimit = findViewById(R.id.ds_decrate_no_limit);
		mDsDesSimple = findViewById(R.id.ds_decrate_simple);
		mDsDesFine = findViewById(R.id.ds_decrate_fine);
		mDsDesNot = findViewById(R.id.ds_decrate_not);
		mDsDecTypeViewGroup.add(mDsDesNoLimit) ;
		mDsDecTypeViewGroup.add(mDsDesSimple) ;
		mDsDecTypeViewGroup.add(mDsDesFine) ;
		mDsDecTypeViewGroup.add(mDsDesNot) ;
		
		// The tag is the position in the group and the index into decOpt, whose four entries run
		// 不限, 简装, 精装, 毛坯 in the same order as these views.
		for(int i = 0 ; i < mDsDecTypeViewGroup.size() ; i++){
			View v = mDsDecTypeViewGroup.get(i) ;
			v.setOnClickListener(mOnClickDecTypeListener);
			v.setTag(i);
		}
		
		// 查询、关注按钮
		mDsSearch = findViewById(R.id.ds_start_search);
		mDsSearch.setOnClickListener(mSearchListener);
		mDsSearchAtt = findViewById(R.id.ds_search_and_attention);
		mDsSearchAtt.setOnClickListener(mSearchAndAttListener);
		
		mSsContainer = findViewById(R.id.ss_container);
		mSsSubwayContainer = findViewById(R.id.ss_subway_choice_container);
		// Tagged CHOOSE_SUBWAY_LINE: picking a line resets the station to 0 and then opens a
		// station dialog.
		mSsSubwayContainer.setTag(CHOOSE_SUBWAY_LINE);
		mSsSubwayContainer.setOnClickListener(mOnClickSelectListener);
		mSsSubwayTx = (TextView) findViewById(R.id.ss_subway_tx);
		mSsMoneyContainer = findViewById(R.id.ss_money_rand);
		mSsMoneyContainer.setTag(CHOOSE_PRICE);
		mSsMoneyContainer.setOnClickListener(mOnClickSelectListener);
		mSsMoneyTx = (TextView) findViewById(R.id.ss_money_tx);
		mSsRoomNoLimit = findViewById(R.id.ss_room_no_limit);
		mSsRoomOne = findViewById(R.id.ss_room_1);
		mSsRoomTwo = findViewById(R.id.ss_room_2);
		mSsRoomThree = findViewById(R.id.ss_room_3);
		mSsRoomFour = findViewById(R.id.ss_room_4);
		mSsRoomTypeViewGroup.add(mSsRoomNoLimit) ;
		mSsRoomTypeViewGroup.add(mSsRoomOne) ;
		mSsRoomTypeViewGroup.add(mSsRoomTwo) ;
		mSsRoomTypeViewGroup.add(mSsRoomThree) ;
		mSsRoomTypeViewGroup.add(mSsRoomFour) ;
		
		// The subway panel reuses mOnClickRoomTypeListener; setRoomTypeShow highlights this group
		// only while mCurrentSearchType is TYPE_SUB_SEARCH.
		for(int i = 0 ; i < mSsRoomTypeViewGroup.size() ; i ++){
			View v = mSsRoomTypeViewGroup.get(i);
			v.setOnClickListener(mOnClickRoomTypeListener);
			v.setTag(i);
		}
		
		mSsDesNoLimit = findViewById(R.id.ss_decorate_no_limit);
		mSsDesSimple = findViewById(R.id.ss_decorate_simple);
		mSsDesFine = findViewById(R.id.ss_decorate_fine);
		mSsDesNot = findViewById(R.id.ss_decorate_not);
		mSsDecTypeViewGroup.add(mSsDesNoLimit) ;
		mSsDecTypeViewGroup.add(mSsDesSimple) ;
		mSsDecTypeViewGroup.add(mSsDesFine) ;
		mSsDecTypeViewGroup.add(mSsDesNot) ;
		
		for(int i = 0 ; i < mSsDecTypeViewGroup.size() ; i++){
			View v = mSsDecTypeViewGroup.get(i);
			v.setOnClickListener(mOnClickDecTypeListener);
			v.setTag(i);
		}
		
		// 搜索、关注按钮
		mSsSearch = findViewById(R.id.ss_start_search);
		mSsSearch.setOnClickListener(mSearchListener);
		mSsSearchAtt = findViewById(R.id.ss_search_and_attention);
		mSsSearchAtt.setOnClickListener(mSearchAndAttListener);
		
		mSsDis01 = findViewById(R.id.ss_distance_01);
		mSsDis12 = findViewById(R.id.ss_distance_12);
		mSsDis23 = findViewById(R.id.ss_distance_23);
		mSsDisNoLimit = findViewById(R.id.ss_distance_no_limit);
		// 不限 is added first so that the positions match disOpt: 不限, 0-1000, 1000-2000, 2000-3000
		// metres.
		mSsDistanceViewGroup.add(mSsDisNoLimit);
		mSsDistanceViewGroup.add(mSsDis01);
		mSsDistanceViewGroup.add(mSsDis12);
		mSsDistanceViewGroup.add(mSsDis23);
		
		for(int i = 0 ; i < mSsDistanceViewGroup.size() ; i++){
			View v = mSsDistanceViewGroup.get(i);
			v.setOnClickListener(mOnClickDistanceListener);
			v.setTag(i);
		}
		// mMapView is looked up again in initMapView, which configures it.
		mMapContainer = findViewById(R.id.bmap_container);
		mMapView = (MapView) findViewById(R.id.bmapView);
	}
	/**
	 * Runs on every start, so a city switch made on another screen updates the subway tab and both
	 * follow buttons: they are shown only in Beijing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// 统计
        EasyTracker.getInstance(this).activityStart(this);
		if(!super.isBeiJing()){
			mTabSubwaySearch.setVisibility(View.GONE);
			mDsSearchAtt.setVisibility(View.GONE);
			mSsSearchAtt.setVisibility(View.GONE);
		}else{
			mTabSubwaySearch.setVisibility(View.VISIBLE);
			mDsSearchAtt.setVisibility(View.VISIBLE);
			mSsSearchAtt.setVisibility(View.VISIBLE);
		}
		
		
	}

	/**
	 * Turns the stored indexes into a full condition, records it in search history, and hands it
	 * to the list screen as the "searchCondition" string extra.
	 */
	private View.OnClickListener mSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(SearchHouseActivity.this, "AdvancedSearch2SearchButton");
			OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2SearchButton",getString(R.string.ga_trackingId));
			JSONObject jCondition = createSearchJson() ;
			String condition = jCondition.toString() ;
			addSearchHistory(jCondition);
			Intent i = new Intent(SearchHouseActivity.this,HouseListActivity.class);
			i.putExtra("searchCondition", condition);
			startActivity(i);
		}
	};
	
	/**
	 * If checkUserLogin returns false, nothing else happens here; after a login that returns
	 * result code 1, onActivityResult calls this again. A description that is blank after trimming
	 * blocks the follow: with every choice at 不限, conditionDes is only spaces.
	 */
	public void addFollow(){
		
		JSONObject condition = createSearchJson() ;
		String des = JsonUtil.getJsonString(condition, "conditionDes", null) ;
		boolean ok = checkUserLogin(true,SEARCH_ATTENTION) ;
		if(ok){
			if(des==null || "".equals(des.trim())){
				Toast.makeText(this, "请选择一个搜索条件再关注！", Toast.LENGTH_SHORT).show();
			}else{
				// Sends the follow request and then shows the same results that a plain search
				// would.
				saveFollow(condition);
				addSearchHistory(condition);
				Intent i = new Intent(SearchHouseActivity.this,HouseListActivity.class);
				i.putExtra("searchCondition", condition.toString());
				startActivity(i);
			}
		}
		
		
	}
	
	private View.OnClickListener mSearchAndAttListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(SearchHouseActivity.this, "AdvancedSearch2SearchFollowButton");
			OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2SearchFollowButton",getString(R.string.ga_trackingId));
			addFollow();
		}
	};

	/**
	 * Stores the tapped index under roomTypeIndex and highlights it in the visible panel;
	 * createSearchJson later maps the index to roomOpt values.
	 */
	private View.OnClickListener mOnClickRoomTypeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			setSearchConditionIndex("roomTypeIndex", index);
			setRoomTypeShow(index);
		}
	};
	
	private View.OnClickListener mOnClickDecTypeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			setSearchConditionIndex("decTypeIndex", index);
			setDecTypeShow(index);
		}
	};
	
	/**
	 * Builds the dialog items from the list that the tag selects. The area and subway lists start
	 * with their 不限 entry, so the position the user picks is the list index that the listeners
	 * store.
	 */
	private View.OnClickListener mOnClickSelectListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int type = (Integer)v.getTag();
			String title = null ;
			DialogInterface.OnClickListener listener = null ;
			String[] selectItemOpt = null ;
			if(type == CHOOSE_PLACE){
				title = "选择区域" ;
				listener = mOnAreaChange ;
				selectItemOpt = new String[areaOpt.size()] ;
				for(int i = 0 ; i < areaOpt.size() ; i ++ ){
					CityData.Area area = areaOpt.get(i) ;
					selectItemOpt[i] = area.name ;
				}
			}else if(type == CHOOSE_PRICE){
				title = "选择价格区间" ;
				listener = mOnMoneyRangeChange ;
				selectItemOpt = new String[moneyOpt.length()];
				for(int i = 0 ; i < moneyOpt.length() ; i ++){
					try {
						selectItemOpt[i] = moneyOpt.getJSONObject(i).getString("des") ;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(type == CHOOSE_SUBWAY_LINE){
				title = "选择地铁" ;
				listener = mOnSubwayChange ;
				
				selectItemOpt = new String[subWayOpt.size()] ;
				for(int i = 0 ; i < subWayOpt.size() ; i ++ ){
					CityData.SubWay subWay = subWayOpt.get(i) ;
					selectItemOpt[i] = subWay.name ;
				}
			}
			showSelector(type,title,selectItemOpt,listener) ;
		}
	};
	
	/**
	 * which is the dialog position and therefore the moneyOpt index; setMoneyShow writes only to
	 * the price text of the visible panel.
	 */
	private DialogInterface.OnClickListener mOnMoneyRangeChange = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mSearchCondition.put("moneyRandIndex", which) ;
				setMoneyShow(which);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Stores [line, 0], so the station goes back to 不限 whenever the line changes, and then asks
	 * for a station. getSubWayDepots always returns a list holding at least 不限, so the station
	 * dialog always follows.
	 */
	private DialogInterface.OnClickListener mOnSubwayChange = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ArrayList<CityData.SubWayDepot> potList = getSubWayDepots(which) ;
			try {
				mSearchCondition.put("searchType",TYPE_SUB_SEARCH) ;
				// subwayIndex exists once updateConditionShow has run from forwardTo in onCreate;
				// if it were missing, the exception would skip the store.
				JSONArray subwayIndex = mSearchCondition.getJSONArray("subwayIndex") ;
				subwayIndex.put(0,which);
				subwayIndex.put(1,0) ;
			} catch (Exception e) {}
			
			if(potList != null){
				String[] opts = new String[potList.size()] ;
				for(int i = 0 ; i < potList.size() ; i ++){
					opts[i] = potList.get(i).name ;
				}
				showSelector(0,"选择地铁站",opts,mOnSubwayStationChange);
			}
			// Shows the line name alone for now, because station 0 is 不限.
			setSubwayShow(which,0);
		}
	};
	
	/**
	 * Replaces only the station slot; the line stays as chosen in mOnSubwayChange.
	 */
	private DialogInterface.OnClickListener mOnSubwayStationChange = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				JSONArray subwayData = mSearchCondition.getJSONArray("subwayIndex");
				subwayData.put(1,which);
				setSubwayShow(subwayData.getInt(0),subwayData.getInt(1));
			}catch(Exception e){}
		}
	};
	
	/**
	 * Switches to district search and stores [area, 0]. If the sub-area dialog is cancelled, the
	 * search stays on the whole area.
	 */
	private DialogInterface.OnClickListener mOnAreaChange = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			try {
				mSearchCondition.put("searchType",TYPE_DIS_SEARCH) ;
				JSONArray jsonArray = mSearchCondition.getJSONArray("areaIndex") ;
				jsonArray.put(0,which) ;
				jsonArray.put(1,0);
				setAreaShow(jsonArray.getInt(0),jsonArray.getInt(1));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Always non-null, with 不限 first; an area without sub-areas gives a one-item dialog.
			ArrayList<CityData.AreaItem> itemList = getSubAreaItems(which) ;
			if(itemList != null){
				String[] opts = new String[itemList.size()] ;
				for(int i = 0 ; i < opts.length ; i ++ ){
					opts[i] = itemList.get(i).name ;
				}
				String title = "选择位置" ;
				showSelector(0,title,opts,mOnSubAreaChange) ;
			}
		}
	};
	
	/**
	 * Replaces only the sub-area slot and shows "area-sub" unless the sub-area is 不限.
	 */
	private DialogInterface.OnClickListener mOnSubAreaChange = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				JSONArray jsonArray = mSearchCondition.getJSONArray("areaIndex") ;
				jsonArray.put(1,which);
				setAreaShow(jsonArray.getInt(0),jsonArray.getInt(1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The distance choice exists only on the subway panel; its index points into disOpt.
	 */
	private View.OnClickListener mOnClickDistanceListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			setSearchConditionIndex("disIndex", index);
			setDisTypeShow(index);
		}
	};
	
	/**
	 * Created in onCreate; the location listener sends it messages instead of moving the map
	 * itself.
	 */
	private Handler handler ;
	
	
	/**
	 * 初始化选项数据
	 */
	private void initOptData() {
		// Rebuilds the static option arrays on every onCreate. In a range pair, -1 means no limit,
		// so saveOtherFollow leaves that bound open or skips the filter.
		try {
			moneyOpt = new JSONArray() ;
			JSONObject m0 = new JSONObject() ;
			m0.put("des", "不限");
			m0.put("values", new JSONArray("[-1,-1]"));
			moneyOpt.put(m0);
			
			JSONObject m1 = new JSONObject() ;
			m1.put("des", "1500元以下");
			m1.put("values", new JSONArray("[0,1500]"));
			moneyOpt.put(m1);
			
			JSONObject m2 = new JSONObject() ;
			m2.put("des", "1500-2000元");
			m2.put("values", new JSONArray("[1500,2000]"));
			moneyOpt.put(m2);
			
			JSONObject m3 = new JSONObject() ;
			m3.put("des", "2000-3000元");
			m3.put("values", new JSONArray("[2000,3000]"));
			moneyOpt.put(m3);
			
			JSONObject m4 = new JSONObject() ;
			m4.put("des", "3000-4000元");
			m4.put("values", new JSONArray("[3000,4000]"));
			moneyOpt.put(m4);
			
			JSONObject m5 = new JSONObject() ;
			m5.put("des", "4000-5000元");
			m5.put("values", new JSONArray("[4000,5000]"));
			moneyOpt.put(m5);
			
			JSONObject m6 = new JSONObject() ;
			m6.put("des", "5000元以上");
			// The top price band has Integer.MAX_VALUE as its upper bound, so 5000元以上 becomes
			// [5000, 2147483647].
			m6.put("values", new JSONArray("[5000," + Integer.MAX_VALUE + "]"));
			moneyOpt.put(m6);
			
			roomOpt = new JSONArray() ;
			JSONObject r1 = new JSONObject() ;
			r1.put("des", "不限");
			r1.put("values", new JSONArray("[-1,-1]"));
			roomOpt.put(r1);
			
			JSONObject r2 = new JSONObject() ;
			r2.put("des", "一室");
			r2.put("values", new JSONArray("[1,1]"));
			roomOpt.put(r2);
			
			JSONObject r3 = new JSONObject() ;
			r3.put("des", "两室");
			r3.put("values", new JSONArray("[2,2]"));
			roomOpt.put(r3);
			
			JSONObject r4 = new JSONObject() ;
			r4.put("des", "三室");
			r4.put("values", new JSONArray("[3,3]"));
			roomOpt.put(r4);
			
			JSONObject r5 = new JSONObject() ;
			r5.put("des", "四室及以上");
			// [4,-1] means four rooms or more: saveOtherFollow turns it into roomNum "[4+TO+*]".
			r5.put("values", new JSONArray("[4,-1]"));
			roomOpt.put(r5);
			
			decOpt = new JSONArray() ;
			JSONObject d1 = new JSONObject() ;
			d1.put("des", "不限");
			// Decoration values are the words themselves; saveOtherFollow sends them as hdName in
			// Beijing and as houseDecorationType elsewhere.
			d1.put("values", "不限");
			decOpt.put(d1);
			
			JSONObject d2 = new JSONObject() ;
			d2.put("des", "简装");
			d2.put("values", "简装");
			decOpt.put(d2);
			
			JSONObject d3 = new JSONObject() ;
			d3.put("des", "精装");
			d3.put("values", "精装");
			decOpt.put(d3);
			
			// disOpt is created here, but the 毛坯 entry below goes into decOpt, which gives decOpt
			// its fourth entry.
			disOpt = new JSONArray() ;
			JSONObject d4 = new JSONObject() ;
			d4.put("des", "毛坯");
			d4.put("values", "毛坯");
			decOpt.put(d4);
			
			JSONObject di1 = new JSONObject() ;
			di1.put("des", "不限");
			di1.put("values", new JSONArray("[-1,-1]"));
			disOpt.put(di1);
			
			JSONObject di2 = new JSONObject() ;
			di2.put("des", "1000米以内");
			di2.put("values", new JSONArray("[0,1000]"));
			disOpt.put(di2);
			
			JSONObject di3 = new JSONObject() ;
			di3.put("des", "1000-2000米");
			di3.put("values", new JSONArray("[1000,2000]"));
			disOpt.put(di3);
			
			JSONObject di4 = new JSONObject() ;
			di4.put("des", "2000-3000米");
			di4.put("values", new JSONArray("[2000,3000]"));
			disOpt.put(di4);
			
			// Rebuilt from whatever city data RenterUtil currently holds; onServiceEvent and
			// onResume rebuild them again as answers arrive.
			initArea() ;
			initSubWay() ;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The synthetic first entry has disId "-1" and a null sub-area list, so getSubAreaItems
	 * returns only 不限 for it; createSearchJson then sends area ids [-1,-1].
	 */
	private void initArea(){
		areaOpt.clear();
		CityData.Area allArea = new CityData.Area() ;
		allArea.area = null ;
		allArea.disId = "-1" ;
		allArea.name = "不限" ;
		areaOpt.add(allArea);
		// Appends the current city's district list.
		areaOpt.addAll(RenterUtil.getInstance().getCityArea(this, RenterUtil.getInstance().getCurrentCityId()).areas) ;
	}
	
	/**
	 * Rebuilds the subway list with "不限" at index 0 and then the lines getSubWay returns.
	 */
	private void initSubWay(){
		// The 不限 line has bslId "-1" and no stations, so picking it yields subwayIds [-1,-1].
		subWayOpt.clear();
		CityData.SubWay allSubWay = new CityData.SubWay() ;
		allSubWay.bslId = "-1" ;
		allSubWay.depot = null ;
		allSubWay.name = "不限" ;
		subWayOpt.add(allSubWay);
		subWayOpt.addAll(RenterUtil.getInstance().getSubWay(this));
	}
	
	/**
	 * 更新面板的显示
	 */
	private void updateConditionShow() {
		// mSearchCondition holds searchType, areaIndex [area, sub], subwayIndex [line, station],
		// moneyRandIndex, roomTypeIndex, decTypeIndex, disIndex and keyName. This method adds each
		// missing key with a default of 0 and then redraws every widget, so createSearchJson can
		// read every key afterwards.
		try {
			int type = JsonUtil.getJsonInt(mSearchCondition,"searchType",-1) ;
			// A condition with no searchType becomes a district search.
			if(type == -1){
				type = TYPE_DIS_SEARCH;
				mSearchCondition.put("searchType",type);
			}
			JSONArray area ;
			int areaIndex = 0 ;
			int subAreaIndex = 0 ;
			if(type == TYPE_DIS_SEARCH){
				if(mSearchCondition.has("areaIndex")){
					area = mSearchCondition.getJSONArray("areaIndex") ;
					areaIndex = area.getInt(0) ;
					subAreaIndex = area.getInt(1) ;
				}else{
					mSearchCondition.put("areaIndex", new JSONArray("[0,0]"));
				}
				// On the first call, areaIndex is stored as [0,0] and the city text shows "",
				// because area 0 is 不限.
				setAreaShow(areaIndex,subAreaIndex) ;
			}else if(type == TYPE_DIC_KEY_SEARCH || type == TYPE_DIC_LOCATION_SEARCH){
				String keyName = JsonUtil.getJsonString(mSearchCondition,"keyName",null);
				if(keyName==null){
					keyName = "未输入" ;
					mSearchCondition.put("keyName", keyName);
				}
				mDsCityName.setText(keyName);
			}
			int moneyRandIndex = 0 ;
			if(mSearchCondition.has("moneyRandIndex")){
				moneyRandIndex = mSearchCondition.getInt("moneyRandIndex") ;
			}else{
				mSearchCondition.put("moneyRandIndex",moneyRandIndex) ;
			}
			setMoneyShow(moneyRandIndex) ;
			
			int roomTypeIndex = 0 ;
			if(mSearchCondition.has("roomTypeIndex")){
				roomTypeIndex = mSearchCondition.getInt("roomTypeIndex") ;
			}else{
				mSearchCondition.put("roomTypeIndex", roomTypeIndex);
			}
			setRoomTypeShow(roomTypeIndex);
			
			int decIndex = 0 ;
			if(mSearchCondition.has("decTypeIndex")){
				decIndex = mSearchCondition.getInt("decTypeIndex");
			}else{
				mSearchCondition.put("decTypeIndex", decIndex);
			}
			setDecTypeShow(decIndex);
			
			int subwayIndex = 0 ;
			int stationIndex = 0 ;
			if(mSearchCondition.has("subwayIndex")){
				JSONArray subwayData = mSearchCondition.getJSONArray("subwayIndex");
				subwayIndex = subwayData.getInt(0) ;
				stationIndex = subwayData.getInt(1) ;
			}else{
				// Builds the JSON text "[0,0]" from the two defaults.
				mSearchCondition.put("subwayIndex", new JSONArray("[" + subwayIndex + "," + stationIndex + "]"));
			}
			setSubwayShow(subwayIndex,stationIndex) ;
			int disIndex = 0 ;
			if(mSearchCondition.has("disIndex")){
				disIndex  = mSearchCondition.getInt("disIndex");
			}else{
				mSearchCondition.put("disIndex",disIndex);
			}
			setDisTypeShow(disIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes to mDsCityName, the same view that shows a keyword or an address in other search
	 * types.
	 */
	private void setAreaShow(int areaIndex, int subAreaIndex) {
		String areaName = getArea(areaIndex,subAreaIndex) ;
		mDsCityName.setText(areaName);
	}
	
	/**
	 * An index outside moneyOpt throws and is only logged, leaving the text as it was.
	 */
	private void setMoneyShow(int moneyRandIndex) {
		try {
			String moneyRandStr = moneyOpt.getJSONObject(moneyRandIndex).getString("des");
			if(mCurrentSearchType == TYPE_DIS_SEARCH){
				mDsMoneyTx.setText(moneyRandStr);
			}else if(mCurrentSearchType == TYPE_SUB_SEARCH){
				mSsMoneyTx.setText(moneyRandStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setSubwayShow(int subwayIndex, int stationIndex) {
		String subwayName = getSubway(subwayIndex,stationIndex) ;
		mSsSubwayTx.setText(subwayName);
	}
	
	/**
	 * Shows the line alone when the station is the "不限" entry, otherwise "line-station".
	 */
	private String getSubway(int subwayIndex,int stationIndex){
		// Station 0 is always the synthetic 不限 entry from getSubWayDepots, so [line, 0] shows the
		// line name alone.
		CityData.SubWay subWay = subWayOpt.get(subwayIndex) ;
		CityData.SubWayDepot subWayDepot = this.getSubWayDepots(subwayIndex).get(stationIndex) ;
		return "不限".equals(subWayDepot.name) ? subWay.name : (subWay.name + "-" + subWayDepot.name) ;
	}
	
	/**
	 * Returns "" when the area is 不限, "area-sub" when a sub-area is chosen, and the area name
	 * alone when the sub-area is 不限. For example, area "A" with sub-area "B" gives "A-B", and area
	 * "A" with sub-area 0 gives "A".
	 */
	private String getArea(int areaIndex, int subAreaIndex) {
		CityData.Area area = areaOpt.get(areaIndex) ;
		String areaName = area.name ;
		CityData.AreaItem subArea = this.getSubAreaItems(areaIndex).get(subAreaIndex) ;
		String subAreaName = subArea.name ;
		if("不限".equals(areaName)){
			areaName = "" ;
		}else if(!"不限".equals(subAreaName) || "不限".equals(areaName)){
			areaName = areaName + "-" + subAreaName ;
		}
		return areaName;
	}
	
	/**
	 * Returns a new list on each call, with 不限 (bbdId "-1") at index 0 followed by the area's
	 * items, so sub-area index k refers to the area's item k-1.
	 */
	private ArrayList<CityData.AreaItem> getSubAreaItems(int areaIndex) {
		ArrayList<CityData.AreaItem> items = new ArrayList<CityData.AreaItem>();
		CityData.AreaItem item = new CityData.AreaItem();
		item.bbdId = "-1" ;
		item.name = "不限" ;
		items.add(item);
		List<CityData.AreaItem> items2 = areaOpt.get(areaIndex).area;
		if(items2!=null){
			items.addAll(items2);
		}
		return items;
	}
	
	/**
	 * Like getSubAreaItems: 不限 (bssId "-1") at index 0, then the line's stations, or nothing more
	 * when the line has no station list.
	 */
	private ArrayList<CityData.SubWayDepot> getSubWayDepots(int subWayIndex){
		ArrayList<CityData.SubWayDepot> items = new ArrayList<CityData.SubWayDepot>() ;
		CityData.SubWayDepot defaultDepot = new CityData.SubWayDepot() ;
		defaultDepot.bssId = "-1";
		defaultDepot.name = "不限";
		items.add(defaultDepot);
		List<CityData.SubWayDepot> depots = subWayOpt.get(subWayIndex).depot ;
		if(depots != null){
			items.addAll(depots) ;
		}
		return items ;
	}
	
	
	/**
	 * The type argument is not used; a cancelled dialog calls no listener, so the condition keeps
	 * whatever the previous step stored.
	 */
	private void showSelector(int type,String title, String[] opts,DialogInterface.OnClickListener listener){
		AlertDialog.Builder b = new AlertDialog.Builder(SearchHouseActivity.this) ;
		AlertDialog d = b.setTitle(title).setItems(opts,listener).create() ;
		d.setCancelable(true);
		d.show();
	}
	
	
	/**
	 * Logs and ignores the exception that JSONObject.put can throw, so callers need no try block.
	 */
	private void setSearchConditionIndex(String key,Object value){
		try {
			mSearchCondition.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts at zoom 11.5, below the level-2 threshold of 13, so the first map answer is drawn as
	 * level-1 district markers.
	 */
	private void initMapView(){
		mMapView = (MapView)findViewById(R.id.bmapView);          //MapView为布局中添加的MapView
		mMapView.getController().setZoom(11.5f);              //设置缩放等级
		mMapView.getController().enableClick(true);     //允许点击mapView
		this.initListener();
	}
	
	/**
	 * Runs only when the current user has no telephone. It tries the credentials saved under the
	 * login storage name and sends them; a status 0 answer in onServiceEvent stores userPhone on
	 * the user.
	 */
	private void userLogin() {
		if(((BaseApplication) getApplication()).getCurrentUser().userTelephone == null){
			SimpleStorageService storageService = (SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE");
			SimpleStorage storage = storageService.openStorage("RemoteServer_Rquest_Login") ;
			String password = storage.get("password");
			userPhone = storage.get("user");
			if (userPhone != null && password != null) {
				RemoteServerService remoteInterface = (RemoteServerService) ServiceManager.getInstance()
						.getService("com.zalsavex.renter.remoteinterface");
				remoteInterface.login(userPhone, password);
			}
			storage.close();
		}
	}
	
	/**
	 * Highlights the view at index and resets the others in the visible panel's group; setPadding
	 * clears whatever padding the new background brings. An index outside 0..4 leaves every view
	 * unhighlighted.
	 */
	private void setRoomTypeShow(int index) {
		if(mCurrentSearchType == TYPE_DIS_SEARCH){
			for(int i = 0 ; i < mDsRoomTypeViewGroup.size() ; i++ ){
				View v = mDsRoomTypeViewGroup.get(i);
				if(i == index){
					v.setBackgroundResource(R.drawable.choose_little_pressed) ;
				}else{
					v.setBackgroundResource(R.drawable.choose_little_common) ;
				}
				v.setPadding(0,0,0,0);
			}
		}else if(mCurrentSearchType == TYPE_SUB_SEARCH){
			for(int i = 0 ; i < mSsRoomTypeViewGroup.size() ; i++ ){
				View v = mSsRoomTypeViewGroup.get(i);
				if(i == index){
					v.setBackgroundResource(R.drawable.choose_little_pressed) ;
				}else{
					v.setBackgroundResource(R.drawable.choose_little_common) ;
				}
				v.setPadding(0,0,0,0);
			}
		}
	}
	
	/**
	 * Same scheme as setRoomTypeShow for the four decoration views of the visible panel.
	 */
	private void setDecTypeShow(int index) {
		if(mCurrentSearchType == TYPE_DIS_SEARCH){
			for(int i = 0 ; i < mDsDecTypeViewGroup.size() ; i++){
				View v = mDsDecTypeViewGroup.get(i);
				if(i == index){
					v.setBackgroundResource(R.drawable.choose_little_pressed) ;
				}else{
					v.setBackgroundResource(R.drawable.choose_little_common) ;
				}
				v.setPadding(0,0,0,0);
			}
		}else if(mCurrentSearchType == TYPE_SUB_SEARCH){
			for(int i = 0 ; i < mSsDecTypeViewGroup.size() ; i ++){
				View v = mSsDecTypeViewGroup.get(i);
				if(i == index){
					v.setBackgroundResource(R.drawable.choose_little_pressed) ;
				}else{
					v.setBackgroundResource(R.drawable.choose_little_common) ;
				}
				v.setPadding(0,0,0,0);
			}
		}
	}

	/**
	 * Always updates the subway panel's distance group, whichever panel is showing, because only
	 * that panel has a distance choice.
	 */
	private void setDisTypeShow(int index) {
		for(int i = 0 ; i < mSsDistanceViewGroup.size() ; i ++){
			View v = mSsDistanceViewGroup.get(i);
			if(i == index){
				v.setBackgroundResource(R.drawable.choose_little_pressed) ;
			}else{
				v.setBackgroundResource(R.drawable.choose_little_common) ;
			}
			v.setPadding(0,0,0,0);
		}
	}
	
	/**
	 * Hides all three containers and resets the tab looks, then shows the chosen one. Storing
	 * searchType here replaces a keyword or location search type when the user changes tab, and
	 * updateConditionShow then redraws the panel.
	 */
	private void forwardTo(int type){
		mCurrentSearchType = type ;
		mDsContainer.setVisibility(View.GONE);
		mSsContainer.setVisibility(View.GONE);
		mMapContainer.setVisibility(View.GONE);
		mTabDisSearch.setBackgroundResource(R.drawable.tab01_common) ;
		mTabMapSearch.setBackgroundResource(R.drawable.tab03_common) ;
		mTabSubwaySearch.setBackgroundResource(R.drawable.tab02_common) ;
		
		mTabDisSearch.setTextColor(getResources().getColor(R.color.balck_classic));
		mTabMapSearch.setTextColor(getResources().getColor(R.color.balck_classic));
		mTabSubwaySearch.setTextColor(getResources().getColor(R.color.balck_classic));
		
		if(type == TYPE_DIS_SEARCH){
			mDsContainer.setVisibility(View.VISIBLE);
			mTabDisSearch.setTextColor(Color.WHITE) ;
			mTabDisSearch.setBackgroundResource(R.drawable.tab01_pressed) ;
		}else if(type == TYPE_SUB_SEARCH){
			mSsContainer.setVisibility(View.VISIBLE);
			mTabSubwaySearch.setTextColor(Color.WHITE) ;
			mTabSubwaySearch.setBackgroundResource(R.drawable.tab02_pressed) ;
		}else if(type == TYPE_MAP){
			MobclickAgent.onEvent(this, "HouseMap");
			OdsUtil.sendPageToGoogle(this, "HouseMap",getString(R.string.ga_trackingId));
			mMapContainer.setVisibility(View.VISIBLE);
			mTabMapSearch.setTextColor(Color.WHITE) ;
			mTabMapSearch.setBackgroundResource(R.drawable.tab03_pressed) ;
		}
		setSearchConditionIndex("searchType",type);
		updateConditionShow();
	}
	
	/**
	 * Builds the follow query for a community search from the map. filterQuery is the filter
	 * screen's JSON string and defaults to "{}". A roomType of "2" becomes roomNum "[2+TO+2]",
	 * while "0" adds no room filter; the price falls back to "[0+TO+1000000]" when moneyRands is
	 * missing.
	 */
	private void saveMapSearchFollow(JSONObject conditionJson){
		try {
			SortBuilder b = new SortBuilder() ;
			String communityCode = JsonUtil.getJsonString(conditionJson,"communityCode",null) ;
			if(communityCode != null){
				b.putParameter("communityCode", communityCode) ;
			}
			String conditionStr = JsonUtil.getJsonString(conditionJson,"filterQuery",new JSONObject().toString()) ;
			JSONObject condition = new JSONObject(conditionStr) ;
			String roomType = JsonUtil.getJsonString(condition,"roomType","0") ;
			if(!"0".equals(roomType)){
				b.putParameter("roomNum", "[" + roomType + "+TO+" + roomType + "]") ;
			}
			b.putParameter("rentPrice",JsonUtil.getJsonString(condition,"moneyRands","[0+TO+1000000]")) ;
			b.putParameter("hdName", JsonUtil.getJsonString(condition, "decType", "不限")) ;
			b.putParameter("status", "105000000001") ;
			b.putParameter("ifShow","1") ;
			RemoteServerService remoteInterface = (RemoteServerService) ServiceManager.getInstance()
					.getService("com.zalsavex.renter.remoteinterface");
			remoteInterface.addFollow(getUserTelephone(),JsonUtil.getJsonString(condition,"conditionDes", ""),b.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the login again and opens a progress dialog, which the AddFollow answer closes
	 * because every service event hides it. searchType 5 means a community search from the map.
	 */
	private void saveFollow(JSONObject condition){
		boolean ok = checkUserLogin(true,SEARCH_ATTENTION);
		if(ok){
			showProgressDialog(null);
			try {
				int searchType = condition.getInt("searchType");
				if(5==searchType){
					saveMapSearchFollow(condition);
				}else {
					saveOtherFollow(condition);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Turns a panel condition into a follow query. The location filter is a ±0.01 degree box:
	 * longitude 116.4 gives "[116.39+TO+116.41]", subject to double rounding in the text.
	 */
	private void saveOtherFollow(JSONObject condition){
		try {
			SortBuilder sortBuilder = new SortBuilder();
			
			
			int searchType = condition.getInt("searchType");
			// Throws if conditionDes is missing, which ends the method before any request is sent.
			condition.getString("conditionDes") ;
			// areaIds holds the disId and bbdId parsed as JSON numbers; 不限 gives -1 for either.
			if(TYPE_DIS_SEARCH==searchType){
				JSONArray areaIds = condition.getJSONArray("areaIds");
				sortBuilder.putParameter("bdId", areaIds.getInt(0));
				sortBuilder.putParameter("bbdId", areaIds.getInt(1));
			}
			if(TYPE_DIC_KEY_SEARCH==searchType){
				String key = JsonUtil.getJsonString(condition,"keyName", null) ;
				if(key != null){
					sortBuilder.addKeyWord(key);
				}
			}
			if(TYPE_DIC_LOCATION_SEARCH==searchType){
				Object la = JsonUtil.getJsonObject(condition,"latitude", null);
				Object lo = JsonUtil.getJsonObject(condition,"longitude", null);
				if(la!=null && lo!=null){
					double laN = ((Number)la).doubleValue();
					double loN = ((Number)lo).doubleValue();
					sortBuilder.putParameter("longitude", "["+String.valueOf(loN -0.01)+"+TO+"+String.valueOf(loN +0.01)+"]");
					sortBuilder.putParameter("latitude", "["+String.valueOf(laN -0.01)+"+TO+"+String.valueOf(laN +0.01)+"]");
				}
			}
			if (TYPE_SUB_SEARCH == searchType) {
				JSONArray areaIds = condition.getJSONArray("subwayIds");
				sortBuilder.putParameter("bslId", areaIds.getInt(0));
				sortBuilder.putParameter("bssId", areaIds.getInt(1));
				sortBuilder.putParameter("ifSubwayHouse", 1);
				// A distance pair of [-1,-1] adds no lineDistance; [1000,2000] adds
				// "[1000+TO+2000]".
				JSONArray disLimit = condition.getJSONArray("disLimit");
				if (!"-1".equals(disLimit.getString(0))) {
					if (!"-1".equals(disLimit.getString(1))) {
						sortBuilder.putParameter("lineDistance",
								"[" + disLimit.getString(0) + "+TO+"
										+ disLimit.getString(1) + "]");
					} else {
						sortBuilder.putParameter("lineDistance",
								"[" + disLimit.getString(0) + "+TO+" + "*" + "]");
					
				}
				
			}
			}

			// Price, room and decoration are read for every search type, because createSearchJson
			// always fills them in.
			JSONArray moneyRands = condition.getJSONArray("moneyRands") ;
			JSONArray roomType = condition.getJSONArray("roomType") ;
			sortBuilder.putParameter("cityId", RenterUtil.getInstance().getCurrentCityId());
			sortBuilder.putParameterIn("rentPrice", moneyRands.getInt(0), moneyRands.getInt(1));
			// 判断户型
			if(-1!= roomType.getInt(0)){
				if(-1!=roomType.getInt(1)){
					sortBuilder.putParameter("roomNum", "["+roomType.getInt(0)+"+TO+" + roomType.getInt(1)+"]");
				}else{
					sortBuilder.putParameter("roomNum", "["+roomType.getInt(0)+"+TO+" +"*"+"]");
				}
			}
			// 不限 adds no decoration filter; otherwise the field name depends on whether the
			// current city is Beijing.
			final String decType = condition.getString("decType") ;
			if(!"不限".equals(decType)){
					if(RenterUtil.getInstance().isBeiJing()){
						sortBuilder.putParameter("hdName", decType) ;
					}else{
						sortBuilder.putParameter("houseDecorationType", decType) ;
					}
			}
			sortBuilder.putParameter("status","105000000001").putParameter("ifShow","1");
			RemoteServerService remoteInterface = (RemoteServerService) ServiceManager.getInstance()
					.getService("com.zalsavex.renter.remoteinterface");
			// conditionDes is sent as the follow's display name.
			remoteInterface.addFollow(getUserTelephone(),condition.getString("conditionDes"),sortBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Reads every index in mSearchCondition whatever the search type, so every key must exist;
	 * updateConditionShow makes sure of that. Any failed lookup makes the method return null.
	 */
	private JSONObject createSearchJson() {
		try {
			int searchType = 0;
			JSONObject condition = new JSONObject() ;
			searchType = mSearchCondition.getInt("searchType");
			condition.put("searchType",searchType);

			JSONArray area = mSearchCondition.getJSONArray("areaIndex");
			String areaId = areaOpt.get(area.getInt(0)).disId ;
			String subAreaId = getSubAreaItems(area.getInt(0)).get(area.getInt(1)).bbdId ;
			// The ids are spliced into JSON text: disId "-1" with bbdId "-1" gives [-1,-1].
			JSONArray areaIds = new JSONArray("[" + areaId + "," + subAreaId + "]") ;
			condition.put("areaIds", areaIds) ;
			String areaDes = getArea(area.getInt(0),area.getInt(1)) ;
			int moneyRandIndex = mSearchCondition.getInt("moneyRandIndex") ;
			JSONObject moneyRand = moneyOpt.getJSONObject(moneyRandIndex) ;
			// The values array is shared by reference with the static moneyOpt entry.
			condition.put("moneyRands",moneyRand.get("values"));
			
			// 不限 choices contribute an empty string, so they vanish from the descriptions.
			String moneyRandDes ;
			if("不限".equals(moneyRand.getString("des"))){
				moneyRandDes = "" ;
			}else{
				moneyRandDes = moneyRand.getString("des") ;
			}

			
			int roomTypeIndex = mSearchCondition.getInt("roomTypeIndex") ;
			JSONObject roomType = roomOpt.getJSONObject(roomTypeIndex) ;
			condition.put("roomType", roomType.getJSONArray("values")) ;
			
			String roomTypeDes ;
			if("不限".equals(roomType.getString("des"))){
				roomTypeDes = "" ;
			}else{
				roomTypeDes = roomType.getString("des") ;
			}
			

			JSONObject decType = decOpt.getJSONObject(mSearchCondition.getInt("decTypeIndex")) ;
			condition.put("decType",decType.get("values"));
			
			String decTypeDes ;
			if("不限".equals(decType.getString("des"))){
				decTypeDes = "" ;
			}else{
				decTypeDes = decType.getString("des") ;
			}
			
			// Subway ids are computed even for district searches, and likewise the area ids for
			// subway searches.
			JSONArray subwayIndexs = mSearchCondition.getJSONArray("subwayIndex") ;
			String subwayId = subWayOpt.get(subwayIndexs.getInt(0)).bslId ;
			String stationId = getSubWayDepots(subwayIndexs.getInt(0)).get(subwayIndexs.getInt(1)).bssId ;
			
			condition.put("subwayIds", new JSONArray("[" + subwayId + "," + stationId + "]")) ;
			String subwayDes = getSubway(subwayIndexs.getInt(0),subwayIndexs.getInt(1)) ;
			JSONObject disType = disOpt.getJSONObject(mSearchCondition.getInt("disIndex"));
			condition.put("disLimit",disType.getJSONArray("values"));
			String disDes ;
			if("不限".equals(disType.getString("des"))){
				disDes = "" ;
			}else{
				disDes = disType.getString("des") ;
			}
			
			String keyName = JsonUtil.getJsonString(mSearchCondition,"keyName","") ;
			condition.put("keyName", keyName) ;
			StringBuffer des = new StringBuffer();
			String historyKeyDes  = "";
			String historyConditionDes = "";
			// For area "A", price 1500-2000元, 两室 and decoration 不限, conditionDes is "A  1500-2000元
			// 两室  ", historyKeyDes is "区域：A", and historyDes is "1500-2000元 两室 ".
			if(searchType == TYPE_DIS_SEARCH){
				MobclickAgent.onEvent(SearchHouseActivity.this,"AdvancedSearch2RegionSearch");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2RegionSearch",getString(R.string.ga_trackingId));
				if(!"".equals(areaDes.trim())){
					historyKeyDes = "区域：" + areaDes;
				}else{
					historyKeyDes = "区域搜索";
				}
				historyConditionDes = moneyRandDes + " " + roomTypeDes + " " + decTypeDes;
				des.append( areaDes + "  " + moneyRandDes + "  " + roomTypeDes + "  " + decTypeDes) ;
				System.out.println("des+++++" + des);
			}else if(searchType == TYPE_SUB_SEARCH){
				MobclickAgent.onEvent(SearchHouseActivity.this,"AdvancedSearch2SubwaySearch");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2SubwaySearch",getString(R.string.ga_trackingId));
				if(!"".equals(subwayDes.trim())){
					historyKeyDes = "地铁：" + subwayDes;
				}else{
					historyKeyDes = "地铁搜索";
				}
				historyConditionDes = moneyRandDes + " " + roomTypeDes + " " + decTypeDes;
				// Only subway searches add the distance text to the description.
				des.append( subwayDes + "  " + moneyRandDes + "  " + roomTypeDes + "  " + decTypeDes + "  " + disDes) ;
			}else if(searchType == TYPE_DIC_KEY_SEARCH || searchType == TYPE_DIC_LOCATION_SEARCH){
				MobclickAgent.onEvent(SearchHouseActivity.this,"AdvancedSearch2Keyword");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2Keyword",getString(R.string.ga_trackingId));
				if(!"".equals(keyName.trim())){
					historyKeyDes = keyName;
				}else{
					historyKeyDes = "关键字搜索";
				}
				historyConditionDes = moneyRandDes + " " + roomTypeDes + " " + decTypeDes;
				des.append(keyName + "  " + moneyRandDes + "  " + roomTypeDes + "  " + decTypeDes) ;
			}
			if(searchType == TYPE_DIC_LOCATION_SEARCH){
				MobclickAgent.onEvent(SearchHouseActivity.this,"AdvancedSearch2MapSreach");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "AdvancedSearch2MapSreach",getString(R.string.ga_trackingId));
				// Location searches also carry the coordinates of the last fix stored in locData.
				condition.put("latitude",locData.latitude);
				condition.put("longitude",locData.longitude);
			}
			JSONObject historyDes = new JSONObject();
			// When all three choices are 不限, the history line reads 条件不限 rather than blank spaces.
			if("".equals(historyConditionDes.trim())){
				historyConditionDes = "条件不限";
			}
			historyDes.put("historyKeyDes", historyKeyDes);
			historyDes.put("historyDes", historyConditionDes);
			condition.put("historyDes", historyDes);
			condition.put("conditionDes", des) ;
			return condition ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned after any exception; callers get null.
		return null ;
	}
	
	/**
	 * 百度地图监听
	 */
	private void setLocationOption(){
		// Must run after initMapView, because the location overlay is built on mMapView. The
		// listener, registered once here, receives every fix.
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		option.setAddrType("all"); //设置地址信息
		option.setPriority(2); //设置网络优先
		option.setCoorType("bd09ll");  //百度经纬度坐标系
		mLocClient.setLocOption(option);
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.enableCompass();
	}
	
	/**
	 * Handles one fix and then stops the client. The located city counts as the current city when
	 * its first two characters equal the current city name: a located city of 北京市 matches 北京.
	 */
	public class MyLocationListenner implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
			// 接收位置点
			if (location != null) {
				// A missing address only raises the network toast; the coordinates below are still
				// used.
				if (location.getAddrStr() == null) {
					handler.sendEmptyMessage(LOCATION_NO_ADDRESS);
				} 
				// locData is updated on every fix; the map overlay and location searches read it.
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();
				locData.accuracy = location.getRadius();
				locData.direction = location.getDerect();
				if (location.getCity() != null && location.getCity().substring(0, 2)
						.equals(RenterUtil.getInstance().getCurrentCity())) {
					// Shown for both buttons. The page path closes it at once; the map path leaves
					// it open for the service event that follows LOCATION_SUCCESS.
					showProgressDialog(null);
					// 更新定位数据
					myLat = location.getLatitude();
					myLon = location.getLongitude();
					
					// 更新图层数据执行刷新后生效
					if(locationButton == PAGE_LOCATION){
						try {
							// The address becomes the keyword of a location search, and
							// updateConditionShow redraws the panel with it.
							String addr = location.getAddrStr();
							mDsCityName.setText(addr);
							hideProgressDialog();
							mSearchCondition.put("searchType", TYPE_DIC_LOCATION_SEARCH);
							mSearchCondition.put("keyName", addr);
							updateConditionShow();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else if(locationButton == MAP_LOCATION){
						// Draws the fix with the location overlay; the handler then centres the
						// map on it.
						myLat = location.getLatitude();
						myLon = location.getLongitude();
						System.out.println("地图定位的lon" + myLon);
						System.out.println("地图定位的lat" + myLat);
						myLocationOverlay.setData(locData);
						mMapView.getOverlays().add(myLocationOverlay);
					
						mMapView.refresh();
					}
					// Sent after both the page and the map path, so a page location fix also moves
					// the map to level 2 around the fix.
					handler.sendEmptyMessage(LOCATION_SUCCESS);
				} else {
					// A fix in another city is not used. Unless the user has already moved the
					// map, the view goes back to zoom 11.5 at the current city's centre, and
					// LOCATION_SUCCESS still runs, giving level 2 around that centre.
					if(location.getCity() != null && !location.getCity().substring(0, 2)
							.equals(RenterUtil.getInstance().getCurrentCity())){
						Toast.makeText(SearchHouseActivity.this, "您所选择的城市不是当前位置所在的城市！",
								Toast.LENGTH_LONG).show();
						if(!isMove){
							mMapView.getController().setZoom(11.5f); 
							for (int i = 0; i<RenterUtil.cityArrs.length; i++) {
								if(RenterUtil.getInstance().getCurrentCity().equals(RenterUtil.cityArrs[i])){
									myLat = RenterUtil.cityCtrs[i][0]/1000000.0;
									myLon = RenterUtil.cityCtrs[i][1]/1000000.0;
									
								}
							}
							handler.sendEmptyMessage(LOCATION_SUCCESS);
						}
					}
				}
				// Reached for every non-null fix, so each request gives one update.
				mLocClient.stop();
			}
		}

		@Override
		public void onReceivePoi(BDLocation arg0) {
			
		}  
	}
	
	
	/**
	 * Level-1 district markers. A tap reads the entry's "coordinate" string, given as longitude
	 * then latitude, zooms there to 13, and asks for level-2 communities in a ±0.15 degree box.
	 * level is set to 2 before the request so that onServiceEvent draws the answer as pins.
	 */
	public class OneOverlay extends ItemizedOverlay{

		public OneOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			
			try {
				MobclickAgent.onEvent(SearchHouseActivity.this, "HouseDetail2MapClick");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "HouseDetail2MapClick",getString(R.string.ga_trackingId));
				isclick = true;
				level = 2;
				String s = arrayOne.getJSONObject(index).getString("coordinate");
				String[] str = s.split(",");
				myLat = Double.parseDouble(str[1]);
				myLon = Double.parseDouble(str[0]);
				GeoPoint p = new GeoPoint((int) (myLat  * 1E6), (int) (myLon  * 1E6));
				mMapView.getController().setMapStatusWithAnimation(new MKMapStatus(13.0f, 0, 0, p, null));
				NumberFormat nFormat = NumberFormat.getNumberInstance();
				nFormat.setMaximumFractionDigits(6);//最大为小数点后面6位
				String lb = nFormat.format(p.getLongitudeE6()/1E6 -0.15) + "," + nFormat.format(p.getLatitudeE6()/1E6 -0.15);
				String rt = nFormat.format(p.getLongitudeE6()/1E6 +0.15) + "," + nFormat.format(p.getLatitudeE6()/1E6 +0.15);
				RemoteServerService remoteServerService = (RemoteServerService) ServiceManager.getInstance()
				.getService("com.zalsavex.renter.remoteinterface");
				remoteServerService.mapSearch(RenterUtil.getInstance().getCurrentCity(),"2",conditionJson,lb,rt);
				// Clears the overlays right away; initTwoOverlay adds pins when the answer
				// arrives.
				mMapView.getOverlays().clear();
				showProgressDialog(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Returning true marks the tap as handled.
			return true;
		}
	}
	
	/**
	 * Level-2 community pins. A tap opens the house list with a searchType 5 condition that holds
	 * the community id and the current map filter; Beijing entries use communityCode, others
	 * communityId.
	 */
	public class TwoOverlay extends ItemizedOverlay{

		public TwoOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			try {
				MobclickAgent.onEvent(SearchHouseActivity.this, "HouseMap2RegionClicked");
				OdsUtil.sendEventToGoogle(SearchHouseActivity.this, "HouseMap2RegionClicked",getString(R.string.ga_trackingId));
				String communityCode ;
				if(isBeiJing()){
					communityCode = arrayTwo.getJSONObject(index).getString("communityCode");
				}else{
					communityCode = arrayTwo.getJSONObject(index).getString("communityId");
				}
				JSONObject mapSearchCondition = new JSONObject() ;
				mapSearchCondition.put("searchType", 5);
				mapSearchCondition.put("communityCode", communityCode) ;
				mapSearchCondition.put("filterQuery", conditionJson) ;
				Intent i = new Intent(SearchHouseActivity.this,HouseListActivity.class);
				i.putExtra("searchCondition",mapSearchCondition.toString() );
				startActivity(i);
			} catch (JSONException e) {
				System.out.println(e.getMessage() + "错误信息");
				e.printStackTrace();
			}
			// Unlike OneOverlay, the tap is passed on to the base class after the list screen
			// starts.
			return super.onTap(index);
		}
	}
	//调用百度地图
	public void initOverlay(){
		// Rebuilds overlay from arrayOne without adding it to the map; addMapOneOverLay does that.
		// Item i is built from entry i of arrayOne, which is the index that OneOverlay.onTap
		// reads.
		mMapView.getOverlays().remove(overlay);
		overlay = new OneOverlay(null, mMapView);
		for (int i = 0; i < arrayOne.length(); i++) {
			try {
				JSONObject j = arrayOne.getJSONObject(i);
				String s = j.getString("coordinate");
				String[] str = s.split(",");
				// Each marker is rendered from a MapDrawableView showing the district name and its
				// house count with 套 appended; the drawing cache becomes the marker bitmap.
				MapDrawableView view = new MapDrawableView(this,j.getString("dbName"),j.getString("houseCount") + "套");
				view.measure(View.MeasureSpec.makeMeasureSpec(40,
	                    View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(40,
	                            View.MeasureSpec.EXACTLY));
				view.layout(0, 0, 120, 120);
				view.setDrawingCacheEnabled(true);
				view.destroyDrawingCache();
				view.buildDrawingCache();
				Bitmap bm = view.getDrawingCache();
				// The coordinate string is "longitude,latitude": "116.4,39.9" gives
				// GeoPoint(39900000, 116400000).
				GeoPoint p = new GeoPoint((int)(Double.parseDouble(str[1])*1E6),(int)(Double.parseDouble(str[0])*1E6));
				OverlayItem item = new OverlayItem(p, "覆盖物", "");
				// Anchoring at 0.5, 0.5 puts the centre of the label on the district point.
				item.setAnchor(0.5f, 0.5f);
				item.setMarker(new BitmapDrawable(bm));
				overlay.addItem(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Takes the community pins off the map, switches to level 1 and shows the district markers
	 * built by initOverlay.
	 */
	public  void addMapOneOverLay(){
		if(mMapView.getOverlays().contains(twoOverlay)){
			mMapView.getOverlays().remove(twoOverlay);
		}
		level = 1;
		mMapView.getOverlays().add(overlay);
		mMapView.refresh();
	}
	/**
	 * Rebuilds the community pins from arrayTwo and empties the level-1 marker list. Beijing
	 * entries carry googleLatitude and googleLongitude, while other cities use latitude and
	 * longitude.
	 */
	public void initTwoOverlay(){
		mMapView.getOverlays().remove(twoOverlay);
		twoOverlay = new TwoOverlay(null, mMapView);
		overlay.removeAll();
		System.out.println(arrayTwo);
		for (int i = 0; i < arrayTwo.length(); i++) {
			try {
				JSONObject o = arrayTwo.getJSONObject(i);
				double latitude ;
				double longitude ;
				if(isBeiJing()){
					latitude = o.getDouble("googleLatitude");
					longitude = o.getDouble("googleLongitude");
				}else{
					latitude = o.getDouble("latitude");
					longitude = o.getDouble("longitude");
				}
				GeoPoint p = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
				OverlayItem i1 = new OverlayItem(p, "覆盖物", "");
				i1.setMarker(getResources().getDrawable(R.drawable.map_pointers));
				twoOverlay.addItem(i1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mMapView.getOverlays().add(twoOverlay);
		mMapView.refresh();
		
	}
	
	/**
	 * After each move or zoom: at zoom 13 or more, it requests level-2 communities within ±0.15
	 * degrees of movePoint; when the zoom drops below 13 from 13 or more, it goes back to the city
	 * centre and level 1. For example, 14 to 12 reloads level 1, while 12 to 11 does nothing but
	 * record the zoom.
	 */
	private void initListener(){
		mMapListener = new MKMapViewListener() {
			
			@Override
			public void onMapMoveFinish() {
				isMove = true;
				if(mMapView.getZoomLevel() >= 13){
					level = 2;	
					mMapView.getOverlays().remove(overlay);
					mMapView.getOverlays().remove(twoOverlay);
					mMapView.getOverlays().clear();
					showProgressDialog(null);
					RemoteServerService remoteInterface = (RemoteServerService) ServiceManager.getInstance()
							.getService("com.zalsavex.renter.remoteinterface");
					NumberFormat nFormat = NumberFormat.getNumberInstance();
					nFormat.setMaximumFractionDigits(6);//最大为小数点后面6位
					// movePoint is null until the status listener has fired at least once.
					String lb = nFormat.format(movePoint.getLongitudeE6()/1E6 -0.15) + "," + nFormat.format(movePoint.getLatitudeE6()/1E6 -0.15);
					String rt = nFormat.format(movePoint.getLongitudeE6()/1E6 +0.15) + "," + nFormat.format(movePoint.getLatitudeE6()/1E6 +0.15);
					remoteInterface.mapSearch(RenterUtil.getInstance().getCurrentCity(),"2",conditionJson,lb, rt);
				}else if(mMapView.getZoomLevel() < 13 && zoom >= 13.0){
					level = 1 ;
					mMapView.getOverlays().remove(twoOverlay);
					mMapView.getOverlays().clear();
					showProgressDialog(null);
					initCoordinate();
					initMapData(level+"");
				}
				// Recorded after the checks, so the next move compares against the zoom this move
				// ended at.
				zoom = mMapView.getZoomLevel();
				
			}
			
			@Override
			public void onMapLoadFinish() {}
			
			@Override
			public void onMapAnimationFinish() {}
			
			@Override
			public void onGetCurrentMap(Bitmap b) {}

			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
				
				
			}
			
		};

		// Keeps movePoint at the newest target centre of the map, which onMapMoveFinish uses as
		// the centre of the level-2 box.
		mMapStatusListener = new MKMapStatusChangeListener() {
			
			@Override
			public void onMapStatusChange(MKMapStatus arg0) {
				movePoint = arg0.targetGeo;
			}
		};
		mMapView.regMapStatusChangeListener(mMapStatusListener);
		// The view listener is registered with DemoApplication's map manager, not with
		// mBMapManager.
		mMapView.regMapViewListener(DemoApplication.getInstance().mBMapManager, mMapListener);
	}
	
	/**
	 * Builds a text item with the area name and the house count on two lines, using an opaque font
	 * colour of red 255, green 255, blue 0.
	 */
	public TextItem drawText(String latitude, String longitude, String areaName, String houseNumber){
		int lat = (int)(Double.parseDouble(latitude)*1E6);
		int lon = (int)(Double.parseDouble(longitude)*1E6);
		TextItem item=new TextItem();
		item.pt = new GeoPoint(lat,lon);
		item.text = areaName + "\n" + houseNumber + "套";
		item.fontSize = 20;
		Symbol symbol = new Symbol() ;
		Symbol.Color bgColor = symbol.new Color();
		bgColor.red=255;
		bgColor.blue=255;
		bgColor.green=255;
		bgColor.alpha=50;
		Symbol.Color fontColor = symbol.new Color();
		fontColor.alpha=255;
		fontColor.red=255;
		fontColor.green=255;
		fontColor.blue=0;
		item.align=1 ;
		item.fontColor=fontColor;
		return item;
	}

	// 覆盖物区域
	public Graphic drawCircle(String latitude, String longitude){
		// Builds a circle of radius 2500 around the point, with a surface colour of red 150, green
		// 255, blue 0 at alpha 250.
		int lat = (int)(Double.parseDouble(latitude)*1E6);
		int lon = (int)(Double.parseDouble(longitude)*1E6);
		GeoPoint pt1 = new GeoPoint(lat, lon);
		//构建圆 
		Geometry circleGeometry = new Geometry() ;
		circleGeometry.setCircle(pt1, 2500);
		//设置样式
		Symbol circleSymbol = new Symbol() ;
		Symbol.Color circleColor = circleSymbol.new Color() ;
		circleColor.red=150;
		circleColor.green=255;
		circleColor.blue=0;
		circleColor.alpha=250;
		circleSymbol.setSurface(circleColor, 1, 3);
		Graphic circleGraphic = new Graphic(circleGeometry,circleSymbol);
		return circleGraphic;
	}
	
	/**
	 * Adds nothing to MyLocationOverlay; the map-location path feeds it locData.
	 */
	public class locationOverlay  extends MyLocationOverlay{

		public locationOverlay(MapView mapView) {
			super(mapView);
		}
		
	}

	/**
	 * These seven events are released together in detachEvent, unlike the two attached in
	 * onCreate, which stay attached until onDestroy.
	 */
	@Override
	protected void attachEvent() {
		super.attachEvent();
		mEventHandler.attachEvent("RemoteServer_Rquest_Login") ;
		mEventHandler.attachEvent("RemoteServer_Rquest_AddFollow") ;
		mEventHandler.attachEvent("RemoteServer_Rquest_BeiJingSubway");
		mEventHandler.attachEvent("RemoteServer_Rquest_BeiJingQY");
		mEventHandler.attachEvent("RemoteServer_Rquest_BeiJingSQ");
		mEventHandler.attachEvent("RemoteServer_Rquest_YDQY");
		mEventHandler.attachEvent("RemoteServer_Rquest_YDSQ");
	}

	@Override
	protected void detachEvent() {
		
		mEventHandler.detachEvent("RemoteServer_Rquest_Login") ;
		mEventHandler.detachEvent("RemoteServer_Rquest_AddFollow") ;
		mEventHandler.detachEvent("RemoteServer_Rquest_BeiJingSubway") ;
		mEventHandler.detachEvent("RemoteServer_Rquest_BeiJingQY") ;
		mEventHandler.detachEvent("RemoteServer_Rquest_BeiJingSQ") ;
		mEventHandler.detachEvent("RemoteServer_Rquest_YDQY") ;
		mEventHandler.detachEvent("RemoteServer_Rquest_YDSQ") ;
		
		super.detachEvent();
	}

	/**
	 * Routes successful answers by request id. Map answers use the level as it stands when they
	 * arrive; Event_ModifyCity is handled whatever param1 says.
	 */
	@Override
	protected synchronized void onServiceEvent(String id, Object param1, Object param2) {
		// Events come on the event pool's threads; one at a time, so two map results (a filter's
		// return searches twice) cannot each add an overlay.
		// Every service event closes the progress dialog first. This includes unrelated ones such
		// as login and area lists.
		hideProgressDialog() ;
		super.onServiceEvent(id, param1, param2);
		if ("RemoteServer_Event_RemoteServer_Success".equals(param1)) {
			try{
				RemoteServer.JsonResponse response = (RemoteServer.JsonResponse)param2 ;
				if("RemoteServer_Rquest_Login".equals(id)){
					JSONObject responseHeader = new JSONObject(response.responseHeader);
					// A status of 0 in the response header counts as a successful login.
					int status = (Integer) responseHeader.get("status");
					if (status == 0) {
						BaseApplication application = (BaseApplication) getApplicationContext();
						application.getCurrentUser().userTelephone = userPhone;
					}
				}else if("RemoteServer_Rquest_AddFollow".equals(id)){
					Log.d("text", "关注成功");
				}
			
				else if("RemoteServer_Rquest_MapSearch".equals(id) && level == 1){
					System.out.println("level" + level);
					// A missing "docs" array yields null here, and the null then makes initOverlay
					// throw inside this try block.
					arrayOne = JsonUtil.getJsonArray(new JSONObject(response.response), "docs", null);
					
					initOverlay();
					addMapOneOverLay();
					hideProgressDialog();
				}else if("RemoteServer_Rquest_MapSearch".equals(id) && level == 2) {
					System.out.println("二级请求回调");
					arrayTwo = JsonUtil.getJsonArray(new JSONObject(response.response), "docs", null);
					initTwoOverlay();
					hideProgressDialog();
					zoom = mMapView.getZoomLevel();
				}
				
				else if("RemoteServer_Rquest_BeiJingSubway".equals(id)){
					// The subway answer only rebuilds subWayOpt; onResume rebuilds it again for
					// answers that arrive before this screen listens.
					initSubWay();
				}else if("RemoteServer_Rquest_BeiJingQY".equals(id)){
					// Whichever area answer comes second triggers initArea. For example, the
					// district list first sets bjqy only, then the sub-area list sets bjsq, both
					// flags are cleared, and areaOpt is rebuilt.
					bjqy = true;
					if(bjqy && bjsq){
						bjqy = false;
    					bjsq = false;
						initArea();
					}
				}else if("RemoteServer_Rquest_BeiJingSQ".equals(id)){
					bjsq = true;
					if(bjsq && bjqy){
						bjqy = false;
    					bjsq = false;
						initArea();
					}
				}
				else if("RemoteServer_Rquest_YDQY".equals(id)){
					ydqy = true;
					if(ydqy && ydsq){
						 ydqy = false;
	                     ydsq = false;
						initArea();
					}
				}else if("RemoteServer_Rquest_YDSQ".equals(id)){
					ydsq = true;
					if(ydsq && ydqy){
						 ydqy = false;
	                     ydsq = false;
						initArea();
					}
				}
			
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("Event_ModifyCity".equals(id)) {
			// A city change rebuilds the area list, resets the area to [0,0] because old indexes
			// point into the old city's list, returns the map to level 1 at zoom 11.5 around the
			// new city's centre, and requests that city's area lists.
			initArea();
			setSearchConditionIndex("areaIndex", new JSONArray().put(0).put(0));
			initCoordinate();
			level = 1;
			mMapView.getController().setZoom(11.5f);
			// Kept equal to the map zoom so that the next move does not look like a drop from
			// level 2.
			zoom = 11.5;
			initMapData("1");
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager.getInstance()
			.getService("com.zalsavex.renter.remoteinterface");
			if(isBeiJing()){
				remoteServerService.findBeiJingQY();
				remoteServerService.findBeiJingSQ();
			}else{
				remoteServerService.findYDQY(RenterUtil.getInstance().getCurrentCityId());
				remoteServerService.findYDSQ(RenterUtil.getInstance().getCurrentCityId());
			}
		}
	}
	
	@Override
	public void onAllReady() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if(ACTIVITYRESULT_PLACE == requestCode && data != null){// 区域搜索
				// The area-selection screen returns a keyword, so the search becomes a keyword
				// search. data is null if that screen closes without a result, and the search
				// then stays as it was.
				mSearchCondition.put("searchType",TYPE_DIC_KEY_SEARCH) ;
				mSearchCondition.put("keyName", data.getStringExtra("keyName"));
				updateConditionShow();
			}else if(ACTIVITYRESULT_MAP == requestCode){// 地图搜索
				showProgressDialog(null);
				String temp = data.getStringExtra("condition");
				JSONObject obj = new JSONObject(temp);
				String des =new String();
				if(obj.isNull("des")){
					des += " ";
				}else {
					des += (obj.getString("des") + " ");
				}
				if(obj.isNull("roomType")){
					des += (" ");
				}else {
					if("0".equals(obj.getString("roomType"))){
						des += ("");
					}else {
						des += ( obj.getString("roomType") + "室 ");
					}
				}
				if(obj.isNull("decType")){
					des +=" ";
				}else {
					if("不限".equals(obj.getString("decType"))){
						des += ("");
					}else {
						des += (obj.getString("decType") + " ");
					}
				}
				obj.put("conditionDes", des);
				conditionJson = obj.toString();
				initMapData(level+"");
				
			}if(resultCode == 1 && requestCode == SEARCH_ATTENTION){//登录成功在去结果页
				addFollow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Removes the district markers on pause; onResume requests the map again through initMapData.
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		if(overlay!=null){
			mMapView.getOverlays().remove(overlay);
		}
		mMapView.onPause();
		super.onPause();
	}
	
	/**
	 * The map view resumes before the rest, and the map is requested again at the current level
	 * each time the screen comes back.
	 */
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		// The subway list asked for in onCreate may have been stored before this screen listened.
		initSubWay();
		MobclickAgent.onResume(this);
		//禁用旋转和俯视手势
		mMapView.getController().setRotateWithTouchEventCenterEnabled(false);
		mMapView.getController().setRotationGesturesEnabled(false);
		mMapView.getController().setOverlookingGesturesEnabled(false);
		initMapData(level+"");
		// The area lists a city change asked for arrive while this screen is behind (and detached).
		initArea();
		// A city changed while this screen was behind takes the area back to 不限, as
		// Event_ModifyCity does, since the old index points into the old city's list.
		if(!RenterUtil.getInstance().getCurrentCity().equals(areaCity)){
			// areaCity is null on a new instance, so the first resume also resets the area to 不限
			// and redraws the panel.
			areaCity = RenterUtil.getInstance().getCurrentCity();
			setSearchConditionIndex("areaIndex", new JSONArray().put(0).put(0));
			updateConditionShow();
		}
		// Hides the follow buttons outside 北京; onStart is what makes them visible again in
		// Beijing.
		if(!"北京".equals(RenterUtil.getInstance().getCurrentCity())){
			mDsSearchAtt.setVisibility(View.GONE);
			mSsSearchAtt.setVisibility(View.GONE);
		}
		// Shows the history entry only when saved history exists; INVISIBLE keeps its space in the
		// layout.
		if(OdsUtil.hasSearchHistory(this)){
			mSearchHistory.setVisibility(View.VISIBLE);
		}else{
			mSearchHistory.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Releases the two events attached in onCreate, which stay attached while the screen is
	 * behind; the other seven go through detachEvent.
	 */
	@Override
	protected void onDestroy() {
		mEventHandler.detachEvent("Event_ModifyCity");
		mEventHandler.detachEvent("RemoteServer_Rquest_MapSearch");
		mMapView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// 统计
        EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * The first back press sets isExit and schedules its reset after 2000 ms; a second press
	 * within that time finishes the screen and ends the process with System.exit(1).
	 */
	private void exit(){
		if(!isExit){
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitHandler.sendEmptyMessageDelayed(0,2000);
		}else{
			finish();
			System.exit(1);
		}
	}
	
	/**
	 * Back is always passed to exit() and never to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exit();
			return false;
		}else
			return super.onKeyDown(keyCode, event);
	}
	
	
	//检测网络是否已连接
	public static boolean checkNet(Context cx) {
		// Returns true only when a connectivity manager exists and the active network reports both
		// isConnected and the CONNECTED state; any exception gives false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return false;
			} else {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					return false;
				}
				if (info.getState() != NetworkInfo.State.CONNECTED) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Highlights the district panel's decoration view that matches the text, with "" meaning 不限.
	 * Any other text leaves the highlights as they are, and the subway panel is not touched.
	 */
	public void getLastDecOpt(String dec){
		if("".equals(dec)){
			mDsDesNoLimit.setBackgroundResource(R.drawable.choose_little_pressed) ;
			mDsDesNot.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesFine.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesSimple.setBackgroundResource(R.drawable.choose_little_common) ;
		}else if("简装".equals(dec)){
			mDsDesNoLimit.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesNot.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesFine.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesSimple.setBackgroundResource(R.drawable.choose_little_pressed) ;
		}else if("精装".equals(dec)){
			mDsDesNoLimit.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesNot.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesFine.setBackgroundResource(R.drawable.choose_little_pressed) ;
			mDsDesSimple.setBackgroundResource(R.drawable.choose_little_common) ;
		}else if("毛坯".equals(dec)){
			mDsDesNoLimit.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesNot.setBackgroundResource(R.drawable.choose_little_pressed) ;
			mDsDesFine.setBackgroundResource(R.drawable.choose_little_common) ;
			mDsDesSimple.setBackgroundResource(R.drawable.choose_little_common) ;
		}
	}
	
	public void getLastRoomOpt(String room){
		
	}
	
}
