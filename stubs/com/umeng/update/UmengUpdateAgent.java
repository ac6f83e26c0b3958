// Stand-in for the update SDK's UmengUpdateAgent. There is no update server: update finds no
// newer version, so no dialog shows and the kept dialog listener is never called.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	static boolean autoPopup = true;
	static UmengDialogButtonListener dialogListener;

	public static void update(Context context) {
	}

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}
}
