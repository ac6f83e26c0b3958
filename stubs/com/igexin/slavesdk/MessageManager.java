// Stand-in for the push SDK's MessageManager. It connects to no push server: pushes reach the app
// only as the broadcast PushMsgReceiver handles, sent by whoever runs or tests the app.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {

	private static final MessageManager instance = new MessageManager();
	private Context context;

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		this.context = context.getApplicationContext();
	}
}
