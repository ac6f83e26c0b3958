/*
 * Integer codes that name kinds of request, kept as plain int constants.
 */
package com.zalsavex.framework.model;

public class RequestType {
	public static final int REQUEST_WEATHER_INFO = 0x0a;
	public static final int REQUEST_POSITION_INFO = 0x0b;
	public static final int REQUEST_RICHINFO= 0x0c;
	public static final int REQUEST_CHANNEL_LIST= 0x0d;
	public static final int REQUEST_NAVI_ROUTE = 0x0e;
	public static final int REQUEST_TRAFFIC_INFO = 0x0f;
	public static final int REQUEST_TRAFFIC_INFO_BYNAME = 0x10;
	public static final int REQUEST_RENDER_CONTENT = 0x11;
	public static final int REQUEST_POI_INFO = 0x12;
	/**
	 * The constants are not listed in numeric order. They cover 0x07, 0x08 and 0x0a through 0x15,
	 * so any new code must avoid all of those values.
	 */
	public static final int REQUEST_LOCATE_POINT = 0x07;
	public static final int REQUEST_SERVER_CONFIG = 0x08;	
	public static final int REQUEST_TRAFFIC_LIMNUM = 0x13;	
	public static final int REQUEST_TRAFFIC_IMAGE = 0x14;	
	public static final int REQUEST_POI_AROUND=0x15;
}
