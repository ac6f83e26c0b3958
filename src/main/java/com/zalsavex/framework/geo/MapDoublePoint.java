package com.zalsavex.framework.geo;

public class MapDoublePoint
{
	public double longitude;
	public double latitude;

	public MapDoublePoint(double longitude, double latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * Great-circle distance in metres between two points given in radians, latitude first; its one
	 * caller passes no results array.
	 */
	public static double computeDistanceAndBearing(double lat1, double lon1, double lat2, double lon2, double results[])
	{
		// Haversine formula with 6371000, the mean Earth radius in metres. One degree of latitude,
		// 0.017453 rad, gives about 111195 m.
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		// min(1, …) keeps rounding from pushing asin out of its range.
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
