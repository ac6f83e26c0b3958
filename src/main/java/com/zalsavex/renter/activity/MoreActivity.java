/*
 * Shows the more screen: counts of favorites, history and call log, the current city, a
 * picture-loading switch and links to other screens. onAllReady sends the app's version code to
 * the remote service; the reply in onServiceEvent sets downloadUrl and posts NEED_UPDATE or
 * NO_UPDATE to the handler, which sets hasNewVersion and the new-version icon that a later
 * check-update tap reads. The change-password tap asks the service for a verification code; a
 * status 0 reply (message 15) opens ModifyPasswordActivity with the user's telephone, and any
 * other status (message 16) shows the reason. onResume shows or hides the account rows by whether
 * a telephone is set, and the back key needs two presses within two seconds to end the process.
 */
package com.zalsavex.renter.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends RenterBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private Button back;
	private TextView city;
	private LinearLayout log;
	private LinearLayout collect;
	private LinearLayout history;
	private LinearLayout idea;
	private LinearLayout aboutUs;
	private LinearLayout checkUpdate;
	private LinearLayout changeCity;
	private LinearLayout modifyPsd;
	private View logout;
	private TextView myCollect;
	private TextView scanHistory;
	private TextView callLog;
	private View divideLine;
	private LinearLayout besideHomelink;
	
	private Switch pictureSwitch;
	
	private ImageView newIcon;
	
	private Handler handler;
	/**
	 * Stays false until the update reply is handled, so a check-update tap before then reports
	 * that no new version exists.
	 */
	boolean hasNewVersion;
	/**
	 * Handler what codes for the update reply; 15 and 16 are used for the verification-code reply.
	 */
	private static final int NO_UPDATE = 2;
	private static final int NEED_UPDATE = 1;
	/**
	 * Set only when the update status is 1; while it is null, downloadUpdatePackage shows an error
	 * toast instead of downloading.
	 */
	String downloadUrl;
	/**
	 * Set from the verification-code reply before message 15 or 16 is posted and shown by the
	 * handler for 16.
	 */
	String reason;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more);
		initView();
		back.setOnClickListener(this);
		besideHomelink.setOnClickListener(this);
		collect.setOnClickListener(this);
		history.setOnClickListener(this);
		log.setOnClickListener(this);
		changeCity.setOnClickListener(this);
		idea.setOnClickListener(this);
		checkUpdate.setOnClickListener(this);
		aboutUs.setOnClickListener(this);
		modifyPsd.setOnClickListener(this);
		logout.setOnClickListener(this);
		pictureSwitch.setOnCheckedChangeListener(this);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == NEED_UPDATE) {
					hasNewVersion = true;
					newIcon.setVisibility(View.VISIBLE);
				}else if(msg.what == NO_UPDATE) {
					hasNewVersion = false;
					newIcon.setVisibility(View.INVISIBLE);
				}else if(msg.what == 16) {
					// Closes the progress dialog opened by the change-password tap once its reply
					// has been handled.
					hideProgressDialog();
					Toast.makeText(MoreActivity.this, reason, Toast.LENGTH_LONG).show();
				}else if(msg.what == 15) {
					hideProgressDialog();
					Toast.makeText(MoreActivity.this, "手机验证码已发送，请注意接收", Toast.LENGTH_LONG).show();
					Intent intentPsd = new Intent(MoreActivity.this,ModifyPasswordActivity.class);
					// Passes the current user's telephone, which ModifyPasswordActivity reads back
					// under the same extra key.
					intentPsd.putExtra("telephone", ((BaseApplication)getApplication()).getCurrentUser().userTelephone);
					startActivity(intentPsd);
				}
			}
		};
		
		// Receives the message that exit() delays by 2000 ms and resets isExit, ending the window
		// for a second back press.
		exitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				isExit = false;
			}
		};
	};
	public void initView() {
		divideLine = findViewById(R.id.divide_line);
		newIcon = (ImageView)findViewById(R.id.has_new_version);
		myCollect = (TextView)findViewById(R.id.my_collect);
		scanHistory = (TextView)findViewById(R.id.scan_history);
		callLog = (TextView)findViewById(R.id.call_log);
		back = (Button)findViewById(R.id.back);
		besideHomelink = (LinearLayout)findViewById(R.id.beside_homelink);
		collect = (LinearLayout)findViewById(R.id.collect);
		history = (LinearLayout)findViewById(R.id.history);
		log = (LinearLayout)findViewById(R.id.log);
		changeCity = (LinearLayout)findViewById(R.id.change_city);
		idea = (LinearLayout)findViewById(R.id.idea);
		checkUpdate = (LinearLayout)findViewById(R.id.check_update);
		aboutUs = (LinearLayout)findViewById(R.id.about_us);
		logout = findViewById(R.id.logoff);
		modifyPsd = (LinearLayout)findViewById(R.id.modify_psd);
		pictureSwitch = (Switch)findViewById(R.id.picture_switch);
		// The city label sits inside the change-city row, so it is looked up from that row's view.
		city = (TextView) changeCity.findViewById(R.id.city);
	}
	public void onClick(View v) {
			switch(v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.idea:
				MobclickAgent.onEvent(this, "More2FeedbackClick");
				OdsUtil.sendEventToGoogle(this, "More2FeedbackClick", MoreActivity.this.getString(R.string.ga_trackingId));
				Intent ideaIntent = new Intent(this,IdeaActivity.class);
				this.startActivity(ideaIntent);
				break;
			case R.id.beside_homelink:
				Intent intent = new Intent(this,HomelinkMapActivity.class);
				startActivity(intent);
				break;
			case R.id.collect:
				Intent favorIntent = new Intent(this,MyFavoriteActivity.class);
				this.startActivity(favorIntent);
				break;
			case R.id.history:
				Intent historyIntent = new Intent(this,ScanHistoryActivity.class);
				this.startActivity(historyIntent);
				break;
			case R.id.log:
				Intent callIntent = new Intent(this,CallLogActivity.class);
				this.startActivity(callIntent);
				break;
			case R.id.change_city:
				MobclickAgent.onEvent(this, "More2CitySwitched");
				OdsUtil.sendEventToGoogle(this, "More2CitySwitched", MoreActivity.this.getString(R.string.ga_trackingId));
				Intent cityIntent = new Intent(this,MainActivity.class);
				// toMore is set to 1 on the Intent that opens MainActivity for a city switch.
				cityIntent.putExtra("toMore", 1);
				this.startActivity(cityIntent);
				break;
			case R.id.modify_psd:
				MobclickAgent.onEvent(this, "More2PassWordChanged");
				OdsUtil.sendEventToGoogle(this, "More2PassWordChanged", MoreActivity.this.getString(R.string.ga_trackingId));
				// The dialog stays up until the reply posts message 15 or 16 to the handler.
				showProgressDialog("验证码发送中...");
				((RemoteServerService)ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface")).forgetCode(((BaseApplication)getApplication()).getCurrentUser().userTelephone);
				break;
			case R.id.check_update://检测更新
				MobclickAgent.onEvent(this, "Updates");
				OdsUtil.sendPageToGoogle(this, "Updates", this.getString(R.string.ga_trackingId));
				MobclickAgent.onEvent(this, "More2UpdatesClick");
				OdsUtil.sendEventToGoogle(this, "More2UpdatesClick", MoreActivity.this.getString(R.string.ga_trackingId));
				// The check uses the result saved from the update reply; no new request is made on
				// tap.
				if(hasNewVersion) {
					showUpdateDialog();
				} else {
					Toast.makeText(this, "没有检测到新版本", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.about_us://关于我们
				MobclickAgent.onEvent(this, "More2AboutusClick");
				OdsUtil.sendEventToGoogle(this, "More2AboutusClick", MoreActivity.this.getString(R.string.ga_trackingId));
				Intent aboutIntent = new Intent(this,AboutUsActivity.class);
				this.startActivity(aboutIntent);
				break;
			case R.id.logoff:
				MobclickAgent.onEvent(this, "More2SignoutButton");
				OdsUtil.sendEventToGoogle(this, "More2SignoutButton", MoreActivity.this.getString(R.string.ga_trackingId));
				((BaseApplication)getApplication()).getCurrentUser().userTelephone = null;
				SimpleStorageService storageService = (SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE");
		        SimpleStorage store = storageService.openStorage("RemoteServer_Rquest_Login");
		        // Empties the storage opened under the login request name, then commits and closes
		        // it, the same sequence ModifyPasswordActivity uses after a password change.
		        store.clear();
		        store.commit();
		        store.close();
				Toast.makeText(this, "注销成功！", Toast.LENGTH_LONG).show();
				finish();
				break;
			}
	}
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本检测");
		builder.setMessage("检测到新版本,是否升级？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				downloadUpdatePackage();
			}
		});
		builder.setNegativeButton("否",null);
		builder.create().show();
	}
	private void downloadUpdatePackage() {
		// Removes an earlier download with the same name from the app's external files directory
		// before a new one is queued.
		delFile("RenterUpdate.apk");
		if(downloadUrl != null) {
			DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
			// Download may use mobile or Wi-Fi, and the system notification is shown while it runs
			// and after it completes.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// A null type puts the file at the root of getExternalFilesDir(null), the same folder
			// delFile builds its path from.
			request.setDestinationInExternalFilesDir(this, null, "RenterUpdate.apk");
			downloadManager.enqueue(request);
		}else {
			Toast.makeText(this, "不能正常下载！", Toast.LENGTH_LONG).show();
		}
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Each count is the length of the collection the base class returns for favorites, history
		// and calls.
		myCollect.setText(String.valueOf(super.getCollect().length()));
		scanHistory.setText(String.valueOf(super.getHistory().length()));
		callLog.setText(String.valueOf(super.getCall().length()));
        city.setText(RenterUtil.getInstance().getCurrentCity());
        // setChecked fires onCheckedChanged when the value changes, so this can log the picture
        // switch event and store the setting again.
        pictureSwitch.setChecked(RenterUtil.getInstance().getPictureSwitch());
        // A non-null telephone means a user is signed in; divideLine is hidden in both branches.
        if(((BaseApplication)getApplication()).getCurrentUser().userTelephone != null) {
        	modifyPsd.setVisibility(View.VISIBLE);
        	logout.setVisibility(View.VISIBLE);
        	divideLine.setVisibility(View.GONE);
        }else {
        	modifyPsd.setVisibility(View.GONE);
        	logout.setVisibility(View.GONE);
        	divideLine.setVisibility(View.GONE);
        }
	}
	private void delFile(String filename) {
		// Builds the path by joining the external files directory and the name with the platform
		// separator.
		String pathFile = this.getExternalFilesDir(null)+File.separator+filename;
		File file = new File(pathFile);
		if(file.exists()) {
			file.delete();
		}
	}

	private int getVersionCode(){
		// Stays -1 when the package lookup throws, and that -1 is what onAllReady then sends.
		int versionCode = -1;
		PackageManager packageManager= getPackageManager();
		try{
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MobclickAgent.onEvent(this, "More2PicLoadingClick");
		OdsUtil.sendEventToGoogle(this, "More2PicLoadingClick", MoreActivity.this.getString(R.string.ga_trackingId));
		// Stores the new switch value and then calls saveCurrentCity on the same RenterUtil
		// instance.
		RenterUtil.getInstance().setPictureSwitch(isChecked);
		RenterUtil.getInstance().saveCurrentCity();
	}
	@Override
	protected void onServiceEvent(String action, Object type, Object result) {
		super.onServiceEvent(action, type, result);
		if ("RemoteServer_Event_RemoteServer_Success".equals(type)) {
			if ("RemoteServer_Rquest_AppUpdate".equals(action)) {
				RemoteServer.JsonResponse json = (RemoteServer.JsonResponse) result;
				System.out.println(json.responseHeader);
				try {
					JSONObject job =  new JSONObject(json.responseHeader);
					// get throws JSONException when status is missing, which is caught and only
					// logged, leaving hasNewVersion unchanged.
					int status = (Integer) job.get("status");
					job.getString("reason");
					// Status 0 means no newer version; status 1 also carries downloadlink; any
					// other value posts nothing.
					if(status == 0) {//判断是否有新版本
						handler.sendEmptyMessage(NO_UPDATE);
					}else if(status == 1) {
						downloadUrl = job.getString("downloadlink");
						handler.sendEmptyMessage(NEED_UPDATE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else if ("RemoteServer_Rquest_ForgetCode".equals(action)) {
				try {
					JSONObject job = new JSONObject(((RemoteServer.JsonResponse) result).responseHeader);
					reason = (String) job.get("reason");
					// Status 0 posts 15 to open the password screen; any other status posts 16 to
					// show the reason.
					handler.sendEmptyMessage((Integer) job.get("status") == 0 ? 15 : 16);
				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure the reply is passed to the base handler again as an error
					// event with a null result.
					super.onServiceEvent(action, "RemoteServer_Event_RemoteServer_Error", null);
				}
			}
		}
	}
	@Override
	public void onAllReady() {
		RemoteServerService remoteServerService = (RemoteServerService)ServiceManager.getInstance().getService("com.zalsavex.renter.remoteinterface");
		// Runs the update check once the activity reports it is ready; the reply arrives through
		// onServiceEvent.
		remoteServerService.updateApp(this.getVersionCode());
	}
	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Both actions must be attached for their replies to reach onServiceEvent; detachEvent
		// removes them in the same order before calling super.
		mEventHandler.attachEvent("RemoteServer_Rquest_AppUpdate");
		mEventHandler.attachEvent("RemoteServer_Rquest_ForgetCode");
	}
	@Override
	protected void detachEvent() {
		mEventHandler.detachEvent("RemoteServer_Rquest_AppUpdate");
		mEventHandler.detachEvent("RemoteServer_Rquest_ForgetCode");
		super.detachEvent();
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
	   easyTracker.activityStart(this);
	}
	@Override
	public void onStop() {
	    super.onStop();
	   // Get an EasyTracker instance from the application
	   EasyTracker easyTracker= EasyTracker.getInstance(this);
	   easyTracker.activityStop(this);
	}
	/**
	 * Static, so the flag is shared by all instances of this activity; it is true only between a
	 * first back press and the delayed reset.
	 */
	private static boolean isExit = false;
	private Handler exitHandler;
	private void exit() {
		// First press: set the flag, show the hint and schedule the reset 2000 ms later; a second
		// press before the reset finishes and exits.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
					.show();
			// 利用handler延迟发送更改状态信息
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			// Ends the whole process after finishing, not just this activity.
			System.exit(0);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by exit() and false is returned; every other key goes to the
		// base class.
		boolean bool = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}
}
