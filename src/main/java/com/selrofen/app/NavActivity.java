/*
 * Runs a driving-navigation screen. It reads a server URL and token from the launching intent,
 * takes one location fix, and lets the user search places by keyword near that fix and pick one.
 * It then asks the navigation SDK for a driving route and starts guidance. While guidance runs, a
 * main-thread timer posts a JSON progress report to the server once a second, built from the
 * latest navigation info and location that the SDK listener caches. Location and destination can
 * arrive in either order, and whichever comes second triggers the route request. Shared flags keep
 * the route request, the guidance start and the shutdown from running twice, and saved state lets
 * a recreated screen resume reporting on a running session.
 */
package com.selrofen.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavActivity extends AppCompatActivity {

    private static final String TAG = "GlanceNav";
    /**
     * Delay between two reports, and also the delay before the first report after guidance starts.
     */
    private static final long REPORT_INTERVAL_MS = 1000L;
    /**
     * Request code that onRequestPermissionsResult matches before it starts locating.
     */
    private static final int PERMISSION_REQUEST = 41;

    /**
     * Main-looper handler that runs the report ticks, the location timeout and the delayed finish,
     * so each of those Runnables may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor for HTTP posts, so reports go out one at a time in the order they
     * were queued; onDestroy shuts it down and drops what is still queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Backs ResultAdapter; its positions are the indexes chooseDestination receives.
     */
    private final List<PoiItem> poiItems = new ArrayList<>();

    private AMapNavi navi;
    private AMapNaviView naviView;
    private TextView statusView;
    private TextView detailView;
    private TextInputEditText searchInput;
    private MaterialButton searchButton;
    private MaterialButton stopButton;
    private MaterialButton overviewButton;
    private View resultsCard;
    private ListView resultsView;
    private ResultAdapter resultsAdapter;
    private AMapLocationClient locationClient;
    private PoiSearch poiSearch;

    /**
     * Stored without a trailing slash, so API paths that start with "/" can be appended directly.
     */
    private String serverUrl;
    private String navToken;
    /**
     * Scopes the POI search; it starts from PlaceStore and is replaced by the city of a successful
     * location fix.
     */
    private String city = "";

    /**
     * Most recent values pushed by the navigation listener; the report timer reads them, and they
     * stay null until the SDK delivers something.
     */
    private NaviInfo lastInfo;
    private AMapNaviLocation lastLocation;
    private String destinationName = "";
    /**
     * A destination of exactly 0,0 is treated as "none chosen yet" by startLocation and
     * calculateRoute.
     */
    private double destLat;
    private double destLon;
    private double currentLat;
    private double currentLon;
    /**
     * Route outline sent in every report's "map" field and carried across recreation in saved
     * state.
     */
    private JSONArray routePoints = new JSONArray();

    /**
     * Route length when guidance started; the denominator for the progress percentage.
     */
    private int totalMeters;
    private boolean hasLocation;
    private boolean arrived;
    /**
     * Set by showNavigating; the report timer does nothing until it is true.
     */
    private boolean started;
    /**
     * True while a route request is in flight or has succeeded; failures clear it so a new choice
     * or fix can request again.
     */
    private boolean routeRequested;
    /**
     * Set before startNavi is called, so a repeated route-success callback doesn't start guidance
     * a second time.
     */
    private boolean routeStarted;
    /**
     * Set once by stopAndFinish or onDestroy; it makes stopAndFinish run only once and stops the
     * report timer.
     */
    private boolean finished;
    private boolean showingOverview;

    /**
     * Reschedules itself every interval until finished, so the server gets a report each second
     * even when the info is unchanged; report itself skips ticks while lastInfo is null.
     */
    private final Runnable reportTick = new Runnable() {
        @Override public void run() {
            if (finished || !started) return;
            report(lastInfo, lastLocation);
            handler.postDelayed(this, REPORT_INTERVAL_MS);
        }
    };

    /**
     * Posted 12 s after startLocation begins and removed on a valid fix; if it fires, it only
     * shows a message and leaves the location client running.
     */
    private final Runnable locationTimeout = new Runnable() {
        @Override public void run() {
            if (started || finished) return;
            status("定位超时，请检查系统定位权限与 GPS");
            Toast.makeText(NavActivity.this, "定位超时，无法开始导航", Toast.LENGTH_LONG).show();
        }
    };

    private final PoiSearch.OnPoiSearchListener poiListener = new PoiSearch.OnPoiSearchListener() {
        @Override public void onPoiSearched(PoiResult result, int rcode) {
            // Any result code other than 1000, or an empty list, counts as no match, and the
            // previous results and card visibility are left as they were.
            if (rcode != 1000 || result == null || result.getPois() == null || result.getPois().isEmpty()) {
                status("没有找到「" + searchInput.getText().toString().trim() + "」");
                return;
            }
            // The list is replaced before notifying, so the adapter positions line up with what
            // chooseDestination indexes.
            poiItems.clear();
            poiItems.addAll(result.getPois());
            resultsAdapter.notifyDataSetChanged();
            setResultsVisible(true);
            status("选一个目的地");
        }

        @Override public void onPoiItemSearched(PoiItem item, int rcode) {}
    };

    private final AMapNaviListener naviListener = new AMapNaviListener() {
        @Override public void onInitNaviSuccess() {
            Log.i(TAG, "navi init success");
        }

        @Override public void onInitNaviFailure() {
            status("导航初始化失败，请检查高德 Key/SHA1/包名");
        }

        @Override public void onStartNavi(int type) {
            Log.i(TAG, "onStartNavi " + type);
        }

        // Only cached; the next report tick sends it.
        @Override public void onLocationChange(AMapNaviLocation location) {
            lastLocation = location;
        }

        @Override public void onArriveDestination() {
            // Set before stopAndFinish so the final report carries arrived true and active false.
            arrived = true;
            stopAndFinish(true);
        }

        @Override public void onCalculateRouteFailure(int errorCode) {
            // Clearing the flag lets a later destination choice or location fix request a route
            // again.
            routeRequested = false;
            status("算路失败（" + errorCode + "），请检查网络/Key");
        }

        @Override public void onGpsOpenStatus(boolean enabled) {
            if (!enabled) status("GPS 未开启，请打开系统定位");
        }

        @Override public void onNaviInfoUpdate(NaviInfo naviinfo) {
            lastInfo = naviinfo;
            if (naviinfo != null) {
                // Example: 1530 m left at 42 km/h shows "剩余 1.5 公里 · 42 km/h"; the view is set
                // through runOnUiThread because the callback thread is not assumed to be the main
                // one.
                runOnUiThread(() -> detailView.setText("剩余 " + distanceText(Math.max(0, lastInfo.getPathRetainDistance())) + " · " + lastInfo.getCurrentSpeed() + " km/h"));
            }
        }

        // Both success overloads lead to startNavigation, whose own guard makes the second call a
        // no-op.
        @Override public void onCalculateRouteSuccess(int[] routeIds) {
            startNavigation();
        }

        @Override public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
            startNavigation();
        }

        @Override public void onCalculateRouteFailure(AMapCalcRouteResult result) {
            routeRequested = false;
            status("算路失败，请检查网络/Key");
        }

        // The remaining callbacks are left empty; the screen reacts to none of these events.
        @Override public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {}
        @Override public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {}
        @Override public void onEndEmulatorNavi() {}
        @Override public void onReCalculateRouteForYaw() {}
        @Override public void onReCalculateRouteForTrafficJam() {}
        @Override public void onArrivedWayPoint(int wayID) {}
        @Override public void onGpsSignalWeak(boolean weak) {}
        @Override public void onTrafficStatusUpdate() {}
        @Override public void onGetNavigationText(String s) {}
        @Override public void onGetNavigationText(int type, String text) {}
        @Override public void onNaviRouteNotify(AMapNaviRouteNotifyData data) {}
        @Override public void notifyParallelRoad(int i) {}
        @Override public void showCross(AMapNaviCross aMapNaviCross) {}
        @Override public void hideCross() {}
        @Override public void showModeCross(AMapModelCross aMapModelCross) {}
        @Override public void hideModeCross() {}
        @Override public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {}
        @Override public void showLaneInfo(AMapLaneInfo laneInfo) {}
        @Override public void hideLaneInfo() {}
        @Override public void onPlayRing(int type) {}
        @Override public void updateCameraInfo(AMapNaviCameraInfo[] cameraInfos) {}
        @Override public void updateIntervalCameraInfo(AMapNaviCameraInfo cameraInfo, AMapNaviCameraInfo pastCameraInfo, int type) {}
        @Override public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {}
        @Override public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {}
        @Override public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo congestionInfo) {}
    };

    private final AMapNaviViewListener viewListener = new AMapNaviViewListener() {
        // Cancelling from the SDK view goes through the same exit as the stop button and posts a
        // stop to the server.
        @Override public void onNaviCancel() { stopAndFinish(false); }
        @Override public void onNaviSetting() {}
        @Override public void onNaviMapMode(int mode) {}
        @Override public void onNaviTurnClick() {}
        @Override public void onNextRoadClick() {}
        @Override public void onScanViewButtonClick() {}
        @Override public boolean onNaviBackClick() { return false; }
        @Override public void onLockMap(boolean locked) {}
        @Override public void onNaviViewLoaded() {}
        @Override public void onMapTypeChanged(int mapType) {}
        @Override public void onNaviViewShowMode(int i) {}
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serverUrl = trimSlash(intent.getStringExtra("server_url"));
        navToken = intent.getStringExtra("nav_token");
        // Every report needs both the server URL and the token, so without them the screen closes
        // at once.
        if (serverUrl.isEmpty() || navToken == null || navToken.isEmpty()) {
            Toast.makeText(this, "原生导航参数不完整", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Privacy consent and API keys are set here, before any SDK object this activity creates.
        MapsInitializer.updatePrivacyShow(this, true, true);
        MapsInitializer.updatePrivacyAgree(this, true);
        MapsInitializer.setApiKey("YOUR_AMAP_API_KEY");
        AMapNavi.setApiKey(getApplicationContext(), "YOUR_AMAP_API_KEY");
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        city = PlaceStore.city(this);

        buildUi();
        // The navigation view's lifecycle is forwarded by hand: onCreate here, then onResume,
        // onPause, onSaveInstanceState and onDestroy below.
        naviView.onCreate(savedInstanceState);
        naviView.setAMapNaviViewListener(viewListener);

        try {
            navi = AMapNavi.getInstance(getApplicationContext());
            navi.setUseInnerVoice(false);
            navi.addAMapNaviListener(naviListener);
            // On a fresh start, guidance still running in the shared navigator instance is
            // stopped; on recreation it is left running so the session carries on.
            if (savedInstanceState == null) navi.stopNavi();
        } catch (Exception e) {
            Log.e(TAG, "AMapNavi init", e);
            status("导航初始化失败，请检查高德 Key/SHA1/包名");
            // When init fails, navi can stay null, which calculateRoute and startNavigation check
            // for.
            return;
        }
        // A session that was running before the recreation goes on: its reports start again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("nav_started")) {
            destinationName = savedInstanceState.getString("nav_destination", "");
            totalMeters = savedInstanceState.getInt("nav_total");
            try {
                routePoints = new JSONArray(savedInstanceState.getString("nav_route", "[]"));
            } catch (Exception e) {
                Log.w(TAG, "restore route", e);
            }
            // Marking the route as started keeps a late success callback from restarting guidance;
            // this path makes no new location request.
            routeStarted = true;
            showNavigating();
            return;
        }

        // Only fine location is checked, but coarse is requested alongside it.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
        } else {
            startLocation();
        }
    }

    private void buildUi() {
        setContentView(R.layout.activity_nav);
        FrameLayout host = findViewById(R.id.navi_host);
        // The navigation view is built in code with custom options and fills the host frame from
        // the layout.
        naviView = new AMapNaviView(this, naviViewOptions());
        host.addView(naviView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        statusView = findViewById(R.id.nav_status);
        detailView = findViewById(R.id.nav_detail);
        searchInput = findViewById(R.id.nav_search_input);
        searchButton = findViewById(R.id.nav_search);
        stopButton = findViewById(R.id.nav_stop);
        resultsCard = findViewById(R.id.nav_results_card);
        resultsView = findViewById(R.id.nav_results);
        resultsAdapter = new ResultAdapter();
        resultsView.setAdapter(resultsAdapter);
        resultsView.setOnItemClickListener((parent, view, position, id) -> chooseDestination(position));
        searchButton.setOnClickListener(v -> searchDestination());
        // Any editor action runs the search and consumes the event.
        searchInput.setOnEditorActionListener((v, actionId, event) -> { searchDestination(); return true; });
        stopButton.setOnClickListener(v -> stopAndFinish(false));
        findViewById(R.id.nav_exit).setOnClickListener(v -> stopAndFinish(false));
        overviewButton = findViewById(R.id.nav_overview);
        overviewButton.setOnClickListener(v -> setOverview(!showingOverview));
        findViewById(R.id.nav_settings).setOnClickListener(v -> showNavSettings());
    }

    /**
     * showingOverview records which state the button label reflects, so each press toggles between
     * the route overview and the locked follow view.
     */
    private void setOverview(boolean show) {
        showingOverview = show;
        if (show) {
            naviView.displayOverview();
            overviewButton.setText(R.string.nav_overview_back);
        } else {
            naviView.recoverLockMode();
            overviewButton.setText(R.string.nav_overview);
        }
    }

    private void showNavSettings() {
        // The item order defines the indexes the click handler tests; the third label depends on
        // the current traffic-line state, so it names the action a tap will take.
        String[] items = {
                getString(R.string.nav_view_car),
                getString(R.string.nav_view_north),
                getString(naviView.isTrafficLine() ? R.string.nav_traffic_off : R.string.nav_traffic_on),
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.nav_settings_title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        // Leaves overview first, so the button label and the locked view agree
                        // with the newly chosen mode.
                        setOverview(false);
                        naviView.setNaviMode(0);
                    } else if (which == 1) {
                        setOverview(false);
                        naviView.setNaviMode(1);
                    } else {
                        naviView.setTrafficLine(!naviView.isTrafficLine());
                    }
                })
                .show();
    }

    private AMapNaviViewOptions naviViewOptions() {
        AMapNaviViewOptions options = new AMapNaviViewOptions();
        // The SDK's built-in controls are hidden because this layout supplies its own; the screen
        // is kept on and day mode is fixed.
        options.setLayoutVisible(false);
        options.setCompassEnabled(Boolean.FALSE);
        options.setTrafficBarEnabled(Boolean.FALSE);
        options.setSettingMenuEnabled(Boolean.FALSE);
        options.setScreenAlwaysBright(true);
        options.setNaviNight(false);
        options.setAutoNaviViewNightMode(false);
        options.setAutoDrawRoute(true);
        return options;
    }

    private void setResultsVisible(boolean visible) {
        resultsCard.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void startLocation() {
        status("正在定位…");
        // The timeout is posted before the client is created, so it is pending even if setup below
        // throws.
        handler.postDelayed(locationTimeout, 12000);
        try {
            locationClient = new AMapLocationClient(this);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Once-location mode delivers a single fix, so currentLat and currentLon hold only the
            // starting point and are not updated during guidance.
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(false);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override public void onLocationChanged(AMapLocation amapLocation) {
                    if (amapLocation == null) {
                        status("定位失败：没有返回位置");
                        return;
                    }
                    // A non-zero error code is shown as text, and the timeout stays pending.
                    if (amapLocation.getErrorCode() != 0) {
                        status("定位失败：" + CityLocator.describe(amapLocation.getErrorCode()));
                        return;
                    }
                    // The timeout is removed only after a valid fix.
                    handler.removeCallbacks(locationTimeout);
                    currentLat = amapLocation.getLatitude();
                    currentLon = amapLocation.getLongitude();
                    hasLocation = true;
                    if (amapLocation.getCity() != null && !amapLocation.getCity().isEmpty()) city = amapLocation.getCity();
                    PlaceStore.save(NavActivity.this, city, currentLon, currentLat);
                    detailView.setText("起点：当前位置；搜索目的地");
                    // When a destination was chosen before the fix arrived, the route is requested
                    // now instead of waiting for another choice.
                    if (destLat != 0 || destLon != 0) calculateRoute(currentLat, currentLon);
                    else status("定位完成，搜索目的地");
                }
            });
            locationClient.startLocation();
        } catch (Exception e) {
            Log.e(TAG, "startLocation", e);
            status("定位启动失败");
        }
    }

    private void searchDestination() {
        // Searches ask for the first page of 10 results in the current city and, once a fix
        // exists, sort them by distance from it.
        String keyword = searchInput.getText().toString().trim();
        if (keyword.isEmpty()) {
            Toast.makeText(this, "先输入目的地", Toast.LENGTH_SHORT).show();
            return;
        }
        status("搜索中…");
        try {
            PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);
            query.setPageSize(10);
            query.setPageNum(1);
            if (hasLocation) {
                query.setLocation(new LatLonPoint(currentLat, currentLon));
                query.setDistanceSort(true);
            }
            // A fresh PoiSearch is built for each query; results arrive on poiListener.
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(poiListener);
            poiSearch.searchPOIAsyn();
        } catch (Exception e) {
            Log.e(TAG, "poi search", e);
            status("搜索失败：" + e.getMessage());
        }
    }

    private void chooseDestination(int position) {
        // Out-of-range positions and results without coordinates are ignored.
        if (position < 0 || position >= poiItems.size()) return;
        PoiItem item = poiItems.get(position);
        LatLonPoint point = item.getLatLonPoint();
        if (point == null) return;
        destinationName = item.getTitle();
        destLat = point.getLatitude();
        destLon = point.getLongitude();
        setResultsVisible(false);
        searchInput.setText(destinationName);
        searchInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard, since the results card it covered is now gone.
        if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        detailView.setText("目的地：" + destinationName);
        // Without a fix yet, the location listener requests the route once the fix arrives.
        if (hasLocation) calculateRoute(currentLat, currentLon);
        else status("已选目的地，等待定位…");
    }

    private void calculateRoute(double originLat, double originLon) {
        // Only one route request is allowed at a time, and once one succeeds later choices don't
        // re-request.
        if (routeRequested || navi == null) return;
        if (destLat == 0 && destLon == 0) {
            status("先搜索一个目的地");
            return;
        }
        routeRequested = true;
        status("正在算路…");
        List<NaviLatLng> starts = new ArrayList<>();
        starts.add(new NaviLatLng(originLat, originLon));
        List<NaviLatLng> ends = new ArrayList<>();
        ends.add(new NaviLatLng(destLat, destLon));
        // A single start and end with no waypoints; a false return means no request went out, so
        // the flag is reset for a retry.
        if (!navi.calculateDriveRoute(starts, ends, null, 0)) {
            routeRequested = false;
            status("算路请求失败，请检查 Key/网络");
        }
    }

    private void startNavigation() {
        if (started || routeStarted || navi == null) return;
        routeStarted = true;
        // Length and a 70-point outline are captured before guidance starts, because reports need
        // both from their first tick.
        AMapNaviPath path = navi.getNaviPath();
        if (path != null) {
            totalMeters = path.getAllLength();
            routePoints = simplify(path.getCoordList(), 70);
        }

        // Retry once after a stop in case a previous session is still active
        boolean ok = navi.startNavi(1);
        if (!ok) {
            navi.stopNavi();
            ok = navi.startNavi(1);
        }
        // Both flags are cleared so choosing the destination again requests a new route.
        if (!ok) {
            routeStarted = false;
            routeRequested = false;
            status("没法开始导航：再点一次目的地试试，或退出后重新进入");
            return;
        }
        showNavigating();
    }

    /** Locks and hides the search while guidance runs, and starts the reports. */
    private void showNavigating() {
        started = true;
        searchInput.setEnabled(false);
        searchButton.setEnabled(false);
        setResultsVisible(false);
        findViewById(R.id.nav_search_row).setVisibility(View.GONE);
        status("导航中 · " + destinationName);
        // The first report goes out one interval after guidance starts, then reportTick keeps it
        // going.
        handler.postDelayed(reportTick, REPORT_INTERVAL_MS);
    }

    /**
     * Nothing is sent until the SDK has delivered navigation info.
     */
    private void report(NaviInfo info, AMapNaviLocation location) {
        if (info == null) return;
        JSONObject body = new JSONObject();
        try {
            int remaining = Math.max(0, info.getPathRetainDistance());
            int stepRemaining = Math.max(0, info.getCurStepRetainDistance());
            int total = totalMeters;
            // Example: total 5000 m and 1200 m remaining gives (3800 × 100) / 5000 = 76; the
            // result is clamped to 0–100, and a total of 0 gives 0.
            int progress = total > 0 ? Math.min(100, Math.max(0, (total - remaining) * 100 / total)) : 0;
            int pathSec = Math.max(0, info.getPathRetainTime());
            // ETA is now plus the remaining route time, formatted as clock time; for example, 900
            // s left at 14:05 gives "14:20".
            String eta = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(System.currentTimeMillis() + (long) pathSec * 1000));

            // Active becomes false once arrived is set; paused is always sent as false.
            body.put("active", !arrived);
            body.put("arrived", arrived);
            body.put("paused", false);
            body.put("destination", destinationName);
            body.put("instruction", instruction(info.getIconType()));
            body.put("road", road(info));
            body.put("dir", direction(info.getIconType()));
            body.put("distance_m", stepRemaining);
            body.put("distance_text", distanceText(stepRemaining));
            body.put("remaining_m", remaining);
            body.put("remaining_text", distanceText(remaining));
            body.put("total_m", totalMeters);
            body.put("eta", eta);
            body.put("progress", progress);
            body.put("speed_kmh", Math.max(0, info.getCurrentSpeed()));
            body.put("next", nullToEmpty(info.getNextRoadName()));
            // Coordinates fall back to 0 when the SDK has not yet delivered a location.
            body.put("lat", location == null || location.getCoord() == null ? 0 : location.getCoord().getLatitude());
            body.put("lon", location == null || location.getCoord() == null ? 0 : location.getCoord().getLongitude());
            // The whole simplified route goes with every report.
            body.put("map", routePoints);
        } catch (Exception e) {
            Log.w(TAG, "build report", e);
            return;
        }
        post("/api/nav/report-native", body);
    }

    private void post(final String path, final JSONObject body) {
        // The URL and body are fixed on the calling thread, so the background task sees the values
        // from the moment of the call.
        final String endpoint = serverUrl + path;
        final String payload = body.toString();
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Nav-Token", navToken);
                byte[] bytes = payload.getBytes("UTF-8");
                // Fixed-length streaming sends the exact byte count of the UTF-8 body instead of
                // buffering it.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
                // Reading the response code completes the request; only 401 gets a user-facing
                // message, and other codes and exceptions are only logged, with no retry.
                int code = connection.getResponseCode();
                if (code == 401) {
                    runOnUiThread(() -> status("令牌过期，请回网页重新开始原生导航"));
                }
            } catch (Exception e) {
                Log.w(TAG, "report failed", e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void stopAndFinish(boolean byArrival) {
        // Runs only once, whether reached by arrival, the stop button, the exit button, SDK cancel
        // or back.
        if (finished) return;
        finished = true;
        // The timer is removed first, so no regular report follows the final one.
        handler.removeCallbacks(reportTick);
        handler.removeCallbacks(locationTimeout);
        if (navi != null) navi.stopNavi();
        if (byArrival) {
            arrived = true;
            // On arrival the last report is sent with arrived true instead of the stop call; it is
            // skipped if no navigation info ever arrived.
            report(lastInfo, lastLocation);
            status("已到达目的地");
        } else {
            post("/api/nav/stop-native", new JSONObject());
        }
        if (locationClient != null) locationClient.stopLocation();
        // The 600 ms delay leaves time for the queued post before onDestroy shuts the executor
        // down.
        handler.postDelayed(() -> finish(), 600);
    }

    private void status(String text) {
        // Posts through runOnUiThread, so any thread, including the HTTP worker, may call it.
        runOnUiThread(() -> statusView.setText(text));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is fine location because it comes first in the
        // request.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            status("未授予定位权限，无法开始导航");
            Toast.makeText(this, "请授予定位权限", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (naviView != null) naviView.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        if (naviView != null) naviView.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (naviView != null) naviView.onSaveInstanceState(outState);
        // Marked started only for a session that is running and not finished, which is what
        // onCreate checks before resuming.
        outState.putBoolean("nav_started", started && !finished);
        outState.putString("nav_destination", destinationName);
        outState.putInt("nav_total", totalMeters);
        outState.putString("nav_route", routePoints.toString());
    }

    @Override public void onBackPressed() {
        // Back always ends the session through the normal exit instead of leaving guidance
        // running.
        stopAndFinish(false);
    }

    @Override protected void onDestroy() {
        // Setting finished first stops any report tick that is already queued from rescheduling.
        finished = true;
        handler.removeCallbacks(reportTick);
        handler.removeCallbacks(locationTimeout);
        if (navi != null) {
            // On a configuration change the recreated activity takes the running session over.
            if (!isChangingConfigurations()) navi.stopNavi();
            navi.removeAMapNaviListener(naviListener);
        }
        if (naviView != null) naviView.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
        // Queued posts are discarded and a running one is interrupted.
        io.shutdownNow();
        super.onDestroy();
    }

    private static String trimSlash(String value) {
        if (value == null) return "";
        String out = value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    private static String nullToEmpty(String value) { return value == null ? "" : value; }

    /**
     * Prefers the next road name, falls back to the current road, and otherwise returns "".
     */
    private static String road(NaviInfo info) {
        String next = info.getNextRoadName();
        if (next != null && !next.isEmpty()) return next;
        String current = info.getCurrentRoadName();
        return current == null ? "" : current;
    }

    /**
     * Maps the SDK icon code to instruction text; several codes share one text, and any unlisted
     * code gets the default.
     */
    private static String instruction(int icon) {
        switch (icon) {
            case 2: case 6: return "左转";
            case 3: case 7: return "右转";
            case 4: return "稍向左";
            case 5: return "稍向右";
            case 8: return "掉头";
            case 17: return "左转";
            case 22: return "右转";
            case 15: return "到达目的地";
            case 19: return "掉头";
            default: return "直行";
        }
    }

    /**
     * Returns a short direction code for the same icon values as instruction, for example 4 gives
     * "SL" and unlisted codes give "S"; the two switches must stay in step.
     */
    private static String direction(int icon) {
        switch (icon) {
            case 2: case 6: return "L";
            case 3: case 7: return "R";
            case 4: return "SL";
            case 5: return "SR";
            case 8: return "U";
            case 17: return "L";
            case 22: return "R";
            case 15: return "A";
            case 19: return "U";
            default: return "S";
        }
    }

    private static String distanceText(int meters) {
        // Example: 999 gives "999 米" and 1530 gives "1.5 公里"; Locale.CHINA fixes the decimal
        // separator.
        if (meters >= 1000) return String.format(Locale.CHINA, "%.1f 公里", meters / 1000.0);
        return meters + " 米";
    }

    // Downsamples the route to about maxPoints [lat, lon] pairs, always keeping the last point
    private static JSONArray simplify(List<NaviLatLng> coords, int maxPoints) {
        JSONArray out = new JSONArray();
        if (coords == null || coords.isEmpty()) return out;
        try {
            // Example: 500 coords with maxPoints 70 gives step ceil(7.14) = 8, so indexes 0, 8, …
            // 496 (63 points) are kept, plus index 499, for 64; 70 or fewer coords give step 1 and
            // keep all of them.
            int step = Math.max(1, (int) Math.ceil(coords.size() / (double) maxPoints));
            for (int i = 0; i < coords.size(); i += step) {
                NaviLatLng c = coords.get(i);
                JSONArray pair = new JSONArray();
                pair.put(c.getLatitude());
                pair.put(c.getLongitude());
                out.put(pair);
            }
            NaviLatLng last = coords.get(coords.size() - 1);
            JSONArray pair = new JSONArray();
            pair.put(last.getLatitude());
            pair.put(last.getLongitude());
            // The pairs are compared as text so the last point is not added twice when the loop
            // already landed on it.
            if (out.length() == 0 || !out.optJSONArray(out.length() - 1).toString().equals(pair.toString())) out.put(pair);
        } catch (Exception e) {
            Log.w(TAG, "simplify route", e);
        }
        return out;
    }

    /**
     * Reads poiItems live, so notifyDataSetChanged must follow every change to that list; the item
     * id is just the position.
     */
    private final class ResultAdapter extends BaseAdapter {
        @Override public int getCount() { return poiItems.size(); }
        @Override public Object getItem(int position) { return poiItems.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only inflated when none is given.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_nav_result, parent, false);
            }
            PoiItem item = poiItems.get(position);
            TextView title = convertView.findViewById(R.id.result_title);
            TextView snippet = convertView.findViewById(R.id.result_snippet);
            title.setText(item.getTitle());
            String body = item.getSnippet();
            // Visibility is set in both branches because a recycled row keeps whatever state it
            // had before.
            if (body == null || body.trim().isEmpty()) {
                snippet.setVisibility(View.GONE);
            } else {
                snippet.setVisibility(View.VISIBLE);
                snippet.setText(body);
            }
            return convertView;
        }
    }
}
