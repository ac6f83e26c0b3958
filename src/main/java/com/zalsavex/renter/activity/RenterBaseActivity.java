/*
 * Base activity for renter screens that adds login gating, four locally stored JSON lists,
 * network-image placeholders and one-time guide overlays. Each list (collect, history, search
 * history, call) lives in its own SimpleStorage store, under a key equal to the store name. It is
 * kept as a JSON object whose "docs" array holds entries newest first. The add methods prepend and
 * trim, and the get methods parse the list back or fall back to an empty array. getInternetImg and
 * onServiceEvent share waitingImageView: a cache miss registers the view under its URL, and the
 * later download-success event fills and unregisters it. showGuide relies on hasShow, which
 * records the flag as it reads it.
 */
package com.zalsavex.renter.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalsavex.framework.BaseActivity;
import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.R;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.util.JsonUtil;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RenterBaseActivity extends BaseActivity
{
    /**
     * Guide types passed to showGuide; hasShow stores each as its decimal text, so GUIDE_CALL is
     * recorded under key "1".
     */
    public static final int GUIDE_FOLLOW = 0;
    public static final int GUIDE_CALL = 1;
    public static final int GUIDE_ADD_FOLLOW = 2;
    
    private static boolean isExit = false;
    public static final String Event_ModifyCity = "Event_ModifyCity";
    
    /**
     * Values for notifyUpdateView's type argument, choosing the disconnect layout or the no-data
     * layout.
     */
    public static final int TYPE_NO_WIFI = 0;
    public static final int TYPE_NO_DATA = 1;
    /** 异步加载网络图片队列 */
    public HashMap<String, ImageView> waitingImageView = new HashMap<String, ImageView>();
    /**
     * Each name is both the store that is opened and the single key written inside it, so each
     * store holds one serialized JSON string.
     */
    public static final String Glance_Collect = "Glance_Collect";
    public static final String Glance_History = "Glance_History";
    public static final String Glance_SearchHistory = "Glance_SearchHistory";
    public static final String Glance_Call = "Glance_Call";
    
    /**
     * Bound on old entries kept by addCollect, addHistory and addCall: the copy loop breaks after
     * index CacheCount, so 51 old entries plus the new one give at most 52.
     */
    public static final int CacheCount = 50;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        System.gc();
        super.onResume();
    }


    @Override
    protected void onStop()
    {
        System.gc();
        super.onStop();
    }


    /**
     * Treats a null telephone on the current user as logged out. It then launches LoginActivity
     * for result with the same requestCode, also passed as an extra, and returns false, so the
     * caller must continue in onActivityResult. Codes 300, 101 and 100 also show a notice toast.
     * When a telephone is present it returns true with no side effects.
     */
    protected boolean checkUserLogin(boolean withaction, int requestCode)
    {
        if (((BaseApplication) this.getApplication()).getCurrentUser().userTelephone == null)
        {
            if (requestCode == 300 || requestCode == 101 || requestCode == 100)
            {
                Toast.makeText(this, R.string.label_follow_notify, Toast.LENGTH_SHORT).show();
            }

            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("requestCode", requestCode);
            startActivityForResult(i, requestCode);
            return false;
        }
        else
        {
            return true;
        }
    }


    protected boolean isBeiJing()
    {
        return RenterUtil.getInstance().isBeiJing();
    }


    protected String getUserTelephone()
    {
        return ((BaseApplication) this.getApplication()).getCurrentUser().userTelephone;
    }

    /**
     * Prepends obj, stamped with today's date in "createtime" (overwriting any existing value), to
     * the stored collect list. No id check is made, so collecting the same item twice stores two
     * entries. On JSONException it prints the trace and writes nothing.
     */
    public void addCollect(JSONObject obj){
        SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_Collect);
        String collectStr = storage.get(Glance_Collect);
        try{
            JSONObject miJson;
            obj.put("createtime", OdsUtil.getSystemDate("yyyy-MM-dd "));
            // A null string means nothing has been stored yet, so a fresh {"docs":[obj]} is built
            // instead of parsing.
            if(collectStr != null){
                JSONObject objJson = new JSONObject(collectStr);
                JSONArray docs = objJson.getJSONArray("docs");
                JSONArray temp = new JSONArray();
                temp.put(obj);

                // Copies old entries after the new one. With 60 stored, indices 0 to 50 are copied
                // and the loop breaks, so 51 are kept and the oldest 9 are dropped.
                for(int i=0; i<docs.length(); i++){
                	temp.put(docs.get(i));
                	if(i>=CacheCount)
                		break;
                }
                objJson.put("docs", temp); 
                miJson = objJson;
            }
            else{
                JSONObject newJson = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(obj);
                newJson.put("docs", array);
                miJson = newJson;
            }
            // The whole store is cleared and rewritten with one key, because the list is saved as
            // a single serialized string.
            storage.clear();
            storage.put(Glance_Collect, miJson.toString());
            storage.close();
            storage.commit();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same prepend-and-trim as addCollect, applied to the viewing-history store with the same
     * CacheCount bound.
     */
    public void addHistory(JSONObject obj){
        SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_History);
    	String historyStr = storage.get(Glance_History);
        try{
            JSONObject miJson;
            obj.put("createtime", OdsUtil.getSystemDate("yyyy-MM-dd "));
            if(historyStr != null){
                JSONObject objJson = new JSONObject(historyStr);
                JSONArray docs = objJson.getJSONArray("docs");
                JSONArray temp = new JSONArray();
                temp.put(obj);

                for(int i=0; i<docs.length(); i++){
                	temp.put(docs.get(i));
                	if(i>=CacheCount)
                		break;
                }
                objJson.put("docs", temp); 
                miJson = objJson;
            }
            else{
                JSONObject newJson = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(obj);
                newJson.put("docs", array);
                miJson = newJson;
            }
            storage.clear();
            storage.put(Glance_History, miJson.toString());
            storage.close();
            storage.commit();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same as addHistory but for search history, with a fixed cap instead of CacheCount.
     */
    public void addSearchHistory(JSONObject obj){
        SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_SearchHistory);
    	String historyStr = storage.get(Glance_SearchHistory);
        try{
            JSONObject miJson;
            obj.put("createtime", OdsUtil.getSystemDate("yyyy-MM-dd "));
            if(historyStr != null){
                JSONObject objJson = new JSONObject(historyStr);
                JSONArray docs = objJson.getJSONArray("docs");
                JSONArray temp = new JSONArray();
                temp.put(obj);

                for(int i=0; i<docs.length(); i++){
                	temp.put(docs.get(i));
                	// Breaking at index 18 copies at most 19 old entries, so the list holds at
                	// most 20 including the new one.
                	if(i==18)
                		break;
                }
                objJson.put("docs", temp); 
                miJson = objJson;
            }
            else{
                JSONObject newJson = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(obj);
                newJson.put("docs", array);
                miJson = newJson;
            }
            storage.clear();
            storage.put(Glance_SearchHistory, miJson.toString());
            storage.close();
            storage.commit();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same as addCollect for the call list, trimmed by CacheCount.
     */
    public void addCall(JSONObject obj){
        SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_Call);
        String collectStr = storage.get(Glance_Call);
        try{
            JSONObject miJson;
        	obj.put("createtime", OdsUtil.getSystemDate("yyyy-MM-dd "));
            if(collectStr != null){
                JSONObject objJson = new JSONObject(collectStr);
                JSONArray docs = objJson.getJSONArray("docs");
                JSONArray temp = new JSONArray();
                temp.put(obj);

                for(int i=0; i<docs.length(); i++){
                	temp.put(docs.get(i));
                	if(i>=CacheCount)
                		break;
                }
                objJson.put("docs", temp); 
                miJson = objJson;
            }
            else{
                JSONObject newJson = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(obj);
                newJson.put("docs", array);
                miJson = newJson;
            }
            storage.clear();
            storage.put(Glance_Call, miJson.toString());
            storage.close();
            storage.commit();
        }				
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing stored value, unparsable text or an absent "docs" all land in
     * the catch and give an empty array.
     */
    public JSONArray getCollect() {	
        JSONArray jsonArray = null;
        JSONObject json;
        try {
            SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_Collect);
            String content = storage.get(Glance_Collect);
            storage.close();
            json = new JSONObject(content);
            jsonArray = json.getJSONArray("docs");
        } catch (Exception e) {
            Log.i("Renter", "collect is null");
            jsonArray = new JSONArray();
        }
        return jsonArray;    	
    }

	/**
	 * Collects the ids of all stored items into a map and looks up obj's id. Items lacking "id"
	 * fall back to the same default as obj, so an obj without an id matches any stored item that
	 * also lacks one. A JSONException while reading items yields false.
	 */
	public boolean isCollect(JSONObject obj) {
		boolean iscollect = false;
		try {
            JSONArray docs = getCollect();
            HashMap<String , String> idlist = new HashMap<String,String>();
            for(int i=0; i< docs.length(); i++){
        			JSONObject item = docs.getJSONObject(i);
      			  String id = JsonUtil.getJsonString(item, "id", "");
      			  idlist.put(id, "");
            }
            String objid = JsonUtil.getJsonString(obj, "id", "");
            iscollect = !(idlist.get(objid) == null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return iscollect;
	}
    
    /**
     * Rebuilds the collect list without every entry whose id equals obj2del's, keeping the order,
     * and rewrites the store. This also removes duplicates left by repeated addCollect calls. It
     * returns false only when a JSONException stops it before storage is opened. Deleting an
     * absent id rewrites the same list and returns true.
     */
    public boolean delCollect(JSONObject obj2del){
    	try {
                String objid = JsonUtil.getJsonString(obj2del, "id", "");
    		JSONArray docs = getCollect();
			JSONArray temp = new JSONArray();
			for (int i=0; i<docs.length(); i++){
				JSONObject item = docs.getJSONObject(i);
					String id = JsonUtil.getJsonString(item, "id", "");
					if(!id.equals(objid)){
						temp.put(item);
					}
			}
						
			JSONObject json = new JSONObject();
			json.put("docs", temp);
	            SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_Collect);
	            storage.clear();
	            storage.put(Glance_Collect, json.toString());
	            storage.close();
	            storage.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }
    
    /**
     * Reads the history list the same way as getCollect, giving an empty array on any failure.
     */
    public JSONArray getHistory() {	
        JSONArray jsonArray = null;
        JSONObject json;
        try {
            SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_History);
            String content = storage.get(Glance_History);
            storage.close();
            
            json = new JSONObject(content);
            jsonArray = json.getJSONArray("docs");
        } catch (Exception e) {
            Log.i("Renter", "history is null");
            jsonArray = new JSONArray();
        }
        return jsonArray;    	
    }
    
    
    /**
     * Same read-or-empty pattern for the search history store.
     */
    public JSONArray getSearchHistory() {	
        JSONArray jsonArray = null;
        JSONObject json;
        try {
            SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_SearchHistory);
            String content = storage.get(Glance_SearchHistory);
            storage.close();
            
            json = new JSONObject(content);
            jsonArray = json.getJSONArray("docs");
        } catch (Exception e) {
            Log.i("Renter", "searchHistory is null");
            jsonArray = new JSONArray();
        }
        return jsonArray;    	
    }
    
    /**
     * Same read-or-empty pattern for the call store.
     */
    public JSONArray getCall() {	
        JSONArray jsonArray = null;
        JSONObject json;
        try {
            SimpleStorage storage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(Glance_Call);
            String content = storage.get(Glance_Call);
            storage.close();
            
            json = new JSONObject(content);
            jsonArray = json.getJSONArray("docs");
        } catch (Exception e) {
            Log.i("Renter", "call is null");
            jsonArray = new JSONArray();
        }
        return jsonArray;    	
    }
    
    /**
     * Clears container and fills it with the layout chosen by type, stretched to fill it. It
     * returns the container itself, not the inflated view.
     */
    protected View notifyUpdateView(RelativeLayout container, int type) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = null;
        if (type == TYPE_NO_DATA) {
            v = inflater.inflate(R.layout.no_data, null);
        }
        else if (type == TYPE_NO_WIFI) {
            v = inflater.inflate(R.layout.disconnect_internet, null);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        v.setLayoutParams(lp);
        container.addView(v);
        return container;
    }


    /**
     * Removes whatever notifyUpdateView placed there, leaving the container empty for fresh
     * content.
     */
    protected void notifyClearNotifyView(ViewGroup container) {
        container.removeAllViews();
    }

    /**
     * HTML tags are stripped from any RemoteServer.JsonResponse before the id checks, so this
     * happens for every event. For the image-success event, param1 is the original URL used as the
     * waitingImageView key and param2 is the local file path. UI work is posted with
     * runOnUiThread.
     */
    @Override
    protected void onServiceEvent(String id, final Object param1, final Object param2)
    {
        if (param2 != null && (param2 instanceof RemoteServer.JsonResponse))
        {
            RemoteServer.JsonResponse r = (RemoteServer.JsonResponse) param2;
            if (r.response != null)
            {
                r.response = OdsUtil.removeAllHtmlTag(r.response);
            }
        }
        
        if ( id.equals("Activity_Event_Internet_Resource_Request_Success") )
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                	String oriPath = (String)param1;
                    Bitmap i = BitmapFactory.decodeFile((String)param2);
                    ImageView imgView = waitingImageView.get(oriPath);
                    if ( i != null && imgView != null)
                    {
                        imgView.setImageBitmap(i);
                    }
                    // The URL entry is dropped whether or not a bitmap was set, so each success
                    // event consumes its waiting view.
                    waitingImageView.remove(oriPath);
                }
            });
        }
        else if ("RemoteServer_Event_RemoteServer_Error".equals(param1))
        {
            // This case is matched on param1 rather than id: a remote-server error shows a short
            // network toast and closes any progress dialog.
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(RenterBaseActivity.this, "网络不给力~", Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                }
            });
        }
            
    }

    /**
     * Unregisters v so that a later success event will not set its image. It stops at the first
     * match, breaking right after remove, because continuing to iterate the key set after removing
     * would throw ConcurrentModificationException.
     */
    public void removeWaitImageFromQueue(ImageView v){
        if(waitingImageView.containsValue(v)){
        	for(String key : waitingImageView.keySet()){
        		ImageView vv = waitingImageView.get(key);
        		if(v == vv){
        			waitingImageView.remove(key);
        			break;
        		}
        	}
        }
    }
     
    /**
     * Shows a cached image at once or queues v for the download result. Downloading is allowed on
     * wifi, and otherwise only when the picture switch is on. Passing -1 as defaultImage means no
     * placeholder.
     */
    public void getInternetImg(String imageurl, ImageView v, int defaultImage) {
        if (imageurl == null) return;
        // Drops any earlier waiting entry for this URL. The map holds one view per URL, so a later
        // call with the same URL replaces the earlier view.
        waitingImageView.remove(imageurl);
        final String cachePath = internetResourceDownload(imageurl, RenterUtil.getInstance().getWifi() ? true : RenterUtil.getInstance().getPictureSwitch());
        if (cachePath != null)
        {
            final Bitmap i = BitmapFactory.decodeFile(cachePath);
            // If decoding fails and defaultImage is -1, setImageBitmap(null) clears the view.
            if ( i == null && defaultImage != -1)
            {
                v.setImageResource(defaultImage);
            }else {
                v.setImageBitmap(i);
            }
        }
        else {
            if (defaultImage != -1)
            {
                v.setImageResource(defaultImage);
                v.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // Registering under the URL lets onServiceEvent fill v when the success event for this
            // URL arrives.
            waitingImageView.put(imageurl, v);
        }
 
    }
    
    
	/**
	 * Shows a full-window image overlay for type only once. hasShow both checks and records the
	 * flag, so the guide is marked as seen before it is displayed.
	 */
	protected void showGuide(int type) {
		if (hasShow(type))
			return;
		else{
			int resId = -1;
			switch (type) {
			case GUIDE_FOLLOW:
				resId = R.drawable.guide_follow;
				break;
			case GUIDE_CALL:
				resId = R.drawable.guide_call;
				break;
			case GUIDE_ADD_FOLLOW:
				resId = R.drawable.guide_add_follow;
				break;
			default:
				break;
			}
			Window w = this.getWindow();
			final ImageView v = new ImageView(this);
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v.setImageResource(resId);
			// The drawable id doubles as the view id, so the touch handler can find the overlay
			// again through the window.
			final int vId = resId;
			v.setId(resId);
			// Hide the guide overlay on first touch
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						try {
							View vv = getWindow().findViewById(vId);
							if (vv != null) {
								vv.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Consuming every touch keeps taps on the overlay from reaching the views
					// beneath it while it is visible.
					return true;
				}
			});
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			// addContentView layers the overlay above the existing content without replacing it.
			w.addContentView(v, layoutParams);
		}
	}
	
	/**
	 * Returns true if the "startConfig" store already has a key for type. Otherwise it writes that
	 * key and returns false, so only the first call for each type returns false. Only the key's
	 * presence matters, not its value.
	 */
	protected boolean hasShow(int type) {
		SimpleStorage ss = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage("startConfig");
		if (ss.get("" + type) != null) {
			return true;
		} else {
			ss.begin();
			ss.put("" + type, "");
			ss.commit();
			return false;
		}
	}
}
