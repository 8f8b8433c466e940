/*
 * ORMLite row for one download, created through the constructors and changed in place by
 * DownloadTaskUpdater callbacks before being saved.
 */
package com.garsadex.pocket.download.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 一个下载任务（本地库 download_task）：taskId 为任务编号（如文件摘要），externId 为外部标识。
 */
@DatabaseTable(tableName = "download_task")
public class DownloadTask {

	public enum DownloadType {
		/** 附件、云盘文件 */
		FILE,
		/** 轻应用安装包 */
		H5APP
	}

	public enum Status {
		WAITING, LOADING, SUCCESS, FAILURE, CANCELLED
	}

	/** 对任务的一次修改 */
	public interface DownloadTaskUpdater {
		void update(DownloadTask task);
	}

	/**
	 * Primary key; DownloadDaoImpl looks tasks up and deletes them by this value.
	 */
	@DatabaseField(id = true, columnName = "task_id")
	public String taskId;

	@DatabaseField(columnName = "extern_id")
	public String externId;

	@DatabaseField(columnName = "url")
	public String url;

	@DatabaseField(columnName = "save_path")
	public String savePath;

	@DatabaseField(columnName = "type")
	public DownloadType type;

	/**
	 * New tasks start as WAITING, whichever constructor is used.
	 */
	@DatabaseField(columnName = "status")
	public Status status = Status.WAITING;

	/**
	 * Bytes written so far; set together with totalSize by updateProgress and on a successful
	 * download.
	 */
	@DatabaseField(columnName = "down_position")
	public long downPosition;

	@DatabaseField(columnName = "total_size")
	public long totalSize;

	public DownloadTask() {
	}

	public DownloadTask(String taskId, String externId, String url, String savePath, DownloadType type) {
		this.taskId = taskId;
		this.externId = externId;
		this.url = url;
		this.savePath = savePath;
		this.type = type;
	}

	public void apply(DownloadTaskUpdater updater) {
		// A null updater leaves the task unchanged.
		if (updater != null) {
			updater.update(this);
		}
	}
}
