package com.zalsavex.renter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app as the platform would, from the manifest (its application, then
 * its launcher activity), with the stand-in server up, and saves a picture of each screen shown in
 * target/screens/. It ends once no new screen has come for 5 s. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	/**
	 * shown is the front activity seen last, screens counts changes and numbers the files, and
	 * quiet counts rounds without a change.
	 */
	private Activity shown;
	private int screens, quiet;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent declared in the manifest. It is null when the app has no launcher
		// activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Platform.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		new File("target/screens").mkdirs();
		Platform.until(() -> {
			if (Platform.top() != shown) {
				shown = Platform.top();
				screens++;
				quiet = 0;
			}
			if (shown != null) {
				// The picture is redrawn every round under the same name, so each file holds the
				// last state of its screen.
				picture(shown, "target/screens/" + screens + "-" + shown.getClass().getSimpleName() + ".png");
			}
			// Each round of until() runs 100 ms of looper time, so 50 quiet rounds make the 5 s.
			// The run also ends when nothing is in front.
			return shown == null || ++quiet > 50;
		});
	}

	private static void picture(Activity a, String file) {
		View v = a.getWindow().getDecorView();
		// The same size as the @Config qualifiers.
		v.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY));
		v.layout(0, 0, 360, 640);
		Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
