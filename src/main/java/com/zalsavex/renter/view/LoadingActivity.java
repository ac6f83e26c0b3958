/*
 * Runs the launch screen: a returning user, marked by a stored current city, waits three seconds
 * and is routed on, while a new user sees a scrollable welcome page whose three pictures grow and
 * shrink as they cross the middle of the visible area. Each picture's state lives in its view tag
 * as TYPE_SCALED or TYPE_UNSCALED. The tags are set up once on the first window focus and then
 * flipped by animateToSmall and animateToBig from the scroll listener. Navigation goes through
 * mHandler: message 1 from the start button opens the main screen, message 0 from initShow picks
 * the next screen, and each path finishes this activity.
 */
package com.zalsavex.renter.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.zalsavex.renter.R;
import com.zalsavex.renter.activity.MainActivity;
import com.zalsavex.renter.activity.RenterBaseActivity;
import com.zalsavex.renter.activity.SearchHouseActivity;
import com.zalsavex.renter.util.OdsUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadingActivity extends RenterBaseActivity {

	String mCity ;
    private WelcomeScrollView mScrollView = null;
    private View mImage03 = null;
    private View mImage05 = null;
    private View mImage04 = null;
    private View mLoadingView = null;
    private View mStartView = null;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loading);
        mScrollView = (WelcomeScrollView) findViewById(R.id.welcome_container);
        mScrollView.setOnScrollListener(mScrollListener);
        mStartView = findViewById(R.id.start);
        mStartView.setOnClickListener(mStartListener);
        mImage03 = findViewById(R.id.wel_03);
        mImage04 = findViewById(R.id.wel_04);
        mImage05 = findViewById(R.id.wel_05);
        mLoadingView = findViewById(R.id.loading);
        // Initialises the push messaging client with the application context before either route
        // is taken.
        MessageManager.getInstance().initialize(getApplicationContext());
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// A null tag marks the first focus gain. init runs here rather than in onCreate
			// because the animations pivot on view sizes, which are zero before layout. initShow
			// runs on every focus gain.
			if(mImage03.getTag() == null){
				init();
			}
			initShow();
		}
	}
	
	private void init(){
        // Tags start at 0 (TYPE_SCALED) so the animateToSmall calls right after see a state change
        // and run at once with no duration.
        mImage03.setTag(0);
        mImage04.setTag(0);
        mImage05.setTag(0);
        animateToSmall(mImage03, 0);
        animateToSmall(mImage04, 0);
        animateToSmall(mImage05, 0);
	}
	
	private WelcomeScrollView.OnScrollListener mScrollListener = new WelcomeScrollView.OnScrollListener() {
		
		@Override
		public void onScrolled(int x, int y) {
			
			// The line sits at the vertical middle of the visible area: scrolled to y=300 in an
			// 800 px view it is 700, so a picture whose top is 650 grows and one whose top is 900
			// shrinks.
			int triggerLine = y + mScrollView.getHeight() / 2;
			
			if(triggerLine > mImage03.getTop()){
				animateToBig(mImage03, 400);
			}else{
				animateToSmall(mImage03, 400);
			}

			if(triggerLine > mImage04.getTop()){
				animateToBig(mImage04, 400);
			}else{
				animateToSmall(mImage04, 400);
			}
			
			if(triggerLine > mImage05.getTop()){
				animateToBig(mImage05, 400);
			}else{
				animateToSmall(mImage05, 400);
			}

		}
	};
	
	private View.OnClickListener mStartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mHandler.sendEmptyMessage(1);
		}
	};
	
	private static final int TYPE_SCALED = 0;
	
	private static final int TYPE_UNSCALED = 1;
	
	private void animateToSmall(View v, int time){
		// The tag is switched before the animation starts, so repeated scroll callbacks are
		// harmless: only the first call after a state change starts an animation.
		int currentType = (Integer)v.getTag();
		if(currentType != TYPE_UNSCALED){
			v.setTag(TYPE_UNSCALED);
			// Shrinks to 8% around the centre; the end listener then settles it at 10%, which is
			// where animateToBig starts.
			ScaleAnimation animation = new ScaleAnimation(1f, 0.08f, 1f, 0.08f, 0.5f* v.getWidth(), 0.5f * v.getHeight());
			animation.setFillAfter(true);
			animation.setDuration(time);
			animation.setAnimationListener(new UnscaleFinishListener(v, 50));
			v.startAnimation(animation);
		}
	}
	
	private void animateToBig(View v, int time){
		int currentType = (Integer)v.getTag();
		if(currentType != TYPE_SCALED){
			v.setTag(TYPE_SCALED);
			// Grows to 105% and then ScaleFinishListener eases it back to 100%, giving a small
			// overshoot.
			ScaleAnimation animation = new ScaleAnimation(0.1f, 1.05f, 0.1f, 1.05f, 0.5f * v.getWidth(), 0.5f * v.getHeight());
			animation.setDuration(time);
			animation.setAnimationListener(new ScaleFinishListener(v, 50));
			v.startAnimation(animation);
		}
	}
	
	private int getVersionCode() {  
		PackageManager packageManager = this.getPackageManager();
		// Returns -1 when the package lookup fails.
		int versionCode = -1;  
	        try {  
	            PackageInfo packInfo = packageManager.getPackageInfo(  
	            		this.getPackageName(), 0);  
	            versionCode = packInfo.versionCode;  
	        } catch (PackageManager.NameNotFoundException e) {  
	            e.printStackTrace();  
	        }  
	        return versionCode;  
	}  
	
	@Override
	protected void attachEvent() {
		super.attachEvent();
	}
	
	@Override
	protected void detachEvent() {
		super.detachEvent();
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 marks the main screen as a first launch through the isFirst extra; any
			// other message takes the returning-user route.
			if(msg.what == 1){
				Intent intent = new Intent();
				intent.setClass(LoadingActivity.this, MainActivity.class);
				intent.putExtra("isFirst", 1);
				startActivity(intent);
				LoadingActivity.this.finish();
			}else{
				// When OdsUtil.checkPush returns true, the activity just finishes without opening
				// another screen.
				if(!OdsUtil.checkPush(LoadingActivity.this)){
					if(OdsUtil.hasSearchHistory(LoadingActivity.this)){
						JSONArray infos = getSearchHistory();
						// Falls back to an empty condition string if the first history entry
						// cannot be read as a JSON object.
						String condition = "";
						
						try {
							condition = infos.getJSONObject(0).toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent();
						intent.setClass(LoadingActivity.this, HouseListActivity.class);
						intent.putExtra("searchCondition", condition);
						startActivity(intent);
						LoadingActivity.this.finish();
					}else{
						Intent intent = new Intent();
						intent.setClass(LoadingActivity.this, SearchHouseActivity.class);
						startActivity(intent);
						LoadingActivity.this.finish();
					}
				}else{
					LoadingActivity.this.finish();
				}
			}
		}
	};
	
	private void initShow(){
		SharedPreferences preferences = getSharedPreferences("com.zalsavex.renter.remoteinterface",Context.MODE_PRIVATE);
		// The stored current city decides the route. If it is present, the welcome page is hidden
		// and the timed route runs. If it is absent, the welcome page stays visible and waits for
		// the start button.
		String currentCity = preferences.getString("currentCity", null);
		if(currentCity != null){
			// Clearing any pending message first means repeated focus gains restart the
			// three-second timer instead of queueing several navigations.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 3000);
			mScrollView.setVisibility(View.GONE);
		}else{
			mScrollView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAllReady() {
	}
	
    /**
     * Second stage of animateToBig: eases the view from 105% back to full size over mTime ms and
     * keeps that scale once it finishes.
     */
    private class ScaleFinishListener implements android.view.animation.Animation.AnimationListener{

    	private View mView;
    	private int mTime;
    	
		public ScaleFinishListener(View v, int time){
				mView = v;
				mTime = time;
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
	    	ScaleAnimation endAnimation = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, 0.5f * mView.getWidth(), 0.5f * mView.getHeight());
			endAnimation.setFillAfter(true);
			endAnimation.setDuration(mTime);
			mView.startAnimation(endAnimation);
		}
    }	
	
    /**
     * Second stage of animateToSmall: grows the view from 8% to 10% over mTime ms and holds it
     * there.
     */
    private class UnscaleFinishListener implements android.view.animation.Animation.AnimationListener{

    	private View mView;
    	private int mTime;
    	
		public UnscaleFinishListener(View v, int time){
				mView = v;
				mTime = time;
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			ScaleAnimation endAnimation = new ScaleAnimation(0.08f, 0.1f, 0.08f, 0.1f, 0.5f * mView.getWidth(), 0.5f * mView.getHeight());
			endAnimation.setFillAfter(true);
			endAnimation.setDuration(mTime);
			mView.startAnimation(endAnimation);
		}
    }	
    
	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired across onResume/onPause and onStart/onStop.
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
	public void onStop(){
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Drops the delayed route message so it cannot start another screen after this activity is
		// destroyed.
		mHandler.removeMessages(0);
		super.onDestroy();
	}
}
