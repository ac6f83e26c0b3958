/*
 * A plain Button subclass whose three constructors pass their arguments unchanged to Button's, so
 * it can be named in layouts and found by its type.
 */
package com.zalsavex.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class EntryInfosButton extends Button {

	public EntryInfosButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EntryInfosButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EntryInfosButton(Context context) {
		super(context);
	}
}
