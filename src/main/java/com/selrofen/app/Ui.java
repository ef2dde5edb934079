package com.selrofen.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers every page calls: background tasks answered on the main thread, snackbars, the
 * keyboard and the service's time text.
 */
final class Ui {

    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Ui() {}

    interface Task<T> {
        T run() throws Exception;
    }

    interface Done<T> {
        void onResult(T result, Exception error);
    }

    /** Runs the task off the main thread and hands its result or failure back on the main thread. */
    static <T> void run(Task<T> task, Done<T> done) {
        IO.execute(() -> {
            T result = null;
            Exception error = null;
            try {
                result = task.run();
            } catch (Exception e) {
                error = e;
            }
            final T r = result;
            final Exception err = error;
            MAIN.post(() -> done.onResult(r, err));
        });
    }

    /** A long snackbar; with an action, a retry button that runs it. */
    static void error(View anchor, String message, View.OnClickListener action) {
        if (anchor == null) return;
        Snackbar bar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        if (action != null) bar.setAction(R.string.action_retry, action);
        show(anchor, bar);
    }

    static void hint(View anchor, String message) {
        if (anchor == null) return;
        show(anchor, Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT));
    }

    /** Snackbar's queue holds a waiting bar only weakly: the anchor keeps the newest until it shows. */
    private static void show(View anchor, Snackbar bar) {
        anchor.setTag(bar);
        bar.show();
    }

    static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** "2026-07-01 12:00:00" (UTC) becomes "07-01 20:00" in the device's zone; "" stays "". */
    static String shortTime(String serverTime) {
        if (serverTime == null || serverTime.isEmpty()) return "";
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(in.parse(serverTime));
        } catch (ParseException e) {
            return serverTime;
        }
    }
}
