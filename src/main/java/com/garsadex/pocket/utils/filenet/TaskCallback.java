/*
 * Callbacks for one upload task: progress, success with its request, and failure without one.
 */
package com.garsadex.pocket.utils.filenet;

import com.garsadex.pocket.utils.filenet.service.FileNetRequest;

/**
 * 单个文件上传任务的状态回调（UploadDispatcher 使用）。
 */
public interface TaskCallback {

	void onProcess(FileNetRequest request);

	void onSuccess(FileNetRequest request);

	void onFailed();
}
