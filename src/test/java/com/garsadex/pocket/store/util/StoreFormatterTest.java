/*
 * Exercises PriceFormatter and PeriodFormatter on amounts kept in cents. formatPrice divides by
 * 100 and drops trailing zeros. The price unit comes from an order's timeUnit when set, otherwise
 * from the product's periodTimeType extra. The period number shows only when it is a valid number
 * above one. A coupon either scales the total by a percentage or subtracts a cent amount, and the
 * total never drops below zero.
 */
package com.garsadex.pocket.store.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Prices are kept in cents and shown in yuan; the period and coupon rules the order page uses.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFormatterTest {

	/**
	 * Sets only type and num; the assertions treat num as a percentage for TYPE_DISCOUNT (85 gives
	 * 85 of 100 yuan) and as cents for TYPE_CASH (2000 is 20 yuan).
	 */
	private static Coupon coupon(int type, int num) {
		Coupon c = new Coupon();
		c.type = type;
		c.num = num;
		return c;
	}

	private static HashMap<String, String> extras(String periodTimeType, String periodTimeNum) {
		HashMap<String, String> m = new HashMap<String, String>();
		// A null argument leaves the key out entirely, so a missing extra is tested apart from one
		// holding an invalid value such as "x".
		if (periodTimeType != null) {
			m.put("periodTimeType", periodTimeType);
		}
		if (periodTimeNum != null) {
			m.put("periodTimeNum", periodTimeNum);
		}
		return m;
	}

	@Test
	public void pricesInCentsShowAsYuanWithoutTrailingZeros() {
		assertEquals("19.9", PriceFormatter.formatPrice(1990));
		assertEquals("123.45", PriceFormatter.formatPrice(12345));
		assertEquals("10", PriceFormatter.formatPrice(1000));
		// Five cents gives 0.05: the leading zero and both decimals stay, and only trailing zeros
		// are dropped, as 1000 giving "10" shows.
		assertEquals("0.05", PriceFormatter.formatPrice(5));
		assertEquals("0", PriceFormatter.formatPrice(0));
	}

	@Test
	public void priceUnitFollowsThePeriodType() {
		Context context = RuntimeEnvironment.getApplication();
		Product p = new Product();
		p.extras = extras("1", null);
		assertEquals("元/年", PriceFormatter.formatPriceUnit(p, context));
		p.extras = extras("2", null);
		assertEquals("元/月", PriceFormatter.formatPriceUnit(p, context));
		p.extras = null;
		// Null extras give no period type, so the unit is plain yuan with no per-period suffix.
		assertEquals("元", PriceFormatter.formatPriceUnit(p, context));

		// an order's own time unit wins over the product's period type
		Order order = new Order();
		p.extras = extras("1", null);
		order.timeUnit = 2;
		assertEquals("元/月", PriceFormatter.formatPriceUnit(order, p, context));
		// With timeUnit 0 the order gives no unit of its own, so the product's type 1 decides and
		// the unit is per year; with timeUnit 2 the order's value won.
		order.timeUnit = 0;
		assertEquals("元/年", PriceFormatter.formatPriceUnit(order, p, context));
	}

	@Test
	public void periodNumberIsLeftOutForOneOrMissingOrInvalid() {
		assertEquals("3", PeriodFormatter.formatPeriod(extras("1", "3")));
		assertEquals("", PeriodFormatter.formatPeriod(extras("1", "1")));
		assertEquals("", PeriodFormatter.formatPeriod(extras("1", null)));
		assertEquals("", PeriodFormatter.formatPeriod(extras("1", "x")));
		assertEquals("", PeriodFormatter.formatPeriod(null));
	}

	@Test
	public void couponsLowerTheTotalButNeverBelowZero() {
		// 八五折：100 元 → 85 元
		assertEquals("85", PeriodFormatter.formatTotalPrice(10000, coupon(Coupon.TYPE_DISCOUNT, 85)));
		// 现金券 20 元：99.9 元 → 79.9 元
		assertEquals("79.9", PeriodFormatter.formatTotalPrice(9990, coupon(Coupon.TYPE_CASH, 2000)));
		// 现金券大于总价时为 0
		assertEquals("0", PeriodFormatter.formatTotalPrice(1500, coupon(Coupon.TYPE_CASH, 2000)));
		// 不用券
		assertEquals("15", PeriodFormatter.formatTotalPrice(1500, Coupon.NONE));
		assertEquals("15", PeriodFormatter.formatTotalPrice(1500, null));
	}
}
