/*
 * Loads the list of purchase types from the server or from a JSON string cached in preferences,
 * and parses both with Gson into PurchaseTypeVo objects. fetchTypes saves the raw server array
 * under CACHE_KEY, and getCachedTypes parses that same string again.
 */
package com.garsadex.pocket.expenses.service;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.vo.PurchaseTypeListVo;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 消费类型（getPurchaseTypes，返回类型数组），取到后缓存在本地设置中
 */
public class PurchaseTypeService {
    static final String CACHE_KEY = "expenses_purchase_types";

    /** 本地缓存的类型；有缓存时 data.hasCache 为 true */
    public static ResultCallback.CallbackResult<PurchaseTypeListVo> getCachedTypes() {
        ResultCallback.CallbackResult<PurchaseTypeListVo> result = new ResultCallback.CallbackResult<PurchaseTypeListVo>();
        PurchaseTypeListVo vo = new PurchaseTypeListVo();
        // With no cached string, data is still a non-null PurchaseTypeListVo whose hasCache keeps
        // its starting value.
        String json = MoaApplication.getInstance().getPreferences().getString(CACHE_KEY);
        if (json != null && json.length() > 0) {
            try {
                vo.types = parse(json);
                // A string that parses to null, such as the JSON literal null, counts as no cache.
                vo.hasCache = vo.types != null;
            } catch (RuntimeException e) {
                // A parse error skips the hasCache assignment, so callers see the same state as an
                // empty cache.
                vo.types = null;
            }
        }
        result.data = vo;
        return result;
    }

    /** 从服务端取类型并缓存；失败时 isError 为 true。同步调用，不可在主线程调用 */
    public static ResultCallback.CallbackResult<PurchaseTypeListVo> fetchTypes() {
        ResultCallback.CallbackResult<PurchaseTypeListVo> result = new ResultCallback.CallbackResult<PurchaseTypeListVo>();
        ExpenseNetService.Result r = ExpenseNetService.call("getPurchaseTypes", null);
        if (r.success && r.data != null && r.data.isJsonArray()) {
            MoaApplication.getInstance().getPreferences().saveString(CACHE_KEY, r.data.toString());
            PurchaseTypeListVo vo = new PurchaseTypeListVo();
            // Parses the same string that was cached, so cached and fresh results go through one
            // path; hasCache is not set on this result.
            vo.types = parse(r.data.toString());
            result.data = vo;
        } else {
            result.isError = true;
            result.errorCode = r.errorCode;
            result.message = r.msg;
        }
        return result;
    }

    /**
     * The TypeToken keeps the generic element type, so Gson builds PurchaseTypeVo objects rather
     * than maps.
     */
    private static List<PurchaseTypeVo> parse(String json) {
        return new Gson().fromJson(json, new TypeToken<List<PurchaseTypeVo>>() {
        }.getType());
    }
}
