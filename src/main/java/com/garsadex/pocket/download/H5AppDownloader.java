/*
 * Builds the local path for a light-app package and creates its folders.
 */
package com.garsadex.pocket.download;

import com.garsadex.pocket.constants.StoragePaths;

import java.io.File;

/**
 * 轻应用安装包的存放位置：应用目录/版本/文件名。
 */
public class H5AppDownloader {

	public static final String H5APP_DIR = StoragePaths.GARSADEX_DIR + "h5app";

	public static File getDownloadFile(String appId, Object version, String fileName) {
		// A null appId or version becomes a folder named "null"; a null fileName becomes app.zip.
		File dir = new File(new File(H5APP_DIR, String.valueOf(appId)), String.valueOf(version));
		dir.mkdirs();
		return new File(dir, fileName == null ? "app.zip" : fileName);
	}
}
