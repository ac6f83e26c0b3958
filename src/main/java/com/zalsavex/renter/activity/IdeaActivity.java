/*
 * Sends a suggestion and a contact through the remote server service, then waits for the feedback
 * reply event. The reply's response header is parsed for status and reason. A main-thread Handler
 * hides the progress dialog, shows the reason and closes the screen when the status is 0.
 */
package com.zalsavex.renter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's suggestion with a contact; both fields must be filled before anything is sent.
 */
public class IdeaActivity extends RenterBaseActivity implements View.OnClickListener {
	private EditText idea;
	private EditText contactWay;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_idea);
		idea = (EditText) findViewById(R.id.idea);
		contactWay = (EditText) findViewById(R.id.contact_way);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.finish).setOnClickListener(this);
		// Created in onCreate on the main thread, so it runs there whatever thread delivers the
		// reply event.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				hideProgressDialog();
				Toast.makeText(IdeaActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				// what is the server's status code: 0 closes the screen, and any other value keeps
				// it open with the entered text.
				if (msg.what == 0) {
					finish();
				}
			}
		};
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			String suggestion = idea.getText().toString().trim();
			String contact = contactWay.getText().toString().trim();
			if ("".equals(suggestion)) {
				Toast.makeText(this, R.string.hint_plinput_idea, Toast.LENGTH_SHORT).show();
			} else if ("".equals(contact)) {
				Toast.makeText(this, R.string.toast_plinput_contact, Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog(null);
				// The service is looked up by its literal key string.
				RemoteServerService remoteServerService = (RemoteServerService) ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface");
				remoteServerService.feedBack(suggestion, contact);
			}
			break;
		}
	}

	@Override
	protected void onServiceEvent(String id, Object param1, Object param2) {
		super.onServiceEvent(id, param1, param2);
		// Only a successful feedback reply is handled; status and reason come from the response
		// header, not the body.
		if ("RemoteServer_Event_RemoteServer_Success".equals(param1) && "RemoteServer_Rquest_FeedBack".equals(id)) {
			try {
				JSONObject job = new JSONObject(((RemoteServer.JsonResponse) param2).responseHeader);
				// A header with status 0 closes the screen after the toast; status 1 shows the
				// reason and leaves the screen open.
				handler.obtainMessage(job.getInt("status"), job.getString("reason")).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAllReady() {
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Subscribed only while started, so a reply arriving after onStop is not seen.
		mEventHandler.attachEvent("RemoteServer_Rquest_FeedBack");
	}

	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_FeedBack");
		super.detachEvent();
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
}
