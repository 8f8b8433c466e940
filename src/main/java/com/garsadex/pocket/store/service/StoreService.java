/*
 * Sends every store request as JSON through one proxy path, store.action?method=X, and turns the
 * reply into typed callbacks. Asynchronous methods go through request or run, which start a new
 * thread for each call. That thread performs the blocking call, decodes data with Gson and invokes
 * the callback. The one exception is a locally cached service in fetchServiceInfo, which is
 * answered on the caller's thread. Three pieces of static state are shared across threads: the
 * module cache, the services map, and the coupon list that getLatestCoupon reads.
 */
package com.garsadex.pocket.store.service;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.vo.StartImageRequest;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.ExpressInfo;
import com.garsadex.pocket.store.entity.Invoice;
import com.garsadex.pocket.store.entity.InvoiceDetailBase;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductConfig;
import com.garsadex.pocket.store.entity.ProductListResult;
import com.garsadex.pocket.store.entity.ProfessionStorePara;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.ConfigureModuleMapper;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayBlessVo;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商店服务：产品、在用服务、优惠券、下单，以及各增值服务模块的开通状态。
 * 请求以JSON经服务端的 store.action?method=X 发出，在后台线程执行，回调也在后台线程上。
 * 模块状态只来自服务端的应答：未查询到的模块一律视为未开通。
 */
public class StoreService {

	private static final String TAG = "StoreService";
	/** 应答不是成功时的错误码 */
	public static final int ERROR_FAILED = -2;

	private static final Gson gson = new Gson();

	/** 已知的模块开通状态 */
	public static final ConfigureCache cache = new ConfigureCache();

	/** 在用服务（在用服务列表与服务信息取回的），按产品 id */
	private static final Map<String, ServerItemInfo> services = new HashMap<String, ServerItemInfo>();

	/** 本地保存的优惠券（最近一次从服务端取得的） */
	private static final List<Coupon> coupons = new ArrayList<Coupon>();

	/**
	 * Maps modules to their last known state; every access is synchronized on the cache, so
	 * request threads and callers can read and write it at once.
	 */
	public static class ConfigureCache {
		private final Map<ConfigureModule, ConfigureItem> items = new HashMap<ConfigureModule, ConfigureItem>();

		/**
		 * 记下一个模块的状态；module 为空时不记。related 为同一应答中的其它模块
		 */
		public synchronized void put(ConfigureModule module, ConfigureItem item, List<ConfigureItem> related) {
			// A null item leaves any earlier entry for the module in place instead of removing it.
			if (module != null && item != null) {
				items.put(module, item);
			}
			// Related items are stored after the main one, so a related entry that names the same
			// module overwrites it; items whose name the mapper doesn't know are dropped.
			if (related != null) {
				for (ConfigureItem r : related) {
					ConfigureModule m = ConfigureModuleMapper.getModuleByName(r.module);
					if (m != null) {
						items.put(m, r);
					}
				}
			}
		}

		public synchronized ConfigureItem get(ConfigureModule module) {
			// A null module reads as unknown, which isModuleEnabled treats as not enabled.
			return module == null ? null : items.get(module);
		}

		public synchronized void clear() {
			items.clear();
		}
	}

	/**
	 * 优惠券分页条件：gainedTime 为上一页最后一张（已失效的）优惠券的领取时间，pageSize 为每页张数
	 */
	public static class CouponQuery {
		public long gainedTime;
		public int pageSize;
	}

	/** 一次请求的应答 */
	static class Reply {
		/**
		 * success is true only when the server body said so. errorCode is set on every failure,
		 * from the transport, the body's code or ERROR_FAILED. data is the raw element and may be
		 * absent or JSON null.
		 */
		boolean success;
		int errorCode;
		String msg;
		JsonElement data;
	}

	// ---- 模块开通状态 ----

	/**
	 * 模块是否已开通；未查询到（或查询失败）的模块为未开通
	 */
	public static boolean isModuleEnabled(ConfigureModule module) {
		ConfigureItem item = cache.get(module);
		return item != null && item.enabled;
	}

	public static ConfigureItem getConfigureItem(ConfigureModule module) {
		return cache.get(module);
	}

