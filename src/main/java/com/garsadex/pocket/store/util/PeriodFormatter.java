/*
 * Formats purchase periods and coupon-adjusted totals for display; totals are computed in cents
 * and passed to PriceFormatter.formatPrice.
 */
package com.garsadex.pocket.store.util;

import com.garsadex.pocket.store.entity.Coupon;

import java.util.Map;

/**
 * 购买时长与总价的显示
 */
public class PeriodFormatter {

	/**
	 * 产品的起购时长（periodTimeNum）：为 1、为空或无效时为空串（即 "元/年"），否则为该数字（"元/3年"）
	 */
	public static String formatPeriod(Map<String, String> extras) {
		if (extras == null) {
			return "";
		}
		String num = extras.get("periodTimeNum");
		if (num == null) {
			return "";
		}
		try {
			// Surrounding spaces are trimmed, and zero or negative values are treated like 1.
			// Example: " 3 " gives "3", and "0" gives "".
			int n = Integer.parseInt(num.trim());
			return n <= 1 ? "" : String.valueOf(n);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * 用券后的总价（元）：折扣券按 num/100 打折（85 为八五折，四舍五入到分），现金券减去 num 分，
	 * 不低于 0；coupon 为 null 或 Coupon.NONE 时为原价
	 */
	public static String formatTotalPrice(long total, Coupon coupon) {
		return PriceFormatter.formatPrice(applyCoupon(total, coupon));
	}

	/**
	 * 用券后的总价（分）
	 */
	private static long applyCoupon(long total, Coupon coupon) {
		if (coupon == null || coupon == Coupon.NONE) {
			return total;
		}
		// The result starts as the total, so a coupon of any other type leaves it unchanged.
		long result = total;
		if (coupon.type == Coupon.TYPE_DISCOUNT) {
			// Adding 50 before dividing rounds half up for non-negative totals. Example: 1990
			// cents with num 85 gives (169150 + 50) / 100 = 1692.
			result = (total * coupon.num + 50) / 100;
		} else if (coupon.type == Coupon.TYPE_CASH) {
			result = total - coupon.num;
		}
		// Example: a 500-cent cash coupon on 300 gives -200, which is clamped to 0.
		return result < 0 ? 0 : result;
	}
}
