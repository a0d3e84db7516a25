package com.ixlavan.callreminder.pro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
