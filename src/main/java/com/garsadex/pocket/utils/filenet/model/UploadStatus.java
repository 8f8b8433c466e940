/*
 * FileNetService waits until a file reaches SUCCESS or FAILED; PROCESS and PAUSE keep it waiting.
 */
package com.garsadex.pocket.utils.filenet.model;

/**
 * 一个文件上传的状态。
 */
public enum UploadStatus {
	PROCESS, SUCCESS, FAILED, PAUSE
}
