/*
 * Holds a coordinate as whole counts of 1/100000 degree, which Math.toRadians later treats as
 * degrees once divided. It converts the point to degrees, measures the distance to another point,
 * and turns the pair into and out of a comma-separated text form in which each decimal digit is
 * replaced by the letter at that index in a fixed table.
 */
package com.zalsavex.framework.geo;

public class MapIntegerPoint 
{
	public long longitude;
	public long latitude;
	
	public String getGarbleString()
	{
		return garble(longitude) + "," + garble(latitude);
	}
	
	public double getDistance(MapIntegerPoint pt)
	{
		return MapIntegerPoint.distance(longitude, latitude, pt.longitude, pt.latitude);
	}
	
	/**
	 * Dividing by 100000 gives degrees; for example, a longitude of 11640000 becomes 116.4.
	 */
	public MapDoublePoint toMapDoublePoint()
	{
		return new MapDoublePoint(longitude/100000.0, latitude/100000.0);
	}
	
	static final char table[] = {'a', 'b', 'e', 'f', 'n', 'm', 'k', 'l', 'g', 'h'};

	/**
	 * Splits at the first comma and ungarbles each side; text with no comma returns null.
	 */
	public static MapIntegerPoint getUngarblePoint(String pt)
	{
		int div = pt.indexOf(',');
		if(div == -1) return null;
		
		String lon = pt.substring(0, div);
		String lat = pt.substring(div + 1);
		
		return new MapIntegerPoint(MapIntegerPoint.ungarble(lon), MapIntegerPoint.ungarble(lat));
	}
	
	/**
	 * Takes the lowest digit on each pass and inserts its letter at the front, so the letters end
	 * up in reading order. For example, 305 gives three letters, for 3, 0 and 5. Zero needs its
	 * own branch because the loop would otherwise produce an empty string.
	 */
	public static String garble(long val)
	{
		StringBuilder sb = new StringBuilder();
		
		if(val == 0) {
			sb.append(table[(int)val]);
		} else {
			while(val != 0) {
				int rem = (int)(val % 10);
				sb.insert(0, table[rem]);
				val /= 10;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Reverses garble: each character's index in the table becomes the next decimal digit.
	 * Characters not found in the table are skipped, and an empty string gives 0.
	 */
	public static long ungarble(String v)
	{
		long value = 0;
		
		for(int i = 0; i != v.length(); i++){
			char c = v.charAt(i);
			for(int j = 0; j != table.length; j++){
				if(c == table[j]) {
					value = value * 10 + j;
					break;
				}
			}
		}
		
		return value;
	}
	
	public MapIntegerPoint(long longitude, long latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	/**
	 * Both points are scaled to degrees and then converted to radians. Each point is passed
	 * latitude first, then longitude, with null for the last argument.
	 */
	public static double distance(long longitude, long latitude, long longitude_ref, long latitude_ref)
	{
		double pt1[] = new double[2];
		double pt2[] = new double[2];
		
		pt1[0] = longitude / 100000.0;
		pt1[1] = latitude / 100000.0;
		pt2[0] = longitude_ref / 100000.0;
		pt2[1] = latitude_ref / 100000.0;
		
		pt1[0] = Math.toRadians(pt1[0]);
		pt1[1] = Math.toRadians(pt1[1]);
		pt2[0] = Math.toRadians(pt2[0]);
		pt2[1] = Math.toRadians(pt2[1]);
		
		return MapDoublePoint.computeDistanceAndBearing(pt1[1], pt1[0], pt2[1], pt2[0], null);
	}

}
