/*
 * Robolectric tests of the navigation screen. openNav signs up with a GPS fix, opens NavActivity
 * from the Device page's button, and checks that the launch intent carries the token the server
 * issued for that phone. The first test searches, picks a result and steps the main looper one
 * second at a time until arrival, checking the reports the server recorded, including across a
 * recreate. The second covers back/stop, a token the server rejects and missing extras. The third
 * calls NavActivity's private static helpers by reflection to pin text formatting, icon mapping
 * and route thinning.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.amap.api.navi.model.NaviLatLng;
import com.google.android.material.textfield.TextInputEditText;

import glance.server.GlanceServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The Geocoder shadow answers every fix with CityGeocoder.city, which is "北京" unless a test
 * changes it, so the searched city is fixed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherFragmentTest.CityGeocoder.class)
public class NavActivityTest {

    private GlanceServer server;
    /**
     * Set by openNav; every server query for reports, the token or the stop flag is keyed by this
     * phone.
     */
    private String phone;
    /**
     * Kept so the drive test can recreate the same activity in the middle of the route.
     */
    private ActivityController<NavActivity> navController;

    @Before
    public void setUp() throws Exception {
        // The returned server is kept so the tests can read the token and the reports it recorded.
        server = Glance.server();
    }

    /** Signs up with a fix in Beijing and opens NavActivity from the Device page's button, as a user would. */
    private NavActivity openNav() throws Exception {
        // The fix must exist before MainActivity is built, so that its resume can save the located
        // city (asserted as "北京" in the first test).
        WeatherFragmentTest.fixAt(39.9042, 116.4074);
        phone = Glance.signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Glance.await("device page", () -> main.findViewById(R.id.device_nav) != null);
        main.findViewById(R.id.device_nav).performClick();
        // Await the started intent rather than assert at once, because the click may start
        // NavActivity only after asynchronous work.
        Glance.await("navigation started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = Glance.nextStarted(main);
        assertEquals(NavActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.navToken(phone), intent.getStringExtra("nav_token"));
        // The intent is passed so its extras reach onCreate; setup() runs create, start and
        // resume.
        navController = Robolectric.buildActivity(NavActivity.class, intent).setup();
        NavActivity nav = navController.get();
        // Searching is only exercised after the status reports that the fix is done.
        Glance.await("fix", () -> "定位完成，搜索目的地".equals(status(nav)));
        return nav;
    }

    /**
     * Takes the activity rather than a view, so it keeps working on the new instance after a
     * recreate.
     */
    private static String status(NavActivity nav) {
        return Glance.text(nav.getWindow().getDecorView(), R.id.nav_status);
    }

    @Test
    public void searchedPlaceIsDrivenToWithReportsAndArrival() throws Exception {
        NavActivity nav = openNav();
        // MainActivity.seedDefaultPlace saved the located city; the search stays inside it.
        assertEquals("北京", PlaceStore.city(RuntimeEnvironment.getApplication()));
        ((TextInputEditText) nav.findViewById(R.id.nav_search_input)).setText("站");
        nav.findViewById(R.id.nav_search).performClick();
        Glance.await("results", () -> nav.findViewById(R.id.nav_results_card).getVisibility() == View.VISIBLE);
        ListView results = nav.findViewById(R.id.nav_results);
        // Three matches for "站" inside the saved city; the first row is checked to confirm the
        // order.
        assertEquals(3, results.getAdapter().getCount());
        View first = results.getAdapter().getView(0, null, results);
        assertEquals("北京站", Glance.text(first, R.id.result_title)); // the nearest first

        // Clicking row 0 with its inflated view starts the drive to that result.
        results.performItemClick(first, 0, 0);
        Glance.await("driving", () -> "导航中 · 北京站".equals(status(nav)));
        assertEquals(View.GONE, nav.findViewById(R.id.nav_search_row).getVisibility());

        // Reassigned on recreate, so the loop condition and the final asserts always read the live
        // instance.
        NavActivity driving = nav;
        // At most 120 simulated seconds, ending early once arrival finishes the activity; each
        // idleFor runs every timed post due within that second.
        for (int second = 1; second <= 120 && !driving.isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // At second 5 the last report must be mid-route: active, progress strictly between 0
            // and 100, direction "S" (straight, per reportFieldRules) and an HH:MM eta.
            if (second == 5) {
                Glance.await("five reports", () -> server.navReportCount(phone) >= 5);
                Map<String, Object> mid = server.lastNavReport(phone);
                int progress = ((Number) mid.get("progress")).intValue();
                assertTrue(mid + "", Boolean.TRUE.equals(mid.get("active")) && progress > 0 && progress < 100
                        && "S".equals(mid.get("dir")) && ((String) mid.get("eta")).matches("\\d\\d:\\d\\d"));
                // Turning the phone recreates the screen; the drive and its reports go on.
                driving = navController.recreate().get();
                assertEquals("导航中 · 北京站", status(driving));
            }
        }
        assertTrue(driving.isFinishing());
        assertEquals("已到达目的地", status(driving));
        Glance.await("arrival report", () -> Boolean.TRUE.equals(server.lastNavReport(phone).get("arrived")));
        Map<String, Object> last = server.lastNavReport(phone);
        // More than 30 reports arrive within the 120 simulated seconds.
        assertTrue(server.navReportCount(phone) > 30);
        assertEquals(false, last.get("active"));
        assertEquals("北京站", last.get("destination"));
        assertEquals("到达目的地", last.get("instruction"));
        assertEquals(0, ((Number) last.get("remaining_m")).intValue());
        assertEquals(100, ((Number) last.get("progress")).intValue());
        // The route is longer than 1500 m.
        assertTrue(((Number) last.get("total_m")).intValue() > 1500);
        List<?> map = (List<?>) last.get("map");
        // The thinned route keeps more than two points; the bound of 71 allows for the cap used in
        // thinning plus the appended final point (see simplify in reportFieldRules).
        assertTrue(map.size() > 2 && map.size() <= 71);
        List<?> end = (List<?>) map.get(map.size() - 1);
        // The last map point is the destination: latitude first, then longitude, to 1e-6.
        assertEquals(39.9029, ((Number) end.get(0)).doubleValue(), 1e-6);
        assertEquals(116.4272, ((Number) end.get(1)).doubleValue(), 1e-6);
    }

    @Test
    public void backSendsStopAndBadStartsAreShown() throws Exception {
        NavActivity nav = openNav();
        // Back sends a stop to the server before the screen closes.
        nav.onBackPressed();
        Glance.await("stop sent", () -> server.navStopped(phone));
        // Finishing only shows up after the looper advances, so 600 ms are idled before the
        // assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(nav.isFinishing());

        // A token the service does not know: the 401 is shown.
        Intent wrong = new Intent(RuntimeEnvironment.getApplication(), NavActivity.class)
                .putExtra("server_url", ServerAddress.CLOUD_SERVER + "/").putExtra("nav_token", "nope");
        NavActivity stale = Robolectric.buildActivity(NavActivity.class, wrong).setup().get();
        // Stop sends a request with the bad token, and the 401 reply lands in the status line.
        stale.findViewById(R.id.nav_stop).performClick();
        Glance.await("401 shown", () -> "令牌过期，请回网页重新开始原生导航".equals(status(stale)));

        // Without extras it closes with its toast.
        NavActivity bare = Robolectric.buildActivity(NavActivity.class).setup().get();
        assertTrue(bare.isFinishing());
        assertEquals("原生导航参数不完整", ShadowToast.getTextOfLatestToast());
    }

    /**
     * getDeclaredMethod needs the exact parameter types (int.class, not Integer.class); the
     * receiver is null because the methods are static.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = NavActivity.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static String distance(int metres) throws Exception {
        return (String) call("distanceText", new Class<?>[] {int.class}, metres);
    }

    /**
     * Points lie on a straight line at lat 30 + i·0.001 and lng 120 + i·0.002, so each kept
     * point's index can be read back from its coordinates.
     */
    private static JSONArray simplify(int points, int max) throws Exception {
        List<NaviLatLng> coords = new ArrayList<>();
        for (int i = 0; i < points; i++) coords.add(new NaviLatLng(30 + i * 0.001, 120 + i * 0.002));
        return (JSONArray) call("simplify", new Class<?>[] {List.class, int.class}, coords, max);
    }

    @Test
    public void reportFieldRules() throws Exception {
        // Below 1000 the distance is whole metres; from 1000 it is kilometres with one decimal, so
        // 2345 becomes "2.3 公里".
        assertEquals("0 米", distance(0));
        assertEquals("999 米", distance(999));
        assertEquals("1.0 公里", distance(1000));
        assertEquals("2.3 公里", distance(2345));

        // icon code → instruction and the glasses' direction code, kept in step
        int[] icons = {2, 6, 17, 3, 7, 22, 4, 5, 8, 19, 15, 9, 0};
        String[] says = {"左转", "左转", "左转", "右转", "右转", "右转", "稍向左", "稍向右", "掉头", "掉头", "到达目的地", "直行", "直行"};
        String[] dirs = {"L", "L", "L", "R", "R", "R", "SL", "SR", "U", "U", "A", "S", "S"};
        for (int i = 0; i < icons.length; i++) {
            assertEquals("icon " + icons[i], says[i], call("instruction", new Class<?>[] {int.class}, icons[i]));
            assertEquals("icon " + icons[i], dirs[i], call("direction", new Class<?>[] {int.class}, icons[i]));
        }

        // 300 points, at most 70: every 5th (60) plus the last one.
        JSONArray big = simplify(300, 70);
        // Indices 0, 5, …, 295 give 60 points, and index 299 is appended as the 61st.
        assertEquals(61, big.length());
        assertEquals(30.0, big.getJSONArray(0).getDouble(0), 1e-9);
        assertEquals(120.0, big.getJSONArray(0).getDouble(1), 1e-9);
        assertEquals(30 + 299 * 0.001, big.getJSONArray(60).getDouble(0), 1e-9);
        assertEquals(120 + 299 * 0.002, big.getJSONArray(60).getDouble(1), 1e-9);
        // The step landing on the last point does not add it twice; short routes stay whole.
        assertEquals(21, simplify(61, 30).length()); // step 3 lands on index 60
        // Ten points are under the cap and kept whole; zero points give an empty array.
        assertEquals(10, simplify(10, 70).length());
        assertEquals(0, simplify(0, 70).length());
    }
}
