/*
 * Marks whether a block shows content, is loading, or is empty.
 */
package com.garsadex.pocket.common;

/**
 * 一块内容的加载状态：正常显示、加载中、没有数据。
 */
public enum LoadStatus {
	NORMAL, LOADING_DATA, NO_DATA
}
