package com.garsadex.pocket.common.pojo;

/**
 * 带本地文件的附件：value 为附件内容（JSON），filePath 为本地文件。
 */
public class RichAttachment {

	public enum RichAttachmentType {
		FILE
	}

	public RichAttachmentType type;
	public byte[] value;
	public String filePath;
}
