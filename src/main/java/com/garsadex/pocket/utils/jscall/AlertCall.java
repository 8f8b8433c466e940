/*
 * Handles a web page's alert request. execute shows a dialog with the "data" text from the call
 * parameters. Pressing OK reports back to the page through notifyResult, under the callback id
 * taken from the parameters.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garsadex.natgas.R;

import org.json.JSONObject;

/**
 * 提示框：data 为提示文字，点确定后回调网页
 */
public class AlertCall extends JsCall {

    public AlertCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        buildDialog().show();
    }

    /** 显示 data、不可取消、点确定回调 true 的对话框 */
    protected AlertDialog.Builder buildDialog() {
        // optString gives empty text when "data" is missing. The dialog ignores back and outside
        // taps, so OK is the only way to close it.
        return new AlertDialog.Builder(context)
                .setMessage(params.optString("data"))
                .setCancelable(false)
                .setPositiveButton(R.string.js_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyResult(Boolean.TRUE);
                    }
                });
    }

    @Override
    protected String toResult(Object result) {
        // The argument is ignored, so the page always gets "true".
        return "true";
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
