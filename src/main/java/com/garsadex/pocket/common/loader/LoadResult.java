package com.garsadex.pocket.common.loader;

/**
 * 一次后台加载的结果：失败时 isError 为 true、errorCode 为错误码。
 */
public class LoadResult<T> {
	public boolean isError;
	public int errorCode;
	public T data;
}
