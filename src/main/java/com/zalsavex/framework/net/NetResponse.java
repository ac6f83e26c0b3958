/*
 * Result of an HTTP call: status code, decoded text, raw bytes, headers and extra info,
 * convertible to an org.json object.
 */
package com.zalsavex.framework.net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetResponse {
	
	public static final int OK = 200;
	public static final int ERROR = 0;
	
	public int code;	
	public String extraInfo ="";
	public Map<String,String> headers = new HashMap<>();
	
	public String result;
	public byte[] resultBytes;

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			// resultBytes is left out of the JSON. With org.json, putting a null result removes
			// the key instead of storing null.
			json.put("result", result);
			json.put("extraInfo", this.extraInfo);
			JSONObject headJson = new JSONObject();
			// A null header map gives an empty "headers" object.
			if(headers != null){
				for(Map.Entry<String,String> entry : headers.entrySet()){
					String key = entry.getKey();
					String value = entry.getValue();
					headJson.put(key, value);
				}
			}
			json.put("headers", headJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
