package com.seldenia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltaRel.control.StreamReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way its host does, outside the ordinary test run:
 * mvn -q test -Dtest=StartApp [-Dstart.activity=UAVActivity]
 * The camera stand-in runs on 127.0.0.1, the phone is on the drone's Wi-Fi, the flight service
 * binds, and the launcher activity (or the one named) opens and runs for a few seconds. The texts
 * on screen are printed and the window is written to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    /**
     * Appends the text of every non-empty TextView under view, depth first, one per line with two
     * leading spaces. isShown() also requires every ancestor to be visible, so text inside hidden
     * groups is left out.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Host.camera();
        Host.sdCard();
        Host.wifi("Glimpse_1234", -50);
        Host.flightService();
        String name = System.getProperty("start.activity", "");
        // Android returns null here when the package declares no launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.seldenia");
        if (!name.isEmpty()) {
            // A name with a dot is a full class name; otherwise it is taken from com.seldenia, so
            // UAVActivity becomes com.seldenia.UAVActivity.
            launch.setClassName("com.seldenia", name.contains(".") ? name : "com.seldenia." + name);
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // The condition is always false, so only the 8000 limit ends this wait.
        Host.waitFor(8000, () -> false);

        StringBuilder shown = new StringBuilder();
        texts(activity.getWindow().getDecorView(), shown);
        System.out.println("Screen " + screen.getSimpleName() + " shows:\n" + shown);
        System.out.println("Camera stream live: " + StreamReceiver.getInstance().isStreamAlive());
        // The path is relative to the working directory, and FileOutputStream throws when target
        // does not exist there.
        File png = new File("target/screen-" + screen.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            Host.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
    }
}
