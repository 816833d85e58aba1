package com.renvoria.algebra5;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.renvoria.algebra5";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 161;
    public static final String VERSION_NAME = "1.10.7";
}
