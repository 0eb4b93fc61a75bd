package com.solberen.ptandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
