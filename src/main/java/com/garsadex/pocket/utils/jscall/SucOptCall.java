/*
 * Shows data as a short toast when present, then sets RESULT_OK and finishes the hosting Activity
 * so the previous screen can react; no callback is made.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 网页里的操作成功：提示 data（有时），界面以 RESULT_OK 关闭，让上一页刷新
 */
public class SucOptCall extends JsCall {

    public SucOptCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        String tip = params.optString("data");
        if (tip.length() > 0) {
            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
        }
        // The toast is shown first, so it still appears after the screen closes; a non-Activity
        // context only gets the toast.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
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
