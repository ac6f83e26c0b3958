/*
 * Lets the user edit a rent search condition (price range, room type and decoration) kept in one
 * JSON object, and returns it to the caller. onCreate must build the static price options and the
 * decoration labels before initViewWithData runs, because the index lookups compare against them.
 * initView binds the option views and tags them with their positions. initViewWithData parses the
 * incoming "searchCondition" extra, writes defaults for missing keys and highlights the current
 * choices. Later clicks write into mSearchCondition through the same show methods, and the start
 * button returns the object's JSON text under "condition" with result code 200.
 */
package com.zalsavex.renter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.util.JsonUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchConditionActivity extends RenterBaseActivity implements View.OnClickListener 
{

	/**
	 * Search-mode values compared against mCurrentSearchType in the show methods.
	 */
	public static final int TYPE_DIS_SEARCH = 1;
	public static final int TYPE_SUB_SEARCH = 2;
	public static final int TYPE_MAP = 3;
	
	public static final int TYPE_DIC_KEY_SEARCH = 3;
	
	public static final int TYPE_DIC_LOCATION_SEARCH = 4;
	
	/** 存放搜索条件，做为intent传输 */
	private JSONObject mSearchCondition = new JSONObject();
	
	/**
	 * Chooses which view group the show methods update; it starts as TYPE_DIS_SEARCH.
	 */
	private int mCurrentSearchType = TYPE_DIS_SEARCH;
	

	/**
	 * Tag placed on the price container; the select listener reads it to build the price dialog.
	 */
	private static final int CHOOSE_PRICE = 2;

	
	/** 行政区条件 **/
	/******************start*****************/
	/**  按价格  */
	private View mDsMoneyContainer = null;
	private TextView mDsMoneyTx = null;
	
	/** 按房型 */
	private TextView mDsRoomNoLimit = null;	// 不限
	private TextView mDsRoomOne = null;	//一居
	private TextView mDsRoomTwo = null;	//两居
	private TextView mDsRoomThree = null;	//三居
	private TextView mDsRoomFour = null;	//四以上
	
	/** 按装修 */
	private TextView mDsDesNoLimit = null;	//不限
	private TextView mDsDesSimple = null;		//简装
	private TextView mDsDesFine = null;		//精装
	private TextView mDsDesNot = null;	//毛坯
	/******************end*****************/
	
	/**地铁条件*/
	/******************start*****************/
	/*公用条件*/
	private View mSearch = null;
	/**
	 * Each view's position in this list is also its tag and its room-type index, with 0 being the
	 * no-limit choice.
	 */
	private ArrayList<TextView> mDsRoomTypeViewGroup = new ArrayList<TextView>();
	private ArrayList<TextView> mDsDecTypeViewGroup = new ArrayList<TextView>();
	
	private ArrayList<View> mSsRoomTypeViewGroup = new ArrayList<View>();
	private ArrayList<View> mSsDecTypeViewGroup = new ArrayList<View>();
	/******************end*****************/
	

	private static JSONArray moneyOpt;
	/**
	 * Decoration labels, in the same order as mDsDecTypeViewGroup. getDecStyleIndex maps a stored
	 * label back to an index by matching against this list, so the view texts must equal these
	 * entries for a saved choice to be highlighted again.
	 */
	private ArrayList<String> decsOpt = new ArrayList<String>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilds the shared static price options each time the screen is created; this must
		// happen before initViewWithData.
		initOptData();
		setContentView(R.layout.map_search_condition);
		decsOpt.add("不限");
		decsOpt.add("简装");
		decsOpt.add("精装");
		decsOpt.add("毛坯");
		initView();
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("condition", mSearchCondition.toString());
				// The caller receives the edited condition as JSON text, with 200 as the result
				// code.
				setResult(200, intent);
				finish();
			}
		});
		// Runs after initView because the show methods change the views found there.
		initViewWithData();
	}
	
	
	public void initView() {
		mSearch = findViewById(R.id.start_search);
		
		/** 行政区 */
		/*********************start***************/
		//价格
		mDsMoneyContainer = findViewById(R.id.ds_money_rand_container);
		mDsMoneyContainer.setTag(CHOOSE_PRICE);
		mDsMoneyContainer.setOnClickListener(mOnClickSelectListener);
		mDsMoneyTx = (TextView) findViewById(R.id.ds_money_tx);
		
		//房型
		mDsRoomNoLimit = (TextView) findViewById(R.id.ds_room_no_limit);		
		mDsRoomOne = (TextView) findViewById(R.id.ds_room_1);
		mDsRoomTwo = (TextView) findViewById(R.id.ds_room_2);
		mDsRoomThree = (TextView) findViewById(R.id.ds_room_3);
		mDsRoomFour = (TextView) findViewById(R.id.ds_room_4);
		mDsRoomTypeViewGroup.add(mDsRoomNoLimit);
		mDsRoomTypeViewGroup.add(mDsRoomOne);
		mDsRoomTypeViewGroup.add(mDsRoomTwo);
		mDsRoomTypeViewGroup.add(mDsRoomThree);
		mDsRoomTypeViewGroup.add(mDsRoomFour);
		for(int i = 0;i < mDsRoomTypeViewGroup.size();i++){
			View rtt = mDsRoomTypeViewGroup.get(i);
			rtt.setOnClickListener(mOnClickRoomTypeListener);
			// The tag equals the position, so tapping ds_room_2 gives tag 2 and stores "roomType"
			// as "2".
			rtt.setTag(i);
		}
		
		
		//装修
		mDsDesNoLimit = (TextView) findViewById(R.id.ds_decrate_no_limit);
		mDsDesSimple = (TextView) findViewById(R.id.ds_decrate_simple);
		mDsDesFine = (TextView) findViewById(R.id.ds_decrate_fine);
		mDsDesNot = (TextView) findViewById(R.id.ds_decrate_not);
		mDsDecTypeViewGroup.add(mDsDesNoLimit);
		mDsDecTypeViewGroup.add(mDsDesSimple);
		mDsDecTypeViewGroup.add(mDsDesFine);
		mDsDecTypeViewGroup.add(mDsDesNot);
		for(int i = 0;i < mDsDecTypeViewGroup.size();i++){
			View rtt = mDsDecTypeViewGroup.get(i);
			rtt.setOnClickListener(mOnClickDecTypeListener);
			rtt.setTag(i);
		}
		
		/*********************end***************/

	}
	
	
	/** 初始化价格区间数据 */
	private void initOptData(){
		try {
			moneyOpt = new JSONArray();
			JSONObject sp ;
			
			//不限
			sp = new JSONObject();
			sp.put("des", "不限");
			// Each "values" string is a range expression that is stored as-is in "moneyRands". The
			// last option's upper bound is Integer.MAX_VALUE, which gives "[5000+TO+2147483647]".
			sp.put("values",  "[0+TO+1000000]");
			moneyOpt.put(sp);
			
			//1500元以下
			sp = new JSONObject();
			sp.put("des", "1500元以下");
			sp.put("values", "[0+TO+1500]");
			moneyOpt.put(sp);
			
			//1500-2000元
			sp = new JSONObject();
			sp.put("des", "1500-2000元");
			sp.put("values", "[1500+TO+2000]");
			moneyOpt.put(sp);
			
			//2000-3000元
			sp = new JSONObject();
			sp.put("des", "2000-3000元");
			sp.put("values", "[2000+TO+3000]");
			moneyOpt.put(sp);
			
			//3000-4000元
			sp = new JSONObject();
			sp.put("des", "3000-4000元");
			sp.put("values", "[3000+TO+4000]");
			moneyOpt.put(sp);
			
			//4000-5000元
			sp = new JSONObject();
			sp.put("des", "4000-5000元");
			sp.put("values", "[4000+TO+5000]");
			moneyOpt.put(sp);
			
			//5000元以上
			sp = new JSONObject();
			sp.put("des", "5000元以上");
			sp.put("values", "[5000+TO+"+Integer.MAX_VALUE+"]");
			moneyOpt.put(sp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/** 初始化视图将类数据显示出来 */
	private void initViewWithData(){
		try {
			// If no extra is passed, an empty object is used, so all three lookups below fall back
			// to their defaults.
			String condition = getIntent().getStringExtra("searchCondition");
			if(condition == null){
				condition = new JSONObject().toString();
			}
			mSearchCondition = new JSONObject(condition);
			
			// Each getter reads one key, writes a default when the key is missing, and returns the
			// index that the matching show method then applies.
			int mIndex = getMoneyRandIndex();
			setMoneyShow(mIndex);
			
			int hIndex = getHouseStyleIndex();
			setRoomTypeShow(hIndex);
			
			int dIndex = getDecStyleIndex();
			setDecTypeShow(dIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**获取装修索引*/
	private int getDecStyleIndex(){
		// Matches the stored label against decsOpt, so "精装" gives 2. A missing key writes
		// decsOpt[0] and returns 0; an unknown label returns 0 and leaves the key unchanged.
		int index = 0;
		try {
			String decValue = JsonUtil.getJsonString(mSearchCondition, "decType", null);
			if(decValue != null){
				for(int i =0;i<this.decsOpt.size();i++){
					if(decValue.equals(decsOpt.get(i))){
						index = i;
						break;
					}
				}
			}else{
				//默认值
				mSearchCondition.put("decType", decsOpt.get(0));
			}
		} catch (Exception e) {
		}
		return index;
	}
	
	/**获取房型索引*/
	private int getHouseStyleIndex(){
		// Parses the stored index as an integer, so "3" gives 3. A missing key stores "0"; text
		// that is not a number throws, the exception is swallowed and the index stays 0.
		int index = 0;
		try {
			String roomValue = JsonUtil.getJsonString(mSearchCondition, "roomType", null);
			if(roomValue == null){
				mSearchCondition.put("roomType", index+"");
			}else{
				index = Integer.valueOf(roomValue);
			}
		} catch (Exception e) {
		}
		return index;
	}
	
	/**获取价格索引*/
	private int getMoneyRandIndex(){
		// Compares the stored range string with each option's "values". If nothing matches, the
		// index is 0; if the key is missing, option 0's range is written.
		int index = 0;
		try {
			String moneyValues = JsonUtil.getJsonString(mSearchCondition, "moneyRands", null);
			if(moneyValues!=null){
				for(int i=0;i<moneyOpt.length();i++){
					if(moneyValues.equals(moneyOpt.getJSONObject(i).getString("values"))){
						index = i;
						break;
					}
				}
			}else{
				//默认的价格
				mSearchCondition.put("moneyRands", moneyOpt.getJSONObject(0).getString("values"));
			}
		} catch (Exception e) {
		}
		return index;
	}
	
	/**
	 * 设置房型显示样式
	 */
	private void setRoomTypeShow(int index){
		//行政区
		if(mCurrentSearchType == TYPE_DIS_SEARCH){
			for(int i = 0;i < mDsRoomTypeViewGroup.size();i++){
				TextView rtt = mDsRoomTypeViewGroup.get(i);
				if(i==index){
					// Stores the tag as text, so roomType always holds an index string. An index
					// outside 0 to 4 matches no view, which leaves the key unchanged and nothing
					// highlighted.
					setSearchConditionIndex("roomType", rtt.getTag().toString());
					System.out.println(rtt.getTag().toString());
					rtt.setBackgroundResource(R.drawable.choose_little_pressed);
				}else{
					rtt.setBackgroundResource(R.drawable.choose_little_common);
				}
				// Padding is reset after the background is changed, because a background resource
				// can bring its own padding.
				rtt.setPadding(0, 0, 0, 0);
			}
		}else
		//地铁沿线
		if (mCurrentSearchType == TYPE_SUB_SEARCH){
			for(int i=0;i<this.mSsRoomTypeViewGroup.size();i++){
				View rtt = mSsRoomTypeViewGroup.get(i);
				if(i==index){
					rtt.setBackgroundResource(R.drawable.choose_little_pressed);
				}else{
					rtt.setBackgroundResource(R.drawable.choose_little_common);
				}
				rtt.setPadding(0, 0, 0, 0);
			}
		}
	}
	
	/**设置查询参数索引*/
	private void setSearchConditionIndex(String key,Object value){
		try {
			mSearchCondition.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		
	}

	/**
	 * 设置装修类型显示
	 */
	private void setDecTypeShow(int index){
		//行政区
		if(mCurrentSearchType == TYPE_DIS_SEARCH){
			for(int i = 0;i < mDsDecTypeViewGroup.size();i++){
				TextView decView = mDsDecTypeViewGroup.get(i);
				if(i==index){
					// Unlike roomType, decType stores the view's displayed label rather than its
					// index.
					setSearchConditionIndex("decType", decView.getText().toString());
					decView.setBackgroundResource(R.drawable.choose_little_pressed);
				}else{
					decView.setBackgroundResource(R.drawable.choose_little_common);
				}
				decView.setPadding(0, 0, 0, 0);
			}
		}else
	//地铁沿线
		if (mCurrentSearchType == TYPE_SUB_SEARCH){
			for(int i = 0;i < mSsDecTypeViewGroup.size();i++){
				View decView = mSsDecTypeViewGroup.get(i);
				if(i==index){
					decView.setBackgroundResource(R.drawable.choose_little_pressed);
				}else{
					decView.setBackgroundResource(R.drawable.choose_little_common);
				}
				decView.setPadding(0, 0, 0, 0);
			}
		}
	}
	
	/** 选中需要的选项 */
	private View.OnClickListener mOnClickRoomTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on initView having set an Integer tag on every room-type view.
			int index = (Integer) v.getTag();
			setRoomTypeShow(index);
		}
	};
	
	/** 选中装修的选项 */
	private View.OnClickListener mOnClickDecTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			setDecTypeShow(index);
		}
	};
	
	/** 选择条件点击事件 */
	private View.OnClickListener mOnClickSelectListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int type = (Integer) v.getTag();
			String title = null;
			String[] selectItemOpt = null;
			DialogInterface.OnClickListener listener = null;
			if(type==CHOOSE_PRICE){
				title = "选择价格区间";
				listener = mOnMoneyRangeChange;
				
				// Labels are built in moneyOpt order, so the dialog's "which" index equals the
				// moneyOpt index that setMoneyShow expects.
				selectItemOpt = new String[moneyOpt.length()];
				for(int i=0;i<moneyOpt.length();i++){
					try {
						selectItemOpt[i] = moneyOpt.getJSONObject(i).getString("des");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			showSelector(type, title, selectItemOpt, listener);
		}
	};
	
	/**调整价格区间显示*/
	private DialogInterface.OnClickListener mOnMoneyRangeChange = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				setMoneyShow(which);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/** 选择检索条件弹框 */
	private void showSelector(int type,String title,String[] selectItemOpt,DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setTitle(title).setItems(selectItemOpt, listener).create();
		// Dismissing the dialog without picking an item leaves the condition unchanged.
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * 设置房租的显示
	 * @param moneyRandIndex
	 */
	private void setMoneyShow(int moneyRandIndex){
		try {
			// For example, index 2 writes "des" as "1500-2000元" and "moneyRands" as
			// "[1500+TO+2000]"; the no-limit option writes an empty "des".
			JSONObject moneyRand = moneyOpt.getJSONObject(moneyRandIndex);
			String moneyRandStr = moneyRand.getString("des");
			if("不限".equals(moneyRandStr)){
				mSearchCondition.put("des","");
			}else{
				mSearchCondition.put("des", moneyRandStr);
			}
			mSearchCondition.put("moneyRands", moneyRand.getString("values"));
			if(mCurrentSearchType == TYPE_DIS_SEARCH){
				mDsMoneyTx.setText(moneyRandStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAllReady() {
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Session timing for the analytics library; it is paired with the onPause call below.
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
		// Screen tracking starts here and is stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
