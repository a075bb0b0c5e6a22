package com.meltaRel.confusion;

import android.content.Context;
import android.net.Uri;

import com.meltaRel.Beans.DeviceModeInfo;
import com.meltaRel.Beans.WifiConfigInfo;
import com.meltaRel.Interface.RequestCallback;
import com.meltaRel.Interface.SDCardStatusCallback;
import com.meltaRel.control.DroneCameraApi;

import java.util.LinkedList;

/**
 * Facade over DroneCameraApi; every method forwards to its singleton and adds no checks, so
 * results, nulls and callback timing are whatever that API gives.
 */
public class MCamCommand {

    private MCamCommand() {
    }

    /**
     * The tag is taken from DroneCameraApi, not this class, so log lines carry that name.
     */
    private static final String logTag = DroneCameraApi.class.getSimpleName();

    private static MCamCommand instance = null;

    /**
     * Lazy singleton without synchronization: two threads calling first at the same moment can
     * each build an instance. The class holds no state, so either copy works the same.
     */
    public static MCamCommand getInstance()
    {
        if (instance == null)
            instance = new MCamCommand();
        return instance;
    }

    /**
     * Package-private and named "add", but it only forwards the callback to checkSdCard; nothing
     * here keeps a list of callbacks.
     */
    void addSdCardStatusCallback(SDCardStatusCallback sdCardStatusCallback) {
        DroneCameraApi.getInstance().checkSdCard(sdCardStatusCallback);
    }

    /**
     * 获取相机是否正在录制
     *
     * @param cb 添加回调函数
     */
    public void checkIsRecordingAsync(final RequestCallback cb) {
        // Async form of checkIsRecordingSync; the answer arrives through cb instead of a return
        // value.
        DroneCameraApi.getInstance().queryRecording(cb);
    }

    /**
     * 查询相机是否正在录制
     *
     * @return 是否正在录制
     */
    public boolean checkIsRecordingSync() {
        // Blocking form; the caller's thread waits for the answer, so avoid the UI thread.
        return DroneCameraApi.getInstance().isRecording();
    }

    /**
     * 删除远程图传视频文件
     *
     * @param dirName 文件名
     * @param cb      回调函数
     */
    public void deleteAsync(final String dirName, final RequestCallback cb) {
        // Uses deleteRecordAsync with a directory-style name, unlike onDeleteAsync, which takes a
        // file path plus a video flag.
        DroneCameraApi.getInstance().deleteRecordAsync(dirName, cb);
    }

    /**
     * 删除远程图传视频文件
     *
     * @param dirName 文件名
     */
    public boolean deleteSync(final String dirName) {
        return DroneCameraApi.getInstance().deleteRemoteRecord(dirName);
    }

    /**
     * 遍历获取SD卡所有文件
     *
     * @param local 是否是本地文件（false：相机）
     * @return 返回获取到的文件
     */
    public LinkedList<String> fetchFileListSync(boolean local) {
        return DroneCameraApi.getInstance().listRecordFiles(local);
    }

    /**
     * 生成图传视频文件Uri
     *
     * @param fileName 文件名
     * @param uriType  UriType.PLAY 或 UriType.DOWNLOAD
     * @param local    是否是本地文件
     * @return Uri
     */
    public Uri generateUri(final String fileName, final String uriType, final boolean local) {
        // Only builds a Uri from the name, type and flag, like the other calls that forward
        // straight on.
        return DroneCameraApi.getInstance().getRecordUri(fileName, uriType, local);
    }

    /**
     * 获取app版本号
     *
     * @param context 上下文
     * @return 版本号字符串
     */
    public String getAppVersion(final Context context) {
        // Same result as MUtils.getAppVersion, which goes through AppUtils.
        return DroneCameraApi.getInstance().getAppVersion(context);
    }

    /**
     * 同步获取图传相机型号
     *
     * @return 相机型号
     */
    public DeviceModeInfo getDeviceModelSync() {
        return DroneCameraApi.getInstance().getDeviceInfo();
    }

    /**
     * 返回wifi信息类
     *
     * @return 返回wifi信息类
     */
    public WifiConfigInfo getWifiConfigInfo() {
        return DroneCameraApi.getInstance().getWifiConfig();
    }

    /**
     * 当前是否有SD卡插入
     *
     * @return 是否有SD卡
     */
    public boolean isSDCardReady() {
        return DroneCameraApi.getInstance().hasSdCard();
    }

    /**
     * 删除照片或视频文件
     *
     * @param fileName 文件名
     * @param local    是否是本地文件
     * @param cb       回调函数
     */
    public void onDeleteAsync(final String fileName, final boolean local, final RequestCallback cb) {
        DroneCameraApi.getInstance().deleteRecordFileAsync(fileName, local, cb);
    }

    /**
     * 删除照片或视频文件
     *
     * @param fileName 文件名
     * @param local    是否是本地文件
     */
    public boolean onDeleteSync(final String fileName, final boolean local) {
        return DroneCameraApi.getInstance().deleteRecordFile(fileName, local);
    }

    /**
     * 格式化SD卡
     *
     * @param cb 回调函数
     */
    public void onFormatSDAsync(final RequestCallback cb) {
        DroneCameraApi.getInstance().formatSdCard(cb);
    }

    /**
     * 格式化SD卡
     */
    public boolean onFormatSDSync() {
        return DroneCameraApi.getInstance().formatSdCardSync();
    }

    /**
     * 发送图像翻转命令
     */
    public void onReverseAsync() {
        DroneCameraApi.getInstance().setFlipMirror();
    }

    /**
     * 遥控拍照
     *
     * @param cb 回调函数
     */
    public void onSnapShotRemoteAsync(final RequestCallback cb) {
        DroneCameraApi.getInstance().takeSnapshot(cb);
    }

    /**
     * 遥控拍照
     */
    public boolean onSnapShotRemoteSync() {
        return DroneCameraApi.getInstance().takeSnapshotSync();
    }

    /**
     * 修改相机名字
     *
     * @param ssid 名字
     */
    public void setCameraNameAsync(String ssid, final RequestCallback cb) {
        // The camera name is its Wi-Fi SSID, so changing it can drop the current Wi-Fi link.
        DroneCameraApi.getInstance().setWifiSsid(ssid, cb);
    }

    /**
     * 修改相机密码
     *
     * @param password 密码
     */
    public void setCameraPwdAsync(String password, final RequestCallback cb) {
        // Changes the Wi-Fi password; clients must reconnect with the new one.
        DroneCameraApi.getInstance().setWifiPassword(password, cb);
    }

    /**
     * 同步系统日期时间
     */
    public void setSystemDateTimeAsync() {
        // Takes no time argument; syncSystemTime picks the time to send.
        DroneCameraApi.getInstance().syncSystemTime();
    }

    /**
     * 遥控开始录制
     *
     * @param cb 回调函数
     */
    public void startRecordRemoteAsync(final RequestCallback cb) {
        DroneCameraApi.getInstance().startRecord(cb);
    }

    /**
     * 遥控开始录制
     *
     * @return 成功或失败
     */
    public boolean startRecordRemoteSync() {
        return DroneCameraApi.getInstance().startRecording();
    }

    /**
     * 遥控停止录制
     *
     * @param cb 回调函数
     */
    public void stopRecordRemoteAsync(final RequestCallback cb) {
        DroneCameraApi.getInstance().stopRecord(cb);
    }

    /**
     * 遥控停止录制
     * @return 成功或失败
     */
    public boolean stopRecordRemoteSync() {
        return DroneCameraApi.getInstance().stopRecording();
    }

}
