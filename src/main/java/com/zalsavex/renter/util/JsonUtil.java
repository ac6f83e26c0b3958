/*
 * Reads one typed value from a JSONObject by key, falling back to a default the caller supplies.
 * Every getter follows the same steps: start from the default, replace it only if has(key) is true
 * and the typed getter succeeds, and print any exception instead of throwing it, so callers always
 * receive a value.
 */
package com.zalsavex.renter.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	
	public static JSONArray getJsonArray(JSONObject json,String key,JSONArray defaultValue){
		JSONArray jsonArray = defaultValue;
		try {
			if(json.has(key)){
				jsonArray = json.getJSONArray(key);
			}
		} catch (Exception e) {
			// A value of the wrong type, such as a string where an array is expected, ends up
			// here. A null json also ends up here, because has() throws on it. In both cases the
			// default is returned.
			e.printStackTrace();
		}
		return jsonArray;
		
	}
	
	public static JSONObject getJsonJsonObject(JSONObject json,String key,JSONObject defaultValue){
		JSONObject jsonObject = defaultValue;
		try {
			if(json.has(key)){
				jsonObject = json.getJSONObject(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
		
	}

	public static String getJsonString(JSONObject json,String key,String defaultValue){
		String result = defaultValue;
		try {
			if(json.has(key)){
				result = json.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	public static Object getJsonObject(JSONObject json,String key,Object defaultValue){
		Object result = defaultValue;
		try {
			if(json.has(key)){
				result = json.get(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}

	public static int getJsonInt(JSONObject json,String key,int defaultValue){
		int result = defaultValue;
		try {
			if(json.has(key)){
				result = json.getInt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	public static double getJsonDouble(JSONObject json,String key,double defaultValue){
		double result = defaultValue;
		try {
			if(json.has(key)){
				result = json.getDouble(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
}
