/*
 * Applies the same axis lock as the scroll view to a list. A move of more than 20 px decides the
 * gesture. A horizontal gesture goes to the OnFlipRightListener while the list receives a cancel;
 * a vertical one scrolls the list. The listener also gets each down event and, for horizontal
 * gestures, the closing up or cancel.
 */
package com.zalsavex.renter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MyListView extends ListView {
    public interface OnFlipRightListener {
        public void onMove(MotionEvent event);
    }

    OnFlipRightListener mListener = null;
    boolean mIsHandleMove = true;
    float mStartX = 0;
    float mStartY = 0;
    boolean mIsLocked = false;
    boolean mFlipRight = false;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFlipRightListener(OnFlipRightListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returns true outside a locked horizontal gesture, so the list takes events away from its
        // child rows and this onTouchEvent sees each gesture from its down event on.
        return mIsHandleMove;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsHandleMove = true;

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
            } else if (Math.abs(x_dis) < Math.abs(y_dis) && Math.abs(y_dis) > 20 && !mIsLocked) {
                mFlipRight = false;
                mIsLocked = true;
            }

            if (mFlipRight && mIsLocked) {
                // The flag stays cleared for the rest of this gesture and is set back on the next
                // down, up or cancel.
                mIsHandleMove = false;
                if (mListener != null) {
                    ev.setAction(MotionEvent.ACTION_MOVE);
                    mListener.onMove(ev);
                }

                // send cancel event so the list view stops handling this gesture
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                return true;
            } else if (mIsLocked) {
                super.onTouchEvent(ev);
            }

        }

        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            if (mFlipRight) {
                if (mListener != null)
                    mListener.onMove(ev);
			} else {
                super.onTouchEvent(ev);

			}

            mIsHandleMove = true;
            // reset the lock
			mIsLocked = false;
			mFlipRight = false;
            mStartX = 0;

        }

        // Always claims the event, so the list stays the target of the whole gesture.
        return true;
    }


}
