/*
 * Enqueues a system download for data.url into the app's external Downloads folder and reports the
 * download id. The page later passes that id to the status and cancel calls.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONObject;

/**
 * 下载附件：data.url 为地址，data.name 为保存的文件名；交给系统下载，下载编号回调网页，
 * 以便之后查询状态（getAttachsState）或取消（cancelDownload）
 */
public class DownloadFileCall extends JsCall {

    public DownloadFileCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        JSONObject data = params.optJSONObject("data");
        String url = data == null ? null : data.optString("url", null);
        // Without a url there is no download and no callback.
        if (url == null || url.length() == 0) {
            return;
        }
        Uri uri = Uri.parse(url);
        // With no name given, the last path segment of the url is used as both the title and the
        // file name.
        String name = data.optString("name", uri.getLastPathSegment());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(name);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the new download's id, which is sent as plain numeric text.
        notifyResult(manager.enqueue(request));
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
