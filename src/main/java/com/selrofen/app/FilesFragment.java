/*
 * Shows the server's memos (notes and uploaded files) as rows, and lets the user add a note,
 * upload a picked document or delete a memo with a long press. Server calls run through Ui.run
 * with an ApiClient taken from the host MainActivity, and every callback first checks isAdded.
 * Each successful create, upload or delete calls load again, so the list is always rebuilt from
 * the server rather than patched in place. The loadGen counter lets only the newest load write to
 * the list. Uploads go from the system picker through the picker launcher into upload, which reads
 * at most 10 MiB in the background before sending.
 */
package com.selrofen.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 文件页：笔记与上传文件（memo）列表；新建笔记、上传文件走底部抽屉；长按删除。
 */
public class FilesFragment extends Fragment {

    /** 上传上限，与服务端一致：10 MiB。 */
    private static final int MAX_UPLOAD_BYTES = 10 * 1024 * 1024;

    /**
     * Container for the memo rows; it is emptied each time a load result arrives, including a
     * failed one.
     */
    private LinearLayout list;
    private TextView empty;

    /** 每次加载递增；只有最近一次加载的结果会落到列表上。 */
    private int loadGen;

    /**
     * Registered as a field initializer, like WeatherFragment's permission launcher: it must be
     * registered before the fragment reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> picker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The picker can answer after the fragment was detached, and upload calls
                // requireContext and main(), which throw when it is not attached.
                if (!isAdded()) return;
                Intent data = result.getData();
                // Cancelled, or a picker that returned no document: nothing to upload.
                if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
                    return;
                }
                upload(data.getData());
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        list = v.findViewById(R.id.files_list);
        empty = v.findViewById(R.id.files_empty);
        // The sheet is built anew on each tap, so its fields always start empty.
        v.findViewById(R.id.files_new).setOnClickListener(click -> showNewNote());
        // Each tap starts a new load; results from earlier taps are then dropped by the generation
        // check.
        v.findViewById(R.id.files_refresh).setOnClickListener(click -> load());
        // Runs on every view creation, so returning to this page refetches the list.
        load();
    }

    private MainActivity main() {
        // Assumes the host is MainActivity, which supplies api() and snackAnchor();
        // requireActivity throws when the fragment is not attached.
        return (MainActivity) requireActivity();
    }

    /** 拉取 memo 列表并重建；files_empty 作为状态行：没有条目、条目数或错误信息。 */
    private void load() {
        // Example: two quick refreshes get gen 1 and 2; if the first answer arrives last, 1 !=
        // loadGen (2) and it is ignored.
        final int gen = ++loadGen;
        // The client is taken on the main thread because main() must not be called from the
        // background task.
        ApiClient client = main().api();
        // A response without a "memos" array yields null, which is shown as zero rows.
        Ui.run(() -> client.memos().optJSONArray("memos"), (memos, e) -> {
            if (!isAdded() || gen != loadGen) {
                return;
            }
            // Old rows are cleared before the error check, so a failed load leaves only the error
            // text in the status line.
            list.removeAllViews();
            if (e != null) {
                empty.setText(ApiClient.describe(e));
                return;
            }
            int count = memos == null ? 0 : memos.length();
            empty.setText(count == 0
                    ? getString(R.string.files_empty)
                    : getString(R.string.files_count, count));
            // The count includes entries that are not objects; addRow skips those, so fewer rows
            // than the number shown can appear.
            for (int i = 0; i < count; i++) {
                addRow(memos.optJSONObject(i));
            }
        });
    }

    private void addRow(JSONObject m) {
        if (m == null) {
            return;
        }
        // The list is passed as parent only for layout params; the row is attached explicitly at
        // the end.
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_memo, list, false);
        TextView title = row.findViewById(R.id.memo_title);
        TextView preview = row.findViewById(R.id.memo_preview);
        TextView meta = row.findViewById(R.id.memo_meta);

        // Any kind other than "file", including a missing one, is shown as a note.
        boolean isFile = "file".equals(m.optString("kind", ""));
        String name = m.optString("title", "");
        // Title falls back to the filename; if both are empty the row shows a dash.
        if (name.isEmpty()) {
            name = m.optString("filename", "");
        }
        title.setText(name.isEmpty() ? getString(R.string.empty_dash) : name);

        // 笔记预览正文，文件预览类型。
        String text = isFile ? m.optString("mime", "") : m.optString("body", "").trim();
        preview.setText(text);
        // An empty preview is removed from layout so the row has no blank line.
        preview.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        // Files show their size (a missing size is formatted as zero); notes show a fixed tag.
        String kind = isFile
                ? Formatter.formatShortFileSize(requireContext(), m.optLong("size", 0))
                : getString(R.string.files_note_tag);
        String time = Ui.shortTime(m.optString("created_at", ""));
        // With no parsable time the meta line is just the kind; otherwise kind and time are joined
        // by " · ".
        meta.setText(time.isEmpty() ? kind : kind + " · " + time);

