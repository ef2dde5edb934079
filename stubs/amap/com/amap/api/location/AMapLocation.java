// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.location;

/**
 * Unlike the map SDK's class, which extends android.location.Location, this is a plain class with
 * only these getters.
 */
public class AMapLocation {
    private final int errorCode;
    private final String errorInfo;
    private final String locationDetail;
    private final String city;
    private final double latitude;
    private final double longitude;

    AMapLocation(int errorCode, String errorInfo, String locationDetail, String city, double latitude, double longitude) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.locationDetail = locationDetail;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public String getLocationDetail() { return locationDetail; }
    public String getCity() { return city; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
