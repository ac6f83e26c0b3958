/*
 * Sends push broadcasts to the app and checks what follows. A payload is stored in the PushMSG
 * preferences and shown as a notification. Tapping that notification starts the app at the named
 * house, and a later plain start goes back to the search screen. A client id is bound on
 * StubServer with an empty device value, and after login that value becomes the phone number. push
 * sends and pumps, and start launches LoadingActivity and waits for the screen it moves on to.
 */
package com.zalsavex.renter.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.Platform;
import com.zalsavex.renter.R;
import com.zalsavex.renter.activity.HouseInfoActivity;
import com.zalsavex.renter.activity.SearchHouseActivity;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.LoadingActivity;
import com.zalsavex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushMsgReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void push(String key, Object value) {
		// A String value is sent with action 10002 and a byte array with action 10001, in both
		// cases under the given key.
		Intent i = new Intent("com.igexin.sdk.action.PUSH").putExtra("action", value instanceof String ? 10002 : 10001);
		app.sendBroadcast(value instanceof String ? i.putExtra(key, (String) value) : i.putExtra(key, (byte[]) value));
		// Pumping lets the receiver and any screen or notification it triggers run before the test
		// checks them.
		Platform.pump();
	}

	/** Starts the app as a tap would and waits for the screen it moves on to. */
	private static void start(Intent tap, Class<?> next) {
		Platform.launch(LoadingActivity.class, tap);
		// Waits on the topmost activity, since LoadingActivity moves on by itself.
		Platform.until(() -> next.isInstance(Platform.top()));
	}

	@Test
	public void payloadNotifiesAndItsTapOpensTheHouseOnce() throws Exception {
		// With a current city set, a plain start reaches SearchHouseActivity.
		RenterUtil.getInstance().setCurrentCity("北京");
		start(null, SearchHouseActivity.class);
		String msg = "{\"type\":6,\"val\":\"BJ0003\",\"aps\":{\"alert\":\"新房源\",\"badge\":1}}";
		push("payload", msg.getBytes("UTF-8"));
		// The payload is stored as it was sent, as UTF-8 text.
		assertEquals(msg, app.getSharedPreferences("PushMSG", 0).getString("PushMSG", null));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PushMsgReceiver.NOTIFY_ID);
		assertEquals("新房源", n.tickerText);
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().hasCategory(Intent.CATEGORY_DEFAULT));
		// Starting from the notification's saved intent opens the house the payload named, BJ0003.
		start(shadowOf(n.contentIntent).getSavedIntent(), HouseInfoActivity.class);
		Platform.until(() -> ((TextView) Platform.top().findViewById(R.id.house_code)).getText().toString().endsWith("BJ0003"));
		// A later plain start reaches the search screen again, so the house opens only once.
		start(null, SearchHouseActivity.class);
		// A type no launch routes doesn't hold the splash.
		push("payload", "{\"type\":3}".getBytes());
		start(null, SearchHouseActivity.class);
		// a payload that is no JSON leaves a warning
		push("payload", "新房源".getBytes("UTF-8"));
		// The receiver logs a payload that is not JSON as a warning under the tag PushReceiver.
		assertTrue(ShadowLog.getLogsForTag("PushReceiver").stream().anyMatch(l -> l.type == Log.WARN));
	}

	@Test
	public void clientIdIsBoundAndReboundAtLogin() {
		Platform.launch(LoadingActivity.class, null);
		push("clientid", "cid-push");
		// Before login the client id is bound with an empty device value.
		Platform.until(() -> "".equals(StubServer.device("cid-push")));
		((RemoteServerService) ServiceManager.getInstance().getService(RemoteServerService.description)).login("13800000000", "123456");
		// Logging in binds the same client id again, this time to the phone number.
		Platform.until(() -> "13800000000".equals(StubServer.device("cid-push")));
	}
}
