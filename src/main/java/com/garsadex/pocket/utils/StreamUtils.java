/*
 * Reads a stream to its end into memory and decodes it as text, using UTF-8 unless a charset name
 * is given; the stream is left open for the caller to close.
 */
package com.garsadex.pocket.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读出流里的全部文字。
 */
public class StreamUtils {

	public static String readString(InputStream in) throws IOException {
		return readString(in, "UTF-8");
	}

	public static String readString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toString(charset);
	}
}
