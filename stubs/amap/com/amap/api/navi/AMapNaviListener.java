// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;

/**
 * AMapNavi here calls only onCalculateRouteSuccess(AMapCalcRouteResult), onStartNavi,
 * onLocationChange, onNaviInfoUpdate and onArriveDestination; guidance text, lane, camera and
 * failure callbacks, which the SDK sends, never fire.
 */
public interface AMapNaviListener {
    void onInitNaviSuccess();
    void onInitNaviFailure();
    void onStartNavi(int type);
    void onLocationChange(AMapNaviLocation location);
    void onArriveDestination();
    void onCalculateRouteFailure(int errorCode);
    void onGpsOpenStatus(boolean enabled);
    void onNaviInfoUpdate(NaviInfo naviInfo);
    void onCalculateRouteSuccess(int[] routeIds);
    void onCalculateRouteSuccess(AMapCalcRouteResult result);
    void onCalculateRouteFailure(AMapCalcRouteResult result);
    void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info);
    void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos);
    void onEndEmulatorNavi();
    void onReCalculateRouteForYaw();
    void onReCalculateRouteForTrafficJam();
    void onArrivedWayPoint(int wayId);
    void onGpsSignalWeak(boolean weak);
    void onTrafficStatusUpdate();
    void onGetNavigationText(String text);
    void onGetNavigationText(int type, String text);
    void onNaviRouteNotify(AMapNaviRouteNotifyData data);
    void notifyParallelRoad(int type);
    void showCross(AMapNaviCross cross);
    void hideCross();
    void showModeCross(AMapModelCross cross);
    void hideModeCross();
    void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo);
    void showLaneInfo(AMapLaneInfo laneInfo);
    void hideLaneInfo();
    void onPlayRing(int type);
    void updateCameraInfo(AMapNaviCameraInfo[] cameraInfos);
    void updateIntervalCameraInfo(AMapNaviCameraInfo cameraInfo, AMapNaviCameraInfo pastCameraInfo, int type);
    void onServiceAreaUpdate(AMapServiceAreaInfo[] infos);
    void updateAimlessModeStatistics(AimLessModeStat stat);
    void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info);
}
