/*
 * Singleton that turns frames, given as Bitmaps or as encoded image bytes, into an MP4 file
 * through JavaCV's FFmpegFrameRecorder. Calls go initVideoRecorder, then startRecording, then
 * recordBitmap or recordFrame for each frame, then stopRecording. The frame rate and bitrate
 * setters only reach a recorder created after them. Each frame is copied into a four-channel 8-bit
 * IplImage that replaces and releases the previous one. stopRecording stops and frees the
 * recorder, the last bitmap and the image, so the next recording needs a new initVideoRecorder.
 */
package com.meltaRel.MP4Encoder;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP4Encoder {
	private static final String tag = MP4Encoder.class.getSimpleName();
	private static MP4Encoder instance;
	/**
	 * The last loaded frame; it is recycled when the next frame loads or on release, so a bitmap
	 * passed to recordBitmap must not be reused by the caller afterwards.
	 */
	private Bitmap currentBitmap;
	private Bitmap decodedBitmap;
	/**
	 * volatile so that a recorder set to null by stopRecording or a failed start is seen by other
	 * threads that call record.
	 */
	private volatile FFmpegFrameRecorder recorder;

	/**
	 * Output size handed to the recorder; frames are copied at their own bitmap size and are not
	 * scaled to it here.
	 */
	private int frameWidth = 640, frameHeight = 480;
	private opencv_core.IplImage frameImage = null;
	private double frameRate = 25;
	private String strVideoPath;
	private int videoBitrate = 1000000;

	private MP4Encoder() {
	}

	public static native int checkNeonFromJNI();

	/**
	 * synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static MP4Encoder getInstance() {
		if (null == instance)
			instance = new MP4Encoder();

		return instance;
	}

	// 加载bitmap帧
	private void loadBitmapFrame(Bitmap bitmap) {
		if (null != currentBitmap)
			currentBitmap.recycle();
		currentBitmap = bitmap;
		if (null != frameImage)
			frameImage.release();
		if (bitmap != null && !bitmap.isRecycled()) {
			// The buffer holds width*height*4 bytes, e.g. 640x480 gives 1,228,800, matching
			// bitmaps that use four bytes per pixel.
			frameImage = opencv_core.IplImage.create(bitmap.getWidth(), bitmap.getHeight(),
					IPL_DEPTH_8U, 4);
			bitmap.copyPixelsToBuffer(frameImage.getByteBuffer());
		} else {
			Log.d("12345", "bitmap == null || bitmap.isRecycled()");
		}
	}

	// 释放资源
	private void releaseResources() {
		try {
			// stop comes before release; if stop throws, release is skipped, but the bitmap and
			// image below are still freed.
			if (null != recorder) {
				recorder.stop();
				recorder.release();
			}
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}

		if (null != currentBitmap)
			currentBitmap.recycle();
		if (null != frameImage)
			frameImage.release();
		// Nulling both makes later record calls fail on the null checks or in the catch blocks
		// rather than use freed objects.
		frameImage = null;
		recorder = null;
	}

	private void loadFrameFromBytes(byte[] bytes) {
		if (null != frameImage)
			frameImage.release();
		if (null != decodedBitmap)
			decodedBitmap.recycle();
		// A null result from undecodable bytes is passed on and only logged, leaving frameImage at
		// its released value, which recordFrame then skips.
		decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		loadBitmapFrame(decodedBitmap);
	}

	/**
	 * Decodes the bytes and writes them as a quality-100 JPEG to a fixed file in the external
	 * storage root, overwriting it each time.
	 */
	private void saveTestJpeg(byte[] bytes) throws IOException {
		Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);

		FileOutputStream fileOutputStream = new FileOutputStream(
				Environment.getExternalStorageDirectory() + "/testjpg.jpg");
		fileOutputStream.write(out.toByteArray());
		fileOutputStream.close();
		bm.recycle();
	}

	public void setFrameRate(double rate) {
		frameRate = rate;
	}

	public void setVideoBitrate(int rate) {
		videoBitrate = rate;
	}

	// 录制bitmap图像
	public void recordBitmap(Bitmap bmp) {
		// A recycled bitmap is skipped silently.
		if (!bmp.isRecycled()) {
			try {
				loadBitmapFrame(bmp);
				if (frameImage.isNull()) {
					Log.e("recorder", "yuvIplImage is Null");
					return;
				}
				recorder.record(frameImage);
			} catch (FrameRecorder.Exception e) {
				Log.e("recorder", "录制错误:" + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("recorder", "录制错误:" + e.getMessage());
			}
		}
	}

	// 初始化recorder
	public void initVideoRecorder(String pathWithoutExtension) {
		// ".mp4" is appended, so the caller passes the path without an extension.
		strVideoPath = pathWithoutExtension + ".mp4";
		Log.d("123456", "strVideoPath =" + strVideoPath);
		recorder = new FFmpegFrameRecorder(strVideoPath, frameWidth, frameHeight);
		recorder.setFormat("mp4");
		recorder.setFrameRate(frameRate);
		recorder.setVideoBitrate(videoBitrate);
		Log.d("123456", "end initVideoRecorder");
	}

	// 录制数据
	public void recordFrame(byte[] videoBuffer) {
		try {
			loadFrameFromBytes(videoBuffer);
			// frameImage is null after a release, and the native pointer is null when nothing was
			// copied.
			if (null == frameImage || frameImage.isNull()) {
				Log.e("recorder", "yuvIplImage is Null");
				return;
			}
			recorder.record(frameImage);
		} catch (FrameRecorder.Exception e) {
			Log.i("recorder", "录制错误" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// e.g. a frame that comes after stopRecording, when there is no recorder
			Log.e("recorder", "录制错误:" + e.getMessage());
		}
	}

	// 开始录制; false when the recorder cannot start (e.g. an unwritable path), and then there is
	// no recorder until the next initVideoRecorder
	public boolean startRecording() {
		try {
			recorder.start();
			return true;
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			recorder = null;
			return false;
		}
	}

	// 停止录制
	public void stopRecording() {
		Log.d("123456", "stopVideoRecord.................................");
		releaseResources();
	}

	static {
		// Runs when the class is initialized; an UnsatisfiedLinkError here makes the whole class
		// unusable.
		System.loadLibrary("checkneon");
	}
}
