package com.fenvolia.towermadness2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
