/*
 * Callback contract for async requests. CallbackUtils builds and delivers these results, and
 * DataResult and RequestAsyncResult extend CallbackResult. toString lists every field except
 * empty, for logging.
 */
package com.garsadex.pocket.common.callback;

import java.util.List;

/**
 * 异步请求的结果回调：成功时 isError 为 false、data/list 带回数据；失败时 isError 为 true、errorCode 为错误码。
 */
public interface ResultCallback {

	<T> void onResult(CallbackResult<T> result);

	/**
	 * 一次请求的结果。
	 */
	class CallbackResult<T> {
		public boolean isError;
		public int errorCode;
		public String message;
		/** 请求成功但没有数据 */
		public boolean empty;
		public T data;
		public List<T> list;

		@Override
		public String toString() {
			return "CallbackResult{isError=" + isError + ", errorCode=" + errorCode + ", message=" + message
					+ ", data=" + data + ", list=" + list + "}";
		}
	}
}
