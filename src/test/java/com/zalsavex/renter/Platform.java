package com.zalsavex.renter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import com.zalsavex.stubserver.StubServer;

/**
 * Plays the platform's part for the tests and the start: it creates the services the app starts,
 * starts the activities the app asks for in a back stack, hands results back to their callers,
 * and runs the main looper with its timers. Runs started by launch() have the stand-in server up. Intents for other apps (dial, view) land in {@link #outside}.
 */
public final class Platform {

	/**
	 * One activity on the stack: its controller, the activity that started it and the request code
	 * (-1 when no result is wanted), and whether it has been stopped.
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode;
		boolean stopped;
	}

	/**
	 * Index 0 is the bottom and the last entry is the front. The stack is static and outlives a
	 * test, so launch() ends whatever is left on it.
	 */
	private static final List<Entry> stack = new ArrayList<Entry>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	public static final List<Intent> outside = new ArrayList<Intent>();

	private Platform() {
	}

	/** Starts the activity as a launcher would, with the stand-in server up, and runs until the app is idle. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		StubServer.start();
		for (int i = stack.size() - 1; i >= 0; i--) { // the screens a previous run left open end
			Entry e = stack.remove(i);
			if (!e.stopped) {
				e.controller.pause().stop();
			}
			e.controller.destroy();
		}
		services.clear();
		outside.clear();
		if (intent == null) {
			intent = new Intent();
		}
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		pump(); // the services the app's start asked for come up before its first screen
		start(intent, null, -1);
		pump();
		// Returns the bottom entry, which is the launched activity even if it has already started
		// others. Returns null if it finished during the pump.
		return cls.cast(stack.isEmpty() ? null : stack.get(0).controller.get());
	}

	/** The activity in front, or null. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The activity in front, cast to the given class; fails if another one is in front. */
	public static <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (!cls.isInstance(a)) {
			throw new AssertionError("in front: " + a + ", not " + cls.getSimpleName());
		}
		return cls.cast(a);
	}

	/** Pumps, letting the clock run, until the condition holds; fails after 20 seconds. */
	public static void until(BooleanSupplier condition) {
		// The 20 s deadline is wall-clock time. Each round moves the looper clock 100 ms ahead and
		// sleeps 20 ms, so replies from other threads have time to arrive.
		long end = System.currentTimeMillis() + 20000;
		pump();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; in front: " + top());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			pump();
		}
	}

	/** Runs what is due on the main looper and the starts and finishes it causes, until nothing is left. */
	public static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = true;
		while (busy) {
			// The looper is idled before draining so that work it runs can queue starts. The outer
			// loop repeats until a pass finds nothing, because a start or a finish can queue more.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				String name = s.getComponent().getClassName();
				ServiceController<? extends Service> c = services.get(name);
				if (c == null) {
					// A service is created only on its first start. Later starts of the same class
					// reuse it and only get another onStartCommand.
					c = Robolectric.buildService(load(name, Service.class), s).create();
					services.put(name, c);
				}
				c.withIntent(s).startCommand(0, 1);
			}
			Intent a;
			while ((a = shadowOf(app).getNextStartedActivity()) != null) {
				busy = true;
				// One for-result record is taken for every started activity, outside ones
				// included, so that queue is read in step with the started one.
				ShadowActivity.IntentForResult r = nextForResult();
				if (a.getComponent() == null) {
					outside.add(a);
				} else {
					// The front activity is taken as the caller. A code of -1 makes finish() hand
					// back no result.
					start(a, top(), r == null ? -1 : r.requestCode);
				}
			}
			// The walk goes from the front down, so removing index i leaves the lower indices
			// valid.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				if (e.controller.get().isFinishing()) {
					busy = true;
					finish(i);
				}
			}
		}
	}

	/**
	 * This follows Android's order: the activity below is paused before the new one is created,
	 * and it is stopped only after the new one is set up and focused.
	 */
	private static void start(Intent intent, Activity caller, int requestCode) {
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.stopped) {
			below.controller.pause();
		}
		Entry e = new Entry();
		e.caller = caller;
		e.requestCode = requestCode;
		e.controller = Robolectric.buildActivity(load(intent.getComponent().getClassName(), Activity.class), intent);
		stack.add(e);
		e.controller.setup().windowFocusChanged(true);
		if (below != null && !below.stopped) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	private static void finish(int i) {
		Entry e = stack.remove(i);
		// This is checked after the remove. i equals the new size only if the removed entry was
		// last: with 3 entries, finish(2) leaves size 2.
		boolean wasTop = i == stack.size();
		if (wasTop && !e.stopped) {
			e.controller.pause();
		}
		// Only a finish of the front activity brings the one below back. Finishing a hidden entry
		// leaves the front as it is.
		Entry t = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
		if (t != null && t.stopped) {
			t.controller.restart();
			t.stopped = false;
		}
		Activity a = e.controller.get(); // as on Android, the result comes after onStart, before onResume
		// No result is handed back after a plain start (code -1) or to a caller that is already
		// destroyed.
		if (e.caller != null && e.requestCode >= 0 && !e.caller.isDestroyed()) {
			shadowOf(e.caller).callOnActivityResult(e.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		}
		if (t != null) {
			t.controller.resume().windowFocusChanged(true);
		}
		// An entry that was below the front was stopped earlier and must not be stopped twice.
		if (!e.stopped) {
			e.controller.stop();
		}
		e.controller.destroy();
	}

	private static ShadowActivity.IntentForResult nextForResult() {
		try {
			// The shadow's getNextStartedActivityForResult is reached by reflection, and any
			// failure there fails the test.
			Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Method m = si.getClass().getDeclaredMethod("getNextStartedActivityForResult");
			m.setAccessible(true);
			return (ShadowActivity.IntentForResult) m.invoke(si);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A class that is missing fails the test. One that is not of the given kind throws from
	 * asSubclass.
	 */
	private static <T> Class<? extends T> load(String name, Class<T> kind) {
		try {
			return Class.forName(name).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
