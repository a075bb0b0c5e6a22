/*
 * Receives an RTSP stream through the native rtspclient library, buffers decoded frames, hands
 * them to a listener at a paced rate and can encode them into an MP4 file. playRtsp starts a
 * thread that connects with initialWithUrl and then stays in play, which decodes into
 * sourceBitmap; onRefreshedBitmapCallback copies each frame into bitmapCache. Once the cache holds
 * cacheCount frames, a dispatch thread drains it to the listener and, while recording, into
 * frameQueue, which an encoding thread feeds to MP4Encoder. cacheLock guards the cache and
 * recordLock the recording queue, and stopRtsp waits on the volatile playing and decoderIdle flags
 * before closing the native stream.
 */
package com.meltaRel.control;

import android.graphics.Bitmap;
import android.util.Log;

import com.meltaRel.MP4Encoder.MP4Encoder;
import com.meltaRel.confusion.MStreamReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Timer;

public class StreamReceiver {

    private static final String logTag = StreamReceiver.class.getSimpleName();
    /**
     * Created on the first getInstance call; every caller shares this one receiver, its buffers
     * and its threads.
     */
    private static StreamReceiver instance = null;

    private StreamReceiver() {
    }

    public static StreamReceiver getInstance() {
        if (instance == null)
            instance = new StreamReceiver();
        return instance;
    }

    //native method
    public native int initialWithUrl(String string);

    /**
     * Called on playThread with sourceBitmap, the bitmap that onRefreshedBitmapCallback copies
     * from.
     */
    public native void play(Bitmap bitmap);

    /**
     * stopRtsp calls this before waiting for the play thread to end and calls closeStreaming only
     * after that wait.
     */
    public native void stopStreaming();

    public native void closeStreaming();

    // 加载 rtspclient 原生库
    static {
        // Runs when the class is first loaded; if the library cannot be found, loading fails with
        // UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("rtspclient");
    }


    /**
     * 用于接收图像帧信息的回调
     */
    public interface FrameCallback {
        public void onFrameReady(Bitmap bitmap);
    }

    /**
     * Volatile because startRecordLocal and stopRecordLocal set it from the caller's thread while
     * the dispatch and encoding threads read it.
     */
    private volatile boolean recording = false;
    private String recordPath;

    /**
     * Frames waiting to be encoded; created on the first startRecordLocal and guarded by
     * recordLock.
     */
    private LinkedList<Bitmap> frameQueue;
    private Thread recordThread;

    private Object recordLock = new Object();

    private Object cacheLock = new Object();
    private Object playLock = new Object();
    /**
     * True only while initialWithUrl is connecting; stopRtsp waits for it to go false.
     */
    private volatile boolean playing = false;
    /**
     * False only while play is decoding; isStreamAlive returns its negation.
     */
    private volatile boolean decoderIdle = true;

    /**
     * Decoded copies waiting to be dispatched: onRefreshedBitmapCallback appends, the dispatch
     * thread removes from the front, and clearCache recycles them, all under cacheLock.
     */
    private LinkedList<Bitmap> bitmapCache = new LinkedList<>();
    /**
     * A 640x480 ARGB_8888 bitmap allocated once and reused on every later playRtsp call.
     */
    private Bitmap sourceBitmap;

    /**
     * frameCounter and fpsStartTime together measure the real delivery rate over windows of at
     * least one second.
     */
    private int frameCounter;
    private long fpsStartTime;
    private MStreamReceiver.OnStreamListener listener;
    /**
     * The frame the encoder thread is encoding; cleared once it is encoded.
     */
    Bitmap currentFrame;
    private Thread playThread;
    /**
     * The frame most recently handed to the listener; capturePhoto saves this one.
     */
    private Bitmap latestFrame;
    // 预览缓存帧数
    private static int cacheCount = 0;
    private Timer timer;
    private Thread dispatchThread;
    private volatile boolean dispatching = false;

    /**
     * Set when the cache first reaches cacheCount frames, which starts the dispatch thread; reset
     * before each new decode.
     */
    private boolean cacheFull = false;
    private int pendingCount = 0;

