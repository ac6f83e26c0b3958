/*
 * Downloads an image with HTTP GET and a one-day disk cache, decodes it, optionally crops it into
 * a frame, and hands it to an ImageLoadTarget. The loader field marks the current request, so a
 * posted result is delivered only if its request is still current when it runs. The Handler is
 * created in the instance initializer, so finish runs on the thread that built the helper, which
 * needs a Looper.
 */
package com.selravex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.selravex.android.net.CacheType;
import com.selravex.android.widget.util.SelraVexHttpHandler;
import com.selravex.android.widget.util.BitmapDecoder;
import com.selravex.android.widget.util.HttpHandler;

public class ImageLoaderHelper {

	ImageLoadTarget host;
	private SelraVexHttpHandler loader;
	Handler handler;

	int targetWidth;
	int targetHeight;
	boolean hasTargetSize;
	
	// listener interface
	public static interface ImageLoadTarget {
		void finish(Drawable image);
		Context getContext();
	}

	{
		hasTargetSize = false;
		handler = new Handler();
	}
	public ImageLoaderHelper(ImageLoadTarget app) {
		host = app;
	}

	/**
	 * Cancels the request and clears loader, so any result already posted no longer matches and is
	 * dropped.
	 */
	public final void release() {
		cancel(true);
		loader = null;
	}

	/**
	 * Turns on cropping for later responses; width and height are used only for images at most 120
	 * pixels wide.
	 */
	public final void setTargetSize(boolean force, int width, int height) {
		hasTargetSize = true;
		targetWidth = width;
		targetHeight = height;
	}
	public final void loadImage(String url) {
		// Each call cancels and replaces the earlier loader, so only the newest one delivers.
		cancel(true);
		final SelraVexHttpHandler request = loader = new SelraVexHttpHandler(host.getContext());
		loader.enableDiskCache(true, CacheType.ONE_DAY);
		loader.setRequest(url, HttpHandler.REQUEST_HTTP_GET);
		loader.setResponseCallback(new HttpHandler.ResponseCallback() {
			public final void onResponse(byte[] data) {
				if (data != null) {
					BitmapDrawable img = null;
					try {
						// If decoding fails or does not give a BitmapDrawable, img stays null and
						// the response ends without calling finish.
						img = (BitmapDrawable)BitmapDecoder.decode(data, 1);
					} catch(Exception e) {
					}
					if (img == null)
						return;
					try {
						// crop into a fixed frame
						if (hasTargetSize) {
							try {
								int desiredWidth = targetWidth;
								int desiredHeight = targetHeight;
								int imgWidth = img.getIntrinsicWidth();
								int imgHeight = img.getIntrinsicHeight();
								// The image is shifted left by offsetX and up 10: a 200-wide image
								// gives a 105 by 105 bitmap from (50, 10), a 100-wide one a
								// targetWidth by targetHeight bitmap from (45, 10). If cropping
								// throws, the uncropped image is delivered.
								int offsetX = 45;
								if (imgWidth > 120) {
									offsetX = 50;
									desiredWidth = 105;
									desiredHeight = 105;
								}
								Bitmap b = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
								Canvas c = new Canvas(b);
								c.translate(-offsetX, -10F);
								img.setBounds(new Rect(0, 0, imgWidth, imgHeight));
								img.draw(c);
								img = new BitmapDrawable(b);
							} catch(Exception e) {
							}
						}
						if (host != null) {
							final BitmapDrawable img2 = img;
							// Callback may arrive on a worker thread; posting moves finish onto
							// the handler's thread, where a replaced or released request is dropped.
							handler.post(new Runnable() { public final void run() { if (loader == request) host.finish(img2); } });
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		loader.execute();
	}
	public final void cancel(boolean force) {
		if (loader != null) {
			loader.cancel(true);
		}
	}

}
