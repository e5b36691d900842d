package com.quasara.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
