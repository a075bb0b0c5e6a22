/*
 * Draws a square on-screen joystick: a background bitmap, which setBitmap lets incoming stream
 * frames replace, under a knob bitmap that follows the finger within a circle of maxRadius around
 * the view centre. Touch events move the knob, onDraw paints it, and the knob position is turned
 * into 0–255 X and Y values for the OnValueChangedListener. While a finger is down, a background
 * thread posts those values to the UI thread every loopInterval milliseconds; release recentres
 * the knob and stops that thread. knobX, knobY, centerX, centerY and maxRadius are the shared
 * state that every value helper reads.
 */
package com.seldenia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.meltaRel.confusion.MStreamReceiver;
import com.seldenia.R;

/**
 * 摇杆控件，背景可替换为图传收到的画面。
 */
public class JoystickView extends View implements Runnable
{
    /**
     * Knob travel limit in pixels, set in onSizeChanged; MOVE clamps the knob to this radius and
     * the value helpers divide by it.
     */
    private int maxRadius;
    private int minRadius;
    /**
     * Multiplies the radians from Math.atan to give degrees in getAngle.
     */
    private final double degreesPerRadian = 57.2957795;
    /** 背景的中心X */
    private double centerX;
    /** 背景的中心Y */
    private double centerY;
    /** 背景图 */
    private Bitmap backgroundBitmap;
    /** 操控杆 */
    private Bitmap knobBitmap;
    /** 摇杆图宽度的一半 */
    private int knobHalfWidth = 0;
    /** 摇杆图高度的一半 */
    private int knobHalfHeight = 0;
    /**
     * Default pause in milliseconds between the repeated callbacks run sends while the finger is
     * down.
     */
    public static final long DEFAULT_LOOP_INTERVAL = 50L;

    private Paint backgroundPaint;
    private Paint greenStrokePaint;
    private Paint redStrokePaint;
    private Paint blackStrokePaint;
    private Paint knobPaint;
    /**
     * Receives the X and Y values; while it is null, touch-down starts no repeating thread.
     */
    private OnValueChangedListener cb = null;

    /** 当触摸到 摇杆时候 */
    private int knobX;
    /** 当触摸到 摇杆时候 */
    private int knobY;
    /**
     * Last angle computed by getAngle; getDirection reads it, and getAngle reuses its sign for a
     * knob straight below centre.
     */
    private int angles;

    /**
     * Created here but only started on touch-down, which replaces it with a fresh thread each
     * time, since a finished Thread cannot be started again.
     */
    private Thread thread = new Thread(this);
    /**
     * Read by run before every sleep, so a new value from setOnValueChangedListener applies from
     * the next pause.
     */
    private long loopInterval = DEFAULT_LOOP_INTERVAL;

    /**
     * Sector numbers returned by getDirection, counted anticlockwise from the sector centred on
     * the right; getDirection returns 0 for no sector.
     */
    public static final int DIRECTION_SECTOR_1 = 1;// 八个方向扇区
    public static final int DIRECTION_SECTOR_2 = 2;
    public static final int DIRECTION_SECTOR_3 = 3;
    public static final int DIRECTION_SECTOR_4 = 4;
    public static final int DIRECTION_SECTOR_5 = 5;
    public static final int DIRECTION_SECTOR_6 = 6;
    public static final int DIRECTION_SECTOR_7 = 7;
    public static final int DIRECTION_SECTOR_8 = 8;
    /** 背景的一半宽度 */
    private int backgroundHalfWidth = 0;
    /** 背景的一半高度 */
    private int backgroundHalfHeight = 0;

    /**
     * Each constructor runs init, which loads bitmaps through getResources, before the context
     * field is set.
     */
    public JoystickView(Context context)
    {
        super(context);
        init();
        this.context = context;
    }

