/*
 * Slides its children sideways by scrollX to uncover a view on either side: a negative scroll
 * shows leftView, a positive one rightView. Horizontal drags past the touch slop are intercepted
 * and followed. On release the content snaps fully open if it moved past a third of the width, and
 * otherwise goes back to center. Every automatic move goes through startScrollAnimation, and
 * onDraw reads that animation back each frame as the scroll position. atRest, animating,
 * touchLocked and forwardingTouches decide whether a touch reaches the children, drags here, or is
 * swallowed.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * 实现从两边向中间滑动可以跳转到转一页view的控件
 *
 */

public class MOverSlidView extends ViewGroup {

	/**
	 * Shadow colors; the second has no alpha byte, so the strip fades to fully transparent.
	 */
	private static final int[] gradientColors = { 0xFF80807D , 0x929290 };
	private static final Transformation sharedTransformation = new Transformation();

	/**
	 * True while centered; cleared when an open animation toward either side starts.
	 */
	private boolean atRest = true;
	private boolean forwardingTouches = false;
	private float touchStartX;
	private Animation animation = null;
	private boolean animating = false;
	private boolean touchLocked = false;
	/**
	 * Stays 0 until horizontal travel passes the touch slop; then it is 1, and each move scrolls
	 * the content.
	 */
	private int dragState = 0;
	private View leftView;
	private View rightView;
	
	private int leftOffset;
	private int rightOffset;
	private GradientDrawable leftShadow;
	private GradientDrawable rightShadow;
	private OnOverSlidChangedListener listener;
	
	public MOverSlidView(Context context) {
		this(context, null, android.R.attr.mapViewStyle);
	}
	
