/*
 * Callback that ConnectedReceiver forwards each connectivity broadcast to.
 */
package com.selravex.android.net;

import android.content.Context;
import android.content.Intent;

public interface ConnectionListener {

	public void onReceive( Context context, Intent intent );
	
}
