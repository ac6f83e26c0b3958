/*
 * Drives the app's start through Platform. Each test launches LoadingActivity, then pumps or waits
 * with Platform.until until the expected activity is in front, and checks views, intent extras and
 * the saved city. The helpers chain together: searchScreenOf saves a city under "currentCity" and
 * reaches SearchHouseActivity, search clicks its start button to reach HouseListActivity, and
 * condition waits for the list's count. Each Platform.launch first ends the screens a previous
 * launch left open, so one test can launch several times in a row.
 */
package com.zalsavex.renter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.baidu.location.LocationClient;
import com.zalsavex.renter.activity.MainActivity;
import com.zalsavex.renter.activity.SearchHouseActivity;
import com.zalsavex.renter.view.HouseListActivity;
import com.zalsavex.renter.view.LoadingActivity;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** A returning user (city saved) launches the app and waits, as LoadingActivity asks, for the search screen. */
	private static SearchHouseActivity searchScreenOf(String city) {
		// commit writes synchronously, so the city is stored before LoadingActivity is created and
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsavex.renter.remoteinterface", Context.MODE_PRIVATE)
				.edit().putString("currentCity", city).commit();
		Platform.launch(LoadingActivity.class, null);
		// until pumps and moves the looper clock on in 100 ms steps, which lets the splash's
		// delayed move to the next screen run; it fails after 20 s.
		Platform.until(() -> Platform.top() instanceof SearchHouseActivity);
		return Platform.top(SearchHouseActivity.class);
	}

	private static HouseListActivity search(SearchHouseActivity s) {
		// The click queues a started activity, and until's pumps turn it into a new top entry.
		s.findViewById(R.id.ds_start_search).performClick();
		Platform.until(() -> Platform.top() instanceof HouseListActivity);
		return Platform.top(HouseListActivity.class);
	}

	/** The house list's condition line, once its count has come. */
	private static String condition(Activity list) {
		TextView t = (TextView) list.findViewById(R.id.condition);
		// The line is returned only once it contains 共, the sign that its count has been filled
		// in, so callers compare the finished text.
		Platform.until(() -> t.getText().toString().contains("共"));
		return t.getText().toString();
	}

	/** The districts the search screen offers. */
	private static List<CharSequence> areas(Activity s) {
		s.findViewById(R.id.ds_area_container).performClick();
		// The click shows the districts as an item dialog, and getLatestAlertDialog returns the
		// one just opened. It is dismissed before its items are read because until may call areas
		// many times, and no dialog should be left open between tries.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.dismiss();
		// Arrays.asList wraps the items array so that callers can use contains on it.
		return Arrays.asList(shadowOf(d).getItems());
	}

	@Test
	public void firstRunShowsTheWelcomeWhoseStartOpensTheCityChooser() {
		// No city is saved in a fresh test, so this launch counts as a first run and shows the
		// welcome pages.
		LoadingActivity a = Platform.launch(LoadingActivity.class, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.welcome_container).getVisibility());
		// scrolled to its end the last picture grows (tag 0), and stays grown when the focus comes back
		ScrollView w = (ScrollView) a.findViewById(R.id.welcome_container);
		// Scrolling by the child's full height reaches the end, because ScrollView clamps the
		// offset to its range.
		w.scrollTo(0, w.getChildAt(0).getHeight());
		assertEquals(0, a.findViewById(R.id.wel_05).getTag());
		// Losing and regaining focus replays the activity's focus handling, and the tag must still
		// be 0 after it.
		a.onWindowFocusChanged(false);
		a.onWindowFocusChanged(true);
		assertEquals(0, a.findViewById(R.id.wel_05).getTag());
		a.findViewById(R.id.start).performClick();
		Platform.pump();
		MainActivity m = Platform.top(MainActivity.class);
		// The welcome's start button sets isFirst to 1; the default of 0 would show that the extra
		// is missing.
		assertEquals(1, m.getIntent().getIntExtra("isFirst", 0));
		m.findViewById(R.id.shanghai).performClick();
		Platform.pump();
		Platform.top(SearchHouseActivity.class);
	}

	@Test
	public void returningUserMovesOnToTheSearchOrTheLastSearchsHouseList() {
		// Choosing the two-room option makes this search differ from a default one, so matching
		// condition text later shows that this search was restored.
		SearchHouseActivity s = searchScreenOf("北京");
		s.findViewById(R.id.ds_room_2).performClick();
		String last = condition(search(s));
		// A second launch, now with a search on record, moves on to the house list instead of the
		// search screen.
		Platform.launch(LoadingActivity.class, null);
		Platform.until(() -> Platform.top() instanceof HouseListActivity);
		assertEquals(last, condition(Platform.top()));
	}

	@Test
	public void theSplashMovesOnOnceAndNotAfterBack() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsavex.renter.remoteinterface", Context.MODE_PRIVATE)
				.edit().putString("currentCity", "北京").commit();
		// The splash is finished before its delay ends, and pump then destroys it, which leaves
		// the stack empty.
		Platform.launch(LoadingActivity.class, null).finish();
		Platform.pump();
		// The clock runs 4 s beyond the delay; top() staying null shows the finished splash
		// started no screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Platform.pump();
		assertNull(Platform.top());
		// the focus lost and regained during the wait
		LoadingActivity a = Platform.launch(LoadingActivity.class, null);
		// Focus changes during the wait must not schedule a second move; until then sees exactly
		// one search screen come.
		a.onWindowFocusChanged(false);
		a.onWindowFocusChanged(true);
		Platform.until(() -> Platform.top() instanceof SearchHouseActivity);
		// Once the search screen is finished, the stack must stay empty for 4 s more, so the
		// splash has ended itself and does not move on again.
		Platform.top().finish();
		Platform.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Platform.pump();
		assertNull(Platform.top());
	}

	@Test
	public void choosingACitySavesItAndTheSearchScreenReloadsItsAreas() {
		SearchHouseActivity s = searchScreenOf("北京");
		// Each try opens and dismisses a fresh dialog, until the districts for the saved city have
		// loaded.
		Platform.until(() -> areas(s).contains("朝阳区"));
		// The house list's change-city button opens MainActivity on top of the list.
		search(s).findViewById(R.id.change_city).performClick();
		Platform.pump();
		MainActivity m = Platform.top(MainActivity.class);
		assertEquals(View.VISIBLE, m.findViewById(R.id.img1).getVisibility());
		assertEquals(View.INVISIBLE, m.findViewById(R.id.img5).getVisibility());
		// The last known location and the geocoder's answer are set before the locate click, so
		// the lookup resolves to the locality 上海市.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(here.getProvider(), here);
		Address city = new Address(Locale.CHINA);
		city.setLocality("上海市");
		shadowOf(LocationClient.getGeocoder(m)).setFromLocation(Arrays.asList(city));
		m.findViewById(R.id.locate).performClick();
		Platform.pump();
		// The saved city is 上海, without the final 市 of the locality the geocoder gave.
		assertEquals("上海", RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsavex.renter.remoteinterface", Context.MODE_PRIVATE)
				.getString("currentCity", null));
		// After the choice a house list is in front. Finishing it must bring back the same search
		// screen s, which reloads its districts for the new city.
		Platform.top(HouseListActivity.class).finish();
		// The == check requires the original instance to be resumed, not a new search screen.
		Platform.until(() -> Platform.top() == s && areas(s).contains("浦东新区"));
	}
}
