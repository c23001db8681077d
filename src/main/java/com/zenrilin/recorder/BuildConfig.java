package com.zenrilin.recorder;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenrilin.recorder";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 10090;
    public static final String VERSION_NAME = "13.2";
}
