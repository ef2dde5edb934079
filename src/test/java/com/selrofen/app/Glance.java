package com.selrofen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import glance.server.GlanceServer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the web-service stand-in, a fresh account, waiting on the main looper. */
final class Glance {
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 9_000_000));

    private Glance() {}

    /** Starts the stand-in once per JVM and drops the app's cached session. */
    static GlanceServer server() throws Exception {
        GlanceServer server = GlanceServer.start();
        ApiClient client = ApiClient.get();
        if (client != null) client.forgetSession();
        return server;
    }

    static String newPhone() {
        return "139" + String.format("%08d", PHONES.incrementAndGet());
    }

    /** Registers a new account through the app's client; returns its phone. */
    static String signUp() throws Exception {
        String phone = newPhone();
        ApiClient.of(org.robolectric.RuntimeEnvironment.getApplication(), ServerAddress.CLOUD_SERVER)
                .register(phone, "secret1", "secret1");
        return phone;
    }

    /** Runs the main looper until the condition holds (the app's work runs on other threads). */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** MainActivity after its session check, signed in. */
    static ActivityController<MainActivity> main() throws Exception {
        signUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        return controller;
    }

    /** Lets background work finish for a while. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    static String text(View root, int id) {
        CharSequence text = ((TextView) root.findViewById(id)).getText();
        return text == null ? "" : text.toString();
    }

    /** The text of the snackbar currently shown in the activity, or "". */
    static String snackbar(Activity activity) {
        View view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
