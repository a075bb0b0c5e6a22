/*
 * Gives callers an instance-based front to the process-wide StreamReceiver singleton; each method
 * passes its call straight to it. Playback start and stop, listener registration, preview caching,
 * photo capture and local recording all go through it. Because every instance reaches the same
 * singleton, settings made through one are seen through all.
 */
package com.meltaRel.confusion;

import android.graphics.Bitmap;
import android.util.Log;

import com.meltaRel.control.StreamReceiver;

public class MStreamReceiver {

    private static final String logTag = MStreamReceiver.class.getSimpleName();

    /*
    流回调接口
     */
    public interface OnStreamListener {

        /*
        成功或者失败
         */
        void onStartStreamResult(boolean bSuc);

        /*
        解码后的新bitmap
         */
        void onGettedNewBitmap(Bitmap bitmap);

        /*
        流停止
         */
        void onStreamingStopped();
    }

    /**
     * Returns at once: connecting and decoding run on a background thread, and success or failure
     * arrives through onStartStreamResult.
     */
    public void playRtsp(String src) {
        StreamReceiver.getInstance().playRtsp(src);
    }

    /**
     * Blocks the caller until the receiver's connect and decode work has finished.
     */
    public void stopRtsp() {
        StreamReceiver.getInstance().stopRtsp();
    }

    /**
     * True only while the decoder is running, not while the connection is still being set up.
     */
    public boolean isStreamAlive() {
        return StreamReceiver.getInstance().isStreamAlive();
    }

    public void setOnStreamListener(OnStreamListener l) {
        Log.i("12345", "setOnStreamListener(OnStreamListener onStreamListener)");
        StreamReceiver.getInstance().setOnStreamListener(l);
    }

    /**
     * Also recomputes the receiver's pause between delivered frames from this count.
     */
    public void setPreviewCacheCount(int count) {
        StreamReceiver.getInstance().setPreviewCacheCount(count);
    }

    public void capturePhoto(String picPath) {
        StreamReceiver.getInstance().capturePhoto(picPath);
    }

    public void setReocrdBitrate(int bitrate) {
        StreamReceiver.getInstance().setRecordBitrate(bitrate);
    }

    public void setReocrdFps(double fps) {
        StreamReceiver.getInstance().setRecordFps(fps);
    }

    public void startRecordLocal(String outPath) {
        Log.w(logTag, "startRecordLocal??");
        StreamReceiver.getInstance().startRecordLocal(outPath);
    }

    public void stopRecordLocal() {
        StreamReceiver.getInstance().stopRecordLocal();
    }

    public boolean isLocalRecording()
    {
        return StreamReceiver.getInstance().isLocalRecording();
    }

}
