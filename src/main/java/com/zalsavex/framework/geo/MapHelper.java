/*
 * Reads a value from an untyped map and coerces it to a String, Number or Boolean, giving separate
 * results for a missing key and for a key mapped to null.
 */
package com.zalsavex.framework.geo;

import java.util.Map;

public class MapHelper 
{
	/**
	 * A missing key gives null, a null value gives an empty string, and any other value gives its
	 * toString.
	 */
	@SuppressWarnings("unchecked")
	public static String getString(Map obj, Object key)
	{
		if(!obj.containsKey(key)) return null;
		Object value;
		String svalue;
		value = obj.get(key);
		if(value instanceof String) {
			svalue = (String)value;
		} else if(value == null) {
			svalue = "";
		} else {
			svalue = value.toString();
		}
		
		return svalue;
	}
	
	/**
	 * A missing key or a null value gives Integer 0. A non-Number value is parsed with
	 * Double.valueOf, so the text "1.5" gives a Double and text that does not parse throws
	 * NumberFormatException.
	 */
	@SuppressWarnings("unchecked")
	public static Number getNumber(Map obj, Object key)
	{
		if(!obj.containsKey(key)) return 0;
		Object value;
		Number nvalue;
		value = obj.get(key);
		if(value instanceof Number) {
			nvalue = (Number)value;
		} else if(value == null) {
			nvalue = 0;
		} else {
			nvalue = Double.valueOf(value.toString());
		}
		
		return nvalue;
	}

	/**
	 * A missing key or null value gives false; other values go through Boolean.valueOf on their
	 * text, which is true only for "true" in any letter case, so "1" or "yes" give false.
	 */
	@SuppressWarnings("unchecked")
	public static Boolean getBoolean(Map obj, Object key)
	{
		if(!obj.containsKey(key)) return Boolean.FALSE;
		Object value;
		Boolean nvalue;
		value = obj.get(key);
		if(value instanceof Boolean) {
			nvalue = (Boolean)value;
		} else if(value == null) {
			nvalue = Boolean.FALSE;
		} else {
			nvalue = Boolean.valueOf(value.toString());
		}
		
		return nvalue;
	}
}
