/*
 * Tests the weather page and the place it stores. CityGeocoder shadows the Geocoder so reverse
 * geocoding returns a settable city, and fixAt grants fine location and sets a last-known GPS fix;
 * NavActivityTest reuses both. The tests cover the empty state and input validation, saving a
 * typed city with its forecast, a located city the weather service does not know being replaced by
 * coordinates, and CityLocator's mapping of codes to kinds and sentences.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherFragmentTest.CityGeocoder.class)
public class WeatherFragmentTest {

    /** Geocoder answering every fix with the city named in {@link #city}. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static and shared by every test using the shadow; a test that changes it restores "北京"
         * in finally.
         */
        static String city = "北京";

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    /**
     * Package-private so NavActivityTest can reuse it. The permission is granted first, so a
     * permission check before reading the fix passes.
     */
    static void fixAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private Context app;

    @Before
    public void setUp() throws Exception {
        Glance.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Selects the tab and waits until the fragment and its view both exist.
     */
    private View weatherPage(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.tab_weather);
        Glance.await("weather page", () -> Glance.page(activity) instanceof WeatherFragment
                && Glance.page(activity).getView() != null);
        return Glance.page(activity).getView();
    }

    @Test
    public void savingCityShowsItsForecastAndStoresIt() throws Exception {
        MainActivity activity = Glance.main().get();
        View v = weatherPage(activity);
        String empty = activity.getString(R.string.weather_empty);
        Glance.await("empty weather", () -> empty.equals(Glance.text(v, R.id.weather_city)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.weather_empty_card).getVisibility());

        // Saving with an empty input puts the hint as the error on both city fields and stores
        // nothing.
        v.findViewById(R.id.weather_city_save).performClick();
        String hint = activity.getString(R.string.weather_city_hint);
        assertEquals(hint, ((TextInputLayout) v.findViewById(R.id.weather_city_field)).getError().toString());
        assertEquals(hint, ((TextInputLayout) v.findViewById(R.id.weather_city_field2)).getError().toString());
        assertFalse(PlaceStore.has(app));

        ((TextInputEditText) v.findViewById(R.id.weather_city_input)).setText(" 上海 ");
        v.findViewById(R.id.weather_city_save).performClick();
        LinearLayout days = v.findViewById(R.id.weather_days_list);
        // The forecast loads asynchronously, so the test waits for day rows.
        Glance.await("forecast", () -> days.getChildCount() > 0);
        assertEquals("上海", Glance.text(v, R.id.weather_city));
        assertEquals("上海", PlaceStore.city(app));
        assertEquals(View.GONE, v.findViewById(R.id.weather_empty_card).getVisibility());
        assertTrue(Glance.text(v, R.id.weather_temp).endsWith("°"));
        // The feels-like temperature may be negative, humidity is a percentage, and more text
        // follows.
        assertTrue(Glance.text(v, R.id.weather_metrics).matches("体感 -?\\d+° · 湿度 \\d+% · .+"));
        assertFalse(Glance.text(v, R.id.weather_updated).isEmpty());
        View today = days.getChildAt(0);
        assertEquals("今天", Glance.text(today, R.id.day_label));
        assertTrue(Glance.text(today, R.id.day_meta).contains(" · "));
        assertTrue(((LinearLayout) v.findViewById(R.id.weather_travel_list)).getChildCount() > 0);
        assertFalse(Glance.text(v, R.id.weather_outfit).isEmpty());
        assertTrue(((LinearLayout) v.findViewById(R.id.weather_dress_list)).getChildCount() > 0);
        // The second city input mirrors the saved name.
        assertEquals("上海", Glance.text(v, R.id.weather_city_input2));
    }

    @Test
    public void locatedCityUnknownToServiceIsRetriedAsCoordinates() throws Exception {
        CityGeocoder.city = "苏州";
        try {
            // A fix near the same city, so the later lookup by coordinates has a position to use.
            fixAt(31.29900, 120.58500);
            MainActivity activity = Glance.main().get();
            // MainActivity.seedDefaultPlace: granted and nothing saved, so the located city is saved on resume.
            Glance.await("seeded place", () -> "苏州".equals(PlaceStore.city(app)));
            // The longitude is stored along with the city name.
            assertEquals(120.585, PlaceStore.longitude(app), 1e-6);

            View v = weatherPage(activity);
            // The saved name is tried first and the service does not know it.
            Glance.await("unknown city", () -> Glance.snackbar(activity).contains("苏州"));

            // Locating again stores the position as "longitude,latitude" with five decimals and
            // shows the GPS label instead of a name.
            v.findViewById(R.id.weather_locate).performClick();
            String gps = activity.getString(R.string.weather_located_by_gps);
            Glance.await("located weather", () -> gps.equals(Glance.text(v, R.id.weather_city)));
            assertEquals("120.58500,31.29900", PlaceStore.city(app));
            assertEquals(View.GONE, v.findViewById(R.id.weather_locate_status).getVisibility());
            assertTrue(((LinearLayout) v.findViewById(R.id.weather_days_list)).getChildCount() > 0);
            // The second input is cleared because the stored city is now coordinates, not a name.
            assertEquals("", Glance.text(v, R.id.weather_city_input2));
        } finally {
            // Restored for the other tests, which expect "北京".
            CityGeocoder.city = "北京";
        }
    }

    @Test
    public void locatorCodesMapToKindsAndSentences() {
        int[] codes = {12, 7, 4, 10, 11, 13, 6, 14, 1, 2, 3, 5, 9, 0, 8, 99};
        // Parallel to codes: 12→1, 7→2, 4/10/11/13→3, 6/14→4, 1/2/3/5/9→5, and 0/8 plus the
        // unknown 99→6.
        int[] kinds = {1, 2, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6}; // CityLocator.FAIL_*
        for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], kinds[i], CityLocator.kindOf(codes[i]));
        assertEquals("没有定位权限", CityLocator.describe(12));
        assertEquals("定位 Key 与安装包不匹配（调试包常见）", CityLocator.describe(7));
        assertEquals("网络定位不可用", CityLocator.describe(13));
        assertEquals("暂时定不到位（信号弱）", CityLocator.describe(14));
        assertEquals("定位服务异常", CityLocator.describe(9));
        // A code with no sentence of its own gets the general failure text.
        assertEquals("定位失败", CityLocator.describe(99));
        // describe takes the SDK code, not a kind: kind 1 (permission) read as code 1 is a service fault.
        assertEquals("定位服务异常", CityLocator.describe(CityLocator.FAIL_PERMISSION));
    }
}
