/*
 * Starts the system content picker for one or more images. The chosen items reach the page only
 * when a later notifyResult call passes them as a List, which toResult turns into a JSON array of
 * strings.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从相册选图：打开系统的选图界面（请求码 REQUEST_CODE），选中图片的地址列表回调网页
 */
public class GetPhotosCall extends JsCall {

    /**
     * The hosting Activity must match this request code in its result handling to hand the picked
     * items back.
     */
    public static final int REQUEST_CODE = 8490;

    public GetPhotosCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        // Without an Activity context the picker cannot be started for a result, so nothing
        // happens.
        if (context instanceof Activity) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected String toResult(Object result) {
        JSONArray array = new JSONArray();
        // Anything that is not a List yields "[]"; a list of two items yields a two-element array
        // of their String.valueOf texts.
        if (result instanceof List) {
            for (Object o : (List<?>) result) {
                array.put(String.valueOf(o));
            }
        }
        return array.toString();
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
