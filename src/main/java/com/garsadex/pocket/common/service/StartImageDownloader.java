/*
 * Turns a start-screen file key into a download URL through FileService.getFileUrl on a new
 * thread, then fetches the image over HTTP into the start-image directory. The data moves from key
 * to URL to a temporary file, and a rename then gives it the final name. An HTTP error or
 * IOException before the rename leaves any previous image untouched.
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * 下载企业启动屏图片（附件的 attachValue 为文件 key），存为 StoragePaths 中的启动屏文件。
 */
public class StartImageDownloader {

	private static final String TAG = "StartImageDownloader";

	/**
	 * 在后台线程取下载地址并下载；先写临时文件，完成后再换上，下载失败时旧图保持不变。
	 */
	public void download(final byte[] key) {
		if (key == null || key.length == 0) {
			return;
		}
		new Thread(TAG) {
			@Override
			public void run() {
				// The key bytes are decoded as UTF-8, and the string form of whatever result.data
				// holds is used as the URL.
				FileService.getFileUrl(new String(key, Charset.forName("UTF-8")), new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result.isError || result.data == null) {
							AppLogger.log(TAG, "no url, error " + result.errorCode);
							return;
						}
						save(String.valueOf(result.data));
					}
				});
			}
		}.start();
	}

	private void save(String url) {
		File dir = new File(StoragePaths.START_IMAGE_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			AppLogger.log(TAG, "cannot create " + dir);
			return;
		}
		File dest = new File(dir, new StoragePaths().START_IMAGE_FILE_NAME);
		File tmp = new File(dir, dest.getName() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLogger.log(TAG, "http " + conn.getResponseCode());
				return;
			}
			FileUtils.copyStreamAndClose(conn.getInputStream(), new FileOutputStream(tmp));
			// File.renameTo can fail when the target exists on some platforms, so the old image is
			// deleted first. Between the delete and the rename, no start image exists on disk.
			if (dest.exists()) {
				dest.delete();
			}
			if (!tmp.renameTo(dest)) {
				AppLogger.log(TAG, "rename failed");
			}
		} catch (IOException e) {
			AppLogger.error(TAG, e);
			// Removes a partly written temporary file. A non-200 status returns before the
			// temporary file is opened.
			tmp.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
