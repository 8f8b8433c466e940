/*
 * Carries one send request's identity (type and id), plus the progress of the file currently being
 * uploaded for it.
 */
package com.garsadex.pocket.utils.filenet.service;

import com.garsadex.pocket.utils.filenet.model.UploadStatus;

/**
 * 文件服务的一次请求：先上传文件，再发送数据。type + id 标识一次发送（回调按它们匹配）；
 * 上传过程中 key/status/progress 描述单个文件的上传状态，result 带回上传后发送的结果。
 */
public class FileNetRequest {

	/** 上传完文件之后要发送的数据类别 */
	public enum FileSendType {
		NOTE, NOTIFICATION, LEGWORK_CREATE, LEGWORK_MODIFY, WRK_REPORT, TASK, COM_RECORD, WORKFLOW, BATCH_INPUT,
		FILE, MOMENT, REPLY, START_IMAGE, ATTACHMENT
	}

	/** 要发送的数据的本地 id */
	public long id;
	public FileSendType type;

	/** 正在上传的文件的 key */
	public Object key;
	public UploadStatus status;
	/** 上传进度，0~1 */
	public float progress;
	/** 上传成功后的附加结果 */
	public Object result;

	public boolean matches(FileNetRequest other) {
		// Only type and id count: NOTE/5 matches another NOTE/5 whatever their key, status or
		// progress. A null argument never matches.
		return other != null && other.type == type && other.id == id;
	}

	@Override
	public String toString() {
		return "FileNetRequest{type=" + type + ", id=" + id + ", key=" + key + ", status=" + status + "}";
	}
}
