/*
 * Static helpers for the renter app: formatting the current time and server dates, sending Google
 * Analytics events and screen views, loading saved preferences into RenterUtil, stripping HTML
 * tags, handling a stored push message, and reading the app version name. The push helpers share
 * the "PushMSG" preferences file. checkPush reads the stored message, may open a screen, and then
 * calls clearPush. getPushBadge reads aps.badge from the same stored JSON, so it returns 0 once
 * checkPush has cleared it.
 */
package com.zalsavex.renter.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.renter.activity.HouseInfoActivity;
import com.zalsavex.renter.view.HouseListActivity;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OdsUtil {
	public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATEFORMAT1 = "yyyy-MM-dd HH:mm";
	public static final String DATEFORMAT2 = "yyyy-MM-dd ";
	public static ArrayList<String> scanList = new ArrayList<String>();
	public static String PushDeviceid = null;

	@SuppressLint("SimpleDateFormat")
	public static String getSystemDate(String format){
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(new Date());
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getInternetDate(String type,String net){
		// The output formatter keeps the default time zone, so a UTC time is shifted to local
		// time: 10:00Z shows as 18:00 in a zone eight hours ahead.
		SimpleDateFormat df = new SimpleDateFormat(type);
		System.out.println("date============="+net);
		// tryParse returns null when the text does not match the pattern; the text is then
		// returned as it came.
		Date date = new DateParser().tryParse(net);
		return date == null ? net : df.format(date);
	}
	
	/** An updateTime written as DATEFORMAT, shown as DATEFORMAT2; text in another form is shown as it came. */
	@SuppressLint("SimpleDateFormat")
	public static String getUpdateDate(String net){
		// The ParsePosition form of parse returns null instead of throwing when the text does not
		// match, which is what lets the fallback work. Extra text after the seconds is ignored.
		Date date = new SimpleDateFormat(DATEFORMAT).parse(net, new ParsePosition(0));
		// DATEFORMAT2 ends with a space, so every reformatted result carries a trailing space.
		return date == null ? net : new SimpleDateFormat(DATEFORMAT2).format(date);
	}
	
	static class DateParser{

		/**
		 * Quoted 'T' and 'Z' are matched as literal characters; the parser reads the time as UTC,
		 * which the trailing Z marks.
		 */
		String formatString = "yyyy-MM-dd'T'HH:mm:ss'Z'";

		Date tryParse(String dateString){

			Date date = null;
			try{

				// A new formatter is built on each call, so no parser state carries over from one
				// call to the next.
				SimpleDateFormat utc = new SimpleDateFormat(formatString);
				utc.setTimeZone(TimeZone.getTimeZone("UTC"));
				// When the text does not match the pattern, parse(String) throws ParseException.
				// It is caught below, and the method returns null.
				date =  utc.parse(dateString);

			}catch (ParseException e){

				e.printStackTrace();
			}
			return date; 
		}
	}	
	
	  /**
	   * The category argument is passed to getTracker as the tracker ID, not used as the event
	   * category. The event is sent with category "event", the given action, label "event" and no
	   * value.
	   */
	  public static void sendEventToGoogle(Context mContext, String eventAction,
	            String category) {

	        Tracker t = GoogleAnalytics.getInstance(mContext)
	                .getTracker(category);
	        t.send(MapBuilder.createEvent("event", eventAction, "event", null)
	                .build());

	    }
	  
	    public static void sendPageToGoogle(Context mContext, String eventAction,
	            String category) {

	        Tracker tracker = GoogleAnalytics.getInstance(mContext)
	                .getTracker(category);
	        // The screen name set here stays on this tracker, so later hits from it also carry
	        // this name.
	        tracker.set(Fields.SCREEN_NAME, eventAction);
	        tracker.send(MapBuilder.createAppView().build());

	    }
	    
	    /**
	     * Besides answering the question, this loads the current city, the device ID and the
	     * picture switch (default true) from preferences into the RenterUtil singleton. History
	     * counts as present whenever the Glance_SearchHistory key exists, even if its value is
	     * empty.
	     */
	    public static boolean hasSearchHistory(Context mContext) {
			boolean isHasHistory = false;
			SharedPreferences prefs = mContext.getSharedPreferences(
					"com.zalsavex.renter.remoteinterface", mContext.MODE_PRIVATE);
			String currentCity = prefs.getString("currentCity", null);
			Boolean pic = prefs.getBoolean("pictureSwitch", true);
			String deviceId = prefs.getString("deviceId", null);
			RenterUtil.getInstance().setCurrentCity(currentCity);
			RenterUtil.getInstance().setDeviceId(deviceId);
			RenterUtil.getInstance().setPictureSwitch(pic);
			SharedPreferences mySharedPreferences = mContext
					.getSharedPreferences("Glance_SearchHistory",
							mContext.MODE_PRIVATE);
			String history = mySharedPreferences.getString(
					"Glance_SearchHistory", null);
			if (history != null) {
				isHasHistory = true;
			}
			return isHasHistory;
		}
	    
	    public static String removeAllHtmlTag(
		        String str) { 
		      // The class [^<|^>] also excludes '|' and '^', so a tag containing either character
		      // is left in place.
		      String regEx_script = "<[^<|^>]*>"; // 匹配HTML标签的正则表达式  
		      String regEx_p = "<p>";
		      StringBuffer sb = new StringBuffer();  
		      // Only a bare lowercase <p> becomes a newline, and this happens before other tags
		      // are removed. For example, "<p>a</p><p>b" becomes "\na\nb".
		      sb.append(str.replaceAll(regEx_p, "\n"));  
		      Pattern p_script = Pattern.compile(regEx_script);  
		      Matcher m_script = p_script.matcher(sb.toString());  
		      sb = new StringBuffer();  
		      sb.append(m_script.replaceAll(""));  
		        return sb.toString();  
		    } 
	    
	    /**
	     * Only type "6" with a non-empty val and type "7" open a screen, and the message they open is
	     * cleared; any other type reports no push.
	     */
	    public static boolean checkPush(Context context) {
			boolean isPush = false;
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("PushMSG", 0);
			String jsonString = mySharedPreferences.getString("PushMSG", null);
			try {
				if (jsonString != null) {
					JSONObject json = new JSONObject(jsonString);
					String type =  JsonUtil.getJsonString(json,"type",
							"default");
					if ("6".equals(type)) {
						String val =  JsonUtil.getJsonString(json,"val","");
						// Returning here skips clearPush, so a type "6" message with an empty val
						// stays stored.
						if(val.length()==0){
							return isPush;							
						}
						Intent intent = new Intent(context,
								HouseInfoActivity.class);
						intent.putExtra("type", 2);
						intent.putExtra("val", val);
						context.startActivity(intent);
						isPush = true;
					} else if ("7".equals(type)) {
						Intent intent = new Intent(context, HouseListActivity.class);
						intent.putExtra("type", 1);
						context.startActivity(intent);
						isPush = true;
					} else if ("default".equals(type)) {
						 isPush = false;
					}

				}
			} catch (Exception ex) {
				// A malformed stored string lands here. isPush stays false, so the message is not
				// cleared.
				Log.e("pushError", ex.getMessage());
			}
			if (isPush)
				clearPush(context);
			return isPush;
		}
	    
	    /**
	     * Expects the stored message to hold an "aps" object with an integer "badge". If either is
	     * missing, the exception is caught and 0 is returned.
	     */
	    public static int getPushBadge(Context context) {
			int badge = 0;
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("PushMSG", 0);
			String jsonString = mySharedPreferences.getString("PushMSG", null);
			try {
				if (jsonString != null) {
					JSONObject json = new JSONObject(jsonString);
					JSONObject aps = json.getJSONObject("aps");
					badge = aps.getInt("badge");
				}
			} catch (Exception ex) {
				Log.e("pushError", ex.getMessage());
			}
			return badge;
		}
	    
	    public static void clearPush(Context context) {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("PushMSG", 0);
			Editor editor = mySharedPreferences.edit();
			// clear() removes every key in the PushMSG file, not only PushMSG. commit() writes
			// synchronously before returning.
			editor.clear();
			editor.commit();
		}
	    
	    public static String getAppVersion(){
	    	// Looks up the versionName of this app's own package through the application context
	    	// from BaseApplication. If the lookup fails, the method returns null.
	    	Context context = BaseApplication.getInstance().getApplicationContext();
	    	String version = null;
	    	try {
	    		version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return version;
	    	
	    }
}
