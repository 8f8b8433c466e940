/*
 * Keeps one process-wide instance, built when the class loads, that pairs a MOA_JNI object with a
 * FileService, so every caller of getInstance gets the same two objects.
 * FileService.disconnectServer accepts a tunnel number and has an empty body.
 */
package com.garsadex.pocket.common.net;

import com.garsadex.moa.MOA_JNI;

/**
 * 文件服务：文件摘要与文件服务入口
 */
public class FileServiceHolder {

	private static final FileServiceHolder instance = new FileServiceHolder();

	private final MOA_JNI fileManager = new MOA_JNI();

	private final FileService service = new FileService();

	public static FileServiceHolder getInstance() {
		return instance;
	}

	private FileServiceHolder() {
	}

	public MOA_JNI getFileManager() {
		return fileManager;
	}

	public FileService getService() {
		return service;
	}

	/**
	 * 文件服务。本传输的文件上传下载走 HTTP（HttpAsyncThread），不在隧道上保持文件通道，
	 * 所以隧道断开时没有需要关闭的通道。
	 */
	public static class FileService {

		public void disconnectServer(int tunnel) {
		}
	}
}
