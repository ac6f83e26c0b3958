/*
 * Lists agent comments passed in as a JSON string in the commentData Intent extra. onCreate parses
 * the docs array into one map per comment, using the keys MoreCommentAdapter reads, and gives the
 * list and the tracking id to that adapter. Umeng and Google Analytics tracking follow the
 * activity lifecycle.
 */
package com.zalsavex.renter.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.adapter.MoreCommentAdapter;
import com.zalsavex.renter.util.OdsUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreCommentActivity extends RenterBaseActivity {
	private ListView commentList;
	private View back;
	/**
	 * Filled once in onCreate and handed to the adapter; it stays empty when parsing fails.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	public static HashMap<String, ImageView> waitingImageView = new HashMap<String, ImageView>();
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "AgentComment");
		OdsUtil.sendPageToGoogle(this, "AgentComment", this.getString(R.string.ga_trackingId));
		setContentView(R.layout.more_comment);
		System.out.println(getIntent().getStringExtra("commentData"));
		back = findViewById(R.id.back);
		commentList = (ListView) findViewById(R.id.comment_list);
		back.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		try {
			// Malformed JSON or a missing docs key throws JSONException, which is caught below,
			// leaving the list empty and the ListView blank.
			JSONObject job1 = new JSONObject(getIntent().getStringExtra("commentData"));
			JSONArray job = (JSONArray) job1.get("docs");
			if (job.length() != 0) {
				for(int i=0;i<job.length();i++) {
					JSONObject job2 = job.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// optString returns an empty string for a missing key, so a comment without
					// updateTime still shows the suffix on its own.
					map.put("commentTime",job2.optString("updateTime")+"更新" );
					map.put("agentName",job2.optString("agentName") );
					// officeName is the same fixed text for every row and is not read from the
					// JSON.
					map.put("officeName","不知道" );
					map.put("comment",job2.optString("commentContent") );
					map.put("commentTitle",job2.optString("commentTitle"));
					map.put("photo", job2.optString("agentPhotoPath"));
					map.put("agentMobile", job2.optString("agentMobile"));
					list.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is set after parsing, so rows parsed before a failure are still shown.
		commentList.setAdapter(new MoreCommentAdapter(this, list,MoreCommentActivity.this.getString(R.string.ga_trackingId)));
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	};
	
	@Override
	public void onAllReady() {
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking is paired with onPause below.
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
	   // Get an EasyTracker instance from the application
	   EasyTracker easyTracker= EasyTracker.getInstance(this);
	   // Google Analytics activity tracking starts here and stops in onStop.
	   easyTracker.activityStart(this);
	   
	}
	@Override
	public void onStop() {
	    super.onStop();
	   // Get an EasyTracker instance from the application
	   EasyTracker easyTracker= EasyTracker.getInstance(this);
	   easyTracker.activityStop(this);
	}
}
