/*
 * A TextView that draws its text rotated 45 degrees about a point shifted right and up in
 * proportion to its width, so the text runs diagonally.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class MRotateTextView extends TextView {
	
	public MRotateTextView(Context context) {
		this(context, null, android.R.attr.mapViewStyle);
	}
	
	public MRotateTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.mapViewStyle);
	}
	
	public MRotateTextView(Context context, String text) {
		this(context, null, android.R.attr.mapViewStyle);
		setText(text);
	}

	public MRotateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// Integer math truncates: width 54 gives a shift of (36, -4), and width 100 gives (66,
		// -7).
		canvas.translate(getWidth() * 36 / 54, getWidth() * -4 / 54);
		canvas.rotate(45); 
		super.onDraw(canvas);
		canvas.restore();		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
}
