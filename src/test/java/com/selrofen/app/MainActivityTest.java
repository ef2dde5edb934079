/*
 * Checks how MainActivity starts and switches pages. Without a session it finishes and opens
 * LoginActivity; with one it shows the Device page under the Device title. Each other tab loads
 * its own fragment, and Back returns to Device and its tab. The chosen page, its tab and its
 * toolbar title survive recreating the activity.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Dropping the cached session makes the first test start signed out; the other tests sign
        // in through Glance.main.
        Glance.server();
    }

    @Test
    public void withoutSessionStartGoesToLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Glance.await("login screen", () -> activity.isFinishing());
        Intent next = Glance.nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSessionStartShowsDevicePage() throws Exception {
        MainActivity activity = Glance.main().get();
        assertTrue(!activity.isFinishing());
        assertTrue(Glance.page(activity) instanceof DeviceFragment);
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.device_title), toolbar.getTitle().toString());
    }

    @Test
    public void pagesSwitchBackReturnsToDeviceAndPageSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = Glance.main();
        MainActivity activity = controller.get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        // Parallel arrays: selecting tabs[i] must show an instance of pages[i].
        int[] tabs = {R.id.tab_chat, R.id.tab_files, R.id.tab_weather, R.id.tab_settings};
        Class<?>[] pages = {ChatFragment.class, FilesFragment.class, WeatherFragment.class, SettingsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            Glance.idle(100);
            assertEquals(pages[i], Glance.page(activity).getClass());
            // Back from any of these tabs returns to Device rather than leaving the activity.
            activity.onBackPressed();
            Glance.idle(100);
            assertTrue(Glance.page(activity) instanceof DeviceFragment);
            assertEquals(R.id.tab_device, nav.getSelectedItemId());
        }

        nav.setSelectedItemId(R.id.tab_weather);
        Glance.idle(100);
        // recreate rebuilds the activity, and the page, the selected tab and the title must all
        // come back as Weather.
        controller.recreate();
        MainActivity recreated = controller.get();
        Glance.idle(200);
        Fragment page = Glance.page(recreated);
        assertTrue(page instanceof WeatherFragment);
        assertEquals(R.id.tab_weather, ((BottomNavigationView) recreated.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertEquals(recreated.getString(R.string.weather_title),
                ((MaterialToolbar) recreated.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
