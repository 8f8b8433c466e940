/*
 * Starts each FileInfo upload through the UploadListener on one of three paths chosen by taskType.
 * It turns the listener's result codes into TaskCallback events, which TaskStatusListener forwards
 * to UploadManager.notifyStatusChanged. taskIds maps file keys to task ids: entries are added when
 * a task starts and removed on success or failure, and cancel asks the listener to interrupt only
 * for keys found there.
 */
package com.garsadex.pocket.utils.filenet.upload;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.utils.filenet.TaskCallback;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;
import com.garsadex.pocket.utils.BackgroundTask;

import java.util.HashMap;
import java.util.Map;

public class UploadDispatcher {
	
	private Map<Object, Long> taskIds = new HashMap<Object, Long>(); // 上传任务存放的地方
	private UploadListener listener;
	
	/**
	 * 构造函数
	 * */
	public UploadDispatcher(UploadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 将需要上传的文件信息实体存入任务库
	 * */
	public void dispatch(final FileInfo fileInfo) {
		// 根据自己的key获得自己的状态修改监听器
		final TaskCallback taskCallback = new TaskStatusListener(fileInfo.fileKey);
		final ResultCallback resultCallback = new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// isError is tested first, so an error result goes to onFailed whatever its
				// errorCode. Codes 1, 3 and 2 are told apart only when isError is false.
				if (result.isError) {
					if (taskCallback != null) {
						taskCallback.onFailed();
					}
				} else if (result.errorCode == 1) {
					// 上传成功回调
					if (taskCallback != null && result.data != null && result.data instanceof FileNetRequest) {
						//上传成功，移除掉任务
						removeTaskId(fileInfo);
						taskCallback.onSuccess((FileNetRequest) result.data);
					}
				}else if (result.errorCode == 3) {
					// Progress leaves taskIds untouched.
					if (taskCallback != null && result.data != null && result.data instanceof FileNetRequest) {
						taskCallback.onProcess((FileNetRequest) result.data);
					}
				}else if (result.errorCode == 2) {
					//上传失败回调
					if (taskCallback != null) {
						//上传失败，移除掉任务
						removeTaskId(fileInfo);
						taskCallback.onFailed();
					}
				}
			}
			
			private void removeTaskId(final FileInfo fileInfo){
				if (UploadDispatcher.this.taskIds != null && UploadDispatcher.this.taskIds.containsKey(fileInfo.fileKey)) {
					UploadDispatcher.this.taskIds.remove(fileInfo.fileKey);
				}
			}
		};

		// 开启上传任务
		BackgroundTask task = new BackgroundTask() {

			@Override
			public void doWork() {
				// 开始上传
				if (UploadDispatcher.this.listener != null) {
					UploadDispatcher.this.listener.upload(fileInfo, resultCallback);
				}
			};
		};
		
		// 根据服务进行不同的开启
		int type = fileInfo.taskType;
		// Types 1 and 2 store the id returned by BackgroundTask. Type 3 stores 0 under
		// String.valueOf(fileKey) only after upload returns. Any other type starts nothing.
		if (1 == type) {
			long taskId = task.execute(resultCallback);
			taskIds.put(fileInfo.fileKey, taskId);
		} else if (2 == type) {
			long taskId = task.executeInQueue(resultCallback);
			taskIds.put(fileInfo.fileKey, taskId);
		}else if (3 == type) {
			//直接开启一个线程
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if (UploadDispatcher.this.listener != null) {
						UploadDispatcher.this.listener.upload(fileInfo, resultCallback);
						UploadDispatcher.this.taskIds.put(String.valueOf(fileInfo.fileKey), 0l);
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * 取消上传文件
	 * */
	public boolean cancel(final Object key){
		if (this.taskIds != null) {
			Long taskId = taskIds.get(key);
			if (taskId != null ) {
				if (listener != null) {
					listener.markFinished((String)key);
				}
			}
		}else{
			listener.markFinished((String)key);
		}
		return false;
	}
	

	/**
	 * The last request from onProcess is kept, so onFailed marks that same object FAILED. Without
	 * one, onFailed builds a request holding only the key.
	 */
	private class TaskStatusListener implements TaskCallback {
		public Object key;
		private FileNetRequest info;
		public TaskStatusListener(final Object key) {
			this.key = key;
		}

		@Override
		public void onProcess(FileNetRequest request) {
			this.info = request;
			this.info.status = UploadStatus.PROCESS;
			UploadManager.getInstance().notifyStatusChanged(key, info);
		}

		@Override
		public void onSuccess(FileNetRequest request) {
			info = request;
			info.status = UploadStatus.SUCCESS;
			UploadManager.getInstance().notifyStatusChanged(key, info);
		}

		@Override
		public void onFailed() {
			if (info == null) {
				info = new FileNetRequest();
				info.key = key;
			}
			info.status = UploadStatus.FAILED;
			UploadManager.getInstance().notifyStatusChanged(key, info);
		}
	}
}
