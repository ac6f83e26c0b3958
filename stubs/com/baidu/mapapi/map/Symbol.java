// Stand-in for the map SDK's drawing style (colour and surface) of a Graphic or TextItem.
package com.baidu.mapapi.map;

public class Symbol {

	Color surfaceColor;
	int surfaceFill, surfaceWidth;

	public class Color {
		public int red, green, blue, alpha;
	}

	public void setSurface(Color color, int fill, int width) {
		surfaceColor = color;
		surfaceFill = fill;
		surfaceWidth = width;
	}
}
