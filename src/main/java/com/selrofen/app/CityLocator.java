/*
 * Runs a single location request. start builds the client, configures a one-shot high-accuracy
 * request with address lookup, and registers a listener that turns the first result into either
 * onLocated or onFailed. The done flag makes finishSuccess, finishFailure and cancel exclusive:
 * whichever runs first tears down the client, and any later result is dropped. kindOf folds SDK
 * error codes into the FAIL_ constants, and describe turns a code into a user-facing sentence
 * through that mapping.
 */
package com.selrofen.app;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * One self-locate of the current city using the SDK's location client: start, read the first
 * result, stop.
 *
 * The privacy update calls are made before the client is constructed.
 */
final class CityLocator {

    private static final String TAG = "glance";

    /** HTTP timeout for the location request. */
    private static final long TIMEOUT_MS = 8000L;

    private final AMapLocationClient client;
    /**
     * Set once a result has been delivered or the request has been cancelled. After that the
     * listener and both finish methods return without acting.
     */
    private boolean done;

    private CityLocator(Context context) throws Exception {
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        client = new AMapLocationClient(context.getApplicationContext());
    }

    interface Callback {
        void onLocated(String city, double lon, double lat);

        void onFailed(int kind, String detail);
    }

    /** Failure kinds reported to the callback. */
    static final int FAIL_PERMISSION = 1;
    static final int FAIL_AUTH = 2;
    static final int FAIL_NETWORK = 3;
    static final int FAIL_SIGNAL = 4;
    static final int FAIL_SERVICE = 5;
    static final int FAIL_UNKNOWN = 6;

    static CityLocator start(Context context, final Callback callback) {
        final CityLocator locator;
        try {
            locator = new CityLocator(context);
        } catch (Exception e) {
            Log.w(TAG, "定位组件初始化失败", e);
            // A constructor failure is reported through the callback before start returns, and
            // start then returns null, so callers must handle both. String.valueOf turns a null
            // exception message into the text "null".
            callback.onFailed(FAIL_SERVICE, String.valueOf(e.getMessage()));
            return null;
        }

        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One answer and stop.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setNeedAddress(true);
        option.setHttpTimeOut(TIMEOUT_MS);
        locator.client.setLocationOption(option);

        locator.client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (locator.done) {
                    return;
                }
                if (location == null) {
                    locator.finishFailure(FAIL_UNKNOWN, "定位没有返回结果", callback);
                    return;
                }
                // A non-zero error code is mapped to a kind. The detail string joins the code,
                // info and location detail for the log and the callback.
                if (location.getErrorCode() != 0) {
                    locator.finishFailure(kindOf(location.getErrorCode()),
                            "code=" + location.getErrorCode() + " info=" + location.getErrorInfo()
                                    + " detail=" + location.getLocationDetail(), callback);
                    return;
                }
                String city = location.getCity();
                // A missing city becomes an empty string, and the coordinates are still reported.
                locator.finishSuccess(city == null ? "" : city.trim(), location.getLongitude(),
                        location.getLatitude(), callback);
            }
        });
        locator.client.startLocation();
        return locator;
    }

    private void finishSuccess(String city, double lon, double lat, Callback callback) {
        if (done) {
            return;
        }
        done = true;
        // The client is torn down before the callback runs, so it is released even if the callback
        // throws.
        destroy();
        callback.onLocated(city, lon, lat);
    }

    private void finishFailure(int kind, String detail, Callback callback) {
        if (done) {
            return;
        }
        done = true;
        destroy();
        Log.w(TAG, "定位失败 kind=" + kind + " " + detail);
        callback.onFailed(kind, detail);
    }

    void cancel() {
        // Marks the request done without calling back, so a result arriving later is ignored and
        // the caller receives neither callback.
        done = true;
        destroy();
    }

    private void destroy() {
        // Each teardown call is guarded separately, so a failure in stopLocation does not skip
        // onDestroy.
        try {
            client.stopLocation();
        } catch (Exception ignored) {
        }
        try {
            client.onDestroy();
        } catch (Exception ignored) {
        }
    }

    /** Maps an SDK error code to a failure kind. */
    static int kindOf(int errorCode) {
        // Several codes share a kind; for example, 14 and 6 both give FAIL_SIGNAL. Any unlisted
        // code, including 0, gives FAIL_UNKNOWN.
        switch (errorCode) {
            case 12:
                return FAIL_PERMISSION;
            case 14:
                return FAIL_SIGNAL;
            case 13:
            case 10:
            case 11:
            case 4:
                return FAIL_NETWORK;
            case 7:
                return FAIL_AUTH;
            case 1:
            case 2:
            case 3:
            case 5:
            case 9:
                return FAIL_SERVICE;
            case 6:
                return FAIL_SIGNAL;
            default:
                return FAIL_UNKNOWN;
        }
    }

    /** User-facing sentence for a code, after mapping it through {@link #kindOf(int)}. */
    static String describe(int code) {
        // Because the switch goes through kindOf, describe(12) returns the FAIL_PERMISSION
        // sentence, and any unlisted code returns the generic failure text.
        switch (kindOf(code)) {
            case FAIL_PERMISSION:
                return "没有定位权限";
            case FAIL_AUTH:
                return "定位 Key 与安装包不匹配（调试包常见）";
            case FAIL_NETWORK:
                return "网络定位不可用";
            case FAIL_SIGNAL:
                return "暂时定不到位（信号弱）";
            case FAIL_SERVICE:
                return "定位服务异常";
            default:
                return "定位失败";
        }
    }
}
