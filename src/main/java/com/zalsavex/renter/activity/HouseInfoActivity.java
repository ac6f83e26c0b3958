/*
 * Fills a house detail screen in stages. onAllReady either parses the doc passed in or asks the
 * server for it. showHouse fills the text, the photo strip and the map, then asks for the agent,
 * the agent comments and the community's deals. Each reply arrives as a service event, moves to
 * the main thread and is handled by onReply. onReply stores what the buttons need: middle for the
 * call, commentData for the comment list and record for the price comparison.
 */
package com.zalsavex.renter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.FlipImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 房源详情: opened with "data" (the house doc) or, from a push, "type" 2 and "val" (the house id).
 */
public class HouseInfoActivity extends RenterBaseActivity implements View.OnClickListener {

	/**
	 * Null until the house is known; the collect button does nothing before then.
	 */
	private JSONObject data;
	/**
	 * Empty until the agent reply, so a call tapped before it finds no mobile and shows the
	 * no-phone toast.
	 */
	private JSONObject middle = new JSONObject();
	/**
	 * The whole comment response as text; null until a reply with at least one comment arrives.
	 */
	private String commentData;
	private JSONObject record;
	private JSONArray imgPaths = new JSONArray();

	private FlipImageView housePic;
	private TextView communityName, rentPrice, rentStyle, houseArea, houseDecorate, rentDate, houseCode;
	private TextView compare, agentName, officeName, commentTitle, commentContent;
	private ImageView agentPhoto;
	private View toStore, agentComment;
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.house_info);
		communityName = (TextView) findViewById(R.id.communiy_name);
		housePic = (FlipImageView) findViewById(R.id.house_pic);
		rentPrice = (TextView) findViewById(R.id.rend_price);
		rentStyle = (TextView) findViewById(R.id.rent_style);
		houseArea = (TextView) findViewById(R.id.house_area);
		houseDecorate = (TextView) findViewById(R.id.house_decorate);
		rentDate = (TextView) findViewById(R.id.rent_date);
		houseCode = (TextView) findViewById(R.id.house_code);
		compare = (TextView) findViewById(R.id.compare);
		agentPhoto = (ImageView) findViewById(R.id.agentPhoto);
		agentName = (TextView) findViewById(R.id.agentName);
		officeName = (TextView) findViewById(R.id.office_name);
		agentComment = findViewById(R.id.agent_comment);
		commentTitle = (TextView) findViewById(R.id.commentTitle);
		commentContent = (TextView) findViewById(R.id.commentContent);
		toStore = findViewById(R.id.to_store);
		mapView = (MapView) findViewById(R.id.bmapView);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.call_container).setOnClickListener(this);
		findViewById(R.id.more_comment).setOnClickListener(this);
		compare.setOnClickListener(this);
		toStore.setOnClickListener(this);
		// The image browser gets the path array as JSON text and the tapped index; when only
		// fullViewPath was shown, the array is empty.
		housePic.setOnItemClickListener(new FlipImageView.OnItemClickListener() {
			@Override
			public void onItemClick(FlipImageView view, int position) {
				Intent i = new Intent(HouseInfoActivity.this, HouseImgBrowser.class);
				i.putExtra("imgPaths", imgPaths.toString());
				i.putExtra("position", position);
				startActivity(i);
			}
		});
	}

	@Override
	public void onAllReady() {
		// Runs once per screen; a malformed "data" extra is printed and the screen stays empty.
		try {
			String json = getIntent().getStringExtra("data");
			if (json != null) {
				data = new JSONObject(json);
				showHouse();
			} else if (getIntent().getIntExtra("type", 0) == 2) {
				// The details reply goes through onReply, which hides this dialog and calls
				// showHouse.
				showProgressDialog(null);
				getRemoteServer().getDetails(getIntent().getStringExtra("val"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private RemoteServerService getRemoteServer() {
		return (RemoteServerService) ServiceManager.getInstance().getService(RemoteServerService.description);
	}

	/** Shows the house and asks for its agent, the agent comments and the community's deals. */
	private void showHouse() throws Exception {
		communityName.setText(JsonUtil.getJsonString(data, "communityName", ""));
		// Missing numbers show as -1, e.g. a doc with no rentPrice shows "-1元/月".
		rentPrice.setText(JsonUtil.getJsonInt(data, "rentPrice", -1) + "元/月");
		rentStyle.setText(JsonUtil.getJsonInt(data, "roomNum", -1) + "室" + JsonUtil.getJsonInt(data, "hallNum", -1) + "厅");
		houseArea.setText(JsonUtil.getJsonInt(data, "buildingArea", -1) + "平米");
		houseDecorate.setText(JsonUtil.getJsonString(data, "hdName", JsonUtil.getJsonString(data, "houseDecorationType", "")));
		String date = JsonUtil.getJsonString(data, "seUpdateTime", JsonUtil.getJsonString(data, "updateTime", ""));
		// A longer timestamp keeps only its first 10 characters, e.g. 19 characters shrink to 10;
		// shorter strings are shown whole.
		rentDate.setText("更新时间：" + (date.length() > 10 ? date.substring(0, 10) : date));
		String id = JsonUtil.getJsonString(data, "id", "");
		houseCode.setText("房源编号：" + id);
		// The collect button starts in the state that isCollect reports for this doc.
		toStore.setSelected(isCollect(data));

		// Beijing docs carry paths relative to BASEIMAGEURL, the others one absolute fullViewPath.
		imgPaths = JsonUtil.getJsonArray(data, "smallPicPaths", new JSONArray());
		ArrayList<ImageView> imgs = new ArrayList<ImageView>();
		for (int i = 0; i < imgPaths.length(); i++) {
			ImageView v = new ImageView(this);
			getInternetImg(RenterUtil.BASEIMAGEURL + imgPaths.getString(i), v, R.drawable.imgs_loading);
			imgs.add(v);
		}
		// Used only when there are no small pictures.
		if (imgs.isEmpty() && data.has("fullViewPath")) {
			ImageView v = new ImageView(this);
			getInternetImg(data.getString("fullViewPath"), v, R.drawable.imgs_loading);
			imgs.add(v);
		}
		housePic.setShowImageViews(imgs);

		double lat = JsonUtil.getJsonDouble(data, "latitude", -1), lon = JsonUtil.getJsonDouble(data, "longitude", -1);
		if (lat != -1 && lon != -1) {
			// The map point takes whole microdegrees: a latitude of 31.5 becomes 31500000, and
			// anything finer than a millionth of a degree is dropped.
			GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			ItemizedOverlay overlay = new ItemizedOverlay(getResources().getDrawable(R.drawable.ic_marker), mapView);
			overlay.addItem(new OverlayItem(p, communityName.getText().toString(), ""));
			// Cleared first so a second showHouse on the same screen leaves a single marker.
			mapView.getOverlays().clear();
			mapView.getOverlays().add(overlay);
			mapView.getController().setZoom(16);
			mapView.getController().setCenter(p);
			mapView.refresh();
		}

		RemoteServerService server = getRemoteServer();
		String agent = JsonUtil.getJsonString(data, "agentCode", null);
		// Each request is sent only when its key is present; communityCode falls back to
		// communityId, and comments are keyed by the house id.
		if (agent != null)
			server.middleman(agent);
		String community = JsonUtil.getJsonString(data, "communityCode", JsonUtil.getJsonString(data, "communityId", null));
		if (community != null)
			server.residentialTransactions(community);
		if (id.length() > 0)
			server.middlemanComment(id);
		showGuide(GUIDE_CALL);
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// These are the four request ids whose replies onReply handles; detachEvent removes them
		// before the base ids, the reverse of this order.
		mEventHandler.attachEvent("RemoteServer_Rquest_Details");
		mEventHandler.attachEvent("RemoteServer_Rquest_Middleman");
		mEventHandler.attachEvent("RemoteServer_Rquest_MiddlemanComment");
		mEventHandler.attachEvent("RemoteServer_Rquest_ResidentialTransactions");
	}

	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_Details");
		mEventHandler.detachEvent("RemoteServer_Rquest_Middleman");
		mEventHandler.detachEvent("RemoteServer_Rquest_MiddlemanComment");
		mEventHandler.detachEvent("RemoteServer_Rquest_ResidentialTransactions");
		super.detachEvent();
	}

	@Override
	protected void onServiceEvent(final String action, Object type, final Object result) {
		super.onServiceEvent(action, type, result);
		// Only successful replies are handled; any other status for these ids is dropped.
		if (!RemoteServerService.RemoteServer_Event_RemoteServer_Success.equals(type))
			return;
		// Parsing and applying the reply happen on the UI thread, since onReply changes views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					onReply(action, new JSONObject(((RemoteServer.JsonResponse) result).response));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void onReply(String action, JSONObject response) throws Exception {
		// A reply without docs throws here, and the runnable prints the exception.
		JSONArray docs = response.getJSONArray("docs");
		if ("RemoteServer_Rquest_Details".equals(action)) {
			hideProgressDialog();
			// An empty details reply means the house is gone: the toast is shown and nothing else
			// is filled.
			if (docs.length() == 0) {
				Toast.makeText(this, "该房源已下架", Toast.LENGTH_SHORT).show();
				return;
			}
			data = docs.getJSONObject(0);
			showHouse();
		} else if ("RemoteServer_Rquest_Middleman".equals(action) && docs.length() > 0) {
			// Only the first agent doc is kept; its mobile is the number the call button dials.
			middle = docs.getJSONObject(0);
			agentName.setText(JsonUtil.getJsonString(middle, "userName", ""));
			officeName.setText(JsonUtil.getJsonString(middle, "storeName", ""));
			String photo = JsonUtil.getJsonString(middle, "smallPhotoPath", null);
			if (photo != null)
				getInternetImg(RenterUtil.BASEIMAGEURL + photo, agentPhoto, R.drawable.default_middle_man);
		} else if ("RemoteServer_Rquest_MiddlemanComment".equals(action) && docs.length() > 0) {
			// Kept whole for MoreCommentActivity; only the first comment is shown here.
			commentData = response.toString();
			commentTitle.setText(docs.getJSONObject(0).getString("commentTitle"));
			commentContent.setText(docs.getJSONObject(0).getString("commentContent"));
			agentComment.setVisibility(View.VISIBLE);
		} else if ("RemoteServer_Rquest_ResidentialTransactions".equals(action)) {
			record = response;
			// record is the whole deals response plus the community name, for
			// ComparePriceActivity; three docs show as "小区成交记录（3）".
			record.put("communityName", JsonUtil.getJsonString(data, "communityName", ""));
			compare.setText("小区成交记录（" + docs.length() + "）");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.to_store:
			if (data == null)
				break;
			// isCollect is read again after the change, so the button follows what was stored.
			if (isCollect(data)) {
				delCollect(data);
				Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
			} else {
				addCollect(data);
				Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
			}
			toStore.setSelected(isCollect(data));
			break;
		case R.id.compare:
			if (record != null) {
				Intent i = new Intent(this, ComparePriceActivity.class);
				i.putExtra("record", record.toString());
				startActivity(i);
			}
			break;
		case R.id.more_comment:
			Intent i = new Intent(this, MoreCommentActivity.class);
			// commentData is null until a comment reply has arrived.
			i.putExtra("commentData", commentData);
			startActivity(i);
			break;
		case R.id.call_container:
			// A blank or whitespace-only mobile counts as no number.
			final String tel = JsonUtil.getJsonString(middle, "mobile", "");
			if ("".equals(tel.trim())) {
				Toast.makeText(this, "没有获取该经纪人电话", Toast.LENGTH_SHORT).show();
				break;
			}
			// The positive button 否 only closes the dialog. 是 records the house and agent through
			// addCall, then opens the dialer with the number, which the user still has to press.
			new AlertDialog.Builder(this).setTitle("提示").setMessage("是否拨打电话？")
					.setPositiveButton("否", null)
					.setNegativeButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								JSONObject call = new JSONObject();
								call.put("house", data);
								call.put("middle", middle);
								addCall(call);
							} catch (Exception e) {
								e.printStackTrace();
							}
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
						}
					}).show();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		// The map is paused before the base pause and destroyed before the base destroy.
		mapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		mapView.destroy();
		super.onDestroy();
	}
}
