package com.garsadex.pocket.file.pojo;

/**
 * 上传凭证：token 为空表示服务器已有这个文件（不用再传）；zoneType 为 1 时上传到 uploadHost。
 */
public class FileUploadResult {
	public String token;
	public int zoneType;
	public String uploadHost;
	public int zoneOption;
}
