/*
 * Launches the image browser with two picture paths and start position 1. It then checks that the
 * remote server service is registered and that the pager holds two pages, opened on the second.
 * Once the browser's queue of views awaiting images has drained, it checks that every page shows a
 * bitmap.
 */
package com.zalsavex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.renter.Platform;
import com.zalsavex.renter.R;
import com.zalsavex.renter.activity.HouseImgBrowser;
import com.zalsavex.renter.remoteinterface.RemoteServerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/** The app's start brings the services up, the screen gets onAllReady, and each download reaches its view. */
	@Test
	public void servicesComeUpAndDownloadsReachTheScreen() {
		// The paths travel as one JSON array string; ViewPager items count from zero, so position
		// 1 should open the second of the two pages.
		Intent i = new Intent().putExtra("imgPaths", "[\"h/1.png\",\"h/2.png\"]").putExtra("position", 1);
		final HouseImgBrowser screen = Platform.launch(HouseImgBrowser.class, i);
		assertNotNull(ServiceManager.getInstance().getService(RemoteServerService.description));
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// An empty waitingImageView is taken as the sign that each download has reached its view;
		// without this wait the drawable checks below would race the downloads.
		Platform.until(() -> screen.waitingImageView.isEmpty());
		assertEquals(2, pager.getChildCount());
		for (int k = 0; k < pager.getChildCount(); k++) {
			assertTrue(((ImageView) pager.getChildAt(k)).getDrawable() instanceof BitmapDrawable);
		}
	}
}
