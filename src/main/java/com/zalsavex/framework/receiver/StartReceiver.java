/*
 * Handles storage media broadcasts: on unmount it shows a short toast and ends the whole process,
 * and on mount it only logs.
 */
package com.zalsavex.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Reacts to media mount and unmount broadcasts
 * 
 */
public class StartReceiver extends BroadcastReceiver {

	public static final String TAG = "ValentineClock.StartReceiver";
	public void onReceive (final Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, intent.getAction());
		if(action.equals("android.intent.action.MEDIA_UNMOUNTED")){
			 Toast.makeText(context, "Media UnMounted", Toast.LENGTH_SHORT).show();
			 // System.exit(0) stops every component running in this process, not just this
			 // receiver.
			 System.exit(0);
		}else if(action.equals("android.intent.action.MEDIA_MOUNTED")){
			Log.d(TAG, "ValentineClock Start");
		}
	}
}
