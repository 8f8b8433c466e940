/*
 * Compares positions with a tolerance of EPSILON degrees on each axis. Two nulls count as equal,
 * and one null counts as different.
 */
package com.garsadex.pocket.map;

import com.amap.api.maps.model.LatLng;
import com.garsadex.pocket.protobuf.PB_MapPostion;

/**
 * 坐标比较
 */
public class LatLngUtils {

	/** 小于这个差值（度，约 1 米）视为同一位置 */
	private static final double EPSILON = 1e-5;

	public static boolean isSameLocation(LatLng a, LatLng b) {
		if (a == null || b == null) {
			return a == b;
		}
		return Math.abs(a.latitude - b.latitude) < EPSILON && Math.abs(a.longitude - b.longitude) < EPSILON;
	}

	public static boolean isDifferent(PB_MapPostion a, PB_MapPostion b) {
		if (a == null || b == null) {
			return a != b;
		}
		// Different if either axis differs. For example, lat 30.000001 and 30.000009 differ by
		// 8e-6 and count as the same.
		return !same(a.lat, b.lat) || !same(a.lon, b.lon);
	}

	/**
	 * Boxed values: two nulls count as the same, a single null does not.
	 */
	private static boolean same(Double x, Double y) {
		if (x == null || y == null) {
			return x == y;
		}
		return Math.abs(x - y) < EPSILON;
	}
}
