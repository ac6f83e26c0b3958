/*
 * Keeps a synchronized, access-ordered in-memory map capped at maxEntries. When it is given a
 * directory, it starts one background pass that deletes the files the supplied policy judges
 * expired. Subclasses add entries through writeToMemory and keep their own files under
 * getCacheDir. removeAll empties the map and the directory's top-level files.
 */
package com.selravex.android.widget.util;

import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public abstract class Cache<K, V> {
  private static String logTag = "CacheBase";
  private File cacheDir = null;
  /**
   * LruMap reads this on every put to decide on eviction, so it is package-private.
   */
  int maxEntries = 0;
  /**
   * This is built before the constructor body runs, while maxEntries is still 0; LruMap reads
   * maxEntries only on later puts, after the constructor has set it.
   */
  private Map<K, V> memory = Collections.synchronizedMap(new LruMap(this, 101, 0.75f, true));

  public interface ExpiryPolicy {
    boolean isExpired(File f);
  }

  public Cache(File cacheDir, ExpiryPolicy policy, int maxEntries) {
    this.cacheDir = cacheDir;
    this.maxEntries = maxEntries;

    if (cacheDir != null) {
      // Cleaning runs only here, when a directory is given; a later setCacheDir does not start it
      // again.
      new CleanTask().execute(new ExpiryPolicy[]{policy});
    }
  }

  public final void setCacheDir(File cacheDir) {
    this.cacheDir = cacheDir;
  }

  public final synchronized V readFromMemory(K key) {
    return memory.get(key);
  }

  protected final synchronized void writeToMemory(K key, V data) {
    memory.put(key, data);
  }

  protected final File getCacheDir() {
    return cacheDir;
  }

  /** 1 = in memory, 3 = not in memory. */
  public int getStatus(K key) {
    return readFromMemory(key) != null ? 1 : 3;
  }

  /** Empties the memory and deletes the files under the cache directory. */
  public final synchronized void removeAll() {
    memory.clear();
    File[] files = cacheDir == null ? null : cacheDir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete();
    }
  }

  class CleanTask extends BackgroundTask {
    private Cache cache;

    public CleanTask() {
      super("CacheCleanTask");
      this.cache = Cache.this;
    }

    @Override
    protected final Object doInBackground(Object... params) {
      return cleanCache((ExpiryPolicy[]) params);
    }

    private Void cleanCache(ExpiryPolicy... policy) {
      try {
        cleanDir(cache.cacheDir, policy[0]);
      } catch (Throwable t) {
        Log.e(logTag, "Exception cleaning cache", t);
      }
      return null;
    }

    private void cleanDir(File dir, ExpiryPolicy policy) {
      // Recurses depth-first so that every regular file in the tree is tested; directories
      // themselves are never passed to the policy.
      if (dir.isDirectory()) {
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
          cleanDir(new File(dir, children[i]), policy);
        }
      } else {
        if (policy.isExpired(dir)) {
          dir.delete();
        }
      }
    }
  }
}
