// Stand-in for the map SDK's map status: zoom level and centre (rotation and overlooking are not modelled).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKMapStatus {

	public float zoom;
	public GeoPoint targetGeo;

	public MKMapStatus(float zoom, int rotate, int overlooking, GeoPoint targetGeo, Point targetScreen) {
		this.zoom = zoom;
		this.targetGeo = targetGeo;
	}
}
