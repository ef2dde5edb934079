// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi.model;

public class AMapNaviCross {
}
