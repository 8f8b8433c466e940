/*
 * Receives the outcome of an upload-then-send job as success or failure, each with its request and
 * an optional result item.
 */
package com.garsadex.pocket.utils.filenet.service;

/**
 * 接收“上传并发送”的结果（DataSender 调用）。
 */
public interface FileNetResult {

	void onSuccess(FileNetRequest request, FileNetResultItem item);

	void onFailure(FileNetRequest request, FileNetResultItem item);

	/** 结果：状态，成功时为发送的返回数据，失败时多为错误码 */
	class FileNetResultItem {
		public FileNetStatus status;
		public Object data;

		@Override
		public String toString() {
			return "FileNetResultItem{status=" + status + ", data=" + data + "}";
		}
	}
}
