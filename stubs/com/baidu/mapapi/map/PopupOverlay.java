// Stand-in for the map SDK's PopupOverlay: the MapView's popup, its bitmaps side by side above
// a point; a tap on bitmap i calls the listener's onClickedPopup(i).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {

	private final PopupClickListener listener;
	private Bitmap[] bitmaps;
	private GeoPoint point;
	private int yOffset;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.listener = listener;
		mapView.popup = this;
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		this.bitmaps = bitmaps;
		this.point = point;
		this.yOffset = yOffset;
	}

	private Rect[] place(MapView view) {
		Point p = view.getProjection().toPixels(point, null);
		int width = 0;
		for (Bitmap b : bitmaps)
			width += b.getWidth();
		Rect[] rects = new Rect[bitmaps.length];
		int left = p.x - width / 2, bottom = p.y - yOffset;
		for (int i = 0; i < bitmaps.length; i++) {
			rects[i] = new Rect(left, bottom - bitmaps[i].getHeight(), left + bitmaps[i].getWidth(), bottom);
			left = rects[i].right;
		}
		return rects;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (bitmaps == null)
			return;
		Rect[] rects = place(view);
		for (int i = 0; i < rects.length; i++)
			canvas.drawBitmap(bitmaps[i], null, rects[i], null);
	}

	@Override
	boolean tap(MapView view, int x, int y) {
		if (bitmaps == null)
			return false;
		Rect[] rects = place(view);
		for (int i = 0; i < rects.length; i++)
			if (rects[i].contains(x, y)) {
				if (listener != null)
					listener.onClickedPopup(i);
				return true;
			}
		return false;
	}
}
