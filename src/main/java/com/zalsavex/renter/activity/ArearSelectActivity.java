/*
 * Lets the user pick an area name from search suggestions and returns it to the calling activity.
 * Each edit of the text box asks the remote service for matching keys, but only when isBeiJing()
 * is true. The success event for that request is parsed into JSON rows and pushed into the list
 * adapter on the UI thread. Tapping a row, or pressing back, finishes with result code 100 and the
 * chosen or typed text under "keyName".
 */
package com.zalsavex.renter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.JsonUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArearSelectActivity extends RenterBaseActivity {

	private ListView mAreaList = null;
	private EditText mAreaEditText = null;
	private AreaListAdapter mAdapter = null;
	/**
	 * Holds the last search result list; after each reply it is the same list object that the
	 * adapter shows.
	 */
	private ArrayList<JSONObject> mData = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_select_layout);
		mAreaEditText = (EditText) findViewById(R.id.areaEditText);
		// The search runs after every change to the text, so each keystroke sends a new request,
		// and each successful reply replaces the shown rows with its own.
		mAreaEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// When isBeiJing() returns false, typing sends no request and the list keeps
				// whatever it already shows.
				if (!isBeiJing()) {
					return;
				}
				String key = s.toString();
				loadSearchKey(key);
			}
		});

		mAreaList = (ListView) findViewById(R.id.opt_area_list);
		mAdapter = new AreaListAdapter(this);
		mAreaList.setAdapter(mAdapter);
		mAreaList.setOnItemClickListener(mOnAreaSelected);
	}

	/**
	 * Shows each JSONObject row as a single line of text built from its "name" field.
	 */
	private static class AreaListAdapter extends BaseAdapter {

		private ArrayList<JSONObject> mData = new ArrayList<JSONObject>();
		private Context mContext;

		public AreaListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A new TextView is built on every call, and the recycled view arg1 is not reused.
			// Padding is 10 dp converted to pixels, so a density of 1.5 gives 15 px per side. If a
			// row lacks "name", the exception is printed and an empty, unpadded TextView is
			// returned.
			TextView t = new TextView(mContext);
			try {
				final float d = mContext.getResources().getDisplayMetrics().density;
				String name = ((JSONObject) getItem(arg0)).get("name")
						.toString();
				t.setPadding((int) (10 * d), (int) (10 * d), (int) (10 * d),
						(int) (10 * d));
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
						.getResources()
						.getDimension(R.dimen.font_size_login_input));
				t.setText(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return t;
		}

		public void notifyDataSetChanged(ArrayList<JSONObject> list) {
			// A null list empties the rows. Any other list is adopted by reference rather than
			// copied, so later changes to it show up on the next redraw.
			if (list == null) {
				mData.clear();
			} else {
				mData = list;
			}

			super.notifyDataSetChanged();
		}
	}

	private AdapterView.OnItemClickListener mOnAreaSelected = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			// The row's "name" is read with null as the fallback. With no name, the result is set
			// to RESULT_OK but the activity stays open; a name finishes it with code 100.
			String name = JsonUtil.getJsonString((JSONObject) arg0.getAdapter()
					.getItem(index),"name",null);
			if(name==null){
				setResult(RESULT_OK);
			}else {
				Intent i = new Intent();
				i.putExtra("keyName", name);
				setResult(100, i);
				finish();
			}
		}
	};

	@Override
	protected void onServiceEvent(String id, Object param1, Object param2) {
		super.onServiceEvent(id, param1, param2);
		// Only successful replies to the search-key request are handled here; every other event
		// goes only to the base class.
		if ("RemoteServer_Event_RemoteServer_Success".equals(param1)) {
			if ("RemoteServer_Rquest_SearchKey".equals(id)) {
				RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
				try {
					// The reply is read into a new list off the UI thread; the adapter's list is only
					// replaced on the UI thread.
					final ArrayList<JSONObject> list = new ArrayList<JSONObject>();

					// The reply text must be a JSON object holding a "docs" array. If parsing
					// fails, the exception is swallowed and the previous rows stay on screen.
					JSONArray a = new JSONObject(response.response)
							.getJSONArray("docs");
					for (int i = 0; i < a.length(); i++) {
						JSONObject j = a.getJSONObject(i);
						list.add(j);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The assignment makes the activity field and the adapter share the
							// one new list.
							mAdapter.notifyDataSetChanged(mData = list);
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// This subscription is what lets onServiceEvent receive search-key replies; detachEvent
		// drops it before calling the base class.
		mEventHandler.attachEvent("RemoteServer_Rquest_SearchKey");
	}

	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_SearchKey");
		super.detachEvent();
	}

	@Override
	public void onAllReady() {
	}

	/**
	 * Looks up the remote service by its registered name on each call and sends the request. The
	 * result arrives later through onServiceEvent, not as a return value.
	 */
	private void loadSearchKey(String key) {
		RemoteServerService rs = (RemoteServerService) ServiceManager
				.getInstance().getService("com.zalsavex.renter.remoteinterface");
		rs.searchKey(key);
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
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听到返回按钮点击事件
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back returns whatever is typed, even empty text, as "keyName" with code 100, and the
			// key is still passed on to the base class.
			Intent i = new Intent();
			i.putExtra("keyName", mAreaEditText.getText().toString());
			setResult(100, i);
			finish();// 结束当前页面
		}
		return super.onKeyDown(keyCode, event);
	}
}
