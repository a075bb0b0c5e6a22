package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

/**
 * Stand-in for the old com.googlecode.javacv recorder type, which no registry serves: the settings
 * and calls that MP4Encoder makes on its recorder. FFmpegFrameRecorder does the encoding.
 */
public abstract class FrameRecorder {
    public static class Exception extends java.lang.Exception {
        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Only these three settings exist here, unlike the library's recorder.
     */
    protected String format;
    protected double frameRate;
    protected int videoBitrate;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public abstract void start() throws Exception;

    public abstract void record(opencv_core.IplImage image) throws Exception;

    public abstract void stop() throws Exception;

    public abstract void release() throws Exception;
}