    public JoystickView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
        this.context = context;
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
        this.context = context;
    }

    /**
     * Applied to each axis by onMeasure, which keeps the smaller result; an AT_MOST spec is filled
     * just like EXACTLY.
     */
    private int measure(int measureSpec)
    {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);


        if (specMode == MeasureSpec.UNSPECIFIED)
        {
            // Return a default size of 200 if no bounds are specified.
            result = 200;
        } else
        {
            // As you want to fill the available space
            // always return the full available bounds.
            result = specSize;
        }
        return result;
    }

    /**
     * Maps the knob's horizontal offset to 0–255 with 127 at centre; full scale is reached at half
     * of maxRadius, not at the edge. With maxRadius 150, an offset of +75 gives 0.5+0.5=1 → 255,
     * +150 gives 1.5 clamped to 1 → 255, and −75 gives 0.
     */
    private int getXValue()
    {
        double xValue = ((knobX - centerX) / maxRadius) + 0.5;
        if (xValue < 0) xValue = 0;
        if (xValue > 1) xValue = 1;
        return (int) (xValue * 255);
    }

    /**
     * Same mapping as getXValue but inverted, since screen Y grows downward: a knob 75 pixels
     * above centre with maxRadius 150 gives 1−(−0.5+0.5)=1 → 255, so pushing up raises the value.
     */
    private int getYValue()
    {
        double yValue = 1.0 - (((knobY - centerY) / maxRadius) + 0.5);
        if (yValue < 0) yValue = 0;
        if (yValue > 1) yValue = 1;
        return (int) (yValue * 255);
    }

    /**
     * Returns the knob angle in whole degrees clockwise from straight up (0 up, 90 right, −90
     * left, ±180 down) and stores it in angles. For dx=10, dy=−10, atan gives −45, so 90−45=45;
     * for dx=−10, dy=10 it gives −45−90=−135. Straight below centre keeps the sign of the previous
     * angle.
     */
    private int getAngle()
    {
        if (knobX > centerX)
        {
            if (knobY < centerY)
            {
                angles = (int) (90 + Math.atan((knobY - centerY) / (knobX - centerX)) * degreesPerRadian);
            } else if (knobY > centerY)
            {
                angles = (int) (Math.atan((knobY - centerY) / (knobX - centerX)) * degreesPerRadian) + 90;
            } else
            {
                angles = 90;
            }
        } else if (knobX < centerX)
        {
            if (knobY < centerY)
            {
                angles = (int) (Math.atan((knobY - centerY) / (knobX - centerX)) * degreesPerRadian - 90);
            } else if (knobY > centerY)
            {
                angles = (int) (Math.atan((knobY - centerY) / (knobX - centerX)) * degreesPerRadian) - 90;
            } else
            {
                angles = -90;
            }
        } else
        {
            // A knob at the centre and one straight above it both count as 0.
            if (knobY <= centerY)
            {
                angles = 0;
            } else
            {
                if (angles < 0)
                {
                    angles = -180;
                } else
                {
                    angles = 180;
                }
            }
        }
        return angles;
    }

    private int endAngle = 0;

    /**
     * Converts angles, which getAngle must refresh first, to the anticlockwise-from-right form (up
     * 0→90, left −90→180, down 180→270), then adds 22 so each 45-degree sector is centred on its
     * direction. Example: 45 stays 45, plus 22 is 67, 67/45=1, plus 1 gives sector 2; 340 becomes
     * 362, giving 9, which wraps to 1. Returns 0 while both angles and endAngle are 0, which
     * includes a knob straight above centre.
     */
    private int getDirection()
    {

        int measuredAng = 0;
        int number = 0;
        if (endAngle != 0 || angles != 0)
        {

            if (angles <= 0)
            {
                measuredAng = angles * -1 + 90;
            } else if (angles > 0)
            {
                if (angles <= 90)
                {
                    measuredAng = 90 - angles;
                } else
                {
                    measuredAng = 360 - (angles - 90);
                }
            }
            measuredAng += 22;

            number = measuredAng / 45;
            number += 1;
            if (number > 8)
                number = 1;

        }
        return number;
    }

    /**
     * Knob distance from centre as a truncated percentage of maxRadius; 75 pixels out with
     * maxRadius 150 gives 50, and a knob clamped by MOVE gives about 100.
     */
    private int getPower()
    {
        return (int) (100 * Math.sqrt((knobX - centerX) * (knobX - centerX)
                + (knobY - centerY) * (knobY - centerY)) / maxRadius);
    }

    /**
     * Caches each bitmap's half sizes so onDraw can centre it on a point; whenever a bitmap is
     * replaced its half sizes must be refreshed too, as the stream listener does.
     */
    protected void init()
    {
        knobBitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.left_controll2);
        knobHalfWidth = knobBitmap.getWidth() / 2;
        knobHalfHeight = knobBitmap.getHeight() / 2;

        backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.controll_bg_left);
        backgroundHalfWidth = backgroundBitmap.getWidth() / 2;
        backgroundHalfHeight = backgroundBitmap.getHeight() / 2;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        greenStrokePaint = new Paint();
        greenStrokePaint.setColor(Color.GREEN);
        greenStrokePaint.setStyle(Paint.Style.STROKE);
        redStrokePaint = new Paint();
        redStrokePaint.setStrokeWidth(1);
        redStrokePaint.setColor(Color.RED);
        blackStrokePaint = new Paint();
        blackStrokePaint.setStrokeWidth(1);
        blackStrokePaint.setColor(Color.BLACK);

        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knobPaint.setColor(Color.RED);
        knobPaint.setStyle(Paint.Style.FILL);


    }

    /**
     * The new interval takes effect at the repeating thread's next sleep; a null listener makes
     * touch-down start no thread.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener, long loopInterval)
    {
        this.cb = listener;
        this.loopInterval = loopInterval;
    }

    /**
     * Last result delivered to onStartStreamResult; true until one arrives.
     */
    public boolean getStreamResult()
    {
        return streamResult;
    }

    private boolean streamResult = true;

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The centre is only set here, so centerX and centerY stay 0 until the first draw; integer
        // division drops the half pixel, so a width of 201 gives 100.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // The background is centred on the view, so a stream frame larger than the view overhangs
        // all sides by the same amount and is clipped.
        canvas.drawBitmap(backgroundBitmap, (int) centerX - backgroundHalfWidth, (int) centerY - backgroundHalfHeight, backgroundPaint);

        // Drawn after the background so it sits on top, centred on knobX and knobY by its half
        // sizes.
        canvas.drawBitmap(knobBitmap, knobX - knobHalfWidth, knobY - knobHalfHeight, knobPaint);// 绘制摇杆

        Log.i("----------", "init show " + drawCount++);
    }

    int drawCount = 0;

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Here we make sure that we have a perfect circle

        int measuredWidth = measure(widthMeasureSpec);
        int measuredHeight = measure(heightMeasureSpec);
        // Both sides take the smaller value, so the view measures square and the radii from
        // onSizeChanged fit in both directions.
        int d = Math.min(measuredWidth, measuredHeight);

        setMeasuredDimension(d, d);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Puts the knob in the middle of the square the view measures to.
        knobX = getWidth() / 2;
        knobY = getWidth() / 2;

        int d = Math.min(w, h);
        // With a 400-pixel side, 400/2=200 gives minRadius 50 and maxRadius 150.
        minRadius = (int) (d / 2 * 0.25);
        maxRadius = (int) (d / 2 * 0.75);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        switch (event.getAction())
        {
            // Touch-down does not move the knob; with a listener, it ends any live repeater at
            // that thread's next sleep or loop check, starts a new one, sends the current value
            // and returns before invalidate, since nothing moved.
            case MotionEvent.ACTION_DOWN:
                if (cb != null)
                {
                    if (thread != null && thread.isAlive())
                    {
                        thread.interrupt();
                    }
                    thread = new Thread(this);
                    thread.start();
                    if (cb != null)
                    {
                        cb.onValueChanged(getXValue(), getYValue());
                    }
                    return true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // The knob follows the finger, and past maxRadius the offset is scaled back to
                // that length in the same direction. With centre (200,200), maxRadius 150 and the
                // finger at (500,200), abs is 300, so knobX=300*150/300+200=350.
                knobX = (int) event.getX();
                knobY = (int) event.getY();
                double abs = Math.sqrt((knobX - centerX) * (knobX - centerX) + (knobY - centerY) * (knobY - centerY));
                if (abs > maxRadius)
                {
                    knobX = (int) ((knobX - centerX) * maxRadius / abs + centerX);
                    knobY = (int) ((knobY - centerY) * maxRadius / abs + centerY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release, or a gesture cancelled by a parent, recentres the knob, stops the
                // repeater and sends the centred value, 127 on both axes.
                knobX = (int) centerX;
                knobY = (int) centerY;
                thread.interrupt();
                if (cb != null)
                {
                    cb.onValueChanged(getXValue(), getYValue());
                }
                break;

        }
        // Each handled action except a touch-down with a listener redraws the knob.
        invalidate();

        return true;


    }


    /**
     * Repeater loop on its own thread: each pass posts a callback that reads the knob position
     * when the UI thread runs it, then sleeps. An interrupt during the sleep breaks out; one
     * between sleeps is caught by Thread.interrupted, which also clears the flag. A callback
     * already posted can still run after release.
     */
    @Override
    public void run()
    {
        while (!Thread.interrupted())
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (cb != null)
                    {
                        cb.onValueChanged(getXValue(), getYValue());
                    }
                }
            });

            try
            {
                Thread.sleep(loopInterval);
            } catch (InterruptedException e)
            {
                break;
            }
        }

    }

    private MStreamReceiver streamReceiver = null;
    private Context context = null;

    @Override
    protected void onDetachedFromWindow()
    {
        // A view taken off the window gets no up event, so its repeater is stopped here.
        thread.interrupt();
        super.onDetachedFromWindow();
    }

    /**
     * Makes this view the receiver's stream listener so frames become the background and the start
     * result is kept for getStreamResult; receiver must not be null.
     */
    public  void setBitmap(MStreamReceiver receiver)
    {
        this.streamReceiver = receiver;
        streamReceiver.setOnStreamListener(new MStreamReceiver.OnStreamListener() {
            @Override
            public void onGettedNewBitmap(Bitmap frame) {

                // Each received frame replaces the background, centred by its own half sizes.
                // postInvalidateDelayed may be called from any thread and redraws after at least
                // 100 ms.
                backgroundHalfWidth = frame.getWidth() / 2;
                backgroundHalfHeight = frame.getHeight() / 2;
                backgroundBitmap = frame;
                postInvalidateDelayed(100);
                System.out.println("-------------onGettedNewBitmap");
            }

            @Override
            public void onStartStreamResult(boolean result) {
                // Read back through getStreamResult.
                streamResult = result;
                System.out.println("onStartStreamResult result=" + result);
            }

            @Override
            public void onStreamingStopped() {
                Log.w("streamStop", "stream has stopped");
            }
        });
    }

    /* Callback used to indicate the user changed X and Y values */
    public interface OnValueChangedListener
    {
        /**
         * Receives X and Y in 0–255, with 127 when centred and Y growing as the knob moves up.
         */
        public void onValueChanged(int x, int y);
    }

}