	public MOverSlidView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.mapViewStyle);
	}

	public MOverSlidView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setWillNotDraw(false);
		addStatesFromChildren();

		// Attribute ids are looked up by name in the app package at runtime; if an attribute is
		// absent or anything throws, the offsets stay 0 and a side opens across the full width.
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, 
				new int[] { getAttrId(":attr/leftOffset"), getAttrId(":attr/rightOffset")});
			
			leftOffset = (int) a.getDimension(0, 0);
			rightOffset = (int) a.getDimension(1, 0);
			a.recycle();
		} catch (Exception e) {
		}
		
		leftShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, gradientColors);
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
	}
	
	private int getAttrId(String id) {
		return getResources().getIdentifier(getContext().getPackageName() + id, null, null);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			
			if (child.getVisibility() != View.GONE)
			    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
	
	public void setOverView(View left, View right){
		leftView = left;
		rightView = right;
	}
	
	//调整至画面中央
	public boolean isReset() {
		boolean ret = false;
		if (!atRest) {
			startScrollAnimation(getScrollX(), 0);
			atRest = true;
			ret = true;
		}
		return ret;
	}
	
	//向左滑出显示leftView
	public void scrollRight() {
		if (atRest) {
			// With width 480 and leftOffset 80 this animates scrollX from 0 to -400, leaving 80 px
			// of content at the right edge; the start is always 0, not the current scroll.
			startScrollAnimation(0, -(getWidth() - leftOffset));
			atRest = false;
		}
	}
	
	//向右滑出显示rightView
	public void scrollLeft() {
		if (atRest) {
			startScrollAnimation(0, getWidth() - rightOffset);
			atRest = false;
		}
	}
	public void setOnOverSlidChangedListener(
			OnOverSlidChangedListener onOverSlidChangedListener) {
		listener = onOverSlidChangedListener;
	}
	//x方向滑动动画
	private void startScrollAnimation(int startOffset, int endOffset) {
		float[][] positions = new float[1][2];
		positions[0][0] = startOffset;
		positions[0][1] = endOffset;
		
		// Listener codes are 1 for a negative target and 2 for a positive one. A return to center
		// sends 0 only when atRest is still false, so a snap back after a short drag stays silent.
		if (listener != null) {
			if (endOffset == 0) {
				if (!atRest) {
					listener.onOverSlidChanged(0);
				}
			} else if (endOffset < 0){
				listener.onOverSlidChanged(1);
			} else {
				listener.onOverSlidChanged(2);
			}
		}
		
		// The pixel values are absolute, so zero sizes suffice for initialize; the animation only
		// yields an eased x that onDraw applies as scrollX over 800 ms.
		animation = new TranslateAnimation(startOffset, endOffset, 0, 0);
		animation.setDuration(800);
		animation.startNow();
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.initialize(0, 0, 0, 0);
		animating = true;
		
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// checking for the transformation hackery
		boolean more = false;
		// Shows only the side view that the scroll direction uncovers, with rightView chosen at
		// scrollX 0; both views must be set through setOverView before the first draw.
		if (getScrollX() < 0){
			if (leftView.getVisibility() == View.GONE){
				leftView.setVisibility(View.VISIBLE);
			}
			if (rightView.getVisibility() == View.VISIBLE){
				rightView.setVisibility(View.GONE);
			}
		}else{
			if (leftView.getVisibility() == View.VISIBLE){
				leftView.setVisibility(View.GONE);
			}
			if (rightView.getVisibility() == View.GONE){
				rightView.setVisibility(View.VISIBLE);
			}
		}
		if (animating) {
			if (animation != null && !animation.hasEnded()) {
				Transformation t = sharedTransformation;
				
				t.clear();
				if (animation.getTransformation(getDrawingTime(), t)) {
					float[] values = new float[9];
					
					t.getMatrix().getValues(values);
					scrollTo((int)(values[Matrix.MTRANS_X]), 0);
					more = true;
				}
			} else {
				animating = false;
			}
			
			if (more) {
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		//draw shadow
		if (getScrollX() < 0) {
			leftShadow.setBounds(-12, 0, 0, getHeight());
			leftShadow.draw(canvas);
		} else if (getScrollX() > 0) {
			rightShadow.setBounds(getWidth(), 0, getWidth() + 12, getHeight());
			rightShadow.draw(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		
		// A running animation or a closing tap swallows the whole gesture; its UP or CANCEL clears
		// the lock.
		if (animating || touchLocked) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchLocked = false;
			}
			
			return true;
		}
		
		if (forwardingTouches) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				forwardingTouches = false;
			}
			
			return super.onTouchEvent(ev);
		}

		float x = ev.getX();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragState = 0;
				touchLocked = false;
				
				// Snaps only from the centered state: past a third of the width the side opens
				// fully, otherwise the content returns to 0. With width 480 the threshold is 160,
				// so a release at scrollX -200 opens the left side.
				if (atRest) {
					int xOffset = getScrollX();
					
					if (xOffset < 0) {
						if (Math.abs(xOffset) > getWidth() / 3) {
							startScrollAnimation(getScrollX(), -(getWidth() - leftOffset));
							atRest = false;
						} else {
							startScrollAnimation(getScrollX(), 0);
						}
					} else {
						if (Math.abs(xOffset) > getWidth()/3) {
							startScrollAnimation(getScrollX(), getWidth() - rightOffset);
							atRest = false;
						} else {
							startScrollAnimation(getScrollX(), 0);
						}
					}
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				// touchStartX follows each event, so every MOVE scrolls by the step since the last
				// one: a finger going from x 100 to 130 gives scrollBy(-30), uncovering the left
				// side.
				if (dragState == 1) {
					int distanceX = (int)(touchStartX - x);
					touchStartX = x;
					scrollBy(distanceX, 0);
				}
				break;
		}
		
		super.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		
		if (animating || touchLocked) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchLocked = false;
			}

			return true;
		}
		
		if (forwardingTouches && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			forwardingTouches = false;
		}

		if (action == MotionEvent.ACTION_MOVE && dragState != 0) {
			return true;
		}

		int x = (int) ev.getX();
		boolean ret = false;

		// With a side open, a touch in the uncovered strip goes to super.onTouchEvent through
		// forwardingTouches. A DOWN anywhere else closes the side and swallows the rest of the
		// gesture. At scrollX -400 on width 480, x 100 is in the strip and x 450 is on the
		// content.
		if (!atRest) {
			int offset = getScrollX();
			if ((offset < 0 && x < Math.abs(offset)) ||
					(offset > 0 && x > getWidth() - offset && x < getWidth())) {
				forwardingTouches = true;
				return true;
			} else if (action == MotionEvent.ACTION_DOWN) {
				touchLocked = true;
				startScrollAnimation(getScrollX(), 0);
				atRest = true;
				return true;
			}
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = x;
				dragState = 0;
				forwardingTouches = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragState = 0;
				touchLocked = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final int dragDistance = (int) Math.abs(x - touchStartX);
				final boolean isScroll = dragDistance > ViewConfiguration.getTouchSlop();
				if (isScroll) {
					dragState = 1;
				}

				break;
		}

		ret = (dragState != 0);
		
		return ret;
	}
}
