/*
 * Names of the two built-in files that the server places in each user's cloud disk.
 */
package com.garsadex.pocket.cloud.constants;

/**
 * 服务器为每个用户放在云盘里的两个内置文件（内容会由服务器更新，下载前先取最新的 key）。
 */
public class CloudFileTypes {
	public static final String BUILTIN_FIRST = "云盘使用说明.pdf";
	public static final String BUILTIN_SECOND = "云盘常见问题.pdf";
}
