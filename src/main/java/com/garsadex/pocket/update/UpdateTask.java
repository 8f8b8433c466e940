/*
 * Downloads an installer package on a background thread into the package directory, named by the
 * hash or "update". Unless silent, it then opens the system installer for it through a
 * FileProvider uri. Setters belong before start, which reads url and hash at once, while the
 * worker reads silent, version and showNotification later. The bytes go to a .tmp file beside the
 * target, and only a completed download is renamed to the final name.
 */
package com.garsadex.pocket.update;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：在后台把 url 下载到安装包目录（文件名取 hash），完成后（非静默时）打开安装界面。
 * 同一时间只下载一次；showNotification 时在通知栏显示进度。
 */
public class UpdateTask {

	private static final String TAG = "UpdateTask";
	private static final int NOTIFICATION_ID = 0x5550;

	public interface UpdateListener {
		/** 下载结束；失败时 apk 为 null */
		void onUpdateResult(boolean success, File apk);
	}

	private final Context context;
	private boolean showNotification;
	private boolean silent;
	private String version;
	private String url;
	private String hash;
	/**
	 * Volatile because the worker thread clears it while start reads it. It keeps a second
	 * download from starting while one runs.
	 */
	private volatile boolean running;

	public UpdateTask(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * 开始下载；已在下载时不重复开始。listener 可为 null。
	 */
	public synchronized void start(final UpdateListener listener) {
		// A call while a download runs, or with no url, does nothing and never calls the listener.
		if (running || url == null || url.length() == 0) {
			return;
		}
		running = true;
		final String downloadUrl = url;
		final File target = new File(StoragePaths.APK_DIR, (hash == null ? "update" : hash) + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = download(downloadUrl, target);
				// Cleared before install and the listener are called, so the listener may start
				// another download from its callback.
				running = false;
				if (ok && !silent) {
					install(target);
				}
				if (listener != null) {
					listener.onUpdateResult(ok, ok ? target : null);
				}
			}
		}, "t_update_download").start();
	}

	private boolean download(String address, File target) {
		HttpURLConnection conn = null;
		File tmp = new File(target.getPath() + ".tmp");
		try {
			File dir = target.getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http " + conn.getResponseCode());
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					// With no Content-Length (total -1) the percent stays 0. Otherwise the
					// notification is rebuilt only when the whole percent changes, at most 101
					// times, rather than once per 8 KB buffer.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						notifyProgress(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// renameTo may fail when the destination exists, so an older package of the same name
			// is removed first.
			if (target.exists()) {
				target.delete();
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot rename " + tmp);
			}
			cancelNotification();
			return true;
		} catch (IOException e) {
			AppLogger.error(TAG, e);
			tmp.delete();
			cancelNotification();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
				"application/vnd.android.package-archive");
		// NEW_TASK is needed because this is the application context, not an activity. The read
		// grant lets the installer open the content uri.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			AppLogger.error(TAG, e);
		}
	}

	private void notifyProgress(int percent) {
		if (!showNotification) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, "update")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(version == null ? "" : version)
				.setProgress(100, percent, false)
				.setOngoing(true);
		nm.notify(NOTIFICATION_ID, b.build());
	}

	private void cancelNotification() {
		if (showNotification) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
		}
	}
}
