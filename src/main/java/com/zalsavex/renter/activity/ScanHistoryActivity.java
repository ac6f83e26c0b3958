/*
 * Shows the listings the user has viewed before, or an empty-state notice with a shortcut to
 * search when there are none. onCreate reads the history array from the base class and picks one
 * branch. If the array is empty, it fills in the notice view. Otherwise it copies the records into
 * mDataItems and gives them to HistoryAdapter, which turns each JSON record into a row. The
 * adapter's Beijing flag is fixed when it is built and decides which date and image fields are
 * read. Tapping a row opens HouseInfoActivity with that record's JSON text, and the lifecycle
 * hooks report sessions to the two analytics libraries.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanHistoryActivity extends RenterBaseActivity{
	/** 浏览历史列表 */
	private ListView mHistoryList;
	
	/** 返回 */
	private View mBack;
	
	/** 历史列表数据适配器 */
	private HistoryAdapter mAdapter = null;
	/**
	 * The same list object is handed to the adapter, which keeps the reference rather than a copy.
	 */
	private ArrayList<JSONObject> mDataItems = new ArrayList<JSONObject>(); 
	
	private Handler exitHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 友盟统计
		MobclickAgent.onEvent(this, "HouseRecent");
		OdsUtil.sendPageToGoogle(this, "HouseRecent",
				getString(R.string.ga_trackingId));

		setContentView(R.layout.scan_history);
		
		mBack = findViewById(R.id.back);
		mHistoryList = (ListView) findViewById(R.id.history);
		// The adapter is built before the empty check, so its Beijing flag reflects isBeiJing() at
		// creation time and does not change afterwards.
		mAdapter = new HistoryAdapter(this,isBeiJing());
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The history is read here only to pick a branch; queryHistory reads it again to build the
		// list.
		if(getHistory().length() == 0){
			RelativeLayout nc = (RelativeLayout) findViewById(R.id.notify_container);
			// The view returned here holds the tag1, tag2 and to_search children that are filled
			// in below.
			View view = this.notifyUpdateView(nc, TYPE_NO_DATA);
			
			TextView tag1 = (TextView)view.findViewById(R.id.tag1);
			tag1.setText("您还没有浏览过房源哦");
			
			TextView tag2 = (TextView)view.findViewById(R.id.tag2);
			tag2.setText("再不下手，好房子就要被抢走啦！");
			
			View toSearch = view.findViewById(R.id.to_search);
			toSearch.setVisibility(View.VISIBLE);
			toSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ScanHistoryActivity.this, SearchHouseActivity.class);
					startActivity(intent);
					// Finishing here means pressing back from the search screen does not land on
					// the empty history page.
					finish();
				}
			});
		}else{
			ViewGroup nc = (ViewGroup) findViewById(R.id.notify_container);
			// Any notice left in the container is cleared before the list is shown.
			this.notifyClearNotifyView(nc);
			// The adapter is attached first and then filled; notifyDataSetChanged(list) swaps in
			// the items and refreshes the rows.
			mHistoryList.setAdapter(mAdapter);
			mHistoryList.setOnItemClickListener(mOnItemClickListener);
			mDataItems = queryHistory();
			mAdapter.notifyDataSetChanged(mDataItems);
		}
	}
	
	/** 列表项点击事件处理 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			MobclickAgent.onEvent(ScanHistoryActivity.this,"HouseRecent2HouseClick");
			OdsUtil.sendEventToGoogle(ScanHistoryActivity.this,"HouseRecent2HouseClick",getString(R.string.ga_trackingId));
			
			Intent intent = new Intent(ScanHistoryActivity.this, HouseInfoActivity.class);
			// getItemId returns the position, so the position indexes straight into the adapter's
			// items; the record is passed as JSON text under "data".
			intent.putExtra("data", mAdapter.getItem(position).toString());
			startActivity(intent);
		}
	};
	
	
	
	/** 查询浏览过的房源 */
	private ArrayList<JSONObject>  queryHistory() {
		JSONArray historyList;
		try {
			historyList = getHistory();
			ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
			for(int i = 0;i<historyList.length();i++){
				dataList.add(historyList.getJSONObject(i));
			}
			return dataList;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Static adapter that holds the activity so it can use its resources and its image loader.
	 */
	public static class HistoryAdapter extends BaseAdapter{
		/** 活动父类 */
		private ScanHistoryActivity mContext = null;
		
		/** 布局加载器 */
		private LayoutInflater mInflater = null;
		
		/** 数据项 */
		private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
		
		private boolean beijing;
		
		/** 类的构造方法 */
		public HistoryAdapter(ScanHistoryActivity context,boolean beijing) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			this.beijing = beijing;
		}
		
		@Override
		public int getCount() { return mItems.size(); }
		@Override
		public Object getItem(int position) { return mItems.get(position); }
		@Override
		public long getItemId(int position) { return position; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row and fills it completely from the record at this
			// position.
			View view = mInflater.inflate(R.layout.scan_history_list, null);
			
			
			TextView scanTime = (TextView) view.findViewById(R.id.scan_time);
			TextView houseName = (TextView) view.findViewById(R.id.house_name);
			TextView roomStyle = (TextView) view.findViewById(R.id.bedrooms);
			TextView square = (TextView) view.findViewById(R.id.square);
			TextView price = (TextView) view.findViewById(R.id.price);
			TextView updateTimeTv = (TextView) view.findViewById(R.id.time);

			TextView distanceView = (TextView) view.findViewById(R.id.subway_distance);
			ImageView houseImg = (ImageView) view.findViewById(R.id.house_picture);
			JSONObject info = (JSONObject) getItem(position);
			String scanTimeDes = JsonUtil.getJsonString(info, "createtime", "未知");
			String houseNameDes = JsonUtil.getJsonString(info, "communityName", "未知");
			
			int roomsNum = JsonUtil.getJsonInt(info, "roomNum", -1);
			int hallNum = JsonUtil.getJsonInt(info, "hallNum", -1);
			// For example, roomNum 2 and hallNum 1 give "2室1厅"; if either field is missing (-1),
			// the placeholder 未知 is shown instead.
			String roomStyleDes = roomsNum+"室"+hallNum+"厅";
			if(roomsNum == -1 || hallNum == -1){
				roomStyleDes = "未知";
			}
			
			// For example, buildingArea 80 gives "80平米"; a missing area gives 未知.
			int squareNum = JsonUtil.getJsonInt(info, "buildingArea", -1);
			String squareDes = squareNum+"平米";
			if(squareNum==-1){
				squareDes = "未知";
			}
			
			String updateTimeDes;
			// Beijing records carry seUpdateTime and others carry updateTime. The record's own
			// date is shown with a trailing space; an updateTime in another form is shown as it is.
			if(beijing){
				String dateDes = JsonUtil.getJsonString(info, "seUpdateTime", null);
				updateTimeDes="未知";
				if(dateDes!=null){
					updateTimeDes = OdsUtil.getInternetDate("yyyy-MM-dd ", dateDes);
				}
			}else{
				String dateDes = JsonUtil.getJsonString(info, "updateTime", null);
				updateTimeDes="未知";
				if(dateDes!=null){
					updateTimeDes = OdsUtil.getUpdateDate(dateDes);
				}
			}
			
			// For example, rentPrice 3500 shows as "3500"; a stored value of -1 is treated the
			// same as a missing one.
			int priceValue = JsonUtil.getJsonInt(info, "rentPrice", -1);
			String priceDes = "未知";
			if(priceValue!=-1){
				priceDes = priceValue+"";
			}
			
			
			if(beijing){
				//如果是北京的话
				JSONArray imgs = JsonUtil.getJsonArray(info, "smallPicPaths", null);
				if(imgs!=null&&imgs.length()>0){
					try {
						// Only the first small picture is used, with the base image URL prefixed;
						// non-Beijing records pass fullViewPath unchanged, even when it is null.
						String imgPath = RenterUtil.BASEIMAGEURL+imgs.getString(0);
						mContext.getInternetImg(imgPath, houseImg,-1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				String fullViewPath = JsonUtil.getJsonString(info, "fullViewPath", null);
				mContext.getInternetImg(fullViewPath, houseImg,-1);
			}
			
			scanTime.setText(scanTimeDes);
			houseName.setText(houseNameDes);
			
			// hasKey 1 puts a key icon to the right of the name. setCompoundDrawables uses the
			// drawable's bounds, so those bounds are set to its natural size first.
			int hasKey = JsonUtil.getJsonInt(info, "hasKey", 0);
			if(hasKey==1){
				 Drawable drawable = mContext.getResources().getDrawable(R.drawable.key);
				 drawable.setBounds(new Rect(0, 0,drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
				 houseName.setCompoundDrawables(null, null, drawable, null);
			}else{
				 houseName.setCompoundDrawables(null, null, null, null);
			}
		
			
			
			roomStyle.setText(roomStyleDes);
			square.setText(squareDes);
			price.setText(priceDes);
			updateTimeTv.setText(updateTimeDes);
			
			//判断距离地铁
			int isSubway = JsonUtil.getJsonInt(info, "ifSubwayHouse", -1);
			// With ifSubwayHouse 1, the first lineDistance entry is shown, for example 350 gives
			// "350m". A parse failure is ignored and leaves the layout's own text. Any other value
			// hides the whole subway row.
			if(isSubway == 1){
				//有地铁信息
				try {
					JSONArray dis = JsonUtil.getJsonArray(info, "lineDistance", null);
					if(dis!=null && dis.length()>0){
						int x = dis.getInt(0);
						distanceView.setText(x+"m");
					}
				}catch (Exception e) {
					
				}
			}else{
				view.findViewById(R.id.subwayContainer).setVisibility(View.GONE);
			}
		
			
		
			return view;
		}
		
		/**
		 * 重新通知数据项改变
		 * @param infos
		 */
		public void notifyDataSetChanged(ArrayList<JSONObject> infos) {
			// Replaces the item list with the caller's list by reference and then redraws the
			// rows.
			mItems = infos;
			super.notifyDataSetChanged();
		}
 	}

	@Override
	public void onAllReady() {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Session timing for the analytics library; it is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Screen tracking starts here and is stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
