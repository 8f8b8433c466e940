/*
 * Stores and loads Task rows through ORMLite for the current user. Writes go through insert or
 * updateExisting. Each first flattens the task's object fields with TaskDaoUtils.serializeTask and
 * stamps the current user and client type. Every read drops deleted rows, applies WhereHelper's
 * default filter and rebuilds those fields with deserializeTask. The two main-task list queries
 * then keep only tasks the current user heads or belongs to. Bulk saves and deletes are batched at
 * size 15, each batch run inside one callBatchTasks call, and the public bulk methods are
 * synchronized on this object.
 */
package com.garsadex.pocket.task.dao;

import com.garsadex.pocket.utils.AndroidUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.DatabaseQuery;
import com.garsadex.pocket.common.dao.BaseDao;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class TaskDaoImpl extends BaseDao<Task> {

	// ***************************** instance-start
	public static TaskDaoImpl instance = new TaskDaoImpl();

	// ***************************** instance-end

	// ***************************** interface-start

	@Override
	public long updateExisting(Dao<?, Integer> dao, Task task, Task prevTask) throws SQLException {
		long result = -1;

		// Returns -1 without writing when either task is missing; otherwise prevTask's row is
		// overwritten with task's content.
		if (null == task || null == prevTask) {
			return result;
		}
		// Flattens contacts, child ids and attachments into their stored columns so the updated
		// row matches the object fields.
		TaskDaoUtils.serializeTask(task);

		// Owner and client type are stamped only when positive; otherwise the task keeps the
		// values it already carries.
		long userId = MoaApplication.getInstance().getCurrentUserId();
		if (0 < userId) {
			task.setOwnId(userId);
		}

		long clientId = AndroidUtils.getClientDevTypeOrdinal();
		if (0 < clientId) {
			task.clientId = clientId;
		}

		// Taking prevTask's id makes update target the existing row rather than any id the
		// incoming task carries.
		task.setId(prevTask.getId());
		result = ((Dao) dao).update(task);
		// The row count from update is discarded and the local id is returned instead, so the
		// result does not show whether a row changed.
		result = task.id;

		return result;
	}

	@Override
	public long insert(Dao<?, Integer> dao, Task task) throws SQLException {
		long result = -1;
		if (null == task) {
			AppLogger.error("TaskDaoImpl", "insert task is null");
			return result;
		}

		TaskDaoUtils.serializeTask(task);
		// createdBy stores the creator's serverId as text, e.g. 1024 becomes "1024"; with no
		// createPerson it is left as it was.
		if (task.createPerson != null) {
			// 记录创建者的 serverId
			task.createdBy = task.createPerson.serverId + "";
		}

		long userId = MoaApplication.getInstance().getCurrentUserId();
		if (0 < userId) {
			task.setOwnId(userId);
		}

		long clientId = AndroidUtils.getClientDevTypeOrdinal();
		if (0 < clientId) {
			task.clientId = clientId;
		}

		// createIfNotExists returns the stored row when one with the task's id already exists, so
		// the returned id may be that existing row's.
		Task createTask = (Task) ((Dao) dao).createIfNotExists(task);
		result = createTask.id;

		return result;
	}

	public List<Task> queryByServerIds(Set<Long> serverIds) {
		List<Task> result = null;

		// Null or empty input returns null, not an empty list, so callers must check for null.
		if (null == serverIds || 0 == serverIds.size()) {
			return result;
		}

		try {
			Dao<?, Integer> dao = DaoProvider.getDao(Task.class);
			QueryBuilder<?, Integer> queryBuilder = dao.queryBuilder();
			Where<?, Integer> where = queryBuilder.where();
			where.eq("is_delete", IsDelete.NO);
			where.and();
			where.in("server_id", serverIds);
			WhereHelper.applyDefaultFilter(where);
			result = (List<Task>) queryBuilder.query();

			for (Task task : result) {
				TaskDaoUtils.deserializeTask(task);
			}

		} catch (Exception e) {
			// Errors are only logged; the result is null if the query failed, or the queried list
			// if a later step threw.
			AppLogger.error("TaskDaoImpl", "queryByServerid:" + e.toString());
		}

		return result;
	}

	public Task queryByServerId(long serverId) {
		Task result;

		// Non-positive server ids return null without touching the database.
		if (serverId <= 0) {
			result = null;
			return result;
		}

		result = null;
		try {
			QueryBuilder queryBuilder = DaoProvider.getDao(Task.class).queryBuilder();
			Where where = queryBuilder.where();
			where.eq("is_delete", IsDelete.NO);
			where.and();
			where.eq("server_id", serverId);
			WhereHelper.applyDefaultFilter(where);
			result = (Task) DatabaseQuery.queryForFirst(queryBuilder);
			// deserializeTask ignores null, so a missing row simply yields null.
			TaskDaoUtils.deserializeTask(result);
		} catch (Exception e) {
			AppLogger.error("TaskDaoImpl", "queryByServerid:" + e.toString());
		}

		return result;
	}

	/**
	 * Unlike queryByServerIds, this propagates SQLException and does not guard against a null or
	 * empty id list.
	 */
	public List<Task> queryListByServerIds(List<Long> ids) throws SQLException {
		Dao<?, Integer> dao = DaoProvider.getDao(Task.class);
		Where where = dao.queryBuilder().where();
		where.eq("is_delete", IsDelete.NO);
		WhereHelper.applyDefaultFilter(where);
		where.and();
		where.in("server_id", ids);

		List<Task> tasks = where.query();
		if (tasks != null) {
			for (Task t : tasks) {
				TaskDaoUtils.deserializeTask(t);
			}
		}
		return tasks;
	}

	public Task queryById(int id) {
		Task result;

		// Only negative ids are rejected; id 0 still runs a query.
		if (0 > id) {
			result = null;
			return result;
		}

		result = null;
		try {
			QueryBuilder queryBuilder = DaoProvider.getDao(Task.class).queryBuilder();
			Where where = queryBuilder.where();
			where.eq("is_delete", IsDelete.NO);
			where.and();
			where.eq("id", id);
			WhereHelper.applyDefaultFilter(where);
			result = (Task) DatabaseQuery.queryForFirst(queryBuilder);
			TaskDaoUtils.deserializeTask(result);
		} catch (Exception e) {
			AppLogger.error("TaskDaoImpl", "queryBtServerid:" + e.toString());
		}

		return result;
	}

	/**
	 * Returns finished top-level tasks (parent_serverid 0) that have a server id, newest finish
	 * first, at most limit rows.
	 */
	public List<Task> querySuccessMainTasks(long limit, long lastFinishTime) {
		List<Task> result = null;
		try {
			QueryBuilder<?, Integer> queryBuilder = DaoProvider.getDao(Task.class).queryBuilder();
			Where<?, Integer> where = queryBuilder.where();
			where.eq("is_delete", IsDelete.NO);
			where.and();
			where.gt("server_id", 0);
			// Pages backwards by finish time: with lastFinishTime 0 any task finished at a time
			// above 0 matches, and passing the last finish time of a page, say 5000, next fetches
			// only tasks finished before 5000.
			if (lastFinishTime > 0) {
				where.and();
				where.lt("f_task_finish_time", lastFinishTime);
			} else {
				where.and();
				where.gt("f_task_finish_time", lastFinishTime);
			}
			where.and();
			where.eq("parent_serverid", 0);
			WhereHelper.applyDefaultFilter(where);
			where.and();
			where.eq("f_task_status", Task.TaskStatue.TS_FINISHED);

			queryBuilder.limit(limit);
			queryBuilder.orderBy("f_task_finish_time", false);

			result = (List<Task>) queryBuilder.query();

			if (result != null && result.size() > 0) {
				for (Task task : result) {
					TaskDaoUtils.deserializeTask(task);
				}
			}
		} catch (SQLException e) {
			AppLogger.error("TaskDaoImpl", "querySuccessMainTask exception:" + e.toString());
		}
		// Visibility filtering runs after the limit, so a page can hold fewer than limit tasks.
		return filterVisibleTasks(result);
	}

	/**
	 * Lists every top-level task not yet finished, newest created first, then keeps those visible
	 * to the current user.
	 */
	public List<Task> queryUnfinishedMainTasks() {
		List<Task> result = null;
		try {
			QueryBuilder<?, Integer> queryBuilder = DaoProvider.getDao(Task.class).queryBuilder();
			Where<?, Integer> where = queryBuilder.where();
			where.eq("is_delete", IsDelete.NO);
			where.and();
			where.eq("parent_serverid", 0);
			where.and();
			where.ne("f_task_status", Task.TaskStatue.TS_FINISHED);
			WhereHelper.applyDefaultFilter(where);

			queryBuilder.orderBy("created_time", false);

			result = (List<Task>) queryBuilder.query();

			if (result != null && result.size() > 0) {
				for (Task task : result) {
					TaskDaoUtils.deserializeTask(task);
				}
			}
		} catch (SQLException e) {
			AppLogger.error("TaskDaoImpl", "querySuccessMainTask exception:" + e.toString());
		}
		return filterVisibleTasks(result);
	}

	/**
	 * A fresh list on each call, used so a loop over a null query result iterates nothing.
	 */
	public List<Task> emptyTaskList() {
		List<Task> result;

		result = new ArrayList<Task>();

		return result;
	}

	public void deleteTasksWithRelated(List<Long> serverIds) throws SQLException {

		if (null == serverIds || 0 == serverIds.size()) {
			return;
		}

		// ids starts with the requested server ids and gains the child ids of each of those tasks
		// found locally; children of children are not followed.
		List<Long> ids = new ArrayList<Long>();
		ids.addAll(serverIds);

		Set<Long> leaderIds = new HashSet<Long>(serverIds);

		List<Task> tasks = this.queryByServerIds(leaderIds);

		for (Task task : null != tasks ? tasks : emptyTaskList()) {
			if (null != task && null != task.childTaskIds && 0 < task.childTaskIds.size()) {
				ids.addAll(task.childTaskIds);
			}
		}

		// The boolean from deleteTasksByIds is dropped, so this method does not report whether
		// every delete succeeded.
		deleteTasksByIds(ids);
	}

	/**
	 * 删除多个ids
	 * **/
	public synchronized boolean deleteTasksByIds(List<Long> ids) throws SQLException {

		// processAll comes from BatchTaskOptimizer; each batch it hands over is deleted by
		// TaskIdBatchDeleter.processBatch below.
		TaskIdBatchDeleter processer = new TaskIdBatchDeleter();
		processer.setBatchSize(15);
		return processer.processAll(ids);
	}

	public synchronized boolean updateTasks(List<Task> tasks) throws SQLException {
		TaskBatchSaver processer = new TaskBatchSaver();
		processer.setBatchSize(15);
		return processer.processAll(tasks);
	}

	// ***************************** interface-end

	// ***************************** inner-start

	// ***************************** 批量更新 -- start
	private class TaskBatchSaver extends BatchTaskOptimizer<Task> {
		@Override
		public boolean processBatch(final List<Task> list) {
			// The whole batch runs inside one callBatchTasks call, and any exception escaping it
			// makes the batch report false.
			boolean flag = false;
			try {
				flag = DaoProvider.getDao(Task.class).callBatchTasks(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {

						DaoProvider.getDao(Task.class);

						long result = -1;
						boolean flag = true;
						// A save that throws or returns 0 or less marks the batch failed, but the
						// loop still saves the remaining tasks; null entries are skipped without
						// affecting the flag.
						for (Task task : list) {
							if (null != task) {
								try {
									// saveTask from BaseDao is keyed on the task's serverId.
									result = TaskDaoImpl.this.saveTask(task, task.serverId);
								} catch (Exception e) {
									AppLogger.error("TaskDaoImpl", "batchHandle exception:" + e.toString());
									result = 0;
								}

								if (0 >= result) {
									flag = false;
								}
							}
						}
						return flag;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}

			return flag;
		}
	}

	// ***************************** 批量更新 -- end

	// ***************************** 批量删除 -- start
	private class TaskIdBatchDeleter extends BatchTaskOptimizer<Long> {
		@Override
		public boolean processBatch(final List<Long> list) {
			boolean flag = false;
			try {
				flag = DaoProvider.getDao(Task.class).callBatchTasks(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {

						DaoProvider.getDao(Task.class);

						long result = -1;

						boolean flag = true;
						// Each id is removed by server id; an exception or a result of 0 or less
						// marks the batch false, while the remaining ids are still removed.
						for (Long id : list) {
							if (null != id) {
								try {
									result = TaskDaoImpl.this.removeByServerId(Task.class, id.longValue());
								} catch (Exception e) {
									AppLogger.error("TaskDaoImpl", "batchHandle exception:" + e.toString());
									result = 0;
								}

								if (0 >= result) {
									flag = false;
								}
							}
						}
						return flag;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}

			return flag;
		}
	}

	// ***************************** 批量删除 -- end

	// 只保留当前用户是负责人或成员的任务
	public List<Task> filterVisibleTasks(List<Task> taskList) {
		// Null or empty input is returned unchanged, so null stays null; otherwise a new list is
		// built and the input is not modified.
		List<Task> tmpTaskList = new ArrayList<Task>();
		if (taskList != null && taskList.size() > 0) {
			// A probe contact carrying only the current user's serverId; contains relies on
			// SimpleContact's equality to match it against stored contacts.
			SimpleContact my = new SimpleContact();
			my.serverId = MoaApplication.getInstance().getCurrentUserId();
			for (Task tmp : taskList) {
				if (tmp != null) {// 去掉null数据
					// 判断 自己是否可见
					if (tmp.headContacts != null && tmp.headContacts.size() > 0 && tmp.headContacts.contains(my)) {
						tmpTaskList.add(tmp);
					} else if (tmp.memberContacts != null && tmp.memberContacts.size() > 0 && tmp.memberContacts.contains(my)) {
						tmpTaskList.add(tmp);
					}
				}
			}
			return tmpTaskList;
		} else {
			return taskList;
		}
	}
	// ***************************** inner-end
}
