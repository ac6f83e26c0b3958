/*
 * Provides one process-wide, two-level cache from URL strings to serializable objects. A lookup
 * tries the memory map first, then a file named by the MD5 hex of the URL, and promotes a file hit
 * into memory; a put writes to both. Memory is capped at 30 entries, and files older than a day
 * are left to the cleaning pass the base constructor starts. Read and write failures are logged or
 * turned into null and do not reach callers.
 */
package com.selravex.android.widget.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class DiskCache extends Cache<String, Object> {
  private final static String logTag = DiskCache.class.getSimpleName();
  private static int maxCacheSize = 30;
  private static DiskCache instance;
  private static ExpiryPolicy expiryPolicy = new OneDayExpiry();

  private DiskCache(File cacheDir, ExpiryPolicy expiryPolicy, int maxEntries) {
    super(cacheDir, expiryPolicy, maxEntries);
  }

  /**
   * The first call fixes the policy and size and starts cleaning on its directory. Later calls
   * only switch the directory, so files written earlier stay under the old one.
   */
  public static DiskCache getInstance(File cacheDir) {
    if (instance != null) {
      instance.setCacheDir(cacheDir);
    } else {
      instance = new DiskCache(cacheDir, expiryPolicy, maxCacheSize);
    }
    return instance;
  }

  private synchronized static String md5(String s) throws Exception {
    MessageDigest m = MessageDigest.getInstance("MD5");
    // getBytes uses the platform default charset, so a URL maps to the same file name only while
    // that charset stays the same.
    m.update(s.getBytes());
    byte[] digest = m.digest();
    StringBuffer hexString = new StringBuffer();

    for (int i = 0; i < digest.length; i++) {
      // Two hex digits per byte, so names are always 32 characters and cannot run together.
      hexString.append(String.format("%02x", 0xFF & digest[i]));
    }

    return hexString.toString();
  }

  private File getCacheFile(String url) throws Exception {
    if (getCacheDir() == null) {
      return null;
    }
    return new File(getCacheDir(), md5(url));
  }

  public final Object get(String url) {
    Object data = readFromMemory(url);

    if (data == null && getCacheDir() != null) {
      try {
        File f = getCacheFile(url);
        if (f.exists()) {
          data = readFile(f);
          // A file that fails to deserialize gives null, so nothing is promoted and the caller
          // sees a miss.
          if (data != null) {
            writeToMemory(url, data);
          }
        }
      } catch (Throwable t) {
        Log.e(logTag, "Exception loading data.", t);
      }
    }
    return data;
  }

  public final void put(String url, Object data) {
    // Null values are never stored, which keeps null meaning a miss in get.
    if (data != null) {
      writeToMemory(url, data);
      if (getCacheDir() != null) {
        try {
          writeFile(getCacheFile(url), data);
        } catch (Throwable t) {
          Log.e(logTag, "Exception saving data.", t);
        }
      }
    }
  }

  private static Object readFile(File f) {
    ObjectInputStream in = null;
    FileInputStream fis = null;
    Object data = null;
    try {
      in = new ObjectInputStream(fis = new FileInputStream(f));
      data = in.readObject();
    } catch (Exception e) {
    } finally {
      // Closing the object stream also closes the file stream beneath it, so the file stream is
      // closed directly only when the wrapper was never built.
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      } else if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
        }
      }
    }
    return data;
  }

  private void writeFile(File f, Object data) throws IOException {
    if (getCacheDir() != null && data != null) {
      ObjectOutputStream oos = null;
      FileOutputStream fos = null;
      try {
        oos = new ObjectOutputStream(fos = new FileOutputStream(f));
        oos.writeObject(data);
      } catch (Exception e) {
        // A partial file is dropped and the failure is left for put to log.
        f.delete();
        throw e;
      } finally {
        if (oos != null) {
          try {
            oos.close();
          } catch (Exception e) {
          }
        } else if (fos != null) {
          try {
            fos.close();
          } catch (Exception e) {
          }
        }
      }
    }
  }

}
