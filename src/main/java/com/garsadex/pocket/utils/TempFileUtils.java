/*
 * Creates a uniquely named empty file under a "temp" folder in the app's cache directory; the
 * caller must delete it.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.MoaApplication;

import java.io.File;
import java.io.IOException;

/**
 * 应用缓存目录下的临时文件。
 */
public class TempFileUtils {

	public static File createTempFile() throws IOException {
		File dir = new File(MoaApplication.getInstance().getCacheDir(), "temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A null suffix gives names ending in ".tmp". If the folder could not be made, this throws
		// IOException.
		return File.createTempFile("tmp", null, dir);
	}
}
