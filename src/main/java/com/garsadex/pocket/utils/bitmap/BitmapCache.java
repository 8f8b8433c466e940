package com.garsadex.pocket.utils.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.garsadex.pocket.utils.BitmapUtils;

/**
 * 按文件路径缓存已解码的图片（内存里最多约 1/8 的可用内存），没有时从文件解码。
 */
public class BitmapCache {

	private final LruCache<String, Bitmap> cache;

	public BitmapCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	/** 路径为空或文件解不出图片时为 null */
	public Bitmap getBitmap(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		Bitmap bitmap = cache.get(path);
		if (bitmap == null) {
			bitmap = BitmapUtils.decodeFile(path);
			if (bitmap != null) {
				cache.put(path, bitmap);
			}
		}
		return bitmap;
	}
}
