/*
 * Provides null-tolerant emptiness and index checks, a ListView position check that skips headers
 * and footers, and an Activity liveness test. It also searches, filters and removes list elements
 * with an ItemFilter. findFirst and removeMatching both take their index from indexOf, so they act
 * only on the first accepted element.
 */
package com.garsadex.pocket.utils;

import android.app.Activity;
import android.widget.ListView;

import com.garsadex.pocket.utils.filter.ItemFilter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 集合与列表下标的常用判断。
 * 按 ItemFilter 查找、筛选列表元素。
 */
public class CollectionUtils {

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}

	/**
	 * index 是否是 list 里的一个有效下标。
	 */
	public static boolean isValidIndex(List<?> list, int index) {
		return list != null && index >= 0 && index < list.size();
	}

	/**
	 * 列表点击的 position 是否落在数据行上（不是表头、表尾）。
	 */
	public static boolean isValidPosition(int position, ListView listView) {
		if (listView == null || listView.getAdapter() == null) {
			return false;
		}
		int first = listView.getHeaderViewsCount();
		// Once headers or footers are added, the adapter count includes them. For example, 1
		// header, 10 rows and 1 footer give a count of 12, so the valid positions are 1 through
		// 10.
		int end = listView.getAdapter().getCount() - listView.getFooterViewsCount();
		return position >= first && position < end;
	}

	/**
	 * 界面是否还在（没有结束、没有销毁）。
	 */
	public static boolean isAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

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
				// A null list gives -1. Otherwise the filter is called on each element in order
				// until one is accepted.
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
				// Removing through the iterator avoids ConcurrentModificationException; the list
				// must support remove.
				it.remove();
			}
		}
	}

	/**
	 * 移除第一个满足条件的元素并返回它，没有时返回 null。
	 */
	public static <T> T removeMatching(List<T> list, ItemFilter<? super T> filter) {
		int i = indexOf(list, filter);
		// Because i is an int, this calls remove(int) and returns the removed element, rather than
		// removing by equality.
		return i < 0 ? null : list.remove(i);
	}
}
