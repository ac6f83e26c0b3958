// Stand-in for the map SDK's ItemizedOverlay: draws its items' markers (the overlay's default
// marker, else a plain dot) and passes a tap on one to onTap with the item's insertion index.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class ItemizedOverlay extends Overlay {

	private final Drawable defaultMarker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		if (defaultMarker == null) {
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(0xFFD03030);
			dot.setIntrinsicWidth(24);
			dot.setIntrinsicHeight(24);
			defaultMarker = dot;
		}
		this.defaultMarker = defaultMarker;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	public OverlayItem getItem(int index) {
		return items.get(index);
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable place(MapView view, OverlayItem item) {
		Drawable m = item.marker != null ? item.marker : defaultMarker;
		Point p = view.getProjection().toPixels(item.getPoint(), null);
		int w = Math.max(m.getIntrinsicWidth(), 1), h = Math.max(m.getIntrinsicHeight(), 1);
		int left = p.x - Math.round(w * item.anchorX), top = p.y - Math.round(h * item.anchorY);
		m.setBounds(left, top, left + w, top + h);
		return m;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		for (OverlayItem item : items)
			place(view, item).draw(canvas);
	}

	@Override
	boolean tap(MapView view, int x, int y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Rect r = place(view, items.get(i)).getBounds();
			if (r.contains(x, y))
				return onTap(i);
		}
		return false;
	}
}
