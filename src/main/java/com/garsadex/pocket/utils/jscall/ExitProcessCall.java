/*
 * Finishes the hosting screen when the context is an Activity; with any other context it does
 * nothing. No result is ever sent back to the page.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * 网页要求关闭所在的界面
 */
public class ExitProcessCall extends JsCall {

    public ExitProcessCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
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
