/*
 * Dismisses the progress dialog of WorkFlowWebViewActivity; it never calls back.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;

import org.json.JSONObject;

/**
 * 与 appmask 相对：网页处理完毕，去掉审批页面上的等待框
 */
public class UnmaskCall extends JsCall {

    public UnmaskCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        // The check is on host, not context, so the call acts only when that activity is the
        // CallHost receiving results.
        if (host instanceof WorkFlowWebViewActivity) {
            ((WorkFlowWebViewActivity) host).dismissProgressDialog();
        }
    }

    @Override
    protected String toResult(Object result) {
        return null;
    }

    @Override
    protected String getCallbackId() {
        return null;
    }
}
