package com.garsadex.pocket.store.util;

import android.content.Context;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.entity.Product;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 商店价格的显示：价格以分为单位保存，显示为元，去掉末尾的零（1990 为 "19.9"，1000 为 "10"）
 */
public class PriceFormatter {

	public static String formatPrice(long cents) {
		BigDecimal yuan = BigDecimal.valueOf(cents).movePointLeft(2).stripTrailingZeros();
		if (yuan.scale() < 0) {
			yuan = yuan.setScale(0);
		}
		return yuan.toPlainString();
	}

	/**
	 * 价格的单位："元/年"、"元/月"（按产品的 periodTimeType：1 按年，2 按月），其它为 "元"
	 */
	public static String formatPriceUnit(Product product, Context context) {
		String unit = "";
		HashMap<String, String> extras = product == null ? null : product.getExtras();
		if (extras != null) {
			String type = extras.get("periodTimeType");
			if ("1".equals(type)) {
				unit = context.getString(R.string.year);
			} else if ("2".equals(type)) {
				unit = context.getString(R.string.store_month);
			}
		}
		String yuan = context.getString(R.string.yuan_name);
		return unit.length() == 0 ? yuan : yuan + "/" + unit;
	}
}
