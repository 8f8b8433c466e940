/*
 * Starts a process by POSTing the JSON body from a ProcessRequestBuilder together with a
 * department array, reusing the base task's proxy send and response parsing.
 */
package com.garsadex.pocket.workflow.http;

import android.util.Log;

import com.google.gson.JsonArray;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;

public class ProcessStartTask extends BaseWorkflowAsyncTask{
    public static final String TAG = ProcessStartTask.class.getSimpleName();
    private ProcessRequestBuilder requestBuilder;
    private JsonArray jsonParams;
    public ProcessStartTask(String url, ProcessRequestBuilder requestBuilder, JsonArray jsonParams) {
        super(url);
        this.requestBuilder = requestBuilder;
        this.jsonParams = jsonParams;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected String buildPostBody() {
        String param;
        try {
            // Any exception while building, such as from a null steps list, is logged, and the
            // body becomes "{}" so the request is still sent.
            param = requestBuilder.buildRequestJson(jsonParams);
            AppLogger.log("", "buildPostParam-->resultStr=" + param + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("app", TAG + Log.getStackTraceString(e));
            param = "{}";
        }
        return param;
    }

    @Override
    protected WorkflowHttpMethod getHttpMethod() {
        // POST makes the base class call buildPostBody.
        return WorkflowHttpMethod.POST;
    }
}
