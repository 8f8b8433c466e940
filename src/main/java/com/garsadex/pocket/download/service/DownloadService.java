package com.garsadex.pocket.download.service;

/**
 * 下载的进度事件：DownloadManager 把 DownloadServiceParam 作为 Message.obj 发给登记的 Handler。
 * args[0] 总是任务编号；LOADING 时 args[1] 为总字节数、args[2] 为已下载字节数；FAILURE 时 args[1] 为原因；
 * SUCCESS 时 args[1] 为本地文件路径。
 */
public class DownloadService {

	public enum Action {
		/** 已排队 */
		ADD,
		LOADING,
		SUCCESS,
		FAILURE,
		/** 已取消 */
		FINISH
	}

	public static class DownloadServiceParam {
		private final Action action;
		private final Object[] args;

		public DownloadServiceParam(Action action, Object... args) {
			this.action = action;
			this.args = args;
		}

		public Action getAction() {
			return action;
		}

		public Object[] getArgs() {
			return args;
		}
	}
}
