/*
 * Cancels one system download whose id is in data and calls back with how many downloads
 * DownloadManager.remove removed, as plain text such as "1".
 */
package com.garsadex.pocket.utils.jscall;

import android.app.DownloadManager;
import android.content.Context;

import org.json.JSONObject;

/**
 * 取消下载：data 为 downloadfile 回调的下载编号；回调取消的个数
 */
public class CancelDownloadCall extends JsCall {

    public CancelDownloadCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        long id = params.optLong("data", -1);
        // A missing data value falls back to -1, so nothing is removed and no callback is made.
        if (id < 0) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        notifyResult(manager.remove(id));
    }

    @Override
    protected String toResult(Object result) {
        return String.valueOf(result);
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
