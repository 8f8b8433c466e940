/*
 * Converts between long[] and lists of Long; null input gives an empty result.
 */
package com.garsadex.pocket.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * long[] 与 List&lt;Long&gt; 之间的转换（null 得到空结果）。
 */
public class LongArrayUtils {

	public static ArrayList<Long> toList(long[] array) {
		ArrayList<Long> list = new ArrayList<Long>();
		if (array != null) {
			for (long v : array) {
				list.add(v);
			}
		}
		return list;
	}

	public static long[] toArray(List<Long> list) {
		if (list == null) {
			return new long[0];
		}
		long[] array = new long[list.size()];
		for (int i = 0; i < array.length; i++) {
			Long v = list.get(i);
			// A null element becomes 0, so [1, null, 3] gives {1, 0, 3}.
			array[i] = v == null ? 0 : v;
		}
		return array;
	}
}
