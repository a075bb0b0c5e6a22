/*
 * Static helpers that each pass their arguments unchanged to a single AppUtils method and return
 * its result. They cover Wi-Fi and device checks, JSON value lookup, HTTP GET, timestamps, bitmap
 * loading and saving, byte-count formatting, clamping, save-folder paths, string preferences and
 * recursive deletion. The class keeps no state of its own.
 */
package com.meltaRel.confusion;

import android.content.Context;
import android.graphics.Bitmap;

import com.meltaRel.util.AppUtils;

import java.io.File;

public class MUtils {

    public static String getWifiName(Context context) {
        return AppUtils.getWifiName(context);
    }

    public static String getCurrentSsid(Context context) {
        return AppUtils.getWifiSsid(context);
    }

    public static boolean testConnection() {
        return AppUtils.isDeviceReachable();
    }

    /**
     * Unlike testConnection, which calls AppUtils.isDeviceReachable, this calls
     * AppUtils.isDeviceOnline.
     */
    public static boolean findWifiCam() {
        return AppUtils.isDeviceOnline();
    }

    public static String parseRespValue(String base, String key) {
        return AppUtils.getJsonString(base, key);
    }

    public static String getAppVersion(Context context) {
        return AppUtils.getAppVersionName(context);
    }

    public static String get(String url) {
        return AppUtils.httpGet(url);
    }

    public static String getDayTimeString() {
        return AppUtils.getTimestamp();
    }

    public static Bitmap decodeBMPFile(String path) {
        return AppUtils.loadBitmap(path);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        return AppUtils.formatByteCount(bytes, si);
    }

    public static void saveBitmap(Bitmap bm, String path) {
        AppUtils.saveBitmap(bm, path);
    }

    /**
     * Arguments go to AppUtils.clamp in the same order, the current value first and then the lower
     * and upper bounds.
     */
    public static int numberBetween(int cur, int min, int max) {
        return AppUtils.clamp(cur, min, max);
    }

    /**
     * The no-argument overload returns the base save folder; the overload below with a folder name
     * goes to AppUtils.getLocalSaveSubFolder instead.
     */
    public static String getLocalSaveFolder() {
        return AppUtils.getLocalSaveFolder();
    }

    /**
     * Sets the folder through AppUtils.setLocalDataFolder, the setter that pairs with
     * getLocalSaveFolder here.
     */
    public static void setLocalSaveFolder(String path) {
        AppUtils.setLocalDataFolder(path);
    }

    public static String getLocalSaveFolder(String folder) {
        return AppUtils.getLocalSaveSubFolder(folder);
    }

    public static String getPrefString(Context context, String key) {
        return AppUtils.getPreference(context, key);
    }

    public static void setPrefString(Context context, String key, String value) {
        AppUtils.savePreference(context, key, value);
    }

    public static boolean deleteDirectory(File file) {
        return AppUtils.deleteRecursive(file);
    }
}
