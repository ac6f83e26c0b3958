/*
 * Screen where the user enters a phone number to request a password-reset verification code, then
 * moves on to the password-change screen. A click validates the number and calls the remote
 * service; the reply comes back through onServiceEvent, which parses the response header, stores
 * the reason and posts a message to toastHandler, where the UI updates. attachEvent and
 * detachEvent register the request id so that its events reach onServiceEvent.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.RenterUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends RenterBaseActivity implements
		View.OnClickListener,View.OnFocusChangeListener {
	private Button ok;
	private ImageView enterLine;
	private ImageView back;
	private EditText telephone;
	/**
	 * Looked up again from ServiceManager on each valid submit.
	 */
	RemoteServerService remoteServerService;
	/**
	 * Server-supplied message, written in onServiceEvent and shown by the handler's rejection
	 * branch.
	 */
	String reason;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_findpwd);
		ok = (Button) findViewById(R.id.button_ok);
		back = (ImageView) findViewById(R.id.back);
		telephone = (EditText) findViewById(R.id.telephone);
		enterLine = (ImageView) findViewById(R.id.enter_line);
		ok.setOnClickListener(this);
		back.setOnClickListener(this);
		telephone.setOnFocusChangeListener(this);
		// Created on the thread running onCreate, so the toasts, text clearing and navigation
		// triggered by service events run on that thread's looper.
		toastHandler = new Handler(){

			// 16: request rejected, show the server's reason; 15: code sent, go on to modify the password
			@Override
			public void handleMessage(Message msg) {
			   if(msg.what == 16 ){
					hideProgressDialog();
					Toast toast = Toast.makeText(FindPasswordActivity.this, reason, Toast.LENGTH_LONG);
					toast.show();
					// The field is cleared so the user has to type a number again after a
					// rejection.
					telephone.setText("");
				}else if(msg.what == 15){
					hideProgressDialog();
					Toast toast = Toast.makeText(FindPasswordActivity.this, "手机验证码已发送，请注意接收", Toast.LENGTH_LONG);
					toast.show();
					Intent intent = new Intent(FindPasswordActivity.this,ModifyPasswordActivity.class);
					// The trimmed number is passed under the key "telephone". It is read before
					// finish() closes this screen.
					intent.putExtra("telephone", telephone.getText().toString().trim());
					startActivity(intent);
					finish();
				}
			} 
    		
    	};
	}
    Handler toastHandler;

	@Override
	protected void onServiceEvent(String requestId, Object event, Object data) {
		super.onServiceEvent(requestId, event, data);

		if ("RemoteServer_Event_RemoteServer_Success".equals(event)
				&& "RemoteServer_Rquest_ForgetCode".equals(requestId)) {
			// The cast relies on the request id check above. Only ForgetCode successes reach this
			// point.
			RemoteServer.JsonResponse jsonResp = (RemoteServer.JsonResponse) data;
			System.out.println(jsonResp.responseHeader);
			try {
				JSONObject obj;
				obj = new JSONObject(jsonResp.responseHeader);
				int status = (Integer) obj.get("status");
				// The handler reads this field later, so it is stored before either message is
				// sent. A missing "status" or "reason" key throws JSONException, which is
				// answered as a failed request.
				reason = (String) obj.get("reason");
				// Only a status of 1 goes to the rejection message (16). Any other value is
				// treated as code sent (15).
				if (status == 1) {
					Message message = toastHandler.obtainMessage();
					message.what = 16;
					message.sendToTarget();
				} else {
					toastHandler.sendEmptyMessage(15);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed header is handed to the base class as an error event with null data.
				super.onServiceEvent(requestId, "RemoteServer_Event_RemoteServer_Error", null);
			}
		}
	}

	@Override
	public void onAllReady() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			// Input that is empty after trimming is rejected before the format check runs.
			if (telephone.getText().toString().trim() == null
					|| "".equals(telephone.getText().toString().trim())) {

				Toast toast = Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG);
				toast.show();
			} else if (!RenterUtil.isPhoneNumberValid(telephone.getText()
					.toString().trim())) {

				Toast toast = Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG);
				toast.show();
			} else {
				// The dialog stays up until the handler hides it in either branch.
				showProgressDialog("验证码发送中...");
				remoteServerService = (RemoteServerService) ServiceManager.getInstance().getService(
						"com.zalsavex.renter.remoteinterface");
				remoteServerService.forgetCode(telephone.getText().toString().trim());
			}
			break;
		case R.id.back:
			finish();
			break;
		default:

			break;
		}
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Subscribes to the ForgetCode request id after the base subscriptions.
		mEventHandler.attachEvent("RemoteServer_Rquest_ForgetCode");
	}

	@Override
	protected void detachEvent() {
		// Unsubscribes before the base teardown, which is the reverse of attachEvent.
		mEventHandler.detachEvent("RemoteServer_Rquest_ForgetCode");
		super.detachEvent();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Session analytics are tied to the resume and pause lifecycle.
        MobclickAgent.onResume(this); 
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	public void onStart() {
	    super.onStart();
	    // Activity tracking starts and stops with visibility.
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	 public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	
		// Swaps the underline image under the phone field to show focus.
		if(hasFocus){
			enterLine.setImageResource( R.drawable.enter_line_pressed);
		}else{
			enterLine.setImageResource( R.drawable.enter_line_common);
		}
		
	}
	
}
