/*
 * All BitmapCache instances share ImageCacheManager's entries, which are keyed by the path text.
 */
package com.garsadex.pocket.utils.bitmap;

import android.graphics.Bitmap;

import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.ImageCacheManager;

/**
 * 按文件路径取已解码的图片：先查进程内的内存缓存（ImageCacheManager），没有时从文件解码并放入缓存。
 */
public class BitmapCache {

	public BitmapCache() {
	}

	/** 路径为空或文件解不出图片时为 null */
	public Bitmap getBitmap(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		ImageCacheManager cache = ImageCacheManager.getInstance();
		Bitmap bitmap = cache.get(path);
		if (bitmap == null) {
			// Failed decodes are not cached, so a bad path is decoded again on each call. Two
			// threads that miss together may both decode, and the later put wins.
			bitmap = BitmapUtils.decodeFile(path);
			if (bitmap != null) {
				cache.put(path, bitmap);
			}
		}
		return bitmap;
	}
}
