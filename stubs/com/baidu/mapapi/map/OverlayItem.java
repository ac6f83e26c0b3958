// Stand-in for the map SDK's OverlayItem: a point with its marker and anchor (by default bottom centre).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {

	private final GeoPoint point;
	Drawable marker;
	float anchorX = 0.5f, anchorY = 1f;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public void setAnchor(float x, float y) {
		anchorX = x;
		anchorY = y;
	}
}
