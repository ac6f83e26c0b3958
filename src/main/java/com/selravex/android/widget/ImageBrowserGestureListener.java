package com.selravex.android.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This class is the gesture listener which takes care of changing images depending on touch xy-axis movements.
 *
 */
final class ImageBrowserGestureListener extends GestureDetector.SimpleOnGestureListener {
    private ImageBrowser browser;

    ImageBrowserGestureListener(ImageBrowser browser) {
        super();
        this.browser = browser;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // A new touch clears both flags and stops any running fling, so the next gesture starts
        // from the current scroll position.
        browser.isTouching = false;
        browser.isBouncing = false;
        if (!browser.scroller.isFinished()) {
            browser.scroller.abortAnimation();
        }
        // Returning false leaves the down event to the detector's default handling.
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (browser.allowZoom && browser.getChildAt(browser.selectedIndex) != null) {
            ZoomImageView imageView = (ZoomImageView) browser.getChildAt(browser.selectedIndex);
            // Pan the zoomed image only while it has horizontal room and the browser does not ask
            // to hold it still; otherwise fall through and scroll between images.
            if (imageView.canPanHorizontally(distanceX) && !ImageBrowser.isScrolledTowards(browser, distanceX < 0)) {
                // There is more room to pan the image horizontally.
                imageView.panBy((int) distanceX, (int) distanceY);
                // Returning here skips the browser scroll, so a pan never also moves the image
                // strip.
                return true;
            } else {
                // There is no more room to pan the image horizontally.
                // We need to allow the image to be dragged beyond its extents to allow banding between images to work.
                imageView.panBy(0, (int) distanceY);
            }
        }
        browser.isTouching = true;
        // Only the horizontal distance scrolls the browser; vertical movement is applied to the
        // zoomed image alone.
        browser.scrollBy((int) distanceX, 0);
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        if (browser.allowZoom && browser.getChildAt(browser.selectedIndex) != null) {
            // Toggle zoom
            ((ZoomImageView) browser.getChildAt(browser.selectedIndex)).toggleZoom();
        }
        return super.onDoubleTap(e);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if (browser.changeListener != null) {
            browser.changeListener.onImageClicked(browser, browser.selectedIndex);
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 The first down motion event that started the fling
        // e2 The move motion event that triggered the current onFling
        // velocityX The velocity of this fling measured in pixels per second along the x axis
        // velocityY The velocity of this fling measured in pixels per second along the y axis
        if (browser.allowZoom && browser.getChildAt(browser.selectedIndex) != null) {
            ZoomImageView imageView = (ZoomImageView) browser.getChildAt(browser.selectedIndex);
            // The fling velocity is negated to match the sign used by onScroll distances, which
            // run opposite to finger velocity.
            if (imageView.canPanHorizontally(-velocityX)) {
                // There is more room to pan the image horizontally so let it pan. Don't navigate to the next image
                imageView.flingImage(velocityX, velocityY);
                return false;
            }
        }
        browser.isBouncing = true;
        browser.lastScrollX = 0;
        // Half the finger velocity, reversed, clamped to plus or minus 8000 on x; y range is zero
        // so the fling is horizontal only.
        browser.scroller.fling(browser.lastScrollX, 0, (int) -velocityX / 2, 0, -8000, 8000, 0, 0);
        browser.postInvalidate();
        return false;
    }
}
