/*
 * Lists the houses the user has saved and opens a house's details when a row is tapped. onCreate
 * reads the saved entries from getCollect(), which comes from the base activity. An empty array
 * shows a notice and returns before the list is set up; otherwise each JSON object is copied into
 * a list and handed to FavorAdapter. The adapter keeps that list and builds one row per entry from
 * its JSON fields, choosing between two field layouts by the isBeiJing() flag it was given at
 * construction. A tap passes the entry's JSON text to HouseInfoActivity.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class MyFavoriteActivity extends RenterBaseActivity
{
	private View mBack;
	private ListView mFavorList;
	private FavorAdapter mAdapter = null;
	/**
	 * Rows handed to the adapter, replaced by queryFavorite's result in onCreate.
	 */
	private ArrayList<JSONObject> mDataItems = new ArrayList<JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "Myfavourite");
        OdsUtil.sendPageToGoogle(this, "Myfavourite", getString(R.string.ga_trackingId));
		setContentView(R.layout.layout_favorite);

		mBack = findViewById(R.id.back);
		mFavorList = (ListView) findViewById(R.id.favorite);
		// The city flag is read once here, so every row uses the layout chosen when the screen was
		// created.
		mAdapter = new FavorAdapter(MyFavoriteActivity.this,isBeiJing());
		
		// 返回监听
		mBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyFavoriteActivity.this.finish();
			}
		});


        // An empty collection returns early, so the list gets no adapter and no click listener,
        // and only the notice is visible.
        if(getCollect().length()==0){
            View v =notifyUpdateView((RelativeLayout) findViewById(R.id.notify_container), TYPE_NO_DATA) ;
            ((TextView)v.findViewById(R.id.tag1)).setText("您还没有收藏房源哦");
            ((TextView)v.findViewById(R.id.tag2)).setText("喜欢的房源就加入收藏吧!");
            return;
        }else{
            notifyClearNotifyView((ViewGroup) findViewById(R.id.notify_container));
        }

        mFavorList.setAdapter(mAdapter);
        mFavorList.setOnItemClickListener(mOnItemClickListener);
        mDataItems = queryFavorite();
		mAdapter.notifyDataSetChanged(mDataItems);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            MobclickAgent.onEvent(MyFavoriteActivity.this, "Myfavourite2HouseClick");
            OdsUtil.sendEventToGoogle(MyFavoriteActivity.this, "Myfavourite2HouseClick", getString(R.string.ga_trackingId));
			Intent i = new Intent(MyFavoriteActivity.this, HouseInfoActivity.class);
			// position indexes the same list that notifyDataSetChanged gave the adapter. The row's
			// JSONObject travels as a string under "data".
			i.putExtra("data", mAdapter.getItem(position).toString());
			startActivity(i);
		}
	};

	/**
	 * 查询收藏房源
	 */
	private ArrayList<JSONObject> queryFavorite()
	{
		// Copies the stored array's elements in order. Any failure, such as an element that is not
		// an object, prints the trace and returns null rather than a partial list.
		try
		{
			final JSONArray a = getCollect();
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (int i=0;i<a.length();i++)
			{
				list.add(a.getJSONObject(i));
			}
			return list;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void onAllReady() {
		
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
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	/**
	 * Holds the row list given through notifyDataSetChanged(items). It keeps the caller's
	 * reference rather than a copy.
	 */
	public static class FavorAdapter extends BaseAdapter
	{
		private MyFavoriteActivity mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
		private boolean beijing;

		public FavorAdapter(MyFavoriteActivity context,boolean isbeijing)
		{
			mContext = context;
			mInflater = LayoutInflater.from(context); 
			beijing = isbeijing;
		}

		public int getCount()
		{
			return mItems.size();
		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			// The position doubles as the row id, since entries carry no other key here.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call and convertView is ignored, so row views are
			// never reused.
			View v = mInflater.inflate(R.layout.scan_history_list, null);
			
			TextView ttv = (TextView) v.findViewById(R.id.time_title);
			ttv.setText("收藏时间：");
			TextView scanTime = (TextView)v.findViewById(R.id.scan_time);
			TextView houseName = (TextView)v.findViewById(R.id.house_name);
			TextView roomStyle = (TextView)v.findViewById(R.id.bedrooms);
			TextView square = (TextView)v.findViewById(R.id.square);
			TextView price = (TextView)v.findViewById(R.id.price);
			TextView updateTimeTv = (TextView)v.findViewById(R.id.time);
			ImageView houseImg = (ImageView)v.findViewById(R.id.house_picture);
			
			JSONObject info = (JSONObject) getItem(position);

			String scanTimeDes = JsonUtil.getJsonString(info, "createtime", "未知");
			String houseNameDes = JsonUtil.getJsonString(info, "communityName", "未知");
			// -1 marks a missing field. For example, roomNum 2 and hallNum 1 give 2室1厅, while
			// either one missing gives 未知.
			int roomsNum = JsonUtil.getJsonInt(info, "roomNum", -1);
			int hallNum = JsonUtil.getJsonInt(info, "hallNum", -1);
			String roomStyleDes = "" + roomsNum + "室" + hallNum    + "厅";
			if (roomsNum == -1  || hallNum == -1) {
				roomStyleDes = "未知";
			}
			// Area is read as an int, so 85 becomes 85平米; a missing field gives 未知.
			int squareNum = JsonUtil.getJsonInt(info, "buildingArea", -1);
			String squareDes = "" + squareNum + "平米";
			if (squareNum == -1) {
				squareDes = "未知";
			}
			String updateTimeDes ; 
			// The text shown is the field's own date; an updateTime in another form is shown as
			// it is.
			if(beijing)
			{
				// Beijing entries carry seUpdateTime, which OdsUtil formats with the pattern
				// "yyyy-MM-dd ". A missing field shows 未知.
				String dateDes = JsonUtil.getJsonString(info, "seUpdateTime", null);
                updateTimeDes = 
                        (dateDes==null)?"未知":
                            OdsUtil.getInternetDate("yyyy-MM-dd ", dateDes) ;
			} else {
				String dateDes = JsonUtil.getJsonString(info, "updateTime", null);
                updateTimeDes = 
                        (dateDes==null)?"未知": 
                                OdsUtil.getUpdateDate(dateDes) ;
			}
			
			
			// The price is shown as the bare number with no unit, and -1 shows 未知.
			int priceValue = JsonUtil.getJsonInt(info, "rentPrice", -1); 
			String priceDes = "未知"; 
			if (priceValue != -1) {
				priceDes = "" + priceValue ; 
			}
			String imgPath ;
			String fullViewPath ;
			if (beijing) {
				// Only the first small picture is loaded, prefixed with RenterUtil.BASEIMAGEURL.
				// An absent or empty array leaves the image view as inflated.
				JSONArray imgs = JsonUtil.getJsonArray(info, "smallPicPaths", null);
				if (imgs!=null && imgs.length()>0) {
					try 
                    {
                       imgPath = RenterUtil.BASEIMAGEURL+ imgs.getString(0);
                       mContext.getInternetImg(imgPath, houseImg, -1);
                    } catch (JSONException e) 
                    {
                       e.printStackTrace();
                    }
				}
			}else {
			    // Other cities use fullViewPath as the complete image address. It is passed to
			    // getInternetImg even when the field is missing and the value is null.
			    fullViewPath = JsonUtil.getJsonString(info, "fullViewPath", null);
			    mContext.getInternetImg(fullViewPath, houseImg, -1);
			}
			
			
			scanTime.setText(scanTimeDes);
			houseName.setText(houseNameDes);
			// A hasKey of 1 puts the key icon to the right of the name. The bounds must be set
			// first because setCompoundDrawables draws using the drawable's bounds, not its
			// intrinsic size.
			int hasKey = JsonUtil.getJsonInt(info, "hasKey", 0);
			if (hasKey == 1) {
				Drawable d = mContext.getResources().getDrawable(R.drawable.key);
				d.setBounds(new Rect(0 , 0 , d.getIntrinsicWidth() , d.getIntrinsicHeight()));
				houseName.setCompoundDrawables(null , null , d , null);
			}else {
				// Clearing the icon explicitly keeps the row correct whatever hasKey held before.
				houseName.setCompoundDrawables(null , null , null , null);
			}
			roomStyle.setText(roomStyleDes);
			square.setText(squareDes);
			price.setText(priceDes);
			updateTimeTv.setText(updateTimeDes);
			// Favorite rows reuse the history layout but hide its subway information.
			v.findViewById(R.id.subwayContainer).setVisibility(View.GONE);
			return v;
		}

		/**
		 * Swaps in the new list reference, then asks the ListView to redraw from it.
		 */
		public void notifyDataSetChanged(ArrayList<JSONObject> items)
		{
			mItems = items;
			super.notifyDataSetChanged();
		}
	}

}