	/**
	 * 向服务端查询模块状态并记下；callback 可为 null
	 */
	public static void queryConfigure(final ConfigureModule module, final ResultCallback2<ConfigureItem> callback) {
		run(new Runnable() {
			@Override
			public void run() {
				JsonObject body = new JsonObject();
				// The module is sent under its server name from ConfigureModuleMapper.
				body.addProperty("module", ConfigureModuleMapper.getNameByModule(module));
				Reply r = call("queryConfigure", body);
				// On failure the cache keeps whatever it already had for the module.
				if (!r.success) {
					if (callback != null) {
						callback.onFailure(r.errorCode);
					}
					return;
				}
				// Data that isn't a JSON object yields a null item. The cache ignores it, but the
				// callback still gets a success with a null item and an empty list.
				ConfigureItem item = r.data != null && r.data.isJsonObject() ? gson.fromJson(r.data, ConfigureItem.class) : null;
				cache.put(module, item, null);
				if (callback != null) {
					List<ConfigureItem> all = new ArrayList<ConfigureItem>();
					if (item != null) {
						all.add(item);
					}
					callback.onSuccess(item, all);
				}
			}
		});
	}

	/**
	 * 开或关一个已购的增值服务
	 */
	public static void updateProfessionStatus(final ProfessionStorePara para, final ResultCallback2<ProfessionStorePara> callback) {
		run(new Runnable() {
			@Override
			public void run() {
				// The parameter object is serialized whole as the body. callback must not be null,
				// since both outcomes call it; on success it gets back the same para object and no
				// list.
				Reply r = call("updateProfessionStatus", gson.toJsonTree(para).getAsJsonObject());
				if (r.success) {
					callback.onSuccess(para, null);
				} else {
					callback.onFailure(r.errorCode);
				}
			}
		});
	}

	// ---- 产品与在用服务 ----

	public static void fetchProduct(String productId, StoreCallback<Product> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("productId", productId);
		request("fetchProduct", body, Product.class, callback);
	}

	public static void fetchProductById(String uid, String productId, StoreCallback<Product> callback) {
		// Same server method as fetchProduct, with the user id added to the body.
		JsonObject body = new JsonObject();
		body.addProperty("uid", uid);
		body.addProperty("productId", productId);
		request("fetchProduct", body, Product.class, callback);
	}

	/**
	 * 某产品的服务信息；onlyLocal 时用本地记下的（在用服务列表或之前的请求取回的），本地没有时才向服务端取
	 */
	public static void fetchServiceInfo(final String productId, final StoreCallback<ServerItemInfo> callback, boolean onlyLocal) {
		// On a cache hit the callback runs at once on the calling thread while the services lock
		// is held, and no request is made.
		if (onlyLocal) {
			synchronized (services) {
				if (services.containsKey(productId)) {
					callback.onSuccess(services.get(productId));
					return;
				}
			}
		}
		JsonObject body = new JsonObject();
		body.addProperty("productId", productId);
		request("fetchServiceInfo", body, ServerItemInfo.class, new StoreCallback<ServerItemInfo>() {
			@Override
			public void onSuccess(ServerItemInfo data) {
				// The fetched item is cached before the caller sees it, so a later onlyLocal call
				// can be served locally; items without a product id are not cached.
				remember(data);
				callback.onSuccess(data);
			}

			@Override
			public void onError(int errorCode, String message) {
				callback.onError(errorCode, message);
			}
		});
	}

	public static void fetchServiceInfoByType(Context context, String productType, StoreCallback<ServerItemInfo> callback) {
		// Unlike fetchServiceInfo, this reply is not put in the services cache.
		JsonObject body = new JsonObject();
		body.addProperty("productType", productType);
		request("fetchServiceInfo", body, ServerItemInfo.class, callback);
	}

	/**
	 * 商店在售的全部产品
	 */
	public static void getProducts(StoreCallback<List<Product>> callback) {
		// The anonymous TypeToken subclass keeps the generic List<Product> type, so Gson builds
		// Product elements rather than maps.
		request("getProducts", new JsonObject(), new TypeToken<List<Product>>() {
		}.getType(), callback);
	}

