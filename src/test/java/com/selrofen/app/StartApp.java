/*
 * Launches the app the way the host would. It takes the package manager's launch intent, follows
 * each activity that the shown one starts, and idles 1.5 s after each. It then draws the last
 * activity's decor view into a bitmap at the configured 360×640 dp xhdpi size. NATIVE graphics
 * mode makes that drawing real. The PNG is written to the directory in the glance.shots property,
 * or the working directory, and the activity name and path are printed.
 */
package com.selrofen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: starts the web-service stand-in, launches the manifest's
 * launcher activity as the host would, follows the activity it starts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before the launcher activity so that it is reachable from the
        // first screen.
        Glance.server();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Glance.idle(1500);
        Intent next;
        // getNextStartedActivity consumes the intent it returns, so the loop stops at the first
        // activity that started nothing else.
        while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
            shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
            Glance.idle(1500);
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Falls back to the current directory when the glance.shots property is not set.
        File png = new File(System.getProperty("glance.shots", "."), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shown: " + shown.getClass().getSimpleName() + ", screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here: the component must be set for its class name to be
        // read.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
