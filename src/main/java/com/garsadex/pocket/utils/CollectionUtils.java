package com.garsadex.pocket.utils;

import android.app.Activity;
import android.widget.ListView;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 集合与列表下标的常用判断。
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
		int end = listView.getAdapter().getCount() - listView.getFooterViewsCount();
		return position >= first && position < end;
	}

	/**
	 * 界面是否还在（没有结束、没有销毁）。
	 */
	public static boolean isAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
