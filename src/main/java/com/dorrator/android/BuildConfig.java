package com.dorrator.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dorrator.android.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "0.16.6";

    /** The site origin; a debug run may point it at a server on this machine with -Dsite.url. */
    public static final String SITE_URL = System.getProperty("site.url", "https://shop-portal.example/");
}
