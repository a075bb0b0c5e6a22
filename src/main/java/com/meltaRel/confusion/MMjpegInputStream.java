/*
 * Wraps an MjpegStream opened from a source string and passes it frame reads and local-recording
 * controls. The stream is held in a static field, so every instance, old or new, works on
 * whichever source setSource opened last.
 */
package com.meltaRel.confusion;

import android.graphics.Bitmap;
import android.util.Log;

import com.meltaRel.control.MjpegStream;

import java.io.IOException;

public class MMjpegInputStream {

    private static final String logTag = MMjpegInputStream.class.getSimpleName();

    /**
     * Replaces the shared reader for every existing instance, then returns a fresh wrapper around
     * it.
     */
    public static MMjpegInputStream setSource(String src) {
        reader = MjpegStream.open(src);
        return new MMjpegInputStream();
    }

    public Bitmap getNextFrame() throws IOException {
        // Returns null instead of reading when no source has been opened yet.
        return reader == null ? null : reader.readFrame();
    }

    public boolean isLocalRecording() {
        return reader.isRecording();
    }

    public void setReocrdBitrate(int bitrate) {
        reader.setEncoderQuality(bitrate);
    }

    public void setReocrdFps(double fps) {
        reader.setEncoderRate(fps);
    }

    public void startRecordLocal(String outPath) {
        Log.w(logTag, "startRecordLocal??");
        reader.startRecordingTo(outPath);
    }

    public void stopRecordLocal() {
        reader.stopRecording();
    }

    private static MjpegStream reader;

}
