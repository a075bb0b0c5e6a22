/*
 * Plain holder for one media file's type, path and thumbnail.
 */
package com.seldenia.thumbnail;

import android.graphics.Bitmap;

public class  MediaItem {
    /**文件类型0-图片，1-视频**/
    public int type;
    public String srcPath;
    public Bitmap bitmap;
}
