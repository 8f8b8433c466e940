/*
 * Turns store prices and units into display text, and builds invoice confirmation dialogs from
 * saved invoice details. Prices are held in cents and converted with BigDecimal so the decimals
 * stay exact. Units come from string resources, chosen by a period type code on the order or in
 * the product's extras. Both dialog builders end with appendReceiver, which adds the receiver,
 * phone and address lines.
 */
package com.garsadex.pocket.store.util;

import android.content.Context;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.widget.DomainInfoDialog;
import com.garsadex.pocket.store.widget.InvoiceDetailDialog;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 商店价格的显示：价格以分为单位保存，显示为元，去掉末尾的零（1990 为 "19.9"，1000 为 "10"）
 */
public class PriceFormatter {

	public static String formatPrice(long cents) {
		// movePointLeft gives exact yuan, and stripTrailingZeros drops zeros from the fraction.
		// Example: 1990 becomes 19.90, then 19.9.
		BigDecimal yuan = BigDecimal.valueOf(cents).movePointLeft(2).stripTrailingZeros();
		// Example: 1000 becomes 10.00, strips to 1E+1 with scale -1, and setScale(0) turns it back
		// into 10 with no fraction.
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
		// A null product or missing extras gives the bare yuan unit.
		HashMap<String, String> extras = product == null ? null : product.getExtras();
		if (extras != null) {
			String type = extras.get("periodTimeType");
			// The codes are compared as strings, so only "1" and "2" match; values such as "01"
			// fall through to no period.
			if ("1".equals(type)) {
				unit = context.getString(R.string.year);
			} else if ("2".equals(type)) {
				unit = context.getString(R.string.store_month);
			}
		}
		String yuan = context.getString(R.string.yuan_name);
		// The result is the yuan string alone, or yuan, a slash and the period name.
		return unit.length() == 0 ? yuan : yuan + "/" + unit;
	}

	/**
	 * 订单价格的单位：订单记了购买时长的单位（1 年，2 月）时按它，否则按产品
	 */
	public static String formatPriceUnit(Order order, Product product, Context context) {
		// A null order, or any time unit other than 1 or 2, falls back to the product-based unit.
		int timeUnit = order == null ? 0 : order.getTimeUnit();
		if (timeUnit == 1 || timeUnit == 2) {
			return context.getString(R.string.yuan_name) + "/" + formatTimeUnit(timeUnit, context);
		}
		return formatPriceUnit(product, context);
	}

	/**
	 * 购买时长的单位：1 为"年"，2 为"月"，其它为空
	 */
	public static String formatTimeUnit(int timeUnit, Context context) {
		if (timeUnit == 1) {
			return context.getString(R.string.year);
		} else if (timeUnit == 2) {
			return context.getString(R.string.store_month);
		}
		return "";
	}

	/**
	 * 产品大类的名称：1 个人服务，2 企业服务，其它为空
	 */
	public static String getTypeName(Context context, int type) {
		if (type == 1) {
			return context.getString(R.string.store_type_personal);
		} else if (type == 2) {
			return context.getString(R.string.store_type_enterprise);
		}
		return "";
	}

	/**
	 * 确认普通发票开票信息的对话框
	 */
	public static InvoiceDetailDialog createInvoiceDetailDialog(Context context, InvoiceDetail detail) {
		StringBuilder sb = new StringBuilder();
		// StringBuilder appends a null field as the text null; detail itself must not be null.
		sb.append(context.getString(R.string.store_invoice_title_hint)).append("：").append(detail.title).append('\n');
		appendReceiver(context, sb, detail.receiver, detail.phone, detail.address);
		return new InvoiceDetailDialog(context, sb.toString());
	}

	/**
	 * 确认增值税发票企业信息的对话框
	 */
	public static DomainInfoDialog createDomainInfoDialog(Context context, DomainInfo info) {
		StringBuilder sb = new StringBuilder();
		// Lines follow a fixed order: company, tax number, bank, account, then the receiver
		// details, each label followed by a full-width colon.
		sb.append(context.getString(R.string.store_invoice_company_hint)).append("：").append(info.companyName).append('\n');
		sb.append(context.getString(R.string.store_invoice_tax_number_hint)).append("：").append(info.taxNumber).append('\n');
		sb.append(context.getString(R.string.store_invoice_bank_hint)).append("：").append(info.bank).append('\n');
		sb.append(context.getString(R.string.store_invoice_bank_account_hint)).append("：").append(info.bankAccount).append('\n');
		appendReceiver(context, sb, info.receiver, info.phone, info.address);
		return new DomainInfoDialog(context, sb.toString());
	}

	private static void appendReceiver(Context context, StringBuilder sb, String receiver, String phone, String address) {
		sb.append(context.getString(R.string.store_invoice_receiver_hint)).append("：").append(receiver).append('\n');
		sb.append(context.getString(R.string.store_invoice_phone_hint)).append("：").append(phone).append('\n');
		// The address line ends without a newline, so the text has no trailing line break.
		sb.append(context.getString(R.string.store_invoice_address_hint)).append("：").append(address);
	}
}
