/*
 * Drives the Settings tab of MainActivity. setUp starts the server, builds MainActivity and opens
 * the page, waiting until the counts line is filled, which marks the profile as loaded. The first
 * test saves every field, then checks what ApiClient holds and that a reopened page fills itself
 * from it. The second walks the logout confirmation, cancelling first and then confirming.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;
    /**
     * Replaced on every openSettings, since reopening the tab gives a new fragment view.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        // Called for its effect; the server instance is not needed here.
        Glance.server();
        activity = Glance.main().get();
        openSettings();
    }

    @Test
    public void savedProfileIsWhatChatAndDeviceRead() throws Exception {
        put(R.id.settings_key, "key-abc");
        put(R.id.settings_name, "书房眼镜");
        // With model set to "custom", the saved model_id is taken from the custom field
        // ("glance-pro" below).
        put(R.id.settings_model, "custom");
        put(R.id.settings_model_custom, "glance-pro");
        put(R.id.settings_ssid, "Home");
        put(R.id.settings_wifi, "pass word");
        page.findViewById(R.id.settings_save).performClick();
        // Saving is asynchronous, so the test waits for the saved snackbar.
        Glance.await("saved", () -> activity.getString(R.string.settings_saved).equals(Glance.snackbar(activity)));

        // Chat reads config.model_id and apiKey(); Device reads device_name, model, model_custom, wifi_ssid.
        ApiClient api = activity.api();
        JSONObject config = api.profile().getJSONObject("config");
        assertEquals("key-abc", api.apiKey());
        assertEquals("glance-pro", config.getString("model_id"));
        assertEquals("书房眼镜", config.getString("device_name"));
        assertEquals("custom", config.getString("model"));
        assertEquals("glance-pro", config.getString("model_custom"));
        assertEquals("Home", config.getString("wifi_ssid"));
        // The password is stored as typed, including its inner space.
        assertEquals("pass word", config.getString("wifi_password"));
        String phone = api.profile().getString("phone");

        // Opened again, the page fills its fields from the profile and the stored key.
        activity.onBackPressed();
        openSettings();
        assertEquals("key-abc", Glance.text(page, R.id.settings_key));
        assertEquals("书房眼镜", Glance.text(page, R.id.settings_name));
        assertEquals("glance-pro", Glance.text(page, R.id.settings_model_custom));
        assertEquals("Home", Glance.text(page, R.id.settings_ssid));
        assertEquals(activity.getString(R.string.settings_phone, phone), Glance.text(page, R.id.settings_phone));
        // A fresh account shows 0, 0, 0 in the counts line.
        assertEquals(activity.getString(R.string.settings_counts, 0, 0, 0), Glance.text(page, R.id.settings_counts));
    }

    @Test
    public void logoutAsksFirstThenEndsOnLogin() throws Exception {
        page.findViewById(R.id.settings_logout).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idle after cancelling so any pending work would have run before checking that nothing
        // logged out.
        Glance.idle(300);
        assertFalse(activity.isFinishing());
        assertTrue(activity.api().isLoggedIn());

        page.findViewById(R.id.settings_logout).performClick();
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.settings_logout_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming finishes MainActivity, starts LoginActivity and clears the login.
        Glance.await("login screen", () -> activity.isFinishing());
        Intent next = Glance.nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.api().isLoggedIn());
    }

    private void openSettings() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.tab_settings);
        // Both the fragment type and a created view are required before the page is read.
        Glance.await("settings page", () -> Glance.page(activity) instanceof SettingsFragment
                && Glance.page(activity).getView() != null);
        page = Glance.page(activity).getView();
        // A non-empty counts line is the sign that the profile has been loaded into the page.
        Glance.await("profile", () -> !Glance.text(page, R.id.settings_counts).isEmpty());
    }

    private void put(int id, String value) {
        ((TextView) page.findViewById(id)).setText(value);
    }

    /**
     * Fails unless the most recent dialog is an AlertDialog that is still showing.
     */
    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
