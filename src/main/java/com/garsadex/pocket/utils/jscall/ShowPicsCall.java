/*
 * Opens ImageShowActivity with the list from data.pics and the starting position from data.index.
 * An absent data object or an empty list opens nothing, and no callback is made.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.ui.common.ImageShowActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 看大图：data.pics 为图片地址（或文件 key）列表，data.index 为先显示的一张
 */
public class ShowPicsCall extends JsCall {

    public ShowPicsCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        JSONObject data = params.optJSONObject("data");
        if (data == null) {
            return;
        }
        JSONArray pics = data.optJSONArray("pics");
        if (pics == null || pics.length() == 0) {
            return;
        }
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < pics.length(); i++) {
            // Non-string entries are stored as their string form.
            keys.add(pics.optString(i));
        }
        Intent intent = new Intent(context, ImageShowActivity.class);
        intent.putStringArrayListExtra(ImageShowActivity.EXTRA_KEYS, keys);
        // index defaults to 0, the first picture.
        intent.putExtra("index", data.optInt("index", 0));
        context.startActivity(intent);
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
