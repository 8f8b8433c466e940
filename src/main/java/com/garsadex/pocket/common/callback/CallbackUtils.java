/*
 * Central factory for CallbackResult objects. Error helpers set isError and a fixed code, success
 * helpers fill data or nothing, and every path goes through deliver, so a null callback is
 * silently skipped. Codes below zero are raised locally; positive codes are network failures.
 */
package com.garsadex.pocket.common.callback;

import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;

/**
 * 构造并投递 CallbackResult：成功带数据，失败带错误码（错误码的文字见 ErrorHandler）。
 */
public class CallbackUtils {

	/** 网络连接失败 */
	public static final int CODE_CONNECT = 2;
	/** 网络请求异常（发送或接收失败） */
	public static final int CODE_NET_EXCEPTION = 4;
	/** 当前无网络 */
	public static final int CODE_NO_NET = 9;
	/** 本地程序异常 */
	public static final int CODE_EXCEPTION = -1;
	/** 本地数据库异常 */
	public static final int CODE_SQL = -2;
	/** 服务器返回的数据无效 */
	public static final int CODE_INVALID_RESPONSE = -3;
	/** 读取服务器返回的数据流失败 */
	public static final int CODE_IO = -4;
	/** 请求参数无效 */
	public static final int CODE_INVALID_PARAM = -5;

	/**
	 * Only isError and errorCode are set; data, list and message stay at their defaults.
	 */
	private static <T> CallbackResult<T> errorResult(int errorCode) {
		CallbackResult<T> result = new CallbackResult<T>();
		result.isError = true;
		result.errorCode = errorCode;
		return result;
	}

	public static <T> CallbackResult<T> sqlExceptionResult() {
		return errorResult(CODE_SQL);
	}

	public static <T> CallbackResult<T> netExceptionResult() {
		return errorResult(CODE_NET_EXCEPTION);
	}

	public static <T> CallbackResult<T> invalidResult() {
		return errorResult(CODE_INVALID_PARAM);
	}

	public static <T> CallbackResult<T> exceptionResult() {
		return errorResult(CODE_EXCEPTION);
	}

	public static void errorCallback(ResultCallback callback, int errorCode) {
		deliver(callback, errorResult(errorCode));
	}

	/**
	 * 把错误码写进已有的结果对象再投递（保留其中已填的数据）。
	 */
	public static <T> void errorCallback(ResultCallback callback, CallbackResult<T> result, int errorCode) {
		// A null result is replaced by a fresh one, so callers can pass whatever they have. A
		// non-null result keeps its data and list.
		if (result == null) {
			result = new CallbackResult<T>();
		}
		result.isError = true;
		result.errorCode = errorCode;
		deliver(callback, result);
	}

	public static void sqlExceptionErrorCallback(ResultCallback callback) {
		errorCallback(callback, CODE_SQL);
	}

	public static void netExceptionErrorCallback(ResultCallback callback) {
		errorCallback(callback, CODE_NET_EXCEPTION);
	}

	public static void noNetErrorCallback(ResultCallback callback) {
		errorCallback(callback, CODE_NO_NET);
	}

	public static void connectErrorCallback(ResultCallback callback) {
		errorCallback(callback, CODE_CONNECT);
	}

	public static void invalidResponseCallback(ResultCallback callback) {
		errorCallback(callback, CODE_INVALID_RESPONSE);
	}

	/**
	 * Reports the same CODE_INVALID_RESPONSE (-3) as invalidResponseCallback, so a receiver cannot
	 * tell the two apart.
	 */
	public static void moaResultByteArrayInputStreamErrorCallback(ResultCallback callback) {
		errorCallback(callback, CODE_INVALID_RESPONSE);
	}

	public static void ioErrorCallback(ResultCallback callback) {
		errorCallback(callback, CODE_IO);
	}

	public static void exceptionCallback(ResultCallback callback) {
		errorCallback(callback, CODE_EXCEPTION);
	}

	public static <T> void successCallback(ResultCallback callback, T data) {
		CallbackResult<T> result = new CallbackResult<T>();
		result.data = data;
		deliver(callback, result);
	}

	/**
	 * A success with isError false and data null. empty is left false, so receivers must check
	 * data themselves.
	 */
	public static void successNoDataCallback(ResultCallback callback) {
		deliver(callback, new CallbackResult<Object>());
	}

	/**
	 * Single delivery point: a null callback drops the result, and onResult runs on the calling
	 * thread.
	 */
	private static <T> void deliver(ResultCallback callback, CallbackResult<T> result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
