/*
 * Handles the server's reply to a task request tracked in the failed-request table, where failedId
 * names that row, localId is the id used for a re-queued row and taskId is the server task id. A
 * negative error code deletes the failed row. A non-negative error with a positive taskId
 * serializes taskId and inserts a CREATE record, trying the insert once more if the first returns
 * 0 or less. On success, a sub-task (parentServerId > 0) takes finishId and taskStatue from the
 * TaskFinishResult when they are set and is saved, and then the failed row is deleted.
 */
package com.garsadex.pocket.task.callback;

import com.garsadex.pocket.serialize.ObjectSerializer;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.requestfailed.service.FailedRequestService;
import com.garsadex.pocket.requestfailed.pojo.FailedRequest;
import com.garsadex.pocket.task.result.TaskFinishResult;
import com.garsadex.pocket.task.dao.TaskDaoImpl;
import com.garsadex.pocket.task.pojo.Task;

import java.io.IOException;

/**
 * 任务回调
 */
public class TaskCallback implements ResultCallback {

	public long taskId;
	public int failedId, localId;

	@Override
	public <T> void onResult(CallbackResult<T> cbr) {
		// 获取要同步到本地的任务
		Task task = TaskDaoImpl.instance.queryByServerId(taskId);

		FailedRequestService failedService = new FailedRequestService();
		// 更改本地状态
		if (cbr.isError) {// 错误
			AppLogger.info("TaskCallback", "errorcode:" + cbr.errorCode);
			if (cbr.errorCode < 0) {
				try {
					failedService.delete(failedId);
				} catch (Exception e) {
					// 删除异常
				}
			} else {
				if (taskId > 0) {
					int id = localId;
					// 存入失败表
					byte[] data = null;
					try {
						data = ObjectSerializer.serialize(taskId);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 写入
					try {
						long i = 0;
						if (data != null) {
							i = failedService.insert(id, FailedRequest.OperateDetailType.CREATE, data);
						}
						if (data != null && i <= 0) {// 错误
							i = failedService.insert(id, FailedRequest.OperateDetailType.CREATE, data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {// 成功
			try {
				if (task != null && task.parentServerId > 0) {
					// 父任务的完成时间
					TaskFinishResult rest = (TaskFinishResult) cbr.data;
					if (rest != null) {
						if (rest.finishId > 0)
							task.finishId = rest.finishId;
						if (rest.taskStatue != null)
							task.taskStatue = rest.taskStatue;
						// 更新
						TaskDaoImpl.instance.saveTask(task, task.serverId);
					}
				}
				long i = failedService.delete(failedId);
				AppLogger.info("TaskCallback", "delId:" + i);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
