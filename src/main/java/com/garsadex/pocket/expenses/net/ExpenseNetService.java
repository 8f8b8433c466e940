/*
 * Sends expense calls through the workflow proxy and turns the JSON reply into a Result. call
 * builds the session URL, blocks on ProxyRequestClient, and fills Result from the reply or from
 * the callback's error code. search builds on call by serializing the request and parsing the data
 * part into ExpenseSearchResponse, then reports through a ResultCallback on the calling thread.
 */
package com.garsadex.pocket.expenses.net;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.expenses.net.request.ExpenseSearchRequest;
import com.garsadex.pocket.expenses.net.response.ExpenseSearchResponse;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.http.WorkflowCallback;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 报销的网络请求：与工作流同一服务（srv.action?method=X），请求体为JSON，
 * 返回 {"success":true,"data":...} 或 {"success":false,"msg":...}。同步调用，不可在主线程调用。
 */
public class ExpenseNetService {
    /** 服务端返回失败 */
    public static final int ERROR_FAILED = -2;

    /** 调用结果：成功时 data 为返回的 data 部分 */
    public static class Result {
        public boolean success;
        public int errorCode;
        public String msg;
        public JsonElement data;
    }

    /** 调用一个方法；body 可为null（GET） */
    public static Result call(String method, JsonObject body) {
        Result r = new Result();
        // The method name is joined into the query string as is, then the session parameters are
        // appended.
        String url = WorkflowUrls.appendSessionParams("srv.action?method=" + method + "&v=20");
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        // Removing the base URL leaves the relative path the proxy expects.
        req.url_param = url.replace(JsonArrayHelper.getBaseUrl(), "");
        req.post_body = body == null ? null : body.toString();
        WorkflowCallback callback = new WorkflowCallback();
        // Relies on send filling the callback before it returns. The result and errorCode are read
        // right after.
        new ProxyRequestClient().send(req, callback);
        if (callback.result == null) {
            // With no reply and no code, the error is reported as a network error. A non-zero
            // callback code is passed through.
            r.errorCode = callback.errorCode == 0 ? ProxyRequestClient.ERROR_NETWORK : callback.errorCode;
            return r;
        }
        try {
            JsonObject root = new JsonParser().parse(callback.result).getAsJsonObject();
            // A missing "success" counts as failure. For example, {"success":false,"msg":"x"}
            // gives success false, msg "x" and errorCode -2.
            r.success = root.has("success") && root.get("success").getAsBoolean();
            if (root.has("msg") && !root.get("msg").isJsonNull()) {
                r.msg = root.get("msg").getAsString();
            }
            // Present even on failure, and null when the key is absent.
            r.data = root.get("data");
            if (!r.success) {
                r.errorCode = ERROR_FAILED;
            }
        } catch (RuntimeException e) {
            // Text that is not a JSON object, or fields of the wrong type, are reported as a
            // server failure instead of throwing.
            r.success = false;
            r.errorCode = ERROR_FAILED;
        }
        return r;
    }

    /** 按关键字搜索报销单（searchReimburse） */
    public static void search(ExpenseSearchRequest request, ResultCallback callback) {
        Gson gson = new Gson();
        Result r = call("searchReimburse", gson.toJsonTree(request).getAsJsonObject());
        ResultCallback.CallbackResult<ExpenseSearchResponse> result = new ResultCallback.CallbackResult<ExpenseSearchResponse>();
        // Success with a data value that is not an object is treated as an error, and the callback
        // then carries call's code and msg.
        if (r.success && r.data != null && r.data.isJsonObject()) {
            result.data = gson.fromJson(r.data, ExpenseSearchResponse.class);
        } else {
            result.isError = true;
            result.errorCode = r.errorCode;
            result.message = r.msg;
        }
        callback.onResult(result);
    }
}
