/*
 * Opens the address in data with PhoneUtils.openBrowser; it never calls back, since both toResult
 * and getCallbackId return null.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.utils.PhoneUtils;

import org.json.JSONObject;

/**
 * 到下载页：用浏览器打开 data（地址）
 */
public class DownloadPageCall extends JsCall {

    public DownloadPageCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        String url = params.optString("data");
        // optString returns an empty string when data is missing, so that case is skipped.
        if (url.length() > 0) {
            PhoneUtils.openBrowser(context, url);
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
