/*
 * Exercises the Device page, which MainActivity shows first, against GlanceServer. Covered are the
 * pairing-code sheet with and without a QR code, a device claimed by its code joining the list,
 * opening NavActivity, revoking a device only after confirming, and the error text of the list.
 * setUp registers a fresh account, builds the activity and waits until the first list load shows
 * the empty text. The server field lets tests act as the glasses by claiming codes. The list
 * refreshes when the sheet closes and on a 4-second poll, which tests reach by advancing the main
 * looper's clock.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import glance.server.GlanceServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

    /**
     * Used to claim pairing codes as the glasses would and to look up the account's nav token.
     */
    private GlanceServer server;
    /**
     * Phone of the account signed in for this test, needed to ask the server for its nav token.
     */
    private String phone;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        server = Glance.server();
        phone = Glance.signUp();
        // Built directly after Glance.signUp, rather than through Glance.main, so the signed-in
        // account is the one whose phone is kept.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Glance.page(activity).requireView();
        // The empty text equal to its resource string and visible marks the end of the first list
        // load.
        Glance.await("empty list", () -> Glance.text(page, R.id.device_list_empty)
                .equals(activity.getString(R.string.device_list_empty)) && shown(R.id.device_list_empty));
    }

    @Test
    public void pairingCodeSheetThenClaimedDeviceIsListedAndNavigationOpens() throws Exception {
        // No API key yet: the sheet has the code but only the missing-QR text.
        page.findViewById(R.id.device_pair_action).performClick();
        // null accepts any showing sheet, since none existed before.
        BottomSheetDialog sheet = awaitSheet(null);
        String code = Glance.text(page, R.id.device_code);
        // The code is exactly six digits.
        assertTrue(code, code.matches("\\d{6}"));
        assertEquals(activity.getString(R.string.device_pair_code_ttl, 10), Glance.text(page, R.id.device_code_ttl));
        View content = sheet.findViewById(R.id.pair_content);
        // The sheet and the page show the same code.
        assertEquals(code, Glance.text(content, R.id.device_code));
        assertEquals(View.VISIBLE, content.findViewById(R.id.device_pair_qr_missing).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.device_qr).getVisibility());

        // With a key, renew issues a new code and the sheet shows the service's QR.
        ApiClient.get().saveProfile(new JSONObject().put("api_key", "sk-pair-1"));
        content.findViewById(R.id.device_pair_renew).performClick();
        // Renewing puts up a new dialog, so the wait is for a showing sheet other than the old
        // one.
        sheet = awaitSheet(sheet);
        content = sheet.findViewById(R.id.pair_content);
        String renewed = Glance.text(content, R.id.device_code);
        assertEquals(renewed, Glance.text(page, R.id.device_code));
        ImageView qr = content.findViewById(R.id.device_qr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR bitmap from the service is 360 pixels wide.
        assertEquals(360, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, content.findViewById(R.id.device_pair_qr_missing).getVisibility());

        // The glasses claim the code; closing the sheet refreshes the list.
        server.claim(renewed, "客厅眼镜", "android");
        content.findViewById(R.id.device_pair_close).performClick();
        LinearLayout list = page.findViewById(R.id.device_list);
        Glance.await("claimed device listed", () -> list.getChildCount() == 1);
        assertEquals("客厅眼镜", Glance.text(list.getChildAt(0), R.id.device_name));
        // The row's meta text starts with the platform, followed by " · ".
        assertTrue(Glance.text(list.getChildAt(0), R.id.device_meta).startsWith("android · "));
        assertTrue(shown(R.id.device_list_title));
        assertTrue(!shown(R.id.device_list_empty));

        page.findViewById(R.id.device_nav).performClick();
        // A one-element array, because the lambda cannot assign a local variable.
        // getNextStartedActivity consumes the intent, so it is kept in the same call that tests
        // it.
        Intent[] next = new Intent[1];
        Glance.await("navigation opened", () -> (next[0] = Glance.nextStarted(activity)) != null);
        assertEquals(NavActivity.class.getName(), next[0].getComponent().getClassName());
        // The intent carries the cloud server address and the nav token the server issued for this
        // phone.
        assertEquals(ServerAddress.CLOUD_SERVER, next[0].getStringExtra("server_url"));
        assertEquals(server.navToken(phone), next[0].getStringExtra("nav_token"));
    }

    @Test
    public void polledDeviceIsRevokedOnlyAfterConfirming() throws Exception {
        // The code is issued through the client and claimed directly, so the page learns of the
        // device only by polling.
        server.claim(ApiClient.get().newPairingCode().getString("code"), "书房眼镜", "android");
        LinearLayout list = page.findViewById(R.id.device_list);
        // The 4 s poll picks up a device paired elsewhere.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Glance.await("polled device", () -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.device_revoke).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A fixed idle, since cancelling should change nothing; the device then stays both in the
        // service and in the list.
        Glance.idle(200);
        assertEquals(1, ApiClient.get().devices().getJSONArray("devices").length());
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.device_revoke).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Glance.await("device removed", () -> list.getChildCount() == 0 && shown(R.id.device_list_empty));
        assertEquals(activity.getString(R.string.device_revoked), Glance.snackbar(activity));
        assertEquals(0, ApiClient.get().devices().getJSONArray("devices").length());
    }

    @Test
    public void failedListCallShowsItsMessage() throws Exception {
        // After logout the next poll fails, and the empty view shows the service's message in
        // place of the list.
        ApiClient.get().logout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Glance.await("error shown", () -> Glance.text(page, R.id.device_list_empty).equals("请先登录。"));
        assertTrue(shown(R.id.device_list_empty));
        assertTrue(!shown(R.id.device_list_title));
    }

    private boolean shown(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The identity check against previous keeps a dialog from an earlier step from passing.
     */
    private static BottomSheetDialog awaitSheet(Dialog previous) {
        Glance.await("pairing sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }
}
