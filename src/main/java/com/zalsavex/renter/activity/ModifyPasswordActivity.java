/*
 * Collects a verification code and a new password, then sends them with the telephone number from
 * the launching Intent through the remote service's forget request. The reply comes back through
 * onServiceEvent, which parses the response header JSON, stores its reason text in a field and
 * posts a message to the handler built in onCreate, so the toast and navigation run on the main
 * thread. Status 0 empties the login storage and opens LoginActivity; status 1 shows the reason
 * and clears both fields. attachEvent and detachEvent register and unregister the forget action
 * with the inherited event handler.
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
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.OdsUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends RenterBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
	
	private Button ok;
	private ImageView back;
	private EditText newPassword;
	private EditText password;
	private ImageView enterLine1;
	private ImageView enterLine2;
	RemoteServerService remoteServerService;
	Handler handler;
	/**
	 * Written by onServiceEvent just before the message is posted and read by the handler, so each
	 * toast shows the reason from the latest reply.
	 */
	String reason;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "PassWordChanged");
		OdsUtil.sendPageToGoogle(this, "PassWordChanged", this.getString(R.string.ga_trackingId));
		setContentView(R.layout.layout_modify_psd);
		
			ok = (Button)findViewById(R.id.button_ok);
		back = (ImageView) findViewById(R.id.back);
		newPassword = (EditText)findViewById(R.id.new_password);
		password = (EditText)findViewById(R.id.password);
		enterLine1 = (ImageView)findViewById(R.id.enter_line1);
		enterLine2 = (ImageView)findViewById(R.id.enter_line2);
		// Only the new-password field is masked here; the verification-code field keeps whatever
		// input type the layout gives it.
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ok.setOnClickListener(this);
		back.setOnClickListener(this);
		newPassword.setOnFocusChangeListener(this);
		password.setOnFocusChangeListener(this);
		
		// what 1 is posted for reply status 0 and what 2 for status 1; any other what value is
		// ignored.
		handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 2) {
					Toast.makeText(ModifyPasswordActivity.this, reason, Toast.LENGTH_LONG).show();
					// Both fields are emptied after a refused request so the user types the code
					// and password again.
					newPassword.setText("");
					password.setText("");
				}else if(msg.what == 1) {
					// Empties the storage opened under the login request name before going to
					// LoginActivity, with clear, then commit, then close, the same sequence the
					// logout tap in MoreActivity uses.
					SimpleStorageService storageService = (SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE");
			        SimpleStorage store = storageService.openStorage("RemoteServer_Rquest_Login");
			        store.clear();
			        store.commit();
			        store.close();
					Toast.makeText(ModifyPasswordActivity.this, reason, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(ModifyPasswordActivity.this,LoginActivity.class);
					ModifyPasswordActivity.this.startActivity(intent);
					// Finishing removes this screen from the back stack, so back from
					// LoginActivity does not return here.
					ModifyPasswordActivity.this.finish();
				}
			}
		};
	};
	
	/**
	 * 服务通知函数。
	 * 当服务处理完请求后，客户端会收到此事件通知。
	 */
	protected void onServiceEvent(String action, Object type, Object result) {
		super.onServiceEvent(action, type, result);
		// Only successful replies to the forget request are handled; other actions and event types
		// only reach the base class.
		if ("RemoteServer_Event_RemoteServer_Success".equals(type)) {
			if ("RemoteServer_Rquest_Forget".equals(action)) {
				RemoteServer.JsonResponse json = (RemoteServer.JsonResponse) result;
				System.out.println(json.responseHeader);
				try {
					JSONObject job =  new JSONObject(json.responseHeader);
					// get throws JSONException when reason or status is missing; that is caught
					// below and only logged, so nothing is shown to the user.
					reason = (String) job.get("reason");
					int status = (Integer) job.get("status");
					// A status other than 0 or 1 posts no message and the screen stays as it is.
					if(status == 0) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					}else if(status == 1) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} 
		}
	}

	public void onAllReady() {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.button_ok:
			// trim never returns null, so only the empty-string test decides; input of spaces
			// alone counts as empty.
			if( newPassword.getText().toString().trim() == null||"".equals(newPassword.getText().toString().trim())) {
				Toast.makeText(this, "请填写新密码", Toast.LENGTH_LONG).show();
				break;
			}
			if( password.getText().toString().trim() == null||"".equals(password.getText().toString().trim())) {
				Toast.makeText(this, "请填写手机验证码", Toast.LENGTH_LONG).show();
				break;
			}
			MobclickAgent.onEvent(this, "PassWord2PassWordChanged");
			OdsUtil.sendEventToGoogle(this, "PassWord2PassWordChanged", ModifyPasswordActivity.this.getString(R.string.ga_trackingId));
			
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface");
			// Arguments go in the order telephone (the extra MoreActivity puts in), verification
			// code, new password, each trimmed.
			remoteServerService.forget(getIntent().getStringExtra("telephone"), password.getText().toString().trim(), newPassword.getText().toString().trim());
			break;
		}
	}
	@Override
	protected void attachEvent() {
		super.attachEvent();
		mEventHandler.attachEvent("RemoteServer_Rquest_Forget");
	}
	@Override
	protected void detachEvent() {
		// Detaches before calling super, the reverse of the order used in attachEvent.
		mEventHandler.detachEvent("RemoteServer_Rquest_Forget");
		super.detachEvent();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()) {
		// The password field holds the verification code and highlights enterLine1; new_password
		// highlights enterLine2.
		case R.id.password:
			if(hasFocus) {
				enterLine1.setImageResource(R.drawable.enter_line_pressed);
			}else {
				enterLine1.setImageResource(R.drawable.enter_line_common);
			}
			break;
		case R.id.new_password:
			if(hasFocus) {
				enterLine2.setImageResource(R.drawable.enter_line_pressed);
			}else {
				enterLine2.setImageResource(R.drawable.enter_line_common);
			}
			break;
		}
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
