/*
 * A translucent SurfaceView overlay that records a finger trace and then replays it. Touch events
 * store sampled points and build a white touch path; on release, a Handler steps through the
 * points every 50 ms, growing a green playback path and reporting each step's X and Y offset to
 * OnMyLineListener, then sends 99999, 99999 when it ends. A separate thread, started when the
 * surface is created and stopped when it is destroyed, redraws both paths and coordinate text
 * about every 50 ms. Touch handling, playback and drawing share points, both paths and playIndex
 * under the view's monitor.
 */
package com.seldenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * MyLineView
 * 用于左右遥感回放手势功能，
 */

public class MyLineView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{

    public boolean enable = true;
    /**
     * Recorded trace: each entry is the previous anchor, stored once the finger has moved at least
     * 10 pixels, so the first is the touch-down point and the final finger position is never
     * stored.
     */
    private List<PointF> points = new ArrayList<PointF>();
    Paint mPaint = null;
    Paint playbackPaint = null;
    Paint mTextPaint = null;
    Canvas canvas = null;
    /**
     * Anchor of the last stored point; drawFrame shows it as text while idle.
     */
    private float lastX, lastY;
    SurfaceHolder surfaceHolder = null;
    boolean mbStarted = false;
    /**
     * Keeps the draw thread looping; set and cleared by the surface callbacks.
     */
    boolean mbLoop = false;
    //play back value.
    private Path playbackPath;
    private Path touchPath;

    public OnMyLineListener valueListener;
    /**
     * Pause both between playback steps and between draw frames.
     */
    public static final int FRAME_DELAY_MS = 50;

    public MyLineView(Context context)
    {
        super(context);
        init();
    }

    public MyLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    // Handler + Runnable for playback
    public int playIndex = 1;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the view, and playback steps run there.
     */
    Handler mHandler = new Handler();


