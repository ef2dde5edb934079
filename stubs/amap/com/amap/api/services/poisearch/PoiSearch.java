// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Keyword search over the place table places.tsv (name, address, city, lat, lon) shipped next to this class. */
public class PoiSearch {
    private static final int CODE_OK = 1000;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        /**
         * The type is kept but never used in matching, whereas the SDK restricts results to the
         * given POI type codes.
         */
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;
        private LatLonPoint location;
        private boolean distanceSort;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword.trim();
            this.type = type;
            this.city = city == null ? "" : city.trim();
        }

        public void setPageSize(int size) { pageSize = size; }
        /** Pages count from 1; anything below 1 means the first page. */
        public void setPageNum(int num) { pageNum = num; }
        public void setLocation(LatLonPoint point) { location = point; }
        public void setDistanceSort(boolean sort) { distanceSort = sort; }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Searches now (a missing table throws IllegalStateException) and answers the listener on the main thread. */
    public void searchPOIAsyn() {
        // The table is read and searched on the calling thread and only the callback is posted;
        // the SDK runs the search off the calling thread and can answer with error codes other
        // than 1000.
        final PoiResult result = new PoiResult(search(query, loadPlaces()));
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onPoiSearched(result, CODE_OK);
            }
        });
    }

    private static final class Place {
        final PoiItem item;
        final String city;

        Place(PoiItem item, String city) {
            this.item = item;
            this.city = city;
        }
    }

    private static List<PoiItem> search(Query q, List<Place> places) {
        String keyword = q.keyword.toLowerCase(Locale.ROOT);
        String city = cityKey(q.city);
        // A city the table does not know (e.g. a "lng,lat" text) limits nothing, like an unknown city name.
        boolean known = false;
        for (Place place : places) known |= place.city.equals(city);
        List<PoiItem> hits = new ArrayList<>();
        for (Place place : places) {
            // A city the table knows is a hard filter here; the SDK's query city only restricts
            // results strictly when city limiting is switched on, and this Query has no such
            // switch.
            if (known && !city.equals(place.city)) continue;
            PoiItem item = place.item;
            if (item.getTitle().toLowerCase(Locale.ROOT).contains(keyword)
                    || item.getSnippet().toLowerCase(Locale.ROOT).contains(keyword)) hits.add(item);
        }
        final LatLonPoint from = q.location;
        if (q.distanceSort && from != null) {
            Collections.sort(hits, new Comparator<PoiItem>() {
                @Override public int compare(PoiItem a, PoiItem b) {
                    return Double.compare(metres(from, a.getLatLonPoint()), metres(from, b.getLatLonPoint()));
                }
            });
        }
        int size = Math.max(1, q.pageSize);
        int start = (Math.max(1, q.pageNum) - 1) * size;
        if (start >= hits.size()) return new ArrayList<>();
        return hits.subList(start, Math.min(hits.size(), start + size));
    }

    /** "北京市" and "北京" name the same city. */
    private static String cityKey(String city) {
        String key = city == null ? "" : city.trim();
        return key.endsWith("市") ? key.substring(0, key.length() - 1) : key;
    }

    private static double metres(LatLonPoint a, LatLonPoint b) {
        float[] out = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), out);
        return out[0];
    }

    private List<Place> loadPlaces() {
        InputStream in = getClass().getResourceAsStream("places.tsv");
        if (in == null) throw new IllegalStateException("places.tsv is not on the class path");
        List<Place> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                if (f.length < 5) throw new IllegalStateException("places.tsv: bad line: " + line);
                LatLonPoint point = new LatLonPoint(Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()));
                places.add(new Place(new PoiItem(f[0].trim(), f[1].trim(), point), cityKey(f[2])));
            }
        } catch (IOException e) {
            throw new IllegalStateException("places.tsv: " + e.getMessage(), e);
        }
        return places;
    }
}
