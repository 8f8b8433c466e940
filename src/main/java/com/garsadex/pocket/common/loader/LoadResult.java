package com.garsadex.pocket.common.loader;

/**
 * 一次后台加载的结果：失败时 isError 为 true、errorCode 为错误码。
 */
public class LoadResult<T> {
	public boolean isError;
	public int errorCode;
	public T data;
	/** 是否来自网络（否则来自本地） */
	public boolean fromNetwork;
	/** 所在的上级目录 id */
	public long parentId;
	/** 分页时间 */
	public long pageTime;
	/** 附带的数据 */
	public T extra;
	/** 要选中的条目 */
	public Object selectedItem;
	/** 要定位的目录 id */
	public long folderId;
}
