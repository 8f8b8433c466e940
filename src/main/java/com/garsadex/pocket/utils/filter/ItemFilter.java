/*
 * Decides for one element whether it passes; implementations return true to keep it.
 */
package com.garsadex.pocket.utils.filter;

/**
 * 列表元素的筛选条件。
 */
public interface ItemFilter<T> {
	boolean accept(T item);
}
