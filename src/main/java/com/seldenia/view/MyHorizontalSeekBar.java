/*
 * A SeekBar that ignores dragging and instead nudges progress by 2 per tap: a press on the left
 * half lowers it and one on the right half raises it, clamped to 0–100. Each setProgress runs the
 * size handling again so the bar is laid out for the new value.
 */
package com.seldenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * MyHorizontalSeekBar
 * 改版水平的SeekBar，点击左右两边达到微调效果
 * 使用方法同原生用法。
 */


public class MyHorizontalSeekBar extends SeekBar
{

    public MyHorizontalSeekBar(Context context)
    {
        super(context);
    }

    public MyHorizontalSeekBar(Context context, AttributeSet attrs,
                               int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MyHorizontalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }



    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Handles only ACTION_DOWN and never passes events to SeekBar, so moves and releases are
     * consumed without effect; a disabled bar returns false, leaving the event unconsumed.
     */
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

                    int left = this.getLeft();// 左上角的x
                    // getX is relative to this view, so adding getLeft puts the tap in the parent
                    // coordinates that left, right and middle use.
                    int clickX = (int) event.getX() + left;
                    int right = this.getRight();// 右下角的x

                    int middle = (right - left) / 2 + left;

                    // Width 400 at left 0 gives middle 200; a tap at x=150 with progress 1 gives
                    // −1, which is set as 0. A tap at or past right matches neither branch.
                    if (clickX >= left && clickX < middle)
                    {
                        int newProgress = this.getProgress() - 2;
                        if (newProgress >= 0)
                            setProgress(newProgress);
                        else
                            setProgress(0);
                    } else if (clickX >= middle && clickX < right)
                    {
                        int newProgress = this.getProgress() + 2;
                        // Progress 99 plus 2 is 101, which is set as 100.
                        if (newProgress <= 100)
                            setProgress(newProgress);
                        else
                            setProgress(100);
                    }

                    break;

                default:

            }
            return true;
        }
    }

    /**
     * After the inherited update, calls onSizeChanged with the current size so the inherited size
     * code lays the bar out again for the new progress.
     */
    @Override
    public void setProgress(int progress)
    {
        super.setProgress(progress);

        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

}
