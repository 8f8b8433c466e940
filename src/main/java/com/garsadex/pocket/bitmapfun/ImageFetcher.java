package com.garsadex.pocket.bitmapfun;

import android.content.Context;

import java.io.File;

/**
 * A named picture cache on disk (thumbnails, compressed copies, downloaded originals) that can be
 * emptied at once.
 */
public class ImageFetcher {

	/** Which cache: its folder name. */
	public static class CacheParams {
		public final String uniqueName;

		public CacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	private final File cacheDir;

	public ImageFetcher(Context context, CacheParams params) {
		cacheDir = BitmapFileUtils.getDiskCacheDir(context, params == null ? "images" : params.uniqueName);
	}

	/** Deletes every file in this cache. */
	public void clearCache() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
