// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Straight-line routes and an emulated drive along them, one tick a second on the main thread.
 * One instance per application.
 */
public class AMapNavi {
    private static final long TICK_MS = 1000L;
    private static final double SAMPLE_METRES = 50.0;
    private static final double STEP_METRES = 1000.0;
    private static final double MIN_SPEED = 60 / 3.6;
    private static final int MAX_TICKS = 60;
    private static final int ICON_STRAIGHT = 9;
    private static final int ICON_ARRIVED = 15;

    private static String apiKey;
    private static AMapNavi instance;

    private final Context app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private boolean useInnerVoice = true;
    private AMapNaviPath path;
    private Drive drive;

    public static void setApiKey(Context context, String key) {
        apiKey = key;
    }

    public static synchronized AMapNavi getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) {
            if (instance != null) instance.stopNavi();
            instance = new AMapNavi(app);
        }
        return instance;
    }

    /**
     * No onInitNaviSuccess or onInitNaviFailure is ever sent, whereas the SDK reports the outcome
     * of its initialization to listeners through those callbacks.
     */
    private AMapNavi(Context app) {
        this.app = app;
    }

    /**
     * The flag is only stored and nothing is spoken, unlike the SDK, whose built-in voice reads
     * guidance aloud when this is on.
     */
    public void setUseInnerVoice(boolean use) { useInnerVoice = use; }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    public AMapNaviPath getNaviPath() { return path; }

    /** Straight segments from the first start through the way points to the first end; strategy is ignored. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || from.isEmpty() || from.get(0) == null || to == null || to.isEmpty() || to.get(0) == null) {
            return false;
        }
        List<NaviLatLng> corners = new ArrayList<>();
        corners.add(from.get(0));
        if (wayPoints != null) {
            for (NaviLatLng p : wayPoints) if (p != null) corners.add(p);
        }
        corners.add(to.get(0));
        List<NaviLatLng> coords = new ArrayList<>();
        coords.add(corners.get(0));
        double total = 0;
        for (int i = 1; i < corners.size(); i++) {
            NaviLatLng a = corners.get(i - 1);
            NaviLatLng b = corners.get(i);
            double d = metres(a, b);
            total += d;
            int n = Math.max(1, (int) Math.ceil(d / SAMPLE_METRES));
            for (int k = 1; k < n; k++) coords.add(between(a, b, k / (double) n));
            coords.add(b);
        }
        path = new AMapNaviPath((int) Math.round(total), coords);
        handler.post(new Runnable() {
            @Override public void run() {
                for (AMapNaviListener l : snapshot()) l.onCalculateRouteSuccess(new AMapCalcRouteResult());
            }
        });
        return true;
    }

    /** Starts (or restarts) the emulated drive along the last calculated route; false when there is none. */
    public boolean startNavi(final int type) {
        // The type is only passed back to onStartNavi; the drive is emulated for every type,
        // whereas the SDK follows real device positions for its GPS type.
        if (path == null) return false;
        stopNavi();
        final Drive d = new Drive(path);
        drive = d;
        handler.post(new Runnable() {
            @Override public void run() {
                if (drive != d) return;
                for (AMapNaviListener l : snapshot()) l.onStartNavi(type);
            }
        });
        handler.postDelayed(d, TICK_MS);
        return true;
    }

    public void stopNavi() {
        if (drive != null) handler.removeCallbacks(drive);
        drive = null;
    }

    private List<AMapNaviListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    private final class Drive implements Runnable {
        private final List<NaviLatLng> coords;
        private final double[] along;
        private final int length;
        private final double speed;
        private double travelled;

        Drive(AMapNaviPath path) {
            coords = path.getCoordList();
            along = new double[coords.size()];
            for (int i = 1; i < along.length; i++) along[i] = along[i - 1] + metres(coords.get(i - 1), coords.get(i));
            length = path.getAllLength();
            speed = Math.max(MIN_SPEED, length / (double) MAX_TICKS);
        }

        @Override public void run() {
            if (drive != this) return;
            travelled = Math.min(length, travelled + speed);
            boolean arrived = travelled >= length;
            double remaining = length - travelled;
            int step = Math.min((int) (travelled / STEP_METRES), Math.max(0, (int) Math.ceil(length / STEP_METRES) - 1));
            double stepEnd = Math.min(length, (step + 1) * STEP_METRES);
            boolean lastStep = stepEnd >= length;
            NaviInfo info = new NaviInfo((int) Math.round(remaining), (int) Math.round(remaining / speed),
                    (int) Math.round(Math.max(0, stepEnd - travelled)), (int) Math.round(speed * 3.6),
                    arrived ? ICON_ARRIVED : ICON_STRAIGHT, roadName(step), lastStep ? "目的地" : roadName(step + 1));
            AMapNaviLocation location = new AMapNaviLocation(pointAt(length == 0 ? 1 : travelled / length));
            for (AMapNaviListener l : snapshot()) {
                if (drive == this) l.onLocationChange(location);
            }
            for (AMapNaviListener l : snapshot()) {
                if (drive == this) l.onNaviInfoUpdate(info);
            }
            if (drive != this) return;
            if (arrived) {
                drive = null;
                // Only onArriveDestination marks the end here; the SDK also signals the end of an
                // emulated drive through onEndEmulatorNavi, which this class never calls.
                for (AMapNaviListener l : snapshot()) l.onArriveDestination();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }

        private String roadName(int step) {
            return "模拟道路 " + (step + 1);
        }

        /** The point at this fraction (0..1) of the sampled line. */
        private NaviLatLng pointAt(double fraction) {
            int last = coords.size() - 1;
            double target = Math.max(0, Math.min(1, fraction)) * along[last];
            if (fraction >= 1 || last == 0) return coords.get(last);
            for (int i = 1; i <= last; i++) {
                if (along[i] >= target) {
                    double span = along[i] - along[i - 1];
                    return between(coords.get(i - 1), coords.get(i), span <= 0 ? 1 : (target - along[i - 1]) / span);
                }
            }
            return coords.get(last);
        }
    }

    private static NaviLatLng between(NaviLatLng a, NaviLatLng b, double t) {
        return new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
    }

    /** Distance in metres. */
    private static double metres(NaviLatLng a, NaviLatLng b) {
        float[] out = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), out);
        return out[0];
    }
}
