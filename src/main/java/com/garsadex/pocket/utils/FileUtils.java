/*
 * Static helpers for file I/O built on one copy loop, copyAll, which the other copy methods wrap
 * with different closing and error rules. copyAll closes nothing and throws, copyStreamAndClose
 * closes both streams and throws, and copyStream closes both and logs. The file-level methods
 * catch IOException and report failure as false or null. writeBytes, copyFile and appendFile log
 * the error through AppLogger, while readBytes returns null without logging.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件的读写、复制与目录创建。
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	public static boolean makeDirs(File dir) {
		// Also true when dir already exists as a plain file rather than a directory.
		return dir.exists() || dir.mkdirs();
	}

	/**
	 * 读出文件全部内容；读不了时返回 null。
	 */
	public static byte[] readBytes(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// copyStreamAndClose closes in; the finally below closes it again, which has no
			// further effect on a FileInputStream.
			copyStreamAndClose(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * 把 data 写成文件（覆盖原内容）；成功返回 true。
	 */
	public static boolean writeBytes(byte[] data, File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			// Parent directories are created first; if that fails, the FileOutputStream below
			// throws and false is returned.
			makeDirs(parent);
		}
		OutputStream out = null;
		try {
			// Opening truncates any existing content before the write.
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			AppLogger.error(TAG, e);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * 把 in 余下的内容全部写到 out，两者都不关闭；读写出错时抛出。
	 */
	public static void copyAll(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop; a blocking stream is read until
		// its end.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * 把 in 的内容全部写到 out，然后关闭两者。
	 */
	public static void copyStream(InputStream in, OutputStream out) {
		try {
			copyAll(in, out);
			// Errors are logged, not rethrown; both streams are closed either way.
			out.flush();
		} catch (IOException e) {
			AppLogger.error(TAG, e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * 把 in 的内容全部写到 out，然后关闭 out 与 in；读写出错时抛出，由调用方处理。
	 */
	public static void copyStreamAndClose(InputStream in, OutputStream out) throws IOException {
		try {
			copyAll(in, out);
		} finally {
			// out is closed first so its buffered output reaches the target. If out.close throws,
			// in.close is skipped and that exception replaces any from the copy, so callers also
			// close in themselves.
			out.close();
			in.close();
		}
	}

	public static boolean copyFile(String sourcePath, String destPath) {
		InputStream in = null;
		try {
			in = new FileInputStream(sourcePath);
			// The output stream is created inline and closed by copyStreamAndClose. The finally
			// still closes in for the case where the FileOutputStream constructor throws before
			// the copy starts.
			copyStreamAndClose(in, new FileOutputStream(destPath));
			return true;
		} catch (IOException e) {
			AppLogger.error(TAG, e);
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * 把 sourcePath 的内容追加到 destPath 的末尾。
	 */
	public static boolean appendFile(String sourcePath, String destPath) {
		InputStream in = null;
		try {
			in = new FileInputStream(sourcePath);
			// true opens destPath in append mode, creating it if absent.
			copyStreamAndClose(in, new FileOutputStream(destPath, true));
			return true;
		} catch (IOException e) {
			AppLogger.error(TAG, e);
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * 文件名是否含有 names 里的某一个。
	 */
	public static boolean matches(File file, String[] names) {
		if (file == null || names == null) {
			return false;
		}
		String name = file.getName();
		for (String n : names) {
			// Substring match: with names {"log"}, a file named "catalog.db" matches. Null and
			// empty entries are skipped.
			if (n != null && n.length() > 0 && name.contains(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 图片临时目录下一个新的文件名。
	 */
	public static File getTempImageFile() throws IOException {
		File dir = new File(MoaApplication.getInstance().getCacheDir(), "images");
		if (!makeDirs(dir)) {
			throw new IOException("cannot create " + dir);
		}
		// The name comes from the current time in milliseconds, so two calls in the same
		// millisecond get the same file; the file itself is not created here.
		return new File(dir, "tmp_" + System.currentTimeMillis() + ".jpg");
	}

	/** 关闭 c（可为 null），关闭出错时不理会。 */
	public static void closeQuietly(java.io.Closeable c) {
		// Accepts null so a finally block can close a stream that may never have been opened.
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
