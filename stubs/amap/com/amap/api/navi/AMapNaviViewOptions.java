// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi;

/**
 * Settings are only stored; unlike in the SDK, none changes the view, which draws nothing.
 */
public class AMapNaviViewOptions {
    boolean layoutVisible = true;
    Boolean compassEnabled = Boolean.TRUE;
    Boolean trafficBarEnabled = Boolean.TRUE;
    Boolean settingMenuEnabled = Boolean.TRUE;
    boolean screenAlwaysBright;
    boolean naviNight;
    boolean autoNaviViewNightMode;
    boolean autoDrawRoute = true;

    public void setLayoutVisible(boolean visible) { layoutVisible = visible; }
    public void setCompassEnabled(Boolean enabled) { compassEnabled = enabled; }
    public void setTrafficBarEnabled(Boolean enabled) { trafficBarEnabled = enabled; }
    public void setSettingMenuEnabled(Boolean enabled) { settingMenuEnabled = enabled; }
    public void setScreenAlwaysBright(boolean bright) { screenAlwaysBright = bright; }
    public void setNaviNight(boolean night) { naviNight = night; }
    public void setAutoNaviViewNightMode(boolean auto) { autoNaviViewNightMode = auto; }
    public void setAutoDrawRoute(boolean auto) { autoDrawRoute = auto; }
}