	/**
	 * 企业的购买历史（订单），最新的在前
	 */
	public static void getOrders(StoreCallback<List<Order>> callback) {
		request("getOrders", new JsonObject(), new TypeToken<List<Order>>() {
		}.getType(), callback);
	}

	/**
	 * 设置一个已购功能的开关状态（functionName 如 "signatureForApproval"，status 1 为开启）
	 */
	public static void setFunctionStatus(String functionName, int status, StoreCallback<Boolean> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("functionName", functionName);
		body.addProperty("status", status);
		request("setFunctionStatus", body, Boolean.class, callback);
	}

	/**
	 * 网页应用可选的预置图标
	 */
	public static void getWebAppIcons(StoreCallback<List<ImJsonParser.ImPictureOrFile>> callback) {
		request("getWebAppIcons", new JsonObject(), new TypeToken<List<ImJsonParser.ImPictureOrFile>>() {
		}.getType(), callback);
	}

	public static void fetchProductConfigs(String functionName, StoreCallback<List<ProductConfig>> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("functionName", functionName);
		request("fetchProductConfigs", body, new TypeToken<List<ProductConfig>>() {
		}.getType(), callback);
	}

	public static void getProductsInUse(String lastId, int count, final StoreCallback<ProductListResult> callback) {
		JsonObject body = new JsonObject();
		// Paging uses the last item id of the previous page plus a count; each returned item is
		// cached by product id before the callback runs.
		body.addProperty("lastId", lastId);
		body.addProperty("count", count);
		request("getProductsInUse", body, ProductListResult.class, new StoreCallback<ProductListResult>() {
			@Override
			public void onSuccess(ProductListResult data) {
				if (data != null && data.items != null) {
					for (ServerItemInfo item : data.items) {
						remember(item);
					}
				}
				callback.onSuccess(data);
			}

			@Override
			public void onError(int errorCode, String message) {
				callback.onError(errorCode, message);
			}
		});
	}

	/** 记下在用服务，按产品 id */
	private static void remember(ServerItemInfo item) {
		// Items without a product or product id are skipped; a later item with the same id
		// replaces the earlier one.
		if (item != null && item.product != null && item.product.productId != null) {
			synchronized (services) {
				services.put(item.product.productId, item);
			}
		}
	}

	/**
	 * 有导出权限的员工 id（exportType：1 任务导出，2 报销导出）；只有 1 表示全体员工
	 */
	public static void fetchExportStaffs(int exportType, StoreCallback<List<Long>> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("exportType", exportType);
		request("fetchExportStaffs", body, new TypeToken<List<Long>>() {
		}.getType(), callback);
	}

	public static void saveExportStaffs(int exportType, List<Long> staffIds, StoreCallback<Boolean> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("exportType", exportType);
		// Staff ids are sent as a JSON array.
		body.add("staffIds", gson.toJsonTree(staffIds));
		request("saveExportStaffs", body, Boolean.class, callback);
	}

	/**
	 * 生日祝福语（预设的与自己添加的）
	 */
	public static void fetchBlessTemplates(StoreCallback<List<BirthdayBlessVo>> callback) {
		request("fetchBlessTemplates", new JsonObject(), new TypeToken<List<BirthdayBlessVo>>() {
		}.getType(), callback);
	}

	public static void saveBlessTemplates(List<BirthdayBlessVo> templates, StoreCallback<Boolean> callback) {
		JsonObject body = new JsonObject();
		body.add("templates", gson.toJsonTree(templates));
		request("saveBlessTemplates", body, Boolean.class, callback);
	}

	// ---- 启动屏 ----

	/**
	 * 提交企业启动屏（图片附件已上传好）；成功时没有数据
	 */
	public static void uploadStartImage(final StartImageRequest startImage, final ResultCallback callback) {
		run(new Runnable() {
			@Override
			public void run() {
				// As in updateProfessionStatus, the request object is serialized whole as the
				// body.
				Reply r = call("uploadStartImage", gson.toJsonTree(startImage).getAsJsonObject());
				if (r.success) {
					CallbackUtils.successNoDataCallback(callback);
				} else {
					CallbackUtils.errorCallback(callback, r.errorCode);
				}
			}
		});
	}

