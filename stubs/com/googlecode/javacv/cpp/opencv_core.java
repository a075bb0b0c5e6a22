package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

/**
 * Stand-in for the old com.googlecode.javacv OpenCV binding, which no registry serves: an image
 * of 8-bit channels held in a direct buffer, with the members MP4Encoder and FFmpegFrameRecorder call.
 */
public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        private final int width;
        private final int height;
        private final int channels;
        private ByteBuffer data;

        private IplImage(int width, int height, int depth, int channels) {
            this.width = width;
            this.height = height;
            this.channels = channels;
            // Rows have no padding here; OpenCV pads each row to 4 bytes.
            data = ByteBuffer.allocateDirect(width * height * channels * depth / 8);
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(width, height, depth, channels);
        }

        /** The pixels, from their start; writes through the returned buffer land in the image. */
        public ByteBuffer getByteBuffer() {
            return data.duplicate();
        }

        public void release() {
            data = null;
        }

        public boolean isNull() {
            return data == null;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int nChannels() {
            return channels;
        }
    }
}
