/*
 * Tests in-app updates against the server. A published release is offered by a dialog on resume.
 * The test plays the host: it fetches the enqueued download, marks it successful and broadcasts
 * completion, which must produce an install intent for ApkProvider's read-only content URI.
 * Returning without installing asks again, and cancelling deletes the cached APK. The second test
 * runs the manual check from Settings through its no-release, up-to-date and failure messages.
 */
package com.selrofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import glance.server.GlanceServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private GlanceServer server;

    @Before
    public void setUp() throws Exception {
        server = Glance.server();
    }

    /** A published release would put an update dialog in every later test: drop it. */
    @After
    public void tearDown() throws Exception {
        GlanceServer.start().reset();
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog whose appcompat title view holds
     * exactly this title, then returns it.
     */
    private static AlertDialog dialogTitled(String title) {
        Glance.await(title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(androidx.appcompat.R.id.alertTitle)).getText())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndInstalledThroughProvider() throws Exception {
        // These bytes are the APK payload; they are compared byte for byte with what the provider
        // serves.
        byte[] apk = "PK\3\4 glance 1.2.0".getBytes("UTF-8");
        // Version code 16 has to count as newer than the installed build for the dialog to appear.
        server.publishRelease(16, "1.2.0", "导航更稳定", false, apk);
        // Registers ApkProvider under its authority so the ContentResolver can open the install
        // URI.
        Robolectric.setupContentProvider(ApkProvider.class, "com.selrofen.app.apkfile");
        ActivityController<MainActivity> controller = Glance.main();
        MainActivity activity = controller.get();

        // The check on resume offers it: changelog and size in the message.
        AlertDialog offer = dialogTitled(activity.getString(R.string.update_title, "1.2.0"));
        String message = String.valueOf(((TextView) offer.findViewById(android.R.id.message)).getText());
        // The message starts with the changelog and a blank line, and contains the size formatted
        // as the byte count plus " B".
        assertTrue(message, message.startsWith("导航更稳定\n\n")
                && message.contains(activity.getString(R.string.update_size, apk.length + " B")));

        // Real download ids start at 1, Robolectric's at 0 (which MainActivity ignores):
        // another download on the device takes id 0 first.
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        dm.enqueue(new DownloadManager.Request(Uri.parse("https://cloud-hub.example/other.bin")));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Glance.await("downloading", () -> activity.getString(R.string.update_downloading)
                .equals(Glance.snackbar(activity)));
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Two requests: the placeholder download and the app's.
        assertEquals(2, shadowDm.getRequestCount());
        // Index 1 is the app's request, which also has download id 1.
        DownloadManager.Request request = shadowDm.getRequest(1);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        assertEquals(ApkProvider.APK_MIME, String.valueOf(shadowRequest.getMimeType()));

        // The host downloads the enqueued URL to the destination, then broadcasts its completion.
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream();
             FileOutputStream out = new FileOutputStream(shadowRequest.getDestination().getPath())) {
            in.transferTo(out);
        }
        // Marked successful so the app finds a completed download when it handles the broadcast.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(activity.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Lets the receiver run and start the installer.
        Glance.idle(50);

        Intent install = Glance.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ApkProvider.uriFor(activity), install.getData());
        assertEquals(ApkProvider.APK_MIME, install.getType());
        // The installer can read the content URI only with this grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // The provider refuses writes.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(install.getData()));

        // Back from the installer without installing: asked again; cancel drops the cached APK.
        controller.pause().resume();
        AlertDialog prompt = dialogTitled(activity.getString(R.string.update_install_title));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Glance.await("cached APK dropped", () -> !ApkProvider.cachedApk(activity).exists());
        // Once the cached file is gone, the same URI can no longer be opened.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(install.getData()));
    }

    @Test
    public void manualCheckSaysNoReleaseUpToDateOrFailure() throws Exception {
        MainActivity activity = Glance.main().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.tab_settings);
        Glance.await("settings", () -> Glance.page(activity) instanceof SettingsFragment
                && Glance.page(activity).getView() != null);

        checkSays(activity, activity.getString(R.string.update_no_release));
        // Publishing the build's own version code and name makes the check report that the app is
        // up to date.
        server.publishRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "", false, new byte[1]);
        checkSays(activity, activity.getString(R.string.update_latest));
        // With the server stopped the check fails; finally restarts it and replaces the field, so
        // tearDown and later tests have a live server.
        GlanceServer.stop();
        try {
            // Formatted with an empty detail; the prefix match in checkSays lets any error text
            // follow.
            checkSays(activity, activity.getString(R.string.update_failed, ""));
        } finally {
            server = GlanceServer.start();
        }
    }

    /**
     * Clicks the check button on the current Settings view and waits for a snackbar starting with
     * the text.
     */
    private static void checkSays(MainActivity activity, String text) {
        Glance.page(activity).getView().findViewById(R.id.settings_check_update).performClick();
        Glance.await(text, () -> Glance.snackbar(activity).startsWith(text));
    }
}
