// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** One-shot location: the newest last-known fix of Android's GPS or network provider, city from Geocoder. */
public class AMapLocationClient {
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 14;

    private static boolean privacyShown;
    private static boolean privacyContained;
    private static boolean privacyAgreed;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private Runnable pending;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyAgreed) throw new Exception("privacy policy not agreed (call updatePrivacyAgree first)");
        if (context == null) throw new IllegalArgumentException("context is null");
        this.context = context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Reports once, on the main thread; a report still pending is replaced. */
    public void startLocation() {
        // The option's onceLocation, locationMode and httpTimeOut are never read, so each start
        // gives exactly one report; the SDK instead keeps reporting at an interval unless
        // onceLocation is set.
        stopLocation();
        pending = new Runnable() {
            @Override public void run() {
                if (pending != this) return;
                pending = null;
                AMapLocation result = locate();
                if (listener != null) listener.onLocationChanged(result);
            }
        };
        handler.post(pending);
    }

    public void stopLocation() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * Only cached last-known fixes are read and no new fix is requested, so a device with none
     * gets the no-fix error, where the SDK would start positioning on its own.
     */
    private AMapLocation locate() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new AMapLocation(ERROR_NO_PERMISSION, "location permission not granted",
                    "neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION is granted", null, 0, 0);
        }
        Location fix = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location candidate;
                try {
                    candidate = manager.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException e) {
                    candidate = null;
                }
                if (candidate != null && (fix == null || candidate.getTime() > fix.getTime())) fix = candidate;
            }
        }
        if (fix == null) {
            return new AMapLocation(ERROR_NO_FIX, "no location fix available",
                    "no last known fix from the gps or network provider", null, 0, 0);
        }
        String city = option.needAddress ? cityOf(fix.getLatitude(), fix.getLongitude()) : null;
        return new AMapLocation(0, "success", "fix from " + fix.getProvider(), city, fix.getLatitude(), fix.getLongitude());
    }

    private String cityOf(double lat, double lon) {
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lon, 1);
            if (found == null || found.isEmpty() || found.get(0) == null) return null;
            Address address = found.get(0);
            String city = address.getLocality();
            if (city == null || city.trim().isEmpty()) city = address.getAdminArea();
            return city;
        } catch (IOException e) {
            return null;
        }
    }
}
