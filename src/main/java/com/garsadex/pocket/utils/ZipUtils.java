/*
 * Extracts a zip archive into a folder, refusing entries that would land outside it, and packs a
 * single file into a one-entry archive. Both are instance methods, and each closes the streams it
 * opens.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip 的打包与解包。
 */
public class ZipUtils {

	/**
	 * 把 zipFile 解到 destDir 下（保留目录结构；不允许解到 destDir 之外）。
	 */
	public void unzip(File zipFile, String destDir) throws IOException {
		// Canonical paths resolve ".." and links, so the check below compares real locations.
		File root = new File(destDir).getCanonicalFile();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(root, entry.getName()).getCanonicalFile();
				// The added separator stops a sibling such as "/data/out2" from passing for root
				// "/data/out". An entry that resolves to the root itself also fails. Files written
				// before the failing entry stay on disk.
				if (!out.getPath().startsWith(root.getPath() + File.separator)) {
					throw new IOException("zip entry outside target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					// Only the current entry's bytes are copied, because ZipInputStream signals
					// end of stream at the end of each entry.
					FileUtils.copyAll(in, os);
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 把文件 sourcePath 打包成 zipPath；成功返回 true。
	 */
	public boolean zip(String sourcePath, String zipPath) {
		File source = new File(sourcePath);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
			try {
				// The entry is named by the file's base name alone, so the archive holds no folder
				// path.
				out.putNextEntry(new ZipEntry(source.getName()));
				InputStream in = new FileInputStream(source);
				try {
					FileUtils.copyAll(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			AppLogger.error("ZipUtils", e);
			// Any IOException, including a missing source file, is logged and reported as false.
			return false;
		}
	}
}
