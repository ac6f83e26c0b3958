/*
 * Second registration step: takes a password for the telephone number passed in the intent and
 * submits both through RemoteServerService. The reply arrives in onServiceEvent under the event
 * subscribed in attachEvent, and its JSON header is parsed for a status and a reason. The result
 * is forwarded to toastHandler. On success it opens LoginActivity, carrying over the
 * communityLogin and record extras, and closes this screen; on refusal it shows the reason and
 * clears the password. The reason field is shared between the event callback and the handler.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.OdsUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountActivity extends RenterBaseActivity implements View.OnClickListener, View.OnFocusChangeListener{
	
	private Button register;
	private ImageView back;
	private EditText password;
	private ImageView enterLine;
	RemoteServerService remoteServerService;
    Handler toastHandler;
    Handler handler;
    /**
     * Set from each reply before a message is sent, then read by the handler for message 3.
     */
    String reason;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "Signin");
        OdsUtil.sendPageToGoogle(this, "Signin", getString(R.string.ga_trackingId));
		setContentView(R.layout.layout_register_account);
		
		register = (Button) findViewById(R.id.submit);
		back = (ImageView) findViewById(R.id.back);
		password = (EditText) findViewById(R.id.password);
		enterLine = (ImageView) findViewById(R.id.enter_line);
		
		// The typed characters are masked.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		back.setOnClickListener(this);
		register.setOnClickListener(this);
		password.setOnFocusChangeListener(this);
		
		// 2: registration succeeded, 3: registration refused with a reason
		toastHandler = new Handler(){
        	public void handleMessage(Message msg) {
        		if(msg.what == 2){
        			Toast.makeText(RegisterAccountActivity.this, "注册成功", Toast.LENGTH_LONG).show();
					Intent intent =new Intent(RegisterAccountActivity.this, LoginActivity.class);
					intent.putExtra("communityLogin", getIntent().getIntExtra("communityLogin", 0));
					intent.putExtra("record", getIntent().getStringExtra("record"));
					startActivity(intent);
					finish();
        		}else if (msg.what == 3) {
        			Toast.makeText(RegisterAccountActivity.this, reason, Toast.LENGTH_LONG).show();
        			password.setText("");
        		}
        	};
        };
    }
    
    @Override
    protected void onServiceEvent(String headerId, Object s, Object o) {
    	super.onServiceEvent(headerId, s, o);
    	// Only successful replies to the register request are handled here. Everything else is
    	// left to the base-class call above.
    	if("RemoteServer_Event_RemoteServer_Success".equals(s)){
    		if("RemoteServer_Rquest_Register".equals(headerId)){
    			RemoteServer.JsonResponse jsonRes = (RemoteServer.JsonResponse)o;
    			
    			System.out.println(jsonRes.responseHeader);
    			

    			JSONObject json1;
				try {
					// The header must be JSON with a string reason and an integer status. A parse
					// failure only prints the trace, so no message is sent and the screen stays as
					// it is. A status other than 0 or 1 also sends nothing.
					json1 = new JSONObject(jsonRes.responseHeader);
					reason = (String) json1.get("reason");
					int status = (Integer) json1.get("status");
					if (status == 0) {
						Message msg = toastHandler.obtainMessage();
						msg.what = 2;
						msg.sendToTarget();
					}else if (status == 1) {
						Message msg = toastHandler.obtainMessage();
						msg.what = 3;
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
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
		case R.id.submit:
            MobclickAgent.onEvent(this, "Signin2CompletedButton");
            OdsUtil.sendEventToGoogle(this, "Signin2CompletedButton", getString(R.string.ga_trackingId));
			remoteServerService = (RemoteServerService) ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface");
			// The telephone is the extra set by RegisterActivity. The server's answer comes back
			// later through onServiceEvent, not as a return value.
			remoteServerService.registerUser(getIntent().getStringExtra("telephone"), password.getText().toString());
			break;
		default:
			break;
		}
	}
	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Subscribes to replies for the register request. detachEvent removes the subscription
		// before the base class detaches its own.
		mEventHandler.attachEvent("RemoteServer_Rquest_Register");
	}
	@Override
	protected void detachEvent() {
	mEventHandler.detachEvent("RemoteServer_Rquest_Register");
	super.detachEvent();
	}

	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause(){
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

	/**
	 * Swaps the underline image to its pressed form while the password field has focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			enterLine.setImageResource(R.drawable.enter_line_pressed);
		}else {
			enterLine.setImageResource(R.drawable.enter_line_common);
		}
	}
}
