/*
 * Decodes a byte array into a full-size BitmapDrawable and clears the bitmap's density through
 * reflection. It returns null when decoding throws an exception or runs out of memory.
 */
package com.selravex.android.widget.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

public class BitmapDecoder {
  public static final Drawable decode(byte[] data, int scale) {
    Drawable d = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
      try {
        // Reflection lets this run where Bitmap has no setDensity; a missing method falls into the
        // empty catch and the drawable is still built.
        Method m = bitmap.getClass().getMethod("setDensity", int.class);
        if (m != null) {
          m.invoke(bitmap, 0);
        }
      } catch (Exception ex) {
      }

      d = new BitmapDrawable(bitmap);
    } catch (OutOfMemoryError e) {
      return null;
    } catch (Exception e) {
      return null;
    }
    return d;
  }

}
