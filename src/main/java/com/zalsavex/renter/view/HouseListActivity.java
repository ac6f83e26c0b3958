/*
 * Shows house listings in one list for two modes, a saved search and the user's followed
 * conditions, plus a third "more" page, all inside a content pane that a left menu slides out
 * from. onAllReady takes a search condition from the launching intent, and forwardTo switches
 * modes and views. loadSearchDataFromInternet or loadFollowData then send requests through
 * RemoteServerService. Replies return to onServiceEvent keyed by request id strings, are appended
 * to mSearchDatas and are pushed into SearchResultAdapter. The scroll listener pages by advancing
 * start by rows while mSearchTotalCount exceeds the loaded count, using mIsLoading so only one
 * page is requested at a time. Login state is refreshed by a repeating timer that re-runs
 * autoLogin.
 */
package com.zalsavex.renter.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.R;
import com.zalsavex.renter.activity.AboutUsActivity;
import com.zalsavex.renter.activity.CallLogActivity;
import com.zalsavex.renter.activity.HomelinkMapActivity;
import com.zalsavex.renter.activity.HouseInfoActivity;
import com.zalsavex.renter.activity.IdeaActivity;
import com.zalsavex.renter.activity.LoginActivity;
import com.zalsavex.renter.activity.MainActivity;
import com.zalsavex.renter.activity.ModifyPasswordActivity;
import com.zalsavex.renter.activity.MorePrizeActivity;
import com.zalsavex.renter.activity.MyFavoriteActivity;
import com.zalsavex.renter.activity.RenterBaseActivity;
import com.zalsavex.renter.activity.ScanHistoryActivity;
import com.zalsavex.renter.activity.SearchHouseActivity;
import com.zalsavex.renter.adapter.SearchResultAdapter;
import com.zalsavex.renter.bean.User;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.util.SortBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for most menu rows, the touch listener for the content pane,
 * and the checked-change listener for the picture setting; onClick dispatches on view id.
 */
