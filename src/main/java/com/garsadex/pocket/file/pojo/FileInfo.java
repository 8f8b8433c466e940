package com.garsadex.pocket.file.pojo;

/**
 * 文件的访问地址：type 为 0 时 url 是转码后的播放列表（交给外部播放器），否则就地播放。
 */
public class FileInfo {
	public String url;
	public int type;
}
