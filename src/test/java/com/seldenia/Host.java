package com.seldenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.seldenia.flightControl.flightControlServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

/**
 * Does the phone's and its system's part for the app: the camera stand-in on this machine, the
 * phone's Wi-Fi, the bound flight service, and waiting while the main looper runs.
 */
public final class Host {
    /**
     * Holds static helpers only.
     */
    private Host() {
    }

    public static CameraStandIn camera() throws IOException {
        // The path is relative to the working directory the tests run in.
        return CameraStandIn.start("127.0.0.1", new File("target/camera"));
    }

    /** The camera stand-in with no files on its card. */
    public static CameraStandIn emptyCamera() throws IOException {
        CameraStandIn camera = camera();
        // This throws if the folder is missing, since listFiles then returns null. Only plain
        // files are removed; a non-empty subfolder stays.
        for (File f : camera.folder().listFiles()) {
            f.delete();
        }
        return camera;
    }

    /** The phone is connected to the Wi-Fi network ssid with the given signal. */
    public static void wifi(String ssid, int rssi) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Sets both the Wi-Fi connection info and the connectivity state, so either query reports
        // connected Wi-Fi.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** bindService hands the flight service's binder on, as the system would. */
    public static flightControlServer flightService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate before onBind is asked for the binder.
        flightControlServer service = Robolectric.buildService(flightControlServer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, flightControlServer.class), service.onBind(new Intent()));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until condition holds or timeoutMs
     * passes; returns the last result.
     */
    public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so it is called at least once even with a
        // timeout of 0. False comes only from a failed check made after the deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep gives socket and file threads real time. The looper clock then moves by
            // the same 25 ms, so delayed messages fall due roughly in step with real time.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** Draws the activity's window, as the system does before the user touches it. */
    public static Bitmap draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects zero sizes, which a window not yet laid out reports. Such a window
        // is drawn into a 1x1 bitmap.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }

    /** The phone's SD card is in. */
    public static void sdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
