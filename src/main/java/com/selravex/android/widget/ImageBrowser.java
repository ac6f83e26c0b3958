/*
 * Shows a row of zoomable image pages side by side and pages through them horizontally by
 * scrolling its own content. Touches go first to the selected ZoomImageView for zooming, then to a
 * gesture detector; on release the view snaps to the page whose centre is nearest the view's
 * centre. Every page change starts a Scroller animation from zero, and computeScroll applies the
 * per-frame deltas to the scroll position. selectedIndex is shared by layout, drawing, touch and
 * snapping, and each change is reported to the listener as old and new index. dispatchDraw
 * overlays either indicator dots or a progress bar along the bottom edge.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class ImageBrowser extends ViewGroup{
	Scroller scroller;
	/**
	 * The scroller always starts at x = 0, so this remembers its previous x and computeScroll
	 * applies only the difference, keeping the animation relative to the current scroll position.
	 */
	int lastScrollX;
	int selectedIndex = 0;
	boolean isBouncing = false;
	boolean allowZoom = true;
	private int leftOffset = 0;
	/**
	 * Horizontal amount by which consecutive pages overlap; leftOffset trims each page's left and
	 * right edges.
	 */
	private int pageOverlap = 0;
	private boolean drawPressCircle = false;
	private boolean drawPressLine = false;
	private GestureDetector gestureDetector = new GestureDetector(getContext(), new ImageBrowserGestureListener(this));
	private Paint bgPaint;
	private Paint unselectedPaint;
	private Paint selectedPaint;
	private Paint pressLinePaint;
	private int pressHeight = 20;
	private int sepWidth = 20;
	private int cirWidth = 8;
	private int zoomHeight = 450;
	OnImageChangedListener changeListener;

	public ImageBrowser(Context context) {
		this(context, null, android.R.attr.mapViewStyle);
	}

	public ImageBrowser(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.mapViewStyle);
	}

	public ImageBrowser(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		scroller = new Scroller(getContext());
		
		try{
			// Custom attributes are looked up by name at runtime, and the array's order matches
			// indexes 0 to 3 read below; any failure leaves the field defaults in place.
			TypedArray array = context.obtainStyledAttributes(attrs, new int[]{
					getResourceId(":attr/pressHeight"),
					getResourceId(":attr/sepWidth"),
					getResourceId(":attr/cirWidth"),
					getResourceId(":attr/zoomHeight"),
			});
			pressHeight = (int) array.getDimension(0, 20);
			sepWidth = (int) array.getDimension(1, 20);
			cirWidth = (int) array.getDimension(2, 8);
			zoomHeight = (int) array.getDimension(3, 450.0f);
			array.recycle();
		}
		catch(Exception e){
			
		}

		String appSchema = "http://schemas.android.com/apk/res/" + context.getPackageName(); //$NON-NLS-1$
		if (attrs != null) {
		// Boolean options are read by raw attribute name from the app namespace, so they apply
		// only when attrs is given.
		allowZoom = attrs.getAttributeBooleanValue(appSchema, "isAllowZoom", true);
		drawPressCircle = attrs.getAttributeBooleanValue(appSchema, "isDrawPressCir", false);
		drawPressLine = attrs.getAttributeBooleanValue(appSchema, "isDrawPressLine", false);
		boolean isSplitWidth = attrs.getAttributeBooleanValue(appSchema, "isSplitWidth", false);
		if(isSplitWidth){
			// With split width, pages are trimmed by 60 on each side and placed 90 closer
			// together, so neighbouring pages show at the edges.
			leftOffset = 60;
			pageOverlap = 90;
		}
		}

		bgPaint = new Paint();
		bgPaint.setColor(0xF8726F6D);
		bgPaint.setStyle(Paint.Style.FILL);
		unselectedPaint = new Paint();
		unselectedPaint.setColor(0xFFABAAAA);
		unselectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint = new Paint();
		selectedPaint.setColor(0xFFffffff);
		selectedPaint.setStyle(Paint.Style.FILL);
		pressLinePaint = new Paint();
		pressLinePaint.setColor(0xFF00ff00);
		pressLinePaint.setStyle(Paint.Style.FILL);
	}
	
	

	private int getResourceId(String name){
		// Builds a full "package:attr/name" string, which getIdentifier accepts with null type and
		// package.
		return getResources().getIdentifier(getContext().getPackageName() + name, null, null);
	}
	
	public void setOnImageChangedListener(OnImageChangedListener listener){
		this.changeListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		int childLeft = 0;
		int childCount = getChildCount();
		
		for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                
    			int tempTop = this.getHeight() / 2 - child.getMeasuredHeight() / 2;
                // Each page is centred vertically; the next page starts its measured width minus
                // pageOverlap further right. For 480-wide pages with split width, page i spans
                // i·390+60 to i·390+420.
                child.layout(childLeft + leftOffset, tempTop, childLeft + childWidth - leftOffset, tempTop + childHeight);
                childLeft += childWidth - pageOverlap;
            }
        }
		
		// Re-scrolls to the selected page, because a setSelection made before the view had a
		// height only stored the index.
		setSelection(selectedIndex);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Indicators are drawn after the children so they sit on top, and getScrollX is added to
		// keep the strip fixed on screen while the content scrolls.
		super.dispatchDraw(canvas);
		
        int childCount = getChildCount();
        if(childCount > 0){
        	if(drawPressCircle){
                Rect bottomRect = new Rect(getScrollX(), getMeasuredHeight() - pressHeight,
                		getMeasuredWidth() +  getScrollX(),
                		getMeasuredHeight());
        		canvas.drawRect(bottomRect, bgPaint);
        		
        		int sumCirWidth = childCount * cirWidth + (childCount - 1) * sepWidth;
        		int startX = (getMeasuredWidth() - sumCirWidth) / 2;
        		// Example with 3 pages, cirWidth 8, sepWidth 20 and width 480: the total is 64,
        		// startX is 208, posX starts at 184, and the dots are centred at 212, 240 and 268.
        		int posX = startX - sepWidth - cirWidth / 2;
        		int posY = getMeasuredHeight() - pressHeight / 2;
        		
        		for(int i = 0; i < childCount; i ++){
        			// Each step adds a separator and a dot before drawing, so the first dot's centre
        			// sits half a dot right of startX.
        			posX += sepWidth + cirWidth;
        			if(i == selectedIndex){
        				canvas.drawCircle(getScrollX() + posX, posY, cirWidth / 2, selectedPaint);
        			}
        			else{
        				canvas.drawCircle(getScrollX() + posX, posY, cirWidth / 2, unselectedPaint);
        			}
        		}
        	}
        	else if(drawPressLine){
                Rect bottomRect = new Rect(getScrollX(), getMeasuredHeight() - cirWidth,
                		getMeasuredWidth() +  getScrollX(),
                		getMeasuredHeight());
        		canvas.drawRect(bottomRect, bgPaint);
        		// Integer division comes first: width 480 with 3 pages and selectedIndex 1 gives
        		// 160 × 2 = 320.
        		int progressWidth = getMeasuredWidth() / childCount * (selectedIndex + 1);
                Rect progressRect = new Rect(getScrollX(), getMeasuredHeight() - cirWidth,
                		progressWidth +  getScrollX(),
                		getMeasuredHeight());
        		canvas.drawRect(progressRect, pressLinePaint);        		
        	}
        }
	}

	boolean isTouching = false;
	public boolean isMoving(){
		return isTouching || isBouncing;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(allowZoom && getChildAt(selectedIndex) != null){
			ZoomImageView zoomImageView = (ZoomImageView) getChildAt(selectedIndex);
			// The cast assumes every child is a ZoomImageView, as both setAdapter methods build
			// them.
			zoomImageView.handleTouch(event);
		}
		gestureDetector.onTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(!isBouncing){
		        snapToNearestPage();
			}
		}
		// The event is always consumed so the view keeps receiving the rest of each gesture.
		return true;
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if(isBouncing){
				int childCount = this.getChildCount();
				if(childCount > 0){
					View lastChild = getChildAt(childCount - 1);
					int lastChildWidth = lastChild.getMeasuredWidth();
					View firstChild = getChildAt(0);
					int firstChildWidth = firstChild.getMeasuredWidth();
					// With 3 pages of 480 in a 480-wide view, the bounds are 960 and 0; a bounce
					// beyond them is cut short.
					int maxScrollX = childCount * this.getWidth() - lastChildWidth;
					int minScrollX = firstChildWidth - getWidth() ;
					if(getScrollX() > maxScrollX || getScrollX() < minScrollX){
						if(!scroller.isFinished()){
							// Once aborted, the scroller is finished, so the next pass takes the
							// else branch, clears isBouncing and snaps back onto a page.
							scroller.abortAnimation();
						}
						postInvalidate();
						return;
					}
				}
			}

            int dx = 0;
            dx = scroller.getCurrX() - lastScrollX;
            lastScrollX = scroller.getCurrX();

            scrollTo(dx + getScrollX(), 0);
            postInvalidate();
        }
		else if(isBouncing){
			if(scroller.isFinished()){
				isBouncing = false;
				snapToNearestPage();
			}
		}
	}

	public void reset() {
		// Only the index is reset; the scroll position stays until the next layout or
		// setSelection.
		selectedIndex = 0;
	}

	public void setSelection(int position) {
		// Positions at or beyond the child count are ignored; the listener hears about a change
		// before selectedIndex is updated.
		if(position < getChildCount()){
			if(selectedIndex != position){
				if(changeListener != null){
					changeListener.onImageChanged(this, selectedIndex, position);
				}
			}
			selectedIndex = position;
			if(!scroller.isFinished()){
				scroller.abortAnimation();
			}
			// Before the view has a height, only the index is stored, and onLayout scrolls to it
			// later.
			if (this.getHeight() == 0) {
		         return;
		     }
			int sumWidth = 0;

			for (int i = 0; i < position; i++) {
				View child = getChildAt(i);
				if (child != null) {
					sumWidth += child.getMeasuredWidth();
				}
			}
			// Scroll value that centres the page. With 480-wide pages, a 480-wide view, overlap 90
			// and position 2: 960 - 240 + 240 - 180 = 780, matching that page's layout at 2 × 390.
			int currentChildCenter = sumWidth - this.getWidth() / 2
					+ getChildAt(position).getMeasuredWidth() / 2
					- pageOverlap * position;
			int dx = currentChildCenter - this.getScrollX();
			lastScrollX = 0;
			scroller.startScroll(lastScrollX, 0, dx, 0);
			postInvalidate();
		}
	}
	
	public int getSelectedItemPosition(){
		return selectedIndex;
	}

	// When the offset from the selected page points against the given direction the view
	// is scrolled back onto the page; returns true when the offset points along it.
	static boolean isScrolledTowards(ImageBrowser browser, boolean forward) {
		boolean result = false;
		// The offset is measured from selectedIndex × width and ignores pageOverlap. For example,
		// with width 480, index 1 and scroll 500, the offset is 20: forward returns true, backward
		// scrolls back to 480 and returns false.
		int offset = browser.getScrollX() - browser.getWidth() * browser.selectedIndex;
		if (offset != 0) {
			if (offset < 0 && forward || offset > 0 && !forward) {
				browser.scrollBy(-offset, 0);
			} else {
				result = true;
			}
		}
		return result;
	}

	private void snapToNearestPage() {
		int childCount = this.getChildCount();
		if(childCount == 0){
			return;
		}
		if(!scroller.isFinished()){
			scroller.abortAnimation();
		}
		int childPos = 0;
		View child = getChildAt(0);
		// With a first page as wide as the view this equals getScrollX, so a negative value means
		// the content was dragged before the first page; at -50 it animates 50 right and selects
		// page 0.
		childPos = getScrollX() + getWidth() / 2 - child.getMeasuredWidth() / 2;
		if (childPos < 0) {
			int dx = -childPos;
			lastScrollX = 0;
			scroller.startScroll(lastScrollX, 0, dx, 0);
			if(selectedIndex != 0){
				if(changeListener != null){
					changeListener.onImageChanged(this, selectedIndex, 0);
				}
			}
			selectedIndex = 0;
		} else {
			int minVal = Integer.MAX_VALUE;
			int index = 0;
			// Assumes all pages share the first page's width, giving the scroll at which the last
			// page would be passed.
			int sumWidth = (child.getMeasuredWidth() - pageOverlap)
					* childCount;
			int dx = 0;
			child = getChildAt(childCount - 1);
			int currentChildCenter = 0;						
			// Positive when the view is scrolled past the last page's centred position. With 3
			// pages of 480 and no overlap this is scrollX - 960.
			currentChildCenter = getScrollX() + getWidth() / 2
				+ child.getMeasuredWidth() / 2 - pageOverlap
				- sumWidth;
			if (currentChildCenter <= 0) {
				sumWidth = 0;
				for (int i = 0; i < childCount; i++) {
					child = getChildAt(i);
					sumWidth += child.getMeasuredWidth();
					currentChildCenter = sumWidth - getWidth() / 2
							- child.getMeasuredWidth() / 2 - this.getScrollX()
							- pageOverlap * i;
					// Picks the page whose centred scroll is closest to the current one; the
					// strict comparison keeps the earlier page on a tie.
					if (Math.abs(currentChildCenter) < minVal) {
						minVal = Math.abs(currentChildCenter);
						dx = currentChildCenter;
						index = i;
					}

				}
			}
			else {
				// scrolled past the last page: bounce back onto it
				dx = -currentChildCenter;
				index = childCount - 1;
			}
			lastScrollX = 0;
			scroller.startScroll(lastScrollX, 0, dx, 0);
			if(selectedIndex != index){
				if(changeListener != null){
					changeListener.onImageChanged(this, selectedIndex, index);
				}
			}
			selectedIndex = index;
		}
		// Triggers computeScroll, which plays the animation started above.
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setAdapter(Drawable preDrawable, ArrayList<String> urlList){
		if(this.getChildCount() != 0){
			removeAllViews();
		}
		if(urlList != null){
			int pageCount = urlList.size();
			for(int i = 0; i < pageCount; i ++){
				// Each page gets its URL and starts out showing the shared placeholder drawable.
				ZoomImageView zoomImage = new ZoomImageView(getContext(), urlList.get(i));
				zoomImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				zoomImage.setFixed(allowZoom, zoomHeight);
				zoomImage.setImageDrawable(preDrawable);
				addView(zoomImage);
			}
			requestLayout();
			invalidate();
		}
	}
	
	public void setAdapter(ArrayList<Drawable> drawableList){
		if(this.getChildCount() != 0){
			removeAllViews();
		}
		if(drawableList != null){
			int pageCount = drawableList.size();
			for(int i = 0; i < pageCount; i ++){
				// Each page here is built without a URL and shows its drawable from the list
				// directly.
				ZoomImageView zoomImage = new ZoomImageView(getContext());
				zoomImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				zoomImage.setFixed(allowZoom, zoomHeight);
				zoomImage.setImageDrawable(drawableList.get(i));
				addView(zoomImage);
			}
			requestLayout();
			invalidate();
		}
	}
	
	public void recycle(){
		int childCount = this.getChildCount();
		for(int i = 0; i < childCount; i ++){
			// Each page's own recycle runs before the views are removed, and the cast assumes all
			// children are ZoomImageView.
			ZoomImageView zoomImage = (ZoomImageView) getChildAt(i);
			zoomImage.recycle();
		}
		if(childCount != 0){
			removeAllViews();
		}
	}
}
