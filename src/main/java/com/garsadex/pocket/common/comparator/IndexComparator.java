/*
 * Orders Integer indices from largest to smallest by reversing their natural order.
 */
package com.garsadex.pocket.common.comparator;

import java.util.Comparator;

/**
 * 下标从大到小排：按这个顺序逐个删除时，前面的删除不会移动后面要删的位置。
 */
public class IndexComparator implements Comparator<Integer> {

	@Override
	public int compare(Integer a, Integer b) {
		return b.compareTo(a);
	}
}
