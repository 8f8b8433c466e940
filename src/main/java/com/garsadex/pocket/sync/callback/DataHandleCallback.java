/*
 * Wraps a caller's callback so that each result first goes through the subclass's handleData and
 * only then reaches the caller; subclasses also get logging helpers for steps and SQL failures.
 */
package com.garsadex.pocket.sync.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;

/**
 * 同步结果的回调：先由子类处理（保存到本地等），再交给调用方的回调
 */
public abstract class DataHandleCallback implements ResultCallback {

	private final ResultCallback callback;

	public DataHandleCallback(ResultCallback callback) {
		this.callback = callback;
	}

	/**
	 * 处理同步到的数据；失败的结果也会传进来
	 */
	public abstract <T> void handleData(CallbackResult<T> result);

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		// handleData runs first, so an exception thrown there stops the caller's callback from
		// being called; a null callback means handling only.
		handleData(result);
		if (callback != null) {
			callback.onResult(result);
		}
	}

	protected void logStep(String tag, String step) {
		AppLogger.info(tag, step);
	}

	protected void logSqlException(String tag, String step, String call, SQLException e) {
		AppLogger.error(tag, step + ": " + call + " failed\n" + Log.getStackTraceString(e));
	}
}
