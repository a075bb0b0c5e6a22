/*
 * Robolectric tests that run the stream receiver, the two MJPEG readers, the MP4 encoder and the
 * encode/decode helper against live sources. Each test checks frame sizes and listener callbacks,
 * and counts the frames in each MP4 it writes. Host.sdCard() is called before any use of
 * MUtils.getLocalSaveFolder(), which UtilsTest shows is null without it. framesIn opens each
 * written file with FFmpeg and counts what was actually stored. A shared Listener puts the start
 * result in a one-slot queue and counts bitmaps, so a test can block on the start callback with a
 * timeout and then poll the frame count.
 */
package com.meltaRel.confusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.meltaRel.Beans.Constants;
import com.meltaRel.MP4Encoder.MP4Encoder;
import com.meltaRel.control.MjpegStream;
import com.seldenia.Host;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /** Frames in the MP4 file at path, and its width. */
    static int[] framesIn(File path) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        int frames = 0;
        // grabImage returns null at the end of the file, so frames ends as the number of decoded
        // video images.
        while (grabber.grabImage() != null) {
            frames++;
        }
        // The width is read after the loop, once the grabber has opened the stream and decoded
        // images.
        int width = grabber.getImageWidth();
        grabber.stop();
        grabber.release();
        // Index 0 is the frame count and index 1 the width, which is how callers read recorded[0]
        // and recorded[1].
        return new int[] {frames, width};
    }

    /**
     * Receives MStreamReceiver's callbacks: the start result goes to a queue the test polls, and
     * each bitmap is copied and counted.
     */
    static class Listener implements MStreamReceiver.OnStreamListener {
        /**
         * Capacity 1: add throws IllegalStateException if a second start result arrives before the
         * test has polled the first.
         */
        final ArrayBlockingQueue<Boolean> started = new ArrayBlockingQueue<>(1);
        final AtomicInteger frames = new AtomicInteger();
        /**
         * volatile so a read on the test thread sees the latest write from the thread that
         * delivers frames.
         */
        volatile Bitmap last;

        @Override
        public void onStartStreamResult(boolean bSuc) {
            started.add(bSuc);
        }

        @Override
        public void onGettedNewBitmap(Bitmap bitmap) {
            // A copy is kept so the later size and pixel checks do not depend on what the receiver
            // does with its own bitmap afterwards.
            last = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            frames.incrementAndGet();
        }

        @Override
        public void onStreamingStopped() {
        }
    }

    @Test
    public void rtspFramesReachTheListenerAndArePhotographedAndRecorded() throws Exception {
        Host.camera();
        Host.sdCard();
        MStreamReceiver receiver = new MStreamReceiver();
        Listener listener = new Listener();
        receiver.setOnStreamListener(listener);
        receiver.playRtsp(Constants.VIDEO_URL_MJPG_RTSP);
        try {
            // poll waits up to 10 s and returns null on timeout, which fails against TRUE just as
            // a false start result would.
            assertEquals(Boolean.TRUE, listener.started.poll(10, TimeUnit.SECONDS));
            // Waiting for at least five frames shows that frames keep arriving, not only a first
            // one.
            assertTrue(Host.waitFor(5000, () -> listener.frames.get() >= 5));
            assertTrue(receiver.isStreamAlive());
            assertEquals(640, listener.last.getWidth());
            assertEquals(480, listener.last.getHeight());
            // Alpha 255 at the centre pixel (320, 240) of the 640x480 frame shows real decoded
            // content rather than an empty transparent bitmap.
            assertEquals(255, Color.alpha(listener.last.getPixel(320, 240)));

            File photo = new File(MUtils.getLocalSaveFolder(), "photo.jpg");
            receiver.capturePhoto(photo.getPath());
            assertEquals(640, BitmapFactory.decodeFile(photo.getPath()).getWidth());

            // No "missing" folder is created under the save folder, so the encoder has nowhere to
            // write this path.
            receiver.startRecordLocal(MUtils.getLocalSaveFolder() + "missing/clip");
            assertFalse("an encoder that cannot start records nothing", receiver.isLocalRecording());

            String video = MUtils.getLocalSaveFolder() + "clip";
            // Frame rate and bitrate are set before startRecordLocal, which takes a path without
            // extension.
            receiver.setReocrdFps(15);
            receiver.setReocrdBitrate(500000);
            receiver.startRecordLocal(video);
            assertTrue(receiver.isLocalRecording());
            // About 1.5 s of recording; at 15 fps that is roughly 22 frames, and the test asks for
            // at least 5.
            Thread.sleep(1500);
            receiver.stopRecordLocal();
            assertFalse(receiver.isLocalRecording());
            // The recorder adds ".mp4" to the path it was given.
            int[] recorded = framesIn(new File(video + ".mp4"));
            assertTrue("frames: " + recorded[0], recorded[0] >= 5);
            assertEquals(640, recorded[1]);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the stream running into
            // later tests.
            receiver.stopRtsp();
        }
        assertFalse(receiver.isStreamAlive());
        // The count is taken, then re-checked after 300 ms: any callback delivered after stopRtsp
        // would raise it.
        int frames = listener.frames.get();
        Thread.sleep(300);
        assertEquals(frames, listener.frames.get());
    }

    @Test
    public void aStreamThatCannotConnectReportsFailure() throws Exception {
        MStreamReceiver receiver = new MStreamReceiver();
        Listener listener = new Listener();
        receiver.setOnStreamListener(listener);
        // Nothing listens on port 1 of the loopback address, so connecting fails.
        receiver.playRtsp("rtsp://127.0.0.1:1/cam1/mpeg4");
        // The listener must get an explicit false within 10 s; no callback at all gives null and
        // fails too.
        assertEquals(Boolean.FALSE, listener.started.poll(10, TimeUnit.SECONDS));
        assertFalse(receiver.isStreamAlive());
    }

    @Test
    public void mjpegFramesAreReadAndRecorded() throws Exception {
        Host.camera();
        Host.sdCard();
        // setSource returns a stream whose getNextFrame reads one frame per call.
        MMjpegInputStream stream = MMjpegInputStream.setSource(Constants.VIDEO_URL_MJPG_HTTP);
        Bitmap frame = stream.getNextFrame();
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        String video = MUtils.getLocalSaveFolder() + "mjpeg";
        stream.setReocrdFps(15);
        stream.setReocrdBitrate(500000);
        stream.startRecordLocal(video);
        assertTrue(stream.isLocalRecording());
        // Fifteen frames are read while recording, and the file must hold at least as many, so
        // each frame read is expected to be written.
        for (int i = 0; i < 15; i++) {
            assertNotNull(stream.getNextFrame());
        }
        stream.stopRecordLocal();
        assertFalse(stream.isLocalRecording());
        int[] recorded = framesIn(new File(video + ".mp4"));
        assertTrue("frames: " + recorded[0], recorded[0] >= 15);
        assertEquals(640, recorded[1]);
    }

    @Test
    public void theEncoderSkipsFramesItCannotRecord() throws Exception {
        Host.sdCard();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank 64x48 bitmap compressed to JPEG gives one frame the encoder can decode.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        MP4Encoder encoder = MP4Encoder.getInstance();
        String video = MUtils.getLocalSaveFolder() + "skips";
        encoder.initVideoRecorder(video);
        assertTrue(encoder.startRecording());
        // Three bytes are no JPEG; the encoder must drop this frame without failing or stopping.
        encoder.recordFrame(new byte[] {1, 2, 3});
        encoder.recordFrame(jpeg);
        encoder.stopRecording();
        // A frame passed after stopRecording must not be added, so the file holds only the single
        // valid frame.
        encoder.recordFrame(jpeg);
        assertEquals(1, framesIn(new File(video + ".mp4"))[0]);
    }

    @Test
    public void mjpegThroughTheHttpClientAndAMissingStream() throws Exception {
        Host.camera();
        assertEquals(480, MjpegStream.openUri(Constants.VIDEO_URL_MJPG_HTTP).readFrame().getHeight());
        // Nothing is served at none.cgi, so both openers return null instead of a stream.
        assertNull(MjpegStream.openUri("http://127.0.0.1/none.cgi"));
        assertNull(MjpegStream.open("http://127.0.0.1/none.cgi"));
        // setSource still returns a stream object here, but its first read yields null.
        assertNull(MMjpegInputStream.setSource("http://127.0.0.1/none.cgi").getNextFrame());
    }

    @Test
    public void theNeonCheckAnswersForThisProcessor() {
        // The native check must report 1 on an aarch64 JVM and 0 on any other architecture.
        assertEquals(System.getProperty("os.arch").equals("aarch64") ? 1 : 0, MP4Encoder.checkNeonFromJNI());
    }

    @Test
    public void imagesAndBufferRoundTripsBecomeVideos() throws Exception {
        Host.sdCard();
        MEncodeDecode codec = new MEncodeDecode();
        assertTrue(codec.encodeDecodeVideoFromBuffer());
        // The surface round trip uses 320x240 at 400000 bit/s.
        assertTrue(codec.encodeDecodeVideoFromBufferToSurface(320, 240, 400000));

        java.util.ArrayList<String> images = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // Image 1 is red and images 0 and 2 blue, so neighbouring frames differ.
            image.eraseColor(i == 1 ? Color.RED : Color.BLUE);
            String path = MUtils.getLocalSaveFolder() + "img" + i + ".jpg";
            MUtils.saveBitmap(image, path);
            images.add(path);
        }
        File out = new File(MUtils.getLocalSaveFolder(), "composed.mp4");
        // The output path already ends in ".mp4"; the last assertion checks that encodeFromIMG
        // does not add a second extension.
        assertTrue(codec.encodeFromIMG(images, out));
        assertEquals(3, framesIn(out)[0]);
        assertFalse(new File(out.getPath() + ".mp4").exists());
    }
}
