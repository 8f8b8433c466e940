/*
 * Storage contract for download tasks, keyed by task id with a separate extern id lookup; each
 * method may throw SQLException.
 */
package com.garsadex.pocket.download.dao;

import com.garsadex.pocket.download.pojo.DownloadTask;

import java.sql.SQLException;
import java.util.List;

/**
 * 下载任务的本地存取。
 */
public interface DownloadDao {

	List<DownloadTask> queryAll() throws SQLException;

	DownloadTask queryById(String taskId) throws SQLException;

	DownloadTask queryByExternId(String externId) throws SQLException;

	/**
	 * The int results count affected rows in DownloadDaoImpl, which returns 0 from cancel and
	 * updateProgress when the id is unknown.
	 */
	int insert(DownloadTask task) throws SQLException;

	int update(DownloadTask task) throws SQLException;

	int delete(String taskId) throws SQLException;

	/** 标记为已取消 */
	int cancel(String taskId) throws SQLException;

	/** 应用 updater 并记下已下载的字节数与总大小 */
	int updateProgress(String taskId, DownloadTask.DownloadTaskUpdater updater, long downPosition, long totalSize)
			throws SQLException;
}
