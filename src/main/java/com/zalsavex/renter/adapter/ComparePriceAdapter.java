/*
 * Binds a list of string-keyed maps to rows of the compare_price_list layout, one row per map, in
 * list order. getView inflates a row only when no recycled view is passed in, caches its six text
 * views in a ViewHolder kept as the view's tag, and then copies six map values into them with
 * toString. The adapter holds the caller's list object itself rather than a copy.
 */
package com.zalsavex.renter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.activity.ComparePriceActivity;

import java.util.ArrayList;
import java.util.HashMap;

/** 对比列表 **/
public class ComparePriceAdapter extends BaseAdapter {

	private ComparePriceActivity context;
	private ArrayList<HashMap<String, Object>> list;
	private String trackId;
	
	/**
	 * Shared by every getView call and overwritten each time, so it only ever points at the holder
	 * of the row most recently bound.
	 */
	ViewHolder holder = null;
	
	public ComparePriceAdapter(Context context, 
			ArrayList<HashMap<String, Object>> list,
			String trackId,
			boolean isLogin) {
		// The cast means any Context that is not a ComparePriceActivity throws ClassCastException
		// when the adapter is built.
		this.context = (ComparePriceActivity)context;
		this.list = list;
		this.trackId = trackId;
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
		// Ids are just row positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.compare_price_list, null);
				holder.dealTime = (TextView) convertView.findViewById(R.id.deal_time);
				holder.totalPrice = (TextView) convertView.findViewById(R.id.price);
				holder.forward = (TextView) convertView.findViewById(R.id.forward);
				holder.bedRooms = (TextView) convertView.findViewById(R.id.bedrooms);
				holder.square = (TextView) convertView.findViewById(R.id.square);
				holder.floor = (TextView) convertView.findViewById(R.id.floor);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
		
		// Each of the six keys must map to a non-null value; toString on a missing key throws
		// NullPointerException and aborts the row.
		holder.dealTime.setText(list.get(position).get("dealTime").toString());
		holder.totalPrice.setText(list.get(position).get("price").toString());
		holder.forward.setText(list.get(position).get("forward").toString());
		holder.bedRooms.setText(list.get(position).get("bedRooms").toString());
		holder.square.setText(list.get(position).get("square").toString());
		holder.floor.setText(list.get(position).get("floor").toString());
		
		return convertView;
	}
	
	static class ViewHolder{
		TextView dealTime;
		TextView totalPrice;
		TextView forward;
		TextView bedRooms;
		TextView square;
		TextView floor;
	}

}
