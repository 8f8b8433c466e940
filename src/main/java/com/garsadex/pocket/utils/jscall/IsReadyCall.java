/*
 * Handles the "isready" page call by either refreshing the workflow page in place or reloading it,
 * chosen by the numeric "data" value. A call whose "action" is missing or differs returns early.
 * Results are dropped because notifyResult does nothing.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * isready 调用：刷新或重新加载审批页面
 */
public class IsReadyCall extends JsCall implements JsAction {

    public IsReadyCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        if(!params.has("action"))
            return;

        String action = null;
        try {
            action = params.getString("action");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(action) || !"isready".equals(action)) {
            return;
        }

        if(host instanceof WorkFlowWebViewActivity){

            WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity)host;
            // Defaults to 1, so a call without a usable "data" value refreshes instead of
            // reloading; data 0 or 2 reloads.
            int data = 1;
            try {
                data = params.getInt("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //data 的值为 1 表示刷新数据，否则重新加载页面
            if(data == 1){
                activity.refreshPage();
            } else {
                activity.reloadAndPrepare();
            }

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

    /**
     * Left empty, so nothing is passed back to the page for this call.
     */
    @Override
    public void notifyResult(Object result) {
    }

}
