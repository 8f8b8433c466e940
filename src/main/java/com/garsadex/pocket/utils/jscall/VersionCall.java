/*
 * Reports the app's version name from AndroidUtils.getVersionName to the page's callback.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.utils.AndroidUtils;

import org.json.JSONObject;

/**
 * 取客户端版本号，回调网页
 */
public class VersionCall extends JsCall {

    public VersionCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        notifyResult(AndroidUtils.getVersionName(context));
    }

    @Override
    protected String toResult(Object result) {
        // A null version becomes an empty string, and quoting makes it a JS string literal such as
        // "" rather than bare text.
        return JSONObject.quote(result == null ? "" : String.valueOf(result));
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
