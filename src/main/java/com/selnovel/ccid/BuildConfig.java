package com.selnovel.ccid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
