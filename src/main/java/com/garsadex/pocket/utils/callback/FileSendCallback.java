/*
 * FileNetService.deliver passes in the FileNetResultItem, which can be null on failure.
 */
package com.garsadex.pocket.utils.callback;

/**
 * 文件发送（上传）完成的回调，result 为发送结果。
 */
public interface FileSendCallback {
	void onResult(Object result);
}
