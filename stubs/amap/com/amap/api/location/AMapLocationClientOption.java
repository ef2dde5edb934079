// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation;
    boolean onceLocationLatest;
    boolean needAddress = true;
    long httpTimeOut = 30000L;

    public void setLocationMode(AMapLocationMode mode) { locationMode = mode; }
    public void setOnceLocation(boolean once) { onceLocation = once; }
    public void setOnceLocationLatest(boolean latest) { onceLocationLatest = latest; }
    public void setNeedAddress(boolean need) { needAddress = need; }
    public void setHttpTimeOut(long millis) { httpTimeOut = millis; }
}
