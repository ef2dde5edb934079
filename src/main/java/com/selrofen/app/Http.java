package com.selrofen.app;

/** The User-Agent of the app's own requests. */
final class Http {

    private Http() {}

    /** The platform's User-Agent with the app's suffix, e.g. "Dalvik/2.1.0 (…) GlanceApp/1.1.9". */
    static String userAgent() {
        String platform = System.getProperty("http.agent");
        return (platform == null ? "" : platform) + BuildConfig.USER_AGENT_SUFFIX;
    }
}
