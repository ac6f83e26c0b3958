/*
 * Shows every adapter item as a vertical stack of children that the user scrolls past a fixed
 * highlight band in the middle, settling on one item as the selection. Drags and flings come
 * through SelectorGestureListener, which shares scroller, lastScrollY and flinging with this view,
 * and computeScroll turns scroller progress into scroll steps. When a drag or fling ends,
 * snapToNearest animates the closest item into the centre. Selection changes from setSelection or
 * snapping reach the OnSelectorChangedListener before selectedPosition is updated.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

public class SelectorView extends ViewGroup {

	/**
	 * Number of slots the view height is split into; it sizes the highlight band and the top and
	 * bottom fades.
	 */
	private int visibleCount = 5;
	
	private int selectedPosition = 0;
	private int contentHeight;
	private int highlightHeight;
	private GestureDetector gestureDetector = new GestureDetector(getContext(), new SelectorGestureListener(this));
	Scroller scroller;
	/**
	 * Previous scroller Y. Each scroll animation starts at 0, so the difference from this value is
	 * the step added to the current scroll.
	 */
	int lastScrollY;
	boolean flinging = false;
	private GradientDrawable highlightDrawable;
	private GradientDrawable topFade;
	private GradientDrawable bottomFade;
	
	// listener
	private OnSelectorChangedListener changeListener;

	private static final int SHADOW_COLORS[] = new int[] { 0xff2a2c3b, 0x00858492 }; // gradient colors

	public SelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setWillNotDraw(false);

		highlightDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0x705b6fd4, 0x70677dd3, 0x707b95ea });
		highlightDrawable.setShape(GradientDrawable.RECTANGLE);
		highlightDrawable.setStroke(2, 0x70315185);

		topFade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW_COLORS);

		bottomFade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOW_COLORS);
		
		GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xff333333, 0xffdddddd, 0xff333333 });
		frame.setShape(GradientDrawable.RECTANGLE);
		frame.setStroke(2, 0xff333333);

		GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xffaaaaaa, 0xffffffff, 0xaaaaaaaa });
		gloss.setShape(GradientDrawable.RECTANGLE);

		LayerDrawable drawable = new LayerDrawable(new Drawable[] { frame, gloss });
		drawable.setLayerInset(1, 6, 2, 6, 2);
		
		setBackgroundDrawable(drawable);
		
		scroller = new Scroller(getContext());
	}
	public SelectorView(Context context) {
		this(context, null, android.R.attr.mapViewStyle);
	}
	public SelectorView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.mapViewStyle);
	}

	public void setOnSelectorChangedListener(OnSelectorChangedListener listener) {
		changeListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		contentHeight = 0;
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int height = child.getMeasuredHeight();
			// This is recomputed for each child, so the last visible child sets the band: with a
			// 250-high view, 5 slots and 40-high children it is min(40, 50) = 40.
			highlightHeight = Math.min(height, getHeight() / visibleCount);
			contentHeight += height;
			child.layout(childLeft, childTop, child.getMeasuredWidth(), childTop + height);
			childTop += height;
		}
		
		// Re-centres the current selection once the children have positions and the view has a
		// height.
		setSelection(selectedPosition);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		canvas.save();
		// Undoing the scroll offset keeps the band and fades fixed on screen while the children
		// scroll beneath them.
		canvas.translate(getScrollX(), getScrollY());
		int centerY = getHeight() / 2;
		int halfHighlight = highlightHeight / 2;
		Paint paint = new Paint();
		paint.setColor(0x300f3e8b);
		canvas.drawRect(new Rect(0, centerY, getWidth(), centerY + halfHighlight), paint);
		highlightDrawable.setBounds(0, centerY - halfHighlight, getWidth(), centerY + halfHighlight);
		highlightDrawable.draw(canvas);
		topFade.setBounds(0, 0, getWidth(), getHeight() / visibleCount);
		topFade.draw(canvas);
		bottomFade.setBounds(0, getHeight() - getHeight() / visibleCount, getWidth(), getHeight());
		bottomFade.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!flinging) {
				snapToNearest();
			}
		}
		// Returning true keeps this view receiving the rest of each gesture.
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (flinging && getChildCount() > 0) {
				int childHeight = getChildAt(getChildCount() - 1).getMeasuredHeight();
				int topChildHeight = getChildAt(0).getMeasuredHeight();
				// Stops a fling once the last child's top has passed above the view top, or the
				// first child's bottom has dropped below the view bottom. The scroller is then
				// finished, so the next call takes the else branch and snaps.
				if ((getScrollY() > contentHeight - childHeight) || (getScrollY() < topChildHeight - getHeight())) {
					if (!scroller.isFinished()) {
						scroller.abortAnimation();
					}
					postInvalidate();
					return;
				}
			}
			int dy = scroller.getCurrY() - lastScrollY;
			lastScrollY = scroller.getCurrY();
			scrollTo(0, dy + getScrollY());
			postInvalidate();
		} else if (flinging && scroller.isFinished()) {
			flinging = false;
			snapToNearest();
		}
	}

	public void setSelection(int position) {
		// Positions past the last child are ignored. The listener hears of a change before the
		// scroll starts.
		if (position >= getChildCount()) {
			return;
		}
		if ((changeListener != null) && (selectedPosition != position)) {
			changeListener.onSelectChanged(this, selectedPosition, position);
		}
		selectedPosition = position;
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		// With no height there is nothing to centre on, so only the position is stored and
		// onLayout centres it later.
		if (getHeight() != 0) {
			// scroll position to center selected view
			int startY = 0;
			for (int i = 0; i < position; i++) {
				View child = getChildAt(i);
				startY += child.getMeasuredHeight();
			}
			View theChild = getChildAt(position);
			// Scroll value that puts the child's centre on the view's centre: with a 250-high view
			// and 50-high children, position 3 starts at 150 and gives 150 - 125 + 25 = 50.
			int dest = startY - getHeight()/2 + theChild.getMeasuredHeight()/2;
			int dy = dest - getScrollY();
			
			lastScrollY = 0;
			scroller.startScroll(0, lastScrollY, 0, dy, 300);
			postInvalidate();
		}
	}
	public int getSelectedItemPosition() {
		return selectedPosition;
	}
	
	private void snapToNearest() {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		// cancel scrolling
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		// move selected in center of visible window
		for (int i = 0; i < 1; i++) {
			View topChild = getChildAt(i);
			int childHeight = topChild.getMeasuredHeight();

			// if first child above selection window
			int top = getScrollY() + getHeight()/2 - childHeight/2;
			if (top < 0) {
				int dy = -top;
				lastScrollY = 0;
				scroller.startScroll(0, lastScrollY, 0, dy, 300);
				if ((changeListener != null) && (selectedPosition != i)) {
					changeListener.onSelectChanged(this, selectedPosition, i);
				}
				selectedPosition = i;
				postInvalidate();
				return;
			}
		}
		// Mirror check for the last child: a positive bottom means the scroll is past the value
		// that centres the last item.
		for (int i = 0; i < 1; i++) {
			View lastChild = getChildAt(count - i - 1);
			int childHeight = lastChild.getMeasuredHeight();

			// if last child below selection window
			int bottom = getScrollY() + getHeight()/2 + childHeight/2 - contentHeight;
			if (bottom > 0) {
				int dy = -bottom;
				lastScrollY = 0;
				scroller.startScroll(0, lastScrollY, 0, dy, 300);
				if ((changeListener != null) && (selectedPosition != count - i - 1)) {
					changeListener.onSelectChanged(this, selectedPosition, count - i - 1);
				}
				selectedPosition = count - i - 1;
				postInvalidate();
				return;
			}
		}
		int minDiff = Integer.MAX_VALUE;
		int childBottom = 0;
		int selectedChild = 0;
		int dy = 0;
		// Picks the child whose centre is nearest the view centre: with a 250-high view, 50-high
		// children and scroll 60, diff is 50i - 110, so child 2 wins with -10.
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			childBottom += child.getMeasuredHeight();
			
			// childBottom is the bottom of child i, so childBottom minus half its height is its
			// centre; diff is the scroll still needed to centre it.
			int diff = childBottom - getHeight()/2 - child.getMeasuredHeight()/2 - getScrollY();
			if (Math.abs(diff) < minDiff) {
				minDiff = Math.abs(diff);
				selectedChild = i;
				dy = diff;
			}
		}
		lastScrollY = 0;
		
		scroller.startScroll(0, lastScrollY, 0, dy, 300);
		if ((changeListener != null) && (selectedPosition != selectedChild)) {
			changeListener.onSelectChanged(this, selectedPosition, selectedChild);
		}
		selectedPosition = selectedChild;
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setAdapter(ListAdapter adapter) {
		setAdapter(adapter, 0);
	}
	public void setAdapter(ListAdapter adapter, int initialPosition) {
		// The initial position is stored without telling the listener; the layout pass requested
		// below scrolls to it.
		selectedPosition = initialPosition;
		if (getChildCount() != 0) {
			removeAllViews();
		}
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Every item view is built up front with no recycling, so each adapter item becomes a
			// child.
			View view = adapter.getView(i, null, this);
			addView(view);
		}
		
		requestLayout();
	}
	
}
