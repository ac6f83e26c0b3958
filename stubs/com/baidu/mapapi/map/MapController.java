// Stand-in for the map SDK's MapController: holds its MapView's centre and zoom level (3 to 19)
// and reports each change. Moves happen at once; rotation and overlooking are not modelled.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView view;
	GeoPoint center = new GeoPoint(0, 0);
	float zoom = 12;
	boolean clickable = true;

	MapController(MapView view) {
		this.view = view;
	}

	public void setZoom(float level) {
		zoom = Math.max(3, Math.min(19, level));
		view.statusChanged(false);
	}

	public void setCenter(GeoPoint point) {
		center = point;
		view.statusChanged(false);
	}

	public void animateTo(GeoPoint point) {
		center = point;
		view.statusChanged(true);
	}

	public void setMapStatusWithAnimation(MKMapStatus status) {
		zoom = Math.max(3, Math.min(19, status.zoom));
		if (status.targetGeo != null)
			center = status.targetGeo;
		view.statusChanged(true);
	}

	public void enableClick(boolean enable) {
		clickable = enable;
	}

	public void setRotateWithTouchEventCenterEnabled(boolean enable) {
	}

	public void setRotationGesturesEnabled(boolean enable) {
	}

	public void setOverlookingGesturesEnabled(boolean enable) {
	}
}