    /**
     * 播放记录的值
     */
    Runnable mPlaybackRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Takes the same lock as touch handling and the draw thread, so a frame never sees a
            // path or index half-updated.
            synchronized (MyLineView.this)
            {
                // The chain ends by returning without re-posting: here, or once completion has been
                // signalled below.
                if (playIndex > points.size() + 1)
                {
                    return;
                }
                int pointsSize = points.size();
                // playIndex is the next point to replay, starting at 1. Steps per frame grow with
                // the trace: 450 points give gap 4 and three segments per frame, and 1000 points
                // give gap 10 and nine.
                int gap = pointsSize / 100;

                if (pointsSize > 0 && playIndex < pointsSize)
                {
                    switch (gap)
                    {
                        // 点数少于400时每帧回放一个点，否则每帧回放 gap - 1 个点
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        {
                            PointF lastPoint = points.get(playIndex - 1);
                            PointF currPoint = points.get(playIndex);
                            // The control point equals the path's current point, so quadTo draws a
                            // straight segment from lastPoint to currPoint; the listener gets that
                            // segment's X and Y offset.
                            playbackPath.quadTo(lastPoint.x, lastPoint.y, currPoint.x, currPoint.y);
                            if (valueListener != null)
                                valueListener.onValueChanged(currPoint.x - lastPoint.x
                                        , currPoint.y - lastPoint.y);
                            playIndex++;
                        }
                        break;
                        default:
                            for (int i = 0; i < gap - 1; i++)
                            {
                                if (playIndex < points.size())
                                {
                                    PointF lastPoint = points.get(playIndex - 1);
                                    PointF currPoint = points.get(playIndex);
                                    playbackPath.quadTo(lastPoint.x, lastPoint.y, currPoint.x, currPoint.y);
                                    if (valueListener != null)
                                        valueListener.onValueChanged(currPoint.x - lastPoint.x
                                                , currPoint.y - lastPoint.y);
                                }

                                // Advances even past the end of the list, which the completion
                                // check below catches.
                                playIndex++;
                            }
                            break;
                    }
                }
                // Completion also runs when no points were recorded, so a tap without movement
                // sends the 99999, 99999 end signal after one frame.
                if (playIndex >= points.size())
                {
                    mHandler.removeCallbacks(mPlaybackRunnable);
                    touchPath.reset();
                    playbackPath.reset();
                    if (valueListener != null)
                        valueListener.onValueChanged(99999, 99999);// reset finish.
                    playIndex++;// plus 1 avoid entering mPlaybackRunnable again and again.
                    return;
                }
                // With 200 points, one replays per frame, so playback takes about 199 frames,
                // roughly 10 seconds.
                mHandler.postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    /**
     * Called from the draw thread while it holds the view's lock. Drawing with CLEAR makes every
     * pixel transparent; both paints then switch to SRC, and a translucent fill is laid under the
     * two paths.
     */
    private void drawFrame()
    {
         canvas = surfaceHolder.lockCanvas();
        // Once the canvas is locked it is posted again whatever a frame throws, so the surface
        // stays usable for the next one.
        try
        {
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            playbackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(mPaint);
            canvas.drawPaint(playbackPaint);

            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            playbackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawColor(0x502B2B2B);

            canvas.drawPath(touchPath, mPaint);
            canvas.drawPath(playbackPath, playbackPaint);
            // Idle shows the last anchor; during playback it shows the point about to be replayed
            // and its offset from the one before.
            if (playIndex == 1)
            {
                canvas.drawText("X:" + lastX, 30, 60, mTextPaint);
                canvas.drawText("Y:" + lastY, 30, 100, mTextPaint);
            } else if (points.size() > 1 && playIndex < points.size())
            {
                canvas.drawText("X:" + points.get(playIndex).x, 30, 60, mTextPaint);
                canvas.drawText("Y:" + points.get(playIndex).y, 30, 100, mTextPaint);
                canvas.drawText("XOff:" + (points.get(playIndex).x - points.get(playIndex - 1).x), 30, 140, mTextPaint);
                canvas.drawText("YOff:" + (points.get(playIndex).y - points.get(playIndex - 1).y), 30, 180, mTextPaint);
            }

        } finally
        {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Z-order on top plus a translucent format puts the surface above the window, so the overlay's
     * transparent parts show the views beneath.
     */
    public void init()
    {
        setFocusable(true);
        setFocusableInTouchMode(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        // Replaced by the surface's locked canvas every frame.
        canvas = new Canvas();

        // 画笔的初始化
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3);//设置画笔粗细

        // PlaybackPaint
        playbackPaint = new Paint();
        playbackPaint.setColor(Color.GREEN);
        playbackPaint.setAntiAlias(true);
        playbackPaint.setStyle(Paint.Style.STROKE);
        playbackPaint.setStrokeCap(Paint.Cap.ROUND);
        playbackPaint.setStrokeWidth(6);//设置画笔粗细

        // Path
        playbackPath = new Path();
        touchPath = new Path();

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(30);

    }

    //============================================================================
    // 触摸类
    //============================================================================

    // 重写触屏时间，ACTION_DOWN 鼠标按下，ACTION_MOVE鼠标移动 ，ACTION_UP鼠标抬起
    // Synchronized, as the draw thread and playback read the points, paths and playIndex under the
    // view's lock.
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event)
    {

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Touch-down cancels any pending playback step and starts a new recording at the
                // touch point, with playIndex back to its idle value 1.
                mHandler.removeCallbacks(mPlaybackRunnable);
                playIndex = 1;
                points.clear();
                touchPath.reset();
                playbackPath.reset();
                touchPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:

                // Records only moves of 10 pixels or more on either axis, storing the previous
                // anchor; from (100,100), a move to (105,112) stores (100,100) and makes (105,112)
                // the new anchor.
                if (Math.abs(x - lastX) >= 10 || Math.abs(y - lastY) >= 10)
                {
                    touchPath.quadTo(lastX, lastY, x, y);
                    points.add(new PointF(lastX, lastY));
                    lastX = x;
                    lastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The playback path starts at the first stored point; playback is posted even when
                // there are none, and then it only reports completion.
                if (points.size() > 0)
                    playbackPath.moveTo(points.get(0).x, points.get(0).y);

                mHandler.postDelayed(mPlaybackRunnable, FRAME_DELAY_MS);
                break;
        }

        return true;
    }

    //============================================================================
    // 绘画DrawCode
    //============================================================================

    @Override
    public void run()
    {
        // Draw loop on the thread started by surfaceCreated; it ends once surfaceDestroyed clears
        // mbLoop, which is checked once per frame. An exception from a frame is printed and the
        // loop goes on.
        while (mbLoop)
        {
            long time = System.currentTimeMillis();
            synchronized (this)
            {
                try
                {
                    drawFrame();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            // Spins, yielding, until more than FRAME_DELAY_MS has passed since the frame began; a
            // frame that took longer leads straight into the next one.
            int differ = (int) (System.currentTimeMillis() - time);
            // 忙等至一帧的间隔
            while (differ <= FRAME_DELAY_MS)
            {
                differ = (int) (System.currentTimeMillis() - time);
                Thread.yield();

            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Each creation starts a new draw thread, which surfaceDestroyed stops by clearing mbLoop.
        mbLoop = true;
        new Thread(this).start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mbLoop = false;
    }

    /**
     * Gets each replayed step's offset in pixels, then 99999, 99999 once playback ends.
     */
    public interface OnMyLineListener
    {
        public void onValueChanged(float p1, float p2);
    }

    public void setOnMyLineListener(OnMyLineListener listener)
    {
        this.valueListener = listener;
    }
}
