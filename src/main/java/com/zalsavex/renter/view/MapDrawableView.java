/*
 * Builds a half-transparent map marker with the common point drawable as its background and a
 * centred white 14sp label. The label shows the area name above the house count in a fixed 140x70
 * px box.
 */
package com.zalsavex.renter.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsavex.renter.R;

public class MapDrawableView extends LinearLayout {
	
	TextView areaName = null;
	
	TextView number = null;
	
	public MapDrawableView(Context context, String name, String houseNumber) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.drawable.map_point_common);
		this.setAlpha(0.5f);
		areaName = new TextView(context);
		// The newline puts the count on a second line of the same TextView.
		areaName.setText(name + "\n" + houseNumber);
		areaName.setTextSize(14);
		areaName.setBackgroundColor(Color.TRANSPARENT);
		areaName.setTextColor(Color.WHITE);
		areaName.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(areaName, new LayoutParams(140,70));
		setGravity(Gravity.CENTER);
	}

}
