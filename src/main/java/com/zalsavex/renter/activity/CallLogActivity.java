/*
 * Shows the calls the user has placed from the app as a list of agent and house cards. onCreate
 * reads the stored call record through getCall() and either shows a no-data notice or copies each
 * entry into mDataItems for CallHistoryAdapter. The adapter builds each row from one call entry's
 * "middle" (agent) and "house" objects, showing a placeholder text for any missing field. Tapping
 * a row offers to dial the agent. Tapping the house area opens HouseInfoActivity with that house's
 * JSON. The lifecycle callbacks only report page and session events to the two analytics
 * libraries.
 */
package com.zalsavex.renter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CallLogActivity extends RenterBaseActivity {
	private View mBack;
	private ListView mLogList;

	private CallHistoryAdapter mCallHistoryAdapter = null;
	/**
	 * The entries the adapter is currently showing; queryHistory replaces the whole list rather
	 * than adding to it.
	 */
	private ArrayList<JSONObject> mDataItems = new ArrayList<JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onEvent(this, "CallHistory");
		OdsUtil.sendPageToGoogle(this, "CallHistory", getString(R.string.ga_trackingId));
		
		setContentView(R.layout.call_record);
		mBack = findViewById(R.id.back);

		mLogList = (ListView) findViewById(R.id.record);
		// The adapter is built before the empty check. isBeiJing() decides, for every row, which
		// house date field and which picture source are used.
		mCallHistoryAdapter = new CallHistoryAdapter(this, getString(R.string.ga_trackingId), isBeiJing());
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallLogActivity.this.finish();
			}
		});
		// An empty call record never sets the adapter, so the list stays hidden and only the
		// notice view shows.
		if (getCall().length() == 0) {
			View v = notifyUpdateView((RelativeLayout) findViewById(R.id.notify_container), TYPE_NO_DATA);
			mLogList.setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.tag1)).setText("您还没有打过电话哦");
			((TextView)v.findViewById(R.id.tag2)).setText("喜欢的房子就赶紧咨询吧！");
		} else {
			notifyClearNotifyView((ViewGroup) findViewById(R.id.notify_container));
			// The adapter is attached first and then handed the data, so the list is already wired
			// when notifyDataSetChanged runs.
			mLogList.setAdapter(mCallHistoryAdapter);
			mDataItems = queryHistory();
			mCallHistoryAdapter.notifyDataSetChanged(mDataItems);
		}
	}

	/**
	 * Copies the record array element by element, keeping its order. Any exception, such as an
	 * element that is not an object, returns null instead of a partial list.
	 */
	private ArrayList<JSONObject> queryHistory() {
		try {
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			JSONArray result = getCall();
			for (int i = 0; i < result.length(); i++) {
				items.add(result.getJSONObject(i));
			}
			return items;
		} catch (Exception e) {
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

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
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
	 * Row adapter over a list of call entries. Each entry is the same JSONObject that addCall
	 * stores, holding "createtime", "middle" and "house".
	 */
	public static class CallHistoryAdapter extends BaseAdapter {

		CallLogActivity mContext = null;
		private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
		private LayoutInflater mInflater = null;

		String trackId;
		/**
		 * One field shared by every row. A row click writes the agent's mobile here, and the
		 * dialog's dial callback reads it back afterwards.
		 */
		String tel;
		private boolean beijing;

		public CallHistoryAdapter(CallLogActivity context, String trackId, boolean bj) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.trackId = trackId;
			beijing = bj;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and binds it from scratch, so nothing from an earlier
			// row's views carries over.
			View v = mInflater.inflate(R.layout.call_record_list, null);
			initViewWithData(v, (JSONObject) getItem(position));
			return v;
		}

		public void notifyDataSetChanged(ArrayList<JSONObject> items) {
			// Keeps the caller's list reference; later changes to that list show up on the next
			// redraw.
			mItems = items;
			super.notifyDataSetChanged();
		}

		/** 根据数据源设置条目信息 */
		private void initViewWithData(View v, final JSONObject info) {
			View call = v.findViewById(R.id.call);
			call.setTag(info);
			// Only when the entry has a "middle" object with a "mobile" does a click go further.
			// It then adds the entry to the call record through addCall before the dialog appears,
			// and asks for confirmation. The "是" button, placed in the negative slot, opens the
			// dialer with a tel: URI. "否" just closes the dialog.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					MobclickAgent.onEvent(mContext, "CallHistory2PhoneButton");
					OdsUtil.sendEventToGoogle(mContext, "CallHistory2PhoneButton", trackId);

					JSONObject middle = JsonUtil.getJsonJsonObject(info, "middle", null);
					if (middle != null) {
						tel = JsonUtil.getJsonString(middle, "mobile", null);

						if (tel != null) {
							mContext.addCall(info);
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("提示");
							builder.setMessage("是否拨打电话?");
							builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(intent);
								}
							});
							builder.setPositiveButton("否",null);
							builder.create().show();
						}
					}
				}
			});

			View house = v.findViewById(R.id.house_info_container);
			house.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(mContext, HouseInfoActivity.class);
					// Sends the house as a JSON string extra "data". An entry without "house"
					// sends "{}".
					i.putExtra("data", JsonUtil.getJsonJsonObject(info, "house", new JSONObject()).toString());
					mContext.startActivity(i);
				}
			});

			// 获取控件
			TextView call_time = (TextView) v.findViewById(R.id.call_time);
			TextView agentName = (TextView) v.findViewById(R.id.agentName);
			TextView agentTel = (TextView) v.findViewById(R.id.agentTel);
			TextView office_name = (TextView) v.findViewById(R.id.office_name);
			ImageView agentPhoto = (ImageView) v.findViewById(R.id.agentPhoto);
			TextView houseName = (TextView) v.findViewById(R.id.house_name);
			TextView roomStyle = (TextView) v.findViewById(R.id.bedrooms);
			TextView square = (TextView) v.findViewById(R.id.square);
			TextView price = (TextView) v.findViewById(R.id.price);
			TextView updateTimeTv = (TextView) v.findViewById(R.id.time);
			ImageView houseImg = (ImageView) v.findViewById(R.id.house_picture);

			// 数据相关
			String callTimeDes = JsonUtil.getJsonString(info, "createtime", "未知");
			JSONObject middleManData = JsonUtil.getJsonJsonObject(info, "middle", new JSONObject());
			String middleImagePath = JsonUtil.getJsonString(middleManData, "smallPhotoPath", null);
			// The agent photo is fetched only when a path exists, and it is prefixed with
			// RenterUtil.BASEIMAGEURL.
			if (middleImagePath != null) {
				// 构建图片路径
				mContext.getInternetImg(RenterUtil.BASEIMAGEURL + middleImagePath, agentPhoto, -1);
			}
			String agentNameDes = JsonUtil.getJsonString(middleManData, "userName", "未知");
			String agentTelDes = JsonUtil.getJsonString(middleManData, "mobile", "未知");
			String officeNameDes = JsonUtil.getJsonString(middleManData, "storeName", "未知");

			JSONObject houseInfo = JsonUtil.getJsonJsonObject(info, "house", new JSONObject());
			String houseNameDes = JsonUtil.getJsonString(houseInfo, "communityName", "未知");

			int roomsNum = JsonUtil.getJsonInt(houseInfo, "roomNum", -1);
			int hallNum = JsonUtil.getJsonInt(houseInfo, "hallNum", -1);
			// -1 marks a missing count. For example, roomNum 2 and hallNum 1 give "2室1厅", while
			// either one missing gives "未知". A stored value of -1 also shows as "未知".
			String roomStyleDes = roomsNum + "室" + hallNum + "厅";
			if (roomsNum == -1 || hallNum == -1) {
				roomStyleDes = "未知";
			}

			int squareNum = JsonUtil.getJsonInt(houseInfo, "buildingArea", -1);
			// For example, a buildingArea of 90 gives "90平米". A missing area, read as -1, gives
			// "未知".
			String squareDes = squareNum + "平米";
			if (squareNum == -1) {
				squareDes = "未知";
			}

			// Beijing entries read seUpdateTime, others updateTime. Either way the text shown is
			// the field's own date; an updateTime in another form is shown as it is.
			String updateTimeDes = null;
			if (beijing) {
				String dateDes = JsonUtil.getJsonString(houseInfo, "seUpdateTime", null);
				updateTimeDes = "未知";
				if (dateDes != null) {
					updateTimeDes = OdsUtil.getInternetDate("yyyy-MM-dd ", dateDes);
				}

			} else {
				String dateDes = JsonUtil.getJsonString(houseInfo, "updateTime", null);
				updateTimeDes = "未知";
				if (dateDes != null) {
					updateTimeDes = OdsUtil.getUpdateDate(dateDes);
				}

			}

			// rentPrice is shown as a bare number. The -1 default stands for a missing price.
			int priceValue = JsonUtil.getJsonInt(houseInfo, "rentPrice", -1);
			String priceDes = "未知";
			if (priceValue != -1)
				priceDes = priceValue + "";

			// Beijing rows use the first entry of smallPicPaths prefixed with the base image URL,
			// and an empty or missing array leaves the image untouched. Other rows pass
			// fullViewPath unchanged, which may be null.
			if (beijing) {
				JSONArray imgs = JsonUtil.getJsonArray(houseInfo, "smallPicPaths", null);
				if (imgs != null && imgs.length() > 0) {
					try {
						String imgPath = RenterUtil.BASEIMAGEURL + imgs.getString(0);
						mContext.getInternetImg(imgPath, houseImg, -1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} else {
				String fullViewPath = JsonUtil.getJsonString(houseInfo, "fullViewPath", null);
				mContext.getInternetImg(fullViewPath, houseImg, -1);
			}
			
			call_time.setText(callTimeDes);
			agentName.setText(agentNameDes);
			agentTel.setText(agentTelDes);
			office_name.setText(officeNameDes);
			houseName.setText(houseNameDes);
			int hasKey = JsonUtil.getJsonInt(houseInfo, "hasKey", 0);
			// Only hasKey equal to 1 adds the key icon to the right of the house name. Any other
			// value, or a missing one, clears the compound drawables.
			if (hasKey == 1) {
				Drawable d = mContext.getResources().getDrawable(R.drawable.key); // 获取资源图片
				// setCompoundDrawables draws with the bounds the drawable already has, so the
				// bounds are set to its intrinsic size first.
				d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
				houseName.setCompoundDrawables(null, null, d, null);;
			} else {
				houseName.setCompoundDrawables(null, null, null, null);
			}

			roomStyle.setText(roomStyleDes);
			square.setText(squareDes);
			price.setText(priceDes);
			updateTimeTv.setText(updateTimeDes);
		}
	}

	public class onCallListener implements View.OnClickListener {

		private JSONObject mInfos;

		public onCallListener(JSONObject data) {
			mInfos = data;
		}

		@Override
		public void onClick(View v) {

		}

	}

}
