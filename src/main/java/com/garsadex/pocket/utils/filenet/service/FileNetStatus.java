/*
 * Final outcome of an upload-then-send job, as passed to FileSendCallback.
 */
package com.garsadex.pocket.utils.filenet.service;

/**
 * 一次“上传并发送”的结果状态。
 */
public enum FileNetStatus {
	SUCCESS, FAILED
}
