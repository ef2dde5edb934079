// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final LatLonPoint point;

    public PoiItem(String title, String snippet, LatLonPoint point) {
        this.title = title;
        this.snippet = snippet;
        this.point = point;
    }

    public String getTitle() { return title; }
    /** The address. */
    public String getSnippet() { return snippet; }
    public LatLonPoint getLatLonPoint() { return point; }
}
