// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapNaviPath {
    private final int allLength;
    private final List<NaviLatLng> coordList;

    public AMapNaviPath(int allLength, List<NaviLatLng> coordList) {
        this.allLength = allLength;
        this.coordList = Collections.unmodifiableList(new ArrayList<>(coordList));
    }

    /** Metres. */
    public int getAllLength() { return allLength; }
    public List<NaviLatLng> getCoordList() { return coordList; }
}
