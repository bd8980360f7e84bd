package com.calsabex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
