/*
 * Lets a vertical scroll view share its gestures with a horizontal swipe handler. Each gesture
 * stays undecided until it travels more than 20 px along one axis, and then it locks. A horizontal
 * lock sends the moves and the final up or cancel to the OnFlipRightListener and cancels the
 * scroll view's own handling. A vertical lock lets the scroll view handle the rest of the gesture.
 * The listener also sees every down event.
 */
package com.zalsavex.renter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MoreScrollView extends ScrollView {
	
	public interface OnFlipRightListener {
		public void onMove(MotionEvent event);
	}
	
	OnFlipRightListener mListener = null;
	float mStartX = 0;
	float mStartY = 0;
	boolean mIsLocked = false;
	boolean mFlipRight = false;
	
	public MoreScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnFlipRightListener(OnFlipRightListener listener) {
		mListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			
			// reset lock checking
			mIsLocked = false;
			mFlipRight = false;
			
			mStartX = ev.getX();
			mStartY = ev.getY();
			
			if (mListener != null) {
				mListener.onMove(ev);
			}
			super.onTouchEvent(ev);
		}
		
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float x_dis = ev.getX() - mStartX;
			float y_dis = ev.getY() - mStartY;
									
			// check lock
			if (Math.abs(x_dis) > Math.abs(y_dis) && Math.abs(x_dis) > 20 && !mIsLocked) {
				mFlipRight = true;
				mIsLocked = true;
			}
			else if (Math.abs(x_dis) < Math.abs(y_dis) && Math.abs(y_dis) > 20 && !mIsLocked) {
				mFlipRight = false;
				mIsLocked = true;
			}
			
			if (mFlipRight && mIsLocked) {
				
				if (mListener != null) {
					ev.setAction(MotionEvent.ACTION_MOVE);
					mListener.onMove(ev);
				}
				
				// send cancel event so the scroll view stops handling this gesture
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				return true;
			}
			else if (mIsLocked){
				super.onTouchEvent(ev);
			}
			
		}
		

		if (ev.getAction() == MotionEvent.ACTION_CANCEL || 
				ev.getAction() == MotionEvent.ACTION_UP) {
			if (mFlipRight) {
				if (mListener != null)
					mListener.onMove(ev);
			}
			else {
				super.onTouchEvent(ev);
				
			}
			
			// reset the lock
			mIsLocked = false;
			mFlipRight = false;
			mStartX = 0;
		}
		
		

		return true;
	}


}
