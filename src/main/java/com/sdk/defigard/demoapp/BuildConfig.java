package com.sdk.defigard.demoapp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.aoc.dgt7.medical";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "3.5.0";
    public static final int VERSION_CODE = 61;
    
    public static final long BUILD_TIMESTAMP = 1775660704406L;
    public static final boolean IS_PRODUCTION = false;
}
