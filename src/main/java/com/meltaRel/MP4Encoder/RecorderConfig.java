/*
 * Mutable set of recording settings with defaults: codec ids, frame rate, GOP size, audio channels
 * and bitrates, sample rate and container format. Nothing in this class applies the values; it
 * only holds them for a caller.
 */
package com.meltaRel.MP4Encoder;

import android.os.Build;

public class RecorderConfig {
    private int videoCodecId = 13; // MPEG-4
    private int frameRate = 25;
    /**
     * At 25 frames per second, a GOP of 12 puts a keyframe about every 0.48 s.
     */
    private int gopSize = 12;   
    /**
     * Read when each instance is built, from the static flag that is set at class loading before
     * any instance exists.
     */
    private int audioCodecId = newApiSupported ? 86018 : 73728; // AAC : AMR-NB
    private int audioChannels = 1;  
    private int audioBitrate = 96000;
    /**
     * Same 1000000 default as MP4Encoder's videoBitrate.
     */
    private int videoBitrate = 1000 * 1000;  
    /**
     * For example, on API 10 or higher this picks 44100 and codec 86018, and on lower levels 8000
     * and 73728.
     */
    private int audioSampleRate = newApiSupported ? 44100 : 8000;  
    private String format ="mp4";     
    /**
     * True from GINGERBREAD_MR1 (API 10) on.
     */
    private static boolean newApiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;  
  
    /**
     * The flag is static, so this changes the audio defaults of every config created after the
     * call, but not of those that already exist.
     */
    public static void setNewApiSupported(boolean newApiSupported) {  
        RecorderConfig.newApiSupported = newApiSupported;  
    }  
  
    public static boolean isNewApiSupported() {  
        return newApiSupported;  
    }  
  
    /**
     * None of the setters check their values; zero or negative values are stored as given.
     */
    public void setAudioSampleRate(int audioSampleRate) {  
        this.audioSampleRate = audioSampleRate;  
    }  
  
    public void setFormat(String format) {  
        this.format = format;  
    }  
  
    public String getFormat() {  
        return format;  
    }  
  
    public void setVideoCodecId(int videoCodecId) {  
        this.videoCodecId = videoCodecId;  
    }  
  
    public int getAudioSampleRate() {  
        return audioSampleRate;  
    }  
  
    public void setFrameRate(int frameRate) {  
        this.frameRate = frameRate;  
    }  
  
    public int getVideoCodecId() {  
        return videoCodecId;  
    }  
  
    public void setGopSize(int gopSize) {  
        this.gopSize = gopSize;  
    }  
  
    public int getFrameRate() {  
        return frameRate;  
    }  
  
    public void setAudioCodecId(int audioCodecId) {  
        this.audioCodecId = audioCodecId;  
    }  
  
    public int getGopSize() {  
        return gopSize;  
    }  
  
    public void setAudioChannels(int audioChannels) {  
        this.audioChannels = audioChannels;  
    }  
  
    public int getAudioCodecId() {  
        return audioCodecId;  
    }  
  
    public void setAudioBitrate(int audioBitrate) {  
        this.audioBitrate = audioBitrate;  
    }  
  
    public int getAudioChannels() {  
        return audioChannels;  
    }  
  
    public void setVideoBitrate(int videoBitrate) {  
        this.videoBitrate = videoBitrate;  
    }  
  
    public int getAudioBitrate() {  
        return audioBitrate;  
    }  
  
    public int getVideoBitrate() {  
        return videoBitrate;  
    }  
}
