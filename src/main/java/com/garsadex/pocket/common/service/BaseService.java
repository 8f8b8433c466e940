/*
 * Static helpers for service subclasses. They write log lines tagged with the service name in the
 * form "[method] ...", guard against a null callback, and provide runAsync, which hands work to
 * one shared cached thread pool.
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 各业务 Service 的基类：统一格式的调用日志，以及后台执行。
 */
public class BaseService {

	/**
	 * A cached pool reuses idle threads and creates new ones on demand, so the number of tasks
	 * running at once has no fixed limit.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/**
	 * 进入一个方法：记下服务名、方法名和参数。
	 */
	protected static void logStart(String service, String method, String params) {
		AppLogger.info(service, "[" + method + "] start " + params);
	}

	protected static void logResult(String service, String method, Object result) {
		AppLogger.info(service, "[" + method + "] result " + result);
	}

	/**
	 * 一次下层调用（call）的结果。
	 */
	protected static void logResult(String service, String method, String call, ResultCallback.CallbackResult<?> result) {
		AppLogger.info(service, "[" + method + "] " + call + " -> " + result);
	}

	/**
	 * 下层调用（call）返回了错误码。
	 */
	protected static void logError(String service, String method, String call, int errorCode) {
		AppLogger.error(service, "[" + method + "] " + call + " failed, errorCode=" + errorCode);
	}

	/**
	 * 下层调用（call）抛出了异常。
	 */
	protected static void logException(String service, String method, String call, Exception e) {
		AppLogger.error("[" + service + "." + method + "] " + call, e);
	}

	protected static void logException(Exception e) {
		AppLogger.error("BaseService", e);
	}

	/**
	 * 没有回调时记日志并返回 true（调用方随即返回）。
	 */
	protected static boolean nullCallback(ResultCallback callback) {
		// Lets a caller write if (nullCallback(cb)) return; and leaves one warning in the log for
		// each such call.
		if (callback == null) {
			AppLogger.warn("BaseService", "callback is null");
			return true;
		}
		return false;
	}

	/**
	 * 在后台执行；出现未捕获的异常时以异常错误回调 callback（可为 null）。
	 */
	protected static void runAsync(final Runnable task, final ResultCallback callback) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				// Only RuntimeException is caught, so an Error still escapes the task. On a caught
				// exception, callback receives CallbackUtils' exception result.
				try {
					task.run();
				} catch (RuntimeException e) {
					AppLogger.error("BaseService", e);
					CallbackUtils.exceptionCallback(callback);
				}
			}
		});
	}
}
