// Stand-in for the map SDK's engine manager. There is no key server: init accepts any non-empty key
// and so never reports a network or key error to the listener.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return key != null && key.length() > 0;
	}
}
