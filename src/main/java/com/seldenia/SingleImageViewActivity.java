/*
 * Reads the extras on the UI thread and then loads the bitmap on a new thread, by URL stream or by
 * file decode. The result is handed back through runOnUiThread, because only the UI thread may
 * touch the ImageView.
 */
package com.seldenia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the picture named by the extras "url" and "source" (0 a local file, 1 the camera), loaded
 * off the UI thread.
 */
public class SingleImageViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);
        final ImageView imageView = (ImageView) findViewById(R.id.image);
        final String url = getIntent().getStringExtra("url");
        // A missing extra or any value other than 1 means the url extra is a file path.
        final boolean fromCamera = getIntent().getIntExtra("source", 0) == 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fromCamera ? download(url) : BitmapFactory.decodeFile(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When a load fails, the bitmap is null and the view is left showing no
                        // image.
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    private static Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // This returns null when the stream does not decode as an image. An I/O failure is
            // logged and also gives null.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("SingleImageView", "cannot load " + url, e);
            return null;
        }
    }
}
