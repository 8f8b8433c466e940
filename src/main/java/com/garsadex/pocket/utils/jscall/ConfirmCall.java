/*
 * Adds a cancel button to the dialog built by the parent AlertCall; pressing it reports false to
 * the page.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.DialogInterface;

import com.garsadex.natgas.R;

import org.json.JSONObject;

/**
 * 确认框：data 为提示文字，确定回调 true，取消回调 false
 */
public class ConfirmCall extends AlertCall {

    public ConfirmCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        buildDialog()
                .setNegativeButton(R.string.js_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyResult(Boolean.FALSE);
                    }
                }).show();
    }

    @Override
    protected String toResult(Object result) {
        // Only Boolean.TRUE maps to "true"; any other result, including null, becomes "false".
        return String.valueOf(Boolean.TRUE.equals(result));
    }
}