    /**
     * Target frame rate, the base for frameInterval and adjustStep; adjustStep above works out to
     * 1000 / 15 / 15 = 4 ms in integer math.
     */
    private static int fps = 15;

    // 根据缓存帧数调整帧间隔的步长(毫秒)
    private static int adjustStep = 1000 / fps / 15;
    /**
     * Pause in milliseconds the dispatch thread aims for between frames, starting at 1000 / 15 =
     * 66.
     */
    private int frameInterval = 1000 / fps;

    /**
     * Loops until recording goes false, taking one frame from frameQueue per pass and encoding it;
     * when the queue is empty it sleeps 100 ms first, so the loop does not spin.
     */
    private void startEncodingThread() {

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (recording) {
                    // 检查队列是否为空
                    if (frameQueue == null || frameQueue.isEmpty()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    //开始取队列
                    synchronized (recordLock) {
                        // 获取队列中的第一帧图片
                        if (frameQueue != null && !frameQueue.isEmpty()) {
                            // Removed under recordLock because the dispatch thread adds to this
                            // queue and stopRecordLocal drains it.
                            currentFrame = frameQueue.removeFirst();
                        }
                    }
                    // Cleared after use, so a pass that finds the queue empty encodes nothing.
                    if (currentFrame != null && !currentFrame.isRecycled()) {
                        // 使用编码器进行编码
                        MP4Encoder.getInstance().recordBitmap(currentFrame);
                    }
                    currentFrame = null;
                }
            }
        });
        recordThread.start();

    }

    /**
     * Called from onRefreshedBitmapCallback once the cache first fills; the loop runs until
     * stopDispatch clears the flag.
     */
    private void startDispatchThread() {

        stopDispatch();

        dispatching = true;


        dispatchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long listenerCost;
                while (dispatching) {
                    // The size check is made outside cacheLock and made again inside it, before
                    // the removal, since clearCache may have emptied the cache in between.
                    if (listener != null && bitmapCache != null && bitmapCache.size() != 0) {
                        synchronized (cacheLock) {
                            if (bitmapCache.isEmpty()) {
                                continue;
                            }
                            // latestFrame is written under cacheLock, the same lock capturePhoto
                            // holds while saving it.
                            latestFrame = bitmapCache.removeFirst();
                        }
                        // While recording, the very bitmap passed to the listener is also queued
                        // for encoding; no copy is made.
                        if (recording) {
                            synchronized (recordLock) {
                                frameQueue.add(latestFrame);
                            }
                        }
                        //计时开始
                        listenerCost = System.currentTimeMillis();
                        listener.onGettedNewBitmap(latestFrame);
                        listenerCost = System.currentTimeMillis() - listenerCost;
                        // With no preview cache, frames are passed on as fast as they arrive, with
                        // a 5 ms pause instead of frameInterval pacing.
                        if (cacheCount == 0) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // 控制帧率
                        if (listenerCost < frameInterval) {
                            try {
                                Thread.sleep(frameInterval - listenerCost);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    } else {
                        // No listener or nothing cached, so it polls again after 5 ms.
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        dispatchThread.start();
    }


    private void stopDispatch() {
        dispatching = false;
    }

    /**
     * Only sets the encoder's rate; the preview pacing comes from fps and the cache count instead.
     */
    public void setRecordFps(double fps) {
        MP4Encoder.getInstance().setFrameRate(fps);
    }

    /**
     * Recycles every cached bitmap, so any a listener still holds become unusable. Done under
     * cacheLock, as the decoder thread adds to the cache and the dispatch thread takes from it.
     */
    private void clearCache() {
        synchronized (cacheLock) {
            if (bitmapCache != null && !bitmapCache.isEmpty()) {
                for (Bitmap bitmap : bitmapCache) {
                    bitmap.recycle();
                }
                bitmapCache.clear();
            }
        }
    }

    /**
     * Writes the static fps used by every caller; frameInterval is recomputed from it only in
     * setPreviewCacheCount, and adjustStep never.
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * Replaces the listener for start results, frames and stop notices; the worker threads use the
     * new one on their next read.
     */
    public void setOnStreamListener(MStreamReceiver.OnStreamListener listener) {
        Log.i("12345", "setOnStreamListener(MStreamReceiver.OnStreamListener onStreamListener)");
        this.listener = listener;
    }

    /**
     * Does nothing while a play thread is alive. Otherwise it clears leftover cached frames and
     * starts a thread that connects, reports the result, then stays in play until decoding ends.
     */
    public void playRtsp(final String url) {
        Log.i("12345", "start playRtsp");
        if (playThread != null && playThread.isAlive()) {
            Log.i("12345", "fectch frame thread is alive,do not need to restart it!");
        } else {
            if (sourceBitmap == null) {
                sourceBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            }
            clearCache();
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i("12345", "play");
                    synchronized (playLock) {
                        playing = true;
                    }
                    // A negative result means the connection failed: the listener hears false and
                    // the thread ends without decoding.
                    if (initialWithUrl(url) < 0) {
                        synchronized (playLock) {
                            playing = false;
                        }
                        if (listener != null) {
                            listener.onStartStreamResult(false);
                        }
                    } else {
                        // playing covers only the connect step, so it drops before decoding starts
                        // and decoderIdle takes over below.
                        synchronized (playLock) {
                            playing = false;
                        }
                        if (listener != null) {
                            listener.onStartStreamResult(true);
                        }
                        try {
                            // Marked busy before play so isStreamAlive and stopRtsp see the
                            // decoder running; cacheFull is reset so the cache must fill to
                            // cacheCount again before dispatching restarts.
                            decoderIdle = false;
                            cacheFull = false;
                            synchronized (cacheLock) {
                                if (bitmapCache != null) {
                                    bitmapCache.clear();
                                }
                            }
                            Log.d("12345", "start decode-------------isDecoderEnd =" + decoderIdle);
                            fpsStartTime = 0L;
                            // 阻塞直到解码结束
                            play(sourceBitmap);
                            decoderIdle = true;
                            Log.d("12345", "end decode-------------isDecoderEnd =" + decoderIdle);
                        } catch (Exception e) {
                            // Reset on an exception too, so the wait loop in stopRtsp can still
                            // end.
                            decoderIdle = true;
                            Log.i("SUr", "meet exception!!!");
                        }
                    }
                }
            });
            playThread.start();
        }
    }

    public void saveBitmap(String path, Bitmap bitmap) {
        Log.e(logTag, "\u4fdd\u5b58\u56fe\u7247");
        File file = new File(path);
        // An existing file is replaced. Write errors are only logged; the stream is closed either
        // way.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            Log.i(logTag, "\u5df2\u7ecf\u4fdd\u5b58");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Stops dispatching, recycles cached frames and asks the native side to stop, then blocks the
     * caller for at least 300 ms until connecting and decoding have both finished, and only then
     * closes the native stream.
     */
    public void stopRtsp() {
        Log.d("12345", "start stopRtsp");
        stopDispatch();
        clearCache();
        stopStreaming();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 等待连接和解码线程结束
        while (playing || !decoderIdle) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("12345", "need sleep 50 isDecoderEnd =" + decoderIdle);
        }
        Log.d("12345", "med stopRtsp");
        closeStreaming();
        Log.d("12345", "end stopRtsp");
    }

    /**
     * Sets how many frames are buffered before dispatch and the pacing between them: with fps 15
     * and count 5, frameInterval becomes 1000 / 10 = 100 ms.
     */
    public void setPreviewCacheCount(int count) {
        cacheCount = count;
        frameInterval = 1000 / (fps - cacheCount);
    }

    /**
     * Holds cacheLock so the dispatch thread cannot swap latestFrame while it is being written;
     * nothing is saved before the first frame has been dispatched.
     */
    public void capturePhoto(String picPath) {
        synchronized (cacheLock) {
            if (latestFrame != null) {
                saveBitmap(picPath, latestFrame);
            }
        }
    }

    public void setRecordBitrate(int bitrate) {
        MP4Encoder.getInstance().setVideoBitrate(bitrate);
    }

    /**
     * Ignored while already recording; otherwise it reuses frameQueue, emptying any frames left
     * from an earlier recording.
     */
    public void startRecordLocal(String outPath) {
        Log.w(logTag, "startRecordLocal??");
        if (recording) {
            Log.w(logTag, "Has already recording...return");
        } else {
            this.recordPath = outPath;
            synchronized (recordLock) {
                if (frameQueue == null) {
                    frameQueue = new LinkedList<>();
                } else {
                    frameQueue.clear();
                }
            }
            // The encoder is set up and started before recording becomes true, so frames are only
            // queued once it is ready; if it cannot start, recording stays false.
            MP4Encoder.getInstance().initVideoRecorder(outPath);
            if (MP4Encoder.getInstance().startRecording()) {
                recording = true;
                startEncodingThread();
            }
        }
    }

    public boolean isStreamAlive() {
        return !decoderIdle;
    }

    /**
     * Clears the flag, then waits in 10 ms steps for the encoding thread to exit before the
     * remaining frames are encoded here.
     */
    public void stopRecordLocal() {
        Log.w(logTag, "stopRecordLocal");
        recording = false;
        while (recordThread != null && recordThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 编码剩余帧
        synchronized (recordLock) {
            // Also stops at a null head, leaving it for the clear below.
            while (frameQueue != null && !frameQueue.isEmpty() && frameQueue.getFirst() != null) {
                Log.w(logTag, "stopRecordLocal but frame is not empty! size =" + frameQueue.size());
                MP4Encoder.getInstance().recordBitmap(frameQueue.removeFirst());
            }
        }
        MP4Encoder.getInstance().stopRecording();
        synchronized (recordLock) {
            if (frameQueue != null) {
                frameQueue.clear();
            }
        }
    }

    public boolean isLocalRecording() {
        return recording;
    }

    /**
     * For each decoded frame it re-tunes pacing once per second, then appends a copy of
     * sourceBitmap, since the decoder keeps writing into that same bitmap.
     */
    public void onRefreshedBitmapCallback() {
        if (sourceBitmap != null) {
            if (fpsStartTime == 0L) {
                fpsStartTime = System.currentTimeMillis();
            }
            frameCounter++;
            // 每秒根据实际帧率和缓存量重新计算帧间隔
            if (System.currentTimeMillis() - fpsStartTime >= 1000L) {
                // Becomes the measured average time per frame: 30 frames in 1500 ms gives 50 ms.
                frameInterval = (int) ((System.currentTimeMillis() - fpsStartTime) / frameCounter);
                // Cache above target: shorten the interval by adjustStep for each surplus frame,
                // unless that would bring it to zero or below. With adjustStep 4, cacheCount 3,
                // size 6 and interval 50, the result is 50 - 12 = 38.
                if (bitmapCache.size() > cacheCount) {
                    if (adjustStep * (bitmapCache.size() - cacheCount) < frameInterval) {
                        frameInterval -= adjustStep * (bitmapCache.size() - cacheCount);
                    }
                    Log.i("12345", "increase speed,adjust frameInterval = " + frameInterval);
                } else if (cacheCount != 0 && bitmapCache.size() == 0) {
                    frameInterval += adjustStep * cacheCount;
                    Log.i("12345", "decrease speed,adjust frameInterval = " + frameInterval);
                }
                fpsStartTime = System.currentTimeMillis();
                frameCounter = 0;
            }
            synchronized (cacheLock) {
                bitmapCache.add(sourceBitmap.copy(Bitmap.Config.ARGB_8888, true));
                // Below cacheCount the frame just waits; when the size first reaches cacheCount,
                // or at once if cacheCount is 0, the dispatch thread starts. With cacheCount 3, it
                // starts on the third frame.
                if (cacheCount != 0 && bitmapCache.size() < cacheCount && !cacheFull) {
                    Log.i("12345", "put to cache!");
                } else if (!cacheFull) {
                    cacheFull = true;
                    startDispatchThread();
                }
            }
        }
    }

    /**
     * Only tells the listener that streaming stopped; no thread or native stream is stopped here.
     */
    public void onStreamExceptionCallback() {
        if (listener != null) {
            listener.onStreamingStopped();
        }
        Log.e("JNICallback", "meet streaming error.May be wifi conneting has error!");
    }

    public void setBitmapSize(int width, int height) {
        Log.i("Sur", "setsize");
    }

}
