package com.garsadex.pocket.utils;

import com.garsadex.pocket.utils.filter.ItemFilter;

import java.util.Iterator;
import java.util.List;

/**
 * 按 ItemFilter 查找、筛选列表元素。
 */
public class CollectionUtils2 {

	/**
	 * 第一个满足条件的元素，没有时为 null。
	 */
	public static <T> T findFirst(List<T> list, ItemFilter<? super T> filter) {
		int i = indexOf(list, filter);
		return i < 0 ? null : list.get(i);
	}

	/**
	 * 第一个满足条件的元素的下标，没有时为 -1。
	 */
	public static <T> int indexOf(List<T> list, ItemFilter<? super T> filter) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (filter.accept(list.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 只留下满足条件的元素（就地修改）。
	 */
	public static <T> void filter(List<T> list, ItemFilter<? super T> filter) {
		if (list == null) {
			return;
		}
		Iterator<T> it = list.iterator();
		while (it.hasNext()) {
			if (!filter.accept(it.next())) {
				it.remove();
			}
		}
	}

	/**
	 * 移除第一个满足条件的元素并返回它，没有时返回 null。
	 */
	public static <T> T removeMatching(List<T> list, ItemFilter<? super T> filter) {
		int i = indexOf(list, filter);
		return i < 0 ? null : list.remove(i);
	}
}
