// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean privacyContained;
    private static boolean privacyShown;
    private static boolean privacyAgreed;
    private static String apiKey;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
