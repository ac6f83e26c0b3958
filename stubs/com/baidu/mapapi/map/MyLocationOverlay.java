// Stand-in for the map SDK's MyLocationOverlay: a dot at the given location, with a line
// pointing in its direction once the compass is enabled.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {

	private LocationData data;
	private boolean compass;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void enableCompass() {
		compass = true;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (data == null)
			return;
		Point p = view.getProjection().toPixels(new GeoPoint((int) (data.latitude * 1e6), (int) (data.longitude * 1e6)), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF2060E0);
		paint.setStrokeWidth(4);
		canvas.drawCircle(p.x, p.y, 10, paint);
		if (compass) {
			double a = Math.toRadians(data.direction);
			canvas.drawLine(p.x, p.y, (float) (p.x + 30 * Math.sin(a)), (float) (p.y - 30 * Math.cos(a)), paint);
		}
	}
}
