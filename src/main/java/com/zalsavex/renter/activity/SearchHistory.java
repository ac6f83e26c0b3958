/*
 * Shows the saved searches only after the base activity calls onAllReady, which loads them into
 * mHistory and builds an adapter over that array; until then the list has no adapter and no rows.
 * A tap hands the JSON text of the search at that row to HouseListActivity as the searchCondition
 * extra, and the to_index control just finishes the screen.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.view.HouseListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the saved searches, newest first. A row opens the house list with that search, as
 * LoadingActivity does with the newest one.
 */
public class SearchHistory extends RenterBaseActivity {

	private ListView mHistoryList = null;
	/**
	 * Starts empty so the field is never null before onAllReady replaces it.
	 */
	private JSONArray mHistory = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_history);
		findViewById(R.id.to_index).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHistoryList = (ListView) findViewById(R.id.search_history_list);
		mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(SearchHistory.this, HouseListActivity.class);
				// Rows and mHistory share indexes, so position picks the same search the row
				// shows.
				i.putExtra("searchCondition", mHistory.optJSONObject(position).toString());
				startActivity(i);
			}
		});
	}

	@Override
	public void onAllReady() {
		mHistory = getSearchHistory();
		// The adapter reads the mHistory field on each call rather than a copy, so it always sees
		// the array loaded just above.
		mHistoryList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return mHistory.length();
			}

			@Override
			public Object getItem(int position) {
				return mHistory.optJSONObject(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Views are inflated only when none is recycled; both texts are set on every
					// bind, so a reused view never keeps an older row's text.
					convertView = LayoutInflater.from(SearchHistory.this).inflate(R.layout.search_history_item, null);
				}
				// A missing historyDes object or key leaves the text empty instead of throwing.
				JSONObject des = JsonUtil.getJsonJsonObject(mHistory.optJSONObject(position), "historyDes", new JSONObject());
				((TextView) convertView.findViewById(R.id.search_history_title)).setText(JsonUtil.getJsonString(des, "historyKeyDes", ""));
				((TextView) convertView.findViewById(R.id.search_history_des)).setText(JsonUtil.getJsonString(des, "historyDes", ""));
				return convertView;
			}
		});
	}
}
