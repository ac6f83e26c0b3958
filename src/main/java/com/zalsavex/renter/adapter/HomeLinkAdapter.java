/*
 * Binds each store map in the caller's list to a homelink_list row, reading its name, address and
 * telephone entries; getCount reads the list's size on each call, so the adapter follows the
 * caller's list. A tap on the telephone first logs BranchList2PhoneButton to both analytics calls,
 * then, for a number that is not blank, asks for confirmation and opens the dialer with that
 * number.
 */
package com.zalsavex.renter.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.util.OdsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the store list: name, address and telephone; the telephone dials after a prompt.
 */
public class HomeLinkAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> list;
	/**
	 * Handed with each phone-tap event to OdsUtil.sendEventToGoogle.
	 */
	String trackId;

	public HomeLinkAdapter(Context context, ArrayList<HashMap<String, Object>> list, String trackId) {
		this.context = context;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.homelink_list, null);
		}
		// Each map must hold telephone, name and address values, since toString on a missing one
		// throws; the number is captured per bind, so a recycled row dials its current store.
		final String telephone = list.get(position).get("telephone").toString();
		((TextView) convertView.findViewById(R.id.homelink_name)).setText(list.get(position).get("name").toString());
		((TextView) convertView.findViewById(R.id.homelink_address)).setText(list.get(position).get("address").toString());
		TextView phone = (TextView) convertView.findViewById(R.id.homelink_phone);
		phone.setText(telephone);
		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged before the blank check, so taps on an empty number are counted too.
				MobclickAgent.onEvent(context, "BranchList2PhoneButton");
				OdsUtil.sendEventToGoogle(context, "BranchList2PhoneButton", trackId);
				if (!"".equals(telephone.trim())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("是否拨打电话?");
					// The 否 button has no listener and only closes the dialog; the 是 button below
					// is the one that dials.
					builder.setPositiveButton("否", null);
					builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_DIAL opens the dialer with the number filled in and places no
							// call itself.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
							// Needed because context may not be an Activity, and starting an
							// activity from another context requires a new task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
					builder.create().show();
				}
			}
		});
		return convertView;
	}
}
