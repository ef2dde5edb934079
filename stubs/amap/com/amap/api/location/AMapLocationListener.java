// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
