/*
 * Supplies the app's notification details to BasePushReceiver: the standard layout with the app
 * name as title, the push drawable as icon and fixed id 1001. A tap opens LoadingActivity,
 * whatever the type or url.
 */
package com.zalsavex.renter.receiver;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalsavex.renter.R;
import com.zalsavex.renter.view.LoadingActivity;

public class PushMsgReceiver extends BasePushReceiver {

    public static final int NOTIFY_ID = 1001;

    @Override
    public RemoteViews getNotificationView(Context context, int type, String url) {
        return null;
    }

    @Override
    public Intent getNotificationIntent(Context context, int type, String url) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // CLEAR_TOP with SINGLE_TOP reuses a running LoadingActivity instead of stacking a new
        // one; NEW_TASK is required when starting from a receiver context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public int getNotificationID() {
        return NOTIFY_ID;
    }

    @Override
    public int getNotificationIconResId() {
        return R.drawable.push;
    }

    @Override
    public String getNotificationTitle(Context context) {
        return context.getResources().getString(R.string.app_name);
    }
}
