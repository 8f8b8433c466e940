/*
 * Passes data to WebBrowserActivity.setShareTitle when the context is that activity; other
 * contexts ignore the call, and the page never gets a callback.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.ui.common.WebBrowserActivity;

import org.json.JSONObject;

/**
 * 设置分享网页时用的标题（data）
 */
public class SetShareTitleCall extends JsCall {

    public SetShareTitleCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        // A missing data value still sets an empty title.
        if (context instanceof WebBrowserActivity) {
            ((WebBrowserActivity) context).setShareTitle(params.optString("data"));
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
