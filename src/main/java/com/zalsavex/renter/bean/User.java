/*
 * Holds one user's account, device and version data as a Serializable bean, with helpers that turn
 * a portrait Bitmap into Base64 PNG text and back. The JSON pair is asymmetric: toJSONString
 * writes only LastAccess and the Others map, while parseJSONString builds a fresh User stamped
 * with the current time.
 */
package com.zalsavex.renter.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
	private static final long serialVersionUID = 3453767062123551141L;

	public String userId = "test"; //用户id
	public String userName; //用户昵称
	public String userTelephone; //用户手机号
	public String userPassword; //用户密码
	public String PostName; //职位
	public String OrgName;//所属组织
	public String userCode ;
	public long LastAccess;
	public int VersionCode; //当前最新版本code
	/**
	 * Free-form extra key/value pairs; toJSONString copies every entry into a nested "others"
	 * object, so an empty map yields {}.
	 */
	public Map<String, String> Others = new HashMap<String, String>();
	public String UserAgent;
	public String Device;
	public String DevicePlatform;
	public String IMEI;
	public String IMSI;
	public boolean appUpdate = true;

	/**
	 * Decodes Base64 text to bytes and lets BitmapFactory build the image, which comes back null
	 * when the bytes aren't a decodable image.
	 */
	public Bitmap unbase64Portrait(String portrait) {
		byte[] bytes = Base64.decode(portrait, Base64.DEFAULT);
		Bitmap portrait_image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return portrait_image;
	}

	/**
	 * Returns null for a null bitmap or when compression throws; PNG is lossless, so the quality
	 * of 100 has no effect.
	 */
	public String base64Portrait(Bitmap portraitimage) {
		String portrait = null;
		if (portraitimage != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			try {
				portraitimage.compress(Bitmap.CompressFormat.PNG, 100, output);
				// Closing a ByteArrayOutputStream keeps its buffer, so toByteArray after close
				// still returns the PNG bytes.
				output.close();
				portrait = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return portrait;
	}

	public static User parseJSONString(JSONObject jsonobject) throws JSONException {
		User user = new User();

		user.LastAccess = System.currentTimeMillis();

		return user;
	}

	public static String toJSONString(User user) throws JSONException {
		JSONObject items = new JSONObject();

		// For example, LastAccess 5 and Others {a=b} give {"last_access":5,"others":{"a":"b"}}.
		items.put("last_access", user.LastAccess);

		JSONObject others = new JSONObject();

		for (Map.Entry<String, String> entry : user.Others.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			others.put(key, value);
		}

		items.put("others", others);

		return items.toString();
	}

}
