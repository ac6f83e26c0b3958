/*
 * Drives the account screens end to end against a stub server. It covers registering with the code
 * the server sends, logging in and being refused for bad input, and resetting or changing a
 * password. It also covers a code reply without a reason, the saved login, and following a search.
 * Static helpers act on whichever screen is on top, and Platform.pump runs after each click so its
 * effects land before the next step. The service host is brought up before each test, and every
 * screen is finished after it.
 */
package com.zalsavex.renter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.zalsavex.framework.app.BaseApplication;
import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.activity.FindPasswordActivity;
import com.zalsavex.renter.activity.LoginActivity;
import com.zalsavex.renter.activity.ModifyPasswordActivity;
import com.zalsavex.renter.activity.MoreActivity;
import com.zalsavex.renter.activity.RegisterAccountActivity;
import com.zalsavex.renter.activity.RegisterActivity;
import com.zalsavex.renter.bean.User;
import com.zalsavex.renter.remoteinterface.RemoteServer;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.HouseListActivity;
import com.zalsavex.stubserver.StubServer;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** The service host comes up before the first screen, as it does behind the splash. */
	@Before
	public void servicesUp() {
		Platform.pump();
	}

	/** No screen of this test stays to take the next test's events. */
	@After
	public void closeScreens() {
		// Only the top screen is finished, then pumped before looking again, so each finish takes
		// effect and the loop ends once no screen is left.
		for (Activity a; (a = Platform.top()) != null; Platform.pump()) {
			a.finish();
		}
	}

	/**
	 * Sets the text directly on the view with that id in the top screen; no key events are sent.
	 */
	static void type(int id, String text) {
		((TextView) Platform.top().findViewById(id)).setText(text);
	}

	static void click(int id) {
		Platform.top().findViewById(id).performClick();
		Platform.pump();
	}

	/**
	 * Waits until the top screen is an instance of the class, subclasses included.
	 */
	static void await(Class<? extends Activity> cls) {
		Platform.until(() -> cls.isInstance(Platform.top()));
	}

	static User user() {
		return BaseApplication.getInstance().getCurrentUser();
	}

	/**
	 * Reads the login the app saved in its RemoteServer_Rquest_Login preferences; null when the
	 * key is absent, as after logging off.
	 */
	static String saved(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("RemoteServer_Rquest_Login", Context.MODE_PRIVATE).getString(key, null);
	}

	/** On the login screen: types the login and waits until the first login screen has returned. */
	static void logIn(Activity first, String phone, String password) {
		type(R.id.telephone, phone);
		type(R.id.password, password);
		click(R.id.login);
		// The login screen passed in must be destroyed with result code 1. The current user and
		// the saved phone and password must then match what was typed.
		Platform.until(() -> first.isDestroyed());
		assertEquals(1, shadowOf(first).getResultCode());
		assertEquals(phone, user().userTelephone);
		assertEquals(phone, saved("user"));
		assertEquals(password, saved("password"));
	}

	/** From the login screen: registers the phone with the code the server sends; ends on a new login screen. */
	static Activity register(String phone) {
		// The starting login screen is kept so the final wait can tell it apart from the new login
		// screen the registration ends on.
		Activity first = Platform.top();
		click(R.id.register);
		type(R.id.telephone, phone);
		click(R.id.submit);
		await(RegisterAccountActivity.class);
		// The SMS code goes into the field with id password on the second registration screen.
		type(R.id.password, StubServer.smsCode(phone));
		click(R.id.submit);
		Platform.until(() -> Platform.top() instanceof LoginActivity && Platform.top() != first);
		return first;
	}

	@Test
	public void registerWithTheCodeTheServerSentThenLogIn() {
		Platform.launch(LoginActivity.class, new Intent().putExtra("searchAttention", 1));
		// Going to register and back to login must carry the searchAttention extra of 1 to the
		// login screen on top.
		click(R.id.register);
		click(R.id.login);
		assertEquals(1, Platform.top(LoginActivity.class).getIntent().getIntExtra("searchAttention", 0));
		// logIn waits on the original login screen returned here, not on the new one the
		// registration opened; the password is the SMS code the stub server sent.
		Activity first = register("13911110001");
		logIn(first, "13911110001", StubServer.smsCode("13911110001"));
	}

	@Test
	public void loginRefusesAMissingOrMalformedPhoneUnaskedAndAWrongPasswordWithTheServersReason() {
		Platform.launch(LoginActivity.class, null);
		type(R.id.password, "123456");
		click(R.id.login);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		// A ten-digit number is refused on the screen, and the absence of any dialog is what the
		// test takes as the server not being asked.
		type(R.id.telephone, "1380000000");
		click(R.id.login);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		type(R.id.telephone, "13800000000");
		type(R.id.password, "654321");
		click(R.id.login);
		// A well-formed number with a wrong password reaches the server, whose reason is shown as
		// the toast; the login screen stays on top and no user is set.
		Platform.until(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		Platform.top(LoginActivity.class);
		assertNull(user().userTelephone);
	}

	@Test
	public void resetThePasswordWithTheSmsCodeThenLogInWithTheNewOne() {
		Platform.launch(LoginActivity.class, null);
		Activity first = register("13911110002");
		click(R.id.foget_psd);
		type(R.id.telephone, "13911110002");
		click(R.id.button_ok);
		await(ModifyPasswordActivity.class);
		type(R.id.password, StubServer.smsCode("13911110002"));
		type(R.id.new_password, "newpass");
		click(R.id.button_ok);
		await(LoginActivity.class);
		logIn(first, "13911110002", "newpass");
		// the passwords and codes went in form bodies, not in the addresses
		assertFalse(StubServer.requests().matches("(?s).*[?&](password|code|newpass)=.*"));
		// and the registration, the new password and the login went over TLS
		assertFalse(StubServer.requests().matches("(?s)(.*\n)?/\\?[^\n]*(a=(register|login)&|step=resetpass).*"));
	}

	@Test
	public void modifyPasswordFromMoreFirstHasTheCodeSent() {
		// The current user's phone is set directly, without a login.
		user().userTelephone = "13800000000";
		// The code from before is kept so the test can see that reaching the modify screen made
		// the server send a new one.
		String before = StubServer.smsCode("13800000000");
		Platform.launch(MoreActivity.class, null);
		click(R.id.modify_psd);
		await(ModifyPasswordActivity.class);
		assertEquals("13800000000", Platform.top().getIntent().getStringExtra("telephone"));
		assertNotEquals(before, StubServer.smsCode("13800000000"));
	}

	@Test
	public void aCodeReplyWithoutAReasonIsToldAsAFailure() {
		user().userTelephone = "13800000000";
		RemoteServer.JsonResponse r = new RemoteServer.JsonResponse();
		// A reply header with status 0 and no reason field must still be shown as a failure on
		// each of the three screens.
		r.responseHeader = "{\"status\":0}";
		EventService events = (EventService) ServiceManager.getInstance().getService(EventService.description);
		for (Class<? extends Activity> c : Arrays.asList(RegisterActivity.class, FindPasswordActivity.class, MoreActivity.class)) {
			Platform.launch(c, null);
			// Toasts are cleared per screen so one left by the previous screen cannot end the
			// wait.
			ShadowToast.reset();
			// RegisterActivity listens for the register-code request and the other two for the
			// forget-code one; each gets a success event carrying the reasonless reply.
			events.signEvent(c == RegisterActivity.class ? "RemoteServer_Rquest_RegisterCode" : "RemoteServer_Rquest_ForgetCode", "RemoteServer_Event_RemoteServer_Success", r);
			Platform.until(() -> "网络不给力~".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void theSavedLoginLogsInAgainUntilLogOutForgetsIt() {
		HouseListActivity list = Platform.launch(HouseListActivity.class, null);
		click(R.id.login_register);
		logIn(Platform.top(LoginActivity.class), "13800000000", "123456");
		assertEquals("13800000000", ((TextView) list.findViewById(R.id.welecome)).getText().toString());
		// Closing all screens and clearing the phone in memory leaves only the saved preferences,
		// so the next list screen must log in from them.
		closeScreens();
		user().userTelephone = null;
		Platform.launch(HouseListActivity.class, null);
		Platform.until(() -> "13800000000".equals(user().userTelephone));
		click(R.id.logoff);
		assertNull(user().userTelephone);
		assertNull(saved("user"));
		assertNull(saved("password"));
	}

	static String text(int id) {
		return ((TextView) Platform.top().findViewById(id)).getText().toString();
	}

	/**
	 * Null until the house list has an adapter with at least one row, so Platform.until can wait
	 * on it.
	 */
	static ListAdapter houses() {
		ListAdapter a = ((ListView) Platform.top().findViewById(R.id.house_list)).getAdapter();
		return a != null && a.getCount() > 0 ? a : null;
	}

	/** The row of my follows that shows the text, or null. */
	static View follow(String text) {
		// Rows are scanned in order, so the first match is returned.
		ViewGroup rows = (ViewGroup) Platform.top().findViewById(R.id.follow_condition_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text.equals(((TextView) rows.getChildAt(i).findViewById(R.id.follow_content)).getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void followASearchThenLogInFromMyFollowsToFindItWithItsHousesThenDeleteIt() throws Exception {
		// The search condition is lenient JSON with unquoted keys; conditionDes is the text the
		// follow is later listed under.
		RenterUtil.getInstance().setCurrentCity("北京");
		String des = "望京花园 4000-5000元";
		Platform.launch(HouseListActivity.class, new Intent().putExtra("searchCondition", "{searchType:3,keyName:'望京花园',"
				+ "moneyRands:[4000,5000],roomType:[-1,-1],decType:'不限',conditionDes:'" + des + "'}"));
		// Following while logged out leads to the login screen; after logging off, opening my
		// follows must ask for a login again.
		click(R.id.attention);
		logIn(Platform.top(LoginActivity.class), "13800000000", "123456");
		click(R.id.logoff);
		click(R.id.my_attention);
		logIn(Platform.top(LoginActivity.class), "13800000000", "123456");
		// After login my follows first shows houses for all follows. follow_flag opens the rows,
		// and tapping the saved follow loads its own houses with BJ0001 first.
		Platform.until(() -> houses() != null);
		assertEquals("我的全部关注", text(R.id.condition));
		click(R.id.follow_flag);
		follow(des).performClick();
		Platform.until(() -> houses() != null);
		assertEquals(des, text(R.id.condition));
		assertEquals("BJ0001", ((JSONObject) houses().getItem(0)).getString("id"));
		// In edit mode each row's select_btn deletes that follow, and the wait ends once no row
		// shows its text.
		click(R.id.condition_edit);
		follow(des).findViewById(R.id.select_btn).performClick();
		Platform.until(() -> follow(des) == null);
	}
}
