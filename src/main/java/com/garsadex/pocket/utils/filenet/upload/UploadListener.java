/*
 * Connects UploadDispatcher to FileUploader for starting uploads and for interrupting one by key.
 */
package com.garsadex.pocket.utils.filenet.upload;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.utils.filenet.model.FileInfo;

public interface UploadListener {
	/** 上传文件接口 */
	void upload(FileInfo info, ResultCallback callback);
	/** 标记该key对应的上传需要中断 */
	void markFinished(String key);
}
