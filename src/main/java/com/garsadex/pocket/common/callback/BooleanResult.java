package com.garsadex.pocket.common.callback;

/**
 * 同步调用的结果：failed 表示是否失败，失败时 errorCode 为错误码。
 */
public class BooleanResult<T> {
	public boolean failed;
	public int errorCode;
	public T data;
}
