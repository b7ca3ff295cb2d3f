package com.torritia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torritia";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "origin";
    public static final String DISTRIBUTION_CHANNEL = "origin";
    public static final String APP_URL = "https://app.example/";
    public static final String STORE_BILLING_PUBLIC_KEY = "";
    public static final int VERSION_CODE = 1022;
    public static final String VERSION_NAME = "1.2.2";
    public static final boolean FCM_ENABLED = true;
    public static final boolean FIREBASE_ANALYTICS_ENABLED = true;
}