public class HouseListActivity extends RenterBaseActivity implements
		View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Values stored in mCurrentType and passed to forwardTo and updateLeftMenuShow; MORE shares
	 * the same int space, so the values must stay distinct.
	 */
	public static final int SEARCH_RESULT = 0;
	public static final int FOLLOW_RESULT = 1;
	public static final int INFO_RESULT = 2;
	/**
	 * Request codes handed to checkUserLogin; onActivityResult matches them to retry, after a
	 * successful login, the action that needed one.
	 */
	public static final int ACTIVITY_REQUEST_LOADFOLLOW = 100;
	public static final int ACTIVITY_REQUEST_ADDFOLLOW = 101;
	public static final int MORE = 4;
	/**
	 * Compared with getScrollVelocity, which measures pixels per second because
	 * computeCurrentVelocity is given 1000 ms.
	 */
	public static final int SNAP_VELOCITY = 200;
	/**
	 * Id of the pseudo follow entry inserted at index 0 of mFollows; loadFollowData turns it into
	 * a null follow id, which requests all followed houses.
	 */
	public static final String ALL_FOLLOW_ID = "0";
	/**
	 * Modes for the follow-condition dropdown: normal rows select a condition, delete rows carry a
	 * delete icon.
	 */
	private static final int CONDITION_TYPE_NORMAL = 0;
	private static final int CONDITION_TYPE_DEL = 1;
	/**
	 * Message codes for handler: show the empty-result notice, or clear it.
	 */
	private static final int NOTIFY_NO_DATA = 5;
	private static final int NOTIFY_CLEAR_NOTIFY = 6;

	/**
	 * Static, so the first visible row outlives this activity instance; it is saved when scrolling
	 * stops and restored in onResume.
	 */
	public static int listPosition = 0;
	// 左侧菜单
	private View menu;
	// 主页面
	private View content;
	// 获得手指左右滑动时的最小速度
	private VelocityTracker mVelocityTracker;
	/**
	 * contentParams.leftMargin is the horizontal offset of the content pane and is kept between
	 * rightEdge (0) and leftEdge (the menu width).
	 */
	private FrameLayout.LayoutParams contentParams;
	private FrameLayout.LayoutParams menuParams;
	// 屏幕宽度
	private int screenWidth;
	// 判断菜单是否可见
	private boolean isMenuVisible;
	// 记录手指按下时的横坐标。
	private float xDown;

	// 记录手指移动时的横坐标。
	private float xMove;

	// 记录手指抬起时的横坐标。
	private float xUp;

	// 滑动上边界
	private int leftEdge;

	// 滑动下边界
	private int rightEdge = 0;

	// 屏幕的一半
	private int menuPadding = 80;

	private Button back;
	private TextView city;
	private Handler handler;

	/**
	 * The list shared by both search and follow results; its adapter is attached in onResume, not
	 * in onCreate.
	 */
	MyListView houseList;
	int houseNumber;

	ImageView leftMenu;
	ImageView sort;
	ImageView search;

	TextView welcome;
	/**
	 * Current dropdown mode, written only by updateFollowConditionShow and read by
	 * mOnDelFollowListener to ignore taps outside delete mode.
	 */
	private int mConditionType = CONDITION_TYPE_NORMAL;
	private Handler mHandler;
	/**
	 * Together with mTimer, sends message 17 to mHandler to re-run autoLogin; both are cancelled
	 * before rescheduling, on logout and in onDestroy.
	 */
	private TimerTask mTask = null;

	private Timer mTimer = null;
	private ImageView newIcon;
	private TextView myCollect, scanHistory, callLog;
	private LinearLayout besideHomelink, collect, history, log;
	private LinearLayout changeCity, idea, checkUpdate, aboutUs;
	private LinearLayout modifyPsd;
	private View logout;
	private ImageView pictureSwitch;
	private View sortPage;
	/**
	 * Which page is showing; chooses the paging request in the scroll listener and the wording of
	 * the empty-result notice.
	 */
	private int mCurrentType = SEARCH_RESULT;
	private TextView mTitle = null;
	private MoreScrollView moreScrollView = null;
	private View moreGift;

	private TextView mConditionEdit = null;
	private View mSortDefault = null;
	private View mSortPL2H = null;
	private View mSortPH2L = null;
	private View mSortSL2H = null;
	private View mSortSH2L = null;
	private View mSortTime = null;
	private View mSortContainer = null;
	private View mSearchAndFollowContainer = null;
	private LinearLayout mFollowContainer = null;
	private LinearLayout mFollowConditionContainer = null;
	private LayoutInflater mInflater = null;
	private View mAddFollow = null;
	private View mSearchConditionDesContainer = null;
	/**
	 * Search condition JSON with searchType, start, rows and sort plus type-specific keys; null
	 * until initData or the search history supplies one.
	 */
	private JSONObject mSearchCondition = null;
	/**
	 * Rows loaded so far for whichever mode is showing; each reply appends, and only explicit
	 * clears empty it.
	 */
	private ArrayList<JSONObject> mSearchDatas = new ArrayList<JSONObject>();
	/**
	 * Total rows reported by the server as numFound; -1 means unknown, and since size can never be
	 * below -1 it also stops paging.
	 */
	private int mSearchTotalCount = -1;
	/**
	 * Follow conditions shown in the dropdown; rebuilt by onReceiveFollowData with the all-follows
	 * pseudo entry at index 0.
	 */
	private ArrayList<JSONObject> mFollows = new ArrayList<JSONObject>();
	/**
	 * Paging and selection for follow mode: start, rows, followId and followDes.
	 */
	private JSONObject mFollowCondition = new JSONObject();
	private SearchResultAdapter mListViewAdapter = null;
	/**
	 * Set when a list request is sent and cleared when any of the list reply ids arrives, so the
	 * scroll listener does not fire a second page request.
	 */
	private boolean mIsLoading = false;
	Intent loginIntent = new Intent();
	/**
	 * Static flag for the double-back exit; exitHandler resets it two seconds after the first
	 * press.
	 */
	private static boolean isExit = false;
	private Handler exitHandler;
	/**
	 * Phone read from storage by autoLogin; carried in mHandler message 1 to become the current
	 * user's phone once login succeeds.
	 */
	private String userPhone;
	Button mLoginAndRegister;
	String reason;
	/**
	 * Set by handler messages 0 and 1 after the update check reply; the check-update row reads it
	 * instead of asking the server again.
	 */
	boolean hasNewVersion;
	String downloadUrl;
	TextView condition;
	/**
	 * Filled by getConditionDes; the add-follow button refuses to save when it is blank.
	 */
	String conditionDes;
	String searchCondition;
	View mAttention, mMore, mSearchResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up only after setContentView; initValues must run before the content
		// touch listener is set because it assigns content.
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onEvent(this, "HouseList");//统计定义事件ID
		OdsUtil.sendPageToGoogle(this, "HouseList",getString(R.string.ga_trackingId));
		setContentView(R.layout.layout_search_result);
		mInflater = LayoutInflater.from(this);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setOnClickListener(mFollowConditionListener);

		initValues();
		content.setOnTouchListener(this);

		condition = (TextView) findViewById(R.id.condition);
		houseList = (MyListView) findViewById(R.id.house_list);
		// Forwards list touches to the activity's onTouchEvent and returns false so the list still
		// handles its own scrolling.
		houseList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HouseListActivity.this.onTouchEvent(event);
				return false;
			}
		});
		mListViewAdapter = new SearchResultAdapter(HouseListActivity.this);
		houseList.setOnItemClickListener(mOnItemClickListener);
		houseList.setOnScrollListener(mListScrollListener);
		// A rightward fling on the list drives the same drag logic as the content pane; onTouch
		// accepts a null view for this call.
		houseList.setOnFlipRightListener(new MyListView.OnFlipRightListener() {

			@Override
			public void onMove(MotionEvent e) {
				HouseListActivity.this.onTouch(null, e);
			}
		});

		leftMenu = (ImageView) findViewById(R.id.menu);
		sort = (ImageView) findViewById(R.id.sort);
		search = (ImageView) findViewById(R.id.search);

		// Login results: 1 means success with the phone in obj, 2 means failure, 17 is the timer
		// tick that logs in again.
		mHandler = new Handler() { // 更新界面显示
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {// 登录成功
					System.out.println("登陆成功");
					// 显示已登录
					logout.setVisibility(View.VISIBLE);
					modifyPsd.setVisibility(View.VISIBLE);
					if (mTimer != null) {
						mTimer.cancel();
					}
					if (mTask != null) {
						mTask.cancel();
					}
					// Reschedules a single repeating task: first run after 1500000 ms, then every
					// 1500000 ms, that is every 25 minutes.
					mTimer = new Timer();

					mTask = new TimerTask() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(17);
						}
					};
					mTimer.schedule(mTask, 1500000, 1500000);
					BaseApplication application = (BaseApplication) getApplication();
					// Stores the phone only now that the server accepted the stored credentials,
					// which makes later login checks see the user as logged in.
					application.getCurrentUser().userTelephone = msg.obj.toString();

					welcome.setText(((BaseApplication) getApplication())
							.getCurrentUser().userTelephone);

				} else if (msg.what == 2) {
					// 未登陆
					welcome.setText("登录/注册");

				} else if (msg.what == 17) {// 登录过期自动重新登录
					autoLogin();
				}
			}
		};

		moreScrollView = (MoreScrollView) findViewById(R.id.more_scrollView);
		moreScrollView.setOnFlipRightListener(new MoreScrollView.OnFlipRightListener() {

			@Override
			public void onMove(MotionEvent e) {
				HouseListActivity.this.onTouch(null, e);
			}
		});
		moreGift = findViewById(R.id.more_gift);

		sortPage = findViewById(R.id.sort_page);
		mLoginAndRegister = (Button) findViewById(R.id.login_register);

		mAttention = findViewById(R.id.my_attention);
		mMore = findViewById(R.id.more);
		mSearchResult = findViewById(R.id.search_result);

		welcome = (TextView) findViewById(R.id.welecome);

		newIcon = (ImageView) findViewById(R.id.has_new_version);

		myCollect = (TextView) findViewById(R.id.my_collect);
		scanHistory = (TextView) findViewById(R.id.scan_history);
		callLog = (TextView) findViewById(R.id.call_log);

		besideHomelink = (LinearLayout) findViewById(R.id.beside_homelink);

		collect = (LinearLayout) findViewById(R.id.collect);
		history = (LinearLayout) findViewById(R.id.history);
		log = (LinearLayout) findViewById(R.id.log);

		changeCity = (LinearLayout) findViewById(R.id.change_city);
		idea = (LinearLayout) findViewById(R.id.idea);
		checkUpdate = (LinearLayout) findViewById(R.id.check_update);
		aboutUs = (LinearLayout) findViewById(R.id.about_us);
		logout = findViewById(R.id.logoff);
		modifyPsd = (LinearLayout) findViewById(R.id.modify_psd);
		pictureSwitch = (ImageView) findViewById(R.id.picture_switch);
		city = (TextView) changeCity.findViewById(R.id.city);

		mSortContainer = findViewById(R.id.sort_container);
		mSearchAndFollowContainer = findViewById(R.id.follow_search_container);
		mSortDefault = findViewById(R.id.sort_default);
		mSortPH2L = findViewById(R.id.sort_p_h2l);
		mSortPL2H = findViewById(R.id.sort_p_l2h);
		mSortSH2L = findViewById(R.id.sort_s_h2l);
		mSortSL2H = findViewById(R.id.sort_s_l2h);
		mSortTime = findViewById(R.id.sort_updatetime);
		mSearchConditionDesContainer = findViewById(R.id.searchConditionContainer);
		mMoreActivity = findViewById(R.id.more_activity);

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

		pictureSwitch.setOnClickListener(this);

		mSortDefault.setOnClickListener(mSortListener);
		mSortPH2L.setOnClickListener(mSortListener);
		mSortPL2H.setOnClickListener(mSortListener);
		mSortSH2L.setOnClickListener(mSortListener);
		mSortSL2H.setOnClickListener(mSortListener);
		mSortTime.setOnClickListener(mSortListener);

		moreGift.setOnClickListener(this);

		mFollowContainer = (LinearLayout) findViewById(R.id.follow_container);
		mFollowConditionContainer = (LinearLayout) findViewById(R.id.follow_condition_container);

		mAddFollow = findViewById(R.id.attention);

		mAddFollow.setOnClickListener(mOnAddFollowClickListener);

		// UI handler fed by onServiceEvent: 3 refreshes the condition text with the total, 0 and 1
		// toggle the new-version dot, 15 and 16 end the password-code request, and 5 and 6 drive
		// the empty notice.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 3) {

					// Appends the total to the description, for example description "A" and 12
					// rows gives "A 共12套"; the outer trim drops the leading space when the
					// description is empty.
					String des = (getConditionDes().trim()
							+ " 共" + mSearchTotalCount + "套").trim();
					condition.setText(des);
				} else if (msg.what == 0) {
					hasNewVersion = true;
					newIcon.setVisibility(View.VISIBLE);
				} else if (msg.what == 1) {
					hasNewVersion = false;
					newIcon.setVisibility(View.INVISIBLE);
				} else if (msg.what == 2) {

				} else if (msg.what == 4) {

				} else if (msg.what == 16) {
					// Status 1 from the code request: shows the reason the server returned.
					hideProgressDialog();

					Toast toast = Toast.makeText(HouseListActivity.this,
							reason, Toast.LENGTH_LONG);
					toast.show();
				} else if (msg.what == 15) {

					// Status 0: the code was sent, so the password screen opens with the current
					// phone.
					hideProgressDialog();

					Toast toast = Toast.makeText(HouseListActivity.this,
							"手机验证码已发送，请注意接收", Toast.LENGTH_LONG);
					toast.show();
					Intent intentPsd = new Intent(HouseListActivity.this,
							ModifyPasswordActivity.class);
					intentPsd.putExtra(
							"telephone",
							((BaseApplication) getApplication()).getCurrentUser().userTelephone);
					startActivity(intentPsd);

				} else if (msg.what == NOTIFY_NO_DATA) {
					// Mode 1 of notifyUpdateView is the no-data notice; its texts are set here for
					// search and follow modes and left untouched on the more page.
					View v = notifyUpdateView((RelativeLayout) findViewById(R.id.notify_container),
							1);// 提示没有数据;
					TextView tag1 = (TextView) v.findViewById(R.id.tag1);
					TextView tag2 = (TextView) v.findViewById(R.id.tag2);
					if (mCurrentType == FOLLOW_RESULT) {
						tag1.setText("您还没有关注过房源");
						tag2.setText("关注一个条件，就能获得新上房源通知哦");
					} else if (mCurrentType == SEARCH_RESULT) {
						tag1.setText("亲，暂时没有找到您需要的房源哦");
						tag2.setText("请更改条件试试吧");
					}

				} else if (msg.what == NOTIFY_CLEAR_NOTIFY) {
					notifyClearNotifyView((RelativeLayout) findViewById(R.id.notify_container));
				}
			}
		};

		exitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				isExit = false;
			}
		};

		// Toggles the dropdown between normal and delete rendering and flips the button label to
		// match.
		mConditionEdit = (TextView) findViewById(R.id.condition_edit);
		mConditionEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (mConditionType == CONDITION_TYPE_DEL) {
					mConditionEdit.setText("编辑");
					updateFollowConditionShow(CONDITION_TYPE_NORMAL);
				} else {
					mConditionEdit.setText("完成");
					updateFollowConditionShow(CONDITION_TYPE_DEL);
				}
			}
		});

		sort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(HouseListActivity.this, "Index2RankButtonClick");//统计定义事件ID
				OdsUtil.sendEventToGoogle(HouseListActivity.this, "Index2RankButtonClick",getString(R.string.ga_trackingId));
				// updateSortView runs before the panel opens so its check marks reflect the sort
				// currently stored in mSearchCondition.
				if (mSortContainer.getVisibility() == View.VISIBLE) {
					mSortContainer.setVisibility(View.GONE);
					sortPage.setVisibility(View.GONE);
				} else {
					updateSortView();
					mSortContainer.setVisibility(View.VISIBLE);
					sortPage.setVisibility(View.VISIBLE);
				}
			}
		});

		// Tapping the shaded backdrop closes the sort panel without changing the sort.
		sortPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSortContainer.getVisibility() == View.VISIBLE) {
					mSortContainer.setVisibility(View.GONE);
					sortPage.setVisibility(View.GONE);
				}
			}
		});
		findViewById(R.id.follow_flag).setOnClickListener(
				mFollowConditionListener);
		leftMenu.setOnClickListener(this);
		search.setOnClickListener(this);
		mAttention.setOnClickListener(this);
		mMore.setOnClickListener(this);
		mSearchResult.setOnClickListener(this);
		mLoginAndRegister.setOnClickListener(this);
		appUpdate();

	}

	/**
	 * 封装App更新
	 */
	private void appUpdate() {
		// Runs the update agent only while the user's appUpdate flag is set; a dialog button
		// status of 6 clears that flag, so later calls skip the agent.
		final User user = BaseApplication.getInstance().getCurrentUser();
		if (user.appUpdate) {
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateAutoPopup(true);
			UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
				@Override
				public void onClick(int status) {
					switch (status) {
					case 6:
						user.appUpdate = false;
						break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Builds the condition label and caches it in conditionDes. For searchType 5 the label sits
	 * inside the JSON string stored under filterQuery, which is also kept in searchCondition; for
	 * other types it is a top-level conditionDes. Any parse error leaves the result as an empty
	 * string.
	 */
	private String getConditionDes() {
		String tpConditionDes = "";
		try {
			int type = JsonUtil.getJsonInt(mSearchCondition, "searchType", -1);
			if (5 == type) {
				String conditionStr = JsonUtil.getJsonString(mSearchCondition,
						"filterQuery", (new JSONObject()).toString());

				tpConditionDes = JsonUtil.getJsonString(new JSONObject(
						conditionStr), "conditionDes", "");

				searchCondition = conditionStr;
			} else {
				tpConditionDes = JsonUtil.getJsonString(mSearchCondition,
						"conditionDes", "");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		conditionDes = tpConditionDes.trim();
		return conditionDes;
	}

	private boolean initData() {
		boolean hasCondition;
		Intent i = getIntent();
		// The search screen hands the condition over as a JSON string extra.
		String conditionJsonStr = i.getStringExtra("searchCondition");
		if (conditionJsonStr != null) {
			try {

				mSearchCondition = new JSONObject(conditionJsonStr);

				// Every new condition starts at the first page of 10 rows with the default sort 0.
				mSearchCondition.put("start", 0);
				mSearchCondition.put("rows", 10);
				mSearchCondition.put("sort", 0);

				condition.setText(getConditionDes());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Removes the extra so a later onAllReady with the same intent does not reload;
			// hasCondition is true whenever the extra was present, even if parsing failed.
			i.putExtra("searchCondition", (String) null);
			hasCondition = true;
		} else {
			hasCondition = false;
		}
		return hasCondition;
	}

	private void updateSortView() {
		// Sort codes match mSortListener: 0 default, 1 sort_p_h2l, 2 sort_p_l2h, 3 sort_s_h2l, 4
		// sort_s_l2h, 5 sort_updatetime; any other value marks the default row.
		int sortType = JsonUtil.getJsonInt(mSearchCondition, "sort", 0);
		setSortType(mSortDefault, false);
		setSortType(mSortPH2L, false);
		setSortType(mSortPL2H, false);
		setSortType(mSortSH2L, false);
		setSortType(mSortSL2H, false);
		setSortType(mSortTime, false);
		switch (sortType) {
		case 0:
			setSortType(mSortDefault, true);
			break;
		case 1:
			setSortType(mSortPH2L, true);
			break;
		case 2:
			setSortType(mSortPL2H, true);

			break;
		case 3:
			setSortType(mSortSH2L, true);

			break;
		case 4:

			setSortType(mSortSL2H, true);
			break;
		case 5:

			setSortType(mSortTime, true);

			break;
		default:
			setSortType(mSortDefault, true);
			break;
		}
	}

	/**
	 * Each sort row holds an image with id flag that shows the pressed or common check image.
	 */
	private void setSortType(View v, boolean isSelected) {
		ImageView flag = (ImageView) v.findViewById(R.id.flag);
		if (isSelected) {
			flag.setImageResource(R.drawable.choose_pressed);
		} else {
			flag.setImageResource(R.drawable.choose_common);
		}
	}

	/**
	 * Sizes the panes from the screen width: on a 1080 px screen the menu is 432 px wide, leftEdge
	 * is 432 and menuPadding 540, and the content keeps the full 1080 px width.
	 */
	private void initValues() {
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = window.getDefaultDisplay().getWidth();
		content = findViewById(R.id.content);
		menu = findViewById(R.id.left_menu);
		menuParams = (FrameLayout.LayoutParams) menu.getLayoutParams();
		menuParams.width = (int) (screenWidth * 0.4);
		menuPadding = screenWidth / 2;
		leftEdge = menuParams.width;
		contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();
		contentParams.width = screenWidth;
	}

	/**
	 * Drives the menu by drag. Down records the start x, move shifts the content margin by the
	 * distance travelled, starting from leftEdge when the menu is open, and up decides where to
	 * settle. It always returns true, so it consumes the stream it receives.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			xDown = event.getRawX();

			break;
		case MotionEvent.ACTION_MOVE:

			xMove = event.getRawX();
			int distanceX = (int) (xMove - xDown);
			if (isMenuVisible) {
				// With leftEdge 432 and the menu open, dragging 100 px left gives 332; with it
				// closed, dragging 500 px right gives 500, which the clamp below cuts to 432.
				contentParams.leftMargin = leftEdge + distanceX;
			} else {
				contentParams.leftMargin = distanceX;
			}
			if (contentParams.leftMargin > leftEdge) {
				contentParams.leftMargin = leftEdge;

			} else if (contentParams.leftMargin < rightEdge) {
				contentParams.leftMargin = rightEdge;
			}
			menu.setLayoutParams(menuParams);
			break;
		case MotionEvent.ACTION_UP:
			xUp = event.getRawX();

			// Only a rightward release with the menu hidden, or a leftward release with it shown,
			// moves anything; it snaps open or closed when the drag exceeds a third of the screen
			// (360 px on 1080) or the velocity exceeds SNAP_VELOCITY, and otherwise springs back.
			if (wantToShowMenu()) {
				if (shouldScrollToMenu()) {

					scrollToMenu();
				} else {

					scrollToContent();
				}
			} else if (wantToShowContent()) {
				if (shouldScrollToContent()) {

					scrollToContent();
				} else {

					scrollToMenu();
				}
			}

			// The tracker is released on every up and re-obtained by createVelocityTracker on the
			// next event.
			recycleVelocityTracker();
			break;

		}
		return true;
	}

	private boolean wantToShowContent() {
		// Negative delta means the finger moved left.
		return xUp - xDown < 0 && isMenuVisible;
	}

	private boolean wantToShowMenu() {
		return xUp - xDown > 0 && !isMenuVisible;
	}

	private boolean shouldScrollToMenu() {
		return xUp - xDown > screenWidth / 3 || getScrollVelocity() > SNAP_VELOCITY;
	}

	private boolean shouldScrollToContent() {
		return xDown - xUp > screenWidth / 3 || getScrollVelocity() > SNAP_VELOCITY;
	}

	private void scrollToMenu() {

		new ScrollTask().execute(30);
	}

	private void scrollToContent() {

		new ScrollTask().execute(-30);
	}

	/**
	 * Lazily obtains a tracker and feeds it each event so getScrollVelocity can measure the
	 * gesture.
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * Horizontal velocity in pixels per second, taken as an absolute value so both directions
	 * compare against SNAP_VELOCITY.
	 */
	private int getScrollVelocity() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * Animates the content margin in 30 px steps every 20 ms, off the UI thread, posting each step
	 * to onProgressUpdate. Starting at 0 with +30 and leftEdge 432, it publishes 30 to 420 over 14
	 * steps; the next step, 450, is clamped to 432 and returned for onPostExecute. The sign of the
	 * speed sets isMenuVisible.
	 */
	class ScrollTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... speed) {
			int leftMargin = contentParams.leftMargin;

			while (true) {
				leftMargin = leftMargin + speed[0];
				if (leftMargin < rightEdge) {
					leftMargin = rightEdge;
					break;
				}
				if (leftMargin > leftEdge) {
					leftMargin = leftEdge;
					break;
				}

				publishProgress(leftMargin);

				sleep(20);
			}

			if (speed[0] > 0) {
				isMenuVisible = true;
			} else {
				isMenuVisible = false;
			}
			return leftMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			contentParams.leftMargin = leftMargin[0];
			content.setLayoutParams(contentParams);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			contentParams.leftMargin = leftMargin;
			content.setLayoutParams(contentParams);
		}

	}

	/**
	 * Interruption is only logged, so a cut-short pause lets the animation continue early.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "Yes" opens the download link; "No" only closes the dialog.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				HouseListActivity.this);
		builder.setTitle("版本检测");
		builder.setMessage("检测到新版本,是否升级？");
		builder.setPositiveButton("是",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						downloadUpdatePackage();
					}

				});
		builder.setNegativeButton("否", null);

		builder.create().show();

	}

	/**
	 * Path is relative to the app's private files directory; a missing file is ignored.
	 */
	private void delFile(String file) {
		String path = getFilesDir() + File.separator + file;
		File file2 = new File(path);
		if (file2.exists()) {
			file2.delete();
		}
	}

	/**
	 * 跳转到浏览器下载
	 */
	private void downloadUpdatePackage() {
		// Removes any local package left behind, then hands downloadUrl to whatever app handles a
		// VIEW intent for it; a null URL only shows a toast.
		delFile("RenterUpdate.apk");
		if (downloadUrl != null) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(downloadUrl);
			intent.setData(content_url);
			startActivity(intent);
		} else {
			Toast.makeText(HouseListActivity.this,
					"不能正常下载！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns -1 when the package lookup fails; the value is sent to the server's update check.
	 */
	private int getVersionCode() {
		PackageManager packageManager = this.getPackageManager();
		int versionCode;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = -1;
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	public void onClick(View v) {
		// Each case logs its analytics event before acting.
		switch (v.getId()) {
		case R.id.login_register:
			MobclickAgent.onEvent(HouseListActivity.this, "Zuolan2SigninButton");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "Zuolan2SigninButton", getString(R.string.ga_trackingId));
			// A null phone means not logged in; the login screen opens only then.
			if (((BaseApplication) getApplication()).getCurrentUser().userTelephone == null) {
				loginIntent.setClass(this, LoginActivity.class);
				startActivity(loginIntent);
			} else {
				Toast toast = Toast.makeText(this, "您已登录，请勿重复登录！",
						Toast.LENGTH_LONG);
				toast.show();
			}

			break;
		case R.id.idea:
			MobclickAgent.onEvent(HouseListActivity.this, "More2FeedbackClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2FeedbackClick", getString(R.string.ga_trackingId));

			Intent ideaIntent = new Intent(this, IdeaActivity.class);
			startActivity(ideaIntent);
			break;
		case R.id.beside_homelink:
			Intent mapIntent = new Intent(this, HomelinkMapActivity.class);
			startActivity(mapIntent);
			break;
		case R.id.collect:
			Intent favorIntent = new Intent(this, MyFavoriteActivity.class);
			startActivity(favorIntent);
			break;
		case R.id.history:
			Intent historyIntent = new Intent(this, ScanHistoryActivity.class);
			startActivity(historyIntent);
			break;
		case R.id.log:
			Intent callIntent = new Intent(this, CallLogActivity.class);
			startActivity(callIntent);
			break;

		case R.id.change_city:
			MobclickAgent.onEvent(HouseListActivity.this, "More2CitySwitched");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2CitySwitched", getString(R.string.ga_trackingId));

			Intent cityIntent = new Intent(this, MainActivity.class);
			cityIntent.putExtra("changeCity", 1);
			startActivity(cityIntent);
			break;
		case R.id.modify_psd:
			MobclickAgent.onEvent(HouseListActivity.this, "More2PassWordChanged");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2PassWordChanged", getString(R.string.ga_trackingId));

			// The progress dialog stays up until the ForgetCode reply arrives through
			// onServiceEvent, which then sends handler message 15 or 16.
			showProgressDialog("验证码发送中...");
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			remoteServerService.forgetCode(((BaseApplication) getApplication())
					.getCurrentUser().userTelephone);

			break;
		case R.id.picture_switch:
			MobclickAgent.onEvent(HouseListActivity.this, "More2PicLoadingClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2PicLoadingClick", getString(R.string.ga_trackingId));

			// Infers the current setting by comparing the shown drawable's constant state with
			// setlist_on's, then flips both icon and stored setting; saveCurrentCity persists it.
			if (pictureSwitch.getDrawable()
					.getCurrent()
					.getConstantState() == getResources().getDrawable(
					R.drawable.setlist_on).getConstantState()) {
				pictureSwitch.setImageResource(R.drawable.setlist_off);
				RenterUtil.getInstance().setPictureSwitch(false);
				RenterUtil.getInstance().saveCurrentCity();
			} else {
				pictureSwitch.setImageResource(R.drawable.setlist_on);
				RenterUtil.getInstance().setPictureSwitch(true);
				RenterUtil.getInstance().saveCurrentCity();
			}
			break;
		case R.id.check_update:
			MobclickAgent.onEvent(HouseListActivity.this,"Updates");
			OdsUtil.sendPageToGoogle(HouseListActivity.this, "Updates", getString(R.string.ga_trackingId));
			
			MobclickAgent.onEvent(HouseListActivity.this,"More2UpdatesClick");//统计定义事件ID
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2UpdatesClick",getString(R.string.ga_trackingId));
			// hasNewVersion comes from the update check that onAllReady started.
			if (hasNewVersion) {
				showUpdateDialog();
			} else {
				Toast.makeText(HouseListActivity.this, "没有检测到新版本", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.about_us:
			MobclickAgent.onEvent(HouseListActivity.this, "More2AboutusClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2AboutusClick", getString(R.string.ga_trackingId));
			Intent aboutIntent = new Intent(HouseListActivity.this,
					AboutUsActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.logoff:
			MobclickAgent.onEvent(HouseListActivity.this, "More2SignoutButton");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2SignoutButton", getString(R.string.ga_trackingId));

			BaseApplication application = (BaseApplication) getApplication();
			// Clearing the phone and wiping the saved login storage means autoLogin finds no
			// credentials later; the re-login timer is stopped as well.
			application.getCurrentUser().userTelephone = null;
			SimpleStorageService simpleStorageService = (SimpleStorageService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.framework.storage.SIMPLE_STORAGE");
			SimpleStorage storage = simpleStorageService.openStorage("RemoteServer_Rquest_Login");
			storage.clear();
			storage.commit();
			storage.close();
			Toast toast = Toast.makeText(this, "注销成功！", Toast.LENGTH_LONG);
			toast.show();
			modifyPsd.setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
			welcome.setText("登录/注册");
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mTask != null) {
				mTask.cancel();
			}
			break;
		case R.id.menu:
			MobclickAgent.onEvent(HouseListActivity.this, "Index2LeftButtonClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "Index2LeftButtonClick", getString(R.string.ga_trackingId));
			if (isMenuVisible) {
				scrollToContent();
			} else {
				scrollToMenu();
			}
			break;
		case R.id.search:
			MobclickAgent.onEvent(HouseListActivity.this, "Index2SearchButtonClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "Index2SearchButtonClick", getString(R.string.ga_trackingId));
			Intent intent = new Intent(this, SearchHouseActivity.class);
			startActivity(intent);
			// This activity finishes, so the search screen has to start a new list.
			this.finish();
			break;
		case R.id.my_attention:
			MobclickAgent.onEvent(HouseListActivity.this, "HouseList2FollowBotton");//记录用户首页、左侧菜单按钮点击
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2FollowBotton", getString(R.string.ga_trackingId));
			forwardTo(FOLLOW_RESULT, true);
			break;

		case R.id.search_result:
			forwardTo(SEARCH_RESULT, true);
			break;
		case R.id.more:
			forwardTo(MORE, true);
			break;
		case R.id.more_gift:
			Intent prizeIntent = new Intent(this, MorePrizeActivity.class);
			startActivity(prizeIntent);
			break;
		}
	}

	/**
	 * Dispatches service results by request id; param1 tells success from error, and param2
	 * carries the JsonResponse. The progress dialog is hidden for every event, and UI work goes
	 * through runOnUiThread or the handlers.
	 */
	@Override
	protected void onServiceEvent(final String id, Object param1, Object param2) {
		super.onServiceEvent(id, param1, param2);
		hideProgressDialog();

		// Any outcome of a paged list request ends loading, so the scroll listener may ask for the
		// next page.
		if ("RemoteServer_Rquest_AreaSearch".equals(id)
				|| "RemoteServer_Rquest_SubwaySearch".equals(id)
				|| "RemoteServer_Rquest_FindHouseFollow".equals(id)
				|| "RemoteServer_Rquest_CommunitySearch".equals(id)) {
			mIsLoading = false;
		}

		if ("RemoteServer_Receive_Notification".equals(id)) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					checkNewHouse();
				}
			});
		}

		// parseReturnError runs first to refresh the empty-result notice, then the branch for the
		// request id handles the body.
		if ("RemoteServer_Event_RemoteServer_Success".equals(param1)) {// 请求成功
			if (parseReturnError(id, (RemoteServer.JsonResponse) param2)) {
				if ("RemoteServer_Rquest_ForgetCode".equals(id)) {
					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
					JSONObject json;
					System.out.println(response.responseHeader);

					try {
						json = new JSONObject(response.responseHeader);
						reason = (String) json.get("reason");
						int status = (Integer) json.get("status");
						// Status 0 leads to the password screen, status 1 to a toast of the
						// reason; any other status does nothing.
						if (status == 0) {
							handler.sendEmptyMessage(15);
						} else if (status == 1) {
							handler.sendEmptyMessage(16);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				else if ("RemoteServer_Rquest_AreaSearch".equals(id)
						|| "RemoteServer_Rquest_SubwaySearch".equals(id)) {
					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;

					JSONObject json;

					try {
						json = new JSONObject(response.response);
						// Appends this page: with numFound 25 and ten rows already present, ten
						// more take the list to 20 and paging continues while 25 exceeds the size.
						mSearchTotalCount = JsonUtil.getJsonInt(json,
								"numFound", -1);
						handler.sendEmptyMessage(3);

						JSONArray jo = (JSONArray) json.get("docs");

						houseNumber = jo.length();

						for (int i = 0; i < jo.length(); i++) {
							mSearchDatas.add(jo.getJSONObject(i));
						}

						// The adapter renders rows according to the search type of the condition
						// that produced them.
						final int type = mSearchCondition.getInt("searchType");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mListViewAdapter.setSearchType(type);
								mListViewAdapter.notifyDataSetChanged(mSearchDatas);
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				else if ("RemoteServer_Rquest_FindFollow".equals(id)) {
					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
					try {
						// The follow-condition list; onReceiveFollowData rebuilds mFollows and
						// loads the first condition.
						final JSONObject data = new JSONObject(response.response);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onReceiveFollowData(data);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else if ("RemoteServer_Rquest_FindHouseFollow"
						.equals(id)) {
					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
					try {
						final JSONObject json = new JSONObject(
								response.response);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Passes false because loadFollowData already cleared the list
								// when a fresh load was requested.
								onReceiveFollowItemsData(json, false);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("RemoteServer_Rquest_CommunitySearch"
						.equals(id)) {
					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;

					JSONObject json;

					try {
						json = new JSONObject(response.response);
						mSearchTotalCount = JsonUtil.getJsonInt(json,
								"numFound", -1);
						// Falls back to an empty array, so a reply without docs adds nothing
						// rather than throwing.
						JSONArray jo = JsonUtil.getJsonArray(json, "docs",
								new JSONArray());
						handler.sendEmptyMessage(3);
						for (int i = 0; i < jo.length(); i++) {
							mSearchDatas.add(jo.getJSONObject(i));
						}
						final int type = mSearchCondition.getInt("searchType");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mListViewAdapter.setSearchType(type);
								mListViewAdapter
										.notifyDataSetChanged(mSearchDatas);
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if ("RemoteServer_Rquest_DelFollow"
						.equals(id)) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onDelFollowSucceed();
						}
					});
				} else if ("RemoteServer_Rquest_AddFollow"
						.equals(id)) {
					try {
						RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
						final JSONObject jsonRet = new JSONObject(
								response.responseHeader);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A missing status counts as 1, a failure, and the toast shows the
								// server's reason or a default.
								int status = JsonUtil.getJsonInt(jsonRet,
										"status", 1);
								if (status == 0) {
									Toast.makeText(HouseListActivity.this,
											"添加关注成功", Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(
											HouseListActivity.this,
											JsonUtil.getJsonString(jsonRet,
													"reason", "关注失败"),
											Toast.LENGTH_LONG).show();
									System.out
											.println(JsonUtil
													.getJsonString(jsonRet,
															"reason", "关注失败"));
								}
							}
						});

					} catch (Exception e) {

					}
				} else if ("RemoteServer_Rquest_AppUpdate".equals(id)) {// 更新
					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;
					JSONObject json;
					try {

						json = new JSONObject(response.responseHeader);
						int status = json.getInt("status");

						// Status 1 means a newer version exists and supplies the download link;
						// any other status hides the new-version dot.
						if (status == 1) {
							downloadUrl = json.getString("downloadlink");// 下载地址
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ("RemoteServer_Rquest_Login".equals(id)) {// 自动登录

					RemoteServer.JsonResponse response = (RemoteServer.JsonResponse) param2;

					JSONObject json;
					try {

						json = new JSONObject(response.responseHeader);
						reason = (String) json.get("reason");
						int status = (Integer) json.get("status");
						// The stored phone is passed on only when status is 0; otherwise mHandler
						// shows the logged-out label.
						if (status == 0) {
							/**
							 * 登录成功的情况下需要重设userPhone的数据
							 */
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							msg.obj = userPhone;
							msg.sendToTarget();

						} else {
							Message msg = mHandler.obtainMessage();
							msg.what = 2;
							msg.obj = reason;
							msg.sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if ("RemoteServer_Event_RemoteServer_Error".equals(param1)) {// 请求失败
			// Network or server failure takes the per-request error path.
			onReceiveNetError(id, null);
		}
	}

	/**
	 * Rebuilds the dropdown data: the all-follows pseudo entry first, then at most ten server
	 * conditions, so 12 docs give 11 entries. Old rows are removed; updateFollowConditionShow
	 * draws new ones when the dropdown opens.
	 */
	private void onReceiveFollowData(JSONObject data) {
		try {
			this.mFollows.clear();
			JSONArray items = data.getJSONArray("docs");
			System.out.println(data);
			mFollowConditionContainer.removeAllViews();

			JSONObject allItem = new JSONObject();
			allItem.put("followCondition", "我的全部关注");
			allItem.put("followid", ALL_FOLLOW_ID);
			mFollows.add(0, allItem);

			for (int i = 0; i < items.length(); i++) {
				if (i < 10) {
					JSONObject item = items.getJSONObject(i);
					mFollows.add(item);
				} else {
					break;
				}
			}

			// mFollows always holds the pseudo entry here, so the first branch runs and selects it
			// with followId "0", which loads all followed houses.
			if (mFollows.size() > 0) {
				JSONObject item = mFollows.get(0);
				mFollowCondition.put("start", 0);
				mFollowCondition.put("rows", 10);
				mFollowCondition.put("followId",
						JsonUtil.getJsonString(item, "followid", ""));
				mFollowCondition.put("followDes",
						JsonUtil.getJsonString(item, "followCondition", ""));
				loadFollowData(true);

			} else {
				mFollowCondition.put("start", 0);
				mFollowCondition.put("rows", 10);
				mFollowCondition.put("followId", "");
				mFollowCondition.put("followDes", "");
				loadFollowData(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a page of followed houses. The total comes from numFound, and when the list is empty
	 * before appending, meaning a first page, the new-house badge is cleared because the user is
	 * now viewing them.
	 */
	private void onReceiveFollowItemsData(JSONObject data,
			boolean isClear) {

		this.hideProgressDialog();
		if (isClear) {
			this.mSearchDatas.clear();
		}
		mSearchTotalCount = JsonUtil.getJsonInt(data, "numFound", -1);
		if (this.mSearchDatas.size() == 0) {
			notifyClearNewFlag();
		}

		try {
			JSONArray ds = data.getJSONArray("docs");
			for (int i = 0; i < ds.length(); i++) {
				mSearchDatas.add(ds.getJSONObject(i));
			}

			// The adapter type is inferred from the loaded rows, since follow replies carry no
			// searchType.
			mListViewAdapter
					.setSearchType(parseItemType(this.mSearchDatas));
			mListViewAdapter.notifyDataSetChanged(mSearchDatas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 2 when the first row's solrCondition contains ifsubwayhouse:1, compared in lower
	 * case, matching the ifSubwayHouse parameter saveOtherFollow writes; otherwise, including an
	 * empty list, returns 1.
	 */
	private int parseItemType(ArrayList<JSONObject> followItemsData) {
		int type = 1;

		if (followItemsData.size() > 0) {
			String s = JsonUtil.getJsonString(followItemsData.get(0),
					"solrCondition", "");
			if (s.toLowerCase(Locale.ENGLISH).contains("ifsubwayhouse:1")) {
				type = 2;
			}
		}
		return type;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Later getIntent calls, as in initData and onAllReady, see the new extras.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	private void checkNewHouse() {
		// Shows the new-follow marker while the stored push badge count is above zero.
		int count = OdsUtil.getPushBadge(HouseListActivity.this);
		if (count > 0) {
			findViewById(R.id.new_follow_count).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.new_follow_count).setVisibility(View.GONE);
		}
	}

	private void notifyClearNewFlag() {
		OdsUtil.clearPush(HouseListActivity.this);
		checkNewHouse();
	}

	/**
	 * Acts on the intent: a fresh condition starts a new search list and an update check, and a
	 * type extra equal to FOLLOW_RESULT opens follow mode once, since it is reset to -1 at once.
	 */
	@Override
	public void onAllReady() {
		if (initData()) {
			mSearchDatas = new ArrayList<JSONObject>();
			forwardTo(SEARCH_RESULT, true);
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			remoteServerService.updateApp(getVersionCode());
		}

		if (getIntent().getIntExtra("type", -1) == FOLLOW_RESULT) {
			getIntent().putExtra("type", -1);
			forwardTo(FOLLOW_RESULT, true);
		}

	}

	/**
	 * Sends one page of the current condition, chosen by searchType: 1 area, 2 subway, 3 keyword,
	 * 4 nearby, 5 community. Ranges are read as two-element arrays from index 0 and 1. A missing
	 * key throws JSONException, which is logged and hides the dialog; replies arrive in
	 * onServiceEvent.
	 */
	private void loadSearchDataFromInternet(boolean isClearHistory) {
		showProgressDialog(null);

		// A clear also refreshes the adapter at once, so the old rows disappear before the reply
		// arrives.
		if (isClearHistory) {
			mSearchDatas.clear();
			mListViewAdapter.notifyDataSetChanged(mSearchDatas);
		}
		try {
			this.mIsLoading = true;

			int type = mSearchCondition.getInt("searchType");
			RemoteServerService rs = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			String start = Integer.toString(mSearchCondition.getInt("start"));
			String rows = Integer.toString(mSearchCondition.getInt("rows"));

			if (type == 1) {
				JSONArray areaIds = mSearchCondition.getJSONArray("areaIds");
				String bdId = Integer.toString(areaIds.getInt(0));
				String bbdId = Integer.toString(areaIds.getInt(1));
				JSONArray prices = mSearchCondition.getJSONArray("moneyRands");
				String[] priceValues = { Integer.toString(prices.getInt(0)),
						Integer.toString(prices.getInt(1)) };
				JSONArray bedRoomNum = mSearchCondition.getJSONArray("roomType");
				String[] roomNum = { Integer.toString(bedRoomNum.getInt(0)),
						Integer.toString(bedRoomNum.getInt(1)) };
				String hdName = mSearchCondition.get("decType").toString();
				int sortType = mSearchCondition.getInt("sort");

				// The last two arguments are latitude and longitude; "-1" is passed when location
				// plays no part.
				rs.areaSearch(bdId, bbdId, priceValues, roomNum, hdName, null,
						start, rows, sortType, "-1", "-1");
			} else if (type == 2) {// 地铁搜索
				JSONArray prices = mSearchCondition.getJSONArray("moneyRands");
				String[] priceValues = { Integer.toString(prices.getInt(0)),
						Integer.toString(prices.getInt(1)) };
				JSONArray bedRoomNum = mSearchCondition.getJSONArray("roomType");
				String[] roomNum = { Integer.toString(bedRoomNum.getInt(0)),
						Integer.toString(bedRoomNum.getInt(1)) };
				String hdName = mSearchCondition.get("decType").toString();

				JSONArray subwayIds = mSearchCondition.getJSONArray("subwayIds");
				String sbdId = Integer.toString(subwayIds.getInt(0));
				String sbbdId = Integer.toString(subwayIds.getInt(1));
				JSONArray disValues = mSearchCondition.getJSONArray("disLimit");
				String[] disValue = new String[2];
				disValue[0] = Integer.toString(disValues.getInt(0));
				disValue[1] = Integer.toString(disValues.getInt(1));

				int sortType = mSearchCondition.getInt("sort");
				rs.subwaySearch(sbdId, sbbdId, priceValues, roomNum, hdName,
						disValue, start, rows, sortType, "-1", "-1");
			} else if (type == 3) {// 名称搜索
				JSONArray prices = mSearchCondition.getJSONArray("moneyRands");
				String[] priceValues = { Integer.toString(prices.getInt(0)),
						Integer.toString(prices.getInt(1)) };
				JSONArray bedRoomNum = mSearchCondition.getJSONArray("roomType");
				String[] roomNum = { Integer.toString(bedRoomNum.getInt(0)),
						Integer.toString(bedRoomNum.getInt(1)) };
				String hdName = mSearchCondition.get("decType").toString();
				String key = JsonUtil.getJsonString(mSearchCondition,
						"keyName", null);
				int sortType = mSearchCondition.getInt("sort");
				// Keyword search uses the same request as area search, with null area ids and the
				// keyName as key.
				rs.areaSearch(null, null, priceValues, roomNum, hdName, key,
						start, rows, sortType, "-1", "-1");
			} else if (type == 4) {// 附近搜索
				String latitude = mSearchCondition.getString("latitude");
				String longitude = mSearchCondition.getString("longitude");
				JSONArray prices = mSearchCondition.getJSONArray("moneyRands");
				String[] priceValues = { Integer.toString(prices.getInt(0)),
						Integer.toString(prices.getInt(1)) };
				JSONArray bedRoomNum = mSearchCondition.getJSONArray("roomType");
				String[] roomNum = { Integer.toString(bedRoomNum.getInt(0)),
						Integer.toString(bedRoomNum.getInt(1)) };
				String hdName = mSearchCondition.get("decType").toString();
				int sortType = mSearchCondition.getInt("sort");
				rs.areaSearch(null, null, priceValues, roomNum, hdName, null,
						start, rows, sortType, latitude, longitude);
			} else if (type == 5) {// 地图搜索
				String communityCode = JsonUtil.getJsonString(mSearchCondition,
						"communityCode", "");
				String filterQuery = JsonUtil.getJsonString(mSearchCondition,
						"filterQuery", "");
				int sortType = mSearchCondition.getInt("sort");
				// Community search forwards the stored filterQuery string as is.
				rs.communitySearch(null, communityCode, filterQuery, start,
						rows, sortType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
		}
	}

	@Override
	protected void attachEvent() {
		super.attachEvent();
		// Registers the ids onServiceEvent branches on; detachEvent removes the same eleven.
		mEventHandler.attachEvent("RemoteServer_Rquest_AddFollow");
		mEventHandler.attachEvent("RemoteServer_Rquest_CommunitySearch");
		mEventHandler.attachEvent("RemoteServer_Rquest_DelFollow");
		mEventHandler
				.attachEvent("RemoteServer_Rquest_FindHouseFollow");
		mEventHandler.attachEvent("RemoteServer_Rquest_FindFollow");
		mEventHandler.attachEvent("RemoteServer_Rquest_AreaSearch");
		mEventHandler.attachEvent("RemoteServer_Rquest_AppUpdate");
		mEventHandler.attachEvent("RemoteServer_Rquest_SubwaySearch");
		mEventHandler.attachEvent("RemoteServer_Rquest_ForgetCode");
		mEventHandler.attachEvent("RemoteServer_Receive_Notification");
		mEventHandler.attachEvent("RemoteServer_Rquest_Login");

	}

	@Override
	protected void detachEvent() {
		// Detaches before calling super, the reverse of attachEvent, which calls super first.
		mEventHandler.detachEvent("RemoteServer_Rquest_Login");
		mEventHandler.detachEvent("RemoteServer_Rquest_AddFollow");
		mEventHandler.detachEvent("RemoteServer_Rquest_CommunitySearch");
		mEventHandler.detachEvent("RemoteServer_Rquest_DelFollow");
		mEventHandler
				.detachEvent("RemoteServer_Rquest_FindHouseFollow");
		mEventHandler.detachEvent("RemoteServer_Rquest_FindFollow");
		mEventHandler.detachEvent("RemoteServer_Rquest_AreaSearch");
		mEventHandler.detachEvent("RemoteServer_Rquest_SubwaySearch");
		mEventHandler.detachEvent("RemoteServer_Rquest_AppUpdate");
		mEventHandler.detachEvent("RemoteServer_Rquest_ForgetCode");
		mEventHandler.detachEvent("RemoteServer_Receive_Notification");
		super.detachEvent();
	}

	/**
	 * Requests the follow-condition list if the user is logged in. Otherwise it returns false, and
	 * checkUserLogin gets ACTIVITY_REQUEST_LOADFOLLOW, so onActivityResult with result 1 calls
	 * forwardTo(FOLLOW_RESULT) again.
	 */
	private boolean loadMyAttentionAndMore() {
		boolean isLogin = true;
		RemoteServerService rs = (RemoteServerService) ServiceManager
				.getInstance().getService(
						"com.zalsavex.renter.remoteinterface");
		if (checkUserLogin(true, ACTIVITY_REQUEST_LOADFOLLOW)) {
			showProgressDialog(null);
			rs.findFollow(getUserTelephone());

		} else {

			isLogin = false;
		}

		return isLogin;
	}

	/**
	 * Requests one page for the selected follow id, where "0" means all and becomes null, and
	 * shows that condition's text. A null or blank id shows the no-data notice instead, and a
	 * logged-out user with an id gets no request.
	 */
	private void loadFollowData(boolean isClearHistory) {
		try {

			if (isClearHistory) {
				mSearchTotalCount = -1;
				mSearchDatas.clear();
				mListViewAdapter.notifyDataSetChanged(mSearchDatas);
			}
			String followId = JsonUtil.getJsonString(mFollowCondition,
					"followId", null);
			RemoteServerService rs = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");

			if (checkUserLogin(true, -1) && followId != null
					&& !(followId.trim().equals(""))) {
				showProgressDialog(null);
				this.mIsLoading = true;
				if (ALL_FOLLOW_ID.equals(followId)) {
					followId = null;
				}

				int start = JsonUtil.getJsonInt(mFollowCondition, "start", 0);
				int rows = JsonUtil.getJsonInt(mFollowCondition, "rows", 0);
				rs.findHouseFollow(getUserTelephone(), followId, start + "", rows
						+ "");
				String followInfo = JsonUtil.getJsonString(
						getAllFollowById(followId == null ? ALL_FOLLOW_ID : followId), "followCondition", "无描述");
				condition.setText(followInfo);
			} else if (followId == null || followId.trim().equals("")) {
				notifyUpdateView(
						(RelativeLayout) findViewById(R.id.notify_container),
						1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Linear search returning the first entry whose followid matches, or null when none does.
	 */
	private JSONObject getAllFollowById(String followId) {
		JSONObject item = null;
		for (JSONObject follow : mFollows) {
			String id = JsonUtil.getJsonString(follow, "followid", "");
			if (id.equals(followId)) {
				item = follow;
				break;
			}
		}

		return item;
	}

	/**
	 * Title and flag taps open or close the condition dropdown, only in follow mode, always
	 * reopening in normal rather than delete mode.
	 */
	private View.OnClickListener mFollowConditionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCurrentType == FOLLOW_RESULT) {
				updateFollowConditionShow(CONDITION_TYPE_NORMAL);
				if (mFollowContainer.getVisibility() != View.VISIBLE) {
					mFollowContainer.setVisibility(View.VISIBLE);
				} else {
					mFollowContainer.setVisibility(View.GONE);
				}
				mConditionEdit.setText("编辑");
			}
		}
	};

	private View mMoreActivity = null;

	/**
	 * Resets all three left-menu icons before highlighting the active one, so exactly one of them
	 * shows pressed for the three known types.
	 */
	private void updateLeftMenuShow(int type) {

		mAttention.setBackgroundResource(R.drawable.my_attention_icon_common);
		mSearchResult.setBackgroundResource(R.drawable.my_search_icon_common);
		mMore.setBackgroundResource(R.drawable.left_more_icon_common);
		if (type == SEARCH_RESULT) {
			mSearchResult.setBackgroundResource(R.drawable.my_search_icon_pressed);
		} else if (type == FOLLOW_RESULT) {
			mAttention.setBackgroundResource(R.drawable.my_attention_icon_pressed);
		} else if (type == MORE) {
			mMore.setBackgroundResource(R.drawable.left_more_icon_pressed);
		}
	}

	/**
	 * Resets the list and paging to start 0 and 10 rows; with a null mSearchCondition the put
	 * throws NullPointerException, which the empty catch absorbs after the list has already been
	 * cleared.
	 */
	private void clearSearchData() {
		try {
			mSearchDatas.clear();
			mListViewAdapter.notifyDataSetChanged(mSearchDatas);
			mSearchCondition.put("start", 0);
			mSearchCondition.put("rows", 10);
			mSearchTotalCount = -1;
		} catch (Exception e) {
		}
	}

	private void clearFollowData() {
		try {
			mSearchDatas.clear();
			mListViewAdapter.notifyDataSetChanged(mSearchDatas);
			mFollowCondition.put("start", 0);
			mFollowCondition.put("rows", 10);
			mSearchTotalCount = -1;
		} catch (Exception e) {
		}
	}

	/**
	 * Switches the page. Search mode reloads when the list is empty, taking a condition from
	 * history or opening the search screen. Follow mode switches only when the user is logged in.
	 * The more page hides the list. Afterwards the follow entries are shown only when isBeiJing is
	 * true.
	 */
	private void forwardTo(int type, boolean isClearData) {

		if (type == SEARCH_RESULT) {// 搜索
			updateLeftMenuShow(SEARCH_RESULT);
			if (isClearData) {
				clearSearchData();
			}
			// Reset even without clearing data, which stops paging until the next reply sets a
			// real total.
			this.mSearchTotalCount = -1;
			if (mSearchDatas == null || mSearchDatas.size() <= 0) {

				if (mSearchCondition == null) {
					try {

						JSONArray js = getSearchHistory();
						if (js != null && js.length() > 0) {
							mSearchCondition = js.getJSONObject(0);
						} else {
							// No saved history: clicking search opens the search screen and
							// finishes this activity.
							search.performClick();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mSearchCondition != null) {
					loadSearchDataFromInternet(true);
				}
			}
			if (isMenuVisible) {
				scrollToContent();
			}
			// Defaults to type 1 when there is no condition; type 5 has no sort or search buttons.
			int searchType = JsonUtil.getJsonInt(mSearchCondition,
					"searchType", 1);
			mSearchAndFollowContainer.setVisibility(View.VISIBLE);

			mMoreActivity.setVisibility(View.GONE);
			if (searchType == 5) {

				mSearchConditionDesContainer.setVisibility(View.VISIBLE);
				sort.setVisibility(View.GONE);
				search.setVisibility(View.GONE);

			} else {
				mSearchConditionDesContainer.setVisibility(View.VISIBLE);
				sort.setVisibility(View.VISIBLE);
				search.setVisibility(View.VISIBLE);

			}

			mFollowContainer.setVisibility(View.GONE);
			mCurrentType = SEARCH_RESULT;
			mTitle.setText("搜索结果");
			houseList.setVisibility(View.VISIBLE);
			mAddFollow.setVisibility(View.VISIBLE);

			mMoreActivity.setVisibility(View.GONE);
			findViewById(R.id.follow_flag).setVisibility(View.GONE);
			condition.setText(getConditionDes());
			showGuide(2);
		} else if (type == FOLLOW_RESULT) {
			MobclickAgent.onEvent(this,"Myfollowed2HouseClick");//统计定义事件ID--关注房源页面的点击事件
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "Myfollowed2HouseClick",getString(R.string.ga_trackingId));
			MobclickAgent.onEvent(this,"Myfollowed");//我的关注页面
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "Myfollowed",getString(R.string.ga_trackingId));
			this.mSearchTotalCount = -1;
			// loadMyAttentionAndMore has already sent findFollow, so the follow list fills in
			// through onServiceEvent after these views switch.
			if (loadMyAttentionAndMore()) {
				updateLeftMenuShow(FOLLOW_RESULT);
				mFollowContainer.setVisibility(View.GONE);
				findViewById(R.id.follow_flag).setVisibility(View.VISIBLE);
				if (isClearData) {
					clearFollowData();

				}
				showGuide(0);

				mTitle.setText("我的关注");
				mSearchAndFollowContainer.setVisibility(View.VISIBLE);

				mMoreActivity.setVisibility(View.GONE);

				mSortContainer.setVisibility(View.GONE);
				sortPage.setVisibility(View.GONE);
				houseList.setVisibility(View.VISIBLE);
				sort.setVisibility(View.GONE);
				search.setVisibility(View.GONE);
				mSearchConditionDesContainer.setVisibility(View.GONE);
				mAddFollow.setVisibility(View.GONE);
				condition.setText("");
				if (isMenuVisible) {
					scrollToContent();
				}
				// This dialog is hidden when the follow-condition reply arrives.
				showProgressDialog(null);
				mCurrentType = FOLLOW_RESULT;
			}

		} else if (type == MORE) {

			if (isMenuVisible) {
				scrollToContent();
			}
			updateLeftMenuShow(MORE);
			findViewById(R.id.follow_flag).setVisibility(View.GONE);
			mTitle.setText("更多");
			sort.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
			mAddFollow.setVisibility(View.GONE);
			mMoreActivity.setVisibility(View.VISIBLE);
			mFollowContainer.setVisibility(View.GONE);
			mSearchAndFollowContainer.setVisibility(View.GONE);

			mSearchConditionDesContainer.setVisibility(View.GONE);
			houseList.setVisibility(View.GONE);
		}
		// 非北京城市不显示关注入口
		boolean isbeijing = isBeiJing();
		// Outside that city both the add-follow button and the left-menu follow entry are hidden,
		// whatever mode branch ran above.
		if (!isbeijing) {

			mAddFollow.setVisibility(View.GONE);
			mAttention.setVisibility(View.GONE);
		} else {
			mAttention.setVisibility(View.VISIBLE);
		}
		// the labels beside the sort and search buttons hide with them
		((View) sort.getParent()).setVisibility(sort.getVisibility());
		((View) search.getParent()).setVisibility(search.getVisibility());

	}

	/**
	 * Turns a map search condition into a follow query. communityCode is copied when present.
	 * roomType "2" becomes roomNum "[2+TO+2]", while "0" adds nothing. rentPrice and hdName fall
	 * back to defaults when missing. status and ifShow are fixed values.
	 */
	private void saveMapSearchFollow(JSONObject conditionJson) {
		try {
			SortBuilder b = new SortBuilder();
			String communityCode = JsonUtil.getJsonString(conditionJson,
					"communityCode", null);
			if (communityCode != null) {
				b.putParameter("communityCode", communityCode);
			}
			String conditionStr = JsonUtil.getJsonString(conditionJson,
					"filterQuery", (new JSONObject()).toString());

			JSONObject condition = new JSONObject(conditionStr);

			String roomType = JsonUtil
					.getJsonString(condition, "roomType", "0");
			if (!"0".equals(roomType)) {
				b.putParameter("roomNum", "[" + roomType + "+TO+" + roomType
						+ "]");
			}

			b.putParameter("rentPrice",
					JsonUtil.getJsonString(condition, "moneyRands",
							"[0+TO+1000000]"));
			b.putParameter("hdName",
					JsonUtil.getJsonString(condition, "decType", "不限"));
			b.putParameter("status", "105000000001");
			b.putParameter("ifShow", "1");
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			remoteServerService.addFollow(getUserTelephone(),
					JsonUtil.getJsonString(condition, "conditionDes", ""),
					b.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not logged in: checkUserLogin gets ACTIVITY_REQUEST_ADDFOLLOW, and onActivityResult calls
	 * this again after a successful login.
	 */
	private void saveFollow(JSONObject condition) {

		if (checkUserLogin(true, ACTIVITY_REQUEST_ADDFOLLOW)) {
			showProgressDialog(null);
			try {
				int searchType = condition.getInt("searchType");
				if (5 == searchType) {
					saveMapSearchFollow(condition);
				} else {
					saveOtherFollow(condition);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds a follow query for search types 1 to 4 from the same keys loadSearchDataFromInternet
	 * reads, then sends it with the condition's description. A missing conditionDes throws at the
	 * first read and stops the method before any request.
	 */
	private void saveOtherFollow(JSONObject condition) {
		try {
			SortBuilder sortBuilder = new SortBuilder();
			int searchType = condition.getInt("searchType");
			condition.getString("conditionDes");
			if (1 == searchType) {
				JSONArray areaIds = condition.getJSONArray("areaIds");
				sortBuilder.putParameter("bdId", areaIds.getInt(0));
				sortBuilder.putParameter("bbdId", areaIds.getInt(1));
			}
			if (3 == searchType) {
				String key = JsonUtil.getJsonString(condition, "keyName", null);
				if (key != null) {
					sortBuilder.addKeyWord(key);
				}
			}
			if (4 == searchType) {// 位置查询
				Object la = JsonUtil.getJsonObject(condition, "latitude", null);
				Object lo = JsonUtil
						.getJsonObject(condition, "longitude", null);
				if (la != null && lo != null) {
					Number laN = (Number) la;
					Number loN = (Number) lo;
					double lad = laN.doubleValue();
					double lod = loN.doubleValue();

					// Nearby follows use a box of ±0.01 degrees, so longitude 116.4 becomes
					// roughly [116.39+TO+116.41], with digits as Java prints doubles.
					sortBuilder.putParameter("longitude", "[" + (lod - 0.01)
							+ "+TO+" + (0.01 + lod) + "]");
					sortBuilder.putParameter("latitude", "[" + (lad - 0.01)
							+ "+TO+" + (0.01 + lad) + "]");
				}
			}
			if (2 == searchType) {
				JSONArray areaIds = condition.getJSONArray("subwayIds");
				sortBuilder.putParameter("bslId", areaIds.getInt(0));
				sortBuilder.putParameter("bssId", areaIds.getInt(1));
				sortBuilder.putParameter("ifSubwayHouse", 1);
				JSONArray disLimit = condition.getJSONArray("disLimit");
				// A lower bound of "-1" drops the distance filter; an upper bound of "-1" makes it
				// open-ended, so ["500","-1"] gives "[500+TO+*]".
				if (!"-1".equals(disLimit.getString(0))) {
					if (!"-1".equals(disLimit.getString(1))) {
						sortBuilder.putParameter(
								"lineDistance",
								"[" + disLimit.getString(0) + "+TO+"
										+ disLimit.getString(1) + "]");
					} else {
						sortBuilder.putParameter("lineDistance", "["
								+ disLimit.getString(0) + "+TO+*]");
					}

				}

			}

			JSONArray moneyRands = condition.getJSONArray("moneyRands");
			JSONArray roomType = condition.getJSONArray("roomType");
			sortBuilder.putParameter("cityId", RenterUtil.getInstance()
					.getCurrentCityId());
			sortBuilder.putParameterIn("rentPrice", moneyRands.getInt(0),
					moneyRands.getInt(1));
			// Same pattern for rooms: a first value of -1 means no filter and a second of -1 means
			// no upper bound, so [2,-1] gives "[2+TO+*]".
			if (-1 != roomType.getInt(0)) {
				if (-1 != roomType.getInt(1)) {
					sortBuilder.putParameter("roomNum",
							"[" + roomType.getInt(0) + "+TO+"
									+ roomType.getInt(1) + "]");
				} else {
					sortBuilder.putParameter("roomNum", "["
							+ roomType.getInt(0) + "+TO+*]");
				}

			}

			String decType = condition.getString("decType");
			// The literal 不限 means no filter; otherwise the key name depends on RenterUtil's
			// current city check.
			if (!"不限".equals(decType)) {
				if (RenterUtil.getInstance().isBeiJing()) {
					sortBuilder.putParameter("hdName", decType);
				} else {
					sortBuilder.putParameter("houseDecorationType", decType);
				}
			}
			sortBuilder.putParameter("status", "105000000001").putParameter(
					"ifShow", "1");

			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			remoteServerService.addFollow(getUserTelephone(),
					condition.getString("conditionDes"), sortBuilder.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener mOnAddFollowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(HouseListActivity.this, "Index2FollowButtonClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "Index2FollowButtonClick",getString(R.string.ga_trackingId));
			// conditionDes comes from the last getConditionDes call; a blank label means there is
			// nothing to follow.
			if ("".equals(conditionDes.trim())) {
				Toast.makeText(HouseListActivity.this, "添加关注失败，请选择一个条件",
						Toast.LENGTH_LONG).show();
			} else {
				saveFollow(mSearchCondition);
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			MobclickAgent.onEvent(HouseListActivity.this,"HouseListSearched2HouseClick");
			OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseListSearched2HouseClick",getString(R.string.ga_trackingId));
			// The position indexes mSearchDatas directly; the row is saved to history and its id
			// added to OdsUtil.scanList before the detail screen gets the row as a JSON string.
			JSONObject item = mSearchDatas.get(position);
			System.out.println("item==" + item);
			addHistory(item);
			String id = JsonUtil.getJsonString(item, "id", "");
			OdsUtil.scanList.add(id);
			Intent i = new Intent(HouseListActivity.this, HouseInfoActivity.class);
			i.putExtra("data", item.toString());
			startActivity(i);

		}
	};

	/**
	 * Pages only during an active scroll, once the last visible row reaches the end, no request is
	 * pending and the total exceeds the loaded count. Each page advances start by the previous
	 * rows: with 25 found, start goes 0, 10, 20, then stops because 25 is not above 25.
	 */
	private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {
		boolean isFinish=true;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState==SCROLL_STATE_IDLE) {
				// Scrolling has stopped, so the first visible row is kept for onResume to restore.
				listPosition = houseList.getFirstVisiblePosition();
				isFinish=true;
			}else {
				isFinish=false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!isFinish) {
			int lastCount = firstVisibleItem + visibleItemCount;

			if (lastCount >= totalItemCount) {
				if (!HouseListActivity.this.mIsLoading) {

					if (mSearchCondition != null
							&& mSearchTotalCount > HouseListActivity.this.mSearchDatas
									.size()) {
						try {
							if (mCurrentType == SEARCH_RESULT) {
								int start = mSearchCondition.getInt("start")
										+ mSearchCondition.getInt("rows");
								int rows = 10;
								mSearchCondition.put("start", start);
								mSearchCondition.put("rows", rows);
								loadSearchDataFromInternet(false);

							} else if (mCurrentType == FOLLOW_RESULT) {
								int start = JsonUtil.getJsonInt(mFollowCondition,
										"start", 0)
										+ JsonUtil.getJsonInt(mFollowCondition,
												"rows", 10);
								int rows = 10;
								mFollowCondition.put("start", start);
								mFollowCondition.put("rows", rows);
								loadFollowData(false);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
			}
		}
	};

	/**
	 * Writes the sort code for the tapped row, using the same mapping as updateSortView, then
	 * restarts at the first page and reloads with a cleared list.
	 */
	private View.OnClickListener mSortListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mSortContainer.setVisibility(View.GONE);
			int id = v.getId();
			try {
				switch (id) {
				case R.id.sort_default:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2Squre3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2Squre3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 0);
					break;
				case R.id.sort_p_l2h:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2PriceLowtoHigh3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2PriceLowtoHigh3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 2);
					break;
				case R.id.sort_p_h2l:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2PriceHightoLow3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2PriceHightoLow3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 1);
					break;

				case R.id.sort_s_l2h:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2SqureLowtoHigh3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2SqureLowtoHigh3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 4);
					break;
				case R.id.sort_s_h2l:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2SqureHightoLow3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2SqureHightoLow3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 3);
					break;
				case R.id.sort_updatetime:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2UpdateTime3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2UpdateTime3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 5);
					break;

				default:
					MobclickAgent.onEvent(HouseListActivity.this, "HouseList2NearSubway3RankButton");
					OdsUtil.sendEventToGoogle(HouseListActivity.this, "HouseList2NearSubway3RankButton",getString(R.string.ga_trackingId));
					mSearchCondition.put("sort", 0);
					break;
				}
				sortPage.setVisibility(View.GONE);
			} catch (Exception e) {

				e.printStackTrace();
			}
			try {
				mSearchCondition.put("start", 0);
				loadSearchDataFromInternet(true);
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
	};

	/**
	 * Redraws the dropdown rows from mFollows, only when there is more than the all-follows entry.
	 * Each row's tag is its JSON. In delete mode every row except id "0" gets the delete icon and
	 * handler; in normal mode the selected row is checked.
	 */
	private void updateFollowConditionShow(int state) {
		mConditionType = state;
		mFollowConditionContainer.removeAllViews();
		String currentFollowId = JsonUtil.getJsonString(mFollowCondition,
				"followId", null);
		for (int i = 0; i < mFollows.size(); i++) {
			if (mFollows.size() > 1) {
				View v = mInflater.inflate(R.layout.follow_condition_item, null);
				JSONObject item = mFollows.get(i);
				String info = JsonUtil.getJsonString(item, "followCondition", "");
				final TextView t = (TextView) v.findViewById(R.id.follow_content);
				t.setText(info);
				t.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							t.setBackgroundColor(Color.parseColor("#1bbc9b"));
						}
					}
				});
				ImageView tv = (ImageView) v.findViewById(R.id.select_btn);
				tv.setTag(item);
				v.setTag(item);
				String followId = JsonUtil.getJsonString(item, "followid", "");
				if (followId.equals(currentFollowId)) {
					tv.setImageResource(R.drawable.choose_pressed);
				}
				if (state == CONDITION_TYPE_DEL && !(followId.equals("0"))) {
					// 删除
					tv.setImageResource(R.drawable.delete);
					tv.setOnClickListener(mOnDelFollowListener);
				} else if (state == CONDITION_TYPE_NORMAL) {
					if (followId.equals(currentFollowId)) {
						tv.setImageResource(R.drawable.choose_pressed);
					} else {
						tv.setImageResource(R.drawable.choose_common);
					}
				}
				// Row taps select the condition in both modes; only the icon behaves differently
				// in delete mode.
				v.setOnClickListener(mConditionSelListener);
				mFollowConditionContainer.addView(v);
			}
		}
	}

	/**
	 * Selects the tapped condition, restarts paging from 0 with 10 rows, reloads and closes the
	 * dropdown.
	 */
	private View.OnClickListener mConditionSelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			JSONObject data = (JSONObject) v.getTag();
			try {
				mSearchTotalCount = -1;
				mFollowCondition.put("start", 0);
				mFollowCondition.put("rows", 10);
				mFollowCondition.put("followId",
						JsonUtil.getJsonString(data, "followid", null));
				loadFollowData(true);
				mFollowContainer.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener mOnDelFollowListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The icon may keep this listener after a switch back to normal mode, so the mode is
			// checked again here.
			if (mConditionType == CONDITION_TYPE_DEL) {
				String followId = JsonUtil.getJsonString(
						(JSONObject) v.getTag(), "followid", null);
				if (followId != null) {
					delFollow(followId);
				}
			}
		}
	};

	/**
	 * Non-null while a delete request is pending; delFollow ignores further requests until success
	 * or failure clears it.
	 */
	private String deletingFollowId = null;

	private void delFollow(String followid) {
		if (deletingFollowId == null) {
			RemoteServerService rs = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			if (checkUserLogin(true, -1)) {
				showProgressDialog(null);
				rs.delFollow(getUserTelephone(), followid);
				deletingFollowId = followid;
			}
		}
	}

	/**
	 * When all follows are shown, that view simply reloads. When the deleted condition was
	 * selected, the next entry takes over, or the previous one at the end: with [all, A, B],
	 * deleting B at index 2 selects A, and deleting A selects B. Only after that is the entry
	 * removed and the dropdown redrawn in delete mode.
	 */
	private void onDelFollowSucceed() {
		if (ALL_FOLLOW_ID.equals(JsonUtil.getJsonString(mFollowCondition,
				"followId", null))) {
			try {

				mFollowCondition.put("start", 0);
				mFollowCondition.put("rows", 10);
				loadFollowData(true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (deletingFollowId.equals(JsonUtil.getJsonString(
				mFollowCondition, "followId", null))) {// 删除的是当前条件
			// 确定下一个关注条件
			JSONObject currentFollow = getAllFollowById(deletingFollowId);
			int index = mFollows.indexOf(currentFollow);
			int count = mFollows.size();
			// count includes the pseudo entry, so any other entry leaves at least one to fall back
			// to; a lone entry clears the selection instead.
			if (count - 1 > 0) {// 可以加载

				JSONObject follow = null;
				if (index + 1 <= (count - 1)) {
					follow = mFollows.get(index + 1);
				} else if (index - 1 >= 0) {
					follow = mFollows.get(index - 1);
				}

				if (follow != null) {
					try {
						mFollowCondition.put("start", 0);
						mFollowCondition.put("rows", 10);
						mFollowCondition.put("followId",
								JsonUtil.getJsonString(follow, "followid", ""));
						mFollowCondition.put("followDes", JsonUtil
								.getJsonString(follow, "followCondition", ""));
						loadFollowData(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					mFollowCondition.put("start", 0);
					mFollowCondition.put("rows", 10);
					mFollowCondition.put("followId", "");
					mFollowCondition.put("followDes", "");
					loadFollowData(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// Removed only now, so the neighbour indexes above were computed with the deleted entry
		// still in place.
		mFollows.remove(getAllFollowById(deletingFollowId));
		deletingFollowId = null;
		updateFollowConditionShow(CONDITION_TYPE_DEL);
	}

	private void onDelFollowFailed() {
		deletingFollowId = null;
		Toast.makeText(HouseListActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * For list requests it clears the empty notice, then shows it again when the reply has no docs
	 * and nothing is loaded, or when the body is null or unparsable. rst is never changed, so this
	 * returns true in every case.
	 */
	private boolean parseReturnError(String id, RemoteServer.JsonResponse response) {
		boolean rst = true;
		if ("RemoteServer_Rquest_AreaSearch".equals(id)
				|| "RemoteServer_Rquest_SubwaySearch".equals(id)
				|| "RemoteServer_Rquest_FindHouseFollow".equals(id)
				|| "RemoteServer_Rquest_CommunitySearch".equals(id)
				|| "RemoteServer_Rquest_FindFollow".equals(id)) {
			handler.sendEmptyMessage(NOTIFY_CLEAR_NOTIFY);// 清除数据空提示
			if (response.response != null) {
				try {
					JSONObject j = new JSONObject(response.response);
					JSONArray docs = JsonUtil.getJsonArray(j, "docs",
							new JSONArray());
					// A later empty page with rows already shown leaves the list in place without
					// the notice.
					if (docs.length() == 0 && this.mSearchDatas.size() == 0) {
						handler.sendEmptyMessage(NOTIFY_NO_DATA);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(NOTIFY_NO_DATA);
				}

			} else {
				handler.sendEmptyMessage(NOTIFY_NO_DATA);
			}
		}
		return rst;
	}

	/**
	 * Failed deletes release the pending id, failed follows show a toast, and failed list requests
	 * reset the total to -1, which stops paging, and show notice mode 0.
	 */
	private void onReceiveNetError(String id, RemoteServer.JsonResponse response) {
		if ("RemoteServer_Rquest_DelFollow".equals(id)) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onDelFollowFailed();
				}
			});
		} else if ("RemoteServer_Rquest_AddFollow".equals(id)) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(HouseListActivity.this, "添加关注失败", Toast.LENGTH_LONG)
							.show();
				}
			});
		} else if ("RemoteServer_Rquest_AreaSearch".equals(id)
				|| "RemoteServer_Rquest_SubwaySearch".equals(id)
				|| "RemoteServer_Rquest_FindHouseFollow".equals(id)
				|| "RemoteServer_Rquest_CommunitySearch".equals(id)
				|| "RemoteServer_Rquest_FindFollow".equals(id)) {
			mSearchTotalCount = -1;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					notifyUpdateView((RelativeLayout) findViewById(R.id.notify_container),
							0);

				}
			});

		}
	}

	@Override
	public void onResume() {
		// Tries the stored credentials first when nobody is logged in, then reattaches the adapter
		// and restores the saved list position.
		super.onResume();
		MobclickAgent.onResume(this);
		userLogin();
		houseList.setAdapter(mListViewAdapter);
		houseList.setSelection(listPosition);
		// The menu counters show the lengths of the collections the base activity keeps.
		myCollect.setText(String.valueOf(super.getCollect().length()));
		scanHistory.setText(String.valueOf(super.getHistory().length()));
		callLog.setText(String.valueOf(super.getCall().length()));

		city.setText(RenterUtil.getInstance().getCurrentCity());
		if (RenterUtil.getInstance().getPictureSwitch()) {
			pictureSwitch.setImageResource(R.drawable.setlist_on);
		} else {
			pictureSwitch.setImageResource(R.drawable.setlist_off);
		}

		/**
		 * 是否已经登陆，显示的调整
		 */
		if (((BaseApplication) getApplication()).getCurrentUser().userTelephone != null) {
			modifyPsd.setVisibility(View.VISIBLE);
			logout.setVisibility(View.VISIBLE);
		} else {
			modifyPsd.setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
		}

		// The welcome text falls back to the login label for both a null and an empty phone.
		if (((BaseApplication) getApplication()).getCurrentUser().userTelephone != null
				&& !"".equals(((BaseApplication) getApplication()).getCurrentUser().userTelephone)) {

			welcome.setText(((BaseApplication) getApplication()).getCurrentUser().userTelephone);
		} else {

			welcome.setText("登录/注册");
		}

		// Refreshes the new-house marker, which may have changed while this screen was hidden.
		checkNewHouse();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Google分析初始化
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Google分析释放
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 marks a successful login; the request code chooses which interrupted
		// action to retry.
		if (resultCode == 1) {
			if (requestCode == ACTIVITY_REQUEST_LOADFOLLOW) {
				forwardTo(FOLLOW_RESULT, true);
			} else if (requestCode == ACTIVITY_REQUEST_ADDFOLLOW) {
				saveFollow(mSearchCondition);
			}
		}
	}

	/**
	 * 点击换退出应用
	 * 
	 */
	private void exit() {
		// The first back press arms isExit and schedules its reset after 2000 ms. A second press
		// within that window finishes this screen and the search screen, if it is held, then ends
		// the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态消息
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			if (SearchHouseActivity.context != null) {
				SearchHouseActivity.context.finish();
			}
			System.exit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back never reaches the default handler, so it cannot close this screen on its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			result = false;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;

	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		MobclickAgent.onEvent(HouseListActivity.this, "More2PicLoadingClick");
		OdsUtil.sendEventToGoogle(HouseListActivity.this, "More2PicLoadingClick",getString(R.string.ga_trackingId));
		// Stores the setting the same way as the picture-switch row in onClick.
		RenterUtil.getInstance().setPictureSwitch(isChecked);
		RenterUtil.getInstance().saveCurrentCity();
	}

	private void userLogin() {
		if (((BaseApplication) getApplication()).getCurrentUser().userTelephone == null) {
			autoLogin();
		}

	}

	/**
	 * Reads the saved phone and password and sends a login request only when both are present; the
	 * reply reaches mHandler through onServiceEvent. Runs from onResume when logged out and from
	 * each timer tick.
	 */
	private void autoLogin() {
		SimpleStorageService simpleStorageService = (SimpleStorageService) ServiceManager
				.getInstance().getService(
						"com.zalsavex.framework.storage.SIMPLE_STORAGE");
		SimpleStorage storage = simpleStorageService.openStorage("RemoteServer_Rquest_Login");
		String password = storage.get("password");
		userPhone = storage.get("user");
		if (userPhone != null && password != null) {
			RemoteServerService remoteServerService = (RemoteServerService) ServiceManager
					.getInstance().getService(
							"com.zalsavex.renter.remoteinterface");
			remoteServerService.login(userPhone, password);
		}
		storage.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the re-login timer so no ticks reach mHandler after the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTask != null) {
			mTask.cancel();
		}

	}

	
}
