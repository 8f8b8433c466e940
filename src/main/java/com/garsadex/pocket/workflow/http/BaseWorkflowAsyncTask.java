/*
 * Runs one workflow API call off the main thread. doInBackground picks GET, POST or JSON from
 * getHttpMethod and sends a PB_WorkflowProxyReq carrying the URL without its base. For POST and
 * JSON it also carries the subclass's buildPostBody. The raw reply is turned into a
 * BaseWorkflowResp, which onPostExecute hands to the optional callback on the main thread.
 * Subclasses supply buildPostBody and override getHttpMethod when they need more than GET.
 */
package com.garsadex.pocket.workflow.http;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;

/**
 * 流程接口请求异步任务
 */
public abstract class BaseWorkflowAsyncTask extends AsyncTask<Object, Object, Object> {
    private final String tag = "BaseWorkflowAsyncTask";
    protected String url;
    protected Gson gson = new Gson();

    public interface TaskCallback{
        public void onResult(Object result);
    }
    /**
     * Read only in onPostExecute; when it is null the result is dropped.
     */
    public TaskCallback callback;


    public BaseWorkflowAsyncTask(String url) {
        this.url = url;
    }

    public BaseWorkflowAsyncTask setCallback(TaskCallback callback) {
        this.callback = callback;
        return this;
    }


    /**
     * 发起请求
     */
    @Override
    protected Object doInBackground(Object... params) {
        // A null method, or one matching no branch, leaves the result null.
        WorkflowHttpMethod method = getHttpMethod();
        if(method ==WorkflowHttpMethod.GET) {
            return executeGet();
        }else if(method == WorkflowHttpMethod.POST) {
            return executePost();
        }else if(method == WorkflowHttpMethod.JSON) {
            return executeJson();
        }
        return null;
    }

    protected Object executeGet() {
        // A null or empty url skips the request, and the callback then receives null.
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        // Construct params.
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        req.url_param = stripBaseUrl(url);

        // Send
        WorkflowCallback callback = new WorkflowCallback();
        ProxyRequestClient client = new ProxyRequestClient();
        // callback.result and errorCode are read as soon as send returns, so the reply must have
        // reached the callback by then.
        client.send(req, callback);

        // Parse response
        return parseResponse(callback.result, callback.errorCode);
    }

    protected Object executePost() {
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        // Construct params.
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        req.url_param = stripBaseUrl(url);
        req.post_body = buildPostBody();

        // Send
        WorkflowCallback callback = new WorkflowCallback();
        ProxyRequestClient client = new ProxyRequestClient();
        client.send(req, callback);

        // Parse response
        return parseResponse(callback.result, callback.errorCode);
    }

    protected Object executeJson() {
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        // Construct params.
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        req.url_param = stripBaseUrl(url);
        // Builds the same request as executePost, body included.
        req.post_body = buildPostBody();

        // Send
        WorkflowCallback callback = new WorkflowCallback();
        ProxyRequestClient client = new ProxyRequestClient();
        client.send(req, callback);

        // Parse response
        return parseResponse(callback.result, callback.errorCode);
    }


    /**
     * 去掉base url
     */
    protected  String stripBaseUrl(String url) {
        // Removes every occurrence of the base URL, so only the remainder goes in url_param; a URL
        // without it passes through unchanged.
        if(url != null && url.contains(JsonArrayHelper.getBaseUrl())) {
            url = url.replace(JsonArrayHelper.getBaseUrl(), "");
        }
        return url;
    }

    /**
     * 请求完成后处理结果
     */
    @Override
    protected void onPostExecute(Object o) {
        // Runs on the main thread after doInBackground.
        if(callback != null) {
            callback.onResult(o);
        }
    }

    protected Object parseResponse(String jsonResult, int errorCode) {
        BaseWorkflowResp baseResp = null;
        // A negative errorCode or an empty body yields an empty response carrying only that code;
        // for example, errorCode -1 gives errorCode -1 whatever the body says.
        if(errorCode < 0 || TextUtils.isEmpty(jsonResult)) {
            baseResp = new BaseWorkflowResp();
            baseResp.errorCode = errorCode;
        }else {
            try {
                // Default
                baseResp = gson.fromJson(jsonResult, BaseWorkflowResp.class);

                // Keep error code if error.
                if(!baseResp.success) {
                    baseResp.errorCode = errorCode;
                }
            }catch (JsonParseException e) {
                // The parse error is logged and not rethrown.
                AppLogger.log(tag, Log.getStackTraceString(e));
            }
        }
        // This is null when the body could not be parsed.
        return baseResp;
    }

    /**
     * 获取http method
     */
    protected WorkflowHttpMethod getHttpMethod() {
        // GET is the default, so a subclass that does not override this never has buildPostBody
        // called.
        return WorkflowHttpMethod.GET;
    }

    /**
     * 构建请求体
     */
    protected abstract String buildPostBody();


    public enum WorkflowHttpMethod {
        GET,
        POST,
        JSON
    }
}
