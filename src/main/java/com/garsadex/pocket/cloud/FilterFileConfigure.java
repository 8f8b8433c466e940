/*
 * Checks picked files against a size limit in MB and a running count limit. filter applies the
 * size test through setSizeLimit, which only compares and changes nothing, then the count test,
 * and counts a passing file when asked.
 */
package com.garsadex.pocket.cloud;

import java.io.File;
import java.io.Serializable;

/**
 * 上传文件的限制：单个文件的大小（MB，开通“不限制大小”服务后不限）与一次选择的数量。
 */
public class FilterFileConfigure implements Serializable {

	public static final int DEFAULT_SIZE_LIMIT_MB = 50;
	public static final int DEFAULT_COUNT_LIMIT = 20;

	/** filter 的结果：通过 */
	public static final int OK = 0;
	/** 超出大小限制 */
	public static final int SIZE_EXCEEDED = 1;
	/** 超出数量限制 */
	public static final int COUNT_EXCEEDED = 2;

	private int sizeLimit = DEFAULT_SIZE_LIMIT_MB;
	private int countLimit = DEFAULT_COUNT_LIMIT;
	private boolean sizeLimited = true;
	private int count;

	/**
	 * 检查一个文件：先查大小，再查数量；updateCount 为 true 且通过时计入已选数量
	 */
	public int filter(File file, boolean updateCount) {
		// A null file skips the size test. For example, 52428800 bytes is exactly 50.0 MB and
		// passes the 50 MB default; one byte more fails.
		if (file != null && setSizeLimit(normalizeSize(file.length())) != OK) {
			return SIZE_EXCEEDED;
		}
		// count only grows, so after 20 counted passes every later call returns COUNT_EXCEEDED.
		if (count >= countLimit) {
			return COUNT_EXCEEDED;
		}
		if (updateCount) {
			count++;
		}
		return OK;
	}

	/** 字节数换算成 MB */
	public double normalizeSize(double bytes) {
		return bytes / (1024d * 1024d);
	}

	/**
	 * 检查 sizeMb 是否超出限制：超出（且限制大小）时为 1，否则为 0
	 */
	public int setSizeLimit(double sizeMb) {
		return sizeLimited && sizeMb > sizeLimit ? SIZE_EXCEEDED : OK;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	public int getCountLimit() {
		return countLimit;
	}

	public boolean isSizeLimited() {
		return sizeLimited;
	}

	public void setSizeLimited(boolean sizeLimited) {
		this.sizeLimited = sizeLimited;
	}
}
