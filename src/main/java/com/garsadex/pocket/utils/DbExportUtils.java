/*
 * Copies the app's database files and a dump of this process's system log into directories named
 * in StoragePaths. Both methods do blocking file or process work. They log a failure or give up
 * quietly instead of throwing.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;

import java.io.File;
import java.io.IOException;

/**
 * 调试用：把本地数据库和系统日志导出到外部存储，便于取出分析。在工作线程中调用。
 */
public class DbExportUtils {

	private static final String TAG = "DbExportUtils";

	/** 应用的全部数据库文件复制到 StoragePaths.GARSADEX_DIR/database/ */
	public static void exportDatabase() {
		// getDatabasePath resolves a path for any name without creating the file, so its parent is
		// the databases directory; "x" only serves to reach that parent.
		File source = MoaApplication.getInstance().getDatabasePath("x").getParentFile();
		// listFiles returns null when the directory is missing or unreadable, and then there is
		// nothing to export.
		File[] files = source == null ? null : source.listFiles();
		if (files == null) {
			return;
		}
		File target = new File(StoragePaths.GARSADEX_DIR, "database");
		FileUtils.makeDirs(target);
		for (File f : files) {
			// Subdirectories are skipped, and a file of the same name in target is overwritten. A
			// failed copy is logged and does not stop the loop.
			if (f.isFile() && !FileUtils.copyFile(f.getAbsolutePath(), new File(target, f.getName()).getAbsolutePath())) {
				AppLogger.log(TAG, "export failed: " + f.getName());
			}
		}
	}

	/** 本进程的系统日志写到 StoragePaths.LOGCAT_FILE */
	public static void exportLogs() {
		FileUtils.makeDirs(new File(StoragePaths.LOG_DIR));
		try {
			// -d makes logcat dump the buffer and exit instead of streaming, so waitFor returns;
			// -f writes the dump to the file.
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-f", StoragePaths.LOGCAT_FILE });
			p.waitFor();
		} catch (IOException e) {
			AppLogger.log(TAG, "logcat: " + e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling worker thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
