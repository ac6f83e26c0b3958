// Stand-in for the map SDK's projection between screen pixels and map points.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {

	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint point, Point out);
}