	// ---- 优惠券 ----

	/**
	 * 取优惠券；query 为 null 时取第一页，并把它存为本地的优惠券（getLatestCoupon 从中挑选）。
	 * includeInvalid 为 false 时只取可用的
	 */
	public static void getCoupons(final CouponQuery query, final StoreCallback<List<Coupon>> callback, boolean includeInvalid) {
		// When a query is given, its paging fields become the body and includeInvalid is added to
		// them.
		JsonObject body = query == null ? new JsonObject() : gson.toJsonTree(query).getAsJsonObject();
		body.addProperty("includeInvalid", includeInvalid);
		request("getCoupons", body, new TypeToken<List<Coupon>>() {
		}.getType(), new StoreCallback<List<Coupon>>() {
			@Override
			public void onSuccess(List<Coupon> data) {
				// Only a first-page reply replaces the local list, and later pages pass through
				// untouched; a null data list leaves the local list empty.
				if (query == null) {
					synchronized (coupons) {
						coupons.clear();
						if (data != null) {
							coupons.addAll(data);
						}
					}
				}
				callback.onSuccess(data);
			}

			@Override
			public void onError(int errorCode, String message) {
				callback.onError(errorCode, message);
			}
		});
	}

	/**
	 * 本地保存的可用优惠券中最晚到期的一张；本地没有可用的时先向服务端取第一页（会阻塞，在后台线程调用）；
	 * 都没有时为 null
	 */
	public static Coupon getLatestCoupon() {
		// Local coupons are used first. The server is asked only when none of them is valid, and
		// that request leaves invalid coupons out.
		Coupon latest = latestLocalCoupon();
		if (latest == null) {
			JsonObject body = new JsonObject();
			body.addProperty("includeInvalid", false);
			Reply r = call("getCoupons", body);
			// A failed or non-array reply leaves the local list as it was, and the method then
			// returns null.
			if (r.success && r.data != null && r.data.isJsonArray()) {
				List<Coupon> data = gson.fromJson(r.data, new TypeToken<List<Coupon>>() {
				}.getType());
				synchronized (coupons) {
					coupons.clear();
					coupons.addAll(data);
				}
				latest = latestLocalCoupon();
			}
		}
		return latest;
	}

	private static Coupon latestLocalCoupon() {
		Coupon latest = null;
		synchronized (coupons) {
			for (Coupon c : coupons) {
				// Strict greater-than keeps the first of several valid coupons with the same end
				// time. Example: valid coupons ending at 100, 300 and 300 give the first one
				// ending at 300.
				if (c.isValid() && (latest == null || c.endTime > latest.endTime)) {
					latest = c;
				}
			}
		}
		return latest;
	}

	/**
	 * 下单成功后在本地把优惠券标为已用
	 */
	public static void markCouponUsed(String couponId) throws SQLException {
		synchronized (coupons) {
			// Every coupon with a matching id is marked, and a null couponId matches none; only
			// the local copy changes, with no server call.
			for (Coupon c : coupons) {
				if (c.couponId != null && c.couponId.equals(couponId)) {
					c.used = true;
				}
			}
		}
	}

	// ---- 下单 ----

	/**
	 * 下单，成功时回调订单号（tradeId）
	 */
	public static void createOrder(JsonArray items, String currency, Coupon coupon, StoreCallback<String> callback) {
		JsonObject body = new JsonObject();
		body.add("items", items);
		body.addProperty("currency", currency);
		// Without a coupon, couponId is left out of the body.
		if (coupon != null) {
			body.addProperty("couponId", coupon.couponId);
		}
		request("createOrder", body, String.class, callback);
	}

	/**
	 * 专业版下单：payType 为支付方式，disPrice 与 sign 为服务端给出的优惠价及其签名，原样带回
	 */
	public static void createOrder(JsonArray items, String currency, int payType, long disPrice, String sign,
			StoreCallback<String> callback) {
		JsonObject body = new JsonObject();
		body.add("items", items);
		body.addProperty("currency", currency);
		body.addProperty("payType", payType);
		body.addProperty("disPrice", disPrice);
		body.addProperty("sign", sign);
		request("createOrder", body, String.class, callback);
	}

