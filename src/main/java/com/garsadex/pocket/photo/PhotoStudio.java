/*
 * Starts a camera app that writes a photo into a cache file. When the result comes back, the file
 * is compressed into a PhotoPocket entry. takePhoto records the pending path and handleResult uses
 * it once. The save and restore methods carry the path across activity recreation, so the result
 * can still find the file.
 */
package com.garsadex.pocket.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.utils.BitmapUtils;

import java.io.File;

/**
 * 拍照：打开相机把照片存到本地文件，返回后压缩（按规则或标准尺寸）放进 PhotoPocket。
 * 等待中的照片路径随界面状态保存（@SaveInstance(custom = true) 调 onSaveInstanceState / onRestoreInstanceState）。
 */
public class PhotoStudio {

	private static final String TAG = "PhotoStudio";
	private static final String KEY_PENDING = "photo_studio_pending";

	private final Activity host;
	private final ImageLoader imageWorker;
	private final boolean compress;
	private String pendingPath;

	/**
	 * @param compress 为 false 时照片不超过标准尺寸就保持原样
	 */
	public PhotoStudio(Activity host, ImageLoader imageWorker, boolean compress) {
		this.host = host;
		this.imageWorker = imageWorker;
		this.compress = compress;
	}

	/**
	 * 打开相机，结果回到 host 的 onActivityResult(requestCode)。没有相机应用时返回 false。
	 */
	public boolean takePhoto(int requestCode) {
		// Uses the external cache when it exists, otherwise the internal cache, inside a camera
		// subfolder.
		File dir = new File(host.getExternalCacheDir() != null ? host.getExternalCacheDir() : host.getCacheDir(), "camera");
		if (!dir.exists() && !dir.mkdirs()) {
			AppLogger.log(TAG, "cannot create " + dir);
			return false;
		}
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(host, host.getPackageName() + ".fileprovider", file));
		// Lets the camera app write to the content Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Checked before pendingPath is set, so a false return, like the failed mkdirs above,
		// leaves any earlier pending path untouched.
		if (intent.resolveActivity(host.getPackageManager()) == null) {
			AppLogger.log(TAG, "no camera app");
			return false;
		}
		pendingPath = file.getAbsolutePath();
		if (imageWorker != null) {
			// Pauses the image loader before the host goes to the camera.
			imageWorker.setPauseWork(true);
		}
		host.startActivityForResult(intent, requestCode);
		return true;
	}

	/**
	 * 取拍好的照片压缩后放进 pocket；rules 为 null 时按标准尺寸。照片不存在或压缩失败时返回 false。
	 */
	public boolean handleResult(Intent data, PhotoPocket pocket, BitmapUtils.Rules rules) {
		String path = pendingPath;
		// Cleared at the start, so a second call for the same result returns false. The returned
		// Intent is not read, because the photo is expected at the EXTRA_OUTPUT path.
		pendingPath = null;
		if (path == null || !new File(path).isFile()) {
			AppLogger.log(TAG, "no photo at " + path);
			return false;
		}
		BitmapUtils.CompResult result;
		// Three cases. Rules supply the max width and height. compress alone uses the standard
		// compression. Neither passes a default option with the flag set to true.
		if (rules != null) {
			BitmapUtils.CompressOption option = new BitmapUtils.CompressOption();
			option.maxWidth = rules.maxWidth;
			option.maxHeight = rules.maxHeight;
			// Passes !compress, the same flag value the no-rules branch uses when compress is
			// false.
			result = BitmapUtils.compressToCache(path, option, 80, !compress, new File(host.getCacheDir(), "compress"));
		} else if (compress) {
			result = BitmapUtils.standarCompressToCache(path);
		} else {
			result = BitmapUtils.compressToCache(path, new BitmapUtils.CompressOption(), 80, true, new File(host.getCacheDir(), "compress"));
		}
		if (result == null) {
			return false;
		}
		pocket.add(TransTypeJsonParser.TransTypePicture.fromCompResult(result));
		// The camera original is deleted only after the compressed copy is added. On failure it
		// stays in the cache.
		new File(path).delete();
		return true;
	}

	/** 等待中的照片路径（界面自己保存状态时用） */
	public String getPhotoPath() {
		return pendingPath;
	}

	public void setPhotoPath(String path) {
		pendingPath = path;
	}

	public void onSaveInstanceState(Bundle out) {
		// Saves null when nothing is pending, and restoring then also yields null.
		out.putString(KEY_PENDING, pendingPath);
	}

	public void onRestoreInstanceState(Bundle in) {
		pendingPath = in.getString(KEY_PENDING);
	}
}
