/*
 * Builds a square thumbnail for item and stores it in the item's bitmap field. Images are decoded
 * from their file and videos get a frame from ThumbnailUtils. Any other type gets the launcher
 * icon.
 */
package com.seldenia.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.seldenia.R;

public class ThumbnailLoader{

	public MediaItem item;
	private DisplayMetrics metrics;

	private void loadThumbnail(Activity activity) {
		metrics = activity.getResources().getDisplayMetrics();
		Bitmap originBitmap = null;
		if (item.type == 0) {
			originBitmap = BitmapFactory.decodeFile(item.srcPath);
		} else if (item.type == 1) {
			originBitmap = ThumbnailUtils.createVideoThumbnail(item.srcPath, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		Bitmap bm = null;
		// The side is 100 dp in pixels, so at density 2.0 it is 200 by 200; extractThumbnail
		// scales the source and center-crops it to that size.
		if (originBitmap != null)// 加载失败显示默认的应用logo
			bm = ThumbnailUtils.extractThumbnail(originBitmap, (int) (100*metrics.density), (int) (100*metrics.density));
		else
			bm = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
		item.bitmap= bm;
	}
}
