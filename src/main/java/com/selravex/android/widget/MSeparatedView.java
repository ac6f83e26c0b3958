/*
 * Splits its first child at the horizontal midline and slides the two halves apart or back
 * together. startSeparate and closeSeparate each start a 1000 ms eased TranslateAnimation.
 * dispatchDraw reads its x value as a pixel count and adds the change from each frame to
 * separationOffset. While separated, only child 0 is drawn, twice, with each copy clipped to one
 * half. When a run ends the listener is told true after opening and false after closing, and
 * normal drawing resumes after closing.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class MSeparatedView extends ViewGroup {

	private boolean separated = false;
	/**
	 * Records whether the opened event was sent, so neither event repeats.
	 */
	private boolean notified = false;
	private int separationOffset = 0;
	/**
	 * Animation x value at the previous frame, so each frame adds only its delta and a close run
	 * counts down from the current offset.
	 */
	private int lastOffset;
	private Animation animation = null;
	private OnSeparatedListener listener;
	
	private static final Transformation sharedTransformation = new Transformation();
	
	public MSeparatedView(Context context) {
		this(context, null, android.R.attr.mapViewStyle);
	}
	
	public MSeparatedView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.mapViewStyle);
	}

	public MSeparatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setWillNotDraw(false);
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
	
	/**
	 * Half the height pushes both halves fully out of view.
	 */
	public void startSeparate() {
		startSeparate(getHeight() / 2);
	}
	
	public void startSeparate(int offset) {
		// Ignored while a run is in progress; otherwise it restarts from a closed split even if
		// already open.
		if (animation == null || animation.hasEnded()) {
			animation = new TranslateAnimation(0, offset, 0, 0);
			animation.setDuration(1000);
			animation.startNow();
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.initialize(0, 0, 0, 0);
			
			lastOffset = 0;
			separationOffset = 0;
			separated = true;
	
			invalidate();
		}
	}
	
	public void closeSeparate() {
		if (separated && (animation == null || animation.hasEnded())) {
			// Animates by -separationOffset so the summed deltas bring the offset back to 0.
			animation = new TranslateAnimation(0, -separationOffset, 0, 0);
			animation.setDuration(1000);
			animation.startNow();
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.initialize(0, 0, 0, 0);
			
			lastOffset = 0;
			
			invalidate();
		}
	}
	
	public void setOnSeparatedListener(OnSeparatedListener onSeparatedListener) {
		listener = onSeparatedListener;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (separated) {
			boolean more = true;
			
			if (getChildCount() > 0) {
				if (animation == null || animation.hasEnded()) {
					more = false;
					if (separationOffset != 0 && !notified) {
						notified = true;
						if (listener != null)
							listener.onSeparatedChanged(notified);
						
					} else if (separationOffset == 0 && notified) {
						notified = false;
						separated = false;
						
						if (listener != null)
							listener.onSeparatedChanged(notified);
					}
				} else {
					Transformation t = sharedTransformation;
					
					t.clear();
					if (animation.getTransformation(getDrawingTime(), t)) {
						float[] values = new float[9];
						
						t.getMatrix().getValues(values);
						int offset = (int)values[Matrix.MTRANS_X] - lastOffset;
						lastOffset = (int)values[Matrix.MTRANS_X];
						separationOffset += offset;
					} else {
						more = false;
					}
				}
				
				final View child = getChildAt(0);
	
				// The top copy shows child rows from separationOffset to height/2, and the bottom
				// copy rows from height/2 to height - separationOffset, leaving a gap of twice the
				// offset. With height 800 and the default offset 400, both clip rects end empty.
				int offset = getHeight() / 2 - separationOffset;
				canvas.save();
				canvas.clipRect(new Rect(0, 0, getWidth(), offset));	//up
				canvas.translate(0, -separationOffset);
				drawChild(canvas, child, getDrawingTime());
				canvas.restore();
				
				offset = getHeight() / 2 + separationOffset;
				canvas.save();
				canvas.clipRect(new Rect(0, offset, getWidth(), getHeight()));	//down
				canvas.translate(0, separationOffset);
				drawChild(canvas, child, getDrawingTime());
				canvas.restore();
				
				if (more)
					invalidate();
			}
		} else {
			super.dispatchDraw(canvas);
		}
	}
}
