package com.selrofen.app;

public final class BuildConfig {
    public static final String AMAP_KEY = "YOUR_AMAP_KEY";
    public static final String APPLICATION_ID = "com.selrofen.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEFAULT_PORT = "5000";

    /** Appended to the User-Agent of native requests. */
    public static final String USER_AGENT_SUFFIX = " GlanceApp/" + BuildConfig.VERSION_NAME;

    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.1.9";
}
