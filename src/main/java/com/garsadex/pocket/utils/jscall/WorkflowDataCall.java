/*
 * Forwards form data from a workflow page: execute reads the "data" string from params and hands
 * it to WorkFlowWebViewActivity.submitFormData, and does nothing in any other context.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交表单数据
 */
public class WorkflowDataCall extends JsCall implements JsAction{

    public WorkflowDataCall(Context context, JSONObject data, CallHost callHost) {
        super(context, data, callHost);
    }

    @Override
    public void execute() {
        try {
            if(params != null){
                if(context instanceof WorkFlowWebViewActivity){//只有工作流H5 界面内可以调用
                    // getString throws when "data" is absent, so the catch below prints the error
                    // and nothing is submitted.
                    String val = params.getString("data");
                    ((WorkFlowWebViewActivity)context).submitFormData(val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected String toResult(Object o) {
        return null;
    }

    @Override
    protected String getCallbackId() {
        return null;
    }
}
