/*
 * Treats a file as expired once it was last modified more than 86400000 ms, or 24 hours, ago.
 */
package com.selravex.android.widget.util;

import java.io.File;

final class OneDayExpiry implements Cache.ExpiryPolicy {
    @Override
    public final boolean isExpired(File f) {
        return System.currentTimeMillis() - f.lastModified() > 86400000;
    }
}
