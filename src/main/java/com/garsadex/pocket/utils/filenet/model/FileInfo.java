/*
 * Holds what is needed to upload one file, and decides when two records name the same file.
 */
package com.garsadex.pocket.utils.filenet.model;

import java.io.Serializable;

/**
 * 一个待上传的文件：上传用的 key（文件摘要）、本地路径、大小，图片还带宽高。
 * 两个 FileInfo 的 fileKey 相同即视为同一文件（集合中去重）。
 */
public class FileInfo implements Serializable {
	/** 上传到文件服务器用的 key（文件摘要） */
	public String fileKey;
	public String filePath;
	public long size;
	public String fileName;
	/** 1 表示上传后按图片/文件属性登记 */
	public int fileType;
	public int width;
	public int height;
	/** 上传任务的执行方式：1 后台任务，2 排队执行，3 单独线程 */
	public int taskType = 1;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileInfo)) {
			return false;
		}
		FileInfo other = (FileInfo) o;
		// With a fileKey, only keys are compared. Without one, both must lack a key and share a
		// non-null path, so two key-less infos with null paths are never equal unless they are the
		// same object.
		return fileKey == null ? other.fileKey == null && filePath != null && filePath.equals(other.filePath)
				: fileKey.equals(other.fileKey);
	}

	@Override
	public int hashCode() {
		// Mirrors equals: key hash, else path hash, else 0, so equal infos always hash alike.
		return fileKey != null ? fileKey.hashCode() : (filePath != null ? filePath.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "FileInfo{fileKey=" + fileKey + ", filePath=" + filePath + ", size=" + size + "}";
	}
}
