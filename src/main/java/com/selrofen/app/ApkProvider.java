package com.selrofen.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update APK to the system package installer through a
 * content:// URI, streaming the cached file from {cache}/update/ read-only.
 */
public class ApkProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".apkfile";
    private static final String PATH = "update.apk";
    public static final String APK_MIME = "application/vnd.android.package-archive";

    /** The content URI under which the cached APK is served. */
    public static Uri uriFor(Context context) {
        return Uri.parse("content://" + context.getPackageName()
                + AUTHORITY_SUFFIX + "/" + PATH);
    }

    /** The on-disk location the provider streams from. */
    public static File cachedApk(Context context) {
        // Whatever downloads the update must write to this exact path, or openFile reports it as
        // missing.
        return new File(new File(context.getCacheDir(), "update"), "update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is accepted; "w", "rw" and other modes are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("安装包只读");
        }
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("没有上下文");
        }
        File apk = cachedApk(context);
        // A missing path, or a directory at that path, means the download has not finished.
        if (!apk.isFile()) {
            throw new FileNotFoundException("安装包还没有下载完成");
        }
        // The caller reads the APK through the returned read-only descriptor.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
