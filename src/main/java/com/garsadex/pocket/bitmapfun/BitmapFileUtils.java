package com.garsadex.pocket.bitmapfun;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where pictures are kept on disk.
 */
public class BitmapFileUtils {

	/**
	 * A folder of the app's cache for the given use: on external storage when it is mounted,
	 * otherwise in the internal cache.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}
}
