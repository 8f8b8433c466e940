/*
 * Combines two kinds of account state. The new-order flag is read and written through blocking
 * StoreService.call requests. The store entry notice flag and the invoice details are kept in the
 * application's preferences, with the details stored as Gson JSON. One save method serves both
 * invoice kinds: the runtime class picks which of two keys receives the JSON, and the matching
 * getter reads it back through read.
 */
package com.garsadex.pocket.store.service;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.InvoiceDetailBase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 企业账户：新订单标记、商店入口的提醒标记，以及本地保存的开票信息
 */
public class StoreAccountService {

	private static final String TAG = "StoreAccountService";
	private static final String KEY_STORE_NOTIFY = "store_notify_flag";
	private static final String KEY_INVOICE_DETAIL = "store_invoice_detail";
	private static final String KEY_DOMAIN_INFO = "store_domain_info";

	/**
	 * 企业是否有未看过的新订单（向服务端查询，在后台线程调用）；查询失败时为 false
	 */
	public static boolean hasNewOrder() {
		StoreService.Reply r = StoreService.call("hasNewOrder", new JsonObject());
		// Only a successful reply whose data is a JSON primitive counts; data that is missing,
		// null, an object or an array gives false.
		return r.success && r.data != null && r.data.isJsonPrimitive() && r.data.getAsBoolean();
	}

	/**
	 * 设置新订单标记（看过购买历史后置为 false；在后台线程调用）
	 */
	public static void setNewOrderFlag(boolean hasNew) {
		JsonObject body = new JsonObject();
		body.addProperty("flag", hasNew);
		StoreService.Reply r = StoreService.call("setNewOrderFlag", body);
		// A failed update is only logged; the caller gets no signal.
		if (!r.success) {
			AppLogger.log(TAG, "setNewOrderFlag failed: " + r.errorCode);
		}
	}

	/**
	 * 商店入口上的提醒标记（进过商店后清除）
	 */
	public static void setStoreNotifyFlag(boolean show) {
		MoaApplication.getInstance().getPreferences().saveBoolean(KEY_STORE_NOTIFY, show);
	}

	/**
	 * 本地保存的普通发票信息，没有时为 null
	 */
	public static InvoiceDetail getInvoiceDetail() {
		return read(KEY_INVOICE_DETAIL, InvoiceDetail.class);
	}

	/**
	 * 本地保存的增值税发票企业信息，没有时为 null
	 */
	public static DomainInfo getDomainInfo() {
		return read(KEY_DOMAIN_INFO, DomainInfo.class);
	}

	/**
	 * 在本地保存开票信息（普通发票或增值税发票的企业信息）
	 */
	public static void saveInvoiceDetail(InvoiceDetailBase detail) {
		// Any detail that is not a DomainInfo is stored under the ordinary invoice key.
		String key = detail instanceof DomainInfo ? KEY_DOMAIN_INFO : KEY_INVOICE_DETAIL;
		MoaApplication.getInstance().getPreferences().saveString(key, new Gson().toJson(detail));
	}

	private static <T> T read(String key, Class<T> type) {
		String json = MoaApplication.getInstance().getPreferences().getString(key);
		// Nothing saved yet reads as null; a stored value that Gson can't parse is logged and also
		// reads as null.
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new Gson().fromJson(json, type);
		} catch (RuntimeException e) {
			AppLogger.error(TAG, e);
			return null;
		}
	}
}
