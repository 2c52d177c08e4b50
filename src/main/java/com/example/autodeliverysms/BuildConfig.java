package com.example.autodeliverysms;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.autodeliverysms";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2.0";
    public static final String UPDATE_JSON_URL = "https://app-updates.example/version.json";
}