	// ---- 订单、物流、发票 ----

	public static void queryOrderDetail(String tradeId, StoreCallback<OrderDetail> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("tradeId", tradeId);
		request("queryOrderDetail", body, OrderDetail.class, callback);
	}

	public static void queryExpressInfo(String expressId, StoreCallback<ExpressInfo> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("expressId", expressId);
		request("queryExpressInfo", body, ExpressInfo.class, callback);
	}

	/**
	 * 为订单 tradeId 申请发票：invoiceType 1 为普通发票（InvoiceDetail），2 为增值税发票（DomainInfo）
	 */
	public static void applyInvoice(String invoiceId, String tradeId, int mode, int invoiceType, InvoiceDetailBase detail,
			StoreCallback<Invoice> callback) {
		JsonObject body = new JsonObject();
		body.addProperty("invoiceId", invoiceId);
		body.addProperty("tradeId", tradeId);
		body.addProperty("mode", mode);
		body.addProperty("invoiceType", invoiceType);
		// Gson serializes detail by its runtime class, so the fields of InvoiceDetail or
		// DomainInfo are sent.
		body.add("detail", gson.toJsonTree(detail));
		request("applyInvoice", body, Invoice.class, callback);
	}

	// ---- 请求 ----

	private static <T> void request(final String method, final JsonObject body, final java.lang.reflect.Type type,
			final StoreCallback<T> callback) {
		run(new Runnable() {
			@Override
			public void run() {
				// A failed reply reports its code and message. Missing or JSON-null data succeeds
				// with null. Data that Gson can't decode as type is logged and reported as
				// ERROR_FAILED with no message.
				Reply r = call(method, body);
				if (!r.success) {
					callback.onError(r.errorCode, r.msg);
					return;
				}
				T data;
				try {
					data = r.data == null || r.data.isJsonNull() ? null : gson.<T>fromJson(r.data, type);
				} catch (RuntimeException e) {
					AppLogger.error(TAG, e);
					callback.onError(ERROR_FAILED, null);
					return;
				}
				callback.onSuccess(data);
			}
		});
	}

	private static void run(Runnable r) {
		// Each call gets its own new thread named after TAG, with no pool or queue, so calls may
		// finish in any order.
		new Thread(r, TAG).start();
	}

	/**
	 * 同步调用一个方法，应答为 {"success":..,"msg":..,"data":..}
	 */
	static Reply call(String method, JsonObject body) {
		final Reply r = new Reply();
		PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
		// The method name is appended to the query string as is.
		req.url_param = "store.action?method=" + method;
		req.post_body = body == null ? null : body.toString();
		// A one-element array lets the anonymous callback hand the response text back to this
		// method.
		final String[] text = new String[1];
		new ProxyRequestClient().send(req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					r.errorCode = result.errorCode;
					r.msg = result.message;
				} else {
					text[0] = (String) result.data;
				}
			}
		});
		// The text is checked as soon as send returns, and no text means failure. An error code
		// set by the callback is kept; without one, ERROR_NETWORK is used.
		if (text[0] == null) {
			if (r.errorCode == 0) {
				r.errorCode = ProxyRequestClient.ERROR_NETWORK;
			}
			return r;
		}
		try {
			JsonObject root = new JsonParser().parse(text[0]).getAsJsonObject();
			// A missing success field counts as failure; msg is kept only when it is present and
			// not JSON null.
			r.success = root.has("success") && root.get("success").getAsBoolean();
			if (root.has("msg") && !root.get("msg").isJsonNull()) {
				r.msg = root.get("msg").getAsString();
			}
			r.data = root.get("data");
			if (!r.success) {
				// The server's code is used when given, otherwise ERROR_FAILED. Example: a body of
				// {"success":false} gives ERROR_FAILED.
				r.errorCode = root.has("code") ? root.get("code").getAsInt() : ERROR_FAILED;
			}
		} catch (RuntimeException e) {
			// Text that isn't a JSON object, or fields of the wrong type, end up here as
			// ERROR_FAILED.
			r.success = false;
			r.errorCode = ERROR_FAILED;
		}
		return r;
	}
}