        // A memo without an id gets 0, and that is the id the delete request would use.
        final int id = m.optInt("id", 0);
        row.setOnLongClickListener(click -> {
            confirmDelete(id);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        list.addView(row);
    }

    /* ────────── 新建笔记 / 上传 ────────── */

    private void showNewNote() {
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.sheet_new_note, null, false);
        sheet.setContentView(content);

        TextInputLayout bodyField = content.findViewById(R.id.note_body_field);
        TextInputEditText title = content.findViewById(R.id.note_title);
        TextInputEditText body = content.findViewById(R.id.note_body);
        View save = content.findViewById(R.id.note_save);

        save.setOnClickListener(click -> {
            String t = text(title);
            String b = text(body);
            // 标题和正文都空：不发请求，只在输入框上提示。
            if (t.isEmpty() && b.isEmpty()) {
                // When both fields are empty, the error appears on the body field only.
                bodyField.setError(getString(R.string.files_note_body));
                return;
            }
            bodyField.setError(null);
            // Disabled during the request so repeated taps cannot create duplicate memos; it is
            // re-enabled before the isAdded check because the button belongs to the sheet.
            save.setEnabled(false);
            ApiClient client = main().api();
            Ui.run(() -> client.createMemo(t, b), (memo, e) -> {
                save.setEnabled(true);
                if (!isAdded()) {
                    return;
                }
                if (e != null) {
                    // The sheet covers the page, so the message is shown inside the sheet.
                    Ui.error(content, ApiClient.describe(e), null);
                    return;
                }
                Ui.hideKeyboard(body);
                sheet.dismiss();
                // The sheet closes only on success, and the reload makes the new note appear.
                load();
            });
        });
        content.findViewById(R.id.note_upload).setOnClickListener(click -> {
            // The sheet is closed before the picker opens, so any typed note text is discarded.
            sheet.dismiss();
            pickFile();
        });
        sheet.show();
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Only openable documents are offered, which openInputStream in read relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Wrapped in a chooser; when no app can pick a file, ActivityNotFoundException is
            // caught and shown as a snackbar.
            picker.launch(Intent.createChooser(intent, getString(R.string.choose_file)));
        } catch (ActivityNotFoundException e) {
            Ui.error(main().snackAnchor(), getString(R.string.no_file_picker), null);
        }
    }

    /** 读取选中的文件（超过上限则不上传），上传后刷新列表。 */
    private void upload(Uri uri) {
        // The resolver and client are captured here because the background task must not touch the
        // fragment.
        ContentResolver resolver = requireContext().getContentResolver();
        ApiClient client = main().api();
        Ui.run(() -> {
            // Null means over the limit and becomes false; an unreadable file throws instead and
            // reaches the error branch.
            byte[] bytes = read(resolver, uri);
            if (bytes == null) {
                return false;
            }
            // Both the display name and the type may be null and are passed on as they are.
            client.uploadFile(bytes, displayName(resolver, uri), resolver.getType(uri));
            return true;
        }, (uploaded, e) -> {
            if (!isAdded()) {
                return;
            }
            if (e != null) {
                Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
                return;
            }
            // False from the task means the file was too large and nothing was sent.
            if (!Boolean.TRUE.equals(uploaded)) {
                Ui.error(main().snackAnchor(), getString(R.string.files_too_large), null);
                return;
            }
            load();
        });
    }

    /** The file's bytes, or null when it is larger than the upload limit. */
    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        InputStream input = resolver.openInputStream(uri);
        if (input == null) {
            // Some providers return null instead of throwing; this turns that case into the normal
            // error path.
            throw new FileNotFoundException("读不到这个文件");
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                // Checked after every chunk, so reading stops as soon as the limit is passed:
                // exactly 10 MiB is returned, 10 MiB plus one byte gives null.
                if (buffer.size() > MAX_UPLOAD_BYTES) {
                    return null;
                }
            }
            return buffer.toByteArray();
        } finally {
            // Also runs on the early null return, so the stream is closed in every case.
            input.close();
        }
    }

    /** OpenableColumns.DISPLAY_NAME, else the URI's last path segment. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider lacks the column; that case and a
                // null or empty name fall through to the path segment.
                if (cursor.moveToFirst() && index >= 0 && !cursor.isNull(index)) {
                    String name = cursor.getString(index);
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // May be null when the URI has no path segments.
        return uri.getLastPathSegment();
    }

    /* ────────── 删除 ────────── */

    private void confirmDelete(int id) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.files_delete_title)
                .setMessage(R.string.files_delete_body)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, (dialog, which) -> delete(id))
                .show();
    }

    private void delete(int id) {
        ApiClient client = main().api();
        Ui.run(() -> {
            client.deleteMemo(id);
            // Ui.Task needs a value, so null is returned; only the error matters.
            return null;
        }, (ignored, e) -> {
            if (!isAdded()) {
                return;
            }
            if (e != null) {
                Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
                return;
            }
            // The row is not removed locally; the reload drops it.
            load();
        });
    }

    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
