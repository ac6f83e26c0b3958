package com.zalsavex.renter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
