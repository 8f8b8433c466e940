/*
 * A lazily created single instance sends start-process requests through HttpAsyncThread in JSON
 * mode. Requests go to the start-process URL with the caller's parameters appended. startProcess
 * serializes a map with Gson, while startProcessJson sends a JsonObject as it is.
 */
package com.garsadex.pocket.workflow.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.utils.UrlUtils;
import com.garsadex.pocket.workflow.common.WorkflowUrls;

import java.util.Map;

public class WorkflowRequestManager {
    private static WorkflowRequestManager instance;

    private WorkflowRequestManager() {
    }

    public static WorkflowRequestManager getInstance() {
        if(instance == null) {
            instance = new WorkflowRequestManager();
        }
        return instance;
    }


    /**
     * 发起流程
     * @param urlParams 需要跟着接口地址走的url参数
     * @param workflowParams 具体对应的业务数据
     * @param callback 回调
     * @param isDeposited 是否暂存
     */
    public void startProcess(Map<String, Object> urlParams,
                             Map<String, Object> workflowParams,
                             HttpAsyncThread.Callback callback,
                             boolean isDeposited) {
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
        builder.setUrl(buildUrl(urlParams));

        // A null map becomes an empty body, not "null".
        String jsonDataStr = toJsonString(workflowParams);
        AppLogger.log("tag_data_api",
                "start process, result jsonStr:\n " + jsonDataStr);
        builder.setBody(jsonDataStr);

        builder.setCallback(callback);
        if(isDeposited) {
            builder.execute();
        }else {
            builder.execute();
        }
    }

    public void startProcessJson(JsonObject urlParams,
                                 JsonObject workflowParams,
                                 HttpAsyncThread.Callback callback) {
        HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
        builder.setMethod(HttpAsyncThread.RequestMethod.JSON);

        builder.setUrl(buildUrl(urlParams));
        // workflowParams must be non-null, since toString is called on it directly.
        builder.setBody(workflowParams.toString());
        builder.setCallback(callback);
        builder.execute();
    }



    protected String buildUrl(Map<String, Object> params) {
        String url = WorkflowUrls.getStartProcessUrl();
        // With null params or an empty start-process URL, that URL is returned unchanged.
        if(params == null || TextUtils.isEmpty(url)) {
            return url;
        }
        return UrlUtils.appendParams(url, params);
    }

    protected String buildUrl(JsonObject params) {
        String url = WorkflowUrls.getStartProcessUrl();
        if(params == null || TextUtils.isEmpty(url)) {
            return url;
        }
        // Works like the map overload, but appends the JsonObject's members through
        // appendJsonParams.
        return UrlUtils.appendJsonParams(url, params);
    }

    protected String toJsonString(Map<String, Object> workflowDataParams) {
        if(workflowDataParams != null) {
            // A new Gson is created per call; for example, a map with key "title" and value 3
            // gives {"title":3}.
            return new Gson().toJson(workflowDataParams);
        }
        return "";
    }

}
