/*
 * Renders house search results held as JSONObjects, one row per object, into the search_house_list
 * layout. The adapter owns its list, which notifyDataSetChanged(items) replaces wholesale before
 * refreshing. setSearchType decides whether rows show a subway distance. getView fills room
 * layout, area, name, key icon, rent, update date and photo. RenterUtil's Beijing flag selects the
 * date field, the formatter and the image source. A name turns gray when its id appears in
 * OdsUtil.scanList. A JSON error while binding is printed and the row is returned partly filled.
 */
package com.zalsavex.renter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.HouseListActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {
	
	// 搜索列表数据
	private ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	private HouseListActivity context;
	/**
	 * Starts at 0; getView only tests for the value 2.
	 */
	private int mSearchType = 0;

	public SearchResultAdapter(Context context) {
		// Throws ClassCastException unless the context is a HouseListActivity, which queues and
		// loads the row images.
		this.context = (HouseListActivity) context;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 初始化控件
		if (convertView == null){
			LayoutInflater mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.search_house_list, null);
		}else{
			// A recycled row drops its pending image request and shows the loading picture, so the
			// photo asked for its previous position cannot land on the new one.
			ImageView imageView = (ImageView) convertView.findViewById(R.id.house_img);
			context.removeWaitImageFromQueue(imageView);
			imageView.setImageResource(R.drawable.pic_loading);
		}
		convertView.findViewById(R.id.house_container);
		TextView roomStyle = (TextView)convertView.findViewById(R.id.room_style);
		TextView roomSquare = (TextView)convertView.findViewById(R.id.room_square);
		View subwayContainer = convertView.findViewById(R.id.subwayContainer);
		TextView subwayDistance = (TextView)convertView.findViewById(R.id.subway_distance);
		TextView date = (TextView)convertView.findViewById(R.id.date);
		TextView money = (TextView)convertView.findViewById(R.id.house_money);
		TextView name = (TextView)convertView.findViewById(R.id.house_name);
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.house);
		ImageView houseImage = (ImageView)convertView.findViewById(R.id.house_img);

		try {
			
			// 判断北京还是上海
			boolean isBeiJing = RenterUtil.getInstance().isBeiJing();
			
			// 获取列表中的JSONObject对象
			JSONObject jObject = list.get(position);

			// 已浏览过的房源名称显示为灰色
			String id = JsonUtil.getJsonString(jObject, "id", "");
			// Names found in scanList turn gray; a recycled row first gets the normal color back.
			name.setTextColor(context.getResources().getColor(R.color.balck_classic));
			// Scans all of scanList for every row with no early exit, so binding cost grows with
			// the number of viewed houses.
			for(int i=0;i<OdsUtil.scanList.size();i++)
			{
				if(OdsUtil.scanList.get(i).equals(id))
					name.setTextColor(Color.GRAY);
			}
			
			// 房屋户型数量
			int roomNum = JsonUtil.getJsonInt(jObject, "roomNum", -1);
			int hallNum = JsonUtil.getJsonInt(jObject, "hallNum", -1);
			String houseStyleDes = "" + roomNum + "室" + hallNum + "厅";
			if (roomNum == -1 || hallNum == -1) {
				houseStyleDes = "未知";
			}
			roomStyle.setText(houseStyleDes);
			
			// 建筑面积
			int square = JsonUtil.getJsonInt(jObject, "buildingArea", -1);
			String squareDes = "" + square + "平米";
			if (square == -1) {
				squareDes = "未知";
			}
			roomSquare.setText(squareDes);
			
			// Type 2 is subway search; the first entry of lineDistance is shown as meters, for
			// example 450 gives "450m". A missing or empty array shows no distance.
			if(mSearchType == 2){ // 地铁搜索
				subwayContainer.setVisibility(View.VISIBLE);
				// Cleared first so a recycled row does not keep an old distance when lineDistance
				// is absent or empty.
				subwayDistance.setText("");
				if (jObject.has("lineDistance")) {
					// A lineDistance that is not an array, or whose first entry is not a number,
					// throws here, and the catch skips the rest of the row.
					JSONArray lines = jObject.getJSONArray("lineDistance");
					if (lines.length() > 0) {
						String subwayDes = "" + lines.getInt(0) + "m";
						subwayDistance.setText(subwayDes);
					}
				}
			}else{
				subwayContainer.setVisibility(View.GONE);
			}
			
			String houseName = JsonUtil.getJsonString(jObject, "communityName", "未知");
			houseName = OdsUtil.removeAllHtmlTag(houseName);
			name.setText(houseName);
			
			int iHouseKey = JsonUtil.getJsonInt(jObject, "hasKey", 0);
			// Only the value 1 shows the key; setBounds is needed because setCompoundDrawables
			// draws with the drawable's current bounds, and the else branch clears a key left on a
			// recycled row.
			if(iHouseKey == 1){
				Drawable drawable = context.getResources().getDrawable(R.drawable.key);
				drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
				name.setCompoundDrawables(null, null, drawable, null);
			}
			else{
				name.setCompoundDrawables(null, null, null, null);
			}
			// rentPrice is required: getInt throws when it is missing, and the catch then leaves
			// the date and photo of this row unset.
			String housePrice = Integer.toString(jObject.getInt("rentPrice"));
			money.setText(housePrice);
			
			// Beijing data shows seUpdateTime, elsewhere updateTime; "未知" when it is missing.
			if (isBeiJing){
				String sUpdateTime = JsonUtil.getJsonString(jObject, "seUpdateTime", null);
				String updateTimeDes = "未知";
				if (sUpdateTime != null) {
					updateTimeDes = OdsUtil.getInternetDate("yyyy-MM-dd ", sUpdateTime);
				}
				date.setText(updateTimeDes);
			}else{
				
				String sUpdateTime = JsonUtil.getJsonString(jObject, "updateTime", null);
				String updateTimeDes = "未知";
				if (sUpdateTime != null) {
					updateTimeDes = OdsUtil.getUpdateDate(sUpdateTime);
				}
				
				date.setText(updateTimeDes);
				
			}
			
			if(isBeiJing){
				
				// The last entry of smallPicPaths is used, prefixed with the base image URL; with
				// no paths no request is made and the row keeps the loading picture.
				JSONArray picArray = JsonUtil.getJsonArray(list.get(position),"smallPicPaths",null);
				if(picArray !=  null){					
					int size = picArray.length();
					if( size > 0){
						String sPath = RenterUtil.BASEIMAGEURL + picArray.getString(size-1);
				        context.getInternetImg(sPath, houseImage, -1);
					}
				}
				
			}
			else{
				// fullViewPath is used as given, without the base URL, and may be passed on as
				// null.
				String sPath = JsonUtil.getJsonString(jObject, "fullViewPath", null);
				context.getInternetImg(sPath, houseImage, -1);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Copies items into the adapter's own list, so later changes to the caller's list do not show
	 * until this is called again; a null items throws inside the try, leaving the list empty
	 * before the refresh.
	 */
	public void notifyDataSetChanged(ArrayList<JSONObject> items){
		
		try {
		 list.clear();
		 list.addAll(items);				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.notifyDataSetChanged();
	}
	
	public void setSearchType(int type) {
		// getView reads the type on every bind, so set it before refreshing the data for it to
		// apply to all rows.
		mSearchType = type;
	}
}
