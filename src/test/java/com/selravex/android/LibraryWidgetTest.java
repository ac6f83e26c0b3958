/*
 * Drives the library's custom widgets under Robolectric with native graphics: each view is shown
 * in a set-up activity, touched through dispatchTouchEvent with synthetic MotionEvents, and
 * stepped by frames until its animation ends. Listener callbacks are recorded as strings in events
 * and compared in order. Some checks read or set private fields through ReflectionHelpers, such as
 * MOverSlidView's animating flag, and others draw into bitmaps to test single pixels.
 */
package com.selravex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import com.selravex.android.widget.ImageBrowser;
import com.selravex.android.widget.MOverSlidView;
import com.selravex.android.widget.MSeparatedView;
import com.selravex.android.widget.OnImageChangedListener;
import com.selravex.android.widget.SelectorView;
import com.selravex.android.widget.ZoomImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryWidgetTest {
	private final List<String> events = new ArrayList<String>();
	/**
	 * JUnit makes a new test instance per method, so every test gets its own activity and event
	 * list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Only a draw target for frames; its pixels are never checked.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));

	private <T extends View> T show(T v) {
		activity.setContentView(v);
		// Idling the main looper runs the pending layout, so the view has a size before any touch.
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	/** Draws frames, as the platform would, until the condition holds (at most 200). */
	private void frames(View v, BooleanSupplier done) {
		// The cap of 200 steps is 8 s of simulated time, so a stuck animation ends in a failed
		// assertion rather than a hang.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			// Views animating from the drawing time only advance if AttachInfo's mDrawingTime
			// follows the looper's clock.
			ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			v.getRootView().draw(canvas);
		}
	}

	private static void touch(View v, long down, long t, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, x, y, 0));
	}

	private void fling(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, 0, MotionEvent.ACTION_DOWN, from, 100);
		// Four events 10 ms apart; e.g. from 300 to 100 the x values are 300, 250, 150, 100.
		touch(v, t, 10, MotionEvent.ACTION_MOVE, from + (to - from) / 4, 100);
		touch(v, t, 20, MotionEvent.ACTION_MOVE, from + (to - from) * 3 / 4, 100);
		touch(v, t, 30, MotionEvent.ACTION_UP, to, 100);
	}

	@Test
	public void imageBrowserFlingsToNextImageAndBackToTheFirstStillShownAndZoomsOnDoubleTap() {
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Drawable first = new BitmapDrawable(activity.getResources(), red);
		final ImageBrowser b = show(new ImageBrowser(activity));
		b.setAdapter(new ArrayList<Drawable>(Arrays.asList(first, new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))));
		b.setOnImageChangedListener(new OnImageChangedListener() {
			public void onImageChanged(ImageBrowser v, int id, int page) {
				events.add(id + ">" + page);
			}

			public void onImageClicked(ImageBrowser v, int id) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// A leftward fling goes to page 1 and is reported as 0>1, the old page then the new.
		fling(b, 300, 100);
		frames(b, () -> !events.isEmpty());
		assertEquals(Arrays.asList("0>1"), events);
		assertEquals(1, b.getSelectedItemPosition());
		fling(b, 100, 300);
		frames(b, () -> events.size() == 2);
		assertEquals(Arrays.asList("0>1", "1>0"), events);
		Bitmap page = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		b.getChildAt(0).draw(new Canvas(page));
		// A red centre on child 0 shows the first image is drawn again after flinging back.
		assertEquals(Color.RED, page.getPixel(b.getWidth() / 2, b.getHeight() / 2));

		long t = SystemClock.uptimeMillis();
		// Two taps at one point 150 ms apart form a double tap, which should zoom the first image
		// to twice the view width.
		touch(b, t, 0, MotionEvent.ACTION_DOWN, 100, 100);
		touch(b, t, 50, MotionEvent.ACTION_UP, 100, 100);
		touch(b, t, 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(b, t, 200, MotionEvent.ACTION_UP, 100, 100);
		frames(b, () -> first.getBounds().width() == 2 * b.getWidth());
		assertEquals(2 * b.getWidth(), first.getBounds().width());
	}

	@Test
	public void imageBrowserTakesTouchesWithoutItsSelectedPageAndCentresItsDot() {
		// A browser never shown and without an adapter must take a fling without throwing.
		fling(new ImageBrowser(activity), 300, 100); // no pages yet
		final ImageBrowser b = show(new ImageBrowser(activity));
		// Forced on so the press circle is drawn during the touches below.
		ReflectionHelpers.setField(b, "drawPressCircle", true);
		Drawable page = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		b.setAdapter(new ArrayList<Drawable>(Arrays.asList(page, page, page)));
		shadowOf(Looper.getMainLooper()).idle();
		b.setSelection(2);
		// After selecting page 2, a one-page adapter leaves the selection past the end; the fling
		// must still settle on page 0 with no scroll.
		b.setAdapter(new ArrayList<Drawable>(Arrays.asList(page)));
		shadowOf(Looper.getMainLooper()).idle();
		fling(b, 300, 100); // the selected page is gone
		frames(b, () -> b.getSelectedItemPosition() == 0 && b.getScrollX() == 0);
		Bitmap shot = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		b.draw(new Canvas(shot));
		// The pixel 10 px above the bottom centre should be white: the single page's dot drawn in
		// the middle.
		assertEquals(Color.WHITE, shot.getPixel(b.getWidth() / 2, b.getHeight() - 10));
	}

	@Test
	public void zoomImageTakesPinchAndPanWhileLoadingAndAFlingWithoutItsMatrix() {
		ZoomImageView v = new ZoomImageView(activity);
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[1].x = 50;
		// A second pointer (index 1, x 50) goes down with no prior ACTION_DOWN, then a pan and a
		// fling follow; the test passes when none of these throws.
		v.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		v.panBy(0, 10);
		v.setFixed(false, 0);
		v.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		v.flingImage(100, 0);
	}

	@Test
	public void overSlidViewSettlesWhereScrollLeftAndScrollRightDo() {
		final MOverSlidView slid = new MOverSlidView(activity);
		View content = new View(activity);
		content.setClickable(true);
		slid.addView(content);
		slid.setOverView(new View(activity), new View(activity));
		// Offsets are set directly so the settle positions can be computed: with width 320, a left
		// fling ends at scrollX 240 and a right one at -280.
		ReflectionHelpers.setField(slid, "leftOffset", 40);
		ReflectionHelpers.setField(slid, "rightOffset", 80);
		show(slid);
		BooleanSupplier still = () -> !ReflectionHelpers.<Boolean>getField(slid, "animating");
		fling(slid, 300, 20);
		frames(slid, still);
		assertEquals(slid.getWidth() - 80, slid.getScrollX());
		// Called between the flings, then framed until still, so the second fling starts from a
		// settled view.
		slid.isReset();
		frames(slid, still);
		fling(slid, 20, 300);
		frames(slid, still);
		assertEquals(40 - slid.getWidth(), slid.getScrollX());
	}

	@Test
	public void widgetsReportChangesToTheirListeners() {
		SelectorView selector = new SelectorView(activity);
		selector.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d", "e")));
		selector.setOnSelectorChangedListener((v, from, to) -> events.add("select " + from + ">" + to));
		show(selector);
		long t = SystemClock.uptimeMillis();
		// Drags up 60 px over 300 ms, enough to move the selection and fire one change.
		touch(selector, t, 0, MotionEvent.ACTION_DOWN, 100, 300);
		touch(selector, t, 100, MotionEvent.ACTION_MOVE, 100, 270);
		touch(selector, t, 200, MotionEvent.ACTION_MOVE, 100, 240);
		touch(selector, t, 300, MotionEvent.ACTION_UP, 100, 240);
		frames(selector, () -> !events.isEmpty());

		MOverSlidView slid = new MOverSlidView(activity);
		View content = new View(activity);
		content.setClickable(true);
		slid.addView(content);
		slid.setOverView(new View(activity), new View(activity));
		slid.setOnOverSlidChangedListener(offset -> events.add("slid " + offset));
		show(slid);
		t = SystemClock.uptimeMillis();
		// Swipes 200 px to the left; the listener is expected to report offset 2.
		touch(slid, t, 0, MotionEvent.ACTION_DOWN, 300, 100);
		touch(slid, t, 10, MotionEvent.ACTION_MOVE, 280, 100);
		touch(slid, t, 20, MotionEvent.ACTION_MOVE, 100, 100);
		touch(slid, t, 30, MotionEvent.ACTION_UP, 100, 100);

		MSeparatedView sep = new MSeparatedView(activity);
		sep.addView(new TextView(activity));
		sep.setOnSeparatedListener(state -> events.add("separated " + state));
		show(sep).startSeparate();
		frames(sep, () -> events.contains("separated true"));
		sep.closeSeparate();
		frames(sep, () -> events.contains("separated false"));
		// The selector's reported target is read back from its final selection, so only the order
		// and the other values are fixed.
		assertEquals(Arrays.asList("select 0>" + selector.getSelectedItemPosition(), "slid 2", "separated true", "separated false"), events);
	}
}
