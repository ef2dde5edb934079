// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** A plain view that keeps the traffic-line state the app reads back; it draws nothing. */
public class AMapNaviView extends FrameLayout {
    private final AMapNaviViewOptions options;
    private AMapNaviViewListener listener;
    private boolean trafficLine = true;

    public AMapNaviView(Context context, AMapNaviViewOptions options) {
        super(context);
        this.options = options == null ? new AMapNaviViewOptions() : options;
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onDestroy() {}

    public void setAMapNaviViewListener(AMapNaviViewListener listener) { this.listener = listener; }

    public void setNaviMode(int mode) {}

    public void setTrafficLine(boolean show) { trafficLine = show; }
    public boolean isTrafficLine() { return trafficLine; }

    public void displayOverview() {}
    public void recoverLockMode() {}
}
