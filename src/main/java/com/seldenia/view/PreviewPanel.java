/*
 * Draws the bitmap field scaled to the view's full bounds until stopPreview turns drawing off for
 * good. Assigning the field does not redraw the view; the caller must call invalidate.
 */
package com.seldenia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows bitmap, the last preview frame, stretched over the view until stopPreview.
 */
public class PreviewPanel extends View {
    public Bitmap bitmap;
    private boolean previewing = true;

    public PreviewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopPreview() {
        previewing = false;
        // Redraws at once so that the last frame is cleared from the view.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (previewing && bitmap != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
