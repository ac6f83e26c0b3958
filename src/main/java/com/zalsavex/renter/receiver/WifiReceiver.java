/*
 * On each broadcast it reads the current Wi-Fi state and records in the RenterUtil singleton
 * whether Wi-Fi is connected.
 */
package com.zalsavex.renter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalsavex.renter.util.RenterUtil;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = connManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// Any state other than CONNECTED, including CONNECTING, counts as no Wi-Fi.
		if (NetworkInfo.State.CONNECTED == wifiState) {
			Log.i("connManager", "WIFI网络已连接");
			RenterUtil.getInstance().setWifi(true);
		} else {
			RenterUtil.getInstance().setWifi(false);
		}
	}

}
