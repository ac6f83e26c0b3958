/*
 * Checks the typed phone and password, sends the login request and waits for the login reply
 * event. onServiceEvent reads status and reason from the reply's response header and posts 1 or 2
 * to a main-thread Handler. On 1, the Handler records the phone in the application's User, saves
 * phone and password under the login storage name and finishes with result 1. onRestart closes the
 * screen with the same result when a login on another screen has set the user's phone.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.RenterUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with phone and password. On success the phone goes into the user, the login is saved where
 * the auto-logins read it, and the caller gets result 1. The only way to register and find the password.
 */
public class LoginActivity extends RenterBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private EditText telephone;
	private EditText password;
	private ImageView enterLine1;
	private ImageView enterLine2;
	Handler handler;
	/**
	 * Written by onServiceEvent before the message is sent, so the handler shows the reason of the
	 * reply it is handling.
	 */
	String reason;
	/**
	 * phone and pwd are captured when login is clicked; the handler saves these values, not what
	 * the fields hold later.
	 */
	String phone;
	String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);

		telephone = (EditText) findViewById(R.id.telephone);
		password = (EditText) findViewById(R.id.password);
		enterLine1 = (ImageView) findViewById(R.id.enter_line1);
		enterLine2 = (ImageView) findViewById(R.id.enter_line2);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.foget_psd).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		telephone.setOnFocusChangeListener(this);
		password.setOnFocusChangeListener(this);

		// 1: logged in, 2: refused with the server's reason
		handler = new Handler() {
			public void handleMessage(Message msg) {
				hideProgressDialog();
				if (msg.what == 1) {
					((BaseApplication) getApplication()).getCurrentUser().userTelephone = phone;
					SimpleStorageService storageService = (SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE");
					// The storage name is the login request id; commit is called before close so
					// user and password are written.
					SimpleStorage store = storageService.openStorage("RemoteServer_Rquest_Login");
					store.put("user", phone);
					store.put("password", pwd);
					store.commit();
					store.close();
					// Result 1 tells the caller that the login succeeded.
					setResult(1);
					finish();
				} else {
					Toast.makeText(LoginActivity.this, reason, Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	@Override
	protected void onServiceEvent(String id, Object param1, Object param2) {
		super.onServiceEvent(id, param1, param2);
		if ("RemoteServer_Event_RemoteServer_Success".equals(param1) && "RemoteServer_Rquest_Login".equals(id)) {
			try {
				JSONObject json = new JSONObject(((RemoteServer.JsonResponse) param2).responseHeader);
				reason = (String) json.get("reason");
				int status = (Integer) json.get("status");
				// Status 0 maps to message 1; any other status maps to 2, and the reason is shown
				// as a toast.
				handler.sendEmptyMessage(status == 0 ? 1 : 2);
			} catch (JSONException e) {
				e.printStackTrace();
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
			phone = telephone.getText().toString().trim();
			// The password is taken as typed, while the phone is trimmed.
			pwd = password.getText().toString();
			// Checks run in order, empty phone, invalid phone, empty password, and only the first
			// failing one is shown.
			if ("".equals(phone)) {
				Toast.makeText(this, R.string.toast_plinput_phonenum, Toast.LENGTH_LONG).show();
			} else if (!RenterUtil.isPhoneNumberValid(phone)) {
				Toast.makeText(this, R.string.toast_error_phonenum, Toast.LENGTH_LONG).show();
			} else if ("".equals(pwd)) {
				Toast.makeText(this, R.string.toast_plinput_pwd, Toast.LENGTH_LONG).show();
			} else {
				showProgressDialog(getString(R.string.dialog_login));
				RemoteServerService remoteServerService = (RemoteServerService) ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface");
				remoteServerService.login(phone, pwd);
			}
			break;
		case R.id.foget_psd:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		case R.id.register:
			// communityLogin, record, searchAttention and searchCondition go on with the rest.
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtras(getIntent());
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Back from registering or finding the password, which end on a login screen of their own: once
	 * that one has logged in, this one returns the success to its caller.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// userTelephone stays null until a login in this run sets it.
		if (((BaseApplication) getApplication()).getCurrentUser().userTelephone != null) {
			setResult(1);
			finish();
		}
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Subscribed only while started, so the reply must come back while this screen is started
		// to be seen.
		mEventHandler.attachEvent("RemoteServer_Rquest_Login");
	}

	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_Login");
		super.detachEvent();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Any view other than the telephone field lights the second line.
		ImageView line = v.getId() == R.id.telephone ? enterLine1 : enterLine2;
		line.setImageResource(hasFocus ? R.drawable.enter_line_pressed : R.drawable.enter_line_common);
	}

	public void onResume() {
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
