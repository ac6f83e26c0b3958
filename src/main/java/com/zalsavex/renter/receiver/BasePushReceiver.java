/*
 * Handles push-service broadcasts and turns pushed JSON into a status-bar notification, leaving
 * its look and target to subclasses. onReceive dispatches on the integer "action" extra: a payload
 * is stored in private preferences and announced through the event service, while a client id is
 * kept in OdsUtil and bound to the server. Only a payload then goes on to analysis, which pulls
 * type, url and aps.alert from the JSON. analysis then calls showNotified, which builds the
 * notification from the subclass's intent, view, id, icon and title hooks.
 */
package com.zalsavex.renter.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.remoteinterface.RemoteServerConstant;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.OdsUtil;

import org.json.JSONObject;

public abstract class BasePushReceiver
        extends BroadcastReceiver {
    /**
     * Serves both as the preferences file name and as the key under which the last payload is
     * stored.
     */
    public static final String PushMSG = "PushMSG";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null unless action 10001 brings a payload, so analysis at the end runs only in
        // that case.
        String msg = null;
        Bundle bundle = intent.getExtras();
        intent.getAction();

        // getInt returns 0 when "action" is absent, which falls to default and does nothing.
        switch (bundle.getInt("action")) {
            case 10001:
                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {
                    // Decoded with the platform default charset.
                    msg = new String(payload);
                    Log.d("PushReceiver", "Got Payload:" + msg);

                    if (msg != null) {
                        // 获取到服务器推送信息
                        SharedPreferences sf = context.getSharedPreferences(PushMSG, Context.MODE_PRIVATE);
                        // commit writes synchronously, so the message is stored before the event
                        // below is signalled and listeners can read it from the preferences.
                        sf.edit().putString(PushMSG, msg).commit();
                        EventService event = (EventService) ServiceManager.getInstance().getService("com.brotherly.framework.event.EVENT");
                        event.signEvent(RemoteServerConstant.RemoteServer_Receive_Notification, null, null);
                    }
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                System.out.println("cid == " + cid);
                // The client id is kept in the static OdsUtil.PushDeviceid and then sent with the
                // app version through bindDeviceForPush.
                OdsUtil.PushDeviceid = cid;

                RemoteServerService rs = (RemoteServerService) ServiceManager.getInstance().getService(
                        "com.zalsavex.renter.remoteinterface");
                rs.bindDeviceForPush(OdsUtil.getAppVersion(), OdsUtil.PushDeviceid);
                break;

            case 10004:
                bundle.getString("cell");
                break;

            default:
                break;
        }
        if (!TextUtils.isEmpty(msg)) {
            analysis(context, msg);
        }
    }

    /**
     * Subclasses may override this to supply a sound; null leaves the sound field unset.
     */
    public Uri getSoundUri(Context context) {
        return null;
    }

    /**
     * Returning null makes showNotified build a standard notification with title and text instead
     * of a custom layout.
     */
    public abstract RemoteViews getNotificationView(Context context, int type, String url);

    public abstract Intent getNotificationIntent(Context context, int type, String url);

    public abstract int getNotificationID();

    public abstract int getNotificationIconResId();

    public abstract String getNotificationTitle(Context context);

    /**
     * Fields absent from the JSON keep their defaults (type -1, url null); nothing is posted
     * unless aps.alert exists, and malformed JSON is only logged. Example:
     * {"type":2,"url":"u","aps":{"alert":"hi"}} shows "hi" with type 2 and url u.
     */
    public void analysis(Context context, String data) {
        int type = -1;
        String url = null;

        try {
            JSONObject object = new JSONObject(data);
            if (object.has("type")) {
                type = object.getInt("type");
            }
            if (object.has("url")) {
                url = object.getString("url");
            }
            if (object.has("aps")) {
                JSONObject notification = object.getJSONObject("aps");
                if (notification.has("alert")) {
                    String msg = notification.getString("alert");
                    showNotified(context, type, url, getNotificationID(), msg);
                }
            }
        } catch (Exception e) {
            Log.w("PushReceiver", "Bad payload:" + data, e);
        }
    }

    /**
     * Extras put into the notification intent so the opened activity can tell it came from a push
     * and read its type and url.
     */
    public static final String INTENT_FLAG_PUSH = "intent_flag_push";
    public static final String INTENT_FLAG_TYPE = "intent_flag_type";
    public static final String INTENT_FLAG_URL = "intent_flag_url";

    @SuppressWarnings("deprecation")
    private void showNotified(Context context, int type, String url, int id, String msg) {
        Intent intent = getNotificationIntent(context, type, url);
        if (intent != null) {
            intent.putExtra(INTENT_FLAG_PUSH, true);
            intent.putExtra(INTENT_FLAG_TYPE, type);
            intent.putExtra(INTENT_FLAG_URL, url);
        }

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification of the app is removed before the new one is posted, so at most one
        // from here is shown at a time.
        manager.cancel(getNotificationID());
        manager.cancelAll();
        System.out.println();
        // The request code is the notification id, and FLAG_UPDATE_CURRENT replaces the extras of
        // a matching existing PendingIntent, so the latest type and url win.
        PendingIntent pintent = PendingIntent.getActivity(context, getNotificationID(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = getNotificationView(context, type, url);
        Notification notification;
        if (null != contentView) {
            notification = new Notification();
            notification.icon = getNotificationIconResId();
            notification.tickerText = msg;
            notification.when = System.currentTimeMillis();
            notification.contentView = contentView;
            notification.contentIntent = pintent;
        } else {
            notification = new Notification(getNotificationIconResId(), msg,
                    System.currentTimeMillis());
            String title = getNotificationTitle(context);
            // Falls back to ApplicationInfo.name when the subclass gives no title.
            if (title == null) {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    title = applicationInfo.name;
                }
            }
            notification.setLatestEventInfo(context, title, msg, pintent);
        }

        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Uri sound = getSoundUri(context);
        if (sound != null) {
            notification.sound = sound;
        }
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        System.out.println("showNotified++++++++++++  " + intent.getStringExtra(INTENT_FLAG_URL));
        // Posted under the id passed in, which analysis takes from getNotificationID.
        manager.notify(id, notification);
    }
}
