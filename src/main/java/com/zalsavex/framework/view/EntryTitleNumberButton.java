/*
 * Another Button subclass with no behavior of its own; each of its three constructors only passes
 * its arguments straight to the matching Button constructor.
 */
package com.zalsavex.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class EntryTitleNumberButton extends Button {

	public EntryTitleNumberButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public EntryTitleNumberButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EntryTitleNumberButton(Context context) {
		super(context);
	}
}
