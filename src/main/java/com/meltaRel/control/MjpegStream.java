/*
 * Splits a multipart MJPEG byte stream into JPEG frames. The HTTP body is wrapped in a
 * BufferedInputStream of BUFFER_SIZE, so readFrame can mark, scan ahead for the JPEG start marker,
 * reset, and then read the part header and frame body. Each frame is returned as a Bitmap. While
 * recording is on, its bytes are also queued under queueLock, and a writer thread started by
 * startRecordingTo passes them to the shared MP4Encoder. stopRecording ends the writer, flushes
 * leftover frames and then stops the encoder, in that order.
 */
package com.meltaRel.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.meltaRel.MP4Encoder.MP4Encoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

import org.a.b.ae;
import org.a.b.b.b.d;
import org.a.b.b.c_2;
import org.a.b.f.b.h;

/**
 * Reads JPEG frames from an MJPEG stream and can record them to MP4.
 */
public class MjpegStream extends DataInputStream {
    private static final String TAG = MjpegStream.class.getSimpleName();
    /**
     * Caps the scan distance, the mark limit and the largest accepted frame; a longer frame makes
     * readFrame throw.
     */
    private static final int BUFFER_SIZE = 200100;

    private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private final String contentLengthKey = "Content-Length";
    private int frameLength = -1;

    private static final int SLEEP_MS = 100;
    private LinkedList<byte[]> frameQueue;
    private Object queueLock = new Object();
    private volatile boolean recording = false;
    private String recordPath;

    private Thread recordThread;
    byte[] currentFrame;

    public MjpegStream(InputStream inputStream) {
        super(new BufferedInputStream(inputStream, BUFFER_SIZE));
    }

    /**
     * Reads one byte at a time until all of the marker's bytes appear in a row. Returns how many
     * bytes were consumed, marker included, or -1 after BUFFER_SIZE bytes without a match. Both
     * sides are signed bytes, so 0xFF compares as -1 on each side. Reading consumes the stream, so
     * callers mark and reset around it.
     */
    private int findMarker(DataInputStream in, byte[] marker) throws IOException {
        int match = 0;
        int b = -1;
        for (int i = 0; i < BUFFER_SIZE; i++) {
            b = (byte) in.readUnsignedByte();
            if (b == marker[match]) {
                if (++match == marker.length)
                    return i + 1;
            } else
                match = 0;
        }

        return -1;
    }

    /**
     * Turns the consumed count into the offset where the marker begins; e.g. 50 header bytes
     * followed by FF D8 give 52 - 2 = 50.
     */
    private int findMarkerStart(DataInputStream in, byte[] marker) throws IOException {
        int end = findMarker(in, marker);
        if (end < 0)
            return -1;

        return end - marker.length;
    }

    /**
     * Properties accepts ':' as a key separator, so a header line such as Content-Length: 1234
     * loads under that key. A missing key gives null, which parseInt rejects with
     * NumberFormatException.
     */
    private int parseContentLength(byte[] headerBytes)
            throws IOException, NumberFormatException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        return Integer.parseInt(props.getProperty(contentLengthKey));
    }

    /**
     * Returns null when the URL is malformed or the connection fails.
     */
    public static MjpegStream open(String urlString) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            BufferedInputStream urlStream = new BufferedInputStream(connection.getInputStream());
            return new MjpegStream(urlStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Opens the stream through the other HTTP client and wraps the response body stream; returns
     * null on failure.
     */
    public static MjpegStream openUri(String uriString) {
        h client = new h();
        try {
            ae resp = client.a(new d(URI.create(uriString)));
            return new MjpegStream(resp.b().e());
        } catch (c_2 ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Marks the stream, finds the JPEG start, resets, and reads the header bytes before it. The
     * frame length comes from Content-Length or, when that is missing, from a scan to the end
     * marker. E.g. a 1000-byte JPEG ending in FF D9 gives 1000, since the count includes the end
     * marker.
     */
    public Bitmap readFrame() throws IOException {
        mark(BUFFER_SIZE);

        int k = findMarkerStart(this, SOI_MARKER);
        reset();
        if (k < 0) {
            throw new IOException("Frame start marker not found");
        }

        byte[] headerBytes = new byte[k];
        readFully(headerBytes);
        try {
            this.frameLength = parseContentLength(headerBytes);
        } catch (NumberFormatException nfe) { this.frameLength = findMarker(this, EOI_MARKER); }
        // Returns to the mark so that skipBytes(k) lands on the start marker, wherever the header
        // parse left the stream.
        reset();
        if (this.frameLength < 0 || this.frameLength > BUFFER_SIZE) {
            throw new IOException("Invalid frame length: " + this.frameLength);
        }

        byte[] frameBytes = new byte[this.frameLength];
        skipBytes(k);
        readFully(frameBytes);

        // The same array is decoded and queued, so it must not be reused after this point.
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(frameBytes));

        if (recording) {
            synchronized (queueLock) {
                frameQueue.add(frameBytes);
            }
        }

        return bitmap;
    }


    /**
     * Ignored while already recording. Prepares the encoder for path and, only if the encoder
     * starts, turns recording on and starts the writer. Frames are therefore queued only while the
     * encoder runs.
     */
    public void startRecordingTo(String path) {
        Log.w(TAG, "startRecordLocal??");
        if (recording) {
            Log.w(TAG, "Has already recording...return");
            return;
        }

        recordPath = path;
        if (frameQueue == null) frameQueue = new LinkedList<>();
        MP4Encoder.getInstance().initVideoRecorder(path);
        // Recording stays false when the encoder cannot start.
        if (MP4Encoder.getInstance().startRecording()) {
            recording = true;
            startWriter();
        }
    }

    private void startWriter() {
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps SLEEP_MS while the queue is empty; each pass takes at most one frame.
                while (recording) {
                    long frameStartTime = System.currentTimeMillis();

                    if (frameQueue == null || frameQueue.isEmpty()) {
                        try {
                            Thread.sleep(SLEEP_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (queueLock) {
                        if (frameQueue != null && !frameQueue.isEmpty()) {
                            currentFrame = frameQueue.removeFirst();
                        }
                    }

                    // Cleared after use, so a pass that finds the queue empty records nothing.
                    if (currentFrame != null && currentFrame.length > 0) {
                        MP4Encoder.getInstance().recordFrame(currentFrame);
                    }
                    currentFrame = null;
                }
            }
        });

        recordThread.start();
    }

    /**
     * Order matters. Clearing recording stops readFrame from queueing and ends the writer loop.
     * The method then waits for the writer thread, encodes any frames still queued, and only after
     * that stops the encoder.
     */
    public void stopRecording() {
        Log.w(TAG, "stopRecordLocal");

        recording = false;
        while (recordThread != null && recordThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (queueLock) {
            while (frameQueue != null && !frameQueue.isEmpty()) {
                Log.w(TAG, "stopRecordLocal but frame is not empty!");
                MP4Encoder.getInstance().recordFrame(frameQueue.removeFirst());
            }
        }

        MP4Encoder.getInstance().stopRecording();
        synchronized (queueLock) {
            if (frameQueue != null) {
                frameQueue.clear();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Passes the bitrate straight to the shared encoder instance.
     */
    public void setEncoderQuality(int bitRate) {
        MP4Encoder.getInstance().setVideoBitrate(bitRate);
    }

    public void setEncoderRate(double fps) {
        MP4Encoder.getInstance().setFrameRate(fps);
    }
}
