/*
 * Every request goes through call, which adds the method and its URL-encoded parameters to the
 * base URL and parses the reply as JSON. A result of 0, or no result, counts as success; any other
 * value goes to the callback as the error code. getUploadToken lets IOException reach its caller,
 * while sendUploadStatusToServer and both getFileUrl methods turn it into a network-error
 * callback. Returned URLs pass through absolute. uploadFile instead registers a listener with
 * UploadManager under the hash and then starts the upload.
 */
package com.garsadex.pocket.file.service;

import android.text.TextUtils;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.file.pojo.FileInfo;
import com.garsadex.pocket.file.pojo.FileUploadResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.upload.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 文件服务器的 HTTP JSON 接口（srv.action?method=...）：上传凭证、上传完成登记、文件地址；
 * 这些方法同步执行（在调用线程上请求），结果交给回调。uploadFile 交给 UploadManager 在后台上传。
 */
public class FileService {

	private static final String TAG = "FileService";
	/**
	 * Applied to both the connect and the read timeout of every call.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * 取上传凭证；data 为 FileUploadResult（token 为空表示服务器已有该文件）
	 */
	public static void getUploadToken(String key, long size, ImJsonParser.ImPictureOrFile pic, ResultCallback callback)
			throws IOException {
		StringBuilder q = new StringBuilder("getUploadToken&key=").append(enc(key)).append("&size=").append(size);
		if (pic != null) {
			// Only whether pic is present is sent, not its fields.
			q.append("&picture=1");
		}
		JSONObject json = call(q.toString());
		int result = json.optInt("result", 0);
		if (result != 0) {
			CallbackUtils.errorCallback(callback, result);
			return;
		}
		FileUploadResult upload = new FileUploadResult();
		// A missing token becomes "", the same as the server sending an empty one.
		upload.token = json.optString("token", "");
		upload.zoneType = json.optInt("zoneType", 0);
		upload.uploadHost = json.optString("uploadHost", null);
		upload.zoneOption = json.optInt("zoneOption", 0);
		CallbackUtils.successCallback(callback, upload);
	}

	/**
	 * 上传一个文件（头像、群头像），在后台进行：结束时回调，成功时 errorCode 为 1、data 为 hash，
	 * 失败时 isError 且 errorCode 为 2。pic 带图片的宽高时一并登记
	 */
	public static void uploadFile(String path, final String hash, ImJsonParser.ImPictureOrFile pic, Object extra,
			final ResultCallback callback) {
		File file = new File(path);
		com.garsadex.pocket.utils.filenet.model.FileInfo info = new com.garsadex.pocket.utils.filenet.model.FileInfo();
		info.fileKey = hash;
		info.filePath = path;
		info.fileName = file.getName();
		info.size = file.length();
		if (pic != null) {
			info.width = pic.width;
			info.height = pic.height;
		}
		final UploadManager manager = UploadManager.getInstance();
		// The listener is added before upload is started, so it is in place for the first status
		// report.
		manager.addListener(hash, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				FileNetRequest request = (FileNetRequest) result.data;
				// Reports without a request, and statuses other than SUCCESS and FAILED, are
				// ignored and keep the listener registered.
				if (request == null) {
					return;
				}
				if (request.status == UploadStatus.SUCCESS) {
					// The listener removes itself on either end status, so a later upload of the
					// same hash does not reach this callback.
					manager.removeListener(hash, this);
					CallbackResult<String> done = new CallbackResult<String>();
					done.errorCode = 1;
					done.data = hash;
					callback.onResult(done);
				} else if (request.status == UploadStatus.FAILED) {
					manager.removeListener(hash, this);
					CallbackUtils.errorCallback(callback, 2);
				}
			}
		});
		manager.upload(info);
	}

	/**
	 * 上传完成后向服务器登记文件的属性（大小、宽高）
	 */
	public static void sendUploadStatusToServer(ImJsonParser.ImPictureOrFile file, String path,
			RequestSingleCallbackImpl callback) {
		try {
			JSONObject json = call("reportUpload&key=" + enc(file.fileKey) + "&size=" + file.size + "&width="
					+ file.width + "&height=" + file.height);
			int result = json.optInt("result", 0);
			if (result != 0) {
				CallbackUtils.errorCallback(callback, result);
			} else {
				CallbackUtils.successNoDataCallback(callback);
			}
		} catch (IOException e) {
			AppLogger.info(TAG, "reportUpload failed: " + e);
			CallbackUtils.netExceptionErrorCallback(callback);
		}
	}

	/**
	 * 文件的下载地址；data 为地址
	 */
	public static void getFileUrl(String hash, ResultCallback callback) {
		try {
			JSONObject json = call("getFileUrl&key=" + enc(hash));
			int result = json.optInt("result", 0);
			if (result != 0) {
				CallbackUtils.errorCallback(callback, result);
			} else {
				CallbackUtils.successCallback(callback, absolute(json.optString("url", "")));
			}
		} catch (IOException e) {
			CallbackUtils.netExceptionErrorCallback(callback);
		}
	}

	/**
	 * 音视频的播放地址：type 为请求的格式（如 110 转码后的视频，101 音频）；data 为 file.pojo.FileInfo
	 */
	public static void getFileUrl(String hash, int type, Object extra, ResultCallback callback) {
		try {
			JSONObject json = call("getFileUrl&key=" + enc(hash) + "&type=" + type);
			int result = json.optInt("result", 0);
			if (result != 0) {
				CallbackUtils.errorCallback(callback, result);
				return;
			}
			FileInfo info = new FileInfo();
			info.url = absolute(json.optString("url", ""));
			// When the reply has no type, 1 is used, which per FileInfo means playing in place.
			info.type = json.optInt("type", 1);
			CallbackUtils.successCallback(callback, info);
		} catch (IOException e) {
			CallbackUtils.netExceptionErrorCallback(callback);
		}
	}

	private static String absolute(String url) {
		// Empty or already absolute URLs are returned unchanged.
		if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		// A leading slash is dropped before joining, so "/f/1" and "f/1" give the same address.
		return ConnectManager.getHttpBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
	}

	private static String enc(String s) throws IOException {
		// Null is sent as an empty value rather than failing.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static JSONObject call(String methodAndParams) throws IOException {
		URL url = new URL(ConnectManager.getHttpBaseUrl() + "srv.action?method=" + methodAndParams);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		try {
			// Replies with status 400 or above are read from the error stream, so a JSON error
			// body still reaches the result check; with no stream the text is empty and parsing
			// fails.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (JSONException e) {
			// A reply that is not JSON becomes an IOException naming the request, so callers
			// handle it like a network failure.
			throw new IOException("invalid reply of " + methodAndParams, e);
		} finally {
			// The connection is closed whether parsing succeeds or throws.
			conn.disconnect();
		}
	}
}
