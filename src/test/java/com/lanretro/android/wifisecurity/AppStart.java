/*
 * Runs the whole app under Robolectric as a one-off start rather than a check. Device writes the
 * properties file before the app's own start-up, then the test builds the launcher activity with
 * LicenceServerStandIn listening on loopback. It waits for the progress bar to go, prints every
 * visible text in view order, then renders the window to a PNG. The offline property removes the
 * active network before anything starts.
 */
package com.lanretro.android.wifisecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.licence.LicenceServerStandIn;

/**
 * The start (not a test): the app in Robolectric as Android runs it, the Application created, then
 * the launcher's activity, with the licence stand-in on 127.0.0.1. Prints the screen's visible
 * texts and saves target/start-screen.png. -Doffline=true starts it without a network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = AppStart.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The device: the properties file on its external storage chooses env_test before the app starts. */
    public static class Device extends TestWifiSecurityApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate() so the file is already there when the app's start-up
            // runs.
            try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "wifisecurity.properties"))) {
                w.write("env=env_test\n");
            } catch (IOException e) {
                // onCreate cannot throw a checked exception, so a write failure aborts start-up as
                // an unchecked one.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the JVM system property, so -Doffline=true enables this branch.
        if (Boolean.getBoolean("offline")) {
            // A null active network info makes the app see no connection at all.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            // The launcher activity is found by the class name the manifest's launch intent gives,
            // and setup() drives it through create, start and resume.
            Activity a = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();
            // the seat check answers on the main thread
            for (int i = 0; i < 100 && a.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
                // At most 100 rounds of 50 ms, about 5 s, each running queued main-thread work,
                // until the progress bar is no longer visible.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = a.getWindow().getDecorView();
            StringBuilder screen = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
            texts(root, screen);
            System.out.print(screen);
            System.out.println("licence stand-in asked: " + server.requests);
            // Sized from the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target directory must already exist, or opening the file fails.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/start-screen.png");
        }
    }

    /**
     * Walks the tree depth-first in child order and skips whole subtrees that are not shown.
     * Non-empty TextView texts, buttons included, are appended one per line.
     */
    static void texts(View v, StringBuilder screen) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            screen.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), screen);
            }
        }
    }
}
