/*
 * Wraps the camera device's HTTP interface: each method builds a GET URL on Constants.DEVICE_IP,
 * sends it through AppUtils.httpGet, and reduces the reply to a boolean, a callback, a parsed bean
 * or a Uri. Most commands come in two forms. One starts a new thread per call and reports through
 * a RequestCallback or SDCardStatusCallback on that thread. The other blocks the caller and
 * returns the result. JSON replies are judged by their "value" field, while several commands count
 * any non-empty reply as success. One shared instance comes from getInstance, and no other state
 * is kept between calls.
 */
package com.meltaRel.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.meltaRel.Beans.Constants;
import com.meltaRel.Beans.DeviceModeInfo;
import com.meltaRel.Beans.UriType;
import com.meltaRel.Beans.VideoCodecType;
import com.meltaRel.Beans.WifiConfigInfo;
import com.meltaRel.Interface.RequestCallback;
import com.meltaRel.Interface.SDCardStatusCallback;
import com.meltaRel.util.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DroneCameraApi {
    private static final String TAG = DroneCameraApi.class.getSimpleName();

    private static DroneCameraApi instance;

    private DroneCameraApi() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DroneCameraApi getInstance() {
        if (instance == null)
            instance = new DroneCameraApi();

        return instance;
    }

    /**
     * Builds a Uri for a recording. PLAY gives the device URL under rec_folder, or, with local
     * set, a file Uri made of the save folder joined directly to the name with no separator added.
     * DOWNLOAD gives the device URL only when a save folder is reported. Any other mode returns
     * null. playMode must not be null, because equals is called on it.
     */
    public Uri getRecordUri(String fileName, String playMode, boolean local) {
        Uri uri = null;
        String baseUrl, localFolder;

        if (playMode.equals(UriType.PLAY)) {
            baseUrl = "http://" + Constants.DEVICE_IP + "/link//mnt/rec_folder/";
            uri = Uri.parse(baseUrl + fileName);
            localFolder = AppUtils.getLocalSaveFolder();
            // The remote Uri built just above is replaced, so in PLAY mode a local request always
            // gets the file Uri.
            if (local) {
                fileName = localFolder + fileName;
                uri = Uri.fromFile(new File(fileName));
            }
        } else {
            if (playMode.equals(UriType.DOWNLOAD)) {
                baseUrl = "http://" + Constants.DEVICE_IP + "/link//mnt/rec_folder/";
                localFolder = AppUtils.getLocalSaveFolder();
                // With no save folder there is nowhere to download to, so uri stays null.
                if (localFolder != null) {
                    uri = Uri.parse(baseUrl + fileName);
                }
            }
        }

        return uri;
    }

    /**
     * Reads versionName for the calling app's own package; if the package lookup fails, the trace
     * is printed and an empty string is returned.
     */
    public String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 获取录像文件列表
     *
     * @param localRecords true 时读取本地保存目录，否则向设备查询
     */
    public LinkedList<String> listRecordFiles(boolean localRecords) {
        // On the local branch File.list() returns null for an unreadable or missing folder; the
        // default then stays and gives an empty list.
        String[] fileList = {""};
        if (localRecords) {
            String saveFolder = AppUtils.getLocalSaveFolder();
            String[] names = saveFolder != null ? new File(saveFolder).list() : null;
            if (names != null) {
                fileList = names;
            } else {
                Log.v(TAG, "error...");
            }
        } else {
            // The reply is split on newlines; e.g. "a.mp4\n\nb.mp4\n" gives "a.mp4", "" and
            // "b.mp4", and the loop below drops the empty entry.
            String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/param.cgi?action=list&group=file");
            fileList = resp.split("\n");
        }

        LinkedList<String> fileEntries = new LinkedList<>();
        // Skips empty names, which covers blank lines in the reply and the {""} default.
        for (int i = 0; i < fileList.length; ++i) {
            if (fileList[i].length() > 0)
                fileEntries.add(fileList[i]);
        }

        return fileEntries;
    }

    public void startRecord(final RequestCallback requestCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts recording on pipe 0 in H.264. A value of "0" or "-22" calls
                // onRequestSucced, and any other value calls onRequestFailed; the callback runs on
                // this worker thread, not the caller's.
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?" + "command=start_record_pipe&type=h264&pipe=0");
                Log.w("onRecord_录像", "value=" + AppUtils.getJsonString(resp, "value"));
                if (AppUtils.getJsonString(resp, "value").equalsIgnoreCase("0") || AppUtils.getJsonString(resp, "value").equalsIgnoreCase("-22")) {
                    requestCallback.onRequestSucced();
                } else {
                    Log.w("onRecord_录像", "System Error occurred！！！");
                    requestCallback.onRequestFailed();
                }
            }
        }).start();
    }

    /**
     * Reports card state in two requests: check_storage first, and only when its value is not "0",
     * a capacity query whose JSON gives available, total and unit. Both callbacks run on the
     * worker thread.
     */
    public void checkSdCard(final SDCardStatusCallback sdCardStatusCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?command=check_storage");
                if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0")) {
                    sdCardStatusCallback.onNoSdcard();
                } else {
                    resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/GetStorageCapacity.ncgi");
                    Log.v("checkSDCard", "storage:" + resp);
                    long availableSize;
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        // Both sizes are parsed as int; a reply that is not JSON, lacks a key or
                        // holds no int counts as no card.
                        availableSize = Integer.parseInt(jsonObject.get("available").toString());
                        // A card with zero bytes free is reported as no card, and total is then
                        // never read.
                        if (availableSize == 0) {
                            sdCardStatusCallback.onNoSdcard();
                            return;
                        }

                        long totalSize = Integer.parseInt(jsonObject.get("total").toString());
                        // Sizes in "kb" are turned into bytes. They are held in long, so e.g.
                        // available 4194304 kb becomes 4294967296 without int overflow. Any other
                        // unit is passed on unchanged.
                        if (jsonObject.get("unit").toString().equalsIgnoreCase("kb")) {
                            availableSize *= 1024;
                            totalSize *= 1024;
                        }
                        sdCardStatusCallback.onSdcardvailable(availableSize, totalSize);
                    } catch (JSONException | NumberFormatException e) {
                        sdCardStatusCallback.onNoSdcard();
                    }
                }
            }
        }).start();
    }

    /**
     * 异步删除视频文件
     *
     * @param fileName 文件名
     * @param recordCallback 删除结果回调
     */
    public void deleteRecordAsync(final String fileName, final RequestCallback recordCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleteSucceed;
                //删除已录制文件
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/delete//mnt/rec_folder/" + fileName);

                // Any non-empty reply counts as a deletion; its content is not checked.
                deleteSucceed = (resp.length() > 0);

                if (deleteSucceed) {
                    recordCallback.onRequestSucced();
                } else recordCallback.onRequestFailed();
            }
        }).start();
    }

    /**
     * Deletes a recording on a new thread, either from the local save folder, recursively so that
     * a directory name removes its contents, or on the device. The result goes to recordCallback
     * on that thread.
     */
    public void deleteRecordFileAsync(final String fileName, final boolean localRecords, final RequestCallback recordCallback) {
        new Thread(new Runnable() {
            public boolean deleteSucceed;

            @Override
            public void run() {
                if (localRecords) {
                    String path = AppUtils.getLocalSaveFolder() + fileName;
                    File f = new File(path);
                    deleteSucceed = deleteRecursively(f);
                } else {
                    String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/delete//mnt/rec_folder/" + fileName);
                    deleteSucceed = (resp.length() > 0);
                }

                if (deleteSucceed) {
                    recordCallback.onRequestSucced();
                } else recordCallback.onRequestFailed();
            }
        }).start();
    }

    /**
     * Recursively deletes {@code file} and, for a directory, everything in it.
     */
    public boolean deleteRecursively(File file) {
        // The returned value is that of the final delete of file itself; results for children are
        // ignored.
        boolean deleteSucceed;
        if (file.isFile()) {
            deleteSucceed = file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null when the directory cannot be read; deleting the directory
            // itself is still tried.
            if (files == null || files.length == 0) {
                deleteSucceed = file.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    // Each child is removed first because File.delete fails on a directory that
                    // still holds entries.
                    deleteRecursively(files[i]);
                }
                deleteSucceed = file.delete();
            }
        } else {
            // A path that is neither a file nor a directory, such as one that does not exist,
            // gives false.
            deleteSucceed = false;
        }
        return deleteSucceed;
    }

    /**
     * Blocking form of the device deletion; returns true for any non-empty reply.
     */
    public boolean deleteRemoteRecord(String fileName) {
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/delete//mnt/rec_folder/" + fileName);
        return resp.length() > 0;
    }

    /**
     * Blocking counterpart of deleteRecordFileAsync, with the same local and device branches.
     */
    public boolean deleteRecordFile(String fileName, boolean localRecords) {
        boolean deleteSucceed;
        if (localRecords) {
            fileName = AppUtils.getLocalSaveFolder() + fileName;
            File f = new File(fileName);
            deleteSucceed = deleteRecursively(f);
        } else {
            String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/delete//mnt/rec_folder/" + fileName);
            deleteSucceed = (resp.length() > 0);
        }

        return deleteSucceed;
    }

    /**
     * Sends the phone's current local date, time and zone to the device from a new thread; the
     * reply is only logged.
     */
    public void syncSystemTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All parts are formatted from one Date, so they cannot straddle a second or day
                // boundary between formatter calls.
                Date now = new Date();
                String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
                String hour = new SimpleDateFormat("HH", Locale.US).format(now);
                String minute = new SimpleDateFormat("mm", Locale.US).format(now);
                String second = new SimpleDateFormat("ss", Locale.US).format(now);
                String timezone = new SimpleDateFormat("ZZZZ", Locale.US).format(now);

                // The whole URL is used as the format string. %% writes a literal %, so the query
                // ends in %3A00, the percent-encoded form of :00, after the zone text.
                final String resp = AppUtils.httpGet(String.format(Locale.US, "http://" + Constants.DEVICE_IP + "/SkyEye/ctrlServerConfig.ncgi?"
                            + "doAction=write&Date=%s&Hour=%s&Minute=%s&Second=%s&TimeZone=%s%%3A00", date, hour, minute, second, timezone));
                Log.v("SetSystemTime", resp);
            }
        }).start();
    }

    /**
     * Stops recording on pipe 0. Only a value of "0" counts as success, unlike the start command,
     * which also accepts "-22".
     */
    public void stopRecord(final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?" +
                        "command=stop_record&type=h264&pipe=0");
                if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0")) {
                    callback.onRequestSucced();
                } else {
                    callback.onRequestFailed();
                }
            }
        }).start();
    }

    /**
     * Updates the access point name. Uri.encode escapes the SSID for the query string, and any
     * non-empty reply counts as success.
     */
    public void setWifiSsid(final String ssid, final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + ":80/SkyEye/param.cgi?" +
                        "action=update&group=wifi&AP_SSID=" + Uri.encode(ssid));
                if (resp.length() > 0) {
                    callback.onRequestSucced();
                } else {
                    callback.onRequestFailed();
                }
            }
        }).start();
    }

    /**
     * Success here means the device reports recording (value "1"). Every other answer goes to
     * onRequestFailed, so a failure does not tell a stopped camera from a failed request.
     */
    public void queryRecording(final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?" + "command=is_recording");
                if (AppUtils.getJsonString(resp, "value").equalsIgnoreCase("1")) {
                    callback.onRequestSucced();
                } else {
                    callback.onRequestFailed();
                }
            }
        }).start();
    }

    /**
     * Same pattern as setWifiSsid, applied to AP_AUTH_KEY.
     */
    public void setWifiPassword(final String pwd, final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + ":80/SkyEye/param.cgi?" +
                        "action=update&group=wifi&AP_AUTH_KEY=" + Uri.encode(pwd));
                if (resp.length() > 0) {
                    callback.onRequestSucced();
                } else {
                    callback.onRequestFailed();
                }
            }
        }).start();
    }

    /**
     * Blocking card check using the same two requests as checkSdCard. Returns true only when
     * check_storage is not "0" and the capacity reply has a non-zero available count.
     */
    public boolean hasSdCard() {
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?command=check_storage");
        if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0")) {
            return false;
        } else {
            resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/GetStorageCapacity.ncgi");
            Log.v("checkSDCard", "storage:" + resp);

            try {
                JSONObject jsonObject = new JSONObject(resp);
                int availableSize = Integer.parseInt(jsonObject.get("available").toString());
                if (availableSize == 0) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Sends set_flip_mirror with value 0 from a new thread; the reply is ignored, so the caller
     * gets no result.
     */
    public void setFlipMirror() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye//server.command?" +
                "command=set_flip_mirror&value=0");
            }
        }).start();
    }

    /**
     * Takes a snapshot on pipe 0; a value of "0" means success.
     */
    public void takeSnapshot(final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?" +
                        "command=snapshot&pipe=0");
                if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0")) {
                    callback.onRequestSucced();
                } else {
                    callback.onRequestFailed();
                }
            }
        }).start();
    }

    /**
     * Formats the card from a new thread; any non-empty reply counts as success.
     */
    public void formatSdCard(final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + ":80/SkyEye/FormatExtStorage.ncgi");
                Log.v("onFormat", resp);
                if (resp.length() > 0) {
                    callback.onRequestSucced();
                } else callback.onRequestFailed();
            }
        }).start();
    }

    /**
     * 同步启动视频录制
     *
     * @return 是否成功
     */
    public boolean startRecording() {
        // Blocking form of startRecord, using the same "0" or "-22" rule.
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?" + "command=start_record_pipe&type=h264&pipe=0");
        boolean succeed;
        Log.w("onRecord_录像", "value=" + AppUtils.getJsonString(resp, "value"));
        if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0") ||
                (AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("-22")) {
            succeed = true;

        } else {
            Log.w("onRecord_录像", "System Error occurred！！！");
            succeed = false;
        }

        return succeed;
    }

    public boolean stopRecording() {
        boolean succeed;
        // Blocking form of stopRecord; only "0" counts as success.
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?command=stop_record&type=h264&pipe=0");
        if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0")) {
            succeed = true;
        } else {
            succeed = false;
        }

        return succeed;
    }

    //查看是否正在录像
    public boolean isRecording() {
        boolean recording;
        // Blocking form of queryRecording; returns true only when value is "1".
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?command=is_recording");
        if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("1")) {
            recording = true;
        } else {
            recording = false;
        }

        return recording;
    }

    //同步拍照
    public boolean takeSnapshotSync() {
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/server.command?command=snapshot&pipe=0");
        if ((AppUtils.getJsonString(resp, "value")).equalsIgnoreCase("0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads Item, JS, RTSP and Version from the device name reply and derives the feature set.
     * E.g. RTSP "HD_MJ" gives MJPG with remote capture, "VGA_MJ" gives MJPG without it, and any
     * RTSP lacking "_MJ" gives H264. Drone mode needs JS equal to TRUE in any letter case. Reverse
     * needs Item to be exactly "AC". A reply that is not JSON or lacks a key returns null.
     */
    public DeviceModeInfo getDeviceInfo() {
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + ":80/SkyEye/DeviceName.ncgi");
        try {
            JSONObject jsonObject = new JSONObject(resp);
            String item = jsonObject.get("Item").toString();
            String jsMode = jsonObject.get("JS").toString();

            String sensorRTSP = jsonObject.get("RTSP").toString();
            String sensorVersion = jsonObject.get("Version").toString();

            boolean droneModeSupported = jsMode.equalsIgnoreCase("TRUE");
            boolean supportRemoteCapture = !sensorRTSP.equals("VGA_MJ");
            VideoCodecType videoCodecType = (sensorRTSP.contains("_MJ")) ? VideoCodecType.MJPG : VideoCodecType.H264;
            boolean supportReverse = item.equals("AC");
            return new DeviceModeInfo(sensorVersion, droneModeSupported, supportRemoteCapture, videoCodecType, supportReverse);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the AP name and key from the wifi group, or null when the reply is not JSON or lacks
     * either key; the exception is dropped silently.
     */
    public WifiConfigInfo getWifiConfig() {
        WifiConfigInfo wifiConfigInfo = null;

        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + "/SkyEye/param.cgi?action=list&group=wifi");
        try {
            JSONObject jsonObject = new JSONObject(resp);
            String ssid = jsonObject.get("AP_SSID").toString();
            String password = jsonObject.get("AP_AUTH_KEY").toString();

            wifiConfigInfo = new WifiConfigInfo(ssid, password);
        } catch (JSONException e) {

        }

        return wifiConfigInfo;
    }

    //同步格式化
    public boolean formatSdCardSync() {
        // Blocking form of formatSdCard; any non-empty reply counts as success.
        String resp = AppUtils.httpGet("http://" + Constants.DEVICE_IP + ":80/SkyEye/FormatExtStorage.ncgi");
        Log.v("onFormat", resp);
        return (resp.length() > 0);
    }
}
