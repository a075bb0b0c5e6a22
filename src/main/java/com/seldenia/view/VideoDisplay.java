/*
 * Shows a video stream on a SurfaceView. setStreamReceiver registers a listener on the receiver
 * and then starts playback, and each bitmap delivered to that listener is drawn either scaled to
 * the surface or twice side by side into rectangles computed by setSplitScreen. The surface
 * callbacks record the surface size and toggle the running flag, and surfaceCreated paints a
 * background image scaled to the display size. stopDisplay stops the receiver on a separate thread
 * under a lock, and surfaceDestroyed calls it. The static streamResult and canReConnect are shared
 * by all instances and report the last start result and whether a new connection may begin.
 */
package com.seldenia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meltaRel.Beans.Constants;
import com.meltaRel.confusion.MStreamReceiver;
import com.seldenia.R;

/**
 *
 * This is our own implement for Streaming play
 *
 */
public class VideoDisplay extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Written by onStartStreamResult and read through getStreamResult.
     */
    public static boolean streamResult = true;

    /**
     * Cleared when a stream starts and set again only after stopDisplay has stopped the receiver.
     */
    private static boolean canReConnect = true;

    private MStreamReceiver receiver;

    private SurfaceHolder holder;

    /**
     * Surface size from surfaceChanged, used as the scale target for each frame in single-screen
     * mode; zero until surfaceChanged first runs.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Display size from setDisplaySize or setSplitScreen, used for the background scale and the
     * position of the fps text.
     */
    private int screenHeight;
    private int screenWidth;

    private Matrix matrix;

    /**
     * Destination halves for split-screen drawing; these stay null until setSplitScreen runs.
     */
    Rect leftRect;
    Rect rightRect;

    /**
     * True while the surface exists; incoming frames are dropped while it is false.
     */
    boolean running = false;

    private Object lock = new Object();
    private boolean closing = false;
    private boolean hasStopped = false;

    private boolean splitScreen = false;

    private int fps = 0;
    private long lastFrameTime = 0;

    private int displayFps = -1;


    public VideoDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);

        matrix = new Matrix();

        Log.i("SUr", "begin");
    }

    /**
     * Draws the whole bitmap into each rectangle, since the null source means the full bitmap, so
     * the frame is stretched to each half; returns without drawing if the surface cannot be
     * locked.
     */
    private void drawSplitBitmap(Bitmap bitmap) {
        Canvas canvas = holder.lockCanvas(null);
        if (canvas == null) {
            return;
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        canvas.drawBitmap(bitmap, null, leftRect, p);
        canvas.drawBitmap(bitmap, null, rightRect, p);

        holder.unlockCanvasAndPost(canvas);
    }

    private void drawFpsOverlay(Canvas canvas) {
        // Rate from the milliseconds since the previous call, e.g. a 40 ms gap gives 1000/40 = 25.
        fps=(int)(1000/((int)System.currentTimeMillis()-(int)lastFrameTime));
        lastFrameTime=System.currentTimeMillis();
        Log.i("draw fps", "fps ------------------"+fps+"sH  =="+screenHeight+"sw =="+screenWidth);

        displayFps = fps;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        p.setTextSize(50);
        p.setColor(Color.RED);
        p.setStrokeWidth(3);

        // Any rate at or below 15 is shown as 15, and the text sits 200 px left of the right edge.
        if (displayFps <= 15) {
            displayFps = 15;
        }
        canvas.drawText("FPS: " + displayFps ,screenWidth-200, 60, p);
    }

    public static boolean getCanReConnect() {
        return canReConnect;
    }

    public static boolean getStreamResult() {
        return streamResult;
    }

    /**
     * Stop streaming
     */
    public void stopDisplay() {

        // Runs on a new thread so that callers, including surfaceDestroyed, do not wait for
        // stopRtsp.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // hasStopped makes repeated stop calls run stopRtsp at most once per setStreamReceiver;
                // the lock keeps two stop threads from both passing the check.
                synchronized (lock) {
                    if (hasStopped) {
                        Log.i("stopStream", "hasStop ==> " + hasStopped);
                    }

                    if (receiver != null && !hasStopped) {
                        hasStopped = true;
                        receiver.stopRtsp();
                        // Clearing the receiver makes the frame listener drop frames that are
                        // still in flight.
                        receiver = null;
                        canReConnect = true;
                    }
                }
            }
        }).start();
    }

    public void setDisplaySize(int sw, int sh) {
        screenWidth = sw;
        screenHeight = sh;
    }

    /**
     * Start streaming
     */
    public void setStreamReceiver(MStreamReceiver streamReceiver) {

        // Resets the guard so the next stopDisplay stops this new receiver.
        hasStopped = false;
        // Stays false until stopDisplay has finished stopRtsp on its worker thread.
        canReConnect = false;

        try {
            running = true;
            receiver = streamReceiver;
            streamReceiver.setOnStreamListener(new MStreamReceiver.OnStreamListener() {
                @Override
                public void onGettedNewBitmap(Bitmap bitmap) {
                    if (bitmap == null) {
                        return;
                    }

                    // Drops frames that arrive after stopDisplay cleared the receiver or the
                    // surface went away.
                    if (receiver == null || !running) {
                        return;
                    }

                    if (!splitScreen) {

                        final Canvas canvas = holder.lockCanvas(null);

                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setStyle(Paint.Style.FILL);

                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();

                        matrix.reset();

                        // Stretches the frame to the surface without keeping its aspect ratio,
                        // e.g. a 640x480 frame on a 1280x720 surface scales by 2.0 and 1.5.
                        matrix.setScale((float) videoWidth / bitmapWidth, (float) videoHeight / bitmapHeight);

                        if (canvas != null) {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(bitmap, matrix, p);
                        }

                        // A locked canvas is always posted back, even once surfaceDestroyed has
                        // cleared running, so the surface lock is never left held.
                        if (canvas != null) {
                            try {
                                holder.unlockCanvasAndPost(canvas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        drawSplitBitmap(bitmap);
                    }
                }

                @Override
                public void onStartStreamResult(boolean result) {
                    streamResult = result;
                    System.out.println("onStartStreamResult result="+result);
                }

                @Override
                public void onStreamingStopped() {
                    Log.w("streamStop", "stream has stopped");
                }
            });

            // Playback starts only after the listener is attached, so the first frames and the
            // start result reach it.
            if (receiver != null && running) {
                receiver.playRtsp(Constants.VIDEO_URL_MJPG_RTSP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSplitScreen(boolean split, int sw, int sh) {

        splitScreen = split;

        screenWidth = sw;
        screenHeight = sh;

        int x1 = sw / 2;
        int y1 = sh;

        // Height that gives each half a 4:3 shape, centred vertically. With sw=1920 and sh=1080:
        // x1=960, tmpH=960/4*3=720, top=(1080-720)/2=180 and bottom=900, giving rects
        // (0,180,960,900) and (960,180,1920,900).
        int tmpH = sw / 2 / 4 * 3;

        leftRect = new Rect(0, (y1 - tmpH) / 2, x1, y1 - (y1 - tmpH) / 2);
        rightRect = new Rect(x1, (y1 - tmpH) / 2, sw, y1 - (y1 - tmpH) / 2);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // The new surface size becomes the frame scale target, and running lets frames draw again
        // after the surface is recreated.
        videoWidth = w;
        videoHeight = h;

        running = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.i("SUr", "surfaceCreated");
        running = true;
        Canvas canvas = holder.lockCanvas(null);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        // The background is decoded again each time the surface is created.
        Bitmap b = BitmapFactory.decodeResource(getResources(),R.mipmap.background);
        System.out.println("53"+"onGettedNewBitmap bitmap.getWidth() --"+b.getWidth()+"--  bitmap.getHeight() --"+b.getHeight());
        System.out.println("53"+"onGettedNewBitmap sw --"+screenWidth+"-- sh --"+screenHeight);
        // Uses the size from setDisplaySize or setSplitScreen, so one of them must run before the
        // surface is created or the scale is 0.
        matrix.setScale((float)screenWidth/b.getWidth(), (float)screenHeight/b.getHeight());
        canvas.drawBitmap(b, matrix, p);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("SUr", "surfaceDestroyed");

        // Running is cleared before the stop thread is started, so frames that arrive while
        // stopRtsp is still running are already dropped.
        running = false;
        stopDisplay();
    }


}
