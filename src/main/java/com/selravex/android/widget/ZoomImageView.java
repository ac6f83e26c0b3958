/*
 * Displays a downloaded image that can be pinch-zoomed, panned and flung, or, in fixed mode, shown
 * as a plain ImageView. ImageLoaderHelper delivers the drawable through finish into
 * setImageDrawable. In zoom mode the view then draws the drawable itself: its bounds give size and
 * position, matrix centres those bounds in the view, and pans and flings move the view's scroll
 * position. Zoom changes are animated by KeyframeAnimator, whose values onDraw reads each frame.
 * The public handleTouch, panBy, flingImage, canPanHorizontally and toggleZoom methods take input
 * and are not called from within this class.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Scroller;

public class ZoomImageView extends ImageView implements ImageLoaderHelper.ImageLoadTarget {

	private Drawable image;
	private boolean imageLoaded = false;
	/**
	 * Finger span when the pinch began, plus the top-left of the image bounds that the pinch
	 * offsets from.
	 */
	private float initialSpan, originX, originY;
	private boolean pinching = false;
	/**
	 * Image size that a pinch scales from; it is refreshed when a pinch or animation ends.
	 */
	private int baseWidth, baseHeight;
	private Matrix matrix = null;
	private KeyframeAnimator animator = null;
	private Scroller flingScroller;
	/**
	 * Previous fling scroller position. Scroller runs start at 0, so computeScroll applies only
	 * the change since the last frame.
	 */
	private int lastScrollX, lastScrollY;
	private ImageLoaderHelper loader;
	private boolean animating = false;
	private boolean useFixedSize = false;
	private int fixedHeight = 200;

	private ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, android.R.attr.mapViewStyle);

		setWillNotDraw(false);

		loader = new ImageLoaderHelper(this);
		flingScroller = new Scroller(getContext());

		setScaleType(ScaleType.FIT_XY);
	}
	public ZoomImageView(Context context, String url) {
		this(context, null, android.R.attr.mapViewStyle);

		loader.loadImage(url);
	}
	public ZoomImageView(Context context) {
		this(context, null, android.R.attr.mapViewStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void computeScroll() {
		if (flingScroller.computeScrollOffset()) {
			int dx = flingScroller.getCurrX() - lastScrollX;
			int dy = flingScroller.getCurrY() - lastScrollY;
			lastScrollX = flingScroller.getCurrX();
			lastScrollY = flingScroller.getCurrY();
			scrollTo(dx + getScrollX(), dy + getScrollY());
			postInvalidate();
		}
	}

	public final boolean handleTouch(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Two or more pointers count as a pinch. Coordinates are shifted by the scroll so they are
		// in content space.
		if (event.getPointerCount() > 1 && image != null) {
			// pinch
			PointF p0 = new PointF(event.getX(0) + getScrollX(), event.getY(0) + getScrollY());
			PointF p1 = new PointF(event.getX(1) + getScrollX(), event.getY(1) + getScrollY());
			PointF midPoint = new PointF((p1.x - p0.x)/2F + p0.x, (p1.y - p0.y)/2F + p0.y);
			float dx = p1.x - p0.x;
			float dy = p1.y - p0.y;
			if (!pinching) {
				pinching = true;
				initialSpan = (float)Math.sqrt(dx*dx + dy*dy);
			}
			float newSpan = (float)Math.sqrt(dy*dy + dx*dx);
			// Scale is relative to the starting span and is applied to the base size: fingers
			// going from 100 to 200 pixels apart turn a 480-wide base into 960. The origin is
			// moved by the midpoint's distance from the view centre times scale minus 1.
			float scale = newSpan/initialSpan;
			matrix = new Matrix();
			int cx = (int)(originX + (((getWidth()/2) - midPoint.x)*(scale-1F)));
			int cy = (int)(originY + (((getHeight()/2) - midPoint.y)*(scale-1F)));
			Rect bounds = new Rect(cx, cy, (int)(cx + baseWidth*scale), (int)(cy + baseHeight*scale));
			image.setBounds(bounds);
			// re-center
			float dx1 = getWidth()/2 - bounds.width()/2;
			float dy1 = getHeight()/2 - bounds.height()/2;
			// Centres the bounds' size in the view: a 960-wide image in a 480-wide view gets -240.
			matrix.postTranslate((int)(0.5F + dx1), (int)(0.5D + dy1));
			invalidate();
			handled = true;
		} else if (pinching && action == MotionEvent.ACTION_UP) {
			pinching = false;
			Rect b = image.getBounds();
			baseWidth = b.width();
			baseHeight = b.height();
			originX = b.left;
			originY = b.top;

			// fit to width or snap back to the nearest image edge
			if (baseWidth < getWidth()) {
				// animate non-zoom case
				animateTo(getWidth());
			} else {
				// The image's left edge on screen is the matrix x translation plus bounds.left
				// minus scrollX; imageRight is how far the right edge lies past the view's right
				// side.
				float[] floats = new float[9];
				matrix.getValues(floats);
				float dx = floats[Matrix.MTRANS_X];
				float dx1 = dx - getScrollX();
				float imageLeft = dx1 + b.left;
				float imageRight = dx1 + b.width() - getWidth() + b.left;
				if (imageLeft >= 0) {
					// scrolls to left image border
					lastScrollX = lastScrollY = 0;
					flingScroller.startScroll(lastScrollX, 0, (int)(0.5 + imageLeft), 0, 400);
					invalidate();
				} else if (imageRight <= 0) {
					// scrolls to right image border
					lastScrollX = lastScrollY = 0;
					flingScroller.startScroll(lastScrollX, 0, (int)(0.5 + imageRight), 0, 400);
					invalidate();
				}
			}
		}
		return handled;
	}

	private void animateTo(int newWidth) {
		// Each row is {start, end}. Width animates to newWidth while origin and scroll go to 0,
		// and onDraw derives height from width to keep the aspect ratio.
		float[][] values = new float[][] { { baseWidth, newWidth }, { originX, 0 }, { originY, 0 }, { getScrollX(), 0 }, { getScrollY(), 0 } };
		animator = new KeyframeAnimator(values);
		animator.setDuration(400);
		animator.start();
		animating = true;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (image == null) {
			super.onDraw(canvas);
			return;
		}
		// Zoom mode draws only after setImageDrawable has built a matrix, which needs a measured
		// size.
		if (matrix != null) {
			boolean continueAnimation = false;

			if (animating) {
				KeyframeAnimator anim = animator;
				if ((anim != null) && !anim.isFinished()) {
					float[] v = new float[5];
					// Bounds take the interpolated width and origin, with height scaled by
					// w/baseWidth: a 480 by 200 base at w = 720 gives height 300.
					if (anim.interpolate(getDrawingTime(), v)) {
						float w = v[0], x = v[1], y = v[2];
						float sx = v[3], sy = v[4];
						Rect r = new Rect((int)x, (int)y, (int)(x + w), (int)(y + (w/(float)baseWidth)*baseHeight));
						image.setBounds(r);
						// re-center
						float dx1 = getWidth()/2 - r.width()/2;
						float dy1 = getHeight()/2 - r.height()/2;
						continueAnimation = true;
						matrix.reset();
						matrix.postTranslate((int)(0.5F + dx1), (int)(0.5D + dy1));
						scrollTo((int)sx, (int)sy);
					}
				} else {
					// last frame
					animating = false;
					continueAnimation = false;
					Rect r = image.getBounds();
					// The frame after the animator finishes saves the final bounds as the new base
					// with zero origin, so the next pinch starts from the animated result.
					baseWidth = r.width();
					baseHeight = r.height();
					originX = originY = 0F;
				}
			}

			canvas.save();
			canvas.concat(matrix);
			image.draw(canvas);
			canvas.restore();

			if (continueAnimation) {
				invalidate(); // continue animation until completed
			}
		} else {
			// Without a matrix, zoom mode draws nothing, while fixed mode leaves drawing to
			// ImageView with FIT_XY.
			if (useFixedSize) {
				super.onDraw(canvas);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void finish(Drawable image) {
		// A null drawable is ignored, so imageLoaded stays false and canPanHorizontally keeps
		// returning false.
		if (image != null) {
			imageLoaded = true;
			setImageDrawable(image);
		}
	}

	/**
	 * Interpolates each keyframe row {start, end} linearly over durationMs, starting the clock at
	 * the first interpolate call.
	 */
	private class KeyframeAnimator {
		private float[][] keyframes;
		private long durationMs;
		private long startTime = -1L;
		private boolean finished;
		
		{
			durationMs = 500L; // def
			finished = true;
		}
		public KeyframeAnimator(float[][] keyframes) {
			this.keyframes = keyframes;
		}
		
		public final void setDuration(long duration) {
			durationMs = 400L;
		}
		
		public final void start() {
			startTime = -1L;
			finished = false;
		}
		
		public final boolean isFinished() {
			return finished;
		}
		
		/**
		 * Returns false once finished; otherwise it fills targetValues, and the call that reaches
		 * full progress gives the end values. At progress 0.25 a row {480, 960} yields 600. Rows
		 * beyond targetValues.length are skipped.
		 */
		public final boolean interpolate(long drawingTime, float[] targetValues) {
			boolean res = false;
			if (!finished) {
				if (startTime == -1L) {
					startTime = drawingTime;
				}
				// calculate current progress
				float progress = (drawingTime - startTime)/(float)durationMs;
				boolean finished = progress >= 1F;
				progress = Math.max(Math.min(progress, 1F), 0F);
				if (finished) {
					int value_count = keyframes.length;
					for (int i = 0; (i < value_count) && (i < targetValues.length); i++) {
						targetValues[i] = keyframes[i][1]; // final values
					}
					this.finished = true;
				} else if ((progress >= 0F) && (progress <= 1F)) {
					int valueCount = keyframes.length;
					for (int i = 0; (i < valueCount) && (i < targetValues.length); i++) {
						targetValues[i] = (keyframes[i][1] - keyframes[i][0])*((progress)) + keyframes[i][0];
					}
				}
				res = true;
			}
			return res;
		}
	}
	
	/**
	 * Turning zoom off switches to plain ImageView drawing; height is the band height the image
	 * gets in zoom mode.
	 */
	public final void setFixed(boolean allowZoom, int height) {
		useFixedSize = !allowZoom;
		fixedHeight = height;
	}
	
	@Override
	public void setImageDrawable(Drawable image) {
		// Only fixed mode passes the drawable to ImageView; zoom mode keeps it in image and draws
		// it in onDraw.
		if (useFixedSize) {
			super.setImageDrawable(image);
		}
		if (image == null) {
			return;
		}
		this.image = image;
		// Needs a measured size; a drawable set before layout gets its matrix in onSizeChanged.
		if (!useFixedSize && (this.image != null) && (getHeight() != 0) && (getWidth() != 0)) {
			int height = fixedHeight;
			matrix = new Matrix();
			// Centres a full-width band of fixedHeight vertically, so an 800-high view with height
			// 200 is shifted down 300. This resets any zoom.
			matrix.postTranslate(0.0F, getHeight()/2 - height/2);
			baseWidth = getWidth();
			baseHeight = height;
			originX = originY = 0F;
			image.setBounds(new Rect(0, 0, getWidth(), height));
		}
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reapplying the drawable after a resize rebuilds the matrix and bounds, which discards
		// any zoom.
		setImageDrawable(image);
	}

	public final void recycle() {
		// Cancels any pending download and recycles the bitmap. A drawable that is not a
		// BitmapDrawable throws a ClassCastException here, which is caught and printed.
		if (loader != null) {
		loader.cancel(true);
		loader.release();
		}
		try {
			if ((image != null) && (((BitmapDrawable)image).getBitmap() != null))
				((BitmapDrawable)image).getBitmap().recycle();
		} catch(Exception e) {
			e.printStackTrace();
		}
		image = null;
		loader = null;
	}
	
	public final void fitWidth() {
		animateTo(getWidth());
	}
	
	public final boolean canPanHorizontally(float dx) {
		boolean res = false;
		if (imageLoaded) {
			// A negative dx gives true when the left edge is left of the view, and any other dx
			// when the right edge is past the right side. Images no wider than the view give
			// false.
			boolean direction = dx < 0;
			Rect b = image.getBounds();
			if (b.width() > getWidth()) {
				float[] floats = new float[9];
				matrix.getValues(floats);
				float dx1 = floats[Matrix.MTRANS_X];
				float dx2 = dx1 - getScrollX();
				float imageLeft = dx2 + b.left;
				float imageRight = dx2 + b.width() - getWidth() + b.left;
				if ((imageLeft < 0) && direction) {
					res = true;
				} else if ((imageRight > 0) && !direction) {
					res = true;
				}
			}
		}
		return res;
	}

	public final void panBy(float dx, float dy) {
		if (image == null || matrix == null) {
			return;
		}
		Rect b = image.getBounds();
		// Panning on either axis happens only when the image is wider than the view.
		if (b.width() > getWidth()) {
			float[] floats = new float[9];
			matrix.getValues(floats);
			float dy1 = floats[Matrix.MTRANS_Y];
			float dy2 = dy1 - getScrollY();
			// imageTop is the image top minus three quarters of the view height, and imageBottom
			// the image bottom minus a quarter. When dy points toward a limit that has been
			// reached, dy is replaced by that limit.
			float imageTop = dy2 + b.top - getHeight() + getHeight()/4;
			float imageBottom = b.height() + imageTop + getHeight()/2;
			if ((dy <= 0) && (imageTop >= 0)) {
				dy = imageTop;
			} else if (dy >= 0 && (imageBottom <= 0)) {
				dy = imageBottom;
			}
			scrollBy((int)dx, (int)dy);
		}
	}
	
	public final void flingImage(float dx, float dy) {
		if (image == null || matrix == null) {
			return;
		}
		// The fling starts from 0 with half the inverted velocity, and its bounds are the edge
		// offsets computed below, measured from the current scroll.
		lastScrollX = lastScrollY = 0;

		// check left/right border
		float[] floats = new float[9];
		matrix.getValues(floats);
		float dx1 = floats[Matrix.MTRANS_X];
		Rect b = image.getBounds();
		float dx2 = dx1 - getScrollX();
		float imageLeft = dx2 + b.left;
		float imageRight = dx2 + b.width() - getWidth() + b.left;

		// check up/down border
		float dy1 = floats[Matrix.MTRANS_Y];
		float dy2 = dy1 - getScrollY();
		float imageTop = dy2 + b.top - getHeight() + getHeight()/4;
		float imageBottom = b.height() + imageTop + getHeight()/2;

		flingScroller.fling(lastScrollX, lastScrollY, (int)-dx/2, (int)-dy/2, (int)imageLeft, (int)imageRight, (int)imageTop, (int)imageBottom);
		postInvalidate();		
	}
	
	public final void toggleZoom() {
		if (!animating) {
			// Ignored during an animation. An image wider than the view animates back to fit;
			// otherwise it animates to twice the view width.
			if (baseWidth > getWidth()) {
				animateTo(getWidth());
			} else {
				animateTo(getWidth()*2);
			}
		}
	}

}
