// Stand-in for the map SDK's Overlay: something a MapView draws and offers taps to.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {

	abstract void draw(Canvas canvas, MapView view);

	boolean tap(MapView view, int x, int y) {
		return false;
	}
}
