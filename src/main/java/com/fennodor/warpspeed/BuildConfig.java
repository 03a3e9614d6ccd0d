package com.fennodor.warpspeed;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
