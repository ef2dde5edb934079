package com.selrofen.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * App updates: asks the service for the newest Android release, downloads the APK with the
 * system DownloadManager, copies it to {@link ApkProvider#cachedApk} and hands it to the
 * package installer through ApkProvider's content URI.
 */
public final class UpdateManager {

    private static final String PREFS = "glance_update";
    /** The id of the download this app enqueued, -1 when none. */
    private static final String KEY_DOWNLOAD_ID = "download_id";
    /** The version code of the APK being downloaded. */
    private static final String KEY_DOWNLOAD_VERSION = "download_version";
    /** The version code of the APK waiting in the cache for installation, 0 when none. */
    private static final String KEY_PENDING_VERSION = "pending_version";

    private static final String DOWNLOAD_NAME = "update.apk";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    private UpdateManager() {
    }

    /** Answers of {@link #check}; all arrive on the main thread. */
    public interface CheckCallback {
        void onUpdateAvailable(UpdateInfo info);

        void onUpToDate();

        void onNoRelease();

        void onError(String message);
    }

    /** One release as the service describes it. */
    public static final class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        /** Absolute download URL (a relative one is resolved against the server). */
        public final String url;
        /** Bytes; 0 when unknown. */
        public final long size;
        public final String changelog;
        public final boolean mandatory;

        UpdateInfo(int versionCode, String versionName, String url, long size,
                   String changelog, boolean mandatory) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.size = size;
            this.changelog = changelog;
            this.mandatory = mandatory;
        }

        /** The changelog, trimmed; "" when there is none. */
        public String changelogText() {
            return changelog == null ? "" : changelog.trim();
        }

        /** e.g. "12.3 MB"; "" when the size is unknown. */
        public String sizeText() {
            if (size <= 0) return "";
            if (size < 1024) return size + " B";
            if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    /* ────────── check ────────── */

    /**
     * GET {serverUrl}/api/app/latest?platform=android off the main thread; the callback runs on
     * the main thread, and not at all when the calling activity has finished meanwhile.
     */
    public static void check(final Context context, final String serverUrl,
                             final CheckCallback callback) {
        Ui.run(() -> fetchLatest(serverUrl), (info, e) -> {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) return;
            }
            if (e != null) {
                callback.onError(describe(e));
            } else if (info == null) {
                callback.onNoRelease();
            } else if (info.versionCode > BuildConfig.VERSION_CODE) {
                callback.onUpdateAvailable(info);
            } else {
                callback.onUpToDate();
            }
        });
    }

    /** The newest release, or null when the service has none. */
    private static UpdateInfo fetchLatest(String serverUrl) throws Exception {
        URL url = new URL(ServerAddress.resolve(serverUrl, "/api/app/latest?platform=android"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", Http.userAgent());
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("服务器返回 HTTP " + status);
            }
            JSONObject body = new JSONObject(ApiClient.readAll(connection.getInputStream()));
            JSONObject release = body.optJSONObject("release");
            if (release == null) return null;
            return new UpdateInfo(
                    release.optInt("version_code", 0),
                    release.optString("version_name", ""),
                    ServerAddress.resolve(serverUrl, release.optString("url", "")),
                    release.optLong("size", 0),
                    release.optString("changelog", ""),
                    release.optBoolean("mandatory", false));
        } finally {
            connection.disconnect();
        }
    }

    /** A short Chinese sentence for a failed check or download start. */
    public static String describe(Exception error) {
        return ApiClient.describe(error);
    }

    /* ────────── download ────────── */

    /** Enqueues the APK with DownloadManager and remembers the download id. */
    public static void download(Context context, UpdateInfo info) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("系统下载服务不可用");
        }
        // DownloadManager renames instead of overwriting, so an earlier file is removed first.
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            new File(dir, DOWNLOAD_NAME).delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
        request.setTitle(context.getString(R.string.app_name) + " " + info.versionName);
        request.setMimeType(ApkProvider.APK_MIME);
        request.addRequestHeader("User-Agent", Http.userAgent());
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, null, DOWNLOAD_NAME);
        long id = manager.enqueue(request);
        prefs(context).edit()
                .putLong(KEY_DOWNLOAD_ID, id)
                .putInt(KEY_DOWNLOAD_VERSION, info.versionCode)
                .apply();
    }

    /**
     * DownloadManager's completion for {@code id}: ignored unless it is our download. A
     * successful one is copied to ApkProvider's cache path, marked pending and installed.
     */
    public static void handleDownloadComplete(Context context, long id) {
        SharedPreferences prefs = prefs(context);
        if (id != prefs.getLong(KEY_DOWNLOAD_ID, -1)) return;
        int version = prefs.getInt(KEY_DOWNLOAD_VERSION, 0);
        prefs.edit().remove(KEY_DOWNLOAD_ID).remove(KEY_DOWNLOAD_VERSION).apply();

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return;
        int status = 0;
        String localUri = null;
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                }
            } finally {
                cursor.close();
            }
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL || localUri == null) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            copy(context, Uri.parse(localUri), ApkProvider.cachedApk(context));
        } catch (IOException e) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        prefs.edit().putInt(KEY_PENDING_VERSION, version).apply();
        install(context);
    }

    private static void copy(Context context, Uri source, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建目录 " + dir);
        }
        InputStream input = "file".equals(source.getScheme())
                ? new FileInputStream(source.getPath())
                : context.getContentResolver().openInputStream(source);
        if (input == null) {
            throw new IOException("读不到下载的文件");
        }
        try {
            OutputStream output = new FileOutputStream(target);
            try {
                byte[] chunk = new byte[64 * 1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    output.write(chunk, 0, read);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /* ────────── install ────────── */

    /**
     * True when a downloaded APK newer than this build waits in the cache. After the update is
     * installed the new build's version code reaches the pending one, which ends the prompt.
     */
    public static boolean hasPendingInstall(Context context) {
        int pending = prefs(context).getInt(KEY_PENDING_VERSION, 0);
        return pending > BuildConfig.VERSION_CODE && ApkProvider.cachedApk(context).isFile();
    }

    /** Opens the package installer on ApkProvider's content URI. */
    public static void install(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ApkProvider.uriFor(context), ApkProvider.APK_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Forgets the pending install and deletes the cached APK. */
    public static void clearPendingInstall(Context context) {
        prefs(context).edit().remove(KEY_PENDING_VERSION).apply();
        ApkProvider.cachedApk(context).delete();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
