package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;

import java.nio.Buffer;

/**
 * Stand-in for the old com.googlecode.javacv FFmpeg recorder, which no registry serves: writes
 * MPEG-4 video into a file at path from 4-channel RGBA images (as Bitmap.copyPixelsToBuffer fills
 * them). Images of another size are scaled to width x height. The encoding is handed on to FFmpeg
 * through the served org.bytedeco javacv's FFmpegFrameRecorder.
 */
public class FFmpegFrameRecorder extends FrameRecorder {
    private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;

    public FFmpegFrameRecorder(String path, int width, int height) {
        recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(path, width, height);
    }

    @Override
    public void start() throws Exception {
        recorder.setFormat(format);
        recorder.setFrameRate(frameRate);
        recorder.setVideoBitrate(videoBitrate);
        // The codec and pixel format are fixed here; the old library's recorder let callers set
        // both.
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        try {
            recorder.start();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception("cannot start recording", e);
        }
    }

    @Override
    public void record(opencv_core.IplImage image) throws Exception {
        Frame frame = new Frame();
        frame.imageWidth = image.width();
        frame.imageHeight = image.height();
        frame.imageDepth = Frame.DEPTH_UBYTE;
        frame.imageChannels = image.nChannels();
        frame.imageStride = image.width() * image.nChannels();
        frame.image = new Buffer[] {image.getByteBuffer()};
        try {
            recorder.record(frame, avutil.AV_PIX_FMT_RGBA);
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception("cannot record a frame", e);
        }
    }

    @Override
    public void stop() throws Exception {
        try {
            recorder.stop();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception("cannot finish the file", e);
        }
    }

    @Override
    public void release() throws Exception {
        try {
            recorder.release();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception("cannot release the recorder", e);
        }
    }
}
