/*
 * Reads the reimbursement approval settings either from the local preferences cache or from the
 * server, and turns the JSON into an ApprovalConfigVo. fetchRemote stores the raw server JSON
 * under CACHE_KEY before converting it, so fetchCached later runs the same toVo parsing on that
 * string. Both paths look up approver and cashier ids through ContactService, so the result
 * depends on what the local contact store holds at call time.
 */
package com.garsadex.pocket.expenses.service;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.vo.ApprovalConfigVo;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * 报销审批设置（getReimburseConfig）：服务端返回
 * {"id":步骤设置id,"approvers":[审批人id...],"cashier":出纳id}，缓存在本地设置中。
 * 人员按id从本地通讯录取得。
 */
public class ApprovalConfigService {
    /**
     * Preference key shared by the write in fetchRemote and the read in fetchCached; changing it
     * leaves any existing cache unread.
     */
    static final String CACHE_KEY = "expenses_approval_config";

    /** 本地缓存的设置；没有缓存时 data 为 null */
    public static ResultCallback.CallbackResult<ApprovalConfigVo> fetchCached() {
        ResultCallback.CallbackResult<ApprovalConfigVo> result = new ResultCallback.CallbackResult<ApprovalConfigVo>();
        String json = MoaApplication.getInstance().getPreferences().getString(CACHE_KEY);
        if (json != null && json.length() > 0) {
            try {
                result.data = toVo(new JsonParser().parse(json).getAsJsonObject());
            } catch (RuntimeException e) {
                result.data = null;
            }
        }
        return result;
    }

    /** 从服务端取设置并缓存；失败时 isError 为 true。同步调用，不可在主线程调用 */
    public static ResultCallback.CallbackResult<ApprovalConfigVo> fetchRemote() {
        ResultCallback.CallbackResult<ApprovalConfigVo> result = new ResultCallback.CallbackResult<ApprovalConfigVo>();
        ExpenseNetService.Result r = ExpenseNetService.call("getReimburseConfig", null);
        // The payload must be a JSON object; an array or primitive is reported as an error with
        // the server's code and message.
        if (r.success && r.data != null && r.data.isJsonObject()) {
            // Caching happens before parsing, so what is stored is the server's raw object of ids,
            // not the resolved contacts.
            MoaApplication.getInstance().getPreferences().saveString(CACHE_KEY, r.data.toString());
            result.data = toVo(r.data.getAsJsonObject());
        } else {
            result.isError = true;
            result.errorCode = r.errorCode;
            result.message = r.msg;
        }
        return result;
    }

    static ApprovalConfigVo toVo(JsonObject json) {
        ApprovalStepVo steps = new ApprovalStepVo();
        steps.approvers = new ArrayList<Contact>();
        if (json.has("id")) {
            steps.id = json.get("id").getAsLong();
        }
        JsonElement approvers = json.get("approvers");
        if (approvers != null && approvers.isJsonArray()) {
            JsonArray ids = approvers.getAsJsonArray();
            for (JsonElement id : ids) {
                // Ids with no local contact are dropped, so approvers can be shorter than the
                // server array; for example ids [7, 9] where only 9 is known locally yield one
                // approver.
                Contact c = ContactService.getContact(id.getAsLong());
                if (c != null) {
                    steps.approvers.add(c);
                }
            }
        }
        JsonElement cashier = json.get("cashier");
        // A missing or JSON null cashier leaves steps.cashier unset, while any present id sets it
        // to whatever getContact returns for it.
        if (cashier != null && !cashier.isJsonNull()) {
            steps.cashier = ContactService.getContact(cashier.getAsLong());
        }
        ApprovalConfigVo vo = new ApprovalConfigVo();
        vo.approvalSteps = steps;
        return vo;
    }
}
