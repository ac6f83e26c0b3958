/*
 * A ViewGroup that hosts one JavaScript-enabled WebView plus optional loading, error and offset
 * views, and draws its own spinning icon and loading text until a page finishes. loadUrl sets
 * isLoading and clears isErrorUrl; the WebViewClient clears isLoading on finish and sets
 * isErrorUrl on error; onDraw reads both flags to decide whether the WebView keeps its bounds or
 * is collapsed to zero, and which overlay is drawn. Page scripts call native code through the
 * object registered as "mNative", and most of those calls are posted to the UI handler. Native
 * code answers by loading "javascript:" URLs that call page functions. A listener receives page,
 * error, size, refresh and click events.
 */
package com.zalsavex.renter.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserView extends ViewGroup {
	/**
	 * The only WebView child. destroy sets it to null, so no method that uses it may be called
	 * after destroy.
	 */
	private MyWebView myWebView;
	
	private Handler mHandler;
	private Drawable mLoadingDrawable;
	private String mLoadingText;
	private Paint mLoadingTextPaint;
	
	private String mUserAgent;

	/**
	 * Saved by onMeasure so that doOnLayout can measure children at layout time, when the real
	 * measuring is done.
	 */
	private int mWidthMeasureSpec;
	private int mHeightMeasureSpec;
	
	/**
	 * In layout, the child whose id is mOffsetViewId is moved down by mOffsetViewTop. onDraw draws
	 * mOffsetView before the other children and skips it in its loop.
	 */
	private int mOffsetViewTop;
	private int mOffsetViewId;
	private View mOffsetView;
	
	/**
	 * Reported to page scripts through getDeviceWidth and getDeviceHeight; setDeviceSize replaces
	 * these defaults.
	 */
	private int mDeviceWidth = 480;
	private int mDeviceHeight = 800;

	public BrowserView(Context context) {
		this(context, null);
	}

	public BrowserView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.mapViewStyle);
	}

	public BrowserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// ViewGroup skips onDraw by default. Here onDraw draws the children too, because
		// dispatchDraw is empty.
		super.setWillNotDraw(false);
		mHandler = new Handler();
		if (attrs != null) {
			// Attribute ids are resolved by name at runtime against the app package. getIdentifier
			// returns 0 when a name is not found.
			int loadingIcon = getResId(":attr/loadingIcon");
			int loadingText = getResId(":attr/loadingText");
			int loadingTextSize = getResId(":attr/loadingTextSize");
			int loadingTextColor = getResId(":attr/loadingTextColor");
			int[] arrIds = { loadingIcon, loadingText, loadingTextSize,
					loadingTextColor };
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					arrIds);
			// -1 is the default, so an absent attribute leaves the drawable or text unset.
			loadingIcon = typedArray.getResourceId(0, -1);
			loadingText = typedArray.getResourceId(1, -1);

			if (loadingIcon != -1) {
				mLoadingDrawable = context.getResources().getDrawable(
						loadingIcon);
			}
			if (mLoadingDrawable != null) {
				// Centring the bounds on the origin lets onDraw translate to the icon centre and
				// rotate the icon around itself.
				boundCenter(mLoadingDrawable);
			}

			if (loadingText != -1) {
				mLoadingText = context.getResources().getString(loadingText);
			}
			// The paint is created only when there is text. initLoadingView and onDraw use it only
			// when the text is non-empty.
			if (TextUtils.isEmpty(mLoadingText)) {// 为空
			} else {
				int textsize = typedArray.getDimensionPixelSize(2, 24);
				ColorStateList list = typedArray
						.getColorStateList(3/* loadingTextColor */);
				int color = 0xff4d6672;
				if (list != null) {
					// The colour is resolved once for the drawable state at construction and is
					// not updated later.
					color = list.getColorForState(getDrawableState(), 0);
				}
				mLoadingTextPaint = new Paint();
				mLoadingTextPaint.setColor(color);
				mLoadingTextPaint.setTextSize(textsize);
				mLoadingTextPaint.setAntiAlias(true);
				mLoadingTextPaint.setDither(true);
				mLoadingTextPaint.setShadowLayer(1, 0, 1, 0xFFFFFFFF);
			}
			typedArray.recycle();
		}
		// Although it is added with MATCH_PARENT, the WebView's real bounds are set by doOnLayout
		// and then reset in onDraw.
		myWebView = new MyWebView(context);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		super.addView(myWebView, lp);

		myWebView.setContentDescription("main");
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.setBackgroundColor(0xffffffff);
		myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		myWebView.setWebViewClient(new MyWebViewClient());
		// Page scripts reach MyJavascript as the global object "mNative".
		myWebView.addJavascriptInterface(new MyJavascript(), "mNative");

		myWebView.setHorizontalScrollBarEnabled(false);
		myWebView.setVerticalScrollBarEnabled(false);
		// Captured before any override so that loadUrl can restore it for URLs that do not get the
		// custom agent.
		mDefaultUA = myWebView.getSettings().getUserAgentString();
		super.setClickable(false);
	}

	/**
	 * 设置ua串
	 */
	public void setUserAgentString(String ua) {
		// Read only by loadUrl, and only for URLs that match the two host strings. Passing null
		// makes getUserAgentString rebuild and cache a new one.
		this.mUserAgent = ua;
	}

	/**
	 * Builds and caches "package_Android_label_version;deviceId;simSerial;brand;model;sdk". For
	 * package a.b, label App, version 1.0, empty ids, brand B, model M and SDK 21, the result is
	 * "a.b_Android_App_1.0;;;B;M;21". A null id from TelephonyManager is appended as the text
	 * "null".
	 */
	private String getUserAgentString() {
		if (mUserAgent == null) {
			try {
				String packName = getContext().getPackageName();
				String platform = "Android";// 操作平台
				String product = "";// 产品名称
				String softVersion = "";// 软件版本号
				String imei = "";// 手机标识
				String imsi = "";// sim卡标识
				String brand = Build.BRAND; // 品牌
				String model = Build.MODEL; // 机型号
				String apiLevel = Build.VERSION.SDK_INT + "";
				// If the package lookup or the telephony calls throw, the fields keep their values
				// so far and the string is still built.
				try {
					PackageInfo packageInfo = getContext()
							.getPackageManager().getPackageInfo(
									packName, 0);
					if (packageInfo != null) {
						softVersion = packageInfo.versionName;
						product = getProduct(packageInfo);
					}
					TelephonyManager tm = (TelephonyManager) getContext().getSystemService(
							Context.TELEPHONY_SERVICE);
					imei = tm.getDeviceId();
					imsi = tm.getSimSerialNumber();
				} catch (Exception e) {
				}
				
				StringBuffer sb = new StringBuffer();
				sb.append(packName).append("_").append(platform).append("_")
						.append(product).append("_").append(softVersion)
						.append(";").append(imei).append(";").append(imsi)
						.append(";").append(brand).append(";").append(model)
						.append(";").append(apiLevel);
				mUserAgent = sb.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return mUserAgent;
	}

	/**
	 * The label is URL-encoded as UTF-8, so "My App" becomes "My+App". If loadLabel fails, the
	 * result is "".
	 */
	private String getProduct(PackageInfo packageInfo) {
		String label = "";
		try {
			label = packageInfo.applicationInfo.loadLabel(
					getContext().getPackageManager()).toString();
			label = URLEncoder.encode(label, "utf-8");
		} catch (Exception e) {
		}
		return label;
	}
	
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * Bounds are centred on (0,0). A width of 48 gives -24..24, and an odd width of 49 gives
	 * -24..25.
	 */
	protected static Drawable boundCenter(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int w2 = width / 2;
		int height = balloon.getIntrinsicHeight();
		int h2 = height / 2;
		balloon.setBounds(-w2, -h2, width - w2, height - h2);
		return balloon;
	}

	/**
	 * Frees and detaches the WebView and ignores failures in freeMemory. myWebView is null
	 * afterwards.
	 */
	public void destroy() {
		try {
			myWebView.freeMemory();
		} catch (Exception e) {
		}
		myWebView.clearHistory();
		myWebView.destroy();
		super.removeView(myWebView);
		myWebView = null;
		System.gc();
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		myWebView.setBackgroundColor(color);
	}

	private int getResId(String name) {
		return getResources().getIdentifier(
				getContext().getPackageName() + name, null, null);
	}

	/**
	 * This also replaces any cached or custom user agent.
	 */
	public void setDeviceSize(int w, int h, String ua) {
		mDeviceWidth = w;
		mDeviceHeight = h;
		mUserAgent = ua;
	}
	
	private View mErrorView;
	private View mLoadingView;
	
	public void setErrorView(int layoutId, int reloadId) {
		View view = View.inflate(getContext(), layoutId, null);
		setErrorView(view, reloadId);
	}
	
	public void setLoadingView(View loadingView) {
		mLoadingView = loadingView;
		// Inserted at index 0, so onDraw draws it under the WebView and the other children.
		// doOnLayout places it at the top without moving the stack below.
		super.addView(mLoadingView, 0);
	}

    public void setErrorView(View view, int reloadId) {
		mErrorView = view;
		// Appended last. Its reload control works only while a load has failed.
		super.addView(mErrorView);
		View reloadView = mErrorView.findViewById(reloadId);
		if (reloadView != null) {
			reloadView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (isErrorUrl) {
						reload();
					}
				}
			});
		}
	}
	
	private String mErrorUrl;
	public void setErrorUrl(String url) {
		mErrorUrl = url;
	}
	private String mMyUrl;
	/**
	 * Posted so that the load runs on the UI thread even when MyJavascript.reload calls it from
	 * the bridge thread. It does nothing before the first loadUrl.
	 */
	public void reload() {
		if (!TextUtils.isEmpty(mMyUrl)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUrl(mMyUrl);
				}
			});
		}
	}
	
	public boolean canGoBack() {
		return myWebView.canGoBack();
	}
	
	public void goBack() {
		myWebView.goBack();
	}
	private boolean isErrorUrl;
	/**
	 * Resets the state so that onDraw shows the spinner and hides the WebView until onPageFinished
	 * or an error.
	 */
	public void loadUrl(String url) {
		isLoading = true;
		isErrorUrl = false;
		mMyUrl = url;
		super.postInvalidate();
		String ua = mDefaultUA;
		// Only URLs that contain either fixed host substring get the built agent. All others get
		// the WebView default.
		if (url.indexOf("service.example")!=-1 || url.indexOf("203.0.113.10")!=-1) {
			ua = getUserAgentString();
		}
		myWebView.getSettings().setUserAgentString(ua);
		myWebView.loadUrl(url);
		myWebView.requestFocus();
		myWebView.requestFocusFromTouch();
	}
	
	private Handler pageHandler;
	/**
	 * Receives what = 0 when the page calls gogo. It must be set before then, because gogo uses it
	 * without a null check.
	 */
	public void setPage(Handler handler) {
		pageHandler = handler;
	}
	
	private OnClickListener mOnClickListener;
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Super is not called, so this is not a View click listener. onInterceptTouchEvent fires
		// it on every ACTION_UP over this view, and the touch still reaches the children.
		mOnClickListener = l;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(this);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	public void onOutTouchEvent(MotionEvent event) {
		myWebView.onOutTouchEvent(event);
	}
	
	public void setUnAvailable() {
		myWebView.setUnAvailable();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}
	
	/**
	 * Width follows the parent spec with no padding allowance. A positive height is exact.
	 * MATCH_PARENT, WRAP_CONTENT and 0 all become UNSPECIFIED, so the child takes its natural
	 * height.
	 */
	private void measureItem(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();

        int childWidthSpec = getChildMeasureSpec(mWidthMeasureSpec,
        		0, params.width);
        int lpHeight = params.height;
        final int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		doOnLayout();
	}
	
	/**
	 * 获得偏移部分的view
	 * @param viewId 指定的viewId
	 * @param topOffset 偏移距离
	 */
	public void setOffsetView(int viewId, int topOffset) {
		mOffsetViewTop = topOffset;
		mOffsetViewId = viewId;
		// The lookup happens now, so the view must already be a child or mOffsetView stays null.
		// The id-based offset still applies in layout either way.
		mOffsetView = super.findViewById(viewId);
	}
	
	private void doWebSizeChanged(float w, float h) {
	}
	
	/**
	 * Remembered so that onDraw can give the WebView its bounds back after collapsing it to zero
	 * during a load.
	 */
	private Rect mWebBound = new Rect();
	/**
	 * Stacks normal children down from the top padding, while the error and loading views overlay
	 * the top. With a 100 px bar above it in an 800 px view, the WebView spans 100 to 900, because
	 * its height is always getHeight().
	 */
	private void doOnLayout() {
    	int childTop = getPaddingTop();
    	int childLeft = getPaddingLeft();
    	int childHeight;
    	int childWidth;
		final int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = super.getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				if (child == mErrorView || child == mLoadingView) {
					super.measureChild(child, mWidthMeasureSpec, mHeightMeasureSpec);
					child.layout(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
							getPaddingTop() + child.getMeasuredHeight());
				} else {
					measureItem(child);
					childHeight = child.getMeasuredHeight();
					childWidth = getWidth() - getPaddingLeft()
				    		- getPaddingRight();
					if (mOffsetViewId == child.getId()) {
						childTop += mOffsetViewTop;
					}
					if (child == myWebView) {// 浏览器高度一直不变,保证页面空间足够
						childHeight = getHeight();
						mWebBound.left = childLeft;
						mWebBound.top = childTop;
						mWebBound.right = childLeft + childWidth;
						mWebBound.bottom = childTop + childHeight;
					}
					child.layout(childLeft, childTop, childLeft+childWidth, childTop+childHeight);
					childTop += childHeight;
				}
			}
		}
	}
	
	/**
	 * Left empty so the framework never draws the children. onDraw draws them selectively.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (isLoading) {
			initLoadingView(getWidth(),getHeight());
			if (isFinishInitLoadingView) {
				if (!TextUtils.isEmpty(mLoadingText)) {
					canvas.drawText(mLoadingText, mLoadingTextXY.x, mLoadingTextXY.y, mLoadingTextPaint);
				}
				if (mLoadingDrawable != null) {
					// Each frame adds 15 degrees and schedules the next frame 100 ms later, so a
					// full turn takes 24 frames, about 2.4 s, for as long as isLoading stays true.
					mRotate += 15.0F;
					canvas.save();
					canvas.translate(mLoadingIconXY.x, mLoadingIconXY.y);
					canvas.rotate(mRotate);
					mLoadingDrawable.draw(canvas);
					canvas.restore();
					super.postInvalidateDelayed(100);
				}
			}
		}
		
		if (mOffsetView != null
				&& mOffsetView.getVisibility() == View.VISIBLE) {
			super.drawChild(canvas, mOffsetView, super.getDrawingTime());
		}
		
		final int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = super.getChildAt(i);
			if (child != null && child.getVisibility() == View.VISIBLE
					&& child.getId() != mOffsetViewId && child != mErrorView) {
				// main 控件,对标题栏和webView占满屏幕区域,只是控制webView的显示效果
				if (child == myWebView) {
					// The WebView is hidden while loading. After a failed load it is also hidden
					// when no error URL is set or an error or loading view exists. layout(0,0,0,0)
					// collapses it, and the next frame that shows it restores mWebBound.
					boolean will = true;
					if (isLoading) {
						will = false;
					} else {
						if (isErrorUrl) {
							if (TextUtils.isEmpty(mErrorUrl)
								|| mErrorView != null || mLoadingView != null) {
								will = false;
							}
						}
					}
					
					if (!will) {
						child.layout(0, 0, 0, 0);
						continue;
					}
					child.layout(mWebBound.left, mWebBound.top, mWebBound.right,
								mWebBound.bottom);
				} else if (child == mLoadingView) {
					// The custom loading view is drawn only while loading or after an error.
					if (!isLoading && !isErrorUrl) {
						continue;
					}
					
				}
				super.drawChild(canvas, child, super.getDrawingTime());
			}
		}
		// Drawn last, so the error view covers everything else.
		if (isErrorUrl) {
			if (mErrorView != null && mErrorView.getVisibility() == View.VISIBLE) {
				super.drawChild(canvas, mErrorView, super.getDrawingTime());
			}
		}
	}
	
	
	private OnWebChangedListener mOnWebChangedListener;
	public void setOnWebChangedListener(OnWebChangedListener listener) {
		this.mOnWebChangedListener = listener;
	}

	
	private float mRotate;
	private int mFromFlag;
	private Point mLoadingTextXY = new Point();
	private Point mLoadingIconXY = new Point();
	private String mDefaultUA;
	private boolean isLoading = true;
	private boolean isRefreshing;
	private boolean isFinishInitLoadingView;

	/** 客户调用js 通知给你java服务端刷新完毕 **/
	private void doRefreshFinished(int flag) {
		// Reports only a refresh that doRefresh started. Posting moves the flag reset and the
		// callback onto the UI thread.
		if (isRefreshing && mOnWebChangedListener != null) {
			mHandler.post(new Runnable() {
				public void run() {
					isRefreshing = false;
					mOnWebChangedListener.onFinishRefreshed(BrowserView.this);
				}
			});
		}
	}

	public void scrollToTop() {//客户使用
	}

	public void scrollToBottom() {//客户使用
	}

	private void scrollTo(int deltaY) {
		
	}

	/**
	 * JavaScript interface methods run off the UI thread, so the listener call is posted to
	 * mHandler.
	 */
	private void onWebClick(final int flag, final String... key) {
		if (mOnWebChangedListener != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mOnWebChangedListener.onPerformWebEvent(BrowserView.this,
							flag, key);
				}
			});
		}
	}

    public void onDoJavaScript(int callbackType, int popWinId, String params) {
    	if (!isErrorUrl) {
    		// params is inserted unquoted and must be a valid JavaScript expression. For example,
    		// (1, 2, "{a:1}") gives "javascript:onResponse(1, 2,{a:1});".
    		myWebView.loadUrl("javascript:onResponse(" + callbackType + ", " + popWinId + "," + params + ");");
    	}
    }
    
    public void onWebRefresh(int gifToShow) {
    	if (!isErrorUrl) {
    		doRefresh(gifToShow);
    	}
    }
    
    public void onWebEvent(int eventFromType, String params) {
    	if (!isErrorUrl) {
    		myWebView.loadUrl("javascript:onWebEvent("
    				+ eventFromType + ", '" + escapeJsString(params) + "');");
    	}
    }

    private static String escapeJsString(String value) {
    	String s = String.valueOf(value);
    	StringBuilder sb = new StringBuilder(s.length() + 16);
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<'
    				|| c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029') {
    			sb.append(String.format("\\u%04x", (int) c));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

	/**
	 * Called by page scripts. Methods that touch views or dialogs post to mHandler.
	 */
	public class MyJavascript {
		
	    @JavascriptInterface
	    public void gogo() {
	    	Message msg = pageHandler.obtainMessage();
	    	msg.what = 0;
	    	pageHandler.sendMessage(msg);
	    }
		@JavascriptInterface
		public void setScreenMovable(boolean pull) {
		}
		
		@SuppressWarnings("unused")
		@JavascriptInterface
		public boolean getScreenMovable() {
			return false;
		}

		/**
		 * 客户调用js 返回服务端页面大小
		 **/
		@JavascriptInterface
		public void onSizeChanged(float width, float height) {
			doWebSizeChanged(width, height);
		}

		/** 客户调用js 返回客服端设备宽高 **/
		@JavascriptInterface
		public int getDeviceWidth() {
			return mDeviceWidth;
		}

		@JavascriptInterface
		public int getDeviceHeight() {
			return mDeviceHeight;
		}

		/** 客户调用js 通知给你java服务端刷新网页 **/
		@JavascriptInterface
		public void reload() {
			BrowserView.this.reload();
		}

		/** 客户调用js 通知给你java服务端刷新完毕 **/
		@JavascriptInterface
		public void onRefreshFinished(int flag) {
			doRefreshFinished(flag);
		}

		@JavascriptInterface
		public void scrollToTop() {//客户使用
			BrowserView.this.scrollToTop();
		}

		@JavascriptInterface
		public void scrollToBottom() {//客户使用
			BrowserView.this.scrollToBottom();
		}

		@JavascriptInterface
		public void scrollTo(int deltaY) {
			BrowserView.this.scrollTo(deltaY);
		}

		@JavascriptInterface
		public void onWebClick(int flag, String key, String tag) {
			BrowserView.this.onWebClick(flag, key, tag);
		}

		@JavascriptInterface
		public void onWebClick(int flag, String key) {
			BrowserView.this.onWebClick(flag, key);
		}

		@JavascriptInterface
		public void showProgressDialog(final int flag, final String title, final String msg) {
			// The dialog is created and shown on the UI thread.
			mHandler.post(new Runnable() {
				public void run() {
					BrowserView.this.showProgressDialog(flag, title, msg);
				}
			});
		}
		
		@JavascriptInterface
		public void hideProgressDialog() {
			mHandler.post(new Runnable() {
				public void run() {
					BrowserView.this.hideProgressDialog();
				}
			});
		}
		
		@JavascriptInterface
		public void debug(String word) {
			System.out.println(word);
		}
	}

    private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mOnWebChangedListener != null) {
				mOnWebChangedListener.onPageStarted(BrowserView.this, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Also runs after a failed load. Clearing the flag stops the spinner, and the redraw
			// lets onDraw decide about the WebView.
			isLoading = false;
			BrowserView.super.postInvalidate();
			if (mOnWebChangedListener != null) {
				mOnWebChangedListener.onPageFinished(BrowserView.this, url);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Stays set until the next loadUrl. Reload controls and the methods that call page
			// scripts check it.
			isErrorUrl = true;
			if (mOnWebChangedListener != null) {
				mOnWebChangedListener.onReceivedError(BrowserView.this, errorCode, failingUrl);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
    }
    
    /**
     * Every method is a no-op; subclasses override only the events they need.
     */
    public static class SampleOnWebChangedListener implements OnWebChangedListener {
    	public void onLoginTimeOut() {}
    	public void onWebViewTouchChanged(View view, boolean isDown, int y) {}
    	public void onPerformWebEvent(View view, int flag, String... key) {}
    	public void onSizeChanged(View view, int w, int h, int oldw, int oldh) {}
    	public void onReceivedError(View view, int errorCode, String failingUrl) {}
    	public void onFinishRefreshed(View view) {}
    	public void onStartRefreshed(View view) {}
    	public void onCancelRefreshed(View view) {}
    	public void onDragRefreshed(View view) {}
		@Override
		public void onPageFinished(View view, String url) {
		}
		@Override
		public void onPageStarted(View view, String url) {
		}
    }
	
	public void setFromFlag(int fromFlag) {
		// Passed as the second argument of the page's onRefresh call.
		this.mFromFlag = fromFlag;
	}
	
	public boolean isRefreshing() {
		return this.isRefreshing;
	}
	
	/**
	 * The isRefreshing guard drops overlapping refreshes until doRefreshFinished clears it. The
	 * page's onRefresh is called only when a listener is set.
	 */
	private void doRefresh(int gifToShow) {
		if (!isRefreshing) {
			isRefreshing = true;
			if (mOnWebChangedListener != null) {
				mOnWebChangedListener.onStartRefreshed(BrowserView.this);
				myWebView.loadUrl("javascript:onRefresh(" + gifToShow + ", " + mFromFlag + ");");
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnWebChangedListener != null) {
			mOnWebChangedListener.onSizeChanged(BrowserView.this, w, h, oldw, oldh);
		}
		// Clears the flag so that the spinner and text positions are computed again for the new
		// size.
		isFinishInitLoadingView = false;
		initLoadingView(getWidth(), h);
	}
	
	/**
	 * Skipped when a custom loading view exists, or while the height is 0 (it is retried on the
	 * next draw). For w = 480, a 40 px icon and 200 px of text, x = 120, the icon centre is at 140
	 * and the text starts at 165.
	 */
	private void initLoadingView(int w, int h) {
		if (mLoadingView == null && !isFinishInitLoadingView && h != 0) {
			isFinishInitLoadingView = true;
			Rect rect1 = new Rect();
			Rect rect2 = new Rect();
			if (!TextUtils.isEmpty(mLoadingText)) {
				mLoadingTextPaint.getTextBounds(mLoadingText, 0, mLoadingText.length(),rect1);
			}
			if (mLoadingDrawable != null) {
				rect2 = mLoadingDrawable.getBounds();
			}
			int x = (w - rect1.width() - rect2.width()) / 2;
			int y = h / 2;
			mLoadingTextXY.x = x + rect2.width() + 5;
			mLoadingTextXY.y = y + rect1.height() / 2;
			mLoadingIconXY.x = x + rect2.width() / 2;
			mLoadingIconXY.y = y;
		}
	}
	
	/**
	 * Sent back to the page through onDismissedDialog when the user cancels the dialog.
	 */
	private int mProgressFlag = -1;//dialog flag
	private ProgressDialog mProgressDialog;
	private void showProgressDialog(final int flag, String title, String msg) {
		mProgressFlag = flag;
		showProgressDialog(title, msg);
	} 
	/**
	 * One dialog is reused. Nothing is shown when msg is null, and a blank title keeps the
	 * previous one. The search key is consumed, and any exception is ignored.
	 */
	private void showProgressDialog(String title, String msg) {
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getContext());
			}
			if (msg != null) {
				if (title != null && !"".equals(title.trim())) {
					mProgressDialog.setTitle(title);
				}
				mProgressDialog.setMessage(msg);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						}
						return false;
					}
				});
				
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						myWebView.loadUrl("javascript:onDismissedDialog("
								+ mProgressFlag + ");");
					}
				});
				mProgressDialog.show();
			}
		} catch (Exception e) {
		}
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
    
}
