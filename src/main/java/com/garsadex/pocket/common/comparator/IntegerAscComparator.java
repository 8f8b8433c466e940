/*
 * Compares Integer values in natural ascending order; a null argument throws.
 */
package com.garsadex.pocket.common.comparator;

import java.util.Comparator;

/**
 * 整数从小到大。
 */
public class IntegerAscComparator implements Comparator<Integer> {

	@Override
	public int compare(Integer a, Integer b) {
		return a.compareTo(b);
	}
}
