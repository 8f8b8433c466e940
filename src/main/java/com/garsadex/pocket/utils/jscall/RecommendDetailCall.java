/*
 * Opens an address in the in-app web browser through IntentLauncher; data may be the address
 * itself or an object whose url field holds it.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.IntentLauncher;

import org.json.JSONObject;

/**
 * 打开推荐内容的详情页：data 为地址（或 {"url": 地址}）
 */
public class RecommendDetailCall extends JsCall {

    public RecommendDetailCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        JSONObject data = params.optJSONObject("data");
        // Both branches give an empty string when the address is missing, so the length check
        // below skips opening.
        String url = data != null ? data.optString("url") : params.optString("data");
        if (url.length() > 0) {
            IntentLauncher.CommonNavigator.openWebBrowser(context, url);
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
