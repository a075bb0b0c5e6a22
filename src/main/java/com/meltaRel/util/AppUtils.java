package com.meltaRel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.meltaRel.Beans.Constants;
import com.meltaRel.Exception.DirectoryNotFoundException;
import com.meltaRel.Exception.NoSDCardException;
import com.meltaRel.control.DroneCameraApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's helpers: camera requests, JSON values, files and folders, bitmaps and preferences.
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    private static final String PREFERENCES = "wrj_preference";

    /**
     * Blocking GET; the body as text, "" on any failure.
     */
    public static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 3 s and each read up to 5 s, so a slow body can take
            // longer than 8 s in all. Call this off the UI thread.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read blocks until it has bytes and returns -1 at the end of the stream, which
                // ends the loop.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            Log.w(TAG, "GET " + url + " failed: " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The value of key in the JSON text, "" when the text is not JSON or lacks the key.
     */
    public static String getJsonString(String text, String key) {
        try {
            // optString turns a non-string value into its text form, so a number 5 comes back as
            // "5".
            return new JSONObject(text).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Assumes min <= max. When min is larger, min wins, so clamp(5, 10, 3) gives 10.
     */
    public static int clamp(int cur, int min, int max) {
        return Math.max(min, Math.min(max, cur));
    }

    /**
     * Date and time down to the millisecond, fit for a file name.
     */
    public static String getTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device language. A fresh formatter is made
        // per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * For example 1536 gives "1.5 KiB", or "1.5 kB" with si (1000 as the unit base).
     */
    public static String formatByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent indexes the prefix letters: 1536 gives exp 1 ("K") and 1048576 gives exp 2
        // ("M"). Long.MAX_VALUE gives at most 6, the last letter, so charAt stays in range.
        // Negative counts take the bytes < unit branch, for example "-5 B".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * The external storage folder plus Constants.LOCAL_DATA_FOLDER, created when missing and
     * ending with a separator; null when it cannot be had.
     */
    public static String getLocalSaveFolder() {
        return folderOrNull(Constants.LOCAL_DATA_FOLDER);
    }

    /**
     * Changes a shared static, so every later getLocalSaveFolder and getLocalSaveSubFolder call
     * uses the new path.
     */
    public static void setLocalDataFolder(String path) {
        Constants.LOCAL_DATA_FOLDER = path;
    }

    /**
     * The local save folder's sub-folder name, created when missing; null when it cannot be had.
     */
    public static String getLocalSaveSubFolder(String name) {
        return folderOrNull(Constants.LOCAL_DATA_FOLDER + File.separator + name);
    }

    private static String folderOrNull(String path) {
        try {
            return externalFolder(path);
        } catch (NoSDCardException | DirectoryNotFoundException e) {
            return null;
        }
    }

    private static String externalFolder(String path) throws NoSDCardException, DirectoryNotFoundException {
        // Only a read-write mount passes. MEDIA_MOUNTED_READ_ONLY also throws.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSDCardException();
        }
        File folder = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs returns false when the folder already exists, so isDirectory is checked first. A
        // plain file at that path also ends in DirectoryNotFoundException.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new DirectoryNotFoundException();
        }
        // The trailing separator lets callers append a file name directly.
        return folder.getPath() + File.separator;
    }

    public static Bitmap loadBitmap(String path) {
        // Null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG file at path.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality 90 on a 0..100 scale. JPEG keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // An open or close failure is only logged, so the caller cannot tell whether the file
            // was written.
            Log.e(TAG, "cannot save " + path, e);
        }
    }

    /**
     * Deletes file and everything under it; true when it is gone.
     */
    public static boolean deleteRecursive(File file) {
        return DroneCameraApi.getInstance().deleteRecursively(file);
    }

    public static String getPreference(Context context, String key) {
        // A missing key reads as "".
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void savePreference(Context context, String key, String value) {
        // apply writes to disk in the background, but a getPreference call in the same process
        // sees the new value at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getAppVersionName(Context context) {
        return DroneCameraApi.getInstance().getAppVersion(context);
    }

    /**
     * The connected network's name without the quotes Android puts around it.
     */
    public static String getWifiName(Context context) {
        // When no network is connected the system reports "<unknown ssid>", which passes through
        // unchanged.
        return getWifiSsid(context).replace("\"", "");
    }

    /**
     * The connected network's SSID as the system reports it.
     */
    public static String getWifiSsid(Context context) {
        // The application context keeps the WifiManager from holding on to an Activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();
    }

    /**
     * The camera answers its DeviceName.ncgi request.
     */
    public static boolean isDeviceOnline() {
        // Any non-empty body counts as online. An error status or a timeout gives "" and so false.
        // This blocks for up to the httpGet timeouts.
        return httpGet("http://" + Constants.DEVICE_IP + ":" + Constants.DEVICE_PORT + "/SkyEye/DeviceName.ncgi").length() > 0;
    }

    /**
     * A TCP connection to the camera opens within 2 s.
     */
    public static boolean isDeviceReachable() {
        try (Socket socket = new Socket()) {
            // 2000 ms connect timeout. The socket is closed by the try block right after
            // connecting.
            socket.connect(new InetSocketAddress(Constants.DEVICE_IP, Constants.DEVICE_PORT), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
