/*
 * Downloads files on a two-thread pool and reports each step as a message to one registered
 * Handler. addTask first asks FileService for the URL of a file digest, while download takes a URL
 * directly; both record a row in DownloadTaskStore and end in fetch, which streams into a .part
 * file, renames it when complete and binds it in FilePathResolver. The running set keeps one id
 * from starting twice, and fetch polls the cancelled set between reads.
 */
package com.garsadex.pocket.download.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.RichAttachment;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.download.pojo.DownloadTask;
import com.garsadex.pocket.file.path.FilePathResolver;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载附件与云盘文件（按文件摘要向文件服务取地址，存到附件目录），进度以 DownloadService.DownloadServiceParam
 * 发给登记的 Handler；任务记在本地库（DownloadTaskStore），下载好的文件登记在 FilePathResolver 中。
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";
	private static DownloadManager instance;

	private final Context context;
	private final DownloadTaskStore store = new DownloadTaskStore();
	private final ExecutorService pool = Executors.newFixedThreadPool(2);
	/**
	 * Ids queued or downloading; add() returning false is how a second request for the same id is
	 * ignored.
	 */
	private final Set<String> running = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Cancel flags read by fetch; cleared when the id starts again or when fetch consumes them.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Volatile because worker threads read it in post while another thread may replace it.
	 */
	private volatile Handler handler;

	private DownloadManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 文件已下载到本机时直接打开并返回 true；否则返回 false（由调用方开始下载）
	 */
	public boolean tryDownload(Context context, String hash) {
		String path = new FilePathResolver().getLocalPath(hash);
		if (path == null) {
			return false;
		}
		File file = new File(path);
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			AppLogger.info(TAG, "no app opens " + path + ": " + e);
		}
		// Returns true even when no app could open the file, since the file already exists
		// locally.
		return true;
	}

	/**
	 * 下载文件摘要为 hash、名为 name 的附件
	 */
	public void addTask(final String hash, final String name) {
		if (TextUtils.isEmpty(hash) || !running.add(hash)) {
			return;
		}
		// Drops a stale flag from an earlier cancel so this new run is not stopped at once.
		cancelled.remove(hash);
		final File target = new File(StoragePaths.ATTACHMENT_DIR, hash + "_" + (name == null ? "file" : name));
		post(DownloadService.Action.ADD, hash);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// One-element arrays let the anonymous callback hand back values; only a result
				// delivered before getFileUrl returns is seen by the check below.
				final String[] url = new String[1];
				final int[] error = new int[1];
				FileService.getFileUrl(hash, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result.isError) {
							error[0] = result.errorCode;
						} else {
							url[0] = (String) result.data;
						}
					}
				});
				if (TextUtils.isEmpty(url[0])) {
					running.remove(hash);
					post(DownloadService.Action.FAILURE, hash, "no url: " + error[0]);
					return;
				}
				store.addTask(hash, url[0], target.getPath(), DownloadTask.DownloadType.FILE);
				fetch(hash, url[0], target);
			}
		});
	}

	/**
	 * 下载 url 到 dir/name（不登记进度的接收者，事件以 url 为任务编号）
	 */
	public void download(final String url, final String dir, final String name) {
		// Unlike addTask, no ADD event is posted and the url itself is the task id.
		if (TextUtils.isEmpty(url) || !running.add(url)) {
			return;
		}
		cancelled.remove(url);
		final File target = new File(dir, name);
		store.addTask(url, url, target.getPath(), DownloadTask.DownloadType.H5APP);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				fetch(url, url, target);
			}
		});
	}

	public void cancelTask(String taskId) {
		// Only a running id gets a flag, so cancelling an idle id cannot stop a later download;
		// the stored row is marked cancelled either way.
		if (taskId != null && running.contains(taskId)) {
			cancelled.add(taskId);
		}
		store.cancelTask(taskId);
	}

	/** 取消全部下载（退出时） */
	public void stop() {
		// Only flags running ids; each fetch stops after its next read and deletes its partial
		// file.
		cancelled.addAll(running);
	}

	private void fetch(final String taskId, String url, File target) {
		HttpURLConnection conn = null;
		// Bytes go to a .part sibling, so the target path only ever holds a complete file.
		File part = new File(target.getPath() + ".part");
		try {
			target.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			long loaded = 0;
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					// Checked after a read, so the chunk read when the cancel is seen is
					// discarded.
					if (cancelled.contains(taskId)) {
						break;
					}
					out.write(buf, 0, n);
					loaded += n;
					// With an unknown length the reported total equals loaded, e.g. 8192 of 8192
					// after the first chunk.
					post(DownloadService.Action.LOADING, taskId, total > 0 ? total : loaded, loaded);
				}
			} finally {
				out.close();
				in.close();
			}
			// remove also clears the flag; a cancel seen after the last read still discards the
			// file.
			if (cancelled.remove(taskId)) {
				part.delete();
				post(DownloadService.Action.FINISH, taskId);
				return;
			}
			if (!part.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
			final long size = loaded;
			store.updateTask(taskId, new DownloadTask.DownloadTaskUpdater() {
				@Override
				public void update(DownloadTask task) {
					task.status = DownloadTask.Status.SUCCESS;
					task.downPosition = size;
					task.totalSize = size;
				}
			});
			// taskId is the file digest for addTask and the URL for download.
			new FilePathResolver().bindAttachment(taskId, target.getPath(), RichAttachment.RichAttachmentType.FILE);
			post(DownloadService.Action.SUCCESS, taskId, target.getPath());
		} catch (IOException e) {
			part.delete();
			store.updateTask(taskId, new DownloadTask.DownloadTaskUpdater() {
				@Override
				public void update(DownloadTask task) {
					task.status = DownloadTask.Status.FAILURE;
				}
			});
			post(DownloadService.Action.FAILURE, taskId, String.valueOf(e.getMessage()));
		} finally {
			// Runs on every outcome so the id can be downloaded again.
			running.remove(taskId);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void post(DownloadService.Action action, Object... args) {
		Handler h = handler;
		if (h != null) {
			Message msg = h.obtainMessage();
			msg.obj = new DownloadService.DownloadServiceParam(action, args);
			h.sendMessage(msg);
		}
	}
}
