/*
 * A SeekBar shown upright by giving the inherited code a transposed size and a rotated canvas,
 * with progress growing upward. Like MyHorizontalSeekBar, it ignores dragging: a tap on the upper
 * half adds 2 and one on the lower half subtracts 2, clamped to 0–100, and each setProgress
 * repeats the size handling for the new value.
 */
package com.seldenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * VerticalSeekBar
 * 改版竖向的SeekBar，点击上下两边达到微调效果
 * 使用方法同原生用法。
 */


public class VerticalSeekBar extends SeekBar
{

    public VerticalSeekBar(Context context)
    {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs,
                           int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Rotating by −90 and then shifting by −height maps a horizontal point (x, y) to (y,
        // height − x), so the track's start lands at the bottom and its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec)
    {
        // Measures with the specs swapped, as if horizontal, then swaps the result back, so a bar
        // that is wide when horizontal comes out tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Passes the size transposed so the inherited layout treats the view's height as the track
        // length.
        super.onSizeChanged(h, w, oldh, oldw);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        if (!isEnabled())
        {
            return false;
        } else
        {

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:

                    int top = this.getTop();
                    // getY is relative to this view, so adding getTop puts the tap in the parent
                    // coordinates that top, bottom and middle use.
                    int clickY = (int) event.getY() + top;
                    int bottom = this.getBottom();

                    int middle = (bottom - top) / 2 + top;


                    // Height 300 at top 0 gives middle 150; a tap at y=40 with progress 99 gives
                    // 101, which is set as 100.
                    if (clickY >= top && clickY < middle)
                    {
                        int newProgress = this.getProgress() + 2;
                        if (newProgress <= 100)
                            setProgress(newProgress);
                        else
                            setProgress(100);

                    } else if (clickY >= middle && clickY < bottom)
                    {
                        int newProgress = this.getProgress() - 2;
                        if (newProgress >= 0)
                            setProgress(newProgress);
                        else
                            setProgress(0);
                    }

                    break;

                default:

            }
            return true;
        }
    }

    @Override
    public void setProgress(int progress)
    {
        super.setProgress(progress);

        // This class's onSizeChanged swaps these again, so the inherited code gets the track
        // length first and lays the bar out again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

}
