/*
 * First registration step: checks the entered telephone number, asks the server to send a
 * verification code, and on success moves on to RegisterAccountActivity with that number. onClick
 * validates the number and sends the request while a progress dialog is shown. The reply reaches
 * onServiceEvent under the event subscribed in attachEvent; its JSON header supplies a status and
 * a reason, which is stored in a field. toastHandler then closes the dialog and either shows the
 * reason or starts the next step. The login button instead forwards to LoginActivity, passing
 * along the extras this screen was started with.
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
import android.widget.TextView;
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

public class RegisterActivity extends RenterBaseActivity implements View.OnClickListener, View.OnFocusChangeListener{
	
	private Button register;
	private Button login;
	private ImageView back;
	private TextView getPassword;
	private EditText telephone;
	private ImageView enterLine;
	RemoteServerService remoteServerService;
	Handler toastHandler;
	Handler handler;
	/**
	 * Written in onServiceEvent before message 16 is sent, then read by the handler.
	 */
	String reason ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		
		register = (Button) findViewById(R.id.submit);
		telephone = (EditText) findViewById(R.id.telephone);
		enterLine = (ImageView) findViewById(R.id.enter_line);
		back = (ImageView) findViewById(R.id.back);
		login = (Button) findViewById(R.id.login);
		
		register.setOnClickListener(this);
		back.setOnClickListener(this);
		login.setOnClickListener(this);
		telephone.setOnFocusChangeListener(this);
		
		// 16: code request refused with a reason, 15: code sent
		toastHandler = new Handler(){
        	public void handleMessage(Message msg) {
        		if(msg.what == 16){
        			hideProgressDialog();
        			Toast.makeText(RegisterActivity.this, reason, Toast.LENGTH_LONG).show();
        		}else if (msg.what == 15) {
        			hideProgressDialog();
        			Toast.makeText(RegisterActivity.this, "手机验证码已发送，请注意接收", Toast.LENGTH_LONG).show();
					Intent intentSubmit = new Intent(RegisterActivity.this, RegisterAccountActivity.class);
					// The number is read from the field again when message 15 arrives and trimmed
					// as in onClick. Editing the field while the request is pending would change
					// what is passed on.
					intentSubmit.putExtra("telephone", telephone.getText().toString().trim());
					// communityLogin and record pass through both registration steps, so
					// LoginActivity still receives them after the account is created.
					intentSubmit.putExtra("communityLogin", getIntent().getIntExtra("communityLogin", 0));					
					intentSubmit.putExtra("record", getIntent().getStringExtra("record"));
					startActivity(intentSubmit);
					finish();
				}
        	};
        };
    }
    
    @Override
    protected void onServiceEvent(String headerId, Object s, Object o) {
    	super.onServiceEvent(headerId, s, o);
    	if("RemoteServer_Event_RemoteServer_Success".equals(s)){
    		// Only successful replies to the code request are handled; other events stay with the
    		// base class.
    		if("RemoteServer_Rquest_RegisterCode".equals(headerId)){
    			RemoteServer.JsonResponse jsonRes = (RemoteServer.JsonResponse)o;
    			
    			System.out.println(jsonRes.responseHeader);
    			

    			JSONObject json;
				try {
					// A status of 1 means the request was refused. Any other integer status counts
					// as sent and leads to message 15.
					json = new JSONObject(jsonRes.responseHeader);
					reason = (String) json.get("reason");
					int status = (Integer) json.get("status");
					System.out.println(reason);
					
					if (status == 1) {
						Message msg = toastHandler.obtainMessage();
						msg.what = 16;
						msg.sendToTarget();
					}else {
						toastHandler.sendEmptyMessage(15);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed header is passed back to the base class as an error event with
					// no payload.
					super.onServiceEvent(headerId, "RemoteServer_Event_RemoteServer_Error", null);
				}
    		}
    	}
    }

	@Override
	public void onAllReady() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.login:
			Intent intentLogin = new Intent(RegisterActivity.this, LoginActivity.class);
			intentLogin.putExtra("communityLogin", getIntent().getIntExtra("communityLogin", 0));
			intentLogin.putExtra("record", getIntent().getStringExtra("record"));
			// searchAttention defaults to 0, and searchCondition is copied only when the incoming
			// intent has it.
			intentLogin.putExtra("searchAttention", getIntent().getIntExtra("searchAttention", 0));
			if (getIntent().getStringExtra("searchCondition") != null) {
				intentLogin.putExtra("searchCondition", getIntent().getStringExtra("searchCondition"));
			}
			startActivity(intentLogin);
			finish();
			break;
		case R.id.submit:
			// Blank input is refused before the format check; for example, three spaces trim to
			// "".
			if (telephone.getText().toString().trim() == null || "".equals(telephone.getText().toString().trim())) {
				Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
				return;
			}
			// RenterUtil.isPhoneNumberValid decides which formats are accepted. The same trimmed
			// text is checked here and sent below.
			if (!RenterUtil.isPhoneNumberValid(telephone.getText().toString().trim())) {
				Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
				return;
			}
			// The dialog stays open until the handler receives message 15 or 16, or the request fails.
			showProgressDialog("验证码发送中...");
			remoteServerService = (RemoteServerService) ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface");
			remoteServerService.registerCode(telephone.getText().toString().trim());
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Subscribes to replies for the code request. detachEvent removes the subscription before
		// the base class detaches its own.
		mEventHandler.attachEvent("RemoteServer_Rquest_RegisterCode");
	}
	@Override
	protected void detachEvent() {
	mEventHandler.detachEvent("RemoteServer_Rquest_RegisterCode");
	super.detachEvent();
	}

	/**
	 * Swaps the underline image to its pressed form while the telephone field has focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			enterLine.setImageResource(R.drawable.enter_line_pressed);
		}else {
			enterLine.setImageResource(R.drawable.enter_line_common);
		}
	}
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);

	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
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
