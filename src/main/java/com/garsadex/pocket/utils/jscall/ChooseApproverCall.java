/*
 * Opens the approver picker from a page call, handing it the whole call object as a JSON string
 * under "extra_param". The picker is started for a result with request code 7; no callback id or
 * result is returned through this call.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.workflow.activity.approval.ApprovalChooseApprovalerActivity;
import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;

import org.json.JSONObject;

/**
 * 打开 审批人列表
 */
public class ChooseApproverCall extends JsCall implements JsAction {

    public ChooseApproverCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        if(params == null)
            return;

        if(host instanceof WorkFlowWebViewActivity){
            WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity)host;
            Intent intent = new Intent(activity, ApprovalChooseApprovalerActivity.class);
            intent.putExtra("extra_param", params.toString());
            // Request code 7 is also used by the reject-to list call, so the host receives both
            // pickers' results under the same code.
            activity.startActivityForResult(intent, 7);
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

}
