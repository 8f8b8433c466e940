/*
 * A process-wide singleton around an LruCache of bitmaps, sized in kilobytes. When a put would
 * exceed the budget, the least recently used bitmaps are evicted.
 */
package com.garsadex.pocket.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 进程内已解码图片的内存缓存（最多约 1/8 的可用内存，按键存取），由 utils.bitmap.BitmapCache
 * 使用；界面退到后台时可用 clearCache 释放。
 */
public class ImageCacheManager {

	private static final ImageCacheManager INSTANCE = new ImageCacheManager();

	private final LruCache<String, Bitmap> cache;

	private ImageCacheManager() {
		// The budget is an eighth of the heap limit in KB. A 256 MB heap gives 262144 / 8 = 32768
		// KB, with a floor of 1024 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// At least 1, so bitmaps under 1 KB still count against the budget.
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	public static ImageCacheManager getInstance() {
		return INSTANCE;
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	/** 清空内存缓存 */
	public void clearCache() {
		// Only drops the cache's references; bitmaps still held elsewhere stay in memory.
		cache.evictAll();
	}
}
