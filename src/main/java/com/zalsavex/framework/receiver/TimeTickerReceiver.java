/*
 * Logs the current wall-clock time each time a broadcast reaches this receiver, using the default
 * locale's short date and time style.
 */
package com.zalsavex.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

public class TimeTickerReceiver extends BroadcastReceiver {
	public static final String TAG = "XuanFeng.TimeTickerReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Current Time:" + DateFormat.getInstance().format(new Date(System.currentTimeMillis())));
	}
}
