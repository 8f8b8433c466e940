/*
 * Opens SelectContactActivity for a result, optionally with a title from data.title. When a
 * Contact is later passed to notifyResult, it is sent to the page as a small JSON object holding
 * its name and server id.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workflow.common.SelectContactActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择交接人：打开选人界面（请求码 6），选中的人以 {"text": 姓名, "value": id} 回调网页
 */
public class HandOverPersonCall extends JsCall {

    public HandOverPersonCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        if (context instanceof Activity) {
            Intent intent = new Intent(context, SelectContactActivity.class);
            JSONObject data = params.optJSONObject("data");
            if (data != null) {
                // A missing data.title still puts an empty title extra.
                intent.putExtra("extra_title", data.optString("title"));
            }
            ((Activity) context).startActivityForResult(intent, 6);
        }
    }

    @Override
    protected String toResult(Object result) {
        // Any non-Contact result, such as null after the picker is dismissed, returns null, so no
        // callback is made.
        if (!(result instanceof Contact)) {
            return null;
        }
        Contact contact = (Contact) result;
        try {
            JSONObject info = new JSONObject();
            info.put("text", contact.getName());
            info.put("value", contact.getServerId());
            return info.toString();
        } catch (JSONException e) {
            // A put failure also suppresses the callback rather than sending partial JSON.
            return null;
        }
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
