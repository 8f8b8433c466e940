/*
 * Reads the string extra extra_web_data from the hosting Activity's intent and sends it to the
 * page as a quoted JS string.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * 取打开网页时带来的数据（界面的 extra_web_data），回调网页；没有时回调空串
 */
public class WebDataCall extends JsCall {

    public WebDataCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        String data = null;
        // A non-Activity context, a missing intent or a missing extra all lead to an empty string,
        // so the page still receives a callback when appCallBack is set.
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            data = ((Activity) context).getIntent().getStringExtra("extra_web_data");
        }
        notifyResult(data == null ? "" : data);
    }

    @Override
    protected String toResult(Object result) {
        return JSONObject.quote(String.valueOf(result));
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
