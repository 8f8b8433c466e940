/*
 * Stores download task records through a DownloadDao, adding, reading, updating, cancelling and
 * deleting them by task id or extern id. Every method checks its key with TextUtils.isEmpty first,
 * then makes one or two DAO calls, prints any exception and returns what the DAO gave. A rejected
 * key, a missing row or a failure comes back as -1, or as null for reads. Methods that need the
 * current row query it first and then write, so the read and the write are separate DAO calls.
 */
package com.garsadex.pocket.download.service;

import android.text.TextUtils;

import com.garsadex.pocket.download.dao.DownloadDao;
import com.garsadex.pocket.download.dao.DownloadDaoImpl;
import com.garsadex.pocket.download.pojo.DownloadTask;

import java.sql.SQLException;
import java.util.List;

/**
 * 下载队列
 * 
 */
public class DownloadTaskStore {

	/**
	 * Each store builds its own DownloadDaoImpl; nothing here is static.
	 */
	private DownloadDao dao = new DownloadDaoImpl();

	public DownloadTaskStore() {

	}

	/**
	 * 获得所有的下载
	 * 
	 * @return
	 */
	public List<DownloadTask> loadAllTasks() {
		// Stays null when the query throws SQLException, so callers must handle null as well as an
		// empty list.
		List<DownloadTask> tasks = null;
		try {
			tasks = dao.queryAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks;
	}

	/**
	 * 新建一个下载任务
	 * 
	 * @param taskId
	 * @param url
	 * @param savePath 保存到本地路径
	 * @param type
	 * @return
	 */
	public int addTask(String taskId, String url, String savePath, DownloadTask.DownloadType type) {
		int ret = -1;
		if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(url)) {
			return ret;
		}
		// taskId fills both the id and the extern id slots, so the lookup by extern id below
		// matches a row whose extern id equals this taskId.
		DownloadTask task = new DownloadTask(taskId, taskId, url, savePath, type);
		try {
			DownloadTask getTask = dao.queryByExternId(taskId);
			if (null == getTask) {
				ret = dao.insert(task);
			} else {
				// An existing match is passed to update with the newly built task rather than
				// inserted again.
				ret = dao.update(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 新建一个下载任务，且可以设定外键
	 * 
	 * @param taskId
	 * @param externId
	 * @param url
	 * @param savePath 保存到本地路径
	 * @param type
	 * @return
	 */
	public int addTaskWithExtra(String taskId, String externId, String url, String savePath, DownloadTask.DownloadType type) {
		int ret = -1;
		// Only externId and url are checked here; taskId goes unchecked into queryById and the
		// constructor.
		if (TextUtils.isEmpty(externId) || TextUtils.isEmpty(url)) {
			return ret;
		}
		DownloadTask task = new DownloadTask(taskId, externId, url, savePath, type);
		try {
			DownloadTask getTask = dao.queryById(taskId);
			if (null == getTask) {
				ret = dao.insert(task);
			} else {
				ret = dao.update(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 下载任务查询
	 * 
	 * @param taskId
	 * @return
	 */
	public DownloadTask getTask(String taskId) {
		DownloadTask task = null;
		if (TextUtils.isEmpty(taskId)) {
			return task;
		}
		try {
			task = dao.queryById(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * 删除一个下载任务
	 * 
	 * @param taskId
	 * @return
	 */
	public int deleteTask(String taskId) {
		int ret = -1;
		if (TextUtils.isEmpty(taskId)) {
			return ret;
		}
		try {
			ret = dao.delete(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 取消一个下载任务
	 * 
	 * @param taskId
	 * @return
	 */
	public int cancelTask(String taskId) {
		int ret = -1;
		if (TextUtils.isEmpty(taskId)) {
			return ret;
		}
		try {
			ret = dao.cancel(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新下载任务
	 * 
	 * @param taskId
	 * @param updater
	 * @return
	 */
	public int updateTask(String taskId, DownloadTask.DownloadTaskUpdater updater) {
		int ret = -1;
		if (TextUtils.isEmpty(taskId)) {
			return ret;
		}

		try {
			// Read, modify, write: the stored row is loaded, the updater is applied to it and the
			// whole row is written back; a missing row leaves ret at -1.
			DownloadTask task = dao.queryById(taskId);
			if (null != task) {
				task.apply(updater);
				ret = dao.update(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新下载任务
	 * 
	 * @param taskId
	 * @param updater
	 * @param downPosition
	 * @param totalSize
	 * @return
	 */
	public int updateProgress(String taskId, DownloadTask.DownloadTaskUpdater updater, long downPosition, long totalSize) {
		int ret = -1;
		if (TextUtils.isEmpty(taskId)) {
			return ret;
		}

		try {
			// Unlike updateTask, no row is loaded here; the id, updater and both sizes go to the
			// DAO in one call.
			ret = dao.updateProgress(taskId, updater, downPosition, totalSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新下载任务
	 * 
	 * @param externId
	 * @param updater
	 * @return
	 */
	public int updateTaskByExternId(String externId, DownloadTask.DownloadTaskUpdater updater) {
		int ret = -1;
		if (TextUtils.isEmpty(externId)) {
			return ret;
		}

		try {
			// Same load, apply and update sequence as updateTask, but the row is found by its
			// extern id.
			DownloadTask task = dao.queryByExternId(externId);
			if (null != task) {
				task.apply(updater);
				ret = dao.update(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
