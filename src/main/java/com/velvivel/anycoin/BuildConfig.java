package com.velvivel.anycoin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velvivel.anycoin";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 537;
    public static final String VERSION_NAME = "5.3.7";
}
