/*
 * download first builds a file name from the key or address and returns at once if that file
 * exists and is not empty. Otherwise a new thread fetches an http(s) address directly. For a file
 * key, the thread first asks FileService.getFileUrl for the address, and that lookup runs
 * synchronously on the thread. fetch writes into a .tmp file and renames it only after the whole
 * body is copied. post hands each result from that thread to the main-thread handler.
 */
package com.garsadex.pocket.file.transfer;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.pocket.common.callback.CallbackUtils;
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

/**
 * Downloads a stored file (its file key, or a full http(s) address) into the attachment folder
 * and hands its local path to the callback (data), on the main thread. A file already downloaded
 * is handed back at once; a failed download leaves nothing behind.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";
	private static final int TIMEOUT_MS = 30000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void download(final String keyOrUrl, final ResultCallback callback) {
		if (TextUtils.isEmpty(keyOrUrl)) {
			CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
			return;
		}
		// The name is the hex hashCode, then "_", then the key with all but letters, digits, '.',
		// '_' and '-' removed and cut to its last 40 characters; for example "abc" gives
		// "17862_abc".
		final File dest = new File(StoragePaths.ATTACHMENT_DIR, Integer.toHexString(keyOrUrl.hashCode()) + "_"
				+ keyOrUrl.replaceAll("[^A-Za-z0-9._-]", "").replaceAll("^.*(.{40})$", "$1"));
		// The cached path is reported straight away on the calling thread; an empty file is
		// downloaded again.
		if (dest.exists() && dest.length() > 0) {
			CallbackUtils.successCallback(callback, dest.getAbsolutePath());
			return;
		}
		new Thread(TAG) {
			@Override
			public void run() {
				if (keyOrUrl.startsWith("http://") || keyOrUrl.startsWith("https://")) {
					fetch(keyOrUrl, dest, callback);
					return;
				}
				FileService.getFileUrl(keyOrUrl, new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						// Errors from the address lookup are passed on unchanged, on the main
						// thread.
						if (result.isError || result.data == null) {
							post(callback, result);
						} else {
							fetch(String.valueOf(result.data), dest, callback);
						}
					}
				});
			}
		}.start();
	}

	private void fetch(String url, File dest, final ResultCallback callback) {
		File dir = dest.getParentFile();
		// A failure to create the folder is only logged; the file write below then fails and is
		// reported as a network error.
		if (!dir.exists() && !dir.mkdirs()) {
			AppLogger.log(TAG, "cannot create " + dir);
		}
		File tmp = new File(dir, dest.getName() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// Any status other than 200, including redirects, is reported as a network error
			// without writing a file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLogger.log(TAG, "http " + conn.getResponseCode() + " for " + url);
				post(callback, CallbackUtils.netExceptionResult());
				return;
			}
			FileUtils.copyStreamAndClose(conn.getInputStream(), new FileOutputStream(tmp));
			// Renaming only after the copy completes keeps a partial file from being picked up by
			// the cache check in download.
			if (!tmp.renameTo(dest)) {
				throw new IOException("rename failed: " + dest);
			}
			ResultCallback.CallbackResult<String> ok = new ResultCallback.CallbackResult<String>();
			ok.data = dest.getAbsolutePath();
			post(callback, ok);
		} catch (IOException e) {
			AppLogger.log(TAG, e.toString());
			tmp.delete();
			post(callback, CallbackUtils.netExceptionResult());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private <T> void post(final ResultCallback callback, final ResultCallback.CallbackResult<T> result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
