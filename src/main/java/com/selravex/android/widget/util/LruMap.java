/*
 * An access-ordered LinkedHashMap, always built with capacity 101 and load factor 0.75, that drops
 * its least recently used entry once a put pushes its size past the owning cache's maxEntries.
 */
package com.selravex.android.widget.util;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruMap extends LinkedHashMap {
    private Cache cache;

    LruMap(Cache cache, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(101, 0.75f, true);
        this.cache = cache;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > this.cache.maxEntries;
    }
}
