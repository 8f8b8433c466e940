/*
 * Shows data as a short toast; an empty or missing text shows nothing, and no callback is ever
 * made.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 提示一段文字（data）
 */
public class ShowInfoCall extends JsCall {

    public ShowInfoCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        String info = params.optString("data");
        if (info.length() > 0) {
            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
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
