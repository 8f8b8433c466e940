/*
 * Implements DownloadDao on an ORMLite DAO fetched from DaoProvider on every call. cancel and
 * updateProgress read the row, change it in memory and write the whole row back.
 */
package com.garsadex.pocket.download.dao;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.download.pojo.DownloadTask;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 下载任务存在本地库（ORMLite）中。
 */
public class DownloadDaoImpl implements DownloadDao {

	/**
	 * The unchecked raw cast lets the Integer-keyed DAO from DaoProvider be used with the String
	 * task_id key.
	 */
	@SuppressWarnings("unchecked")
	private Dao<DownloadTask, String> dao() {
		// DaoProvider 按 Integer 主键声明, 下载任务的主键是 String
		Dao dao = DaoProvider.getDao(DownloadTask.class);
		return dao;
	}

	@Override
	public List<DownloadTask> queryAll() throws SQLException {
		return dao().queryForAll();
	}

	@Override
	public DownloadTask queryById(String taskId) throws SQLException {
		return dao().queryForId(taskId);
	}

	@Override
	public DownloadTask queryByExternId(String externId) throws SQLException {
		// "extern_id" must match the column name on DownloadTask.externId; when several rows
		// match, only the first is returned.
		List<DownloadTask> list = dao().queryForEq("extern_id", externId);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public int insert(DownloadTask task) throws SQLException {
		return dao().create(task);
	}

	@Override
	public int update(DownloadTask task) throws SQLException {
		return dao().update(task);
	}

	@Override
	public int delete(String taskId) throws SQLException {
		return dao().deleteById(taskId);
	}

	@Override
	public int cancel(String taskId) throws SQLException {
		DownloadTask task = queryById(taskId);
		// Unknown id: nothing is written and 0 rows are reported.
		if (task == null) {
			return 0;
		}
		task.status = DownloadTask.Status.CANCELLED;
		return dao().update(task);
	}

	@Override
	public int updateProgress(String taskId, DownloadTask.DownloadTaskUpdater updater, long downPosition, long totalSize)
			throws SQLException {
		DownloadTask task = queryById(taskId);
		if (task == null) {
			return 0;
		}
		// The updater runs first, so the position and size given here overwrite any values it
		// sets.
		task.apply(updater);
		task.downPosition = downPosition;
		task.totalSize = totalSize;
		return dao().update(task);
	}
}
