/*
 * Keeps one weather place in a private preferences file: a city name, longitude, latitude and save
 * time, all stored as strings. save writes the name, coordinates and time together, and saveName
 * updates only the name and time. The readers return "" or 0 when the context is null or a value
 * is missing or does not parse. has reports a place when either a city or a longitude is stored.
 */
package com.selrofen.app;

import android.content.Context;
import android.content.SharedPreferences;

final class PlaceStore {
    private static final String FILE = "glance_place";
    private static final String KEY_CITY = "city";
    private static final String KEY_LON = "lon";
    private static final String KEY_LAT = "lat";
    private static final String KEY_AT = "saved_at";

    private PlaceStore() {}

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so callers passing any context read and write the same
        // file.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean has(Context context) {
        if (context == null) return false;
        SharedPreferences p = prefs(context);
        // Only longitude is checked for coordinates because save always writes longitude and
        // latitude together.
        return !p.getString(KEY_CITY, "").isEmpty() || !p.getString(KEY_LON, "").isEmpty();
    }

    static String city(Context context) {
        return context == null ? "" : prefs(context).getString(KEY_CITY, "").trim();
    }

    static double longitude(Context context) {
        return number(context, KEY_LON);
    }

    static double latitude(Context context) {
        return number(context, KEY_LAT);
    }

    static long savedAt(Context context) {
        if (context == null) return 0L;
        try {
            // A missing key yields "0", and unparseable text also ends as 0.
            return Long.parseLong(prefs(context).getString(KEY_AT, "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // Coordinates of exactly 0,0 count as no fix and are stored as empty strings.
    static void save(Context context, String city, double longitude, double latitude) {
        if (context == null) return;
        String trimmedCity = city == null ? "" : city.trim();
        // Example: (0, 51.5) counts as a fix; only both values exactly zero mean no fix.
        boolean hasFix = longitude != 0 || latitude != 0;
        // Nothing is written when there is neither a name nor a fix, so an earlier place is kept.
        if (trimmedCity.isEmpty() && !hasFix) return;
        prefs(context)
                .edit()
                .putString(KEY_CITY, trimmedCity)
                .putString(KEY_LON, hasFix ? String.valueOf(longitude) : "")
                .putString(KEY_LAT, hasFix ? String.valueOf(latitude) : "")
                .putString(KEY_AT, String.valueOf(System.currentTimeMillis()))
                .apply();
    }

    static void saveName(Context context, String city) {
        if (context == null) return;
        String trimmedCity = city == null ? "" : city.trim();
        if (trimmedCity.isEmpty()) return;
        // Coordinates are left as they were, so a renamed place keeps its earlier fix.
        prefs(context)
                .edit()
                .putString(KEY_CITY, trimmedCity)
                .putString(KEY_AT, String.valueOf(System.currentTimeMillis()))
                .apply();
    }

    private static double number(Context context, String key) {
        if (context == null) return 0;
        try {
            // The empty string stored for "no fix" fails to parse and reads back as 0.
            return Double.parseDouble(prefs(context).getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
