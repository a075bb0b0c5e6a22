/*
 * Shows a full-screen surface where a finger stroke is drawn as a thin black curve while the touch
 * points are recorded. When the finger lifts, a thicker blue trail replays the stroke one segment
 * every 100 ms through a Handler on the UI thread. A render thread, started when the surface is
 * created and stopped when it is destroyed, redraws both paths and the last touch coordinates
 * about every 50 ms. The touch handler, the replay runnable and the render loop share the paths,
 * the point list and the replay index under the view's monitor.
 */
package com.seldenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class drawLineActivity extends BaseActivity {

    DrawLineView drawView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the title is removed before
        // the view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        drawView = new DrawLineView(this);
        setContentView(drawView);
    }

    /**
     * Drawing view that handles touch input, replays the stroke and runs its own render loop.
     */
    public class DrawLineView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
        /**
         * Minimum time in milliseconds from the start of one frame to the start of the next.
         */
        public static final int FRAME_DELAY_MS=50;

        private Path trailPath;
        private Path inkPath;
        Paint inkPaint = null;
        Paint trailPaint = null;
        /**
         * Each move records the previous touch position, so the list lags one position behind the
         * finger. A stroke of DOWN at A, then moves to B and C, records A and B only.
         */
        private List<PointF> points = new ArrayList<PointF>();
        Paint textPaint = null;
        SurfaceHolder holder = null;
        boolean paused = false;
        Canvas canvas = null;
        /**
         * Volatile because the surface callbacks on the UI thread write it and the render loop
         * reads it.
         */
        volatile boolean running = false;
        private float lastX;
        private float lastY;

        /**
         * Starts at 1 because each replay segment uses the point at pointIndex - 1 as its control
         * point.
         */
        public int pointIndex = 1;

        Handler handler = new Handler();
        // Replays the recorded points one segment at a time onto the trail path, under the render
        // thread's lock (the view's)
        Runnable animator = new Runnable() {
            @Override
            public void run() {
                synchronized (DrawLineView.this) {
                    // Each tick adds one segment, with the previous recorded point as the control
                    // point and the current one as the end. With 5 points, four ticks reach index
                    // 5 and the replay ends.
                    if (points.size() > 0 && pointIndex < points.size()) {
                        PointF p0 = points.get(pointIndex - 1);
                        PointF p1 = points.get(pointIndex);
                        trailPath.quadTo(p0.x, p0.y, p1.x, p1.y);
                        pointIndex++;
                    }
                    // With 0 or 1 recorded points, the first tick lands here and the replay ends
                    // at once.
                    if (pointIndex >= points.size()) {
                        handler.removeCallbacks(animator);
                        return;
                    }
                }
                // Reached only while points remain, so the runnable posts itself again every 100
                // ms until the last point is used.
                handler.postDelayed(this, 100);
            }
        };

        public DrawLineView(Context context) {
            super(context);

            // Touch focus lets the view take events in touch mode. The holder callback is what
            // starts and stops the render thread.
            setFocusable(true);
            setFocusableInTouchMode(true);
            holder = getHolder();
            holder.addCallback(this);

            // Replaced by lockCanvas on every frame, so this Canvas is never drawn on.
            canvas = new Canvas();

            inkPaint = new Paint();
            inkPaint.setColor(Color.BLACK);
            inkPaint.setAntiAlias(true);
            inkPaint.setStyle(Paint.Style.STROKE);
            inkPaint.setStrokeCap(Paint.Cap.ROUND);
            inkPaint.setStrokeWidth(5.0f);

            trailPaint = new Paint();
            trailPaint.setColor(Color.BLUE);
            trailPaint.setAntiAlias(true);
            trailPaint.setStyle(Paint.Style.STROKE);
            trailPaint.setStrokeCap(Paint.Cap.ROUND);
            trailPaint.setStrokeWidth(10.0f);

            trailPath = new Path();
            inkPath = new Path();

            textPaint = new Paint();
            textPaint.setColor(Color.BLUE);
            textPaint.setTextSize(30);

        }

        /**
         * Called only with the canvas from lockCanvas. Filling it white erases the previous frame.
         * The trail is drawn after the ink, so it covers it.
         */
        private void drawFrame() {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(inkPath, inkPaint);
            canvas.drawPath(trailPath, trailPaint);

            canvas.drawText("X:"+lastX, 30, 60, textPaint);
            canvas.drawText("Y:"+lastY, 30, 100, textPaint);
        }

        // Synchronized, as the render thread draws the paths under the view's lock.
        @Override
        public synchronized boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            float eventX = event.getX();
            float eventY = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch cancels any replay still running and clears both paths and the
                    // points, so the new stroke starts from nothing.
                    handler.removeCallbacks(animator);
                    pointIndex = 1;
                    points.clear();
                    trailPath.reset();
                    inkPath.reset();
                    inkPath.moveTo(eventX, eventY);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // The previous touch position is the control point and the current one is the
                    // end, which smooths the line between touch samples.
                    inkPath.quadTo(lastX, lastY, eventX, eventY);
                    try {
                        points.add(new PointF(lastX, lastY));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                {
                    // The trail starts at the second recorded point, and the first replay tick
                    // curves through points[0] back to points[1].
                    if (points.size() > 1) {
                        PointF p0 = points.get(1);
                        trailPath.moveTo(p0.x, p0.y);
                    }
                    handler.postDelayed(animator, 100);
                }
            }

            // Updated after every action, so the next move uses it as its control point, and the
            // frame shows it as X and Y.
            lastX = eventX;
            lastY = eventY;

            return true;
        }

        @Override
        public void run() {
            // Draws frames until surfaceDestroyed clears running. The check happens once per
            // frame, so the thread ends after the frame it is on.
            while(running)
            {
                long startTime=System.currentTimeMillis();
                synchronized(this)
                {
                    // The canvas from lockCanvas is only valid until it is posted, so drawing
                    // happens strictly between the lock and the unlock.
                    // No canvas while the surface is not valid; that frame is skipped.
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        this.drawFrame();
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                int sleepTime=(int)(System.currentTimeMillis()-startTime);
                // Yields until more than FRAME_DELAY_MS has passed since the frame began. If
                // drawing took 12 ms, it yields for about 39 ms more.
                while(sleepTime<=FRAME_DELAY_MS)
                {
                    sleepTime=(int)(System.currentTimeMillis()-startTime);
                    Thread.yield();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Each time the surface is created, a new render thread starts, and running stays true
            // until the surface is destroyed.
            running=true;
            new Thread(this).start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            running=false;
        }
    }
}
