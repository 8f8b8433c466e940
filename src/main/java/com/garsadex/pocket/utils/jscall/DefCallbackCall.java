/*
 * Hands the page's defCallBackData straight back to its appCallBack function.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import org.json.JSONObject;

/**
 * 没有对应处理的调用：把网页给的 defCallBackData 原样交回它的回调函数
 */
public class DefCallbackCall extends JsCall {

    public DefCallbackCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        notifyResult(params.opt("defCallBackData"));
    }

    @Override
    protected String toResult(Object result) {
        // A missing value gives null here, which notifyResult treats as no callback; any other
        // value is passed as its String.valueOf text without quoting.
        return result == null ? null : String.valueOf(result);
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
