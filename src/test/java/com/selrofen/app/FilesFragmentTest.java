/*
 * Tests the Files page of a signed-in MainActivity: a note written in the new-item sheet, a picked
 * file uploaded while one over the size limit is refused, and deletion by long press. filesPage
 * opens the tab and waits for the status text that the first load fills in; status, list and
 * openSheet then read that page through the activity. A file pick is simulated by answering the
 * activity-for-result request that the sheet's upload button starts. The service's contents are
 * checked by tapping the refresh button and reading the rebuilt rows.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.text.format.Formatter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Only resets the session; each test registers its own account in filesPage.
        Glance.server();
    }

    /** MainActivity signed in, on the Files page with its first load done. */
    private static MainActivity filesPage() throws Exception {
        MainActivity activity = Glance.main().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.tab_files);
        // A non-empty status is taken to mean the first load has finished.
        Glance.await("files loaded", () -> Glance.page(activity) instanceof FilesFragment
                && !status(activity).isEmpty());
        return activity;
    }

    private static String status(Activity activity) {
        // Searches from the content root because only the activity is at hand.
        return Glance.text(activity.findViewById(android.R.id.content), R.id.files_empty);
    }

    private static ViewGroup list(Activity activity) {
        return activity.findViewById(R.id.files_list);
    }

    private static Dialog openSheet(Activity activity) {
        activity.findViewById(R.id.files_new).performClick();
        // Gives the sheet time to show before it is taken as the latest dialog.
        Glance.idle(50);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newNoteIsSavedAndListed() throws Exception {
        MainActivity activity = filesPage();
        assertEquals(activity.getString(R.string.files_empty), status(activity));

        Dialog sheet = openSheet(activity);
        View save = sheet.findViewById(R.id.note_save);
        // Saving with nothing typed.
        save.performClick();
        // Nothing typed: the field says so and no request starts (save would be disabled meanwhile).
        assertEquals(activity.getString(R.string.files_note_body),
                String.valueOf(((TextInputLayout) sheet.findViewById(R.id.note_body_field)).getError()));
        // The field shows an error, the button stays enabled and the sheet stays open.
        assertTrue(save.isEnabled() && sheet.isShowing());

        ((EditText) sheet.findViewById(R.id.note_title)).setText("购物");
        ((EditText) sheet.findViewById(R.id.note_body)).setText("牛奶\n面包");
        save.performClick();
        // On success the sheet closes and the note becomes the only row.
        Glance.await("note listed", () -> !sheet.isShowing() && list(activity).getChildCount() == 1);
        View row = list(activity).getChildAt(0);
        assertEquals("购物", Glance.text(row, R.id.memo_title));
        assertEquals("牛奶\n面包", Glance.text(row, R.id.memo_preview));
        // A note's meta text starts with the note tag, followed by " · ".
        assertTrue(Glance.text(row, R.id.memo_meta).startsWith(activity.getString(R.string.files_note_tag) + " · "));
        // The count text is formatted with 1.
        assertEquals(activity.getString(R.string.files_count, 1), status(activity));
    }

    @Test
    public void pickedFileIsUploadedAndTooLargeOneRefused() throws Exception {
        MainActivity activity = filesPage();
        File small = new File(activity.getCacheDir(), "report.txt");
        write(small, "glasses".getBytes("UTF-8"));
        File big = new File(activity.getCacheDir(), "big.bin");
        // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one byte past 10 MiB, which the test expects to
        // be refused.
        write(big, new byte[10 * 1024 * 1024 + 1]);

        pick(activity, Uri.fromFile(small));
        Glance.await("file listed", () -> list(activity).getChildCount() == 1);
        View row = list(activity).getChildAt(0);
        assertEquals("report.txt", Glance.text(row, R.id.memo_title));
        // "glasses" is 7 bytes in UTF-8, formatted the same way the app formats sizes.
        assertTrue(Glance.text(row, R.id.memo_meta).startsWith(Formatter.formatShortFileSize(activity, 7) + " · "));

        pick(activity, Uri.fromFile(big));
        Glance.await("too-large refusal",
                () -> activity.getString(R.string.files_too_large).equals(Glance.snackbar(activity)));
    }

    /** The sheet's upload button, then the picker's answer as the host would hand it back. */
    private static void pick(MainActivity activity, Uri uri) {
        openSheet(activity).findViewById(R.id.note_upload).performClick();
        Glance.idle(50);
        ShadowActivity shadow = shadowOf(activity);
        // The upload button starts a chooser whose EXTRA_INTENT is the GET_CONTENT request. The
        // result is delivered against the chooser intent, as the host would send it.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent target = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void longPressAndConfirmDeletes() throws Exception {
        MainActivity activity = filesPage();
        ApiClient client = activity.api();
        // Two notes are created through the client, so the page sees them only after the refresh
        // tap.
        client.createMemo("留下", "");
        client.createMemo("删掉", "");
        activity.findViewById(R.id.files_refresh).performClick();
        Glance.await("two notes", () -> list(activity).getChildCount() == 2);

        // Newest first: the second note is on top.
        list(activity).getChildAt(0).performLongClick();
        Glance.idle(50);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Glance.await("deleted", () -> list(activity).getChildCount() == 1);
        assertEquals("留下", Glance.text(list(activity).getChildAt(0), R.id.memo_title));

        // A reload from the service still has only the kept one.
        View kept = list(activity).getChildAt(0);
        activity.findViewById(R.id.files_refresh).performClick();
        // A different first view shows that the rows were rebuilt from a new load and were not
        // just left in place.
        Glance.await("reloaded", () -> list(activity).getChildAt(0) != kept);
        assertEquals(1, list(activity).getChildCount());
        assertEquals("留下", Glance.text(list(activity).getChildAt(0), R.id.memo_title));
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
