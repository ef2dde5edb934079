// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviCancel();
    void onNaviSetting();
    void onNaviMapMode(int mode);
    void onNaviTurnClick();
    void onNextRoadClick();
    void onScanViewButtonClick();
    boolean onNaviBackClick();
    void onLockMap(boolean locked);
    void onNaviViewLoaded();
    void onMapTypeChanged(int mapType);
    void onNaviViewShowMode(int mode);
}
