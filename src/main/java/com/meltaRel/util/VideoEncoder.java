package com.meltaRel.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.meltaRel.MP4Encoder.MP4Encoder;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Composes images into a video, and checks the encoder with round trips: frames made in memory are
 * encoded into a temporary MP4 and decoded back.
 */
public class VideoEncoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();
    /**
     * Ten frames at 15 fps make a clip of about 0.67 s.
     */
    private static final int FRAME_COUNT = 10;
    private static final int FRAME_RATE = 15;
    /** Largest difference per colour channel that a decoded frame may show. */
    private static final int TOLERANCE = 24;

    /**
     * The images, in order, composed into the video file out through MP4Encoder; true when written.
     */
    public boolean encodeFromImages(ArrayList<String> images, File out) {
        MP4Encoder encoder = MP4Encoder.getInstance();
        encoder.initVideoRecorder(out.getPath());
        encoder.startRecording();
        for (String image : images) {
            Bitmap bitmap = AppUtils.loadBitmap(image);
            // Images that fail to decode are skipped and do not count as an error.
            if (bitmap != null) {
                encoder.recordBitmap(bitmap);
            }
        }
        encoder.stopRecording();
        // The written file is read at out's path plus ".mp4". An empty or missing file, or a
        // failed rename onto out, gives false.
        File written = new File(out.getPath() + ".mp4");
        return written.length() > 0 && written.renameTo(out);
    }

    /**
     * 640x480 frames at 1 Mbit/s; true when the decoded frames match in number, size and colour.
     */
    public boolean encodeFromBuffer() {
        return roundTrip(640, 480, 1000000, null);
    }

    /**
     * Frames of the given size and bitrate, each decoded onto a Bitmap of that size; true when they
     * match in number, size and colour.
     */
    public boolean encodeFromBufferToSurface(int width, int height, int bitrate) {
        return roundTrip(width, height, bitrate, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    private static int colourOf(int frame) {
        // Hue steps of 360/10 = 36°, so frame 0 is pure red, frame 1 has hue 36°, and so on.
        // Neighbouring frames differ far beyond TOLERANCE, so a dropped or reordered frame fails
        // the check.
        return Color.HSVToColor(new float[] {frame * 360f / FRAME_COUNT, 1f, 1f});
    }

    private boolean roundTrip(int width, int height, int bitrate, Bitmap surface) {
        File file = null;
        try {
            file = File.createTempFile("roundtrip", ".mp4");
            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.getPath(), width, height);
            recorder.setFormat("mp4");
            recorder.setFrameRate(FRAME_RATE);
            recorder.setVideoBitrate(bitrate);
            recorder.start();
            // Four 8-bit channels, filled for each pixel as R, G, B, then A = 0xFF.
            opencv_core.IplImage image = opencv_core.IplImage.create(width, height, opencv_core.IPL_DEPTH_8U, 4);
            for (int i = 0; i < FRAME_COUNT; i++) {
                int colour = colourOf(i);
                ByteBuffer pixels = image.getByteBuffer();
                while (pixels.hasRemaining()) {
                    pixels.put((byte) Color.red(colour)).put((byte) Color.green(colour))
                            .put((byte) Color.blue(colour)).put((byte) 0xFF);
                }
                recorder.record(image);
            }
            recorder.stop();
            // The recorder is stopped and released before reading, so the MP4 is finished before
            // the grabber opens it.
            recorder.release();

            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
            // RGBA output puts R, G and B at byte offsets 0, 1 and 2, which colourAt relies on.
            grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
            grabber.start();
            int count = 0;
            boolean match = true;
            // The loop stops at the first mismatch. An eleventh frame fails through count <
            // FRAME_COUNT, and too few frames fail at the final count check.
            for (Frame frame = grabber.grabImage(); frame != null && match; frame = grabber.grabImage()) {
                match = count < FRAME_COUNT && frame.imageWidth == width && frame.imageHeight == height
                        && near(colourOf(count), centre(frame, surface));
                count++;
            }
            grabber.stop();
            grabber.release();
            return match && count == FRAME_COUNT;
        } catch (Exception e) {
            Log.e(TAG, "round trip failed", e);
            return false;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * The colour at the frame's centre: read from the decoded buffer, or from the surface after the
     * frame is drawn onto it.
     */
    private static int centre(Frame frame, Bitmap surface) {
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        if (surface == null) {
            // Byte offset = row × stride + column × 4. For 640x480 with a stride of 2560: 240 ×
            // 2560 + 320 × 4 = 615680.
            return colourAt(pixels, frame.imageHeight / 2 * frame.imageStride + frame.imageWidth / 2 * 4);
        }
        int[] row = new int[frame.imageWidth];
        for (int y = 0; y < frame.imageHeight; y++) {
            for (int x = 0; x < row.length; x++) {
                row[x] = colourAt(pixels, y * frame.imageStride + x * 4);
            }
            // setPixels throws when the surface is smaller than the frame. roundTrip catches this
            // and returns false.
            surface.setPixels(row, 0, row.length, 0, y, row.length, 1);
        }
        return surface.getPixel(frame.imageWidth / 2, frame.imageHeight / 2);
    }

    private static int colourAt(ByteBuffer rgba, int at) {
        // & 0xFF reads each byte as 0..255 rather than as a negative number. Alpha is ignored.
        return Color.rgb(rgba.get(at) & 0xFF, rgba.get(at + 1) & 0xFF, rgba.get(at + 2) & 0xFF);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= TOLERANCE
                && Math.abs(Color.green(expected) - Color.green(actual)) <= TOLERANCE
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= TOLERANCE;
    }
}
