/*
 * Lets a page pick one contact through the native contact selector and reports the choice back as
 * JSON. execute stores the page's callback name and component id in fields and starts the selector
 * with request code 6. toResult and getCallbackId later read those fields, so execute must run on
 * the same instance before a result is delivered.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;
import com.garsadex.pocket.workflow.common.SelectContactActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 选择人员
 * 
 */
public class SelectPersonCall extends JsCall implements JsAction {

    /**
     * Set by execute and read only when the chosen contact is reported back.
     */
    private String callbackName, cmpId;

    public SelectPersonCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        try {
            if (params == null)
                return;
            // appCallBack
            callbackName = params.getString("appCallBack");
            cmpId = params.getString("cmpId");
            // title, tip and value are all required. If any is missing the selector never opens,
            // though the two fields may already be set.
            JSONObject data = params.getJSONObject("data");
            String title = data.getString("title");
            String tip = data.getString("tip");
            // value 读取后暂未使用
            data.getString("value");
            if (host instanceof WorkFlowWebViewActivity) {
                WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity) host;
                Intent intent = new Intent(activity, SelectContactActivity.class);
                intent.putExtra("extra_title", title);
                intent.putExtra("extra_task_name", tip);
                activity.startActivityForResult(intent, 6);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 选中人员的回调
    @Override
    protected String toResult(Object result) {
        // Anything other than a Contact, including null, gives a null result. A contact yields
        // cmpId plus "data" holding the name as "text" and the server id as "value", e.g.
        // {"cmpId":"c1","data":{"text":"Ann","value":"42"}}.
        String json = null;
        if (result instanceof Contact) {
            Contact tgt = (Contact) result;
            if (result != null) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("text", tgt.getName());
                info.put("value", tgt.getServerId());
                Map<String, Object> to = new HashMap<String, Object>();
                // cmpId
                to.put("cmpId", cmpId);
                to.put("data", info);
                Gson gson = new Gson();
                json = gson.toJson(to);
            }
        }
        return json;
    }

    @Override
    protected String getCallbackId() {
        return callbackName;
    }
}
