/*
 * Hands video encoding requests to one VideoEncoder that each instance owns: encoding from a
 * buffer, from a buffer to a surface at a given size and bitrate, and from a list of image paths
 * into an output file.
 */
package com.meltaRel.confusion;

import android.annotation.SuppressLint;

import com.meltaRel.util.VideoEncoder;

import java.io.File;
import java.util.ArrayList;

public class MEncodeDecode {

    @SuppressLint("InlinedApi")
    public boolean encodeDecodeVideoFromBuffer() {
        return videoEncoder.encodeFromBuffer();
    }

    public boolean encodeDecodeVideoFromBufferToSurface(int width, int height, int bitrate) {
        return videoEncoder.encodeFromBufferToSurface(width, height, bitrate);
    }

    //图片合成视频
    public boolean encodeFromIMG(ArrayList<String> imgs, File out) {
        return videoEncoder.encodeFromImages(imgs, out);
    }

    /**
     * Created with the instance and never replaced, so separate instances never share encoder
     * state.
     */
    private final VideoEncoder videoEncoder = new VideoEncoder();
}
